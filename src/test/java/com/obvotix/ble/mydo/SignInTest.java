/*
 * Drives sign-up, sign-in and the main screen through the app's own screens, while the server side
 * is prepared directly: Peer makes accounts and friends, and DolpServer.set stores fields. Tests
 * act through the inherited host (launch, click, back, waitFor). They judge each outcome by the
 * last toast, the current activity, the "UID", "AUTO_LOGIN" and "HEAD" preference files, and the
 * static UploadFileService.users and me fields. Tests that need a loaded main screen start from
 * signedIn, so their asserts begin only after the login's asynchronous work is done.
 */
package com.obvotix.ble.mydo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvotix.ble.mydo.fragment.ContactsFragment;
import com.obvotix.ble.mydo.fragment.FriendFragment;
import com.obvotix.ble.mydo.fragment.MusicFragment;
import com.obvotix.ble.mydo.fragment.MySettingsFragment;
import com.obvotix.ble.mydo.fragment.MyVibrateListFragment;
import com.obvotix.ble.mydo.fragment.RemoteFragment;
import com.obvotix.ble.mydo.fragment.SoundFragment;
import com.obvotix.ble.mydo.fragment.TouchFragment;
import com.obvotix.ble.mydo.fragment.VibrateFragment;
import com.obvotix.ble.stub.DolpServer;

import de.greenrobot.event.EventBus;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.ThreadPoolExecutor;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Register, log in, auto-login, log out and the main screen's shell, against the server stand-in (the Music screen uses MediaTest's audio engine). */
public class SignInTest extends AppTest {

	private final Context app = RuntimeEnvironment.getApplication();

	private String string(int id) {
		return app.getString(id);
	}

	/**
	 * The names used here ("UID", "AUTO_LOGIN", "HEAD") must be the files the app writes; any
	 * other name opens an empty file, and every get then returns its default.
	 */
	private SharedPreferences prefs(String name) {
		return app.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** Signs in and waits until the main screen has loaded: the login toast shown and the head picture's answer in. */
	private MainActivity signedIn(String uid, String password) throws Exception {
		MainActivity main = signIn(uid, password);
		// Both must hold: the login-success toast, and a "HEAD" key. The test uses contains rather
		// than the key's value, because tests that put no photo on the server also pass through
		// here.
		assertTrue(host.waitFor(() -> string(R.string.str_dlcg).equals(toast()) && prefs("HEAD").contains("HEAD")));
		return main;
	}

	/** Lets the screen finish loading its list (its AsyncTask), as a user looking at it does. */
	private void settle() {
		// AsyncTask's shared pool is a ThreadPoolExecutor, whose counts show when no task is
		// running or queued. The result of waitFor is ignored, so a timeout does not fail here.
		// host.run(0) afterwards gives the main thread its turn for what the tasks posted.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		host.waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		host.run(0);
	}

	private ResActivity openRegister() {
		host.launch(LoginActivity.class);
		host.click(R.id.register_btn);
		return (ResActivity) host.current();
	}

	/**
	 * Only the id and the password are typed, and each call overwrites what the previous call left
	 * in the fields.
	 */
	private void register(String uid, String password) {
		type(R.id.Reg_username, uid);
		type(R.id.Reg_password, password);
		host.click(R.id.Reg_btn);
	}

	@Test
	public void registerSavesTheUserAndOpensTheMainScreen() {
		openRegister();
		register("carol", "secret3");
		assertTrue(host.waitFor(() -> host.current() instanceof MainActivity));
		assertTrue(ShadowToast.showedToast(string(R.string.str_zccg)));
		SharedPreferences saved = prefs("UID");
		assertEquals("carol secret3 carol@user.example", saved.getString("UID", null) + " " + saved.getString("PASS", null) + " " + saved.getString("EMAIL", null));
		// the new account is real: the service logs in with it
		assertTrue(host.waitFor(() -> string(R.string.str_dlcg).equals(toast()) && prefs("HEAD").contains("HEAD")));
	}

	@Test
	public void registerRefusesMissingOrBadInputAndATakenId() throws Exception {
		ResActivity res = openRegister();
		// The cases run in this order: empty id, empty password, then 5 and 13 characters (both
		// refused as a bad length), and last a valid 7-character password with an id already taken
		// on the server.
		register("", "secret3");
		assertEquals(string(R.string.username_not_null_toast), toast());
		register("carol", "");
		assertEquals(string(R.string.password_not_null_toast), toast());
		register("carol", "12345");
		assertEquals(string(R.string.password_length_illegal), toast());
		register("carol", "1234567890123");
		assertEquals(string(R.string.password_length_illegal), toast());
		Peer.register("carol", "other1");
		register("carol", "secret3");
		// The toast is str_zcsb followed by the server's desc text word for word, so the expected
		// string must match the server's reg.php reply.
		assertTrue(host.waitFor(() -> (string(R.string.str_zcsb) + "The user id carol is taken").equals(toast())));
		// A refused registration stays on the same ResActivity and writes no UID.
		assertEquals(res, host.current());
		assertNull(prefs("UID").getString("UID", null));
	}

	@Test
	public void registerScreenLeadsBackToLogin() {
		openRegister();
		host.back();
		assertTrue(host.current() instanceof LoginActivity);
		host.click(R.id.register_btn);
		host.click(R.id.Reg_return_btn);
		assertTrue(host.current() instanceof LoginActivity);
	}

	@Test
	public void loginFetchesTheFriendListAndIsRememberedForTheNextStart() throws Exception {
		try (Peer bob = new Peer("bob", "secret2")) {
			bob.befriend("alice", "secret1");
			signedIn("alice", "secret1");
			assertEquals(1, UploadFileService.users.size());
			assertEquals("bob", UploadFileService.users.get(0).getuserUid());
			assertEquals("1", UploadFileService.users.get(0).getuserOnline());
		}
		assertTrue(prefs("AUTO_LOGIN").getBoolean("AUTO", false));
		// Closing the host and building a new one stands for a fresh start of the app. Clearing
		// "HEAD" first means the wait below can pass only if the auto-login loaded the head again.
		host.close();
		prefs("HEAD").edit().clear().commit();
		host = new Host();
		host.launch(LoginActivity.class);
		// There is no click here: run(0) lets LoginActivity act on the saved AUTO flag and move on
		// to MainActivity by itself.
		host.run(0);
		assertTrue(host.current() instanceof MainActivity);
		assertTrue(host.waitFor(() -> "1".equals(UploadFileService.me.getuserOnline()) && prefs("HEAD").contains("HEAD")));
	}

	@Test
	public void loginRefusesEmptyFieldsAndAWrongPassword() throws Exception {
		Peer.register("alice", "secret1");
		host.launch(LoginActivity.class);
		host.click(R.id.login_btn);
		assertEquals(string(R.string.username_not_null_toast), toast());
		type(R.id.username, "alice");
		host.click(R.id.login_btn);
		assertEquals(string(R.string.password_not_null_toast), toast());
		assertTrue(host.current() instanceof LoginActivity);
		type(R.id.password, "wrong1");
		host.click(R.id.login_btn);
		assertTrue(host.waitFor(() -> string(R.string.str_dlsb).equals(toast())));
		// A refused password leaves me offline ("0") and does not turn auto-login on.
		assertEquals("0", UploadFileService.me.getuserOnline());
		assertFalse(prefs("AUTO_LOGIN").getBoolean("AUTO", false));
	}

	@Test
	public void logoutFromSettingsClearsAutoLoginAndOpensLogin() throws Exception {
		signedIn("alice", "secret1");
		assertTrue(prefs("AUTO_LOGIN").getBoolean("AUTO", false));
		host.click(R.id.topButton);
		host.click(R.id.tvMySettings);
		host.click(R.id.bt_logout);
		assertTrue(host.waitFor(() -> host.current() instanceof LoginActivity));
		assertFalse(prefs("AUTO_LOGIN").getBoolean("AUTO", false));
		assertEquals("0", UploadFileService.me.getuserOnline());
	}

	@Test
	public void menuOpensEachScreenWithItsTitle() throws Exception {
		MainActivity main = signedIn("alice", "secret1");
		// entries, titles and screens are parallel arrays read by the same index. A new menu entry
		// needs its title and its fragment class at the same position in the other two arrays.
		int[] entries = {R.id.tvLastlist, R.id.tvDiscussMeeting, R.id.tvMyFavorites, R.id.tvMyComments, R.id.tvMycontacts,
				R.id.tvMyVibrate, R.id.tvMoreVibrate, R.id.tvMySettings, R.id.tvToday};
		int[] titles = {R.string.lastList, R.string.discussMeetting, R.string.myFavorities, R.string.myComments, R.string.myContacts,
				R.string.myVibrate, R.string.moreVibrate, R.string.settings, R.string.today};
		Class<?>[] screens = {SoundFragment.class, MusicFragment.class, RemoteFragment.class, FriendFragment.class, ContactsFragment.class,
				MyVibrateListFragment.class, VibrateFragment.class, MySettingsFragment.class, TouchFragment.class};
		for (int i = 0; i < entries.length; i++) {
			host.click(R.id.topButton);
			assertTrue(main.findViewById(R.id.menu_frame).isShown());
			host.click(entries[i]);
			// Some screens load a list in an AsyncTask; settling first lets the title and the
			// resumed fragment be checked after that load.
			settle();
			assertEquals(string(titles[i]), ((TextView) main.findViewById(R.id.topTv)).getText().toString());
			Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
			assertEquals(screens[i], shown.getClass());
			assertTrue(shown.isResumed());
			assertFalse(main.findViewById(R.id.menu_frame).isShown());
		}
		// the top button closes the menu it opened
		host.click(R.id.topButton);
		host.click(R.id.topButton);
		assertFalse(main.findViewById(R.id.menu_frame).isShown());
	}

	@Test
	public void backTwiceLeavesTheApp() throws Exception {
		// The menu fragment is taken before leaving, so its EventBus registration can still be
		// checked after the activity is gone.
		Fragment menu = signedIn("alice", "secret1").getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		host.back();
		// The first back only shows the str_zayctc toast and stays on MainActivity; the second
		// back closes it, and then no activity is current.
		assertEquals(string(R.string.str_zayctc), toast());
		assertTrue(host.current() instanceof MainActivity);
		host.back();
		assertNull(host.current());
		assertFalse(EventBus.getDefault().isRegistered(menu));   // the closed menu no longer takes the head's news
	}

	@Test
	public void headPictureIsFetchedAfterLogin() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
		Peer.register("alice", "secret1");
		// Peer.upload stores the bytes and returns their url, which set stores as the user's
		// "photo" for get_photo.php to return.
		DolpServer.set("alice", "photo", Peer.upload("head.png", png.toByteArray()));
		MainActivity main = signedIn("alice", "secret1");
		// get_photo.php named the picture; the menu downloaded it and shows it as the head
		assertTrue(prefs("HEAD").getBoolean("HEAD", false));
		assertTrue(((ImageView) main.findViewById(R.id.profile_image)).getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void storeOpensInABrowserOrSaysThereIsNone() throws Exception {
		Peer.register("alice", "se&cret1");   // her password holds a character a query reserves
		MainActivity main = signedIn("alice", "se&cret1");
		host.click(R.id.topButton);
		host.click(R.id.tvStore);
		// No activity resolves the store's ACTION_VIEW intent yet, so the app shows this toast.
		assertEquals("Please download browser. ", toast());

		// The browser is registered for this intent, with the url the app is expected to build
		// ('&' encoded as %26). If the app builds a different url, nothing resolves and the toast
		// appears again.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://store.example/user-simple.php?uid=alice&ps=se%26cret1"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "Browser";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, browser);
		// Opening tvToday closes the menu, so the next topButton click opens the menu rather than
		// closing it.
		host.click(R.id.tvToday);
		host.click(R.id.topButton);
		main.findViewById(R.id.tvStore).performClick(); // not host.click: the host drops the chooser, which names no screen of the app
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(view.getData(), target.getData());
		assertEquals(Intent.ACTION_VIEW, target.getAction());
		main.findViewById(R.id.tvStore).performClick();   // a second tap opens it again
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
	}
}
