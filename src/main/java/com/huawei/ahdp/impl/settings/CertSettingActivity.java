/*
 * Shows the certificate settings screen: a switch for accepting untrusted certificate authorities
 * and an entry that opens SslAuthActivity. onCreate loads cert_settings, decides from the
 * UserConfigs.ini asset and the stored user setting whether the switch can be used, and attaches
 * its listener. onPause and onDestroy each write the switch back to HDPSettings. getResources
 * forces US English for some languages, and onAttachedToWindow styles the list and sizes the
 * window in pad or PC mode.
 */
package com.huawei.ahdp.impl.settings;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.utils.CommonUtils;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.settings.BasePreferenceActivity;
import com.huawei.ahdp.utils.LocaleHelper;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.PcModeUtils;

import java.util.Locale;

/**
 * 证书设置Activity
 * <p>
 * 继承 {@link BasePreferenceActivity} 与 {@link Preference.OnPreferenceChangeListener}
 * </p>
 */
public class CertSettingActivity extends BasePreferenceActivity implements Preference.OnPreferenceChangeListener
{
    /**
     * Resource obtain.
     */
    @Override
    public Resources getResources()
    {
        // Each call pushes a fresh default Configuration into the Resources object, so only the
        // locale chosen below survives. A language of "pt", as in pt-BR, matches startsWith and
        // gives Locale.US; "zh" keeps LocaleHelper's locale unchanged.
        Resources res = super.getResources();

        Configuration configuration;
        configuration = new Configuration();
        configuration.setToDefaults();

        String locale = LocaleHelper.getNewLocale().getLanguage();
        if (locale.startsWith("de") || locale.startsWith("es") || locale.startsWith("fr") || locale.startsWith("pt")
                || locale.startsWith("ko"))
        {
            configuration.setLocale(Locale.US);
        }
        else
        {
            configuration.setLocale(LocaleHelper.getNewLocale());
        }

        res.updateConfiguration(configuration, res.getDisplayMetrics());
        return res;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results for the SSL auth screen, which is started with R.xml.set_ssl_auth as its request
        // code, are dropped; other codes go to the base class.
        if (requestCode != R.xml.set_ssl_auth)
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        ListView listView = getListView();
        listView.setDivider(getDrawable(R.drawable.settings_divider));
        listView.setDividerHeight(1);
        listView.setVerticalScrollBarEnabled(false);

        if (PcModeUtils.isPadOrPcMode(this))
        {
            CommonUtils.setPadSettingDialogSize(this);
        }
    }

    public void onBackClick(View view)
    {
        finish();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Reapplies the list styling and the pad or PC window size after a configuration change.
        onAttachedToWindow();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The window feature and theme are set before super.onCreate and before preferences are
        // added, because Android rejects requestWindowFeature once content exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        final int style = PcModeUtils.isPadOrPcMode(this) ? R.style.PadSettingsActivityStyle : R.style.AppSettingsActivityStyle;
        getTheme().applyStyle(style, true);

        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.cert_settings);

        // ignore untrust ca
        int userIgnoreCertificate = HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_IGNORE_CERTIFICATE);

        SwitchPreference acceptUntrustCa = (SwitchPreference) findPreference("key_ignore_certificate");

        // The switch is usable when the asset allows ignoring certificates or the user already
        // turned it on. Asset 0 with user 1 gives an enabled, checked switch; asset 0 with user 0
        // gives a disabled, unchecked one.
        int ignoreCertificate = HDPSettings.Assets.getInt(this, "UserConfigs.ini", "Ignore_certificate");

        acceptUntrustCa.setEnabled(ignoreCertificate == 1 || userIgnoreCertificate == 1);

        acceptUntrustCa.setChecked(userIgnoreCertificate == 1);
        acceptUntrustCa.setOnPreferenceChangeListener(new CertSwitchListener(acceptUntrustCa, ignoreCertificate));

        PreferenceScreen sslAuth = (PreferenceScreen) findPreference("set_ssl_auth");
        sslAuth.setOnPreferenceClickListener(
                preference -> {
                    Intent intent = new Intent(CertSettingActivity.this, SslAuthActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResult(intent, R.xml.set_ssl_auth);
                    return true;
                }
        );

        // When shown as a dialog, a touch outside the window finishes the activity.
        this.setFinishOnTouchOutside(true);
    }

    @Override
    protected void onDestroy()
    {
        SwitchPreference acceptUntrustCa = (SwitchPreference) findPreference("key_ignore_certificate");
        // Stored as 1 or 0; onPause does the same, so the saved value matches the switch whichever
        // callback runs last.
        HDPSettings.set(this, HDPSettings.Sym.USER_SETTING_IGNORE_CERTIFICATE, acceptUntrustCa.isChecked() ? 1 : 0);

        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        SwitchPreference acceptUntrustCa = (SwitchPreference) findPreference("key_ignore_certificate");
        HDPSettings.set(this, HDPSettings.Sym.USER_SETTING_IGNORE_CERTIFICATE, acceptUntrustCa.isChecked() ? 1 : 0);

        super.onPause();
    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue)
    {
        if (pref instanceof ListPreference)
        {
            ListPreference lstPref = (ListPreference) pref;
            // Shows the label of the chosen entry as the summary; returning true lets the new
            // value be stored.
            pref.setSummary(lstPref.getEntries()[lstPref.findIndexOfValue((String) newValue)]);
        }
        Log.i("CertSettingActivity", "onPreferenceChange begin.");

        return true;
    }

}
