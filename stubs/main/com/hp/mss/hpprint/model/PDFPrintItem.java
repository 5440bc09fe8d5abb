package com.hp.mss.hpprint.model;

import android.print.PrintAttributes;

import com.hp.mss.hpprint.model.asset.PDFAsset;

/**
 * Stand-in for the HP Mobile Print SDK (not served): a PDF document laid out on a paper size.
 */
public class PDFPrintItem extends PrintItem {
    public PDFPrintItem(PrintAttributes.MediaSize mediaSize, PrintAttributes.Margins margins, ScaleType scaleType,
                        PDFAsset asset) {
        super(mediaSize, margins, scaleType, asset);
    }
}
