/*
 * Preference row for the about screen. Each time its view is bound, it writes the app version into
 * about_version and wires two texts to open PolicyActivity: the privacy-policy text with
 * service_term_type 1 and the user-agreement text with 0, both with uiStyle 1. The layout bound to
 * this preference must contain all three ids.
 */
package com.huawei.ahdp.impl.settings;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.huawei.ahdp.R;
import com.huawei.ahdp.utils.VersionUtils;

public class HwPreference extends Preference {
  /**
   * Kept from the constructor; it reads the version and starts PolicyActivity from the click
   * handlers.
   */
  private Context context;

  public HwPreference(Context context) {
    this(context, null);
  }

  public HwPreference(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public HwPreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.context = context;
  }

  @Override
  public void onBindView(View view) {
    super.onBindView(view);
    TextView versionView = view.findViewById(R.id.about_version);
    String version = VersionUtils.getAppVersionName(context);
    // Shown as the localized label, ": " and the version name.
    versionView.setText(context.getString(R.string.aboutVersion) + ": " + version);

    TextView privacypolicyView = view.findViewById(R.id.privacypolicy);
    privacypolicyView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (context != null) {
          Intent it = new Intent(context, PolicyActivity.class);
          it.putExtra("service_term_type", 1);
          it.putExtra("uiStyle", 1);
          context.startActivity(it);
        }
      }
    });

    TextView userAgreementView = view.findViewById(R.id.tv_user_agreement);
    userAgreementView.setOnClickListener(
        v -> {
          if (context != null) {
            Intent it =
                new Intent(context, PolicyActivity.class);
            it.putExtra(
                "service_term_type",
                0);
            it.putExtra("uiStyle", 1);
            context.startActivity(it);
          }
        });
  }
}
