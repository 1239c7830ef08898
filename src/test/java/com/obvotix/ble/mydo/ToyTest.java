package com.obvotix.ble.mydo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class ToyTest extends AppTest {

	private static final String TOY = "00:11:22:33:44:55";

	private final Application app = RuntimeEnvironment.getApplication();
	private BluetoothAdapter adapter;
	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic notify;

	@Before
	public void toyNearby() {
		BluetoothService.mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
		BluetoothService.mData = null;
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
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
		shadowOf(gatt).notifyDisconnection(TOY);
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
			shadowOf(gatt).notifyDisconnection(TOY);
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
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, "Battery:80;".getBytes());
		assertTrue(host.waitFor(() -> text(main, R.id.set_sb_dl).endsWith("Battery:80;")));
		assertEquals(main.getString(R.string.device_connected), text(main, R.id.connection_state));
	}

	@Test
	public void scanScreenWithoutBluetoothLeCloses() throws Exception {
		MainActivity main = signIn("alice", "secret1");
		host.waitFor(() -> main.getString(R.string.str_dlcg).equals(toast()));	// the login toast comes first
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		host.click(R.id.device);
		assertEquals(main.getString(R.string.ble_not_supported), toast());
		assertEquals(main, host.current());
	}

	/** Device icon → scan list → the toy; the toy offers its service and accepts the connection. Returns what it was sent. */
	private List<String> connectToy(MainActivity main, boolean second) {
		host.click(R.id.device);
		ListView list = ((DeviceScanActivity) host.current()).getListView();
		BluetoothDevice toy = adapter.getRemoteDevice(TOY);
		shadowOf(toy).setName("Dolp");
		for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
			callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(toy, null, -40, 0));
		}
		View item = list.getAdapter().getView(1, null, list);
		assertEquals("Dolp", ((TextView) item.findViewById(R.id.device_name)).getText().toString());
		list.performItemClick(item, 1, 1);
		host.waitFor(() -> host.current() == main);

		List<BluetoothGatt> gatts = shadowOf(toy).getBluetoothGatts();
		gatt = gatts.get(gatts.size() - 1);
		BluetoothGattService service = new BluetoothGattService(uuid(second ? SampleGattAttributes.YJ_BLE_Service_2 : SampleGattAttributes.YJ_BLE_Service),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(new BluetoothGattCharacteristic(uuid(second ? SampleGattAttributes.YJ_BLE_READ_WRITE_2 : SampleGattAttributes.YJ_BLE_READ_WRITE),
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		notify = new BluetoothGattCharacteristic(uuid(second ? SampleGattAttributes.YJ_BLE_NOTIFY_2 : SampleGattAttributes.YJ_BLE_NOTIFY),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		notify.addDescriptor(new BluetoothGattDescriptor(uuid("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(notify);
		ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
		shadowGatt.addDiscoverableService(service);
		shadowGatt.allowCharacteristicNotification(notify);
		shadowGatt.notifyConnection(TOY);

		List<String> written = new ArrayList<>();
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
		app.sendBroadcast(new Intent("com.obvotix.ble.dolp.ACTION_SEND").putExtra("STR", level));
		host.run(50);
	}

	private String written() {
		byte[] bytes = shadowOf(gatt).getLatestWrittenBytes();
		return bytes == null ? null : new String(bytes);
	}

	private static int icon(MainActivity main) {
		return shadowOf(((ImageView) main.findViewById(R.id.device)).getDrawable()).getCreatedFromResId();
	}

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private static UUID uuid(String s) {
		return UUID.fromString(s);
	}

	/** toy_stat of uid in the friend's list, as the server gives it. */
	private static String toyStat(Peer friend, String uid) {
		try {
			friend.send("get_friend_list");
			return friend.expect("get_friend_list").getJSONObject("f").getJSONObject(uid).getString("toy_stat");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
