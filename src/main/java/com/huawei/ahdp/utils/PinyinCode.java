/*
 * Maps a CJK character to its syllable string using three split code tables and the shared
 * PINYIN_TABLE. The character's offset from U+4E00 picks a table of 7000 entries. readCodeWithFlag
 * rebuilds a 9-bit index from one code byte and one flag bit. toPinyin returns the table string,
 * or the character itself when no entry exists.
 */
package com.huawei.ahdp.utils;

/*
 * 根据拼音表查找汉字对应的拼音
 * 每个汉字的拼音索引由一个字节的低8位和标志表中的一个标志位(第9位)组成
 */
final class PinyinCode
{
    private PinyinCode()
    {

    }

    /**
     * 根据pinyinFlags中对应的标志位，为拼音码补上第9位(0x100)
     * @param pinyinFlags 拼音标志数据
     * @param pinyinCode  拼音short数据
     * @param index   读取拼音表的某一索引位
     * @return 拼音索引
     */
    private static short readCodeWithFlag(byte[] pinyinFlags, byte[] pinyinCode,int index)
    {
        // Flags are packed eight per byte. For example, index 13 tests entry 5 of BIT_MASKS
        // against flag byte 1, and if that bit is set, code 0x2a becomes 0x12a.
        int flagIndex = index / 8;
        int flagMask = index % 8;

        short code = (short)(pinyinCode[index] & 0xff);

        byte pinyinFlag = pinyinFlags[flagIndex];
        boolean useMask = ((pinyinFlag & PinyinData.BIT_MASKS[flagMask]) != 0);
        if (useMask)
        {
            return (short)(0x100 | code);
        }
        else
        {
            return code;
        }
    }

    /**
     * 根据中文汉字获取该字拼音short值来作为其索引
     * @param chinese 汉字编号
     * @return 匹配的索引
     */
    private static int getPinyinIndex(char chinese)
    {
            // 拼音对应的索引
        int codeIndex = (int)(chinese - 0x4e00);

        // toPinyin only passes characters from U+4E00 to U+9FA5, which are offsets 0 to 20901, so
        // the third table serves offsets 14000 to 20901.
        if (codeIndex >= 0 && codeIndex < 7000)
        {   // 在第1部分的拼音表中
            return readCodeWithFlag(PinyinCode1.PINYIN_FLAGS, PinyinCode1.PINYIN_CODES, codeIndex);
        }
        else if (7000 <= codeIndex && codeIndex < 14000)
        {   // 在第2部分的拼音表中
            return readCodeWithFlag(PinyinCode2.PINYIN_FLAGS, PinyinCode2.PINYIN_CODES, codeIndex - 7000);
        }
        else
        {   // 在第3部分的拼音表中
            return readCodeWithFlag(PinyinCode3.PINYIN_FLAGS, PinyinCode3.PINYIN_CODES, codeIndex - 14000);
        }
    }

    /**
     * string 传入中文汉字，返回该汉字的拼音string
     * @param zh 汉字编号
     * @return 常用汉字的拼音，其他字符原样返回
     */
    public static String toPinyin(char zh)
    {
        boolean useLing = ('\u3007' == zh);
        // An index of 0 is treated as no entry, so such characters are returned unchanged. U+3007
        // skips the tables and maps straight to "LING".
        if (('\u4e00' <= zh && zh <= '\u9fa5' && getPinyinIndex(zh) > 0) || useLing)
        {
            if (useLing)
            {
                return "LING";
            }
            return PinyinData.PINYIN_TABLE[getPinyinIndex(zh)];
        }
        else
        {
            return String.valueOf(zh);
        }
    }
}
