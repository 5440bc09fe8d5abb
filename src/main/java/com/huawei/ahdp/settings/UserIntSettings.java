/*
 * Shows the session settings screen, loads its values from the shared HDPSettings singleton on
 * creation and writes them back when the screen pauses or is destroyed. onCreate reads each stored
 * integer setting and may replace it, on the first creation in a process, with a value from the
 * UserConfigs.ini asset. It then pushes each value into its list, checkbox or seek-bar preference,
 * held in a ResolutionSetting, AudioSetting or GeneralSettings holder. The three save methods read
 * the widgets back into those holders and the singleton, and saveSettings then persists them.
 * onCreateOptionsMenu builds a custom action bar sized from the visible screen's shorter edge.
 */
package com.huawei.ahdp.settings;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.ahdp.AboutActivity;
import com.huawei.ahdp.R;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.service.LibHDP;
import com.huawei.ahdp.utils.ClientConfig;
import com.huawei.ahdp.utils.DeviceUtils;
import com.huawei.ahdp.utils.MyCheckBoxPreference;
import com.huawei.ahdp.utils.SeekBarPreference;

import java.io.File;
import java.io.InputStream;

import org.apache.http.util.EncodingUtils;

public class UserIntSettings extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener {
	private String LogTag = "PreferenceActivity";

	private PreferenceScreen aboutPreference = null;

	private PreferenceScreen helpPreference = null;

	private ResolutionSetting resolutionSetting = null;

	private AudioSetting audioSetting = null;

	private GeneralSettings generalSettings = null;

	/**
	 * Static, so it outlives this activity and carries over to later creations in the same
	 * process; 0 means the asset config has not been applied yet.
	 */
	private static int settingsLoaded = 0;

	private float screenWidth = 0;

	private float screenHeight = 0;

	/**
	 * These ratios are fractions of the action bar height (menu and exit button vertical padding)
	 * or of the shorter screen edge (exit horizontal padding), applied in onCreateOptionsMenu.
	 */
	private float menuPaddingRatio = 0.183f;

	private float exitPaddingRatio = 0.05f;
	
	private float exitHorizontalPaddingRatio = 0.0167f;
	
	
	/**
	 * Returns the asset as UTF-8 text, reading as many bytes as available() reports in a single
	 * read call; any exception, such as a missing asset, is printed and yields an empty string,
	 * which onCreate then treats as a config of fewer than nine lines.
	 */
	private String readAssetText(String fileName) {
		String text = "";
		try {
			InputStream in = getResources().getAssets().open(fileName);
			int length = in.available();
			byte[] buffer = new byte[length];

			in.read(buffer);

			text = EncodingUtils.getString(buffer, "UTF-8");

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return text;
	}

	/* Opens the about screen. */
	static void showAboutActivity(UserIntSettings settings) {
		settings.startActivity(new Intent(settings, AboutActivity.class));
	}

	/* Opens the help screen; the layout id serves as request code. */
	static void showHelpActivity(UserIntSettings settings) {
		settings.startActivityForResult(new Intent(settings, HelperActivity.class), R.layout.helper);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.session_settings);

		aboutPreference = (PreferenceScreen) findPreference("About");
		aboutPreference.setOnPreferenceClickListener(new AboutClickListener(UserIntSettings.this));

		helpPreference = (PreferenceScreen) findPreference("Help");
		helpPreference.setOnPreferenceClickListener(new HelpClickListener(this));
		
		HDPSettings hdpSettings = HDPSettings.getInstance();
		hdpSettings.loadSettings(this);
		
		// Key 6 holds the resolution choice as 0 to 3, and each index picks one string resource as
		// the list value below.
		int resolution = hdpSettings.getUserIntSetting(6);
		resolutionSetting = new ResolutionSetting(this);
		resolutionSetting.preference = (ListPreference) findPreference(getString(R.string.session_resolution));
		
		// The asset config overrides stored values only while the static settingsLoaded is 0. It
		// is set to 1 in the third block, so all three blocks apply on the first creation in a
		// process and are skipped afterwards; a config missing or shorter than nine lines sets it
		// here, so none apply.
		if (ClientConfig.useConfigFile && settingsLoaded == 0
				&& this.readAssetText("UserConfigs.ini").split("\r\n").length <= 8) {
			settingsLoaded = 1;
		}
		if (ClientConfig.useConfigFile && settingsLoaded == 0) {
			String cfgText = this.readAssetText("UserConfigs.ini");
			String []cfgs = cfgText.split("\r\n");
			// The asset is split on CRLF only, so its ninth line (index 8) carries the resolution
			// as key=value, and every line read here must contain '=' for index [1] to exist.
			// Values "0", "1" and "2" map to themselves, and anything else, such as "5", becomes
			// 3.
			String []reso = cfgs[8].split("=");
			
			if (reso[1].equals("0")) {
				resolution = 0;
			} else if (reso[1].equals("1")) {
				resolution = 1;
			} else if (reso[1].equals("2")) {
				resolution = 2;
			} else {
				resolution = 3; 
			}
		}
		
		// Each index selects one string resource as the list's value, e.g. 2 sets
		// default_resolution_bak1; the summary is then taken from the entry that value matches.
		resolutionSetting.value = resolution;
		if (resolution == 0) {	
		    resolutionSetting.preference.setValue(getString(R.string.default_resolution));
		} else if (resolution == 1) {
			resolutionSetting.preference.setValue(getString(R.string.default_summary));
		} else if (resolution == 2) {
			resolutionSetting.preference.setValue(getString(R.string.default_resolution_bak1));
		} else {
			resolutionSetting.preference.setValue(getString(R.string.default_resolution_bak2));
		}
		resolutionSetting.preference.setOnPreferenceChangeListener(this);
		resolutionSetting.preference.setSummary(resolutionSetting.preference.getEntry());

		int audioEnabled = hdpSettings.getUserIntSetting(0);
		
		if (ClientConfig.useConfigFile && settingsLoaded == 0) {		
			String cfgText = this.readAssetText("UserConfigs.ini");
			String []cfgs = cfgText.split("\r\n");		
			String []tmp = cfgs[0].split("=");
			String use = tmp[1];
			
			if (use.equals("Yes")) {
				audioEnabled = 1;
			} else {
				audioEnabled = 0;
			}
		}
		audioSetting = new AudioSetting(this);
		audioSetting.value = audioEnabled;
		audioSetting.preference = (CheckBoxPreference) findPreference(getString(R.string.audio_enable));
		audioSetting.preference.setOnPreferenceChangeListener(this);
		audioSetting.preference.setChecked(audioEnabled == 1);
		
		// Keys 1, 9, 10, 11, 12 and 13 hold background running, auto screen lock, Unicode
		// keyboard, cursor progress, server cursor and server gesture; the config below overrides
		// all of them except cursor progress.
		int bgRunEnabled = hdpSettings.getUserIntSetting(1);
		int autoLockIndex = hdpSettings.getUserIntSetting(9);
		int unicodeIndex = hdpSettings.getUserIntSetting(10);
		int cursorProgress = hdpSettings.getUserIntSetting(11);
		int serverCursorIndex = hdpSettings.getUserIntSetting(12);
		int serverGestureIndex = hdpSettings.getUserIntSetting(13);
		
		if (ClientConfig.useConfigFile && settingsLoaded == 0) {
			String cfgText = this.readAssetText("UserConfigs.ini");
			String []cfgs = cfgText.split("\r\n");
			String bgRun = cfgs[1].split("=")[1];
			String autoLock = cfgs[2].split("=")[1];
			String unicode = cfgs[3].split("=")[1];

			
			String serverCursor = cfgs[4].split("=")[1];
			String serverGesture = cfgs[5].split("=")[1];
	
			/* Load some configs from cfg files. */
			if (bgRun.equals("Yes")) {
				bgRunEnabled = 1;
			} else {
				bgRunEnabled = 0;
			}

			if (autoLock.equals("Yes")) {
				autoLockIndex = 1;
			} else {
				autoLockIndex = 0;
			}
			
			if (unicode.equals("Yes")) {
				unicodeIndex = 1;
			} else {
				unicodeIndex = 0;
			}
	
							
			if (serverCursor.equals("Yes")) {
				serverCursorIndex = 1;
			} else {
				serverCursorIndex = 0;
			}
			
			if (serverGesture.equals("Yes")) {
				serverGestureIndex = 1;
			} else {
				serverGestureIndex = 0;
			}
			
			// Set only after all three blocks have run, so each of them sees 0 on the same first
			// creation.
			settingsLoaded = 1;
		}
		
		generalSettings = new GeneralSettings(this);
		
		generalSettings.bgRunValue = bgRunEnabled;
		generalSettings.bgRunPreference = (CheckBoxPreference)findPreference(getString(R.string.bg_run_enable));
		generalSettings.bgRunPreference.setOnPreferenceChangeListener(this);
		generalSettings.bgRunPreference.setChecked(bgRunEnabled == 1);
		

		generalSettings.autoLockValue = autoLockIndex;
		generalSettings.autoLockPreference = (MyCheckBoxPreference) findPreference(getString(R.string.auto_screen_lock));
		generalSettings.autoLockPreference.setOnPreferenceChangeListener(this);
		generalSettings.autoLockPreference.setChecked(autoLockIndex == 1);
		
		generalSettings.unicodeValue = unicodeIndex;
		generalSettings.unicodePreference = (CheckBoxPreference)findPreference(getString(R.string.unicode_keyboard));
		generalSettings.unicodePreference.setOnPreferenceChangeListener(this);
		generalSettings.unicodePreference.setChecked(unicodeIndex == 1);
		
		// Unlike the other flags, the server cursor and gesture values are not copied into the
		// holder here; saveGeneralSettings fills them in on save. The cursor seek bar likewise
		// gets only its progress, with no change listener.
		generalSettings.serverCursorPreference = (CheckBoxPreference) findPreference(getString(R.string.server_cursor));
		generalSettings.serverCursorPreference.setOnPreferenceChangeListener(this);
		generalSettings.serverCursorPreference.setChecked(serverCursorIndex == 1);
		
		generalSettings.serverGesturePreference = (CheckBoxPreference) findPreference(getString(R.string.server_gesture));
		generalSettings.serverGesturePreference.setOnPreferenceChangeListener(this);
		generalSettings.serverGesturePreference.setChecked(serverGestureIndex == 1);
		
		generalSettings.cursorPreference = (SeekBarPreference)findPreference(getString(R.string.cursor_a));
		generalSettings.cursorPreference.setProgress(cursorProgress);
		
		// Looked up by a literal key, like About and Help, rather than by a string resource.
		PreferenceScreen clearCacheScreen = (PreferenceScreen) findPreference("clear_web_cache");
		clearCacheScreen.setOnPreferenceClickListener(new ClearCacheClickListener(this));
	}
		
	/**
	 * Drops the two WebView databases, then removes webcache under the files directory and
	 * webviewCache under the cache directory; an exception from the database deletion is printed,
	 * and the directory removal still runs.
	 */
	public final void clearWebCache() {
		try {
			deleteDatabase("webview.db");
			deleteDatabase("webviewCache.db");
		} catch (Exception e) {
			e.printStackTrace();
		}

		File appCacheDir = new File(getFilesDir().getAbsolutePath() + "/webcache");
		Log.e(LogTag, "appCacheDir path=" + appCacheDir.getAbsolutePath());

		File webviewCacheDir = new File(getCacheDir().getAbsolutePath() + "/webviewCache");
		Log.e(LogTag, "webviewCacheDir path=" + webviewCacheDir.getAbsolutePath());
		
		if (webviewCacheDir.exists()){
			deleteRecursively(webviewCacheDir);
		}
		
		if (appCacheDir.exists()) {
			deleteRecursively(appCacheDir);
		}

	}

	/**
	 * Walks depth first, removing a directory's children through recursive calls before the
	 * directory itself, because a non-empty directory cannot be deleted; a path that does not
	 * exist is only logged.
	 */
	private void deleteRecursively(File file) {
		Log.i(LogTag, "delete file path=" + file.getAbsolutePath());

		if (file.exists()) {
			if (file.isFile()) {
				if (file.delete()) {
					Log.e(LogTag, "delete file failed");
					return;
				}
			} else if (file.isDirectory()) {
				File files[] = file.listFiles();
				for (int i = 0; i < files.length; i++) {
					this.deleteRecursively(files[i]);
				}
			}
			
			if (file.delete()) {
				Log.e(LogTag, "delete file failed");
			}
		} else {
			Log.e(LogTag, "delete file no exists " + file.getAbsolutePath());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The help screen is started with R.layout.helper as its request code, and its result
		// needs no handling; any other code goes to the default handling.
		switch (requestCode) {
		case R.layout.helper:
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	/**
	 * Copies each general-setting widget into both the holder and the singleton: checked becomes
	 * 1, unchecked 0, and the seek bar gives its raw progress. Nothing is persisted until
	 * saveSettings is called.
	 */
	private void saveGeneralSettings (){

		HDPSettings hdpSettings = HDPSettings.getInstance();
		
		
		int bgRunEnabled = generalSettings.bgRunPreference.isChecked() ? 1 : 0;
		generalSettings.bgRunValue =  bgRunEnabled;
		hdpSettings.setUserIntSetting(1, bgRunEnabled);
		
		
		int autoLock = generalSettings.autoLockPreference.isChecked() ? 1 : 0;
        generalSettings.autoLockValue = autoLock;
        hdpSettings.setUserIntSetting(9, autoLock);
        
		
		int unicode = generalSettings.unicodePreference.isChecked() ? 1 : 0;
        generalSettings.unicodeValue = unicode;
        hdpSettings.setUserIntSetting(10, unicode);
        

        int cursor = generalSettings.cursorPreference.getProgress();
        generalSettings.cursorValue = cursor;
        hdpSettings.setUserIntSetting(11, cursor);
        
		
		int serController = generalSettings.serverCursorPreference.isChecked() ? 1 : 0;
        generalSettings.serverCursorValue = serController;
        hdpSettings.setUserIntSetting(12, serController);
        
		
		int serGesture = generalSettings.serverGesturePreference.isChecked() ? 1 : 0;
        generalSettings.serverGestureValue = serGesture;
        hdpSettings.setUserIntSetting(13, serGesture);
	}
		
		
	private void saveAudioSetting() {
		audioSetting.value = audioSetting.preference.isChecked() ? 1 : 0;
        HDPSettings settings = HDPSettings.getInstance();
        settings.setUserIntSetting(0, audioSetting.value);
	}

	private void saveResolutionSetting() {
		// Maps the chosen value string to its position in resolution_values_str, so a value equal
		// to the third element stores 2 under key 6; if no element matches, the previous index is
		// kept.
		String value = resolutionSetting.preference.getValue();
		String[] values = getResources().getStringArray(R.array.resolution_values_str);

		for (int i = 0; i < values.length; ++i) {
			if (value.equals(values[i])) {
				resolutionSetting.value = i;
				break;
			}
		}
		HDPSettings.getInstance().setUserIntSetting(6, resolutionSetting.value);
	}

	/* (non-Javadoc)
	 * @see android.preference.Preference.OnPreferenceChangeListener#onPreferenceChange(android.preference.Preference, java.lang.Object)
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Only list preferences show their chosen entry as the summary, so only they are refreshed
		// here; returning true accepts every change.
		if (preference instanceof ListPreference) {
			ListPreference listPreference = (ListPreference) preference;

			CharSequence[] entries = listPreference.getEntries();
			int index = listPreference.findIndexOfValue((String) newValue);

			listPreference.setSummary(entries[index]);
		}

		return true;
	}
    

	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {     
        ActionBar actionBar = getActionBar(); 
        // LibHDP.isDefaultClient() chooses between the two menu layouts, and both must contain
        // userlist_menu, user_menu_exit and user_menu_text, which are looked up below.
        actionBar.setCustomView (LibHDP.isDefaultClient() ? 
        		getLayoutInflater().inflate(R.layout.userlist_menu_ahdp, null) :
        		getLayoutInflater().inflate(R.layout.userlist_menu, null));
        
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        screenWidth = frame.width();
        screenHeight = frame.height();
        // Sizes come from the shorter edge, so they stay the same in portrait and landscape. For a
        // 1080 by 1920 frame on a phone, minEdge is 1080, giving an exit button 162 px wide, 18 px
        // horizontal padding and 37.8 px text; tablets use 0.1 and 0.03 instead.
        float minEdge;
        if (screenWidth > screenHeight) {
        	minEdge = screenHeight;
        } else {
        	minEdge = screenWidth;
        }
        
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.userlist_menu);
        // With a 168 px action bar, 0.183 gives 30.7 px, which the cast truncates to 30 px above
        // and below the menu.
        layout.setPadding(0, (int) (actionBar.getHeight() * menuPaddingRatio), 0,  (int) (actionBar.getHeight() * menuPaddingRatio));
        
        ImageView exitButton = (ImageView) findViewById(R.id.user_menu_exit);
        RelativeLayout.LayoutParams layoutPara = (RelativeLayout.LayoutParams) exitButton.getLayoutParams();
        if (DeviceUtils.isTablet()) {
        	layoutPara.width = (int) (0.1f * minEdge);
        } else {
        	layoutPara.width = (int) (0.15f * minEdge);
        }
        
        exitButton.setLayoutParams(layoutPara);
        exitButton.setPadding((int) (exitHorizontalPaddingRatio* minEdge), (int) (actionBar.getHeight() * exitPaddingRatio), (int) (exitHorizontalPaddingRatio * minEdge), 
        		(int) (actionBar.getHeight() * exitPaddingRatio));
        exitButton.setOnTouchListener(new ExitTouchListener(this,(ImageView)exitButton));
      
        
        TextView text = (TextView) findViewById(R.id.user_menu_text);
        
        if (DeviceUtils.isTablet()) {
        	text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.03f * minEdge);
        } else {
        	text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.035f * minEdge);
        }
        
        text.setText(R.string.Main_action_settings);
        
        return true;
    }    
	
	@Override
	protected void onPause() {
		/* Save resolution settings */
		saveResolutionSetting();
		/* Save audio settings */
		saveAudioSetting();
		// Each save method first writes into the singleton, so saveSettings must come last to
		// persist all of them.
		saveGeneralSettings();
		HDPSettings.getInstance().saveSettings(this);
		super.onPause();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		/* Save resolution settings */
		saveResolutionSetting();
		/* Save audio settings */
		saveAudioSetting();
		// Repeats the save done in onPause, so the stored values match the widgets at this later
		// stage as well.
		saveGeneralSettings();
		HDPSettings.getInstance().saveSettings(this);
		super.onDestroy();
	}
}
