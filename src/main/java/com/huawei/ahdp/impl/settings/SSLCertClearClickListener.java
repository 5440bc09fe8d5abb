/*
 * Preference click handler that forgets the imported client certificate by deleting the stored
 * path and encrypted password from the private "keychain" preferences, then confirms with a toast.
 */
package com.huawei.ahdp.impl.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;

import com.huawei.ahdp.R;

class SSLCertClearClickListener implements Preference.OnPreferenceClickListener {
    final SSLHelpActivity activity;
    
    SSLCertClearClickListener(SSLHelpActivity activity
    ) {
        this.activity = activity;
    }
    @Override
    public boolean onPreferenceClick(Preference preference) {
        SharedPreferences sslSettings = activity.getSharedPreferences("keychain",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sslSettings.edit();
        editor.remove("filepath");
        editor.remove("filepass");
        // commit writes synchronously, so the keys are gone before the toast shows.
        editor.commit();
        
        activity.showToast(R.string.SslCertClearMsg);
        return true;
    }
}
