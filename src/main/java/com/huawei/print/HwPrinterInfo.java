/*
 * Describes one printer: its id, name, type, the file types it accepts and, once set, its
 * capabilities. It is parcelled as id, name, type, file types by enum name, then a 1 or 0 flag
 * followed by the capabilities, and the Parcel constructor reads in that order. Identity is the
 * printer id alone. The same printer before and after its capabilities are set is therefore equal
 * to itself and hashes alike.
 */
package com.huawei.print;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A printer the print service reports; its capabilities are known once it is tracked.
 */
public class HwPrinterInfo implements Parcelable {
    public static final Creator<HwPrinterInfo> CREATOR = new Creator<HwPrinterInfo>() {
        public HwPrinterInfo createFromParcel(Parcel parcel) {
            return new HwPrinterInfo(parcel);
        }

        public HwPrinterInfo[] newArray(int size) {
            return new HwPrinterInfo[size];
        }
    };
    private HwPrinterId id;
    private String name;
    private String printerType;
    /**
     * Filled from the constructor's list, but getSupportFileType returns this list itself, so
     * changes made through the getter show up here.
     */
    private ArrayList<FileType> supportFileType = new ArrayList<>();
    private HwPrinterCapabilitiesInfo hwCapabilitiesInfo;

    public HwPrinterInfo(HwPrinterId id, String name, String printerType, List<FileType> supportFileType) {
        this.id = id;
        this.name = name;
        this.printerType = printerType;
        // Copies the caller's list, which must not be null.
        this.supportFileType.addAll(supportFileType);
    }

    protected HwPrinterInfo(Parcel parcel) {
        this.id = HwPrinterId.CREATOR.createFromParcel(parcel);
        this.name = parcel.readString();
        this.printerType = parcel.readString();
        // File types arrive as enum names. FileType.valueOf throws for a name with no matching
        // constant, so both processes need the same FileType constants.
        for (String type : parcel.createStringArrayList()) {
            this.supportFileType.add(FileType.valueOf(type));
        }
        // Flag 0 leaves hwCapabilitiesInfo null, as it is before capabilities are set.
        if (parcel.readInt() != 0) {
            this.hwCapabilitiesInfo = HwPrinterCapabilitiesInfo.CREATOR.createFromParcel(parcel);
        }
    }

    public HwPrinterId getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getPrinterType() {
        return this.printerType;
    }

    public List<FileType> getSupportFileType() {
        return this.supportFileType;
    }

    public HwPrinterCapabilitiesInfo getHwCapabilitiesInfo() {
        return this.hwCapabilitiesInfo;
    }

    /**
     * Outside unparcelling, this setter is how capabilities are attached to a printer.
     */
    public void setHwCapabilitiesInfo(HwPrinterCapabilitiesInfo hwCapabilitiesInfo) {
        this.hwCapabilitiesInfo = hwCapabilitiesInfo;
    }

    /**
     * The same printer whatever its capabilities: equal ids.
     */
    public boolean equals(Object obj) {
        return obj instanceof HwPrinterInfo && this.id.equals(((HwPrinterInfo) obj).id);
    }

    public int hashCode() {
        // Follows HwPrinterId.hashCode, which uses only the local id.
        return this.id.hashCode();
    }

    public String toString() {
        return "HwPrinterInfo{id=" + this.id + ", name=" + this.name + ", type=" + this.printerType + '}';
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        this.id.writeToParcel(parcel, flags);
        parcel.writeString(this.name);
        parcel.writeString(this.printerType);
        ArrayList<String> types = new ArrayList<>();
        for (FileType type : this.supportFileType) {
            // Writes the constant's name rather than its suffixes, so the reader's
            // FileType.valueOf gets a constant back: JPEG stays JPEG even though its files end in
            // jpg or jpeg.
            types.add(type.name());
        }
        parcel.writeStringList(types);
        // Capabilities are optional, so a 1 or 0 flag precedes them.
        if (this.hwCapabilitiesInfo != null) {
            parcel.writeInt(1);
            this.hwCapabilitiesInfo.writeToParcel(parcel, flags);
        } else {
            parcel.writeInt(0);
        }
    }
}
