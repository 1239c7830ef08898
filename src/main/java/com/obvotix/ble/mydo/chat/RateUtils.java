/*
 * Each input is reduced to a whole level and passed to getRateForLine, the one place that formats
 * the command.
 */
package com.obvotix.ble.mydo.chat;

//把触摸、保存的等级、声音、音乐频率转成玩具的命令 "Vibrate:N;"，N为0(停)到20(最强)
public class RateUtils {

    //和PreviewActivity.jisuan同样的分贝分段
    private static final int[] SOUND_DB = {50, 53, 57, 60, 63, 65, 68, 70, 73, 76, 80, 85};
    /**
     * Paired by index with SOUND_DB: the first threshold the reading does not exceed picks the
     * level, e.g. 62 dB stops at 63 and gives 9.
     */
    private static final int[] SOUND_LEVEL = {0, 3, 5, 7, 9, 11, 13, 15, 16, 17, 18, 19};

    //触摸点y在高height的面板上：越靠上越强，1到20
    public static String getRate(float height, float y) {
        // E.g. height 100, y 25: 75*20/100 = 15, plus 1 gives 16; y 0 would give 21, so the result
        // is clamped.
        int level = (int) ((height - y) * 20 / height) + 1;
        return getRateForLine(Math.max(1, Math.min(20, level)));
    }

    public static String getRateForLine(int level) {
        return "Vibrate:" + level + ";";
    }

    public static String getRateForSound(int decibels) {
        for (int i = 0; i < SOUND_DB.length; i++) {
            if (decibels <= SOUND_DB[i]) {
                return getRateForLine(SOUND_LEVEL[i]);
            }
        }
        return getRateForLine(20);
    }

    //BaseVisualizerView给出的频率在300到3600Hz之间，0为无声
    public static String getRateForMusic(int frequency) {
        if (frequency <= 0) {
            return getRateForLine(0);
        }
        // E.g. 900 Hz gives 900/180+1 = 6; 3600 Hz would give 21 and is capped at 20.
        return getRateForLine(Math.min(20, frequency / 180 + 1));
    }
}
