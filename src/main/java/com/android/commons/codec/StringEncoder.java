package com.android.commons.codec;

import org.apache.commons.codec.EncoderException;

/**
 * Encodes a string into another string.
 */
public interface StringEncoder extends Encoder {
    /**
     * String-typed counterpart of the inherited a; both may throw EncoderException.
     */
    String b(String pString) throws EncoderException;
}
