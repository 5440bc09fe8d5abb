package com.huawei.ahdp.listener;

import android.app.Activity;
import android.view.ScaleGestureDetector;

import com.huawei.ahdp.session.VmWindow;

/**
 * PinchZoomProcess
 *
 */
public class PinchZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    private final VmWindow vmWindow;

    public PinchZoomListener(Activity activity) {
        vmWindow = (VmWindow) activity;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Gestures are refused only when zoom is locked and pinch zoom is disabled at the same
        // time.
        if (vmWindow.isServerGesture()) {
            if (vmWindow.isGestureInteractive()) {
                // Pinch zoom is disabled, return from here.
                return false;
            }
        }

        float oldScale = vmWindow.getScale();
        float newScale = oldScale * detector.getScaleFactor();
        // The scale is clamped to the window's range; for example, 2.5 × 1.5 gives 3.75, which is
        // cut to a maximum of 3.0.
        newScale = Math.max(vmWindow.getScaleMin(), Math.min(newScale, vmWindow.getScaleMax())); // Magnification range limit
        vmWindow.setScale(newScale);

        if (vmWindow.getSurfaceView() != null) {
            vmWindow.getSurfaceView().setZoom(newScale);
        }
        vmWindow.getTouchPad().setDensityScale(newScale);
        // Input coordinates use the inverse scale so that touches map back to remote pixels.
        vmWindow.getKeyboardMapper().setCoordinateScale(1 / newScale);
        // Focus point position after scaling
        float scrollCoordsX = detector.getFocusX() / oldScale * newScale;
        float scrollCoordsY = detector.getFocusY() / oldScale * newScale;

        // Scroll by the drift of the focus point so it stays in place
        float offsetX = scrollCoordsX - detector.getFocusX();
        float offsetY = scrollCoordsY - detector.getFocusY();
        if (newScale < 1 || vmWindow.getScrollView().getScrollX() != 0 || vmWindow.getScrollView().getScrollY() != 0) {
            // Adding 0.5 before the int cast rounds positive offsets to the nearest value;
            // negative offsets are truncated toward zero.
            vmWindow.getScrollView().scrollBy((int) (offsetX + 0.5f), (int) (offsetY + 0.5f));
        } else {
            // not scrolled yet at scale 1 or more: nudge the view by 2 points
            vmWindow.getScrollView().scrollBy(2, 2);
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        if (vmWindow.isServerGesture()) {
            if (vmWindow.isGestureInteractive()) {
                // Pinch zoom is disabled, return from here.
                return false;
            }
        }
        // Touch scrolling is turned off during the pinch so it does not compete with the zoom
        // scroll.
        vmWindow.getScrollView().setTouchEnabled(false); // Disable Scroll View touch
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        if (vmWindow.isServerGesture()) {
            if (vmWindow.isGestureInteractive()) {
                // Pinch zoom is disabled, return from here.
                return;
            }
        }
        // Has the same zoom-lock guard as onScaleBegin, so touch is enabled again whenever it was
        // disabled there.
        vmWindow.getScrollView().setTouchEnabled(true); // Enable Scroll View touch
    }
}
