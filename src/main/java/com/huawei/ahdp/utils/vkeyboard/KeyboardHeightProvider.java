/*
 * Estimates the soft keyboard height with a zero-width, full-height popup that resizes when the
 * input method opens. After each layout of the popup's content, the screen height minus the bottom
 * of the visible display frame is sent with the current orientation to the registered observer.
 * show needs the activity's content view attached to a window. close clears the observer before
 * dismissing.
 */
package com.huawei.ahdp.utils.vkeyboard;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.huawei.ahdp.core.R;

public class KeyboardHeightProvider extends PopupWindow {

    private Activity activity;
    private KeyboardHeightObserver heightObserver;
    private View anchorView;

    private View contentView;
    /**
     * Last non-zero height measured in landscape; zero readings do not overwrite it.
     */
    private int landscapeHeight;
    /**
     * Last non-zero height measured in portrait; zero readings do not overwrite it.
     */
    private int portraitHeight;

    public KeyboardHeightProvider(Activity activity) {
        super(activity);
        this.activity = activity;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView =  inflater.inflate(R.layout.popupwindow,null, false);
        setContentView(contentView);

        // Adjust-resize makes the popup window shrink when the keyboard opens, which moves its
        // visible frame bottom up.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

        anchorView = activity.findViewById(android.R.id.content);
        // Zero width keeps the popup from covering the activity's content while its full height
        // still tracks the keyboard.
        setWidth(0);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);

        // Fires on every layout pass of the popup, including the resizes caused by the keyboard
        // opening and closing.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (contentView != null) {
                    handleGlobalLayout();
                }
            }
        });
    }

    private void handleGlobalLayout() {
        Point screenSize = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screenSize);

        Rect rect = new Rect();
        contentView.getWindowVisibleDisplayFrame(rect);
        int orientation = activity.getResources().getConfiguration().orientation;
        // For example, screen height 1920 and frame bottom 1200 give 720; with the keyboard hidden
        // the bottom equals the screen height and the result is 0.
        int keyboardHeight = screenSize.y - rect.bottom;
        if (keyboardHeight == 0) {
            notifyKeyboardHeightChanged(0, orientation);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.portraitHeight = keyboardHeight;
            notifyKeyboardHeightChanged(keyboardHeight, orientation);
        } else {
            this.landscapeHeight = keyboardHeight;
            notifyKeyboardHeightChanged(keyboardHeight, orientation);
        }
    }

    private void notifyKeyboardHeightChanged(int height, int orientation) {
        if (heightObserver != null) {
            heightObserver.onKeyboardHeightChanged(height, orientation);
        }
    }

    public void close() {
        this.heightObserver = null;
        // The observer is cleared first, so layouts during dismissal report to nobody.
        this.dismiss();
    }

    public void setKeyboardHeightObserver(KeyboardHeightObserver observer) {
        this.heightObserver = observer;
    }

    public void show() {
        // The anchor has no window token until the activity's window is attached, so an early call
        // does nothing and must be repeated; isShowing prevents showing it twice.
        if (!isShowing() && anchorView.getWindowToken() != null) {
            // A fully transparent background keeps the popup invisible.
            setBackgroundDrawable(new ColorDrawable(0));
            showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, 0);
        }
    }
}
