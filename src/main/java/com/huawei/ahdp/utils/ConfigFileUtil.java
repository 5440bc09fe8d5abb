/*
 * Reads and writes single keys in a Java properties file; config_path is a default location on
 * external storage. Both operations first load the whole file into a Properties object. A missing
 * or unopenable file gives an empty set, so a read returns null and a write creates a file holding
 * only the new key. A write updates the key in memory and rewrites the whole file, which keeps the
 * other keys that were loaded.
 */
package com.huawei.ahdp.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class ConfigFileUtil {
    private static final String TAG = "ConfigFile";

    public static final String WEBVIEW_TIMEOUT = "webview_timeout";
    public static final String SIGNIN_HUAWEI_TIMEOUT = "signin_huawei_timeout";

    public static final String config_path
            = Environment.getExternalStorageDirectory() + "/CloudPC/config.txt";

    /**
     * Never returns null. Every failure is logged and yields whatever was loaded so far, possibly
     * nothing.
     */
    private static Properties LoadPropertiesFromConfig(String path) {
        Properties properties = new Properties();
        File properties_file = new File(path);
        if (!properties_file.exists()) {
            Log.w(TAG, "Config file path: " + path + " not exits.");
            return properties;
        }

        InputStream input = null;
        try {
            input = new FileInputStream(path);
        } catch (FileNotFoundException fnf) {
            fnf.printStackTrace();
            return properties;
        }

        try {
            properties.load(input);
        } catch (IOException ie) {
            Log.e(TAG, "Load config file error: " + ie.toString());
        }
        try {
            // Closed separately so that the stream is closed even after a failed load.
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return properties;
    }

    /**
     * Returns null when the file is missing or the key is absent.
     */
    public static String ReadKeyFromProperties(String path, String key) {
        Properties properties = LoadPropertiesFromConfig(path);

        return properties.getProperty(key);
    }

    /**
     * Returns true only when the file was written. Any IOException, including one from opening the
     * file, gives false.
     */
    public static boolean WriteProperties(String path, String key, String value) {
        Log.v(TAG, "Set config, key:" + key + " value: " + value + " to " + path);
        OutputStream output = null;
        Properties properties = LoadPropertiesFromConfig(path);

        try {

            File properties_file = new File(path);

            File parent_file = new File(properties_file.getParent());

            if (!parent_file.exists()) {
                Log.i(TAG, "The path is not exist, create "
                        + properties_file.getParent());
                // The result of mkdirs is not checked. If the directory still does not exist,
                // opening the stream below throws and the method returns false.
                parent_file.mkdirs();
            }
            // Opening the stream truncates the file. The earlier contents survive only because
            // they were loaded into properties first.
            output = new FileOutputStream(path);
            properties.setProperty(key, value);

            // Write exported configuration to file
            properties.store(output, "CloudPC auto modify");
            return true;
        } catch (IOException intent) {
            intent.printStackTrace();

            /* set request failed, return */
            Log.i(TAG, "Set config failed! Exception: " + intent.toString());
            return false;
        } finally {
            // Output is null only if an exception came before the stream was opened.
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
