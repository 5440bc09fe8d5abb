/*
 * Watches touches on the session surface to choose the input mode and to flag cursor syncs. A
 * stylus turns off the touchpad's touch mode, sets the cursor scale to 1.3 and leaves touchpad
 * mode, while other tools turn touch mode back on and reload settings. Touch-screen events outside
 * touchpad and server-gesture modes set the cursor-sync flag, and the listener always returns
 * false.
 */
package com.huawei.ahdp.listener;

import android.app.Activity;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.huawei.ahdp.session.VmWindow;

public class SurfaceViewTouchListener implements View.OnTouchListener {
    /**
     * Pointer id taken on ACTION_DOWN; later events set the sync flag only while that pointer is
     * still in the event.
     */
    private int activePointerId;
    private final VmWindow vmWindow;

    public SurfaceViewTouchListener(Activity activity) {
        this.vmWindow = (VmWindow) activity;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Only the first pointer's tool type decides the mode.
        if (event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
            vmWindow.getTouchPad().setTouchMode(false);
            vmWindow.setCursorScale(1.3f);
            // A stylus leaves touchpad mode
            if (vmWindow.isTouchPadMode()) {
                vmWindow.toggleTouchPadMode();
            }
        } else {
            vmWindow.getTouchPad().setTouchMode(true);
            vmWindow.loadSettings();
        }

        if ((event.getSource() & InputDevice.SOURCE_TOUCHSCREEN) == InputDevice.SOURCE_TOUCHSCREEN) {
            // Touch screen events request a cursor sync
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    activePointerId = event.getPointerId(0);
                    if (!vmWindow.isTouchPadMode() && !vmWindow.isServerGesture()) {
                        vmWindow.setCursorSyncPending(true);
                    }
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_MOVE:
                    // findPointerIndex returns -1 when the tracked pointer is not in this event.
                    int pointerIndex = event.findPointerIndex(activePointerId);
                    if (pointerIndex != -1 && !vmWindow.isTouchPadMode() && !vmWindow.isServerGesture()) {
                        vmWindow.setCursorSyncPending(true);
                    }
                    break;
            }
        }

        return false;
    }
}
