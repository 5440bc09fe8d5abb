package com.hp.mss.hpprint.model;

import android.content.Context;
import android.print.PrintAttributes;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the HP Mobile Print SDK (not served; its members are obfuscated): a job with its print
 * items, one per paper size, its name (f) and the attributes the print dialog opens with (g).
 */
public class PrintJobData {
    private final List<PrintItem> printItems = new ArrayList<>();
    private String jobName;
    private PrintAttributes printAttributes;

    public PrintJobData(Context context, PrintItem printItem) {
        printItems.add(printItem);
    }

    public void a(PrintItem printItem) {
        printItems.add(printItem);
    }

    public void f(String jobName) {
        this.jobName = jobName;
    }

    public void g(PrintAttributes printAttributes) {
        this.printAttributes = printAttributes;
    }

    public List<PrintItem> getPrintItems() {
        return printItems;
    }

    public String getJobName() {
        return jobName;
    }

    public PrintAttributes getPrintAttributes() {
        return printAttributes;
    }
}
