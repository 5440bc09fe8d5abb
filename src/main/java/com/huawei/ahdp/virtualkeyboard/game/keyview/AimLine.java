/*
 * Draws an aim line as a view one handle size thick, so the thin red stroke in its middle has a
 * usable touch area. In edit mode, turned on by setEditing, onDraw adds three round labelled
 * handles laid out by handleRect. onTouchEvent hit-tests each event against the same rectangles
 * and calls the edit callback on a release over a handle. Touches outside the handles, or when not
 * editing or without a callback, fall through to normal View handling.
 */
package com.huawei.ahdp.virtualkeyboard.game.keyview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.huawei.ahdp.control.DisplayUtil;

/**
 * Aim line of a game keyboard: a thin horizontal (orientation 0) or vertical (orientation 1)
 * line across its length. While it is being edited three handles are drawn in its middle:
 * shrink, grow and remove, reported through AimLineEditCallback when tapped.
 */
public class AimLine extends View {
    public static final int HORIZONTAL = 0;

    public static final int VERTICAL = 1;

    /**
     * Handle and line sizes are in dp and are converted to pixels once in the constructor.
     */
    private static final int HANDLE_DP = 32;

    private static final int LINE_DP = 2;

    private final int orientation;

    private final int handleSize;

    private final int lineWidth;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * CustomDragViewHelper reads this flag to decide whether a tap is replayed as touch events
     * rather than a click.
     */
    private boolean editing;

    private AimLineEditCallback editCallback;

    public interface AimLineEditCallback {
        void onShrink();

        void onGrow();

        void onRemove();
    }

    public AimLine(Context context, int orientation) {
        super(context);
        this.orientation = orientation;
        handleSize = DisplayUtil.dip2px(context, HANDLE_DP);
        lineWidth = DisplayUtil.dip2px(context, LINE_DP);
        linePaint.setColor(Color.RED);
        linePaint.setStrokeWidth(lineWidth);
        handlePaint.setColor(0xCC202226);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(handleSize / 2f);
    }

    public void setEditCallback(AimLineEditCallback callback) {
        editCallback = callback;
    }

    public boolean isEditing() {
        return editing;
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
        // Redraws so the handles appear or vanish at once.
        invalidate();
    }

    /**
     * The line's thickness is the handle size, so it can be touched; its length comes from the
     * layout.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (orientation == HORIZONTAL) {
            // getDefaultSize takes the size the parent offers and falls back to handleSize only
            // for an unspecified spec.
            setMeasuredDimension(getDefaultSize(handleSize, widthMeasureSpec), handleSize);
        } else {
            setMeasuredDimension(handleSize, getDefaultSize(handleSize, heightMeasureSpec));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        if (orientation == HORIZONTAL) {
            canvas.drawLine(0, cy, getWidth(), cy, linePaint);
        } else {
            canvas.drawLine(cx, 0, cx, getHeight(), linePaint);
        }
        if (editing) {
            String[] labels = {"-", "+", "x"};
            for (int i = 0; i < labels.length; i++) {
                RectF rect = handleRect(i);
                canvas.drawOval(rect, handlePaint);
                // Lowering the baseline by a third of the text size roughly centres the label
                // vertically in its handle.
                canvas.drawText(labels[i], rect.centerX(), rect.centerY() + textPaint.getTextSize() / 3,
                        textPaint);
            }
        }
    }

    /**
     * Handle 0 shrinks, 1 grows and 2 removes; they sit side by side around the middle of the line.
     */
    private RectF handleRect(int index) {
        float offset = (index - 1) * handleSize * 1.5f;
        float cx = getWidth() / 2f + (orientation == HORIZONTAL ? offset : 0);
        float cy = getHeight() / 2f + (orientation == VERTICAL ? offset : 0);
        float half = handleSize / 2f;
        return new RectF(cx - half, cy - half, cx + half, cy + half);
    }

    private int handleAt(float x, float y) {
        for (int i = 0; i < 3; i++) {
            // Checked in index order; the rectangles do not overlap, so at most one matches.
            if (handleRect(i).contains(x, y)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Each event is hit-tested on its own, so the action is chosen by where the finger is
        // lifted, not where it went down.
        int handle = editing && editCallback != null ? handleAt(event.getX(), event.getY()) : -1;
        if (handle >= 0) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                if (handle == 0) {
                    editCallback.onShrink();
                } else if (handle == 1) {
                    editCallback.onGrow();
                } else {
                    editCallback.onRemove();
                }
            }
            // Events over a handle are consumed even before the release, so the down is claimed
            // and the matching up can arrive.
            return true;
        }
        return super.onTouchEvent(event);
    }
}
