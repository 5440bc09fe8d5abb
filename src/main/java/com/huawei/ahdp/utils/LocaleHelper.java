/*
 * Gives contexts the device's system locale, read from the system resources rather than from the
 * app's own configuration.
 */
package com.huawei.ahdp.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * The locale the screens use: the system's.
 */
public class LocaleHelper {
    public static Locale getSystemLocale() {
        return Resources.getSystem().getConfiguration().locale;
    }

    public static Locale getNewLocale() {
        return getSystemLocale();
    }

    /**
     * The configuration is copied first, so the passed context keeps its own. Only the returned
     * context carries the system locale.
     */
    public static Context onAttach(Context context) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(getNewLocale());
        return context.createConfigurationContext(configuration);
    }
}
