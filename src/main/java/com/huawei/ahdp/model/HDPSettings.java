/*
 * Holds client settings from three sources: integer user settings kept in SharedPreferences under
 * ids registered per Sym, an ordered list of extra keyboard shortcut keys, and read-only key=value
 * config files from the app assets. User settings must first be registered with put, since get and
 * set ignore unregistered names. The shortcut list is loaded lazily from preferences on first use,
 * deduplicated and given defaults when empty, then edited in memory and written back only by save.
 * Asset files are parsed once per file name and cached in static maps for the life of the process.
 */
package com.huawei.ahdp.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.ahdp.preference.PreferenceUtil;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Vector;
import java.util.function.BiConsumer;

public class HDPSettings {
    private static final String TAG = "HDPSettings";

    /**
     * One registered setting: the stored preference key is derived from id, and val is the default
     * returned when nothing has been saved yet.
     */
    private static class Prop {
        Sym name;
        int id, val;
        Prop(Sym name, int id, int val) {
            this.name = name;
            this.id   = id;
            this.val  = val;
        }
    }

    /**
     * Registry filled by put; a Sym absent from it reads as -1 and cannot be written.
     */
    private static final Map<Sym, Prop> PROP = new ArrayMap<>();

    /**
     * Registering the same Sym again replaces its id and default.
     */
    public static void put(Sym name, int id, int val) {
        PROP.put(name, new Prop(name, id, val));
    }

    /**
     * Returns -1 both for an unregistered name and when no preferences are available, so callers
     * cannot tell those cases from a stored -1.
     */
    public static int get(Context context, Sym name) {
        if (!PROP.containsKey(name)) {
            return -1;
        }

        SharedPreferences p = PreferenceUtil.getSharedPreference(context, TAG);

        if (p == null) {
            return (-1);
        }

        Prop prop = PROP.get(name);

        // The key uses the id, not the Sym, so two Syms registered with the same id share one
        // stored value; e.g. id 7 maps to "UserIntSettings_7".
        return p.getInt("UserIntSettings_" + prop.id, prop.val);
    }

    public static void set(Context context, Sym name, int val) {
        if (!PROP.containsKey(name)) {
            return;
        }

        SharedPreferences p = PreferenceUtil.getSharedPreference(context, TAG);

        if (p == null) {
            return;
        }

        Prop prop = PROP.get(name);

        // commit writes synchronously, so the value is on disk when set returns.
        p.edit().putInt("UserIntSettings_" + prop.id, val).commit();
    }

    public static void dump(final Context ctx) {
        Log.v(TAG, "dump: PROP: {");

        // Map.forEach needs API 24, so on older devices only the opening and closing lines are
        // logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            PROP.forEach(new BiConsumer<Sym, Prop>() {
                @Override
                public void accept(Sym key, Prop value) {
                    Log.v(TAG, "dump: sym: " + key.name() + ", id: " + value.id + ", v: " + get(ctx, key));
                }
            });
        }

        Log.v(TAG, "dump: PROP: }");
    }

    /**
     * Integer codes for the resolution mode setting.
     */
    public static class ScreenResolutionConfigs {
        public static final int FIT_SCREEN     = 0;
        public static final int FIX_VALUE_1080 = 1;
        public static final int FIX_VALUE_720  = 2;
        public static final int OPTIMIZE_FOR_HIGH_RESOLUTION = 3;
    }

    /**
     * Integer codes for the shortcut keys; NAME covers codes 0 to 34, so getName returns null for
     * _ext_btn_count and _ext_win_extra.
     */
    public static class ExtendKey {
        public static final int _ext_alt = 0;
        public static final int _ext_win = 1;
        public static final int _ext_shift = 2;
        public static final int _ext_ctrl = 3;
        public static final int _ext_ctrl_c = 4;
        public static final int _ext_ctrl_v = 5;
        public static final int _ext_ctrl_z = 6;
        public static final int _ext_ctrl_s = 7;
        public static final int _ext_ctrl_alt_del = 8;
        public static final int _ext_ctrl_esc = 9;
        public static final int _ext_esc = 10;
        public static final int _ext_f1 = 11;
        public static final int _ext_f2 = 12;
        public static final int _ext_f3 = 13;
        public static final int _ext_f4 = 14;
        public static final int _ext_f5 = 15;
        public static final int _ext_f6 = 16;
        public static final int _ext_f7 = 17;
        public static final int _ext_f8 = 18;
        public static final int _ext_f9 = 19;
        public static final int _ext_f10 = 20;
        public static final int _ext_f11 = 21;
        public static final int _ext_f12 = 22;
        public static final int _ext_tab = 23;
        public static final int _ext_alt_tab = 24;
        public static final int _ext_home = 25;
        public static final int _ext_page_down = 26;
        public static final int _ext_page_up = 27;
        public static final int _ext_btn_up = 28;
        public static final int _ext_btn_down = 29;
        public static final int _ext_btn_left = 30;
        public static final int _ext_btn_right = 31;
        public static final int _ext_ctrl_space = 32;
        public static final int _ext_ctrl_shift = 33;
        public static final int _ext_ctrl_shift_esc = 34;
        public static final int _ext_btn_count = 35;
        public static final int _ext_win_extra = 36;

        public static final Map<Integer, String> NAME = new ArrayMap<>();
        /**
         * Shared ordered list of selected keys; get hands out this same object, so callers see
         * later put calls on it.
         */
        private static Vector<Integer> KEY = new Vector<>();

        static {
            NAME.put(_ext_alt, "Alt");
            NAME.put(_ext_win, "Win");
            NAME.put(_ext_shift, "Shift");
            NAME.put(_ext_ctrl, "Ctrl");
            NAME.put(_ext_ctrl_c, "Ctrl+C");
            NAME.put(_ext_ctrl_v, "Ctrl+V");
            NAME.put(_ext_ctrl_z, "Ctrl+Z");
            NAME.put(_ext_ctrl_s, "Ctrl+S");
            NAME.put(_ext_ctrl_alt_del, "Ctrl+Alt+Del");
            NAME.put(_ext_ctrl_esc, "Ctrl+Esc");
            NAME.put(_ext_esc, "Esc");
            NAME.put(_ext_f1, "F1");
            NAME.put(_ext_f2, "F2");
            NAME.put(_ext_f3, "F3");
            NAME.put(_ext_f4, "F4");
            NAME.put(_ext_f5, "F5");
            NAME.put(_ext_f6, "F6");
            NAME.put(_ext_f7, "F7");
            NAME.put(_ext_f8, "F8");
            NAME.put(_ext_f9, "F9");
            NAME.put(_ext_f10, "F10");
            NAME.put(_ext_f11, "F11");
            NAME.put(_ext_f12, "F12");
            NAME.put(_ext_tab, "Tab");
            NAME.put(_ext_alt_tab, "Alt+Tab");
            NAME.put(_ext_home, "Home");
            NAME.put(_ext_page_down, "Page Down");
            NAME.put(_ext_page_up, "Page Up");
            NAME.put(_ext_btn_up, "\u2191");
            NAME.put(_ext_btn_down, "\u2193");
            NAME.put(_ext_btn_left, "\u2190");
            NAME.put(_ext_btn_right, "\u2192");
            NAME.put(_ext_ctrl_space, "Ctrl+Space");
            NAME.put(_ext_ctrl_shift, "Ctrl+Shift");
            NAME.put(_ext_ctrl_shift_esc, "Ctrl+Shift+Esc");
        }

        /**
         * Reads the count and then each indexed entry, so entries stored beyond ExtendKeys_size
         * are ignored.
         */
        private static void init(Context context) {
            SharedPreferences sp = PreferenceUtil.getSharedPreference(context, TAG);
            int size = sp.getInt("ExtendKeys_size", 0);

            for (int i = 0; i < size; i++) {
                int val = sp.getInt("ExtendKeys_" + i, 0);
                KEY.add(val);
            }

            // The clone keeps the original order while KEY shrinks; removals happen only at
            // indices at or above the current offset, so KEY below it matches tmp.
            Vector<Integer> tmp = (Vector<Integer>) KEY.clone();

            int offset = tmp.size() - 1;
            int ii = tmp.size() - 1;

            // Drop later duplicates, keeping the first occurrence of each key.
            while (ii >= 0) {
                int jj = 0;
                while (jj < offset) {
                    if (KEY.get(jj).equals(tmp.get(ii))) {
                        KEY.remove(offset);
                        break;
                    }
                    jj++;
                }
                offset--;
                ii--;
            }

            // An empty stored list, including the first run, falls back to Win, Ctrl, Alt, Shift,
            // Ctrl+Space and Ctrl+Shift+Esc.
            if (KEY.isEmpty()) {
                int key[] = { _ext_win, _ext_ctrl, _ext_alt,
                              _ext_shift,
                              _ext_ctrl_space, _ext_ctrl_shift_esc };

                for (int i : key) {
                    KEY.add(i);
                }
            }
        }

        public static synchronized Vector<Integer> get(Context context) {
            if (!sReady) {
                init(context);
                sReady = true;
            }

            return KEY;
        }

        private static boolean sReady;
        private static final String ID_RESET_EXTEND_KEY = "ID_RESET_EXTEND_KEY";
        /**
         * One-time migration that appends Ctrl+Space and Ctrl+Shift+Esc to a saved list and
         * persists it; once the flag is written it never runs again.
         */
        public static synchronized void addExtendKey(Context context) {
            if (!sReady) {
                init(context);
                sReady = true;
            }

            SharedPreferences p = PreferenceUtil.getSharedPreference(context, TAG);
            int reset = p.getInt(ID_RESET_EXTEND_KEY, 0);

            if (reset != 0) {
                return;
            }

            // If either key is already present nothing is added and the flag stays unset, so the
            // check repeats on later calls.
            for (Integer i : KEY) {
                if (i == _ext_ctrl_space || i == _ext_ctrl_shift_esc) {
                    return;
                }
            }

            KEY.add(_ext_ctrl_space);
            KEY.add(_ext_ctrl_shift_esc);
            save(context);

            p.edit().putInt(ID_RESET_EXTEND_KEY, 1).commit();
        }

        /**
         * Changes only the in-memory list; save must be called to persist it. Adding an existing
         * key or removing an absent one does nothing.
         */
        public static synchronized void put(Context context, int k, boolean active) {
            if (!sReady) {
                init(context);
                sReady = true;
            }

            if (active) {
                for (int i = 0; i < KEY.size(); i++) {
                    if (KEY.get(i).intValue() == k) {
                        return;
                    }
                }

                KEY.add(k);
            }
            else {
                for (int i = 0; i < KEY.size(); i++) {
                    Integer I = KEY.get(i);

                    if (I.intValue() == k) {
                        KEY.remove(I);
                        return;
                    }
                }
            }
        }

        @SuppressLint("ApplySharedPref")
        public static synchronized void save(Context context) {
            // Without a prior load the list is not in memory, so nothing is written.
            if (!sReady) {
                return;
            }

            SharedPreferences sp = PreferenceUtil.getSharedPreference(context, TAG);

            SharedPreferences.Editor editor = sp.edit();
            int size = KEY.size();

            // Writing the size first bounds what init reads back, so leftover higher-index entries
            // from a longer earlier list are never read.
            editor.putInt("ExtendKeys_size", size);

            for (int i = 0; i < size; i++) {
                editor.putInt("ExtendKeys_" + i, KEY.get(i));
            }

            editor.commit();
        }

        public static String getName(int k) {
            String name = null;
            if (NAME.containsKey(k)) {
                name = NAME.get(k);
            }
            return name;
        }
    }

    public static class Assets {
        /**
         * Marks each file name whose load was attempted, including failed ones, so a missing asset
         * is not reopened on every lookup.
         */
        private static Map<String, Boolean> STATE = new ArrayMap<>();
        /**
         * Parsed key/value pairs per file name; an entry exists only when the file was read and
         * parsed.
         */
        private static Map<String, Map<String, String>> KV = new ArrayMap<>();

        public static void dump(final Context ctx, final String fn) {
            Log.v(TAG, "dump: ASSETS: " + fn + " {");
            try {
                if (!KV.containsKey(fn)) {
                    Log.v(TAG, "dump: " + fn + ": !KV");
                    return;
                }
                Map<String, String> kvs = KV.get(fn);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    kvs.forEach(new BiConsumer<String, String>() {
                        @Override
                        public void accept(String key, String value) {
                            Log.v(TAG, "dump: " + fn + ", k: " + key + ", v: " + value);
                        }
                    });
                }
            } finally {
                Log.v(TAG, "dump: ASSETS: " + fn + " }");
            }
        }

        /**
         * Maps "Yes" to 1, "No" to 0, a missing key or empty value to -1, and otherwise parses a
         * number, with -1 for unparsable text; e.g. "30" gives 30 and "abc" gives -1.
         */
        public static int getInt(Context context, String fileName, String key) {
            String v = getString(context, fileName, key);

            switch (v) {
                case "Yes": return 1;
                case "No":  return 0;
                case "":    return -1;
                default:
                    try {
                        return Integer.parseInt(v);
                    } catch (Exception e) {
                        return -1;
                    }
            }
        }

        /**
         * A missing file or key is returned as an empty string instead of null.
         */
        public static String getString(Context context, String fileName, String key) {
            String v = getValueString(context, fileName, key);
            return (v == null) ? "" : v;
        }

        /**
         * Synchronized so two threads cannot both load the same file on first access.
         */
        private static synchronized String getValueString(Context context, String fileName, String key) {
            if (!STATE.containsKey(fileName)) {
                init(context, fileName);
                STATE.put(fileName, Boolean.TRUE);
            }

            if (!KV.containsKey(fileName)) {
                return null;
            }

            Map<String, String> kv = KV.get(fileName);

            if (!kv.containsKey(key)) {
                return null;
            }
            return kv.get(key);
        }

        private static void init(Context context, String fileName) {
            InputStream is = null;
            try {
                is = context.getAssets().open(fileName);
                // The whole file is read into one buffer sized by available() and decoded as
                // UTF-8.
                int fileSize = is.available();
                byte[] bytes = new byte[fileSize];
                is.read(bytes);
                String text = new String(bytes, StandardCharsets.UTF_8.name());
                parseKvs(fileName, text);
            } catch (FileNotFoundException e) {
                Log.v(TAG, "Hdp settings: Asset config: File not found: " + fileName);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        private static void parseKvs(String fileName, String text) throws IOException {
            Map<String, String> kv = new ArrayMap<>();
            if (text != null) {
                BufferedReader bufferedReader = new BufferedReader(new StringReader(text));
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // Blank lines and lines starting with # are skipped.
                    if (TextUtils.isEmpty(line) || line.startsWith("#")) {
                        continue;
                    }
                    // Only lines that split into exactly two parts are kept: "a=b=c" has three
                    // parts and "a=" yields one since split drops trailing empty strings. The
                    // first occurrence of a key wins.
                    final String[] s = line.split("=");
                    if (s.length == 2 && !kv.containsKey(s[0])) {
                        kv.put(s[0], s[1]);
                    }
                }
            }
            // An empty map is stored even when no line qualified, so the file counts as loaded.
            KV.put(fileName, kv);
        }
    }

    /**
     * Names used as keys into the put registry; only Syms registered there can be read or written.
     */
    public enum Sym {
        USER_SETTING_ENABLE_BG_RUN,
        USER_SETTING_ENABLE_SCREEN_LOCK,
        USER_SETTING_ALWAYS_SHOW_EXT_TOOLBAR,
        USER_SETTING_RES_W,
        USER_SETTING_RES_H,
        USER_SETTING_RESOLUTON_TYPE,
        USER_SETTING_ENABLE_USB,
        USER_SETTING_GESTURE,
        USER_SETTING_AUTOLOCK,
        USER_SETTING_UNICODEKB,
        USER_SETTING_CURSOR_A,
        USER_SETTING_ENABLE_SERVER_CURSOR,
        USER_SETTING_ENABLE_SERVER_GESTURE,
        USER_SETTING_ENABLE_SSL,
        USER_SETTING_MOBILE_TOAST,
        USER_SETTING_FPS_VIEW,
        USER_SETTING_GES_OPTIMIZE,
        USER_SETTING_SHOW_GUIDEVIEW_NEXT_ACCESS,
        USER_SETTING_RESOLUTON_PCMODE_TYPE,
        USER_SETTING_CIRCLE_MARGIN,
        USER_SETTING_QWERT_KEYBOARD,
        USER_SETTING_ENABLE_LANDSCAPE,
        USER_SETTING_ENABLE_BS,
        USER_SETTING_CANMODIFY_WIADDR,
        USER_SETTING_USB_PLUG,
        USER_SETTING_SHOW_DELAY,
        USER_SETTING_IGNORE_CERTIFICATE,
        USER_SETTING_SHOW_TACKER_DECODER,
    }

    public enum Id {
        ID_FIRST_LOGIN,
        ID_SET_AUTOLOCK,
        ID_SET_BGRUN,
        ID_SET_DISSET_1366,
        ID_SET_DISSET_1024,
        ID_SET_DISSET_TO_1366,
        ID_SET_DISSET_TO_1366_PCMODE,
        ID_SET_CLIENT_GESTURE,
        ID_GPS_DIALOG,
        ID_SHOW_GUIDEVIEW_KEY,
        ID_SHOW_PC_GUIDEVIEW_KEY,
        ID_SET_DISPLAY,
        ID_TOUCHPAD_MODE,
    }
}
