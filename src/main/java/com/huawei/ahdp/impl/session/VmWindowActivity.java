/*
 * Windowed session activity built on VmWindow, with the same gesture-help overlay and
 * server-gesture checkbox as SessionActivity and a launcher for the advanced-settings screen.
 * Unlike SessionActivity, it applies its locale override on every getResources call with no style
 * check. It also marks the VM detached on destroy and reads the server URL and launch extras
 * through getters.
 */
package com.huawei.ahdp.impl.session;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridLayout;
import android.widget.Switch;

import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.settings.AdvancedSettings;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.session.VmService;
import com.huawei.ahdp.session.VmWindow;
import com.huawei.ahdp.utils.LocaleHelper;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.PcModeUtils;

import java.util.Locale;

/**
 * A vm session activity.
 */
public class VmWindowActivity extends VmWindow {
	public static final String VM_START = "vm_start";

	private GridLayout gestureGrid = null;
	private Switch gestureSwitch = null;
	private boolean gestureEnabled = false;
	private CheckBox serverGestureBox = null;

	public VmWindowActivity() {
	}

	@Override
	public Resources getResources() {
		Resources res = super.getResources();

		// The override is applied unconditionally: each request for resources resets the
		// configuration to defaults plus the chosen locale, and the languages de, es, fr, pt and
		// ko get Locale.US.
		Configuration config = new Configuration();
		config.setToDefaults();

		String language = LocaleHelper.getNewLocale().getLanguage();
		if (language.startsWith("de") || language.startsWith("es")
				|| language.startsWith("fr") || language.startsWith("pt")
				|| language.startsWith("ko")) {
			config.setLocale(Locale.US);
		} else {
			config.setLocale(LocaleHelper.getNewLocale());
		}
		res.updateConfiguration(config, res.getDisplayMetrics());
		return res;
	}

	@Override
	public boolean isSupportClipBoard() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gestureEnabled = HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_GESTURE) == 1;
		gestureGrid = (GridLayout) this.findViewById(R.id.gestureGird);
		gestureSwitch = (Switch) this.findViewById(R.id.gesture_startshow_switch);
		gestureSwitch.setChecked(gestureEnabled);
		gestureSwitch.setOnClickListener(view ->
				HDPSettings.set(this, HDPSettings.Sym.USER_SETTING_GESTURE, gestureSwitch.isChecked() ? 1 : 0));
		Log.v("VmWindowActivity", "misNeedHideGestureTip: " + VmService.sessionFlag);
		// The overlay is shown at start only if gestures are on, VmService.sessionFlag is false
		// and PC mode is off.
		boolean needShowGestureTip = gestureEnabled && !VmService.sessionFlag && !PcModeUtils.isInPCMode(this);
		updateGestureHelp(needShowGestureTip);
		serverGestureBox = (CheckBox) this.findViewById(R.id.server_gesture);
	}

	@Override
	public void onDestroy() {
		// The VM is marked detached before the base teardown runs.
		this.setVmDetached(true);
		super.onDestroy();
	}

	@Override
	protected void reqAdvancedSetting() {
		Log.i("VmWindowActivity", "Start advanced setting activity.");
		// With no launch extras, neither the activity start nor the base call happens.
		if (this.getLaunchExtras() == null) {
			return;
		}

		Intent vmAdvancedSettingIntent = new Intent(this,
				AdvancedSettings.class);
		vmAdvancedSettingIntent.putExtra("serverurl", this.getServerUrl());
		vmAdvancedSettingIntent.putExtra("_id", this.getLaunchExtras()
				.getInt("_id"));
		vmAdvancedSettingIntent.putExtra("username", this.getLaunchExtras()
				.getString("username"));
		vmAdvancedSettingIntent.putExtra(VM_START, true);
		vmAdvancedSettingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(vmAdvancedSettingIntent,
				5);
		super.reqAdvancedSetting();
	}

	@Override
	public void updateGestureHelp(boolean show) {
		if (gestureGrid != null) {
			gestureGrid.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
			if(show) {
				gestureGrid.getBackground().setAlpha(180);
			}
		}

		if (gestureSwitch != null) {
			// The switch state is saved only when hiding an overlay that was on. gestureEnabled
			// then records whether the overlay is shown, so repeated hides write only once.
			if(!show && gestureEnabled) {
				int enable = gestureSwitch.isChecked() ? 1 : 0;
				HDPSettings.set(this, HDPSettings.Sym.USER_SETTING_GESTURE, enable);
			}

			gestureSwitch
					.setVisibility(show ? View.VISIBLE : View.GONE);

			gestureEnabled = show;
		}
	}

	@Override
	public void updateServerGesture(HDPSettings.Sym sym, int value) {
		if (serverGestureBox != null) {
			// The box is checked only for value 1, and the setting is written regardless, even
			// before the box has been found.
			serverGestureBox.setChecked(value == 1);

		}
		HDPSettings.set(this, HDPSettings.Sym.USER_SETTING_ENABLE_SERVER_GESTURE, value);
	}
}
