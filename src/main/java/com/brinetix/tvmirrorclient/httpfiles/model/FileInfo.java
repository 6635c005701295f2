/*
 * Carries a picker file's name, path, size in bytes and display-ready time, and writes them to and
 * reads them back from a Parcel.
 */
package com.brinetix.tvmirrorclient.httpfiles.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One file of the picker lists. Parcelable so the lists can travel in fragment arguments.
 */
public class FileInfo implements Parcelable {
    public String fileName;
    public String filePath;
    public long fileSize;
    /** The last-modified time, already formatted for display. */
    public String time;

    public FileInfo(String fileName, String filePath, long fileSize, String time) {
        this.fileName = fileName;
        this.filePath = filePath;
        this.fileSize = fileSize;
        this.time = time;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getFileSize() {
        return fileSize;
    }

    /**
     * Same value as getFileName; getSize and getPath likewise return the same fields as
     * getFileSize and getFilePath.
     */
    public String getTitle() {
        return fileName;
    }

    public long getSize() {
        return fileSize;
    }

    public String getTime() {
        return time;
    }

    public String getPath() {
        return filePath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is fileName, filePath, fileSize, time; createFromParcel reads in that same
        // order, so both must change together.
        dest.writeString(fileName);
        dest.writeString(filePath);
        dest.writeLong(fileSize);
        dest.writeString(time);
    }

    public static final Creator<FileInfo> CREATOR = new Creator<FileInfo>() {
        @Override
        public FileInfo createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads follow the order writeToParcel
            // wrote them in.
            return new FileInfo(in.readString(), in.readString(), in.readLong(), in.readString());
        }

        @Override
        public FileInfo[] newArray(int size) {
            return new FileInfo[size];
        }
    };
}
