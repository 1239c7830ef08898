/*
 * Plain holder for one video file entry with four string fields and matching getters and setters;
 * size and time are kept as unparsed text.
 */
package com.obvotix.ble.mydo;

public class VideoModel {
    private String path;   //视频路径
    private String name;   //视频名称
    private String size;   //文件大小
    private String time;   //修改时间

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
