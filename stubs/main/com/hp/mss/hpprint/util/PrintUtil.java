package com.hp.mss.hpprint.util;

import android.app.Activity;

import com.hp.mss.hpprint.model.PrintJobData;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the HP Mobile Print SDK (not served; its members are obfuscated): holds the job set
 * with setPrintJobData and records each job handed to print. f is the SDK's flag the caller sets
 * before printing.
 */
public class PrintUtil {
    public static boolean f;
    private static PrintJobData printJobData;
    private static final List<PrintJobData> printedJobs = new ArrayList<>();

    public static void setPrintJobData(PrintJobData data) {
        printJobData = data;
    }

    public static void print(Activity activity) {
        if (printJobData != null) {
            printedJobs.add(printJobData);
        }
    }

    public static List<PrintJobData> getPrintedJobs() {
        return printedJobs;
    }
}
