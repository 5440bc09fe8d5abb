package com.huawei.ahdp.patternlock;

import android.view.MotionEvent;
import android.view.View;

/**
 * The "enter password" link of the pattern screen: opens the password dialog when released.
 */
class EnterPasswordTouchListener implements View.OnTouchListener {
    private final LockPatternActivity activity;

    EnterPasswordTouchListener(LockPatternActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the release opens the dialog; returning true keeps the gesture here, so the release
        // arrives.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            LockPatternActivity.openPasswordDialog(activity, false);
        }
        return true;
    }
}
