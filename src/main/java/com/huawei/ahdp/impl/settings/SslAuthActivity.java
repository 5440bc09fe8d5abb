/*
 * Settings screen for SSL authentication, with a switch that turns SSL on or off and an entry that
 * imports a PKCS#12 client certificate. onCreate reads the switch state from HDPSettings, and
 * saveSettings writes it back on every pause or destroy. An import runs as a chain: the import
 * entry asks for file permissions, the permission handler opens FileDialog with request code 2,
 * and onActivityResult checks the chosen path and asks for a password. The password is stored only
 * if loadPkcs12 can open the file with it. The certificate path and encrypted password are kept in
 * the private "keychain" preferences, which onClickButton clears.
 */
package com.huawei.ahdp.impl.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.utils.CommonUtils;
import com.huawei.ahdp.impl.utils.FileDialog;
import com.huawei.ahdp.impl.utils.HwSwitchPreference;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.permission.PermissionHandler;
import com.huawei.ahdp.permission.Permissions;
import com.huawei.ahdp.settings.BasePreferenceActivity;
import com.huawei.ahdp.utils.KmcEncrypter;
import com.huawei.ahdp.utils.LocaleHelper;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.PcModeUtils;
import com.huawei.ahdp.utils.SSLSocketFactoryEx;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * This class is advanced ssl authentication module menu
 *
 */

public class SslAuthActivity extends BasePreferenceActivity
        implements Preference.OnPreferenceChangeListener
{
    final private String TAG = "SslAuthActivity";
    SSLSettings settings = null;

    /**
     * Holds the two preference views and the last saved switch value; the instance is created in
     * onCreate, so settings is null before that.
     */
    class SSLSettings
    {
        HwSwitchPreference sslEnableSwitch = null;
        PreferenceScreen certImportPreference = null;
        /**
         * 1 when SSL is enabled, 0 otherwise; written only by saveSettings.
         */
        int sslEnabled = 0;
    }

    @Override
    protected void attachBaseContext(Context baseContext) {
        // Wraps the base context through LocaleHelper so the activity starts with the locale that
        // helper supplies.
        super.attachBaseContext(LocaleHelper.onAttach(baseContext));
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        String language = LocaleHelper.getNewLocale().getLanguage();
        // Languages in this list fall back to US English, and all others use LocaleHelper's
        // locale; for example "pt" gives Locale.US and "zh" keeps the helper's locale. The
        // configuration is rebuilt on every call.
        if (language.startsWith("de") || language.startsWith("es") || language.startsWith("fr")
                || language.startsWith("pt") || language.startsWith("ko")) {
            config.setLocale(Locale.US);
        } else {
            config.setLocale(LocaleHelper.getNewLocale());
        }
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        ListView listview = this.getListView();
        // Runs again from onConfigurationChanged, so the divider and the pad or PC dialog size are
        // reapplied after rotation or resizing.
        listview.setDivider(getDrawable(R.drawable.settings_divider));
        listview.setDividerHeight(1);
        if (PcModeUtils.isPadOrPcMode(this)) {
            CommonUtils.setPadSettingDialogSize(this);
        }
    }

    /**
     * Takes a View so it fits the click-handler signature; closing the screen triggers onPause and
     * therefore saveSettings.
     */
    public void onBackClick(View view){
        this.finish();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        onAttachedToWindow();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature and theme must be set before super.onCreate and before the
        // preferences are inflated, or they do not apply to the screen.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int stylesId = PcModeUtils.isPadOrPcMode(this) ? R.style.PadSettingsActivityStyle : R.style.AppSettingsActivityStyle;
        getTheme().applyStyle(stylesId, true);
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.set_ssl_auth);

        settings = new SSLSettings();

        // A stored value of 1 shows the switch checked, and any other value shows it unchecked.
        int sslEnableSetting = HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_ENABLE_SSL);

        // Get SSL Enable setting
        settings.sslEnableSwitch = (HwSwitchPreference) findPreference("ssl_auth_enable");

        // Toggling is only accepted here; the new value reaches HDPSettings later, in
        // saveSettings.
        settings.sslEnableSwitch.setOnPreferenceChangeListener(this);
        settings.sslEnableSwitch.setChecked( sslEnableSetting == 1);

        // Certificate Import button
        settings.certImportPreference = (PreferenceScreen) findPreference("SSLCertImport");

        settings.certImportPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Returning true marks the click as handled; the file picker opens only once the
                // permission handler reports the permissions granted.
                requestCertFilePermission(SslAuthActivity.this);
                return true;
            }
        });

        // Closing by an outside touch still goes through onPause, so the switch state is saved.
        setFinishOnTouchOutside(true);
    }

    void saveSettings() {
        // Maps the checked state to 1 or 0.
        settings.sslEnabled = settings.sslEnableSwitch.isChecked() ? 1 : 0;

        // Save SSL Enable settings
        HDPSettings.set(this, HDPSettings.Sym.USER_SETTING_ENABLE_SSL, settings.sslEnabled);
        // Runs on every save, even when the value has not changed.
        SSLSocketFactoryEx.destroy();
    }

    @Override
    protected void onDestroy() {
        // onPause has already saved the same switch state, so this write repeats it.
        saveSettings();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        saveSettings();
        super.onPause();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // A ListPreference gets the display entry for the chosen value as its summary, and
        // switches need no update; returning true accepts every change.
        if (preference instanceof ListPreference) {
            final ListPreference listPreference = (ListPreference) preference;
            int idx = listPreference.findIndexOfValue((String) newValue);
            listPreference.setSummary(listPreference.getEntries()[idx]);
        } else if (preference instanceof SwitchPreference) {
        }
        return true;
    }

    public void onClickButton(View view) {
        Log.i(TAG, "onAdvancedSettingButton: " + view.getTransitionName());
        // Removes both the certificate path and its password together; commit writes synchronously
        // before the toast appears.
        SharedPreferences kvmdata = getSharedPreferences("keychain", Context.MODE_PRIVATE);
        SharedPreferences.Editor writer = kvmdata.edit();
        writer.remove("filepath");
        writer.remove("filepass");
        writer.commit();
        showToast(R.string.SslCertClearMsg);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            // Activity is OK, allow to request
            case RESULT_OK:
                // Code 2 matches openCertFileDialog; other request codes and non-OK results are
                // ignored.
                if (requestCode == 2)
                {
                    final String stringExtra = data.getStringExtra("RESULT_FILE");
                    // Only a substring test is made, so "/sdcard/client.p12" passes and
                    // "client.pem" is rejected with the failure toast.
                    if (stringExtra == null || !stringExtra.contains(".p12")) {
                        showToast(R.string.SslCertImportFailedMsg);
                        return;
                    }

                    final EditText text = new EditText(this);
                    // Masks the typed password.
                    text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setTitle( getString(R.string.loginwi_pass_hint) ).setIcon(android.R.drawable.ic_dialog_info);
                    alert.setView(text).setPositiveButton(getString(R.string.hdp_commons_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String passTxt = text.getEditableText().toString();
                                    String showMsg = getString(R.string.SslCertImportSuccessMsg);
                                    boolean success = true;
                                    try {
                                        // If loadPkcs12 throws, the preference write below is
                                        // skipped, so any previously imported certificate stays
                                        // stored.
                                        String encArray = KmcEncrypter.encrypt(passTxt);
                                        loadPkcs12(SslAuthActivity.this, stringExtra, passTxt);  // verify KeyStore

                                        SharedPreferences kvmdata = getSharedPreferences("keychain", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor writer = kvmdata.edit();
                                        writer.putString("filepass", encArray);
                                        writer.putString("filepath", stringExtra);
                                        // Stores the value returned by KmcEncrypter.encrypt, not
                                        // the typed password.
                                        writer.commit();
                                    }
                                    catch (IOException e) {
                                        success = false; showMsg = e.toString();
                                    }
                                    catch (CertificateException e) {
                                        success = false; showMsg = e.toString();
                                    }
                                    catch (KeyStoreException e) {
                                        success = false; showMsg = e.toString();
                                    }
                                    catch (NoSuchAlgorithmException e) {
                                        success = false; showMsg = e.toString();
                                    }
                                    catch (Exception e) {
                                        success = false; showMsg = e.toString();
                                    }
                                    // A failure is reported as a password error when the exception
                                    // text contains that phrase; any other failure gets the
                                    // generic import-failed message.
                                    if (success)
                                        showToast(showMsg);
                                    else if (showMsg.contains("wrong password or corrupted file"))
                                        showToast(R.string.SslCertImportPassFailedMsg);
                                    else
                                        showToast(R.string.SslCertImportFailedMsg);
                                }
                            }
                    ).setNegativeButton(getString(R.string.hdp_commons_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling is reported as a failed import, and nothing is stored.
                            showToast( R.string.SslCertImportFailedMsg );
                        }
                    }).show();
                }
                break;
            default:
                break;
        }
    }
    /**
     * Shows literal text, such as the success string or an exception message.
     */
    protected void showToast(String str_log) {
        Toast toast = Toast.makeText(this, str_log, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Shows text from a string resource id.
     */
    protected void showToast(int strId) {
        Toast toast = Toast.makeText(this, strId, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * The handler is an inner instance, so its callbacks can reach this activity.
     */
    static void requestCertFilePermission(SslAuthActivity activity) {
        Permissions.check(activity, Permissions.FILE_PERMISSIONS, null, null,
                activity.new CertFileSelectPermissionHandler());
    }

    /**
     * Request code 2 is the value onActivityResult checks, and the chosen path is read from the
     * "RESULT_FILE" extra.
     */
    static void openCertFileDialog(SslAuthActivity activity) {
        Intent intent = new Intent(activity, FileDialog.class);
        activity.startActivityForResult(intent, 2);
    }

    /**
     * Either opens the file picker or shows a short warning toast when permission is refused.
     */
    private class CertFileSelectPermissionHandler extends PermissionHandler {
        @Override
        public void onGranted() {
            SslAuthActivity.openCertFileDialog(SslAuthActivity.this);
        }

        @Override
        public void onDenied(Context context, ArrayList<String> deniedPermissions) {
            Toast.makeText(SslAuthActivity.this, getString(R.string.logfile_permission_lack_warning),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Serves only as a check: the loaded KeyStore is discarded. KeyStore.load throws when the
     * password is wrong or the file is not valid PKCS#12.
     */
    static void loadPkcs12(SslAuthActivity activity, String certFilePath, String certFilePass)
            throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream fin = new FileInputStream(certFilePath);
        keyStore.load(fin, certFilePass.toCharArray());
    }
}
