/*
 * Runnable that ErrorActivity posts on back press; when run it clears that activity's exitPending
 * flag, ending the two-second double-press window.
 */
package com.huawei.ahdp.impl.settings;

class ExitPendingReset implements Runnable {
    ErrorActivity activity;

    @Override
    public void run() {
        activity.exitPending = false;
    }
}
