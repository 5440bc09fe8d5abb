package com.huawei.ahdp.libs.arm64;

public final class R {
    /**
     * Constructor of R
     */
    private R() {}
}
