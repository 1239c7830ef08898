/*
 * Screen that lists vibration pattern files from a folder, plays one on screen while streaming it
 * to a connected device, or returns a chosen file's path to the caller. onResume runs MyTask to
 * scan the folder in the background, and the Handler's message 1 then binds the list. Tapping play
 * reads the file as one integer per line, and a Timer posts message 2 every 100 ms to plot one
 * value and broadcast it as a command. A tap on the line (message 4) or onPause cancels the timer
 * and broadcasts "Vibrate:0;". The fields task, timer, mindex and vList are shared by the click
 * handlers, the timer thread and the Handler.
 */
package com.obvotix.ble.mydo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvotix.ble.mydo.chat.RateUtils;
import com.obvotix.ble.mydo.view.DynamicLine;

import dev.mxw.factory.ToastFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SelectVlistActivity extends Activity {

	Button mReturnBtn;  //顶部返回按钮
	TextView title;  //顶部导航标题
	private ListView lv;
	private VibrateLsitAdapter listViewAdapter; 
	/**
	 * Filled by MyTask; the row click handlers index into it by list position.
	 */
	private List<String> fileInfos = new ArrayList<String>();  //存放文件名数组

	//用于震动图案播放过程中实时显示震动效果
	private DynamicLine dynamicLine;
	/**
	 * Values of the pattern being played; the timer thread reads it one index at a time via
	 * mindex.
	 */
	private List<Integer> vList = new ArrayList<Integer>();

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				dynamicLine.setVisibility(View.VISIBLE); 
				break;
			case 1:
				if (fileInfos.size()>0) {
					listViewAdapter = new VibrateLsitAdapter(SelectVlistActivity.this, fileInfos);
					lv.setAdapter(listViewAdapter);
				}
				else{
					lv.setAdapter(null);  // 旧列表的文件已不在
					ToastFactory.showToast(SelectVlistActivity.this, getString(R.string.str_myzdwj));
				}
				break;
			case 2:
				dynamicLine.setLinePoint(msg.arg1);

				// The value is sent only while BluetoothService reports STATE_CONNECTED; RateUtils
				// turns it into a command string carried in the "STR" extra.
				if (BluetoothService.mConnectionState==BluetoothProfile.STATE_CONNECTED) {
					String cmdstr=RateUtils.getRateForLine(msg.arg1);
					Intent intent = new Intent("com.obvotix.ble.dolp.ACTION_SEND");
	                intent.putExtra("STR",cmdstr);
	                sendBroadcast(intent);
				}
				break;

			case 3:
				// Width, height and top default to 0 when never saved; the line gets height minus
				// top, so height 800 and top 200 give 600.
				SharedPreferences tag_sp = getSharedPreferences("DLine_inti", MODE_PRIVATE);
				int width = tag_sp.getInt("WIDTH", 0);
				int height = tag_sp.getInt("HEIGHT", 0);
				int top = tag_sp.getInt("TOP", 0);

				dynamicLine.inti(0, height-top, width);
				break;
			case 4:
				try {		
					// Cancelling both the task and the timer stops any further message 2 posts.
					if (task!=null) {
						task.cancel();
					}
					if(timer!=null){
						timer.cancel();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				dynamicLine.clear();
				dynamicLine.setVisibility(View.GONE);

				if (BluetoothService.mConnectionState==BluetoothProfile.STATE_CONNECTED) {
					Intent intent = new Intent("com.obvotix.ble.dolp.ACTION_SEND");
					// This command is broadcast whenever playback stops while connected.
					String cmdstr="Vibrate:0;";
					intent.putExtra("STR",cmdstr);
					sendBroadcast(intent);
				}

				break;

			default:
				break;
			}
		}

	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { 
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow()
					.addFlags(
							WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}

		setContentView(R.layout.select_vibrate_list);

		mReturnBtn = (Button) findViewById(R.id.btn_sv_back);  
		mReturnBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SelectVlistActivity.this.finish();  //返回按钮 关闭当前窗体
			}
		}); 

		title = (TextView) this.findViewById(R.id.btn_sv_title);
		title.setText(getString(R.string.str_xzzdwj));  //设置标题名称

		lv = (ListView) findViewById(R.id.select_vl_list);  
		dynamicLine = (DynamicLine) findViewById(R.id.select_vl_DynamicLine);
		dynamicLine.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Message msg = new Message();
				msg.what = 4;
				handler.sendMessage(msg); 
			}
		});
	}
	@Override
	public void onResume() {
		super.onResume();
		// Rescans on every resume, so files added or removed while away show up.
		new MyTask().execute(); 
	}
	@Override
	public void onPause() {
		super.onPause();
		// Stops playback like message 4 does, but leaves the line's points uncleared.
		try {		
			if (task!=null) {
				task.cancel();
			}
			if(timer!=null){
				timer.cancel();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		dynamicLine.setVisibility(View.GONE);

		if (BluetoothService.mConnectionState==BluetoothProfile.STATE_CONNECTED) {
			Intent intent = new Intent("com.obvotix.ble.dolp.ACTION_SEND");
			String cmdstr="Vibrate:0;";
			intent.putExtra("STR",cmdstr);
			sendBroadcast(intent);
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	public class MyTask extends AsyncTask<Void, Integer, List<String>> {
		@Override
		protected List<String> doInBackground(Void... params) {
			// Assigns the shared field from the background thread; onPostExecute then posts
			// message 1, whose Handler case reads fileInfos on the main thread.
			fileInfos = getSDCardVibrateFiles(AppConfig.getVlistFolderPath());
			return fileInfos;
		}

		@Override
		protected void onPostExecute(List<String> result) {
			super.onPostExecute(result);
			Message msg = new Message();
			msg.what = 1;
			handler.sendMessage(msg);  //发送 加载完成后的处理
		}
	}

	// 获取sdcard里所有文件
	private List<String> getSDCardVibrateFiles(String paths){
		// Collects bare names, not paths, of non-directory entries; listFiles returns null for a
		// missing folder, which gives an empty list.
		List<String> myfileInfos = new ArrayList<String>();
		File[] files = new File(paths).listFiles();   //取得文件夹中所有的文件
		if(files != null && files.length > 0){
			for(int i = 0; i < files.length; i++){
				if(!files[i].isDirectory()){ // 如果不是文件夹，添加到文件列表中
					myfileInfos.add(files[i].getName());
				}
			}
		}
		return myfileInfos;
	}

	public class VibrateLsitAdapter extends BaseAdapter {

		private LayoutInflater listContainer;
		private List<String> listItems;
		private Context context;

		public VibrateLsitAdapter(Context context, List<String> listItems) {
			this.context = context;
			this.listContainer = LayoutInflater.from(context); 
			this.listItems = listItems;
		}

		public int getCount() {
			return listItems.size();
		}

		public Object getItem(int position) {
			return listItems.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * ListView Item设置
		 */
		public View getView(final int index, View convertView, ViewGroup parent) { 

			// 自定义视图
			ListItemView listItemView = null;
			// A row view is inflated once, and its child views are cached in the tag for reuse on
			// later calls.
			if (convertView == null) {
				listItemView = new ListItemView();
				// 获取list_item布局文件的视图 ,并设置显示的模式
				convertView = listContainer.inflate(R.layout.item_select_vibrate_list, null);
				// 获取控件对象
				listItemView.file_time = (TextView) convertView
						.findViewById(R.id.sv_file_time);

				listItemView.file_name=(TextView) convertView
						.findViewById(R.id.sv_file_name);

				listItemView.who_file=(TextView) convertView
						.findViewById(R.id.sv_who_name);

				listItemView.bt_send=(Button) convertView
						.findViewById(R.id.sv_send);

				listItemView.play = (ImageView) convertView
						.findViewById(R.id.sv_file_paly); 

				convertView.setTag(listItemView);
			} else {
				listItemView = (ListItemView) convertView.getTag();
			}

			// The name from Utils.getFileNameNoEx is split on "_" and copyOf pads or cuts the
			// result to three parts (owner, name, time): "a_b" leaves fi[2] null, and "a_b_c_d"
			// keeps a, b, c.
			String[] fi=Arrays.copyOf(Utils.getFileNameNoEx(listItems.get(index)).split("_"), 3);
			//获取id对应的数据 并绑定在对应到的position
			listItemView.file_time.setText(fi[2]);
			listItemView.file_name.setText(fi[1]);
			listItemView.who_file.setText(fi[0]);

			listItemView.bt_send.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent intent = new Intent();
					// Returns the full path of the chosen file under "SV_RESULT" with RESULT_OK.
					intent.putExtra("SV_RESULT",  AppConfig.getVlistFilePath(fileInfos.get(index)));
					SelectVlistActivity.this.setResult(RESULT_OK, intent);

					SelectVlistActivity.this.finish();  //选择完成后关闭当前窗体
				}
			});

			listItemView.play.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Stops any earlier playback before a new one starts.
					try {		
						if (task!=null) {
							task.cancel();
						}
						if(timer!=null){
							timer.cancel();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					vList.clear();

					// An empty result (missing file, or an unparsable first line) skips playback.
					vList=getvListFromFile(fileInfos.get(index));
					if (vList.size()>0) {  
						Message msg = new Message();
						msg.what = 0;
						handler.sendMessage(msg);

						Message msgs = new Message();
						msgs.what = 3;
						// Message 0 is sent before 3, so the line is shown and then sized; mindex
						// restarts at the first value.
						handler.sendMessage(msgs);
						mindex=0;
						timer = new Timer();
						task = new TimerTask() {

							@Override
							public void run() {
								// After the last value the task keeps firing but posts nothing
								// until it is cancelled.
								if (mindex<vList.size()) {
									int rate=vList.get(mindex);
									mindex=mindex+1;
									Message msg = new Message();
									msg.what = 2;
									msg.arg1 = rate;
									handler.sendMessage(msg); 
								}
							}
						};
						// Starts after 200 ms with a 100 ms period: a 50-value file plots its last
						// point at about 200 + 49 × 100 = 5100 ms.
						timer.schedule(task, 200, 100);  // 显示画布200毫秒后开始，每100毫秒取一个点
					}
				}
			});

			return convertView;
		}
		public final class ListItemView { // 自定义控件集合
			public TextView file_name;   //文件名称
			public TextView who_file;   //文件所属
			public TextView file_time;     //文件时间
			public ImageView play;		//文件播放
			public Button bt_send;   //按钮		         
		}
	}
	// 播放 震动的定时器
	TimerTask task ;
	Timer timer;
	/**
	 * Index of the next value to send, advanced on the timer thread.
	 */
	int mindex;
	/**
	 * Parses one integer per line; the first bad line stops reading but keeps earlier values, so
	 * "10", "20", "x", "30" gives [10, 20].
	 */
	private List<Integer> getvListFromFile(String filename) {
		List<Integer> list = new ArrayList<Integer>();

		File f = new File(AppConfig.getVlistFilePath(filename));
		if (!f.exists()) {
			return list;
		}
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(f)))) {
			String line = "";
			while ((line = reader.readLine()) != null) {
				list.add(Integer.parseInt(line));
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}
	/**
	 * Deletes the named file from the pattern folder only if it exists.
	 */
	private void delFile(String filename) {
		File f = new File(AppConfig.getVlistFilePath(filename));
		if (f.exists()) {
			f.delete();
		}

	}
}
