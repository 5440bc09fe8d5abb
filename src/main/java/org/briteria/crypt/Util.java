package org.briteria.crypt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.briteria.framework.AppRuntimeException;

/**
 * 文件和摘要工具
 */
final class Util {
    private static final String HOME_PATH = "beetle.application.home.path";

    private Util() {
    }

    /**
     * SHA-256 of the UTF-8 text as upper-case hex, e.g. for lock file names.
     */
    static String getSecureHash(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The same text always gives the same hash, so a name built from it points at the same
            // file in every process.
            return EncryptHelper.parseByte2HexStr(md.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new AppRuntimeException(e);
        }
    }

    /**
     * Writes the text as UTF-8. It goes to a temporary file first and is then renamed, so a reader
     * never sees a half-written file.
     */
    static void writeFile(String filename, String data) {
        File file = new File(filename);
        File tmp = new File(filename + ".tmp");
        EncryptHelper.createFile(tmp);
        EncryptHelper.saveToFile(tmp, data);
        // renameTo reports failure by returning false, not by throwing, so each step is checked.
        if (!tmp.renameTo(file)) {
            // Some file systems refuse to rename over an existing file.
            if (!file.delete() || !tmp.renameTo(file)) {
                throw new AppRuntimeException("Cannot write " + filename);
            }
        }
    }

    /**
     * The whole file is read as UTF-8. A missing or unreadable file throws AppRuntimeException.
     */
    static String readFile(String filename) {
        InputStream in = null;
        try {
            in = new FileInputStream(filename);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AppRuntimeException(e);
        } finally {
            EncryptHelper.close(in);
        }
    }

    /**
     * A file in the application home folder (system property beetle.application.home.path).
     */
    static File homeFile(String name) {
        String home = System.getProperty(HOME_PATH);
        // An empty property counts as unset. Every home-folder file depends on it, so nothing in
        // the store, components or default lock folder works without it.
        if (home == null || home.isEmpty()) {
            throw new AppRuntimeException("Application home path is not set");
        }
        return new File(home, name);
    }
}
