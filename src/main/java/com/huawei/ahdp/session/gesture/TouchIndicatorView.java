package com.huawei.ahdp.session.gesture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows where a touch reached the desktop: a short ring for a tap, a filled circle while a long
 * press holds the mouse button. It covers the session view; its getX/getY answer the last point
 * shown, where the virtual keyboard's mouse keys act. A second finger put down while the press is
 * shown reports onTouchDown (a right click).
 */
public class TouchIndicatorView extends View {
    /**
     * Milliseconds the tap ring stays before hideTap clears it.
     */
    private static final int TAP_SHOW_TIME = 300;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;

    private TouchIndicatorListener listener;
    private boolean tapShown;
    private boolean pressShown;
    private boolean pressed;
    private float pointX;
    private float pointY;

    private final Runnable hideTap = new Runnable() {
        @Override
        public void run() {
            tapShown = false;
            invalidate();
        }
    };

    public interface TouchIndicatorListener {
        void onTouchDown();
    }

    public TouchIndicatorView(Context context) {
        super(context);
        // 20 dp, e.g. 60 px at density 3, which gives a 10 px ring stroke.
        radius = context.getResources().getDisplayMetrics().density * 20;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(radius / 6);
        ringPaint.setColor(Color.WHITE);
        pressPaint.setStyle(Paint.Style.FILL);
        pressPaint.setColor(0x80FFFFFF);
        setWillNotDraw(false);
    }

    public void setGestureHandler(TouchIndicatorListener listener) {
        this.listener = listener;
    }

    public void moveTo(float x, float y) {
        pointX = x;
        pointY = y;
        invalidate();
    }

    /**
     * Overrides View.getX, so it returns the indicator point and not the view's position. Anything
     * reading getX on this view gets that point.
     */
    @Override
    public float getX() {
        return pointX;
    }

    @Override
    public float getY() {
        return pointY;
    }

    public void showTap(float x, float y) {
        moveTo(x, y);
        tapShown = true;
        // Removing the pending hide first leaves only one, so a second tap within 300 ms is shown
        // for the full time again.
        removeCallbacks(hideTap);
        postDelayed(hideTap, TAP_SHOW_TIME);
    }

    /**
     * The redraw requested by moveTo runs later, so it already sees both flags set.
     */
    public void showPress(float x, float y) {
        moveTo(x, y);
        pressShown = true;
        pressed = true;
    }

    /** The button went up: the press is no longer drawn filled. */
    public void clearPressed() {
        pressed = false;
        invalidate();
    }

    public void showRelease() {
        pressShown = false;
        pressed = false;
        invalidate();
    }

    public void cancelPress() {
        showRelease();
    }

    /** Redraws after the session view was zoomed. */
    public void refresh() {
        invalidate();
    }

    public boolean isPressShown() {
        return pressShown;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A shown press hides any tap ring. The press uses the full radius and the tap ring uses
        // half.
        if (pressShown) {
            if (pressed) {
                canvas.drawCircle(pointX, pointY, radius, pressPaint);
            }
            canvas.drawCircle(pointX, pointY, radius, ringPaint);
        } else if (tapShown) {
            canvas.drawCircle(pointX, pointY, radius / 2, ringPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only while a press is shown; otherwise the touch is left to the views beneath.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && pressShown && listener != null) {
            listener.onTouchDown();
            return true;
        }
        return false;
    }
}
