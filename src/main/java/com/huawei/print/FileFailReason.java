/*
 * Carries a failure record for a print file: a status string, an error code, and the period it
 * happened in (acquire, convert or print, values 1 to 3). It crosses processes as a Parcelable,
 * with writeToParcel and the Parcel constructor using the same field order.
 */
package com.huawei.print;

import android.os.Parcel;
import android.os.Parcelable;

public class FileFailReason implements Parcelable {
    public static final int AQUIRE_FILE_PERIOD = 1;
    public static final int CONVERT_PERIOD = 2;
    public static final Creator<FileFailReason> CREATOR = new Creator<FileFailReason>() {
        public FileFailReason createFromParcel(Parcel parcel) {
            return new FileFailReason(parcel);
        }

        public FileFailReason[] newArray(int size) {
            return new FileFailReason[size];
        }
    };
    public static final int FAIL_REASON_FILE_OPEN_FAILED = -1;
    public static final int PRINT_PERIOD = 3;
    int mErrorcode;
    int mPeriod;
    /**
     * The empty default lasts only until a constructor runs, and either constructor can set it to
     * null.
     */
    String mStatus = "";

    public FileFailReason(String status, int errorcode, int period) {
        this.mStatus = status;
        this.mErrorcode = errorcode;
        this.mPeriod = period;
    }

    public int describeContents() {
        return 0;
    }

    public int getErrorcode() {
        return this.mErrorcode;
    }

    public int getPeriod() {
        return this.mPeriod;
    }

    public String getStatus() {
        return this.mStatus;
    }

    public void setErrorcode(int errorcode) {
        this.mErrorcode = errorcode;
    }

    public void setPeriod(int period) {
        this.mPeriod = period;
    }

    public void setStatus(String status) {
        this.mStatus = status;
    }

    /**
     * Order must match the Parcel constructor: status, then error code, then period.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.mStatus);
        parcel.writeInt(this.mErrorcode);
        parcel.writeInt(this.mPeriod);
    }

    protected FileFailReason(Parcel parcel) {
        this.mStatus = parcel.readString();
        this.mErrorcode = parcel.readInt();
        this.mPeriod = parcel.readInt();
    }
}
