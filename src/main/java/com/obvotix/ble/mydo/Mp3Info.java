/*
 * Holds one track row read from the media store by MediaUtil.getMp3Infos, with a plain getter and
 * setter for each of its six fields.
 */
package com.obvotix.ble.mydo;

public class Mp3Info {
    private long id;          //歌曲ID
    /**
     * When this is negative, MediaUtil.getArtwork looks the art up by song ID instead.
     */
    private long albumId;     //专辑ID
    private String title;     //歌名
    private String artist;    //歌手
    private String url;       //文件路径
    /**
     * MediaUtil.formatTime turns this into mm:ss text.
     */
    private long duration;    //时长(毫秒)

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getAlbumId() {
        return albumId;
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
