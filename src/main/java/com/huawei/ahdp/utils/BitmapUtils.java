package com.huawei.ahdp.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Bitmap helpers for the running-app list icons.
 */
public class BitmapUtils {
    private BitmapUtils() {
    }

    /**
     * Returns a copy of the bitmap scaled by the same factor on both axes.
     */
    public static Bitmap bitmapScale(Bitmap bitmap, float scale) {
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // Filtering smooths the result. For example, a 96 x 96 px icon at scale 0.5 becomes 48 x
        // 48 px.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
