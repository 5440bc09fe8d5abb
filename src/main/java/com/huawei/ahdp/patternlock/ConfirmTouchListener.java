package com.huawei.ahdp.patternlock;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.huawei.ahdp.R;

/**
 * The confirm button of the password dialog. The server's saved password stands in for the old
 * pattern: when it matches, clearing finishes at once, and modifying drops the old pattern and goes
 * on to drawing a new one. A wrong password keeps the dialog open.
 */
class ConfirmTouchListener implements View.OnTouchListener {
    private final LockPatternActivity activity;

    private final Button confirm;

    private final EditText passwordText;

    ConfirmTouchListener(LockPatternActivity activity, Button confirm, EditText passwordText) {
        this.activity = activity;
        this.confirm = confirm;
        this.passwordText = passwordText;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            confirm.setPressed(true);
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            confirm.setPressed(false);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            confirm.setPressed(false);
            String typed = passwordText.getText().toString();
            String saved = LockPatternActivity.convertString(activity, activity.password);
            // An empty entry is refused even when the saved password is empty too.
            if (typed.isEmpty() || !typed.equals(saved)) {
                Toast.makeText(activity, R.string.alp_msg_wrong_password, Toast.LENGTH_LONG).show();
                // The field is cleared so the user can retry without leaving the dialog.
                passwordText.setText("");
                return true;
            }
            activity.passwordDialog.dismiss();
            if (activity.mode == PatternMode.ClearPattern) {
                activity.clearPattern();
            } else {
                // Modifying: the old pattern leaves storage and the view, and the screen restarts
                // as creating a new one.
                LockPatternActivity.resetRememberPattern(activity, 0);
                LockPatternActivity.clearSavedPattern(activity, null);
                LockPatternActivity.clearFirstPattern(activity, null);
                activity.patternView.clearPattern();
                activity.mode = PatternMode.CreatePattern;
                LockPatternActivity.refreshHint(activity, activity.mode);
                // The password link is hidden once the old pattern is gone.
                activity.enterPasswordText.setVisibility(View.INVISIBLE);
            }
        }
        return true;
    }
}
