/*
 * Lists the vibration pattern files in the shared vibration folder and lets the user play a file,
 * delete it, or send a friend request to its uploader, while a line view draws the played values.
 * onResume starts MyTask, which reads the folder's file names off the main thread and posts
 * message 1 so the handler binds the list. Each row takes its labels from the file name. Its play
 * button loads the file's integers and starts a Timer that posts one value every 100 ms as message
 * 2; the handler draws the value and, while Bluetooth is connected, broadcasts it as a rate
 * string. vindex (the playing row) and mindex (the next value) are shared by the adapter, the
 * timer task and the handler. Message 4, onPause and a second press on the playing row stop
 * playback and broadcast "Vibrate:0;".
 */
package com.obvotix.ble.mydo.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.obvotix.ble.mydo.AppConfig;
import com.obvotix.ble.mydo.BaseApplication;
import com.obvotix.ble.mydo.BluetoothService;
import com.obvotix.ble.mydo.R;
import com.obvotix.ble.mydo.UploadFileService;
import com.obvotix.ble.mydo.Utils;
import com.obvotix.ble.mydo.VibInfo;
import com.obvotix.ble.mydo.chat.RateUtils;
import com.obvotix.ble.mydo.chat.iMessage;
import com.obvotix.ble.mydo.view.DynamicLine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 页面3
 * 下载的振动数据文件
 */
public class Fragment3 extends Fragment {
    /**
     * Line view that shows the pattern being played; it is hidden while nothing plays.
     */
    private DynamicLine dynamicLine;
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    dynamicLine.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    // An empty folder sets no adapter, so the list keeps whatever adapter it
                    // already had.
                    if (fileInfos.size() > 0) {
                        listViewAdapter = new VibrateLsitAdapter(getActivity(), fileInfos);
                        lv.setAdapter(listViewAdapter);
                    }
                    break;
                case 2:
                    //绘制
                    dynamicLine.setLinePoint(msg.arg1);
                    //把"RATE"传过去
                    if (BluetoothService.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                        try {
                            String rate = RateUtils.getRateForLine(msg.arg1);
                            Intent intent = new Intent("com.obvotix.ble.dolp.ACTION_SEND");
                            intent.putExtra("STR", rate);
                            getActivity().sendBroadcast(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 3:
                    // Sizes come from stored preferences, with 0 for a key that was never written.
                    // For example WIDTH 480, HEIGHT 800 and TOP 200 give inti(0, 600, 480), so the
                    // vertical extent is the height minus the top offset.
                    SharedPreferences sp = getActivity().getSharedPreferences("DLine_inti", Context.MODE_PRIVATE);
                    int w = sp.getInt("WIDTH", 0);
                    int h = sp.getInt("HEIGHT", 0);
                    int top_h = sp.getInt("TOP", 0);
                    dynamicLine.inti(0, h - top_h, w);
                    break;
                case 4:
                    try {
                        // Both are null before the first play. Cancelling an already cancelled
                        // Timer or TimerTask has no effect, so repeated stops do no harm.
                        if (task != null) {
                            task.cancel();
                        }
                        if (timer != null) {
                            timer.cancel();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // -1 means no row is playing, so the refresh below turns the stop icon back
                    // into a play icon.
                    vindex = -1;
                    dynamicLine.clear();
                    dynamicLine.setVisibility(View.GONE);
                    try {
                        // The adapter is null if the list was never bound, hence the catch.
                        listViewAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Sends the fixed "Vibrate:0;" string on the same action used for rate
                    // strings, so the receiver gets one last command after the stream of rates.
                    if (BluetoothService.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                        try {
                            Intent intent = new Intent("com.obvotix.ble.dolp.ACTION_SEND");
                            intent.putExtra("STR", "Vibrate:0;");
                            getActivity().sendBroadcast(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Position of the playing row in the list, or -1 when none is playing; read by the adapter
     * when it draws rows and reset by message 4.
     */
    int vindex;
    private ListView lv;
    /**
     * File names, without paths, from the shared vibration folder. MyTask replaces this list as a
     * whole, and the adapter edits the same list when a row is deleted.
     */
    private List<String> fileInfos = new ArrayList<>();
    private VibrateLsitAdapter listViewAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment3, container, false);
        lv = (ListView) view.findViewById(R.id.lv_vibrate_down_list);
        dynamicLine = (DynamicLine) view.findViewById(R.id.cv_down_list_DynamicLine);
        dynamicLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Start with no row playing and no playback position.
        vindex = -1;
        mindex = -1;
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rescans the folder each time the fragment resumes, so files saved while it was away
        // appear.
        new MyTask().execute();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the timer so no values are posted while the fragment is paused, then hides the
        // line and sends the stop string if connected.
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
            try {
                Intent intent = new Intent("com.obvotix.ble.dolp.ACTION_SEND");
                intent.putExtra("STR", "Vibrate:0;");
                getActivity().sendBroadcast(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the names of the plain files directly inside path and skips subdirectories.
     * listFiles returns null when path is not a readable directory, which gives an empty list.
     * Names come in listFiles order, which is not sorted.
     */
    private List<String> getSDCardVibrateFiles(String path) {
        List<String> files = new ArrayList<>();
        File file = new File(path);        //获取目录
        File[] fs = file.listFiles();
        if (fs != null && fs.length > 0) {
            for (int i = 0; i < fs.length; i++) {
                if (!fs[i].isDirectory()) //遍历所有的文件，放在一个列表里
                    files.add(fs[i].getName());
            }
        }
        return files;
    }

    /**
     * Resolves the list entry through AppConfig to the same location getvListFromFile reads, and
     * deletes that file only when it exists.
     */
    private void delFile(String fileName) {
        File file = new File(AppConfig.getShareVibFilePath(fileName));
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * The repeating playback task and its Timer. A cancelled Timer rejects new tasks with
     * IllegalStateException, so every play creates a fresh pair.
     */
    TimerTask task;
    Timer timer;
    /**
     * Index of the next value in vList to post; it wraps to 0 at the end so the pattern loops.
     */
    int mindex;
    /**
     * Values of the file being played, one per line of the file.
     */
    private List<Integer> vList = new ArrayList<>();

    /**
     * 从文件里 读取 Integer list
     * <p>
     * 返回    List<Integer>
     */
    private List<Integer> getvListFromFile(String fileName) {
        List<Integer> intList = new ArrayList<>();
        File file = new File(AppConfig.getShareVibFilePath(fileName));
        if (file.exists()) {
            try {
                FileInputStream inputStream = new FileInputStream(file);
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                String lineTxt = null;
                while ((lineTxt = bufferedReader.readLine()) != null) {
                    intList.add(Integer.parseInt(lineTxt));
                }
                bufferedReader.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return intList;
    }

    /**
     * 本地已下载的振动提示文件
     */
    public class MyTask extends AsyncTask<Void, Integer, List<String>> {
        @Override
        protected List<String> doInBackground(Void... params) {
            // Runs on a worker thread and assigns fileInfos directly. onPostExecute ignores its
            // result and only posts message 1, so the handler binds fileInfos.
            fileInfos = getSDCardVibrateFiles(AppConfig.getShareVibFolderPath());
            return fileInfos;
        }

        // onPostExecute方法用于在执行完后台任务后更新UI,显示结果
        @Override
        protected void onPostExecute(List<String> result) {
            super.onPostExecute(result);
            Message mgs = new Message();
            mgs.what = 1;
            handler.sendMessage(mgs);
        }
    }

    /**
     * 自定义适配器
     */
    public class VibrateLsitAdapter extends BaseAdapter {
        private LayoutInflater listContainer;           //视图容器
        private Context context;
        private List<String> listItems;//数据集合

        /**
         * Keeps a reference to the given list, not a copy. Case 1 passes fileInfos, so a removal
         * in the delete listener also shrinks the list the play listener indexes.
         */
        public VibrateLsitAdapter(Context ctx, List<String> listItems) {
            context = ctx;
            listContainer = LayoutInflater.from(ctx);   //创建视图容器并设置上下文
            this.listItems = listItems;
        }

        public int getCount() {
            return listItems.size();
        }

        public Object getItem(int arg0) {
            return listItems.get(arg0);
        }

        public long getItemId(int arg0) {
            // The position doubles as the row id.
            return arg0;
        }

        /**
         * Reuses recycled row views through the ListItemView holder stored as each view's tag.
         * Listeners are set again on every bind so they capture this row's current index.
         */
        public View getView(final int index, View convertView, ViewGroup parent) {
            final ListItemView listItemView;
            if (convertView == null) {
                listItemView = new ListItemView();
                convertView = listContainer.inflate(R.layout.item_down_vibrate_list, null);
                listItemView.file_time = (TextView) convertView.findViewById(R.id.vib_my_down_time);// 获取控件对象
                listItemView.file_name = (TextView) convertView.findViewById(R.id.vib_my_down_name);// 获取控件对象
                listItemView.who_file = (TextView) convertView.findViewById(R.id.vib_my_down_who);// 获取控件对象
                listItemView.bt_play = (Button) convertView.findViewById(R.id.bt_my_vibrate_play);
                listItemView.bt_del = (Button) convertView.findViewById(R.id.bt_my_vibrate_del);
                listItemView.head = (ImageView) convertView.findViewById(R.id.vib_my_down_who_image);
                convertView.setTag(listItemView);              // 设置控件集到convertView
            } else {
                listItemView = (ListItemView) convertView.getTag();
            }
            // The name returned by getFileNameNoEx is split on '_' and read by position: 0 is the
            // uploader uid, 1 the description, 2 the time with '-' shown as ':', 4 an encoded
            // avatar URL. For example, "u42_wave_12-30-05_a_<enc>" shows u42, wave and 12:30:05. A
            // name with fewer than five parts throws ArrayIndexOutOfBoundsException.
            String tag = Utils.getFileNameNoEx(listItems.get(index));
            String[] tagArray = tag.split("_");
            listItemView.file_time.setText(tagArray[2].replaceAll("-", ":"));          //获得tag中的信息，显示上传文件的信息.
            listItemView.file_name.setText(tagArray[1]);          //获得tag中的信息，显示上传文件的信息.
            listItemView.who_file.setText(tagArray[0]);          //获得tag中的信息，显示上传文件的信息.
            String t_image_url = com.obvotix.ble.mydo.utils.Utils.decode(tagArray[4]);
            // Underscores inside the URL are stored as ';' so they do not split it above.
            t_image_url = t_image_url.replaceAll(";", "_");//文件名里的 ';' 还原为 '_'
            // The literal "NULL" marks an uploader with no avatar, who gets the default drawable.
            // Glide also shows that drawable while loading and on error.
            if (!t_image_url.equals("NULL")) {
                Glide.with(context).load(t_image_url).centerCrop().placeholder(R.drawable.username).error(R.drawable.username).into(listItemView.head);
            } else {
                listItemView.head.setImageResource(R.drawable.username);
            }
            //删除
            listItemView.bt_del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the file from storage and from the list. When the deleted row sat
                    // above the playing one, vindex moves down so it still names the same file:
                    // with row 5 playing, deleting row 2 leaves vindex at 4.
                    delFile(listItems.get(index));
                    listItems.remove(index);
                    if (vindex > index) vindex--;
                    // The key is built from the row's shown texts and compared with uid plus
                    // description plus time of each VibInfo. Because the time text already has ':'
                    // in place of '-', it must match the format getvibSharkTime returns.
                    final String hebing = listItemView.who_file.getText().toString() + listItemView.file_name.getText().toString() + listItemView.file_time.getText().toString();
                    listViewAdapter.notifyDataSetChanged();
                    //需要重置本地VibInfos里的下载标记  setisDownload(false)
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (BaseApplication.getInstance().vibInfos1.size() > 0) {
                                for (int i = 0; i < BaseApplication.getInstance().vibInfos1.size(); i++) {
                                    VibInfo vibInfo = BaseApplication.getInstance().vibInfos1.get(i);
                                    if ((vibInfo.getvibUid() + vibInfo.getvibDesc() + vibInfo.getvibSharkTime()).equals(hebing)) {
                                        vibInfo.setisDownload(false);
                                        BaseApplication.getInstance().vibInfos1.set(i, vibInfo);
                                        break;
                                    }
                                }
                            }
                            if (BaseApplication.getInstance().vibInfos2.size() > 0) {
                                for (int i = 0; i < BaseApplication.getInstance().vibInfos2.size(); i++) {
                                    VibInfo vibInfo = BaseApplication.getInstance().vibInfos2.get(i);
                                    if ((vibInfo.getvibUid() + vibInfo.getvibDesc() + vibInfo.getvibSharkTime()).equals(hebing)) {
                                        vibInfo.setisDownload(false);
                                        BaseApplication.getInstance().vibInfos2.set(i, vibInfo);
                                        break;
                                    }
                                }
                            }
                        }
                    }).start();
                }
            });
            //播放
            listItemView.bt_play.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A second press on the playing row stops playback through message 4.
                    if (vindex == index) {
                        Message msg = new Message();
                        msg.what = 4;
                        handler.sendMessage(msg);
                    } else {
                        // Marks the new row and refreshes so only it shows the stop icon, then
                        // cancels any earlier timer before loading the new values.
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
                        vList.clear();
                        // Indexes fileInfos, which is the same list this adapter displays.
                        vList = getvListFromFile(fileInfos.get(index));
                        // An empty or unreadable file posts no messages and starts no timer.
                        if (vList.size() > 0) {
                            // Messages are queued in order: 0 shows the line, 3 sizes it, and the
                            // timer's 2s follow. Because the handler takes messages in the order
                            // they were sent, drawing never comes before sizing.
                            Message showMsg = new Message();
                            showMsg.what = 0;
                            handler.sendMessage(showMsg);
                            try {
                                // The main thread pauses here for 200 ms. Messages 0 and 3 are
                                // handled only after this click returns.
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            Message initMsg = new Message();
                            initMsg.what = 3;
                            handler.sendMessage(initMsg);
                            timer = new Timer();
                            task = new TimerTask() {
                                @Override
                                public void run() {
                                    // Runs on the Timer's thread every 100 ms and posts one value
                                    // per tick. After the last value, one tick only resets mindex.
                                    // So a 3-value file posts values 0, 1 and 2, skips one tick
                                    // and repeats, taking 400 ms per loop.
                                    if (mindex < vList.size()) {
                                        int vins = vList.get(mindex);
                                        mindex++;
                                        Message msg = new Message();
                                        msg.what = 2;
                                        msg.arg1 = vins;
                                        handler.sendMessage(msg);
                                    } else {
                                        mindex = 0;
                                    }
                                }
                            };
                            timer.schedule(task, 0, 100);
                        }
                    }
                }
            });
            //头像的点击，请求添加好友
            listItemView.head.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // No friend request is offered for the user's own uploads.
                    if (listItemView.who_file.getText().toString().equals(UploadFileService.me.getuserUid())) {
                        //就是自己
                        return;
                    }
                    // The text typed in the dialog becomes the request message. On confirm, an
                    // iMessage with cmd "add_friend", sent from the user's own uid to the
                    // uploader's uid, is broadcast as a Parcelable under "MSG", and a toast
                    // confirms it.
                    final EditText et = new EditText(getActivity());
                    et.setHint(getString(R.string.str_qsrqqxx));
                    Drawable drawable = listItemView.head.getDrawable();
                    new AlertDialog.Builder(getActivity()).setIcon(drawable).setTitle(listItemView.who_file.getText().toString()).setMessage(getString(R.string.str_qqtjdfhy)).setView(et)
                            .setPositiveButton(getString(R.string.str_tj), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    iMessage msg = new iMessage();
                                    msg.setCmd("add_friend");
                                    msg.setUid(UploadFileService.me.getuserUid());
                                    msg.setTo_Uid(listItemView.who_file.getText().toString());
                                    msg.setMessage(et.getText().toString().trim());

                                    Intent intent = new Intent("com.obvotix.ble.dolp.ACTION_NEW_MSG");
                                    Bundle bd = new Bundle();
                                    bd.putParcelable("MSG", msg);
                                    intent.putExtras(bd);
                                    getActivity().sendBroadcast(intent);
                                    Toast.makeText(getActivity(), getActivity().getString(R.string.add_friend_toast), Toast.LENGTH_SHORT).show();
                                }
                            })
                            .setNegativeButton(getString(R.string.str_qx), null).show();
                }
            });
            // The icon is set on every bind because row views are recycled, and a reused view
            // would otherwise keep the previous row's icon.
            if (vindex == index) {
                listItemView.bt_play.setBackgroundResource(R.drawable.pattern_play_stop_selector);
            } else {
                listItemView.bt_play.setBackgroundResource(R.drawable.pattern_play_selector);
            }
            return convertView;
        }

        /**
         * Holds one row's views and is stored as the row's tag, so findViewById runs only when a
         * row is first inflated.
         */
        public final class ListItemView {                //自定义控件集合
            public TextView file_time;
            public TextView file_name;
            public TextView who_file;
            public Button bt_play;
            public Button bt_del;
            public ImageView head;
        }
    }
}
