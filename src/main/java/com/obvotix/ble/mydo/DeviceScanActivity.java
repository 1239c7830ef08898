/*
 * Lists nearby Bluetooth LE devices found by scans that run for at most ten seconds, with a header
 * button that starts or stops the scan. A scan starts on each resume once Bluetooth is on;
 * otherwise the user is asked to enable it, and a refusal closes the activity. Pausing stops the
 * scan and empties the list. Scan results flow from the callback into the adapter, which keeps
 * each device once. Tapping a device stops scanning, starts BluetoothService with its address and
 * closes the screen.
 */
package com.obvotix.ble.mydo;

import android.app.Activity;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

//扫描附近的蓝牙玩具，选中后交给 BluetoothService 连接
public class DeviceScanActivity extends ListActivity implements View.OnClickListener {

	/**
	 * Request code that onActivityResult checks to recognise the enable-Bluetooth reply.
	 */
	private static final int REQUEST_ENABLE_BT = 1;
	private static final long SCAN_PERIOD = 10000;	//扫描10秒后停止

	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothLeScanner mScanner;
	private DeviceListAdapter mDeviceListAdapter;
	private Button scanButton;
	/**
	 * True only between startScan and the next stop, so stopping when no scan runs skips stopScan.
	 */
	private boolean mScanning;
	private Handler mHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_devices);

		// Finishing here leaves mBluetoothAdapter null, which is why onResume and onPause return
		// early on null.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		scanButton = new Button(this);
		scanButton.setOnClickListener(this);
		// The button becomes list position 0; it has its own click listener and toggles scanning
		// through onClick.
		getListView().addHeaderView(scanButton);
		mDeviceListAdapter = new DeviceListAdapter();
		setListAdapter(mDeviceListAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mBluetoothAdapter == null) {
			return;
		}
		if (!mBluetoothAdapter.isEnabled()) {
			// No scan yet; onResume runs again after the enable dialog closes and starts it then.
			startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
			return;
		}
		scanLeDevice(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a refusal of the enable request ends the activity; other results fall through.
		if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
			finish();
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mBluetoothAdapter == null) {
			return;
		}
		scanLeDevice(false);
		mDeviceListAdapter.clear();
	}

	@Override
	public void onClick(View v) {
		if (mScanning) {
			scanLeDevice(false);
		} else {
			mDeviceListAdapter.clear();
			scanLeDevice(true);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		final BluetoothDevice device = (BluetoothDevice) l.getItemAtPosition(position);
		// The header view was added without data, so its position maps to a null item and is
		// ignored.
		if (device == null) {
			return;
		}
		// Scanning stops before the service takes the device, so no more results arrive after the
		// screen closes.
		scanLeDevice(false);
		Intent intent = new Intent(this, BluetoothService.class);
		intent.putExtra(BluetoothService.EXTRA_ADDRESS, device.getAddress());
		startService(intent);
		finish();
	}

	/**
	 * Posted when a scan starts and removed on every stop, so the timer does not outlive the scan
	 * that set it.
	 */
	private final Runnable stopScan = new Runnable() {
		@Override
		public void run() {
			scanLeDevice(false);
		}
	};

	private void scanLeDevice(final boolean enable) {
		if (enable) {
			mScanner = mBluetoothAdapter.getBluetoothLeScanner();
			mHandler.postDelayed(stopScan, SCAN_PERIOD);
			mScanning = true;
			mScanner.startScan(mScanCallback);
		} else {
			mHandler.removeCallbacks(stopScan);
			if (mScanning && mScanner != null) {
				mScanner.stopScan(mScanCallback);
			}
			mScanning = false;
		}
		// The label follows mScanning after either branch: stop while scanning, scan otherwise.
		scanButton.setText(mScanning ? R.string.menu_stop : R.string.menu_scan);
	}

	private final ScanCallback mScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			// Runs for each advertisement received, so the same device repeats; addDevice filters
			// out the repeats.
			mDeviceListAdapter.addDevice(result.getDevice());
		}
	};

	private class DeviceListAdapter extends BaseAdapter {
		private ArrayList<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();

		public void addDevice(BluetoothDevice device) {
			// BluetoothDevice equality is by address, so a device seen many times gets one row.
			if (!mDevices.contains(device)) {
				mDevices.add(device);
				notifyDataSetChanged();
			}
		}

		public void clear() {
			mDevices.clear();
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mDevices.size();
		}

		@Override
		public Object getItem(int i) {
			return mDevices.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			if (view == null) {
				view = LayoutInflater.from(DeviceScanActivity.this).inflate(R.layout.listitem_device, viewGroup, false);
			}
			BluetoothDevice device = mDevices.get(i);
			String name = device.getName();
			TextView deviceName = (TextView) view.findViewById(R.id.device_name);
			// A null or empty advertised name shows the unknown_device text instead.
			if (name != null && name.length() > 0) {
				deviceName.setText(name);
			} else {
				deviceName.setText(R.string.unknown_device);
			}
			((TextView) view.findViewById(R.id.device_address)).setText(device.getAddress());
			return view;
		}
	}
}
