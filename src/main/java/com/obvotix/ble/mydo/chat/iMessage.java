/*
 * Carries one chat command in seven string fields and lets it travel between components as a
 * Parcelable, as MySettingsFragment does when it broadcasts a logout. Parceling writes the fields
 * in a fixed order, and readFromParcel reads them back in that same order.
 */
package com.obvotix.ble.mydo.chat;

import android.os.Parcel;
import android.os.Parcelable;

//发给聊天服务器的一条消息，由UploadFileService.preSend转成json
public class iMessage implements Parcelable {

    private String cmd;          //命令
    private String uid;          //自己的uid
    private String to_uid;       //对方的uid
    private String message;      //消息内容
    private String messageType;  //消息类型 text/pic/sound/vibrate
    private String ps;           //密码
    private String status;       //玩具状态

    public iMessage() {
    }

    /**
     * Unparceling goes through readFromParcel, so there is one read order to keep in step with
     * writeToParcel.
     */
    protected iMessage(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Parcelable requires this public static CREATOR; it rebuilds instances and arrays when a
     * Parcel is read.
     */
    public static final Creator<iMessage> CREATOR = new Creator<iMessage>() {
        @Override
        public iMessage createFromParcel(Parcel in) {
            return new iMessage(in);
        }

        @Override
        public iMessage[] newArray(int size) {
            return new iMessage[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match readFromParcel field by field; a new field must be added to both at
        // the same position.
        dest.writeString(cmd);
        dest.writeString(uid);
        dest.writeString(to_uid);
        dest.writeString(message);
        dest.writeString(messageType);
        dest.writeString(ps);
        dest.writeString(status);
    }

    /**
     * Public, so an existing instance can also be refilled from a Parcel.
     */
    public void readFromParcel(Parcel in) {
        cmd = in.readString();
        uid = in.readString();
        to_uid = in.readString();
        message = in.readString();
        messageType = in.readString();
        ps = in.readString();
        status = in.readString();
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getTo_Uid() {
        return to_uid;
    }

    public void setTo_Uid(String to_uid) {
        this.to_uid = to_uid;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getPs() {
        return ps;
    }

    public void setPs(String ps) {
        this.ps = ps;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
