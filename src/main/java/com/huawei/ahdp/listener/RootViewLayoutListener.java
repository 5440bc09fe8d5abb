package com.huawei.ahdp.listener;

import android.app.Activity;
import android.graphics.Rect;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.huawei.ahdp.AhdpCoreApplication;
import com.huawei.ahdp.session.ScrollView2D;
import com.huawei.ahdp.session.SessionExtendKeyBar;
import com.huawei.ahdp.session.VmWindow;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.PcModeUtils;

/**
 * RootViewLayoutListener
 *
 */
public class RootViewLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    // lastWidth of window
    private int lastWidth = 0;

    // lastHeight of window
    private int lastHeight = 0;

    // lastLeft of window
    private int lastLeft = 0;

    // fold state of the screen at the last layout pass
    private boolean lastFolderExpand;

    // activity
    private final VmWindow vmWindow;

    // extend key bar
    private SessionExtendKeyBar extendKeyBar;

    // scroll view
    private ScrollView2D scrollView;

    /**
     * construct function
     *
     * @param activity activity
     */
    public RootViewLayoutListener(Activity activity) {
        vmWindow = (VmWindow) activity;
        lastFolderExpand = PcModeUtils.isFolderScreenExpandStatus(vmWindow);
    }

    @Override
    public void onGlobalLayout() {
        // The views are read again on every layout pass, because the window may have replaced
        // them.
        extendKeyBar = vmWindow.getExtendKeyBar();
        scrollView = vmWindow.getScrollView();
        FrameLayout scContainer = vmWindow.getContainerLayout();
        // Compared with the reading saved on the previous layout pass, so a fold state
        // change between passes also triggers a resolution update.
        boolean isFolderExpand = PcModeUtils.isFolderScreenExpandStatus(vmWindow);
        boolean hasPendingCursorSync = vmWindow.isCursorSyncPending();
        Rect rect = new Rect();

        // The visible frame of the window relative to the screen.
        vmWindow.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        if ((lastWidth != scContainer.getWidth() || lastHeight != scContainer.getHeight())
            && (!hasPendingCursorSync)) {
            // A container size change puts the cursor back at the center, unless a cursor sync is
            // still pending.
            vmWindow.getTouchPad().setCursorPosition(scContainer.getWidth() / 2, scContainer.getHeight() / 2);
        }

        // Before the session is ready, a taller container is taken to mean the soft keyboard has
        // closed.
        if (!vmWindow.isReady() && lastHeight < scContainer.getHeight()) {
            // For layout change due to keyboard closed.
            if (!extendKeyBar.isPinned()) {
                vmWindow.getExtendKeyHandler().hideExtendKeyBar();
            }
            if (scrollView != null) {
                scrollView.setSoftInputShown(false);
            }
            vmWindow.setKeyboardVisible(false);
        } else if (vmWindow.isReady() && (lastWidth != scContainer.getWidth()
            || lastHeight != scContainer.getHeight() || lastLeft != scContainer.getLeft()
            || isFolderExpand != lastFolderExpand)) {
            // For solution switching by other cases.
            AhdpCoreApplication application = (AhdpCoreApplication) this.vmWindow.getApplication();
            if ((PcModeUtils.isInPCMode(vmWindow) || application.isFa()
                    || isFolderExpand != lastFolderExpand)
                    && !vmWindow.getTimerHandler().isInTimer()) {
                Log.v("RootViewLayoutListener", "[solution] startTimer");
                vmWindow.getTimerHandler().startTimer(false);
                // close soft input when screen status changed
                vmWindow.hideKeyboard();
            }
            if (vmWindow.getFloatingButton() != null) {
                Log.i("RootViewLayoutListener", "float btn windows resize");
                vmWindow.getFloatingButton().resetPosition();
            }
        }
        // Saved on every pass, so each comparison is against the previous layout.
        lastLeft = scContainer.getLeft();
        lastWidth = scContainer.getWidth();
        lastHeight = scContainer.getHeight();
        lastFolderExpand = isFolderExpand;
    }
}
