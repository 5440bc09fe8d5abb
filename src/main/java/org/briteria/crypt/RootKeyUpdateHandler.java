/*
 * Reports whether a root key update is needed and whether it is done.
 */
package org.briteria.crypt;

public interface RootKeyUpdateHandler {
    boolean shouldUpdate();

    boolean isUpdated();
}
