package com.huawei.ahdp.libs.arm;

public final class R {
    /**
     * Constructor of R
     */
    private R() {}
}
