/*
 * Draws a small green text overlay that shows a frame rate and/or a per-frame time in
 * milliseconds, centred in a fixed 250 by 50 pixel box. Callers push numbers through setFps and
 * setFrameTime, and turn each readout on or off with the setShow methods. Each setter stores a
 * string and asks for a redraw through postInvalidate, so it can be called off the UI thread.
 * onDraw then rebuilds the label from whatever is stored and visible.
 */
package com.huawei.ahdp.session.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.huawei.ahdp.utils.PcModeUtils;

public class FpsView extends View {

    private boolean showFps = false;
    private boolean showFrameTime = false;

    private Paint textPaint = new Paint();
    private Paint strokePaint;

    private String fpsText;
    private String frameTimeText;

    public FpsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.GREEN);
        // Text size is in raw pixels: 15 only in PC mode that is not pad PC mode, and 30
        // otherwise.
        if (PcModeUtils.isInPCMode(context) && !PcModeUtils.isInPadPCMode()) {
            textPaint.setTextSize(15);
        } else {
            textPaint.setTextSize(30);
        }
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);

        strokePaint = new Paint();
        strokePaint.setColor(Color.RED);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(1);

        // Clears the will-not-draw flag so that onDraw runs for this view.
        setWillNotDraw(false);
    }

    public boolean isShowFps() {
        return showFps;
    }

    /**
     * The value is stored even while the readout is hidden, so turning it on later shows the
     * latest number without a fresh setFps call.
     */
    public void setFps(int fps) {
        fpsText = String.valueOf(fps);
        if (showFps) {
            postInvalidate();
        }
    }

    public void setShowFps(boolean show) {
        showFps = show;
        postInvalidate();
    }

    public void setFrameTime(int time) {
        frameTimeText = String.valueOf(time);
        if (showFrameTime) {
            postInvalidate();
        }
    }

    public void setShowFrameTime(boolean show) {
        showFrameTime = show;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int width = getWidth();
        final int height = getHeight();

        final Paint.FontMetrics fm = textPaint.getFontMetrics();
        final float top = fm.top;
        final float bottom = fm.bottom;

        // Example: fps 60 and time 16 with both readouts on give "FPS 60 16ms"; with only frame
        // time on, the result is " 16ms" with a leading space.
        String text = (showFps && !TextUtils.isEmpty(fpsText)) ? ("FPS " + fpsText) : "";
        if (showFrameTime && !TextUtils.isEmpty(frameTimeText)) {
            text = text + " " + frameTimeText + "ms";
        }

        final boolean visible = showFps || showFrameTime;
        // This baseline centres the glyph box vertically. top is negative and bottom is positive,
        // so with height 50, top -30 and bottom 8 the baseline is 25 + 15 - 4 = 36.
        final int y = (int) (height / 2 - top / 2 - bottom / 2);

        if (!TextUtils.isEmpty(text) && visible) {
            // x is the horizontal centre because textPaint is centre aligned.
            canvas.drawText(text, width / 2, y, textPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The size is fixed at 250 by 50 pixels, whatever the parent's measure specs allow.
        final int width = 250;
        final int height = 50;
        setMeasuredDimension(width, height);
    }
}
