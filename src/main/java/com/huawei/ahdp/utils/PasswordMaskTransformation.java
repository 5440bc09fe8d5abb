/*
 * Masks password text by wrapping it in a sequence that reports the real length but a dot at every
 * index.
 */
package com.huawei.ahdp.utils;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

import java.util.Arrays;

/**
 * Shows every character of a password field as a dot at once, without the platform's brief
 * display of the last character typed.
 */
public class PasswordMaskTransformation extends PasswordTransformationMethod {
    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        // The source is wrapped, not copied, so the masked length follows edits to the field.
        return new MaskedText(source);
    }

    private static class MaskedText implements CharSequence {
        private final CharSequence source;

        MaskedText(CharSequence source) {
            this.source = source;
        }

        @Override
        public int length() {
            return source.length();
        }

        @Override
        public char charAt(int index) {
            return '\u2022';
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            // Sub-sequences stay masked, so no slice taken for drawing or measuring exposes the
            // source characters.
            return new MaskedText(source.subSequence(start, end));
        }

        @Override
        public String toString() {
            // Builds a dot string of the same length instead of delegating to source, so toString
            // never returns the password.
            char[] dots = new char[length()];
            Arrays.fill(dots, '\u2022');
            return new String(dots);
        }
    }
}
