package com.huawei.ahdp.session.gesture;

import android.view.MotionEvent;

/**
 * Reports the touches that drive the touch-pad cursor: the first finger going down and each move
 * while only one finger is on the screen.
 */
public class TouchPadGestureDetector {
    private final OnTouchPadGestureListener listener;

    public interface OnTouchPadGestureListener {
        boolean onTouchDown(MotionEvent e);

        boolean onTouchMove(MotionEvent e);
    }

    public TouchPadGestureDetector(OnTouchPadGestureListener listener) {
        this.listener = listener;
    }

    /**
     * Up, cancel and pointer events are not reported. The result is the listener's for down and
     * one-finger moves, otherwise false.
     */
    public boolean handleTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // ACTION_DOWN is always the first finger, so it is reported on every gesture.
                return listener.onTouchDown(event);
            case MotionEvent.ACTION_MOVE:
                // A second finger belongs to the two-finger gestures, not to the cursor.
                if (event.getPointerCount() == 1) {
                    return listener.onTouchMove(event);
                }
                return false;
            default:
                return false;
        }
    }
}
