package com.hdp.print;

import android.content.pm.ServiceInfo;

/**
 * A way to print what the desktop sends: it reports the printers it can reach to the session and
 * prints one job's document with the job's settings.
 */
public interface IHwPrint {
    void startEnumPrinterList(ServiceInfo serviceInfo);

    /**
     * entry gives the job's settings in the desktop's values described in PrintJobDataEntry.
     */
    void startPrintTask(byte[] data, int dataLength, PrintJobDataEntry entry);
}
