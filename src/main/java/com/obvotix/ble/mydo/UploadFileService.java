/*
 * Keeps one long-lived TCP connection to the chat server: it sends newline-terminated JSON
 * commands and turns each line it receives into app state, broadcasts, EventBus events and
 * notifications. onCreate restores the account into the static me, registers a receiver and starts
 * HandleThread. That thread connects, puts a login first in the shared data queue and then drains
 * the queue onto the socket. A successful connect starts a ReadSocketThread, which handles replies
 * and queues follow-up requests into the same list. A 30 s heartbeat on mHandler writes a keep
 * line, and if that fails it stops both threads and starts a fresh HandleThread.
 */
package com.obvotix.ble.mydo;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.obvotix.ble.mydo.chat.AskUser;
import com.obvotix.ble.mydo.chat.MyStat;
import com.obvotix.ble.mydo.chat.User;
import com.obvotix.ble.mydo.chat.UserID;
import com.obvotix.ble.mydo.chat.iMessage;
import com.zhy.http.okhttp.OkHttpUtils;

import de.greenrobot.event.EventBus;

import dev.mxw.im.communication.CommunicaionReceiver;
import dev.mxw.im.event.AckAskControl;
import dev.mxw.im.event.AskControl;
import dev.mxw.im.event.RefreshHead;
import dev.mxw.im.event.RefreshUserStat;
import dev.mxw.im.event.StopControl;
import dev.mxw.utils.UserIdNoUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//与聊天服务器保持长连接的后台服务
@SuppressLint("HandlerLeak")
public class UploadFileService extends Service {

    /**
     * Account state shared with the rest of the app. It is rebuilt from preferences in onCreate
     * with online and toy stat set to "0". The reader sets online to "1" or "0" from the login
     * reply, and failures and onDestroy set it back to "0".
     */
    public static volatile MyStat me;
    /**
     * Replaced as a whole on each successful friend-list reply, first cleared and then refilled,
     * so it holds only friends whose stat is "1".
     */
    public static volatile List<User> users=new ArrayList<User>();  //好友列表
    /**
     * Live requests are inserted at index 0, so the newest comes first. Offline requests from
     * GetOfflineData are appended in the order the server lists them.
     */
    public static volatile List<AskUser> askUsers=new ArrayList<AskUser>(); //请求加好友列表

    /**
     * Endpoint HandleThread passes to SocketClient on every connect attempt, including each
     * reconnect started by the heartbeat.
     */
    public static final String HOST = "chat-server.example";
    public static final int PORT = 6780;
    /**
     * Set by SocketClient and cleared by closeSocket or a failed connect. Writers check both the
     * reference and its referent for null before using it, so a null here counts as "not
     * connected".
     */
    private WeakReference<Socket> mSocket;



    /**
     * Name of the preferences file holding UID, PASS, EMAIL, IDNO and NUM. onCreate reads it and
     * every successful friend-list reply writes it back.
     */
    private static final String SET_UID = "UID";
    /**
     * Of these actions, ACTION_TOY_STAT and ACTION_MSG are received (see makeIntentFilter). The
     * others are broadcast by noticeUploadList to tell the UI about login, logout, the friend list
     * and friend requests.
     */
    public static final String ACTION_LOGIN_FAID="com.obvotix.ble.dolp.ACTION_LOGIN_FAID";
    public static final String ACTION_LOGIN_SUCCESS="com.obvotix.ble.dolp.ACTION_LOGIN_SUCCESS";
    public static final String ACTION_LOGOUT_SUCCESS="com.obvotix.ble.dolp.ACTION_LOGOUT_SUCCESS";
    public static final String ACTION_LOGOUT_FAID="com.obvotix.ble.dolp.ACTION_LOGOUT_FAID";
    public static final String ACTION_GET_FRIEND_LIST="com.obvotix.ble.dolp.ACTION_GET_FRIEND_LIST";
    public static final String ACTION_ASK_ADD_FRIEND="com.obvotix.ble.dolp.ACTION_ASK_ADD_FRIEND";
    public static final String ACTION_CONTROL="com.obvotix.ble.dolp.ACTION_CONTROL";
    public static final String ACTION_TOY_STAT="com.obvotix.ble.dolp.ACTION_TOY_STAT";
    public static final String ACTION_MSG="com.obvotix.ble.dolp.ACTION_NEW_MSG";

    /**
     * Every outgoing command ends with this terminator, and the reader splits input with readLine,
     * so one JSON object travels per line in each direction.
     */
    public  static  final  String END="\r\n";
    /**
     * Each value is the "cmd" field of a JSON line. The same constants choose the outgoing fields
     * in preSend and pick the branch for incoming lines in ReadSocketThread.run.
     */
    public static final String CMD_GET_FRIEND_LIST ="get_friend_list";
    public static final String CMD_LOGIN ="login";
    public static final String CMD_LOGOUT="logout";
    public static final String CMD_NOTICE="notice";
    public static final String CMD_CHAT="chat";
    public static final String CMD_ADD_FRIEND="add_friend";
    public static final String CMD_ACK_ADD_FRIEND="ack_add_friend";
    public static final String CMD_CONTROL="control";
    public static final String CMD_ASK_CONTROL="ask_control";
    public static final String CMD_ACK_ASK_CONTROL="ack_ask_control";
    public static final String CMD_STOP_CONTROL="stop_control";
    public static final String CMD_TOY_STAT="toy_stat";
    public static final String CMD_KEEP="keep";

    //心跳间隔时间（毫秒）
    private static final long HEART_BEAT_RATE = 30 * 1000;//任务重复执行的时间间隔


    /**
     * Reset to true only in onDestroy. A reconnect started by the heartbeat therefore skips the
     * offline fetch and the ACTION_LOGIN_SUCCESS broadcast, which happen once per service
     * lifetime.
     */
    public boolean IS_FRIST_LOGIN=true;


    /**
     * Reader for the current socket, replaced on each successful connect. It is nulled when the
     * heartbeat, onDestroy or its own failure path stops it.
     */
    private ReadSocketThread readThread;
    /**
     * Writer thread, which also does the connecting. The reader nulls it on a login failure or
     * read error, and the heartbeat replaces it on reconnect.
     */
    private HandleThread thread;
    /**
     * Outgoing queue and the lock for its adds, removes, wait and notify. Index 0 is sent next,
     * and an entry is removed only after its write succeeds, so a failed write retries the same
     * entry once the connection returns.
     */
    private List<iMessage> data = new ArrayList<iMessage>();


    /**
     * Created when the service is constructed, so it posts to that thread's looper. onDestroy sets
     * the field to null after removing the heartbeat.
     */
    private Handler mHandler=new Handler();
    /**
     * Each pass writes one keep line on a new thread. On failure it tears the connection down and
     * starts a new HandleThread, then re-posts itself 30 s later either way.
     */
    private Runnable heartBeatRunnable = new Runnable() {
        @Override
        public void run() {
            // The field is read once, so the whole pass, including the final re-post, uses one
            // handler object even if onDestroy clears the field meanwhile.
            final Handler handler=mHandler;//onDestroy后为null
            if(handler==null) return;
            new Thread(new Runnable() {//因为不允许4.0以上在主线程中访问网络。所以另起线程
                @Override
                public void run() {
                    // Builds {"cmd":"keep","uid":...}. It is written straight to the socket and
                    // does not go through the data queue, so it does not wait behind queued
                    // messages.
                    JSONObject json = new JSONObject();
                    try {

                        json.put("cmd",CMD_KEEP);
                        json.put("uid",me.getuserUid());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String message=json.toString()+END;
                    // Starts false, so a missing or cleared socket is treated the same as a failed
                    // write.
                    boolean flag =false;
                    if (mSocket != null && mSocket.get() != null)
                        flag = true;
                    if(flag){
                        try {
                            Socket mys=mSocket.get();
                            if(!mys.isClosed()&&!mys.isOutputShutdown()){

                                // PrintWriter swallows IOException, so checkError, which also
                                // flushes, is the only way the failed write shows up here.
                                PrintWriter printWriter = new PrintWriter(new BufferedWriter(
                                            new OutputStreamWriter(mys.getOutputStream())), true);
                                printWriter.println(message);
                                flag=!printWriter.checkError();
                            }else{
                                flag=false;
                            }
                        }  catch (Exception e) {
                            flag=false;

                            e.printStackTrace();
                        }
                    }
                    // Stops the writer (flag plus notify) and the reader (closes its socket),
                    // marks the account offline and closes mSocket. After a 200 ms pause a new
                    // HandleThread reconnects and puts a fresh login ahead of whatever is still
                    // queued.
                    if(flag!=true){
                        // 心跳判断断线，开启线程，现在线程上跑就行了
                        handler.removeCallbacks(heartBeatRunnable);
                        if(thread!=null){
                            thread.requestExit();
                            thread= null;
                        }
                            if(readThread!=null){
                                readThread.requestExit();
                                readThread = null;
                            }
                        me.setuserOnline("0");
                        closeSocket();
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        thread = new HandleThread();
                        thread.start();
                    }
                    // This runs whether the keepalive succeeded or not, so the heartbeat keeps
                    // scheduling itself. SocketClient locks the same monitor for its own
                    // remove-and-post.
                    synchronized (heartBeatRunnable) {//重连成功时新连接也开始心跳，只留一个
                        handler.removeCallbacks(heartBeatRunnable);
                        handler.postDelayed(heartBeatRunnable, HEART_BEAT_RATE);
                    }
                }
            }).start();


        }
    };

    /**
     * ACTION_TOY_STAT stores the MY_TOY extra in me, and UpdateToyStat sends that value after the
     * next successful login. ACTION_MSG appends the parcelable MSG to the queue and wakes the
     * writer.
     */
    private final BroadcastReceiver UploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (ACTION_TOY_STAT.equals(action)) {
                String sta=intent.getStringExtra("MY_TOY");
                me.setuserToyStat(sta);
            }
            else if(ACTION_MSG.equals(action)){
                try {
                    Bundle bundle=intent.getExtras();
                    // Parcelables of the app's own classes need the app class loader to unparcel.
                    // Without it, getParcelable could fail to find the iMessage class.
                    bundle.setClassLoader(this.getClass().getClassLoader());
                    iMessage msg=   bundle.getParcelable("MSG");
                    // The notify wakes HandleThread if it is blocked in data.wait(). If the extras
                    // are missing or broken, the exception is printed and nothing is queued.
                    synchronized (data) { //还是接在后面吧
                        data.add(msg);
                        data.notify();
                    }

                }
                catch (Exception e){
                    e.printStackTrace();
                }

            }
        }
    };


    @Override
    public void onCreate() {
        super.onCreate();

       // Restores the saved account: strings default to null and IDNO and NUM default to 1. NUM is
       // the last number handed out to a friend, so with the default the first new friend gets 2.
       SharedPreferences mSync = getSharedPreferences(SET_UID,MODE_PRIVATE);
       String uid=mSync.getString("UID", null);
       String pass=mSync.getString("PASS", null);
       String email=mSync.getString("EMAIL", null);
       int idno=mSync.getInt("IDNO", 1);
       int num=mSync.getInt("NUM", 1);
       me = new MyStat(uid,pass,email,"0","0",null,idno,num);

        IntentFilter intentFilter = makeIntentFilter();
        // The permission argument makes the system deliver only broadcasts from senders that hold
        // that permission.
        registerReceiver(UploadReceiver, intentFilter, Manifest.permission.C2D_MESSAGE, null);


        // The queue is emptied before the writer starts, so the login that HandleThread puts first
        // is the only entry when the first connection opens.
        data.clear();
        thread = new HandleThread();
        thread.start();

        try {
            Intent notificationIntent = new Intent();
            // An empty Intent serves as the tap action for the ongoing notification, with request
            // code 99999988.
            PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 99999988,
                    notificationIntent, 0);
            Notification notification;
            //拼装通知对象
            Notification.Builder builder = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(getString(R.string.str_tztitle))
                    .setContentIntent(contentIntent);
            // The silent low-importance channel and startForeground(102) run only on Android O and
            // later. On older releases the builder is configured but never built or posted, and
            // the service is not made foreground here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_LOW;
                String channelId="com.obvotix.ble.mydo_ids";
                NotificationChannel mChannel = new NotificationChannel(channelId,"Dolp", importance);
                mChannel.enableVibration(false);
                mChannel.setSound(null,null);
                NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.createNotificationChannel(mChannel);
                builder.setChannelId(channelId);// Channel ID
                //将Service置于前台
                notification = builder.build();
                startForeground(102, notification);
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: it refuses binding, and clients reach it through broadcasts and the
        // static fields.
        return null;
    }




    /**
     * Lists the two actions UploadReceiver handles. Other broadcasts sent by this class do not
     * come back to it.
     */
    private IntentFilter makeIntentFilter()
    {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_TOY_STAT);
        intentFilter.addAction(ACTION_MSG);
        return intentFilter;
    }


    @Override
    public void onDestroy() {
        // Teardown order: unregister the receiver, mark offline, reset the first-login flag, then
        // stop the writer and reader, close the socket, remove the heartbeat and drop the ongoing
        // notification.
        super.onDestroy();

        unregisterReceiver(UploadReceiver);

        // Clearing online and toy stat lets UI that reads the static me see a disconnected state
        // after the service stops.
        me.setuserOnline("0");
        me.setuserToyStat("0");
        IS_FRIST_LOGIN=true;
        if(thread!=null){
            thread.requestExit();
            thread= null;
        }
        if(readThread!=null){
            readThread.requestExit();
            readThread = null;
            }

            try{
                closeSocket();
                // The pending heartbeat is removed before the handler field is nulled. A heartbeat
                // pass already running keeps its own copy of the handler.
                mHandler.removeCallbacks(heartBeatRunnable);
                mHandler=null;
            }catch (Exception e){
                e.printStackTrace();
            }
            try{
                stopForeground(true);
            }catch (Exception e){
                e.printStackTrace();
            }

    }


    /**
     * Broadcasts a bare action to the UI. The overload below adds one string extra and is used to
     * pass device commands on as ACTION_SEND with key STR.
     */
    private void noticeUploadList(String act)
    {
        final Intent UploadIntent = new Intent(act);
        sendBroadcast(UploadIntent);
    }
    private void noticeUploadList(String act,String key,String msg){
        final Intent UploadIntent = new Intent(act);
        UploadIntent.putExtra(key, msg);
        sendBroadcast(UploadIntent);
    }
    /**
     * Posts a user-visible alert that auto-cancels. Every call uses id 111, so each new alert
     * replaces the one before it. On O and later the default-importance channel is created each
     * time, which has no effect once it exists. Any exception is printed and the alert is skipped.
     */
    private void sendNo(String title,String text){
        try{
            NotificationManager mNotificationManager  = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder mynotiBuilder = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(title)
                    .setAutoCancel(true)
                    .setContentText(text);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel mChannel = new NotificationChannel("com.obvotix.ble.mydo_no", "dolp-nf", NotificationManager.IMPORTANCE_DEFAULT);
                mNotificationManager.createNotificationChannel(mChannel);
                mynotiBuilder.setChannelId("com.obvotix.ble.mydo_no");// Channel ID
                Notification notification = mynotiBuilder.build();
                mNotificationManager.notify(111, notification);
            }
            else{
                Notification notification = mynotiBuilder.build();
                mNotificationManager.notify(111, notification);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Blocking connect, called from HandleThread because it uses the network. On success it stores
     * a weak reference, starts a reader bound to this socket and reschedules the heartbeat 30 s
     * ahead, then returns true. On any exception it clears mSocket and returns false.
     */
    public boolean SocketClient(String host, int port) {
        try {
            Socket socket = new Socket(host, port);
            mSocket = new WeakReference<Socket>(socket);


            readThread = new ReadSocketThread(socket);
            readThread.start();
            // 每隔一段时间检查心跳线程
            synchronized (heartBeatRunnable) {
                mHandler.removeCallbacks(heartBeatRunnable);
                mHandler.postDelayed(heartBeatRunnable, HEART_BEAT_RATE);
            }
            return true;
        } catch (Exception e) {
            mSocket = null;
            Log.d("test", "---------SocketClientIOException");
        }
        return false;
    }
    /**
     * Closes the socket mSocket points to and clears the field. It is called by the reader, the
     * heartbeat and onDestroy, and exceptions are only logged.
     */
    public void closeSocket() {
        try {
            if (mSocket != null) {
                Socket soc = mSocket.get();
                if (!soc.isClosed()) {
                    soc.close();
                }
                mSocket = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("test", "---------closeSocketIOException");
        }

    }

    /**
     * Reads one line at a time, parses it as JSON and acts on its cmd. Any exception (end of
     * stream, a bad line, a network error) ends the loop after closing the socket and stopping the
     * writer. Reconnecting is left to the next heartbeat, which then finds no socket.
     */
    private class ReadSocketThread extends Thread {
          /**
           * Holds its own socket apart from mSocket, so requestExit closes the socket this reader
           * was started with even after mSocket has moved to a new connection.
           */
          private WeakReference<Socket> mWeakSocket;
        private boolean bRun = true;
        private BufferedReader reader;

        public ReadSocketThread(Socket socket) {
            mWeakSocket = new WeakReference<Socket>(socket);
        }

        public boolean isRun() {
          return bRun;
         }
        /**
         * Clearing bRun alone would not wake a blocked readLine. Closing the socket makes that
         * read throw, and the loop then leaves through the catch block.
         */
        public void requestExit() {
            bRun = false;
            try {
                if (mWeakSocket != null) {
                    Socket soc = mWeakSocket.get();
                    if (!soc.isClosed()) {
                        soc.close();
                    }
                    mWeakSocket = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            // The socket passed in is kept strongly in this local for the whole run.
            Socket soc = mWeakSocket.get();
            if (soc == null) {
                return;
            }
            Log.d("test", "---------SocketreadStart");
            while (bRun) {
                try {
                    // Built once on the first pass and reused, so buffered input is not lost
                    // between lines.
                    if (reader == null) reader = new BufferedReader(
                            new InputStreamReader(soc.getInputStream()));
                    // While the socket is closed or its input is shut, the loop sleeps 1 s and
                    // checks again until requestExit clears bRun.
                    if (soc == null || soc.isClosed() || soc.isInputShutdown()) {
                        try {
                            sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                    String data = reader.readLine();
                    // A null from readLine means the server closed the stream. Throwing sends it
                    // down the same teardown path as any read error.
                    if (data == null) throw new java.io.EOFException();//服务器已断开
                    if (data != null) {
                        // Each line must be a JSON object with a cmd field. If cmd is missing,
                        // getString throws and the reader shuts the connection down.
                        JSONObject jsonObject = new JSONObject(data);
                        String cmd=jsonObject.getString("cmd");


                        // When res is "1", the account goes online and a friend-list request and
                        // then a toy-stat update are queued, in that order, behind whatever is
                        // already waiting. Otherwise the failure is broadcast and the reader,
                        // socket and writer are all stopped.
                        if(cmd.equals(CMD_LOGIN)){

                            if(jsonObject.getString("res").equals("1")){
                               me.setuserOnline("1");
                               GetFriendList();

                                UpdateToyStat();
                            }else{
                                me.setuserOnline("0");
                                noticeUploadList(ACTION_LOGIN_FAID);
                                requestExit();
                                closeSocket();
                                if(thread!=null){
                                    thread.requestExit();
                                    thread=null;
                                }
                            }
                        }
                        else if(cmd.equals(CMD_GET_FRIEND_LIST)){
                            Log.d("test", "---------start jiexi GetFriendList");
                            // Only res "1" is handled. Any other value is logged, and users and
                            // the preferences stay unchanged.
                            if(jsonObject.getString("res").equals("1")){

                                    List<User> newUsers=new ArrayList<User>();
                                    // Friends arrive in an object f keyed by uid. When num is 0
                                    // this block is skipped, and users ends up empty below.
                                    if(jsonObject.getInt("num") > 0&&jsonObject.getString("f")  != null) {
                                        JSONObject fs= jsonObject.getJSONObject("f");
                                        Iterator iterator = fs.keys();
                                        while (iterator.hasNext()) {
                                            String jsonKey = iterator.next().toString();
                                            // Parsing the value through getString accepts either a
                                            // nested object or a string holding JSON.
                                            JSONObject jsonValue = new JSONObject(fs.getString(jsonKey));
                                            String friendStat=jsonValue.getString("stat");
                                              String online=  jsonValue.getString("online");
                                            String toystat=  jsonValue.getString("toy_stat");
                                            // Friends whose stat is not "1" are left out of users
                                            // and never get a number.
                                            if(!friendStat.equals("1")){
                                                continue;
                                            }
                                            // Each friend gets a stable local number, found by the
                                            // MD5 of their uid in UserIdList. A hit reuses the
                                            // stored number. A miss takes me's NUM plus one and
                                            // records it: with NUM 5, the new friend gets 6, NUM
                                            // becomes 6 and is saved below.
                                            String md5=MD5.getMD5(jsonKey);
                                            boolean flag =false;
                                            int size= BaseApplication.getInstance().UserIdList.size();
                                            int newno=0;

                                            if(size>0){
                                                for(int i=0;i<size;i++){
                                                    UserID uid= BaseApplication.getInstance().UserIdList.get(i);
                                                    if(md5.equals(uid.getuserMd5())){
                                                        flag =true;
                                                        newno=Integer.parseInt(uid.getuserIdNo());
                                                        break;
                                                    }
                                                }
                                                if(flag !=true){
                                                    newno=me.getuserNum()+1;
                                                    me. setuserNum(newno);
                                                    UserID userId=new UserID(jsonKey,md5,String.valueOf(newno));
                                                    BaseApplication.getInstance().UserIdList.add(userId);
                                                }
                                            }else{
                                                newno=me.getuserNum()+1;
                                                me. setuserNum(newno);
                                                UserID userId=new UserID(jsonKey,md5,String.valueOf(newno));
                                                BaseApplication.getInstance().UserIdList.add(userId);
                                            }


                                            // One blocking photo request per friend, run on the
                                            // reader thread, so no server line is read until every
                                            // request finishes. The photo is kept only when ret is
                                            // "1", and unparsable JSON leaves it null.
                                            String urls="https://chat-server.example/mobile_app/get_photo.php?uid="+jsonKey;//stat是0或者是1，如果不为1则是被关闭的好友
                                            Response response = OkHttpUtils.get().url(urls).build().execute();
                                            String result = response.body().string();
                                            String myPic=null;
                                            try {
                                                JSONObject jsonObject2 = new JSONObject(result);
                                                if (jsonObject2.getString("ret").equals("1")) {
                                                    myPic = jsonObject2.getString("photo");
                                                }
                                            }
                                            catch (JSONException e){
                                            }
                                            User u=new User(jsonKey,friendStat,toystat,online,null,myPic,newno);
                                            newUsers.add(u);

                                        }

                                        // The number mapping is written to file once, after all
                                        // friends are handled, so numbers given out in this pass
                                        // persist together.
                                        UserIdNoUtils.WriteUserIdNo(BaseApplication.getInstance().PATH, BaseApplication.getInstance().UserPATH, BaseApplication.getInstance().UserIdList);//写入文件
                                    }
                                    // The new list is built in full before users is swapped, so
                                    // readers never see a half-filled list.
                                    users.clear();
                                    users.addAll(newUsers);
                                    EventBus.getDefault().post(new RefreshUserStat());
                                    noticeUploadList(ACTION_GET_FRIEND_LIST);

                                    //写入登陆过的东东、总之登陆了就写入吧
                                    SharedPreferences mSync = getSharedPreferences(SET_UID,MODE_PRIVATE);

                                    // Saves credentials and both counters after every good friend
                                    // list, so NUM keeps rising across restarts and numbers are
                                    // not handed out twice.
                                    SharedPreferences.Editor editor=mSync.edit();
                                    editor.putString("UID",me.getuserUid());
                                    editor.putString("PASS",me.getuserPassword());
                                    editor.putString("EMAIL",me.getuserEmail());
                                    editor.putInt("IDNO",me.getuserIdNo());
                                    editor.putInt("NUM",me.getuserNum());
                                    editor.commit();
                                    Log.d("test", "---------GetFriendList  success");

                                    // On the first friend list of this service's lifetime only:
                                    // fetch offline messages (blocking, on this thread), announce
                                    // login success, clear the flag and refresh the head picture.
                                    if(IS_FRIST_LOGIN==true){
                                        //拉取离线数据
                                        GetOfflineData();
                                        noticeUploadList(ACTION_LOGIN_SUCCESS);
                                        IS_FRIST_LOGIN=false;
                                        EventBus.getDefault().post(new RefreshHead(AppConfig.getHeadFolderPath()+"/head.jpg"));//刷新头像
                                    }else{
                                        Log.d("test", "---------notnotnotnotnotnotnotnot GetOfflineData --------");

                                    }
                            }
                            else{
                                Log.d("test", "---------GetFriendList  fail");
                            }

                        }
                        else if(cmd.equals(CMD_LOGOUT)){
                            // The account is marked offline only when res is "1". A failed logout
                            // leaves online as it was and broadcasts the failure.
                            if(jsonObject.getString("res").equals("1")){
                                me.setuserOnline("0");
                                noticeUploadList(ACTION_LOGOUT_SUCCESS);
                            }else{
                                noticeUploadList(ACTION_LOGOUT_FAID);
                            }
                        }
                        else if(cmd.equals(CMD_NOTICE)){
                            Log.d("test", "---------CMD_NOTICE");
                            // A server notice carries no data used here. It only queues a fresh
                            // friend-list request.
                            GetFriendList();
                        }
                        else if(cmd.equals(CMD_CHAT)){
                            // The sender's number is found by comparing raw uids in UserIdList,
                            // not MD5s. If there is no match, from_ID stays 0, and the message and
                            // its alert are dropped.
                            int from_ID=0;//    uid自然编号
                                int to_ID=me.getuserIdNo();
                                String form_UID=jsonObject.getString("from_uid");
                                String msgs=jsonObject.getString("message");
                                String type=jsonObject.getString("message_type");

                                int size= BaseApplication.getInstance().UserIdList.size();
                                if(size>0){
                                    for(int i=0;i<size;i++){
                                        UserID uid= BaseApplication.getInstance().UserIdList.get(i);
                                        if(form_UID.equals(uid.getuserUid())){
                                            from_ID=Integer.parseInt(uid.getuserIdNo());
                                            break;
                                        }

                                    }

                                }

                                //依然在集合里面，我们只显示存在于好友列表中的消息对话

                                if(from_ID!=0){
                                    // Text is wrapped as {"type":0,"data":message}. pic, sound and
                                    // vibrate pass the raw message as the file argument, and video
                                    // does nothing.
                                    if(type.equals("text")){
                                        JSONObject jobj=new JSONObject();
                                        jobj.put("type",0);
                                        jobj.put("data",msgs);
                                        CommunicaionReceiver.getDefault().onReceiveText(from_ID,to_ID,jobj.toString());
                                    }
                                    if(type.equals("pic")){
                                        CommunicaionReceiver.getDefault().onReceiveFile(from_ID, to_ID, "", msgs, CommunicaionReceiver.TYPE_PIC);
                                    }
                                    if(type.equals("sound")){
                                        CommunicaionReceiver.getDefault().onReceiveFile(from_ID, to_ID, "", msgs, CommunicaionReceiver.TYPE_SOUND);
                                    }
                                    if(type.equals("video")){

                                    }
                                    if(type.equals("vibrate")){
                                        CommunicaionReceiver.getDefault().onReceiveFile(from_ID,to_ID,"", msgs, CommunicaionReceiver.TYPE_VIBRATE);
                                    }


                                }

                                if(from_ID!=0) sendNo(getString(R.string.str_new_msg),form_UID+" "+getString(R.string.str_new_who_msg));

                        }
                        else if(cmd.equals(CMD_ADD_FRIEND)){
                            // Asks for the sender's photo, inserts the request at the front of
                            // askUsers and broadcasts. The alert below goes out even when from_uid
                            // is empty.
                            String our_friend=jsonObject.getString("from_uid");
                            String msgs=jsonObject.getString("message");
                            if(our_friend!=null&&our_friend.length()>0){
                                String url="https://chat-server.example/mobile_app/get_photo.php?uid="+our_friend;
                                Response response = OkHttpUtils.get().url(url).build().execute();
                                String result = response.body().string();
                                String myPic=null;
                                try {
                                    JSONObject jsonObject2 = new JSONObject(result);
                                    if (jsonObject2.getString("ret").equals("1")) {
                                        myPic = jsonObject2.getString("photo");
                                    }
                                }
                                catch (JSONException e){
                                }
                                AskUser askUser=new AskUser(our_friend,msgs,myPic);
                                askUsers.add(0,askUser);
                                noticeUploadList(ACTION_ASK_ADD_FRIEND);
                            }
                            sendNo(getString(R.string.str_new_hyqq),our_friend+" "+getString(R.string.str_new_who_hyqq));
                        }
                        else if(cmd.equals(CMD_ACK_ADD_FRIEND)){
                            String our_friend=jsonObject.getString("from_uid");
                            String add_res=jsonObject.getString("message");  //当message为1，就是成功。否则失败。
                            // Only message "1" counts as accepted, and then the friend list is
                            // requested again so the new friend gets a number.
                            if(add_res.equals("1")){  //对方同意了
                                if(our_friend!=null&&our_friend.length()>0){
                                    GetFriendList();
                                }

                            }
                        }
                        else if(cmd.equals(CMD_CONTROL)){
                            // The message is passed to the Bluetooth side only while
                            // BluetoothService reports a connection. Otherwise it is dropped and
                            // nothing is sent back to the server.
                            if(BluetoothService.mConnectionState== BluetoothProfile.STATE_CONNECTED){
                                noticeUploadList("com.obvotix.ble.dolp.ACTION_SEND","STR",jsonObject.getString("message"));
                            }
                        }
                        else if(cmd.equals(CMD_STOP_CONTROL)){
                          String our_friend= jsonObject.getString("from_uid");
                          // Posts StopControl for the UI, sends Vibrate:0; to the local device if
                          // connected, and 500 ms later queues the same payload back to the
                          // sender.
                          EventBus.getDefault().post(new StopControl(our_friend));//当前控制人离开后，强制切换控制人,此时他还未直接UI切换。
                            if(BluetoothService.mConnectionState== BluetoothProfile.STATE_CONNECTED) {
                                noticeUploadList("com.obvotix.ble.dolp.ACTION_SEND", "STR", "Vibrate:0;");
                            }
                            final String fromUid=our_friend;
                           // Runs on a separate thread so the 500 ms pause does not hold up
                           // reading. SendStopTo puts its message at the head of the queue.
                           new Thread(new Runnable(){

                               @Override
                               public void run() {
                                   try {
                                       Thread.sleep(500);
                                   } catch (InterruptedException e) {
                                   }
                                   SendStopTo(fromUid);//给控制人发送停止信号。
                               }
                           }).start();




                        }
                        else if(cmd.equals(CMD_ACK_ASK_CONTROL)){
                            // The uid and the raw message ("1" means accepted) go unchanged to
                            // EventBus subscribers.
                            String our_friend=jsonObject.getString("from_uid");
                            String add_res=jsonObject.getString("message");  //当message为1，就是成功。否则失败。
                            EventBus.getDefault().post(new AckAskControl(our_friend,add_res));
                        }
                        else if(cmd.equals(CMD_ASK_CONTROL)){
                            String our_friend=jsonObject.getString("from_uid");
                            // An incoming control request becomes an AskControl event carrying the
                            // requester's uid.
                            EventBus.getDefault().post(new AskControl(our_friend));//拥有者接收到申请，获取其uid
                        }
                        else if(cmd.equals(CMD_TOY_STAT)){

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("test", "---------SocketreadExit");
                     // Same teardown as a failed login, except that no broadcast is sent. The
                     // break ends this reader for good.
                     requestExit();
                    closeSocket();
                    if(thread!=null){
                        thread.requestExit();
                        thread=null;
                    }
                    break;
                }
            }
        }
    }
    /**
     * First tries to connect up to 3 times, 1 s apart. Then it puts a login at the head of the
     * queue and loops: peek the head under the lock or wait, build the text, send it, and remove
     * the entry only if the write succeeded.
     */
    private class HandleThread extends Thread {

        private boolean bRun = true;
        /**
         * The head entry being sent. It is read under the lock but serialised and written outside
         * it, so producers can keep adding while a write blocks.
         */
        private iMessage cache=null;



        public boolean isRun() {
            return bRun;
        }

        /**
         * The notify wakes a writer blocked in wait. Its loop then checks bRun again and stops.
         */
        public void requestExit() {
            bRun = false;
            synchronized (data){
                data.notify();
            }
        }


        /**
         * Writes the already terminated text without adding a line separator and returns
         * checkError after the flush. It returns false when there is no socket or the socket is
         * closed, and the caller then retries the same entry.
         */
        public boolean sendMsg(String msg) {
            if (mSocket == null || mSocket.get() == null) {
                return false;
            }
            try {
                Socket soc = mSocket.get();
                if (!soc.isClosed()&&!soc.isOutputShutdown()) {
                    PrintWriter printWriter = new PrintWriter(
                            new BufferedWriter(
                                    new OutputStreamWriter(soc.getOutputStream())), true);
                    printWriter.write(msg);
                    printWriter.flush();
                    Log.d("test", "---------sendMsg-----");
                    return !printWriter.checkError();
                } else {
                    Log.d("test", "---------soc.isClosed()-----");
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("test", "---------sendMsgIOException");

            }
            return false;
        }

        @Override
        public void run() {

            boolean flag=false;

            int index=0;
            // index counts failed attempts. Three failures leave index at 3, and the login-failure
            // branch below runs. A success breaks out with index 0.
            while(!flag&&index<3){

                if(SocketClient(HOST,PORT)){
                    flag=true;
                    Log.d("test", "---------SocketClientsucess");
                    index=0;

                    break;
                }
                else{
                    flag=false;
                }
                index++;
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
            if(index>=3){
                bRun =false;
                Log.d("test", "---------SocketClientfail");
                // The writer ends without ever posting a heartbeat, so it is the caller's job to
                // start a new attempt.
                noticeUploadList(ACTION_LOGIN_FAID);
            }
            else{

                    String m=null;
                    // Putting the login first sends it before anything still queued from an
                    // earlier connection.
                    login(true);//把登陆数据包置顶，让他飞先

                Log.d("test", "---------SocketwriteStart");
                while (bRun) {
                        synchronized (data){
                            if(data.size()>0){
                                cache=data.get(0);
                            }else{
                                try{
                                    // Woken by any producer's notify or by requestExit. The
                                    // continue goes back to the bRun check before the queue is
                                    // looked at again.
                                    data.wait();
                                }catch (Exception ex){
                                }
                                continue;
                            }
                        }


                    if(cache!=null){
                        // The queue lock is released before the text is built and the network
                        // write starts.
                        m=      preSend(cache);
                        iMessage sent=cache;
                        cache=null;
                        if (sendMsg(m)) {
                            synchronized (data){
                                try{
                                    // Removes the exact entry that was sent rather than index 0,
                                    // because SendStopTo or login may have inserted new entries at
                                    // the head during the write.
                                    data.remove(sent);
                                }catch (Exception ex){
                                }
                            }

                        }else{ //发送失败，等待后重发
                            try {
                                // Because a failed entry stays at the head, a lost connection
                                // makes this loop retry it once a second until requestExit or a
                                // reconnect.
                                sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
                Log.d("test", "---------SocketwriteExit");
            }

        }
    }

        /**
         * Login carries uid and password. With top true it goes first in the queue, otherwise
         * last. Either way the notify wakes the writer.
         */
        private void login(boolean top){
            iMessage msg=new iMessage();
            msg.setCmd(CMD_LOGIN);
            msg.setUid(me.getuserUid());
            msg.setPs(me.getuserPassword());
            synchronized (data){
                if(top){
                    data.add(0,msg);
                    data.notify();
                }
                else{
                    data.add(msg);
                    data.notify();
                }

            }
        }


    /**
     * Queues a control message to the given uid with a fixed Vibrate:0; payload, at the head so it
     * goes out before anything else waiting.
     */
    private void SendStopTo(String uid){
        iMessage msg=new iMessage();
        msg.setCmd(CMD_CONTROL);
        msg.setUid(me.getuserUid());
        msg.setTo_Uid(uid);
        msg.setMessage("Vibrate:0;");

        synchronized (data){

            data.add(0,msg);
            data.notify();

        }
    }

   /**
    * Sends the toy state currently held in me, so changes made by ACTION_TOY_STAT before login are
    * reported once login succeeds.
    */
   private void UpdateToyStat(){
       iMessage msg=new iMessage();
       msg.setCmd(CMD_TOY_STAT);
       msg.setUid(me.getuserUid());
       msg.setStatus(me.getuserToyStat());

       synchronized (data){
           data.add(msg);
           data.notify();
       }
   }

    /**
     * Appended to the tail, so the reply comes after the server has handled everything queued
     * earlier.
     */
    private void GetFriendList(){
        iMessage msg=new iMessage();
        msg.setCmd(CMD_GET_FRIEND_LIST);
        msg.setUid(me.getuserUid());

        synchronized (data){
            data.add(msg);
            data.notify();
        }
    }
    /**
     * Converts a queued message into one JSON line, choosing fields by cmd. Chat adds
     * message_type, login adds ps, toy_stat sends status under stat, and ask_control and
     * stop_control carry only the two uids. A cmd with no branch becomes {} plus the terminator.
     */
    private String preSend(iMessage msg){
        String cmd=msg.getCmd();
        JSONObject json = new JSONObject();
        if (cmd.equals(CMD_CHAT)) {
             try {
                json.put("cmd",cmd);
                json.put("uid",msg.getUid());
                json.put("to_uid",msg.getTo_Uid());
                json.put("message", msg.getMessage());
                json.put("message_type",msg.getMessageType());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(cmd.equals(CMD_LOGIN)){

                try {

                    json.put("cmd",cmd);
                    json.put("uid",msg.getUid());
                    json.put("ps",msg.getPs());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        }
        if(cmd.equals(CMD_GET_FRIEND_LIST)){
                try {

                    json.put("cmd",cmd);
                    json.put("uid",msg.getUid());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        }
        if(cmd.equals(CMD_ADD_FRIEND)){
            try {
                json.put("cmd",cmd);
                json.put("uid",msg.getUid());
                json.put("to_uid",msg.getTo_Uid());
                json.put("message", msg.getMessage());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(cmd.equals(CMD_ACK_ADD_FRIEND)){
            try {
                json.put("cmd",cmd);
                json.put("uid",msg.getUid());
                json.put("to_uid",msg.getTo_Uid());
                json.put("message", msg.getMessage());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(cmd.equals(CMD_CONTROL)){
            try {
                json.put("cmd",cmd);
                json.put("uid",msg.getUid());
                json.put("to_uid",msg.getTo_Uid());
                json.put("message", msg.getMessage());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(cmd.equals(CMD_ASK_CONTROL)){
            try {
                json.put("cmd",cmd);
                json.put("uid",msg.getUid());
                json.put("to_uid",msg.getTo_Uid());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(cmd.equals(CMD_ACK_ASK_CONTROL)){
            try {
                json.put("cmd",cmd);
                json.put("uid",msg.getUid());
                json.put("to_uid",msg.getTo_Uid());
                json.put("message", msg.getMessage());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(cmd.equals(CMD_STOP_CONTROL)){
            try {
                json.put("cmd",cmd);
                json.put("uid",msg.getUid());
                json.put("to_uid",msg.getTo_Uid());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(cmd.equals(CMD_TOY_STAT)){
            try {
                json.put("cmd",cmd);
                json.put("uid",msg.getUid());
                // The server expects the toy state under the key stat, taken from the message's
                // status field.
                json.put("stat", msg.getStatus());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(cmd.equals(CMD_LOGOUT)){
                try {

                    json.put("cmd",CMD_LOGOUT);
                    json.put("uid",msg.getUid());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        }
        return json.toString()+END;
    }


    /**
     * Blocking POST, run on the reader thread during the first friend list, sending uid and
     * password. Chat entries are handled like live ones. Friend requests are appended to askUsers
     * with an alert but no broadcast, and ack_add_friend is ignored. Any exception skips the
     * remaining entries.
     */
    private void GetOfflineData(){
          Log.d("test", "---------start GetOfflineData -------------------");
         String myurl="https://chat-server.example/mobile_app/get_offline.php";
            try{
                Response response = OkHttpUtils.post().url(myurl).addParams("uid",me.getuserUid()).addParams("password",me.getuserPassword()).build().execute();
                String body=   response.body().string();
                // An empty body is skipped. A non-empty body must be JSON, or the catch below logs
                // the fetch as failed.
                if(body.length()>0){
                   JSONObject jd=new JSONObject(body);
                    if(jd.getString("ret").equals("1")){
                       // Entries are read only when num is above 0. A missing offline_message key
                       // throws and ends the fetch.
                       if(jd.getInt("num")>0&&jd.getString("offline_message")!=null){
                                JSONArray jsonArray= jd.getJSONArray("offline_message");
                               int len=jsonArray.length();
                                for(int i=0;i<len;i++){
                                    JSONObject msgobj= jsonArray.getJSONObject(i);//这个是对象，那么这个对象是需要解析的

                                    String cmd= msgobj.getString("cmd");

                                    if(cmd.equals(CMD_CHAT)){
                                            int from_ID=0;//    uid自然编号
                                            int  to_ID=  me.getuserIdNo();
                                            String form_UID= msgobj.getString("from_uid");
                                            String msgs= msgobj.getString("message");
                                            String type= msgobj.getString("message_type");

                                            int size= BaseApplication.getInstance().UserIdList.size();
                                            if(size>0){
                                                    for(int j=0;j<size;j++){
                                                        UserID uid= BaseApplication.getInstance().UserIdList.get(j);
                                                        if(form_UID.equals(uid.getuserUid())){
                                                            from_ID=Integer.parseInt(uid.getuserIdNo());
                                                            break;
                                                        }
                                                    }

                                            }

                                            //依然在集合里面，我们只显示存在于好友列表中的消息对话

                                            if(from_ID!=0){
                                                if(type.equals("text")){
                                                    JSONObject jobj=new JSONObject();
                                                    jobj.put("type",0);
                                                    jobj.put("data",msgs);
                                                    CommunicaionReceiver.getDefault().onReceiveText(from_ID,to_ID,jobj.toString());
                                                }
                                                if(type.equals("pic")){
                                                    CommunicaionReceiver.getDefault().onReceiveFile(from_ID, to_ID, "", msgs, CommunicaionReceiver.TYPE_PIC);
                                                }
                                                if(type.equals("sound")){
                                                    CommunicaionReceiver.getDefault().onReceiveFile(from_ID, to_ID, "", msgs, CommunicaionReceiver.TYPE_SOUND);
                                                }
                                                if(type.equals("video")){

                                                }
                                                if(type.equals("vibrate")){
                                                    CommunicaionReceiver.getDefault().onReceiveFile(from_ID,to_ID,"", msgs, CommunicaionReceiver.TYPE_VIBRATE);
                                                }

                                                sendNo(getString(R.string.str_new_msg),form_UID+" "+getString(R.string.str_new_who_msg));
                                            }


                                    }
                                    if(cmd.equals(CMD_ADD_FRIEND)){
                                        String our_friend=msgobj.getString("from_uid");
                                        String msgs=msgobj.getString("message");
                                        if(our_friend!=null&&our_friend.length()>0){
                                            String url="https://chat-server.example/mobile_app/get_photo.php?uid="+our_friend;
                                            Response response2 = OkHttpUtils.get().url(url).build().execute();
                                            String result = response2.body().string();
                                            String myPic=null;
                                            try {
                                                JSONObject jsonObject2 = new JSONObject(result);
                                                if (jsonObject2.getString("ret").equals("1")) {
                                                    myPic = jsonObject2.getString("photo");
                                                }
                                            }
                                            catch (JSONException e){
                                            }
                                            AskUser askUser=new AskUser(our_friend,msgs,myPic);
                                            // Added at the end rather than the front, so older
                                            // offline requests come after any live ones already
                                            // listed.
                                            askUsers.add(askUser);
                                            sendNo(getString(R.string.str_new_hyqq),our_friend+" "+getString(R.string.str_new_who_hyqq));
                                        }
                                    }
                                    if(cmd.equals(CMD_ACK_ADD_FRIEND)){

                                    }
                                }



                       }

                        Log.d("test", "---------GetOfflineData  success");
                    }
                    Log.d("test", "---------GetOfflineData  success");
                }
                Log.d("test", "---------GetOfflineData  success");
            }catch (Exception e){
                e.printStackTrace();
                Log.d("test", "---------GetOfflineData  fail");
            }


        }



}
