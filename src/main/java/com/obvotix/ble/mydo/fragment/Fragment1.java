/*
 * Shows a pull-to-refresh list of shared vibration patterns fetched page by page from a server,
 * lets the user download a pattern file and play it back, and lets them send a friend request to
 * whoever shared it. getVibList runs on a worker thread and posts its results to handler, which
 * runs the UI updates and prepends each page to vibInfos. vibInfos is the same list object stored
 * in BaseApplication.vibInfos1, so the loaded rows survive when the view is rebuilt. During
 * playback, play reads integers from the file and a Timer posts one every 100 ms as message 4.
 * Each one is drawn on the DynamicLine and, when Bluetooth is connected, broadcast for the device;
 * message 5 ends playback.
 */
package com.obvotix.ble.mydo.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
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
import com.obvotix.ble.mydo.VibInfo;
import com.obvotix.ble.mydo.chat.RateUtils;
import com.obvotix.ble.mydo.chat.iMessage;
import com.obvotix.ble.mydo.utils.Utils;
import com.obvotix.ble.mydo.view.DynamicLine;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;

import dev.mxw.utils.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment1 extends Fragment {

    private SwipeRefreshLayout srl;
    private ListView lv;
    private VibrateLsitAdapter listViewAdapter = null;
    /**
     * Backing list for the adapter; onCreateView makes it the same object as
     * BaseApplication.vibInfos1, so rows added by the handler also land in that cache.
     */
    private List<VibInfo> vibInfos = new ArrayList<VibInfo>();
    private DynamicLine dynamicLine;
    private boolean isEND = false;//下拉刷新是否到头了
    /**
     * Page size sent as the len query parameter; a reply whose num is below this marks the end of
     * the list through isEND.
     */
    private final int len=12;
    public Fragment1() {
        // Required empty public constructor
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment1, container, false);
        srl = (SwipeRefreshLayout)view. findViewById(R.id.srl_one);
        lv = (ListView)view. findViewById(R.id.lv_new);
        // Reuses a list cached from an earlier view when it holds rows, so recreating the view
        // does not refetch what was already loaded.
        if(BaseApplication.getInstance().vibInfos1.size()>0){
            vibInfos=BaseApplication.getInstance().vibInfos1;
        }
        // Written back even when the cache was empty, so both references point at one list from
        // here on.
        BaseApplication.getInstance().vibInfos1=vibInfos;
        if (vibInfos.size() > 0) {//判断数据源是否有数据
            listViewAdapter=new VibrateLsitAdapter(getActivity(), vibInfos);
            lv.setAdapter(listViewAdapter);
        }
        srl.setColorSchemeResources(R.color.bt_bg_color);
        srl.setSize(SwipeRefreshLayout.LARGE);
        // 刷新事件回调
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                srl.setRefreshing(true);
                // Once a short page has been received, further pulls only show a toast and stop
                // the spinner instead of requesting more.
                if(isEND){
                    Toast.makeText(getActivity(),getString(R.string.str_jzwb),Toast.LENGTH_LONG).show();
                    srl.setRefreshing(false);
                }else{
                    getVibList();
                }
            }
        });
        dynamicLine = (DynamicLine)view.findViewById(R.id. cv_down_list_one_DynamicLine);
        dynamicLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        // -1 means no row is playing and no sample is pending, so a rebuilt view starts with every
        // row in its idle button state.
        vindex=-1;
        mindex=-1;
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d("test", "---------onViewCreated");
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause sets listViewAdapter to null, so it is recovered from the ListView here; it
        // stays null if no adapter was ever set, and handler case 1 then creates one.
        listViewAdapter=(VibrateLsitAdapter)lv.getAdapter();
        // The first page is only requested while nothing is loaded; later pages come from
        // pull-to-refresh.
        if(vibInfos.size()<=0){
            srl.setRefreshing(true);
            getVibList();
        }
    }

    /**
     * Binds rows to the list passed in, which is vibInfos itself, so notifyDataSetChanged from the
     * handler is enough to show new or changed rows.
     */
    public class VibrateLsitAdapter extends BaseAdapter {

        private Context context;
        private List<VibInfo> listItems;
        private LayoutInflater listContainer;           //视图容器

        public VibrateLsitAdapter(Context context, List<VibInfo> listItems) {
            this.context=context;
            listContainer = LayoutInflater.from(context);   //创建视图容器并设置上下文
            this.listItems = listItems;
        }
        @Override
        public int getCount() {
            return listItems.size();
        }

        @Override
        public Object getItem(int i) {
            return listItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int index, View convertView, ViewGroup viewGroup) {
            final ListItemView holder;//自定义控件集合
            if (convertView == null) {
                holder = new ListItemView();
                //获取item布局文件
                convertView = listContainer.inflate(R.layout.item_vib_down, null);
                holder.vib_down_name=(TextView)convertView.findViewById(R.id.vib_down_name);
                holder.vib_down_who=(TextView)convertView.findViewById(R.id.vib_down_who);
                holder.vib_down_time=(TextView)convertView.findViewById(R.id.vib_down_time);
                holder.vib_down_like=(TextView)convertView.findViewById(R.id.vib_down_like);
                holder.down=(Button) convertView.findViewById(R.id.vib_down_image);
                holder.head=(ImageView) convertView.findViewById(R.id.vib_down_who_image);
                convertView.setTag(holder);
            } else {
                holder = (ListItemView)convertView.getTag();
            }
            // Default state is the download label; it is overridden further down only for rows
            // whose file is already downloaded.
            holder.down.setEnabled(true);
            holder.down.setText(getString(R.string.str_xz));
            holder.down.setTextColor(getResources().getColor(R.color.bt_bg_color));
            holder.down.setBackgroundResource(R.drawable.button_black);
            holder.vib_down_name.setText(listItems.get(index).getvibDesc());
            holder.vib_down_who.setText(listItems.get(index).getvibUid());
            // Shark time is shown with ':' in place of '-'.
            holder.vib_down_time.setText(listItems.get(index).getvibSharkTime().replaceAll("-",":"));
            holder.vib_down_like.setText(listItems.get(index).getvibLike());
            // The literal "NULL" is the marker getVibList stores when no avatar was returned; any
            // other value is loaded as an image with the default picture as placeholder and error
            // fallback.
            if(!listItems.get(index).getvibUidHead().equals("NULL")){
                Glide.with(context).load(listItems.get(index).getvibUidHead()).centerCrop().placeholder(R.drawable.username).error(R.drawable.username).into(holder.head);
            }else{
                holder.head.setImageResource(R.drawable.username);
            }
            holder.head.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping your own avatar does nothing; only other sharers get the friend
                    // dialog.
                    if(listItems.get(index).getvibUid().equals(UploadFileService.me.getuserUid()))
                        return;
                    final EditText et = new EditText(getActivity());
                    et.setHint(getString(R.string.str_qsrqqxx));
                    Drawable d=holder.head.getDrawable();
                    // The dialog shows the tapped avatar and sharer uid; confirming sends an
                    // add_friend iMessage with the trimmed note typed in the EditText, broadcast
                    // as the "MSG" parcelable extra.
                    new AlertDialog.Builder(getActivity()).setIcon(d).setTitle(listItems.get(index).getvibUid()).setMessage(getString(R.string.str_qqtjdfhy)).setView(et).setPositiveButton(getString(R.string.str_tj), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            iMessage msg = new iMessage();
                            msg.setCmd("add_friend");
                            msg.setUid(UploadFileService.me.getuserUid());
                            msg.setTo_Uid(listItems.get(index).getvibUid());
                            msg.setMessage(et.getText().toString().trim());
                            Intent msg_intent = new Intent("com.obvotix.ble.dolp.ACTION_NEW_MSG");
                            Bundle bunlder = new Bundle();//创建Bundle对象
                            bunlder.putParcelable("MSG", msg);//装入我们创建的对象
                            msg_intent.putExtras(bunlder);//将Bundle添加到intent
                            getActivity().sendBroadcast(msg_intent);
                            Toast.makeText(getActivity(),getActivity().getString(R.string.add_friend_toast),Toast.LENGTH_SHORT).show();
                        }
                    }).setNegativeButton(getString(R.string.str_qx),null).show();
                }
            });
            // Downloaded rows show one of two labels, depending on whether this row is the one
            // currently playing (vindex).
            if(listItems.get(index).getisDownload()){
                if(vindex==index){
                    holder.down.setText(getString(R.string.str_zt));
                }else{
                    holder.down.setText(getString(R.string.str_bf));
                }
            }
            // Three cases: downloaded and playing posts message 5 to stop; downloaded but idle
            // marks this row as playing, refreshes labels and starts play; otherwise the file is
            // downloaded first.
            holder.down.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listItems.get(index).getisDownload()){
                        if(vindex==index){
                            Message msg1 = new Message();
                            msg1.what = 5;
                            handler.sendMessage(msg1);
                        }else{
                            vindex=index;
                            listViewAdapter.notifyDataSetChanged();
                            play(listItems.get(index).getvibPath());
                        }
                    }else{
                        // Builds the avatar field of the file name. Underscores become ';' because
                        // '_' separates the name's fields, and the result is encoded; a "NULL"
                        // avatar or any failure encodes "NULL" instead. getVibList uses the same
                        // rule, so both sides produce identical names.
                        String s;
                        try {
                            s = new String(listItems.get(index).getvibUidHead());
                            if(!s.equals("NULL"))
                            {
                                s = Utils.encode(s.replaceAll("_", ";"));
                            }else {
                                s = Utils.encode("NULL");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            s= Utils.encode("NULL");
                        }
                        // Fields are uid, description, shark time, share time and avatar joined by
                        // '_'. For example uid "u1", desc "wave", shark time "12", share time
                        // "10-20-30" and no avatar give "u1_wave_12_10-20-30_" + encoded "NULL" +
                        // ".txt". The share time already had ':' turned into '-' in getVibList.
                        String fileName = listItems.get(index).getvibUid()+"_"+listItems.get(index).getvibDesc()+"_"+listItems.get(index).getvibSharkTime()+"_"+listItems.get(index).getvibShareTime()+"_"+s+".txt";
                        // Server values go into the name, so one that resolves outside the share
                        // folder (for example through "..") is refused and reported as a failed
                        // download instead of being written.
                        if(!isInsideFolder(AppConfig.getShareVibFolderPath(), fileName)){
                            listItems.get(index).setisDownload(false);
                            Toast.makeText(getActivity(), getString(R.string.str_xzsb), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Asynchronous download of the pattern URL straight into the share folder
                        // under the name built above.
                        OkHttpUtils.get()       // 异步请求
                                .url(listItems.get(index).getvibUrl())
                                .build()
                                .execute(new FileCallBack(AppConfig.getShareVibFolderPath(), fileName) {
                                    @Override
                                    public void onError(Call call, Exception e, int id) {
                                        listItems.get(index).setisDownload(false);
                                        Toast.makeText(getActivity(), getString(R.string.str_xzsb), Toast.LENGTH_SHORT).show();
                                    }
                                    @Override
                                    public void onResponse(File file, int id) { //下载成功的调用
                                        // On success the row records the absolute path and starts
                                        // playing at once, then becomes the playing row, so its
                                        // button switches to the stop label.
                                        listItems.get(index).setisDownload(true);
                                        Toast.makeText(getActivity(), getString(R.string.str_xzcg), Toast.LENGTH_SHORT).show();
                                        //更改内存数据源，记录此震动已下载好了
                                        listItems.get(index).setvibPath(file.getAbsolutePath());
                                        play(file.getAbsolutePath());
                                        vindex=index;
                                        listViewAdapter.notifyDataSetChanged();
                                        //同步标记另一列表中相同震动为已下载
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    if(BaseApplication.getInstance().vibInfos2.size()>0){
                                                        String s1=listItems.get(index).getvibUid()+listItems.get(index).getvibDesc()+listItems.get(index).getvibSharkTime();
                                                        for(int i=0;i<BaseApplication.getInstance().vibInfos2.size();i++){
                                                            VibInfo mvibInfo=BaseApplication.getInstance().vibInfos2.get(i);
                                                            String s2=mvibInfo.getvibUid()+mvibInfo.getvibDesc()+mvibInfo.getvibSharkTime();
                                                            if(s2.equals(s1)){
                                                               mvibInfo.setisDownload(true);
                                                               BaseApplication.getInstance().vibInfos2.set(i,mvibInfo);
                                                               break;
                                                            }
                                                        }
                                                    }
                                                } catch (Exception e) {

                                                }
                                            }
                                        }).start();
                                    }
                                });
                    }
                }
            });
            return convertView;
        }

        public final class ListItemView{                //自定义控件集合
            public TextView vib_down_name;
            public TextView vib_down_who;
            public TextView vib_down_time;
            public TextView vib_down_like;
            public Button down;
            public ImageView head;
        }
    }

    /**
     * Fetches the next page on a worker thread. The offset b is the current vibInfos size, so with
     * 12 rows loaded and len 12 the request asks for rows starting at 12. All network calls here
     * are synchronous, which is why they must stay off the UI thread.
     */
    private void getVibList() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String url = "https://toy.example/mobile_app/" + "get_share_list.php" + "?uid=" + Utils.encode(UploadFileService.me.getuserUid())+"&sort=new&b="+Utils.encode(String.valueOf(vibInfos.size()))+"&len="+Utils.encode(String.valueOf(len));
                    try {
                        Response response = OkHttpUtils.get().url(url).build().execute();
                        String ret= response.body().string();
                        if(ret.length()>0){
                            JSONObject json=new JSONObject(ret);
                            if(json.getString("ret").equals("1")){
                                // A page shorter than len, including an empty one, means the
                                // server has no more, so later pulls stop requesting.
                                if(json.getInt("num")<len){
                                    isEND=true;
                                }
                                if(json.getInt("num")>0&&json.getString("share")!=null){
                                    JSONArray vibs=json.getJSONArray("share");
                                    int count=vibs.length();
                                    List<VibInfo> got=new ArrayList<VibInfo>();
                                    for(int i=0;i<count;i++){
                                        VibInfo vibInfo=new VibInfo();
                                        JSONObject obj=vibs.getJSONObject(i);
                                        // Share time has ':' replaced by '-' before it is stored,
                                        // so it can appear in the file name built below.
                                        String sharetime=obj.getString("share_time").replaceAll(":","-");
                                        vibInfo.setvibUid(obj.getString("uid"));
                                        vibInfo.setvibDesc(obj.getString("share_desc"));
                                        vibInfo.setvibLike(obj.getString("like_num"));
                                        vibInfo.setvibShareTime(sharetime);
                                        vibInfo.setvibSharkTime(obj.getString("shark_time"));
                                        vibInfo.setvibUrl(obj.getString("url"));
                                        // One extra synchronous request per item fetches the
                                        // sharer's avatar; unparsable JSON or a non-"1" ret keeps
                                        // the "NULL" marker.
                                        String s1 = OkHttpUtils.get().url("https://toy.example/mobile_app/" + "get_photo.php"+ "?uid="+vibInfo.getvibUid()).build().execute().body().string();
                                        String photoStr="NULL";
                                        try {
                                            JSONObject json1= new JSONObject(s1);
                                            if(json1.getString("ret").equals("1")){
                                                photoStr =json1.getString("photo");
                                            }else{ photoStr="NULL";}
                                        } catch (JSONException e) {
                                        }
                                        vibInfo.setvibUidHead(photoStr);
                                        // Same avatar encoding as the download button, including
                                        // empty strings treated as "NULL", so the name checked
                                        // here matches the one a download would write.
                                        if(photoStr.equals("NULL")||photoStr.length()<=0)photoStr=Utils.encode("NULL");
                                        else
                                            photoStr= Utils.encode(photoStr.replaceAll("_",";"));
                                        //判断文件是否存在
                                        String filename=vibInfo.getvibUid()+"_"+vibInfo.getvibDesc()+"_"+vibInfo.getvibSharkTime()+"_"+vibInfo.getvibShareTime()+"_"+photoStr+".txt";
                                        // A row counts as downloaded only if its name stays inside
                                        // the share folder and the file exists; its path is then
                                        // stored so the play button can use it without
                                        // downloading.
                                        if(isInsideFolder(AppConfig.getShareVibFolderPath(), filename)&&FileUtil.isFileExist(AppConfig.getShareVibFilePath(filename))){
                                            vibInfo.setisDownload(true);
                                            vibInfo.setvibPath(AppConfig.getShareVibFilePath(filename));
                                        }else{
                                            vibInfo.setisDownload(false);
                                        }
                                        // Inserting at index 0 reverses the page: items A, B, C
                                        // arrive as C, B, A. Handler case 1 then prepends the
                                        // whole batch ahead of the rows already shown.
                                        got.add(0,vibInfo);
                                    }
                                    // Only this path posts message 1 with the parsed list; every
                                    // failure, empty reply, non-"1" ret or exception posts message
                                    // 0, which just stops the spinner.
                                    Message msg = new Message();
                                    msg.what = 1;
                                    msg.obj = got;
                                    handler.sendMessage(msg);
                                }else {
                                    Message msg = new Message();
                                    msg.what = 0;
                                    handler.sendMessage(msg);
                                }
                            }else{
                                Message msg = new Message();
                                msg.what = 0;
                                handler.sendMessage(msg);
                            }
                        }else{
                            Message msg = new Message();
                            msg.what = 0;
                            handler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Message msg = new Message();
                        msg.what = 0;
                        handler.sendMessage(msg);
                    }
                }
            }).start();
    }
    /**
     * Playback state shared between the Timer thread and the handler: vList holds the samples,
     * mindex the next sample to post, vindex the playing row position or -1.
     */
    TimerTask task;
    Timer timer;
    List<Integer> vList=new ArrayList<>();
    int mindex;
    int vindex;
    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that builds
     * the fragment; the worker thread and the Timer only post messages to it and never touch views
     * directly.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (srl.isRefreshing()) {
                        srl.setRefreshing(false);
                    }
                    break;
                case 1:
                    // Prepends the page, so the newest batch is shown first.
                    vibInfos.addAll(0,(List<VibInfo>)msg.obj);
                    try {
                        // The adapter is null after onPause or when the first load found no rows,
                        // so one is created and attached; otherwise existing rows are just
                        // refreshed.
                        if(listViewAdapter==null){
                            listViewAdapter=new VibrateLsitAdapter(getActivity(), vibInfos);
                            lv.setAdapter(listViewAdapter);
                        }else{
                            listViewAdapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (srl.isRefreshing()) {
                        srl.setRefreshing(false);
                    }
                    break;
                case 2:
                    dynamicLine.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    // Reads WIDTH, HEIGHT and TOP from the "DLine_inti" preferences, each 0 when
                    // missing, and passes height minus top to inti along with the width.
                    int width=getActivity().getSharedPreferences("DLine_inti",Context.MODE_PRIVATE).getInt("WIDTH",0);
                    int height=getActivity().getSharedPreferences("DLine_inti",Context.MODE_PRIVATE).getInt("HEIGHT",0);
                    int top=getActivity().getSharedPreferences("DLine_inti",Context.MODE_PRIVATE).getInt("TOP",0);
                    dynamicLine.inti(0,height-top,width);
                    break;
                case 4:
                    // Each sample is plotted on the line; when Bluetooth is connected it is also
                    // converted by RateUtils and broadcast as the "STR" extra.
                    dynamicLine.setLinePoint(msg.arg1);
                    if(BluetoothService.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                        try{
                            String ss = RateUtils.getRateForLine(msg.arg1);
                            Intent intent = new Intent("com.obvotix.ble.dolp.ACTION_SEND");
                            intent.putExtra("STR", ss);
                            getActivity().sendBroadcast(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    break;
                case 5:
                    // Stops playback: cancels the timer, resets vindex, clears and hides the line
                    // and refreshes the rows so the buttons go back to idle labels; a connected
                    // device is also sent "Vibrate:0;".
                    try {
                        if(task!=null)task.cancel();
                        if(timer!=null)timer.cancel();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    vindex=-1;
                    dynamicLine.clear();
                    dynamicLine.setVisibility(View.GONE);
                    try {
                        listViewAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if(BluetoothService.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                        try{
                            String ss = "Vibrate:0;";
                            Intent intent = new Intent("com.obvotix.ble.dolp.ACTION_SEND");
                            intent.putExtra("STR", ss);
                            getActivity().sendBroadcast(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
    };
    /**
     * Cancels any running timer first, so only one playback runs at a time, and starts again from
     * sample 0.
     */
    private void play(String filePath) {
        try {
            if(task!=null)task.cancel();
            if(timer!=null)timer.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mindex=0;
        vList.clear();
        vList=getvListFromFile(filePath);
        // An empty or unreadable file starts nothing: no line is shown and no timer is scheduled.
        if(vList.size()>0){
            Message msg1 = new Message();
            msg1.what = 2;
            handler.sendMessage(msg1);//显示动态显示线条
            try {
                // Blocks the calling thread for 200 ms between posting the show and init messages.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Message msg2 = new Message();
            msg2.what = 3;
            handler.sendMessage(msg2);//初始化
            timer=new Timer();
            task=new TimerTask(){
                @Override
                public void run() {
                    if(mindex<vList.size()){
                        int zd=vList.get(mindex);
                        mindex++;
                        Message msg4 = new Message();
                        msg4.what = 4;
                        msg4.arg1 = zd;
                        handler.sendMessage(msg4);
                    }else {
                        Message msg5 = new Message();
                        msg5.what = 5;
                        handler.sendMessage(msg5);
                    }
                }
            };
            // First tick at once, then every 100 ms; each tick posts one sample. With 30 samples
            // they go out from 0 to 2900 ms, and the tick at 3000 ms finds mindex at the end and
            // posts message 5.
            timer.schedule(task,0,100);
        }
    }
    /**
     * Both paths are made canonical, so ".." and symbolic links are resolved before comparing. The
     * separator is appended so a sibling such as "/a/bc" does not count as inside "/a/b". Any
     * IOException answers false.
     */
    private static boolean isInsideFolder(String folder, String name) {
        try {
            File base = new File(folder).getCanonicalFile();
            File target = new File(folder, name).getCanonicalFile();
            String basePath = base.getPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return target.getPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }
    /**
     * Expects one integer per line. A missing file gives an empty list, and a non-numeric line
     * stops reading with the numbers parsed so far kept, because the exception is caught outside
     * the loop.
     */
    private List<Integer> getvListFromFile(String filePath) {
        List<Integer> vvList=new ArrayList<>();
        File f=new File(filePath);
        if(!f.exists()){
            return vvList;
        }
        try {
            InputStream instream=new FileInputStream(f);
            BufferedReader buffreader = new BufferedReader(new InputStreamReader(instream));
            String line = "";
            while ((line = buffreader.readLine()) != null) {
                vvList.add(Integer.parseInt(line));
            }
            buffreader.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vvList;
    }
    /**
     * These lifecycle callbacks only log and call super; the real work is in onCreateView,
     * onResume and onPause.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("test", "---------onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d("test", "---------onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onStart() {
        Log.d("test", "---------onStart");
        super.onStart();
    }



    @Override
    public void onDestroyView() {
        Log.d("test", "---------onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        Log.d("test", "---------onStop");
        super.onStop();
    }
    @Override
    public void onPause() {
        Log.d("test", "---------onPause");
        super.onPause();
        // Leaving the screen stops playback like message 5 does: the timer is cancelled, the line
        // hidden and a connected device told "Vibrate:0;".
        try {
            if(task!=null)task.cancel();
            if(timer!=null)timer.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
        dynamicLine.setVisibility(View.GONE);
        if(BluetoothService.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
            try{
                String ss = "Vibrate:0;";
                Intent intent = new Intent("com.obvotix.ble.dolp.ACTION_SEND");
                intent.putExtra("STR", ss);
                getActivity().sendBroadcast(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Cleared so onResume takes the adapter back from the ListView. The list is stored again
        // so the next view reuses the loaded rows.
        listViewAdapter=null;
        BaseApplication.getInstance().vibInfos1=vibInfos;
    }
    @Override
    public void onDestroy() {
        Log.d("test", "---------onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        Log.d("test", "---------onDetach");
        super.onDetach();
    }

}
