/*
 * Maps plain filesystem paths onto Storage Access Framework documents so that files on granted
 * storage roots can be created, read, written, copied, renamed and deleted. Existence, type, size
 * and timestamp checks read the raw path through a file-backed DocumentFile. The path-based
 * content and mutating operations first resolve the path through getDocumentFile, which walks the
 * granted tree URI down from the storage base path and creates missing segments on the way.
 * Capacity queries use StatFs on the raw path. StorageInfo must already hold a context and its
 * granted roots, because path resolution and stream opening depend on it.
 */
package com.huawei.ahdp.fdRedir;

import android.os.StatFs;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class FileHelper {
    /**
     * Matches any one of backslash, slash, colon, asterisk, question mark, double quote, angle
     * brackets, pipe, or the control characters 0x01 to 0x1F and 0x7F; a single hit is enough to
     * reject a name.
     */
    private static final Pattern FILENAME_REGEX = Pattern.compile("[\\\\\\/:\\*\\?\"<>\\|\\x01-\\x1F\\x7F]", Pattern.CASE_INSENSITIVE);

    private static final String TAG = "FileHelper";

    /**
     * Streams the source document into the destination through the content resolver in 16 KiB
     * chunks. Both ends are resolved with isDir false, so a missing destination file is created
     * first, along with any missing parent directories. Returns false when any step throws.
     */
    public static boolean copyFile(String src, String dst) {
        InputStream is = null;
        OutputStream os = null;

        try {
            DocumentFile srcDoc = FileHelper.getDocumentFile(src, false);

            is = StorageInfo.getContext().getContentResolver().openInputStream(srcDoc.getUri());

            // A null document from getDocumentFile makes getUri throw, which is caught and gives
            // false.
            DocumentFile dstDoc = FileHelper.getDocumentFile(dst, false);

            os = StorageInfo.getContext().getContentResolver().openOutputStream(dstDoc.getUri());

            if ((os != null) && (is != null)) {
                byte[] buffer = new byte[16 * 1024];
                int length;

                while ((length = is.read(buffer)) != -1) {
                    os.write(buffer, 0, length);
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                os.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * An existing path counts as success only if it is already a directory. Otherwise every
     * missing segment is created as a directory, and the result is whether the final document
     * exists.
     */
    public static boolean createDirectory(String file) {
        if (isExist(file)) {
            return isDirectory(file);
        }

        DocumentFile df = getDocumentFile(file, true);
        if (df == null) {
            return false;
        }

        return df.exists();
    }

    /**
     * An existing path counts as success only if it is not a directory. Otherwise the last segment
     * is created as a file and any missing parents are created as directories.
     */
    public static boolean createFile(String file) {
        if (isExist(file)) {
            return !isDirectory(file);
        }

        DocumentFile df = getDocumentFile(file, false);
        if (df == null) {
            return false;
        }
        return df.exists();
    }

    /**
     * Missing paths count as already deleted. A directory is emptied depth first through the
     * DocumentFile overload before it is deleted itself; the children's results are ignored, so
     * only the final delete decides the return value.
     */
    public static boolean deleteFile(String file) {
        if (!isExist(file)) {
            return true;
        }
        // The path exists, so the walk finds every segment and creates nothing; isDir would matter
        // only for a missing segment.
        DocumentFile df = getDocumentFile(file, isDirectory(file));
        if (df == null) {
            return false;
        }

        if (df.isDirectory()) {
            DocumentFile[] children = df.listFiles();
            if ((children != null) && (children.length > 0)) {
                for (DocumentFile child : children) {
                    deleteFile(child);
                }
            }
        }

        return df.delete();
    }

    /**
     * A missing path gives 0 instead of reaching StatFs; otherwise the result is the number of
     * bytes available to the app on the filesystem that holds the path.
     */
    public static long getAvailableBytes(String file) {
        if (!isExist(file)) {
            return 0L;
        }
        StatFs stat = new StatFs(file);
        return stat.getAvailableBytes();
    }

    // Walks the tree document of the storage root down to the given path,
    // creating any missing directory (or, for the last segment, file).
    public static DocumentFile getDocumentFile(String file, boolean isDir) {
        DocumentFile parentDocument;
        // For example, "/storage/emulated/0/Download/a.txt" has the base "/storage/emulated/0".
        String basePath = StorageInfo.getBasePath(file);
        parentDocument = null;
        try {
            if (basePath == null) {
                return null;
            }

            parentDocument = DocumentFile.fromTreeUri(StorageInfo.getContext(), StorageInfo.getBaseUriByPath(file));

            // The base path itself, with or without a trailing slash, maps to the tree root.
            if (basePath.equals(file) || (basePath + "/").equals(file)) {
                return parentDocument;
            }

            // With base "/storage/emulated/0" and file "/storage/emulated/0/Download/a.txt",
            // cutting off the base and its slash leaves "Download/a.txt", which splits into
            // ["Download", "a.txt"].
            String[] paths = file.substring(basePath.length() + 1).split("\\/");
            for (int i = 0; i < paths.length; ++i) {
                String name = paths[i];
                // Each level lists all children and looks for an exact name match.
                DocumentFile[] children = parentDocument.listFiles();
                DocumentFile doc = null;
                for (DocumentFile child : children) {
                    if (name.equals(child.getName())) {
                        doc = child;
                        break;
                    }
                }

                if (doc == null) {
                    // Only the last segment, and only when isDir is false, becomes a file with
                    // MIME type "image"; every earlier segment becomes a directory.
                    if ((i >= paths.length - 1) && (!isDir)) {
                        parentDocument = parentDocument.createFile("image", paths[i]);
                    } else {
                        parentDocument = parentDocument.createDirectory(paths[i]);
                    }
                } else {
                    parentDocument = doc;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure clears the stored list of granted roots by saving an empty list.
            StorageInfo.saveStorageInfos(new ArrayList<StorageInfo>());
        }
        // After an exception this holds whatever level the walk had reached, possibly null.
        return parentDocument;
    }

    /**
     * Reads the raw path rather than the tree and converts milliseconds to seconds, so 5500 ms
     * becomes 5.
     */
    public static long getFileLastModifiedTime(String file) {
        DocumentFile df = DocumentFile.fromFile(new File(file));

        return df.lastModified() / 1000;
    }

    /**
     * Resolves the path as a directory, creating it if missing, and returns its child names.
     * Returns null when resolution fails, when the directory is empty, or when the document is not
     * a directory.
     */
    public static String[] getFileList(String file) {
        DocumentFile df = getDocumentFile(file, true);
        if (df == null) {
            return null;
        }

        String[] fileList = null;
        if (df.isDirectory()) {
            DocumentFile[] children = df.listFiles();
            if (children.length <= 0) {
                return null;
            }

            fileList = new String[children.length];
            for (int i = 0; i < children.length; ++i) {
                fileList[i] = children[i].getName();
            }
        }
        return fileList;
    }

    /**
     * The size comes from the raw path, not from the tree document.
     */
    public static long getFileSize(String file) {
        DocumentFile df = DocumentFile.fromFile(new File(file));
        df.length();
        return df.length();
    }

    /**
     * Same rule as getAvailableBytes, but reports free bytes, which include space reserved for the
     * system.
     */
    public static long getFreeBytes(String file) {
        if (!isExist(file)) {
            return 0L;
        }
        StatFs stat = new StatFs(file);
        return stat.getFreeBytes();
    }

    /**
     * Everything before the last slash: "/a/b/c.txt" gives "/a/b", and "/a/b/" gives "/a/b".
     */
    public static String getParent(String path) {
        int index = path.lastIndexOf('/');
        return path.substring(0, index);
    }

    /**
     * Returns 0 for a missing path, otherwise the total size of the filesystem that holds it.
     */
    public static long getTotalBytes(String file) {
        if (!isExist(file)) {
            return 0L;
        }
        StatFs stat = new StatFs(file);
        return stat.getTotalBytes();
    }

    /**
     * Like isExist, this checks the raw path rather than walking the granted tree.
     */
    public static boolean isDirectory(String file) {
        DocumentFile df = DocumentFile.fromFile(new File(file));
        return df.isDirectory();
    }

    public static boolean isExist(String file) {
        DocumentFile df = DocumentFile.fromFile(new File(file));
        return df.exists();
    }

    /**
     * Requires the path to exist, then asks the tree document, so the result reflects the SAF
     * grant rather than java.io permissions.
     */
    public static boolean isReadable(String file) {
        if (!isExist(file)) {
            return false;
        }
        DocumentFile df = getDocumentFile(file, isDirectory(file));
        if (df == null) {
            return false;
        }

        return df.canRead();
    }

    /**
     * Rejects any name that contains a FILENAME_REGEX character, as well as the names "." and
     * "..".
     */
    public static boolean isValidFilename(String name) {
        return (!FILENAME_REGEX.matcher(name).find()) && (!".".equals(name)) && (!"..".equals(name));
    }

    /**
     * Same steps as isReadable, but asks the tree document for write access.
     */
    public static boolean isWritable(String file) {
        if (!isExist(file)) {
            return false;
        }
        DocumentFile df = getDocumentFile(file, isDirectory(file));
        if (df == null) {
            return false;
        }

        return df.canWrite();
    }

    /**
     * Reads up to length bytes into data starting at index 0, from byte position offset in the
     * file. Returns the count read, -1 if the stream ends exactly at offset, and 0 for a
     * non-positive length, a missing document or any failure.
     */
    public static int readFileData(String file, byte[] data, int length, int offset) {
        if (length <= 0) {
            return 0;
        }

        InputStream is = null;
        int len = 0;
        try {
            DocumentFile df = getDocumentFile(file, false);
            if (df == null) {
                return 0;
            }
            is = StorageInfo.getContext().getContentResolver().openInputStream(df.getUri());

            if (is != null) {
                long skip = offset;
                // skip may move past fewer bytes than asked, so the loop repeats until the offset
                // is used up; for example, offset 10000 might take 8192 and then 1808. A
                // non-positive result is treated as end of file, and the thrown exception is
                // caught so the method returns 0.
                while (skip > 0L) {
                    long temp = is.skip(skip);
                    if (temp <= 0L) {
                        throw new RuntimeException(file + ": unexpected EOF");
                    }
                    skip -= temp;
                }
                // A single read, which may return fewer bytes than length.
                len = is.read(data, 0, length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return len;
    }

    /**
     * A destination containing "/.Trash" turns the rename into a plain delete of the source. A
     * directory that stays under the same parent is renamed in place. Otherwise the tree is
     * rebuilt at the destination by recursing into subdirectories and copying files, and the
     * source is deleted only if every step succeeded. A file is copied and then deleted, and the
     * delete is skipped when the copy fails.
     */
    public static boolean renameFile(String src, String desc) {
        if (desc.indexOf("/.Trash") != -1) {
            return deleteFile(src);
        }
        boolean isDirectory = isDirectory(src);
        boolean ok = true;
        if (isDirectory) {
            DocumentFile file = getDocumentFile(src, true);
            if (getParent(src).equals(getParent(desc))) {
                // The new name is the last segment of desc, so "/x/old" to "/x/new" renames the
                // document to "new".
                return file.renameTo(desc.substring(getParent(desc).length() + 1));
            }
            // Creates the destination directory.
            ok = getDocumentFile(desc, true) != null;
            DocumentFile[] files = file.listFiles();
            for (DocumentFile f : files) {
                if (f.isDirectory()) {
                    // The call comes before "&& ok" so that each child is still moved after an
                    // earlier failure.
                    ok = renameFile(src + File.separator + f.getName(), desc + File.separator + f.getName()) && ok;
                } else {
                    ok = copyFile(src + File.separator + f.getName(), desc + File.separator + f.getName()) && ok;
                }
            }
            if (ok) {
                ok = deleteFile(src);
            }
        } else {
            ok = copyFile(src, desc) && deleteFile(src);
        }

        // Reports whether the copy and delete steps all succeeded.
        return ok;
    }

    /**
     * Writes length bytes from the start of data at byte position offset in the file. Returns
     * length on success and 0 on a non-positive length, a missing document or any failure.
     */
    public static int writeFileData(String file, byte[] data, int length, int offset) {
        if (length <= 0) {
            return 0;
        }
        OutputStream os = null;
        int len = 0;
        try {
            DocumentFile df = getDocumentFile(file, false);
            if (df == null) {
                return 0;
            }
            // Mode "rw" keeps existing contents, and the channel is positioned at offset before writing.
            os = StorageInfo.getContext().getContentResolver().openOutputStream(df.getUri(), "rw");
            if (os != null) {
                ((FileOutputStream) os).getChannel().position(offset);
                os.write(data, 0, length);
                len = length;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                os.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return len;
    }

    /**
     * Same depth-first removal as the path overload, but it works on documents directly, so
     * children need no path resolution.
     */
    public static boolean deleteFile(DocumentFile df) {
        if (!df.exists()) {
            return true;
        }
        if (df.isDirectory()) {
            DocumentFile[] children = df.listFiles();
            if ((children != null) && (children.length > 0)) {
                for (DocumentFile child : children) {
                    deleteFile(child);
                }
            }
        }

        return df.delete();
    }
}
