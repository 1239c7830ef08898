/*
 * Immutable record of one friend, filled once by the constructor; the status fields are strings,
 * and the mood text has no getter.
 */
package com.obvotix.ble.mydo.chat;

//好友
public class User {

    private String userHeadUrl;// 好友头像路径

    private String userUid;// 好友共享ID

    private String userStat;// 1 好友关系有效

    private String userToyStat;// 1 玩具在线

    private String userOnline;// 1 在线

    private String userMsg;// 好友心情

    private int userIdNo;// 聊天编号

    /**
     * Argument order differs from field order: uid comes first and the head URL sixth, so callers
     * must follow this signature.
     */
    public User(String userUid, String userStat, String userToyStat, String userOnline, String userMsg, String userHeadUrl,
                int userIdNo) {

        this.userUid = userUid;
        this.userStat = userStat;
        this.userToyStat = userToyStat;
        this.userOnline = userOnline;
        this.userMsg = userMsg;
        this.userHeadUrl = userHeadUrl;
        this.userIdNo = userIdNo;
    }

    public String getuserHeadUrl() {
        return this.userHeadUrl;
    }

    public String getuserUid() {
        return this.userUid;
    }

    public String getuserStat() {
        return this.userStat;
    }

    public String getuserToyStat() {
        return this.userToyStat;
    }

    public String getuserOnline() {
        return this.userOnline;
    }

    public int getuserIdNo() {
        return this.userIdNo;
    }

}
