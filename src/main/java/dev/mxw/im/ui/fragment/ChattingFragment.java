/*
 * Chat screen for one friend, covering text, vibration recordings and remote control of the
 * friend's toy. Messages live in CommunicaionReceiver's store. Sends are saved there, then
 * broadcast as an iMessage through UploadFileService.ACTION_MSG; incoming messages are signalled
 * through onReceive on another thread, and the Handler reloads them on the main thread. Vibration
 * files are uploaded and sent as a URL. A Timer plays them back, feeding one value every 100 ms to
 * DynamicLine and, when connected, to the toy. Control requests, replies and stops arrive as
 * EventBus events.
 */
package dev.mxw.im.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothProfile;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvotix.ble.mydo.BluetoothService;
import com.obvotix.ble.mydo.R;
import com.obvotix.ble.mydo.SelectVlistActivity;
import com.obvotix.ble.mydo.UploadFileService;
import com.obvotix.ble.mydo.chat.ChattingWithSingleActivity;
import com.obvotix.ble.mydo.chat.RateUtils;
import com.obvotix.ble.mydo.chat.User;
import com.obvotix.ble.mydo.chat.iMessage;
import com.obvotix.ble.mydo.view.DynamicLine;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;
import com.zhy.http.okhttp.callback.StringCallback;

import de.greenrobot.event.EventBus;

import dev.mxw.im.communication.CommunicaionReceiver;
import dev.mxw.im.event.AckAskControl;
import dev.mxw.im.event.AskControl;
import dev.mxw.im.event.RefreshUserStat;
import dev.mxw.im.event.StopControl;
import dev.mxw.im.user.MyInfo;
import dev.mxw.im.user.OtherInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

import org.json.JSONObject;

//与一个好友的聊天：文字、震动、远程控制对方玩具
public class ChattingFragment extends Fragment implements CommunicaionReceiver.OnReceiveListener {

    /**
     * Request code matched in onActivityResult for the file picked in SelectVlistActivity.
     */
    private static final int REQUEST_SELECT_VIB = 1;
    private static final String UPLOAD_URL = "https://api.service.example/chat_u.php";

    /**
     * Set by onKeyDown: false when the back key closed the control panel, true when the caller
     * should handle the key itself.
     */
    public boolean returnReslut = true;

    private MyInfo myInfo;
    private OtherInfo otherInfo;

    private ListView lv;
    private EditText et;
    private View controlPanel;
    private DynamicLine dynamicLine;
    /**
     * Local copy of this chat's messages. loadMessages replaces it wholesale, and the adapter and
     * click handler read it by position.
     */
    private List<ContentValues> msgs = new ArrayList<ContentValues>();
    private MessageAdapter adapter;

    /**
     * Changed only by the +/- buttons and reset to 0 when control is granted; sent to the friend
     * as "Vibrate:<level>;".
     */
    private int level;  //控制对方玩具的强度 0..20

    //播放收到的震动
    TimerTask task;
    Timer timer;
    List<Integer> vList = new ArrayList<Integer>();
    int mindex;

    /**
     * Moves work onto the main thread: message 0 comes from the socket thread, and messages 2 and
     * 3 come from the Timer thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:  //有新消息
                    loadMessages();
                    break;
                // One playback sample: arg1 draws the next point, and RateUtils turns it into a
                // toy command only if the toy is linked.
                case 2:
                    dynamicLine.setLinePoint(msg.arg1);
                    if (BluetoothService.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                        sendToToy(RateUtils.getRateForLine(msg.arg1));
                    }
                    break;
                // Posted once the samples run out. The timer keeps ticking until stopPlay cancels
                // it, so stopPlay may run again if another 3 is already queued.
                case 3:  //播放结束
                    stopPlay();
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chatting_with_single, container, false);
        ChattingWithSingleActivity activity = (ChattingWithSingleActivity) getActivity();
        myInfo = activity.getMyInfo();
        otherInfo = activity.getOtherInfo();

        lv = (ListView) view.findViewById(R.id.listview);
        adapter = new MessageAdapter(getActivity());
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                ContentValues m = msgs.get(position);
                // Only vibration entries react to taps; text rows ignore them.
                if (m.getAsInteger("MESSAGE_TYPE") == CommunicaionReceiver.TYPE_VIBRATE) {
                    playVibrate(m);
                }
            }
        });

        et = (EditText) view.findViewById(R.id.et_content);
        view.findViewById(R.id.btn_send_msg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = et.getText().toString().trim();
                if (text.length() == 0) {
                    return;
                }
                // Saved locally first, keyed by the friend's chat number, so the message shows at
                // once; sending happens separately through the broadcast.
                CommunicaionReceiver.getDefault().saveMessage(CommunicaionReceiver.TYPE_TEXT, CommunicaionReceiver.OWNER_MINE,
                        otherInfo.getOtherChatIdNo(), myInfo.getMyChatIdNo(), otherInfo.getOtherChatIdNo(), text, "");
                sendMsg(UploadFileService.CMD_CHAT, text, "text");
                et.setText("");
                loadMessages();
            }
        });
        //发送震动：先选择一个保存的震动文件
        view.findViewById(R.id.lay_pic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(getActivity(), SelectVlistActivity.class), REQUEST_SELECT_VIB);
            }
        });
        //请求控制对方玩具
        view.findViewById(R.id.lay_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the request is sent here; the panel opens later, when an AckAskControl
                // event with "1" arrives.
                sendMsg(UploadFileService.CMD_ASK_CONTROL, null, null);
                Toast.makeText(getActivity(), getString(R.string.str_dddfclqq), Toast.LENGTH_SHORT).show();
            }
        });

        controlPanel = view.findViewById(R.id.lay_control_panel);
        dynamicLine = (DynamicLine) view.findViewById(R.id.chat_vl_DynamicLine);
        dynamicLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While controlling, the line shows the control level, so a tap here stops only
                // playback.
                if (controlPanel.getVisibility() != View.VISIBLE) {
                    stopPlay();
                }
            }
        });
        view.findViewById(R.id.btn_vib_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clamped to 0..20 but still sent at the limit: at 20, another + sends
                // "Vibrate:20;" again.
                if (level < 20) {
                    level++;
                }
                sendLevel();
            }
        });
        view.findViewById(R.id.btn_vib_sub).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (level > 0) {
                    level--;
                }
                sendLevel();
            }
        });
        view.findViewById(R.id.btn_stop_control).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeControl(true);
            }
        });

        loadMessages();
        CommunicaionReceiver.getDefault().setOnReceiveListener(this);
        EventBus.getDefault().register(this);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback stops when the screen leaves the foreground, but an active control session is
        // kept.
        if (controlPanel.getVisibility() != View.VISIBLE && dynamicLine.getVisibility() == View.VISIBLE) {
            stopPlay();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        CommunicaionReceiver.getDefault().setOnReceiveListener(null);
        EventBus.getDefault().unregister(this);
    }

    public String getOtherName() {
        return otherInfo.getOtherName();
    }

    //好友列表刷新后的玩具状态
    public String getOtherToyStat() {
        // Looks up the latest status in UploadFileService.users by matching the friend's name
        // against each uid. Falls back to the status held in otherInfo when the friend is not in
        // the list.
        for (int i = 0; i < UploadFileService.users.size(); i++) {
            User u = UploadFileService.users.get(i);
            if (u.getuserUid().equals(otherInfo.getOtherName())) {
                return u.getuserToyStat();
            }
        }
        return otherInfo.gettoy_Stat();
    }

    public void clearMSG() {
        CommunicaionReceiver.getDefault().clearMessages(otherInfo.getOtherChatIdNo());
        loadMessages();
    }

    /**
     * Returns nothing and leaves its outcome in returnReslut: false only when back closed an open
     * control panel and sent the stop.
     */
    public void onKeyDown(int keyCode, KeyEvent event) {
        returnReslut = true;
        if (keyCode == KeyEvent.KEYCODE_BACK && controlPanel.getVisibility() == View.VISIBLE) {
            closeControl(true);
            returnReslut = false;
        }
    }

    //收到消息（在读socket的线程里）
    @Override
    public void onReceive(int otherIdNo) {
        // Messages for other chats are ignored. Only the chat number is passed in, and the list
        // itself is reread on the main thread.
        if (otherIdNo == otherInfo.getOtherChatIdNo()) {
            handler.sendEmptyMessage(0);
        }
    }

    public void onEventMainThread(RefreshUserStat event) {
        ((ChattingWithSingleActivity) getActivity()).UpdateUserStat();
    }

    //对方请求控制我的玩具
    public void onEventMainThread(AskControl event) {
        // The event carries the asker's uid; requests from anyone but this friend are ignored.
        if (!event.getUid().equals(otherInfo.getOtherName())) {
            return;
        }
        new AlertDialog.Builder(getActivity()).setTitle(otherInfo.getOtherName())
                .setMessage(getString(R.string.str_qqkzwj))
                .setPositiveButton(getString(R.string.str_ty), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reply "1" grants control and "0" refuses it; the asker's panel opens
                        // only on "1".
                        sendMsg(UploadFileService.CMD_ACK_ASK_CONTROL, "1", null);
                    }
                })
                .setNegativeButton(getString(R.string.str_jj), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendMsg(UploadFileService.CMD_ACK_ASK_CONTROL, "0", null);
                    }
                }).show();
    }

    //对方对我的控制请求的答复
    public void onEventMainThread(AckAskControl event) {
        if (!event.getUid().equals(otherInfo.getOtherName())) {
            return;
        }
        if (event.getRes().equals("1")) {
            // Playback and control share the same DynamicLine, so any running playback stops
            // before the panel takes it over.
            stopPlay();
            level = 0;
            controlPanel.setVisibility(View.VISIBLE);
            dynamicLine.setVisibility(View.VISIBLE);
            initLine();
            dynamicLine.setLinePoint(level);
        } else {
            Toast.makeText(getActivity(), getString(R.string.str_jjqq), Toast.LENGTH_SHORT).show();
        }
    }

    public void onEventMainThread(StopControl event) {
        if (event.getUid().equals(otherInfo.getOtherName()) && controlPanel.getVisibility() == View.VISIBLE) {
            // false because the friend already stopped, so no stop command is sent back.
            closeControl(false);
        }
    }

    private void sendLevel() {
        dynamicLine.setLinePoint(level);
        // For example, level 7 sends "Vibrate:7;". It goes to the friend through the message
        // channel, not to the local toy.
        sendMsg(UploadFileService.CMD_CONTROL, "Vibrate:" + level + ";", null);
    }

    private void closeControl(boolean sendStop) {
        controlPanel.setVisibility(View.GONE);
        dynamicLine.clear();
        dynamicLine.setVisibility(View.GONE);
        if (sendStop) {
            sendMsg(UploadFileService.CMD_STOP_CONTROL, null, null);
        }
    }

    private void sendMsg(String cmd, String message, String messageType) {
        iMessage msg = new iMessage();
        msg.setCmd(cmd);
        msg.setUid(myInfo.getMyName());
        msg.setTo_Uid(otherInfo.getOtherName());
        msg.setMessage(message);
        msg.setMessageType(messageType);
        Intent intent = new Intent(UploadFileService.ACTION_MSG);
        Bundle bundle = new Bundle();
        bundle.putParcelable("MSG", msg);
        intent.putExtras(bundle);
        lv.getContext().sendBroadcast(intent);  //离开聊天后上传才完成时也要发出
    }

    private void sendToToy(String str) {
        // Same action string and "STR" key as BluetoothService.ACTION_SEND and its receiver, which
        // writes the text to the local toy.
        Intent intent = new Intent("com.obvotix.ble.dolp.ACTION_SEND");
        intent.putExtra("STR", str);
        getActivity().sendBroadcast(intent);
    }

    private void loadMessages() {
        // Replaced rather than merged, so deletions such as clearMSG show up; the list then
        // scrolls to the newest entry.
        msgs.clear();
        msgs.addAll(CommunicaionReceiver.getDefault().getMessages(otherInfo.getOtherChatIdNo()));
        adapter.notifyDataSetChanged();
        if (msgs.size() > 0) {
            lv.setSelection(msgs.size() - 1);
        }
    }

    //选好震动文件后：上传，再把地址发给对方
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result for any other request, returns here untouched.
        if (requestCode != REQUEST_SELECT_VIB || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        final String path = data.getStringExtra("SV_RESULT");
        File f = new File(path);
        if (!f.exists()) {
            return;
        }
        // Multipart upload with the file under "upfile". The callbacks may run after the fragment
        // is detached, hence the getActivity checks.
        OkHttpUtils.post().addFile("upfile", f.getName(), f).url(UPLOAD_URL).build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        if (getActivity() == null) return;
                        Toast.makeText(getActivity(), getString(R.string.str_fssbjcwl), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            JSONObject jo = new JSONObject(response);
                            // Only ret "1" counts as success; any other value, or a parse error,
                            // falls through to the failure toast.
                            if (jo.getString("ret").equals("1")) {
                                String url = jo.getString("url");
                                // Stores the URL as the content and the local path as FILE_PATH,
                                // so the sender plays its own copy without downloading it.
                                CommunicaionReceiver.getDefault().saveMessage(CommunicaionReceiver.TYPE_VIBRATE, CommunicaionReceiver.OWNER_MINE,
                                        otherInfo.getOtherChatIdNo(), myInfo.getMyChatIdNo(), otherInfo.getOtherChatIdNo(), url, path);
                                sendMsg(UploadFileService.CMD_CHAT, url, "vibrate");
                                loadMessages();
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (getActivity() == null) return;
                        Toast.makeText(getActivity(), getString(R.string.str_fssbjcwl), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    //震动消息：本地有文件就播放，否则先下载
    private void playVibrate(ContentValues m) {
        // Lookup order: the saved local path, then a cached download, then a fresh download into
        // the cache.
        String path = m.getAsString("FILE_PATH");
        if (path != null && new File(path).exists()) {
            play(path);
            return;
        }
        String dir = getActivity().getCacheDir().getPath();
        // For example, MESSAGE_ID 42 is cached as chat_42.txt in the cache directory, so each
        // message is downloaded only once.
        String name = "chat_" + m.getAsString("MESSAGE_ID") + ".txt";
        if (new File(dir, name).exists()) {
            play(new File(dir, name).getPath());
            return;
        }
        OkHttpUtils.get().url(m.getAsString("CONTENT")).build()
                .execute(new FileCallBack(dir, name) {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        if (getActivity() == null) return;
                        Toast.makeText(getActivity(), getString(R.string.str_xzsb), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(File file, int id) {
                        if (getActivity() == null) return;
                        play(file.getAbsolutePath());
                    }
                });
    }

    private void initLine() {
        // Each value defaults to 0 when never saved. The line gets height minus top, so 600 and
        // 150 give 450.
        int width = getActivity().getSharedPreferences("DLine_inti", Context.MODE_PRIVATE).getInt("WIDTH", 0);
        int height = getActivity().getSharedPreferences("DLine_inti", Context.MODE_PRIVATE).getInt("HEIGHT", 0);
        int top = getActivity().getSharedPreferences("DLine_inti", Context.MODE_PRIVATE).getInt("TOP", 0);
        dynamicLine.inti(0, height - top, width);
    }

    //每100毫秒取一个点，画线并发给玩具
    private void play(String filePath) {
        // While the friend's toy is being controlled, the line is in use, so playback is refused.
        if (controlPanel.getVisibility() == View.VISIBLE) {
            return;
        }
        // Cancels any earlier playback so that only one timer feeds the handler.
        if (task != null) task.cancel();
        if (timer != null) timer.cancel();
        mindex = 0;
        vList = getvListFromFile(filePath);
        // An unreadable or empty file returns before the line is shown.
        if (vList.size() == 0) {
            return;
        }
        dynamicLine.clear();
        dynamicLine.setVisibility(View.VISIBLE);
        initLine();
        timer = new Timer();
        task = new TimerTask() {
            @Override
            public void run() {
                if (mindex < vList.size()) {
                    Message msg = new Message();
                    msg.what = 2;
                    msg.arg1 = vList.get(mindex);
                    mindex++;
                    handler.sendMessage(msg);
                } else {
                    handler.sendEmptyMessage(3);
                }
            }
        };
        // The first tick runs at once, then one every 100 ms. A 30-value file sends its samples
        // over about 2.9 s and posts 3 on the 31st tick.
        timer.schedule(task, 0, 100);
    }

    private void stopPlay() {
        if (task != null) task.cancel();
        if (timer != null) timer.cancel();
        task = null;
        timer = null;
        dynamicLine.clear();
        dynamicLine.setVisibility(View.GONE);
        // Sends 0 so the toy does not keep vibrating at the last sample's level.
        if (BluetoothService.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
            sendToToy("Vibrate:0;");
        }
    }

    private List<Integer> getvListFromFile(String filePath) {
        List<Integer> list = new ArrayList<Integer>();
        // Expects one integer per line. Parsing stops at the first bad line and keeps the earlier
        // values, so "5","12","x","7" yields [5, 12]; a missing file yields an empty list.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                list.add(Integer.parseInt(line));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    //左边对方的，右边自己的；文字一种布局，图片/声音/震动一种布局
    private class MessageAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        MessageAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return msgs.size();
        }

        @Override
        public Object getItem(int position) {
            return msgs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Must match the four values getItemViewType can return, so ListView recycles rows
            // only into matching layouts.
            return 4;
        }

        @Override
        public int getItemViewType(int position) {
            ContentValues m = msgs.get(position);
            // 0 is text from the friend, 1 text of mine, 2 another type from the friend, 3 another
            // type of mine. For example, my vibration message gives 2 + 1 = 3, which takes the
            // default branch.
            int type = m.getAsInteger("MESSAGE_TYPE") == CommunicaionReceiver.TYPE_TEXT ? 0 : 2;
            return m.getAsInteger("MESSAGE_OWNER") == CommunicaionReceiver.OWNER_MINE ? type + 1 : type;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ContentValues m = msgs.get(position);
            String date = format.format(new Date(m.getAsLong("MESSAGE_TIME")));
            String content = m.getAsString("CONTENT");
            // Vibration rows show the str_bf label instead of the download URL.
            if (m.getAsInteger("MESSAGE_TYPE") == CommunicaionReceiver.TYPE_VIBRATE) {
                content = getString(R.string.str_bf);
            }
            switch (getItemViewType(position)) {
                case 0:
                    // Recycled views already have the right layout because of the view type, so
                    // only missing views are inflated.
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.chat_message_text_left_list_item, parent, false);
                    }
                    ((TextView) convertView.findViewById(R.id.chat_message_text_left_list_item_sender_name)).setText(otherInfo.getOtherName());
                    ((TextView) convertView.findViewById(R.id.chat_message_text_left_list_item_date)).setText(date);
                    ((TextView) convertView.findViewById(R.id.chat_message_text_left_list_item_message)).setText(content);
                    break;
                case 1:
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.chat_message_text_right_list_item, parent, false);
                    }
                    ((TextView) convertView.findViewById(R.id.chat_message_text_right_list_item_date)).setText(date);
                    ((TextView) convertView.findViewById(R.id.chat_message_text_right_list_item_message)).setText(content);
                    break;
                case 2:
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.chat_message_image_left_list_item, parent, false);
                    }
                    ((TextView) convertView.findViewById(R.id.chat_message_image_left_list_item_sender_name)).setText(otherInfo.getOtherName());
                    ((TextView) convertView.findViewById(R.id.chat_message_image_left_list_item_date)).setText(date);
                    ((TextView) convertView.findViewById(R.id.chat_message_image_left_list_item_file_name)).setText(content);
                    break;
                default:
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.chat_message_image_right_list_item, parent, false);
                    }
                    ((TextView) convertView.findViewById(R.id.chat_message_image_right_list_item_date)).setText(date);
                    ((TextView) convertView.findViewById(R.id.chat_message_image_right_list_item_file_name)).setText(content);
                    break;
            }
            return convertView;
        }
    }
}
