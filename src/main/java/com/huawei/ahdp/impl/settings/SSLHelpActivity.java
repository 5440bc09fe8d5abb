/*
 * Settings screen for SSL: a checkbox turns SSL on or off, and two entries import or clear a
 * PKCS#12 client certificate. Import runs as a chain: the import click asks for storage
 * permission, and the grant handler opens the file picker for a result. onActivityResult then
 * checks the chosen path and shows a password prompt, and the confirm handler validates and stores
 * the certificate. The checkbox state is loaded from HDPSettings in onCreate and written back
 * whenever the activity pauses or is destroyed.
 */
package com.huawei.ahdp.impl.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.text.InputType;
import android.view.Menu;
import android.widget.EditText;
import android.widget.Toast;

import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.utils.FileDialog;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.permission.PermissionHandler;
import com.huawei.ahdp.permission.Permissions;
import com.huawei.ahdp.settings.BasePreferenceActivity;
import com.huawei.ahdp.utils.LocaleHelper;
import com.huawei.ahdp.utils.SSLSocketFactoryEx;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

public class SSLHelpActivity extends BasePreferenceActivity implements Preference.OnPreferenceChangeListener {
    // SSLSettings
    class SSLSettings {
        CheckBoxPreference sslCheckBox = null;
        PreferenceScreen certImportPref = null;
        PreferenceScreen certClearPref = null;
        int sslEnabled = 0;
    }
    
    // requestCode of opening certificate dialog
    private static final int OPEN_CERT_FILE_DIALOG = 2;
    
    // Saved ssl settings
    SSLSettings settings = null;

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(LocaleHelper.onAttach(context));
    }

    /**
     * Requests the permissions needed before selecting a certificate file.
     */
    private class CertFileSelectPermissionHandler extends PermissionHandler {
        @Override
        public void onGranted() {
            openCertFileDialog(SSLHelpActivity.this);
        }

        @Override
        public void onDenied(Context context, ArrayList<String> deniedPermission) {
            Toast.makeText(SSLHelpActivity.this, getString(R.string.logfile_permission_lack_warning), Toast.LENGTH_SHORT).show();
        }
    }

    void saveSslSettings() {
        // Called from both onPause and onDestroy, so the checked state is stored each time the
        // screen leaves the foreground; after storing it, SSLSocketFactoryEx.destroy is called.
        settings.sslEnabled = settings.sslCheckBox.isChecked() ? 1 : 0;
        HDPSettings.set(this, HDPSettings.Sym.USER_SETTING_ENABLE_SSL, settings.sslEnabled);
        SSLSocketFactoryEx.destroy();
    }

    static void requestCertFilePermission(SSLHelpActivity activity) {
        // Creating the handler with activity.new binds it to that activity, so onGranted opens the
        // picker from the same screen.
        Permissions.check(activity, Permissions.STORAGE_PERMISSIONS, null, null,
                activity.new CertFileSelectPermissionHandler());
    }

    static void openCertFileDialog(SSLHelpActivity activity) {
        activity.startActivityForResult(new Intent(activity, FileDialog.class), OPEN_CERT_FILE_DIALOG);
    }

    static void loadPkcs12KeyStore(SSLHelpActivity activity, String filePath, String filePass)
            throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException {
        // Loading serves only as a check: a wrong password or unreadable file throws, and the key
        // store itself is dropped.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream(filePath), filePass.toCharArray());
    }

    protected void showToast(int messageResid) {
        Toast.makeText(this, messageResid, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed picker result is ignored without a message.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case OPEN_CERT_FILE_DIALOG:
                // Get the certificate file and password.
                String filePath = data.getStringExtra("RESULT_FILE");
                // The path only needs to contain .p12 somewhere in it; a missing RESULT_FILE extra
                // is treated as a failed import.
                if (filePath == null || !filePath.contains(".p12")) {
                    showToast(R.string.SslCertImportFailedMsg);
                } else {
                    // Get certificate password.
                    EditText editText = new EditText(this);
                    // The password input type masks the typed characters; the same EditText goes
                    // to the confirm listener, which reads it on OK.
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.loginwi_pass_hint))
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setView(editText)
                            .setPositiveButton(getString(R.string.hdp_commons_ok), new PassphraseConfirmListener(this, editText, filePath))
                            .setNegativeButton(getString(R.string.hdp_commons_cancel), new PassphraseCancelListener(this)).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.sslhelper);
        
        settings = new SSLSettings();
        // Only the stored value 1 checks the box; any other value leaves it unchecked.
        int SSLEnable = HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_ENABLE_SSL);

        // SSL enable.
        settings.sslCheckBox = (CheckBoxPreference) findPreference("ssl_enable");
        // Registering this activity as the change listener routes checkbox changes to
        // onPreferenceChange, which accepts them.
        settings.sslCheckBox.setOnPreferenceChangeListener(this);
        settings.sslCheckBox.setChecked(SSLEnable == 1 ? true : false);
        
        // Import Certificate.
        settings.certImportPref = (PreferenceScreen) findPreference("SSLCertImport");
        settings.certImportPref.setOnPreferenceClickListener(new SSLCertImportClickListener(this));
        
        // Clear Certificate.
        settings.certClearPref = (PreferenceScreen) findPreference("SSLCertClear");
        settings.certClearPref.setOnPreferenceClickListener(new SSLCertClearClickListener(this));
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The base class builds the menu; only the title text is changed here.
        boolean res = super.CreateHDPOptionsMenu(menu);
        user_menu_text.setText(R.string.Sslhelp);
        return res;
    }

    @Override
    protected void onDestroy() {
        saveSslSettings();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        saveSslSettings();
        super.onPause();
    }
    
    /**
     * For PreferenceChangeListener
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        if (preference instanceof ListPreference) {
            ListPreference listPref = (ListPreference) preference;
            CharSequence[] entries = listPref.getEntries();
            // For a list preference, the summary is set to the entry that matches the new value;
            // returning true lets every change be stored.
            int idx = listPref.findIndexOfValue((String) value);
            listPref.setSummary(entries[idx]);
        } else if (preference instanceof SwitchPreference) {
        }

        return true;
    }
}
