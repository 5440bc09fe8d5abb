/*
 * Opens the named SharedPreferences file in private mode, so only this app's user id can read or
 * write it.
 */
package com.huawei.ahdp.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtil {
    public static SharedPreferences getSharedPreference(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
