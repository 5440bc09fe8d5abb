/*
 * Decoder subtype for binary data; it declares no methods.
 */
package com.android.commons.codec;

public interface BinaryDecoder extends Decoder {
}
