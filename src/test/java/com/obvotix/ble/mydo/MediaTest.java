package com.obvotix.ble.mydo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvotix.ble.mydo.chat.RateUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Config(shadows = {MediaTest.AudioEngine.class, MediaTest.Bands.class})
public class MediaTest extends AppTest {

	/** The audio engine's capture limits, which Robolectric's Visualizer leaves unset. */
	@Implements(Visualizer.class)
	public static class AudioEngine extends ShadowVisualizer {
		@Implementation
		protected static int[] getCaptureSizeRange() {
			return new int[] {128, 1024};
		}

		@Implementation
		protected static int getMaxCaptureRate() {
			return 20000;
		}
	}

	/** Robolectric's Equalizer answers a band's level (a short) with four bytes: the bands start flat. */
	@Implements(Equalizer.class)
	public static class Bands extends ShadowEqualizer {
		@Override
		protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
			if (parameter.order(ByteOrder.nativeOrder()).getInt(0) == Equalizer.PARAM_BAND_LEVEL) {
				return Optional.of(ByteBuffer.wrap(new byte[2]));
			}
			return super.getDefaultParameter(parameter);
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private volatile short loudness;

	/** The phone's media library: rows the test makes. */
	public static class Library extends ContentProvider {
		static final List<Object[]> songs = new ArrayList<>();
		static final List<Object[]> videos = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			boolean audio = uri.getPath().contains("/audio/");
			MatrixCursor cursor = new MatrixCursor(audio ? new String[] {"_id", "album_id", "title", "artist", "_data", "duration", "is_music"}
					: new String[] {"_data", "title"});
			for (Object[] row : audio ? songs : videos) {
				cursor.addRow(row);
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	private static void song(String title, String artist, int ms) {
		String path = "/sdcard/Music/" + title + ".mp3";
		Library.songs.add(new Object[] {Library.songs.size() + 1, 1, title, artist, path, ms, 1});
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(ms, 0));
	}

	@Before
	public void connectToyAndMicrophone() {
		Library.songs.clear();
		Library.videos.clear();
		Robolectric.setupContentProvider(Library.class, "media");
		BluetoothService.mConnectionState = 2;
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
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
		BluetoothService.mConnectionState = 0;
		ShadowAudioRecord.clearSource();
	}

	/** What the toy was told, in order. */
	private List<String> toy() {
		List<String> sent = new ArrayList<>();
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

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static boolean playing(String title) {
		return PlayerService.mediaPlayer != null && PlayerService.mediaPlayer.isPlaying()
				&& DataSource.toDataSource("/sdcard/Music/" + title + ".mp3").equals(shadowOf(PlayerService.mediaPlayer).getDataSource());
	}

	/** Opens the music screen; from then on the phone's clock moves only as the test lets the songs play, not with each frame drawn. */
	private void openMusic() {
		host.click(R.id.tvDiscussMeeting);
		ShadowChoreographer.setPaused(true);
	}

	/** Lets the song play on for ms of its time. */
	private static void listen(long ms) {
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
		assertTrue(host.waitFor(() -> RateUtils.getRateForSound(69).equals(lastToToy()) && icon(level) == R.drawable.rc_ic_volume_5));
		loudness = 12000; // 81 dB
		assertTrue(host.waitFor(() -> RateUtils.getRateForSound(81).equals(lastToToy()) && icon(level) == R.drawable.rc_ic_volume_8));

		host.click(R.id.tvToday);
		host.run(400);
		int count = toy().size();
		assertEquals("Vibrate:0;", lastToToy());
		host.run(400);
		assertEquals(count, toy().size());
	}

	@Test
	public void musicPlaysStepsSeeksAndPauses() throws Exception {
		song("Alpha", "Ann", 4000);
		song("Beta", "Bob", 5000);
		song("Gamma", "Gil", 6000);
		MainActivity main = signIn("mia", "secret1");
		openMusic();
		assertEquals("Alpha", text(main, R.id.musicTitle));
		host.click(R.id.previous_music);
		assertEquals(main.getString(R.string.str_mysys), toast());
		host.click(R.id.play_music);
		assertTrue(host.waitFor(() -> playing("Alpha") && "00:04".equals(text(main, R.id.final_progress))));

		host.click(R.id.next_music);
		host.click(R.id.next_music);
		assertTrue(host.waitFor(() -> playing("Gamma") && "00:06".equals(text(main, R.id.final_progress))));
		assertEquals("Gil", text(main, R.id.musicArtist));
		host.click(R.id.next_music);
		assertEquals(main.getString(R.string.str_myxys), toast());
		host.click(R.id.previous_music);
		assertTrue(host.waitFor(() -> playing("Beta") && "Beta".equals(text(main, R.id.musicTitle))));

		Bundle to = new Bundle();
		to.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, 3000);
		main.findViewById(R.id.audioTrack).performAccessibilityAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS.getId(), to);
		assertTrue(host.waitFor(() -> "00:03".equals(text(main, R.id.current_progress))));
		assertEquals(3000, PlayerService.mediaPlayer.getCurrentPosition());

		host.click(R.id.play_music);
		assertTrue(host.waitFor(() -> !PlayerService.mediaPlayer.isPlaying()));
		assertEquals("Vibrate:0;", lastToToy());
		host.click(R.id.play_music);
		assertTrue(host.waitFor(() -> playing("Beta")));
	}

	@Test
	public void musicRepeatsOneAllNoneAndShuffles() throws Exception {
		song("Alpha", "Ann", 4000);
		song("Beta", "Bob", 5000);
		MainActivity main = signIn("rex", "secret1");
		openMusic();
		host.click(R.id.play_music);
		assertTrue(host.waitFor(() -> playing("Alpha")));

		host.click(R.id.repeat_music);
		assertEquals(main.getString(R.string.repeat_current), toast());
		listen(4000);
		assertTrue(host.waitFor(() -> playing("Alpha")));

		host.click(R.id.repeat_music);
		assertEquals(main.getString(R.string.repeat_all), toast());
		host.click(R.id.next_music);
		assertTrue(host.waitFor(() -> playing("Beta")));
		listen(5000);
		assertTrue(host.waitFor(() -> playing("Alpha") && "Alpha".equals(text(main, R.id.musicTitle))));

		host.click(R.id.repeat_music);
		assertEquals(main.getString(R.string.repeat_none), toast());
		host.click(R.id.next_music);
		assertTrue(host.waitFor(() -> playing("Beta")));
		listen(5000);
		host.run(200);
		assertTrue(!PlayerService.mediaPlayer.isPlaying());
		assertEquals("Alpha", text(main, R.id.musicTitle));

		assertTrue(main.findViewById(R.id.shuffle_music).isClickable());
		host.click(R.id.shuffle_music);
		assertEquals(main.getString(R.string.shuffle), toast());
		assertTrue(!main.findViewById(R.id.repeat_music).isClickable());
		host.click(R.id.play_music);
		assertTrue(host.waitFor(() -> playing("Alpha")));
		listen(4000);
		assertTrue(host.waitFor(() -> PlayerService.mediaPlayer.isPlaying() && playing(text(main, R.id.musicTitle))));
	}

	@Test
	public void musicVisualizerDrivesTheToyByPitch() throws Exception {
		song("Alpha", "Ann", 60000);
		MainActivity main = signIn("vic", "secret1");
		openMusic();
		host.click(R.id.play_music);
		assertTrue(host.waitFor(() -> playing("Alpha")));
		// a 646 Hz tone (bin 30 of 2048 at 44.1 kHz) in the waveform the audio engine captures
		Visualizer visualizer = ReflectionHelpers.getField(((ViewGroup) main.findViewById(R.id.pp_lay)).getChildAt(0), "mVisualizer");
		ShadowVisualizer engine = shadowOf(visualizer);
		engine.setSource(new ShadowVisualizer.VisualizerSource() {
			@Override
			public int getWaveForm(byte[] waveform) {
				for (int i = 0; i < waveform.length; i++) {
					waveform[i] = (byte) Math.round(100 * Math.cos(2 * Math.PI * 30 * i / 2048));
				}
				return Visualizer.SUCCESS;
			}
		});
		for (int i = 0; i < 7; i++) {
			engine.triggerDataCapture();
		}
		host.run(50);
		assertEquals(RateUtils.getRateForMusic(646), lastToToy());
	}

	@Test
	public void musicWithoutSongsSaysSo() throws Exception {
		MainActivity main = signIn("ned", "secret1");
		openMusic();
		host.click(R.id.play_queue);
		assertEquals(main.getString(R.string.str_zbdbfwj), toast());
		host.click(R.id.next_music);
		assertEquals(main.getString(R.string.str_myxys), toast());
	}
}
