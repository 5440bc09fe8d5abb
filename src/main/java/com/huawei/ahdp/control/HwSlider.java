/*
 * Draws a horizontal slider with a rounded background, a rounded fill whose width tracks progress,
 * a label at each end and a bitmap centred in the middle, and lets the user drag the fill.
 * Progress is kept in currentProgress on a 0 to maxProgress (100) scale. setProgress takes a 0 to
 * 10 value and multiplies it by 10, and releasing a drag stores the value divided by 10 in
 * HDPSettings. onMeasure turns the stored progress into cursorX, the pixel position that touch
 * moves shift and clamp, and each move converts cursorX back to progress and requests a redraw.
 */
package com.huawei.ahdp.control;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.huawei.ahdp.core.R;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.utils.Log;

public class HwSlider extends View {
    private static final String TAG = "HwSlider";
    private Context context;
    private int textColor;
    private int textSize;
    private int progressColor;
    private int backgroundColor;
    private int middleDrawableId;
    /**
     * Full-scale progress; onDraw, onMeasure and onTouchEvent divide by it to map progress to
     * pixels and back.
     */
    private float maxProgress = 100;
    private float currentProgress;
    private float lastTouchX;
    private float lastTouchY;
    /**
     * Pixel position of the fill's right edge, kept between 0 and the measured width; moves are
     * applied to it relative to the last touch, so touching does not make the fill jump to the
     * finger.
     */
    private float cursorX;
    private Paint progressPaint;
    private Paint backgroundPaint;
    private Paint textPaint;
    private Paint bitmapPaint;
    private Bitmap middleBitmap;
    private int textPadding;

    private int defaultTextSize = 60;
    private int defaultTextColor = Color.GRAY;
    private int defaultProgressColor = Color.WHITE;
    private int defaultBackgroundColor = 0x44566B;

    /**
     * 单位dip转换为单位像素
     */
    public static int dip2px(Context context, float dpValue) {
        // Truncates rather than rounds, e.g. 50dp at density 2.625 gives 131.25, returned as 131.
        return (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    dpValue, context.getResources().getDisplayMetrics()));
    }

    public HwSlider(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs, 0);
        this.context = context;

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.HwSlider);
        textSize = typedArray.getDimensionPixelOffset(R.styleable.HwSlider_size_text, defaultTextSize);
        textColor = typedArray.getColor(R.styleable.HwSlider_color_text, defaultTextColor);
        progressColor = typedArray.getColor(R.styleable.HwSlider_color_progress, defaultProgressColor);
        backgroundColor = typedArray.getColor(R.styleable.HwSlider_color_background, defaultBackgroundColor);
        middleDrawableId = typedArray.getResourceId(R.styleable.HwSlider_drawable_middle, 0);
        currentProgress = typedArray.getFloat(R.styleable.HwSlider_current_progress, 0);
        textPadding = typedArray.getDimensionPixelOffset(R.styleable.HwSlider_text_padding, 0);

        // 初始化光标画笔
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setColor(progressColor);
        progressPaint.setAlpha(200);
        progressPaint.setDither(true);
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.FILL);
        // 初始化背景画笔
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setAlpha(200);
        backgroundPaint.setDither(true);
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.FILL);
        // 初始化文字画笔
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        textPaint.setStyle(Paint.Style.FILL);
        // 初始化bitmap画笔
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // 获取Bitmap
        middleBitmap = ((BitmapDrawable) getResources().getDrawable(middleDrawableId)).getBitmap();
        // The drawable_middle attribute must name a bitmap resource, since the drawable above is
        // cast to BitmapDrawable.
        typedArray.recycle();
    }

    /**
     * 设置进度显示
     *
     * @param progress 当前进度
     */
    public synchronized void setProgress(int progress) {
        // 将进度按照满进度为最大进度填充
        currentProgress = progress * 10;
        // 调用此方法主动重绘UI
        postInvalidate();
    }

    /**
     * A RectF is allocated per frame for the background and for the fill, and both use a 20 px
     * corner radius.
     */
    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        // 绘制背景圆角矩形, 前两个参数表示左上的点坐标, 后两个参数为矩形的宽高, 后两个参数表示圆角的水平和垂直方向的半径
        canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), 20, 20, backgroundPaint);
        // 当滑块大于倍圆角宽度时才绘制
        if ((currentProgress * getWidth() / maxProgress) > 20) {
            // The fill is progress's share of the view width, e.g. progress 70 on a 400 px view
            // gives 280 px; it is skipped until it is wider than the 20 px corner radius.
            canvas.drawRoundRect(new RectF(0, 0, currentProgress * getWidth()/ maxProgress, getHeight()), 20, 20, progressPaint);
        }
        textPaint.setTextSize(textSize);
        // 绘制左右两边文字
        Paint.FontMetricsInt fontMetricsInt = textPaint.getFontMetricsInt();
        int middleHeight = getHeight()/2;
        // (bottom - top) / 2是baseLine到中线的距离  middleHeight + (bottom - top) / 2 - bottom是baseLine到底部的距离
        float baseLine = middleHeight + (fontMetricsInt.bottom - fontMetricsInt.top) / 2 - fontMetricsInt.bottom;
        canvas.drawText(getResources().getString(R.string.cursor_slow), textPadding, baseLine, textPaint);
        String fastString = getResources().getString(R.string.cursor_fast);
        // The fast label is right-aligned by subtracting its measured width from the inner right
        // edge.
        canvas.drawText(fastString, getWidth() - textPadding - textPaint.measureText(fastString), baseLine, textPaint);

        // Canvas.drawBitmap(Bitmap bitmap, float left, float top, Paint paint)
        // left, top为原图左上角的坐标点
        canvas.drawBitmap(middleBitmap, (getWidth() - middleBitmap.getWidth()) / 2, (getHeight() - middleBitmap.getHeight()) / 2, bitmapPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 获取宽和高的测量模式及值
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthValue = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightValue = MeasureSpec.getSize(heightMeasureSpec);

        // Without an EXACTLY spec the view asks for 50dp plus padding on that axis, whatever size
        // the spec carries.
        if (widthMode != MeasureSpec.EXACTLY) {
            widthValue = getPaddingLeft() + dip2px(context, 50) + getPaddingRight();
        }
        if (heightMode != MeasureSpec.EXACTLY) {
            heightValue = getPaddingTop() + dip2px(context, 50) + getPaddingBottom();
        }
        setMeasuredDimension(widthValue, heightValue);
        // cursorX is derived from progress only here, so a drag starts from the progress as it was
        // at the last measure.
        cursorX = currentProgress * getMeasuredWidth() / maxProgress;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int eventType = event.getAction();

        switch (eventType) {
            // Only the start point is recorded; asking the parent not to intercept keeps move and
            // up events coming to this view.
            case MotionEvent.ACTION_DOWN: {
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                Log.i(TAG, "ACTION_DOWN>>>>" + "downX: " + lastTouchX);
                /* 弹起事件被上层拦截了, 按下事件需要请求拦截 */
                getParent().requestDisallowInterceptTouchEvent(true);
            }
                break;
            case MotionEvent.ACTION_MOVE: {
                // A move outside the view hands the gesture back to the parent and reports it
                // unhandled, leaving progress unchanged.
                if (event.getX() < 0 || event.getX() > getWidth() || event.getY() < 0 || event.getY() > getHeight()) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                    return false;
                }
                float distanceX = event.getX() - lastTouchX;
                cursorX = cursorX + distanceX;
                if (cursorX < 0) {
                    cursorX = 0;
                }
                if (cursorX > getMeasuredWidth()) {
                    cursorX = getMeasuredWidth();
                }
                // Example: on a 400 px view, cursorX 280 gives progress 70.
                currentProgress = maxProgress * cursorX / getWidth();
                // 调用此方法主动重绘UI
                postInvalidate();
                lastTouchX = event.getX();
                lastTouchY = event.getY();
            }
                break;
            // (int)currentProgress / 10 casts before dividing, so 79.9 becomes 79 and then 7; the
            // stored value runs from 0 to 10, the same range setProgress accepts.
            case MotionEvent.ACTION_UP: {
                /* 设置滑块指数 */
                HDPSettings.set(context, HDPSettings.Sym.USER_SETTING_CURSOR_A, (int)currentProgress / 10);
                /* 取消事件拦截 */
                getParent().requestDisallowInterceptTouchEvent(false);
            }
                break;
        }
        // Returning true for every other action, including DOWN, keeps the rest of the gesture
        // routed to this view.
        return true;
    }
}
