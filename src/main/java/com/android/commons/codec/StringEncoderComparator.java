package com.android.commons.codec;

import org.apache.commons.codec.EncoderException;

import java.util.Comparator;

/**
 * Compares objects by the values their encoded forms give; encoding failures compare as equal.
 */
public class StringEncoderComparator implements Comparator {

    private final StringEncoder a = null;

    @Deprecated
    public StringEncoderComparator() {
    }

    @Override
    public int compare(Object pObject, Object pObject1) {
        int result = 0;
        try {
            // Encoded values must implement Comparable; a ClassCastException is not caught, unlike
            // EncoderException.
            Comparable t = (Comparable) a.a(pObject);
            Comparable t1 = (Comparable) a.a(pObject1);
            // The order is the encoded values' natural order, so inputs with equal encodings
            // compare as 0.
            result = t.compareTo(t1);
        } catch (EncoderException ee) {
            result = 0;
        }
        return result;
    }
}
