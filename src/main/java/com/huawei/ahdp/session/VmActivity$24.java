/*
 * Runnable that holds the activity and calls its hideOverlayFrame each time it runs.
 */
package com.huawei.ahdp.session;

class VmActivity$24 implements Runnable {
    final VmActivity activity;

    VmActivity$24(VmActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.hideOverlayFrame();
    }
}
