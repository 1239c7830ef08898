package com.obvotix.ble.mydo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obvotix.ble.mydo.chat.ChattingWithSingleActivity;
import com.obvotix.ble.mydo.chat.RateUtils;
import com.obvotix.ble.mydo.fragment.Fragment1;
import com.obvotix.ble.mydo.fragment.Fragment2;
import com.obvotix.ble.mydo.fragment.Fragment3;
import com.obvotix.ble.mydo.fragment.VibrateFragment;
import com.obvotix.ble.mydo.view.DynamicLine;
import com.zhy.http.okhttp.OkHttpUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Each test starts with the toy connected and an empty friend list; the commands the app sends the
 * toy are read back from its broadcasts.
 */
public class PatternsTest extends AppTest {

	/**
	 * Number of broadcasts already sent when mark() was last called; sent() looks only at the ones
	 * after it.
	 */
	private int mark;

	@Before
	public void connectToy() {
		// These fields are static and outlive a test, so they are set here before each test and
		// reset afterwards.
		BluetoothService.mConnectionState = BluetoothProfile.STATE_CONNECTED;   // the toy stand-in is connected
		UploadFileService.users.clear();
	}

	@After
	public void disconnectToy() {
		BluetoothService.mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
	}

	/** The toy's commands (the app's ACTION_SEND broadcasts) since mark(). */
	private List<String> sent() {
		List<String> out = new ArrayList<>();
		// The list is copied before it is sliced, and Math.min keeps subList valid if fewer
		// broadcasts exist than mark.
		List<Intent> all = new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents());
		for (Intent i : all.subList(Math.min(mark, all.size()), all.size())) {
			if (BluetoothService.ACTION_SEND.equals(i.getAction())) out.add(i.getStringExtra("STR"));
		}
		return out;
	}

	private void mark() {
		mark = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
	}

	/** Waits until the toy received these commands one right after the other, times times since mark(). */
	private void sends(int times, String... commands) {
		// Commands are joined by two spaces and padded with one, so every command has its own
		// space on each side and back-to-back runs do not share one. For example, sent 11, 20, 11,
		// 20 holds the run " Vibrate:11;  Vibrate:20; " twice, split gives 3 pieces, and that
		// passes for times 2. split reads run as a regex, so commands must not hold regex
		// metacharacters. The -1 limit keeps the trailing empty piece, so a run at the very end
		// still counts.
		String run = " " + String.join("  ", commands) + " ";
		assertTrue(sent().toString(), host.waitFor(() -> (" " + String.join("  ", sent()) + " ").split(run, -1).length > times));
	}

	private void sends(String... commands) {
		sends(1, commands);
	}

	private static void touch(View view, int action, float y) {
		long t = SystemClock.uptimeMillis();
		// Only y matters to the pad; x stays at 50 and there is no meta state.
		MotionEvent e = MotionEvent.obtain(t, t, action, 50, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A stroke on the pad: pressed at the top (20), moved to the middle (11), released. */
	private void stroke(View pad) {
		// Each level must reach the toy before the next move, and the 300 ms pauses keep each
		// level for several samples, which assertSaved expects as runs of 20 and then 11.
		touch(pad, MotionEvent.ACTION_DOWN, 5);
		sends("Vibrate:20;");
		host.run(300);
		touch(pad, MotionEvent.ACTION_MOVE, pad.getHeight() / 2);
		sends("Vibrate:11;");
		host.run(300);
		touch(pad, MotionEvent.ACTION_UP, pad.getHeight() / 2);
	}

	/** The level the line shows last (20 at its top). */
	private static int drawn(DynamicLine line) {
		try {
			Field f = DynamicLine.class.getDeclaredField("yListPoint");
			f.setAccessible(true);
			List<?> points = (List<?>) f.get(line);
			// Converts the last y point to a level: with a height of 400 each level is 20 px, so y
			// 180 gives (400 - 180) / 20 = 11 and y 0 gives 20. An empty line gives -1.
			return points.isEmpty() ? -1 : (line.getHeight() - (Integer) points.get(points.size() - 1)) / (line.getHeight() / 20);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Types the name into the open save dialog and presses save. */
	private AlertDialog saveAs(String name) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.et_content)).setText(name);
		dialog.findViewById(R.id.btn_add).performClick();
		// Lets the click's toast and the dialog's dismissal happen.
		host.run(50);
		return dialog;
	}

	/** The one saved pattern is "<prefix><hh:mm:ss>.txt" holding the stroke, one level a line. */
	private static void assertSaved(String prefix) throws Exception {
		// Exactly one file is allowed. The prefix goes into the regex unescaped, and the levels
		// may start and end with zeros around the 20s and 11s.
		String[] saved = new File(AppConfig.getVlistFolderPath()).list();
		assertEquals(1, saved.length);
		assertTrue(saved[0], saved[0].matches(prefix + "\\d\\d:\\d\\d:\\d\\d\\.txt"));
		String levels = String.join(" ", Files.readAllLines(new File(AppConfig.getVlistFolderPath(), saved[0]).toPath()));
		assertTrue(levels, levels.matches("(0 )*20( 20)* 11( 11)*( 0)*"));
	}

	private static File pattern(String folder, String name, int... levels) throws Exception {
		StringBuilder b = new StringBuilder();
		// CRLF line ends, the same bytes the shared copy is compared against in
		// myPatternsPlayShareAndDelete.
		for (int level : levels) b.append(level).append("\r\n");
		return Files.write(new File(folder, name).toPath(), b.toString().getBytes()).toFile();
	}

	/** Another user shares a pattern through the stand-in's endpoints (chat_u.php, then share.php). */
	private static void share(String uid, String password, String name, int... levels) throws Exception {
		// The name has the uid_name_time shape; "00:00:01" is also sent as shark_time and shows as
		// the pattern's time.
		File f = pattern(RuntimeEnvironment.getApplication().getCacheDir().getPath(), uid + "_" + name + "_00:00:01.txt", levels);
		String url = new JSONObject(OkHttpUtils.post().addFile("upfile", f.getName(), f).url("https://api.service.example/chat_u.php")
				.build().execute().body().string()).getString("url");
		OkHttpUtils.post().url("https://api.service.example/mobile_app/share.php").addParams("uid", uid).addParams("password", password)
				.addParams("url", url).addParams("share_desc", name).addParams("shark_time", "00:00:01").build().execute().close();
	}

	/** The list's row, as laid out on the screen, whose TextView nameId shows name. */
	private View row(ListView list, int nameId, String name) {
		// Lays the list out first. Only rows on screen are searched, so a row scrolled off answers
		// null.
		host.run(20);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = list.getChildAt(i).findViewById(nameId);
			if (text != null && name.equals(text.getText().toString())) return list.getChildAt(i);
		}
		return null;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** A view of the shown page of that type on the More vibrations screen, or null. */
	private <V extends View> V view(Class<? extends Fragment> page, int id) {
		for (Fragment more : ((MainActivity) host.current()).getSupportFragmentManager().getFragments()) {
			// A child fragment manager can answer null before any child is added; such pages are
			// skipped.
			if (!(more instanceof VibrateFragment) || more.getChildFragmentManager().getFragments() == null) continue;
			for (Fragment f : more.getChildFragmentManager().getFragments()) {
				if (page.isInstance(f) && f.getView() != null) return f.getView().findViewById(id);
			}
		}
		return null;
	}

	private int count(Class<? extends Fragment> page, int listId) {
		ListView list = view(page, listId);
		// -1 while the page is not shown, so a waitFor on the count keeps waiting instead of
		// throwing.
		return list == null ? -1 : list.getCount();
	}

	@Test
	public void touchPadDrivesTheToyFloatsLoopsAndSaves() throws Exception {
		MainActivity main = signIn("alice", "secret1");
		View pad = main.findViewById(R.id.draw_view);
		DynamicLine line = main.findViewById(R.id.DynamicLine);
		// higher on the pad is stronger, the line draws it; release stops the toy
		mark();
		// y 5 is near the top, so the level is 20; half the height gives 11 (see rateRules).
		touch(pad, MotionEvent.ACTION_DOWN, 5);
		sends("Vibrate:20;");
		assertTrue(host.waitFor(() -> drawn(line) == 20));
		touch(pad, MotionEvent.ACTION_MOVE, pad.getHeight() / 2);
		// Both commands come one right after the other, with nothing sent between them.
		sends("Vibrate:20;", "Vibrate:11;");
		assertTrue(host.waitFor(() -> drawn(line) == 11));
		touch(pad, MotionEvent.ACTION_UP, pad.getHeight() / 2);
		sends("Vibrate:11;", "Vibrate:0;");
		// the float button keeps the level after release, until it is pressed again
		touch(main.findViewById(R.id.btn_float), MotionEvent.ACTION_DOWN, 0);
		mark();
		// Two pixels above the bottom gives the weakest level, 1.
		touch(pad, MotionEvent.ACTION_DOWN, pad.getHeight() - 2);
		touch(pad, MotionEvent.ACTION_UP, pad.getHeight() - 2);
		sends("Vibrate:1;");
		host.run(600);
		assertEquals(1, drawn(line));
		// Even after 600 ms the release sent no stop while float was on.
		assertFalse(sent().contains("Vibrate:0;"));
		touch(main.findViewById(R.id.btn_float), MotionEvent.ACTION_DOWN, 0);
		sends("Vibrate:1;", "Vibrate:0;");
		// the loop button replays the last stroke again and again
		touch(main.findViewById(R.id.btn_loop), MotionEvent.ACTION_DOWN, 0);
		stroke(pad);
		// Marked after the stroke, so only the replays count: two runs of 11 followed by 20 mean
		// the stroke started over at least twice.
		mark();
		sends(2, "Vibrate:11;", "Vibrate:20;");
		// save: an empty name is refused, a name writes the stroke
		main.findViewById(R.id.btn_save).performClick();
		// A blank name counts as empty; the dialog stays open for a second try.
		AlertDialog dialog = saveAs(" ");
		assertEquals(main.getString(R.string.str_mzbnwk), toast());
		assertTrue(dialog.isShowing());
		saveAs("wave");
		assertEquals(main.getString(R.string.str_bccg), toast());
		assertFalse(dialog.isShowing());
		assertSaved("alice_wave_");
	}

	@Test
	public void createPatternScreenSavesAStroke() throws Exception {
		signIn("alice", "secret1");
		host.click(R.id.tvMyVibrate);
		host.click(R.id.bt_add_vibrate);
		CreatVibrateActivity create = (CreatVibrateActivity) host.current();
		mark();
		stroke(create.findViewById(R.id.cv_draw_view));
		// The release at the end of the stroke stops the toy.
		sends("Vibrate:0;");
		create.findViewById(R.id.bt_cv_save).performClick();
		saveAs("ramp");
		assertEquals(create.getString(R.string.str_bccg), toast());
		assertSaved("alice_ramp_");
		host.click(R.id.btn_cv_back);
		ListView list = host.current().findViewById(R.id.lv_vibrate_list);
		assertTrue(host.waitFor(() -> row(list, R.id.file_name, "ramp") != null));
	}

	@Test
	public void myPatternsPlayShareAndDelete() throws Exception {
		MainActivity main = signIn("alice", "secret1");
		pattern(AppConfig.getVlistFolderPath(), "alice_wave_00:00:02.txt", 5, 10, 15);
		pattern(AppConfig.getVlistFolderPath(), "alice_hill_00:00:01.txt", 20, 1);
		host.click(R.id.tvMyVibrate);
		ListView list = main.findViewById(R.id.lv_vibrate_list);
		assertTrue(host.waitFor(() -> row(list, R.id.file_name, "hill") != null));
		// The time shown comes from the file name.
		assertEquals("00:00:02", text(row(list, R.id.file_name, "wave"), R.id.file_time));
		// play replays it in a loop on the line and to the toy; a second tap stops it
		DynamicLine line = main.findViewById(R.id.cv_list_DynamicLine);
		mark();
		row(list, R.id.file_name, "wave").findViewById(R.id.file_paly).performClick();
		// Two full passes prove that it loops.
		sends(2, "Vibrate:5;", "Vibrate:10;", "Vibrate:15;");
		assertEquals(View.VISIBLE, line.getVisibility());
		row(list, R.id.file_name, "wave").findViewById(R.id.file_paly).performClick();
		sends("Vibrate:0;");
		assertEquals(View.GONE, line.getVisibility());
		// share uploads and registers it; it shows as shared, also after leaving the screen
		row(list, R.id.file_name, "wave").findViewById(R.id.bt_vibrate_share).performClick();
		assertTrue(host.waitFor(() -> main.getString(R.string.str_fxcg).equals(toast())));
		// Fetched as another uid, newest first, so index 0 is the pattern just shared.
		JSONObject shared = new JSONObject(Peer.get("https://share.example/mobile_app/get_share_list.php?uid=bob&sort=new&b=0&len=12"))
				.getJSONArray("share").getJSONObject(0);
		assertEquals("alice wave 00:00:02", shared.getString("uid") + " " + shared.getString("share_desc") + " " + shared.getString("shark_time"));
		// The served file is byte for byte the one written above.
		assertEquals("5\r\n10\r\n15\r\n", Peer.get(shared.getString("url")));
		// Leaving and reopening shows that the shared state is kept.
		host.click(R.id.tvToday);
		host.click(R.id.tvMyVibrate);
		ListView again = main.findViewById(R.id.lv_vibrate_list);
		assertTrue(host.waitFor(() -> row(again, R.id.file_name, "hill") != null));
		Button share = row(again, R.id.file_name, "wave").findViewById(R.id.bt_vibrate_share);
		assertEquals(main.getString(R.string.str_yx), share.getText().toString());
		assertFalse(share.isEnabled());
		// the server refusing (a wrong stored password) says so, and the pattern stays unshared
		UploadFileService.me.setuserPassword("wrong");
		row(again, R.id.file_name, "hill").findViewById(R.id.bt_vibrate_share).performClick();
		assertTrue(host.waitFor(() -> main.getString(R.string.str_fxsb).equals(toast())));
		assertEquals(main.getString(R.string.str_fx), text(row(again, R.id.file_name, "hill"), R.id.bt_vibrate_share));
		// delete removes the file and the row
		row(again, R.id.file_name, "hill").findViewById(R.id.bt_vibrate_del).performClick();
		// The row disappears at once, without waiting.
		assertNull(row(again, R.id.file_name, "hill"));
		assertArrayEquals(new String[] {"alice_wave_00:00:02.txt"}, new File(AppConfig.getVlistFolderPath()).list());
		// a file named otherwise lists too
		pattern(AppConfig.getVlistFolderPath(), "notes.txt", 3);
		host.leaveAndReturn();
		// Without the uid_name_time shape, "notes" appears in who_name instead of file_name.
		assertTrue(host.waitFor(() -> row(again, R.id.who_name, "notes") != null));
	}

	@Test
	public void sharedPatternsComeTwelveAtATimeAndAreKept() throws Exception {
		try (Peer bob = new Peer("bob", "pw2")) {
			// Thirteen patterns are one more than a page of 12; each holds the levels i and i + 1.
			for (int i = 1; i <= 13; i++) share("bob", "pw2", "p" + i, i, i + 1);
			MainActivity main = signIn("alice", "secret1");
			host.click(R.id.tvMoreVibrate);
			assertTrue(host.waitFor(() -> count(Fragment1.class, R.id.lv_new) == 12));
			// pulling the list down loads the next page; a short page ends it
			Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
			listener.setAccessible(true);
			ListView news = view(Fragment1.class, R.id.lv_new);
			((SwipeRefreshLayout.OnRefreshListener) listener.get(view(Fragment1.class, R.id.srl_one))).onRefresh();
			// scrolled while the page loads, the list shows each pattern once
			for (int i = 0; i < 150 && news.getAdapter().getCount() == 12; i++) Thread.sleep(20);
			// One row height plus a pixel, so the first row leaves the screen and its view is
			// reused.
			news.scrollListBy(news.getChildAt(0).getHeight() + 1);
			List<String> shown = new ArrayList<>();
			for (int i = 0; i < news.getChildCount(); i++) {
				assertFalse(shown.toString(), shown.contains(text(news.getChildAt(i), R.id.vib_down_name)));
				shown.add(text(news.getChildAt(i), R.id.vib_down_name));
			}
			assertTrue(host.waitFor(() -> count(Fragment1.class, R.id.lv_new) == 13));
			((SwipeRefreshLayout.OnRefreshListener) listener.get(view(Fragment1.class, R.id.srl_one))).onRefresh();
			assertEquals(main.getString(R.string.str_jzwb), toast());
			// the author's picture asks him to be a friend
			View p2 = row(view(Fragment1.class, R.id.lv_new), R.id.vib_down_name, "p2");
			assertEquals("bob", text(p2, R.id.vib_down_who));
			p2.findViewById(R.id.vib_down_who_image).performClick();
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(ask).getView()).setText("hello bob");
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			host.run(200);
			assertEquals(main.getString(R.string.add_friend_toast), toast());
			JSONObject asked = bob.expect("add_friend");
			assertEquals("alice hello bob", asked.getString("from_uid") + " " + asked.getString("message"));
			// the list is kept when the screen is left and opened again
			host.click(R.id.tvToday);
			host.click(R.id.tvMoreVibrate);
			// No wait: the 13 rows are there at once, not fetched again.
			assertEquals(13, count(Fragment1.class, R.id.lv_new));
		}
	}

	@Test
	public void downloadedPatternPlaysAndIsDeletedInEveryList() throws Exception {
		Peer.register("bob", "pw2");
		share("bob", "pw2", "p2", 2, 3);
		MainActivity main = signIn("alice", "secret1");
		host.click(R.id.tvMoreVibrate);
		assertTrue(host.waitFor(() -> count(Fragment1.class, R.id.lv_new) == 1));
		ListView news = view(Fragment1.class, R.id.lv_new);
		// download saves it in the share folder and plays it; a second tap pauses
		mark();
		row(news, R.id.vib_down_name, "p2").findViewById(R.id.vib_down_image).performClick();
		assertTrue(host.waitFor(() -> main.getString(R.string.str_xzcg).equals(toast())));
		sends("Vibrate:2;", "Vibrate:3;");
		// Exactly one file is saved.
		assertEquals(1, new File(AppConfig.getShareVibFolderPath()).list().length);
		assertEquals(main.getString(R.string.str_zt), text(row(news, R.id.vib_down_name, "p2"), R.id.vib_down_image));
		row(news, R.id.vib_down_name, "p2").findViewById(R.id.vib_down_image).performClick();
		sends("Vibrate:0;");
		assertEquals(main.getString(R.string.str_bf), text(row(news, R.id.vib_down_name, "p2"), R.id.vib_down_image));
		// after leaving the app and coming back it plays again, here and in Hot, where it shows downloaded
		for (int tab : new int[] {R.id.Rel1, R.id.Rel2}) {
			host.click(tab);
			assertTrue(host.waitFor(() -> count(tab == R.id.Rel1 ? Fragment1.class : Fragment2.class, R.id.lv_new) == 1));
			// p2 is taken before leaveAndReturn and clicked after it, so the same row must still
			// work once the app is back.
			View p2 = row(view(tab == R.id.Rel1 ? Fragment1.class : Fragment2.class, R.id.lv_new), R.id.vib_down_name, "p2");
			assertEquals(main.getString(R.string.str_bf), text(p2, R.id.vib_down_image));
			host.leaveAndReturn();
			mark();
			p2.findViewById(R.id.vib_down_image).performClick();
			sends("Vibrate:2;", "Vibrate:3;");
		}
		// Downloaded lists it, plays it and deletes it, which clears the mark in New and Hot
		host.click(R.id.Rel3);
		assertTrue(host.waitFor(() -> count(Fragment3.class, R.id.lv_vibrate_down_list) == 1));
		ListView down = view(Fragment3.class, R.id.lv_vibrate_down_list);
		View row = row(down, R.id.vib_my_down_name, "p2");
		// The time is the shark_time that share() sent.
		assertEquals("bob 00:00:01", text(row, R.id.vib_my_down_who) + " " + text(row, R.id.vib_my_down_time));
		mark();
		row.findViewById(R.id.bt_my_vibrate_play).performClick();
		sends(2, "Vibrate:2;", "Vibrate:3;");
		row(down, R.id.vib_my_down_name, "p2").findViewById(R.id.bt_my_vibrate_play).performClick();
		sends("Vibrate:0;");
		row(down, R.id.vib_my_down_name, "p2").findViewById(R.id.bt_my_vibrate_del).performClick();
		assertNull(row(down, R.id.vib_my_down_name, "p2"));
		assertEquals(0, new File(AppConfig.getShareVibFolderPath()).list().length);
		// Lets the deletion reach the New and Hot lists.
		host.run(100);
		for (int tab : new int[] {R.id.Rel1, R.id.Rel2}) {
			host.click(tab);
			ListView list = view(tab == R.id.Rel1 ? Fragment1.class : Fragment2.class, R.id.lv_new);
			assertEquals(main.getString(R.string.str_xz), text(row(list, R.id.vib_down_name, "p2"), R.id.vib_down_image));
		}
	}

	@Test
	public void pickAPatternPreviewsItAndReturnsItsFile() throws Exception {
		try (Peer bob = new Peer("bob", "pw2")) {
			bob.befriend("alice", "secret1");
			signIn("alice", "secret1");
			// Waits for the friend list, so the contact list has its one row.
			assertTrue(host.waitFor(() -> UploadFileService.users.size() == 1));
			host.click(R.id.tvMycontacts);
			((ListView) host.current().findViewById(R.id.lv_contactlist)).performItemClick(null, 0, 0);
			assertTrue(host.waitFor(() -> host.current() instanceof ChattingWithSingleActivity));
			// with no pattern saved it says so
			host.click(R.id.lay_pic);
			assertTrue(host.waitFor(() -> host.current().getString(R.string.str_myzdwj).equals(toast())));
			host.click(R.id.btn_sv_back);
			pattern(AppConfig.getVlistFolderPath(), "alice_wave_00:00:02.txt", 4, 9);
			pattern(AppConfig.getVlistFolderPath(), "alice_hill_00:00:01.txt", 20, 1);
			pattern(AppConfig.getVlistFolderPath(), "notes.txt", 3);   // named otherwise, it lists too
			host.click(R.id.lay_pic);
			SelectVlistActivity pick = (SelectVlistActivity) host.current();
			ListView list = pick.findViewById(R.id.select_vl_list);
			assertTrue(host.waitFor(() -> row(list, R.id.sv_file_name, "hill") != null));
			View wave = row(list, R.id.sv_file_name, "wave");
			assertEquals("alice 00:00:02", text(wave, R.id.sv_who_name) + " " + text(wave, R.id.sv_file_time));
			// preview: the line and the toy play it once; a tap on the line stops
			DynamicLine line = pick.findViewById(R.id.select_vl_DynamicLine);
			mark();
			wave.findViewById(R.id.sv_file_paly).performClick();
			sends("Vibrate:4;", "Vibrate:9;");
			// Stopping at 9, the last level, shows that it plays once.
			assertTrue(host.waitFor(() -> drawn(line) == 9));
			line.performClick();
			sends("Vibrate:0;");
			assertEquals(View.GONE, line.getVisibility());
			// files removed while the user was away are no longer offered
			for (File f : new File(AppConfig.getVlistFolderPath()).listFiles()) f.delete();
			host.leaveAndReturn();
			// The list is read again on return, so the deleted file's row goes away.
			assertTrue(host.waitFor(() -> row(list, R.id.sv_file_name, "hill") == null));
			pattern(AppConfig.getVlistFolderPath(), "alice_hill_00:00:01.txt", 20, 1);
			host.leaveAndReturn();
			assertTrue(host.waitFor(() -> row(list, R.id.sv_file_name, "hill") != null));
			// choosing returns the file's path
			row(list, R.id.sv_file_name, "hill").findViewById(R.id.sv_send).performClick();
			// The result is the file's full path, not just its name.
			assertEquals(AppConfig.getVlistFilePath("alice_hill_00:00:01.txt"), shadowOf(pick).getResultIntent().getStringExtra("SV_RESULT"));
			assertTrue(host.waitFor(() -> host.current() instanceof ChattingWithSingleActivity));
		}
	}

	@Test
	public void rateRules() throws Exception {
		// touch: the top of the pad is the strongest, the bottom the weakest, never outside 1..20
		assertEquals("Vibrate:20; Vibrate:1;", RateUtils.getRate(200, 1) + " " + RateUtils.getRate(200, 199));
		// Points above or below the pad are clamped to 20 and 1.
		assertEquals("Vibrate:20; Vibrate:1;", RateUtils.getRate(200, -40) + " " + RateUtils.getRate(200, 260));
		for (int y = 0; y < 200; y += 5) {
			// Checked every 5 px down to 200: a lower point is never stronger.
			assertTrue(level(RateUtils.getRate(200, y)) >= level(RateUtils.getRate(200, y + 5)));
		}
		// sound: the video screen's scale at every level; silence (the log of 0) stops the toy
		Method jisuan = PreviewActivity.class.getDeclaredMethod("jisuan", int.class);
		jisuan.setAccessible(true);
		// The activity is only built, not created; the method is called directly on it.
		PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class).get();
		for (int db = 0; db <= 100; db++) {
			assertEquals(jisuan.invoke(preview, db), RateUtils.getRateForSound(db));
		}
		// 10 * log10(0) is negative infinity, which becomes Integer.MIN_VALUE as an int.
		assertEquals("Vibrate:0;", RateUtils.getRateForSound((int) (10 * Math.log10(0))));
		// music: no frequency stops the toy, a higher one is not weaker, up to 20
		assertEquals("Vibrate:0;", RateUtils.getRateForMusic(0));
		for (int f = 0; f < 6000; f += 50) {
			// Checked every 50 Hz up to 6000: a higher frequency is never weaker.
			assertTrue(level(RateUtils.getRateForMusic(f)) <= level(RateUtils.getRateForMusic(f + 50)));
		}
		assertEquals("Vibrate:20;", RateUtils.getRateForMusic(6000));
	}

	private static int level(String command) {
		// Drops every non-digit, so "Vibrate:11;" gives 11. A minus sign would be lost.
		return Integer.parseInt(command.replaceAll("\\D", ""));
	}
}
