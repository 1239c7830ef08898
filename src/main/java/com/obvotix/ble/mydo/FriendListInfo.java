package com.obvotix.ble.mydo;

//热门、附近用户列表的一项：FriendInfo 的名字、年龄、性别、头像等
public class FriendListInfo extends FriendInfo {
}
