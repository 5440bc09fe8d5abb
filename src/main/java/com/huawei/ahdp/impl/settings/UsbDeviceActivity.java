/*
 * Settings screen for USB redirection. Three kinds of switch are shown: a policy switch that
 * pauses or resumes server USB sharing, a plug switch saved in HDPSettings, and one switch for
 * each client USB device. onCreate pairs each client device with the first server UsbInfo that has
 * the same VID and PID and a showable state. Matched devices get a switchable "hw_server_usb_"
 * entry reflecting their shared flag, while unmatched ones get a disabled, unchecked
 * "hw_client_usb_" entry. Each change is applied at once through HwUc's managers in
 * onPreferenceChange, so onPause and onDestroy have nothing to save.
 */
package com.huawei.ahdp.impl.settings;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.AhdpApplication;
import com.huawei.ahdp.impl.utils.CommonUtils;
import com.huawei.ahdp.impl.utils.HwSwitchPreference;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.settings.BasePreferenceActivity;
import com.huawei.ahdp.utils.HwUc;
import com.huawei.ahdp.utils.LocaleHelper;
import com.huawei.ahdp.utils.PcModeUtils;
import com.huawei.ahdptc.session.UsbDeviceInfo;
import com.huawei.ahdptc.session.UsbInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This class is usb_device setting menu
 *
 */

public class UsbDeviceActivity extends BasePreferenceActivity implements Preference.OnPreferenceChangeListener {
	private HwSwitchPreference usbPolicySwitch;
	private HwSwitchPreference usbPlugSwitch;

	private PreferenceCategory deviceCategory;
	/**
	 * Filled in the same order as clientUsbDevices, one entry per device, so a switch's position
	 * in this list is also its device's index.
	 */
	private List<HwSwitchPreference> usbSwitches;

	private HwUc hwUc;
	/**
	 * Used only to make keys unique; it starts at 0 in onCreate.
	 */
	private int preferenceCounter;
	/**
	 * Tracks whether server device switches may be toggled; mirrors the sharing pause state.
	 */
	private boolean devicesEnabled;
	private List<UsbDeviceInfo> clientUsbDevices;
	private List<UsbInfo> serverUsbInfos;
    /**
     * 1 means enabled; flipped on each plug switch change.
     */
    private int usbPlugSetting;

	/**
	 * The same summary is used for the on and off states, so the VID/PID text does not change when
	 * the switch is toggled.
	 */
	private void addDevicePreference(String key, String title, String summary, boolean state) {
		HwSwitchPreference customPref = new HwSwitchPreference(this);
		customPref.setKey(key);
		customPref.setTitle(title);
		customPref.setSummaryOn(summary);
		customPref.setSummaryOff(summary);
		customPref.setWidgetLayoutResource(R.layout.set_switch_style);
		// Client-only devices stay disabled and unchecked whatever the sharing state; only
		// server-backed entries follow devicesEnabled.
		if (key.startsWith("hw_client_usb_")) {
			customPref.setEnabled(false);
			customPref.setDefaultValue(false);
		} else {
			customPref.setEnabled(devicesEnabled);
			customPref.setDefaultValue(state);
		}
		customPref.setOnPreferenceChangeListener(this);
		deviceCategory.addPreference(customPref);
		usbSwitches.add(customPref);
		// Set after adding the preference to the category, so the shown state is the shared flag
		// passed in.
		customPref.setChecked(state);
	}

	private void setDevicePreferencesEnabled(boolean devicesEnabled) {
		this.devicesEnabled = devicesEnabled;
		for (HwSwitchPreference usbSwitch : usbSwitches) {
			String usbSwitchKey = usbSwitch.getKey();
			// Client-only entries are skipped so they stay disabled.
			if (!usbSwitchKey.startsWith("hw_client_usb_")) {
				usbSwitch.setEnabled(this.devicesEnabled);
			}
		}
	}

	private String nextPreferenceKey(boolean local) {
		if (local) {
			// The counter is shared by both prefixes; for example, an unmatched device followed by
			// a matched one gives "hw_client_usb_0" and then "hw_server_usb_1".
			return "hw_client_usb_" + preferenceCounter++;
		} else {
			return "hw_server_usb_" + preferenceCounter++;
		}
	}

	/**
	 * Returns the first server entry with matching VID and PID whose state is showable, or null
	 * when there is none.
	 */
	private UsbInfo findUsbInfo(UsbDeviceInfo device) {
		for (UsbInfo info : serverUsbInfos) {
			if (info.mVid == device.mVid && info.mPid == device.mPid && UsbInfo.showFromState(info.mState))
				return info;
		}
		return null;
	}

    @Override
    protected void attachBaseContext(Context baseContext) {
        super.attachBaseContext(LocaleHelper.onAttach(baseContext));
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        String language = LocaleHelper.getNewLocale().getLanguage();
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
		listview.setDivider(getDrawable(R.drawable.settings_divider));
		listview.setDividerHeight(1);
		if (PcModeUtils.isPadOrPcMode(this)) {
			CommonUtils.setPadSettingDialogSize(this);
		}
	}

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
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		int stylesId = PcModeUtils.isPadOrPcMode(this) ? R.style.PadSettingsActivityStyle : R.style.AppSettingsActivityStyle;
		getTheme().applyStyle(stylesId, true);
		super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.set_usb_device);

        usbPolicySwitch = (HwSwitchPreference) findPreference("usb_policy");
        usbPlugSwitch = (HwSwitchPreference) findPreference("usb_plug");
        deviceCategory = (PreferenceCategory) findPreference("usb_device_list");
        AhdpApplication app = (AhdpApplication) AhdpApplication.getContext().getApplicationContext();
        hwUc = app.getHwUc();

		preferenceCounter = 0;
        usbPlugSetting = HDPSettings.get(AhdpApplication.getContext(), HDPSettings.Sym.USER_SETTING_USB_PLUG);
		// Server device switches start enabled only while sharing is not paused.
		devicesEnabled = !hwUc.getServerUsbManager().isPaused();
		usbSwitches = new ArrayList<>();
        usbPolicySwitch.setChecked( hwUc.getUsbPolicy() );
		// With sharing active but the policy off, the policy switch is locked off.
		if (!hwUc.getServerUsbManager().isPaused() && !hwUc.getUsbPolicy()) {
			usbPolicySwitch.setEnabled(false);
			usbPolicySwitch.setChecked(false);
		}
		// A paused session shows the policy switch unchecked, even when the policy allows sharing.
		if (hwUc.getServerUsbManager().isPaused() && hwUc.getUsbPolicy()) {
			usbPolicySwitch.setChecked(false);
		}
		usbPolicySwitch.setOnPreferenceChangeListener(this);
        usbPlugSwitch.setChecked(usbPlugSetting == 1);
		usbPlugSwitch.setOnPreferenceChangeListener(this);

		serverUsbInfos = hwUc.getServerUsbManager().getUsbInfos();
        clientUsbDevices = hwUc.getClientUsbManger().getUsbDevices();
		for (UsbDeviceInfo dev : clientUsbDevices) {
			// IDs are printed in lowercase hex without padding; for example, a VID of 4660 is
			// shown as "1234".
			String summary = "VID: " + Integer.toHexString(dev.mVid) + "   " + "PID: " + Integer.toHexString(dev.mPid);
            UsbInfo info = findUsbInfo(dev);
            if (info != null) {
                addDevicePreference(nextPreferenceKey(false), dev.mName, summary, info.mShared);
            } else {
                addDevicePreference(nextPreferenceKey(true), dev.mName, summary, false);
            }
		}

		setFinishOnTouchOutside(true);
	}

	/**
	 * Nothing is persisted here, because every switch change takes effect in onPreferenceChange.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object o) {
		// Flips the pause state of the manager itself, not newValue, and enables or disables the
		// server device switches to match.
		if (preference == usbPolicySwitch) {
			if (!hwUc.getServerUsbManager().isPaused()) {
				hwUc.getServerUsbManager().pauseSharing();
				setDevicePreferencesEnabled(false);
			} else {
				hwUc.getServerUsbManager().resumeSharing();
				setDevicePreferencesEnabled(true);
			}
		} else if(preference == usbPlugSwitch){
            // Toggles the stored value instead of reading newValue, relying on it matching the
            // switch's state.
            usbPlugSetting = (usbPlugSetting == 1 ? 0 : 1);
            HDPSettings.set(AhdpApplication.getContext(), HDPSettings.Sym.USER_SETTING_USB_PLUG, usbPlugSetting);
        } else {
            int index = 0;
            // The switch's position in usbSwitches is used as the index into clientUsbDevices.
            for (HwSwitchPreference sw : usbSwitches) {
                if (preference == sw) {
                    Log.d("UsbDeviceActivity", "User has click index: " + index);
                    UsbInfo info = findUsbInfo(clientUsbDevices.get(index));
                    // Client-only devices have no server entry, so nothing is sent for them.
                    if (info != null) {
                        hwUc.getServerUsbManager().setUsbDeviceEnabled(!info.mShared, info.mVid, info.mPid);
                        // The local shared flag is flipped only after the manager call, so the
                        // next toggle sends the opposite value.
                        info.mShared = !info.mShared;
                    }
                    break;
                }
                index += 1;
            }
        }

		// Accepts every change, so the switch always shows the state the user picked.
		return true;
	}
}
