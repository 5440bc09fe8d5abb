/*
 * Runnable that calls LibHDP.dropDecoder with the value 3000L.
 */
package com.huawei.ahdp.session;

import com.huawei.ahdp.service.LibHDP;

class VmActivity$2 implements Runnable {
    VmActivity$2() {
    }

    @Override
    public void run() {
        LibHDP.dropDecoder(3000L);
    }
}
