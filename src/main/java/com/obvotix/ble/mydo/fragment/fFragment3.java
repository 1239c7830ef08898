/*
 * Shows the signed-in user's own profile, read from the static FriendFragment.myInfo. The view is
 * filled once when created and again each time upInfo is called. upInfo goes through a Handler, so
 * the refresh runs on the thread that created the fragment even when called from elsewhere.
 * Pictures load through Glide, preferring the first profile photo and falling back to the head
 * image, then a default drawable.
 */
package com.obvotix.ble.mydo.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obvotix.ble.mydo.FriendInfo;
import com.obvotix.ble.mydo.R;

import org.json.JSONArray;

// 我的资料
public class fFragment3 extends Fragment {
    private ImageView user_image;
    private TextView user_name;
    private TextView user_age;
    private TextView user_gender;
    private TextView user_like_num;
    private TextView user_visitor_num;

    private TextView user_account01;
    private TextView user_account02;
    private TextView user_account03;
    private TextView user_account01_value;
    private TextView user_account02_value;
    private TextView user_account03_value;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            update();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.ffragment3, container, false);

        user_image = (ImageView) rootView.findViewById(R.id.fset_user_image);
        user_name = (TextView) rootView.findViewById(R.id.fset_user_name_value);
        user_age = (TextView) rootView.findViewById(R.id.fset_user_age_value);
        user_gender = (TextView) rootView.findViewById(R.id.fset_user_gender_value);
        user_like_num = (TextView) rootView.findViewById(R.id.fset_user_like_num);
        user_visitor_num = (TextView) rootView.findViewById(R.id.fset_user_visitor_num);

        user_account01 = (TextView) rootView.findViewById(R.id.fset_user_account01);
        user_account02 = (TextView) rootView.findViewById(R.id.fset_user_account02);
        user_account03 = (TextView) rootView.findViewById(R.id.fset_user_account03);
        user_account01_value = (TextView) rootView.findViewById(R.id.fset_user_account01_value);
        user_account02_value = (TextView) rootView.findViewById(R.id.fset_user_account02_value);
        user_account03_value = (TextView) rootView.findViewById(R.id.fset_user_account03_value);

        update();
        return rootView;
    }

    // FriendFragment 取得我的资料后调用
    public void upInfo() {
        // May be called before the view exists or after the fragment is detached; update then
        // returns without touching any views.
        handler.sendEmptyMessage(1);
    }

    private void update() {
        FriendInfo info = FriendFragment.myInfo;
        // A null user_name means onCreateView has not run yet; a null getActivity means the
        // fragment is detached, and getString and Glide need a context.
        if (info == null || user_name == null || getActivity() == null) return;

        user_name.setText(info.getname());
        user_age.setText(info.getage());
        // Only "1" maps to str_nan; any other value, including empty, shows str_nv.
        if (info.getgender().equals("1")) {
            user_gender.setText(getString(R.string.str_nan));
        } else {
            user_gender.setText(getString(R.string.str_nv));
        }
        user_like_num.setText(info.getstar());
        user_visitor_num.setText(info.getpageviews());

        user_account01.setText(info.getplatform());
        user_account01_value.setText(info.getaccount());
        user_account02.setText(info.getplatform_other());
        user_account02_value.setText(info.getaccount_other());
        user_account03.setText(info.getplatform_another());
        user_account03_value.setText(info.getaccount_another());

        // 第一张照片，没有就用头像
        String url = null;
        // The photo field holds a JSON array of URLs as a string, and the text "null" or "NULL"
        // means there is none. For example, ["a.jpg","b.jpg"] gives "a.jpg", while "[]" leaves url
        // null.
        if (info.getphoto().length() > 0 && !info.getphoto().equals("null") && !info.getphoto().equals("NULL")) {
            try {
                JSONArray jsonArray = new JSONArray(info.getphoto());
                if (jsonArray.length() > 0) url = jsonArray.getString(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (url == null && info.getheadimg().length() > 0 && !info.getheadimg().equals("null") && !info.getheadimg().equals("NULL"))
            url = info.getheadimg();

        if (url == null) {
            Glide.clear(user_image);    // 之前的图片还在加载时不能盖过默认头像
            user_image.setImageResource(R.drawable.username);
        } else {
            // The placeholder and the error image are both the default avatar, so a slow or failed
            // load never leaves the view blank.
            Glide.with(getActivity())
                    .load(url)
                    .centerCrop()
                    .placeholder(R.drawable.username)
                    .error(R.drawable.username)
                    .into(user_image);
        }
    }
}
