/*
 * Holds a print job's paper size, colour mode, duplex mode and pixels string, and moves them
 * across processes as a Parcelable. The Parcel constructor reads the fields in the order
 * writeToParcel writes them (mediaSize, colorMode, duplexMode, pixels), so the two must change
 * together. copy makes a new object with the same field values. Because the nested MediaSize has
 * only final fields, a copy can share it. MediaSize parcels itself as id, label, width and height,
 * the order its CREATOR reads them back.
 */
package com.huawei.print;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Settings of one print job. Colour modes are 1 (monochrome) and 2 (colour); duplex modes are 1
 * (none), 2 (long edge) and 4 (short edge), the values of android.print.PrintAttributes.
 */
public class HwPrintAttributes implements Parcelable {
    /**
     * Rebuilds an object through the protected Parcel constructor.
     */
    public static final Creator<HwPrintAttributes> CREATOR = new Creator<HwPrintAttributes>() {
        public HwPrintAttributes createFromParcel(Parcel parcel) {
            return new HwPrintAttributes(parcel);
        }

        public HwPrintAttributes[] newArray(int size) {
            return new HwPrintAttributes[size];
        }
    };
    /**
     * May be null: writeParcelable writes a null marker, and readParcelable returns null for it.
     */
    private MediaSize mediaSize;
    private int colorMode;
    private int duplexMode;
    private String pixels;

    public HwPrintAttributes() {
    }

    protected HwPrintAttributes(Parcel parcel) {
        // MediaSize's class loader lets readParcelable find the nested class while unparcelling.
        this.mediaSize = parcel.readParcelable(MediaSize.class.getClassLoader());
        this.colorMode = parcel.readInt();
        this.duplexMode = parcel.readInt();
        this.pixels = parcel.readString();
    }

    /**
     * Package-private. The mediaSize reference is shared rather than rebuilt, which MediaSize
     * allows because its fields are final.
     */
    HwPrintAttributes copy() {
        HwPrintAttributes attributes = new HwPrintAttributes();
        attributes.mediaSize = this.mediaSize;
        attributes.colorMode = this.colorMode;
        attributes.duplexMode = this.duplexMode;
        attributes.pixels = this.pixels;
        return attributes;
    }

    public MediaSize getMediaSize() {
        return this.mediaSize;
    }

    public void setMediaSize(MediaSize mediaSize) {
        this.mediaSize = mediaSize;
    }

    public int getColorMode() {
        return this.colorMode;
    }

    public void setColorMode(int colorMode) {
        this.colorMode = colorMode;
    }

    public int getDuplexMode() {
        return this.duplexMode;
    }

    public void setDuplexMode(int duplexMode) {
        this.duplexMode = duplexMode;
    }

    public String getPixels() {
        return this.pixels;
    }

    public void setPixels(String pixels) {
        this.pixels = pixels;
    }

    public String toString() {
        return "HwPrintAttributes{mediaSize=" + this.mediaSize + ", colorMode=" + this.colorMode + ", duplexMode="
                + this.duplexMode + ", pixels=" + this.pixels + '}';
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        // Field order here is the contract with the Parcel constructor; a field added in one place
        // must be added at the same position in the other.
        parcel.writeParcelable(this.mediaSize, flags);
        parcel.writeInt(this.colorMode);
        parcel.writeInt(this.duplexMode);
        parcel.writeString(this.pixels);
    }

    /**
     * A paper size in thousandths of an inch; ids are those of android.print.PrintAttributes.MediaSize.
     */
    public static final class MediaSize implements Parcelable {
        /**
         * A shared constant. Like every MediaSize it cannot change, so one instance can serve all
         * users.
         */
        public static final MediaSize UNKNOWN_PORTRAIT = new MediaSize("UNKNOWN_PORTRAIT", "Unknown", 1, Integer.MAX_VALUE);
        public static final Creator<MediaSize> CREATOR = new Creator<MediaSize>() {
            public MediaSize createFromParcel(Parcel parcel) {
                // Java evaluates arguments left to right, so these reads follow writeToParcel's
                // order: id, label, width, height.
                return new MediaSize(parcel.readString(), parcel.readString(), parcel.readInt(), parcel.readInt());
            }

            public MediaSize[] newArray(int size) {
                return new MediaSize[size];
            }
        };
        private final String id;
        private final String label;
        /**
         * In thousandths of an inch: an A4 sheet of 210 by 297 mm is about 8268 by 11693 mils.
         */
        private final int widthMils;
        private final int heightMils;

        public MediaSize(String id, String label, int widthMils, int heightMils) {
            this.id = id;
            this.label = label;
            this.widthMils = widthMils;
            this.heightMils = heightMils;
        }

        public String getId() {
            return this.id;
        }

        public String getLabel() {
            return this.label;
        }

        public int getWidthMils() {
            return this.widthMils;
        }

        public int getHeightMils() {
            return this.heightMils;
        }

        public String toString() {
            return "MediaSize{id=" + this.id + ", wMils=" + this.widthMils + ", hMils=" + this.heightMils + '}';
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(this.id);
            parcel.writeString(this.label);
            parcel.writeInt(this.widthMils);
            parcel.writeInt(this.heightMils);
        }
    }
}
