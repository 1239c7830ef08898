/*
 * Shows another user's profile, fetched by the open_id passed in the launching intent under
 * "OPEN_ID". onCreate binds views and listeners, shows a loading dialog and calls getUserInfo.
 * getUserInfo downloads and parses the profile on a worker thread into friendInfo and isFollowed,
 * then posts to handler. The handler runs on the main thread: message 1 runs update to fill the
 * views, message 2 only dismisses the loading dialog, and message 0 dismisses it and closes the
 * screen. Photo taps cycle through up to four images using num and index, and the like button
 * flips the follow state and reports it to the server in the background.
 */
package com.obvotix.ble.mydo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.obvotix.ble.mydo.fragment.FriendFragment;
import com.obvotix.ble.mydo.utils.DialogCreator;
import com.zhy.http.okhttp.OkHttpUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserActivity extends Activity implements View.OnClickListener {
    private Button mReturnBtn;         //返回

    /**
     * Filled by getUserInfo on its worker thread and read on the main thread by update and the
     * account-row listeners; null until a profile has parsed.
     */
    private FriendInfo friendInfo;
    private String open_id;

    private LinearLayout user_Layout_account_01;
    private LinearLayout user_Layout_account_02;
    private LinearLayout user_Layout_account_03;

    private ImageView user_gender;
    private ImageView user_like;
    private TextView user_name;
    private TextView user_age;
    private TextView user_like_num;

    private TextView user_add_account_01;
    private TextView user_add_account_02;
    private TextView user_add_account_03;

    private TextView user_account_01;
    private TextView user_account_02;
    private TextView user_account_03;

    private ImageView user_phote;
    private ImageView user_phote2;
    private ImageView user_phote3;
    private ImageView user_phote4;

    /**
     * Count of URLs in the profile's photo JSON array, set by update; the photo tap handlers
     * compare it against the slot number to decide which image comes next.
     */
    private int num;
    /**
     * Number, 1 to 4, of the photo slot last made visible through changePhoto.
     */
    private int index;

    /**
     * Whether the signed-in user (FriendFragment.my_open_id) follows this profile; set from the
     * server's followed list and flipped by the like button.
     */
    private boolean isFollowed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_user);

        // The dialog stays up until handler receives message 0 or 2. That happens once the first
        // photo finishes or fails, or right away when there is no photo list to wait for.
        dialog = DialogCreator.createLoadingDialog(UserActivity.this, getString(R.string.jmui_loading));
        dialog.show();

        // Used unencoded as a query value in getUserInfo and as the follow target in the like
        // request.
        open_id = getIntent().getStringExtra("OPEN_ID");

        mReturnBtn = (Button) findViewById(R.id.btn_user_back);
        mReturnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        user_gender = (ImageView) findViewById(R.id.user_gender);
        user_like = (ImageView) findViewById(R.id.user_like);

        user_like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The icon and isFollowed change before the request is sent, and the server's
                // reply is read but discarded, so a failed request still leaves the screen showing
                // the new state.
                final String reattention;
                if(isFollowed) {
                    isFollowed=false;
                    user_like.setImageResource(R.drawable.profile_like_normal_bg);
                    reattention="2";              //取消关注
                } else {
                    isFollowed=true;
                    user_like.setImageResource(R.drawable.profile_liked_bg);
                    reattention="1";              //关注
                }

                // execute() blocks until the response arrives, so the request runs on its own
                // thread; any exception is only printed.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            OkHttpUtils.get().url("https://share-host.example/share/attention.php")
                                    .addParams("open_id",open_id)
                                    .addParams("own_open_id", FriendFragment.my_open_id)
                                    .addParams("reattention",reattention)
                                    .build().execute().body().string();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });

        user_name = (TextView) findViewById(R.id.user_name);
        user_age = (TextView) findViewById(R.id.user_age);
        user_like_num = (TextView) findViewById(R.id.user_like_num);

        user_add_account_01 = (TextView) findViewById(R.id.user_add_account_01);
        user_add_account_02 = (TextView) findViewById(R.id.user_add_account_02);
        user_add_account_03 = (TextView) findViewById(R.id.user_add_account_03);

        user_account_01 = (TextView) findViewById(R.id.user_account_01);
        user_account_02 = (TextView) findViewById(R.id.user_account_02);
        user_account_03 = (TextView) findViewById(R.id.user_account_03);

        user_phote = (ImageView) findViewById(R.id.user_phote);

        // Tapping the visible photo advances to the next slot that has an image, wrapping to the
        // first. With num = 3: photo 1 goes to 2, photo 2 goes to 3 because num > 2, and photo 3
        // goes back to 1 because num > 3 fails.
        user_phote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With zero or one photo nothing changes, so the first slot stays shown.
                if (num > 1) {
                    index = 2;
                    changePhoto(index);
                }
            }
        });

        user_phote2 = (ImageView) findViewById(R.id.user_phote2);
        user_phote2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (num > 2) {
                    index = 3;
                    changePhoto(index);
                } else {
                    index = 1;
                    changePhoto(index);
                }
            }
        });

        user_phote3 = (ImageView) findViewById(R.id.user_phote3);
        user_phote3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (num > 3) {
                    index = 4;
                    changePhoto(index);
                } else {
                    index = 1;
                    changePhoto(index);
                }
            }
        });

        user_phote4 = (ImageView) findViewById(R.id.user_phote4);
        user_phote4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fourth slot is the last one, so a tap here wraps to the first.
                index = 1;
                changePhoto(index);
            }
        });

        user_Layout_account_01 = (LinearLayout) findViewById(R.id.user_Layout03);
        user_Layout_account_01.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(user_account_01.length() > 0) {              // update() 显示了这个账号
                    ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    // Copies the account value itself, while the row's visible label
                    // user_account_01 holds the platform name.
                    ClipData mClipData = ClipData.newPlainText("text", friendInfo.getaccount());
                    cm.setPrimaryClip(mClipData);
                    Toast.makeText(UserActivity.this, getString(R.string.str_jtb), Toast.LENGTH_LONG).show();
                }
            }
        });

        user_Layout_account_02 = (LinearLayout) findViewById(R.id.user_Layout04);
        user_Layout_account_02.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(user_account_02.length() > 0) {              // update() 显示了这个账号
                    ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData mClipData = ClipData.newPlainText("text", friendInfo.getaccount_other());
                    cm.setPrimaryClip(mClipData);
                    Toast.makeText(UserActivity.this, getString(R.string.str_jtb), Toast.LENGTH_LONG).show();
                }
            }
        });

        user_Layout_account_03 = (LinearLayout) findViewById(R.id.user_Layout05);
        user_Layout_account_03.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(user_account_03.length() > 0) {              // update() 显示了这个账号
                    ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData mClipData = ClipData.newPlainText("text", friendInfo.getaccount_another());
                    cm.setPrimaryClip(mClipData);
                    Toast.makeText(UserActivity.this, getString(R.string.str_jtb), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Called after every view is bound, because update writes to these views once the reply
        // arrives.
        getUserInfo();
    }

    /**
     * Shared by onCreate and handler; set to null after dismissal so that later messages 0 or 2
     * skip it.
     */
    private Dialog dialog;
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The fetch or parse failed or the profile came back empty, so the screen closes.
                case 0:
                    if(dialog != null) {
                        try {
                            dialog.dismiss();
                            dialog=null;
                        } catch (Exception e) {e.printStackTrace();}
                    }
                    finish();
                    break;
                case 1:
                    // The profile has parsed; update fills the views and in turn posts 2 to drop
                    // the dialog.
                    update();
                    break;
                case 2:
                    // More than one message 2 can arrive, for example from the first image's
                    // listener and from the catch in update; the null check makes the repeats
                    // harmless.
                    if(dialog != null) {
                        try {
                            dialog.dismiss();
                            dialog=null;
                        } catch (Exception e) {e.printStackTrace();}
                    }
                    break;
            }
        }
    };

    /**
     * Hides all four photo views, then shows the one for index; a value outside 1 to 4 leaves all
     * of them hidden.
     */
    private void changePhoto(int index) {
        user_phote.setVisibility(View.GONE);
        user_phote2.setVisibility(View.GONE);
        user_phote3.setVisibility(View.GONE);
        user_phote4.setVisibility(View.GONE);

        switch (index) {
            case 1:
                user_phote.setVisibility(View.VISIBLE);
                break;
            case 2:
                user_phote2.setVisibility(View.VISIBLE);
                break;
            case 3:
                user_phote3.setVisibility(View.VISIBLE);
                break;
            case 4:
                user_phote4.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * The lifecycle overrides below only call through to the superclass.
     */
    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

    /**
     * Runs the network call and JSON parsing off the main thread and reports through handler. It
     * posts 1 on success. It posts 0 when res is not "1", when data is empty or the text "null",
     * or when anything throws, including a missing key, since JSONObject.getString throws for
     * absent fields.
     */
    private void getUserInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = "https://share-host.example/share/getUser.php?open_id=" + open_id;

                try {
                    String ret = OkHttpUtils.get().url(url).build().execute().body().string();
                    JSONObject jsonObj = new JSONObject(ret);

                    // data is read as text and parsed again as a JSON array, and only its first
                    // object is used.
                    if (jsonObj.getString("res").equals("1")) {
                        String res = jsonObj.getString("data");

                        if (res.length() > 0 && !res.equals("null")) {
                            JSONArray jsonArray = new JSONArray(res);
                            JSONObject jsonObject = jsonArray.getJSONObject(0);
                            friendInfo = new FriendInfo();
                            friendInfo.setname(jsonObject.getString("name"));
                            friendInfo.setopen_id(jsonObject.getString("open_id"));
                            friendInfo.setage(jsonObject.getString("age"));
                            friendInfo.setgender(jsonObject.getString("gender"));
                            friendInfo.sethobby(jsonObject.getString("hobby"));
                            friendInfo.setheadimg(jsonObject.getString("headimg"));
                            friendInfo.setphoto(jsonObject.getString("photo"));
                            friendInfo.setfollowed(jsonObject.getString("followed"));
                            friendInfo.setpageviews(jsonObject.getString("pageviews"));
                            friendInfo.setstar(jsonObject.getString("star"));
                            friendInfo.setplatform(jsonObject.getString("platform"));
                            friendInfo.setaccount(jsonObject.getString("account"));
                            friendInfo.setplatform_other(jsonObject.getString("platform_other"));
                            friendInfo.setaccount_other(jsonObject.getString("account_other"));
                            friendInfo.setplatform_another(jsonObject.getString("platform_another"));
                            friendInfo.setaccount_another(jsonObject.getString("account_another"));

                            // followed holds follower open_ids separated by ';'. With "a1;b2;c3"
                            // and my_open_id "b2", the loop matches the second entry and sets
                            // isFollowed. Nothing here sets it back to false, so without a match
                            // it keeps its default false.
                            if(friendInfo.getfollowed().length() > 0 && !friendInfo.getfollowed().equals("null") && !friendInfo.getfollowed().equals("NULL")) {
                                try {
                                    String[] followed = friendInfo.getfollowed().split(";");
                                    for (String str : followed) {
                                        if(FriendFragment.my_open_id.equals(str)) {
                                            isFollowed=true;
                                            break;
                                        }
                                    }
                                } catch (Exception e) {e.printStackTrace();}
                            }

                            // Sent only after friendInfo and isFollowed are both set, so update
                            // sees the finished values.
                            Message msg = new Message();
                            msg.what = 1;
                            handler.sendMessage(msg);

                        } else {
                            Message msg = new Message();
                            msg.what = 0;
                            handler.sendMessage(msg);
                        }
                    } else {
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
     * Runs on the main thread through message 1 and needs friendInfo to be non-null.
     */
    private void update() {
        // A name equal to the str_yhms resource text counts as a placeholder, so the layout's
        // existing text is kept.
        if (!friendInfo.getname().equals(getString(R.string.str_yhms))) {
            user_name.setText(friendInfo.getname());
        }

        user_age.setText(friendInfo.getage());
        user_like_num.setText(friendInfo.getstar());

        // Gender "1" picks the male icon; any other value, including empty, shows the female icon.
        if (friendInfo.getgender().equals("1")) {
            user_gender.setImageResource(R.drawable.male_icon);
        } else {
            user_gender.setImageResource(R.drawable.female_icon);
        }

        if(isFollowed) {
            user_like.setImageResource(R.drawable.profile_liked_bg);
        } else {
            user_like.setImageResource(R.drawable.profile_like_normal_bg);
        }

        // An account row is shown only when the platform and the account are both non-empty and
        // neither is the text null in either case. The platform must also differ from the
        // str_account01 placeholder and the account from str_yhms. Otherwise both labels are
        // cleared, and the row's click listener then skips the copy.
        if (friendInfo.getplatform().length() > 0 && friendInfo.getaccount().length() > 0 &&
            !friendInfo.getplatform().equals("null") && !friendInfo.getplatform().equals("NULL") && !friendInfo.getaccount().equals("null") && !friendInfo.getaccount().equals("NULL") &&
            !friendInfo.getplatform().equals(getString(R.string.str_account01)) && !friendInfo.getaccount().equals(getString(R.string.str_yhms))) {
            user_add_account_01.setText("ADD ON");
            user_account_01.setText(friendInfo.getplatform());
        } else {
            user_add_account_01.setText("");
            user_account_01.setText("");
        }

        // Same rule for the second platform and account pair, and again below for the third.
        if(friendInfo.getplatform_other().length() > 0 && friendInfo.getaccount_other().length() > 0 &&
            !friendInfo.getplatform_other().equals("null") && !friendInfo.getplatform_other().equals("NULL") && !friendInfo.getaccount_other().equals("null") && !friendInfo.getaccount_other().equals("NULL") &&
            !friendInfo.getplatform_other().equals(getString(R.string.str_account01)) && !friendInfo.getaccount_other().equals(getString(R.string.str_yhms))) {
            user_add_account_02.setText("ADD ON");
            user_account_02.setText(friendInfo.getplatform_other());
        } else {
            user_add_account_02.setText("");
            user_account_02.setText("");
        }

        if(friendInfo.getplatform_another().length() > 0 && friendInfo.getaccount_another().length() > 0 &&
            !friendInfo.getplatform_another().equals("null") && !friendInfo.getplatform_another().equals("NULL") && !friendInfo.getaccount_another().equals("null") && !friendInfo.getaccount_another().equals("NULL") &&
            !friendInfo.getplatform_another().equals(getString(R.string.str_account01)) && !friendInfo.getaccount_another().equals(getString(R.string.str_yhms))) {
            user_add_account_03.setText("ADD ON");
            user_account_03.setText(friendInfo.getplatform_another());
        } else {
            user_add_account_03.setText("");
            user_account_03.setText("");
        }

        // photo is a JSON array of image URLs stored as text; an absent value can arrive as the
        // literal null.
        if (friendInfo.getphoto().length() > 0 && !friendInfo.getphoto().equals("null") && !friendInfo.getphoto().equals("NULL")) {
            try {
                JSONArray jsonArray = new JSONArray(friendInfo.getphoto());
                num = jsonArray.length();

                if (num > 0) {
                    index = 1;

                    String url = jsonArray.getString(0);

                    // The loading dialog waits on the first photo only. Both callbacks post 2, and
                    // returning false lets Glide carry on with its normal handling of the image or
                    // the error.
                    Glide.with(this).load(url).centerCrop()
                            .listener(new RequestListener() {
                                @Override
                                public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
                                    Message msg = new Message();
                                    msg.what = 2;
                                    handler.sendMessage(msg);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    Message msg = new Message();
                                    msg.what = 2;
                                    handler.sendMessage(msg);
                                    return false;
                                }
                            })
                            .into(user_phote);

                    // getString throws JSONException for an index past the array's end. A list of
                    // one to three photos therefore reaches the catch below after the earlier
                    // images are queued, and that catch also posts 2.
                    if(jsonArray.getString(1) != null && jsonArray.getString(1).length() > 0) {
                        Glide.with(this).load(jsonArray.getString(1)).centerCrop().into(user_phote2);
                    }

                    if(jsonArray.getString(2) != null && jsonArray.getString(2).length() > 0) {
                        Glide.with(this).load(jsonArray.getString(2)).centerCrop().into(user_phote3);
                    }

                    if(jsonArray.getString(3) != null && jsonArray.getString(3).length() > 0) {
                        Glide.with(this).load(jsonArray.getString(3)).centerCrop().into(user_phote4);
                    }
                } else {
                    // An empty array leaves num at 0, so photo taps never move past the first
                    // slot.
                    Message msg = new Message();
                    msg.what = 2;
                    handler.sendMessage(msg);
                }

            } catch (Exception e) {
                e.printStackTrace();
                Message msg = new Message();
                msg.what = 2;
                handler.sendMessage(msg);
            }
        } else {
            // With no photo list there is nothing to wait for, so the dialog goes at once and the
            // head image, if present, fills the first slot.
            Message msg = new Message();
            msg.what = 2;
            handler.sendMessage(msg);

            try {
                if (friendInfo.getheadimg().length() > 0) {
                    Glide.with(this)
                            .load(friendInfo.getheadimg())
                            .centerCrop()
                            .into(user_phote);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
