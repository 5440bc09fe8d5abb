/*
 * Computes a compact pinyin lookup for U+4E00 to U+9FA5 once and splits it across three holder
 * classes. The static block asks pinyin4j for each character's toneless uppercase reading and
 * numbers the distinct syllables in sorted order. It then stores each character's number in CODES.
 * block cuts a slice of CODES into low bytes and per-character ninth-bit flags. PinyinCode1 to
 * PinyinCode3 each request their slice when first loaded.
 */
package com.huawei.ahdp.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The tables PinyinCode reads, built once from pinyin4j's readings of U+4E00 to U+9FA5: the
 * syllable table (index 0 means no reading) and, per block of 7000 characters, the low byte of each
 * character's syllable index with its ninth bit kept in a flag byte per eight characters.
 */
final class PinyinData {
    /**
     * The last mask needs a cast because 0x80 does not fit a signed byte; it is stored as -128.
     */
    static final byte[] BIT_MASKS = {1, 2, 4, 8, 16, 32, 64, (byte) 0x80};

    static final String[] PINYIN_TABLE;

    private static final short[] CODES = new short['\u9fa5' - '\u4e00' + 1];

    static {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        String[] readings = new String[CODES.length];
        TreeSet<String> syllables = new TreeSet<>();
        for (int i = 0; i < CODES.length; i++) {
            try {
                // A character with several readings keeps only the first. A character pinyin4j has
                // no reading for keeps a null reading and later gets code 0.
                String[] all = PinyinHelper.toHanyuPinyinStringArray((char) ('\u4e00' + i), format);
                if (all != null && all.length > 0) {
                    readings[i] = all[0];
                    syllables.add(all[0]);
                }
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                // A format error aborts class initialisation, so the first use of PinyinData fails
                // with ExceptionInInitializerError.
                throw new IllegalStateException(e);
            }
        }
        List<String> table = new ArrayList<>();
        // The empty entry takes index 0, so the sorted syllables are numbered from 1 and code 0
        // means no reading.
        table.add("");
        table.addAll(syllables);
        PINYIN_TABLE = table.toArray(new String[0]);
        for (int i = 0; i < CODES.length; i++) {
            CODES[i] = (short) (readings[i] == null ? 0 : table.indexOf(readings[i]));
        }
    }

    private PinyinData() {
    }

    /**
     * Returns {codes, flags} for count characters from the given offset in the range.
     */
    static byte[][] block(int offset, int count) {
        byte[] codes = new byte[count];
        byte[] flags = new byte[(count + 7) / 8];
        // The third block starts at 14000, but the range holds only 20902 characters. Its last 98
        // entries therefore stay 0, like characters without a reading.
        for (int i = 0; i < count && offset + i < CODES.length; i++) {
            short code = CODES[offset + i];
            // Keeps the low eight bits; for example, code 300 stores byte 44 and sets the flag,
            // since 300 = 256 + 44.
            codes[i] = (byte) code;
            if ((code & 0x100) != 0) {
                // Sets flag bit i % 8 of byte i / 8: character 13 of a block sets bit 5 (value 32)
                // of flags[1].
                flags[i / 8] |= BIT_MASKS[i % 8];
            }
        }
        return new byte[][]{codes, flags};
    }
}

/**
 * Each holder's static field calls block on first access, so a slice is cut only when its class is
 * first used.
 */
final class PinyinCode1 {
    private static final byte[][] BLOCK = PinyinData.block(0, 7000);
    static final byte[] PINYIN_CODES = BLOCK[0];
    static final byte[] PINYIN_FLAGS = BLOCK[1];
}

final class PinyinCode2 {
    private static final byte[][] BLOCK = PinyinData.block(7000, 7000);
    static final byte[] PINYIN_CODES = BLOCK[0];
    static final byte[] PINYIN_FLAGS = BLOCK[1];
}

final class PinyinCode3 {
    private static final byte[][] BLOCK = PinyinData.block(14000, 7000);
    static final byte[] PINYIN_CODES = BLOCK[0];
    static final byte[] PINYIN_FLAGS = BLOCK[1];
}
