/*
 * Shows the service terms in a web view with agree and cancel buttons, and returns RESULT_OK or
 * RESULT_CANCELED to the caller. setupViews loads the terms page and turns the product-agreement
 * and privacy-policy phrases of the agreement sentence into links to PolicyActivity. It also wires
 * both buttons. It runs after every setContentView, in onCreate and on orientation changes,
 * because each new layout brings new views.
 */
package com.huawei.ahdp.impl.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.huawei.ahdp.BaseActivity;
import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.settings.view.PolicyWebView;
import com.huawei.ahdp.utils.LocaleHelper;
import com.huawei.ahdp.utils.Log;

import java.util.Locale;

public class LawActivity extends BaseActivity {
  PolicyWebView webView;

  /**
   * 获取substr第一次出现索引
   */
  private int indexOfSubstring(String text, String substr) {
    // Returns the first index of substr, or 0 when it is absent or an argument is null; the caller
    // reads 0 as "add no span".
    int result = 0;
    if (text != null && text != "" && substr != null && substr != "") {
      if (text.indexOf(substr) == -1) {
        result = 0;
      } else {
        result = text.indexOf(substr);
      }
    }
    return result;
  }

  /**
   * 获取当前索引加上字串长度后的索引值
   */
  private int computeSpanEnd(int curentIndex, String substr, String text) {
    // The end is start plus phrase length, capped at the text length: start 5, phrase length 4 and
    // text length 7 give 9, clamped to 7. With a null argument the start is returned unchanged.
    int result = curentIndex;
    int subStrEnd = 0;
    if (text != null && substr != null) {
      int length = substr.length();
      subStrEnd = length + result;
      if (text.length() < subStrEnd) {
        subStrEnd = text.length();
      }
      result = subStrEnd;
    }
    return result;
  }

  private void setupViews() {

    Locale locale = Locale.getDefault();
    String lang = locale.getLanguage();
    webView = findViewById(R.id.wv_law_content);

    // Only a "zh" default locale gets the Chinese page; every other language loads the English
    // one.
    if ("zh".equals(lang)) {
      webView.loadUrl("file:///android_asset/ServiceProvisionZh.html");
    } else {
      webView.loadUrl("file:///android_asset/ServiceProvision.html");
    }

    TextView textView = (TextView) findViewById(R.id.signup_txt_agreeTerms);
    String strHo = getString(R.string.signup_agreeTerms);
    SpannableString res = new SpannableString(strHo);
    int startIndex;
    int endIndex;

    startIndex = indexOfSubstring(strHo, getString(R.string.signup_agreeTerms_product_agreement));
    endIndex =
        computeSpanEnd(
            startIndex,
            getString(R.string.signup_agreeTerms_product_agreement),
            strHo);
    // A start of 0 is taken as "phrase not found", so no span is added.
    if (0 != startIndex) {
      res.setSpan(new NoLineClickSpan(), startIndex, endIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    }

    startIndex = indexOfSubstring(strHo, getString(R.string.signup_agreeTerms_privacy_policy));
    endIndex =
        computeSpanEnd(
            startIndex, getString(R.string.signup_agreeTerms_privacy_policy), strHo);

    if (0 != startIndex) {
      res.setSpan(new NoLineClickSpanOther(), startIndex, endIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    }

    textView.setText(res);
    // LinkMovementMethod routes taps to the ClickableSpans; without it the links would not
    // respond.
    textView.setMovementMethod(LinkMovementMethod.getInstance());

    Button cancelBtn = (Button) findViewById(R.id.btn_cancel);
    cancelBtn.setTextColor(getResources().getColor(R.color.COLOR_LICENSE));
    cancelBtn.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Cancel reports RESULT_CANCELED to the activity that started this one.
            LawActivity.this.setResult(Activity.RESULT_CANCELED);
            LawActivity.this.finish();
          }
        });
    Button agreeBtn = (Button) findViewById(R.id.btn_agree);
    agreeBtn.setTextColor(getResources().getColor(R.color.COLOR_LICENSE));
    agreeBtn.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Agree reports RESULT_OK to the activity that started this one.
            LawActivity.this.setResult(Activity.RESULT_OK);
            LawActivity.this.finish();
          }
        });
  }

  @Override
  protected void attachBaseContext(Context newBase) {
    super.attachBaseContext(LocaleHelper.onAttach(newBase));
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    Log.i("LawActivity", "onConfigurationChanged begin. orientation=" + newConfig.orientation);

    // Landscape and portrait use separate layouts; any other orientation keeps the current one,
    // but views are rebound either way.
    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      setContentView(R.layout.activity_law_land);
    } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
      setContentView(R.layout.activity_law_port);
    }
    setupViews();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.i("LawActivity", "onCreate begin.");

    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      setContentView(R.layout.activity_law_land);
    } else {
      setContentView(R.layout.activity_law_port);
    }
    setupViews();
    Log.i("LawActivity", "APP finish");
  }

  @Override
  protected void onDestroy() {
    Log.i("LawActivity", "onDestroy begin.");
    super.onDestroy();
  }

  /**
   * Link span on the product-agreement phrase; it opens PolicyActivity with service_term_type 0
   * and is drawn in the license color without underline.
   */
  public class NoLineClickSpan extends ClickableSpan {
    @Override
    public void onClick(View widget) {
      Intent intent = new Intent(LawActivity.this, PolicyActivity.class);
      intent.putExtra("service_term_type", 0);
      startActivity(intent);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
      ds.setColor(getResources().getColor(R.color.COLOR_LICENSE));
      ds.setUnderlineText(false);
    }
  }

  /**
   * Link span on the privacy-policy phrase; it opens PolicyActivity with service_term_type 1 and
   * uses the same styling.
   */
  public class NoLineClickSpanOther extends ClickableSpan {
    @Override
    public void onClick(View widget) {
      Intent intent = new Intent(LawActivity.this, PolicyActivity.class);
      intent.putExtra("service_term_type", 1);
      startActivity(intent);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
      ds.setColor(getResources().getColor(R.color.COLOR_LICENSE));
      ds.setUnderlineText(false);
    }
  }
}
