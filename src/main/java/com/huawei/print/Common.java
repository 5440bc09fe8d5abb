/*
 * Builds FileInfo records from file or content Uris and from plain paths, checks whether a print
 * job holds any file a printer supports, and shortens identifiers for log strings. parseUri
 * chooses by scheme: file Uris go to the path-based getFileInfo, and content Uris go to the
 * resolver-based one, which falls back to the path version when the provider gives no name or
 * size. The halving helpers cache the ro.logsystem.usertype property in a static, and only for
 * values "3" and "5" do they return part of the input.
 */
package com.huawei.print;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.huawei.ahdp.utils.Log;
import com.huawei.android.os.SystemPropertiesEx;

import java.io.File;
import java.util.ArrayList;

public class Common {
    public static final int ACTION_PRINTER_CHANGE = 2;
    public static final int ACTION_PRINTER_CONNECT_FAILED = 3;
    public static final int ACTION_PRINTER_FOUND = 0;
    public static final int ACTION_PRINTER_LOST = 1;
    private static final String CHINA_BETA_USER = "3";
    private static final String GLOBAL_BETA_USER = "5";
    private static final String SYSTEM_USERTYPE = "ro.logsystem.usertype";
    private static final String TAG = "Common";
    /**
     * Empty means the property has not been read yet; if the property itself is empty, it is read
     * again on every call.
     */
    private static String userType = "";

    /**
     * Runs two separate queries. The first fills the mime type, display name and size, and returns
     * null on any failure. The second looks for a file path and only logs its errors, so a partly
     * filled FileInfo can still come back.
     */
    private static FileInfo getFileInfo(Context context, Uri uri) {
        FileInfo fileInfo = new FileInfo();
        Cursor query = null;
        try {
            fileInfo.setMimeType(context.getContentResolver().getType(uri));
            query = context.getContentResolver().query(uri, new String[]{"_display_name", "_size"}, null, null, null);
            if (query != null && query.moveToFirst()) {
                fileInfo.setUri(uri);
                fileInfo.setFileName(query.getString(0));
                fileInfo.setFileSize(query.getLong(1));
            }
        } catch (SQLiteException e) {
            Log.e("Common", "SQLiteException Query file fail:uri");
            return null;
        } catch (Exception e) {
            Log.e("Common", "Query file exception:uri " + e.getLocalizedMessage());
            return null;
        } finally {
            if (query != null) {
                query.close();
            }
        }
        Cursor query2 = null;
        // set only when the provider exposes a file path
        String path = null;
        try {
            query2 = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
            if (query2 != null && query2.moveToFirst()) {
                path = query2.getString(0);
                fileInfo.setPath(path);
            }
            // Fallback when the provider gave no name or a size of 0: the record is rebuilt from
            // the file path, and only the Uri is carried over from the first query.
            if (fileInfo.getFileName() == null || fileInfo.getFileName().length() == 0 || 0 == fileInfo.getFileSize()) {
                if (path != null) {
                    Log.d("Common", "retry to get the file name");
                    fileInfo = getFileInfo(path);
                    fileInfo.setUri(uri);
                }
            }
        } catch (Exception e) {
            Log.e("Common", "get file path fail " + e.getLocalizedMessage());
        } finally {
            // Runs even after an error; a missing or empty path is replaced by the file name, e.g.
            // a provider without _data yields a path equal to the display name.
            if (fileInfo.getPath() == null || "".equals(fileInfo.getPath())) {
                fileInfo.setPath(fileInfo.getFileName());
            }
            if (query2 != null) {
                query2.close();
            }
        }
        return fileInfo;
    }

    /**
     * new File(null) throws NullPointerException, which is caught so a null path yields null; a
     * missing file is not rejected and gets size 0 from File.length.
     */
    private static FileInfo getFileInfo(String path) {
        FileInfo fileInfo = new FileInfo();
        try {
            File file = new File(path);
            fileInfo.setPath(path);
            fileInfo.setFileSize(file.length());
            fileInfo.setFileName(file.getName());
            return fileInfo;
        } catch (NullPointerException | SecurityException e) {
            Log.e("Common", "getFileInfo " + e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * True as soon as one file's suffix maps to a type in the printer's supported list; unknown
     * suffixes are skipped and an empty job gives false.
     */
    public static boolean hasFilePrintable(HwPrintJob hwPrintJob, HwPrinterInfo hwPrinterInfo) {
        ArrayList<FileInfo> fileInfos = hwPrintJob.getFileInfos();
        int size = fileInfos.size();
        for (int i = 0; i < size; i++) {
            FileType fileType = FileType.parseFileTypeBySuffix(fileInfos.get(i).getFileName());
            if (fileType != null) {
                Log.d("Common", "FileType: " + fileType);
                if (hwPrinterInfo.getSupportFileType().contains(fileType)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Fills only the name and the size, widening the int size to long; path and Uri stay unset.
     */
    public static FileInfo newFileInfo(String fileName, int fileSize) {
        FileInfo fileInfo = new FileInfo();
        fileInfo.setFileName(fileName);
        fileInfo.setFileSize((long) fileSize);
        return fileInfo;
    }

    /**
     * Returns null for a missing file; size here is the file length.
     */
    static FileInfo parsePath(String path) {
        FileInfo fileInfo = new FileInfo();
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        fileInfo.setPath(path);
        fileInfo.setFileName(file.getName());
        fileInfo.setFileSize(file.length());
        return fileInfo;
    }

    /**
     * The scheme match is exact and case-sensitive, so only file and content are handled; any
     * other scheme, or a path lookup that fails, yields null.
     */
    static FileInfo parseUri(Uri uri, Context context) {
        if (uri == null) {
            Log.e(TAG, "Ignore null uri");
            return null;
        }
        String scheme = uri.getScheme();
        FileInfo fileInfo;
        if ("file".equals(scheme)) {
            fileInfo = getFileInfo(uri.getPath());
            if (fileInfo != null) {
                fileInfo.setUri(uri);
            }
        } else if ("content".equals(scheme)) {
            fileInfo = getFileInfo(context, uri);
        } else {
            Log.w(TAG, "Unsupport uri");
            return null;
        }
        return fileInfo;
    }

    public static String toBackHalfString(String str) {
        if (str == null) {
            return "";
        }
        // Colons are stripped before halving, so AA:BB:CC becomes AABBCC with back half BCC; for
        // an odd length of 5 the back half keeps 3 characters and the front half 2.
        str = str.replace(":", "");
        if ("".equals(userType)) {
            userType = SystemPropertiesEx.get(SYSTEM_USERTYPE);
        }
        if ("3".equals(userType) || GLOBAL_BETA_USER.equals(userType)) {
            return str.substring(str.length() / 2);
        }
        return "";
    }

    public static String toFrontHalfString(String str) {
        if (str == null) {
            return "";
        }
        str = str.replace(":", "");
        if ("".equals(userType)) {
            userType = SystemPropertiesEx.get(SYSTEM_USERTYPE);
        }
        if ("3".equals(userType) || GLOBAL_BETA_USER.equals(userType)) {
            return str.substring(0, str.length() / 2);
        }
        return "";
    }

    /**
     * A null id gives an empty string; localId passes through toFrontHalfString, so only part of
     * it appears, and only for user types "3" and "5".
     */
    public static String toHwPrinterIdString(HwPrinterId hwPrinterId) {
        StringBuilder stringBuilder = new StringBuilder();
        if (hwPrinterId != null) {
            stringBuilder.append("PrinterId{");
            if (hwPrinterId.getServiceName() != null) {
                stringBuilder.append("serviceName=");
                stringBuilder.append(hwPrinterId.getServiceName().flattenToString());
            }
            if (hwPrinterId.getLocalId() != null) {
                stringBuilder.append(", localId=");
                stringBuilder.append(toFrontHalfString(hwPrinterId.getLocalId()));
            }
            stringBuilder.append('}');
        }
        return stringBuilder.toString();
    }
}
