/*
 * Stand-in for the vendor framework class org.briteria.framework.AppRuntimeException (not served by
 * any registry): the unchecked exception the crypt library throws.
 */
package org.briteria.framework;

public class AppRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AppRuntimeException(String message) {
        super(message);
    }

    public AppRuntimeException(Throwable cause) {
        super(cause);
    }

    public AppRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
