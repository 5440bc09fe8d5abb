package com.huawei.ahdp.wi;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Touch handling of a text button in a custom action bar: the text dims while pressed, and a touch
 * that is released on the text runs onTouch.
 */
public abstract class TextTouchListener implements View.OnTouchListener {
    private final TextView textView;

    public TextTouchListener(TextView textView) {
        this.textView = textView;
    }

    /**
     * Called on every release, inside the text or not.
     */
    protected abstract void onActionUp();

    /**
     * Called when the touch is released on the text.
     */
    protected abstract void onTouch(View v);

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                textView.setAlpha(0.5f);
                break;
            case MotionEvent.ACTION_UP:
                textView.setAlpha(1.0f);
                onActionUp();
                if (event.getX() >= 0 && event.getX() <= v.getWidth()
                        && event.getY() >= 0 && event.getY() <= v.getHeight()) {
                    onTouch(v);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                textView.setAlpha(1.0f);
                break;
            default:
                break;
        }
        return true;
    }
}
