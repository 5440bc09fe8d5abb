package com.huawei.ahdp.listener;

import android.app.Activity;
import android.graphics.Rect;
import android.view.ViewTreeObserver;

import com.huawei.ahdp.model.SessionState;
import com.huawei.ahdp.session.VmWindow;

/**
 * Scrolls the session view when the soft input becomes visible.
 *
 */
public class ScrollViewLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    // vmwindow activity
    private final VmWindow vmWindow;

    /**
     * construction function
     *
     * @param activity session activity
     */
    public ScrollViewLayoutListener(Activity activity) {
        vmWindow = (VmWindow) activity;
    }

    @Override
    public void onGlobalLayout() {
        Rect rect = new Rect();
        // Visible frame of the window
        vmWindow.getScrollView().getWindowVisibleDisplayFrame(rect);
        int heightView = vmWindow.getScrollView().getRootView().getHeight();
        // The part of the root view hidden below the visible frame, which is the keyboard's height
        // when it is open.
        int heightDiff = heightView - rect.bottom;
        // heightDiff > heightView / 3 means that soft input is visible
        if (heightDiff > (heightView / 3)) {
            SessionState.getInstance().requestCareInfo(0);
            // Keep the touched position above the soft input
            if (vmWindow.getLastTouchY() > rect.bottom) {
                int x = (int) vmWindow.getLastTouchX();
                int y = rect.bottom;
                vmWindow.getScrollView().scrollTo(x, y);
            }
            // The touch point is cleared after it is used, so later layout passes do not scroll to
            // an old position.
            vmWindow.setLastTouchX(0);
            vmWindow.setLastTouchY(0);
        }
    }
}
