/*
 * Adds an elastic overscroll effect to a ScrollView. While the view is scrolled to its top or
 * bottom edge, finger drags shift the single child's layout by a damped amount. On release, a
 * chain of delayed layout steps moves the child back to the bounds recorded earlier. The touch
 * handlers share the down point, the last point and the direction fields with that release
 * animation.
 */
package com.huawei.ahdp.impl.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class BounceScrollView extends ScrollView {
    View contentView;

    /**
     * Bounds the child returns to on release. An empty rect means they are not known yet, and then
     * no release steps are scheduled.
     */
    Rect originalBounds = new Rect();

    private Handler handler = new Handler();
    private int bounceStep = 30;

    /**
     * Set relative to the down point, not the previous move. A drag that reverses but stays below
     * its start still counts as downward.
     */
    boolean movingDown = false;
    private float lastTouchY;
    private float downTouchY;

    public BounceScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Turns off the platform overscroll effect, so only this class's shifting of the child
        // shows at the edges.
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    @Override
    protected void onFinishInflate() {
        contentView = getChildAt(0);
        if (contentView != null) {
            // Before the first layout these edges can still be zero, leaving the rect empty. The
            // first move at an edge then records the bounds instead of shifting the child.
            originalBounds.set(contentView.getLeft(), contentView.getTop(),
                contentView.getRight(), contentView.getBottom());
        }
        super.onFinishInflate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Records the down point here, since a child may take the down event, and leaves the
        // decision to claim the gesture to the base ScrollView.
        if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            lastTouchY = ev.getY();
            downTouchY = ev.getY();
        }
        return super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (contentView != null) {
            final int action = ev.getAction();
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    float touchY = ev.getY();
                    lastTouchY = touchY;
                    downTouchY = touchY;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Cancels steps still pending from an earlier release, so they do not pull the
                    // content while the finger is dragging it.
                    handler.removeCallbacksAndMessages(null);
                    float lastY = lastTouchY;
                    float y = ev.getY();

                    movingDown = y - downTouchY > 0;

                    // Damps the finger delta. A 25 px drag downward gives lastY - y = -25, so dis
                    // = -10 and the child moves 10 px down.
                    int dis = (int) ((lastY - y) / 2.5);
                    lastTouchY = y;
                    // The largest scroll value, which is the child's height beyond the visible
                    // area inside the padding. When getScrollY equals it, the view is at the
                    // bottom edge.
                    int offset = contentView.getHeight() - getHeight() + getPaddingBottom() + getPaddingTop();
                    int scrollY = getScrollY();
                    boolean atTop = scrollY == 0;
                    boolean atBottom = scrollY == offset;
                    if (atTop || atBottom) {
                        if (originalBounds.isEmpty()) {
                            originalBounds.set(contentView.getLeft(), contentView.getTop(), contentView.getRight(), contentView.getBottom());
                        } else {
                            contentView.layout(contentView.getLeft(), contentView.getTop() - dis, contentView.getRight(), contentView.getBottom() - dis);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    int height = 0;
                    int top = contentView.getTop();
                    int bottom = contentView.getBottom();
                    // Every posted runnable holds this same Rect object, so it reads the bounds
                    // when it runs, not when it is posted.
                    Rect orign = originalBounds;
                    int originTop = orign.top;
                    int originBottom = orign.bottom;
                    // Schedule stepwise moves back towards the original position.
                    while (!orign.isEmpty() && ((movingDown && top >= originTop) || (!movingDown && top <= originTop))) {
                        if (movingDown) {
                            top = top - bounceStep;
                            bottom = bottom - bounceStep;
                        } else {
                            top = top + bounceStep;
                            bottom = bottom + bounceStep;
                        }
                        // height is the delay in ms for this step, not a size. It grows by 10 per
                        // step, so the steps run 10 ms apart.
                        height += 10;

                        final int ctop = top;
                        final int cbottom = bottom;

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Snap to the original bounds once this step has passed them.
                                if ((movingDown && (ctop <= originTop || cbottom <= originBottom))
                                    || (!movingDown && (ctop >= originTop || cbottom >= originBottom))) {
                                    contentView.layout(orign.left, orign.top, orign.right, orign.bottom);
                                } else {
                                    contentView.layout(orign.left, ctop, orign.right, cbottom);
                                }
                            }
                        }, height);
                    }

                    break;
            }
        }
        // The base class still gets every event, so normal scrolling and flinging keep working.
        return super.onTouchEvent(ev);
    }
}
