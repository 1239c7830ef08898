/*
 * Keeps the single Application instance reachable statically and, at startup, loads the friend ID
 * list from a file in internal storage into shared public lists.
 */
package com.obvotix.ble.mydo;

import android.app.Application;

import com.obvotix.ble.mydo.chat.UserID;

import dev.mxw.utils.UserIdNoUtils;

import java.util.ArrayList;
import java.util.List;

public class BaseApplication extends Application {

    /**
     * Set in onCreate, so getInstance returns null until the application has been created.
     */
    private static BaseApplication instance;

    public List<UserID> UserIdList = new ArrayList<UserID>();   //好友uid和聊天编号
    public String PATH;                                          //UserIdList文件所在目录
    public String UserPATH = "UserIdNo.dat";                     //UserIdList文件名

    public List<VibInfo> vibInfos1 = new ArrayList<VibInfo>();  //最新分享
    public List<VibInfo> vibInfos2 = new ArrayList<VibInfo>();  //最热分享

    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // PATH must be set before the read, which takes it as the file's directory.
        PATH = getFilesDir().getPath();
        //读回好友的编号，好友的聊天记录按这个编号保存
        UserIdList = UserIdNoUtils.ReadUserIdNo(PATH, UserPATH);
    }
}
