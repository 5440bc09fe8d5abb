/*
 * Describes one print job and carries it across processes. Outside the class, create is the only
 * way to build a job, and it gives the job a random UUID as its id. Equality and hash code use
 * that id alone, so a job read back from a Parcel matches the one that was sent even if its other
 * fields differ. The Parcel constructor reads fields in writeToParcel's order. The print
 * attributes are preceded by a 1 or 0 flag, so they may be null.
 */
package com.huawei.print;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.UUID;

/**
 * A job for one printer: its files, name, copies and settings. A job keeps its id across the
 * binder, so the status callbacks can be matched to the job that was sent.
 */
public class HwPrintJob implements Parcelable {
    public static final Creator<HwPrintJob> CREATOR = new Creator<HwPrintJob>() {
        public HwPrintJob createFromParcel(Parcel parcel) {
            return new HwPrintJob(parcel);
        }

        public HwPrintJob[] newArray(int size) {
            return new HwPrintJob[size];
        }
    };
    /**
     * Set only by create or by the Parcel constructor and never changed afterwards, which lets
     * equals and hashCode rely on it.
     */
    private String jobId;
    /**
     * Kept as given, not copied; getFileInfos returns this same list.
     */
    private ArrayList<FileInfo> fileInfos;
    private HwPrinterId printerId;
    private String jobName;
    /**
     * Zero until setCopies is called, because create leaves copies and forcePrint at their
     * defaults.
     */
    private int copies;
    private boolean forcePrint;
    private HwPrintAttributes printAttributes;

    private HwPrintJob() {
    }

    protected HwPrintJob(Parcel parcel) {
        this.jobId = parcel.readString();
        // Typed list rebuilt with FileInfo's CREATOR, matching writeTypedList on the writing side.
        this.fileInfos = parcel.createTypedArrayList(FileInfo.CREATOR);
        // Read inline rather than through readParcelable, matching the inline write in
        // writeToParcel.
        this.printerId = HwPrinterId.CREATOR.createFromParcel(parcel);
        this.jobName = parcel.readString();
        this.copies = parcel.readInt();
        // Booleans travel as ints: 1 for true, 0 for false.
        this.forcePrint = parcel.readInt() != 0;
        // Flag 1 means attributes follow; 0 leaves printAttributes null.
        if (parcel.readInt() != 0) {
            this.printAttributes = HwPrintAttributes.CREATOR.createFromParcel(parcel);
        }
    }

    public static HwPrintJob create(ArrayList<FileInfo> fileInfos, HwPrinterId printerId, String jobName) {
        HwPrintJob job = new HwPrintJob();
        // A random id, so two jobs with the same files, printer and name still differ under
        // equals.
        job.jobId = UUID.randomUUID().toString();
        job.fileInfos = fileInfos;
        job.printerId = printerId;
        job.jobName = jobName;
        return job;
    }

    public ArrayList<FileInfo> getFileInfos() {
        return this.fileInfos;
    }

    public HwPrinterId getPrinterId() {
        return this.printerId;
    }

    public String getJobName() {
        return this.jobName;
    }

    public int getCopies() {
        return this.copies;
    }

    public void setCopies(int copies) {
        this.copies = copies;
    }

    public boolean isForcePrint() {
        return this.forcePrint;
    }

    public void setForcePrint(boolean forcePrint) {
        this.forcePrint = forcePrint;
    }

    public HwPrintAttributes getPrintAttributes() {
        return this.printAttributes;
    }

    public void setPrintAttributes(HwPrintAttributes printAttributes) {
        this.printAttributes = printAttributes;
    }

    public boolean equals(Object obj) {
        // Compares ids only, so a job returned through the binder with changed settings is still
        // the same job.
        return obj instanceof HwPrintJob && this.jobId.equals(((HwPrintJob) obj).jobId);
    }

    public int hashCode() {
        return this.jobId.hashCode();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.jobId);
        parcel.writeTypedList(this.fileInfos);
        // printerId must be non-null here, since it is written without a null flag.
        this.printerId.writeToParcel(parcel, flags);
        parcel.writeString(this.jobName);
        parcel.writeInt(this.copies);
        parcel.writeInt(this.forcePrint ? 1 : 0);
        if (this.printAttributes != null) {
            parcel.writeInt(1);
            this.printAttributes.writeToParcel(parcel, flags);
        } else {
            parcel.writeInt(0);
        }
    }
}
