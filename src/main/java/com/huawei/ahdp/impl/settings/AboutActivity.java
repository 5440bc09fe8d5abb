package com.huawei.ahdp.impl.settings;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.ahdp.BaseActivity;
import com.huawei.ahdp.R;
import com.huawei.ahdp.utils.LocaleHelper;
import com.huawei.ahdp.utils.VersionUtils;

public class AboutActivity extends BaseActivity {
    /**
     * Stays false until onCreate has inflated the layout, so a configuration change before then
     * never looks up views that do not exist yet.
     */
    private boolean layoutReady = false;
    private float logoWidthRatio;
    private float logoHeightRatio;
    private float logoTopMarginRatio;

    @Override
    protected void attachBaseContext(Context newBase){
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.avtivity_about);

        applyLayoutForOrientation(getResources().getConfiguration().orientation);
        layoutReady = true;
    }

    /**
     * Can run more than once, on create and on each configuration change, so every step here must
     * be safe to repeat. Listeners and text are simply replaced each time.
     */
    private void applyLayoutForOrientation(final int inputOrientation){
        Rect windowVisibleDisplayFrame;
        windowVisibleDisplayFrame = new Rect();
        // The frame is the part of the window not covered by system bars, so the logo scales with
        // the space that is actually usable.
        getWindow().getDecorView().getWindowVisibleDisplayFrame(windowVisibleDisplayFrame);
        visible_width  = windowVisibleDisplayFrame.width();
        visible_height = windowVisibleDisplayFrame.height();

        /* in landscape the logo width follows the longer side and the height the shorter one; in portrait the reverse */
        float widthBase;
        float heightBase;

        // Landscape 1920x1080 frame: widthBase 1920 and heightBase 1080 give width
        // (int)(0.28867*1920)=554, height (int)(0.408125*1080)=440 and topMargin
        // (int)(0.08*1080)=86. Portrait 1080x1920 frame: width (int)(0.461875*1080)=498, height
        // (int)(0.255078*1920)=489 and topMargin (int)(0.24375*1920)=468.
        if (inputOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            widthBase = visible_width > visible_height ? visible_width : visible_height;
            heightBase = visible_width > visible_height ? visible_height : visible_width;
            logoWidthRatio = 0.28867F;
            logoHeightRatio = 0.408125F;
            logoTopMarginRatio = 0.08F;
        }else {
            widthBase = visible_width > visible_height ? visible_height : visible_width;
            heightBase = visible_width > visible_height ? visible_width : visible_height;
            logoWidthRatio = 0.461875F;
            logoHeightRatio = 0.255078F;
            logoTopMarginRatio = 0.24375F;
        }

        String aboutVersionString = VersionUtils.getAppVersionName(this);
        String aboutVersionText = getString(R.string.aboutVersion) + ": " + aboutVersionString;
        SpannableStringBuilder copyrightText;

        copyrightText = new SpannableStringBuilder(aboutVersionText + System.lineSeparator() + getString(R.string.copyright_reserved));

        TextView tv= (TextView) findViewById(R.id.centerText2);
        // These two views are hidden only if the layout has them. The views looked up after this
        // are used without a null check, so the layout must contain them.
        if (tv != null) {
            tv.setVisibility(View.GONE);
        }
        tv= (TextView) findViewById(R.id.centerText1);
        if (tv != null) {
            tv.setVisibility(View.GONE);
        }

        ImageView logo = (ImageView) findViewById(R.id.centerlogo);
        // The logo's parent must be a LinearLayout, because Class.cast throws ClassCastException
        // for any other params type.
        LinearLayout.LayoutParams logoLayoutParams = (LinearLayout.LayoutParams) android.widget.LinearLayout.LayoutParams.class.cast(logo.getLayoutParams());
        logoLayoutParams.width = (int) (logoWidthRatio * widthBase);
        logoLayoutParams.height = (int) (logoHeightRatio * heightBase);
        logoLayoutParams.topMargin = (int) (logoTopMarginRatio * heightBase);
        logo.setLayoutParams(logoLayoutParams);

        final TextView privacypolicy = (TextView)findViewById(R.id.privacypolicy);
        privacypolicy.setTextColor(getResources().getColor(R.color.PrivacyPolicy_color));
        // Returning true consumes the whole gesture. The label turns blue on press, gets its
        // normal colour back on release, and opens the policy on ACTION_UP.
        privacypolicy.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    privacypolicy.setTextColor(Color.BLUE);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    privacypolicy.setTextColor(getResources().getColor(R.color.PrivacyPolicy_color));
                    openPrivacyPolicy(AboutActivity.this);
                }
                return true;
            }
        });
        final TextView tvUserAgreement = (TextView)findViewById(R.id.tv_user_agreement);
        tvUserAgreement.setTextColor(getResources().getColor(R.color.PrivacyPolicy_color));
        tvUserAgreement.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    tvUserAgreement.setTextColor(Color.BLUE);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    tvUserAgreement.setTextColor(getResources().getColor(R.color.PrivacyPolicy_color));
                    openUserAgreement(AboutActivity.this);
                }
                return true;
            }
        });

        // One NORMAL style span covers the whole text, from 0 to length.
        copyrightText.setSpan(new StyleSpan(Typeface.NORMAL), 0, copyrightText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        final TextView about_end = (TextView)findViewById(R.id.aboutEnd);
        about_end.setText(copyrightText);
    }

    /**
     * Both openers start PolicyActivity and differ only in the service_term_type extra: 1 here and
     * 0 for the user agreement.
     */
    static void openPrivacyPolicy(AboutActivity a) {
        Intent it = new Intent(a, PolicyActivity.class);
        it.putExtra("service_term_type", 1);
        a.startActivity(it);
    }
    static void openUserAgreement(AboutActivity a) {
        Intent it = new Intent(a, PolicyActivity.class);
        it.putExtra("service_term_type", 0);
        a.startActivity(it);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.CreateHDPOptionsMenu(menu);

        // Only the menu title text changes; the base call's result is returned as is.
        user_menu_text.setText(R.string.about_menu);

        return result;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Layout is reapplied with the new orientation before super is called, but only once
        // onCreate has finished.
        if (layoutReady) {
            applyLayoutForOrientation(newConfig.orientation);
        }
        super.onConfigurationChanged(newConfig);
    }
}
