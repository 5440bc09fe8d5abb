/*
 * Reads and writes typed values in the private "virtual_key_config" preferences file, and also
 * keeps there a short per-user list of recently used keyboard ids. That list is stored under
 * "lru_keyboard" plus the current user id as a JSON array of id strings, oldest first, converted
 * through JsonUtil. saveLruKeyboard appends, deleteLruKeyboard removes, and getLruKeyboards turns
 * the ids into GameKeyboard objects through KeyboardsLocalDataSource. Writes use apply(), which
 * updates the in-memory values at once and saves to disk in the background.
 */
package com.huawei.ahdp.virtualkeyboard.utils;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.ahdp.virtualkeyboard.HwVirtualKeyBoardManager;
import com.huawei.ahdp.virtualkeyboard.data.po.GameKeyboard;
import com.huawei.ahdp.virtualkeyboard.data.source.local.KeyboardsLocalDataSource;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SharedPreferencesUtil {
    public static final String HW_INTERNAL_KEYBOARD_VERSION = "hw_internal_keyboard_version";
    public static final int LRU_KEYBOARD_SIZE = 3;
    public static final String KEYBOARD_INIT = "keyboard_init";
    public static final String KEY_ALPHA_VALUE = "key_alpha_value";
    private static final String TAG = "SharedPreferencesUtil";

    private SharedPreferencesUtil() {

    }

    /**
     * Every accessor opens the same file, so all keys share one namespace; each getter returns def
     * when the key is absent.
     */
    public static void putIntValue(Context context, String key, int value) {
        context.getSharedPreferences("virtual_key_config", Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }

    public static int getIntValue(Context context, String key, int def) {
        return context.getSharedPreferences("virtual_key_config", Context.MODE_PRIVATE).getInt(key, def);
    }

    public static void putLongValue(Context context, String key, long value) {
        context.getSharedPreferences("virtual_key_config", Context.MODE_PRIVATE).edit().putLong(key, value).apply();
    }

    public static long getLongValue(Context context, String key, long def) {
        return context.getSharedPreferences("virtual_key_config", Context.MODE_PRIVATE).getLong(key, def);
    }

    public static void putStringValue(Context context, String key, String value) {
        context.getSharedPreferences("virtual_key_config", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String getStringValue(Context context, String key, String def) {
        return context.getSharedPreferences("virtual_key_config", Context.MODE_PRIVATE).getString(key, def);
    }

    public static void putBooleanValue(Context context, String key, boolean value) {
        context.getSharedPreferences("virtual_key_config", Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }

    public static boolean getBooleanValue(Context context, String key, boolean def) {
        return context.getSharedPreferences("virtual_key_config", Context.MODE_PRIVATE).getBoolean(key, def);
    }

    public static void remove(Context context, String key) {
        context.getSharedPreferences("virtual_key_config", Context.MODE_PRIVATE).edit().remove(key).apply();
    }

    public static void clear(Context context) {
        // Removes every key in the file, including every user's recently used list.
        context.getSharedPreferences("virtual_key_config", Context.MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * Appends the keyboard's id unless it is already listed, in which case nothing changes and its
     * position is kept. With a limit of 3 and stored ["5","7","9"], saving 11 drops "5" and stores
     * ["7","9","11"]. Only one entry is dropped per call, so a list already longer than the limit
     * keeps its length.
     */
    public static void saveLruKeyboard(Context context, int lruKeyboardSize, GameKeyboard gameKeyboard) {
        if (gameKeyboard == null) {
            LogUtil.d(TAG, "saveLruKeyboard fail gameKeyboard == null");
            return;
        }
        // The LRU list is stored per user.
        String str = HwVirtualKeyBoardManager.getInstance().getUserId();
        // A null user id still forms a key, "lru_keyboardnull", through string concatenation.
        String KEY = "lru_keyboard" + str;
        List<String> strList = new ArrayList(1);
        String lruString = getStringValue(context, KEY, "");
        if (TextUtils.isEmpty(lruString)) {
            strList.add("" + gameKeyboard.getId());
        } else {
            try {
                strList = JsonUtil.jsonArray2IdsList(new JSONArray(lruString));
                if (strList.contains("" + gameKeyboard.getId())) {
                    LogUtil.d(TAG, "saveLruKeyboard fail contains gameKeyboard");
                    return;
                } else if (strList.size() >= lruKeyboardSize) {
                    strList.remove(0);
                }
                 strList.add("" + gameKeyboard.getId());
            } catch (JSONException ex) {
                LogUtil.d(TAG, "saveLruKeyboard JSONException json to list");
            }
        }

        // After a parse failure strList is still the empty list created above, so the length check
        // skips the write and the stored text stays as it was.
        JSONArray jsonArray = JsonUtil.idList2JsonArray(strList);
        if (jsonArray.length() > 0) {
            LogUtil.d(TAG, "saveLruKeyboard jsonArray.toString()-->" + jsonArray.toString());
            putStringValue(context, KEY, jsonArray.toString());
        }
        LogUtil.d(TAG, "saveLruKeyboard success");
    }

    /**
     * A missing list, an id that is not listed, or stored text that fails to parse leaves storage
     * untouched.
     */
    public static void deleteLruKeyboard(Context context, GameKeyboard gameKeyboard) {
        if (gameKeyboard == null) {
            LogUtil.d(TAG, "deleteLruKeyboard return gameKeyboard == null");
            return;
        }

        String str = HwVirtualKeyBoardManager.getInstance().getUserId();
        String KEY = "lru_keyboard" + str;
        String lruString = getStringValue(context, KEY, "");
        if (TextUtils.isEmpty(lruString)) {
            LogUtil.d(TAG, "deleteLruKeyboard return lruString == null");
            return;
        } else {
            try {
                List<String> strList = JsonUtil.jsonArray2IdsList(new JSONArray(lruString));
                if (strList.contains("" + gameKeyboard.getId())) {
                    // remove with a String argument drops the first element equal to it, not an
                    // element at an index.
                    strList.remove("" + gameKeyboard.getId());
                    // Removing the last id removes the stored list entirely.
                    if (strList.size() <= 0) {
                        remove(context, KEY);
                        return;
                    }
                    putStringValue(context, KEY, JsonUtil.idList2JsonArray(strList).toString());
                    LogUtil.d(TAG, "deleteLruKeyboard success");
                } else {
                    return;
                }

            } catch (JSONException ex) {
                LogUtil.d(TAG, "deleteLruKeyboard JSONException json to list");
                return;
            }
        }
    }

    /**
     * Returns keyboards in stored order, oldest first, and skips ids the local data source no
     * longer has. Each stored id must parse as a long. A missing key or stored text that fails to
     * parse gives an empty list.
     */
    public static List<GameKeyboard> getLruKeyboards(Context context) {

        String str = HwVirtualKeyBoardManager.getInstance().getUserId();
        String KEY = "lru_keyboard" + str;
        String lruString = getStringValue(context, KEY, "");
        if (TextUtils.isEmpty(lruString)) {
            return new ArrayList(1);
        }
        LogUtil.d(TAG,"getLruKeyboards json-->"+lruString);
        try {
            List<String> strList = JsonUtil.jsonArray2IdsList(new JSONArray(lruString));
            KeyboardsLocalDataSource keyboardsLocalDataSource = new KeyboardsLocalDataSource(context);
            List<GameKeyboard> gameKeyboardList = new ArrayList(1);
            for (String ids : strList) {
                GameKeyboard gameKeyboard = keyboardsLocalDataSource.getKeyboardById(Long.parseLong(ids));
                if (gameKeyboard == null) {
                    continue;
                }

                gameKeyboardList.add(gameKeyboard);
            }
            return gameKeyboardList;
        } catch (JSONException ex) {
            LogUtil.d(TAG, "getLruKeyboard JSONException json to list");
            return new ArrayList(1);
        }
    }
}
