/*
 * Reacts to session timer expiries. The layout timer posts work to the VmWindow's UI handler that
 * clears the circle-device flag, resets zoom to the minimum scale, pushes that zoom to the
 * surface, touchpad and key mapper, then updates the resolution from the real resolution
 * rectangle. The login timer shows the try-use timeout prompt.
 */
package com.huawei.ahdp.listener;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;

import com.huawei.ahdp.core.R;
import com.huawei.ahdp.session.VmWindow;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.TimerHandler;

public class SessionTimerListener implements TimerHandler.OnTimerListener {
    private static final String TAG = "SessionTimerListener";

    public static final int TIMER_ID_LAYOUT = 1;
    /**
     * TIMER_ID_CONNECT has no branch in onTimeOut, so its expiry does nothing here.
     */
    public static final int TIMER_ID_CONNECT = 2;
    public static final int TIMER_ID_LOGIN_TIMEOUT = 4;

    private final VmWindow vmWindow;
    private final Handler handler;

    public SessionTimerListener(Activity activity) {
        this.vmWindow = (VmWindow) activity;
        this.handler = vmWindow.getUiHandler();
    }

    @Override
    public void onTimeOut(int timerId) {
        if (timerId == TIMER_ID_LAYOUT) {
            // The layout work runs through the handler, so it executes on that handler's thread;
            // the login branch calls showPromptDialog directly in the timer callback.
            handler.post(() -> {
                Log.v(TAG, "[solution] TIMER_ID_LAYOUT onTimeOut");
                vmWindow.setCircleDevice(false);
                applyZoomScale();
                Rect rect = vmWindow.getRealResolution();
                vmWindow.updateResolution(rect.right, rect.bottom);
            });
        } else if (timerId == TIMER_ID_LOGIN_TIMEOUT) {
            Log.i(TAG, "Recv TIMER_ID_LOGIN msg.");
            vmWindow.showPromptDialog(vmWindow.getResources().getString(R.string.tryuse_timeout), true);
        }
    }

    private void applyZoomScale() {
        vmWindow.setScale(vmWindow.getScaleMin());

        vmWindow.getTouchIndicator().refresh();

        float zoomFactor = vmWindow.getScale();

        // The surface view may be null, so its zoom is set only when present; the touchpad and
        // mapper are updated either way.
        if (vmWindow.getSurfaceView() != null) {
            vmWindow.getSurfaceView().setZoom(zoomFactor);
        }
        vmWindow.getTouchPad().setZoom(zoomFactor);
        // The mapper receives the reciprocal of the zoom, e.g. zoom 2.0 gives a ratio of 0.5.
        vmWindow.getKeyboardMapper().setScaleRatio(1 / zoomFactor);
    }
}
