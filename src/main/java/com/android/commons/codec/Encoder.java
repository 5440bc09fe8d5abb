package com.android.commons.codec;

public interface Encoder {
    /**
     * Base encoder contract; input that cannot be encoded is signalled with EncoderException.
     */
    Object a(Object pObject) throws EncoderException;
}
