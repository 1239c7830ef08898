/*
 * Shows a grid of users from a remote list request, and opens UserActivity for a tapped card. The
 * list is static; it is handed to FriendFragment.friendInfos2 in onPause and taken back in
 * onCreateView when that list is non-empty. onResume loads only while the list is empty, and
 * pull-to-refresh requests again until a response shorter than len sets isEND. A worker thread
 * parses the JSON into FriendListInfo entries, adds them to the list and signals the handler,
 * which binds or refreshes the adapter and stops the spinner.
 */
package com.obvotix.ble.mydo.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.obvotix.ble.mydo.FriendListInfo;
import com.obvotix.ble.mydo.R;
import com.obvotix.ble.mydo.UserActivity;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class fFragment2 extends Fragment {

    /**
     * Static counter advanced on each full response; the request below uses a fixed query and does
     * not include it.
     */
    private static int page = 1;
    /**
     * Static list shared by the adapter and the click handler; it keeps its contents across view
     * rebuilds.
     */
    private static List<FriendListInfo> friendInfos=new ArrayList<>();

    private SwipeRefreshLayout srl;
    private GridView gridview;

    /**
     * Becomes true when a response carries fewer than len entries; after that a refresh only shows
     * a toast.
     */
    private boolean isEND = false;

    /**
     * Full-response threshold. 100 or more entries count as full, while 40 entries, for example,
     * set isEND on the first load.
     */
    private final int len = 100;

    /**
     * Cleared in onPause, so the handler builds an adapter for the current grid on the next
     * result.
     */
    private MyAdapter listViewAdapter = null;

    /**
     * Bound to the looper of the creating thread, normally the main one. Message 1 means new
     * entries, and 0 means there is nothing to show.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (srl.isRefreshing()) srl.setRefreshing(false);
                    break;
                case 1:
                    try {
                        // Create and attach on first data or after onPause; otherwise just redraw
                        // from the shared list.
                        if (listViewAdapter == null) {
                            listViewAdapter = new MyAdapter(getActivity(), friendInfos);
                            gridview.setAdapter(listViewAdapter);
                        } else
                            listViewAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (srl.isRefreshing()) srl.setRefreshing(false);
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.ffragment2, container, false);
        //数据初始化
        srl = (SwipeRefreshLayout) rootView.findViewById(R.id.fsrl_two);
        gridview = (GridView) rootView.findViewById(R.id.grid_two);
        // Restore the list saved by onPause, so a recreated view needs no request.
        if (FriendFragment.friendInfos2.size() > 0)
            friendInfos = FriendFragment.friendInfos2;
        // With data already present the grid is bound here; otherwise binding waits for the
        // handler.
        if (friendInfos.size() > 0) {
            listViewAdapter = new MyAdapter(getActivity(), friendInfos);
            gridview.setAdapter(listViewAdapter);
        }

        srl.setColorSchemeResources(R.color.bt_bg_color);
        srl.setSize(SwipeRefreshLayout.LARGE);
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                srl.setRefreshing(true);
                // After the end is reached a pull only shows a toast and stops the spinner;
                // otherwise it repeats the request.
                if (isEND) {
                    Toast.makeText(getActivity(), getString(R.string.str_jzwb), Toast.LENGTH_LONG).show();
                    srl.setRefreshing(false);
                } else {
                    getUserList();
                }
            }
        });
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), UserActivity.class);
                // The tapped position indexes the same list the adapter shows, so its open_id goes
                // to UserActivity as "OPEN_ID".
                intent.putExtra("OPEN_ID", friendInfos.get(position).getopen_id());
                startActivity(intent);
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d("test","---------onViewCreated");
    }

    @Override
    public void onResume() {
        // Uses srl, so it relies on onCreateView having run; it fetches only when no entries are
        // held.
        if (friendInfos.size() <= 0) {
            srl.setRefreshing(true);
            getUserList();
        }
        super.onResume();
    }

    /**
     * One blocking GET on a fresh thread. Each outcome posts a message so the spinner stops, and
     * new entries appear only after message 1.
     */
    private void getUserList() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The query values are fixed, so the request URL is identical on every call.
                String url = "https://api.sample.example/share/nearby.php?latitude=0&longitude=0";
                try {
                    Response response = OkHttpUtils.get().url(url).build().execute();
                    String back = response.body().string();
                    JSONObject jsp = new JSONObject(back);
                    // Success requires "res" equal to "1". data must then be a non-empty string
                    // holding a JSON array; no other marker value is checked.
                    if (jsp.getString("res").equals("1")) {
                        String data = jsp.getString("data");
                        if (data != null && data.length() > 0) {
                            JSONArray jsonArray = new JSONArray(data);
                            // For example, 100 entries advance page, while 99 set isEND.
                            int sl = jsonArray.length();
                            // a short page means there is nothing more to load
                            if (sl < len) isEND = true;
                            else page++;
                            for (int i = 0; i < sl; i++) {
                                FriendListInfo friendListInfo = new FriendListInfo();
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                // Only six fields are read, each with getString. One missing key
                                // aborts into the catch after earlier entries of the batch were
                                // already added.
                                friendListInfo.setname(jsonObject.getString("name"));
                                friendListInfo.setopen_id(jsonObject.getString("open_id"));
                                friendListInfo.setage(jsonObject.getString("age"));
                                friendListInfo.setgender(jsonObject.getString("gender"));
                                friendListInfo.setheadimg(jsonObject.getString("headimg"));
                                friendListInfo.setpageviews(jsonObject.getString("pageviews"));
                                // Inserting at index 0 puts the batch in reverse order ahead of
                                // older entries.
                                friendInfos.add(0, friendListInfo);
                            }
                            Message message = new Message();
                            message.what = 1;
                            handler.sendMessage(message);
                        } else {
                            Message message = new Message();
                            message.what = 0;
                            handler.sendMessage(message);
                        }
                    } else {
                        Message message = new Message();
                        message.what = 0;
                        handler.sendMessage(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Message message = new Message();
                    message.what = 0;
                    handler.sendMessage(message);
                }
            }
        }).start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("test","---------onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d("test","---------onActivityCreated");
        super.onActivityCreated(savedInstanceState);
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

    @Override
    public void onPause() {
        Log.d("test","---------onPause");
        super.onPause();
        // Forget the adapter and publish the list to FriendFragment, so the next onCreateView can
        // reuse it.
        listViewAdapter=null;
        FriendFragment.friendInfos2 = friendInfos;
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


    /**
     * Adapter over the list reference it is given; notifyDataSetChanged shows later additions.
     */
    public class MyAdapter extends BaseAdapter {
        public LayoutInflater mInflater;
        private Context ctx = null;
        private List<FriendListInfo> friendInfos;

        public MyAdapter(Context context, List<FriendListInfo> friendInfos) {
            mInflater = LayoutInflater.from(context);
            ctx = context;
            this.friendInfos = friendInfos;
        }

        public int getCount() {
            return friendInfos.size();
        }

        public Object getItem(int position) {
            return friendInfos.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Holds the avatar and age views of a recycled cell.
         */
        public final class ViewHolder {
            public ImageView imageView;
            public TextView textView;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHoder = null;
            // A new cell is inflated and tagged only when nothing is recycled.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.image_item_view, null);
                viewHoder = new ViewHolder();
                viewHoder.imageView = (ImageView) convertView.findViewById(R.id.async_image);
                viewHoder.textView = (TextView) convertView.findViewById(R.id.async_age);
                convertView.setTag(viewHoder);
            } else {
                viewHoder = (ViewHolder) convertView.getTag();
            }
            // Only the exact text "NULL" picks the default avatar. Empty or any other values go to
            // Glide, whose placeholder and error image are that same avatar.
            if (friendInfos.get(position).getheadimg().equals("NULL")) {
                viewHoder.imageView.setImageResource(R.drawable.username);
            } else {
                Glide.with(ctx)
                        .load(friendInfos.get(position).getheadimg())
                        .centerCrop()
                        .placeholder(R.drawable.username)
                        .error(R.drawable.username)
                        .into(viewHoder.imageView);
            }
            // Age is shown as text. Gender "1" gets a blue badge and anything else a red one, both
            // with white text.
            viewHoder.textView.setText(friendInfos.get(position).getage());
            if (friendInfos.get(position).getgender().equals("1")) {
                viewHoder.textView.setTextColor(ctx.getResources().getColor(R.color.white));
                viewHoder.textView.setBackgroundResource(R.drawable.yuan_blue);
            } else {
                viewHoder.textView.setTextColor(ctx.getResources().getColor(R.color.white));
                viewHoder.textView.setBackgroundResource(R.drawable.yuan_red);
            }
            return convertView;
        }
    }
}
