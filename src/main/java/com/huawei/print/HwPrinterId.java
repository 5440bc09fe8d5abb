/*
 * Pairs a print service's ComponentName with a printer id local to that service, and parcels them
 * in that order. Two ids are equal when both parts match as strings, with a null part compared as
 * the text "null". The hash uses only the local id; this stays consistent with equals because
 * equal ids always have equal local ids.
 */
package com.huawei.print;

import android.content.ComponentName;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Identifies a printer: the print service that found it and the id that service gives it.
 */
public class HwPrinterId implements Parcelable {
    public static final Creator<HwPrinterId> CREATOR = new Creator<HwPrinterId>() {
        public HwPrinterId createFromParcel(Parcel parcel) {
            return new HwPrinterId(parcel);
        }

        public HwPrinterId[] newArray(int size) {
            return new HwPrinterId[size];
        }
    };
    private ComponentName serviceName;
    private String localId;

    public HwPrinterId(ComponentName serviceName, String localId) {
        this.serviceName = serviceName;
        this.localId = localId;
    }

    protected HwPrinterId(Parcel parcel) {
        // ComponentName.readFromParcel returns null when a null name was written, so serviceName
        // may be null after unparcelling.
        this.serviceName = ComponentName.readFromParcel(parcel);
        this.localId = parcel.readString();
    }

    public ComponentName getServiceName() {
        return this.serviceName;
    }

    public String getLocalId() {
        return this.localId;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof HwPrinterId)) {
            return false;
        }
        HwPrinterId other = (HwPrinterId) obj;
        // String.valueOf turns null into "null", so two null service names or local ids match
        // without a separate null check.
        return String.valueOf(this.serviceName).equals(String.valueOf(other.serviceName))
                && String.valueOf(this.localId).equals(String.valueOf(other.localId));
    }

    public int hashCode() {
        // Using only the local id keeps hashCode consistent with equals; printers from different
        // services that share a local id land in the same bucket.
        return String.valueOf(this.localId).hashCode();
    }

    public String toString() {
        return Common.toHwPrinterIdString(this);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        // The static ComponentName.writeToParcel accepts a null name, which is the counterpart of
        // readFromParcel above.
        ComponentName.writeToParcel(this.serviceName, parcel);
        parcel.writeString(this.localId);
    }
}
