package com.huawei.ahdp.patternlock;

import android.os.SystemClock;
import android.view.MotionEvent;

/**
 * Test helper: draws a pattern on a laid-out LockPatternView with the finger, dot by dot; each
 * dot is row * 3 + column.
 */
public final class Patterns {
    private Patterns() {
    }

    /**
     * The dots must not be empty, because the final lift repeats the last dot. Every event shares
     * one down time, so the view sees a single gesture.
     */
    public static void draw(LockPatternView view, int... dots) {
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            int action = (i == 0) ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            touch(view, time, action, dots[i]);
        }
        touch(view, time, MotionEvent.ACTION_UP, dots[dots.length - 1]);
    }

    private static void touch(LockPatternView view, long time, int action, int dot) {
        // This is the centre of the dot's cell. For example, dot 5 on a 300-pixel-wide view is
        // column 2, so x = 2.5 * 100 = 250.
        float x = (dot % 3 + 0.5f) * view.getWidth() / 3f;
        float y = (dot / 3 + 0.5f) * view.getHeight() / 3f;
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
