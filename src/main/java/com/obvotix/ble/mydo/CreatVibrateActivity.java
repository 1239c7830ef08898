/*
 * Records and replays a vibration pattern that the user draws by dragging a finger up and down a
 * canvas. Touch handlers on the UI thread store the latest finger Y in num and set the mode flags.
 * A worker thread started in onResume runs every 100 ms: it turns num into a "Vibrate:N;" string
 * with RateUtils and broadcasts it when a Bluetooth connection is up. It also posts the matching
 * level to the handler for drawing and appends it to vList while recording. In loop mode it
 * instead replays vList in a cycle, and saveVlist writes vList to a text file named after the
 * user, the chosen name and the pattern's length.
 */
package com.obvotix.ble.mydo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvotix.ble.mydo.chat.RateUtils;
import com.obvotix.ble.mydo.view.DynamicLine;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * @explain:创建震动的Activity
 * 
 */
public class CreatVibrateActivity extends Activity {

	/**循环发送开始标记位*/
	private boolean Loop_Start_FLAG = false;
	
	/**连续振动标记位*/
	private boolean LianXu_FLAG = false;
	
	/**保存标记位*/
	private boolean Save_FLAG = false;
	
	/**按压标记位*/
	private boolean Press_FLAG = false;
	
	/**循环模式标记位*/
	private boolean Loop_FLAG = false;
	
	/**控件高度*/
	private float height = 0;
	
	/**控件位置*/
	private float num = 0;
	
	/**
	 * Seconds counted by the Timer thread since the last reset, reset on finger up and on mode
	 * toggles; volatile because the timer, worker and UI threads all touch it.
	 */
	private volatile int counter;
	/**上一个频率*/
	private String rate = "Vibrate:0;";
	
	/**震动频率发送线程*/
	private startCon thread;
	/**计数定时任务*/
	private TimerTask task;
	/**计数定时器*/
	private Timer timer;
	private Vibrator mVibrator;// 声明一个振动器对象
	/**轨迹列表**/
	private List<Integer> vList = new ArrayList<Integer>();
	
	//========================控件信息=============================
	/**震动轨迹画布*/
	private DynamicLine dynamicLine;
	/**标题栏*/
	private TextView title;
	
	/**
	 * Last raw screen coordinates of the finger, used to move the marker by the delta between
	 * successive move events.
	 */
	private int lastX;
    private int lastY;

    /**
     * Clamp bounds for the marker, set on the first touch; maxBottom also becomes height, the
     * range RateUtils maps Y against.
     */
    private int maxRight;
    private int maxBottom;

    private ImageView iv_main;
    
    private Button mReturnBtn;//返回按钮
    private Button b_save;// 保存按钮
    private Button b_loop;// 循环按钮
    private Button b_float;// 连续按钮
    private RelativeLayout parentView;
    private TextView DynamicLine_down;
	/**轨迹循环计数器**/
	private int vList_index ;
	
	/**采样时间**/
	private static final int TIME_RATE = 10;
	/**发送频率**/
	private static final int SEND_RATE = 100;
	
	/**空闲指定秒后清除**/
	private static final int KONG_TIME = 60;
	
	/**将轨迹点绘制到画布上*/
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only what == 0 is handled: arg1 carries a level from 0 to 20 that the worker thread
			// cannot draw itself, since views belong to the UI thread.
			if (msg.what == 0) {
				dynamicLine.setLinePoint(msg.arg1);
			}
		}
	};
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {//透明化状态栏
		    getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		    getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
		
		setContentView(R.layout.activity_create_vibrate);
		mVibrator = (Vibrator) this.getSystemService(Service.VIBRATOR_SERVICE);
		
		mReturnBtn = (Button) findViewById(R.id.btn_cv_back);//返回按钮
		mReturnBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		title = (TextView) findViewById(R.id.btn_cv_title);//标题栏
		title.setText(getString(R.string.str_cjzdms));

		DynamicLine_down = (TextView) findViewById(R.id.cv_DynamicLine_down);//画布
		dynamicLine = (DynamicLine) findViewById(R.id.cv_DynamicLine);//画布

		b_save = (Button) findViewById(R.id.bt_cv_save);// 保存按钮
		b_save.setTextColor(getResources().getColor(R.color.white_thhr));
		b_save.setBackgroundResource(R.drawable.button_save_press);
		// Saving stays disabled until the first touch on the canvas records something.
		b_save.setEnabled(false);
		b_save.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Setting Save_FLAG and clearing the other flags stops both recording and loop
				// playback before the name dialog opens, so vList no longer grows while it is
				// written.
				num = 0;
				Save_FLAG = true;
				LianXu_FLAG = false;
				Press_FLAG = false;
				Loop_FLAG = false;
				Loop_Start_FLAG = false;
				iv_main.setVisibility(View.INVISIBLE);
				b_float.setBackgroundResource(R.drawable.rc_two_nomal);
				b_loop.setBackgroundResource(R.drawable.rc_two_nomal);
				b_float.setTextColor(getResources().getColor(
						R.drawable.text_color_selector));
				b_loop.setTextColor(getResources().getColor(
						R.drawable.text_color_selector));
				mVibrator.vibrate(50);
				final AlertDialog dialog = new AlertDialog.Builder(
						CreatVibrateActivity.this).create();

				View myView = LayoutInflater.from(CreatVibrateActivity.this)
						.inflate(R.layout.alert_dialog, null);

				dialog.setView(myView);
				dialog.show();

				Window window = dialog.getWindow();

				// The buttons and text field are looked up through the dialog, whose window
				// content is set here after show().
				window.setContentView(R.layout.alert_dialog);
				Button btnSureAlert = (Button) dialog.findViewById(R.id.btn_add);
				Button btnCancelAlert = (Button) dialog.findViewById(R.id.btn_cancel);
				final EditText et = (EditText) dialog.findViewById(R.id.et_content);

				btnSureAlert.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String data = et.getText().toString();
						// A blank or whitespace-only name is refused with a toast and the dialog
						// stays open.
						if (data == null || "".equals(data)
								|| "".equals(data.trim())) {
							Toast.makeText(CreatVibrateActivity.this,
									getString(R.string.str_mzbnwk), Toast.LENGTH_LONG).show();
						} else {
							boolean save = saveVlist(data);
							if (save == true) {
								// On success the recorded track is dropped and Save is disabled
								// again; on failure vList is kept and only the dialog closes.
								vList.clear();
								b_save.setTextColor(getResources().getColor(R.color.white_thhr));
								b_save.setBackgroundResource(R.drawable.button_save_press);
								b_save.setEnabled(false);
								Toast.makeText(CreatVibrateActivity.this,
										getString(R.string.str_bccg), Toast.LENGTH_LONG).show();
								dialog.dismiss();
							} else {
								Toast.makeText(CreatVibrateActivity.this,
										getString(R.string.str_bcsb), Toast.LENGTH_LONG).show();
								dialog.dismiss();
							}
						}
					}
				});

				btnCancelAlert.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
			}
		});
		
		b_loop = (Button) findViewById(R.id.bt_cv_loop);// 循环按钮
		// Toggling happens on ACTION_DOWN, and returning true consumes every event, so the button
		// never runs a normal click.
		b_loop.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Turning loop off sets Save_FLAG, so the worker neither replays nor records
					// until the next canvas touch.
					if (Loop_FLAG) {
						counter = 0;
						num = 0;
						Loop_FLAG = false;
						Loop_Start_FLAG = false;
						Save_FLAG = true;
						b_loop.setBackgroundResource(R.drawable.rc_two_nomal);
						b_loop.setTextColor(getResources().getColor(
								R.drawable.text_color_selector));
					} else {
						mVibrator.vibrate(50);
						Toast.makeText(CreatVibrateActivity.this,
								getString(R.string.str_xhkz), Toast.LENGTH_LONG).show();
						// Turning loop on waits for a new stroke: the next canvas touch clears
						// vList and records, and lifting the finger starts playback.
						Loop_FLAG = true;
						b_loop.setTextColor(getResources().getColor(R.color.white_thhr));
						b_loop.setBackgroundResource(R.drawable.rc_two_press);
						iv_main.setVisibility(View.INVISIBLE);
						num = 0;
						Save_FLAG = true;
						b_save.setTextColor(getResources().getColor(R.color.white_thhr));
						b_save.setBackgroundResource(R.drawable.button_save_press);
						b_save.setEnabled(false);
						// Loop and continuous modes are mutually exclusive; enabling one switches
						// the other off.
						if (LianXu_FLAG) {
							LianXu_FLAG = false;
							b_float.setBackgroundResource(R.drawable.rc_two_nomal);
							b_float.setTextColor(getResources().getColor(R.drawable.text_color_selector));
						}
					}
					break;

				default:
					break;
				}
				return true;
			}
		});
		
		b_float = (Button) findViewById(R.id.bt_cv_float);// 连震按钮
		b_float.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Continuous mode keeps the last level going after the finger lifts, because
					// the worker maps levels whenever Press_FLAG or LianXu_FLAG is set and skips
					// the idle zero broadcast.
					if (LianXu_FLAG) {
						counter = 0;
						LianXu_FLAG = false;
						iv_main.setVisibility(View.INVISIBLE);
						b_float.setBackgroundResource(R.drawable.rc_two_nomal);
						b_float.setTextColor(getResources().getColor(R.drawable.text_color_selector));
					} else {
						LianXu_FLAG = true;
						mVibrator.vibrate(50);
						b_float.setBackgroundResource(R.drawable.rc_two_press);
						b_float.setTextColor(getResources().getColor(R.color.white_thhr));
						if (Loop_FLAG) {
							Loop_FLAG = false;
							Loop_Start_FLAG = false;
							b_loop.setBackgroundResource(R.drawable.rc_two_nomal);
							b_loop.setTextColor(getResources().getColor(R.drawable.text_color_selector));
						}
							Toast.makeText(CreatVibrateActivity.this,getString(R.string.str_xfkz), Toast.LENGTH_LONG).show();
					}
					break;

				default:
					break;
				}
				return true;
			}
		});
		
		parentView = (RelativeLayout) findViewById(R.id.cv_draw_view);//画布
		iv_main = (ImageView) findViewById(R.id.cv_touch_Image);
		iv_main.setVisibility(View.INVISIBLE);

		// Down, move and up each store the finger Y in num for the worker thread to consume, while
		// the marker image follows the finger.
		parentView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				int x = (int) event.getRawX();
	            int y = (int) event.getRawY();
				switch (event.getAction()) {

                
				case MotionEvent.ACTION_DOWN:
					mVibrator.vibrate(50);
					// In loop mode a new touch discards the pattern being replayed and stops
					// playback; the clear is synchronized because the worker reads vList under the
					// same lock.
					if (Loop_FLAG) {
						synchronized (vList) { vList.clear(); }
						Loop_Start_FLAG = false;
					}
					b_save.setEnabled(true);
					b_save.setBackgroundResource(R.drawable.button);
					b_save.setTextColor(getResources().getColor(R.drawable.text_color_selector));
					iv_main.setVisibility(View.VISIBLE);
					num = event.getY();
					Press_FLAG = true;
					// Clearing Save_FLAG starts recording, so the worker appends one level to
					// vList per tick from now on.
					Save_FLAG = false;
					// height of zero means the canvas is not yet measured, which holds on the
					// first touch after each onResume; it then sizes the bounds, sets up the
					// drawing line and starts the counter timer.
					if (height == 0) {
						maxRight = parentView.getRight();
						maxBottom = parentView.getBottom()  - DynamicLine_down.getBottom();
		            	height = maxBottom;
		            	int right = dynamicLine.getRight();
		            	int bottom = dynamicLine.getBottom();
		            	int top = dynamicLine.getTop();
		            	dynamicLine.inti(0, bottom-top, right);
		            	
		            	timer = new Timer();
		            	task = new TimerTask() {
		            		public void run() {
		            			counter++ ;
		            		}
		            	};
		            	
		            	// First tick after 100 ms, then one increment per second.
		            	timer.schedule(task, SEND_RATE, 1000);
					}
					lastX = x;
		            lastY = y;
		            int centreY = (int) event.getY();
		            int centreX = (int) event.getX();
		            // Centres the marker on the touch point using half its width for both axes, so
		            // a square marker is assumed.
		            int verticalLine = (iv_main.getRight() - iv_main.getLeft()) / 2;
		            int horizontalLine = verticalLine;
		            iv_main.layout(centreX - verticalLine, centreY - horizontalLine,
		            centreX + verticalLine, centreY + horizontalLine);
					break;
				case MotionEvent.ACTION_MOVE:
					num = event.getY();
	                // Moves the marker by the raw delta and pushes it back inside the bounds while
	                // keeping its size; for example left = -5, right = 45 becomes left = 0, right
	                // = 50.
	                int dx = x - lastX;
	                int dy = y - lastY;
	                int left = iv_main.getLeft() + dx;
	                int top = iv_main.getTop() + dy;
	                int right = iv_main.getRight() + dx;
	                int bottom = iv_main.getBottom() + dy;
	                if (left < 0) {
	                    right += -left;
	                    left = 0;
	                }
	                if (top < 0) {
	                    bottom += -top;
	                    top = 0;
	                }
	                if (right > maxRight) {
	                    left -= right - maxRight;
	                    right = maxRight;
	                }
	                if (bottom > maxBottom) {
	                    top -= bottom - maxBottom;
	                    bottom = maxBottom;
	                }
	                iv_main.layout(left, top, right, bottom);
	                lastX = x;
	                lastY = y;
					break;
				case MotionEvent.ACTION_UP:
					// Lifting the finger restarts the idle count, and the marker hides unless
					// continuous mode keeps it shown.
					counter = 0;
					num = event.getY();
					Press_FLAG = false;
					if(!LianXu_FLAG){
						iv_main.setVisibility(View.INVISIBLE);
					}
					// Playback starts from the first recorded level.
					if (Loop_FLAG) {
						vList_index = 0;
						Loop_Start_FLAG = true;
					}
					break;
				}
				
				return true;
			}
		});
	}
	
	/**
	 * Worker loop created and started in onResume and stopped through requestExit in onPause; FALG
	 * is volatile so the stop request from the UI thread is seen.
	 */
	private class startCon extends Thread{
		public volatile boolean FALG ;
		public void requestExit(){
			this.FALG =  false;
		};
		public void requestStart(){
			this.FALG =  true;
		}
		@Override
		public void run() {
			// The loop checks the flag only once per pass, so after requestExit it can finish the
			// current pass and one sleep before ending.
			while(FALG){
				synchronized (vList) {// 界面线程清空轨迹时不得读写
				// 循环发送
				if(Loop_Start_FLAG){
					if(vList.size() > 0){
						Integer i;
						// The index wraps to the start: with 3 levels stored, reads go 0, 1, 2, 0,
						// 1, and so on.
						if(vList_index < vList.size()){
							i = vList.get(vList_index);
							vList_index++ ;
						}else {
							vList_index =  0 ;
							i = vList.get(vList_index++);
						}
						Message msg = new Message();
						msg.what = 0;
						msg.arg1 = i;
						handler.sendMessage(msg);
						// Commands are only broadcast while the Bluetooth service reports a
						// connection; the drawing happens either way.
						if (BluetoothService.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
							String rate = RateUtils.getRateForLine(i);
							Intent sendData1 = new Intent("com.obvotix.ble.dolp.ACTION_SEND");
							sendData1.putExtra("STR", rate);
							sendBroadcast(sendData1);
						}
					}
				} else {
				// num is treated as a one-shot input: each positive value is read once and reset
				// to 0, and a new rate is broadcast only when it differs from the last one sent.
				String rate = RateUtils.getRate(height, num);
				
				try {
					if (num > 0) {
						if (rate.equals(CreatVibrateActivity.this.rate)) {
							num = 0 ;
						} else {
							num = 0;
							CreatVibrateActivity.this.rate = rate;
							if (BluetoothService.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
								Intent sendData1 = new Intent(
										"com.obvotix.ble.dolp.ACTION_SEND");
								sendData1.putExtra("STR", CreatVibrateActivity.this.rate);
								sendBroadcast(sendData1);
							}
						}
					} else if ((!LianXu_FLAG)
							&& (!CreatVibrateActivity.this.rate.equals("Vibrate:0;"))
							&& (!Press_FLAG)
							&& BluetoothService.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
						// With no new input, the finger up and continuous mode off, a single
						// "Vibrate:0;" is sent; after that the stored rate equals it, so it is not
						// repeated.
						CreatVibrateActivity.this.rate = "Vibrate:0;";
						Intent sendData1 = new Intent(
								"com.obvotix.ble.dolp.ACTION_SEND");
						sendData1
								.putExtra("STR", CreatVibrateActivity.this.rate);
						sendBroadcast(sendData1);
					}
				} catch (Exception e) {
				}
				// The level is parsed back from the last rate string for "Vibrate:0;" up to
				// "Vibrate:20;" while pressing or in continuous mode; otherwise it stays 0.
				int level = 0;
				if (height != 0) {
					if ((Press_FLAG || LianXu_FLAG) ) {
							 if(CreatVibrateActivity.this.rate.equals("Vibrate:1;")){
								 level = 1;
							 }else if(CreatVibrateActivity.this.rate.equals("Vibrate:2;")){
								 level = 2;
							 }else if(CreatVibrateActivity.this.rate.equals("Vibrate:3;")){
								 level = 3;
							 }else if(CreatVibrateActivity.this.rate.equals("Vibrate:4;")){
								 level = 4;
							 }else if(CreatVibrateActivity.this.rate.equals("Vibrate:5;")){
								 level = 5;
							 }else if(CreatVibrateActivity.this.rate.equals("Vibrate:6;")){
								 level = 6;
							 }else if(CreatVibrateActivity.this.rate.equals("Vibrate:7;")){
								 level = 7;
							 }else if(CreatVibrateActivity.this.rate.equals("Vibrate:8;")){
								 level = 8;
							 }else if(CreatVibrateActivity.this.rate.equals("Vibrate:9;")){
								 level = 9;
							 }else if(CreatVibrateActivity.this.rate.equals("Vibrate:10;")){
								 level = 10;
							 }else if(CreatVibrateActivity.this.rate.equals("Vibrate:11;")){
								 level = 11;
							 }else if(CreatVibrateActivity.this.rate.equals("Vibrate:12;")){
								 level = 12;
							 }else if(CreatVibrateActivity.this.rate.equals("Vibrate:13;")){
								 level = 13;
							 }else if(CreatVibrateActivity.this.rate.equals("Vibrate:14;")){
								 level = 14;
							 }else if(CreatVibrateActivity.this.rate.equals("Vibrate:15;")){
								 level = 15;
							 }else if(CreatVibrateActivity.this.rate.equals("Vibrate:16;")){
								 level = 16;
							 }else if(CreatVibrateActivity.this.rate.equals("Vibrate:17;")){
								 level = 17;
							 }else if(CreatVibrateActivity.this.rate.equals("Vibrate:18;")){
								 level = 18;
							 }else if(CreatVibrateActivity.this.rate.equals("Vibrate:19;")){
								 level = 19;
							 }else if(CreatVibrateActivity.this.rate.equals("Vibrate:20;")){
								 level = 20;
							 }else if(CreatVibrateActivity.this.rate.equals("Vibrate:0;")){
								 level = 0;
							 }
					}
					// While recording, every tick posts the level for drawing and appends it, so
					// ten entries make one second of pattern.
					if (!Save_FLAG) {//需要保存
						Message msg = new Message();
						msg.what = 0;
						msg.arg1 = level;
						handler.sendMessage(msg);
						// If more than 60 timer seconds pass since the last reset with no finger
						// down and continuous mode off, the unsaved track is dropped before the
						// next sample is added.
						if (counter > KONG_TIME && !Press_FLAG && !LianXu_FLAG){
							vList.clear();
							counter = 0 ;
						}
						vList.add(level);
					}
				}
				}
				}
				// Sleeping outside the lock lets the UI thread clear vList between ticks.
				try {
					Thread.sleep(SEND_RATE);
				} catch (InterruptedException e) {
				}
				
			}
		};
	}

	@Override
	public void onResume() {
		// Resets the touch state and height so the next touch measures the canvas again, then
		// starts a fresh worker thread.
		super.onResume();
		//启动震动频率发送线程
		counter = 0;
		num = 0;
    	height = 0;
		thread = new startCon();
		thread.requestStart();
		thread.start();
	}

	/**
	 * Stops the counter timer, discards any unsaved track and asks the worker to exit; the timer
	 * is recreated on the first touch after resume.
	 */
	public void onPause() {
		super.onPause();
		try {//销毁计数定时器
			if (task != null) {
				task.cancel();
			}
			if (timer != null) {
				timer.cancel();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		counter = 0;
		num = 0;
    	height = 0;
		synchronized (vList) { vList.clear(); }

		thread.requestExit();//停止震动线程
		mVibrator.cancel();
	}
	
	/**
	 * Sends a final zero rate so the connected device stops vibrating when the screen goes away.
	 */
	public void onDestroy() {
		super.onDestroy();
		if (BluetoothService.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
			try {
				String rate = "Vibrate:0;";
				Intent sendData1 = new Intent(
						"com.obvotix.ble.dolp.ACTION_SEND");
				sendData1.putExtra("STR", rate);
				sendBroadcast(sendData1);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 保存轨迹
	 * @param NAME 轨迹名称
	 * @return TRUE/FALSE是否成功
	 */
	private boolean saveVlist(String NAME) {
		String time = countTime();
		boolean result = false;
		try {
			// The file name joins the user id, the chosen name and the duration from countTime.
			String name= AppConfig.getVlistFilePath(UploadFileService.me.getuserUid()+"_"+NAME+"_"+time+".txt");
			File file = new File(name);

			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			// An existing file with the same name is deleted and overwritten.
			if (file.exists()) {
				file.delete();
			}
			int size = vList.size();
			try (BufferedWriter output = new BufferedWriter(new FileWriter(file))) {
				int i = 0;
				for (i = 0; i < size; i++) {
					// Each level is written as a decimal number on its own CRLF-terminated line,
					// in recording order.
					output.write(vList.get(i) + "\r\n");
				}
				output.close();
				result = true;
			} catch (IOException e1) {
				e1.printStackTrace();
				throw e1;// 交给外层用不含冒号的时间重试
			}
		} catch (Exception e) {
			// Any exception from the first attempt lands here and the write is retried with
			// countTime2's dash-separated duration; an IOException in the retry leaves the result
			// false.
			e.printStackTrace();
			
			String time2 = countTime2();
			String name= AppConfig.getVlistFilePath(UploadFileService.me.getuserUid()+"_"+NAME+"_"+time2+".txt");
			File file = new File(name);

			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			if (file.exists()) {
				file.delete();
			}
			int size = vList.size();
			try (BufferedWriter output = new BufferedWriter(new FileWriter(file))) {
				int i = 0;
				for (i = 0; i < size; i++) {
					output.write(vList.get(i) + "\r\n");
				}
				output.close();
				result = true;
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * 计算摇杆总时间
	 * @return 01:11:41
	 */
	private String countTime() {
		// Duration assumes TIME_RATE samples per second, for example 7385 entries give 738 s,
		// formatted as 00:12:18; fewer than 10 entries report 00:00:01.
		int listSize = vList.size();
		int totalSeconds = listSize / TIME_RATE ;
		if (listSize >= TIME_RATE ) {

			int second = totalSeconds % 3600;
			int hour = totalSeconds / 3600;
			int minute = second / 60;
			second = second % 60;

			String time = String.format(Locale.CHINA, "%02d:%02d:%02d", hour, minute, second);

			return time;
		} else {
			return "00:00:01";
		}
	}
	
	/**
	 * Same duration as countTime but with dashes between the fields, so 7385 entries give
	 * 00-12-18.
	 */
	private String countTime2() {
		int listSize = vList.size();
		int totalSeconds = listSize / TIME_RATE;
		if (listSize >= TIME_RATE) {

			int second = totalSeconds % 3600;
			int hour = totalSeconds / 3600;
			int minute = second / 60;
			second = second % 60;

			String time = String.format(Locale.CHINA, "%02d-%02d-%02d", hour, minute, second);

			return time;
		} else {
			return "00-00-01";
		}
	}

	/**
	 * Hides the finger marker.
	 */
	public void upDate() {
		iv_main.setVisibility(View.INVISIBLE);
	}
}
