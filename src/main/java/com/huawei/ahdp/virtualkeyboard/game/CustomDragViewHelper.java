/*
 * Routes touches in a key container either to dragging or to the keys, switching on
 * InterceptCallback.canDrag. When dragging is allowed, onInterceptTouchEvent claims any gesture
 * that starts on a child. onTouchEvent then feeds it to a ViewDragHelper that moves the child
 * within the container bounds. A gesture that ends with no position change becomes a click, or for
 * an editing AimLine, a replayed press and release. touchedChild, dragStarted and the down
 * coordinates are per-gesture state reset on each ACTION_DOWN.
 */
package com.huawei.ahdp.virtualkeyboard.game;

import android.content.Context;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.huawei.ahdp.virtualkeyboard.game.keyview.AimLine;

/**
 * Container of the keys of a game keyboard. While the callback allows dragging (edit mode) it
 * takes every touch that lands on a key: a drag moves the key inside the container, and a tap
 * clicks it instead of pressing it (an aim line being edited gets the tap for its handles).
 * Otherwise touches go to the keys as usual.
 */
public class CustomDragViewHelper extends RelativeLayout {
    private final ViewDragHelper viewDragHelper;

    /**
     * While this is null, dragging is never enabled and touches always go to the keys.
     */
    private InterceptCallback interceptCallback;

    private View touchedChild;

    /**
     * Set by the first position change in a gesture; if it is still false on ACTION_UP, the
     * gesture counts as a tap.
     */
    private boolean dragStarted;

    /**
     * Down position in container coordinates, kept so the press can be replayed into an AimLine.
     */
    private float downX;

    private float downY;

    public interface InterceptCallback {
        boolean canDrag();

        void onDragStart(View child);

        void onDragEnd(View child);
    }

    public CustomDragViewHelper(Context context) {
        this(context, null);
    }

    public CustomDragViewHelper(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewDragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                // Capture is checked for each gesture, so turning edit mode off stops new drags.
                return interceptCallback != null && interceptCallback.canDrag();
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                // Keeps the child fully inside the container: with width 1000 and a 200-wide
                // child, left is held between 0 and 800.
                return Math.max(0, Math.min(left, getWidth() - child.getWidth()));
            }

            @Override
            public int clampViewPositionVertical(View child, int top, int dy) {
                return Math.max(0, Math.min(top, getHeight() - child.getHeight()));
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                // A range above zero lets the helper's touch-slop check start a drag along this
                // axis.
                return getWidth();
            }

            @Override
            public int getViewVerticalDragRange(View child) {
                return getHeight();
            }

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                // Only the first move of a gesture reports onDragStart. The callback is non-null
                // here because tryCaptureView required it. This class only offsets the view and
                // does not change its layout params.
                if (!dragStarted) {
                    dragStarted = true;
                    interceptCallback.onDragStart(changedView);
                }
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                // A release without movement reports nothing, leaving onTouchEvent to treat it as
                // a tap.
                if (dragStarted) {
                    interceptCallback.onDragEnd(releasedChild);
                }
            }
        });
    }

    public void setInterceptCallback(InterceptCallback callback) {
        interceptCallback = callback;
    }

    private boolean isDragEnabled() {
        return interceptCallback != null && interceptCallback.canDrag();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isDragEnabled()) {
            return super.onInterceptTouchEvent(ev);
        }
        // Intercepting only over a child leaves touches on empty space to the container itself.
        return viewDragHelper.findTopChildUnder((int) ev.getX(), (int) ev.getY()) != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isDragEnabled()) {
            return super.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touchedChild = viewDragHelper.findTopChildUnder((int) event.getX(), (int) event.getY());
            if (touchedChild == null) {
                // Returning false on ACTION_DOWN means the rest of this gesture is not delivered
                // here.
                return false;
            }
            dragStarted = false;
            downX = event.getX();
            downY = event.getY();
        }
        // Every event, the down included, goes to the helper so it can track the pointer and
        // capture the child once the slop is passed.
        viewDragHelper.processTouchEvent(event);
        if (action == MotionEvent.ACTION_UP && !dragStarted && touchedChild != null) {
            tapChild(touchedChild, event);
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Clearing the child ensures that a later ACTION_UP without a new down cannot tap a
            // stale child.
            touchedChild = null;
        }
        return true;
    }

    private void tapChild(View child, MotionEvent up) {
        if (child instanceof AimLine && ((AimLine) child).isEditing()) {
            // The replayed events are shifted into the child's own coordinates. A press at (130,
            // 70) on a child at left 100, top 50 becomes (30, 20), which is what AimLine's handle
            // hit test expects.
            MotionEvent down = MotionEvent.obtain(up.getDownTime(), up.getDownTime(), MotionEvent.ACTION_DOWN,
                    downX - child.getLeft(), downY - child.getTop(), 0);
            MotionEvent release = MotionEvent.obtain(up);
            release.setLocation(up.getX() - child.getLeft(), up.getY() - child.getTop());
            child.onTouchEvent(down);
            child.onTouchEvent(release);
            // Obtained events come from a pool and are recycled once the child has handled them.
            down.recycle();
            release.recycle();
        } else {
            // Other keys get a click only, not the touch events their press handling would react
            // to.
            child.performClick();
        }
    }

    @Override
    public void computeScroll() {
        // Keeps redrawing while the helper reports a settling view, so settle motion advances one
        // frame at a time.
        if (viewDragHelper.continueSettling(true)) {
            postInvalidateOnAnimation();
        }
    }
}
