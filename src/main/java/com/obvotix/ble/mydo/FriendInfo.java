/*
 * Holds one friend's profile as sixteen String fields, each with a getter and setter named exactly
 * after the field, such as getopen_id and setaccount_other. Nothing is parsed or checked, so
 * values that read like numbers, such as age, followed, pageviews and star, stay text. The three
 * platform and account pairs (plain, _other and _another) are separate fields, with no link
 * enforced between them.
 */
package com.obvotix.ble.mydo;

public class FriendInfo {
    /**
     * Every field starts null and stays so until its setter runs, so any getter can return null.
     */
    private String name;
    private String open_id;
    private String age;
    private String gender;
    private String hobby;
    private String headimg;
    private String photo;
    private String followed;
    private String pageviews;
    private String star;
    private String platform;
    private String account;
    private String platform_other;
    private String account_other;
    private String platform_another;
    private String account_another;

    public String getname() {
        return name;
    }

    public void setname(String name) {
        this.name = name;
    }

    public String getopen_id() {
        return open_id;
    }

    public void setopen_id(String open_id) {
        this.open_id = open_id;
    }

    public String getage() {
        return age;
    }

    public void setage(String age) {
        this.age = age;
    }

    public String getgender() {
        return gender;
    }

    public void setgender(String gender) {
        this.gender = gender;
    }

    public String gethobby() {
        return hobby;
    }

    public void sethobby(String hobby) {
        this.hobby = hobby;
    }

    public String getheadimg() {
        return headimg;
    }

    public void setheadimg(String headimg) {
        this.headimg = headimg;
    }

    public String getphoto() {
        return photo;
    }

    public void setphoto(String photo) {
        this.photo = photo;
    }

    public String getfollowed() {
        return followed;
    }

    public void setfollowed(String followed) {
        this.followed = followed;
    }

    public String getpageviews() {
        return pageviews;
    }

    public void setpageviews(String pageviews) {
        this.pageviews = pageviews;
    }

    public String getstar() {
        return star;
    }

    public void setstar(String star) {
        this.star = star;
    }

    public String getplatform() {
        return platform;
    }

    public void setplatform(String platform) {
        this.platform = platform;
    }

    public String getaccount() {
        return account;
    }

    public void setaccount(String account) {
        this.account = account;
    }

    public String getplatform_other() {
        return platform_other;
    }

    public void setplatform_other(String platform_other) {
        this.platform_other = platform_other;
    }

    public String getaccount_other() {
        return account_other;
    }

    public void setaccount_other(String account_other) {
        this.account_other = account_other;
    }

    public String getplatform_another() {
        return platform_another;
    }

    public void setplatform_another(String platform_another) {
        this.platform_another = platform_another;
    }

    public String getaccount_another() {
        return account_another;
    }

    public void setaccount_another(String account_another) {
        this.account_another = account_another;
    }
}
