package com.huawei.ahdp.patternlock;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

/**
 * The cancel button of the password dialog: closes the dialog and leaves the pattern screen as
 * it was.
 */
class CancelTouchListener implements View.OnTouchListener {
    private final LockPatternActivity activity;

    private final Button cancel;

    CancelTouchListener(LockPatternActivity activity, Button cancel) {
        this.activity = activity;
        this.cancel = cancel;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true below takes the whole gesture, so the button's pressed look is set here
        // by hand.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            cancel.setPressed(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            cancel.setPressed(false);
            activity.passwordDialog.dismiss();
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            // A cancelled gesture only restores the look; the dialog stays open.
            cancel.setPressed(false);
        }
        return true;
    }
}
