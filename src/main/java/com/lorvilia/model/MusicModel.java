/*
 * Holds the metadata of one audio item: title, media-library id, album, artist, album id, location
 * strings, cover thumbnail path, sizes, duration and width/height. Every field is public, so
 * callers may read or set it directly or through the accessors. mFileSize, mW and mH have no
 * setter or getter and are only reachable as fields. The player screen reads the id and album id
 * to look up cover art, and the URL to build the media URI it plays.
 */
package com.lorvilia.model;

import java.io.Serializable;

public class MusicModel implements Serializable {
    /**
     * 标题
     */
    public String mTitle;

    /**
     * 媒体库中的id
     */
    public long mId;

    /**
     * 专辑名字
     */
    public String mAlbum;

    /**
     * 艺术家的名字
     */
    public String mArtist;

    /**
     *专辑id
     */
    public long mAlbumId;

    /**
     * 文件路径
     */
    public String mUrl;

    /**
     * Kept apart from mUrl: getUrl returns mUrl, not this field, and the player screen builds its
     * media URI from getUrl.
     */
    public String mPath;

    /**
     * 封面缩略图路径
     */
    public String mThumbPath;

    /**
     * 文件大小
     */
    public long mFileSize;

    /**
     * 总体大小
     */
    public long mSize;

    /**
     * 时长
     */
    public long mDuration;

    /**
     * 宽
     */
    public int mW;

    /**
     * 高
     */
    public int mH;

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public void setId(long mId) {
        this.mId = mId;
    }

    public void setAlbum(String mAlbum) {
        this.mAlbum = mAlbum;
    }

    public void setArtist(String mArtist) {
        this.mArtist = mArtist;
    }

    public void setAlbumId(long mAlbumId) {
        this.mAlbumId = mAlbumId;
    }

    public void setUrl(String mUrl) {
        this.mUrl = mUrl;
    }

    public void setPath(String mPath) {
        this.mPath = mPath;
    }

    public void setThumbPath(String mThumbPath) {
        this.mThumbPath = mThumbPath;
    }

    public void setSize(long mSize) {
        this.mSize = mSize;
    }

    public void setDuration(long mDuration) {
        this.mDuration = mDuration;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Passed together with getAlbumId to the album-art lookup when a track is shown.
     */
    public long getId() {
        return mId;
    }

    public String getAlbum() {
        return mAlbum;
    }

    public String getArtist() {
        return mArtist;
    }

    public long getAlbumId() {
        return mAlbumId;
    }

    public String getUrl() {
        return mUrl;
    }

    public long getSize() {
        return mSize;
    }

    public long getDuration() {
        return mDuration;
    }
}
