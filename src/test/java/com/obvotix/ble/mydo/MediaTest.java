package com.obvotix.ble.mydo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.ImageView;

import com.obvotix.ble.mydo.chat.RateUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

public class MediaTest extends AppTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private volatile short loudness;

	@Before
	public void connectToyAndMicrophone() {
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

	private int icon(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void soundDrivesTheLevelIconAndTheToyUntilLeft() throws Exception {
		MainActivity main = signIn("sam", "secret1");
		loudness = 3000; // 69 dB
		host.click(R.id.tvLastlist);
		ImageView level = (ImageView) main.findViewById(R.id.souch_Image);
		assertTrue(host.waitFor(() -> RateUtils.getRateForSound(69).equals(lastToToy())));
		assertEquals(R.drawable.rc_ic_volume_6, icon(level));
		loudness = 12000; // 81 dB
		assertTrue(host.waitFor(() -> RateUtils.getRateForSound(81).equals(lastToToy())));
		assertEquals(R.drawable.rc_ic_volume_8, icon(level));

		host.click(R.id.tvToday);
		host.run(400);
		int count = toy().size();
		assertEquals("Vibrate:0;", lastToToy());
		host.run(400);
		assertEquals(count, toy().size());
	}
}
