/*
 * A serializable bean with the current user's chat id number, uid and head image URL, behind plain
 * getters and setters.
 */
package dev.mxw.im.user;

import java.io.Serializable;

//聊天界面里自己的资料
public class MyInfo implements Serializable {

    /**
     * A fixed id keeps saved instances readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private int MyChatIdNo;     //自己的聊天编号
    private String MyName;      //自己的uid
    private String MyHeadURL;   //自己的头像

    public int getMyChatIdNo() {
        return MyChatIdNo;
    }

    public void setMyChatIdNo(int myChatIdNo) {
        MyChatIdNo = myChatIdNo;
    }

    public String getMyName() {
        return MyName;
    }

    public void setMyName(String myName) {
        MyName = myName;
    }

    public String getMyHeadURL() {
        return MyHeadURL;
    }

    public void setMyHeadURL(String myHeadURL) {
        MyHeadURL = myHeadURL;
    }
}
