package com.obvotix.ble.mydo;

public class FriendListInfo {
    private String name;
    private String open_id;
    private String age;
    private String gender;
    private String hobby;
    private String headimg;
    private String pageviews;
    private String star;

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
}
