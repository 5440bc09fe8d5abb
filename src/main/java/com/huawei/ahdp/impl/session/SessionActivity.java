/*
 * Session activity that extends VmActivity with a gesture-help overlay, clipboard forwarding and
 * launchers for the settings, advanced-settings and help screens. onCreate reads the stored
 * gesture flag, wires the on-screen switch to write it back and decides once whether to show the
 * overlay. updateGestureHelp later hides the overlay and persists the switch state. Each req*
 * method starts its screen for a result and then hands on to the base method.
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
import com.huawei.ahdp.impl.settings.HelperSupportActivity;
import com.huawei.ahdp.impl.settings.UserIntSettings;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.session.VmActivity;
import com.huawei.ahdp.session.VmService;
import com.huawei.ahdp.utils.LocaleHelper;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.PcModeUtils;

import java.util.Locale;

/**
 * A vm session activity.
 */
public class SessionActivity extends VmActivity {
	public static final String VM_START = "vm_start";

	private GridLayout gestureGrid = null;
	private Switch gestureSwitch = null;
	public boolean gestureEnabled = false;
	private CheckBox serverGestureBox = null;

	public SessionActivity() {
	}

	@Override
	public Resources getResources() {
		Resources res = super.getResources();
		// The locale override applies only when mUiStyle is 1; otherwise the base resources are
		// returned untouched.
		if (mUiStyle != 1) {
			return res;
		}

		Configuration config = new Configuration();
		// Because config starts from defaults, only the locale chosen below is set in it before
		// updateConfiguration is applied, and this repeats on every call.
		config.setToDefaults();

		String language = LocaleHelper.getNewLocale().getLanguage();
		// German, Spanish, French, Portuguese and Korean fall back to US English, so a de-DE
		// locale gives en-US; all other languages keep LocaleHelper's locale.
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
	public void setClipboardText(String text) {
		super.setClipboardText(text);
		// After the base handling, the text is also passed to mApp together with mMemCacheSrv.
		mApp.setClipboardMessage(mMemCacheSrv, text);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gestureEnabled = HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_GESTURE) == 1;
		gestureGrid = (GridLayout) this.findViewById(R.id.gestureGird);
		gestureSwitch = (Switch) this.findViewById(R.id.gesture_startshow_switch);
		gestureSwitch.setChecked(gestureEnabled);
		// Each tap writes 1 or 0 immediately, separately from the write that updateGestureHelp
		// makes when the overlay is hidden.
		gestureSwitch.setOnClickListener(view ->
				HDPSettings.set(this, HDPSettings.Sym.USER_SETTING_GESTURE, gestureSwitch.isChecked() ? 1 : 0));
		Log.v("SessionActivity", "misNeedHideGestureTip: " + VmService.sessionFlag);
		// The overlay is shown only when gestures are enabled, VmService.sessionFlag is false and
		// the device is not in PC mode.
		boolean needShowGestureTip = gestureEnabled && !VmService.sessionFlag && !PcModeUtils.isInPCMode(this);
		updateGestureHelp(needShowGestureTip);
		// This lookup comes after updateGestureHelp, so an updateServerGesture call before this
		// line only stores the value and ticks no box.
		serverGestureBox = (CheckBox) this.findViewById(R.id.server_gesture);
	}

	@Override
	public void onDestroy() {
		// Set before delegating, so it is already true while the base onDestroy runs.
		mTermPending = true;
		super.onDestroy();
	}

	@Override
	protected void reqAdvancedSetting() {
		Log.i("SessionActivity", "Start advanced setting activity.");
		// Without launch extras nothing is started, and the base method is not called either.
		if (mLaunchExtras == null) {
			return;
		}

		Intent vmAdvancedSettingIntent = new Intent(this,
				AdvancedSettings.class);
		vmAdvancedSettingIntent.putExtra("serverurl", mServerUrl);
		vmAdvancedSettingIntent.putExtra("_id", mLaunchExtras.getInt("_id"));
		vmAdvancedSettingIntent.putExtra("username", mLaunchExtras.getString("username"));
		vmAdvancedSettingIntent.putExtra(VM_START, true);
		vmAdvancedSettingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Results come back to onActivityResult with request code 5; the help screen uses 4 and
		// the settings screen uses 2.
		startActivityForResult(vmAdvancedSettingIntent,
				5);
		super.reqAdvancedSetting();
	}

	@Override
	protected void reqHelpSupport() {
		Log.i("SessionActivity", "Start help and support activity.");
		final Intent helpSupportIntent = new Intent(this,
				HelperSupportActivity.class);
		helpSupportIntent.putExtra("serverurl", mServerUrl);
		helpSupportIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(helpSupportIntent,
				4);
		super.reqHelpSupport();
	}

	@Override
	protected void reqSettings() {
		Log.i("SessionActivity", "Start vm setting activity.");
		Intent vmSettingIntent = new Intent(this, UserIntSettings.class);
		vmSettingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		vmSettingIntent.putExtra(VM_START, true);
		startActivityForResult(vmSettingIntent, 2);
		super.reqSettings();
	}

	@Override
	protected void updateGestureHelp(boolean show) {
		if (gestureGrid != null) {
			// The grid hides as INVISIBLE and keeps its layout space, while the switch below goes
			// GONE.
			gestureGrid.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
			if(show) {
				// An alpha of 180 out of 255 leaves the grid background partly see-through.
				gestureGrid.getBackground().setAlpha(180);
			}
		}

		if (gestureSwitch != null) {
			// The switch state is saved only when hiding an overlay that was flagged on. Since
			// gestureEnabled then takes the value of show, a second hide writes nothing. Example:
			// gestures are enabled, the user unchecks the switch, and the hide stores 0.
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
	protected void updateServerGesture(HDPSettings.Sym sym, int value) {
		if (serverGestureBox != null) {
			// The box is ticked only for 1, but the value itself is stored whatever it is.
			serverGestureBox.setChecked(value == 1);

		}
		HDPSettings.set(this, HDPSettings.Sym.USER_SETTING_ENABLE_SERVER_GESTURE, value);
	}
}
