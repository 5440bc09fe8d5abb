/*
 * Polls once a second and ends the session when the app has left the foreground and nothing allows
 * it to keep running there. Each pass holds the lock only while the window is checked. When every
 * condition for quitting holds, the task sets the window's quit-in-background flag, calls
 * exitVm(false) and returns, which is the only way out of the loop.
 */
package com.huawei.ahdp.listener;

import android.app.Activity;

import com.huawei.ahdp.session.VmWindow;
import com.huawei.ahdp.utils.LifeCircleUtils;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.PcModeUtils;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Task class of background running.
 */
public class BackGroundRunningTask implements Runnable {
    private final Lock runLock = new ReentrantLock();
    private final VmWindow vmWindow;

    public BackGroundRunningTask(Activity activity) {
        // The activity must be a VmWindow; any other activity throws ClassCastException here.
        this.vmWindow = (VmWindow)activity;
    }

    @Override
    public void run() {
        while (true) {
            runLock.lock();
            // All four tests must pass to quit, so any one of foreground, background running
            // allowed, PC mode or a pending need to run in background keeps the session alive.
            boolean isInBackground = !LifeCircleUtils.isAppOnForeground(vmWindow) &&
                !vmWindow.isBgRunEnabled() && !PcModeUtils.isInPCMode(vmWindow)
                && !vmWindow.isNeedRunBackground();
            if (isInBackground) {
                Log.v("BackGroundRunningTask", "Ready to quit due to app run in background"
                    + " and " + (vmWindow.isBgRunEnabled() ? "allow" : "disallow")
                    + " run in background.");
                Log.v("BackGroundRunningTask", "mIsNeedRunBackground : " + vmWindow.isNeedRunBackground());
                vmWindow.setQuitInBackground(true);
                vmWindow.exitVm(false);
                // Unlocked here because the return skips the unlock after the if block.
                runLock.unlock();
                return;
            }
            runLock.unlock();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // An interrupt is only logged and the loop goes on, so interrupting the thread
                // does not stop the polling.
                Log.e("BackGroundRunningTask", e.getMessage());
            }
        }
    }
}
