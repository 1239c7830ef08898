/*
 * Plain mutable record of one user's state: head-image path, uid, email, password, toy status,
 * online flag, two integers and an LED flag. All fields are read and written through getters and
 * setters with no checks.
 */
package com.obvotix.ble.mydo.chat;

public class MyStat {


    private String userHeadUrl;// 好友头像路径

    private String userUid;// 好友共享ID

    private String userEmail;// 好友邮箱

    private String userPassword;// 好友密码

    private String userToyStat;

    private String userOnline;//是否在线

    private int userNum;


    private int userIdNo;

    /**
     * Neither constructor sets this field, so it stays false until setled_flag is called.
     */
    private boolean led_flag;


    /**
     * Arguments run uid, password, email, toy status, online, head URL, userIdNo, then userNum.
     * Password comes before email and both are Strings, so swapping them still compiles.
     */
    public MyStat(String userUid, String userPassword, String userEmail, String userToyStat, String userOnline, String userHeadUrl,
                  int userIdNo, int userNum) {

        this.userUid = userUid;
        this.userEmail = userEmail;
        this.userPassword = userPassword;
        this.userToyStat = userToyStat;//1 在线
        this.userOnline = userOnline;
        this.userHeadUrl = userHeadUrl;
        this.userIdNo = userIdNo;
        this.userNum = userNum;
    }

    /**
     * Leaves every String field null and both ints at 0, so the getters return those defaults
     * until the setters run.
     */
    public MyStat() {
        super();
    }

    public boolean getled_flag() {
        return this.led_flag;
    }

    public void setled_flag(boolean led_flag) {
        this.led_flag = led_flag;
    }

    public String getuserHeadUrl() {
        return this.userHeadUrl;
    }

    public void setuserHeadUrl(String userHeadUrl) {
        this.userHeadUrl = userHeadUrl;
    }

    public String getuserEmail() {
        return this.userEmail;
    }

    public void setuserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public String getuserUid() {
        return this.userUid;
    }

    public void setuserUid(String userUid) {
        this.userUid = userUid;
    }

    public String getuserPassword() {
        return this.userPassword;
    }

    public void setuserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public String getuserToyStat() {
        return this.userToyStat;
    }

    public void setuserToyStat(String userToyStat) {
        this.userToyStat = userToyStat;
    }

    public String getuserOnline() {
        return this.userOnline;
    }

    public void setuserOnline(String userOnline) {
        this.userOnline = userOnline;
    }

    public int getuserIdNo() {
        return this.userIdNo;
    }

    public void setuserIdNo(int userIdNo) {
        this.userIdNo = userIdNo;
    }

    public int getuserNum() {
        return this.userNum;
    }

    public void setuserNum(int userNum) {
        this.userNum = userNum;
    }

}
