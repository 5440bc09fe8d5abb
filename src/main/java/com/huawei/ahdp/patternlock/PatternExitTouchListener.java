package com.huawei.ahdp.patternlock;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * The exit arrow of the pattern screen: it dims while pressed and leaves the screen when released,
 * with the result LockPatternActivity has set (cancelled unless a flow finished).
 */
class PatternExitTouchListener implements View.OnTouchListener {
    private final LockPatternActivity activity;

    private final ImageView exit;

    PatternExitTouchListener(LockPatternActivity activity, ImageView exit) {
        this.activity = activity;
        this.exit = exit;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            exit.setAlpha(0.5f);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            exit.setAlpha(1.0f);
            // No result is set here, so the activity returns the one it holds.
            activity.finish();
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            // A cancelled gesture restores the arrow but stays on the screen.
            exit.setAlpha(1.0f);
        }
        return true;
    }
}
