/*
 * Converts text to pinyin character by character, and tests case-insensitively whether one string
 * occurs inside another.
 */
package com.huawei.ahdp.utils;

public class ChineseToPinYin {

    private static final String TAG = "ChineseToPinYin";

    /**
     * 拼音转换
     *
     * @param src 需转拼的字符串
     * @return 拼音字符
     */
    public static String cn2Spell(String src) {
        String dst = "";
        if (src == null) {
            Log.w(TAG, "");
            return dst;
        }

        char[] chars = src.toCharArray();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < chars.length; i++) {
            // Characters above 128 go through PinyinCode.toPinyin; code 128 and below, including
            // all of ASCII, are copied unchanged.
            if (chars[i] > 128) {
                sb.append(PinyinCode.toPinyin(chars[i]));
            } else {
                sb.append(chars[i]);
            }
        }
        dst = sb.toString();

        return dst;
    }

    /**
     * 拼音匹配
     *
     * @param src 需转拼的词条
     * @param dst 被匹配的词条
     * @return 是否匹配
     */
    public static boolean cnMatch(String src, String dst) {
        if (dst == null || src == null) {
            Log.i(TAG, "The src or dst is null.");
            return false;
        }
        // 匹配不区分大小写
        String srcStrIgnoreCase = dst.toLowerCase().trim();
        String dstStrIgnoreCase = src.toLowerCase().trim();
        // Despite the variable names, this tests whether dst contains src. After trimming, an
        // empty or blank src matches any dst, and lowercasing follows the default locale.
        if (srcStrIgnoreCase.contains(dstStrIgnoreCase)) {
            return true;
        } else {
            return false;
        }
    }
}
