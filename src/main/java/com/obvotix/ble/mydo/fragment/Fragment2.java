/*
 * Shows a paged list of shared entries fetched from a remote service, lets the user download each
 * entry to a local text file, and plays a downloaded file by stepping through its integer values.
 * getVibList runs on a worker thread, builds VibInfo objects (with one extra request per entry for
 * its photo) and posts them to handler, which prepends them to vibInfos, a list object also stored
 * in BaseApplication.vibInfos2, and refreshes the adapter. Playback starts in play, which reads
 * the file and posts messages 2 and 3 to show and size the DynamicLine, then a Timer posts message
 * 4 for each value every 100 ms and message 5 at the end. vindex marks the row being played and
 * drives the button labels, and onPause cancels any playback and clears listViewAdapter so
 * onResume picks it up again from the ListView.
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
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment holding the shared list; its handler is the one point where worker-thread and timer
 * results reach the views.
 */
public class Fragment2 extends Fragment {
    /** ListView控件 */
    private ListView lv;
    /** 自定义adapter */
    private VibrateLsitAdapter listViewAdapter = null;
    /** 刷新控件 */
    private SwipeRefreshLayout srl;

    /**
     * The same list object is handed to the adapter and to BaseApplication.vibInfos2, so items
     * prepended here show up after notifyDataSetChanged and survive the view being rebuilt.
     */
    private  List<VibInfo> vibInfos=new ArrayList<VibInfo>();


    /**
     * Set once a page comes back with fewer than len items; after that a pull to refresh only
     * shows a toast and fetches nothing.
     */
    private  boolean isEND=false;

    private DynamicLine dynamicLine;

    /**
     * Position of the row being played, or -1 when none; mindex below is the next index into vList
     * that the timer task will send.
     */
    int vindex;
    int mindex;

    /**
     * Page size sent as the len query parameter and also the threshold for isEND: a reply with num
     * 7 when len is 12 marks the list as finished.
     */
    private final int len = 12;


    /**
     * Integer values of the file being played, one per line of that file.
     */
    private List<Integer> vList=new ArrayList<Integer>();

    /**
     * Only one task and timer pair is live at a time; both are cancelled before each new play, on
     * message 5 and in onPause.
     */
    TimerTask task;
    Timer timer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v=inflater.inflate(R.layout.fragment2,container,false);
        srl = (SwipeRefreshLayout) v.findViewById(R.id.srl_one);
        lv = (ListView) v.findViewById(R.id.lv_new);

        // Reuse the application-level list when it already has items, otherwise publish this
        // fragment's empty list so both names point to the same object from here on.
        if(BaseApplication.getInstance().vibInfos2.size()>0){
            vibInfos=BaseApplication.getInstance().vibInfos2;
        }
        BaseApplication.getInstance().vibInfos2=vibInfos;

        // With no data yet the adapter is left null and handler case 1 creates it once the first
        // page arrives.
        if(vibInfos.size()>0 ) {
            listViewAdapter = new VibrateLsitAdapter(getActivity(), vibInfos);
            lv.setAdapter(listViewAdapter);
        }
        // 为刷新控件指定刷新颜色
        srl.setColorSchemeResources(R.color.bt_bg_color);

        // 设置刷新控件的大小
        srl.setSize(SwipeRefreshLayout.LARGE);


        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // 激活刷新控件
                srl.setRefreshing(true);

                // isEND is written on the worker thread in getVibList and read here on the main
                // thread.
                if(isEND){
                    Toast.makeText(getActivity(),getString(R.string.str_jzwb),Toast.LENGTH_LONG).show();
                    srl.setRefreshing(false);
                }else {
                    getVibList();
                }
            }
        });

        dynamicLine= (DynamicLine) v.findViewById(R.id.cv_down_list_two_DynamicLine);
        dynamicLine.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });
        // Both indexes start at -1, meaning no row is playing and no value has been sent.
        vindex=-1;
        mindex=-1;

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d("test","---------onViewCreated");
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause sets listViewAdapter to null, so it is read back from the ListView here; if the
        // ListView never got an adapter it stays null and handler case 1 creates one.
        listViewAdapter = (VibrateLsitAdapter) lv.getAdapter();

        // An empty list triggers the first fetch automatically, with the spinner shown as if the
        // user had pulled.
        if( vibInfos.size()<=0) {
            // 激活刷新控件
            srl.setRefreshing(true);

            getVibList();
        }

    }

    /**
     * 获取分享列表
     */
    private void getVibList(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The b parameter is the number of items already held, used as the offset: after
                // one full page of 12, the next request asks for b=12, len=12.
                String getVibListUrl = "https://share.example/mobile_app/get_share_list.php" + "?uid=" + Utils.encode(UploadFileService.me.getuserUid())+ "&sort=hot"+ "&b=" + Utils.encode(String.valueOf(vibInfos.size()))+ "&len=" + Utils.encode(String.valueOf(len));
                try {
                    // Blocking call, which is why the whole fetch runs on this separate thread.
                    String str = OkHttpUtils.get().url(getVibListUrl).build().execute().body().string();
                    if(str.length()>0){
                        JSONObject jsonObject = new JSONObject(str);

                        // Only a ret of "1" counts as success; any other value takes the what 0
                        // path, which just stops the spinner.
                        if(jsonObject.getString("ret").equals("1")){

                            if(jsonObject.getInt("num")<len){
                                isEND=true;
                            }

                            // A successful reply with num 0 is treated like a failure here, but
                            // isEND has already been set above since 0 is below len.
                            if(jsonObject.getInt("num")>0 && jsonObject.getString("share")!=null) {

                                JSONArray sj = jsonObject.getJSONArray("share");
                                List<VibInfo> got = new ArrayList<VibInfo>();

                                for (int i = 0; i < sj.length(); i++) {
                                    VibInfo v = new VibInfo();

                                    JSONObject object = sj.getJSONObject(i);

                                    // Colons in the share time become dashes before the value is
                                    // stored and later placed into the file name built below.
                                    String time = object.getString("share_time").replaceAll(":","-");
                                    v.setvibUid(object.getString("uid"));
                                    v.setvibDesc(object.getString("share_desc"));
                                    v.setvibLike(object.getString("like_num"));
                                    v.setvibShareTime(time);
                                    v.setvibSharkTime(object.getString("shark_time"));
                                    v.setvibUrl(object.getString("url"));

                                    String photo="NULL";

                                    // One extra blocking request per entry, made one after
                                    // another; if its reply cannot be parsed, photo keeps the
                                    // "NULL" marker.
                                    String str1 = OkHttpUtils.get().url("https://share.example/mobile_app/get_photo.php"+ "?uid=" +v.getvibUid()).build().execute().body().string();

                                    try {
                                        JSONObject jsonObject1=new JSONObject(str1);

                                        if(jsonObject1.getString("ret").equals("1")){
                                            photo=jsonObject1.getString("photo");
                                        }else {
                                            photo="NULL";
                                        }
                                    }catch (JSONException e){

                                    }

                                    // The raw photo value is kept on the entry for Glide, while
                                    // the encoded form built next is used only inside the file
                                    // name.
                                    v.setvibUidHead(photo);

                                    // Underscores in the photo are turned into semicolons because
                                    // the file name fields are joined with underscores; the
                                    // download click repeats this exact step so both sides produce
                                    // the same name.
                                    if(!photo.equals("NULL")&&photo.length()>0){
                                        photo=Utils.encode(photo.replaceAll("_",";"));
                                    }else {
                                        photo=Utils.encode("NULL");
                                    }

                                    // This name must match the one built in the adapter's download
                                    // click, otherwise a file saved earlier would not be
                                    // recognised as already downloaded.
                                    String path=v.getvibUid()+"_"+v.getvibDesc()+"_"+v.getvibSharkTime()+"_"+v.getvibShareTime()+"_"+photo+".txt";
                                    // 本地已有文件则标记为已下载
                                    if(isInShareFolder(path) && (FileUtil.isFileExist(AppConfig.getShareVibFilePath(path)))){
                                        v.setisDownload(true);
                                        v.setvibPath(AppConfig.getShareVibFilePath(path));
                                    }else {
                                        v.setisDownload(false);
                                    }
                                    // Inserting at index 0 reverses the page: a JSON array [C, D]
                                    // becomes [D, C], and handler case 1 then puts that block
                                    // above existing items, giving [D, C, A, B] for an existing
                                    // [A, B].
                                    got.add(0,v);
                                }

                                // The list and views are changed only in the handler, so the
                                // parsed page is passed over as msg.obj instead of being added
                                // here.
                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = got;
                                handler.sendMessage(msg);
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

                    }else {
                        Message msg = new Message();
                        msg.what = 0;
                        handler.sendMessage(msg);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Any network or JSON failure ends in the same what 0 message, so the spinner
                    // always stops.
                    Message msg = new Message();
                    msg.what = 0;
                    handler.sendMessage(msg);
                }

            }
        }).start();

    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        public void handleMessage(Message msg){
            /** 消息更新UI */
            switch (msg.what) {
                case 0:

                    if (srl.isRefreshing())
                        srl.setRefreshing(false);

                    break;
                case 1:
                    // Prepends the whole page, so the newest fetch always sits at the top of the
                    // list.
                    vibInfos.addAll(0, (List<VibInfo>) msg.obj);

                    try {
                        // 第一次运行
                        if (listViewAdapter == null) {
                            // 创建自定义adapter

                            listViewAdapter = new VibrateLsitAdapter(Fragment2.this.getActivity(), vibInfos);

                            lv.setAdapter(listViewAdapter);
                        } else {
                            // The adapter shares vibInfos, so a refresh is enough once it exists.
                            listViewAdapter.notifyDataSetChanged();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    // 若状态为正在刷新则更新为false，表示更新结束
                    if (srl.isRefreshing())
                        srl.setRefreshing(false);

                    break;

                case 2:

                    dynamicLine.setVisibility(View.VISIBLE);

                    break;

                case 3:
                    // Reads the stored WIDTH, HEIGHT and TOP, each defaulting to 0, and passes 0,
                    // HEIGHT minus TOP and WIDTH to inti; for HEIGHT 800 and TOP 200 the second
                    // argument is 600.
                    SharedPreferences sp= Fragment2.this.getActivity().getSharedPreferences("DLine_inti", Context.MODE_PRIVATE);
                    int width=sp.getInt("WIDTH",0);
                    int height=sp.getInt("HEIGHT",0);
                    int top=sp.getInt("TOP",0);

                    dynamicLine.inti(0,height-top,width);

                    break;

                case 4:

                    // Each timer tick draws the value and, only while Bluetooth is connected,
                    // broadcasts the string RateUtils derives from it under the "STR" extra of the
                    // send action.
                    dynamicLine.setLinePoint(msg.arg1);
                    if (BluetoothService.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                        try {
                            String s=RateUtils.getRateForLine(msg.arg1);
                            Intent intent = new Intent("com.obvotix.ble.dolp.ACTION_SEND");
                            intent.putExtra("STR", s);
                            getActivity().sendBroadcast(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;


                case 5:
                    try {
                        // Ends playback: stops the timer, resets vindex so the row's button goes
                        // back to the play label, hides and clears the line view and, if
                        // connected, broadcasts "Vibrate:0;", the same string onPause sends.
                        if (task != null) {
                            task.cancel();
                        }
                        if (timer != null) {
                            timer.cancel();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    vindex = -1;
                    dynamicLine.clear();
                    dynamicLine.setVisibility(View.GONE);
                    try {
                        listViewAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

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
     * Runs on the caller's thread, including the 200 ms sleep below; it expects the path of a
     * downloaded file and replaces any playback already running.
     */
    private void play(String path) {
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
        // mindex is reset before vList is replaced so the new task starts at the first value.
        mindex = 0;
        vList.clear();
        vList = getvListFromFile(path);

        // A missing or unreadable file gives an empty list, and then nothing is shown and no timer
        // is started.
        if (vList.size() > 0) {

            Message msg = new Message();
            msg.what = 2;
            handler.sendMessage(msg);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            Message msg1 = new Message();
            msg1.what = 3;
            handler.sendMessage(msg1);

            timer=new Timer();
            task=new TimerTask() {
                @Override
                public void run() {

                    if(mindex<vList.size()){

                        int v=vList.get(mindex) ;
                        mindex++;
                        Message msg = new Message();
                        msg.what =4;
                        msg.arg1=v;
                        handler.sendMessage(msg);

                    }else{
                        Message msg = new Message();
                        msg.what = 5;
                        handler.sendMessage(msg);
                    }

                }
            };
            // No initial delay and a 100 ms period: a file of 50 values plays for about 5 seconds,
            // and the tick after the last value posts message 5.
            timer.schedule(task,0,100);
        }
    }

    /**
     * Resolves the share folder and the folder plus fileName to canonical paths and returns true
     * only when the result lies strictly below the folder; a name such as "a/../../x.txt" resolves
     * outside it and gives false, as does any IOException.
     */
    private static boolean isInShareFolder(String fileName) {
        try {
            File base = new File(AppConfig.getShareVibFolderPath()).getCanonicalFile();
            File target = new File(base, fileName).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Parses one integer per line; a missing file returns an empty list, and a line that is not a
     * number throws into the generic catch, so the values parsed before it are returned.
     */
    private List<Integer> getvListFromFile(String path){

        List<Integer> list = new ArrayList<Integer>();
        File f=new File(path);
        if(!f.exists()){
            return  list;
        }
        try {
            FileInputStream instream = new FileInputStream(f);
            InputStreamReader inputreader = new InputStreamReader(instream);
            BufferedReader buffreader = new BufferedReader(inputreader);
            String line="";
            //分行读取
            while (( line = buffreader.readLine()) != null) {

                //每一行的点压值放进链表
                list.add(Integer.parseInt(line));

            }
            buffreader.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return  list;

    }

    /**
     * 自定义适配器
     */
    public class VibrateLsitAdapter extends BaseAdapter {
        private List<VibInfo> listItems;// 数据集合
        private LayoutInflater listContainer;
        private Context context;

        /**
         * The adapter keeps the caller's list reference, so changes to vibInfos reach it without a
         * new adapter.
         */
        public VibrateLsitAdapter(Context context, List<VibInfo> listItems) {
            this.context = context;
            listContainer = LayoutInflater.from(context); // 创建视图容器并设置上下文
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
        public View getView(final int position, View convertView, ViewGroup parent) {

            ListItemView listItemView = null;

            // Recycled row views keep their holder in the tag, so findViewById runs only when a
            // row is first inflated.
            if (convertView == null) {
                listItemView = new ListItemView();// 创建一个ListItemView对象
                // 获取list_item布局文件的视图
                convertView = listContainer.inflate(R.layout.item_vib_down, null);// 获取控件对象

                listItemView.vib_down_name = (TextView) convertView.findViewById(R.id.vib_down_name);
                listItemView.vib_down_who = (TextView) convertView.findViewById(R.id.vib_down_who);
                listItemView.vib_down_time = (TextView) convertView.findViewById(R.id.vib_down_time);
                listItemView.vib_down_like = (TextView) convertView.findViewById(R.id.vib_down_like);
                listItemView.down = (Button) convertView.findViewById(R.id.vib_down_image);
                listItemView.head=(ImageView) convertView.findViewById(R.id.vib_down_who_image);
                convertView.setTag(listItemView);// 设置控件集到convertView
            } else {
                listItemView = (ListItemView) convertView.getTag();
            }

            // Button state is reset on every bind because a recycled row still carries the label
            // and state of the row it showed before.
            listItemView.down.setEnabled(true);
            listItemView.down.setText(getString(R.string.str_xz));
            listItemView.down.setBackgroundResource(R.drawable.button_black);
            listItemView.down.setTextColor(Fragment2.this.getResources().getColor(R.color.bt_bg_color));


            // 设置文字和图片
            listItemView.vib_down_name.setText(listItems.get(position).getvibDesc());
            listItemView.vib_down_who.setText(listItems.get(position).getvibUid());
            // The stored time uses dashes; they are turned back into colons only for display.
            listItemView.vib_down_time.setText(listItems.get(position).getvibSharkTime().replaceAll("-",":"));
            listItemView.vib_down_like.setText(listItems.get(position).getvibLike());


            // The "NULL" marker set in getVibList means no photo, and the default head image is
            // shown instead.
            if(!listItems.get(position).getvibUidHead().equals("NULL")){
                Glide.with(context)
                        .load(listItems.get(position).getvibUidHead())
                        .centerCrop()
                        .placeholder(R.drawable.username)
                        .error(R.drawable.username)
                        .into(listItemView.head);
            }else {
                listItemView.head.setImageResource(R.drawable.username);
            }

            // Final copy of the holder so the click listener can read the head image when the
            // dialog is built.
            final ListItemView itemView = listItemView;
            listItemView.head.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // 自己分享的条目不能添加好友
                    if(listItems.get(position).getvibUid().equals(UploadFileService.me.getuserUid())){

                    }else{
                        final EditText et =new EditText(getActivity());
                        et.setHint(getString(R.string.str_qsrqqxx));
                        final Drawable icon=itemView.head.getDrawable();
                        new AlertDialog.Builder(getActivity()).setIcon(icon)
                                .setTitle(listItems.get(position).getvibUid())
                                .setMessage(getString(R.string.str_qqtjdfhy))
                                .setView(et)
                                .setPositiveButton(getString(R.string.str_tj), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                        // The friend request is sent as an add_friend iMessage
                                        // inside a broadcast carrying the trimmed text typed in
                                        // the dialog.
                                        iMessage iMsg=new iMessage();

                                        iMsg.setCmd("add_friend");

                                        iMsg.setUid(UploadFileService.me.getuserUid());

                                        iMsg.setTo_Uid(listItems.get(position).getvibUid());

                                        iMsg.setMessage(et.getText().toString().trim());

                                        Intent intent = new Intent("com.obvotix.ble.dolp.ACTION_NEW_MSG");
                                        Bundle b = new Bundle();
                                        b.putParcelable("MSG", iMsg);
                                        intent.putExtras(b);

                                        getActivity().sendBroadcast(intent);
                                        Toast.makeText(getActivity(), getActivity().getString(R.string.add_friend_toast), Toast.LENGTH_SHORT).show();

                                    }
                                } ).setNegativeButton(getString(R.string.str_qx), null).show();
                    }

                }
            } );

            // Downloaded rows show the str_zt label when they are the playing row and str_bf
            // otherwise; other rows keep the str_xz label set above.
            if (listItems.get(position).getisDownload()) {
                if(vindex == position){
                    listItemView.down.setText(getString(R.string.str_zt));
                }else{
                    listItemView.down.setText(getString(R.string.str_bf));
                }
            }

            // 设置按钮监听器
            listItemView.down.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // A downloaded row toggles: tapping the playing row posts message 5, tapping
                    // any other row makes it the playing row and starts play; a row not yet
                    // downloaded is fetched first.
                    if (listItems.get(position).getisDownload()) {

                        if(vindex == position){
                            Message msg = new Message();
                            msg.what = 5;
                            handler.sendMessage(msg);
                        }else{
                            vindex = position;
                            listViewAdapter.notifyDataSetChanged();
                            play(listItems.get(position).getvibPath());
                        }
                    }else {

                        // Builds the photo part exactly as getVibList does, falling back to the
                        // encoded "NULL" on any error, so the saved file name matches the one
                        // checked when the list loads.
                        String photo;
                        try {
                            if(!listItems.get(position).getvibUidHead().equals("NULL")) {
                                photo=new String(listItems.get(position).getvibUidHead()).replaceAll("_",";");
                                photo=Utils.encode(photo);
                            }else {
                                photo=Utils.encode("NULL");
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                            photo=Utils.encode("NULL");
                        }

                        final String fileName = listItems.get(position).getvibUid()+"_"+listItems.get(position).getvibDesc()+"_"+listItems.get(position).getvibSharkTime()+"_"+listItems.get(position).getvibShareTime()+"_"+photo+".txt";
                        // A name that would resolve outside the share folder is refused before any
                        // request is made, and the row stays marked as not downloaded.
                        if (!isInShareFolder(fileName)) {
                            listItems.get(position).setisDownload(false);
                            Toast.makeText(getActivity(),getString(R.string.str_xzsb),Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // FileCallBack saves the response into the share folder under fileName,
                        // and its callbacks update the row.
                        OkHttpUtils//
                                .get()//
                                .url(listItems.get(position).getvibUrl())//
                                .build()//
                                .execute(new FileCallBack(AppConfig.getShareVibFolderPath(),fileName)//
                                {


                                    @Override
                                    public void onError(Call call, Exception e, int id) {
                                        listItems.get(position).setisDownload(false);
                                        Toast.makeText(getActivity(),getString(R.string.str_xzsb),Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onResponse(File response, int id) {

                                        // On success the row is marked downloaded, its path stored
                                        // and playback started, and vindex is set afterwards so
                                        // the refresh shows this row as playing.
                                        listItems.get(position).setisDownload(true);
                                        Toast.makeText(getActivity(),getString(R.string.str_xzcg),Toast.LENGTH_SHORT).show();
                                        listItems.get(position).setvibPath(response.getAbsolutePath());

                                        play(response.getAbsolutePath());
                                        vindex=position;

                                        listViewAdapter.notifyDataSetChanged();

                                        // Marks the first entry in BaseApplication.vibInfos1 whose
                                        // uid, description and shark time joined together match
                                        // this row as downloaded; any exception is ignored.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    if(BaseApplication.getInstance().vibInfos1.size()>0) {
                                                        String key = listItems.get(position).getvibUid() + listItems.get(position).getvibDesc() + listItems.get(position).getvibSharkTime();

                                                        for (int i = 0; i < BaseApplication.getInstance().vibInfos1.size(); i++) {
                                                            VibInfo v = BaseApplication.getInstance().vibInfos1.get(i);
                                                            String k = v.getvibUid() + v.getvibDesc() + v.getvibSharkTime();
                                                            if (k.equals(key)) {
                                                                v.setisDownload(true);
                                                                BaseApplication.getInstance().vibInfos1.set(i, v);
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

        /**
         * Holder for one row's views, stored in the row's tag.
         */
        public final class ListItemView { // 自定义控件集合

            public TextView vib_down_name;
            public TextView vib_down_who;
            public TextView vib_down_time;
            public TextView vib_down_like;
            public Button down;
            public ImageView head;

        }

    }
    @Override
    public void onStart() {
        Log.d("test","---------onStart");
        super.onStart();
    }
    @Override
    public void onDestroyView() {
        Log.d("test","---------onDestroyView");
        super.onDestroyView();
    }
    @Override
    public void onStop() {
        Log.d("test","---------onStop");
        super.onStop();
    }

    /**
     * Leaving the screen stops playback the same way message 5 does, without resetting vindex, and
     * stores vibInfos back in the application.
     */
    @Override
    public void onPause() {
        Log.d("test","---------onPause");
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
            try {

                Intent intent = new Intent("com.obvotix.ble.dolp.ACTION_SEND");
                intent.putExtra("STR", "Vibrate:0;");
                getActivity().sendBroadcast(intent);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // Cleared here and read back from the ListView in onResume.
        listViewAdapter=null;
        BaseApplication.getInstance().vibInfos2=vibInfos;
    }

    @Override
    public void onDestroy() {
        Log.d("test","---------onDestroy");

        super.onDestroy();
    }
    @Override
    public void onDetach() {
        Log.d("test","---------onDetach");
        super.onDetach();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d("test","---------onActivityCreated");

        super.onActivityCreated(savedInstanceState);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.d("test","---------onCreate");
        super.onCreate(savedInstanceState);
    }

}
