/*
 * Holds one video file's path, thumbnail path, title, byte size, duration and width/height as
 * public fields. Only path, thumbnail path and duration have setters; the rest are set as fields.
 */
package com.lorvilia.model;

import java.io.Serializable;

public class VideoModel implements Serializable {
    /**
     * 文件路径
     */
    public String mPath;

    /**
     * 本地缩略图路径
     */
    public String mThumbPath;

    /**
     * 标题
     */
    public String mTitle;

    /**
     * 文件大小
     */
    public long mFileSize;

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

    public void setPath(String mPath) {
        this.mPath = mPath;
    }

    public void setThumbPath(String mThumbPath) {
        this.mThumbPath = mThumbPath;
    }

    public void setDuration(long mDuration) {
        this.mDuration = mDuration;
    }
}
