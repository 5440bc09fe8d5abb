/*
 * Routes touches on the session root view: mouse-sourced events hide the gesture help, set the
 * touching flag, request a cursor sync and go to VmWindow.handleMouseEvent, while other touches
 * only update overlay and touchpad visibility. Both paths return false.
 */
package com.huawei.ahdp.listener;

import android.app.Activity;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.huawei.ahdp.session.SrFrameLayout;
import com.huawei.ahdp.session.TouchPadView;
import com.huawei.ahdp.session.VmWindow;

public class SessionRootViewTouchListener implements View.OnTouchListener {
    private final VmWindow vmWindow;

    public SessionRootViewTouchListener(Activity activity) {
        this.vmWindow = (VmWindow) activity;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Cleared on every event, so the flag stays true only while the current event comes from a
        // mouse.
        vmWindow.setTouchingGesture(false);
        if ((event.getSource() & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE) {
            vmWindow.updateGestureHelp(false);
            vmWindow.setTouchingGesture(true);
            vmWindow.setCursorSyncPending(true);
            vmWindow.handleMouseEvent(event);
            return false;
        }

        // Non-mouse touches are not forwarded to the session from here.
        vmWindow.getContentLayout().setOverlayVisibility(SrFrameLayout.EVENT_MENU);
        vmWindow.getTouchPad().updateVisibility(TouchPadView.EVENT_MENU);
        vmWindow.getTouchPad().updateVisibility(TouchPadView.EVENT_WAIT_FOR_READY);
        return false;
    }
}
