/*
 * Draws a fixed 250x50 overlay with green bold text centered in it, showing "FPS n", the frame
 * time in ms, or both. The setters store the latest numbers and call postInvalidate, which also
 * works off the UI thread. A new value triggers a redraw only while its display flag is on, and
 * toggling a flag always redraws so the text appears or disappears.
 */
package com.huawei.ahdp.session;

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
    private Paint textPaint;
    private Paint borderPaint;
    private String fpsText;
    private String frameTimeText;
    private boolean showFps = false;
    private boolean showFrameTime = false;

    public FpsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        textPaint = new Paint();
        textPaint.setColor(Color.GREEN);
        // Desktop-style PC mode, but not pad PC mode, uses half the text size so the text fits the
        // same fixed box.
        if (PcModeUtils.isInPCMode(context) && !PcModeUtils.isInPadPCMode()) {
            textPaint.setTextSize(15);
        } else {
            textPaint.setTextSize(30);
        }
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);

        borderPaint = new Paint();
        borderPaint.setColor(Color.RED);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth((float) 1.0);

        // Makes sure onDraw is called for this view.
        setWillNotDraw(false);
    }

    public boolean getShowFps() {
        return showFps;
    }

    public void setFpsText(int fps) {
        this.fpsText = String.valueOf(fps);
        if (showFps) {
            this.postInvalidate();
        }
    }

    public void setShowFps(boolean show) {
        showFps = show;
        postInvalidate();
    }

    public void setFrameTimeText(int frameTime) {
        this.frameTimeText = String.valueOf(frameTime);
        if (showFrameTime) {
            this.postInvalidate();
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
        final float textAscent = fm.top;
        final float textDescent = fm.bottom;

        String ft = "";
        // Example: fps 60 and frame time 16 with both flags on give "FPS 60 16ms". With only frame
        // time on the text is " 16ms", with a leading space.
        if (showFps && !TextUtils.isEmpty(fpsText)) {
            ft = "FPS " + fpsText;
        }

        if (showFrameTime && !TextUtils.isEmpty(frameTimeText)) {
            ft = ft + " " + frameTimeText + "ms";
        }

        boolean show = showFps || showFrameTime;

        // fm.top is negative and fm.bottom positive, so subtracting their half-sum centers the
        // font box vertically. Example: height 50, top -30, bottom 8 gives 25 + 15 - 4 = 36.
        int baseLineY = (int) ((height / 2) - textAscent / 2.0f - textDescent / 2.0f);
        String text = ft;
        if (!TextUtils.isEmpty(text) && show) {
            canvas.drawText(text, width / 2, baseLineY, textPaint);
        }


    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Ignores the parent's measure specs and always reports 250x50.
        setMeasuredDimension(250, 50);
    }
}
