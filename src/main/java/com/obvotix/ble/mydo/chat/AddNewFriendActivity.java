/*
 * Screen that sends a friend request. The add button checks that the typed ID is neither empty nor
 * the signed-in user's own ID. It then packs an iMessage with the add-friend command, sender,
 * target and optional note into a broadcast and closes. The back button closes without sending.
 */
package com.obvotix.ble.mydo.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obvotix.ble.mydo.R;
import com.obvotix.ble.mydo.UploadFileService;

//添加好友
public class AddNewFriendActivity extends Activity {

    private Button mReturnBtn;
    private Button mAddBtn;
    private EditText mUserId;
    private EditText mMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){  //4.4 以上透明状态栏

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        }
        setContentView(R.layout.activity_add_friend);

        mUserId = (EditText) findViewById(R.id.edit_add_friend);
        mMsg = (EditText) findViewById(R.id.edit_add_friend_msg);

        mReturnBtn = (Button) findViewById(R.id.btn_add_friend_back);
        mReturnBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mAddBtn = (Button) findViewById(R.id.btn_add_friend);
        mAddBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Trimmed, so an ID made only of spaces is rejected as empty.
                String uid = mUserId.getText().toString().trim();
                if (uid.equals("")) {
                    Toast.makeText(AddNewFriendActivity.this, getString(R.string.username_not_null_toast), Toast.LENGTH_SHORT).show();
                } else if (uid.equals(UploadFileService.me.getuserUid())) {
                    Toast.makeText(AddNewFriendActivity.this, getString(R.string.username_not_self), Toast.LENGTH_SHORT).show();
                } else {
                    iMessage msg = new iMessage();
                    msg.setCmd(UploadFileService.CMD_ADD_FRIEND);
                    msg.setUid(UploadFileService.me.getuserUid());
                    msg.setTo_Uid(uid);
                    // An empty note is sent as an empty string, not null.
                    msg.setMessage(mMsg.getText().toString().trim());
                    // Delivery is left to whatever receiver handles this action. Nothing here
                    // waits for an answer, so the toast below reports the request as sent, not as
                    // accepted.
                    Intent msg_intent = new Intent("com.obvotix.ble.dolp.ACTION_NEW_MSG");
                    Bundle bunlder = new Bundle();//创建Bundle对象
                    // Stored under "MSG", the key the receiving side reads the parcel from.
                    bunlder.putParcelable("MSG", msg);//装入我们创建的对象
                    msg_intent.putExtras(bunlder);//将Bundle添加到intent
                    sendBroadcast(msg_intent);
                    Toast.makeText(AddNewFriendActivity.this, getString(R.string.add_friend_toast), Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
    }
}
