package com.huawei.ahdp.virtualkeyboard.view;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Window helpers for the keyboard dialogs: a dialog is shown without focus so the system bars
 * stay hidden over the full-screen session, then gets its focus back.
 */
public class GameAlertDialog {
    private GameAlertDialog() {
    }

    /**
     * A null window is ignored here, as in the other helpers.
     */
    public static void focusNotAle(Window window) {
        if (window != null) {
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    public static void clearFocusNotAle(Window window) {
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    public static void hideNavigationBar(Window window) {
        if (window != null) {
            // The LAYOUT_ flags lay the content out as if the bars were absent, so it does not
            // jump when they appear. With IMMERSIVE_STICKY, bars swiped into view hide again by
            // themselves.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
}
