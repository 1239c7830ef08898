/*
 * Runs the app by hand inside one JUnit method. -Dmedia fills the phone's media library, a
 * first-kind Toy stands by, and each step of -Dsteps is read as a verb with up to two more words.
 * Before every step the toy answers any running scan and accepts any new connection, so opening
 * the scan screen and picking Dolp is enough to connect it. An empty step does nothing, and an
 * unknown verb throws.
 */
package com.obvotix.ble.mydo;

import android.app.Activity;
import android.bluetooth.BluetoothProfile;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The README's start command, not one of the suite's tests: opens the launcher against the server
 * stand-in, carries out the steps given in -Dsteps (separated by ';') and prints what the screens show.
 */
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		phoneMedia(System.getProperty("media"));
		Toy toy = new Toy(false);
		host.launch(LoginActivity.class);
		show();
		// With no -Dsteps the split gives one empty step, so only the first show runs.
		for (String step : System.getProperty("steps", "").split(";")) {
			toy.advertise();
			toy.accept();
			// The split gives at most three pieces and the last keeps its spaces, so "type
			// username Ann Lee" types "Ann Lee" into R.id.username.
			String[] words = step.trim().split(" ", 3);
			switch (words[0]) {
			case "type":
				type(id(words[1]), words.length > 2 ? words[2] : "");
				break;
			case "click":
				host.click(id(words[1]));
				break;
			case "item":
				// The list is the first shown one found depth-first from the window's root. The
				// row view is built from its adapter and clicked with its position and its id.
				AbsListView list = list(host.current().getWindow().getDecorView());
				int position = Integer.parseInt(words[1]);
				list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
				break;
			case "back":
				host.back();
				break;
			case "wait":
				host.run(Long.parseLong(words[1]));
				break;
			case "show":
				show();
				break;
			case "":
				break;
			default:
				throw new IllegalArgumentException("unknown step: " + step);
			}
		}
	}

	/** The phone's media library: the songs and videos of the folder given by -Dmedia, each played as three minutes long. */
	private static void phoneMedia(String folder) {
		Robolectric.setupContentProvider(PhoneMedia.Library.class, "media");
		File[] files = folder == null ? new File[0] : new File(folder).listFiles();
		for (File file : files) {
			String name = file.getName().replaceFirst("\\.[^.]*$", "");
			// The whole name must match and case counts, so "A.MP3" is not taken as a song and is
			// skipped with no media info.
			if (file.getName().matches(".*\\.(mp3|ogg|wav|m4a)")) {
				PhoneMedia.Library.songs.add(new Object[] {PhoneMedia.Library.songs.size() + 1, 1, name, "<unknown>", file.getPath(), 180000, 1});
			} else if (file.getName().matches(".*\\.(mp4|3gp|mkv)")) {
				PhoneMedia.Library.videos.add(new Object[] {file.getPath(), name});
			} else {
				continue;
			}
			// Every listed file gets a 180000 ms duration and no preparation delay, so the shadow
			// MediaPlayer can prepare its path.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(180000, 0));
		}
	}

	private static int id(String name) throws Exception {
		// A step names a field of R.id, for example "click login_btn"; an unknown name throws
		// NoSuchFieldException.
		return R.id.class.getField(name).getInt(null);
	}

	private void show() {
		Activity activity = host.current();
		System.out.println("== " + (activity == null ? "no screen" : activity.getClass().getSimpleName()) + " ==");
		if (activity != null) {
			print(activity.getWindow().getDecorView());
		}
		System.out.println("toast: " + toast());
		System.out.println("toy: " + (BluetoothService.mConnectionState == BluetoothProfile.STATE_CONNECTED ? "connected" : "not connected"));
	}

	private static AbsListView list(View view) {
		if (view instanceof AbsListView && view.isShown()) {
			return (AbsListView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			AbsListView list = list(((ViewGroup) view).getChildAt(i));
			if (list != null) {
				return list;
			}
		}
		return null;
	}

	private void print(View view) {
		// Hidden views are skipped together with their children. The width test applies only once
		// a view is laid out, so views before their first layout still print.
		if (view.getVisibility() != View.VISIBLE || view.isLaidOut() && view.getWidth() == 0) { // a word whose button is gone has no width
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
			System.out.println(name + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
