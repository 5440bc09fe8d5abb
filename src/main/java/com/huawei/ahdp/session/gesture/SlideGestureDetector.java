/*
 * Holds a public snap-velocity constant and an empty listener interface.
 */
package com.huawei.ahdp.session.gesture;

public class SlideGestureDetector {
    public static final int SNAP_VELOCITY = 200;

    public interface OnSlideGesutureListener {
    }
}
