package com.hp.mss.hpprint.model;

import android.print.PrintAttributes;

/**
 * Stand-in for the HP Mobile Print SDK (not served): one layout of a document on a paper size.
 */
public abstract class PrintItem {
    public enum ScaleType {
        FIT, CENTER_TOP
    }

    private final PrintAttributes.MediaSize mediaSize;
    private final PrintAttributes.Margins margins;
    private final ScaleType scaleType;
    private final Object asset;

    protected PrintItem(PrintAttributes.MediaSize mediaSize, PrintAttributes.Margins margins, ScaleType scaleType,
                        Object asset) {
        this.mediaSize = mediaSize;
        this.margins = margins;
        this.scaleType = scaleType;
        this.asset = asset;
    }

    public PrintAttributes.MediaSize getMediaSize() {
        return mediaSize;
    }

    public PrintAttributes.Margins getMargins() {
        return margins;
    }

    public ScaleType getScaleType() {
        return scaleType;
    }

    public Object getAsset() {
        return asset;
    }
}
