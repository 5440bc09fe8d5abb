package com.huawei.print;

import java.util.Locale;

/**
 * Document types a printer accepts, named by the file suffixes that carry them.
 */
public enum FileType {
    /**
     * One type may have several suffixes, as JPEG has jpg and jpeg. Suffixes must be lower case,
     * because the input is lower-cased before matching.
     */
    PDF("pdf"), JPEG("jpg", "jpeg"), PNG("png"), BMP("bmp"), WEBP("webp"), WBMP("wbmp"), HEIC("heic"), GIF("gif"),
    DNG("dng");

    private final String[] suffixes;

    FileType(String... suffixes) {
        this.suffixes = suffixes;
    }

    /**
     * The text after the last dot, in any case; null for a name without one or an unknown suffix.
     */
    public static FileType parseFileTypeBySuffix(String fileName) {
        if (fileName == null || fileName.lastIndexOf('.') < 0) {
            return null;
        }
        // Locale.ROOT keeps the lower-casing the same whatever the device language. For example,
        // "a.b.JPG" gives "jpg", which is JPEG, and "doc.tar.gz" gives "gz", which is null.
        String suffix = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        for (FileType type : values()) {
            for (String known : type.suffixes) {
                if (known.equals(suffix)) {
                    return type;
                }
            }
        }
        return null;
    }
}
