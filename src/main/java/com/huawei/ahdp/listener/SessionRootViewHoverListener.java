/*
 * Treats each hover from a positive device id as mouse input. An id not yet in the window's sparse
 * flags is recorded as a mouse, and the touch pad switches to mouse-attached mode. Every hover
 * then shows the menu overlay, updates the touch pad flags, marks a touching gesture and passes
 * the event to the window's mouse handling. The listener returns false, leaving the event
 * unconsumed.
 */
package com.huawei.ahdp.listener;

import android.app.Activity;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.huawei.ahdp.session.SrFrameLayout;
import com.huawei.ahdp.session.TouchPadView;
import com.huawei.ahdp.session.VmWindow;

/**
 * RootViewHoverProcess class.
 *
 */
public class SessionRootViewHoverListener implements View.OnHoverListener {
    private final VmWindow vmWindow;

    /**
     *  The constructor function
     * @param activity the instance of the activity
     */
    public SessionRootViewHoverListener(Activity activity) {
        this.vmWindow = (VmWindow) activity;
    }

    @Override
    public boolean onHover(View view, MotionEvent event) {
        // Device ids of 0 or below skip registration, but the rest of the handling still runs.
        if (event.getDeviceId() > 0) {
            int deviceId = event.getDeviceId();

            // Check "inputDeviceList" list for mouse.
            SparseArray<Boolean> mouseList = vmWindow.getSparseFlags();
            // Only the first hover from a device registers it; later hovers find the entry and
            // skip this block.
            if (mouseList.get(deviceId) == null) {
                // A new device, record it as a mouse.
                mouseList.put(deviceId, true);
                vmWindow.setSparseFlags(mouseList);
                vmWindow.getTouchPad().setInputMode(TouchPadView.EVENT_MOUSE_ATTACHED);
            }
        }
        vmWindow.getContentLayout().setOverlayVisibility(SrFrameLayout.EVENT_MENU);
        vmWindow.getTouchPad().updateFlag(TouchPadView.EVENT_MENU);
        vmWindow.getTouchPad().updateFlag(TouchPadView.EVENT_WAIT_FOR_READY);
        vmWindow.setTouchingGesture(true);
        vmWindow.handleMouseEvent(event);
        // Returning false leaves the hover event unconsumed.
        return false;
    }
}
