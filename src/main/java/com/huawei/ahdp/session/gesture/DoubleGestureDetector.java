/*
 * Recognizes two-finger gestures from raw touch events and reports them to an
 * OnDoubleGestureListener. handleTouch keeps copies of the first and second down events. On later
 * moves it settles the mode once: SCALE when the distance between the fingers changes by more than
 * the slop, or DRAG after enough small moves. Scaling is fed to a ScaleGestureDetector supplied
 * through setScaleGestureDetector, which must be set before a scale starts. Lifting both fingers
 * together while MSG_DETERMINE_MODE is pending and no mode is chosen counts as a two-finger tap,
 * and two such taps under 300 ms apart raise onDoubleTap3.
 */
package com.huawei.ahdp.session.gesture;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class DoubleGestureDetector {

    // Posted on the second finger down; while pending, lifting both fingers counts as a two-finger tap.
    private static final int MSG_DETERMINE_MODE = 1;
    /**
     * Tolerance in inches; the constructor multiplies it by each axis's dots per inch to get a
     * pixel slop.
     */
    private static final float PIXEL_TOLERANCE = 0.19685039F;
    /**
     * Max ms between the first and second finger going down, and between the two lifts, for the
     * touch to count as two-finger.
     */
    private static final int TIME_TOLERANCE = 100;
    /**
     * Delay in ms of MSG_DETERMINE_MODE; a two-finger tap must end before it fires.
     */
    private static final int VELOCITY_INTERCEPT = 1000;
    /**
     * Number of below-slop two-finger moves after which the mode is fixed to DRAG; the counter is
     * reset only on ACTION_DOWN.
     */
    private static final int DRAG_TOLERANCE_IN_FRAME = 10;

    private static final class Mode {
        static final int UNKNOWN = 0;
        static final int SCALE = 1;
        static final int DRAG = 2;
    }

    private int moveCount;
    /**
     * Squared length of the per-axis slop, compared with the squared change in finger spread.
     */
    private int touchSlopSquared;
    private long lastTapTime = 0;
    private final OnDoubleGestureListener listener;
    private DoubleGestureDetector.GestureHandler handler;
    private MotionEvent downEvent;
    private MotionEvent secondDownEvent;
    private MotionEvent lastPointerUpEvent;
    private MotionEvent previousEvent;
    private ScaleGestureDetector scaleDetector;
    private int mode;

    /**
     * Cleared on ACTION_DOWN and set by resetState; while it is set, moves and second-finger downs
     * are ignored.
     */
    private boolean idle;
    private boolean twoFingerActive;

    public DoubleGestureDetector(Context context, Handler ptmHandler, OnDoubleGestureListener listener) {
        this.listener = listener;
        handler = new DoubleGestureDetector.GestureHandler();

        // Example: at 400 dpi on both axes each slop is about 78.7 px, so touchSlopSquared is
        // about 12400.
        float xdpi = context.getResources().getDisplayMetrics().xdpi * PIXEL_TOLERANCE;
        float ydpi = context.getResources().getDisplayMetrics().ydpi * PIXEL_TOLERANCE;
        touchSlopSquared = (int) (ydpi * ydpi + xdpi * xdpi);
    }

    /**
     * Cancels the pending tap window and returns to waiting for a fresh ACTION_DOWN.
     */
    private void resetState() {
        handler.removeMessages(MSG_DETERMINE_MODE);
        mode = Mode.UNKNOWN;
        idle = true;
        twoFingerActive = false;
    }

    public boolean handleTouch(MotionEvent ev) {
        final int action = ev.getAction();
        boolean handled = false;
        switch (action & MotionEvent.ACTION_MASK) {
            case (MotionEvent.ACTION_DOWN):
                if (downEvent != null) {
                    downEvent.recycle();
                }
                mode = Mode.UNKNOWN;
                downEvent = MotionEvent.obtain(ev);
                handled = true;
                idle = false;
                twoFingerActive = false;
                moveCount = 0;
                break;
            case (MotionEvent.ACTION_MOVE):
                if (!idle && twoFingerActive && ev.getPointerCount() == 2) {
                    if (mode == Mode.UNKNOWN) {
                        // Compares the finger spread at second-finger down with the spread now,
                        // per axis; x spread going from 100 to 180 with y unchanged gives 6400,
                        // below about 12400, so no mode is chosen yet.
                        int deltaXFirst = Math.abs((int) secondDownEvent.getX(0) - (int) secondDownEvent.getX(1));
                        int deltaXSecond = Math.abs((int) ev.getX(0) - (int) ev.getX(1));
                        int deltaX = deltaXSecond - deltaXFirst;
                        int deltaYFirst = Math.abs((int) secondDownEvent.getY(0) - (int) secondDownEvent.getY(1));
                        int deltaYSecond = Math.abs((int) ev.getY(0) - (int) ev.getY(1));
                        int deltaY = deltaYSecond - deltaYFirst;

                        if (deltaX * deltaX + deltaY * deltaY > touchSlopSquared) {
                            // The scale detector is fed the saved first down and then this move
                            // relabelled with the second down's action, so it starts from a
                            // two-pointer state.
                            handled |= scaleDetector.onTouchEvent(downEvent);
                            // start scaling with a copy of this event that carries the second finger's down action
                            MotionEvent tempEvent = MotionEvent.obtain(ev);
                            tempEvent.setAction(secondDownEvent.getAction());
                            handled |= scaleDetector.onTouchEvent(tempEvent);
                            mode = Mode.SCALE;
                            // This move only starts the scale and always returns true, because the
                            // action is ACTION_MOVE.
                            return action == MotionEvent.ACTION_MOVE || handled;
                        } else if (++moveCount >= DRAG_TOLERANCE_IN_FRAME) {
                            mode = Mode.DRAG;
                        }
                    }

                    switch (mode) {
                        case Mode.SCALE:
                            if (scaleDetector != null) {
                                handled |= scaleDetector.onTouchEvent(ev);
                            }
                            break;
                        case Mode.DRAG:
                            // Drag is reported relative to the first finger's down event.
                            handled |= listener.onDoubleDrag(downEvent, ev);
                            break;
                        case Mode.UNKNOWN:
                        default:
                            handled = true;
                            break;

                    }
                }
                break;
            case (MotionEvent.ACTION_POINTER_DOWN):
                // Only a second pointer arriving within 100 ms of the first down is accepted; a
                // third finger or a late second one resets the state. A prior ACTION_DOWN is
                // needed because downEvent is read.
                if (ev.getPointerCount() <= 2 && (ev.getEventTime() - downEvent.getEventTime() <= TIME_TOLERANCE)) {
                    if (!idle) {
                        twoFingerActive = true;
                        if (secondDownEvent != null) {
                            secondDownEvent.recycle();
                        }
                        secondDownEvent = MotionEvent.obtain(ev);
                        mode = Mode.UNKNOWN;
                        // Starts the 1000 ms window within which the touch must end to count as a
                        // tap.
                        handler.sendEmptyMessageDelayed(MSG_DETERMINE_MODE, VELOCITY_INTERCEPT);
                        handled |= listener.onTwoFingerDown(ev);
                    }
                } else {
                    resetState();
                }
                break;
            case (MotionEvent.ACTION_POINTER_UP):
                // remember when the first finger was lifted
                if (lastPointerUpEvent != null) {
                    lastPointerUpEvent.recycle();
                }
                lastPointerUpEvent = MotionEvent.obtain(ev);
                break;
            case (MotionEvent.ACTION_UP):
                // Example: first lift at 500 and last at 650 gives 150 > 100, so the gesture is
                // dropped with no tap or up callback.
                if (lastPointerUpEvent != null && ev.getEventTime() - lastPointerUpEvent.getEventTime() > TIME_TOLERANCE) {
                    // the fingers were lifted too far apart in time
                    lastPointerUpEvent.recycle();
                    lastPointerUpEvent = null;
                    resetState();
                } else if (!idle && twoFingerActive) {
                    // A pending message means the time from second down to this up was under
                    // VELOCITY_INTERCEPT.
                    boolean shouldExecuteSingleTouchUp = handler.hasMessages(MSG_DETERMINE_MODE);
                    MotionEvent tempEvent = MotionEvent.obtain(ev);
                    // quick double tap up will cause double tap up command
                    if (mode == Mode.UNKNOWN && shouldExecuteSingleTouchUp) {
                        handled |= listener.onSecondFingerUp(secondDownEvent);
                        // Wall-clock gap since the previous tap; a match clears lastTapTime so a
                        // third quick tap starts a new pair.
                        boolean isDoubleTouchUp = System.currentTimeMillis() - lastTapTime < 300;
                        if (isDoubleTouchUp) {
                            lastTapTime = 0;
                            listener.onDoubleTap3(ev);
                        } else {
                            lastTapTime = System.currentTimeMillis();
                        }
                    } else if (mode == Mode.SCALE) {
                        handled |= scaleDetector.onTouchEvent(ev);
                    }

                    if (previousEvent != null) {
                        previousEvent.recycle();
                    }
                    // previousEvent owns the copy of the latest two-finger up, and the older copy
                    // is recycled.
                    previousEvent = tempEvent;

                    handled |= listener.onTwoFingerUp(ev);
                }
                break;
            case (MotionEvent.ACTION_CANCEL):
                resetState();
                break;
        }

        return action == MotionEvent.ACTION_MOVE || handled;
    }

    public void setScaleGestureDetector(ScaleGestureDetector scaleGestureDetector) {
        this.scaleDetector = scaleGestureDetector;
    }

    /**
     * Has no handleMessage, so posted messages act only as timers checked through hasMessages.
     */
    private class GestureHandler extends Handler {
        GestureHandler() {
        }
    }

    public interface OnDoubleGestureListener {
        boolean onTwoFingerDown(MotionEvent event);

        boolean onDoubleDrag(MotionEvent downEvent, MotionEvent event);

        boolean onDoubleTap3(MotionEvent event);

        boolean onTwoFingerUp(MotionEvent event);

        boolean onSecondFingerUp(MotionEvent event);
    }
}
