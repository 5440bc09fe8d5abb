package com.huawei.ahdp.listener;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.OrientationEventListener;

import com.huawei.ahdp.session.VmWindow;
import com.huawei.ahdp.utils.PcModeUtils;

/**
 * Rotates the session screen between the two landscape orientations
 * following the orientation sensor.
 *
 */
public class ScreenOrientationListener extends OrientationEventListener {
    // session activity
    private final VmWindow vmWindow;

    // whether the screen is landscape
    private boolean isLandscape = false;

    /**
     * construction function.
     *
     * @param activity session activity
     */
    public ScreenOrientationListener(Activity activity) {
        super(activity);
        vmWindow = (VmWindow) activity;
    }

    /**
     * Set landscape screen.
     *
     * @param landscape whether the screen is landscape
     */
    public void setLandscape(boolean landscape) {
        this.isLandscape = landscape;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return;
        }

        // Ranges near 0 and 180 are dead zones, and angles in the gaps between ranges are ignored,
        // which keeps the screen from flipping at the boundaries.
        if (orientation > 350 || orientation < 10) {
            // Orientation in [0-9] and [351-359], Do nothing.
        } else if (orientation > 60 && orientation < 120) {
            // Orientation in [61-119], rotate to reverse landscape.
            if (!PcModeUtils.isInPCMode(vmWindow) && isLandscape) {
                // Rotates only when the state is changing; the flag blocks repeated requests while
                // the angle stays in this range.
                vmWindow.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                // soft keyboard open
                if (vmWindow.isKeyboardVisible()) {
                    vmWindow.hideKeyboard();
                }
            }
            // The flag is updated even in PC mode, so the state stays in step for when PC mode
            // ends.
            isLandscape = false;
        } else if (orientation > 150 && orientation < 210) {
            // Orientation in [151-209], Do nothing.
        } else if (orientation > 240 && orientation < 300) {
            // Orientation in [241-299], rotate to landscape.
            if (!PcModeUtils.isInPCMode(vmWindow) && !isLandscape) {
                vmWindow.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                if (vmWindow.isKeyboardVisible()) {
                    vmWindow.hideKeyboard();
                }
            }
            isLandscape = true;
        }
    }
}
