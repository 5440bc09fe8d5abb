package com.huawei.ahdp.wi;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch handling of a button in a custom action bar: the button dims while pressed, and a touch
 * that is released on it runs onTouch.
 */
abstract class PressTouchListener implements View.OnTouchListener {
    private final View button;

    PressTouchListener(View button) {
        this.button = button;
    }

    /**
     * Called on every release, inside the button or not.
     */
    protected abstract void onActionUp();

    /**
     * Called when the touch is released on the button.
     */
    protected abstract void onTouch(View v);

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                button.setAlpha(0.5f);
                break;
            case MotionEvent.ACTION_UP:
                button.setAlpha(1.0f);
                onActionUp();
                // Bounds are checked in the touched view's own coordinates, and the edges count as
                // inside.
                if (event.getX() >= 0 && event.getX() <= v.getWidth()
                        && event.getY() >= 0 && event.getY() <= v.getHeight()) {
                    onTouch(v);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled touch restores the alpha but runs neither callback.
                button.setAlpha(1.0f);
                break;
            default:
                break;
        }
        // Returning true keeps the rest of the gesture coming here. The view's own click listener
        // is then never run.
        return true;
    }
}
