/*
 * Holds one static screen wake lock: calling keepScreenOn with true acquires a bright screen lock,
 * and calling it with false releases it and clears the field.
 */
package com.obvotix.ble.mydo;

import android.content.Context;
import android.os.PowerManager;

public class KeepScreenon {


    private static PowerManager.WakeLock wakeLock = null;

    public static void keepScreenOn(Context context, boolean keepScreenOn) {
        if (keepScreenOn) {
            final PowerManager pm = (PowerManager) context
                    .getSystemService(Context.POWER_SERVICE);
            // SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness, and ON_AFTER_RELEASE
            // keeps it lit a little longer after release.
            wakeLock = pm
                    .newWakeLock(
                            PowerManager.ON_AFTER_RELEASE
                                    | PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
                            "KeepScreenOn");

            if (wakeLock != null)
                wakeLock.acquire();
        } else {
            if (wakeLock != null) {
                wakeLock.release();
                // Clearing the field makes a later call with false do nothing.
                wakeLock = null;
            }
        }

    }

}
