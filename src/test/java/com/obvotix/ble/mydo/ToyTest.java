/*
 * Checks the app's toy connection end to end with a Toy and, where friends matter, a Peer logged
 * in beside alice. connectToy goes through the device icon and the scan list, returns to the main
 * screen, lets the toy accept, and collects the app's first writes. Tests then read the device
 * icon's resource id, the toy's latest write, the settings texts, and alice's toy_stat as bob's
 * friend list gives it.
 */
package com.obvotix.ble.mydo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ToyTest extends AppTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private Toy toy;

	/**
	 * BluetoothService keeps its connection state and data in static fields, so each test first
	 * sets them back to disconnected and empty.
	 */
	@Before
	public void noToyConnected() {
		BluetoothService.mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
		BluetoothService.mData = null;
	}

	@Test
	public void pickingTheToyConnectsItAndTellsFriends() throws Exception {
		try (Peer bob = new Peer("bob", "secret2")) {
			bob.befriend("alice", "secret1");
			MainActivity main = signIn("alice", "secret1");
			assertEquals(R.drawable.device_off, icon(main));
			List<String> written = connectToy(main, false);
			assertEquals(R.drawable.device_on, icon(main));
			assertEquals(new String(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE), written.get(0));	// notifications on
			// After the notification switch, the app wrote "Battery;" and then "Mada:1|80;", with
			// no other write caught by a sample in between.
			assertEquals("[Battery;, Mada:1|80;]", written.subList(1, written.size()).toString());
			assertTrue(host.waitFor(() -> "1".equals(toyStat(bob, "alice"))));
		}
	}

	@Test
	public void levelsReachTheToyOnlyWhileConnected() throws Exception {
		MainActivity main = signIn("alice", "secret1");
		connectToy(main, true);	// a toy of the second kind (the _2 service)
		send("Vibrate:7;");
		assertEquals("Vibrate:7;", written());
		toy.disconnect();
		// Gives the app time to handle the disconnection before the next level is sent; the latest
		// write then stays the level sent while connected.
		host.run(50);
		send("Vibrate:3;");
		assertEquals("Vibrate:7;", written());
	}

	@Test
	public void losingTheToyAndLeavingTheApp() throws Exception {
		try (Peer bob = new Peer("bob", "secret2")) {
			bob.befriend("alice", "secret1");
			MainActivity main = signIn("alice", "secret1");
			connectToy(main, false);
			assertTrue(host.waitFor(() -> "1".equals(toyStat(bob, "alice"))));
			toy.disconnect();
			host.waitFor(() -> icon(main) == R.drawable.device_off);
			assertEquals(R.drawable.device_off, icon(main));
			assertEquals(BluetoothProfile.STATE_DISCONNECTED, BluetoothService.mConnectionState);
			assertTrue(host.waitFor(() -> "0".equals(toyStat(bob, "alice"))));

			connectToy(main, false);
			host.back();
			host.back();
			assertNull(host.current());
			assertEquals("Vibrate:0;", written());
		}
	}

	@Test
	public void settingsShowTheUserAndTheToy() throws Exception {
		MainActivity main = signIn("alice", "secret1");
		host.click(R.id.tvMySettings);
		assertEquals(main.getString(R.string.settings), text(main, R.id.topTv));
		assertTrue(text(main, R.id.set_user_name).endsWith("alice"));
		assertEquals(main.getString(R.string.device_disconnected), text(main, R.id.connection_state));

		connectToy(main, false);	// the toy answers "Battery;"
		toy.report("Battery:80;");
		assertTrue(host.waitFor(() -> text(main, R.id.set_sb_dl).endsWith("Battery:80;")));
		assertEquals(main.getString(R.string.device_connected), text(main, R.id.connection_state));
	}

	@Test
	public void scanScreenWithoutBluetoothLeCloses() throws Exception {
		MainActivity main = signIn("alice", "secret1");
		host.waitFor(() -> main.getString(R.string.str_dlcg).equals(toast()));	// the login toast comes first
		// No Toy is made in this test, so the LE feature that Toy's constructor switches on stays
		// off and the scan screen never opens.
		host.click(R.id.device);
		assertEquals(main.getString(R.string.ble_not_supported), toast());
		assertEquals(main, host.current());
	}

	/** Device icon → scan list → the toy; the toy offers its service and accepts the connection. Returns what it was sent. */
	private List<String> connectToy(MainActivity main, boolean second) {
		// The Toy is made before the click, so the LE feature and the adapter are on when the scan
		// screen checks them.
		toy = new Toy(second);
		host.click(R.id.device);
		ListView list = ((DeviceScanActivity) host.current()).getListView();
		toy.advertise();
		View item = list.getAdapter().getView(1, null, list);
		assertEquals("Dolp", ((TextView) item.findViewById(R.id.device_name)).getText().toString());
		list.performItemClick(item, 1, 1);
		host.waitFor(() -> host.current() == main);
		toy.accept();

		List<String> written = new ArrayList<>();
		// The toy keeps only its latest write, so each check appends the value when it differs
		// from the last one kept. Two equal writes in a row count once, and a write overwritten
		// between checks is missed. The wait ends at a write that starts with "Mada".
		host.waitFor(() -> {
			String last = written();
			if (last != null && (written.isEmpty() || !last.equals(written.get(written.size() - 1)))) {
				written.add(last);
			}
			return last != null && last.startsWith("Mada");
		});
		return written;
	}

	private void send(String level) {
		// The level travels as this broadcast's "STR" extra; run(50) gives the receiver time
		// before written() is read.
		app.sendBroadcast(new Intent("com.obvotix.ble.dolp.ACTION_SEND").putExtra("STR", level));
		host.run(50);
	}

	private String written() {
		return toy.written();
	}

	private static int icon(MainActivity main) {
		return shadowOf(((ImageView) main.findViewById(R.id.device)).getDrawable()).getCreatedFromResId();
	}

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/** toy_stat of uid in the friend's list, as the server gives it. */
	private static String toyStat(Peer friend, String uid) {
		// Checked exceptions become IllegalStateException so the call fits inside a waitFor
		// lambda. If alice is missing from bob's list, the wait ends with that exception rather
		// than retrying.
		try {
			friend.send("get_friend_list");
			return friend.expect("get_friend_list").getJSONObject("f").getJSONObject(uid).getString("toy_stat");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
