/*
 * Root decoder type with no methods; other decoder interfaces extend it.
 */
package com.android.commons.codec;

public interface Decoder {
}
