/*
 * Draws a three-by-three grid of dots and records, in order, the dots that one finger crosses. It
 * keeps them in a list and in a parallel boolean grid. onTouchEvent adds cells through addCellAt,
 * onDraw reads the same state to paint lines and dots, and the finished list goes to the
 * registered PatternListener when the finger lifts. Callers can also show a stored pattern with
 * setPattern and colour it through the display mode. Cell geometry is worked out from the current
 * size and padding on every call, so no layout values are cached.
 */
package com.huawei.ahdp.patternlock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3 x 3 grid of dots. The user draws a pattern by dragging across the dots; each dot joins the
 * pattern once, and lifting the finger hands the pattern to the PatternListener.
 */
public class LockPatternView extends View {
    static final int SIZE = 3;

    private static final int DEFAULT_SIDE_DP = 280;

    /**
     * The cells in the order they were joined; onDraw links each pair of neighbouring entries with
     * a line.
     */
    private final List<PatternCell> pattern = new ArrayList<PatternCell>();

    /**
     * Mirrors pattern as [row][column] flags, so addCellAt can skip a joined dot without searching
     * the list; clearPattern resets both together.
     */
    private final boolean[][] selected = new boolean[SIZE][SIZE];

    private PatternStatus displayMode = PatternStatus.Correct;

    private PatternListener listener = null;

    private boolean tactileFeedbackEnabled = false;

    /**
     * True from finger down to lift; only then does onDraw draw the trailing line from the last
     * dot to the finger.
     */
    private boolean drawing = false;

    /**
     * Last touch position in view pixels, stored at the end of each handled touch event for that
     * trailing line.
     */
    private float fingerX;

    private float fingerY;

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stroke style with round caps gives the joining lines rounded ends.
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnPatternListener(PatternListener listener) {
        this.listener = listener;
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        tactileFeedbackEnabled = enabled;
    }

    public PatternStatus getDisplayMode() {
        return displayMode;
    }

    public void setDisplayMode(PatternStatus mode) {
        displayMode = mode;
        invalidate();
    }

    /**
     * Returns a new ArrayList, so the listener cannot change the view's own list.
     */
    public List<PatternCell> getPattern() {
        return new ArrayList<PatternCell>(pattern);
    }

    /**
     * Clearing first also resets the display mode; the given mode is applied only after the cells
     * are in place.
     */
    public void setPattern(PatternStatus mode, List<PatternCell> cells) {
        clearPattern();
        for (PatternCell cell : cells) {
            addCell(cell);
        }
        setDisplayMode(mode);
    }

    /**
     * The listener and feedback settings stay as they are; only the drawn state and the mode go
     * back to the start.
     */
    public void clearPattern() {
        pattern.clear();
        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                selected[row][column] = false;
            }
        }
        drawing = false;
        displayMode = PatternStatus.Correct;
        invalidate();
    }

    private void addCell(PatternCell cell) {
        selected[cell.row][cell.column] = true;
        pattern.add(cell);
    }

    /**
     * The width left after padding, split into three columns: a 300 px wide view with 15 px
     * padding on each side gives 90 px cells.
     */
    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) SIZE;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) SIZE;
    }

    /**
     * Centre of a column: with 15 px padding and 90 px cells, column 1 lies at 15 + 1.5 × 90 =
     * 150.
     */
    private float centerX(int column) {
        return getPaddingLeft() + (column + 0.5f) * cellWidth();
    }

    private float centerY(int row) {
        return getPaddingTop() + (row + 0.5f) * cellHeight();
    }

    /**
     * Adds the dot under the finger, if the finger is within the dot's hit circle (a third of a
     * cell around its centre) and the dot is not in the pattern yet.
     */
    private void addCellAt(float x, float y) {
        // With 90 px cells the hit radius is 30 px. A touch at (160, 140) against a centre at
        // (150, 150) has a squared distance of 200, which is at most 900, so the dot joins.
        // Comparing squares avoids a square root.
        float radius = Math.min(cellWidth(), cellHeight()) / 3f;
        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                float dx = x - centerX(column);
                float dy = y - centerY(row);
                if (!selected[row][column] && dx * dx + dy * dy <= radius * radius) {
                    addCell(PatternCell.of(row, column));
                    if (tactileFeedbackEnabled) {
                        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    }
                    // Returns after the first hit, so one touch sample joins at most one dot.
                    return;
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view consumes nothing, so the event can go to other views.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Every new touch starts a fresh pattern and discards any pattern that was shown.
                clearPattern();
                drawing = true;
                addCellAt(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // The batched historical samples are checked too, so a quick swipe that passes a
                // dot between two reported events still joins it.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    addCellAt(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                addCellAt(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                addCellAt(event.getX(), event.getY());
                drawing = false;
                // Nothing is reported for a touch that crossed no dot, or when no listener is set.
                if (!pattern.isEmpty() && listener != null) {
                    listener.onPatternDetected(getPattern());
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture clears the pattern and notifies no one.
                clearPattern();
                break;
            default:
                // Other actions are declined and cause no redraw.
                return false;
        }
        fingerX = event.getX();
        fingerY = event.getY();
        invalidate();
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Prefers 280 dp, which is 560 px at density 2.0, and then fits that to the parent's
        // constraints.
        int preferred = (int) (DEFAULT_SIDE_DP * getResources().getDisplayMetrics().density);
        int width = resolveSize(preferred, widthMeasureSpec);
        int height = resolveSize(preferred, heightMeasureSpec);
        // The smaller side is used for both sides, so the grid stays square.
        int side = Math.min(width, height);
        setMeasuredDimension(side, side);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cell = Math.min(cellWidth(), cellHeight());
        // Wrong uses one colour for the lines and joined dots; every other mode uses another.
        int activeColor = (displayMode == PatternStatus.Wrong) ? Color.parseColor("#e53935")
                : Color.parseColor("#2095f5");

        linePaint.setColor(activeColor);
        // Line width and dot radii scale with the cell: a 90 px cell gives 7.5 px lines.
        linePaint.setStrokeWidth(cell / 12f);
        for (int i = 1; i < pattern.size(); i++) {
            PatternCell from = pattern.get(i - 1);
            PatternCell to = pattern.get(i);
            canvas.drawLine(centerX(from.column), centerY(from.row), centerX(to.column), centerY(to.row),
                    linePaint);
        }
        // Drawn only while the finger is down and at least one dot has joined.
        if (drawing && !pattern.isEmpty()) {
            PatternCell last = pattern.get(pattern.size() - 1);
            canvas.drawLine(centerX(last.column), centerY(last.row), fingerX, fingerY, linePaint);
        }

        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                dotPaint.setColor(selected[row][column] ? activeColor : Color.parseColor("#bdbdbd"));
                // Joined dots are drawn larger, with radius cell/7 against cell/10: about 12.9 px
                // against 9 px for a 90 px cell.
                canvas.drawCircle(centerX(column), centerY(row), cell / (selected[row][column] ? 7f : 10f),
                        dotPaint);
            }
        }
    }
}
