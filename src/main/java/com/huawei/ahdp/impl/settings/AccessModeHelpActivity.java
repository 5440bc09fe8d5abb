/*
 * Shows one preference screen with a browser-mode checkbox backed by the USER_SETTING_ENABLE_BS
 * setting, stored as 1 for checked and 0 for unchecked. onCreate reads the setting into the
 * checkbox. Each click and onDestroy write the checkbox state back.
 */
package com.huawei.ahdp.impl.settings;

import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.Menu;
import android.widget.Toast;

import com.huawei.ahdp.R;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.settings.BasePreferenceActivity;
import com.huawei.ahdp.utils.LocaleHelper;
import com.huawei.ahdp.utils.Log;

public class AccessModeHelpActivity extends BasePreferenceActivity {

    /**
     * Set in onCreate. saveSetting reads it, so it must be set before any save runs.
     */
    private CheckBoxPreference browserModePreference = null;

    @Override
    protected void attachBaseContext(Context newBase){
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onDestroy() {
        // Saving again on destroy persists the final checkbox state, even though each click
        // already saved it.
        saveSetting();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.access_mode_help);
        int isBSModeEnable = HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_ENABLE_BS);
        browserModePreference = (CheckBoxPreference)findPreference("browser_mode_enable");

        // Only the stored value 1 counts as enabled; any other value leaves the box unchecked.
        browserModePreference.setChecked(isBSModeEnable == 1 ? true : false);
        browserModePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The checkbox has already toggled when this listener runs, so isChecked is the
                // new state. The tip shows only when browser mode is being turned on.
                if (browserModePreference.isChecked()) {
                    Toast.makeText(AccessModeHelpActivity.this, getString(R.string.browser_mode_tip), Toast.LENGTH_SHORT).show();
                }
                saveSetting();
                return true;
            }
        });
    }

    private void saveSetting() {
        int isBSModeEnable = this.browserModePreference.isChecked() ? 1 : 0;
        HDPSettings.set(this, HDPSettings.Sym.USER_SETTING_ENABLE_BS, isBSModeEnable);
        Log.i("AccessModeHelpActivity", "saveSetting, isBSModeEnable=" + isBSModeEnable);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.CreateHDPOptionsMenu(menu);
        user_menu_text.setText(R.string.access_mode_help);
        return result;
    }

}
