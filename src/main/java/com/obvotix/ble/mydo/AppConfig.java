/*
 * Resolves app folders under the external files directory, creating any that are missing on each
 * lookup, and builds file paths inside them.
 */
package com.obvotix.ble.mydo;

import java.io.File;

//应用文件夹：都在应用的外部存储目录下，第一次用时创建
public class AppConfig {

    private static String getFolderPath(String name) {
        File folder = new File(BaseApplication.getInstance().getExternalFilesDir(null), name);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder.getPath();
    }

    //头像等
    public static String getHeadFolderPath() {
        return getFolderPath("head");
    }

    //自己保存的震动文件
    public static String getVlistFolderPath() {
        return getFolderPath("vlist");
    }

    public static String getVlistFilePath(String name) {
        // The name is appended unchecked, e.g. "x" gives the vlist folder path followed by "/x".
        return getVlistFolderPath() + "/" + name;
    }

    //下载的分享震动文件
    public static String getShareVibFolderPath() {
        return getFolderPath("sharevib");
    }

    public static String getShareVibFilePath(String name) {
        return getShareVibFolderPath() + "/" + name;
    }
}
