/*
 * Runnable with no fields and no constructor arguments.
 */
package com.huawei.ahdp.session;

class VmActivity$55$1$2 implements Runnable {
    VmActivity$55$1$2() {
    }

    @Override
    public void run() {
        throw null;
    }
}
