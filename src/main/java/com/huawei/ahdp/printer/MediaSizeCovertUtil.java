/*
 * Translates integer paper-size codes from the remote side into Android media size ids. It uses
 * two parallel resource arrays, where index i of the int array pairs with index i of the string
 * array, and loads them once into a lazily created single instance.
 */
package com.huawei.ahdp.printer;

import android.content.Context;
import android.print.PrintAttributes;

import com.huawei.ahdp.core.R;

public class MediaSizeCovertUtil {
    private static MediaSizeCovertUtil instance;

    private final int[] windowsMediaSizeIds;

    private final String[] mediaSizeIds;

    private MediaSizeCovertUtil(Context context) {
        windowsMediaSizeIds = context.getResources().getIntArray(R.array.windows_mediasize_id);
        mediaSizeIds = context.getResources().getStringArray(R.array.mediasize_id);
    }

    /**
     * Only the first context passed in is used to load the arrays; the contexts given in later
     * calls are ignored.
     */
    public static MediaSizeCovertUtil getInstance(Context context) {
        if (instance == null) {
            synchronized (MediaSizeCovertUtil.class) {
                if (instance == null) {
                    instance = new MediaSizeCovertUtil(context);
                }
            }
        }
        return instance;
    }

    /**
     * Scans the arrays in order and stops at the first matching code. An unknown code returns the
     * UNKNOWN_PORTRAIT id, which callers must treat as "no match".
     */
    public String toMediaSizeId(int windowsMediaSizeId) {
        String mediaSizeId = PrintAttributes.MediaSize.UNKNOWN_PORTRAIT.getId();
        for (int i = 0; i < windowsMediaSizeIds.length; i++) {
            if (windowsMediaSizeId == windowsMediaSizeIds[i]) {
                mediaSizeId = mediaSizeIds[i];
                break;
            }
        }
        return mediaSizeId;
    }
}
