package com.hdp.print;

/**
 * Settings of a job printed on the desktop, in the desktop's (Windows DEVMODE) values: paperSize a
 * DMPAPER number, colorMode 1 monochrome or 2 colour, duplexMode 1 simplex, 2 long edge or 3 short
 * edge, orientation 1 portrait or 2 landscape, paper width and height in thousandths of an inch.
 */
public class PrintJobDataEntry {
    public int paperSize;
    public int colorMode;
    public int duplexMode;
    public int orientation;
    /**
     * Thousandths of an inch, so a sheet 8.5 inches wide has a paperWidth of 8500.
     */
    public int paperWidth;
    public int paperHeight;
    public String fileName;
    public String jobName;
    public String printerName;
}
