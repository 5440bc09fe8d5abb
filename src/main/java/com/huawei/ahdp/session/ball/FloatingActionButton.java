/*
 * A draggable floating button that adds itself to the activity's content view as soon as it is
 * constructed. Builder scales size, margin and the mouse hit inset by designWidth/1200 and records
 * a position, which the constructor turns into a gravity. Touch drags move the view directly, with
 * the listener choosing which axes may change, while primary mouse presses only report drag start
 * and end. The animate methods slide the view to a target over a third of the pixel distance in
 * milliseconds.
 */
package com.huawei.ahdp.session.ball;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.huawei.ahdp.core.R;
import com.huawei.ahdp.utils.PcModeUtils;

public class FloatingActionButton extends FrameLayout
{
    public static final int POSITION_RIGHT_CENTER = 3;
    
    public static final int POSITION_LEFT_CENTER = 7;
    
    public static final int POSITION_TOP_CENTER = 1;
    
    public static final int POSITION_BOTTOM_CENTER = 5;
    
    public static final int POSITION_TOP_RIGHT = 2;
    
    public static final int POSITION_TOP_LEFT = 8;
    
    public static final int POSITION_BOTTOM_RIGHT = 4;
    
    public static final int POSITION_BOTTOM_LEFT = 6;
    
    public static final int THEME_LIGHT = 0;
    
    public static final int THEME_DARK = 1;
    
    /**
     * Because this field is static, every instance shares it, and the width from the most recently
     * constructed button is the one in use.
     */
    private static int designWidth;
    
    private FloatingButtonListener listener = null;
    
    /**
     * Pixels taken off the right and bottom of the content's hit area for mouse events.
     */
    private int hitInset = 0;
    
    /**
     * Set on press and cleared on release; touch moves are applied only while it is true.
     */
    boolean dragging = false;
    
    /**
     * The point inside the view where the drag began, so the grabbed spot stays under the finger.
     */
    float touchOffsetX = 0.0f;
    
    float touchOffsetY = 0.0f;
    
    private View contentView;
    
    public FloatingActionButton(Activity activity, FloatingActionButton.LayoutParams params, int position, View content,
            FrameLayout.LayoutParams contentParams, int designWidth, int hitInset)
    {
        super(activity);
        FloatingActionButton.designWidth = designWidth;
        this.hitInset = hitInset;
        int gravity;
        // Unlisted positions, including POSITION_BOTTOM_RIGHT, fall to the default gravity, the
        // same value Builder gives its params.
        switch (position)
        {
            case POSITION_TOP_CENTER:
                gravity = 49;
                break;
            case POSITION_TOP_RIGHT:
                gravity = 53;
                break;
            case POSITION_RIGHT_CENTER:
                gravity = 21;
                break;
            case POSITION_BOTTOM_CENTER:
                gravity = 81;
                break;
            case POSITION_BOTTOM_LEFT:
                gravity = 83;
                break;
            case POSITION_LEFT_CENTER:
                gravity = 19;
                break;
            case POSITION_TOP_LEFT:
                gravity = 51;
                break;
            default:
                gravity = 85;
                break;
        }
        params.gravity = gravity;
        setLayoutParams(params);
        if (content != null)
        {
            this.contentView = content;
            // Default content params scale the margin dimension by designWidth/1200. The gravity
            // is then forced to the same value even for params passed in by the caller.
            if (contentParams == null)
            {
                contentParams = new FrameLayout.LayoutParams(-2, -2, 17);
                int margin = getResources().getDimensionPixelSize(R.dimen.action_button_content_margin)
                        * FloatingActionButton.designWidth / 1200;
                contentParams.setMargins(margin, margin, margin, margin);
            }
            contentParams.gravity = 17;
            content.setClickable(false);
            addView(content, contentParams);
        }
        setClickable(true);
        setContentDescription("vm_float_button");
        ((ViewGroup) getContentView()).addView(this, params);
    }
    
    // Mouse events only count when they fall inside the content view, shrunk by hitInset.
    private boolean isEventInside(MotionEvent event)
    {
        boolean inside = true;
        if (contentView != null && event != null && event.getSource() == InputDevice.SOURCE_MOUSE)
        {
            int rawX = (int) event.getRawX();
            int rawY = (int) event.getRawY();
            int[] location = new int[2];
            contentView.getLocationOnScreen(location);
            int left = location[0];
            int top = location[1];
            int width = contentView.getWidth();
            int height = contentView.getHeight();
            // Example: content at left 100 with width 80 and hitInset 10 accepts rawX from 100 to
            // 170. Non-mouse events skip this check and always count as inside.
            if (rawX < left || rawX > left + (width - hitInset) || rawY < top || rawY > top + (height - hitInset))
            {
                inside = false;
            }
        }
        return inside;
    }
    
    /**
     * Relies on the view's context being the Activity passed to the constructor.
     */
    public View getContentView()
    {
        return ((Activity) getContext()).getWindow().getDecorView().findViewById(android.R.id.content);
    }
    
    public void animateToY(int distance)
    {
        // Integer division: a distance of 300 gives 100 ms. The target is the current Y plus
        // distance, so distance is relative.
        int duration = Math.abs(distance / 3);
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "Y", new float[] { getY() + distance });
        animator.setDuration(duration);
        animator.start();
    }
    
    public void setPosition(float x, float y)
    {
        // On non-tablet devices in PC mode, x is shifted left by the listener's offset. The tablet
        // check runs first, so the listener must be set unless the device is a tablet.
        setX(!PcModeUtils.isTabletDevice(getContext()) && listener.isPcModeEnabled() ? x - listener.getOffset() : x);
        setY(y);
    }
    
    /**
     * y is ignored; only x gets the same offset as in setPosition.
     */
    public void snapToEdge(int x, int y)
    {
        animateToEdge(!PcModeUtils.isTabletDevice(getContext()) && listener.isPcModeEnabled() ? x - listener.getOffset() : x);
    }
    
    public void animateToEdge(int x)
    {
        // A positive x is taken as a right edge, so the button's right side lands on it: x 1080
        // with width 120 gives 960. Zero or negative x is used directly as the left position.
        float target = x > 0 ? x - getWidth() : x;
        int duration = Math.abs((int) (target - getX()) / 3);
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "X", new float[] { target });
        animator.setDuration(duration);
        animator.start();
    }
    
    public void animateToX(int x)
    {
        float target = x;
        // Unlike animateToEdge, the target is used as given.
        int duration = Math.abs((int) (target - getX()) / 3);
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "X", new float[] { target });
        animator.setDuration(duration);
        animator.start();
    }
    
    public void setListener(FloatingButtonListener listener)
    {
        this.listener = listener;
    }
    
    @Override
    public boolean onGenericMotionEvent(MotionEvent event)
    {
        // Events inside the hit area are consumed even when neither rule below matches. Only
        // primary press and release are reported; movement is left to onTouchEvent.
        boolean inside = isEventInside(event);
        int buttonState = event.getButtonState();
        int action = event.getAction();
        if (!inside)
        {
            return false;
        }
        if (buttonState == MotionEvent.BUTTON_PRIMARY && action == MotionEvent.ACTION_DOWN)
        {
            dragging = true;
            if (listener != null)
            {
                listener.onDragStart((int) getX(), (int) getY());
            }
        }
        if (buttonState == MotionEvent.BUTTON_PRIMARY && action == MotionEvent.ACTION_UP)
        {
            dragging = false;
            if (listener != null)
            {
                listener.onDragEnd((int) getX(), (int) getY());
            }
        }
        return true;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!isEventInside(event))
        {
            return false;
        }
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN)
        {
            dragging = true;
            // event.getX is relative to this view, so it records where inside the button the touch
            // began.
            touchOffsetX = event.getX();
            touchOffsetY = event.getY();
            if (listener != null)
            {
                listener.onDragStart((int) getX(), (int) getY());
            }
        }
        else if (action == MotionEvent.ACTION_UP)
        {
            dragging = false;
            if (listener != null)
            {
                listener.onDragEnd((int) getX(), (int) getY());
            }
        }
        else if (action == MotionEvent.ACTION_MOVE)
        {
            // Without a listener nothing moves, since the axis choice below comes from it.
            // isMoveBlocked can also suspend dragging.
            if ((listener == null || !listener.isMoveBlocked()) && dragging && contentView != null)
            {
                // Example: grabbed at 30 inside a view at x 200; with the finger at 50 in view
                // coordinates, newX is 50 + 200 - 30 = 220.
                float newX = event.getX() + getX() - touchOffsetX;
                float newY = event.getY() + getY() - touchOffsetY;
                if (listener != null)
                {
                    // 0 moves on both axes, 1 only horizontally, 2 only vertically.
                    int moveMode = listener.constrainMove((int) newX, (int) newY, getWidth(), getHeight());
                    // Any result other than 0, 1 or 2 leaves the view where it is.
                    if (moveMode == 0)
                    {
                        setX(newX);
                        setY(newY);
                    }
                    else if (1 == moveMode)
                    {
                        setX(newX);
                    }
                    else if (2 == moveMode)
                    {
                        setY(newY);
                    }
                }
            }
        }
        // The event still goes to super so normal click handling runs.
        return super.onTouchEvent(event);
    }
    
    public static class Builder
    {
        private FloatingActionButton.LayoutParams params;
        
        private FloatingActionButton.LayoutParams contentParams;
        
        private Activity activity;
        
        private int position;
        
        private View content;
        
        private int designWidth;
        
        private int defaultInset;
        
        private int hitInset;
        
        public Builder(Activity activity, int designWidth, int rightInset)
        {
            this.activity = activity;
            this.designWidth = designWidth;
            // Example: with a design width of 2400, a 56-pixel dimension scales to 112. rightInset
            // is added only to the right margin, and the gravity given here is replaced in the
            // constructor from the position.
            int size = activity.getResources().getDimensionPixelSize(R.dimen.action_button_size) * designWidth / 1200;
            int margin = activity.getResources().getDimensionPixelSize(R.dimen.action_button_margin) * this.designWidth / 1200;
            this.hitInset = activity.getResources().getDimensionPixelSize(R.dimen.action_button_generic_range) * this.designWidth / 1200;
            FloatingActionButton.LayoutParams layoutParams = new FloatingActionButton.LayoutParams(size, size, 85);
            layoutParams.setMargins(margin, margin, rightInset + margin, margin);
            this.params = layoutParams;
            this.defaultInset = 0;
            this.position = POSITION_BOTTOM_RIGHT;
        }
        
        public FloatingActionButton build()
        {
            return new FloatingActionButton(this.activity, this.params, this.position, this.content, this.contentParams, this.designWidth, this.hitInset);
        }
        
        /**
         * Clears contentParams so the constructor builds default ones for the new content.
         */
        public Builder setContent(View content)
        {
            this.content = content;
            this.contentParams = null;
            return this;
        }
        
        public Builder setPosition(int position)
        {
            this.position = position;
            return this;
        }
    }
    
    public static class LayoutParams
        extends FrameLayout.LayoutParams
    {
        public LayoutParams(int width, int height, int gravity)
        {
            super(width, height, gravity);
        }
    }
    
    /**
     * Callbacks the button relies on for drag limits and the PC-mode offset.
     */
    public static abstract interface FloatingButtonListener
    {
        public abstract int constrainMove(int x, int y, int width, int height);
        
        /**
         * setPosition and snapToEdge subtract this from x in PC mode on non-tablet devices.
         */
        public abstract int getOffset();
        
        /**
         * While this returns true, touch moves are ignored, but drag start and end are still
         * reported.
         */
        public abstract boolean isMoveBlocked();
        
        public abstract boolean isPcModeEnabled();
        
        /**
         * Receives the view's current X and Y at the end of a drag; onDragStart gets them at the
         * start.
         */
        public abstract void onDragEnd(int x, int y);
        
        public abstract void onDragStart(int x, int y);
    }
}
