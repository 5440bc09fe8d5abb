/*
 * Draws a round floating button that the user can drag inside its parent, that docks to the nearer
 * screen side on release, and that a tap opens into a tall capsule with a column of menu icons.
 * onMeasure derives the radius, item margin, menu height and item spacing from the measured width.
 * SpreadAmi and FoldAmi step the shared fields buttonScale, menuScale, expandOffset and
 * currentTextSize each frame and resize the layout height; onDraw reads those fields to paint the
 * capsule, center bitmap, text and icons. onTouchEvent tells drags from taps with a 5 px
 * threshold. It reports center taps as CODE_FLOATING_BTN_CLICK and icon taps as their index to
 * MenuListener, and reports open, close and release events to OnLayoutChangeListener.
 */
package com.huawei.ahdp.control;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import com.huawei.ahdp.core.R;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.preference.PreferenceUtil;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.ModelUtils;

import java.util.ArrayList;
import java.util.List;

public class HwFab extends View
{
    /**
     * radius
     */
    private int radius;

    /**
     * bitmapPaint
     */
    private Paint bitmapPaint;

    /**
     * innerPaint: paint color of inner Circle
     */
    private Paint innerPaint;

    /**
     * outerPaint: paint color of outer Circle
     */
    private Paint outerPaint;

    /**
     * buttonMatrix
     */
    private Matrix buttonMatrix;

    /**
     * menuMatrix
     */
    private Matrix menuMatrix;

    /**
     * textPaint
     */
    private Paint textPaint;

    /**
     * linePaint
     */
    private Paint linePaint;

    /**
     * buttonWidth
     */
    private int buttonWidth;

    /**
     * menuHeight
     */
    private int menuHeight;

    /**
     * itemSpacing
     */
    private int itemSpacing;

    /**
     * itemMargin
     */
    private int itemMargin;

    /**
     * buttonBitmap
     */
    private Bitmap buttonBitmap;

    /**
     * buttonDrawableRes
     */
    private int buttonDrawableRes;

    /**
     * touchDrawableRes
     */
    private int touchDrawableRes;

    /**
     * buttonScale
     */
    private float buttonScale = 1f;

    /**
     * menuScale
     */
    private float menuScale = 0;

    /**
     * last raw x coordinate of the touch
     */
    private int lastRawX;

    /**
     * last raw y coordinate of the touch
     */
    private int lastRawY;

    /**
     * raw x coordinate where the touch started
     */
    private int downRawX;

    /**
     * raw y coordinate where the touch started
     */
    private int downRawY;

    /**
     * whether the button is dragging
     */
    private boolean dragging;

    /**
     * whether the button can touch
     */
    private boolean touchAllowed;

    /**
     * width of screen
     */
    private int screenWidth;

    /**
     * height of screen
     */
    private int screenHeight;

    /**
     * center x coordinate  of screen
     */
    private int screenCenterX;

    /**
     * Set to true when a drag is released and never set back to false outside the constructor, so
     * after the first drag onLayout stops moving the view back to the right-middle dock.
     */
    private boolean animatingToEdge = false; // if stop to the edge

    // view expand height
    private int expandOffset = 0;

    /**
     * isLandscape
     */
    private boolean isLandscape;

    private int defaultTextColor = Color.GRAY;

    /**
     * Pixel size used when the HwFab_middle_textSize attribute is absent.
     */
    private int defaultTextSize = 60;

    private int textColor;

    private float textSize;

    /**
     * Animated copy of textSize: the spread shrinks it to 0 and the fold grows it back, so the
     * label disappears while the menu is open.
     */
    private float currentTextSize;

    private String centerText;

    private boolean isNotchScreen = false;

    /**
     * Fallback only; the constructor overwrites it with the value from ModelUtils.
     */
    private int notchHeight = 80;

    /**
     * Only setMenuType(0) clears this, and nothing sets it back, so after that call center taps
     * still reach the listener but no longer toggle the menu.
     */
    private boolean menuEnabled = true;

    private Context context;

    /**
     * -1 matches no icon index, so no separator line is drawn until setSelectedIndex picks a row.
     */
    private int selectedIndex = -1;

    /**
     * Value 1 paints the inner circle. Value 0 swaps the center bitmap for float_sbc_apps and lets
     * onDraw run with no icons. Any other value only logs.
     */
    private int menuType = 1; // 1为普通模式

    public static int defaultWidth;

    /**
     * Passed to onMenuClick for center taps; it stays apart from icon indices as long as there are
     * fewer than 100 icons.
     */
    public static final int CODE_FLOATING_BTN_CLICK = 100;

    /**
     * The shared fold listener sets this true at start and false at end; the spread listener only
     * sets it false at start.
     */
    public boolean animating = false;

    /**
     * Changes only when an animation reaches interpolatedTime 1.0, so during a spread or fold it
     * still holds the previous state.
     */
    public boolean menuOpen = false;

    private MenuListener menuListener;

    /**
     * May be null; every call site checks for null first.
     */
    OnLayoutChangeListener layoutChangeListener;

    /**
     * Drawable resource ids, one per menu row; setMenuIcons stores the caller's list itself, not a
     * copy.
     */
    private List<Integer> menuIcons = new ArrayList<>();

    /**
     * Rebuilt on every onDraw, so it holds only the icons that were visible in the latest frame.
     */
    private List<Bitmap> bitmapCache = new ArrayList<>();

    /**
     * @param context
     * @param attrs
     */
    public HwFab(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs, 0);
        // Notch data is read once here; onLayout, resetPosition and the drag release use it to
        // keep the right-edge dock clear of the notch in landscape.
        isNotchScreen = ModelUtils.isNotchScreen(context);
        notchHeight = ModelUtils.getNotchHeight(context);
        SharedPreferences sharedPrefs = PreferenceUtil.getSharedPreference(context, "WIActivityShared");
        HDPSettings.Id id = HDPSettings.Id.ID_TOUCHPAD_MODE;
        sharedPrefs.getBoolean("ID_TOUCHPAD_MODE", false);
        this.context = context;
        setClickable(true);
        // The typed array is read for all HwFab attributes and must stay open until the recycle
        // call at the end of the constructor.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.HwFab);
        buttonDrawableRes = array.getResourceId(R.styleable.HwFab_drawable_button, 0);
        touchDrawableRes = array.getResourceId(R.styleable.HwFab_drawable_touch, 0);

        centerText = array.getString(R.styleable.HwFab_text_default);
        textColor = array.getColor(R.styleable.HwFab_middle_textColor, defaultTextColor);
        textSize = array.getDimensionPixelOffset(R.styleable.HwFab_middle_textSize, defaultTextSize);
        // Starts at the full size so a closed button shows its label at the attribute size.
        currentTextSize = textSize;
        // innerPaint
        innerPaint = new Paint();
        innerPaint.setColor(ContextCompat.getColor(context, R.color.Color_inner_gray));
        innerPaint.setStyle(Paint.Style.FILL);
        innerPaint.setStrokeWidth(10);
        innerPaint.setAntiAlias(true);

        // outerPaint
        outerPaint = new Paint();
        outerPaint.setColor(ContextCompat.getColor(context, R.color.Color_external_gray));
        outerPaint.setStyle(Paint.Style.FILL);
        outerPaint.setStrokeWidth(10);
        outerPaint.setAntiAlias(true);

        // bitmapPaint
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // MatrixB
        buttonMatrix = new Matrix();

        // MatrixM
        menuMatrix = new Matrix();

        // textPaint
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        textPaint.setStyle(Paint.Style.FILL);

        // linePaint
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(Color.WHITE);
        // Alpha 155 of 255 makes the separator line for the selected row a translucent white.
        linePaint.setAlpha(155);
        linePaint.setStyle(Paint.Style.FILL);

        // bitmapFrom button icon
        buttonBitmap = BitmapFactory.decodeResource(this.context.getResources(), buttonDrawableRes);
        BitmapFactory.decodeResource(this.context.getResources(), touchDrawableRes);

        // This single listener is shared by foldMenu and the fold branch of toggleMenu; on end it
        // reports onMenuClosed.
        animationListener = new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                animating = false;
                if (layoutChangeListener != null)
                {
                    layoutChangeListener.onMenuClosed();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        };
        // The screen size is read here so the first onLayout can dock the view against the real
        // right edge.
        updateScreenSize();
        animatingToEdge = false;
        // landscape or not
        int orientation = getResources().getConfiguration().orientation;
        // An orientation that is neither landscape nor portrait leaves isLandscape at false.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            isLandscape = true;
        }
        else if (orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            isLandscape = false;
        }
        array.recycle();
    }

    /**
     * Gives the capsule one diameter plus 0.8 of the width per icon. Example: width 100, so radius
     * 50 and itemMargin 16; 3 icons give menuHeight 100 + 240 = 340 and itemSpacing (340 - 32) / 3
     * = 102. With no icons the spacing keeps its old value, which also avoids a division by zero.
     */
    private void updateMenuSize()
    {
        menuHeight = (int) (radius * 2 + getMeasuredWidth() * 0.8f * menuIcons.size());
        if (menuIcons.size() != 0)
        {
            itemSpacing = (menuHeight - itemMargin * 2) / menuIcons.size();
        }
    }

    /**
     * Tests view-local coordinates against a box 20 px wider than the button on each side and 20
     * px taller than the circle above and below its vertical center. Since buttonWidth equals the
     * measured width, the horizontal test covers the whole width. The test is always false while
     * the menu is open.
     */
    private boolean isPointInCenter(float x, float y)
    {
        return (x > getMeasuredWidth() / 2 - buttonWidth / 2 - 20 && x < getMeasuredWidth() / 2 + buttonWidth / 2 + 20
                && y > getMeasuredHeight() / 2 - radius - 20 && y < getMeasuredHeight() / 2 + radius + 20 && !menuOpen);
    }

    /**
     * Changes the translation by (dx, dy) but trims each delta so the hit rect stays inside the
     * parent's padding. Example: parent width 1080 with no padding, right edge 1050 and dx 60 make
     * dx 30. Steps under 5 px on both axes are skipped unless trimmed. Calling with (0, 0) only
     * pulls an out-of-bounds view back inside. The parent must be a ViewGroup.
     */
    private void clampToParent(int dx, int dy)
    {
        ViewGroup parent = (ViewGroup) getParent();
        int parentPaddingLeft = parent.getPaddingLeft();
        int parentPaddingRight = parent.getWidth() - parent.getPaddingRight();
        int parentPaddingTop = parent.getPaddingTop();
        int parentPaddingBottom = parent.getHeight() - parent.getPaddingBottom();

        Rect hitRect = new Rect();
        getHitRect(hitRect);

        boolean clamped = false;
        if (hitRect.left + dx < parentPaddingLeft)
        {
            dx = parentPaddingLeft - hitRect.left;
            clamped = true;
        }
        if (hitRect.right + dx > parentPaddingRight)
        {
            dx = parentPaddingRight - hitRect.right;
            clamped = true;
        }
        if (hitRect.top + dy < parentPaddingTop)
        {
            dy = parentPaddingTop - hitRect.top;
            clamped = true;
        }
        if (hitRect.bottom + dy > parentPaddingBottom)
        {
            dy = parentPaddingBottom - hitRect.bottom;
            clamped = true;
        }

        if (Math.abs(dx) >= 5 || Math.abs(dy) >= 5 || clamped)
        {
            setTranslationX(getTranslationX() + dx);
            setTranslationY(getTranslationY() + dy);
        }
    }

    /**
     * Does nothing when the menu is closed; otherwise it runs the same 300 ms fold as toggleMenu.
     */
    public void foldMenu()
    {
        if (!menuOpen)
        {
            return;
        }
        FoldAmi foldAmi = new FoldAmi();
        foldAmi.setDuration(300);
        foldAmi.setInterpolator(new AccelerateDecelerateInterpolator());
        startAnimation(foldAmi);
        foldAmi.setAnimationListener(animationListener);
    }

    /**
     * Does nothing when the menu is already open. Otherwise it runs the same spread as toggleMenu.
     */
    public void unfoldMenu()
    {
        if (menuOpen)
        {
            return;
        }
        toggleMenu();
    }

    /**
     * replace the menuIcon at the given index
     *
     * @param index
     * @param image_res
     */
    public void changeMenuIcon(int index, int image_res)
    {
        // An index outside the list, or a list that rejects set, throws; the catch turns that into
        // a log line instead.
        try
        {
            menuIcons.set(index, image_res);
            postInvalidate();
        }
        catch (Exception e)
        {
            Log.e("HwFab", "changeMenuPic icon error");
        }
    }

    /**
     * Returns the live list, so changes made by the caller show up on the next redraw.
     */
    public List<Integer> getMenuIcons()
    {
        return menuIcons;
    }

    @RequiresApi
    @Override
    protected void onDraw(Canvas canvas)
    {
        // With no icons there is nothing to draw unless the type is 0, which needs no icons.
        if (menuIcons.size() == 0 && menuType != 0)
        {
            return;
        }
        // All drawing below is relative to the view center until the save/restore pair for the
        // separator line.
        canvas.translate(getMeasuredWidth() / 2, getMeasuredHeight() / 2);

        // The top half circle moves up by expandOffset and the bottom one moves down, and the
        // rectangle fills the gap, so an offset of 0 draws a plain circle.
        RectF outerRectF = new RectF(-radius, -radius - expandOffset, radius, radius - expandOffset);
        RectF outerRectF2 = new RectF(-radius, -radius + expandOffset, radius, radius + expandOffset);
        canvas.drawArc(outerRectF, 180, 180, true, outerPaint);
        canvas.drawArc(outerRectF2, 0, 180, true, outerPaint);
        canvas.drawRect(-buttonWidth / 2, -expandOffset, buttonWidth / 2, expandOffset, outerPaint);
        if (menuType == 1)
        {
            // The inner circle has radius width/3 at rest and shrinks linearly to 0 at full
            // spread. Example: width 100 and menuHeight 340 give a maximum offset of 120; at
            // offset 60 the radius is 33 × 0.5 = 16.5.
            canvas.drawCircle(0, 0, (float) ((getMeasuredWidth() / 3) * (1 - expandOffset * 1.0 / ((menuHeight - radius * 2) / 2))), innerPaint);
        }
        else if (menuType == 0)
        {
            // For type 0 this decodes on every frame and replaces any bitmap set through
            // setButtonBitmap.
            buttonBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.float_sbc_apps);
        }
        else
        {
            Log.i("HwFab", "type is null");
        }

        float battery_bar_bound_length = 0;
        textPaint.setTextSize(currentTextSize);
        if (centerText != null)
        {
            battery_bar_bound_length = textPaint.measureText(centerText);
        }

        if (buttonBitmap != null)
        {
            buttonMatrix.reset();
            // Translating first puts the bitmap's center on the origin, so scaling by buttonScale
            // shrinks it in place and a scale of 0 hides it.
            buttonMatrix.postTranslate(-buttonBitmap.getWidth() / 2, -buttonBitmap.getHeight() / 2);
            buttonMatrix.postScale(buttonScale, buttonScale);
            canvas.drawBitmap(buttonBitmap, buttonMatrix, null);
        }

        // to fill the center in the vertical direction
        Paint.FontMetricsInt fontMetrics = textPaint.getFontMetricsInt();
        // Moves the baseline so the text's vertical middle sits on y = 0. Example: top -50 and
        // bottom 12 give a baseline of 62 / 2 - 12 = 19.
        float baseline = (fontMetrics.bottom - fontMetrics.top) / 2 - fontMetrics.bottom;
        if (centerText != null)
        {
            // Starting at minus half the measured width centers the text horizontally.
            canvas.drawText(centerText, -battery_bar_bound_length / (float) 2, baseline, textPaint);
        }

        bitmapCache.clear();

        for (int i = 0; i < menuIcons.size(); i++)
        {
            // draw the line
            if (selectedIndex == i)
            {
                canvas.save();
                canvas.translate(-getMeasuredWidth() / 2, -getMeasuredHeight() / 2);
                // Both operands are int, so hei is 0 until expandOffset reaches its maximum and 1
                // after that; the line only shows at full spread. It runs from width/4+5 to
                // 3width/4-5, which for width 100 is 30 to 70, on the lower edge of row i's touch
                // band.
                float hei = expandOffset / ((menuHeight - radius * 2) / 2);
                canvas.drawLines(new float[]{
                        (buttonWidth / 4 + 5) * hei, (itemMargin + (i + 1) * itemSpacing) * hei,
                        (buttonWidth / 4 + buttonWidth / 2 - 5) * hei, (itemMargin + (i + 1) * itemSpacing) * hei
                }, linePaint);
                canvas.restore();
            }
            // Icons appear one after another as the capsule grows. With spacing 102, icon 0 shows
            // at once and icon 2 shows once expandOffset + 51 reaches 102, that is at an offset of
            // 51.
            if (expandOffset + itemSpacing / 2 >= i * itemSpacing / 2)
            {
                // draw the bitmapMenu
                Bitmap temp = BitmapFactory.decodeResource(context.getResources(), menuIcons.get(i));
                Bitmap bitmapMenu = null;
                if (temp != null)
                {
                    Matrix matrix = new Matrix();
                    matrix.postScale(1, 1);
                    bitmapMenu = Bitmap.createBitmap(temp, 0, 0,
                            temp.getWidth(), temp.getHeight(), matrix, true);
                }
                menuMatrix.reset();
                // The icon's left edge is a quarter width left of center, and its top is
                // itemMargin + spacing/4 + i·spacing below the view top. Scaling by menuScale
                // about the center makes the icons grow out of the middle.
                menuMatrix.postTranslate(-buttonWidth / 4, -getMeasuredHeight() / 2 + itemMargin);
                menuMatrix.postTranslate(0, itemSpacing / 4 + i * itemSpacing);
                menuMatrix.postScale(menuScale, menuScale);
                canvas.drawBitmap(bitmapMenu, menuMatrix, bitmapPaint);
                // Icons drawn in the latest frame are kept here. touchEvent only checks whether this list is
                // non-empty before dispatching icon clicks.
                bitmapCache.add(bitmapMenu);
            }
        }

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        // A pass with zero size has nothing to place, so it is skipped.
        if (getWidth() == 0 && getHeight() == 0)
            return;
        if (!animatingToEdge)
        {
            // Docks to the right screen edge, leaving notchHeight free in landscape on notched
            // devices, and centers vertically.
            setX(screenWidth - getWidth() - ((isLandscape && isNotchScreen) ? notchHeight : 0));
            setY((screenHeight - getHeight()) / 2);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // All sizes follow from the width alone; the measured height does not feed into radius or
        // spacing.
        radius = getMeasuredWidth() / 2;
        buttonWidth = getMeasuredWidth();
        itemMargin = radius / 3;
        updateMenuSize();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean isHandler = false;
        int rawX = (int) event.getRawX();
        int rawY = (int) event.getRawY();
        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
            {
                dragging = false;
                // Stops the parent from intercepting, so a drag that starts here keeps its move
                // events.
                getParent().requestDisallowInterceptTouchEvent(true);
                lastRawX = downRawX = rawX;
                lastRawY = downRawY = rawY;
                if (isPointInCenter(event.getX(), event.getY()))
                {
                    touchAllowed = true;
                }
                else
                {
                    // Outside the center with the menu closed, returning false gives up the
                    // gesture. With the menu open the touch is kept so icon rows can be tapped.
                    if (!menuOpen)
                    {
                        touchAllowed = false;
                        return false;
                    }
                    touchAllowed = true;
                }
                break;

            }
            case MotionEvent.ACTION_UP:
            {
                if (!touchAllowed)
                {
                    return false;
                }
                // Integer Euclidean distance from the down point. Under 5 px counts as a tap, even
                // though move events already set dragging.
                int distance = (int) Math.sqrt((rawX - downRawX) * (rawX - downRawX) + (rawY - downRawY) * (rawY - downRawY));
                if (distance < 5)
                {
                    dragging = false;
                }
                if (dragging)
                {
                    animatingToEdge = true;
                    setPressed(false);

                    // x coordinate is more close to  the edge of the right or the left
                    float currentX = rawX;
                    // The raw x of the release point picks the side. The right side uses the same
                    // target x as onLayout, reached with xBy relative to the current x; the left
                    // side animates x to 0.
                    if (currentX >= screenCenterX)
                    {
                        animate()
                                .setInterpolator(new DecelerateInterpolator())
                                .setDuration(500)
                                .xBy(screenWidth - getWidth() - getX() - ((isLandscape && isNotchScreen) ? notchHeight : 0))
                                .start();
                    }
                    else
                    {
                        // 如果点的位置小于屏幕中心，则移动至屏幕左边缘
                        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "x", getX(), 0);
                        animator.setInterpolator(new DecelerateInterpolator());
                        animator.setDuration(500);
                        animator.start();
                    }
                }
                else
                {
                    // point start at button and move less than 5, then dispatch the click
                    int x = (int) event.getX();
                    int y = (int) event.getY();

                    if (isPointInCenter(x, y))
                    {
                        if (menuListener != null)
                        {
                            menuListener.onMenuClick(CODE_FLOATING_BTN_CLICK);
                        }
                        // The listener hears about the center tap even when the menu is disabled.
                        if (menuEnabled)
                        {
                            toggleMenu();
                        }
                        isHandler = true;
                    }
                    else if (x > getMeasuredWidth() / 2 - buttonWidth / 2 - 20 && x < getMeasuredWidth() / 2 + buttonWidth / 2 + 20
                            && y > 0 && y < getMeasuredHeight() && menuOpen)
                    {
                        // Rows are the bands itemMargin + i·spacing to itemMargin + (i+1)·spacing,
                        // bounds included on both ends. With margin 16 and spacing 102, y = 118
                        // lies in both row 0 and row 1, so both are reported.
                        if (!(bitmapCache.size() == 0))
                        {
                            for (int i = 0; i < menuIcons.size(); i++)
                            {
                                if (y >= itemMargin + i * itemSpacing && y <= itemMargin + (i + 1) * itemSpacing)
                                {
                                    if (menuListener != null)
                                    {
                                        menuListener.onMenuClick(i);
                                    }
                                }
                            }
                        }
                        isHandler = true;
                    }

                    // Fired only for taps; a drag release goes down the animation branch and skips
                    // this.
                    if (layoutChangeListener != null)
                    {
                        layoutChangeListener.onTouchReleased();
                    }
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                if (!touchAllowed)
                {
                    return false;
                }
                // The delta is taken from the previous event, not the down point, so each move
                // adds a small step.
                int offsetX = rawX - lastRawX;
                int offsetY = rawY - lastRawY;
                dragging = true;
                clampToParent(offsetX, offsetY);
                lastRawX = rawX;
                lastRawY = rawY;
                break;
            }
            default:
                break;
        }
        // Consuming handled taps and drags keeps the default View handling, such as the pressed
        // state and the click from setClickable, from acting on them.
        if (isHandler || dragging)
            return true;
        return super.onTouchEvent(event);
    }

    // Interface for listening menu state changes
    public interface OnLayoutChangeListener
    {
        /**
         * onMenuOpened
         */
        void onMenuOpened();

        /**
         * onMenuClosed
         */
        void onMenuClosed();

        void onTouchReleased();
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible)
    {
        super.onVisibilityAggregated(isVisible);
        // Only logs the notch values; visibility itself is left to the super call.
        Log.d("HwFab", "isNotchScreen: " + isNotchScreen + ", notchHeight: " + notchHeight);
    }

    private Animation.AnimationListener animationListener;

    /**
     * updateScreenSize
     * screenWidth
     */
    public void updateScreenSize()
    {
        screenWidth = DisplayUtil.getScreenRealWidth(getContext());
        screenCenterX = screenWidth / 2;
        screenHeight = DisplayUtil.getScreenRealHeight(getContext());
        // navigationHeight
        DisplayUtil.getNavigationBarHeight(getContext());
    }

    /**
     * reset position
     */
    public void resetPosition()
    {
        updateScreenSize();
        // landscape or not
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            isLandscape = true;
        }
        else if (orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            isLandscape = false;
        }

        animate()
                .setInterpolator(new DecelerateInterpolator())
                .setDuration(500)
                .xBy(screenWidth - getWidth() - getX() - ((isLandscape && isNotchScreen) ? notchHeight : 0))
                .y(screenHeight / 2 - getMeasuredHeight() / 2)
                .start();
    }

    /**
     * update network icon
     *
     * @param level
     */
    public void setNetworkIcon(int level)
    {
        // Negative levels are ignored. 0 to 100 picks network_good, 101 to 250 picks
        // network_general, and anything higher picks network_poor; for example, 180 shows
        // network_general.
        if (level < 0)
        {
            return;
        }
        if (level <= 100)
        {
            setButtonBitmap(R.drawable.network_good);
        }
        else if (level <= 250)
        {
            setButtonBitmap(R.drawable.network_general);
        }
        else
        {
            setButtonBitmap(R.drawable.network_poor);
        }
    }

    public void setOnLayoutChangeListener(OnLayoutChangeListener layoutChangeListener)
    {
        this.layoutChangeListener = layoutChangeListener;
    }

    /**
     * pass in the drawable resource ids of the menu icons
     *
     * @param menuIcons
     */
    public void setMenuIcons(List<Integer> menuIcons)
    {
        this.menuIcons = menuIcons;
        // Uses the measured width, so before the first measure menuHeight comes out as one
        // diameter of 0 until onMeasure recomputes it.
        updateMenuSize();
        postInvalidate();
    }

    /**
     * set menuListener
     *
     * @param menuListener
     */
    public void setMenuListener(MenuListener menuListener)
    {
        this.menuListener = menuListener;
    }

    /**
     * set buttonBitmap
     *
     * @param resId
     */
    public void setButtonBitmap(int resId)
    {
        buttonBitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        postInvalidate();
    }

    public void setMenuType(int menuType)
    {
        this.menuType = menuType;
        // Type 0 turns the menu off, and switching to another type later does not turn it back on.
        if (menuType == 0)
        {
            menuEnabled = false;
        }
        postInvalidate();
    }

    /**
     * set selectedIndex
     *
     * @param selectedIndex
     */
    public void setSelectedIndex(int selectedIndex)
    {
        this.selectedIndex = selectedIndex;
        // Unlike the other setters, this uses invalidate, so it must be called on the UI thread.
        invalidate();
    }

    /**
     * MenuListener
     */
    public interface MenuListener
    {
        /**
         * onMenuClick
         *
         * @param position
         */
        void onMenuClick(int position);
    }

    /**
     * shake
     */
    public void shake()
    {
        // The same LayoutParams object is changed in the listener below and restored from
        // originalHeight at the end.
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        int originalHeight = layoutParams.height;
        setLayoutParams(layoutParams);

        // The view moves from 20 px below back to rest; a repeat count of 5 in reverse mode gives
        // 6 passes of 150 ms, about 900 ms, while the height is temporarily raised by 50 dp.
        TranslateAnimation shakeAnimation = new TranslateAnimation(0, 0, 20, 0);
        shakeAnimation.setInterpolator(new OvershootInterpolator());
        shakeAnimation.setDuration(150);
        shakeAnimation.setRepeatCount(5);
        shakeAnimation.setRepeatMode(Animation.REVERSE);
        shakeAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                layoutParams.height += DisplayUtil.dip2px(context, 50);
                setLayoutParams(layoutParams);
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                layoutParams.height = originalHeight;
                setLayoutParams(layoutParams);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });
        startAnimation(shakeAnimation);
    }

    /**
     * toggleMenu
     */
    public void toggleMenu()
    {
        // menuOpen is still false during a spread, so calling again before it ends starts another
        // spread, not a fold.
        if (!menuOpen)
        {
            SpreadAmi spreadAmi = new SpreadAmi();
            spreadAmi.setDuration(300);
            spreadAmi.setInterpolator(new AccelerateDecelerateInterpolator());
            startAnimation(spreadAmi);
            spreadAmi.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                    animating = false;
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    if (layoutChangeListener != null)
                    {
                        layoutChangeListener.onMenuOpened();
                    }
                    // Once fully grown, the capsule may stick out past the parent's padding; a
                    // zero move only runs the clamping.
                    clampToParent(0, 0);
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }
            });
        }
        else
        {
            FoldAmi foldAmi = new FoldAmi();
            foldAmi.setDuration(300);
            foldAmi.setInterpolator(new AccelerateDecelerateInterpolator());
            startAnimation(foldAmi);
            foldAmi.setAnimationListener(animationListener);
        }
    }

    /**
     * Each frame sets the height to the full menuHeight at once, then steps the offsets and
     * scales. Example at t = 0.5 with width 100 and menuHeight 340: expandOffset 60, buttonScale
     * and menuScale both 0.5, and text at half size.
     */
    private class SpreadAmi extends Animation
    {
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t)
        {
            super.applyTransformation(interpolatedTime, t);
            buttonScale = 1 - interpolatedTime;
            menuScale = interpolatedTime;
            expandOffset = (int) ((menuHeight - radius * 2) * interpolatedTime / 2);
            currentTextSize = textSize * (1 - interpolatedTime);
            ViewGroup.LayoutParams p = getLayoutParams();
            p.height = menuHeight;
            setLayoutParams(p);
            invalidate();
            if (interpolatedTime == 1.0f)
            {
                menuOpen = true;
            }

        }
    }

    /**
     * Unlike the spread, the height follows the shrinking capsule, 2r + 2·expandOffset, ending at
     * one diameter. Example at t = 0.5 with menuHeight 340: offset 60 and height 220.
     */
    private class FoldAmi extends Animation
    {
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t)
        {
            super.applyTransformation(interpolatedTime, t);
            buttonScale = interpolatedTime;
            menuScale = 1 - interpolatedTime;
            expandOffset = (int) ((menuHeight - radius * 2) * (1 - interpolatedTime) / 2);
            currentTextSize = textSize * interpolatedTime;
            ViewGroup.LayoutParams p = getLayoutParams();
            p.height = radius * 2 + expandOffset * 2;
            setLayoutParams(p);
            invalidate();
            if (interpolatedTime == 1.0f)
            {
                menuOpen = false;
            }
        }
    }
}
