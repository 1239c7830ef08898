/*
 * Keeps one BLE connection to the toy alive in the background and links it to the rest of the app
 * through broadcasts. An address arrives through onStartCommand, and connect opens a GATT link.
 * The callback then discovers services, and findToy picks the write characteristic and turns on
 * notifications. Commands reach the toy when another screen broadcasts ACTION_SEND with a "STR"
 * extra, and replies come back as ACTION_DATA_AVAILABLE broadcasts and in the static mData. The
 * static mConnectionState is shared with other classes, which check it before sending, and
 * closeGatt is the one place that tears the link down and resets that state.
 */
package com.obvotix.ble.mydo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import java.util.UUID;

//与玩具保持蓝牙连接的后台服务
public class BluetoothService extends Service {

	/**
	 * Static so other screens can check the link without binding to the service. It becomes
	 * CONNECTING in connect, CONNECTED in the callback, and DISCONNECTED again in closeGatt.
	 */
	public static int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
	public static String mData;	//玩具最后一次上报的内容（如 Battery; 的回答）

	public static final String EXTRA_ADDRESS = "com.obvotix.ble.dolp.EXTRA_ADDRESS";
	public static final String ACTION_SEND = "com.obvotix.ble.dolp.ACTION_SEND";
	public static final String ACTION_GATT_CONNECTED = "com.obvotix.ble.dolp.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = "com.obvotix.ble.dolp.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.obvotix.ble.dolp.ACTION_GATT_SERVICES_DISCOVERED";
	public static final String ACTION_DATA_AVAILABLE = "com.obvotix.ble.dolp.ACTION_DATA_AVAILABLE";
	public static final String EXTRA_DATA = "com.obvotix.ble.dolp.EXTRA_DATA";

	/**
	 * The standard Bluetooth Client Characteristic Configuration descriptor; writing
	 * ENABLE_NOTIFICATION_VALUE to it makes the toy push its changes.
	 */
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Non-null only between connect and closeGatt; connect closes the old GATT first, so at most
	 * one is open at a time.
	 */
	private BluetoothGatt mBluetoothGatt;
	/**
	 * Set during service discovery. It stays null if the toy's service or write characteristic was
	 * not found, and SendReceiver then drops every command.
	 */
	private BluetoothGattCharacteristic mWriteCharacteristic;

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Discovery starts only after CONNECTED, because findToy needs the service list that
			// discovery produces.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				mConnectionState = BluetoothProfile.STATE_CONNECTED;
				broadcastUpdate(ACTION_GATT_CONNECTED);
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// Any disconnect, requested or not, closes and forgets the GATT; connect runs
				// again only from a new onStartCommand carrying an address.
				closeGatt();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// The second UUID set is tried only when the first service is absent.
				// SERVICES_DISCOVERED is broadcast even if neither set matched.
				if (!findToy(gatt, SampleGattAttributes.YJ_BLE_Service, SampleGattAttributes.YJ_BLE_READ_WRITE, SampleGattAttributes.YJ_BLE_NOTIFY)) {
					findToy(gatt, SampleGattAttributes.YJ_BLE_Service_2, SampleGattAttributes.YJ_BLE_READ_WRITE_2, SampleGattAttributes.YJ_BLE_NOTIFY_2);
				}
				broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
			}
		}

		// Both callback overloads route to dataAvailable, so data arrives whichever form the
		// platform calls.
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			dataAvailable(characteristic.getValue());
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
			dataAvailable(value);
		}
	};

	//把各界面广播的指令写给玩具
	private final BroadcastReceiver SendReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String str = intent.getStringExtra("STR");
			BluetoothGatt gatt = mBluetoothGatt;	//closeGatt 可能在蓝牙回调线程上同时清空字段
			BluetoothGattCharacteristic characteristic = mWriteCharacteristic;
			// All four checks must pass, so a command sent while connecting or before discovery is
			// silently dropped. str.getBytes uses the platform default charset.
			if (mConnectionState == BluetoothProfile.STATE_CONNECTED && gatt != null && characteristic != null && str != null) {
				characteristic.setValue(str.getBytes());
				gatt.writeCharacteristic(characteristic);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();

		// Only senders holding the given permission can deliver ACTION_SEND to this receiver.
		registerReceiver(SendReceiver, new IntentFilter(ACTION_SEND), Manifest.permission.C2D_MESSAGE, null);

		try {
			Intent notificationIntent = new Intent();
			PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 99999989,
					notificationIntent, 0);
			Notification notification;
			Notification.Builder builder = new Notification.Builder(this)
					.setSmallIcon(R.drawable.ic_launcher)
					.setWhen(System.currentTimeMillis())
					.setContentTitle(getString(R.string.str_tztitle))
					.setContentIntent(contentIntent);
			// startForeground is called only on Android O and later, where the notification needs
			// a channel.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				int importance = NotificationManager.IMPORTANCE_LOW;
				String channelId = "com.obvotix.ble.mydo_ble";
				NotificationChannel mChannel = new NotificationChannel(channelId, "Dolp toy", importance);
				mChannel.enableVibration(false);
				mChannel.setSound(null, null);
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.createNotificationChannel(mChannel);
				builder.setChannelId(channelId);
				//将Service置于前台
				notification = builder.build();
				// The fixed id 103 names this notification; stopForeground(true) in onDestroy
				// removes it.
				startForeground(103, notification);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//DeviceScanActivity 用 startService 传入所选玩具的地址
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A start without an address leaves any existing connection as it is.
		if (intent != null && intent.getStringExtra(EXTRA_ADDRESS) != null) {
			connect(intent.getStringExtra(EXTRA_ADDRESS));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(SendReceiver);
		closeGatt();
		try {
			stopForeground(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void connect(String address) {
		// Closing first drops any previous link and its write characteristic before the new
		// attempt starts.
		closeGatt();
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothDevice device = bluetoothManager.getAdapter().getRemoteDevice(address);
		mConnectionState = BluetoothProfile.STATE_CONNECTING;
		// autoConnect false makes a direct attempt to this address; the result arrives in
		// onConnectionStateChange.
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
	}

	private void closeGatt() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
		mWriteCharacteristic = null;
		// Only a live connection produces ACTION_GATT_DISCONNECTED. A failed attempt from
		// CONNECTING ends without a broadcast but still lands in DISCONNECTED below.
		if (mConnectionState == BluetoothProfile.STATE_CONNECTED) {
			mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
			broadcastUpdate(ACTION_GATT_DISCONNECTED);
		}
		mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
	}

	//找到玩具的服务：记下写特征，打开通知特征
	private boolean findToy(BluetoothGatt gatt, String serviceUuid, String writeUuid, String notifyUuid) {
		BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
		if (service == null) {
			return false;
		}
		// May be null even when the service exists; returning true still stops the fallback
		// search.
		mWriteCharacteristic = service.getCharacteristic(UUID.fromString(writeUuid));
		BluetoothGattCharacteristic notify = service.getCharacteristic(UUID.fromString(notifyUuid));
		if (notify != null) {
			gatt.setCharacteristicNotification(notify, true);
			BluetoothGattDescriptor descriptor = notify.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
			if (descriptor != null) {
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				// Writing the descriptor turns on notifications at the toy;
				// setCharacteristicNotification alone only enables local delivery.
				gatt.writeDescriptor(descriptor);
			}
		}
		return true;
	}

	private void dataAvailable(byte[] value) {
		if (value == null) {
			return;
		}
		// Decoded with the platform default charset and kept in mData as the latest reply before
		// it is broadcast.
		mData = new String(value);
		final Intent intent = new Intent(ACTION_DATA_AVAILABLE);
		intent.putExtra(EXTRA_DATA, mData);
		sendBroadcast(intent);
	}

	private void broadcastUpdate(String action) {
		final Intent intent = new Intent(action);
		sendBroadcast(intent);
	}
}
