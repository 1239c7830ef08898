/*
 * Abstract base activity that shows a common layout with a back button and places one
 * subclass-supplied fragment in its container. onCreate sets the layout, wires the back button to
 * finish(), then asks getBindFragment for the fragment and installs it, so the container already
 * exists when the replace runs.
 */
package com.obvotix.ble.mydo.chat;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obvotix.ble.mydo.R;

/**
 * 公用FragmentActivity
 * 
 */
public abstract class BaseFragmentActivity extends FragmentActivity {

    // 提供Fragment接口方法，用于绑定Fragment
    public abstract Fragment getBindFragment();

    private Button mReturnBtn;

    private TextView title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_with_fragment);// 设置Activity显示的布局
        mReturnBtn = (Button) findViewById(R.id.btn_chat_back);
        mReturnBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        title = (TextView) findViewById(R.id.btn_chat_title);
        setFragment(getBindFragment());
    }

    // Activity绑定Fragment
    public void setFragment(Fragment fragment) {
        // replace removes whatever fragment is already in lay_fragment; commit schedules the
        // change rather than applying it at once.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.lay_fragment, fragment).commit();
    }
}
