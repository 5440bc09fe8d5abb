/*
 * Builds a vertical collapsible section. Its first child is a clickable title bar holding a left
 * label, a right label, an arrow icon and a bottom separator line, and its later children form the
 * body. The constructor reads styled attributes, assembles the title bar and records its measured
 * height as collapsedHeight, then posts a task that stores the summed child heights as
 * expandedHeight. A click on the title bar or the arrow flips expanded, swaps the arrow drawable
 * and runs ExpandCollapseAnimation, which resizes this view between the two heights on each frame
 * and shows or hides the body child. The animating flag blocks new toggles until the running
 * animation ends.
 */
package com.huawei.ahdp.control;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.ahdp.core.R;

public class ExpandableView extends LinearLayout implements View.OnClickListener {
    private String titleText;
    private float titleSize;
    private int titleColor;
    private float titleHeight;
    private int animDuration;

    /**
     * Starts from the viewTitleShow attribute and is flipped by onClick before each animation is
     * built, so during an animation it already holds the target state.
     */
    private boolean expanded;

    private Drawable expandDrawable;
    private Drawable collapseDrawable;
    private int titleLineColor;

    protected ImageView arrowView;
    RelativeLayout titleLayout;
    private TextView rightText;

    private Context context;
    /**
     * Set when an animation starts and cleared in its end callback; onClick ignores clicks while
     * it is true.
     */
    private boolean animating;
    /**
     * Filled by the task posted in the constructor; until that task runs it holds 0.
     */
    int expandedHeight;
    /**
     * Measured height of the title bar alone, used as the collapsed target.
     */
    private int collapsedHeight;

    /**
     * Interpolates the given view's height from startHeight to endHeight over animDuration
     * milliseconds.
     */
    class ExpandCollapseAnimation extends Animation {
        private final int startHeight;

        private final int endHeight;

        private final View view;

        public ExpandCollapseAnimation(View view, int startHeight, int endHeight) {
            this.view = view;
            this.startHeight = startHeight;
            this.endHeight = endHeight;
            setDuration(animDuration);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            // Linear blend cast down to int: start 100 and end 400 at interpolatedTime 0.5 give
            // 100 + 300 * 0.5 = 250, and at 1.0 the result equals endHeight exactly, which the
            // collapse check below relies on.
            int newHeight = (int) (startHeight + (endHeight - startHeight) * interpolatedTime);
            // This is the enclosing ExpandableView's minimum height, so it tracks the animated
            // height along with the layout params height.
            setMinimumHeight(newHeight);
            view.getLayoutParams().height = newHeight;

            for (int i = 0; i < getChildCount(); i++) {
                // Child 1 is the first view after the title bar. When expanding, expanded is
                // already true, so the body is shown on the first frame and revealed as the height
                // grows. When collapsing, it stays visible until the last frame, where newHeight
                // equals endHeight, and only then goes GONE.
                if (expanded) {
                    getChildAt(1).setVisibility(VISIBLE);
                } else if (newHeight == endHeight) {
                    getChildAt(1).setVisibility(GONE);
                }
            }
            // A changed layout params height takes effect only after a new layout pass.
            view.requestLayout();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }

    }

    public ExpandableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ExpandableView);
        // Defaults are a 300 ms duration, a title height of 100 px and a title size of 50 px
        // before conversion; getDimension returns pixels already scaled from the XML unit.
        animDuration = typedArray.getInt(R.styleable.ExpandableView_animDuration, 300);
        typedArray.getFloat(R.styleable.ExpandableView_animAlphaStart, 0f);
        expandDrawable = typedArray.getDrawable(R.styleable.ExpandableView_expandDrawable);
        collapseDrawable = typedArray.getDrawable(R.styleable.ExpandableView_collapseDrawable);
        expanded = typedArray.getBoolean(R.styleable.ExpandableView_viewTitleShow, false);
        titleHeight = typedArray.getDimension(R.styleable.ExpandableView_viewTitleHeight, 100);
        titleText = typedArray.getString(R.styleable.ExpandableView_viewTitleText);
        titleSize = typedArray.getDimension(R.styleable.ExpandableView_viewTitleSize, 50);
        // setTextSize expects sp-like units, so convert the pixel dimension back
        titleSize = DisplayUtil.px2dip(this.context, titleSize);
        titleColor = typedArray.getColor(R.styleable.ExpandableView_viewTitleColor,
                getResources().getColor(R.color.color_909090));
        titleLineColor = typedArray.getColor(R.styleable.ExpandableView_viewTitleLineColor,
                getResources().getColor(R.color.color_bbbbbb));
        // Missing drawables fall back to the packaged up and down arrows. expandDrawable must be
        // non-null below, because its height sizes the arrow view.
        if (expandDrawable == null) {
            expandDrawable = getContext().getResources().getDrawable(R.drawable.up_arrow, getContext().getTheme());
        }
        if (collapseDrawable == null) {
            collapseDrawable = getContext().getResources().getDrawable(R.drawable.down_arrow, getContext().getTheme());
        }
        setOrientation(VERTICAL);
        titleLayout = new RelativeLayout(context);
        LayoutParams titleLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleLayoutParams.height = (int) titleHeight;
        titleLayout.setLayoutParams(titleLayoutParams);
        typedArray.getColor(R.styleable.ExpandableView_viewTitleBacColor, Color.WHITE);
        titleLayout.setOnClickListener(this);
        titleLayout.setVerticalGravity(Gravity.CENTER_VERTICAL);
        // This 25 dp inset is used as the left text's start padding and as the right margin of
        // both the arrow and the right text.
        int padding = DisplayUtil.dip2px(this.context,25);
        TextView leftText = new TextView(this.context);
        RelativeLayout.LayoutParams leftTextLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        leftTextLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        leftText.setLayoutParams(leftTextLayoutParams);
        leftText.setTextSize(titleSize);
        leftText.setTextColor(titleColor);
        leftText.setText(titleText);
        int textPadding = DisplayUtil.dip2px(this.context,10);
        leftText.setPadding(padding+0,textPadding,0,textPadding);
        titleLayout.addView(leftText);
        arrowView = new ImageView(this.context);
        arrowView.setId(R.id.ex_expandableView_image_view);
        arrowView.setImageDrawable(expanded ? expandDrawable : collapseDrawable);
        // The arrow view is square, with both sides equal to the expand drawable's minimum height,
        // so the collapse drawable is drawn into the same box.
        int imageWidth = expandDrawable.getMinimumHeight();
        ViewGroup.MarginLayoutParams imageViewMarginLayoutParams = new ViewGroup.MarginLayoutParams(imageWidth,imageWidth);
        imageViewMarginLayoutParams.setMargins(0,0,padding,0);
        RelativeLayout.LayoutParams imageViewRelativeLayoutParams =
                new RelativeLayout.LayoutParams(imageViewMarginLayoutParams);
        imageViewRelativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        imageViewRelativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        arrowView.setLayoutParams(imageViewRelativeLayoutParams);
        arrowView.setOnClickListener(this);
        titleLayout.addView(arrowView);
        rightText = new TextView(this.context);
        RelativeLayout.LayoutParams rightTextLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        rightTextLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        // LEFT_OF the arrow's id places the right text just before the arrow, which needs the id
        // set on the arrow above.
        rightTextLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.ex_expandableView_image_view);
        rightTextLayoutParams.setMargins(0,0,padding,0);
        rightText.setLayoutParams(rightTextLayoutParams);
        rightText.setTextSize(titleSize);
        rightText.setTextColor(titleColor);
        titleLayout.addView(rightText);
        View lineView = new View(this.context);
        lineView.setId(R.id.ex_expandableView_line);
        lineView.setBackgroundColor(titleLineColor);
        int lineHeight = DisplayUtil.dip2px(this.context,1);
        ViewGroup.MarginLayoutParams lineViewMarginLayoutParams = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, lineHeight);
        // Measured with unspecified constraints before the line is added. This height positions
        // the line and later becomes collapsedHeight without being measured again.
        titleLayout.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        int measuredTitleLength = titleLayout.getMeasuredHeight();
        // place the separator line at the bottom edge of the title bar
        lineViewMarginLayoutParams.setMargins( 0, measuredTitleLength-lineHeight ,0, 0);
        RelativeLayout.LayoutParams lineViewRelativeLayoutParams =
                new RelativeLayout.LayoutParams(lineViewMarginLayoutParams);
        lineView.setLayoutParams(lineViewRelativeLayoutParams);
        titleLayout.addView(lineView);
        // The separator starts visible only when starting expanded; onClick toggles it later
        // through its id.
        if (expanded) {
            lineView.setVisibility(VISIBLE);
        } else {
            lineView.setVisibility(GONE);
        }
        collapsedHeight = titleLayout.getMeasuredHeight();
        // Added first, so the title bar is child 0. Children declared in XML are added after the
        // constructor and take indexes from 1.
        addView(titleLayout);
        LayoutParams linearLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        linearLayoutParams.setMargins(0,DisplayUtil.dip2px(context,10),0,0);
        setLayoutParams(linearLayoutParams);
        typedArray.recycle();

        // once laid out, sum the children heights to get the expanded height
        post(new Runnable() {
            @Override
            public void run() {
                int h = 0;
                for (int i = 0; i < getChildCount(); i++) {
                    View v = getChildAt(i);
                    h += v.getMeasuredHeight();
                }
                // The sum already includes the title bar as child 0. The value is fixed at the
                // first post and not updated if children change later.
                expandedHeight = h;
            }
        });
    }

    /**
     * The constructor sets only this label's size, colour and position, so any text comes from
     * callers.
     */
    public TextView getRightText() {
        return rightText;
    }

    @Override
    public void onClick(View view) {
        // Dropping clicks during an animation makes each toggle finish before the next one starts.
        if (animating) {
            return;
        }
        expanded = !expanded;

        arrowView.setImageDrawable(expanded ? expandDrawable : collapseDrawable);

        animating = true;

        ExpandCollapseAnimation expandCollapseAnimation;
        // Expanding runs from collapsedHeight to expandedHeight and collapsing runs the other way,
        // for example 100 to 400 and then 400 to 100.
        if (expanded) {
            expandCollapseAnimation = new ExpandCollapseAnimation(this, collapsedHeight, expandedHeight);
        } else {
            expandCollapseAnimation = new ExpandCollapseAnimation(this, expandedHeight, collapsedHeight);
        }
        expandCollapseAnimation.setFillAfter(true);
        expandCollapseAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The separator appears at once when expanding. On collapse it is hidden only in
                // onAnimationEnd, so it stays visible while the section shrinks.
                if (expanded) {
                    findViewById(R.id.ex_expandableView_line).setVisibility(VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                clearAnimation();
                // Clearing the flag here re-enables onClick.
                animating = false;
                if (!expanded) {
                    findViewById(R.id.ex_expandableView_line).setVisibility(GONE);
                }
            }
        });
        // Any animation still attached to this view is cleared before the new one starts.
        clearAnimation();
        startAnimation(expandCollapseAnimation);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void removeViewAt(int index) {
        expandedHeight += 0;
        super.removeViewAt(index);
    }

    @Override
    public void setOrientation(int orientation) {
        // Only horizontal is rejected, because the height animation and the child-1 body handling
        // assume the title sits above the body.
        if (LinearLayout.HORIZONTAL == orientation) {
            throw new IllegalArgumentException("ExpandableView only supports Vertical Orientation.");
        }
        super.setOrientation(orientation);
    }

    public void setOnExpandStateChangeListener(@Nullable OnExpandStateChangeListener onExpandStateChangeListener) {
    }

    public interface OnExpandStateChangeListener {
    }
}
