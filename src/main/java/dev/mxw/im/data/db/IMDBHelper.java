/*
 * Creates the local SQLite database file im.db holding one message table. SQLiteOpenHelper runs
 * onCreate when the database is first opened and has no schema yet, and runs onUpgrade when the
 * stored version is below DB_VERSION.
 */
package dev.mxw.im.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class IMDBHelper extends SQLiteOpenHelper {
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade on devices that already hold an
     * older database.
     */
    private static final int DB_VERSION = 1;
    private Context mContext;

    public IMDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public IMDBHelper(Context context) {
        this(context, "im.db", null, DB_VERSION);
        this.mContext = context;
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets the statement run without error when the table is already there;
        // MESSAGE_ID, as INTEGER PRIMARY KEY, becomes an alias for SQLite's rowid.
        String createMsgTableStatement = "CREATE TABLE IF NOT EXISTS IM_MESSAGE_TABLE (" +
                "MESSAGE_ID INTEGER PRIMARY KEY, " +
                "MESSAGE_STATUS NUMERIC, " +
                "MESSAGE_TYPE NUMERIC, " +
                "MESSAGE_TIME NUMERIC, " +
                "MESSAGE_OWNER NUMERIC, " +
                "OTHER NUMERIC, " +
                "MESSAGE_FROM NUMERIC, " +
                "MESSAGE_TO NUMERIC, " +
                "CONTENT TEXT, " +
                "CUSTOM TEXT, " +
                "UN_READ NUMERIC, " +
                "FILE_PATH TEXT);";

        db.execSQL(createMsgTableStatement);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
