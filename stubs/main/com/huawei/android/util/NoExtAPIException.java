/*
 * Stand-in for the vendor device-management SDK's com.huawei.android.util.NoExtAPIException (the
 * SDK is on the device, not in any registry): the unchecked exception its calls throw on a device
 * that lacks the extended API. impl/utils/ApnManager catches it.
 */
package com.huawei.android.util;

public class NoExtAPIException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public NoExtAPIException(String message) {
        super(message);
    }
}
