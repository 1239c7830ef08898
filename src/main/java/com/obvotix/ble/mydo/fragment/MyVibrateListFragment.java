/*
 * Lists the files in the vibration-list folder and lets the user delete, share or play each one.
 * Playback shows a scrolling line and, while a Bluetooth device is connected, broadcasts each
 * point to it. Background work comes back to the UI through the Handler's message codes. The scan
 * task posts code 1 to build the adapter, and a play click starts a Timer whose task posts code 2
 * for each point. Code 4 or onPause stops the timer and broadcasts "Vibrate:0;". Names of shared
 * files are kept in vibShare, loaded from a serialized file on resume and saved on pause; the
 * adapter uses them to disable the share button.
 */
package com.obvotix.ble.mydo.fragment;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvotix.ble.mydo.AppConfig;
import com.obvotix.ble.mydo.BluetoothService;
import com.obvotix.ble.mydo.CreatVibrateActivity;
import com.obvotix.ble.mydo.R;
import com.obvotix.ble.mydo.UploadFileService;
import com.obvotix.ble.mydo.Utils;
import com.obvotix.ble.mydo.chat.RateUtils;
import com.obvotix.ble.mydo.view.DynamicLine;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import dev.mxw.factory.ToastFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class MyVibrateListFragment extends Fragment {
	private Button bt_create;
	private ListView lv;
	/**
	 * Holds bare file names, not paths, replaced by each scan. The adapter is built on this same
	 * list object, so a row delete removes from it too, and the play button reads it by the
	 * adapter position.
	 */
	private List<String> fileInfos = new ArrayList<>();
	private VibrateLsitAdapter listViewAdapter;
	private DynamicLine dynamicLine;
	/**
	 * Integer points of the pattern being played, one per line of its file; read by the timer
	 * thread.
	 */
	private List<Integer> vList = new ArrayList<>();
	/**
	 * File names whose two-step share succeeded; a name in here turns that row's share button into
	 * a disabled "shared" state.
	 */
	private List<String> vibShare = new ArrayList<String>();
	/**
	 * Adapter position currently playing, or -1 when idle; that row shows the stop icon.
	 */
	int vindex;
	/**
	 * Index of the next point in vList for the timer task; -1 until a play click sets it to 0.
	 */
	int mindex;
	Timer timer;
	TimerTask task;
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				dynamicLine.setVisibility(View.VISIBLE);
				break;
			case 1:
				if (fileInfos.size() > 0) {
					listViewAdapter = new VibrateLsitAdapter(getActivity(),
							fileInfos);
					lv.setAdapter(listViewAdapter);
				} else {
					lv.setAdapter(null);  // 旧列表的文件已不在
					ToastFactory.showToast(getActivity(),
							getString(R.string.str_myzdwj));
				}
				break;
			case 2:
				// The point is drawn first, so it still appears when the connection check or the
				// broadcast fails.
				dynamicLine.setLinePoint(msg.arg1);
				try {
					if (BluetoothService.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
						// RateUtils turns the point into a command string, which goes out as the
						// "STR" extra of the send broadcast.
						String str = RateUtils.getRateForLine(msg.arg1);
						Intent intent = new Intent(
								"com.obvotix.ble.dolp.ACTION_SEND");
						intent.putExtra("STR", str);
						getActivity().sendBroadcast(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 3:
				// Missing preference keys read as 0. For example, width 600, height 800 and top
				// 200 give inti(0, 600, 600): the second argument is height minus top.
				int dlw, dlh, dlt;
				SharedPreferences sp = getActivity().getSharedPreferences(
						"DLine_inti", Context.MODE_PRIVATE);
				dlw = sp.getInt("WIDTH", 0);
				dlh = sp.getInt("HEIGHT", 0);
				dlt = sp.getInt("TOP", 0);
				dynamicLine.inti(0, dlh - dlt, dlw);
				break;
			case 4:
				try {
					// Cancelling both the task and its timer stops further code 2 posts; the Timer
					// cannot be reused after cancel, so a new one is made on the next play.
					if (task != null) {
						task.cancel();
					}
					if (timer != null) {
						timer.cancel();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				dynamicLine.clear();
				dynamicLine.setVisibility(View.GONE);
				// Resetting to -1 and refreshing returns the stopped row to the play icon.
				vindex = -1;
				listViewAdapter.notifyDataSetChanged();
				if (BluetoothService.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
					Intent intent = new Intent("com.obvotix.ble.dolp.ACTION_SEND");
		    		// Sends a zero-vibration command so the device stops with the on-screen line.
		    		intent.putExtra("STR", "Vibrate:0;");
		    		getActivity().sendBroadcast(intent);
				}
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.vibrate_list, null);
		bt_create = (Button) view.findViewById(R.id.bt_add_vibrate);
		bt_create.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent creatIntent = new Intent(getActivity(),
						CreatVibrateActivity.class);
				startActivity(creatIntent);
			}
		});
		lv = (ListView) view.findViewById(R.id.lv_vibrate_list);
		dynamicLine = (DynamicLine) view.findViewById(R.id.cv_list_DynamicLine);
		// The empty listener makes the line clickable, so touches on it are consumed rather than
		// passed to views behind it.
		dynamicLine.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		// Both indices start idle; play clicks set them and code 4 resets vindex.
		vindex = -1;
		mindex = -1;		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The folder is rescanned on every resume, so files saved in CreatVibrateActivity appear
		// on return.
		new MyTask().execute();
		try {
			// If the file is absent or cannot be read, vibShare keeps its current contents and the
			// error is only printed.
			File f = new File(AppConfig.getHeadFolderPath() + "/vibShare.txt");
			if (f.exists()) {
				try (FileInputStream fis = new FileInputStream(f)) {
					ObjectInputStream ois = new ObjectInputStream(fis);
					vibShare = (List<String>) ois.readObject();
					ois.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			if (task != null) {
				task.cancel();
			}
			if (timer != null) {
				timer.cancel();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		dynamicLine.setVisibility(View.GONE);
		if (BluetoothService.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
			Intent intent = new Intent("com.obvotix.ble.dolp.ACTION_SEND");
    		intent.putExtra("STR", "Vibrate:0;");
    		getActivity().sendBroadcast(intent);
		}
		try {
			File f = new File(AppConfig.getHeadFolderPath() + "/vibShare.txt");
			try (FileOutputStream fos = new FileOutputStream(f)) {
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(vibShare);
				oos.flush();
				oos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public class MyTask extends AsyncTask<Void, Integer, List<String>> {
		@Override
		protected List<String> doInBackground(Void... params) {
			// The scan result is stored in the field itself. onPostExecute ignores its argument
			// and code 1 reads fileInfos instead.
			fileInfos = getSDCardVibrateFiles(AppConfig.getVlistFolderPath());
			return fileInfos;
		}
		@Override
		protected void onPostExecute(List<String> result) {
			super.onPostExecute(result);
			Message msg = new Message();
			msg.what = 1;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Returns names of plain files only. A missing or unreadable folder gives null from listFiles
	 * and so an empty list; the order is whatever listFiles returns.
	 */
	private List<String> getSDCardVibrateFiles(String filePath) {
		List<String> list = new ArrayList<String>();
		File f = new File(filePath);
		File[] files = f.listFiles();
		if (files != null && files.length > 0) {
			for (int i = 0; i < files.length; i++) {
				if (!files[i].isDirectory()) {
					list.add(files[i].getName());
				}
			}
		}
		return list;
	}

	/**
	 * The boolean result of delete is ignored, so a failed delete still removes the row.
	 */
	private void delFile(String fileName) {
		File f = new File(AppConfig.getVlistFilePath(fileName));
		if (f.exists()) {
			f.delete();
		}
	}

	/**
	 * Binds rows to listItems, which is the fragment's fileInfos list, and refreshes through the
	 * fragment's listViewAdapter field.
	 */
	public class VibrateLsitAdapter extends BaseAdapter {
		private LayoutInflater listContainer;
		private List<String> listItems;
		private Context context;

		public VibrateLsitAdapter(Context context, List<String> listItems) {
			this.context = context;
			listContainer = LayoutInflater.from(context);
			this.listItems = listItems;
		}

		@Override
		public int getCount() {
			return listItems.size();
		}

		@Override
		public Object getItem(int position) {
			return listItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int index, View convertView, ViewGroup parent) {
			ListItemView holder = null;
			if (convertView == null) {
				holder = new ListItemView();
				convertView = listContainer.inflate(R.layout.item_vibrate_list,
						null);
				holder.file_time = (TextView) convertView
						.findViewById(R.id.file_time);
				holder.file_name = (TextView) convertView
						.findViewById(R.id.file_name);
				holder.who_file = (TextView) convertView
						.findViewById(R.id.who_name);
				holder.bt_del = (Button) convertView
						.findViewById(R.id.bt_vibrate_del);
				holder.bt_share = (Button) convertView
						.findViewById(R.id.bt_vibrate_share);
				holder.play = (ImageView) convertView
						.findViewById(R.id.file_paly);
				convertView.setTag(holder);
			} else {
				holder = (ListItemView) convertView.getTag();
			}
			// The name is split on underscores and copied to exactly three slots, so extra parts
			// are dropped and missing ones are null. For "a_b_c", "a" goes to who_file (hidden),
			// "b" to the name and "c" to the time.
			String str[] = Arrays.copyOf(Utils.getFileNameNoEx(listItems.get(index)).split(
					"_"), 3);
			holder.file_time.setText(str[2]);
			holder.file_name.setText(str[1]);
			holder.who_file.setText(str[0]);

			// Rows are recycled, so the share button is reset to its default look on every bind
			// before the shared check.
			holder.who_file.setVisibility(View.GONE);
			holder.bt_share.setEnabled(true);
			holder.bt_share.setText(getString(R.string.str_fx));
			holder.bt_share.setTextColor(getResources().getColor(
					R.color.bt_bg_color));
			holder.bt_share.setBackgroundResource(R.drawable.button_black);
			if (vibShare.contains(listItems.get(index))) {
				holder.bt_share.setEnabled(false);
				holder.bt_share.setText(getString(R.string.str_yx));
				holder.bt_share.setTextColor(getResources().getColor(
						R.color.bt_bg_color_press));
				holder.bt_share.setBackgroundResource(R.drawable.button_press);
			}
			if (vindex == index) {
				holder.play.setBackgroundResource(R.drawable.pattern_play_stop_selector);
			} else {
				holder.play.setBackgroundResource(R.drawable.pattern_play_selector);
			}
			// The click keeps the position captured at bind time. It deletes the file, drops the
			// name from vibShare, then removes the entry and refreshes.
			holder.bt_del.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					delFile(listItems.get(index));
					if (vibShare.contains(listItems.get(index))) {
						vibShare.remove(listItems.get(index));
					}
					listItems.remove(index);
					listViewAdapter.notifyDataSetChanged();
				}
			});
			final ListItemView listItemView = holder;
			// Uploads the file as multipart field "upfile". A reply with ret "1" carries a url,
			// which is posted with the user's uid, password, the row's title and its time to the
			// share endpoint. When that reply's ret is also "1", the name joins vibShare. If the
			// file is missing, nothing happens.
			holder.bt_share.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
						String path = AppConfig.getVlistFilePath(listItems
								.get(index));
						File f = new File(path);
						if (f.exists()) {
								String net = "https://api.service.example/chat_u.php";
								OkHttpUtils.post().addFile("upfile", f.getName(), f)
										.url(net).build()
										.execute(new StringCallback() {
											@Override
											public void onError(Call arg0, Exception arg1, int arg2) {
												ToastFactory.showToast(getActivity(), getString(R.string.str_fxsb));
											}
											@Override
											public void onResponse(String arg0,
													int arg1) {
												String url = "";
												try {
													JSONObject jo = new JSONObject(arg0);
													String backstr = jo
															.getString("ret");
													if (backstr.equals("1")) {
														url = jo.getString("url");
														// The share description and time come from the row's
														// displayed title and time views.
														String file_name = listItemView.file_name.getText().toString();
														String file_time = listItemView.file_time.getText().toString();
														String shareUrl = "https://api.service.example/mobile_app/share.php";
														OkHttpUtils.post().url(shareUrl)
																.addParams("uid", UploadFileService.me
																		.getuserUid())
																.addParams("password", UploadFileService.me
																		.getuserPassword())
																.addParams("url", url)
																.addParams("share_desc", file_name)
																.addParams("shark_time", file_time)
																.build()
																.execute(new StringCallback() {

																	@Override
																	public void onError(Call arg0,
																			Exception arg1,
																			int arg2) {
																		ToastFactory.showToast(getActivity(), getString(R.string.str_fxsb));
																	}

																	@Override
																	public void onResponse(
																			String arg0,
																			int arg1) {
																		try {
																			JSONObject jo = new JSONObject(
																					arg0);
																			String backstr = jo.getString("ret");
																			if(backstr.equals("1")){
																				ToastFactory.showToast(getActivity(), getString(R.string.str_fxcg));
																				vibShare.add(listItems.get(index));
																				listViewAdapter.notifyDataSetChanged();
																			}else{
																				ToastFactory.showToast(getActivity(), getString(R.string.str_fxsb));
																			}
																		} catch (Exception e) {
																			e.printStackTrace();
																			ToastFactory.showToast(getActivity(), getString(R.string.str_fxsb));
																		}
																		
																	}
																});
														
													} else {
														// Only ret "0" adds the server's desc text to the
														// failure toast; any other value shows the bare
														// failure message.
														String error = backstr.equals("0") ? jo.getString("desc") : "";
														ToastFactory.showToast(getActivity(), getString(R.string.str_fxsb)+error);
													}
												} catch (JSONException e) {
													e.printStackTrace();
													ToastFactory.showToast(getActivity(), getString(R.string.str_fxsb));
												}
											}
										});
								
						}
					

				}
			});
			holder.play.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the playing row stops it through code 4; tapping another row
					// switches playback to it.
					if (vindex == index) {
						Message msg = new Message();
						msg.what = 4;
						handler.sendMessage(msg);
					} else {
						vindex = index;
						mindex = 0;
						listViewAdapter.notifyDataSetChanged();
						
						try {
							if (task != null) {
								task.cancel();
							}
							if (timer != null) {
								timer.cancel();
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
						// The old timer is cancelled before the new points load. An empty or
						// unreadable file starts no timer, yet vindex still marks the row.
						vList.clear();
						vList = getvListFromFile(fileInfos.get(index));
						if (vList.size() > 0) {
							Message msg = new Message();
							// Codes 0 then 3 are queued in order, so the line is shown and sized
							// before the first point arrives 200 ms later.
							msg.what = 0;
							handler.sendMessage(msg);
							Message msg2 = new Message();
							msg2.what = 3;
							handler.sendMessage(msg2);
							timer = new Timer();

							// Replays the stored points in a loop, one every 100 ms
							task = new TimerTask() {
								@Override
								public void run() {
									if (mindex < vList.size()) {
										int vv = vList.get(mindex);
										mindex = mindex + 1;
										Message message = new Message();
										message.what = 2;
										message.arg1 = vv;
										handler.sendMessage(message);
									} else {
										mindex = 0;
									}

								}
							};
							// The first tick is at 200 ms, then one every 100 ms. After the last
							// point, one tick only resets mindex, so 3 points loop every 4 ticks,
							// or 400 ms.
							timer.schedule(task, 200, 100);
						}

					}

				}
			});

			return convertView;
		}

		/**
		 * View holder stored as the row's tag, so recycled rows skip findViewById.
		 */
		public final class ListItemView {
			public TextView file_time;
			public TextView file_name;
			public TextView who_file;
			public ImageView play;
			public Button bt_del;
			public Button bt_share;
		}
	}

	/**
	 * Each line must be one integer. A missing file gives an empty list; a non-numeric line
	 * throws, which is caught, and the points read before it are returned.
	 */
	private List<Integer> getvListFromFile(String fileName) {
		List<Integer> list = new ArrayList<>();
		File f = new File(AppConfig.getVlistFilePath(fileName));
		if (!f.exists()) {
			return list;
		}
		try (FileInputStream instream = new FileInputStream(f)) {
			InputStreamReader inputreader = new InputStreamReader(instream);
			BufferedReader buffreader = new BufferedReader(inputreader);
			String line;
			while ((line = buffreader.readLine()) != null) {
				list.add(Integer.parseInt(line));
			}
			buffreader.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

}
