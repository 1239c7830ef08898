/*
 * Plays a Bluetooth LE peripheral for the app through Robolectric's shadows. The constructor
 * switches on the LE feature and the adapter and names the remote device at ADDRESS. advertise
 * hands that device to each scan callback registered at the moment of the call. accept takes over
 * the phone's newest GATT connection and offers one service with a write characteristic and a
 * notify characteristic. written, report and disconnect act on the connection accept took, so they
 * need a successful accept first.
 */
package com.obvotix.ble.mydo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.List;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

/** The toy: a Bluetooth LE device named Dolp, played by Robolectric's Bluetooth shadows. */
public class Toy {

	public static final String ADDRESS = "00:11:22:33:44:55";

	public final BluetoothDevice device;
	/**
	 * The connection accept last took; comparing against it tells a new connection from one
	 * already served.
	 */
	public BluetoothGatt gatt;
	public BluetoothGattCharacteristic notify;
	private final BluetoothAdapter adapter;
	private final boolean second;

	/** A toy nearby a phone with Bluetooth LE on; second: a toy of the second kind (the _2 service). */
	public Toy(boolean second) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName("Dolp");
		this.second = second;
	}

	/** Answers the scans that are running. */
	public void advertise() {
		for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
			// Each call gives one result per scan, with no scan record, rssi -40 and timestamp 0.
			callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -40, 0));
		}
	}

	/** Accepts a new connection of the phone's: offers the toy's service and connects. */
	public boolean accept() {
		List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
		// Returns false when the phone has not connected or its newest connection was already
		// served, so calling accept again changes nothing.
		if (gatts.isEmpty() || gatts.get(gatts.size() - 1) == gatt) {
			return false;
		}
		gatt = gatts.get(gatts.size() - 1);
		BluetoothGattService service = new BluetoothGattService(uuid(second ? SampleGattAttributes.YJ_BLE_Service_2 : SampleGattAttributes.YJ_BLE_Service),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(new BluetoothGattCharacteristic(uuid(second ? SampleGattAttributes.YJ_BLE_READ_WRITE_2 : SampleGattAttributes.YJ_BLE_READ_WRITE),
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		notify = new BluetoothGattCharacteristic(uuid(second ? SampleGattAttributes.YJ_BLE_NOTIFY_2 : SampleGattAttributes.YJ_BLE_NOTIFY),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		// The standard client characteristic configuration descriptor (0x2902), writable so the
		// phone can switch notifications on.
		notify.addDescriptor(new BluetoothGattDescriptor(uuid("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(notify);
		ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
		shadowGatt.addDiscoverableService(service);
		shadowGatt.allowCharacteristicNotification(notify);
		// The connection is reported only after the service and the notification permission are in
		// place, so the phone's discovery after connecting can find them.
		shadowGatt.notifyConnection(ADDRESS);
		return true;
	}

	/** What the phone last wrote to the toy. */
	public String written() {
		// The shadow keeps only the latest write, so earlier writes are lost unless read in
		// between; the bytes are decoded with the platform charset.
		byte[] bytes = gatt == null ? null : shadowOf(gatt).getLatestWrittenBytes();
		return bytes == null ? null : new String(bytes);
	}

	/** The toy reports, e.g. its battery. */
	public void report(String text) {
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, text.getBytes());
	}

	public void disconnect() {
		shadowOf(gatt).notifyDisconnection(ADDRESS);
	}

	private static UUID uuid(String s) {
		return UUID.fromString(s);
	}
}
