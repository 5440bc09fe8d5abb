/*
 * Builds the about screen and its custom action bar, sizing both from the visible window frame.
 * onCreate builds an italic version text and then branches on which client LibHDP reports. For the
 * three named client checks it hides the logo and shows two text views sized from the longer
 * screen side. Otherwise it shows the logo, adds company and reserve lines, and wires a
 * privacy-policy link. onCreateOptionsMenu inflates the title bar and scales its padding, exit
 * icon and title from the shorter side and the action bar height. openPrivacyPolicy starts
 * PolicyActivity.
 */
package com.huawei.ahdp;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.ahdp.service.LibHDP;
import com.huawei.ahdp.utils.DeviceUtils;

public class AboutActivity extends BaseActivity {

    /**
     * Fraction of the action bar height used as top and bottom padding of the custom menu layout;
     * a 96 px bar gives (int)(0.183*96) = 17 px.
     */
    private float verticalPaddingRatio = 0.183f;
    /**
     * Fraction of the action bar height used as top and bottom padding of the exit icon; a 96 px
     * bar gives 4 px.
     */
    private float exitPaddingRatio = 0.05f;
    /**
     * Fraction of the shorter screen side used as the exit icon's left and right padding; 1080 px
     * gives 18 px.
     */
    private float horizontalPaddingRatio = 0.0167f;
	/**
	 * Visible frame size, measured again in both onCreate and onCreateOptionsMenu.
	 */
	private float screenWidth;
	private float screenHeight;

    // Opens the privacy policy screen.
    static void openPrivacyPolicy(AboutActivity activity) {
        // The intent is explicit, and this activity is not finished, so it stays beneath
        // PolicyActivity on the back stack.
        activity.startActivity(new Intent(activity, PolicyActivity.class));
    }
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.avtivity_about);
        Rect rect = new Rect();
        // The visible display frame excludes areas covered by system decorations, so every size
        // below is based on the usable area rather than the full display.
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        screenWidth = rect.width();
        screenHeight = rect.height();
        // width and minSize hold the shorter side and maxSize the longer one, so a 1080x1920 frame
        // gives 1080 and 1920 in either orientation.
        float width = (screenWidth > screenHeight)?screenHeight:screenWidth;
        float minSize = width;
        float maxSize = (screenWidth > screenHeight)?screenWidth:screenHeight;
        TextView aboutEnd= (TextView) findViewById(R.id.aboutEnd);

        String version = LibHDP.getAppVersionName(this);
        // In the three client branches builder keeps only this version line; the default branch
        // rebuilds it with the company and reserve lines added.
        String product = "v"+version+"(build 61008 )\n";
        String company = " "+getString(R.string.company)+"\n";
        String reserve = getString(R.string.reserve_time)+" "+getString(R.string.reserve);

        // The client branches reassign showString, but builder was already created from product,
        // so only the default branch's showString reaches the screen.
        String showString = product;
        SpannableStringBuilder builder = new SpannableStringBuilder(product);
        ImageView center_logo = (ImageView) findViewById(R.id.centerlogo);
        TextView centerText1=(TextView)findViewById(R.id.centerText1);
        TextView centerText2=(TextView)findViewById(R.id.centerText2);

        // The three client branches differ only in their string resources: the logo is hidden and
        // its layout space is handed to the two text views.
        if (LibHDP.isTelecomClient()) {
            String dianxin_product = "v"+version+"(build 61008"+" )\n";
            showString = dianxin_product;
              if (center_logo != null) {
                  center_logo.setVisibility(View.GONE);
              }
        	// params is the logo's own LayoutParams object, so both text views below share that
        	// one instance. On a 1080x1920 frame it is 540 x 326 px (half the shorter side by 17%
        	// of the longer).
        	LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)center_logo.getLayoutParams();
            params.width = (int) (minSize * 0.5f);
            params.height = (int) (maxSize * 0.17f);

            centerText1.setLayoutParams(params);
            centerText1.setText(R.string.dianxin_name);
            // Text sizes scale linearly against a 1920 px long side: 60 and 30 px at 1920, and 40
            // and 20 px at 1280 (1280*60/1920 = 40).
            centerText1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (maxSize * 60 / 1920));

            centerText2.setLayoutParams(params);
            centerText2.setText(R.string.about_dianxin);
            centerText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (maxSize * 30 / 1920));
        } else if (LibHDP.isUnicomClient()) {
            String liantong_product = "v"+version+"(build 61008"+" )\n";
            showString = liantong_product;
      	    if (center_logo != null) {
                center_logo.setVisibility(View.GONE);
            }
          // Same sizing as the branch above, with the liantong strings.
          LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)center_logo.getLayoutParams();
          params.width = (int) (minSize * 0.5f);
          params.height = (int) (maxSize * 0.17f);

          centerText1.setLayoutParams(params);
          centerText1.setText(R.string.liantong_name);
          centerText1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (maxSize * 60 / 1920));

          centerText2.setLayoutParams(params);
          centerText2.setText(R.string.about_liantong);
          centerText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (maxSize * 30 / 1920));
        } else if (LibHDP.isChinaLifeClient()) {
            String chinalife_product = "v"+version+"(build 61008"+" )\n";
            showString = chinalife_product;
              if (center_logo != null) {
                  center_logo.setVisibility(View.GONE);
              }
        	// Same sizing as the first client branch, with the chinalife strings.
        	LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)center_logo.getLayoutParams();
            params.width = (int) (minSize * 0.5f);
            params.height = (int) (maxSize * 0.17f);

            centerText1.setLayoutParams(params);
            centerText1.setText(R.string.chinalife_name);
            centerText1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (maxSize * 60 / 1920));

            centerText2.setLayoutParams(params);
            centerText2.setText(R.string.about_chinalife);
            centerText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (maxSize * 30 / 1920));
        } else {
            // The default text is the version line, a blank line, the company line and the reserve
            // line; builder is replaced so the italic span covers all of it.
            showString = showString+"\n"+company+reserve;
            builder = new SpannableStringBuilder(showString);
            if(centerText2 != null) {
                centerText2.setVisibility(View.GONE);
            }
            if (centerText1 != null) {
                centerText1.setVisibility(View.GONE);
            }
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)center_logo.getLayoutParams();
            params.width = (int) (minSize * 0.5f);
            // The logo is taller here than the text views in the client branches: 30% of the
            // longer side, so 1920 px gives 576 px.
            params.height =  (int) (maxSize * 0.3f);
            center_logo.setLayoutParams(params);
            // The privacy-policy link is coloured and given a touch listener only in this default
            // branch.
            TextView tv_privacy_policy = (TextView) findViewById(R.id.privacypolicy);
            tv_privacy_policy.setTextColor(Color.rgb(142, 155, 184));
            tv_privacy_policy.setOnTouchListener(new PrivacyPolicyTouchListener(this,tv_privacy_policy));
        }
        // The span runs from 0 to the current length with SPAN_EXCLUSIVE_EXCLUSIVE, so the whole
        // text shown is italic.
        builder.setSpan(new StyleSpan(Typeface.ITALIC), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        aboutEnd.setText(builder);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBar mActionBar = getActionBar();
        // Both menu layouts must contain the userlist_menu, user_menu_exit and user_menu_text ids,
        // because the views below are looked up by those ids whichever layout is used.
        if(LibHDP.isDefaultClient())
            mActionBar.setCustomView(getLayoutInflater().inflate(R.layout.userlist_menu_ahdp, null));
        else
            mActionBar.setCustomView(getLayoutInflater().inflate(R.layout.userlist_menu, null));
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		screenWidth = rect.width();
		screenHeight = rect.height();
		float width = (screenWidth > screenHeight)?screenHeight:screenWidth;
        RelativeLayout rlLayout = (RelativeLayout) findViewById(R.id.userlist_menu);
        // Padding follows the action bar's current height, which is 0 until the bar has been laid
        // out.
        rlLayout.setPadding(0, (int)(verticalPaddingRatio * mActionBar.getHeight()), 0,
                (int)(verticalPaddingRatio * mActionBar.getHeight()));
        ImageView exit = (ImageView) findViewById(R.id.user_menu_exit);
		ViewGroup.LayoutParams layoutParams = exit.getLayoutParams();
		// On a 1080 px shorter side the exit icon is 108 px wide on tablets and 162 px otherwise.
		if (DeviceUtils.isTablet()) {
			layoutParams.width = (int) (0.1f * width);
		} else {
			layoutParams.width = (int) (0.15f * width);
		}
		exit.setLayoutParams(layoutParams);
		exit.setPadding((int)(width * horizontalPaddingRatio), (int)(exitPaddingRatio * mActionBar.getHeight()),
                (int)(width * horizontalPaddingRatio), (int)(exitPaddingRatio * mActionBar.getHeight()));
        exit.setOnTouchListener(new AboutExitTouchListener(AboutActivity.this,exit));
        TextView tv_user_top_menu = (TextView) findViewById(R.id.user_menu_text);
        // Title text is 3% of the shorter side on tablets and 3.5% otherwise; 1080 px gives 32.4
        // or 37.8 px.
        if (DeviceUtils.isTablet()) {
			tv_user_top_menu.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.03f * width);
		} else {
			tv_user_top_menu.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.035f * width);
		}
        // The title follows the same client checks, in the same order, as onCreate.
        if (LibHDP.isTelecomClient()) {
        	tv_user_top_menu.setText(R.string.about_menu_dianxin);
        } else if (LibHDP.isUnicomClient()) {
        	tv_user_top_menu.setText(R.string.about_menu_liantong);
        } else if (LibHDP.isChinaLifeClient()){
        	tv_user_top_menu.setText(R.string.about_menu_chinalife);
                
        } else {
        	tv_user_top_menu.setText(R.string.about_menu);
                
        }
        return true;
    }
}
