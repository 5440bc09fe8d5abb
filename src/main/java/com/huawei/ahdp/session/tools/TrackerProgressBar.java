/*
 * A progress bar that overlays tick marks along its middle, one every 50 units of its range. Ticks
 * alternate between the full bar height and 0.8 of it, so every second tick stands out. onMeasure
 * caches the measured height so that onDraw can size the ticks from it.
 */
package com.huawei.ahdp.session.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class TrackerProgressBar extends ProgressBar {
    private int trackHeight;

    private Paint tickPaint = new Paint();

    public TrackerProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        tickPaint.setColor(Color.BLACK);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int max = getMax();
        final int width = getWidth();
        final int height = getHeight();

        tickPaint.setStrokeWidth(trackHeight);
        // Ticks sit at multiples of 50 strictly below max; with max 200 and width 400 they fall at
        // x 100, 200 and 300. With max 0 or less the loop never runs, so the division below never
        // sees zero.
        for (int i = 1; i * 50 < max; ++i) {
            int x = i * 50 * width / max;
            // Even-numbered ticks (at 100, 200, ...) get the full height, and odd ones get 80
            // percent of it.
            if (i % 2 == 0) {
                tickPaint.setStrokeWidth(trackHeight);
            } else {
                tickPaint.setStrokeWidth(0.8f * trackHeight);
            }
            canvas.drawPoint(x, height / 2, tickPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Cached here because onDraw needs it; it is the final measured height, not the spec
        // size.
        trackHeight = getMeasuredHeight();
    }
}
