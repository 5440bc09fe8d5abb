/*
 * Settings screen that loads session preferences from an XML resource and fills each control from
 * stored HDPSettings integers in onCreate. It writes them back in both onPause and onDestroy.
 * Resolution is stored as an index into a string array, under a separate key when the device is in
 * PC mode. Checkbox settings are stored as 1 for checked and 0 otherwise, and the cursor alpha as
 * the seek bar's raw value. The screen also opens the about and help activities and can clear web
 * cache databases and directories. onCreate must run before either save method, since both
 * dereference the holder objects it creates.
 */
package com.huawei.ahdp.impl.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.Menu;
import android.widget.Toast;

import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.utils.MyCheckBoxPreference;
import com.huawei.ahdp.impl.utils.SeekBarPreference;
import com.huawei.ahdp.impl.utils.UsbDevicesDialog;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.settings.BasePreferenceActivity;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.PcModeUtils;

import java.io.File;

public class UserIntSettings extends BasePreferenceActivity implements OnPreferenceChangeListener
{
    private String TAG = "UserIntSettings";
    private PreferenceScreen aboutPreference = null;
    private PreferenceScreen helpPreference = null;
    
    /**
     * Created in onCreate; saveDisplaySettings dereferences it without a null check.
     */
    DisplaySettings displaySettings = null;
    /**
     * Holds the resolution list and the resolution index last loaded or saved.
     */
    class DisplaySettings {
        ListPreference resolutionPreference = null;
        int resolutionType = 0;
    }
    
    /**
     * Created in onCreate and read by saveRunningSettings on every pause and destroy.
     */
    RunningSettings runningSettings = null;
    class RunningSettings {
        CheckBoxPreference rotateSetting = null;
        CheckBoxPreference bgRunEnable = null;
        MyCheckBoxPreference autoLockSetting = null;
        CheckBoxPreference qwertKeyboard = null;
        CheckBoxPreference unicodeKeyboard = null;
        SeekBarPreference cursorAlpha = null;
        CheckBoxPreference serverCursor = null;
        CheckBoxPreference serverGesture = null;
        CheckBoxPreference gesOptimize = null;

        /**
         * Integer copies of the stored values, 1 for checked and 0 otherwise (cursorValue is the
         * raw seek bar value). saveRunningSettings overwrites them on every save.
         */
        int bgRunValue = 0;
        int autoLockValue = 0;
        int qwertValue = 0;
        int unicodeValue = 0;
        int cursorValue = 0;
        int serverCursorValue = 0;
        int serverGestureValue = 0;
        int gesOptimizeValue = 0;
        UsbDevicesDialog usbDevices = null;
    }
    
    public UserIntSettings()
    {

    }
    
    /**
     * Shared by the resolution list and every checkbox. For a ListPreference it replaces the
     * summary with the readable entry for the chosen value. Other preferences get no extra
     * handling here.
     */
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        if (preference instanceof ListPreference)
        {
            ListPreference lst = (ListPreference)preference;
            final String value = (String)newValue;
            // Maps the stored value string to its position, so the entry at the same position can
            // be shown as the summary.
            int index = lst.findIndexOfValue(value);
            CharSequence[] entries = lst.getEntries();
            preference.setSummary(entries[index]);
        }
        else if (preference instanceof SwitchPreference)
        {

        }
        
        Log.i(TAG, "onPreferenceChange begin.");
        // Returning true tells Android to accept the change and update the preference's state.
        return true;
    }
    
    static void openAbout(UserIntSettings intSettings)
    {
        Intent i = new Intent(intSettings, AboutActivity.class);
        intSettings.startActivity(i);
    }
     
    /**
     * R.xml.helper doubles as the request code, and onActivityResult matches on it.
     */
    static void openHelp(UserIntSettings intSettings)
    {
        Intent i = new Intent(intSettings, HelperActivity.class);
        intSettings.startActivityForResult(i, R.xml.helper);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results for the help request are dropped; only other request codes reach the superclass.
        if (requestCode != R.xml.helper)
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must run before any findPreference call below, since the preferences exist only after
        // the XML is inflated.
        addPreferencesFromResource(R.xml.session_settings);

        aboutPreference = (PreferenceScreen) findPreference("About");
        aboutPreference.setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
            public boolean onPreferenceClick(Preference pref)
            {
                openAbout(UserIntSettings.this);
                return true;
            }
        });

        helpPreference = (PreferenceScreen) findPreference("Help");
        helpPreference.setOnPreferenceClickListener(new OnPreferenceClickListener()
        {
            public boolean onPreferenceClick(Preference pref)
            {
                openHelp(UserIntSettings.this);
                return true;
            }
        });
        
        int resolutionType;
        // PC mode keeps its own resolution type, so the phone and PC layouts remember separate
        // choices.
        if (PcModeUtils.isInPCMode(this))
        {      
            resolutionType = HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_RESOLUTON_PCMODE_TYPE);
            Log.v(TAG, "initDisplaySettings PCMode resolutionType:" + resolutionType);
        }
        else
        {
            resolutionType = HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_RESOLUTON_TYPE);
            Log.v(TAG, "initDisplaySettings resolutionType:" + resolutionType);
        }
        
        displaySettings = new DisplaySettings();
        displaySettings.resolutionPreference = (ListPreference) findPreference(this.getString(R.string.session_resolution));
        displaySettings.resolutionType = resolutionType;
        // Maps the stored type to a list value: 0 is the default, 1 is 1080, 2 is 720, and any
        // other number, for example 5, selects default_summary.
        if (resolutionType == 0)
        {
            displaySettings.resolutionPreference.setValue(this.getString(R.string.default_resolution));
        }
        else if (resolutionType == 1)
        {
            displaySettings.resolutionPreference.setValue(this.getString(R.string.default_resolution_1080));
        }
        else if (resolutionType == 2)
        {
            displaySettings.resolutionPreference.setValue(this.getString(R.string.default_resolution_720));
        }
        else
        {
            displaySettings.resolutionPreference.setValue(this.getString(R.string.default_summary));
        }

        displaySettings.resolutionPreference.setOnPreferenceChangeListener(this);
        // Called after setValue so that getEntry returns the label of the value just chosen.
        displaySettings.resolutionPreference.setSummary(displaySettings.resolutionPreference.getEntry());
        
        // All stored values are read first; the loop-free blocks below then bind each control and
        // set its initial state.
        int bgRunValue = HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_ENABLE_BG_RUN);
        int autoLockValue = HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_AUTOLOCK);
        int qwertValue = HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_QWERT_KEYBOARD);
        int unicodeValue = HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_UNICODEKB);
        int cursorValue = HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_CURSOR_A);
        int serverCursorValue = HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_ENABLE_SERVER_CURSOR);
        int serverGestureValue = HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_ENABLE_SERVER_GESTURE);
        int gesOptimizeValue = HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_GES_OPTIMIZE);
        int rotateValue = HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_ENABLE_LANDSCAPE);

        
        runningSettings = new RunningSettings();
        runningSettings.rotateSetting = (CheckBoxPreference) findPreference("key_rotate_setting");
        runningSettings.rotateSetting.setOnPreferenceChangeListener(this);
        // Only a stored 1 checks the box; 0 or any other number leaves it unchecked.
        runningSettings.rotateSetting.setChecked(1 == rotateValue);
        
        runningSettings.bgRunValue = bgRunValue;
        runningSettings.bgRunEnable = (CheckBoxPreference) findPreference(this.getString(R.string.bg_run_enable));
        runningSettings.bgRunEnable.setOnPreferenceChangeListener(this);
        runningSettings.bgRunEnable.setChecked(1 == bgRunValue);
        
        runningSettings.autoLockValue = autoLockValue;
        runningSettings.autoLockSetting = (MyCheckBoxPreference) findPreference(this.getString(R.string.auto_screen_lock));
        runningSettings.autoLockSetting.setOnPreferenceChangeListener(this);
        runningSettings.autoLockSetting.setChecked(1 == autoLockValue);
        
        runningSettings.qwertKeyboard = (CheckBoxPreference) findPreference(this.getString(R.string.qwert_keyboard));
        runningSettings.qwertKeyboard.setOnPreferenceChangeListener(this);
        runningSettings.qwertKeyboard.setChecked(1 == qwertValue);
        
        runningSettings.unicodeValue = unicodeValue;
        runningSettings.unicodeKeyboard = (CheckBoxPreference) findPreference(this.getString(R.string.unicode_keyboard));
        runningSettings.unicodeKeyboard.setOnPreferenceChangeListener(this);
        runningSettings.unicodeKeyboard.setChecked(1 == unicodeValue);
        
        runningSettings.serverCursor = (CheckBoxPreference) findPreference(this.getString(R.string.server_cursor));
        runningSettings.serverCursor.setOnPreferenceChangeListener(this);
        runningSettings.serverCursor.setChecked(1 == serverCursorValue);
        
        runningSettings.serverGesture = (CheckBoxPreference) findPreference(this.getString(R.string.server_gesture));
        runningSettings.serverGesture.setOnPreferenceChangeListener(this);
        runningSettings.serverGesture.setChecked(1 == serverGestureValue);

        runningSettings.gesOptimize = (CheckBoxPreference) findPreference(this.getString(R.string.ges_optimize_enable));
        runningSettings.gesOptimize.setOnPreferenceChangeListener(this);
        runningSettings.gesOptimize.setChecked(1 == gesOptimizeValue);
        
        runningSettings.cursorAlpha = (SeekBarPreference) findPreference(this.getString(R.string.cursor_a));
        // Unlike the checkboxes, the cursor alpha is passed through as a raw integer and has no
        // change listener registered.
        runningSettings.cursorAlpha.setValue(cursorValue);

        runningSettings.usbDevices = (UsbDevicesDialog) findPreference(this.getString(R.string.usb_devices));
        // The USB devices entry stays only when the starting intent carries vm_start=true;
        // otherwise it is removed from the screen.
        if (false == getIntent().getBooleanExtra("vm_start", false)) {
            getPreferenceScreen().removePreference(runningSettings.usbDevices);
        }

        PreferenceScreen clearPreference = (PreferenceScreen) findPreference("clear_web_cache");
        clearPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                clearWebCache();
                return true;
            }
        });
    }

    /**
     * Deletes the two WebView databases, then the webviewCache directory under the cache dir and
     * the webcache directory under the files dir. Any exception, such as an IOException from
     * getCanonicalPath, skips the remaining steps and the success toast.
     */
    public void clearWebCache() {
        try {
            // Context.deleteDatabase returns false rather than throwing when the database does not
            // exist, so a missing database does not stop the method.
            deleteDatabase("webview.db");
            deleteDatabase("webviewCache.db");
            File appCacheDir = new File(getFilesDir().getCanonicalPath() + "/webcache");
            Log.i(TAG, "appCacheDir path=" + appCacheDir.getCanonicalPath());
            File webviewCacheDir = new File(getCacheDir().getCanonicalPath() + "/webviewCache");
            Log.i(TAG, "webviewCacheDir path=" + webviewCacheDir.getCanonicalPath());
            // 删除webview 缓存目录
            if (webviewCacheDir.exists()) {
                deleteFileTree(webviewCacheDir);
            }
            // 删除webview 缓存 缓存目录
            if (appCacheDir.exists()) {
                deleteFileTree(appCacheDir);
            }
            // Reached only when no step above threw, even if some directory did not exist.
            Toast.makeText(this, getString(R.string.hdp_clear_cookie_success), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes depth-first, which is needed because java.io.File.delete cannot remove a directory
     * that still has entries. A directory example: webcache/a.txt is visited and deleted before
     * webcache itself.
     */
    public void deleteFileTree(File file) {
        // A failure to resolve the path is only logged; deletion still goes ahead with the File as
        // given.
        try {
            Log.i(TAG, "delete file path=" + file.getCanonicalPath());
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e);
        }
        if (file.exists()) {
            if (file.isFile()) {
                // For a plain file, a successful delete returns here. If the delete fails, control
                // falls through to the second delete attempt below.
                if (file.delete()) {
                    Log.e(TAG, "delete file failed");
                    return;
                }
            } else if (file.isDirectory()) {
                // Each child is handled recursively before the directory's own delete below.
                File[] files = file.listFiles();
                for (File childFile : files) {
                    deleteFileTree(childFile);
                }
            }
            // Deletes the now-emptied directory, or makes a second attempt on a file whose first
            // delete failed.
            if (file.delete()) {
                Log.e(TAG, "delete file failed");
            }
        } else {
            Log.e(TAG, "Error: the delete file not exists.");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returns whatever the inherited CreateHDPOptionsMenu builds.
        return CreateHDPOptionsMenu(menu);
    }
    
    @Override
    protected void onDestroy()
    {
        // Saves again even though onPause has already run. The same values are written twice, so
        // nothing is lost if the pause save was skipped.
        saveDisplaySettings();
        saveRunningSettings();
        super.onDestroy();
    }
    
    @Override
    protected void onPause()
    {
        // Saving on every pause persists the choices as soon as the screen leaves the foreground,
        // before any later destroy.
        saveDisplaySettings();
        saveRunningSettings();
        super.onPause();
    }

    /**
     * Converts the selected list value back into its index in resolution_values_list and stores
     * that index. A load-save round trip keeps the same type only if that array's order matches
     * the 0/1/2 mapping used in onCreate.
     */
    void saveDisplaySettings()
    {
        String resolutionValue = displaySettings.resolutionPreference.getValue();
        String[] resolutionArrays = this.getResources().getStringArray(R.array.resolution_values_list);
        // Linear search by string equality. With a value equal to element 2, resolutionType
        // becomes 2. With no match, the index from onCreate or the previous save is kept.
        for (int i=0; i < resolutionArrays.length; i++)
        {
            if (resolutionValue.equals(resolutionArrays[i]))
            {
                displaySettings.resolutionType = i;
                break;
            }
        }
        // The PC mode check is repeated at save time, so the index is written under whichever key
        // matches the current mode.
        if (PcModeUtils.isInPCMode(this))
        {
            HDPSettings.set(this, HDPSettings.Sym.USER_SETTING_RESOLUTON_PCMODE_TYPE, displaySettings.resolutionType);
            Log.i(TAG, "saveDisplaySettings PCMode resolutionType:" + displaySettings.resolutionType);
        }
        else
        {
            HDPSettings.set(this, HDPSettings.Sym.USER_SETTING_RESOLUTON_TYPE, displaySettings.resolutionType);
            Log.i(TAG, "saveDisplaySettings resolutionType:" + displaySettings.resolutionType);
        }
    }
    
    /**
     * Converts each checkbox to 1 or 0 and the seek bar to its integer, then writes each under its
     * HDPSettings key, mirroring the reads in onCreate.
     */
    void saveRunningSettings()
    {
        int value = 0;
        
        // Rotation is written straight from the checkbox; RunningSettings keeps no cached copy of
        // it.
        value = (runningSettings.rotateSetting.isChecked() == true) ? 1 : 0;
        HDPSettings.set(this, HDPSettings.Sym.USER_SETTING_ENABLE_LANDSCAPE, value);
        
        runningSettings.bgRunValue = (runningSettings.bgRunEnable.isChecked() == true) ? 1 : 0;
        HDPSettings.set(this, HDPSettings.Sym.USER_SETTING_ENABLE_BG_RUN, runningSettings.bgRunValue);

        runningSettings.autoLockValue = (runningSettings.autoLockSetting.isChecked() == true) ? 1 : 0;
        HDPSettings.set(this, HDPSettings.Sym.USER_SETTING_AUTOLOCK, runningSettings.autoLockValue);

        runningSettings.qwertValue = (runningSettings.qwertKeyboard.isChecked() == true) ? 1 : 0;
        HDPSettings.set(this, HDPSettings.Sym.USER_SETTING_QWERT_KEYBOARD, runningSettings.qwertValue);

        runningSettings.unicodeValue = (runningSettings.unicodeKeyboard.isChecked() == true) ? 1 : 0;
        HDPSettings.set(this, HDPSettings.Sym.USER_SETTING_UNICODEKB, runningSettings.unicodeValue);
        
        // The seek bar value is stored unchanged, so the same integer is restored by setValue in
        // onCreate.
        runningSettings.cursorValue = runningSettings.cursorAlpha.getValue();
        HDPSettings.set(this, HDPSettings.Sym.USER_SETTING_CURSOR_A, runningSettings.cursorValue);

        runningSettings.serverCursorValue = (runningSettings.serverCursor.isChecked() == true) ? 1 : 0;
        HDPSettings.set(this, HDPSettings.Sym.USER_SETTING_ENABLE_SERVER_CURSOR, runningSettings.serverCursorValue);
        
        runningSettings.serverGestureValue = (runningSettings.serverGesture.isChecked() == true) ? 1 : 0;
        HDPSettings.set(this, HDPSettings.Sym.USER_SETTING_ENABLE_SERVER_GESTURE, runningSettings.serverGestureValue);

        runningSettings.gesOptimizeValue = (runningSettings.gesOptimize.isChecked() == true) ? 1 : 0;
        HDPSettings.set(this, HDPSettings.Sym.USER_SETTING_GES_OPTIMIZE, runningSettings.gesOptimizeValue);

    }
}
