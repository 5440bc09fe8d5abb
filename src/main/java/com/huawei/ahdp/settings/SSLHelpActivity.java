/*
 * Runs the SSL settings screen, with an enable checkbox and certificate import and clear entries.
 * onCreate loads HDPSettings and seeds the checkbox from user setting 14; the first creation in a
 * process can override that from the UserConfigs.ini asset. The checkbox state is written back to
 * setting 14 and saved on every pause and destroy. Import starts FileDialog with request code 2;
 * onActivityResult accepts a path containing ".p12" and opens a password dialog whose OK listener
 * gets the text field and the path.
 */
package com.huawei.ahdp.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.ahdp.R;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.utils.ClientConfig;
import com.huawei.ahdp.utils.DeviceUtils;
import com.huawei.ahdp.utils.FileDialog;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.apache.http.util.EncodingUtils;

public class SSLHelpActivity extends PreferenceActivity implements OnPreferenceChangeListener{

	private float screenWidth;
	
	private float screenHeight;
	
	private SslPreferenceHolder sslViews = null;
	
	private float menuPaddingRatio = 0.183f;
	private float exitPaddingRatio = 0.05f;
	private float exitSidePaddingRatio = 0.0167f;
	
	/**
	 * Static, so the ini override runs only on the first onCreate per process; later creations use
	 * the saved setting, which the user may have changed.
	 */
	private static int configLoaded = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.layout.sslhelper);
		
		//get HDPSetttings
		HDPSettings.getInstance().loadSettings(this);
		
		// Holds the checkbox, the two screens and the last saved state; they are filled in below.
		sslViews = new SslPreferenceHolder(this);
		
		// Only 1 checks the box; any other stored value leaves it unchecked.
		int enabled = HDPSettings.getInstance().getUserIntSetting(14);
		// If lines[6] is missing, the saved setting is kept; if it lacks "=", this throws. The value
		// counts as enabled only if it is exactly "Yes".
		if(ClientConfig.useUserConfigFile && configLoaded == 0)
		{
			// readAssetText returns "" on failure, which splits into one element, so the override
			// below is skipped.
			String buf = readAssetText("UserConfigs.ini");
			// The file must use CRLF line endings; with LF only, there is one line and the
			// lines[6] lookup is skipped.
			String[] lines = buf.split("\r\n");
			if(lines.length > 6)
			{
				// For a line "Key=Yes", ss is ["Key", "Yes"] and enabled becomes 1; any text after
				// a second "=" is ignored.
				String[] ss = lines[6].split("=");
				enabled = ss[1].equals("Yes") ? 1 : 0;
			}
			// Set even when the file had too few lines, so the file is not read again in this
			// process.
			configLoaded = 1;
		}
		sslViews.enableCheckBox = (CheckBoxPreference)findPreference(getString(R.string.ssl_enable));
		sslViews.enableCheckBox.setOnPreferenceChangeListener(this);
		sslViews.enableCheckBox.setChecked(enabled == 1);
		
		sslViews.certImportScreen = (PreferenceScreen)findPreference("SSLCertImport");
		sslViews.certImportScreen.setOnPreferenceClickListener(new SslImportClickListener(this));
		
		sslViews.certClearScreen = (PreferenceScreen)findPreference("SSLCertClear");
		sslViews.certClearScreen.setOnPreferenceClickListener(new SslClearClickListener(this));

	}
	
	/**
	 * Reads the number of bytes that available() reports with a single read call and decodes them
	 * as UTF-8; any exception prints a stack trace and returns "".
	 */
	private String readAssetText(String filename)
	{
		String res = "";
		try
		{
		InputStream in = getResources().getAssets().open(filename);
		int length = in.available();
		byte[] buffer = new byte[length];
		in.read(buffer);
		res = EncodingUtils.getString(buffer, "UTF-8");
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Save the SSL Enable checkbox state
	 */
	private void saveSslEnabled() {
		// Kept in the holder as 1 or 0, the same encoding that onCreate reads back from setting
		// 14.
		sslViews.enableState = (sslViews.enableCheckBox.isChecked() ? 1 : 0);
		HDPSettings.getInstance().setUserIntSetting(14, sslViews.enableState);
	}

	/**
	 * The request code 2 must match the case in onActivityResult.
	 */
	static void startCertFileDialog(SSLHelpActivity activity) {
		activity.startActivityForResult(new Intent(activity, FileDialog.class), 2);
	}

	// Loading fails if the password does not open the PKCS12 file.
	static void loadCertificate(SSLHelpActivity activity, String path, String password) throws IOException,
			KeyStoreException, NoSuchAlgorithmException, CertificateException {
		// The loaded KeyStore is not kept; the call only shows whether the file opens as PKCS12,
		// throwing otherwise.
		KeyStore.getInstance("PKCS12").load(new FileInputStream(path), password.toCharArray());
	}
	
	@Override	
	public boolean onCreateOptionsMenu(Menu menu) {
		ActionBar actionBar= getActionBar(); 
		// Unlike HelperActivity, this screen always uses the userlist_menu layout; sizing below
		// follows the same shorter-side rules.
		actionBar.setCustomView(getLayoutInflater().inflate(R.layout.userlist_menu, null)); 
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM); 	
		
    	Rect frame = new Rect();     
    	getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
    	screenWidth = frame.width();
    	screenHeight = frame.height();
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
    	if(DeviceUtils.isTablet())
    	{
    		tParams.width = (int)(s * 0.1f);
    	}
    	else
    	{
    		tParams.width = (int)(s * 0.15f);	
    	}
    	top.setLayoutParams(tParams);
    	
    	
    	top.setPadding((int)(s * exitSidePaddingRatio) , (int)((float)actionBar.getHeight() * exitPaddingRatio), (int)(s * exitSidePaddingRatio) , (int)((float)actionBar.getHeight() * exitPaddingRatio));
    	top.setOnTouchListener(new SslMenuTouchListener(this,top));
    	
    	//Set text size.
    	TextView text = (TextView)findViewById(R.id.user_menu_text);
    	if(DeviceUtils.isTablet())
    	{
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
	protected void onDestroy() {
		// Saving in both onPause and onDestroy stores the state when leaving the screen, so it is
		// written at least twice on a normal exit.
		saveSslEnabled();
		// save the SSL settings to xml
		HDPSettings.getInstance().saveSettings(this);
	    super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		saveSslEnabled();
		// save the SSL settings to xml
		HDPSettings.getInstance().saveSettings(this);
		super.onPause();
	}
	
	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored without a message.
		if(resultCode==Activity.RESULT_OK) {
			switch(requestCode){
			case 2:
				String Path = data.getStringExtra("RESULT_FILE");
				// The check is case-sensitive and matches anywhere, so "a.p12.bak" passes while
				// "a.P12" shows the failure toast.
				if(Path!=null && Path.contains(".p12")){
					final EditText et = new EditText(this);
					// Masks the password as it is typed.
					et.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
					final String bStrCertFileName = Path;
					new AlertDialog.Builder(this).setTitle(
							getString(R.string.loginwi_pass_hint)).setIcon(
							android.R.drawable.ic_dialog_info).setView(et).setPositiveButton(
							getString(R.string.yes),
							new SslPasswordOkListener(SSLHelpActivity.this, et, bStrCertFileName))
							.setNegativeButton(getString(R.string.cancel),
									new SslCancelListener(SSLHelpActivity.this)).show();
				}else{
					showToast(R.string.SslCertImportFailedMsg);
				}
				break;
			}
		}
	}
	
	protected final void showToast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		// Only list preferences get their summary updated; the checkbox falls through and
		// returning true lets its change be stored.
		if(preference instanceof ListPreference)
		{
			ListPreference lp = (ListPreference)preference;
			int index = lp.findIndexOfValue((String)newValue);
			lp.setSummary(lp.getEntries()[index]);
		}
		return true;
	}


}
