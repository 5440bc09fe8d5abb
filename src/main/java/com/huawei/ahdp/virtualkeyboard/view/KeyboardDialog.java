/*
 * Base dialog for the keyboard screens: it stores the context and the confirm listener for
 * subclasses, gives the window a fixed 400×210 dp size centred on screen with the dialog_style
 * animation, and wraps show() in GameAlertDialog window calls. Subclasses set their content and
 * wire their buttons in onCreate.
 */
package com.huawei.ahdp.virtualkeyboard.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.huawei.ahdp.plugins.R;
import com.huawei.ahdp.control.DisplayUtil;

public class KeyboardDialog extends Dialog {
    protected Context context;
    protected OnAlertDialogListener listener;

    public KeyboardDialog(@NonNull Context context, OnAlertDialogListener listener) {
        super(context, R.style.GameAlertDialog);
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = this.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Sizes are converted from dp, so the dialog keeps the same physical size across screen
        // densities.
        layoutParams.width = DisplayUtil.dip2px(context, 400);
        layoutParams.height = DisplayUtil.dip2px(context, 210);
        window.setAttributes(layoutParams);
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.dialog_style);
    }

    @Override
    public void show() {
        // focusNotAle runs before the window is shown, and the other two calls run after, all on
        // the same window.
        GameAlertDialog.focusNotAle(getWindow());
        super.show();
        GameAlertDialog.hideNavigationBar(getWindow());
        GameAlertDialog.clearFocusNotAle(getWindow());
    }

    public interface OnAlertDialogListener {
        void onConfirm(KeyboardDialog dialog);
    }
}
