/*
 * ProgressBar that overlays black tick dots on the bar, one every 50 units of max along the
 * vertical center. Odd ticks are drawn at 80% of the bar height and even ticks at full height. The
 * bar height comes from onMeasure, so ticks only have their size once the view has been measured.
 */
package com.huawei.ahdp.session;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class TrackerProgressBar extends ProgressBar {
    private Paint tickPaint;
    private int barHeight;

    public TrackerProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        tickPaint = new Paint();
        tickPaint.setColor(Color.BLACK);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int max = getMax();
        int width = getWidth();
        int height = getHeight();


        tickPaint.setStrokeWidth(barHeight);
        // Ticks sit at each multiple of 50 below max, scaled to pixels. Example: max 200, width
        // 400 gives x = 100, 200, 300, and the ticks at 100 and 300 are smaller. With max 0 or
        // below the loop does not run, so there is no division by zero.
        for (int i = 1; i * 50 < max; i++) {
            int x = (i * 50 * width) / max;
            if (i % 2 == 0) {
                tickPaint.setStrokeWidth(barHeight);
            } else {
                tickPaint.setStrokeWidth(barHeight * 0.8f);
            }
            // The dot's size comes from the stroke width set just above.
            canvas.drawPoint(x, height / 2, tickPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        barHeight = getMeasuredHeight();
    }
}
