/*
 * Runs the settings help screen: onCreate loads a preference resource, looks up its preference
 * screens, gives five of them click listeners that receive this activity, and registers a server
 * listener. The static helpers below are the entry points those listeners can call: they start
 * sub-activities, spawn background task threads or log an upgrade result. onCreateOptionsMenu
 * replaces the action bar with a custom view sized from the shorter side of the visible display
 * frame. showProgress and hideProgress share one lazily built LoadingDialog, and
 * upgradeBusinessKey checks a key file in app storage before running a ServerListAdapter update.
 */
package com.huawei.ahdp.settings;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import client.device.util.ClientDeviceInfo;

import com.huawei.ahdp.R;
import com.huawei.ahdp.service.LibHDP;
import com.huawei.ahdp.utils.CancelListener;
import com.huawei.ahdp.utils.DeviceUtils;
import com.huawei.ahdp.utils.GestureHelp;
import com.huawei.ahdp.utils.ListenerRegistry;
import com.huawei.ahdp.utils.LoadingDialog;
import com.huawei.ahdp.wi.ServerListAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HelperActivity extends PreferenceActivity implements OnPreferenceChangeListener, CancelListener {

	private PreferenceScreen gestureHelpScreen = null;
	
	private PreferenceScreen sslScreen = null; 
	
	private PreferenceScreen emailLogScreen = null;
	
	private PreferenceScreen feedbackScreen = null;
	
	private PreferenceScreen wccKeyUpgradeScreen = null;
	
	private PreferenceScreen macScreen = null;

	File file;

	/**
	 * Set to this in onCreate; logWccKeyUpgradeResult reads it for the IP and version lookups, so
	 * it is null until onCreate has run.
	 */
	Context context ;
	
	private float screenWidth;
	
	private float screenHeight;
	
	/**
	 * Registered with ListenerRegistry in onCreate.
	 */
	ServerListenerImpl serverListener;

	/**
	 * Progress dialog shown while a task runs.
	 */
	private LoadingDialog m_progressDialog = null;

	/**
	 * Multiplied by the action bar height for the menu layout's top and bottom padding; for a 96
	 * px bar that gives (int)(96 * 0.183) = 17 px.
	 */
	private float menuPaddingRatio = 0.183f;
	private float exitPaddingRatio = 0.05f;
	/**
	 * Multiplied by the shorter screen side for the exit button's left and right padding.
	 */
	private float exitSidePaddingRatio = 0.0167f;
	
	public static boolean upgradeInProgress = false;
	
	/**
     * Log tag
     */
    private static final String TAG = "HelperActivity";
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before the findPreference calls below, which otherwise return null and make the
		// listener calls throw.
		addPreferencesFromResource(R.layout.helper_ssl);
		
		sslScreen = (PreferenceScreen)findPreference("SSL");
		sslScreen.setOnPreferenceClickListener(new SslClickListener(this));
		
		context = this;
		serverListener = new ServerListenerImpl(this);
		ListenerRegistry.register(serverListener);
		
		macScreen = (PreferenceScreen)findPreference("MAC");
		// Shows the value from ClientDeviceInfo.getMacAddress() as the summary; this screen gets
		// no click listener.
		macScreen.setSummary(ClientDeviceInfo.getMacAddress());
		
		gestureHelpScreen = (PreferenceScreen)findPreference("GestureHelp");
		gestureHelpScreen.setOnPreferenceClickListener(new GestureClickListener(this));
		
		emailLogScreen = (PreferenceScreen)findPreference("EmailLog");
		emailLogScreen.setOnPreferenceClickListener(new EmailLogClickListener(this));
		
		feedbackScreen = (PreferenceScreen)findPreference("Feedback");
		feedbackScreen.setOnPreferenceClickListener(new FeedbackClickListener(this));
		
		wccKeyUpgradeScreen = (PreferenceScreen)findPreference("WccKeyUpgrade");
		wccKeyUpgradeScreen.setOnPreferenceClickListener(new WccKeyClickListener(this));

		
	}
	
	@Override	
	public boolean onCreateOptionsMenu(Menu menu) {
		ActionBar actionBar= getActionBar(); 
		// The inflated layout depends on LibHDP.isDefaultClient(); both are expected to contain
		// the views looked up below.
		actionBar.setCustomView(LibHDP.isDefaultClient()?
				getLayoutInflater().inflate(R.layout.userlist_menu_ahdp, null):
					getLayoutInflater().inflate(R.layout.userlist_menu, null)); 
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM); 	
		
    	Rect frame = new Rect();     
    	getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
    	screenWidth = frame.width();
    	screenHeight = frame.height();
		// s becomes the shorter side of the visible frame, so sizes stay the same in either
		// orientation; a 1080 x 1920 frame gives s = 1080.
		float s = 0;
		
		if(screenWidth > screenHeight)
    	{
    		s = screenHeight;
    	}
    	else
    	{
    		s = screenWidth;
    	}
    	
    	//Set padding.
		RelativeLayout menuLayout = (RelativeLayout)findViewById(R.id.userlist_menu);	
		menuLayout.setPadding(0, 
				(int)((float)actionBar.getHeight() * menuPaddingRatio),
				0,
				(int)((float)actionBar.getHeight() * menuPaddingRatio));
		    	
    	//Set the exit button's size and padding.
    	ImageView top = (ImageView)findViewById(R.id.user_menu_exit);
    	RelativeLayout.LayoutParams     tParams = (RelativeLayout.LayoutParams)top.getLayoutParams();
    	// With s = 1080, a tablet gets a 108 px wide exit button and a phone gets 162 px.
    	if(DeviceUtils.isTablet())
    	{
    		tParams.width = (int)(s * 0.1f);
    	}
    	else
    	{
    		tParams.width = (int)(s * 0.15f);	
    	}
    	top.setLayoutParams(tParams);
    	
    	
    	// With s = 1080 the side padding is (int)(1080 * 0.0167) = 18 px; top and bottom use 5% of
    	// the action bar height.
    	top.setPadding((int)(s * exitSidePaddingRatio) , (int)((float)actionBar.getHeight() * exitPaddingRatio), (int)(s * exitSidePaddingRatio) , (int)((float)actionBar.getHeight() * exitPaddingRatio));
    	top.setOnTouchListener(new MenuTouchListener(this,top));
    	
    	//Set text size.
    	TextView text = (TextView)findViewById(R.id.user_menu_text);
    	if(DeviceUtils.isTablet())
    	{
    		// Text size is in raw pixels: 0.03 * 1080 = 32.4 px on a tablet, 37.8 px on a phone.
    		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, s * 0.03f);	
    	}
    	else
    	{
    		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, s * 0.035f);	    		
    	}

    	text.setText(R.string.Main_action_settings);
		return true;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Returning false tells the framework not to store the new value.
		return false;
	}

	@Override
	protected void onDestroy() {
	    super.onDestroy(); 
	}

	static void startSslHelp(HelperActivity activity) {
		activity.startActivity(new Intent(activity, SSLHelpActivity.class));
	}

	static void logWccKeyUpgradeResult(HelperActivity activity, boolean success) {
		// Uses the device's default time zone and locale for the timestamp.
		String time = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(new Date());
		Log.i(TAG, "WCC KEY Upgrade Result:" + success + " clientName:accessclient_android clientMac:"
				+ ClientDeviceInfo.getMacAddress() + " clientIp:" + ClientDeviceInfo.getIpAddress(activity.context)
				+ " clientVersion:" + LibHDP.getAppVersionName(activity.context) + " clientType:ANDROID Time:" + time);
	}

	/**
	 * The task runs on a new thread and this returns false at once, whatever the task's outcome.
	 */
	static boolean startEmailLogTask(HelperActivity activity, String value) {
		new Thread(new EmailLogTask(activity, value)).start();
		return false;
	}

	static void startGestureHelp(HelperActivity activity) {
		activity.startActivity(new Intent(activity, GestureHelp.class));
	}

	/**
	 * Like startEmailLogTask but returns true at once.
	 */
	static boolean startFeedbackTask(HelperActivity activity, String value) {
		new Thread(new FeedbackTask(activity, value)).start();
		return true;
	}

	static void startWccKeyUpgradeTask(HelperActivity activity) {
		new Thread(new WccKeyUpgradeTask(activity)).start();
	}
	
	/**
	 * Returns false when the key file is missing or its first line is null or empty; otherwise
	 * runs wccEncryptUpdate(null, true) on a freshly opened adapter and returns true. An
	 * IOException while reading is only logged, and the method then still goes on to the update
	 * and returns true.
	 */
	final boolean upgradeBusinessKey() {
		String filePath = getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + "HiCILzy2";
		if (!new File(filePath).exists()) {
			Log.e(TAG, "The business key is not exist.");
			return false;
		}
		BufferedReader reader = null;
		try {
			FileInputStream fis = new FileInputStream(filePath);
			reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
			String businessKey = reader.readLine();
			if (businessKey == null || businessKey.equals(""))
				return false;
		} catch (IOException e) {
			Log.e(TAG, "Read business key to file error.");
		} finally {
			// Closing in finally also covers the early return taken for an empty first line.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					Log.e(TAG, "Failed to close the file.");
				}
			}
		}
		// The adapter is opened just for this update and closed right after it.
		ServerListAdapter mServerListAdapter = new ServerListAdapter(this);
        mServerListAdapter.open();
        mServerListAdapter.wccEncryptUpdate(null, true);
        mServerListAdapter.close();
		return true;
	}

	/**
	 * Shows the progress dialog.
	 */
	public final void showProgress() {
		// Built once and reused by later calls until hideProgress clears it.
		if (m_progressDialog == null) {
			m_progressDialog = new LoadingDialog(this, this, false, this);
		}
		m_progressDialog.show();
	}

	/**
	 * Hides the progress dialog.
	 */
	public final void hideProgress() {
		if (m_progressDialog != null) {
			m_progressDialog.dismiss();
			// Clearing the field makes the next showProgress build a new dialog.
			m_progressDialog = null;
			Log.e(TAG, "m_progressDialog.hide()");
		}
	}
	
	// implement interface CancelListener
	@Override
	public void onCancel() {
	}
}
