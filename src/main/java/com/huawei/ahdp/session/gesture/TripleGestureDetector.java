/*
 * Tracks one three-finger gesture at a time, from the moment a third finger lands. It stores the
 * start time and the centre of the first three pointers. Each later move compares the current
 * centre with that start: this flags movement past the slop and fires at most one swipe. The first
 * finger to lift ends tracking and decides the tap. A new first finger, a second or fourth finger
 * landing, or a cancel also end tracking without a report.
 */
package com.huawei.ahdp.session.gesture;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Three-finger gestures: a tap (three fingers down and up again within the tap time, none moving
 * past the slop) and a swipe (the three fingers' centre moving past the swipe distance, reported
 * once per gesture as 1 up, 2 down, 3 left or 4 right).
 */
public class TripleGestureDetector {
    public static final int SWIPE_UP = 1;
    public static final int SWIPE_DOWN = 2;
    public static final int SWIPE_LEFT = 3;
    public static final int SWIPE_RIGHT = 4;

    /**
     * Milliseconds allowed between the third finger landing and the first finger lifting for the
     * touch to count as a tap.
     */
    private static final int TAP_TIMEOUT = 300;

    private final OnTripleGestureListener listener;
    private final int touchSlop;
    /**
     * Pixel distance the centre must travel along one axis before a swipe is reported.
     */
    private final int swipeDistance;

    private boolean tracking;
    /**
     * moved is set once the centre drifts past the slop on either axis, and it blocks the tap;
     * swiped is set once a swipe has been reported, so later moves in the same gesture report no
     * more.
     */
    private boolean moved;
    private boolean swiped;
    private long startTime;
    private float startX;
    private float startY;

    public interface OnTripleGestureListener {
        boolean onTripleTap(MotionEvent e);

        void onTripleSwipe(int iDirection);
    }

    public TripleGestureDetector(OnTripleGestureListener listener, Context context) {
        this.listener = listener;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 60 dp, e.g. 180 px at density 3.
        swipeDistance = (int) (context.getResources().getDisplayMetrics().density * 60 + 0.5f);
    }

    /**
     * Averages pointer indexes 0 to 2 only. It is called only while at least three pointers are
     * down, so those indexes exist.
     */
    private static float centreX(MotionEvent e) {
        float sum = 0;
        for (int i = 0; i < 3; i++) {
            sum += e.getX(i);
        }
        return sum / 3;
    }

    private static float centreY(MotionEvent e) {
        float sum = 0;
        for (int i = 0; i < 3; i++) {
            sum += e.getY(i);
        }
        return sum / 3;
    }

    public boolean handleTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tracking = false;
                return false;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Reaching exactly three pointers starts or restarts tracking, for instance after
                // one of three fingers lifted and another came down.
                if (event.getPointerCount() == 3) {
                    tracking = true;
                    moved = false;
                    swiped = false;
                    startTime = event.getEventTime();
                    startX = centreX(event);
                    startY = centreY(event);
                    return true;
                }
                // A fourth finger ends the gesture.
                tracking = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!tracking || event.getPointerCount() < 3) {
                    return false;
                }
                float dx = centreX(event) - startX;
                float dy = centreY(event) - startY;
                if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                    moved = true;
                }
                // The larger axis decides the direction: with swipeDistance 180, dx -200 and dy 50
                // give SWIPE_LEFT. Equal |dx| and |dy| take the vertical branch, where positive y
                // points down the screen.
                if (!swiped && Math.max(Math.abs(dx), Math.abs(dy)) > swipeDistance) {
                    swiped = true;
                    if (Math.abs(dx) > Math.abs(dy)) {
                        listener.onTripleSwipe(dx > 0 ? SWIPE_RIGHT : SWIPE_LEFT);
                    } else {
                        listener.onTripleSwipe(dy > 0 ? SWIPE_DOWN : SWIPE_UP);
                    }
                }
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                if (!tracking) {
                    return false;
                }
                // The first of the three fingers to lift decides the tap.
                tracking = false;
                // Example: three fingers held still for 250 ms, then one lifts, gives a tap. The
                // listener's answer becomes this method's result.
                if (!moved && !swiped && event.getEventTime() - startTime <= TAP_TIMEOUT) {
                    return listener.onTripleTap(event);
                }
                return true;
            // A cancel drops the gesture without reporting anything.
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                return false;
            default:
                return false;
        }
    }
}
