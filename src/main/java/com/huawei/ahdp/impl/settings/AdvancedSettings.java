/*
 * Advanced settings screen with six switches backed by integer HDPSettings values, where 1 means
 * on and 0 means off. onCreate reads them into the switches, and onPause and onDestroy write them
 * back. It also opens sub-screens for SSL auth, USB devices, helper support and password change,
 * using resource ids as request codes. The USB and password entries stay only when the launching
 * intent's vm_start extra is true. Two buttons clear WebView data and rerun the KMC key update,
 * and getResources forces US English for several languages.
 */
package com.huawei.ahdp.impl.settings;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.widget.ListView;
import android.widget.Toast;

import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.utils.CommonUtils;
import com.huawei.ahdp.impl.wi.ChangePasswdActivity;
import com.huawei.ahdp.impl.wi.ServerListAdapter;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.settings.BasePreferenceActivity;
import com.huawei.ahdp.utils.KmcEncrypter;
import com.huawei.ahdp.utils.LocaleHelper;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.PcModeUtils;

import java.io.File;
import java.util.Locale;

public class AdvancedSettings extends BasePreferenceActivity
        implements Preference.OnPreferenceChangeListener {

    /**
     * Reads the same six preference keys that onCreate fills and stores each switch as 1 or 0.
     * Every key must exist in advanced_settings, because none of the lookups is null-checked.
     */
    private void saveSettings() {

        // user setting for unicode, is checked
        SwitchPreference unikbPref = (SwitchPreference) findPreference("key_unicode_keyboard");
        SwitchPreference qwertPref = (SwitchPreference) findPreference("key_qwert_keyboard");
        SwitchPreference ignoreCertPref = (SwitchPreference) findPreference("key_ignore_certificate");

        SwitchPreference server_cursor_pref = (SwitchPreference) findPreference("key_server_cursor");
        SwitchPreference gesture_optimize_pref = (SwitchPreference) findPreference("key_gesture_optimize");

        SwitchPreference browser_mode_enable_pref = (SwitchPreference) findPreference("browser_mode_enable");

        int unikbPrefValue = unikbPref.isChecked() ? 1 : 0;
        int qwertPrefValue = qwertPref.isChecked() ? 1 : 0;
        int ignoreCertValue = ignoreCertPref.isChecked() ? 1 : 0;

        int server_cursor_Value = server_cursor_pref.isChecked() ? 1 : 0;
        int gesture_optimize_value =gesture_optimize_pref.isChecked() ? 1 : 0;
        int browser_mode_enable_value = browser_mode_enable_pref.isChecked() ? 1 : 0;

        HDPSettings.set(this, HDPSettings.Sym.USER_SETTING_UNICODEKB,unikbPrefValue);

        HDPSettings.set(this, HDPSettings.Sym.USER_SETTING_QWERT_KEYBOARD, qwertPrefValue);
        HDPSettings.set(this, HDPSettings.Sym.USER_SETTING_IGNORE_CERTIFICATE, ignoreCertValue);

        HDPSettings.set(this, HDPSettings.Sym.USER_SETTING_ENABLE_SERVER_CURSOR, server_cursor_Value);
        HDPSettings.set(this, HDPSettings.Sym.USER_SETTING_GES_OPTIMIZE, gesture_optimize_value);
        HDPSettings.set(this, HDPSettings.Sym.USER_SETTING_ENABLE_BS, browser_mode_enable_value);
    }

    // keeps the ignore-certificate switch enabled while it is on or allowed by the asset config
    static boolean onIgnoreCertificateChange(SwitchPreference ignoreCertPref, int defaultIgnoreCertificate,
            Preference preference, Object newValue) {
        // newValue is the switch's proposed state. With an asset default of 0, turning the switch
        // off disables it, so it cannot be turned back on here. With a default of 1 it always
        // stays enabled. Returning true accepts the change.
        ignoreCertPref.setEnabled(newValue.equals(Boolean.TRUE) || defaultIgnoreCertificate == 1);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for the SSL auth request code are not passed to super; all other request codes
        // are.
        if (requestCode != R.xml.set_ssl_auth) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        saveSettings();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Saving on pause as well as on destroy means the switch values are written even when the
        // activity is not destroyed.
        saveSettings();
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested and the theme style applied before super.onCreate
        // and before content is added, or they do not take effect.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int styleId = PcModeUtils.isPadOrPcMode(this) ? R.style.PadSettingsActivityStyle : R.style.AppSettingsActivityStyle;
        getTheme().applyStyle(styleId, true);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.advanced_settings);

        // user setting for unicode, is checked
        int isUnicodeKb = HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_UNICODEKB);
        int isQwertKb = HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_QWERT_KEYBOARD);
        int isIgnoreCert = HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_IGNORE_CERTIFICATE);

        int isServerCursor = HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_ENABLE_SERVER_CURSOR);
        int isGesOptimize = HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_GES_OPTIMIZE);
        int isBSModeEnable = HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_ENABLE_BS);

        SwitchPreference unikbPref = (SwitchPreference) findPreference("key_unicode_keyboard");
        unikbPref.setChecked(isUnicodeKb == 1 ? true : false);

        SwitchPreference qwertPref = (SwitchPreference) findPreference("key_qwert_keyboard");
        qwertPref.setChecked(isQwertKb == 1 ? true : false);

        SwitchPreference ignoreCertPref = (SwitchPreference) findPreference("key_ignore_certificate");
        // The switch is enabled when the Ignore_certificate entry of the UserConfigs.ini asset is
        // 1 or the stored setting is already 1. For example, asset 0 and stored 0 show it disabled
        // and unchecked.
        int defaultIgIgnoreCertificate = HDPSettings.Assets.getInt(this, "UserConfigs.ini", "Ignore_certificate");
        if (defaultIgIgnoreCertificate == 1 || isIgnoreCert == 1) {
            ignoreCertPref.setEnabled(true);
        } else {
            ignoreCertPref.setEnabled(false);
        }
        ignoreCertPref.setChecked(isIgnoreCert == 1 ? true : false);
        // The lambda captures the asset default read above, so the enable rule in
        // onIgnoreCertificateChange uses that same value for every later change.
        ignoreCertPref.setOnPreferenceChangeListener((preference, newValue) ->
                onIgnoreCertificateChange(ignoreCertPref, defaultIgIgnoreCertificate, preference, newValue));

        SwitchPreference server_cursor_pref = (SwitchPreference) findPreference("key_server_cursor");
        server_cursor_pref.setChecked(isServerCursor == 1 ? true : false);

        SwitchPreference gesture_optimize_pref = (SwitchPreference) findPreference("key_gesture_optimize");
        gesture_optimize_pref.setChecked(isGesOptimize == 1 ? true : false);

        SwitchPreference browser_mode_enable_pref = (SwitchPreference) findPreference("browser_mode_enable");
        browser_mode_enable_pref.setChecked(isBSModeEnable == 1 ? true : false);

        PreferenceScreen set_ssl_auth = (PreferenceScreen) findPreference("set_ssl_auth");
        set_ssl_auth.setOnPreferenceClickListener(preference -> {
            Intent lansch=new Intent(this, SslAuthActivity.class);
            lansch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The request code R.xml.set_ssl_auth is the same one that onActivityResult checks to
            // hold back the result from super.
            startActivityForResult(lansch,R.xml.set_ssl_auth);
            return true;
        });

        PreferenceScreen set_usb_device = (PreferenceScreen) findPreference("set_usb_device");
        // Both operands read the same vm_start extra with default false, so this is true only when
        // the intent carries vm_start=true. Otherwise the USB entry is removed from
        // set_cert_group.
        boolean  mbIsVmStart = getIntent().getBooleanExtra("vm_start",false) || getIntent().getBooleanExtra("vm_start", false);
        if(!mbIsVmStart) {
            PreferenceCategory set_cert_group = (PreferenceCategory)findPreference("set_cert_group");
            set_cert_group.removePreference(set_usb_device);
        } else {
            set_usb_device.setOnPreferenceClickListener(preference -> {
                Intent lansch=new Intent(this, UsbDeviceActivity.class);
                lansch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(lansch,R.xml.set_usb_device);
                return true;
            });
        }

        PreferenceScreen helper_support = (PreferenceScreen) findPreference("set_helper_support");
        helper_support.setOnPreferenceClickListener(preference -> {
            // serverurl is read from the launching intent at click time and forwarded as is, null
            // if it is absent.
            String server_url = getIntent().getStringExtra("serverurl");
            Intent lansch=new Intent(this, HelperSupportActivity.class);
            lansch.putExtra("serverurl",  server_url);
            lansch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(lansch,R.xml.helper_support);
            return true;
        });

        PreferenceScreen set_change_passwd = (PreferenceScreen) findPreference("set_change_passwd");
        // _id defaults to -1 when the intent has no such extra, and is passed on to the password
        // screen.
        int _id = getIntent().getIntExtra("_id", -1);
        boolean  mbIsIstest = getIntent().getBooleanExtra("vm_start",false) || getIntent().getBooleanExtra("vm_start", false);
        // The password-change entry is also tied to vm_start. Without it, the entry is removed
        // from set_helper_group and no listener is set.
        if (!mbIsIstest) {
            PreferenceCategory set_helper_group = (PreferenceCategory)findPreference("set_helper_group");
            set_helper_group.removePreference(set_change_passwd);
        } else {
            // username is captured once at create time, while serverurl is read again on each
            // click.
            String username = getIntent().getStringExtra("username");
            set_change_passwd.setOnPreferenceClickListener(preference -> {
                String server_url = getIntent().getStringExtra("serverurl");
                Intent lansch = new Intent(this, ChangePasswdActivity.class);
                lansch.putExtra("serverurl",  server_url);
                lansch.putExtra("_id", _id);
                lansch.putExtra("username", username);
                lansch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(lansch, R.layout.activity_change_passwd);
                return true;
            });
        }

        // A touch outside the window, as when it is shown as a pad dialog, finishes the activity,
        // and onPause then saves the settings.
        setFinishOnTouchOutside(true);
    }

    /**
     * Also called from onConfigurationChanged, so the divider, scrollbar and pad dialog size are
     * applied again after each configuration change.
     */
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        ListView lv = getListView();
        Drawable divider = getDrawable(R.drawable.settings_divider);
        lv.setDivider(divider);
        // Divider height is 1 pixel.
        lv.setDividerHeight(1);
        lv.setVerticalScrollBarEnabled(false);
        if (PcModeUtils.isPadOrPcMode(this))
            CommonUtils.setPadSettingDialogSize(this);
    }

    /**
     * Runs on every resource lookup and updates the shared Resources object in place, starting
     * from a default configuration. For example, a language of "fr" yields Locale.US, while "zh"
     * keeps the locale from LocaleHelper.getNewLocale.
     */
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration newConfig = new Configuration();
        newConfig.setToDefaults();

        final String language = LocaleHelper.getNewLocale().getLanguage();
        String[] unsportted_languages = {"de", "es", "fr", "pt","ko"};
        /* the language is de, es, fr, pt, ko */
        if (language.startsWith(unsportted_languages[0])
                || language.startsWith(unsportted_languages[1])
                || language.startsWith(unsportted_languages[2])
                || language.startsWith(unsportted_languages[3])
                || language.startsWith(unsportted_languages[4])) {
            newConfig.setLocale(Locale.US);
        } else {
            newConfig.setLocale(LocaleHelper.getNewLocale());
        }
        res.updateConfiguration(newConfig, res.getDisplayMetrics());
        return res;
    }

    public void onBackClick(View view) {
        finish();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            // newValue must be one of the list's entry values. findIndexOfValue returns -1
            // otherwise, and indexing getEntries with -1 throws. Switch changes are only logged.
            int prefIndex = listPreference.findIndexOfValue((String) newValue);
            listPreference.setSummary(listPreference.getEntries()[prefIndex]);
        }  else if (preference instanceof SwitchPreference) {
        }
        Log.i("AdvancedSettings","onPreferenceChange begin.");
        return true;
    }

    /**
     * Deletes depth-first, children before their directory, because a directory must be empty
     * before File.delete can remove it. A missing path is logged and skipped, and failed deletes
     * are only logged.
     */
    private void deleteRecursively(File delete_file) {
        try {
            Log.i("AdvancedSettings","delete file path="+delete_file.getCanonicalPath());
        } catch (Exception e) {
            Log.e("AdvancedSettings", "Exception: " + e);
        }

        if (!delete_file.exists()) {
            Log.e("AdvancedSettings","Error: the delete file not exists.");
            return;
        }

        if (delete_file.isFile()) {
            if (!delete_file.delete())
               Log.e("AdvancedSettings", "delete file failed");
            return;
        } else if (delete_file.isDirectory()) {
            // Gets all files and folders in the current directory.
            File[] files = delete_file.listFiles();  //取得当前目录下所有文件和文件夹
            //遍历目录下所有的文件
            for (File file : files) {
                // Calls itself to delete each entry.
                deleteRecursively(file);  //递归调用删除每一个文件
            }
        }

        if (!delete_file.delete())
            Log.e("AdvancedSettings", "delete file failed");
    }

    /**
     * Clears WebView data in order: the two databases, the two cache directories, cookies, then
     * DOM storage. Any exception stops the remaining steps, prints the stack trace and skips the
     * success toast.
     */
    public void onClickButton(View v) {
        try {
            deleteDatabase("webview.db");
            deleteDatabase("webviewCache.db");

            //get the webview cache path
            File appCacheDir = new File(getFilesDir().getCanonicalPath() + "/webcache");
            Log.i("AdvancedSettings","appCacheDir path="+appCacheDir.getCanonicalPath());
            File webviewCacheDir = new File(getCacheDir().getCanonicalPath() + "/webviewCache");
            Log.i("AdvancedSettings","webviewCacheDir path="+webviewCacheDir.getCanonicalPath());
            // delete the webview cache dir
            if (webviewCacheDir.exists()) {
                deleteRecursively(webviewCacheDir);
            }
            if(appCacheDir.exists()) {
                deleteRecursively(appCacheDir);
            }

            CookieManager cookie_manager = CookieManager.getInstance();
            // Null callbacks mean nothing is told when removal finishes. flush then writes the
            // cookie store's current state to disk.
            cookie_manager.removeSessionCookies(null);
            cookie_manager.removeAllCookies(null);
            cookie_manager.flush();
            // clear HTML5 DOM local sorage
            WebStorage.getInstance().deleteAllData();
            Toast.makeText(this, this.getString(R.string.hdp_clear_cookie_success), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Initialises the encrypter with the app files dir and then looks for the keystore file under
     * KmcEncrypter.mAuthKeyPath. Only a missing keystore reports failure; otherwise the update
     * runs and success is shown.
     */
    public void onClickUpdateButton(View v) {
        Log.i("AdvancedSettings","Begin update the kmc key.");

        boolean successful = true;
        KmcEncrypter.initEncrypter(getApplicationContext().getFilesDir().getAbsolutePath());
        String newAuthkeyPath = KmcEncrypter.mAuthKeyPath + "/keystore";
        File newauthkeyfile = new File(newAuthkeyPath);

        // 判断业务密钥文件是否存在
        if (!newauthkeyfile.exists()) {
            Log.e("AdvancedSettings","The business key is not exist.");
            successful = false;
        } else {
            ServerListAdapter mapter = new ServerListAdapter(this);
            // The server database is opened before wccEncryptUpdate runs and closed after it.
            mapter.openDatabase();

            ServerListAdapter.wccEncryptUpdate(null, true);
            mapter.close();
            successful = true;
        }
        if (successful) {
            Toast.makeText(this, R.string.wcc_upgrade_success, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.wcc_upgrade_fail, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Super runs first, then the list styling and pad dialog size are reapplied for the new
        // configuration.
        onAttachedToWindow();
    }
}
