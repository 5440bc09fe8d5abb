/*
 * Background watcher that polls once a second under controllerLock. It stops when the session is
 * inactive and file redirection has ended, then marks termination as pending and exits the VM.
 */
package com.huawei.ahdp.session;

import com.huawei.ahdp.utils.Log;

class VmActivity$28 implements Runnable {
    final VmActivity activity;

    VmActivity$28(VmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        while (true) {
            this.activity.controllerLock.lock();
            if (!VmActivity.isSessionActive(this.activity)) {
                if (!this.activity.fdRedirProxy.isRedirecting()) {
                    // The loop breaks with the lock still held, so exitVm runs under
                    // controllerLock and the lock is released only after it.
                    break;
                }
            }
            // The lock is released before sleeping so other threads can take it between polls.
            this.activity.controllerLock.unlock();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }
        Log.v("VmAct", "Ready to quit due to app run in background and " + (this.activity.enableBgRun ? "allow" : "disallow") + " run in background.");
        Log.v("VmAct", "mIsNeedRunBackground : " + this.activity.mIsNeedRunBackground);
        this.activity.mTermPending = true;
        this.activity.exitVm(false);
        this.activity.controllerLock.unlock();
    }
}
