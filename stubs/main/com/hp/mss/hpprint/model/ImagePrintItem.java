package com.hp.mss.hpprint.model;

import android.print.PrintAttributes;

import com.hp.mss.hpprint.model.asset.ImageAsset;

/**
 * Stand-in for the HP Mobile Print SDK (not served): an image laid out on a paper size.
 */
public class ImagePrintItem extends PrintItem {
    public ImagePrintItem(PrintAttributes.MediaSize mediaSize, PrintAttributes.Margins margins, ScaleType scaleType,
                          ImageAsset asset) {
        super(mediaSize, margins, scaleType, asset);
    }
}
