/*
 * Chat screen for one other party that hosts a ChattingFragment, reads MyInfo and OtherInfo from
 * the launching intent, and keeps a title with the other party's name and status. onCreate creates
 * the fragment through getBindFragment, and the clear button, UpdateUserStat and onKeyDown all use
 * that stored instance afterwards.
 */
package com.obvotix.ble.mydo.chat;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.obvotix.ble.mydo.R;

import dev.mxw.im.ui.fragment.ChattingFragment;
import dev.mxw.im.user.MyInfo;
import dev.mxw.im.user.OtherInfo;

public class ChattingWithSingleActivity extends FragmentActivity {

    ChattingFragment mChattingFragment;
    Button mReturnBtn;
    TextView clear;

    TextView title;

    /**
     * Each call reads the extra again from the intent; a missing "myInfo" extra yields null.
     */
    public MyInfo getMyInfo() {
        return (MyInfo) getIntent().getSerializableExtra("myInfo");
    }

    public OtherInfo getOtherInfo() {
        return (OtherInfo) getIntent().getSerializableExtra("otherInfo");
    }

    /**
     * Builds the title from the fragment's other-party name, a " - " separator, and
     * R.string.str_wjzx when the fragment's status is "1", otherwise R.string.str_wjbzx. The
     * status must be non-null, and onCreate must already have created the fragment.
     */
    public void UpdateUserStat() {

        if (mChattingFragment.getOtherToyStat().equals("1")) {

            title.setText(mChattingFragment.getOtherName() + " - " + getString(R.string.str_wjzx));
        } else {
            title.setText(mChattingFragment.getOtherName() + " - " + getString(R.string.str_wjbzx));
        }
    }


    public Fragment getBindFragment() {
        mChattingFragment = new ChattingFragment();
        return mChattingFragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The translucent status-bar and navigation-bar flags are added only on API 19 (KITKAT)
        // and later.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){  //4.4 以上透明状态栏

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        }
        setContentView(R.layout.activity_common_with_fragment);// 设置Activity显示的布局
        mReturnBtn = (Button) findViewById(R.id.btn_chat_back);

        mReturnBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        clear = (TextView) findViewById(R.id.btn_chat_clear);

        clear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clearMSG();
            }
        });
        title = (TextView) findViewById(R.id.btn_chat_title);

        setFragment(getBindFragment());
        // The first title comes from the intent's OtherInfo rather than from the fragment, which
        // may not be attached yet after the commit above.
        if (getOtherInfo().gettoy_Stat().equals("1")) {

            title.setText(getOtherInfo().getOtherName() + getString(R.string.str_dfwjzx));
        } else {
            title.setText(getOtherInfo().getOtherName() + getString(R.string.str_dfwjbzx));
        }
    }

    // Activity绑定Fragment
    public void setFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.lay_fragment, fragment).commit();
    }
    private void clearMSG() {
        // instanceof is false for null, so this also skips the call while no fragment exists.
        if (mChattingFragment instanceof ChattingFragment) {

            mChattingFragment.clearMSG();
        }
    }
    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event){
        if (mChattingFragment instanceof ChattingFragment) {
            mChattingFragment.onKeyDown(keyCode,event);
            // The flag is read after the fragment has handled the key. False returns false at once
            // and bypasses super.onKeyDown; true lets the default handling run.
            boolean returnReslut=mChattingFragment.returnReslut;
            if (!returnReslut)
                return returnReslut;
        }
        return super.onKeyDown(keyCode, event);
    }
}
