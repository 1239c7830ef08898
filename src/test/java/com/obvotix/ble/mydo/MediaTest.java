/*
 * Exercises the media features that drive the toy: microphone loudness, music playback and pitch,
 * and video playback, each checked through the broadcasts the app sends with BluetoothService's
 * send action. The setup empties the PhoneMedia library lists, registers them as the media content
 * provider, marks the toy connected and grants the microphone. It also feeds Robolectric's audio
 * recorder a square wave of the chosen loudness while the MediaPlayer create listener keeps the
 * latest player. Songs and videos added by the helpers are registered with ShadowMediaPlayer so
 * their durations are known. Music tests pause the choreographer: until moves the looper clock at
 * real pace, and listen jumps song time ahead at once.
 */
package com.obvotix.ble.mydo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.SurfaceTexture;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvotix.ble.mydo.chat.RateUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Sound, music and video drive the toy; microphone, audio engine and media library: Robolectric's shadows and PhoneMedia. */
public class MediaTest extends AppTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Written by the tests and read by the recorder source on the app's recording thread, hence
	 * volatile. The samples swing between +loudness and -loudness, so the peak equals this value.
	 */
	private volatile short loudness;
	private MediaPlayer player; // the last one the app made

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Adds a library row with the next 1-based id, the path under /sdcard/Music and the duration.
	 * It also tells ShadowMediaPlayer that this path lasts ms, so prepared players report that
	 * length.
	 */
	private static void song(String title, String artist, int ms) {
		String path = "/sdcard/Music/" + title + ".mp3";
		PhoneMedia.Library.songs.add(new Object[] {PhoneMedia.Library.songs.size() + 1, 1, title, artist, path, ms, 1});
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(ms, 0));
	}

	@Before
	public void connectToyAndMicrophone() {
		PhoneMedia.Library.songs.clear();
		PhoneMedia.Library.videos.clear();
		PhoneMedia.Library.videoCursors.clear();
		Robolectric.setupContentProvider(PhoneMedia.Library.class, "media");
		// The connection state is static, so it is set here and reset in disconnectToy so that no
		// later test sees a connected toy.
		BluetoothService.mConnectionState = BluetoothProfile.STATE_CONNECTED;
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		ShadowMediaPlayer.setCreateListener((made, shadow) -> player = made);
		// Every read fills the whole requested range and reports all of it read, so the app's
		// measured level depends only on loudness.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				for (int i = 0; i < sizeInShorts; i++) {
					audioData[offsetInShorts + i] = (short) (i % 2 == 0 ? loudness : -loudness);
				}
				return sizeInShorts;
			}
		});
	}

	@After
	public void disconnectToy() {
		BluetoothService.mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
		ShadowAudioRecord.clearSource();
	}

	/** What the toy was told, in order. */
	private List<String> toy() {
		List<String> sent = new ArrayList<>();
		// Every broadcast the application sent is scanned. Only those with the send action count,
		// and their STR extra holds the command text.
		for (Object o : shadowOf(app).getBroadcastIntents().toArray()) {
			Intent intent = (Intent) o;
			if (intent != null && BluetoothService.ACTION_SEND.equals(intent.getAction())) {
				sent.add(intent.getStringExtra("STR"));
			}
		}
		return sent;
	}

	private String lastToToy() {
		List<String> sent = toy();
		return sent.isEmpty() ? null : sent.get(sent.size() - 1);
	}

	/** Waits for what was under way, then checks the toy hears nothing more. */
	private void assertToyQuiet() {
		// The first 300 ms let commands already under way arrive before counting, and the next 400
		// ms must add none.
		host.run(300);
		int count = toy().size();
		host.run(400);
		assertEquals(count, toy().size());
	}

	private static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static boolean playing(String title) {
		// A title counts as playing only if PlayerService's static player exists, is playing and
		// has that song's path as its data source.
		return PlayerService.mediaPlayer != null && PlayerService.mediaPlayer.isPlaying()
				&& DataSource.toDataSource("/sdcard/Music/" + title + ".mp3").equals(shadowOf(PlayerService.mediaPlayer).getDataSource());
	}

	/**
	 * Opens the music screen. From then on the phone's clock follows real time while the test waits (Robolectric
	 * otherwise moves it on a frame at each frame drawn, and the spinning album art would run the songs ahead).
	 */
	private void openMusic() {
		host.click(R.id.tvDiscussMeeting);
		ShadowChoreographer.setPaused(true);
	}

	/**
	 * Moves the looper clock by exactly the wall time since the last poll, so delayed posts such
	 * as progress updates fire at real pace while frames are paused. last is an array so the
	 * lambda can update it.
	 */
	private boolean until(BooleanSupplier condition) {
		long[] last = {System.currentTimeMillis()};
		return host.waitFor(() -> {
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last[0]));
			last[0] = now;
			return condition.getAsBoolean();
		});
	}

	/**
	 * Creates a file of exactly the given byte length in the temporary folder, so the list can
	 * show its size. It then adds the path and title to the library's videos and registers the
	 * duration with ShadowMediaPlayer.
	 */
	private File video(String title, long bytes, int ms) throws Exception {
		File file = new File(folder.getRoot(), title + ".mp4");
		try (RandomAccessFile data = new RandomAccessFile(file, "rw")) {
			data.setLength(bytes);
		}
		PhoneMedia.Library.videos.add(new Object[] {file.getPath(), title});
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(ms, 0));
		return file;
	}

	/** Lets the song play on for ms of its time. */
	private static void listen(long ms) {
		// Moves the looper clock ahead in one jump, so a song's whole length can pass at once and
		// its completion fires without waiting in real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private int icon(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void soundDrivesTheLevelIconAndTheToyUntilLeft() throws Exception {
		MainActivity main = signIn("sam", "secret1");
		loudness = 3000; // 69 dB
		host.click(R.id.tvLastlist);
		ImageView level = (ImageView) main.findViewById(R.id.souch_Image);
		// The wait ends only when both the 69 dB command from RateUtils and the matching volume
		// icon are present.
		assertTrue(host.waitFor(() -> RateUtils.getRateForSound(69).equals(lastToToy()) && icon(level) == R.drawable.rc_ic_volume_5));
		loudness = 12000; // 81 dB
		assertTrue(host.waitFor(() -> RateUtils.getRateForSound(81).equals(lastToToy()) && icon(level) == R.drawable.rc_ic_volume_8));

		host.click(R.id.tvToday);
		// Leaving for tvToday stops listening: nothing more is sent once what was under way has
		// arrived.
		assertToyQuiet();
		assertEquals("Vibrate:0;", lastToToy());
	}

	@Test
	public void soundAsksForTheMicrophoneAndListensOnceGranted() throws Exception {
		MainActivity main = signIn("amy", "secret1");
		// requestedPermissions is the live array in Robolectric's package info, so blanking the
		// microphone entry makes the permission read as not granted until it is put back.
		String[] asks = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions;
		int mic = Arrays.asList(asks).indexOf(Manifest.permission.RECORD_AUDIO);
		asks[mic] = null; // first use: not yet allowed (Robolectric allows all that the manifest asks for)
		loudness = 3000; // 69 dB
		host.click(R.id.tvLastlist);
		ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
		asks[mic] = Manifest.permission.RECORD_AUDIO; // the user allows it
		// The grant is delivered by calling the activity's callback directly, with the request
		// code and permissions it asked with.
		main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		assertTrue(host.waitFor(() -> RateUtils.getRateForSound(69).equals(lastToToy())));
	}

	/** A microphone another app holds: the recorder is made but stays uninitialized. */
	@Implements(AudioRecord.class)
	public static class BusyMicrophone {
		@Implementation
		protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
			// A positive buffer size lets the app's recorder set-up get past its size check.
			return 640;
		}

		@Implementation
		protected int native_setup(Object record, Object attributes, int[] sampleRate, int channelMask, int channelIndexMask, int format,
				int bufferSize, int[] session, Parcel source, long nativeRecord, int historyMs, int halFlags) {
			// Failing native setup leaves the recorder uninitialized. The parameters must match
			// the platform method for the shadow to apply.
			return AudioRecord.ERROR;
		}
	}

	@Test
	@Config(shadows = BusyMicrophone.class)
	public void busyMicrophoneCrashesNeitherSoundNorVideo() throws Exception {
		List<Throwable> crashes = new ArrayList<>(); // on a phone each one closes the app
		Thread.UncaughtExceptionHandler phone = Thread.getDefaultUncaughtExceptionHandler();
		// Uncaught exceptions on any thread, including the app's background ones, are collected
		// instead of ending the run. The previous handler is restored in finally.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			video("Beach", 2048, 30000);
			MainActivity main = signIn("kim", "secret1");
			host.click(R.id.tvLastlist);
			host.run(300);
			host.click(R.id.tvMyFavorites);
			ListView list = (ListView) main.findViewById(R.id.lv_videolist);
			assertTrue(host.waitFor(() -> list.getAdapter() != null));
			list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
			assertTrue(host.waitFor(() -> host.current() instanceof PreviewActivity));
			host.run(300);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(phone);
		}
		// An empty list prints as [], so a failure message lists every crash that happened.
		assertEquals("[]", crashes.toString());
	}

	/** A media library that answers when let. */
	public static class SlowLibrary extends PhoneMedia.Library {
		/**
		 * asked opens when the first query arrives, and let holds that query until the test
		 * releases it.
		 */
		final CountDownLatch asked = new CountDownLatch(1), let = new CountDownLatch(1);

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			asked.countDown();
			try {
				let.await();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			return super.query(uri, projection, selection, selectionArgs, sortOrder);
		}
	}

	@Test
	public void leavingVideosBeforeTheScanEnds() throws Exception {
		// Replaces the provider registered in setup with the blocking one, for this test only.
		SlowLibrary library = Robolectric.setupContentProvider(SlowLibrary.class, "media");
		MainActivity main = signIn("lou", "secret1");
		host.click(R.id.tvMyFavorites);
		// Blocks the test until the scan is inside the query, so the screen is left while the scan
		// is still under way.
		assertTrue(library.asked.await(10, TimeUnit.SECONDS));
		host.click(R.id.tvToday);
		library.let.countDown();
		host.run(300); // the scan's answer, no videos, reaches the main thread
		assertEquals(main, host.current());
	}

	@Test
	public void musicPlaysFromTheQueueStepsSeeksAndPauses() throws Exception {
		song("Alpha", "Ann", 240000);
		song("Beta", "Bob", 300000);
		song("Gamma", "Gil", 360000);
		MainActivity main = signIn("mia", "secret1");
		openMusic();
		assertEquals("Alpha", text(main, R.id.musicTitle));
		// At the first song there is no previous one, so the str_mysys toast shows.
		host.click(R.id.previous_music);
		assertEquals(main.getString(R.string.str_mysys), toast());
		host.click(R.id.play_music);
		// Alpha's 240000 ms shows as 04:00 in the total time view.
		assertTrue(until(() -> playing("Alpha") && "04:00".equals(text(main, R.id.final_progress))));

		host.click(R.id.play_queue);
		ListView queue = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_play_queue);
		// Queue position 2 is the third song, Gamma, and its 360000 ms shows as 06:00.
		View last = queue.getAdapter().getView(2, null, queue);
		assertEquals("Gamma", text(last, R.id.music_title));
		assertEquals("06:00", text(last, R.id.music_duration));
		queue.performItemClick(last, 2, 2);
		assertTrue(until(() -> playing("Gamma") && "06:00".equals(text(main, R.id.final_progress))));
		assertEquals("Gil", text(main, R.id.musicArtist));
		// Gamma is the last song, so next only shows the str_myxys toast; previous then moves back
		// to Beta.
		host.click(R.id.next_music);
		assertEquals(main.getString(R.string.str_myxys), toast());
		host.click(R.id.previous_music);
		assertTrue(until(() -> playing("Beta") && "Beta".equals(text(main, R.id.musicTitle))));

		Bundle to = new Bundle();
		to.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, 3000);
		// Sets the seek bar to 3000 through the accessibility action, as a drag would. The current
		// time then reads 00:03, so the bar's scale is milliseconds.
		main.findViewById(R.id.audioTrack).performAccessibilityAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS.getId(), to);
		assertTrue(until(() -> "00:03".equals(text(main, R.id.current_progress))));

		// play_music toggles: the first press pauses and the second resumes the same song.
		host.click(R.id.play_music);
		assertTrue(until(() -> !PlayerService.mediaPlayer.isPlaying()));
		host.click(R.id.play_music);
		assertTrue(until(() -> playing("Beta")));
	}

	@Test
	public void musicRepeatsOneAllNoneAndShuffles() throws Exception {
		song("Alpha", "Ann", 60000);
		song("Beta", "Bob", 70000);
		MainActivity main = signIn("rex", "secret1");
		openMusic();
		host.click(R.id.play_music);
		assertTrue(until(() -> playing("Alpha")));

		// Each press of repeat steps through current, all and none, and a toast confirms each
		// setting.
		host.click(R.id.repeat_music);
		assertEquals(main.getString(R.string.repeat_current), toast());
		// After Alpha's full 60000 ms, repeat-current starts Alpha again.
		listen(60000);
		assertTrue(until(() -> playing("Alpha")));

		host.click(R.id.repeat_music);
		assertEquals(main.getString(R.string.repeat_all), toast());
		host.click(R.id.next_music);
		assertTrue(until(() -> playing("Beta")));
		listen(70000);
		// With repeat-all, the end of Beta, the last song, wraps round to Alpha.
		assertTrue(until(() -> playing("Alpha") && "Alpha".equals(text(main, R.id.musicTitle))));

		host.click(R.id.repeat_music);
		assertEquals(main.getString(R.string.repeat_none), toast());
		host.click(R.id.next_music);
		assertTrue(until(() -> playing("Beta")));
		listen(70000);
		// With repeat-none, the end of Beta stops playback and the screen goes back to Alpha.
		assertTrue(until(() -> !PlayerService.mediaPlayer.isPlaying() && "Alpha".equals(text(main, R.id.musicTitle))));

		assertTrue(main.findViewById(R.id.shuffle_music).isClickable());
		host.click(R.id.shuffle_music);
		assertEquals(main.getString(R.string.shuffle), toast());
		// Shuffle makes the repeat button unclickable. After Alpha ends, the playing song must
		// match whatever title the screen shows.
		assertTrue(!main.findViewById(R.id.repeat_music).isClickable());
		host.click(R.id.play_music);
		assertTrue(until(() -> playing("Alpha")));
		listen(60000);
		assertTrue(until(() -> PlayerService.mediaPlayer.isPlaying() && playing(text(main, R.id.musicTitle))));
	}

	@Test
	public void musicPitchDrivesTheToyUntilPausedOrLeft() throws Exception {
		song("Alpha", "Ann", 240000);
		MainActivity main = signIn("vic", "secret1");
		openMusic();
		host.click(R.id.play_music);
		assertTrue(until(() -> playing("Alpha")));
		// a loud 646 Hz tone (bin 30 of 2048 at 44.1 kHz) in the waveform the audio engine captures: unsigned 8-bit, 128 is silence
		Visualizer visualizer = ReflectionHelpers.getField(((ViewGroup) main.findViewById(R.id.pp_lay)).getChildAt(0), "mVisualizer");
		ShadowVisualizer engine = shadowOf(visualizer);
		engine.setSource(new ShadowVisualizer.VisualizerSource() {
			@Override
			public int getWaveForm(byte[] waveform) {
				for (int i = 0; i < waveform.length; i++) {
					// Amplitude 120 around 128 keeps every sample between 8 and 248, so the byte
					// cast keeps its unsigned value. The cosine completes 30 cycles in 2048
					// samples.
					waveform[i] = (byte) (128 + Math.round(120 * Math.cos(2 * Math.PI * 30 * i / 2048)));
				}
				return Visualizer.SUCCESS;
			}
		});
		for (int i = 0; i < 7; i++) {
			engine.triggerDataCapture();
		}
		// 30 × 44100 / 2048 ≈ 645.99, which rounds to the 646 whose music rate command is
		// expected.
		assertEquals(RateUtils.getRateForMusic(646), lastToToy());

		// Pausing sends Vibrate:0; at once, and a capture taken while paused sends nothing new.
		host.click(R.id.play_music);
		assertEquals("Vibrate:0;", lastToToy());
		engine.triggerDataCapture();
		assertEquals("Vibrate:0;", lastToToy());
		host.click(R.id.play_music);
		engine.triggerDataCapture();
		assertEquals(RateUtils.getRateForMusic(646), lastToToy());

		host.click(R.id.tvToday);
		// Leaving the music tab stops PlayerService. Once it is gone, the toy's last command is
		// Vibrate:0; and the visualizer has been released.
		assertTrue(until(() -> host.service(PlayerService.class) == null));
		assertEquals("Vibrate:0;", lastToToy());
		assertEquals(0, (int) ReflectionHelpers.getField(visualizer, "mState")); // released (STATE_UNINITIALIZED)
	}

	@Test
	public void emptyLibrarySaysThereIsNothingToPlay() throws Exception {
		MainActivity main = signIn("ned", "secret1");
		openMusic();
		// With an empty library the queue, next and the video list each answer only with a toast.
		// The video toast comes once the scan returns.
		host.click(R.id.play_queue);
		assertEquals(main.getString(R.string.str_zbdbfwj), toast());
		host.click(R.id.next_music);
		assertEquals(main.getString(R.string.str_myxys), toast());
		host.click(R.id.tvMyFavorites);
		assertTrue(until(() -> main.getString(R.string.str_myspwj).equals(toast())));
	}

	@Test
	public void videoPlaysStepsAndFollowsTheMicrophone() throws Exception {
		// The sizes are expected as 2.00K and 3.00M: 2048 / 1024 = 2.00 and 3 × 1048576 / 1048576
		// = 3.00, in 1024-based units with two decimals.
		File beach = video("Beach", 2048, 30000);
		video("City", 3 * 1048576, 90000);
		MainActivity main = signIn("val", "secret1");
		host.click(R.id.tvMyFavorites);
		ListView list = (ListView) main.findViewById(R.id.lv_videolist);
		assertTrue(host.waitFor(() -> list.getAdapter() != null));
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Beach.mp4", text(row, R.id.tv_name));
		assertEquals("2.00K", text(row, R.id.tv_path));
		// Both sides format the file's modification time with the same pattern, default zone and
		// locale, so the row's time must match exactly.
		assertEquals(new SimpleDateFormat("yyyy年M月d日 HH:mm:ss").format(new Date(beach.lastModified())), text(row, R.id.tv_time));
		assertEquals("3.00M", text(list.getAdapter().getView(1, null, list), R.id.tv_path));
		// Every cursor the library handed out for the video scan must already be closed.
		assertTrue(PhoneMedia.Library.videoCursors.stream().allMatch(Cursor::isClosed));

		loudness = 3000; // 69 dB
		list.performItemClick(row, 0, 0);
		assertTrue(host.waitFor(() -> host.current() instanceof PreviewActivity));
		Activity preview = host.current();
		TextureView screen = (TextureView) preview.findViewById(R.id.preview_video);
		// The test delivers the surface callback itself with a fresh texture and a 720 by 1280
		// size, and the player is expected to be playing right after it.
		screen.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280); // the display is ready
		assertTrue(player.isPlaying());
		assertEquals("Beach.mp4", text(preview, R.id.tv_title));
		assertEquals("00:30", text(preview, R.id.tv_videoplay_total));
		// At loudness 3000 the video screen's command is Vibrate:15;.
		assertTrue(host.waitFor(() -> "Vibrate:15;".equals(lastToToy())));

		host.click(R.id.btn_videoplay_pause);
		assertTrue(!player.isPlaying());
		assertToyQuiet();
		host.click(R.id.btn_videoplay_pause);
		assertTrue(player.isPlaying());

		// Beach is the first video, so previous shows str_mygdsp. Next moves to City, whose 90000
		// ms shows as 01:30, and next again from the last video gives the same toast.
		host.click(R.id.btn_videoplay_past);
		assertEquals(preview.getString(R.string.str_mygdsp), toast());
		host.click(R.id.btn_videoplay_next);
		assertTrue(player.isPlaying());
		assertEquals("City.mp4", text(preview, R.id.tv_title));
		assertEquals("01:30", text(preview, R.id.tv_videoplay_total));
		host.click(R.id.btn_videoplay_next);
		assertEquals(preview.getString(R.string.str_mygdsp), toast());

		// Back closes the preview. After the quiet check, the toy's last command is Vibrate:0;.
		host.back();
		assertTrue(host.waitFor(() -> host.current() == main));
		assertToyQuiet();
		assertEquals("Vibrate:0;", lastToToy());
	}
}
