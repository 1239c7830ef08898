/*
 * A serializable bean with the chat partner's id number, uid, head image URL and two status
 * strings. It is read and written through plain getters and setters.
 */
package dev.mxw.im.user;

import java.io.Serializable;

//聊天界面里对方的资料
public class OtherInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private int OtherChatIdNo;  //对方的聊天编号
    private String OtherName;   //对方的uid
    private String OtherHeadURL; //对方的头像
    /**
     * Both status fields are Strings, so compare them with "1" using equals. They stay null until
     * set.
     */
    private String onLine_Stat; //1 在线
    private String toy_Stat;    //1 玩具在线

    public int getOtherChatIdNo() {
        return OtherChatIdNo;
    }

    public void setOtherChatIdNo(int otherChatIdNo) {
        OtherChatIdNo = otherChatIdNo;
    }

    public String getOtherName() {
        return OtherName;
    }

    public void setOtherName(String otherName) {
        OtherName = otherName;
    }

    public String getOtherHeadURL() {
        return OtherHeadURL;
    }

    public void setOtherHeadURL(String otherHeadURL) {
        OtherHeadURL = otherHeadURL;
    }

    /**
     * The accessor names keep the field's casing (getonLine_Stat, gettoy_Stat), so any code
     * looking them up by name must use that spelling.
     */
    public String getonLine_Stat() {
        return onLine_Stat;
    }

    public void setonLine_Stat(String onLine_Stat) {
        this.onLine_Stat = onLine_Stat;
    }

    public String gettoy_Stat() {
        return toy_Stat;
    }

    public void settoy_Stat(String toy_Stat) {
        this.toy_Stat = toy_Stat;
    }
}
