/*
 * Drives the friends screens end to end: each test registers users, sets their fields on the
 * DolpServer, signs in, opens the friends tab and checks what the hot-user grid, the nearby grid,
 * the own-profile tab and another user's profile screen show. The fragments keep their users, the
 * signed-in id and page numbers in static fields that outlive each test's activities, so
 * forgetFriends empties them before every test. The helpers poll through the host until grids fill
 * or dialogs appear, and call a list's refresh listener through reflection to load the next page.
 * They also read a user's likes back from the server to check that following reached it.
 */
package com.obvotix.ble.mydo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Base64;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.obvotix.ble.mydo.fragment.FriendFragment;
import com.obvotix.ble.mydo.fragment.fFragment1;
import com.obvotix.ble.mydo.fragment.fFragment2;
import com.obvotix.ble.stub.DolpServer;

import java.lang.reflect.Field;
import java.util.ArrayList;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Find friends — hot users, nearby users, my profile, a user's profile with follow. */
public class FriendsTest extends AppTest {

	/**
	 * Picture bytes that upload() sends for every photo and album entry, decoded once with flag 0,
	 * the default Base64 mode.
	 */
	private static final byte[] PNG = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==", 0);

	/**
	 * Resetting my_open_id and myInfo to null makes openFriends wait for this test's sign-in, not
	 * for values left by an earlier one. Each grid starts empty at page 1.
	 */
	@Before
	public void forgetFriends() throws Exception {
		FriendFragment.my_open_id = null;
		FriendFragment.myInfo = null;
		FriendFragment.friendInfos1 = new ArrayList<>();
		FriendFragment.friendInfos2 = new ArrayList<>();
		// The two tab fragments' lists and page counters are reached by reflection through
		// setStatic rather than by name.
		for (Class<?> tab : new Class<?>[] {fFragment1.class, fFragment2.class}) {
			setStatic(tab, "friendInfos", new ArrayList<>());
			setStatic(tab, "page", 1);
		}
	}

	@Test
	public void hotUsersComeTwentyAPageAndOpenTheirProfile() throws Exception {
		String picture = upload();
		// All 21 users share one uploaded picture, so the first cell can be checked for a loaded
		// image whichever user lands there.
		for (int i = 0; i < 21; i++) {
			Peer.register("user" + i, "secret1");
			DolpServer.set("user" + i, "photo", picture);
		}
		DolpServer.set("user0", "age", "25");
		DolpServer.set("user0", "gender", "1");
		DolpServer.set("user1", "age", "31");
		openFriends("alice", "secret1");   // 22 users: 20 on the first page, 2 on the next

		// Cell colour follows gender: user0 has gender 1 and shows yuan_blue, while user1 has none
		// set and shows yuan_red.
		GridView grid = grid(R.id.grid_one, 20);
		assertCell(grid, "user0", "25", R.drawable.yuan_blue);
		assertCell(grid, "user1", "31", R.drawable.yuan_red);
		// The picture loads asynchronously, so the test waits until the image view holds a Glide
		// drawable rather than checking at once.
		assertTrue(host.waitFor(() -> showsPicture((ImageView) grid.getChildAt(0).findViewById(R.id.async_image))));

		pull(R.id.fsrl_one);
		grid(R.id.grid_one, 22);
		// user20 never had an age set, so its cell reads 0.
		assertCell(grid, "user20", "0", R.drawable.yuan_red);
		// Another pull after the short last page adds no cells and shows the str_jzwb toast
		// instead.
		pull(R.id.fsrl_one);
		assertEquals(host.current().getString(R.string.str_jzwb), toast());

		// Tapping a cell opens that user's profile screen, whose name view fills once the profile
		// has loaded.
		tap(grid, "user0");
		assertTrue(host.waitFor(() -> "user0".equals(text(R.id.user_name))));
	}

	@Test
	public void nearbyUsersShowInTheSameGrid() throws Exception {
		Peer.register("bob", "secret1");
		DolpServer.set("bob", "age", "40");
		DolpServer.set("bob", "gender", "1");
		Peer.register("alice", "se&cret1");   // her password holds a character a query reserves
		openFriends("alice", "se&cret1");
		// fRel2 switches to the second tab. Two users are registered, and its grid_two is expected
		// to hold both.
		host.click(R.id.fRel2);

		GridView grid = grid(R.id.grid_two, 2);
		assertCell(grid, "bob", "40", R.drawable.yuan_blue);
		pull(R.id.fsrl_two);   // one short page: all loaded
		assertEquals(host.current().getString(R.string.str_jzwb), toast());
	}

	@Test
	public void myProfileTabShowsMyProfileOrTheDefault() throws Exception {
		Peer.register("alice", "secret1");
		Peer.register("bob", "secret1");
		DolpServer.set("alice", "age", "28");
		DolpServer.set("alice", "gender", "1");
		DolpServer.set("alice", "pageviews", "7");
		DolpServer.set("alice", "photo", upload());
		// Before alice signs in, the share server's attention call is made with her open id and
		// bob's, which is why her like count below reads 1.
		Peer.get("https://share.example/share/attention.php?open_id=" + openId("alice") + "&own_open_id=" + openId("bob") + "&reattention=1");
		MainActivity main = openFriends("alice", "secret1");
		host.click(R.id.fRel3);

		assertTrue(host.waitFor(() -> "alice".equals(text(R.id.fset_user_name_value))));
		assertEquals("28", text(R.id.fset_user_age_value));
		assertEquals(main.getString(R.string.str_nan), text(R.id.fset_user_gender_value));
		assertEquals("1", text(R.id.fset_user_like_num));
		assertEquals("7", text(R.id.fset_user_visitor_num));
		assertEquals("Dolp alice", text(R.id.fset_user_account01) + " " + text(R.id.fset_user_account01_value));
		assertTrue(host.waitFor(() -> showsPicture((ImageView) main.findViewById(R.id.fset_user_image))));

		// the server has no profile of mine: FriendFragment's default
		DolpServer.set("alice", "profile", null);
		// Leaving for tvToday and coming back through tvMyComments and fRel3 makes the profile tab
		// load again, now with no server profile.
		host.click(R.id.tvToday);
		host.click(R.id.tvMyComments);
		host.click(R.id.fRel3);
		String none = main.getString(R.string.str_yhms);
		assertTrue(host.waitFor(() -> none.equals(text(R.id.fset_user_name_value))));
		assertEquals("0", text(R.id.fset_user_age_value));
		assertEquals(main.getString(R.string.str_nv), text(R.id.fset_user_gender_value));
		assertEquals("0 0", text(R.id.fset_user_like_num) + " " + text(R.id.fset_user_visitor_num));
		assertEquals("Dolp alice", text(R.id.fset_user_account01) + " " + text(R.id.fset_user_account01_value));
		assertEquals(main.getString(R.string.str_account01) + " " + none, text(R.id.fset_user_account02) + " " + text(R.id.fset_user_account02_value));
		// With no profile, the image view keeps a drawable made from the username resource.
		assertEquals(R.drawable.username, shadowOf(((ImageView) main.findViewById(R.id.fset_user_image)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void userProfileShowsPhotosCopiesAccountsAndFollows() throws Exception {
		Peer.register("bob", "secret1");
		DolpServer.set("bob", "age", "33");
		DolpServer.set("bob", "gender", "1");
		// The album value joins three upload results with semicolons, and the screen shows them
		// one at a time in photo views 1 to 3.
		DolpServer.set("bob", "album", upload() + ";" + upload() + ";" + upload());
		MainActivity main = openFriends("alice", "secret1");
		GridView grid = grid(R.id.grid_one, 2);

		tap(grid, "bob");
		assertTrue(host.waitFor(() -> "bob".equals(text(R.id.user_name))));
		assertEquals("33 0", text(R.id.user_age) + " " + text(R.id.user_like_num));
		assertEquals(R.drawable.male_icon, icon(R.id.user_gender));
		assertEquals(R.drawable.profile_like_normal_bg, icon(R.id.user_like));
		assertEquals("ADD ON Dolp", text(R.id.user_add_account_01) + " " + text(R.id.user_account_01));
		assertEquals("", text(R.id.user_account_02));

		// photos: the first is shown, tapping cycles them
		assertTrue(host.waitFor(() -> showsPicture((ImageView) host.current().findViewById(R.id.user_phote))));
		assertEquals("1", shownPhotos());
		host.click(R.id.user_phote);
		assertEquals("2", shownPhotos());
		host.click(R.id.user_phote2);
		assertEquals("3", shownPhotos());
		// Tapping the third photo wraps back to the first, so the cycle covers only the three
		// album entries.
		host.click(R.id.user_phote3);
		assertEquals("1", shownPhotos());

		// tapping his account copies it; an empty one copies nothing
		ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		// user_Layout04 is the row of the empty second account, and user_Layout03 is the row of
		// bob's account.
		host.click(R.id.user_Layout04);
		assertFalse(clipboard.hasPrimaryClip());
		host.click(R.id.user_Layout03);
		assertEquals("bob", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(main.getString(R.string.str_jtb), toast());

		// the heart follows him; his likes count it when the profile opens again; tapping again unfollows
		host.click(R.id.user_like);
		assertEquals(R.drawable.profile_liked_bg, icon(R.id.user_like));
		// The follow reaches the server in the background, so the star count is polled until it
		// changes rather than read once.
		assertTrue(host.waitFor(() -> "1".equals(star("bob"))));
		host.back();
		tap(grid, "bob");
		assertTrue(host.waitFor(() -> "1".equals(text(R.id.user_like_num))));
		assertEquals(R.drawable.profile_liked_bg, icon(R.id.user_like));
		host.click(R.id.user_like);
		assertEquals(R.drawable.profile_like_normal_bg, icon(R.id.user_like));
		assertTrue(host.waitFor(() -> "0".equals(star("bob"))));
		host.back();

		// a user the server does not know: the screen closes
		DolpServer.set("bob", "profile", null);
		// tap returns the loading dialog the profile screen opened, so the test can check that the
		// dialog is dismissed as the screen closes and main is on top again.
		Dialog loading = tap(grid, "bob");
		assertTrue(host.waitFor(() -> host.current() == main && !loading.isShowing()));
	}

	/**
	 * Signs in, opens the friends tab through tvMyComments and waits until FriendFragment holds
	 * both the signed-in open id and the own profile. From then on the fragments can load users.
	 */
	private MainActivity openFriends(String uid, String password) throws Exception {
		MainActivity main = signIn(uid, password);
		host.click(R.id.tvMyComments);
		assertTrue(host.waitFor(() -> FriendFragment.my_open_id != null && FriendFragment.myInfo != null));
		return main;
	}

	/**
	 * Polls until the top activity has this grid with an adapter of exactly count items, then
	 * looks the grid up again and returns it. A count never reached fails the assertion once the
	 * host's wait runs out.
	 */
	private GridView grid(int id, int count) {
		assertTrue(host.waitFor(() -> {
			GridView grid = (GridView) host.current().findViewById(id);
			return grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() == count;
		}));
		return (GridView) host.current().findViewById(id);
	}

	/**
	 * Compares each item's getname() with the name and returns the first matching position. A name
	 * not found fails the test with a message.
	 */
	private static int position(GridView grid, String name) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (((FriendListInfo) grid.getAdapter().getItem(i)).getname().equals(name)) return i;
		}
		throw new AssertionError(name + " is not in the grid");
	}

	/**
	 * Builds a fresh cell view for the user's position, so the check does not depend on which
	 * cells the grid has laid out. It then compares the age text and the resource the cell's
	 * background was created from.
	 */
	private static void assertCell(GridView grid, String name, String age, int colour) {
		TextView cell = (TextView) grid.getAdapter().getView(position(grid, name), null, grid).findViewById(R.id.async_age);
		assertEquals(age, cell.getText().toString());
		assertEquals(colour, shadowOf(cell.getBackground()).getCreatedFromResId());
	}

	/** Taps his picture in the grid; returns the loading dialog of the profile screen it opens. */
	private Dialog tap(GridView grid, String name) {
		// The latest dialog before the tap is kept so the wait can tell when the opened screen has
		// shown a new one.
		Dialog before = ShadowDialog.getLatestDialog();
		int i = position(grid, name);
		// The adapter builds the clicked view itself, and the position doubles as the row id.
		grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
		assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() != before));
		return ShadowDialog.getLatestDialog();
	}

	/** Pulls the list down: SwipeRefreshLayout hands the gesture to its listener. */
	private void pull(int id) throws Exception {
		// The fragment's OnRefreshListener is read from SwipeRefreshLayout's mListener field by
		// reflection and called directly. This runs a refresh without any touch gesture.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(host.current().findViewById(id))).onRefresh();
	}

	/**
	 * Returns null when the current screen lacks the view, so waitFor lambdas can poll before the
	 * screen has it without throwing.
	 */
	private String text(int id) {
		View view = host.current().findViewById(id);
		return view == null ? null : ((TextView) view).getText().toString();
	}

	/** Which of the four photo views are visible, e.g. "2". */
	private String shownPhotos() {
		// Concatenates the 1-based numbers of the visible views: the first two visible read "12",
		// and none reads an empty string.
		String shown = "";
		int[] photos = {R.id.user_phote, R.id.user_phote2, R.id.user_phote3, R.id.user_phote4};
		for (int i = 0; i < photos.length; i++) {
			if (host.current().findViewById(photos[i]).getVisibility() == View.VISIBLE) shown += i + 1;
		}
		return shown;
	}

	private int icon(int id) {
		return shadowOf(((ImageView) host.current().findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Glide may wrap the loaded picture in a TransitionDrawable that cross-fades from the
	 * placeholder. Layer 1 is the end picture, so that is the layer checked.
	 */
	private static boolean showsPicture(ImageView view) {
		Drawable d = view.getDrawable();
		if (d instanceof TransitionDrawable) d = ((TransitionDrawable) d).getDrawable(1);
		return d instanceof GlideDrawable;
	}

	/**
	 * Uploads the shared picture under the name p.png and returns the server's answer, which the
	 * tests store as photo or album values.
	 */
	private static String upload() throws Exception {
		return Peer.upload("p.png", PNG);
	}

	private static String openId(String uid) throws Exception {
		// The password is fixed to secret1, so only users registered with that password resolve
		// here.
		return new JSONObject(Peer.get("https://server.example/mobile_app/get_open_id.php?uid=" + uid + "&password=secret1")).getString("open_id");
	}

	/** His likes on the server. */
	private static String star(String uid) {
		// Checked exceptions are wrapped in AssertionError so the method can run inside waitFor's
		// BooleanSupplier, which cannot throw them.
		try {
			String data = new JSONObject(Peer.get("https://share.example/share/getUser.php?open_id=" + openId(uid))).getString("data");
			// The data field is itself a JSON array held as a string, hence the second parse. The
			// first element's star field is the like count.
			return new JSONArray(data).getJSONObject(0).getString("star");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * The null receiver works only because the field is static; setAccessible lets the write pass
	 * whatever access the field declares.
	 */
	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
