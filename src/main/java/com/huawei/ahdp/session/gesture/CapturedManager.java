/*
 * Requests and releases system pointer capture for one view and keeps a captured flag that callers
 * set themselves. capture() and release() keep toggles at least DELAY_TIME ms apart on the uptime
 * clock. lastToggleTime holds the time of the latest scheduled toggle, and a toggle that arrives
 * too soon is queued just after it. Capture is always posted with a delay, while release runs at
 * once when the spacing allows. Pointer capture calls are made only on Android O and later.
 */
package com.huawei.ahdp.session.gesture;

import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;

import com.huawei.ahdp.utils.Log;

public class CapturedManager {
    private final static String TAG = "CapturedManager";

    private final static int DELAY_TIME = 300;

    private View view;

    private Handler handler;

    /**
     * mouse pointer captured state
     */
    private boolean captured = false;

    /**
     * Uptime millis at which the most recent capture or release was scheduled to take effect; it
     * may lie in the future.
     */
    private long lastToggleTime = 0;

    public CapturedManager(View view) {
        this.view = view;
        handler = new Handler();
    }

    public boolean isCaptured() {
        return captured;
    }

    /**
     * capture() and release() read this flag but never write it, so the caller must set it once
     * capture has really changed.
     */
    public void setCaptured(boolean captured) {
        this.captured = captured;
    }

    /**
     * capture pointer
     */
    private void capturePointer(View view) {
        if (view == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Focus is checked on the field view rather than on the argument; a request made
            // without window focus is dropped and is not retried.
            if (!this.view.hasWindowFocus()) {
                Log.v(TAG, "[MouseCapture] capturePointer failed: view or window not focused");
                return;
            }
            Log.v(TAG, "[MouseCapture] request pointer capture from system");
            if (!view.hasPointerCapture()) {
                view.requestPointerCapture();
            }
        }
    }

    /**
     * release pointer
     */
    private void releasePointer(View view) {
        if (view == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && view.hasPointerCapture()) {
            Log.v(TAG, "[MouseCapture] release pointer capture from system");
            view.releasePointerCapture();
        }
    }

    /**
     * capture key and pointer
     */
    public void capture() {
        if (captured) {
            Log.v(TAG, "Not need change to capture! capturedPointer: " + captured);
            return;
        }

        Log.i(TAG, "Change cursor focus: capture");
        view.requestFocus();

        long current = SystemClock.uptimeMillis();
        // Example: last toggle at 1000 and a call at 1100 gives 100, which is not above 300, so
        // the capture is queued for 1300 and lastToggleTime becomes 1300.
        if (current - lastToggleTime > DELAY_TIME) {
            handler.postDelayed(() -> capturePointer(view), DELAY_TIME);
            lastToggleTime = current + DELAY_TIME;
        } else {
            handler.postAtTime(() -> capturePointer(view), lastToggleTime + DELAY_TIME);
            lastToggleTime += DELAY_TIME;
        }
    }

    /**
     * release pointer
     */
    public void release() {
        if (!captured) {
            return;
        }
        Log.i(TAG, "Change cursor focus: system");

        long current = SystemClock.uptimeMillis();
        // With enough spacing the release runs immediately; otherwise it is queued DELAY_TIME
        // after the last toggle, like capture.
        if (current - lastToggleTime > DELAY_TIME) {
            releasePointer(view);
            lastToggleTime = current;
        } else {
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    releasePointer(view);
                }
            }, lastToggleTime + DELAY_TIME);
            lastToggleTime += DELAY_TIME;
        }

    }
}
