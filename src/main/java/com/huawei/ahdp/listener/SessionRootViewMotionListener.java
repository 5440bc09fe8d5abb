/*
 * Turns mouse-wheel scroll events on the session root view into remote wheel events. The pointer
 * position is stored briefly in the VmWindow's last-touch fields, offset by the scroll view's
 * scroll position, sent through the KeyboardMapper, and then set back to -1.
 */
package com.huawei.ahdp.listener;

import android.app.Activity;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.huawei.ahdp.model.KeyboardMapper;
import com.huawei.ahdp.session.VmWindow;

public class SessionRootViewMotionListener implements View.OnGenericMotionListener {
    private final VmWindow vmWindow;

    public SessionRootViewMotionListener(Activity activity) {
        this.vmWindow = (VmWindow) activity;
    }

    @Override
    public boolean onGenericMotion(View view, MotionEvent event) {
        // Bitmask test, so any source that includes the mouse bits qualifies; other events return
        // false and are left to normal view handling.
        if ((event.getSource() & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE) {
            if (event.getAction() == MotionEvent.ACTION_SCROLL) {
                vmWindow.setLastTouchX(event.getX());
                vmWindow.setLastTouchY(event.getY());
                // Adding the scroll offset turns view coordinates into content coordinates, e.g. x
                // 100 with scrollX 300 gives 400.
                float touchX = vmWindow.getLastTouchX() + vmWindow.getScrollView().getScrollX();
                float touchY = vmWindow.getLastTouchY() + vmWindow.getScrollView().getScrollY();
                // Only the sign of the vertical axis is used: any positive value sends 120, and
                // zero or negative sends -120, so each event is one fixed notch.
                int delta = (event.getAxisValue(MotionEvent.AXIS_VSCROLL) > 0.0f) ? 120 : -120;
                // Forward the mouse wheel as a wheel event at the pointer position
                vmWindow.getKeyboardMapper().sendMouseEvent(KeyboardMapper.MOUSE_WHEEL, 0, touchX, touchY, delta);
                // The stored position goes back to -1 once the wheel event has been sent.
                vmWindow.setLastTouchX(-1f);
                vmWindow.setLastTouchY(-1f);
                return true;
            }
        }
        return false;
    }
}
