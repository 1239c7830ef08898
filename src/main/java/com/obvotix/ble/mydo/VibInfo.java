/*
 * Serializable holder for one shared video record. It keeps the local path, publisher id and
 * avatar, share time, shake time, description, like value and download URL, all as strings, plus a
 * flag for whether the video has been downloaded. The accessors only get and set fields, with no
 * checks or conversion.
 */
package com.obvotix.ble.mydo;

import java.io.Serializable;

public class VibInfo implements Serializable {
    /**
     * Java serialization compares this value, so objects written with a different value fail to
     * deserialize into this class.
     */
    private static final long serialVersionUID = 2L;      //版本号
    /**
     * Defaults to false until setisDownload is called.
     */
    private boolean isDownload;
    private String vibPath;   //视频路径
    private String vibUid;    //发布用户ID
    private String vibShareTime;   //发布时间
    private String vibSharkTime;  //震一震时间
    private String vibDesc;   //描述信息
    private String vibLike;   //点赞
    private String vibUrl;    //下载路径
    private String vibUidHead;  //用户头像

    public boolean getisDownload() {
        return isDownload;
    }

    public void setisDownload(boolean p) {
        isDownload = p;
    }

    public String getvibPath() {
        return vibPath;
    }

    public void setvibPath(String p) {
        vibPath = p;
    }

    public String getvibUid() {
        return vibUid;
    }

    public void setvibUid(String p) {
        vibUid = p;
    }

    public String getvibShareTime() {
        return vibShareTime;
    }

    public void setvibShareTime(String p) {
        vibShareTime = p;
    }

    public String getvibSharkTime() {
        return vibSharkTime;
    }

    public void setvibSharkTime(String p) {
        vibSharkTime = p;
    }

    public String getvibDesc() {
        return vibDesc;
    }

    public void setvibDesc(String p) {
        vibDesc = p;
    }

    public String getvibLike() {
        return vibLike;
    }

    public void setvibLike(String p) {
        vibLike = p;
    }

    public String getvibUrl() {
        return vibUrl;
    }

    public void setvibUrl(String p) {
        vibUrl = p;
    }

    public String getvibUidHead() {
        return vibUidHead;
    }

    public void setvibUidHead(String p) {
        vibUidHead = p;
    }
}
