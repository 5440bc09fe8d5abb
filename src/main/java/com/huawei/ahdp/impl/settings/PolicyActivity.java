/*
 * Shows the user agreement or the privacy policy from bundled HTML assets in a web view, with a
 * custom toolbar holding the document title and an exit button. The intent extras pick the
 * document (SERVICE_TERM_TYPE) and the look (UI_STYLE). The style is read in onCreate before the
 * theme is applied, and onAttachedToWindow also uses it to decide whether the window is resized as
 * a pad dialog. Toolbar sizes are computed from the visible display frame when the options menu is
 * created.
 */
package com.huawei.ahdp.impl.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.ahdp.BaseAppCompatActivity;
import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.settings.view.PolicyWebView;
import com.huawei.ahdp.impl.utils.CommonUtils;
import com.huawei.ahdp.utils.LocaleHelper;
import com.huawei.ahdp.utils.PcModeUtils;

import java.util.Locale;

public class PolicyActivity extends BaseAppCompatActivity
{
    /**
     * Intent extra key; the value 1, together with pad or PC mode, selects the pad dialog style
     * and sizing.
     */
    public static final String UI_STYLE = "uiStyle";
    
    /**
     * User Agreement.
     */
    public static final int USER_AGREEMENT = 0;
    
    /**
     * Private Policy.
     */
    public static final int PRIVACY_POLICY = 1;

    public static final String SERVICE_TERM_TYPE = "service_term_type";
    private PolicyWebView policyWebView;
    
    /**
     * Any value other than USER_AGREEMENT loads the privacy policy.
     */
    private int serviceTermType = USER_AGREEMENT;
    
    private int uiStyle;
    
    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(LocaleHelper.onAttach(context));
    }
    
    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        
        // Runs again from onConfigurationChanged, so the pad dialog size is reapplied after a
        // rotation or resize.
        if (PcModeUtils.isPadOrPcMode(this) && uiStyle == 1)
        {
            CommonUtils.setPadSettingDialogSize(this);
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        onAttachedToWindow();
    }
    
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        try
        {
            Intent intent = getIntent();
            Bundle bundle = intent.getExtras();
            // If there are no extras, bundle is null and the exception is only logged; both fields
            // keep their defaults (user agreement, style 0).
            serviceTermType = bundle.getInt(SERVICE_TERM_TYPE);
            uiStyle = bundle.getInt(UI_STYLE);
        }
        catch (Exception e)
        {
            Log.e("PolicyActivity", "Get intent exception: " + e);
        }
        
        int style = R.style.AppPrivateActivityStyle;
        if (PcModeUtils.isPadOrPcMode(this) && uiStyle == 1)
        {
            style = R.style.PadPrivateActivityStyle;
        }
        
        // Applying the style before super.onCreate and setContentView makes the inflated views use
        // it.
        getTheme().applyStyle(style, true);
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy);
        
        /* Custom Toolbar.
         * */
        Toolbar toolbar = (Toolbar) findViewById(R.id.custom_dialog_layout_toolbar);
        setSupportActionBar(toolbar);
        
        String language = Locale.getDefault().getLanguage();
        policyWebView = (PolicyWebView) findViewById(R.id.wv_policy_content);
        
        // Only the Chinese locale gets the Zh pages; every other language falls back to the
        // English assets.
        if ("zh".equals(language))
        {
            if (serviceTermType == USER_AGREEMENT)
            {
                policyWebView.loadUrl("file:///android_asset/UserAgreementZh.html");
            }
            else
            {
                policyWebView.loadUrl("file:///android_asset/PrivacyPolicyZh.html");
            }
            
        }
        else
        {
            if (serviceTermType == USER_AGREEMENT)
            {
                policyWebView.loadUrl("file:///android_asset/UserAgreement.html");
            }
            else
            {
                policyWebView.loadUrl("file:///android_asset/PrivacyPolicy.html");
            }
        }
        
    }
    
    /**
     * 初始化Actionbar设置
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null)
            return false;
        
        Rect rect = new Rect();
        // The sizes below scale with the shorter side of the visible frame; for a 1080x1920 frame,
        // minValue is 1080.
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        int width = rect.width();
        int height = rect.height();
        float minValue = Math.min((float) width, (float) height);
        
        //设置自定义menu
        actionBar.setCustomView(getLayoutInflater().inflate(R.layout.userlist_menu, null));
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        //Set the menu layout padding
        RelativeLayout menuLayout = (RelativeLayout) findViewById(R.id.userlist_menu);
        // Vertical padding is 18.3% of the action bar height, e.g. about 20 px for a 112 px bar.
        menuLayout.setPadding(0, (int) (actionBar.getHeight() * 0.183F), 0, (int) (actionBar.getHeight() * 0.183F));
        
        //Set Exit button.
        ImageView ivExit = (ImageView) findViewById(R.id.user_menu_exit);
        ViewGroup.LayoutParams layoutParams = ivExit.getLayoutParams();
        // The exit icon is 10% of minValue in PC modes and 15% otherwise: 108 or 162 px for a
        // minValue of 1080.
        if (PcModeUtils.isInPCMode(this) || PcModeUtils.isInPadPCMode())
        {
            layoutParams.width = (int) (minValue * 0.1F);
        }
        else
        {
            layoutParams.width = (int) (minValue * 0.15F);
        }
        ivExit.setLayoutParams(layoutParams);
        ivExit.setPadding((int) (minValue * 0.0167F), (int) (actionBar.getHeight() * 0.05F), (int) (minValue * 0.0167F), (int) (actionBar.getHeight() * 0.05F));
        // Every touch is consumed; the activity closes only when the finger lifts, not on the
        // initial press.
        ivExit.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP)
            {
                finish();
            }
            return true;
        });
        /* Set text in menu. */
        TextView userTextMenu = (TextView) findViewById(R.id.user_menu_text);
        // Title text size is set in pixels, at 3% or 3.5% of minValue, e.g. 32.4 or 37.8 px for
        // 1080.
        if (PcModeUtils.isInPCMode(this) || PcModeUtils.isInPadPCMode())
        {
            userTextMenu.setTextSize(TypedValue.COMPLEX_UNIT_PX, minValue * 0.03F);
        }
        else
        {
            userTextMenu.setTextSize(TypedValue.COMPLEX_UNIT_PX, minValue * 0.035F);
        }
        
        String productAgreement = getString(R.string.signup_agreeTerms_product_agreement);
        String privacyPolicy = getString(R.string.signup_agreeTerms_privacy_policy);
        
        if (serviceTermType == USER_AGREEMENT)
        {
            userTextMenu.setText(productAgreement);
        }
        else
        {
            userTextMenu.setText(privacyPolicy);
        }
        
        // Returning true keeps the menu shown; false is returned above when there is no action
        // bar.
        return true;
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
}
