/*
 * Bundles one print job, the printer it targets, its raw bytes and a job data entry into one
 * value. The constructor stores what it receives, and the getters hand it back.
 */
package com.huawei.ahdp.printer.entry;

import com.hdp.print.PrintJobDataEntry;
import com.huawei.print.HwPrintJob;
import com.huawei.print.HwPrinterInfo;

public class PrinterAndJopEntry {

    private HwPrintJob printJob;

    private HwPrinterInfo printerInfo;

    private byte[] data;

    private PrintJobDataEntry jobDataEntry;

    public PrinterAndJopEntry() {
    }

    public HwPrintJob getPrintJob() {
        return printJob;
    }

    public HwPrinterInfo getPrinterInfo() {
        return printerInfo;
    }

    public byte[] getData() {
        return data;
    }

    public PrintJobDataEntry getJobDataEntry() {
        return jobDataEntry;
    }

    /**
     * Keeps the given array reference, so later writes to the caller's array show through getData.
     * The no-argument constructor leaves all four fields null.
     */
    public PrinterAndJopEntry(HwPrintJob printJob, HwPrinterInfo printerInfo, byte[] data, PrintJobDataEntry jobDataEntry) {
        this.printJob = printJob;
        this.printerInfo = printerInfo;
        this.data = data;
        this.jobDataEntry = jobDataEntry;
    }
}
