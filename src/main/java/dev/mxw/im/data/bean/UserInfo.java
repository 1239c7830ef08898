/*
 * Plain data holder with public fields for a user's id, name and picture string.
 */
package dev.mxw.im.data.bean;

public class UserInfo {
    public int userId;
    public String userName;
    public String userPic;
}
