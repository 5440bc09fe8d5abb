/*
 * Carries a printer's supported paper sizes, default job attributes and default pixels string
 * across processes. The getters hand out a new list and a copied defaults object, so changing what
 * they return leaves the stored values as they were. Fields are parcelled as sizes, defaults, then
 * pixels, and the Parcel constructor reads them in that order.
 */
package com.huawei.print;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * What a tracked printer supports: its paper sizes and its default job settings.
 */
public class HwPrinterCapabilitiesInfo implements Parcelable {
    public static final Creator<HwPrinterCapabilitiesInfo> CREATOR = new Creator<HwPrinterCapabilitiesInfo>() {
        public HwPrinterCapabilitiesInfo createFromParcel(Parcel parcel) {
            return new HwPrinterCapabilitiesInfo(parcel);
        }

        public HwPrinterCapabilitiesInfo[] newArray(int size) {
            return new HwPrinterCapabilitiesInfo[size];
        }
    };
    private List<HwPrintAttributes.MediaSize> mediaSizes;
    /**
     * Written and read without a null flag, and copied by getDefaults, so it must not be null.
     */
    private HwPrintAttributes defaults;
    private String defaultPixels;

    public HwPrinterCapabilitiesInfo(List<HwPrintAttributes.MediaSize> mediaSizes, HwPrintAttributes defaults,
                                     String defaultPixels) {
        this.mediaSizes = mediaSizes;
        this.defaults = defaults;
        this.defaultPixels = defaultPixels;
    }

    protected HwPrinterCapabilitiesInfo(Parcel parcel) {
        this.mediaSizes = parcel.createTypedArrayList(HwPrintAttributes.MediaSize.CREATOR);
        this.defaults = HwPrintAttributes.CREATOR.createFromParcel(parcel);
        this.defaultPixels = parcel.readString();
    }

    public List<HwPrintAttributes.MediaSize> getMediaSizes() {
        // A new list on each call, so adding or removing sizes on it does not touch this object's
        // list.
        return new ArrayList<>(this.mediaSizes);
    }

    /**
     * A fresh copy each time, so a job may change it without changing the printer's defaults.
     */
    public HwPrintAttributes getDefaults() {
        return this.defaults.copy();
    }

    public String getDefaultPixels() {
        return this.defaultPixels;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        // writeTypedList writes each MediaSize through its own writeToParcel, matching the CREATOR
        // used on the read side.
        parcel.writeTypedList(this.mediaSizes);
        this.defaults.writeToParcel(parcel, flags);
        parcel.writeString(this.defaultPixels);
    }
}
