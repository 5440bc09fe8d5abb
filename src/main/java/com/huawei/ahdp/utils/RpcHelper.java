/*
 * Supports a native RPC module. The constructor stores a context and a package name, and
 * initEnvironment passes this object to nNativeInit. The private @Keep methods have no callers in
 * this class and are kept from shrinking so they can be looked up by name. ensureFileExists
 * creates the module and checksum folders under the app's files directory. updateModuleFile copies
 * one file into the module folder when its MD5 differs from the stored record, then saves the new
 * checksum. Each of these two holds a FileLock on its own lock file in the files directory while
 * it works.
 */
package com.huawei.ahdp.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.storage.StorageManager;
import android.support.annotation.Keep;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

@Keep
public class RpcHelper {

    private static final String TAG = "RpcHelper";

    /**
     * Both paths are relative to getFilesDir(). MY_MOD is the folder that receives copied module
     * files. MY_MD5 is also a folder, created by ensureFolder, holding one checksum file per
     * module under the module's own name.
     */
    private static final String MY_MOD = "rpc/lib/abi";
    private static final String MY_MD5 = "rpc/lib/abi.md5";

    /**
     * Used as the chunk size both for the byte-loop copy and for reading input into the MD5
     * digest.
     */
    private static final int FILE_COPY_BUFFER_SIZE = 8192;

    private Context mContext;

    /**
     * Handed back through retrievePackageName. It is the constructor argument, not the context's
     * package name, which ensurePackageFolder uses instead.
     */
    private String mPkgName;

    /**
     * When both streams are file streams, it tries a channel-to-channel transfer from position 0,
     * asking for up to Integer.MAX_VALUE bytes. An IOException there switches to the plain byte
     * loop on the same streams.
     */
    private static void copyFile(InputStream inStream, OutputStream outStream) throws IOException {
        if (inStream instanceof FileInputStream && outStream instanceof FileOutputStream) {
            FileInputStream fis = ((FileInputStream)inStream);
            FileOutputStream fos = ((FileOutputStream)outStream);
            try {
                FileChannel channelIn = fis.getChannel();
                FileChannel channelOut = fos.getChannel();
                channelIn.transferTo(0, Integer.MAX_VALUE, channelOut);
            } catch (IOException ex) {
                copyFileFallback(inStream, outStream);
            }
        } else {
            copyFileFallback(inStream, outStream);
        }
    }

    private static void copyFileFallback(InputStream inStream, OutputStream outStream) throws IOException {
        byte[] buf = new byte[FILE_COPY_BUFFER_SIZE];
        while (true) {
            int len = inStream.read(buf);
            // Stops only at end of stream (-1); a zero-length read writes nothing and loops again.
            if (len < 0) {
                break;
            }
            outStream.write(buf, 0, len);
        }
    }

    @Keep
    private void ensureFileExists(String lib, String exe) {
        File fileDir = mContext.getFilesDir();
        FileOutputStream lockFos;
        try {
            File lockFile = new File(fileDir, ".lck.rpc");
            // Opening the lock file with FileOutputStream creates it if absent. Only the lock
            // taken on its channel matters, not its contents.
            lockFos = new FileOutputStream(lockFile);
        } catch (Exception e) {
            Log.e(TAG, "Failed to open lock file: " + e);
            return;
        }
        FileChannel channel = lockFos.getChannel();
        FileLock lock;
        try {
            // lock() blocks until no other process holds this file's lock, so the folder creation
            // below runs one holder at a time.
            lock = channel.lock();
        } catch (IOException ex) {
            Log.e(TAG, "Failed to lock channel for further opts.");
            try {
                channel.close();
            } catch (IOException ex1) {
                ex.printStackTrace();
            }
            return;
        }

        try {
            ensureFolder(fileDir, MY_MOD);
            ensureFolder(fileDir, MY_MD5);
        } finally {
            try {
                lock.release();
            } catch (IOException ex) {
                Log.e(TAG, "Failed to release lock: " + ex);
            }
            try {
                channel.close();
            } catch (IOException ex) {
                Log.e(TAG, "Failed to close channel: " + ex);
            }
        }
    }

    private void ensureFolder(File fileDir, String pathname) {
        File myMod = new File(fileDir, pathname);
        if (!myMod.exists()) {
            myMod.mkdirs();
        }
    }

    @Keep
    private void ensurePackageFolder() {
        String packageName = mContext.getPackageName();
        try{
            // getVolumePaths is called by reflection, and Android/data/<package>/files is created
            // under the last returned volume path. Any failure, including an empty array, is
            // caught and only printed.
            StorageManager sm = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
            Method getVolumePaths = sm.getClass().getMethod("getVolumePaths");
            String[] paths = (String[]) getVolumePaths.invoke(sm);
            File dir = new File(paths[paths.length - 1] + "/Android/data/" + packageName + "/files");
            if (!dir.exists()) {
                Log.v(TAG, "RPC: create directory for: " + dir);
                dir.mkdirs();
            }
         }catch (Exception e){
            e.printStackTrace();
        }
    }

    private String myExe(String os, String abi) {
        // The result is nativeLibraryDir plus "/" plus abi; for abi "x" that is
        // <nativeLibraryDir>/x.
        return myLib() + "/" + abi;
    }

    private String myLib() {
        ApplicationInfo appInfo = mContext.getApplicationInfo();
        return appInfo.nativeLibraryDir;
    }

    private String myMd5() {
        return mContext.getFilesDir().getAbsolutePath() + "/" + MY_MD5;
    }

    private String myMod() {
        return mContext.getFilesDir().getAbsolutePath() + "/" + MY_MOD;
    }

    /**
     * Checks run from cheap to costly. A missing source gives false, since there is nothing to
     * copy. A missing target, a missing checksum file or a length mismatch gives true without
     * hashing. Only otherwise is the source hashed and compared with the stored checksum. Any
     * exception while comparing also gives true, so errors lead to a fresh copy.
     */
    private boolean needCopyFile(File fileA, File fileB, File md5File) {
        if (!fileA.exists()) {
            Log.w(TAG, "Need copy file: Abort: Missing source file: " + fileA.getName());
            return false;
        }
        if (!fileB.exists() || !md5File.exists()) {
            Log.v(TAG, "Need copy file: Missing File: T: " + fileB.exists() + ", M: " + md5File.exists());
            return true;
        }
        try {
            if (fileA.length() != fileB.length()) {
                Log.v(TAG, "Need copy file: len: A: " + fileA.length() + ", B: " + fileB.length());
                return true;
            }
        } catch (Exception ex) {
            Log.v(TAG, "Need copy file: Compare Size: " + ex);
            ex.printStackTrace();
            return true;
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(fileA);
            String fa = Md5.checksum(fis);
            // A null or empty hash, as when MD5 is unavailable, forces a copy because there is
            // nothing to compare.
            if (TextUtils.isEmpty(fa)) {
                Log.v(TAG, "Need copy file: FN: empty checksum: " + fa);
                return true;
            }
            String fb = retrieveMd5(md5File);
            // fb is null when the checksum file could not be read; fa is non-empty here, so equals
            // returns false and a copy follows.
            if (!fa.equals(fb)) {
                Log.v(TAG, "Need copy file: MD5: A: " + fa + ", B: " + fb);
                return true;
            }
            Log.v(TAG, "Need copy file: NO: MD5: " + fa + " <- " + fileA.getName());
            return false;
        } catch (Exception ex) {
            Log.w(TAG, "Need copy file: Failed to compare checksum: " + fileA.getName() + ", e: " + ex);
            ex.printStackTrace();
            return true;
        } finally {
            if (fis != null) {
                try { fis.close();} catch (Exception ex) {ex.printStackTrace();}
            }
        }
    }

    private String retrieveMd5(File file) {
        String md5sum = null;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(file));
            // Only the first line is read; an empty file yields null, like a read failure.
            md5sum = br.readLine();
            return md5sum;
        } catch (Exception ex) {
            Log.w(TAG, "Failed to retrieve md5 from: " + file + ", e: " + ex);
        } finally {
            if (br != null) {
                try { br.close();} catch (Exception ex) {ex.printStackTrace();}
            }
        }
        return null;
    }

    @Keep
    private String retrievePackageName() {
        return mPkgName;
    }

    private void saveMd5(File md5File, String md5sum) {
        // The checksum is written to a .tmp file inside the checksum folder and then renamed onto
        // md5File, so the record is replaced in one step.
        File tmp = new File(myMd5(), ".tmp");
        BufferedWriter bw = null;
        try {
            bw =  new BufferedWriter(new FileWriter(tmp));
            // No newline is written; retrieveMd5 still gets the value because readLine returns a
            // final line without a terminator.
            bw.write(md5sum, 0, md5sum.length());
        } catch (Exception ex) {
            Log.w(TAG, "Failed to save md5sum to: " + md5File.getName() + ", e: " + ex);
        } finally {
            if (bw != null) {
                try { bw.close();} catch (Exception ex) {ex.printStackTrace();}
            }
        }
        tmp.renameTo(md5File);
    }

    @Keep
    private void updateModuleFile(String fileName) {
        File fileDir = mContext.getFilesDir();
        // A null or empty name returns before the lock file is opened.
        if (TextUtils.isEmpty(fileName)) {
            Log.w(TAG, "Update Module File: Empty file name: " + fileName);
            return;
        }
        FileOutputStream lockFos;
        try {
            // This lock file is separate from the .lck.rpc file used by ensureFileExists, so
            // module copying and folder creation do not wait on each other.
            File lockFile = new File(fileDir, ".lck.mod");
            lockFos = new FileOutputStream(lockFile);
        } catch (Exception e) {
            Log.e(TAG, "Failed to open lock file: " + e);
            return;
        }
        FileChannel channel = lockFos.getChannel();
        FileLock lock;
        try {
            lock = channel.lock();
        } catch (IOException ex) {
            Log.e(TAG, "Failed to lock channel for further opts.");
            try {
                channel.close();
            } catch (IOException ex1) {
                ex.printStackTrace();
            }
            return;
        }

        // Target and checksum file share the source's base name. For example, source /x/m.so maps
        // to rpc/lib/abi/m.so and rpc/lib/abi.md5/m.so under the files directory.
        File src = new File(fileName);
        File dst = new File(myMod() + "/" + src.getName());
        File md5File = new File(myMd5() + "/" + src.getName());

        try {
            if (needCopyFile(src, dst, md5File)) {
                // The old target and checksum are deleted first. If the copy then fails, neither
                // stale file remains, and the next call finds them missing and copies again.
                md5File.delete();
                dst.delete();
                Log.v(TAG, "Update module file: " + src.getName());
                updateModuleFileLocked(src, dst);
                // A missing dst means the copy did not complete. Returning here saves no checksum,
                // and the outer finally still releases the lock.
                if (!dst.exists()) {
                    return;
                }
                // Update module md5sum:
                FileInputStream fis = null;
                try {
                    // The checksum is computed again from the source path, not from the copy, and
                    // is saved only when non-empty.
                    fis = new FileInputStream(fileName);
                    String md5sum = Md5.checksum(fis);
                    if (!TextUtils.isEmpty(md5sum))
                        saveMd5(md5File, md5sum);
                } catch (IOException ex) {
                    ex.printStackTrace();
                } finally {
                    if (null != fis) {
                        try { fis.close();} catch (IOException ex) {ex.printStackTrace();}
                    }
                }
            }
        } finally {
            try {
                lock.release();
            } catch (IOException ex) {
                Log.e(TAG, "Failed to release lock: " + ex);
            }
            try {
                channel.close();
            } catch (IOException ex) {
                Log.e(TAG, "Failed to close channel: " + ex);
            }
        }
    }

    /**
     * Runs while updateModuleFile holds the .lck.mod lock, which keeps other lock holders from
     * using the same .tmp name in the module folder at once.
     */
    private void updateModuleFileLocked(File src, File dst) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        // Copying goes through a temporary file renamed onto dst, so a partial copy is never
        // visible under the final name; a failed copy removes the temporary file and skips the rename.
        File tmp = new File(myMod(), ".tmp");
        try {
            fis = new FileInputStream(src);
            fos = new FileOutputStream(tmp);

            copyFile(fis, fos);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                fos.close();
            } catch (Exception ex) {
                // ignore
            }
            tmp.delete();
            return;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ex) {
                    // ignore
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ex) {
                    // ignore
                }
            }
        }
        // The boolean result of renameTo is not checked here; updateModuleFile tests whether dst
        // exists afterwards.
        tmp.renameTo(dst);
    }

    private static native void nNativeInit(RpcHelper rpcHelper);

    /**
     * checksum reads the stream until read returns a non-positive count and returns the digest as
     * lowercase hex, 32 characters for MD5. It returns null if MD5 is unavailable. The caller owns
     * the stream and must close it.
     */
    private static final class Md5 {

        public static String checksum(InputStream fis) throws IOException {
            MessageDigest md;
            try {
                md = MessageDigest.getInstance("MD5");
            }  catch (NoSuchAlgorithmException e) {
                return null;
            }
            byte[] buffer = new byte[FILE_COPY_BUFFER_SIZE];
            int numRead;
            while ((numRead = fis.read(buffer)) > 0) {
                md.update(buffer, 0, numRead);
            }

            byte[] md5sum = md.digest();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < md5sum.length; ++i) {
                // Formatting a byte with %02x treats negative values as unsigned, so (byte)-1
                // prints ff and every byte gives exactly two digits.
                sb.append(String.format("%1$02x", md5sum[i]));
            }
            return sb.toString();
        }
    }

    /**
     * Both references are stored as given and kept for the helper's lifetime; every path and lock
     * location is derived from this context.
     */
    public RpcHelper(Context context, String pkgName) {
        mContext = context;
        mPkgName = pkgName;
    }

    @Keep
    public void initEnvironment() {
        // nNativeInit is a native method; the library that provides it must already be loaded, or
        // this call throws UnsatisfiedLinkError.
        nNativeInit(this);
    }
}
