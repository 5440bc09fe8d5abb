package com.huawei.ahdp.utils;

import com.huawei.ahdp.virtualkeyboard.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/***
 * Acquire the size of a file or directory
 */
public class FileSizeUtil {
    /**
     * size B
     */
    public static final int SIZETYPE_B = 1;

    /**
     * size KB
     */
    public static final int SIZETYPE_KB = 2;
    /**
     * size MB
     */
    public static final int SIZETYPE_MB = 3;
    /**
     * size GB
     */
    public static final int SIZETYPE_GB = 4;

    /**
     * Acquire the file size
     * @param file File
     * @return file size
     * @throws Exception throw exception
     */
    private static long getFileSize(File file) throws Exception {
        // A missing file counts as 0. Otherwise the size is available() on a freshly opened
        // stream.
        long size = 0;
        if (file.exists()) {
            FileInputStream fis = new FileInputStream(file);
            size = fis.available();
            fis.close();
        }
        return size;
    }

    /**
     * Get directory size
     * @param dir Directory
     * @return size
     * @throws Exception Throw exception
     */
    private static long getDirectorySize(File dir) throws Exception {
        long size = 0;
        // Recurses into subdirectories and adds up every file beneath dir.
        File[] fileList = dir.listFiles();
        for (File file1 : fileList) {
            if (file1.isDirectory()) {
                size = size + getDirectorySize(file1);
            } else {
                size = size + getFileSize(file1);
            }
        }
        return size;
    }

    /**
     * Get the size of a file or directory as readable text
     * @param filePath file path
     * @return size
     */

    public static String getAutoFileOrFilesSize(String filePath) {
        File file = new File(filePath);
        long blockSize = 0;
        // blockSize is only assigned after a size call returns, so any exception leaves it at 0
        // and the result is "0B".
        try {
            if (file.isDirectory()) {
                blockSize = getDirectorySize(file);
            } else {
                blockSize = getFileSize(file);
            }
        } catch (Exception e) {
            LogUtil.e("HdpFileSizeUtil", "Get file size failed!");
        }
        return FormetFileSize(blockSize);
    }


    /**
     * Picks the largest binary unit that keeps the value at 1 or more. For example, 1536 gives
     * "1.50KB" and 500 gives "500.00B". It uses the default locale, so the decimal separator
     * follows the device, as in "1,50KB".
     */
    private static String FormetFileSize(long fileS) {
        DecimalFormat df = new DecimalFormat("#.00");
        String fileSizeString;
        String wrongSize = "0B";
        if (fileS == 0) {
            return wrongSize;
        }
        if (fileS < 1024) {
            fileSizeString = df.format((double) fileS) + "B";
        } else if (fileS < 1048576) {
            fileSizeString = df.format((double) fileS / 1024) + "KB";
        } else if (fileS < 1073741824) {
            fileSizeString = df.format((double) fileS / 1048576) + "MB";
        } else {
            fileSizeString = df.format((double) fileS / 1073741824) + "GB";
        }
        return fileSizeString;
    }

    /**
     * Get the size of a file or directory in the given unit
     * @param filePath file path
     * @param sizeType size unit type
     * @return size in the given unit
     */

    public static double getFileOrFilesSize(String filePath, int sizeType) {
        File file = new File(filePath);
        long blockSize = 0;
        // As above, a failure leaves blockSize at 0, so the result is 0.0.
        try {
            if (file.isDirectory()) {
                blockSize = getDirectorySize(file);
            } else {
                blockSize = getFileSize(file);
            }
        } catch (Exception e) {
            LogUtil.e("HdpFileSizeUtil", "get file size failed!");
        }
        return FormetFileSize(blockSize, sizeType);
    }

    /**
     * Locale.ROOT forces '.' as the separator, so Double.valueOf can parse the text again. The
     * value is rounded to two decimals: 1536 with SIZETYPE_KB gives 1.5. An unknown sizeType
     * returns 0.
     */
    private static double FormetFileSize(long fileS, int sizeType) {
        DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
        double fileSizeLong = 0;
        switch (sizeType) {
            case SIZETYPE_B:
                fileSizeLong = Double.valueOf(df.format((double) fileS)).doubleValue();
                break;
            case SIZETYPE_KB:
                fileSizeLong = Double.valueOf(df.format((double) fileS / 1024)).doubleValue();
                break;
            case SIZETYPE_MB:
                fileSizeLong = Double.valueOf(df.format((double) fileS / 1048576)).doubleValue();
                break;
            case SIZETYPE_GB:
                fileSizeLong = Double.valueOf(df.format((double) fileS / 1073741824)).doubleValue();
                break;
            default:
                break;
        }
        return fileSizeLong;
    }
}
