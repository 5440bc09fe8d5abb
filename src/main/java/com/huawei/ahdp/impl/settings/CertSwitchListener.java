/*
 * Forwards each change of a switch preference to AdvancedSettings.onIgnoreCertificateChange,
 * together with the switch and integer key it was built with, and always accepts the change.
 */
package com.huawei.ahdp.impl.settings;

import android.preference.Preference;
import android.preference.SwitchPreference;

public final class CertSwitchListener implements Preference.OnPreferenceChangeListener {
  public final SwitchPreference preference;
  public final int key;

  public CertSwitchListener(SwitchPreference preference, int key) {
    this.preference = preference;
    this.key = key;
  }

  @Override
  public final boolean onPreferenceChange(Preference preference, Object newValue) {
      // Passes both switches: the one bound at construction and the one that fired the event.
      AdvancedSettings.onIgnoreCertificateChange(this.preference, key, preference, newValue);
    return true;
  }

}
