/*
 * Preference click handler that starts certificate import by asking the activity to check storage
 * permissions; returning true marks the click as handled.
 */
package com.huawei.ahdp.impl.settings;

import android.preference.Preference;

class SSLCertImportClickListener implements Preference.OnPreferenceClickListener {
    final SSLHelpActivity activity;
    
    SSLCertImportClickListener(SSLHelpActivity activity
    ) {
        this.activity = activity;
    }
    
    @Override
    public boolean onPreferenceClick(Preference preference) {
        SSLHelpActivity.requestCertFilePermission(activity);
        return true;
    }
}
