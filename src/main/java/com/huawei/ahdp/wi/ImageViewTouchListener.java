package com.huawei.ahdp.wi;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Touch handling of an image button in a custom action bar: the image dims while pressed, and a touch
 * that is released on the image runs onTouch.
 */
public abstract class ImageViewTouchListener implements View.OnTouchListener {
    private final ImageView imageView;

    public ImageViewTouchListener(ImageView imageView) {
        this.imageView = imageView;
    }

    /**
     * Called on every release, inside the image or not.
     */
    protected abstract void onActionUp();

    /**
     * Called when the touch is released on the image.
     */
    protected abstract void onTouch(View v);

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                imageView.setAlpha(0.5f);
                break;
            case MotionEvent.ACTION_UP:
                imageView.setAlpha(1.0f);
                onActionUp();
                if (event.getX() >= 0 && event.getX() <= v.getWidth()
                        && event.getY() >= 0 && event.getY() <= v.getHeight()) {
                    onTouch(v);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                imageView.setAlpha(1.0f);
                break;
            default:
                break;
        }
        return true;
    }
}
