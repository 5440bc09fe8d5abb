/*
 * Timer task that scrolls the session view while the pointer rests near an edge. It reads the last
 * touch position stored on the window; -1 on either axis means there is nothing to do. During a
 * touching gesture, each edge within 4dp of the content layout's bounds scrolls the view 30 px
 * that way, and the stored position is kept so the next run scrolls again. Once nothing scrolls,
 * or when no gesture is active, the position is reset to -1 to end the auto-scroll.
 */
package com.huawei.ahdp.listener;

import android.app.Activity;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.huawei.ahdp.control.DisplayUtil;
import com.huawei.ahdp.session.SrFrameLayout;
import com.huawei.ahdp.session.VmWindow;

import java.util.TimerTask;

/**
 * MouseMoveTimerTask
 *
 */
public class MouseMoveTimerTask extends TimerTask {
    // session activity
    private final VmWindow vmWindow;

    /**
     * construction function
     *
     * @param activity session activity
     */
    public MouseMoveTimerTask(Activity activity) {
        vmWindow = (VmWindow) activity;
    }

    @Override
    public void run() {
        float currentMouseX = vmWindow.getLastTouchX();
        float currentMouseY = vmWindow.getLastTouchY();
        SurfaceView surfaceView = vmWindow.getSurfaceView();
        FrameLayout scrollView = vmWindow.getScrollView();
        SrFrameLayout srLayout = vmWindow.getContentLayout();
        // -1 is the "no pending position" marker that this task itself writes at the end.
        if (currentMouseX == -1 || currentMouseY == -1) {
            return;
        }
        if (vmWindow.isTouchingGesture() && surfaceView != null) {
            int autoScrollDistance = 30;
            // The edge zone is 4dp; at density 3.0 that is 12 px.
            float autoScrollArea = DisplayUtil.dip2px(vmWindow, 4);
            boolean needSrcoll = false;

            // Judge the left border case.
            if (currentMouseX < autoScrollArea && scrollView.getScrollX() > 0) {
                int impossibleWarnRightBorder = -autoScrollDistance;
                scrollView.scrollBy(impossibleWarnRightBorder, 0);
                needSrcoll = true;
            }
            // Judge the right border case.
            if (srLayout.getWidth() - currentMouseX < autoScrollArea) {
                // Scrolling right stops once scrollX plus the view width exactly equals the
                // surface width.
                if (scrollView.getScrollX() + scrollView.getWidth() != surfaceView.getWidth()) {
                    scrollView.scrollBy(autoScrollDistance, 0);
                    needSrcoll = true;
                }
            }
            // Judge the top border case.
            if (currentMouseY < autoScrollArea && scrollView.getScrollY() > 0) {
                int impossibleWarnBottomBorder = -autoScrollDistance;
                scrollView.scrollBy(0, impossibleWarnBottomBorder);
                needSrcoll = true;
            }
            // Judge the bottom border case.
            if (srLayout.getHeight() - currentMouseY < autoScrollArea) {
                // The same exact-equality test limits downward scrolling against the surface
                // height.
                if (scrollView.getScrollY() + scrollView.getHeight() != surfaceView.getHeight()) {
                    scrollView.scrollBy(0, autoScrollDistance);
                    needSrcoll = true;
                }
            }

            // Keep the mouse position while the view is still scrolling.
            if (needSrcoll) {
                // Returning here keeps the stored position, so each later run scrolls another 30
                // px for as long as the pointer stays at the edge.
                return;
            }
        }
        // Only reached when nothing scrolled or no gesture is active; clearing to -1 makes later
        // runs return at once.
        vmWindow.setLastTouchX(-1);
        vmWindow.setLastTouchY(-1);
    }
}
