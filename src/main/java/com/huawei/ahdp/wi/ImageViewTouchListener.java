package com.huawei.ahdp.wi;

import android.widget.ImageView;

/**
 * An image button in a custom action bar, dimmed while pressed.
 */
public abstract class ImageViewTouchListener extends PressTouchListener {
    /**
     * The image passed here is the one that dims, and the listener should be attached to that
     * image too.
     */
    public ImageViewTouchListener(ImageView view) {
        super(view);
    }
}
