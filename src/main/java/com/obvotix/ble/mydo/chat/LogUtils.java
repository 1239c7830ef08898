/*
 * Static logging wrappers over android.util.Log. Each one-argument method forwards to its
 * two-argument form with LOG_TAG, and each two-argument method writes only when LOG_SWITCH is
 * true.
 */
package com.obvotix.ble.mydo.chat;

import android.content.Context;
import android.util.Log;

/**
 * log工具类
 */
public class LogUtils {

    /**
     * log的开关
     **/
    public static final boolean LOG_SWITCH = false;

    /**
     * log的TAG
     **/
    public static final String LOG_TAG = "TASK_MANAGER";

    /**
     * With LOG_SWITCH false, every call here writes nothing; setting it to true sends one-argument
     * calls to Log under the tag TASK_MANAGER.
     */
    public static void i(String msg) {
        i(LOG_TAG, msg);
    }

    public static void e(String msg) {
        e(LOG_TAG, msg);
    }

    public static void d(String msg) {
        d(LOG_TAG, msg);
    }

    public static void w(String msg) {
        w(LOG_TAG, msg);
    }

    public static void v(String msg) {
        v(LOG_TAG, msg);
    }

    public static void i(String tag, String msg) {
        if (LOG_SWITCH) {
            Log.i(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (LOG_SWITCH) {
            Log.e(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (LOG_SWITCH) {
            Log.d(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (LOG_SWITCH) {
            Log.w(tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        if (LOG_SWITCH) {
            Log.v(tag, msg);
        }
    }

    public static void toast(Context context, String msg) {
    }

}
