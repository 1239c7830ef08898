/*
 * Shows the current user's friends and, above them, any pending friend requests, both read from
 * static lists held on UploadFileService. Tapping a friend opens a one-to-one chat, and a long
 * press offers deletion through a server call on a worker thread. Requests are accepted or refused
 * from the second list, and each outcome goes out as an ACTION_NEW_MSG broadcast carrying an
 * iMessage under the "MSG" extra. A receiver that lives as long as the view rebuilds the request
 * list or refreshes the friend list when the matching broadcast arrives, and onResume/onPause
 * announce whether this screen is in front.
 */
package com.obvotix.ble.mydo.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obvotix.ble.mydo.R;
import com.obvotix.ble.mydo.UploadFileService;
import com.obvotix.ble.mydo.chat.AskUser;
import com.obvotix.ble.mydo.chat.ChattingWithSingleActivity;
import com.obvotix.ble.mydo.chat.ContactAdapter;
import com.obvotix.ble.mydo.chat.iMessage;
import com.zhy.http.okhttp.OkHttpUtils;

import dev.mxw.im.user.MyInfo;
import dev.mxw.im.user.OtherInfo;

import java.util.List;

import org.json.JSONObject;

public class ContactsFragment extends Fragment {
    /**
     * Friend list, bound to UploadFileService.users.
     */
    private ListView lv;
    private ContactAdapter listViewAdapter;

    /**
     * Request list; its adapter is attached only once at least one request exists.
     */
    private ListView ask_lv;
    private AskContactAdapter askListViewAdapter;
    /**
     * Container around the request list: made visible when requests exist, hidden again after the
     * last one is answered.
     */
    View lv_view;

    /**
     * Sent on every onResume, with ACTION_NOT_ADD_FRIEND sent on every onPause, so the two
     * alternate with the fragment being in front or not.
     */
    public static final String ACTION_ADD_FRIEND = "com.obvotix.ble.dolp.ACTION_ADD_FRIEN";
    public static final String ACTION_NOT_ADD_FRIEND = "com.obvotix.ble.dolp.ACTION_NOT_ADD_FRIEN";

    public ContactsFragment() {
        // Required empty public constructor
    }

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
                             Bundle savedInstanceState) { // Inflate the layout for this fragment
        // Inflated with a null parent, so it is not attached to the container here; the framework
        // adds the returned view itself.
        View view = inflater.inflate(R.layout.frag_contacts, null);
        lv_view = view.findViewById(R.id.lv_view);


        lv = (ListView) view.findViewById(R.id.lv_contactlist);
        // 自定义适配器
        listViewAdapter = new ContactAdapter(getActivity(), UploadFileService.users);
        lv.setAdapter(listViewAdapter);


        // 监听列表项的点击事件
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // A chat opens only when the tapped friend's stat is "1" and the current user's
                // online flag is "1"; in every other case the tap does nothing.
                if (UploadFileService.users.get(position).getuserStat().equals("1") && UploadFileService.me.getuserOnline().equals("1")) {
                    Intent intent = new Intent(getActivity(), ChattingWithSingleActivity.class);
                    // The friend's id, uid (used as the display name), head URL, online and toy
                    // status go into OtherInfo; the current user's id, uid and head URL go into
                    // MyInfo; both travel as the "myInfo" and "otherInfo" extras.
                    OtherInfo otherInfo = new OtherInfo();
                    otherInfo.setOtherChatIdNo(UploadFileService.users.get(position).getuserIdNo());
                    otherInfo.setOtherName(UploadFileService.users.get(position).getuserUid());
                    otherInfo.setOtherHeadURL(UploadFileService.users.get(position).getuserHeadUrl());
                    otherInfo.setonLine_Stat(UploadFileService.users.get(position).getuserOnline());
                    otherInfo.settoy_Stat(UploadFileService.users.get(position).getuserToyStat());

                    MyInfo myInfo = new MyInfo();
                    myInfo.setMyChatIdNo(UploadFileService.me.getuserIdNo());
                    myInfo.setMyName(UploadFileService.me.getuserUid());
                    myInfo.setMyHeadURL(UploadFileService.me.getuserHeadUrl());
                    intent.putExtra("myInfo", myInfo);
                    intent.putExtra("otherInfo", otherInfo);
                    startActivity(intent);
                }

            }
        });

        //listview 长按监听事件(删除)
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int num, long id) {
                // Returning true below consumes the long press, so the item click handler does not
                // also fire and open a chat.
                AlertDialog.Builder builder = new AlertDialog.Builder(ContactsFragment.this.getActivity());
                builder.setTitle(UploadFileService.users.get(num).getuserUid());
                builder.setMessage(ContactsFragment.this.getString(R.string.str_qdschym));
                builder.setPositiveButton(getString(R.string.str_sc), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The activity is captured on the UI thread before the worker starts, so
                        // the later broadcast has a context to send from.
                        final Context context = getActivity();
                        // The blocking execute() call needs this thread because Android rejects
                        // network I/O on the main thread.
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String response = "";
                                try {
                                    String url = "https://app.example/mobile_app/del_friend.php";
                                    response = OkHttpUtils.post().url(url).addParams("uid", UploadFileService.me.getuserUid()).addParams("password", UploadFileService.me.getuserPassword())
                                            .addParams("to_uid", UploadFileService.users.get(num).getuserUid()).build().execute().body().string();
                                    // Success means a non-empty reply whose "ret" is "1"; the row
                                    // is not removed locally, a get_friend_list request is
                                    // broadcast instead. An empty reply, any other ret, bad JSON
                                    // or a network error leaves the list as it is, and exceptions
                                    // are only printed.
                                    if (response.length() > 0) {
                                        JSONObject obj = new JSONObject(response);
                                        String ret = obj.getString("ret");
                                        if (ret.equals("1")) {
                                            iMessage Msg = new iMessage();
                                            Msg.setCmd("get_friend_list");
                                            Msg.setUid(UploadFileService.me.getuserUid());

                                            Intent intent = new Intent("com.obvotix.ble.dolp.ACTION_NEW_MSG");
                                            Bundle bundle = new Bundle();
                                            bundle.putParcelable("MSG", Msg);
                                            intent.putExtras(bundle);
                                            context.sendBroadcast(intent);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        thread.start();
                    }
                });
                // The empty listener still gives a cancel button; the dialog closes itself when it
                // is pressed.
                builder.setNegativeButton(getString(R.string.str_qx), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();

                return true;
            }
        });


        ask_lv = (ListView) view.findViewById(R.id.lv_ask_contactlist);
        // With no pending requests the adapter stays unset until an ACTION_ASK_ADD_FRIEND
        // broadcast arrives.
        if (UploadFileService.askUsers.size() > 0) {
            lv_view.setVisibility(View.VISIBLE);
            // 自定义适配器
            askListViewAdapter = new AskContactAdapter(getActivity(), UploadFileService.askUsers);
            ask_lv.setAdapter(askListViewAdapter);
        }

        // Paired with unregisterReceiver in onDestroyView, so the receiver only runs while
        // lv_view, ask_lv and listViewAdapter belong to a live view.
        getActivity().registerReceiver(AddNewFriendReceiver, makeIntentFilter());

        return view;
    }

    private IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.obvotix.ble.dolp.ACTION_ASK_ADD_FRIEND");
        intentFilter.addAction("com.obvotix.ble.dolp.ACTION_GET_FRIEND_LIST");
        return intentFilter;
    }

    /**
     * Handles the two actions from makeIntentFilter; each branch only touches views created in
     * onCreateView.
     */
    private final BroadcastReceiver AddNewFriendReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {

            final String actionName = intent.getAction();

            // A fresh adapter over askUsers is set each time instead of notifying, which also
            // covers the first request when no adapter was attached yet.
            if ("com.obvotix.ble.dolp.ACTION_ASK_ADD_FRIEND".equals(actionName)) {// 发现新的请求添加好友的请求
                lv_view.setVisibility(View.VISIBLE);
                // 自定义适配器
                askListViewAdapter = new AskContactAdapter(getActivity(), UploadFileService.askUsers);
                ask_lv.setAdapter(askListViewAdapter);
            }
            if ("com.obvotix.ble.dolp.ACTION_GET_FRIEND_LIST".equals(actionName)) {// 刷新好友列表
                listViewAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        Intent intent = new Intent(ACTION_ADD_FRIEND);
        getActivity().sendBroadcast(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        Intent intent = new Intent(ACTION_NOT_ADD_FRIEND);
        getActivity().sendBroadcast(intent);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(AddNewFriendReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Inner class, so its click handlers can reach lv_view, askListViewAdapter and the fragment's
     * getString.
     */
    public class AskContactAdapter extends BaseAdapter {

        private Context context;// 运行上下文
        private List<AskUser> listItems;// 数据集合
        private LayoutInflater listContainer;// 视图容器

        public AskContactAdapter(Context context, List<AskUser> listItems) {
            this.context = context;
            listContainer = LayoutInflater.from(context); // 创建视图容器并设置上下文
            // The list is kept by reference, so remove() in the click handlers also removes the
            // request from UploadFileService.askUsers.
            this.listItems = listItems;
        }

        // 获取条目的个数
        public int getCount() {
            return listItems.size();
        }

        public Object getItem(int position) {
            return listItems.get(position);
        }

        public long getItemId(int position) {
            // Position doubles as the id; rows have no stable id of their own.
            return position;
        }

        /**
         * Holds a row's looked-up views in its tag so recycled rows skip findViewById.
         */
        public final class ListItemView { // 自定义控件集合
            public ImageView image;
            public TextView name;
            public TextView msg;
            public Button agree;
            public Button refuse;
        }


        // 获取每一个Item的显示内容
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // 自定义视图
            ListItemView listItemView = null;

            // A null convertView means no recycled row is available: inflate one and cache its
            // views; otherwise reuse the cached holder.
            if (convertView == null) {
                listItemView = new ListItemView();
                // 获取list_item布局文件的视图
                convertView = listContainer.inflate(R.layout.item_ask_contacts, null);
                // 获取控件对象
                listItemView.image = (ImageView) convertView.findViewById(R.id.ask_contact_image);
                listItemView.name = (TextView) convertView.findViewById(R.id.ask_contact_name);
                listItemView.msg = (TextView) convertView.findViewById(R.id.ask_contact_msg);
                listItemView.agree = (Button) convertView.findViewById(R.id.btn_ask_new_friend_agree);
                listItemView.refuse = (Button) convertView.findViewById(R.id.btn_ask_new_friend_refuse);

                // 设置控件集到convertView
                convertView.setTag(listItemView);
            } else {
                listItemView = (ListItemView) convertView.getTag();
            }

            listItemView.name.setText(listItems.get(position).getuserUid());

            // 设置文字和图片
            String msg = listItems.get(position).getuserMsg();
            // A missing message, or one that is literally "null" or "NULL", shows the default
            // string instead.
            if (msg == null || msg.equals("null") || msg.equals("NULL")) {
                listItemView.msg.setText(ContactsFragment.this.getString(R.string.str_dfqqhy));
            } else {
                listItemView.msg.setText(listItems.get(position).getuserMsg());
            }
            // Glide shows the username drawable while loading and again if the head image fails to
            // load.
            Glide.with(context).load(listItems.get(position).getuserHeadUrl()).centerCrop().placeholder(R.drawable.username).error(R.drawable.username).into(listItemView.image);

            // Listeners are set on every getView because a recycled row may now stand for a
            // different position.
            listItemView.agree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {

                    // Accepting sends ack_add_friend from me to the requester with message "1";
                    // refusing, below, sends the same command with "0".
                    iMessage Msg = new iMessage();
                    Msg.setCmd("ack_add_friend");
                    Msg.setUid(UploadFileService.me.getuserUid());
                    Msg.setTo_Uid(listItems.get(position).getuserUid());
                    Msg.setMessage("1");

                    Intent intent = new Intent("com.obvotix.ble.dolp.ACTION_NEW_MSG");
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("MSG", Msg);
                    intent.putExtras(bundle);
                    context.sendBroadcast(intent);
                    // Removal is followed by notifyDataSetChanged so the list view and its count
                    // agree before the next layout pass.
                    listItems.remove(position);
                    askListViewAdapter.notifyDataSetChanged();
                    //更新通讯录 (刷新好友列表)
                    iMessage Msg1 = new iMessage();
                    Msg1.setCmd("get_friend_list");
                    Msg1.setUid(UploadFileService.me.getuserUid());

                    Intent intent1 = new Intent("com.obvotix.ble.dolp.ACTION_NEW_MSG");
                    Bundle bundle1 = new Bundle();
                    bundle1.putParcelable("MSG", Msg1);
                    intent1.putExtras(bundle1);
                    context.sendBroadcast(intent1);

                    // Once the last request is answered the whole request area is hidden, e.g.
                    // with one request pending, answering it leaves size 0.
                    if (listItems.size() == 0) {
                        lv_view.setVisibility(View.GONE);
                    }
                }
            });
            listItemView.refuse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    iMessage Msg = new iMessage();
                    Msg.setCmd("ack_add_friend");
                    Msg.setUid(UploadFileService.me.getuserUid());
                    Msg.setTo_Uid(listItems.get(position).getuserUid());
                    Msg.setMessage("0");

                    Intent intent = new Intent("com.obvotix.ble.dolp.ACTION_NEW_MSG");
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("MSG", Msg);
                    intent.putExtras(bundle);
                    context.sendBroadcast(intent);
                    listItems.remove(position);
                    askListViewAdapter.notifyDataSetChanged();
                    if (listItems.size() == 0) {
                        lv_view.setVisibility(View.GONE);
                    }
                }
            });
            return convertView;
        }
    }

}
