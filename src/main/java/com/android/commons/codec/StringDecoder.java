/*
 * Decoder subtype for strings; it declares no methods of its own.
 */
package com.android.commons.codec;

public interface StringDecoder extends Decoder {
}
