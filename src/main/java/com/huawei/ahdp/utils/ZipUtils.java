/*
 * Writes a folder tree into a zip archive by walking it recursively, naming each entry by its path
 * relative to the folder's parent, so every entry starts with the folder's own name. ZipFolder
 * lets any exception escape and, only after a full write, posts a Message whose what is the
 * caller's code to the handler stored by setHandler, so setHandler must be called first.
 * ZipFolderLog instead logs failures file by file and keeps going. It also skips .zip files and
 * the output file itself, so the archive can be written inside the folder it compresses. It sends
 * no message.
 */
package com.huawei.ahdp.utils;

import android.os.Handler;
import android.os.Message;
import android.support.annotation.Keep;

import app.util.text.StringLogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zip files and folders
 */
@Keep
public class ZipUtils {
    /**
     * Log tag used by ZipFilesLog and ZipFolderLog.
     */
    private static final String TAG = "ZipUtils";
    /**
     * Shared by all callers because it is static; it stays null until setHandler is called.
     */
    private static Handler myHandler = null;

    /**
     * Posts a new Message with what set to msg; myHandler must already be non-null.
     */
    private static void sendZipMessage(int msg) {
        Message fmsg = new Message();
        fmsg.what = msg;
        myHandler.sendMessage(fmsg);
    }

    /**
     * basePath must end with a separator, and filename is the path relative to it, which doubles
     * as the entry name. For example, folder "/data/logs" gives basePath "/data/" and filename
     * "logs", so "/data/logs/a.txt" is stored as "logs/a.txt".
     */
    private static void ZipFiles(String basePath, String filename, ZipOutputStream zipOutSteam)
        throws Exception {
        if (zipOutSteam == null) {
            return;
        }
        File file = new File(StringLogUtils.concatStrings(basePath, filename));
        if (file.isFile()) {
            ZipEntry zipEntry = new ZipEntry(filename);
            FileInputStream inputStream = new FileInputStream(file);
            // putNextEntry must come before the bytes are written, and closeEntry after them, or
            // the data lands in the wrong entry.
            zipOutSteam.putNextEntry(zipEntry);

            int len;
            byte[] buffer = new byte[4096];
            // read returns -1 at end of file, so each pass copies at most 4096 bytes.
            while ((len = inputStream.read(buffer)) != -1) {
                zipOutSteam.write(buffer, 0, len);
            }
            inputStream.close();
            zipOutSteam.closeEntry();
        } else {
            //File directory
            String fileList[] = file.list();
            //If the sub-file/folder that has no file is a blank folder
            if (fileList.length <= 0) {
                // Only empty directories get an entry of their own, with a trailing separator, so
                // they survive extraction; non-empty directories appear only through their
                // children's paths.
                ZipEntry zipEntry = new ZipEntry(StringLogUtils.newBuilderWith(filename).append(File.separator).toString());
                zipOutSteam.putNextEntry(zipEntry);
                zipOutSteam.closeEntry();
            }
            //If there are sub-files/folders, recursive
            for (String fileName : fileList) {
                // The child's relative path is filename + separator + child name, which keeps
                // entry names rooted at the top folder.
                ZipFiles(basePath, StringLogUtils.appendTwoAndBuild
                    (StringLogUtils.newBuilderWith(filename), File.separator, fileName), zipOutSteam);
            }
        }

    }

    /**
     * Same walk as ZipFiles, but errors are logged per file instead of thrown, so one unreadable
     * file does not stop the rest; a path that is neither a file nor a directory is skipped.
     */
    private static void ZipFilesLog(String basePath, String filename, ZipOutputStream zipOutSteam, String outputPath) {
        if (zipOutSteam == null) {
            return;
        }
        boolean isOutputFile = false;
        File file = new File(StringLogUtils.concatStrings(basePath, filename));
        try {
            // If the canonical path cannot be resolved, isOutputFile stays false and only the .zip
            // check can exclude the file; the match also needs outputPath itself in canonical
            // form.
            isOutputFile = file.getCanonicalPath().equals(outputPath);
        } catch (IOException e) {
            Log.w(TAG, StringLogUtils.newBuilderWith("ZipFilesLog IOException: ").append(e.getMessage()).toString());
        }
        if (file.isFile() && !isOutputFile && (!file.getName().endsWith(".zip"))) {
            ZipEntry zipEntry = new ZipEntry(filename);
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(file);
                zipOutSteam.putNextEntry(zipEntry);

                int len;
                byte[] buffer = new byte[4096];
                while ((len = inputStream.read(buffer)) != -1) {
                    zipOutSteam.write(buffer, 0, len);
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception in inputStream: " + e.getMessage());
            } finally {
                try {
                    // Runs even after a failed read, so the entry is closed with whatever bytes
                    // were already copied and the next entry can start.
                    zipOutSteam.closeEntry();
                    if (null != inputStream) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else if (file.isDirectory()) {
            //File directory
            String fileList[] = file.list();
            //If the sub-file/folder that has no file is a blank folder
            if (fileList.length <= 0) {
                ZipEntry zipEntry = new ZipEntry(StringLogUtils.newBuilderWith(filename).append(File.separator).toString());
                try {
                    zipOutSteam.putNextEntry(zipEntry);
                    zipOutSteam.closeEntry();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            //If there are sub-files/folders, recursive
            for (String fileName : fileList) {
                ZipFilesLog(basePath, StringLogUtils.appendTwoAndBuild
                    (StringLogUtils.newBuilderWith(filename), File.separator, fileName), zipOutSteam, outputPath);
            }
        }

    }

    /**
     * @param folderPath  Folder to compress
     * @param outPathName zip file path
     */
    public static void ZipFolder(String folderPath, String outPathName, int msg)
        throws Exception {
        // Opening the FileOutputStream truncates any existing file at outPathName.
        ZipOutputStream zipOutSteam = new ZipOutputStream(new FileOutputStream(outPathName));

        File file = new File(folderPath);
        ZipFiles(file.getParent() + File.separator, file.getName(), zipOutSteam);
        // finish writes the archive's central directory; without it the file cannot be read as a
        // zip.
        zipOutSteam.finish();
        zipOutSteam.close();
        // Reached only when no exception occurred, so the message signals a complete archive.
        sendZipMessage(msg);

    }

    public static void ZipFolderLog(String folderPath, String outPathName) {
        ZipOutputStream zipOutSteam = null;
        try {
            zipOutSteam = new ZipOutputStream(new FileOutputStream(outPathName));

            File file = new File(folderPath);
            // outPathName is passed as the path to exclude, so an output placed inside folderPath
            // is not added to itself.
            ZipFilesLog(file.getParent() + File.separator, file.getName(), zipOutSteam, outPathName);
        } catch (Exception e) {
            Log.e(TAG, "Exception in ZipFolder: " + e.getMessage());
        } finally {
            // The archive is finished and closed even after an error, so the entries written so
            // far stay readable.
            if (zipOutSteam != null) {
                try {
                    zipOutSteam.finish();
                    zipOutSteam.close();
                } catch (IOException e) {
                    Log.e(TAG, "Exception in outZip.finish: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Replaces the handler for all later ZipFolder calls.
     */
    public static void setHandler(Handler handler) {
        myHandler = handler;
    }
}
