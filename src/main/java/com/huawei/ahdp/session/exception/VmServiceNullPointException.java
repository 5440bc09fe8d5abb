/*
 * Unchecked exception that carries only a caller-supplied error message.
 */
package com.huawei.ahdp.session.exception;

public class VmServiceNullPointException extends RuntimeException {
    public VmServiceNullPointException(String errorMessage) {
        super(errorMessage);
    }
}
