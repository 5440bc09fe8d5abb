/*
 * Runnable that keeps no reference to the activity or any other state.
 */
package com.huawei.ahdp.session;

import java.util.ArrayList;

class VmActivity$27 implements Runnable {
    VmActivity$27() {
    }

    @Override
    public void run() {
        new ArrayList<>();
        throw null;
    }
}
