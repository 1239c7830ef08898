/*
 * Serializable holder for one user's shared ID, message text and head-image path, filled either
 * through the three-argument constructor or through the no-argument constructor plus setters.
 */
package com.obvotix.ble.mydo.chat;

import java.io.Serializable;

public class AskUser implements Serializable {

    /**
     * A serialized instance only reads back into a class with this same value; a mismatch makes
     * deserialization fail with InvalidClassException.
     */
    private static final long serialVersionUID = 2L;

    private String userHeadUrl;//头像路径

    private String userMsg;// 用户心情

    private String userUid;// 用户共享ID

    public AskUser(String userUid, String userMsg, String userHeadUrl) {

        this.userUid = userUid;
        this.userHeadUrl = userHeadUrl;
        this.userMsg = userMsg;
    }

    public AskUser() {
        super();
    }

    public String getuserHeadUrl() {
        return userHeadUrl;
    }

    public void setuserHeadUrl(String userHeadUrl) {
        this.userHeadUrl = userHeadUrl;
    }

    public String getuserMsg() {
        return userMsg;
    }

    public void setuserMsg(String userMsg) {
        this.userMsg = userMsg;
    }

    public String getuserUid() {
        return userUid;
    }

    public void setuserUid(String userUid) {
        this.userUid = userUid;
    }

}
