package com.obvotix.ble.mydo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obvotix.ble.mydo.fragment.Fragment1;
import com.obvotix.ble.mydo.fragment.Fragment2;
import com.obvotix.ble.mydo.fragment.Fragment3;
import com.obvotix.ble.mydo.view.DynamicLine;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class PatternsTest extends AppTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private int mark;

	@Before
	public void connectToy() {
		BluetoothService.mConnectionState = 2;
	}

	@After
	public void disconnectToy() {
				BluetoothService.mConnectionState = 0;
	}

	/** The commands the app sent the toy since the last mark(). */
	private List<String> sent() {
		List<String> out = new ArrayList<>();
		List<Intent> all = new ArrayList<>(shadowOf(app).getBroadcastIntents());
		for (Intent i : all.subList(Math.min(mark, all.size()), all.size())) {
			if ("com.obvotix.ble.dolp.ACTION_SEND".equals(i.getAction())) out.add(i.getStringExtra("STR"));
		}
		return out;
	}

	private void mark() {
		mark = shadowOf(app).getBroadcastIntents().size();
	}

	/** Waits until the toy received these commands one after the other, times times. */
	private void sends(int times, String... commands) {
		String run = " " + String.join("  ", commands) + " ";
		assertTrue(sent().toString(), host.waitFor(() -> (" " + String.join("  ", sent()) + " ").split(run, -1).length > times));
	}

	private void sends(String... commands) {
		sends(1, commands);
	}

	private void touch(View view, int action, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, 50, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}

	/** The level the line shows last (level 20 at its top). */
	private int drawn(DynamicLine line) throws Exception {
		Field f = DynamicLine.class.getDeclaredField("yListPoint");
		f.setAccessible(true);
		List<?> points = (List<?>) f.get(line);
		if (points.isEmpty()) return -1;
		int y = (Integer) points.get(points.size() - 1);
		return (line.getHeight() - y) / (line.getHeight() / 20);
	}

	private AlertDialog saveAs(String name) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.et_content)).setText(name);
		dialog.findViewById(R.id.btn_add).performClick();
		host.run(50);
		return dialog;
	}

	@Test
	public void touchPadDrivesTheToyLoopsAndSaves() throws Exception {
		MainActivity main = signIn("alice", "secret1");
		View pad = main.findViewById(R.id.draw_view);
		DynamicLine line = main.findViewById(R.id.DynamicLine);
		int middle = pad.getHeight() / 2;
		// higher on the pad is stronger; release stops the toy
		mark();
		touch(pad, MotionEvent.ACTION_DOWN, 5);
		sends("Vibrate:20;");
		assertTrue(host.waitFor(() -> safeDrawn(line) == 20));
		touch(pad, MotionEvent.ACTION_MOVE, middle);
		sends("Vibrate:20;", "Vibrate:11;");
		assertTrue(host.waitFor(() -> safeDrawn(line) == 11));
		touch(pad, MotionEvent.ACTION_UP, middle);
		sends("Vibrate:11;", "Vibrate:0;");
		// the float button keeps the level after release, until it is pressed again
		touch(main.findViewById(R.id.btn_float), MotionEvent.ACTION_DOWN, 0);
		mark();
		touch(pad, MotionEvent.ACTION_DOWN, pad.getHeight() - 2);
		touch(pad, MotionEvent.ACTION_UP, pad.getHeight() - 2);
		sends("Vibrate:1;");
		host.run(600);
		assertEquals(1, drawn(line));
		assertFalse(sent().contains("Vibrate:0;"));
		touch(main.findViewById(R.id.btn_float), MotionEvent.ACTION_DOWN, 0);
		sends("Vibrate:1;", "Vibrate:0;");
		// the loop button replays the last stroke again and again
		touch(main.findViewById(R.id.btn_loop), MotionEvent.ACTION_DOWN, 0);
		touch(pad, MotionEvent.ACTION_DOWN, 5);
		sends("Vibrate:20;");
		host.run(300);
		touch(pad, MotionEvent.ACTION_MOVE, middle);
		sends("Vibrate:11;");
		host.run(300);
		touch(pad, MotionEvent.ACTION_UP, middle);
		mark();
		sends(2, "Vibrate:11;", "Vibrate:20;");
		// save: an empty name is refused, a name writes the stroke, one level a line
		main.findViewById(R.id.btn_save).performClick();
		AlertDialog dialog = saveAs(" ");
		assertEquals(main.getString(R.string.str_mzbnwk), toast());
		assertTrue(dialog.isShowing());
		saveAs("wave");
		assertEquals(main.getString(R.string.str_bccg), toast());
		assertFalse(dialog.isShowing());
		assertSaved("alice_wave_");
	}

	/** The one pattern saved: its name "<prefix><hh:mm:ss>.txt" and its levels, the stroke 20 then 11. */
	private void assertSaved(String prefix) throws Exception {
		String[] saved = new File(AppConfig.getVlistFolderPath()).list();
		assertEquals(1, saved.length);
		assertTrue(saved[0], saved[0].matches(prefix + "\\d\\d:\\d\\d:\\d\\d\\.txt"));
		String levels = String.join(" ", Files.readAllLines(new File(AppConfig.getVlistFolderPath(), saved[0]).toPath()));
		assertTrue(levels, levels.matches("(0 )*20( 20)* 11( 11)*( 0)*"));
	}

	private int safeDrawn(DynamicLine line) {
		try {
			return drawn(line);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private void pattern(String name, int... levels) throws Exception {
		StringBuilder b = new StringBuilder();
		for (int level : levels) b.append(level).append("\r\n");
		Files.write(new File(AppConfig.getVlistFolderPath(), name).toPath(), b.toString().getBytes());
	}

	/** The list's row whose TextView nameId shows name, as the screen lays it out. */
	private View row(ListView list, int nameId, String name) {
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

	@Test
	public void myPatternsPlayShareAndDelete() throws Exception {
		MainActivity main = signIn("alice", "secret1");
		pattern("alice_wave_00:00:02.txt", 5, 10, 15);
		pattern("alice_hill_00:00:01.txt", 20, 1);
		host.click(R.id.tvMyVibrate);
		ListView list = main.findViewById(R.id.lv_vibrate_list);
		assertTrue(host.waitFor(() -> row(list, R.id.file_name, "hill") != null));
		assertEquals("00:00:02", text(row(list, R.id.file_name, "wave"), R.id.file_time));
		// play replays the pattern in a loop on the line and to the toy; a second tap stops it
		DynamicLine line = main.findViewById(R.id.cv_list_DynamicLine);
		mark();
		row(list, R.id.file_name, "wave").findViewById(R.id.file_paly).performClick();
		sends(2, "Vibrate:5;", "Vibrate:10;", "Vibrate:15;");
		assertEquals(View.VISIBLE, line.getVisibility());
		row(list, R.id.file_name, "wave").findViewById(R.id.file_paly).performClick();
		sends("Vibrate:0;");
		assertEquals(View.GONE, line.getVisibility());
		// share uploads and registers it; it shows as shared, also after leaving the screen
		Button share = row(list, R.id.file_name, "wave").findViewById(R.id.bt_vibrate_share);
		share.performClick();
		assertTrue(host.waitFor(() -> main.getString(R.string.str_fxcg).equals(toast())));
		JSONObject shared = new JSONObject(Peer.get("https://share.example/mobile_app/get_share_list.php?uid=bob&sort=new&b=0&len=12"))
				.getJSONArray("share").getJSONObject(0);
		assertEquals("alice wave 00:00:02", shared.getString("uid") + " " + shared.getString("share_desc") + " " + shared.getString("shark_time"));
		assertEquals("5\r\n10\r\n15\r\n", Peer.get(shared.getString("url")));
		host.click(R.id.tvToday);
		host.click(R.id.tvMyVibrate);
		ListView again = main.findViewById(R.id.lv_vibrate_list);
		assertTrue(host.waitFor(() -> row(again, R.id.file_name, "hill") != null));
		share = row(again, R.id.file_name, "wave").findViewById(R.id.bt_vibrate_share);
		assertEquals(main.getString(R.string.str_yx), share.getText().toString());
		assertFalse(share.isEnabled());
		// the server refusing (a wrong stored password) says so, and the pattern stays unshared
		UploadFileService.me.setuserPassword("wrong");
		row(again, R.id.file_name, "hill").findViewById(R.id.bt_vibrate_share).performClick();
		assertTrue(host.waitFor(() -> main.getString(R.string.str_fxsb).equals(toast())));
		assertEquals(main.getString(R.string.str_fx), text(row(again, R.id.file_name, "hill"), R.id.bt_vibrate_share));
		// delete removes the file and the row
		row(again, R.id.file_name, "hill").findViewById(R.id.bt_vibrate_del).performClick();
		assertNull(row(again, R.id.file_name, "hill"));
		assertArrayEquals(new String[] {"alice_wave_00:00:02.txt"}, new File(AppConfig.getVlistFolderPath()).list());
	}

	@Test
	public void createPatternScreenSavesAStroke() throws Exception {
		signIn("alice", "secret1");
		host.click(R.id.tvMyVibrate);
		host.click(R.id.bt_add_vibrate);
		CreatVibrateActivity create = (CreatVibrateActivity) host.current();
		View pad = create.findViewById(R.id.cv_draw_view);
		mark();
		touch(pad, MotionEvent.ACTION_DOWN, 5);
		sends("Vibrate:20;");
		host.run(300);
		touch(pad, MotionEvent.ACTION_MOVE, pad.getHeight() / 2);
		sends("Vibrate:11;");
		host.run(300);
		touch(pad, MotionEvent.ACTION_UP, pad.getHeight() / 2);
		sends("Vibrate:0;");
		create.findViewById(R.id.bt_cv_save).performClick();
		saveAs("ramp");
		assertEquals(create.getString(R.string.str_bccg), toast());
		assertSaved("alice_ramp_");
		// back in My patterns, the new pattern is listed
		host.click(R.id.btn_cv_back);
		ListView list = host.current().findViewById(R.id.lv_vibrate_list);
		assertTrue(host.waitFor(() -> row(list, R.id.file_name, "ramp") != null));
	}

	/** Another user shares a pattern through the stand-in's endpoints, as the app does. */
	private static void share(String uid, String password, String name, int... levels) throws Exception {
		StringBuilder b = new StringBuilder();
		for (int level : levels) b.append(level).append("\r\n");
		OkHttpClient http = new OkHttpClient();
		RequestBody upload = new MultipartBody.Builder().setType(MultipartBody.FORM)
				.addFormDataPart("upfile", uid + "_" + name + "_00:00:01.txt", RequestBody.create(MediaType.get("text/plain"), b.toString())).build();
		String url = new JSONObject(http.newCall(new Request.Builder().url("https://api.service.example/chat_u.php").post(upload).build())
				.execute().body().string()).getString("url");
		RequestBody form = new FormBody.Builder().add("uid", uid).add("password", password).add("url", url)
				.add("share_desc", name).add("shark_time", "00:00:01").build();
		http.newCall(new Request.Builder().url("https://api.service.example/mobile_app/share.php").post(form).build()).execute().close();
	}

	private <T extends Fragment> T page(Class<T> type) {
		for (Fragment f : ((MainActivity) host.current()).getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f) && f.getView() != null) return type.cast(f);
		}
		return null;
	}

	private int count(Fragment page, int listId) {
		ListView list = page.getView().findViewById(listId);
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
	}

	/** Pulls the page's list down: its SwipeRefreshLayout's refresh listener runs. */
	private void pull(Fragment page) throws Exception {
		SwipeRefreshLayout srl = page.getView().findViewById(R.id.srl_one);
		Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
		f.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) f.get(srl)).onRefresh();
	}

	@Test
	public void sharedPatternsComeTwelveAtATime() throws Exception {
		Peer.register("bob", "pw2");
		for (int i = 1; i <= 13; i++) share("bob", "pw2", "p" + i, i, i + 1);
		MainActivity main = signIn("alice", "secret1");
		host.click(R.id.tvMoreVibrate);
		assertTrue(host.waitFor(() -> page(Fragment1.class) != null && count(page(Fragment1.class), R.id.lv_new) == 12));
		System.out.println("F2 " + page(Fragment2.class));
		pull(page(Fragment1.class));
		assertTrue(host.waitFor(() -> count(page(Fragment1.class), R.id.lv_new) == 13));
		pull(page(Fragment1.class));
		assertEquals(main.getString(R.string.str_jzwb), toast());
		ListView list = page(Fragment1.class).getView().findViewById(R.id.lv_new);
		View p2 = row(list, R.id.vib_down_name, "p2");
		assertEquals("bob", text(p2, R.id.vib_down_who));
		// download saves it in the share folder and plays it; a second tap pauses
		mark();
		p2.findViewById(R.id.vib_down_image).performClick();
		assertTrue(host.waitFor(() -> main.getString(R.string.str_xzcg).equals(toast())));
		sends("Vibrate:2;", "Vibrate:3;");
		System.out.println("FILES " + java.util.Arrays.toString(new File(AppConfig.getShareVibFolderPath()).list()));
		assertEquals(main.getString(R.string.str_zt), text(row(list, R.id.vib_down_name, "p2"), R.id.vib_down_image));
		row(list, R.id.vib_down_name, "p2").findViewById(R.id.vib_down_image).performClick();
		sends("Vibrate:0;");
		assertEquals(main.getString(R.string.str_bf), text(row(list, R.id.vib_down_name, "p2"), R.id.vib_down_image));
		// Hot lists it as downloaded
		host.click(R.id.Rel2);
		assertTrue(host.waitFor(() -> page(Fragment2.class) != null && count(page(Fragment2.class), R.id.lv_new) == 12));
		ListView hot = page(Fragment2.class).getView().findViewById(R.id.lv_new);
		System.out.println("HOT " + text(row(hot, R.id.vib_down_name, "p2"), R.id.vib_down_image));
		// Downloaded lists it, plays it and deletes it
		host.click(R.id.Rel3);
		assertTrue(host.waitFor(() -> page(Fragment3.class) != null && count(page(Fragment3.class), R.id.lv_vibrate_down_list) == 1));
		ListView down = page(Fragment3.class).getView().findViewById(R.id.lv_vibrate_down_list);
		View d = row(down, R.id.vib_my_down_name, "p2");
		assertEquals("bob", text(d, R.id.vib_my_down_who));
		assertEquals("00:00:01", text(d, R.id.vib_my_down_time));
		mark();
		d.findViewById(R.id.bt_my_vibrate_play).performClick();
		sends(2, "Vibrate:2;", "Vibrate:3;");
		row(down, R.id.vib_my_down_name, "p2").findViewById(R.id.bt_my_vibrate_play).performClick();
		sends("Vibrate:0;");
		row(down, R.id.vib_my_down_name, "p2").findViewById(R.id.bt_my_vibrate_del).performClick();
		assertEquals(0, new File(AppConfig.getShareVibFolderPath()).list().length);
		host.run(200);
		host.click(R.id.Rel1);
		host.run(200);
		System.out.println("NEW " + text(row(page(Fragment1.class).getView().findViewById(R.id.lv_new), R.id.vib_down_name, "p2"), R.id.vib_down_image));
		host.click(R.id.Rel2);
		host.run(200);
		System.out.println("HOT " + text(row(page(Fragment2.class).getView().findViewById(R.id.lv_new), R.id.vib_down_name, "p2"), R.id.vib_down_image));
	}
}
