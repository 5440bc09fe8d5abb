/*
 * Application subclass that, on creation, registers itself as the process-wide instance and seeds
 * HDPSettings with user-setting defaults, some of them taken from the bundled UserConfigs.ini. It
 * then runs the base onCreate, caches the application context, reads the client type from manifest
 * meta-data and initialises KmcEncrypter with the app's files directory. Static getters hand the
 * instance and context to code that has no Context of its own, and both are only meaningful once
 * onCreate has run. It also keeps a list of registered activities that finishActivities closes
 * together.
 */
package com.huawei.ahdp.impl;

import android.app.Activity;
import android.content.Context;

import com.huawei.ahdp.AhdpCoreApplication;
import com.huawei.ahdp.impl.utils.ConfigFileUtil;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.utils.KmcEncrypter;
import com.huawei.ahdp.utils.LocalAuth;
import com.huawei.ahdp.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class AhdpApplication extends AhdpCoreApplication {
	private LocalAuth localAuth;

	public static final String Free_Try_WI_des = "free_try_addr";
	public static final String Free_Try_User_Name = "free_try_user_name";

	public static final String Guest_WI_addr = "WI_addr";
	public static final String Guest_WI_des = "WI_des";
	public static final String Guest_WI_guest = "WI_guest";


	public static final String Config_Default_Email_Account = "Default_Email_Account";
	public static final String Config_Ignore_certificate = "Ignore_certificate";
	public static final String Config_customFlag = "customFlag";
	public static final String Config_Enable_Term_Always = "Enable_Term_Always";
	public static final String Config_Enable_Root_Check = "Enable_Root_Check";
	public static final String Config_White_List = "White_List";
	public static final String Config_Black_List = "Black_List";
	public static final String Config_Enable_display_buildVersion = "Enable_display_buildVersion";

	/**
	 * Static copy of the application context, assigned only after super.onCreate returns, so
	 * getContext yields null before that.
	 */
	private static Context context;
	/**
	 * Activities registered through addActivity are never removed one by one, so each stays
	 * referenced until finishActivities clears the whole list.
	 */
	private List<Activity> mActivities = new ArrayList<Activity>();

	public void addActivity(Activity activity) {
		// There is no duplicate check, so an activity added twice has finish called twice.
		mActivities.add(activity);
	}

	public void finishActivities() {
		for (Activity activity : mActivities) {
			if (null != activity) {
				activity.finish();
			}
		}
		// The list is cleared after the loop rather than during it, because removing entries
		// inside the for-each would throw ConcurrentModificationException.
		mActivities.clear();
	}

	private static AhdpApplication instance;

	private static int readUserConfigInt(Context ctx, String key,
			int defaultValue) {
		int vaule = HDPSettings.Assets.getInt(ctx, "UserConfigs.ini", key);
		// Only 0 or 1 are accepted as flag values. Anything else, for example 2 or -1, falls back
		// to defaultValue, so a stray entry in UserConfigs.ini cannot store an out-of-range flag.
		if(vaule == 0 || vaule == 1) {
			return vaule;
		}
		return defaultValue;
	}

	public static Context getContext(){
		return context;
	}

	/**
	 * Returns the instance registered by onCreate; only if called before that does it build a
	 * fresh AhdpApplication, which has not gone through onCreate.
	 */
	public static synchronized AhdpApplication getInstance() {
		if (instance == null) {
			instance = new AhdpApplication();
		}
		return instance;
	}

	public LocalAuth getLocalAuth() {
		return localAuth;
	}

	/**
	 * 用于标记是否为二型瘦终端
	 */
	private boolean typeTwoClient;

	/**
	 * False until onCreate has read the manifest, and true only when the VERSION_CONFIG meta value
	 * is exactly 2.
	 */
	public boolean isTypeTwoClient() {
		return typeTwoClient;
	}

	public void setLocalAuth(LocalAuth localAuth) {
		this.localAuth = localAuth;
	}

	@Override
	public void onCreate() {
		// Registered first, so getInstance calls made during the rest of onCreate return this
		// object instead of building a new one.
		instance = this;
		// The middle argument of each put runs 1 through 28 in call order. Settings with a fixed
		// default are written as literals, while those read through readUserConfigInt use the
		// default given in that call when the file value is not 0 or 1.
		HDPSettings.put(
				HDPSettings.Sym.USER_SETTING_ENABLE_BG_RUN,
				1,
				readUserConfigInt(this,
						"Enable_background_run",
						1));
		HDPSettings.put(
				HDPSettings.Sym.USER_SETTING_ENABLE_SCREEN_LOCK,
				2,
				0);
		HDPSettings.put(
				HDPSettings.Sym.USER_SETTING_ALWAYS_SHOW_EXT_TOOLBAR,
				3,
				0);
		HDPSettings.put(
				HDPSettings.Sym.USER_SETTING_RES_W,
				4,
				0);
		HDPSettings.put(
				HDPSettings.Sym.USER_SETTING_RES_H,
				5,
				0);

		int value = HDPSettings.Assets.getInt(this, "UserConfigs.ini",
				"Screen_Resolution_Index");
		// Only indexes 0 to 3 are accepted, so a configured 5 or a negative value stores 0
		// instead.
		if (value >= 0 && value <= 3) {
			HDPSettings.put(
					HDPSettings.Sym.USER_SETTING_RESOLUTON_TYPE,
					6,
					value);
		} else {
			HDPSettings.put(
					HDPSettings.Sym.USER_SETTING_RESOLUTON_TYPE,
					6,
					0);
		}
		HDPSettings.put(
				HDPSettings.Sym.USER_SETTING_ENABLE_USB,
				7,
				0);
		HDPSettings.put(
				HDPSettings.Sym.USER_SETTING_GESTURE,
				8,
				1);
		HDPSettings.put(
				HDPSettings.Sym.USER_SETTING_AUTOLOCK,
				9,
				readUserConfigInt(this,
						"Enable_autolock",
						0));
		HDPSettings.put(
				HDPSettings.Sym.USER_SETTING_UNICODEKB,
				10,
				readUserConfigInt(this,
						"Enable_unicode_keyboard",
						1));
		HDPSettings.put(
				HDPSettings.Sym.USER_SETTING_CURSOR_A,
				11,
				6);
		HDPSettings.put(
				HDPSettings.Sym.USER_SETTING_ENABLE_SERVER_CURSOR,
				12,
				readUserConfigInt(this,
						"Enable_server_cursor",
						1));
		HDPSettings.put(
				HDPSettings.Sym.USER_SETTING_ENABLE_SERVER_GESTURE,
				13,
				readUserConfigInt(this,
						"Enable_server_gesture",
						1));

		HDPSettings.put(
				HDPSettings.Sym.USER_SETTING_ENABLE_SSL,
				14,
				readUserConfigInt(this,
						"Enable_ssl",
						0));
		HDPSettings.put(
				HDPSettings.Sym.USER_SETTING_ENABLE_LANDSCAPE,
				15,
				readUserConfigInt(this,
						"Enable_Landscape",
						0));

		HDPSettings.put(HDPSettings.Sym.USER_SETTING_ENABLE_BS,
				16,
				readUserConfigInt(this, "Enable_Browser_Mode",
						0));

		HDPSettings.put(
				HDPSettings.Sym.USER_SETTING_GES_OPTIMIZE,
				17,
				readUserConfigInt(this,
						"Enable_Gesture_Optimize",
						1));
		HDPSettings.put(HDPSettings.Sym.USER_SETTING_CANMODIFY_WIADDR,
				18,
				readUserConfigInt(this, "CanModifyWiAddr",
						1));
		HDPSettings.put(HDPSettings.Sym.USER_SETTING_MOBILE_TOAST, 19,0);
		HDPSettings.put(HDPSettings.Sym.USER_SETTING_FPS_VIEW, 20,0);
		HDPSettings.put(HDPSettings.Sym.USER_SETTING_SHOW_GUIDEVIEW_NEXT_ACCESS, 21,0);
		HDPSettings.put(HDPSettings.Sym.USER_SETTING_RESOLUTON_PCMODE_TYPE, 22,2);
		HDPSettings.put(HDPSettings.Sym.USER_SETTING_CIRCLE_MARGIN, 23,0);

		HDPSettings.put(
				HDPSettings.Sym.USER_SETTING_QWERT_KEYBOARD,
				24,
				1);
		HDPSettings.put(
				HDPSettings.Sym.USER_SETTING_USB_PLUG,
				25,
				1);
		HDPSettings.put(
				HDPSettings.Sym.USER_SETTING_SHOW_DELAY,
				26,
				0);
		HDPSettings.put(
				HDPSettings.Sym.USER_SETTING_IGNORE_CERTIFICATE,
				27,
				readUserConfigInt(this,
						Config_Ignore_certificate,
						0));
		HDPSettings.put(HDPSettings.Sym.USER_SETTING_SHOW_TACKER_DECODER,
				28,
				0);
		HDPSettings.ExtendKey.addExtendKey(this);

		// The settings are seeded before the base class's onCreate runs, so they are already in
		// place while it executes.
		super.onCreate();
		context = this.getApplicationContext();
		// clientType is compared only against 2, so any other value getMetaIntData returns leaves
		// typeTwoClient false.
		int clientType = ConfigFileUtil.getMetaIntData(this, "VERSION_CONFIG");
		Log.v("AhdpApp", "Read client type from manifest: " + clientType);
		typeTwoClient = (clientType == 2);
		//initEncrypter for KMC encrypt
		KmcEncrypter.initEncrypter(getApplicationContext().getFilesDir().getAbsolutePath());
	}

}
