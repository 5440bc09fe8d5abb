package com.hp.mss.hpprint.model.asset;

import java.util.Arrays;

/**
 * Stand-in for the HP Mobile Print SDK (not served): a PDF document held in memory.
 */
public class PDFAsset {
    private final byte[] data;

    public PDFAsset(int size, byte[] data) {
        this.data = Arrays.copyOf(data, size);
    }

    public byte[] getData() {
        return data;
    }
}
