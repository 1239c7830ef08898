/*
 * A touch control screen. Dragging a finger over the drawing area turns the touch's vertical
 * position into a "Vibrate:N;" command. A background polling thread broadcasts that command when
 * the link is connected and records it as a level history, which the chart draws. Three buttons
 * change mode: save writes the recorded levels to a text file, loop replays the recording over and
 * over, and float keeps the last command and keeps recording after the finger lifts. The UI thread
 * and the worker share volatile flags, num, height and vList, with the worker posting chart points
 * back through the Handler. onCreateView starts the worker and the state; onDestroyView stops the
 * worker and the per-second counter.
 */
package com.obvotix.ble.mydo.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvotix.ble.mydo.AppConfig;
import com.obvotix.ble.mydo.BluetoothService;
import com.obvotix.ble.mydo.R;
import com.obvotix.ble.mydo.UploadFileService;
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

public class TouchFragment extends Fragment {
	
	/**
	 * Storage permissions that must be granted before a recording file is written.
	 */
	private static final String[] authBaseArr = {Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE};
	/**
	 * Request code passed with the storage permission request.
	 */
	private static final int authBaseRequestCode = 31;

	private TextView DynamicLine_down;
	private DynamicLine dynamicLine;
	private Button b_save,b_loop,b_float;
	private RelativeLayout parentView;
	private Vibrator mVibrator;  
	private ImageView iv_main;
	private int lastX, lastY;
	/**
	 * Clamp bounds for dragging the touch icon, computed once on the first press.
	 */
	private int maxBottom, maxRight;
	//用标志位控制录制
	private volatile boolean LianXu_FLAG=false,Save_FLAG=false,Press_FLAG=false,Loop_FLAG=false,Loop_Start_FLAG=false;;
	//height:Inti时的屏高  num:触摸点的y坐标
	private float height = 0,num=0;
	//time:记录时间（秒）
	volatile int counter;
	// 触摸屏与震动频率的对应
	private String rate = "Vibrate:0;";
	//只用来记录最后时间
	private Timer timer;
	/**
	 * Increments counter once a second, so counter acts as an idle timer in seconds.
	 */
	private TimerTask task; 
	//用来读取震动的值
	private List<Integer> vList = new ArrayList<Integer>();
	/**
	 * Next position read during loop replay; set to 0 on finger-up in loop mode and wrapped by the
	 * worker.
	 */
	private int vList_index;
	
	//****************************Constans******************************************
	//1.无操作超过60秒后清空记录
	private static final int KONG_TIME = 60;
	//2.规定频率和图标测量时间的对应关系
	private static final int TIME_RATE = 10;
	/**
	 * Polling worker; a new one is created and started in each onCreateView.
	 */
	private startCon thread;
	
	
	@SuppressLint("HandlerLeak") 
	Handler handler = new Handler(){
		@Override 
		public void handleMessage(Message msg) {
			if(msg.what==0){
				//画图
				dynamicLine.setLinePoint(msg.arg1);
			}
		}
	};
	
	
	/**
	 * Returns true only when every permission in authBaseArr is granted to this package, checked
	 * through PackageManager.
	 */
	private boolean hasBasePhoneAuth() {
		PackageManager pm = getActivity().getPackageManager();
		for (String auth : authBaseArr) {
			if (pm.checkPermission(auth, getActivity().getPackageName()) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 动态权限
	 */
	private boolean initNavi() {
		// 申请权限
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// On API 23+, a missing permission triggers the request and returns false, so the
			// dialog's add click does nothing and must be tapped again after granting; below 23 it
			// returns true.
			if (!hasBasePhoneAuth()) {
				getActivity().requestPermissions(authBaseArr, authBaseRequestCode);
				return false;
			}
		}
		return true;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		//录制标志复位
		LianXu_FLAG=false;Save_FLAG=false;Press_FLAG=false;Loop_FLAG=false;Loop_Start_FLAG=false;
		View view = inflater.inflate(R.layout.frag_touch, null);
		
		this.mVibrator = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		
		this.DynamicLine_down = (TextView)view.findViewById(R.id.DynamicLine_down);
		this.dynamicLine = (DynamicLine)view.findViewById(R.id.DynamicLine);
		this.b_save = (Button)view.findViewById(R.id.btn_save);
		// The save button stays disabled until the first touch on the drawing area enables it.
		b_save.setTextColor(getResources().getColor(R.color.white_thhr));
		b_save.setBackgroundResource(R.drawable.button_save_press);
		b_save.setEnabled(false);
		b_save.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				num=0;
				// Save_FLAG makes the worker stop appending to vList, so the saved content is
				// frozen while the dialog is open; the other modes are cancelled.
				Save_FLAG = true;LianXu_FLAG = false;Press_FLAG = false;Loop_FLAG = false;Loop_Start_FLAG = false; 
				iv_main.setVisibility(ImageView.INVISIBLE);
				b_float.setBackgroundResource(R.drawable.rc_two_nomal);
				b_loop.setBackgroundResource(R.drawable.rc_two_nomal);
				b_float.setTextColor(getResources().getColor(R.drawable.text_color_selector));
				b_loop.setTextColor(getResources().getColor(R.drawable.text_color_selector));
				mVibrator.vibrate(50);
				// 获得对话框 对象
				final AlertDialog builder = new AlertDialog.Builder(getActivity()).create();
				// 给对话框根布局设置 内容
				builder.setView(LayoutInflater.from(getActivity()).inflate(R.layout.alert_dialog, null));
				// 弹出对话框
				builder.show();
				// 设置对话框内容布局
				builder.getWindow().setContentView(R.layout.alert_dialog);
				final Button btn_add=(Button)builder.findViewById(R.id.btn_add);
				Button btn_cancel=(Button)builder.findViewById(R.id.btn_cancel);
				final EditText et_content=
						(EditText)builder.findViewById(R.id.et_content);

				btn_add.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String fileName = et_content.getText().toString();
						// Whitespace-only names are rejected as well as empty ones.
						if(fileName==null||"".equals(fileName)||"".equals(fileName.trim())){
							Toast.makeText(getActivity(), getString(R.string.str_mzbnwk), Toast.LENGTH_LONG).show();
						}else{
							if(initNavi()){
								if(saveVlist(fileName)){
									// After a successful write the history is discarded and save
									// is disabled again until the next touch.
									vList.clear();
									b_save.setTextColor(getResources().getColor(R.color.white_thhr));
									b_save.setBackgroundResource(R.drawable.button_save_press);
									b_save.setEnabled(false);
									Toast.makeText(getActivity(), getString(R.string.str_bccg), Toast.LENGTH_LONG).show();
									builder.dismiss();
								}else{
									// On failure the dialog still closes, but vList is kept, so
									// saving can be tried again.
									Toast.makeText(getActivity(), getString(R.string.str_bcsb), Toast.LENGTH_LONG).show();
									builder.dismiss();
								}
							}
						}
					}
				});  
				btn_cancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						builder.dismiss();
					}
				});  
			}
		});

		this.b_loop = (Button)view.findViewById(R.id.btn_loop);
		// Loop toggle, acting on ACTION_DOWN only; returning true consumes the gesture, so no
		// click is fired.
		b_loop.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					// Leaving loop mode sets Save_FLAG, so the worker neither replays nor records
					// until a new touch clears it.
					if(Loop_FLAG){
						counter=0;num=0;
						Loop_FLAG = false;Loop_Start_FLAG = false;Save_FLAG = true;
						b_loop.setBackgroundResource(R.drawable.rc_two_nomal);
						b_loop.setTextColor(getResources().getColor(R.drawable.text_color_selector));
					}
					else{
						mVibrator.vibrate(50);
						Toast.makeText(getActivity(), getString(R.string.str_xhkz), Toast.LENGTH_LONG).show();
						// Entering loop mode sets Save_FLAG to stop recording and disables save;
						// replay starts only when a finger-up sets Loop_Start_FLAG. Float mode is
						// switched off because the two modes exclude each other.
						Loop_FLAG = true;
						b_loop.setTextColor(getResources().getColor(R.color.white_thhr));
						b_loop.setBackgroundResource(R.drawable.rc_two_press);
						iv_main.setVisibility(ImageView.INVISIBLE);
						num=0;Save_FLAG=true;
						b_save.setTextColor(getResources().getColor(R.color.white_thhr));
						b_save.setBackgroundResource(R.drawable.button_save_press);
						b_save.setEnabled(false);
						if(LianXu_FLAG){
							LianXu_FLAG = false;
							b_float.setBackgroundResource(R.drawable.rc_two_nomal);
							b_float.setTextColor(getResources().getColor(R.drawable.text_color_selector));
						}
					}
					break;
				}
				return true;
			}
		});

		this.b_float = (Button)view.findViewById(R.id.btn_float);
		b_float.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					// Float toggle; turning it off resets the idle counter and hides the icon.
					if(LianXu_FLAG){
						counter=0;LianXu_FLAG =false; iv_main.setVisibility(ImageView.INVISIBLE);
						b_float.setBackgroundResource(R.drawable.rc_two_nomal);
						b_float.setTextColor(getResources().getColor(R.drawable.text_color_selector));
					}
					else{
						LianXu_FLAG =true;
						mVibrator.vibrate(50);
						b_float.setBackgroundResource(R.drawable.rc_two_press);
						b_float.setTextColor(getResources().getColor(R.color.white_thhr));
						// Loop and float exclude each other, so enabling float ends any replay.
						if(Loop_FLAG){
							Loop_FLAG = false;Loop_Start_FLAG = false;
							b_loop.setBackgroundResource(R.drawable.rc_two_nomal);
							b_loop.setTextColor(getResources().getColor(R.drawable.text_color_selector));
						}
						Toast.makeText(getActivity(), getString(R.string.str_xfkz), Toast.LENGTH_LONG).show();
					}
					break;
				}
				return true;
			}
		});

		this.parentView = (RelativeLayout) view.findViewById(R.id.draw_view);
		this.iv_main = (ImageView) view.findViewById(R.id.touch_Image);
		iv_main.setVisibility(ImageView.INVISIBLE);
		parentView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Raw screen coordinates feed the drag deltas, while getX/getY place the icon
				// relative to the parent.
				int X = (int) event.getRawX();
				int Y = (int) event.getRawY();

				switch (event.getAction()) 
				{
				case MotionEvent.ACTION_DOWN:
					mVibrator.vibrate(50);
					// A new press in loop mode discards the old recording and pauses replay, so
					// this stroke becomes the new loop content.
					if(Loop_FLAG){
						synchronized (vList) { vList.clear(); }
						Loop_Start_FLAG = false;
					}
					b_save.setEnabled(true);
					b_save.setBackgroundResource(R.drawable.button);
					b_save.setTextColor(getResources().getColor(R.drawable.text_color_selector));
					iv_main.setVisibility(ImageView.VISIBLE);
					num=event.getY();
					// Clearing Save_FLAG resumes recording, and num gives the worker a fresh touch
					// position to convert.
					Press_FLAG=true;Save_FLAG=false;
					// Runs only on the first press after the view is created, when layout sizes
					// are known. It also starts the per-second counter; onDestroyView resets
					// height to 0.
					if(height == 0){
						maxRight = parentView.getRight();
						// The drag area ends above the bottom edge of DynamicLine_down, and this
						// value also becomes height, the span used to convert touches into
						// commands.
						maxBottom = parentView.getBottom()-DynamicLine_down.getBottom();
						//Inti图标
						height = maxBottom ;
						// 用来给Line的Inti方法传值Top = 0 ，Bottom = Bottom - Top
						int Top = dynamicLine.getTop(),Bottom = dynamicLine.getBottom(),Right=dynamicLine.getRight();
						dynamicLine.inti(0, Bottom - Top, Right);
						// 每秒计数一次
						timer = new Timer();
						task = new TimerTask() {
							@Override
							public void run() {
								counter++;
							}
						};  
						// First tick after 100 ms, then one every 1000 ms.
						timer.schedule(task, 100, 1000);  // 延时100ms后执行，1000ms执行一次 
					}
					lastX = X;
					lastY = Y;

					int x = (int) event.getX();
					int y = (int) event.getY();
					// Centres the icon on the touch using half its width for both axes. Example:
					// an 80px icon touched at (200,300) is laid out at (160,260,240,340).
					int left = (iv_main.getRight() - iv_main.getLeft()) / 2;
					
					iv_main.layout(x - left, y - left, x + left, y + left);
					break;

				case MotionEvent.ACTION_MOVE:
					num=event.getY();
					int dX = X - lastX;
					int dY = Y - lastY;
					// Moves by the raw delta and then clamps while keeping the size. Example: with
					// maxRight 1080 and l=1050, r=1130, the icon becomes l=1000, r=1080.
					int t = iv_main.getTop() + dY;
					int l = iv_main.getLeft() + dX;
					int b = iv_main.getBottom() + dY;
					int r = iv_main.getRight() + dX;
					if (l < 0) {
						r += -l;
						l = 0;
					}
					if (t < 0) {
						b += -t;
						t = 0;
					}
					if (r > maxRight) {
						l -= r - maxRight;
						r = maxRight;
					}
					if (b > maxBottom) {
						t -= b - maxBottom;
						b = maxBottom;
					}

					iv_main.layout(l, t, r, b);
					lastX = X;
					lastY = Y;
					break;

				case MotionEvent.ACTION_UP:
					// Resetting counter on release makes the 60-second idle clear count from the
					// moment the finger lifts.
					counter=0;
					num=event.getY();
					Press_FLAG = false;
					// In float mode the icon stays where the finger left it.
					if (!LianXu_FLAG) iv_main.setVisibility(ImageView.INVISIBLE);
					// Replay of the stroke just drawn starts from its first sample.
					if(Loop_FLAG){
						vList_index = 0;
						Loop_Start_FLAG = true; 
					}
					break;
				}
				return true;
			}
		});

		// Resets shared state before the worker runs; requestStart must come before start so the
		// worker's loop condition is already true.
		counter=0;
		num =0;
		height = 0;
		this.thread = new startCon(); 
		thread.requestStart();
		thread.start();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		try {
			// Stops the per-second counter.
			if (task != null) task.cancel();
			if (timer != null) timer.cancel();
		} catch (Exception e) {
			e.printStackTrace();
		}
		counter =0;
		num =0;
		height = 0;
		// Cleared under the list's lock so the worker is never mid-pass when the list empties.
		synchronized (vList) { vList.clear(); }
		mVibrator.cancel();
		// Stores the chart bounds before the view goes away.
		this.inti_dynamicLine();
		// Only lowers the flag; the worker finishes its current pass and sleep before exiting and
		// is not joined.
		if(this.thread!=null) thread.requestExit();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Writes dynamicLine's top, right (under WIDTH) and bottom (under HEIGHT) to the private
	 * "DLine_inti" preferences; commit writes synchronously.
	 */
	public void inti_dynamicLine(){
		// 保存动态画图的top、宽度和bottom的值
		SharedPreferences Dline = getActivity().getSharedPreferences("DLine_inti",Context.MODE_PRIVATE);
		SharedPreferences.Editor DlineEditor = Dline.edit();
		DlineEditor.putInt("TOP", dynamicLine.getTop());
		DlineEditor.putInt("WIDTH", dynamicLine.getRight());
		DlineEditor.putInt("HEIGHT", dynamicLine.getBottom());
		DlineEditor.commit();
	}
	
	/**
	 * Names the file as uid_name_duration.txt. Any exception, including the rethrown IOException,
	 * retries once with dashes in the duration. It returns false only if that second write throws
	 * an IOException.
	 */
	private boolean saveVlist(String fileName){
		String time = countTime();
		try{
			String filepath = AppConfig.getVlistFilePath(UploadFileService.me.getuserUid()+"_"+fileName+"_"+time+".txt");
			File f = new File(filepath);
			if(!f.getParentFile().exists()){
				f.getParentFile().mkdirs();
			}
			//如果文件已经存在删除他
			if(f.exists()){
				f.delete();
			}
			// The size is read once, so samples added during the write are left out.
			int size = vList.size();
			try (BufferedWriter output = new BufferedWriter(new FileWriter(f))) {
				for (int i = 0; i < size; i++) {
					output.write(String.valueOf(vList.get(i))+"\r\n");
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;// 交给下面的重试
			}
		}catch(Exception e){
			e.printStackTrace();
			// 失败时改用不含冒号的时间格式重试
			time = countTime2();
			String filepath = AppConfig.getVlistFilePath(UploadFileService.me.getuserUid()+"_"+fileName+"_"+time+".txt");
			File f = new File(filepath);
			if(!f.getParentFile().exists()){
				f.getParentFile().mkdirs();
			}
			//如果文件已经存在删除他
			if(f.exists()){
				f.delete();
			}
			int size = vList.size();
			try (BufferedWriter output = new BufferedWriter(new FileWriter(f))) {
				for (int i = 0; i < size; i++) {
					output.write(String.valueOf(vList.get(i))+"\r\n");
				}
			} catch (IOException e2) {
				e2.printStackTrace();
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Duration is the sample count divided by TIME_RATE. Fewer than 10 samples gives 00:00:01
	 * rather than zero. Example: 4567 samples → 456 s → 00:07:36.
	 */
	private String countTime(){
		int size = vList.size();
		int time = size/TIME_RATE;
		if(size<TIME_RATE){
			return "00:00:01";
		}
		int hour = time/3600;
		int min = (time%3600)/60;
		int second = time%60;
		return String.format(Locale.CHINA, "%02d:%02d:%02d", hour,min,second);
	}
	
	/**
	 * Same computation as countTime but with dashes, used for the fallback file name.
	 */
	private String countTime2(){
		int size = vList.size();
		int time = size/TIME_RATE;
		if(size<TIME_RATE){
			return "00-00-01";
		}
		int hour = time/3600;
		int min = (time%3600)/60;
		int second = time%60;
		return String.format(Locale.CHINA, "%02d-%02d-%02d", hour,min,second);
	}
	
	
	
	/**
	 * Polls about every 150 ms, running each whole pass under the vList lock so UI-thread clears
	 * can't interleave.
	 */
	private class startCon extends Thread{
		/**
		 * Volatile so the UI thread's requestExit is seen by the loop.
		 */
		public volatile boolean FALG;
		public void requestExit(){FALG = false;}
		public void requestStart(){FALG = true;}
		
		
		@Override
		public void run() {
			while(FALG){
				synchronized (vList) {// 界面线程清空记录时不得读写
				// Replay branch: emits one recorded level per pass in a cycle. Example: with [3,5]
				// it reads index 0, then 1; at index 2 it wraps and reads element 0 again.
				if(Loop_Start_FLAG){
					if(vList.size()>0){
						int level = 0;
						if(vList_index < vList.size()){
							level = vList.get(vList_index);
							vList_index++;
						}else{
							vList_index = 0;
							level = vList.get(vList_index++);
						}
						// 画时间线
						Message msg = new Message();  
						msg.what = 0;  
						msg.arg1 = level;
						handler.sendMessage(msg); 
						// The chart is drawn either way; the broadcast is sent only while
						// connected.
						if(BluetoothService.mConnectionState==BluetoothProfile.STATE_CONNECTED){
							// 准备发送出去
							String str = RateUtils.getRateForLine(level);
							Intent intent = new Intent("com.obvotix.ble.dolp.ACTION_SEND");
							intent.putExtra("STR", str);
							getActivity().sendBroadcast(intent);
						}
					}
				}else{
					// Live branch: converts height and the latest touch y into a command. num is
					// zeroed after use, so each position is handled once, and a command equal to
					// the last one is not resent; a touch exactly at y=0 counts as no input.
					String t = RateUtils.getRate(height, num); 
					try {
						//只要这个点有一个触碰力度，就发送
						if(num>0)
						{
							//这个频率和上次频率一样，不再发送
							if(t.equals(rate))
							{
								num=0;
							}else{
								num=0;
								//该发送了
								rate = t;
								
								if(BluetoothService.mConnectionState==BluetoothProfile.STATE_CONNECTED){
									Intent intent = new Intent("com.obvotix.ble.dolp.ACTION_SEND");
									intent.putExtra("STR", rate);
									getActivity().sendBroadcast(intent);
								}
							}
						}else{
							//没有触碰力度就发送0；
							if(!LianXu_FLAG)
							{
								// Sends a single zero command once the finger is up, outside float
								// mode; rate becomes zero only when connected, so while
								// disconnected it keeps its last value.
								if(!rate.equals("Vibrate:0;") && !Press_FLAG && BluetoothService.mConnectionState==BluetoothProfile.STATE_CONNECTED){
									rate = "Vibrate:0;";
									Intent intent = new Intent("com.obvotix.ble.dolp.ACTION_SEND");
									intent.putExtra("STR", rate);
									getActivity().sendBroadcast(intent);
								}
							}
						}
					} catch (Exception e) {
					}

						

					int level = 0;
					//保存点击状态或者连续状态，再不然就没有记录的必要了
					// 将长度转换为震动的等级
					if (height != 0) {
						if (Press_FLAG || LianXu_FLAG) {
							if (rate.equals("Vibrate:1;")) 
								level = 1;
							else if (rate.equals("Vibrate:2;"))
								level = 2;
							else if (rate.equals("Vibrate:3;"))
								level = 3;
							else if (rate.equals("Vibrate:4;"))
								level = 4;
							else if (rate.equals("Vibrate:5;"))
								level = 5;
							else if (rate.equals("Vibrate:6;"))
								level = 6;
							else if (rate.equals("Vibrate:7;"))
								level = 7;
							else if (rate.equals("Vibrate:8;"))
								level = 8;
							else if (rate.equals("Vibrate:9;"))
								level = 9;
							else if (rate.equals("Vibrate:10;"))
								level = 10;
							else if (rate.equals("Vibrate:11;"))
								level = 11;
							else if (rate.equals("Vibrate:12;"))
								level = 12;
							else if (rate.equals("Vibrate:13;"))
								level = 13;
							else if (rate.equals("Vibrate:14;"))
								level = 14;
							else if (rate.equals("Vibrate:15;"))
								level = 15;
							else if (rate.equals("Vibrate:16;"))
								level = 16;
							else if (rate.equals("Vibrate:17;"))
								level = 17;
							else if (rate.equals("Vibrate:18;"))
								level = 18;
							else if (rate.equals("Vibrate:19;"))
								level = 19;
							else if (rate.equals("Vibrate:20;"))
								level = 20;
							else if (rate.equals("Vibrate:0;"))
								level = 0;
						}
						// 画时间线
						if (Save_FLAG==false) {
							// Runs only when neither save nor loop mode has frozen recording: the
							// level is charted and appended to the history.
							Message msg = new Message();  
							msg.what = 0;  
							msg.arg1 = level;
							handler.sendMessage(msg); 
							//无操作超过60秒就清空记录重新计时
							if (counter > KONG_TIME && Press_FLAG==false&& LianXu_FLAG==false) {
								// After more than KONG_TIME idle counter ticks, neither pressed
								// nor in float mode, the old history is dropped before this sample
								// is added.
								vList.clear();
								counter=0;
							}
							vList.add(level);
						}
					}
				}
				}

				try {
					// This pause sets the pacing of both the command broadcasts and the recorded
					// samples.
					Thread.sleep(150);
				} catch (InterruptedException e) {}
			}
		}
	}
	
	/**
	 * Hides the touch icon; public so other code can call it.
	 */
	public void upDate(){
		iv_main.setVisibility(ImageView.INVISIBLE);
	}
	
	/**
	 * 按名称加载drawable资源
	 * @param resName 资源名
	 * @return 解码后的图片
	 */
	public Bitmap getRes(String resName){
		// Looks up the drawable by name within this app's package and decodes it.
		Context ctx = getActivity().getApplicationContext();
		ApplicationInfo appInfo = ctx.getApplicationInfo();
		int resID = getResources().getIdentifier(resName, "drawable", appInfo.packageName);
		return BitmapFactory.decodeResource(getResources(), resID);
	}

}
