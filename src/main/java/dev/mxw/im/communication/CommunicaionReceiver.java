/*
 * A singleton that stores incoming chat messages in IM_MESSAGE_TABLE and tells one listener which
 * peer sent them. Both receive methods store through saveMessage with owner OWNER_HIS and OTHER
 * set to the sender, then notify. getMessages and clearMessages select rows by OTHER, the peer id
 * that groups one conversation. The database helper is created lazily and rebuilt when the
 * application instance changes.
 */
package dev.mxw.im.communication;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.obvotix.ble.mydo.BaseApplication;

import dev.mxw.im.data.db.IMDBHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

//收到的聊天消息存入 IM_MESSAGE_TABLE，并通知打开着的与该好友的对话
public class CommunicaionReceiver {

    public static final int TYPE_TEXT = 0;
    public static final int TYPE_PIC = 1;
    public static final int TYPE_SOUND = 2;
    public static final int TYPE_VIBRATE = 3;

    public static final int OWNER_MINE = 0;  //我发的
    public static final int OWNER_HIS = 1;   //对方发的

    public interface OnReceiveListener {
        void onReceive(int otherIdNo);
    }

    private static CommunicaionReceiver mDefault;
    private Context mContext;
    private IMDBHelper mDBHelper;
    private OnReceiveListener mListener;

    /**
     * Synchronized so that two threads calling at once cannot create two instances.
     */
    public static synchronized CommunicaionReceiver getDefault() {
        if (mDefault == null) {
            mDefault = new CommunicaionReceiver();
        }
        return mDefault;
    }

    public void setOnReceiveListener(OnReceiveListener listener) {
        mListener = listener;
    }

    public void onReceiveText(int fromIdNo, int toIdNo, String json) {
        try {
            String text = new JSONObject(json).getString("data");
            // The peer is the sender here, so OTHER and MESSAGE_FROM both get fromIdNo. Text
            // messages store an empty FILE_PATH.
            saveMessage(TYPE_TEXT, OWNER_HIS, fromIdNo, fromIdNo, toIdNo, text, "");
        } catch (JSONException e) {
            e.printStackTrace();
            // Malformed JSON stores nothing and skips the listener.
            return;
        }
        notifyReceive(fromIdNo);
    }

    //type: 1 图片, 2 声音, 3 震动; url 存在 CONTENT
    public void onReceiveFile(int fromIdNo, int toIdNo, String path, String url, int type) {
        // type is stored exactly as passed; nothing checks it against the TYPE_ constants.
        saveMessage(type, OWNER_HIS, fromIdNo, fromIdNo, toIdNo, url, path);
        notifyReceive(fromIdNo);
    }

    private void notifyReceive(int otherIdNo) {
        // Reading the field once into a local keeps the null check and the call on the same
        // listener, even if setOnReceiveListener runs in between.
        OnReceiveListener listener = mListener;
        if (listener != null) {
            listener.onReceive(otherIdNo);
        }
    }

    private synchronized SQLiteDatabase getDB() {
        // The helper is rebuilt whenever BaseApplication.getInstance() returns a different object
        // than the one it was made with. getWritableDatabase is then called on every use.
        if (mDBHelper == null || mContext != BaseApplication.getInstance()) {
            mContext = BaseApplication.getInstance();
            mDBHelper = new IMDBHelper(mContext);
        }
        return mDBHelper.getWritableDatabase();
    }

    public void saveMessage(int type, int owner, int other, int from, int to, String content, String filePath) {
        ContentValues values = new ContentValues();
        values.put("MESSAGE_TYPE", type);
        // This is the local time of storing, in milliseconds, not a time sent by the peer.
        values.put("MESSAGE_TIME", System.currentTimeMillis());
        values.put("MESSAGE_OWNER", owner);
        values.put("OTHER", other);
        values.put("MESSAGE_FROM", from);
        values.put("MESSAGE_TO", to);
        values.put("CONTENT", content);
        values.put("FILE_PATH", filePath);
        getDB().insert("IM_MESSAGE_TABLE", null, values);
    }

    //与某好友的全部消息，最早的在前
    public List<ContentValues> getMessages(int other) {
        List<ContentValues> list = new ArrayList<ContentValues>();
        // The order comes from MESSAGE_ID, so it follows insertion order rather than MESSAGE_TIME.
        // If there are no rows the list is empty.
        Cursor cursor = getDB().query("IM_MESSAGE_TABLE", null, "OTHER=?", new String[]{String.valueOf(other)},
                null, null, "MESSAGE_ID ASC");
        while (cursor.moveToNext()) {
            ContentValues values = new ContentValues();
            // Each row is copied out so the cursor can be closed before the list is returned.
            DatabaseUtils.cursorRowToContentValues(cursor, values);
            list.add(values);
        }
        cursor.close();
        return list;
    }

    public void clearMessages(int other) {
        // OTHER is the peer for both directions, so this removes the whole conversation, both sent
        // and received messages.
        getDB().delete("IM_MESSAGE_TABLE", "OTHER=?", new String[]{String.valueOf(other)});
    }
}
