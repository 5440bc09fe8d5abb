/*
 * Recognizes one-finger gestures from raw touch events: down, show-press, tap, confirmed single
 * tap, double tap, scroll and long press. handleTouch copies each down and up event and schedules
 * MSG_SHOW_PRESS, MSG_LONG_PRESS and MSG_TAP_CONFIRMED on its own handler. Later events cancel
 * those messages, and GestureHandler delivers the ones that survive to the listeners. The listener
 * passed to the constructor must also implement OnDoubleTapListener, because it is cast to it.
 * Moving past the touch slop turns a tap into a scroll, and a second down near the first within
 * DOUBLE_TAP_TIMEOUT becomes a double tap.
 */
package com.huawei.ahdp.session.gesture;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class SingleGestureDetector {
    /**
     * Delay after a down before show-press; it is also part of the long-press delay.
     */
    private static final int TAP_TIMEOUT = 100;
    /**
     * Max ms from the previous up to the next down for a double tap; also the delay before a
     * single tap is confirmed.
     */
    private static final int DOUBLE_TAP_TIMEOUT = 200;
    private static final int MSG_SHOW_PRESS = 1;
    private static final int MSG_LONG_PRESS = 2;
    private static final int MSG_TAP_CONFIRMED = 3;
    /**
     * Squared distance beyond which a moving first tap can no longer start a double tap.
     */
    private int doubleTapTouchSlopSquared;
    /**
     * Squared distance beyond which a down stops being a tap and becomes a scroll.
     */
    private int touchSlopSquared;
    /**
     * Squared max distance between the two downs of a double tap.
     */
    private int doubleTapSlopSquared;
    private boolean inLongPress;
    private float lastFocusX;
    private float lastFocusY;
    private boolean inTap;
    private boolean isDown;
    private boolean doubleTapped;
    private boolean maybeDoubleTap;
    /**
     * Added to TAP_TIMEOUT for the long-press delay: 100 + 100 = 200 ms after the down.
     */
    private int tapTimeout = 100;
    private boolean longpressEnabled;
    /**
     * When set, a second finger resets or pauses the one-finger state instead of being tracked.
     */
    private boolean singleTouchOnly;
    private final SingleGestureDetector.OnGestureListener gestureListener;
    private final Handler handler = new SingleGestureDetector.GestureHandler();
    private OnDoubleTapListener doubleTapListener;
    private MotionEvent previousUpEvent;

    private MotionEvent currentDownEvent;

    public SingleGestureDetector(Context context, SingleGestureDetector.OnGestureListener listener, Handler handler, boolean singleTouchOnly) {
        this.gestureListener = listener;
        // Throws ClassCastException unless the gesture listener also implements
        // OnDoubleTapListener.
        this.setOnDoubleTapListener((OnDoubleTapListener) listener);

        if (gestureListener != null) {
            this.longpressEnabled = true;
            this.singleTouchOnly = singleTouchOnly;
            // Without a context, the unscaled defaults are used and the double-tap distance is
            // fixed at 100 px.
            if (context == null) {
                int touchSlop = ViewConfiguration.getTouchSlop();
                int doubleTapTouchSlop = touchSlop + 2;
                this.touchSlopSquared = touchSlop * touchSlop;
                this.doubleTapTouchSlopSquared = doubleTapTouchSlop * doubleTapTouchSlop;
                this.doubleTapSlopSquared = 100 * 100;
            } else {
                ViewConfiguration configuration = ViewConfiguration.get(context);
                int touchSlop = configuration.getScaledTouchSlop();
                // 18 dp rounded to pixels: at density 2.0 this is 36.5, truncated to 36, giving
                // 1296.
                int scalePixel = (int) (context.getResources().getDisplayMetrics().density * (float) 18 + 0.5F);
                this.touchSlopSquared = touchSlop * touchSlop;
                this.doubleTapTouchSlopSquared = scalePixel * scalePixel;
                int doubleTapSlop = configuration.getScaledDoubleTapSlop();
                this.doubleTapSlopSquared = doubleTapSlop * doubleTapSlop;
            }
        } else {
            throw new NullPointerException("OnGestureListener must not be null");
        }
    }

    /**
     * Removes the pending single-tap confirm so a long press cannot also report one. It marks the
     * long press so the next up calls onLongPressUp instead of onSingleTapUp.
     */
    static void dispatchLongPress(SingleGestureDetector detector) {
        detector.handler.removeMessages(MSG_TAP_CONFIRMED);
        detector.inLongPress = true;
        detector.gestureListener.onLongPress(detector.currentDownEvent);
    }

    /**
     * Drops pending messages and tap flags but keeps the stored events, so the next down can still
     * compare against them.
     */
    private void resetState() {
        handler.removeMessages(MSG_SHOW_PRESS);
        handler.removeMessages(MSG_LONG_PRESS);
        handler.removeMessages(MSG_TAP_CONFIRMED);
        inTap = false;
        doubleTapped = false;
        isDown = false;
        if (inLongPress) {
            inLongPress = false;
        }
    }

    public boolean handleTouch(MotionEvent event) {
        final int action = event.getAction();
        float y = event.getY();
        float x = event.getX();
        boolean handled = false;

        int actionCode = action & MotionEvent.ACTION_MASK;
        switch (actionCode) {
            case MotionEvent.ACTION_DOWN:
                if (doubleTapListener != null) {
                    // A pending confirm means the previous down was within DOUBLE_TAP_TIMEOUT;
                    // removing it stops that tap from also being confirmed as a single tap.
                    boolean hadTapMessage = handler.hasMessages(MSG_TAP_CONFIRMED);
                    if (hadTapMessage) {
                        handler.removeMessages(MSG_TAP_CONFIRMED);
                    }
                    if (currentDownEvent != null && previousUpEvent != null && hadTapMessage) {
                        // Example: previous up at 1000, this down at 1150, downs 30 px apart, slop
                        // 100 px: 150 <= 200 and 900 < 10000, so this becomes a double tap,
                        // provided the first tap did not move too far.
                        boolean isInTimeWindow = maybeDoubleTap && event.getEventTime() - previousUpEvent.getEventTime() <= DOUBLE_TAP_TIMEOUT;
                        boolean isInDoubleTapSlopWindow = false;
                        if (isInTimeWindow) {
                            int downEventDeltaX = (int) currentDownEvent.getX() - (int) event.getX();
                            int downEventDeltaY = (int) currentDownEvent.getY() - (int) event.getY();
                            isInDoubleTapSlopWindow = downEventDeltaX * downEventDeltaX + downEventDeltaY * downEventDeltaY < doubleTapSlopSquared;
                        }
                        if (isInDoubleTapSlopWindow) {
                            doubleTapped = true;
                            handled |= doubleTapListener.onDoubleTap(currentDownEvent);
                            handled |= doubleTapListener.onDoubleTapEvent(event);
                        } else {
                            // Not a double tap, so the confirm timer restarts for this down.
                            handler.sendEmptyMessageDelayed(MSG_TAP_CONFIRMED, DOUBLE_TAP_TIMEOUT);
                        }
                    } else {
                        handler.sendEmptyMessageDelayed(MSG_TAP_CONFIRMED, DOUBLE_TAP_TIMEOUT);
                    }
                }

                lastFocusX = x;
                lastFocusY = y;
                if (currentDownEvent != null) {
                    currentDownEvent.recycle();
                }
                currentDownEvent = MotionEvent.obtain(event);
                inTap = true;
                maybeDoubleTap = true;
                isDown = true;
                inLongPress = false;
                if (longpressEnabled) {
                    handler.removeMessages(MSG_LONG_PRESS);
                    // The long press fires at downTime + 200 ms unless a move past the slop, an up
                    // or a cancel removes it first.
                    handler.sendEmptyMessageAtTime(MSG_LONG_PRESS, currentDownEvent.getDownTime() + TAP_TIMEOUT + tapTimeout);
                }
                handler.sendEmptyMessageAtTime(MSG_SHOW_PRESS, currentDownEvent.getDownTime() + TAP_TIMEOUT);
                handled |= gestureListener.onDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // With singleTouchOnly, multi-finger moves are ignored; on pointer-up the focus
                // moves to the remaining finger so scrolling resumes without a jump.
                if (singleTouchOnly && event.getPointerCount() > 1) {
                    break;
                }
                // Deltas run from the last focus to now and are positive when the finger moves
                // left or up.
                float deltaX = lastFocusX - x;
                float deltaY = lastFocusY - y;
                if (doubleTapped) {
                    handled |= doubleTapListener.onDoubleTapEvent(event);
                } else if (inTap) {
                    // While still a tap, distance is measured from the original down point.
                    int deltaMoveX = (int) (x - currentDownEvent.getX());
                    int deltaMoveY = (int) (y - currentDownEvent.getY());
                    int distance = deltaMoveX * deltaMoveX + deltaMoveY * deltaMoveY;
                    if (distance > touchSlopSquared) {
                        lastFocusX = x;
                        lastFocusY = y;
                        inTap = false;
                        handler.removeMessages(MSG_TAP_CONFIRMED);
                        handler.removeMessages(MSG_SHOW_PRESS);
                        handler.removeMessages(MSG_LONG_PRESS);
                    }

                    // Tested separately from the touch slop: with a 16 px slop and a 36 px limit,
                    // moving 20 px ends the tap but still allows a double tap.
                    if (distance > doubleTapTouchSlopSquared) {
                        maybeDoubleTap = false;
                    }
                    // Called on every in-tap move, even inside the slop, with deltas measured from
                    // the down point.
                    handled = gestureListener.onScroll(currentDownEvent, event, deltaX, deltaY);
                } else if (Math.abs(deltaX) >= 1.0F || Math.abs(deltaY) >= 1.0F) {
                    handled = gestureListener.onScroll(currentDownEvent, event, deltaX, deltaY);
                    lastFocusX = x;
                    lastFocusY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                isDown = false;
                MotionEvent currentUpEvent = MotionEvent.obtain(event);
                // At most one of double tap, long-press release or tap-up is reported, in that
                // order of priority; an up after a scroll reports none of them.
                if (doubleTapped) {
                    handled |= doubleTapListener.onDoubleTapEvent(event);
                } else if (inLongPress) {
                    handler.removeMessages(MSG_TAP_CONFIRMED);
                    gestureListener.onLongPressUp(event);
                    inLongPress = false;
                } else if (inTap) {
                    // onSingleTapUp receives the down event, not the up.
                    handled = gestureListener.onSingleTapUp(currentDownEvent);
                }

                if (previousUpEvent != null) {
                    previousUpEvent.recycle();
                }

                // The up copy is kept for the next down's double-tap time check, and the older
                // copy is recycled.
                previousUpEvent = currentUpEvent;
                doubleTapped = false;
                // MSG_TAP_CONFIRMED is left pending so a confirmed single tap can follow if no
                // second down arrives.
                handler.removeMessages(MSG_SHOW_PRESS);
                handler.removeMessages(MSG_LONG_PRESS);
                handled |= gestureListener.onUp(event);
                break;
            case MotionEvent.ACTION_CANCEL:
                resetState();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger cancels every pending press and tap message.
                if (singleTouchOnly) {
                    resetState();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (singleTouchOnly && event.getPointerCount() == 2) {
                    // The remaining finger is the other of index 0 and 1, and its position becomes
                    // the new focus.
                    int index = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    int pointId = (index == 0 ? 1 : 0);
                    lastFocusX = event.getX(pointId);
                    lastFocusY = event.getY(pointId);
                }
                break;
            default:
                break;
        }

        return handled;
    }

    public void setOnDoubleTapListener(SingleGestureDetector.OnDoubleTapListener onDoubleTapListener) {
        doubleTapListener = onDoubleTapListener;
    }

    public interface OnDoubleTapListener {
        boolean onDoubleTap(MotionEvent e);

        boolean onDoubleTapEvent(MotionEvent e);

        boolean onSingleTapConfirmed(MotionEvent e);
    }

    public interface OnGestureListener {
        boolean onDown(MotionEvent e);

        void onShowPress(MotionEvent e);

        boolean onSingleTapUp(MotionEvent e);

        boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

        void onLongPress(MotionEvent e);

        void onLongPressUp(MotionEvent e);

        boolean onUp(MotionEvent e);
    }

    public static class SimpleOnGestureListener implements SingleGestureDetector.OnGestureListener, SingleGestureDetector.OnDoubleTapListener {
        public SimpleOnGestureListener() {
        }

        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        public void onLongPress(MotionEvent e) {
        }

        public boolean onUp(MotionEvent e) {
            return false;
        }

        public void onLongPressUp(MotionEvent e) {
        }

        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        public void onShowPress(MotionEvent e) {
        }

        public boolean onDown(MotionEvent e) {
            return false;
        }

        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }

        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }

        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }
    }

    private class GestureHandler extends Handler {
        GestureHandler() {
        }

        /**
         * Runs on the thread whose looper was current when the detector was created.
         */
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_PRESS:
                    gestureListener.onShowPress(currentDownEvent);
                    break;
                case MSG_LONG_PRESS:
                    dispatchLongPress(SingleGestureDetector.this);
                    break;
                case MSG_TAP_CONFIRMED:
                    // Only reported once the finger is up; if it is still held when the message
                    // fires, the confirmation is lost.
                    if (doubleTapListener != null && !isDown) {
                        doubleTapListener.onSingleTapConfirmed(currentDownEvent);
                    }
                    break;
                default:
                    throw new RuntimeException("Unknown message " + msg);
            }

        }
    }
}
