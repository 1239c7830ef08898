/*
 * Hosts the main screen: a sliding left menu plus a swappable content fragment, whose title is
 * kept in the top bar. onCreate starts the upload and Bluetooth services, registers a receiver
 * that only accepts broadcasts from senders holding the app's C2D_MESSAGE permission, and shows a
 * loading dialog. That dialog is closed by a login success or failure broadcast. The device icon
 * follows BluetoothService.mConnectionState, and GATT connect and disconnect broadcasts are
 * forwarded to the rest of the app. Commands to the toy go out as
 * "com.obvotix.ble.dolp.ACTION_SEND" broadcasts with a "STR" extra.
 */
package com.obvotix.ble.mydo;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.obvotix.ble.mydo.chat.AddNewFriendActivity;
import com.obvotix.ble.mydo.chat.iMessage;
import com.obvotix.ble.mydo.fragment.LeftFragment;
import com.obvotix.ble.mydo.fragment.MySettingsFragment;
import com.obvotix.ble.mydo.fragment.TouchFragment;
import com.obvotix.ble.mydo.utils.DialogCreator;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.File;

public class MainActivity extends SlidingFragmentActivity implements View.OnClickListener {

	private Fragment mContent;
	private ImageView btnAdd;
	private ImageView topButton,device;
	private TextView topTextView;
	/**
	 * Screen size in pixels, set in onCreate; width also sizes the sliding menu.
	 */
	public static int height;
	public static int width;
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setTranslucentStatus(boolean on) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the current content fragment under "mContent", which initSlidingMenu reads back on
		// re-creation.
		getSupportFragmentManager().putFragment(outState, "mContent", mContent);
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setTranslucentStatus(true);
		}
		
		// Tints the status and navigation bars with bar_bg, so the translucent status bar set
		// above shows that background.
		final SystemBarTintManager tintManager = new SystemBarTintManager(this);  // 创建状态栏的管理实例  
        tintManager.setStatusBarTintEnabled(true);  // 激活状态栏设置  
        tintManager.setNavigationBarTintResource(R.drawable.bar_bg);
        tintManager.setStatusBarTintResource(R.drawable.bar_bg);
        
        try{
        	// From API 26, apps must use startForegroundService to start services; on any failure
        	// the stack trace is printed and setup goes on.
        	if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.O){    //8.0后台启动
        		startForegroundService(new Intent(MainActivity.this,UploadFileService.class));
        		startForegroundService(new Intent(MainActivity.this,BluetoothService.class));
        	}else{
        		startService(new Intent(MainActivity.this,UploadFileService.class));
        		startService(new Intent(MainActivity.this,BluetoothService.class));
        	}
        	
        }catch(Exception e){
        	e.printStackTrace();
        }
        
        DisplayMetrics dm = new DisplayMetrics();  
        getWindowManager().getDefaultDisplay().getMetrics(dm);  
        // The display size must be read before initSlidingMenu, which sets the menu width to width
        // * 2 / 5; a 1080 px wide screen gives a 432 px menu.
        height = dm.heightPixels;  
        width = dm.widthPixels;
		
		initSlidingMenu(savedInstanceState);
		
		btnAdd = (ImageView)findViewById(R.id.btn_add);
		btnAdd.setOnClickListener(this);
		
		device = (ImageView)findViewById(R.id.device);
		device.setOnClickListener(this);
		
		topButton = (ImageView)findViewById(R.id.topButton);
		topButton.setOnClickListener(this);
		
		topTextView = (TextView)findViewById(R.id.topTv);
		
		// Only broadcasts from senders holding the C2D_MESSAGE permission reach UploadList; it is
		// unregistered in onDestroy.
		registerReceiver(UploadList,makeIntentFilter(),Manifest.permission.C2D_MESSAGE,null);
		
        // The dialog stays up until UploadList gets ACTION_LOGIN_SUCCESS or ACTION_LOGIN_FAID.
        dialog = DialogCreator.createLoadingDialog(this,getString(R.string.login_hint));
        dialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_add:
		    Intent intent = new Intent(MainActivity.this,AddNewFriendActivity.class);
		    startActivity(intent);
			break;
		case R.id.device:
		    Intent intent1 = new Intent(MainActivity.this,DeviceScanActivity.class);
		    startActivity(intent1);
			break;
		case R.id.topButton:
			toggle();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The icon is refreshed on both resume and pause, since the connection state may change
		// while another screen is shown.
		upDevice();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		upDevice();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(UploadList);
		if(dialog != null) dialog.dismiss();
		// When the toy is connected, "Vibrate:0;" goes out before the services are stopped below.
		if(BluetoothService.mConnectionState == BluetoothProfile.STATE_CONNECTED){
			Intent intent2 = new Intent("com.obvotix.ble.dolp.ACTION_SEND");
			intent2.putExtra("STR", "Vibrate:0;");
			MainActivity.this.sendBroadcast(intent2);
		}
		try {
			// vib1.txt and vib2.txt in the head folder are deleted one at a time, so a failure on
			// one does not skip the other.
			File file = new File(AppConfig.getHeadFolderPath()+"/vib1.txt");
			if (file.exists()) {  
				file.delete();  
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			File file = new File(AppConfig.getHeadFolderPath()+"/vib2.txt");
			if (file.exists()) {  
				file.delete();  
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			stopService(new Intent(MainActivity.this,BluetoothService.class));
			stopService(new Intent(MainActivity.this,UploadFileService.class));
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows device_on or device_off depending on the Bluetooth connection state; any exception is
	 * ignored and the icon stays as it was.
	 */
	private void upDevice(){
		try {
			if(BluetoothService.mConnectionState == BluetoothProfile.STATE_CONNECTED){
				device.setImageDrawable(getResources().getDrawable(R.drawable.device_on));
			}else{
				device.setImageDrawable(getResources().getDrawable(R.drawable.device_off));
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 初始化滑动菜单
	 */
	private void initSlidingMenu(Bundle savedInstanceState) {
		// A restored fragment is used when one was saved; otherwise, or if the lookup returns
		// null, TouchFragment is the content.
		if (savedInstanceState != null) {
			mContent = getSupportFragmentManager().getFragment(
					savedInstanceState, "mContent");
		}
		if (mContent == null)
			mContent = new TouchFragment();

		// 设置左右滑动菜单
		setBehindContentView(R.layout.menu_frame_left);

		FragmentTransaction t = this.getSupportFragmentManager()
				.beginTransaction();
		LeftFragment mFrag = new LeftFragment();
		// LeftFragment fills the menu frame behind the content.
		t.replace(R.id.menu_frame, mFrag);
		t.commit();

		// customize the SlidingMenu
		SlidingMenu sm = getSlidingMenu();
		sm.setMode(SlidingMenu.LEFT);// 左侧
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setFadeDegree(0.35f);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		// A scroll scale of 0 keeps the menu still while the content slides over it.
		sm.setBehindScrollScale(0.0f);
		sm.setBehindWidth(width * 2 / 5);
		sm.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {

			@Override
			public void onOpened() {
			}
		});
		sm.setOnClosedListener(new SlidingMenu.OnClosedListener() {

			@Override
			public void onClosed() {
			}
		});
	}

	/**
	 * Replaces the content fragment, closes the menu and sets the top title. That title is later
	 * compared with the settings string to decide whether mContent is the settings fragment. When
	 * connected, it also sends "Vibrate:0;" so the screen being left does not keep the toy
	 * running.
	 */
	public void switchConent(Fragment fragment, String TextViewValue) {
		mContent = fragment;
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, fragment).commit();
		getSlidingMenu().showContent();
		topTextView.setText(TextViewValue);
		if(BluetoothService.mConnectionState == BluetoothProfile.STATE_CONNECTED){
			try {
				Intent intent = new Intent("com.obvotix.ble.dolp.ACTION_SEND");
				intent.putExtra("STR", "Vibrate:0;");
				MainActivity.this.sendBroadcast(intent);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Public wrapper so other classes can open or close the menu.
	 */
	public void mytoggle() {
		toggle();
	}
	
	private void upMadaAndBattery(){
		// Runs on its own thread so the sleeps do not block the UI. After 500 ms it asks for the
		// battery level, and 200 ms later it sends the saved MADA setting with ";" appended. With
		// nothing saved, that is "Mada:1|80;". Any exception, including an interrupt, is ignored.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(500);
					Intent intent = new Intent("com.obvotix.ble.dolp.ACTION_SEND");
					intent.putExtra("STR", "Battery;");
					MainActivity.this.sendBroadcast(intent);
					
					Thread.sleep(200);
					SharedPreferences settings = getSharedPreferences("MADA", MODE_PRIVATE);
					String mada = settings.getString("MADA", "Mada:1|80");
					Intent intent2 = new Intent("com.obvotix.ble.dolp.ACTION_SEND");
					intent2.putExtra("STR", mada+";");
					MainActivity.this.sendBroadcast(intent2);
				}catch (Exception e) {
				}
			}
		}).start();
	}
	
	/**
	 * Turns GATT and login broadcasts into UI updates and into further app broadcasts.
	 */
	private final BroadcastReceiver UploadList = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// On connect: refresh the icon and ask for battery and settings. Then announce toy
			// state "1" through ACTION_TOY_STAT, and through an ACTION_NEW_MSG "toy_stat" message
			// for the chat screen carrying the user's uid from UploadFileService.me.
			if ("com.obvotix.ble.dolp.ACTION_GATT_CONNECTED".equals(action)) {
				upDevice();
				upMadaAndBattery();
				// 上传玩具连接状态
				Intent intent2 = new Intent("com.obvotix.ble.dolp.ACTION_TOY_STAT");
				intent2.putExtra("MY_TOY", "1");
				MainActivity.this.sendBroadcast(intent2);
				// 发送消息到聊天界面
				iMessage message = new iMessage();
				message.setCmd("toy_stat");
				message.setUid(UploadFileService.me.getuserUid());
				message.setStatus("1");
				Intent intent3 = new Intent("com.obvotix.ble.dolp.ACTION_NEW_MSG");
				Bundle bundle = new Bundle();
				bundle.putParcelable("MSG", message);
				intent3.putExtras(bundle);
				MainActivity.this.sendBroadcast(intent3);
			} else if ("com.obvotix.ble.dolp.ACTION_GATT_DISCONNECTED".equals(action)) {
				upDevice();
				// 上传玩具连接状态
				Intent intent2 = new Intent("com.obvotix.ble.dolp.ACTION_TOY_STAT");
				intent2.putExtra("MY_TOY", "0");
				MainActivity.this.sendBroadcast(intent2);
				// 发送消息到聊天界面
				iMessage message = new iMessage();
				message.setCmd("toy_stat");
				message.setUid(UploadFileService.me.getuserUid());
				message.setStatus("0");
				Intent intent3 = new Intent("com.obvotix.ble.dolp.ACTION_NEW_MSG");
				Bundle bundle = new Bundle();
				bundle.putParcelable("MSG", message);
				intent3.putExtras(bundle);
				MainActivity.this.sendBroadcast(intent3);
			} else if ("com.obvotix.ble.dolp.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {

			} else if ("com.obvotix.ble.dolp.ACTION_DATA_AVAILABLE".equals(action)) {
				try {
					// The title text identifies the settings screen; a failed cast or other
					// exception is only printed.
					if (topTextView.getText().toString().equals(getResources().getString(R.string.settings))) {
						((MySettingsFragment)mContent).upDate(true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if ("com.obvotix.ble.dolp.FINISH".equals(action)) {
				
			} else if ("com.obvotix.ble.dolp.ACTION_ADD_FRIEN".equals(action)) {
				btnAdd.setVisibility(View.VISIBLE);
			} else if ("com.obvotix.ble.dolp.ACTION_NOT_ADD_FRIEN".equals(action)) {
				btnAdd.setVisibility(View.GONE);
			} else if ("com.obvotix.ble.dolp.ACTION_LOGIN_FAID".equals(action)) {
				// The dialog is nulled once it is dismissed, so only the first login result shows
				// a toast.
				if(dialog != null){
			        try{
			        	dialog.dismiss();
			        	dialog = null;
			        }catch(Exception e){
			        	e.printStackTrace();
			        }
					Toast.makeText(getApplicationContext(),getString(R.string.str_dlsb), Toast.LENGTH_SHORT).show();
				}
			} else if ("com.obvotix.ble.dolp.ACTION_LOGIN_SUCCESS".equals(action)) {
				if(dialog != null){
			        try{
			        	dialog.dismiss();
			        	dialog = null;
			        }catch(Exception e){
			        	e.printStackTrace();
			        }
			        Toast.makeText(getApplicationContext(),getString(R.string.str_dlcg), Toast.LENGTH_SHORT).show();
					// The auto-login flag is stored only on success; commit writes it
					// synchronously.
					SharedPreferences.Editor editor = getSharedPreferences("AUTO_LOGIN", MODE_PRIVATE).edit();
					editor.putBoolean("AUTO", true);
					editor.commit();
				}
			} 
		}
	};
	
	/**
	 * 设置BroadcastReceiver filter
	 */
	private static IntentFilter makeIntentFilter() {
		// Lists every action UploadList handles; ACTION_GATT_SERVICES_DISCOVERED and FINISH are
		// received but do nothing.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.obvotix.ble.dolp.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.obvotix.ble.dolp.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.obvotix.ble.dolp.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.obvotix.ble.dolp.ACTION_DATA_AVAILABLE");
		intentFilter.addAction("com.obvotix.ble.dolp.FINISH");
		
		intentFilter.addAction("com.obvotix.ble.dolp.ACTION_LOGIN_FAID");
		intentFilter.addAction("com.obvotix.ble.dolp.ACTION_LOGIN_SUCCESS");
		
		intentFilter.addAction("com.obvotix.ble.dolp.ACTION_ADD_FRIEN");
		intentFilter.addAction("com.obvotix.ble.dolp.ACTION_NOT_ADD_FRIEN");
		return intentFilter;
	}
	
    /**
     * Time of the last back press that showed the exit hint; 0 means the first press always shows
     * the hint.
     */
    private long exitTime = 0;
    
    /**
     * Loading dialog shown from onCreate and set to null after a login result.
     */
    private Dialog dialog;
    
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
		    // Back needs two presses within 2000 ms to finish. A press at t shows the hint; a
		    // press at t+1500 finishes, while one at t+2500 shows the hint again and restarts the
		    // window.
		    if((System.currentTimeMillis()-exitTime) > 2000){
		        Toast.makeText(getApplicationContext(),getString(R.string.str_zayctc), Toast.LENGTH_SHORT).show();                                
		        exitTime = System.currentTimeMillis();
		    } else {
		    	finish();
		    }
		    return true;
		}
		return super.onKeyDown(keyCode, event);
    }

}
