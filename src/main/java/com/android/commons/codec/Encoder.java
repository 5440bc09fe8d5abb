/*
 * Root encoder type; its single method maps an object to its encoded form and may throw
 * EncoderException.
 */
package com.android.commons.codec;

import org.apache.commons.codec.EncoderException;

public interface Encoder {
    Object a(Object pObject) throws EncoderException;
}
