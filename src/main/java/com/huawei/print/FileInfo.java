/*
 * Records one file of a print job (Uri, path, size, display name and mime type) and sends it
 * across processes as a Parcelable. The no-argument constructor and most setters are
 * package-private, so only code in com.huawei.print, such as Common, builds and fills records;
 * others read them through getters. equals and hashCode use only path, size and name, and toString
 * shortens the name through Common.toBackHalfString.
 */
package com.huawei.print;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class FileInfo implements Parcelable {
    public static final Creator<FileInfo> CREATOR = new Creator<FileInfo>() {
        public FileInfo createFromParcel(Parcel parcel) {
            return new FileInfo(parcel);
        }

        public FileInfo[] newArray(int size) {
            return new FileInfo[size];
        }
    };
    private String fileName = "";
    private long fileSize;
    private String mimeType = "";
    private String path;
    private Uri uri;

    FileInfo() {
    }

    /**
     * Copies field by field, sharing the same Uri and string references.
     */
    public FileInfo copy() {
        FileInfo fileInfo = new FileInfo();
        fileInfo.uri = this.uri;
        fileInfo.path = this.path;
        fileInfo.fileSize = this.fileSize;
        fileInfo.fileName = this.fileName;
        fileInfo.mimeType = this.mimeType;
        return fileInfo;
    }

    public int describeContents() {
        return 0;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FileInfo)) {
            return false;
        }
        FileInfo fileInfo = (FileInfo) obj;
        if (this.fileSize != fileInfo.fileSize) {
            return false;
        }
        // A null path on this side makes any other FileInfo unequal, even one whose path is also
        // null.
        if (this.path == null || !this.path.equals(fileInfo.path)) {
            return false;
        }
        return this.fileName.equals(fileInfo.fileName);
    }

    public String getFileName() {
        return this.fileName;
    }

    public long getFileSize() {
        return this.fileSize;
    }

    public String getMimeType() {
        return this.mimeType;
    }

    public String getPath() {
        return this.path;
    }

    public Uri getUri() {
        return this.uri;
    }

    public int hashCode() {
        // Folds the long size into an int by XORing its high and low 32 bits, and treats a null
        // path as hash 0, using the same three fields that equals compares.
        int pathHash = this.path == null ? 0 : this.path.hashCode();
        return (((pathHash * 31) + ((int) (this.fileSize ^ (this.fileSize >>> 32)))) * 31) + this.fileName.hashCode();
    }

    /**
     * Null is ignored and the previous name, empty at first, is kept; setMimeType works the same
     * way.
     */
    void setFileName(String fileName) {
        if (fileName != null) {
            this.fileName = fileName;
        }
    }

    void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    void setMimeType(String mimeType) {
        if (mimeType != null) {
            this.mimeType = mimeType;
        }
    }

    /**
     * Null becomes an empty string, unlike the name and mime setters, which keep the old value.
     */
    public void setPath(String path) {
        if (path != null) {
            this.path = path;
        } else {
            this.path = "";
        }
    }

    void setUri(Uri uri) {
        this.uri = uri;
    }

    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("FileInfo{uri=");
        stringBuilder.append(this.uri);
        stringBuilder.append(", fileSize=");
        stringBuilder.append(this.fileSize);
        // Only whether the path is null is printed, not the path itself.
        stringBuilder.append(", file path is null ");
        stringBuilder.append(":");
        stringBuilder.append(this.path == null);
        stringBuilder.append(", fileName='");
        stringBuilder.append(Common.toBackHalfString(this.fileName));
        stringBuilder.append('\'');
        stringBuilder.append(", mimeType='");
        stringBuilder.append(this.mimeType);
        stringBuilder.append('\'');
        stringBuilder.append('}');
        return stringBuilder.toString();
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeParcelable(this.uri, flags);
        parcel.writeString(this.path);
        parcel.writeLong(this.fileSize);
        parcel.writeString(this.fileName);
        parcel.writeString(this.mimeType);
    }

    /**
     * Reads back in the order writeToParcel wrote (Uri, path, size, name, mime type); null strings
     * come back as null here, bypassing the setters' null handling.
     */
    protected FileInfo(Parcel parcel) {
        this.uri = (Uri) parcel.readParcelable(Uri.class.getClassLoader());
        this.path = parcel.readString();
        this.fileSize = parcel.readLong();
        this.fileName = parcel.readString();
        this.mimeType = parcel.readString();
    }
}
