/*
 * Immutable record linking a friend's shared ID, its MD5 and the local chat number; it is
 * serializable so it can be written to a file.
 */
package com.obvotix.ble.mydo.chat;

import java.io.Serializable;

//好友uid与本地聊天编号的对应，保存在文件里
public class UserID implements Serializable {

    /**
     * Fixed so saved files stay readable after the class changes.
     */
    private static final long serialVersionUID = 1L;

    private String userUid;// 好友共享ID

    private String userMd5;// uid的MD5

    private String userIdNo;// 聊天编号

    public UserID(String userUid, String userMd5, String userIdNo) {

        this.userUid = userUid;
        this.userMd5 = userMd5;
        this.userIdNo = userIdNo;
    }

    public String getuserUid() {
        return this.userUid;
    }

    public String getuserMd5() {
        return this.userMd5;
    }

    public String getuserIdNo() {
        return this.userIdNo;
    }

}
