package com.huawei.ahdp.wi;

import android.widget.TextView;

/**
 * A text button in a custom action bar, dimmed while pressed.
 */
public abstract class TextTouchListener extends PressTouchListener {
    /**
     * The text view passed here is the one that dims, and the listener should be attached to it
     * too.
     */
    public TextTouchListener(TextView view) {
        super(view);
    }
}
