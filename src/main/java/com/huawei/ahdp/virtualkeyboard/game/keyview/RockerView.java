package com.huawei.ahdp.virtualkeyboard.game.keyview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Joystick of a game keyboard. Dragging the knob out of the centre reports a direction: 0 left,
 * 1 right, 2 up, 3 down, and with eight directions also 4 up-left, 5 up-right, 6 down-left and
 * 7 down-right. Lifting the finger reports onFinish.
 */
public class RockerView extends View {
    /**
     * Implement types: report a direction on every move, or only when it changes.
     */
    public static final int IMPLEMENT_MOVE = 0;

    public static final int IMPLEMENT_STATE_CHANGE = 1;

    /**
     * Direction modes of setOnShakeListener.
     */
    public static final int DIRECTION_4 = 1;

    public static final int DIRECTION_8 = 2;

    public static final int DIRECTION_NONE = -1;

    /**
     * Moves within 30% of the radius move the knob but report no direction.
     */
    private static final float DEAD_ZONE = 0.3f;

    private final Paint areaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int implementType = IMPLEMENT_MOVE;

    private int directionMode = DIRECTION_8;

    private OnShakeListener shakeListener;

    private float radius;

    private float knobX;

    private float knobY;

    private int lastDirection = DIRECTION_NONE;

    public interface OnShakeListener {
        void onStart();

        void onDirection(int direction);

        void onFinish();
    }

    public RockerView(Context context) {
        this(context, null);
    }

    public RockerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        areaPaint.setColor(0x66FFFFFF);
        knobPaint.setColor(0xCCFFFFFF);
    }

    public void setImplementType(int implementType) {
        this.implementType = implementType;
    }

    public void setOnShakeListener(int directionMode, OnShakeListener listener) {
        this.directionMode = directionMode;
        this.shakeListener = listener;
    }

    /**
     * Called after the layout size was changed, so the rocker is measured and drawn again at the
     * new size.
     */
    public void updateSize() {
        requestLayout();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Largest circle that fits the view; the knob is a third of this radius and starts
        // centred.
        radius = Math.min(w, h) / 2f;
        knobX = w / 2f;
        knobY = h / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, areaPaint);
        canvas.drawCircle(knobX, knobY, radius / 3, knobPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Cleared so the first direction of a gesture is reported in state-change mode
                // too.
                lastDirection = DIRECTION_NONE;
                if (shakeListener != null) {
                    shakeListener.onStart();
                }
                moveKnob(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                moveKnob(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The knob returns to the centre; onFinish is also reported on CANCEL.
                knobX = getWidth() / 2f;
                knobY = getHeight() / 2f;
                lastDirection = DIRECTION_NONE;
                invalidate();
                if (shakeListener != null) {
                    shakeListener.onFinish();
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void moveKnob(float x, float y) {
        float dx = x - getWidth() / 2f;
        float dy = y - getHeight() / 2f;
        float distance = (float) Math.hypot(dx, dy);
        // Pulls the knob back onto the rim along the same line; distance keeps its unclamped
        // value.
        if (distance > radius && distance > 0) {
            dx = dx * radius / distance;
            dy = dy * radius / distance;
        }
        knobX = getWidth() / 2f + dx;
        knobY = getHeight() / 2f + dy;
        invalidate();

        // Example: with a radius of 100 px, moves under 30 px from the centre report nothing.
        if (distance < radius * DEAD_ZONE) {
            return;
        }
        int direction = directionOf(dx, dy);
        // IMPLEMENT_MOVE reports every move outside the dead zone; IMPLEMENT_STATE_CHANGE only
        // when the direction differs from the last one.
        if (shakeListener != null && (implementType == IMPLEMENT_MOVE || direction != lastDirection)) {
            shakeListener.onDirection(direction);
        }
        // Inside the dead zone lastDirection keeps its value, so in state-change mode returning to
        // the same direction through the centre is not reported again.
        lastDirection = direction;
    }

    /**
     * The angle is measured clockwise from the right, with y growing downwards.
     */
    private int directionOf(float dx, float dy) {
        double angle = Math.toDegrees(Math.atan2(dy, dx));
        // Normalises the angle to 0 up to but not including 360.
        if (angle < 0) {
            angle += 360;
        }
        // Any mode other than DIRECTION_4 gets eight directions.
        if (directionMode == DIRECTION_4) {
            // Quadrants of 90 degrees centred on right (0), down (90), left (180) and up (270).
            if (angle >= 315 || angle < 45) {
                return 1;
            } else if (angle < 135) {
                return 3;
            } else if (angle < 225) {
                return 0;
            }
            return 2;
        }
        // Shifting by half a sector centres each 45-degree sector on its direction: 30 degrees
        // gives 52.5 / 45 = 1 (down-right), 350 gives 12.5 / 45 = 0 (right).
        int sector = (int) (((angle + 22.5) % 360) / 45);
        // sectors clockwise from the right: right, down-right, down, down-left, left, up-left,
        // up, up-right
        int[] directions = {1, 7, 3, 6, 0, 4, 2, 5};
        return directions[sector];
    }
}
