/*
 * Wraps the platform KeyboardView to report key presses and releases along with the label found in
 * the loaded keyboard. setOnQwertKeyboardActionListener installs an adapter that forwards only
 * onPress and onRelease; every other keyboard callback is ignored. setPadOrPcMode reserves a strip
 * of top padding. onTouchEvent treats a gesture that starts in that strip as a drag, which
 * translates the whole view and reports the new translation to the move listener.
 */
package com.huawei.ahdp.virtualkeyboard.qwert;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.huawei.ahdp.control.DisplayUtil;

/**
 * Full (QWERTY) keyboard drawn from res/xml/hw_keyboard. Presses and releases are reported with
 * the key's code and label. In pad or PC mode the keyboard floats and can be dragged by a strip
 * above its first row.
 */
public class QwertKeyboardView extends KeyboardView {
    private static final int DRAG_STRIP_DP = 24;

    private OnQwertKeyboardActionListener actionListener;

    private QwertKeyBoardMoveListener moveListener;

    private boolean padOrPcMode;

    private boolean draggingKeyboard;

    private float lastRawX;

    private float lastRawY;

    public interface OnQwertKeyboardActionListener {
        void onPress(int primaryCode, String keyLabel);

        void onRelease(int primaryCode, String keyLabel);
    }

    public QwertKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QwertKeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnQwertKeyboardActionListener(OnQwertKeyboardActionListener listener) {
        actionListener = listener;
        // Calling this again replaces both the listener and the adapter. With a null listener the
        // adapter stays installed but reports nothing.
        setOnKeyboardActionListener(new OnKeyboardActionListener() {
            @Override
            public void onPress(int primaryCode) {
                if (actionListener != null) {
                    actionListener.onPress(primaryCode, labelOf(primaryCode));
                }
            }

            @Override
            public void onRelease(int primaryCode) {
                if (actionListener != null) {
                    actionListener.onRelease(primaryCode, labelOf(primaryCode));
                }
            }

            @Override
            public void onKey(int primaryCode, int[] keyCodes) {
            }

            @Override
            public void onText(CharSequence text) {
            }

            @Override
            public void swipeLeft() {
            }

            @Override
            public void swipeRight() {
            }

            @Override
            public void swipeDown() {
            }

            @Override
            public void swipeUp() {
            }
        });
    }

    private String labelOf(int primaryCode) {
        Keyboard keyboard = getKeyboard();
        if (keyboard != null) {
            for (Keyboard.Key key : keyboard.getKeys()) {
                // Matches on a key's first code only and returns the first such key in keyboard
                // order. No keyboard, no match or a null label gives an empty string.
                if (key.codes != null && key.codes.length > 0 && key.codes[0] == primaryCode) {
                    return key.label != null ? key.label.toString() : "";
                }
            }
        }
        return "";
    }

    public void setMoveListener(QwertKeyBoardMoveListener listener) {
        moveListener = listener;
    }

    public void setPadOrPcMode(boolean padOrPcMode) {
        this.padOrPcMode = padOrPcMode;
        // Only the top padding changes, and turning the mode off sets it to 0 rather than to its
        // earlier value.
        setPadding(getPaddingLeft(), padOrPcMode ? DisplayUtil.dip2px(getContext(), DRAG_STRIP_DP) : 0,
                getPaddingRight(), getPaddingBottom());
    }

    /**
     * Closes the key preview and any pending key repeat.
     */
    public void onHide() {
        closing();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (padOrPcMode) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Decided once per gesture on the down: a press below the strip is left to key
                    // handling for the whole gesture.
                    draggingKeyboard = event.getY() < getPaddingTop();
                    lastRawX = event.getRawX();
                    lastRawY = event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (draggingKeyboard) {
                        // Raw screen coordinates are used because the view itself moves; local
                        // coordinates would shift with each translation and make the drag jitter.
                        // For example, raw x going from 500 to 530 moves the keyboard 30 pixels
                        // right.
                        setTranslationX(getTranslationX() + event.getRawX() - lastRawX);
                        setTranslationY(getTranslationY() + event.getRawY() - lastRawY);
                        lastRawX = event.getRawX();
                        lastRawY = event.getRawY();
                        if (moveListener != null) {
                            moveListener.move(getTranslationX(), getTranslationY());
                        }
                    }
                    break;
                default:
                    break;
            }
            // Consuming the gesture while dragging keeps KeyboardView from pressing keys the
            // finger passes over. The flag stays set after the release until the next down, so the
            // up is consumed too.
            if (draggingKeyboard) {
                return true;
            }
        }
        // Outside pad or PC mode, and for gestures that start below the strip, KeyboardView
        // handles keys as usual.
        return super.onTouchEvent(event);
    }
}
