/*
 * Shows a privacy policy text loaded from an asset chosen by the default locale's language, under
 * a custom action bar sized like the about screen. readAsset reads the whole asset into memory and
 * decodes it as UTF-8; it returns an empty string if anything throws. onCreate picks one of two
 * asset files and puts the result in a TextView. onCreateOptionsMenu inflates the title bar and
 * scales the exit icon and title from the shorter screen side and the action bar height.
 */
package com.huawei.ahdp;

import android.app.ActionBar;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.ahdp.utils.DeviceUtils;

import java.io.InputStream;
import java.util.Locale;

import org.apache.http.util.EncodingUtils;

public class PolicyActivity extends BaseActivity {
	private float verticalPaddingRatio = 0.183f;
	private float exitPaddingRatio = 0.05f;
	private float horizontalPaddingRatio = 0.0167f;
	private float screenWidth;
	private float screenHeight;

	private String readAsset(String fileName) {
		String privacyPolicyString = "";
		try {
			InputStream is = getResources().getAssets().open(fileName);
			// The buffer is sized from available() and filled by one read call.
			int size = is.available();

			byte[] buffer = new byte[size];
			is.read(buffer);

			// The bytes are decoded as UTF-8, so the asset files must be stored in that encoding.
			privacyPolicyString = EncodingUtils.getString(buffer, "UTF-8");
		} catch (Exception e) {
			// Failures are only logged; the method then returns the initial empty string.
			e.printStackTrace();
		}
		return privacyPolicyString;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_policy);
		TextView tv = (TextView) findViewById(R.id.privacy_policy);

		String readAssetString = "";
		// getLanguage gives a lowercase code. en, fr, de, es and pt share PrivacyPolicy.ini, and
		// zh gets PrivacyPolicyZh.ini. Any other code, such as ja, leaves the view showing an
		// empty text.
		String language = Locale.getDefault().getLanguage();
		if (("en".equals(language)) || ("fr".equals(language))
				|| ("de".equals(language)) || ("es".equals(language))
				|| ("pt".equals(language))) {
			readAssetString = readAsset("PrivacyPolicy.ini");
		} else if (("zh".equals(language))) {
			readAssetString = readAsset("PrivacyPolicyZh.ini");
		}
		tv.setText(readAssetString);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ActionBar mActionBar = getActionBar();
		// This screen always uses the userlist_menu layout, without the client check that
		// AboutActivity makes.
		mActionBar.setCustomView(getLayoutInflater().inflate(
				R.layout.userlist_menu, null));
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		Rect rect = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		screenWidth = rect.width();
		screenHeight = rect.height();
		// Shorter side of the visible frame, used so the title bar looks the same in both
		// orientations.
		float width = (screenWidth > screenHeight) ? screenHeight : screenWidth;
		RelativeLayout rlLayout = (RelativeLayout) findViewById(R.id.userlist_menu);
		rlLayout.setPadding(0, (int) (verticalPaddingRatio * mActionBar.getHeight()), 0,
				(int) (verticalPaddingRatio * mActionBar.getHeight()));
		ImageView exit = (ImageView) findViewById(R.id.user_menu_exit);
		ViewGroup.LayoutParams layoutParams = exit.getLayoutParams();
		// Uses the same ratios as AboutActivity: on a 1080 px side the icon is 108 px wide on
		// tablets and 162 px otherwise.
		if (DeviceUtils.isTablet()) {
			layoutParams.width = (int) (0.1f * width);
		} else {
			layoutParams.width = (int) (0.15f * width);
		}
		exit.setLayoutParams(layoutParams);
		exit.setPadding((int) (width * horizontalPaddingRatio),
				(int) (exitPaddingRatio * mActionBar.getHeight()),
				(int) (width * horizontalPaddingRatio),
				(int) (exitPaddingRatio * mActionBar.getHeight()));
		exit.setOnTouchListener(new PolicyExitTouchListener(PolicyActivity.this,exit));
		TextView tv_user_top_menu = (TextView) findViewById(R.id.user_menu_text);
		if (DeviceUtils.isTablet()) {
			tv_user_top_menu.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.03f * width);
		} else {
			tv_user_top_menu.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.035f * width);
		}
		// The title is always the generic about_menu string.
		tv_user_top_menu.setText(R.string.about_menu);
		return true;

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
