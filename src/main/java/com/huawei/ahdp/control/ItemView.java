/*
 * A text view that paints its own rounded, bordered background and switches text and background
 * colors between a normal and a selected state. The constructor reads the item_* attributes,
 * resolves corner radii, size, padding and text size, and applies the normal colors through
 * updateColors. setItemSelected flips the state and reapplies the colors. onDraw centres compound
 * drawables together with the text by translating the canvas, then rebuilds a GradientDrawable
 * background from the current state before the text view draws. Touch events only refresh the
 * colors and redraw before deferring to the text view's own handling, and the text is never
 * editable.
 */
package com.huawei.ahdp.control;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.huawei.ahdp.core.R;

public class ItemView extends AppCompatTextView {
    private final static String TAG = "ItemView";
    private Context context;
    private final int defaultTextColor = Color.rgb(73, 193, 32);
    private final int defaultSelectedBackgroundColor = Color.rgb(73, 193, 32);

    // 是否选中
    private boolean selected = false;
    // 背景颜色脏标志
    private boolean backgroundDirty = false;
    // 文字大小和颜色
    private int normalTextColor;
    private int selectedTextColor;
    private float textSize;
    // 背景颜色
    private int normalBackgroundColor;
    private int selectedBackgroundColor;
    // 图标
    private int drawableResId;
    // 边框颜色
    private ColorStateList backgroundColors;
    /**
     * Used only in onDraw: when null, borderColors falls back to backgroundColors, which itself
     * falls back to transparent.
     */
    private ColorStateList borderColors;
    // 边框厚度
    private int strokeWidth = 0;
    // 四个角角的圆度
    private float[] cornerRadii = {0, 0, 0, 0, 0, 0, 0, 0};
    // 宽高
    private int itemWidth;
    private int itemHeight;
    // 外边距
    private int horizontalPadding = 0;
    private int verticalPadding = 0;

    /**
     * Bounds captured on ACTION_DOWN in the view's own drawing coordinates; later moves are tested
     * against them.
     */
    private Rect touchRect;
    private Paint backgroundPaint;
    private Paint strokePaint;

    public ItemView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs, 0);
        this.context = context;

        /* ---本类中使用到的属性定义区域: 从属性集合中取出定义的属性值 */
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ItemView);
        normalTextColor = typedArray.getColor(R.styleable.ItemView_item_textColor, defaultTextColor);
        // -1 as an ARGB int is opaque white, which becomes the normal background and the selected
        // text color when these attributes are not set.
        normalBackgroundColor = typedArray.getColor(R.styleable.ItemView_item_backgroundColor, -1);
        selectedTextColor = typedArray.getColor(R.styleable.ItemView_item_selectedTextColor, -1);
        selectedBackgroundColor = typedArray.getColor(R.styleable.ItemView_item_selectedBackgroundColor, defaultSelectedBackgroundColor);
        textSize = typedArray.getDimension(R.styleable.ItemView_item_textSize, 0);
        drawableResId = typedArray.getResourceId(R.styleable.ItemView_item_drawable, 0);
        typedArray.getDrawable(R.styleable.ItemView_item_drawable);
        horizontalPadding = (int)typedArray.getDimension(R.styleable.ItemView_item_horizontalPadding, 0);
        verticalPadding = (int)typedArray.getDimension(R.styleable.ItemView_item_verticalPadding, 0);
        // 预设圆角
        float presetRadius = typedArray.getDimension(R.styleable.ItemView_item_radius, 0);
        float topLeftRadius = typedArray.getDimension(R.styleable.ItemView_item_topLeftRadius, 0);
        float topRightRadius = typedArray.getDimension(R.styleable.ItemView_item_topRightRadius, 0);
        float bottomLeftRadius = typedArray.getDimension(R.styleable.ItemView_item_bottomLeftRadius, 0);
        float bottomRightRadius = typedArray.getDimension(R.styleable.ItemView_item_bottomRightRadius, 0);
        // 如果未定义四个角圆角半径, 使用预设
        if (topLeftRadius == 0 && topRightRadius == 0 && bottomLeftRadius == 0 && bottomRightRadius == 0) {
            // Per-corner radii replace item_radius only if at least one corner is nonzero, in
            // which case the unset corners stay square.
            topLeftRadius = topRightRadius = bottomLeftRadius = bottomRightRadius = presetRadius;
        }
        // GradientDrawable takes x and y radius pairs in the order top-left, top-right,
        // bottom-right, bottom-left.
        cornerRadii[0] = cornerRadii[1] = topLeftRadius;
        cornerRadii[2] = cornerRadii[3] = topRightRadius;
        cornerRadii[4] = cornerRadii[5] = bottomRightRadius;
        cornerRadii[6] = cornerRadii[7] = bottomLeftRadius;
        // 宽高, 默认包裹内容
        itemWidth = typedArray.getInt(R.styleable.ItemView_item_width, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Non-negative values are treated as sp and scaled, e.g. 100 at a scaled density of 2
        // gives 200 px; negative values such as WRAP_CONTENT (-2) pass through as layout
        // constants.
        if (itemWidth >= 0) {
            itemWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, itemWidth, this.context.getResources().getDisplayMetrics());
        }
        itemHeight = typedArray.getInt(R.styleable.ItemView_item_height, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (itemHeight >= 0) {
            itemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, itemHeight, this.context.getResources().getDisplayMetrics());
        }


        /* ---本类中使用到的属性自定义区域: 初始化相关控件及实列属性 */
        this.context = context;
        // 外边距
        setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);

        // 宽高
        setLayoutParams(new ViewGroup.LayoutParams(itemWidth, itemHeight));

        // 根据图片数量路由布局
        Drawable[] drawables = getCompoundDrawables();
        // Indexes 0 and 2 are the left and right drawables; with neither, the content is centred
        // both ways, otherwise only vertically.
        if(drawables[0] == null && drawables[2] == null) {
            Log.i(TAG, "ItemView: CENTER");
            setGravity(Gravity.CENTER);
        } else {
            Log.i(TAG, "ItemView: CENTER_VERTICAL");
            setGravity(Gravity.CENTER_VERTICAL);
        }

        // 设置文字大小
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        setClickable(true);

        touchRect = new Rect();
        // 初始化背景画笔
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL);
        // 初始化边框画笔
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // 初始化图标
        BitmapFactory.decodeResource(this.context.getResources(), drawableResId);
        // Applies the normal-state colors before the first draw, since selected starts false.
        updateColors();

        typedArray.recycle();
    }

    // 更新颜色
    private void updateColors() {
        // Clearing backgroundDirty lets the next onDraw rebuild the background drawable to match
        // the state chosen here.
        backgroundDirty = false;
        if(selected) {
            /* 选中状态颜色 */
            // 设置背景色
            backgroundPaint.setColor(selectedBackgroundColor);
            // 设置前景色
            setTextColor(selectedTextColor);
            strokePaint.setColor(Color.GRAY);
        } else {
            /* 默认状态颜色 */
            // 设置背景色
            backgroundPaint.setColor(normalBackgroundColor);
            // 设置前景色
            setTextColor(normalTextColor);
            strokePaint.setColor(Color.WHITE);
        }
    }

    // 选中状态
    public boolean isItemSelected() {
        return this.selected;
    }

    /**
     * Changes the text color at once; the background follows when onDraw next rebuilds it.
     */
    public void setItemSelected(boolean selected) {
        this.selected = selected;
        updateColors();
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        // 获取复合图标
        Drawable[] drawables = getCompoundDrawables();
        if (drawables != null) {
            // drawables[1] is the top drawable; its intrinsic height feeds the vertical offset
            // below.
            Drawable drawable = drawables[1];
            for (int i = 0; i < drawables.length; i++) {
                Drawable compoundDrawable = drawables[i];
                if (compoundDrawable == null) {
                    continue;
                }

                if(i == 0 || i == 2) {
                    /* x轴水平方向偏移依靠drawable的间隙计算: 文件宽度 + 文字宽度 + 图片与文件的间隙 */
                    float paintSize = getPaint().measureText(getText().toString());
                    int compoundDrawablePadding = getCompoundDrawablePadding();
                    float totalLength = paintSize + compoundDrawable.getIntrinsicWidth() + compoundDrawablePadding;
                    // Example: width 300, text 100 px, icon 48 px and padding 12 make a 160 px
                    // group that starts at x = 70.
                    float startX = (getWidth() - totalLength) / 2f;
                    // 左右居中
                    canvas.translate(startX, 0);
                    // Side drawables only shift the canvas horizontally and skip the vertical
                    // case.
                    continue;
                }

                if(i == 1 || i == 4) {
                    /* y轴垂直方向偏移依靠drawable的间隙计算: 文件宽度 + 文字宽度 + 图片与文件的间隙 */
                    float paintSize = getPaint().measureText(getText().toString());
                    int compoundDrawablePadding = getCompoundDrawablePadding();
                    float totalLength = paintSize + drawable.getIntrinsicHeight() + compoundDrawablePadding;
                    float startY = (getHeight()-totalLength)/2f;
                    canvas.translate(0, startY);
                }
            }
        }

        // 更新背景颜色
        if (!backgroundDirty) {
            // 背景构造
            this.backgroundColors = this.backgroundColors != null ? this.backgroundColors : ColorStateList.valueOf(Color.TRANSPARENT);
            // 选中状态的边框颜色, 未设置时使用默认边框颜色
            this.borderColors = this.borderColors != null ? this.borderColors : this.backgroundColors;
            // 默认的(颜色没有进行渐变)颜色值
            int idx = (this.selected ? this.borderColors : this.backgroundColors).getDefaultColor();
            // 背景色
            int color = this.selected ? selectedBackgroundColor : normalBackgroundColor;
            // While the flag is clear, a fresh drawable is built on each draw. Its fill is the
            // selected or normal background color. Its border takes the default color of
            // borderColors when selected, or of backgroundColors otherwise, at strokeWidth, which
            // stays 0 and so draws no visible border.
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setCornerRadii(cornerRadii);
            // 背景颜色
            gradientDrawable.setColor(color);
            // 边框颜色和厚度
            gradientDrawable.setStroke(strokeWidth, idx);
            // The new drawable replaces the view's background before the text and icons are drawn
            // over it.
            setBackground(gradientDrawable);
        }

        // 图片与文字居中
        super.onDraw(canvas);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Leaving the bounds recorded at ACTION_DOWN refreshes the colors for the current
                // selected state and redraws; moves inside the bounds do nothing here.
                if (!this.touchRect.contains((int)event.getX(), (int)event.getY())) {
                    updateColors();
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_DOWN:
                // Captures the current bounds so that later moves can be tested against them.
                getDrawingRect(touchRect);
                updateColors();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                updateColors();
                invalidate();
                break;
        }
        // Each event is still passed to the text view, which, with setClickable(true), keeps press
        // and click handling working.
        return super.onTouchEvent(event);
    }

    /**
     * return false for disable EditText when long click
     */
    @Override
    protected boolean getDefaultEditable () {
        // Reporting the text as non-editable keeps the view from acting as an input field.
        return false;
    }
}
