/*
 * Describes one USB device (name, state code, shared flag, vendor and product ids, port, hub id,
 * uuid bytes and a long handle) and moves it between Android processes as a Parcelable.
 * writeToParcel and the Parcel constructor must keep the same field order, because the stream has
 * no tags to recover from a mismatch. The DEV_ constants name state codes, and the two static
 * helpers judge a state by those codes.
 */
package com.huawei.ahdptc.session;

import android.os.Parcel;
import android.os.Parcelable;

public class UsbInfo implements Parcelable {
    public static final int DEV_CAM_COMPRESS = 14;
    public static final int DEV_CONNECTED = 0;
    /**
     * Lets Parcel.readParcelable and similar calls rebuild instances through the Parcel
     * constructor.
     */
    public static final Creator<UsbInfo> CREATOR = new Creator<UsbInfo>() {
        public UsbInfo createFromParcel(Parcel parcel) {
            return new UsbInfo(parcel);
        }

        public UsbInfo[] newArray(int i) {
            return new UsbInfo[i];
        }
    };
    public static final int DEV_DRIVER_ERROR = 18;
    public static final int DEV_FORBIDDEN = 2;
    public static final int DEV_FORBIDDEN_AUDIO = 6;
    public static final int DEV_FORBIDDEN_BLUETOOTH = 11;
    public static final int DEV_FORBIDDEN_CHKBOX = 17;
    public static final int DEV_FORBIDDEN_CLASS = 4;
    public static final int DEV_FORBIDDEN_DEFAULT = 13;
    public static final int DEV_FORBIDDEN_ID = 3;
    public static final int DEV_FORBIDDEN_IMAGE = 7;
    public static final int DEV_FORBIDDEN_MOUSE = 5;
    public static final int DEV_FORBIDDEN_PRINTER = 8;
    public static final int DEV_FORBIDDEN_STORAGE = 9;
    public static final int DEV_FORBIDDEN_VIDEO = 10;
    public static final int DEV_FORBIDDEN_WIRELESS = 12;
    public static final int DEV_GET_CONFIGDESC_FAILED = 16;
    public static final int DEV_HUB = 20;
    public static final int DEV_NOT_CONNECTED = 19;
    public static final int DEV_OCCUPIED = 15;
    public static final int DEV_STORAGE_READONLY = 1;
    public byte[] mHubId;
    public String mName;
    public int mPid;
    public int mPort;
    public long mPhyObj;
    public int mState;
    public boolean mShared;
    public int mVid;
    public byte[] mUuid;

    public UsbInfo() {
    }

    public UsbInfo(Parcel parcel) {
        boolean shared = false;
        // A leading 1 marks a written name; otherwise mName stays null, matching the 0 written for
        // a null name.
        if (parcel.readInt() == 1) {
            this.mName = parcel.readString();
        }
        this.mState = parcel.readInt();
        // Any nonzero int counts as shared, though writeToParcel only emits 0 or 1.
        if (parcel.readInt() != 0) {
            shared = true;
        }
        this.mShared = shared;
        this.mVid = parcel.readInt();
        this.mPid = parcel.readInt();
        this.mPort = parcel.readInt();
        int readInt = parcel.readInt();
        // A zero length means the array was null or empty when written, and it is read back as
        // null, so an empty array does not survive a round trip.
        if (readInt > 0) {
            this.mHubId = new byte[readInt];
            // readByteArray needs an array of the written size, which the length read just before
            // supplies.
            parcel.readByteArray(this.mHubId);
        }
        readInt = parcel.readInt();
        if (readInt > 0) {
            this.mUuid = new byte[readInt];
            parcel.readByteArray(this.mUuid);
        }
        this.mPhyObj = parcel.readLong();
    }

    /**
     * Same test as showFromState: true only for DEV_CONNECTED, DEV_STORAGE_READONLY and
     * DEV_FORBIDDEN_CHKBOX, so for example DEV_OCCUPIED (15) gives false.
     */
    public static boolean selectableFromState(int i) {
        return i == 0 || i == 1 || i == 17;
    }

    public static boolean showFromState(int i) {
        return i == 0 || i == 1 || i == 17;
    }

    public int describeContents() {
        return 0;
    }

    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{ N: ");
        stringBuilder.append(this.mName);
        stringBuilder.append(", state: ");
        stringBuilder.append(this.mState);
        stringBuilder.append(", shared: ");
        stringBuilder.append(this.mShared);
        stringBuilder.append(", vid: ");
        // Vendor and product ids print in hex, so 4660 appears as 1234; the hub id, the uuid and
        // mPhyObj are left out.
        stringBuilder.append(Integer.toHexString(this.mVid));
        stringBuilder.append(", pid: ");
        stringBuilder.append(Integer.toHexString(this.mPid));
        stringBuilder.append(", port: ");
        stringBuilder.append(this.mPort);
        stringBuilder.append(" }");
        return stringBuilder.toString();
    }

    public void writeToParcel(Parcel parcel, int i) {
        if (this.mName != null) {
            parcel.writeInt(1);
            parcel.writeString(this.mName);
        } else {
            parcel.writeInt(0);
        }
        parcel.writeInt(this.mState);
        parcel.writeInt(this.mShared ? 1 : 0);
        parcel.writeInt(this.mVid);
        parcel.writeInt(this.mPid);
        parcel.writeInt(this.mPort);
        byte[] bArr = this.mHubId;
        if (bArr == null || bArr.length <= 0) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(bArr.length);
            parcel.writeByteArray(this.mHubId);
        }
        bArr = this.mUuid;
        if (bArr == null || bArr.length <= 0) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(bArr.length);
            parcel.writeByteArray(this.mUuid);
        }
        parcel.writeLong(this.mPhyObj);
    }
}
