/*
 * Looks up configuration values either in a text asset of key=value lines or in the app's manifest
 * meta data. Each lookup returns an empty or zero value instead of throwing when the source cannot
 * be read.
 */
package com.huawei.ahdp.impl.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.huawei.ahdp.utils.Log;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads key=value entries from asset config files and meta data.
 */
public class ConfigFileUtil {
    private Context context = null;

    public ConfigFileUtil(Context context) {
        super();
        this.context = context;
    }

    /**
     * Reads the whole asset as UTF-8, then scans it line by line and returns the value of the
     * first line whose part before "=" equals key. For example, the line "server=abc" with key
     * "server" gives "abc". A read failure leaves the text empty, so the method returns "".
     */
    public String readAssetProperty(String fileName, String key) {
        String result = "";
        try {
            InputStream input = context.getAssets().open(fileName);
            byte[] buffer = new byte[input.available()];
            input.read(buffer);
            result = new String(buffer, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String[] allProperties = result.split("\n");
        for (String perProperty : allProperties) {
            // A line is used only when it splits into exactly two parts. So "a=b=c" and a line
            // with an empty value such as "a=" never match.
            String[] property = perProperty.split("=");
            if (property.length == 2) {
                if (property[0].equals(key)) {
                    return property[1];
                }
            }
        }
        return "";
    }

    /**
     * @param context context
     * @param key key
     * @return the int meta data value for the key, or 0 if unavailable
     */
    public static int getMetaIntData(Context context, String key){
        if(context == null){
            return 0;
        }
        int aid = 0;
        try {
            String pkname = context.getPackageName();
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(pkname, PackageManager.GET_META_DATA);
            // Bundle.getInt returns 0 when the key is absent, the same value as the lookup-failure
            // path.
            aid = appInfo.metaData.getInt(key);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("ConfigFileUtil", "Get appid from meta data exception: " + e.getMessage());
        }
        return aid;
    }
}
