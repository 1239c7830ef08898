/*
 * Shows the logged-in user ID, the Bluetooth connection state and the toy's last reported data,
 * read from static fields of UploadFileService and BluetoothService on every resume. The logout
 * button sends a CMD_LOGOUT iMessage by broadcast and waits for the reply. A success broadcast
 * clears auto-login and opens LoginActivity, while a failure only shows a toast. The reply
 * receiver lives from view creation to view destruction.
 */
package com.obvotix.ble.mydo.fragment;

import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.obvotix.ble.mydo.BluetoothService;
import com.obvotix.ble.mydo.LoginActivity;
import com.obvotix.ble.mydo.R;
import com.obvotix.ble.mydo.UploadFileService;
import com.obvotix.ble.mydo.chat.iMessage;

//设置界面：当前用户、玩具连接状态、玩具上报，退出登录
public class MySettingsFragment extends Fragment implements View.OnClickListener {

	private TextView userName;
	private TextView connectionState;
	private TextView toyData;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_settings, null);
		userName = (TextView) view.findViewById(R.id.set_user_name);
		connectionState = (TextView) view.findViewById(R.id.connection_state);
		toyData = (TextView) view.findViewById(R.id.set_sb_dl);
		view.findViewById(R.id.bt_logout).setOnClickListener(this);

		// Paired with the unregister in onDestroyView; a logout reply arriving while no view
		// exists is not handled.
		getActivity().registerReceiver(LogoutReceiver, makeIntentFilter());
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The values come from static fields, so they are reread each time the screen returns.
		upDate(true);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().unregisterReceiver(LogoutReceiver);
	}

	//刷新显示
	public void upDate(boolean refresh) {
		// Assumes UploadFileService.me is set, that is, a user is logged in.
		userName.setText(getString(R.string.str_yhm) + ": " + UploadFileService.me.getuserUid());
		if (BluetoothService.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
			connectionState.setText(R.string.device_connected);
		} else {
			connectionState.setText(R.string.device_disconnected);
		}
		// A null report shows as an empty value after the label.
		toyData.setText(getString(R.string.str_sbdl) + ": " + (BluetoothService.mData == null ? "" : BluetoothService.mData));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_logout:
			iMessage msg = new iMessage();
			msg.setCmd(UploadFileService.CMD_LOGOUT);
			msg.setUid(UploadFileService.me.getuserUid());
			Intent intent = new Intent(UploadFileService.ACTION_MSG);
			Bundle bundle = new Bundle();
			bundle.putParcelable("MSG", msg);
			intent.putExtras(bundle);
			// The answer comes back asynchronously as ACTION_LOGOUT_SUCCESS or ACTION_LOGOUT_FAID.
			getActivity().sendBroadcast(intent);
			break;
		default:
			break;
		}
	}

	private IntentFilter makeIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(UploadFileService.ACTION_LOGOUT_SUCCESS);
		intentFilter.addAction(UploadFileService.ACTION_LOGOUT_FAID);
		return intentFilter;
	}

	private final BroadcastReceiver LogoutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (UploadFileService.ACTION_LOGOUT_SUCCESS.equals(action)) {
				SharedPreferences.Editor editor = getActivity().getSharedPreferences("AUTO_LOGIN", Context.MODE_PRIVATE).edit();
				editor.putBoolean("AUTO", false);
				// commit writes synchronously, so the flag is saved before LoginActivity starts.
				editor.commit();
				startActivity(new Intent(getActivity(), LoginActivity.class));
				// Finishing the host activity keeps the back button from returning to this screen.
				getActivity().finish();
			} else if (UploadFileService.ACTION_LOGOUT_FAID.equals(action)) {
				Toast.makeText(getActivity().getApplicationContext(), getString(R.string.str_tcsb), Toast.LENGTH_SHORT).show();
			}
		}
	};
}
