/*
 * Countdown timer that ignores ticks. When time runs out it logs and passes the timeout prompt
 * string to the activity's showPromptDialog with false as the flag. The duration and tick interval
 * come from the constructor.
 */
package com.huawei.ahdp.session;

import android.os.CountDownTimer;

import com.huawei.ahdp.core.R;
import com.huawei.ahdp.utils.Log;

class VmActivity$5 extends CountDownTimer {
    final VmActivity activity;

    VmActivity$5(VmActivity activity, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.activity = activity;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        Log.i("VmAct", "CountDownTimer::onFinish");
        this.activity.showPromptDialog(this.activity.getResources().getString(R.string.tryuse_timeout_prompt), false);
    }
}
