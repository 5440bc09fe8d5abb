package com.huawei.ahdp.session;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Holds the session surface and pans it on both axes. Children get every touch first; a
 * one-finger drag past the touch slop also scrolls the view, unless scrolling is off for the
 * moment (a gesture or pinch runs), server gestures or touch-pad mode own the finger, or the
 * session shows remote apps. Scroll positions are kept inside the first child.
 */
public class ScrollView2D extends FrameLayout {
    /* the finger drives the touch-pad cursor instead of panning */
    public boolean touchPadMode = false;

    private boolean appMode = false;
    private boolean imeShown = false;
    private boolean scrollEnabled = true;
    private boolean serverGestureEnabled = false;
    private boolean touchEnabled = true;
    private boolean touchScrollEnabled = false;

    private final int touchSlop;
    private boolean dragging;
    private float lastX;
    private float lastY;

    public ScrollView2D(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAppMode(boolean appMode) {
        this.appMode = appMode;
    }

    /**
     * While the soft keyboard is up the view pans in touch-pad mode too, so the caret can be
     * brought above the keyboard.
     */
    public void setImeShown(boolean imeShown) {
        this.imeShown = imeShown;
    }

    public void setSoftInputShown(boolean shown) {
        setImeShown(shown);
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        this.scrollEnabled = scrollEnabled;
    }

    public void setServerGestureEnabled(boolean serverGestureEnabled) {
        this.serverGestureEnabled = serverGestureEnabled;
    }

    public void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    public void setTouchScrollEnabled(boolean touchScrollEnabled) {
        this.touchScrollEnabled = touchScrollEnabled;
    }

    private boolean canTouchScroll() {
        return touchScrollEnabled && scrollEnabled && touchEnabled && !appMode && !serverGestureEnabled
                && (!touchPadMode || imeShown);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Children see every event first; scroll tracking runs alongside whatever they return.
        boolean handled = super.dispatchTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                lastX = ev.getX();
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Extra fingers or disabled scrolling keep the anchor current, so a later drag
                // starts without a jump.
                if (ev.getPointerCount() != 1 || !canTouchScroll()) {
                    dragging = false;
                    lastX = ev.getX();
                    lastY = ev.getY();
                    break;
                }
                float dx = lastX - ev.getX();
                float dy = lastY - ev.getY();
                // Slop counts distance summed over both axes; e.g. 5 px across and 4 px down pass
                // a slop of 8.
                if (!dragging && Math.abs(dx) + Math.abs(dy) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    // Old minus new, so the content follows the finger; fractions of a pixel are
                    // dropped each move.
                    scrollBy((int) dx, (int) dy);
                    lastX = ev.getX();
                    lastY = ev.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
            default:
                break;
        }
        // Claiming the event while scrolling is allowed keeps the rest of the gesture coming here.
        return handled || canTouchScroll();
    }

    /**
     * Keeps the scroll inside the content: from 0 to the child's size minus the view's size.
     */
    @Override
    public void scrollTo(int x, int y) {
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        // E.g. a 2000 px child in an 800 px view scrolls from 0 to 1200; a smaller child or none
        // pins it at 0.
        int maxX = child == null ? 0 : Math.max(0, child.getWidth() - getWidth());
        int maxY = child == null ? 0 : Math.max(0, child.getHeight() - getHeight());
        super.scrollTo(Math.max(0, Math.min(x, maxX)), Math.max(0, Math.min(y, maxY)));
    }

    /**
     * The child is measured at its own size on both axes, so a zoomed surface can be larger than
     * this view.
     */
    @Override
    protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
        // Both axes unbounded, so the child takes its own size.
        child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
                                           int parentHeightMeasureSpec, int heightUsed) {
        // Margins are ignored; FrameLayout measuring goes through the same unbounded rule.
        measureChild(child, parentWidthMeasureSpec, parentHeightMeasureSpec);
    }
}
