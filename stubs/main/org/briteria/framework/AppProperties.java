/*
 * Stand-in for the vendor framework class org.briteria.framework.AppProperties (not served by any
 * registry): the application settings, read from application.properties in the application home
 * folder (system property beetle.application.home.path, which WccEncrypter.init sets and fills).
 * Without the file no key is set, so the callers' defaults apply.
 */
package org.briteria.framework;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

public final class AppProperties {
    private static final String HOME_PATH = "beetle.application.home.path";
    private static final String FILE_NAME = "application.properties";

    private static Properties properties = null;
    private static String loadedHome = null;

    private AppProperties() {
    }

    /**
     * (Re)reads the settings of the current application home folder.
     */
    public static synchronized void load() {
        Properties p = new Properties();
        String home = System.getProperty(HOME_PATH);
        if (home != null && !home.isEmpty()) {
            File file = new File(home, FILE_NAME);
            if (file.isFile()) {
                try (Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
                    p.load(in);
                } catch (IOException e) {
                    throw new AppRuntimeException("Cannot read " + file, e);
                }
            }
        }
        properties = p;
        loadedHome = home;
    }

    /**
     * The trimmed value, or null when unset. Loads on first use and again when the home folder
     * has changed since.
     */
    public static synchronized String get(String key) {
        String home = System.getProperty(HOME_PATH);
        if (properties == null || (home == null ? loadedHome != null : !home.equals(loadedHome))) {
            load();
        }
        String value = properties.getProperty(key);
        return value == null ? null : value.trim();
    }

    public static String get(String key, String defaultValue) {
        String value = get(key);
        return (value == null || value.isEmpty()) ? defaultValue : value;
    }

    public static boolean getAsBoolean(String key, boolean defaultValue) {
        String value = get(key);
        return (value == null || value.isEmpty()) ? defaultValue : Boolean.parseBoolean(value);
    }
}
