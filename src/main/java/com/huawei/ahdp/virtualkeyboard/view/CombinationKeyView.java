/*
 * Directional pad widget: it shows one image, treats that image as a 3×3 grid whose centre square
 * is a dead zone, and for each touch finds which of the eight outer regions the finger is in. It
 * then swaps in the highlighted drawable for that direction and the current key type, and reports
 * the direction to a listener. onTouch drives everything: down and move events go through
 * checkDirections, which gets each region's bounds from getDirectionRect; up or cancel restores
 * the neutral drawable and calls onRelease. isEventEnable, written in onTouch and read in
 * checkDirections, decides whether a move is reported.
 */
package com.huawei.ahdp.virtualkeyboard.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.huawei.ahdp.plugins.R;
import com.huawei.ahdp.virtualkeyboard.utils.LogUtil;
import com.huawei.ahdp.control.DisplayUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * [虚拟组合键盘 View类]
 */
public class CombinationKeyView extends FrameLayout implements View.OnTouchListener {

    /**
     * 处理方向事件的各个常量
     **/
    public static final int ACTION_LEFT = 0;

    /**
     * These direction codes reuse the names MotionEvent uses for touch actions but not their
     * values (here ACTION_UP is 2 and ACTION_DOWN is 3); inside this class the bare names mean the
     * direction codes, which is why onTouch writes touch actions as MotionEvent.ACTION_*.
     */
    public static final int ACTION_RIGHT = 1;

    public static final int ACTION_UP = 2;

    public static final int ACTION_DOWN = 3;

    public static final int ACTION_LEFT_UP = 4;

    public static final int ACTION_LEFT_DOWN = 5;

    public static final int ACTION_RIGHT_UP = 6;

    public static final int ACTION_RIGHT_DOWN = 7;

    private static final String TAG = CombinationKeyView.class.getSimpleName();

    /**
     * [组合键类型 W、A、S、D]
     */
    public static final int KEY_TYPE_W_A_S_D = 1;

    /**
     * [组合键类型 ↑、←、↓、→]
     */
    public static final int KEY_TYPE_UP_DOWN_LEFT_RIGHT = 2;

    /**
     * 正常模式
     */
    public static final int CLICK_MODE_ENABLE = 8;

    /**
     * 不可以点击模式
     */
    public static final int CLICK_MODE_INVALID = 9;

    /**
     * Receiver of direction and release callbacks; it may be null, and every call site checks it
     * first.
     */
    private OnCombinationKeyTouchListener onCombinationKeyTouchListener;

    /**
     * The inflated image; it is also the view whose touches reach onTouch, so its width and height
     * define the regions.
     */
    private ImageView imageView;

    /**
     * [组合键类型]
     */
    private int keyType;

    /**
     * Only CLICK_MODE_INVALID is tested; in that mode onTouch swallows every touch without
     * changing the image or calling the listener.
     */
    private int clickMode = CLICK_MODE_ENABLE;

    /**
     * Set by onTouch before each checkDirections call and read there: false still lets the image
     * follow the finger but suppresses onDirectionChanged.
     */
    private boolean isEventEnable = true;

    /**
     * 上、下、左、右需要处理的区域
     **/
    public class SingleKeyView {
        private int top;

        private int bottom;

        private int left;

        private int right;

        /**
         * One region's bounds in the touched view's pixel coordinates; checkDirections compares
         * against them with strict inequalities, so a touch exactly on an edge belongs to neither
         * neighbour.
         */
        public SingleKeyView(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        public int getTop() {
            return top;
        }

        public int getBottom() {
            return bottom;
        }

        public int getLeft() {
            return left;
        }

        public int getRight() {
            return right;
        }
    }

    /**
     * 获取方向矩形
     */
    private SingleKeyView getDirectionRect(int action, View v) {
        // Side of the centre dead square, 30 dp converted to pixels, so the dead zone keeps its
        // physical size on any density.
        int singleWH = DisplayUtil.dip2px(v.getContext(), 30);
        int wholeW = v.getWidth();
        int wholeH = v.getHeight();
        // Top-left corner of the centred square. Example: a 200×200 px view where 30 dp is 90 px
        // gives x0 = y0 = (200 − 90) >> 1 = 55, so the square spans 55 to 145 on both axes; the
        // shift rounds down when the difference is odd.
        int x0 = (wholeW - singleWH) >> 1;
        int y0 = (wholeH - singleWH) >> 1;
        // The eight rectangles tile the view around that square: with the numbers above, UP is
        // (55,0)-(145,55), LEFT is (0,55)-(55,145), LEFT_UP is (0,0)-(55,55), and the right and
        // bottom bands run from 145 to the full width or height.
        switch (action) {
            case ACTION_UP:
                return new SingleKeyView(x0, 0, x0 + singleWH, y0);
            case ACTION_DOWN:
                return new SingleKeyView(x0, y0 + singleWH, x0 + singleWH, wholeH);
            case ACTION_LEFT:
                return new SingleKeyView(0, y0, x0, y0 + singleWH);
            case ACTION_RIGHT:
                return new SingleKeyView(x0 + singleWH, y0, wholeW, y0 + singleWH);
            case ACTION_LEFT_UP:
                return new SingleKeyView(0, 0, x0, y0);
            case ACTION_LEFT_DOWN:
                return new SingleKeyView(0, y0 + singleWH, x0, wholeH);
            case ACTION_RIGHT_UP:
                return new SingleKeyView(x0 + singleWH, 0, wholeW, y0);
            case ACTION_RIGHT_DOWN:
                return new SingleKeyView(x0 + singleWH, y0 + singleWH, wholeW, wholeH);
            default:
                break;
        }
        // Reached only for a code other than the eight direction constants.
        return null;
    }

    /**
     * [切换组合键图片]
     */
    private void checkDirections(View v, MotionEvent event) {
        // 上
        SingleKeyView rectUp = getDirectionRect(ACTION_UP, v);
        // 下
        SingleKeyView rectDown = getDirectionRect(ACTION_DOWN, v);
        // 左
        SingleKeyView rectLeft = getDirectionRect(ACTION_LEFT, v);
        // 右
        SingleKeyView rectRight = getDirectionRect(ACTION_RIGHT, v);
        // 左上
        SingleKeyView rectLeftUp = getDirectionRect(ACTION_LEFT_UP, v);
        // 左下
        SingleKeyView rectLeftDown = getDirectionRect(ACTION_LEFT_DOWN, v);
        // 右上
        SingleKeyView rectRightUp = getDirectionRect(ACTION_RIGHT_UP, v);
        // 右下
        SingleKeyView rectRightDown = getDirectionRect(ACTION_RIGHT_DOWN, v);

        // 判断是否在上
        if (rectUp != null) {
            // Each region's second test widens the first by dropping the bound on the view's outer
            // edge, so a finger dragged outside the view keeps selecting the region it left
            // through; here y < 0 still counts as UP. The inner bounds at x0, x0 + singleWH, y0
            // and y0 + singleWH are strict and the regions do not overlap, so at most one of the
            // eight branches fires per event. A touch in the centre square fires none and leaves
            // the previous image.
            boolean isTouchInRect = event.getX() > rectUp.getLeft()
                    && event.getX() < rectUp.getRight() && event.getY() > rectUp.getTop()
                    && event.getY() < rectUp.getBottom();
            isTouchInRect =
                    isTouchInRect || event.getX() > rectUp.getLeft() && event.getX() < rectUp.getRight()
                            && event.getY() < rectUp.getBottom();
            // The drawable changes whatever isEventEnable is; only the listener call below depends
            // on it.
            if (isTouchInRect) {
                LogUtil.d(TAG, "changeByUp");
                switch (keyType) {
                    case KEY_TYPE_W_A_S_D:
                        imageView.setImageResource(R.mipmap.hw_keyboard_roker_key_w);
                        break;
                    case KEY_TYPE_UP_DOWN_LEFT_RIGHT:
                        imageView.setImageResource(R.mipmap.hw_keyboard_roker_arrow_top);
                        break;
                    default:
                        break;
                }
                // Called on every qualifying event, not only when the region changes, so a finger
                // moving within UP produces repeated ACTION_UP callbacks once isEventEnable is
                // true.
                if (null != onCombinationKeyTouchListener && isEventEnable) {
                    onCombinationKeyTouchListener.onDirectionChanged(ACTION_UP, keyType);
                }
            }
        }

        // 判断是否在下
        if (rectDown != null) {
            // Unlike the other regions, the first test here already lacks the bottom bound and the
            // second is a subset of it; together DOWN means x strictly inside the centre column
            // and y below the square, including below the view.
            boolean isTouchInRect = event.getX() > rectDown.getLeft()
                    && event.getX() < rectDown.getRight() && event.getY() > rectDown.getTop();
            isTouchInRect =
                    isTouchInRect || event.getX() > rectDown.getLeft() && event.getX() < rectDown.getRight()
                            && event.getY() > rectDown.getTop() && event.getY() < rectDown.getBottom();
            if (isTouchInRect) {
                LogUtil.d(TAG, "changeByDown");
                switch (keyType) {
                    case KEY_TYPE_W_A_S_D:
                        imageView.setImageResource(R.mipmap.hw_keyboard_roker_key_s);
                        break;
                    case KEY_TYPE_UP_DOWN_LEFT_RIGHT:
                        imageView.setImageResource(R.mipmap.hw_keyboard_roker_arrow_bottom);
                        break;
                    default:
                        break;
                }
                if (null != onCombinationKeyTouchListener && isEventEnable) {
                    onCombinationKeyTouchListener.onDirectionChanged(ACTION_DOWN, keyType);
                }
            }
        }

        // 判断是否在左
        if (rectLeft != null) {
            boolean isTouchInRect =
                    event.getX() > rectLeft.getLeft() && event.getX() < rectLeft.getRight()
                            && event.getY() > rectLeft.getTop() && event.getY() < rectLeft.getBottom();
            // The widened test drops the left bound, so x < 0 still counts as LEFT.
            isTouchInRect =
                    isTouchInRect || event.getX() < rectLeft.getRight() && event.getY() > rectLeft.getTop()
                            && event.getY() < rectLeft.getBottom();
            if (isTouchInRect) {
                LogUtil.d(TAG, "changeByLeft" + " mIsEventEnable:" + isEventEnable);
                switch (keyType) {
                    case KEY_TYPE_W_A_S_D:
                        imageView.setImageResource(R.mipmap.hw_keyboard_roker_key_a);
                        break;
                    case KEY_TYPE_UP_DOWN_LEFT_RIGHT:
                        imageView.setImageResource(R.mipmap.hw_keyboard_roker_arrow_left);
                        break;
                    default:
                        break;
                }
                if (null != onCombinationKeyTouchListener && isEventEnable) {
                    onCombinationKeyTouchListener.onDirectionChanged(ACTION_LEFT, keyType);
                }
            }
        }

        // 判断是否在右
        if (rectRight != null) {
            boolean isTouchInRect =
                    event.getX() > rectRight.getLeft() && event.getX() < rectRight.getRight()
                            && event.getY() > rectRight.getTop() && event.getY() < rectRight.getBottom();
            // The widened test drops the right bound, so x beyond the view's width still counts as
            // RIGHT.
            isTouchInRect =
                    isTouchInRect || event.getX() > rectRight.getLeft() && event.getY() > rectRight.getTop()
                            && event.getY() < rectRight.getBottom();
            if (isTouchInRect) {
                LogUtil.d(TAG, "changeByRight" + " mIsEventEnable:" + isEventEnable);
                switch (keyType) {
                    case KEY_TYPE_W_A_S_D:
                        imageView.setImageResource(R.mipmap.hw_keyboard_roker_key_d);
                        break;
                    case KEY_TYPE_UP_DOWN_LEFT_RIGHT:
                        imageView.setImageResource(R.mipmap.hw_keyboard_roker_arrow_right);
                        break;
                    default:
                        break;
                }
                if (null != onCombinationKeyTouchListener && isEventEnable) {
                    onCombinationKeyTouchListener.onDirectionChanged(ACTION_RIGHT, keyType);
                }
            }
        }

        // 判断是否在左上
        if (rectLeftUp != null) {
            boolean isTouchInRect =
                    event.getX() > rectLeftUp.getLeft() && event.getX() < rectLeftUp.getRight()
                            && event.getY() > rectLeftUp.getTop() && event.getY() < rectLeftUp.getBottom();
            // Corner regions drop both outer bounds: LEFT_UP reduces to x < x0 and y < y0, and the
            // other three corners below follow the same pattern toward their own sides.
            isTouchInRect =
                    isTouchInRect || event.getX() < rectLeftUp.getRight() && event.getY() < rectLeftUp.getBottom();
            if (isTouchInRect) {
                LogUtil.d(TAG, "changeByLeftUp");
                switch (keyType) {
                    case KEY_TYPE_W_A_S_D:
                        imageView.setImageResource(R.mipmap.hw_keyboard_roker_key_aw);
                        break;
                    case KEY_TYPE_UP_DOWN_LEFT_RIGHT:
                        imageView.setImageResource(R.mipmap.hw_keyboard_roker_arrow_lefttop);
                        break;
                    default:
                        break;
                }
                if (null != onCombinationKeyTouchListener && isEventEnable) {
                    onCombinationKeyTouchListener.onDirectionChanged(ACTION_LEFT_UP, keyType);
                }
            }
        }

        // 判断是否在左下
        if (rectLeftDown != null) {
            boolean isTouchInRect = event.getX() > rectLeftDown.getLeft()
                    && event.getX() < rectLeftDown.getRight() && event.getY() > rectLeftDown.getTop()
                    && event.getY() < rectLeftDown.getBottom();
            isTouchInRect =
                    isTouchInRect || event.getX() < rectLeftDown.getRight() && event.getY() > rectLeftDown.getTop();
            if (isTouchInRect) {
                LogUtil.d(TAG, "changeByLeftDown");
                switch (keyType) {
                    case KEY_TYPE_W_A_S_D:
                        imageView.setImageResource(R.mipmap.hw_keyboard_roker_key_as);
                        break;
                    case KEY_TYPE_UP_DOWN_LEFT_RIGHT:
                        imageView.setImageResource(R.mipmap.hw_keyboard_roker_arrow_leftbottom);
                        break;
                    default:
                        break;
                }
                if (null != onCombinationKeyTouchListener && isEventEnable) {
                    onCombinationKeyTouchListener.onDirectionChanged(ACTION_LEFT_DOWN, keyType);
                }
            }
        }

        // 判断是否在右上
        if (rectRightUp != null) {
            boolean isTouchInRect =
                    event.getX() > rectRightUp.getLeft() && event.getX() < rectRightUp.getRight()
                            && event.getY() > rectRightUp.getTop() && event.getY() < rectRightUp.getBottom();
            isTouchInRect =
                    isTouchInRect || event.getX() > rectRightUp.getLeft() && event.getY() < rectRightUp.getBottom();
            if (isTouchInRect) {
                LogUtil.d(TAG, "changeByRightUp");
                switch (keyType) {
                    case KEY_TYPE_W_A_S_D:
                        imageView.setImageResource(R.mipmap.hw_keyboard_roker_key_dw);
                        break;
                    case KEY_TYPE_UP_DOWN_LEFT_RIGHT:
                        imageView.setImageResource(R.mipmap.hw_keyboard_roker_arrow_righttop);
                        break;
                    default:
                        break;
                }
                if (null != onCombinationKeyTouchListener && isEventEnable) {
                    onCombinationKeyTouchListener.onDirectionChanged(ACTION_RIGHT_UP, keyType);
                }
            }
        }

        // 判断是否在右下
        if (rectRightDown != null) {
            boolean isTouchInRect = event.getX() > rectRightDown.getLeft()
                    && event.getX() < rectRightDown.getRight() && event.getY() > rectRightDown.getTop()
                    && event.getY() < rectRightDown.getBottom();
            isTouchInRect =
                    isTouchInRect || event.getX() > rectRightDown.getLeft() && event.getY() > rectRightDown.getTop();
            if (isTouchInRect) {
                LogUtil.d(TAG, "changeByRightDown");
                switch (keyType) {
                    case KEY_TYPE_W_A_S_D:
                        imageView.setImageResource(R.mipmap.hw_keyboard_roker_key_ds);
                        break;
                    case KEY_TYPE_UP_DOWN_LEFT_RIGHT:
                        imageView.setImageResource(R.mipmap.hw_keyboard_roker_arrow_rightbottom);
                        break;
                    default:
                        break;
                }
                if (null != onCombinationKeyTouchListener && isEventEnable) {
                    onCombinationKeyTouchListener.onDirectionChanged(ACTION_RIGHT_DOWN, keyType);
                }
            }
        }
    }

    /**
     * The two-argument constructor is the one used when the view is inflated from XML; keyType
     * comes from the keyType attribute and defaults to KEY_TYPE_W_A_S_D when the attribute is
     * absent.
     */
    public CombinationKeyView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs, 0);
        // 获取自定义属性, 规则: 样式名称_属性名称
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CombinationKeyView);
        // 通过样式获取键值对
        this.keyType = ta.getInt(R.styleable.CombinationKeyView_keyType, KEY_TYPE_W_A_S_D);
        // 回收TypedArray
        ta.recycle();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with this as parent, so the layout's views become children of this FrameLayout.
        inflater.inflate(R.layout.hw_combination_key_layout, this);
        // The listener goes on the inner image, not on this layout, so onTouch's v is the image
        // and event coordinates are relative to its top-left corner.
        findViewById(R.id.combination_iv).setOnTouchListener(this);
        imageView = findViewById(R.id.combination_iv);
        // Any other keyType leaves whatever image the layout itself specifies.
        switch (keyType) {
            case KEY_TYPE_W_A_S_D:
                imageView.setImageResource(R.mipmap.hw_keyboard_roker_key);
                break;
            case KEY_TYPE_UP_DOWN_LEFT_RIGHT:
                imageView.setImageResource(R.mipmap.hw_keyboard_roker_arrow);
                break;
            default:
                break;
        }
    }

    /**
     * 设置组合键的类型
     */
    public void setKeyType(int keyType) {
        // No validation: an unknown value is stored and passed to the listener, the image is left
        // as it is, and later highlight switches do nothing for it.
        this.keyType = keyType;
        switch (keyType) {
            case KEY_TYPE_W_A_S_D:
                imageView.setImageResource(R.mipmap.hw_keyboard_roker_key);
                break;
            case KEY_TYPE_UP_DOWN_LEFT_RIGHT:
                imageView.setImageResource(R.mipmap.hw_keyboard_roker_arrow);
                break;
            default:
                break;
        }
    }

    /**
     * Delegates unchanged to FrameLayout.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * [处理组合键坐标动作]
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (clickMode == CLICK_MODE_INVALID) { // 组合键不可触发模式则强制吃掉组合键触摸事件
            return true;
        }
        // getAction() is not masked, so actions from a second finger carry pointer-index bits,
        // match no case and fall to default.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Reset on each new gesture so the first touch is reported at once.
                isEventEnable = true;
                LogUtil.d(TAG, "ACTION_DOWN" + " mIsEventEnable:" + isEventEnable);
                checkDirections(v, event);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Moves are reported only after the finger has been down for more than 300 ms.
                // Example: down at 1000 ms, a move at 1200 gives 200 and only updates the image; a
                // move at 1350 gives 350 and also calls onDirectionChanged.
                isEventEnable = (event.getEventTime() - event.getDownTime()) > 300;
                LogUtil.d(TAG, "ACTION_MOVE" + " mIsEventEnable:" + isEventEnable);
                checkDirections(v, event);
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            // Cancel is treated like a lift: the neutral drawable returns and onRelease is called
            // whatever isEventEnable is, even if no direction was reported during the gesture.
            case MotionEvent.ACTION_UP: {
                switch (keyType) {
                    case KEY_TYPE_W_A_S_D:
                        imageView.setImageResource(R.mipmap.hw_keyboard_roker_key);
                        break;
                    case KEY_TYPE_UP_DOWN_LEFT_RIGHT:
                        imageView.setImageResource(R.mipmap.hw_keyboard_roker_arrow);
                        break;
                    default:
                        break;
                }
                if (null != onCombinationKeyTouchListener) {
                    onCombinationKeyTouchListener.onRelease();
                }
                break;
            }
            default:
                break;
        }
        // Returning true, ACTION_DOWN included, keeps the rest of the gesture's events coming to
        // this listener and stops the image's own touch handling from seeing them.
        return true;
    }

    /**
     * [触摸效果]
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Delegates unchanged; touches on the image are handled in onTouch instead.
        return super.onTouchEvent(event);
    }

    /**
     * 组合键监听器
     */
    public interface OnCombinationKeyTouchListener {
        /**
         * Called on every lift or cancel of the gesture.
         */
        void onRelease();

        /**
         * @param action  ACTION_LEFT、ACTION_RIGHT、ACTION_UP、ACTION_DOWN、ACTION_LEFT_UP、ACTION_LEFT_DOWN、ACTION_RIGHT_UP、ACTION_RIGHT_DOWN
         * @param keyType 组合键类型 {@link CombinationKeyView#KEY_TYPE_W_A_S_D},{@link CombinationKeyView#KEY_TYPE_UP_DOWN_LEFT_RIGHT}
         */
        void onDirectionChanged(int action, int keyType);
    }

    /**
     * Replaces any previous listener; passing null turns off all callbacks.
     */
    public void setOnCombinationKeyTouchListener(
            OnCombinationKeyTouchListener onCombinationKeyTouchListener) {
        this.onCombinationKeyTouchListener = onCombinationKeyTouchListener;
    }

    /**
     * Source-retention IntDefs exist only for lint checks of int arguments and are not kept in
     * compiled classes.
     */
    @IntDef({ACTION_LEFT, ACTION_UP, ACTION_RIGHT, ACTION_DOWN, ACTION_LEFT_UP, ACTION_LEFT_DOWN,
            ACTION_RIGHT_UP, ACTION_RIGHT_DOWN})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CombinationMotionEvent {
    }

    @IntDef({KEY_TYPE_W_A_S_D, KEY_TYPE_UP_DOWN_LEFT_RIGHT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CombinationKeyType {
    }

    @IntDef({CLICK_MODE_ENABLE, CLICK_MODE_INVALID})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ClickMode {
    }
}
