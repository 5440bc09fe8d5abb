/*
 * Shows the help and support preference screen: a device identifier, gesture help, a server check
 * for a newer client, and mailing either feedback or a zipped log folder through an installed mail
 * app. Mailing logs runs in stages. The EmailLog preference asks for storage permission, then
 * ZipFileHandler shows the progress dialog and zips on a worker thread. The handler handed to
 * ZipUtils in onCreate reacts to EMAIL_FAIL_PACKAGE by closing the dialog and starting
 * sendLogEmail on another thread. Worker threads report back through that same handler, which
 * shows toasts on the main thread where it was created.
 */
package com.huawei.ahdp.impl.settings;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.Toast;

import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.utils.CommonUtils;
import com.huawei.ahdp.impl.wi.LoginUtil;
import com.huawei.ahdp.impl.wi.UserLoginInfo;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.permission.PermissionHandler;
import com.huawei.ahdp.permission.Permissions;
import com.huawei.ahdp.settings.BasePreferenceActivity;
import com.huawei.ahdp.settings.GestureHelp;
import com.huawei.ahdp.utils.CustomProgressDialog;
import com.huawei.ahdp.utils.LocaleHelper;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.NetInfoUtils;
import com.huawei.ahdp.utils.PcModeUtils;
import com.huawei.ahdp.utils.VersionUtils;
import com.huawei.ahdp.utils.ZipUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HelperSupportActivity extends BasePreferenceActivity implements
    Preference.OnPreferenceChangeListener, CustomProgressDialog.CustomProgressListener {
  public static final String TAG = "HelperActivity";
  /**
   * Message codes handled by MyHandler: EMAIL_FAIL_PACKAGE starts the log mail, IS_NOT_EMAIL shows
   * a toast when no matching mail app exists.
   */
  private static final int EMAIL_FAIL_PACKAGE = 100;
  private static final int IS_NOT_EMAIL = 101;
  /**
   * Created in onCreate on the main thread, so messages sent from worker threads are handled
   * there; sendLogEmail and startFeedback post to it and need it set first.
   */
  private MyHandler handler;

  /**
   * Set back to null on dismiss, so the next show builds a fresh dialog.
   */
  private CustomProgressDialog progressDialog = null;
  /**
   * Taken from the "serverurl" intent extra in onCreate and used as the prefix of the client
   * download link.
   */
  private String serverUrl = "";

  /**
   * Callback for the storage permission request made when the EmailLog preference is clicked.
   */
  private class ZipFileHandler extends PermissionHandler {
    @Override
    public void onGranted() {
      // The dialog is shown on the calling thread, then zipping runs on a new thread so it does
      // not block the UI; the dialog stays until the handler or a zip failure closes it.
      showProgressDialog();
      new Thread(HelperSupportActivity.this::zipLogFiles).start();
    }

    @Override
    public void onDenied(Context context, ArrayList<String> deniedPermissions) {
      Toast.makeText(HelperSupportActivity.this,
          HelperSupportActivity.this.getString(R.string.logfile_permission_lack_warning),
          Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  protected void attachBaseContext(Context newBase) {
    super.attachBaseContext(LocaleHelper.onAttach(newBase));
  }

  /**
   * Updates the configuration only when its locale differs, so German, Spanish, French, Portuguese
   * and Korean UIs show US English text here while other languages follow LocaleHelper.
   */
  @Override
  public Resources getResources() {
    Resources res = super.getResources();
    // A copy, so the comparison below is made against the untouched current configuration.
    Configuration config = new Configuration(res.getConfiguration());
    String lang = LocaleHelper.getNewLocale().getLanguage();

    if (lang.startsWith("de") || lang.startsWith("es") || lang.startsWith("fr")
        || lang.startsWith("pt") || lang.startsWith("ko")) {
      config.setLocale(Locale.US);
    } else {
      config.setLocale(LocaleHelper.getNewLocale());
    }
    if (!config.equals(res.getConfiguration())) {
      res.updateConfiguration(config, res.getDisplayMetrics());
    }
    return res;
  }

  /**
   * Does nothing when no dialog is showing, so a second call has no further effect.
   */
  public void dismissProgressDialog() {
    if (progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
      Log.i(TAG, "m_progressDialog.hide()");
    }
  }

  public void showProgressDialog() {
    if (progressDialog == null) {
      progressDialog = new CustomProgressDialog(this, false, this);
    }

    progressDialog.show();
  }

  /**
   * Static with a weak reference, so messages still queued after the activity finishes do not keep
   * it in memory.
   */
  static class MyHandler extends Handler {

    WeakReference<HelperSupportActivity> activityRef;

    MyHandler(HelperSupportActivity activity) {
      activityRef = new WeakReference<>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
      HelperSupportActivity activity = activityRef.get();
      if (msg == null) {
        return;
      }
      // The activity may already have been collected
      if (activity == null) {
        return;
      }
      switch (msg.what) {
        case EMAIL_FAIL_PACKAGE:
          activity.dismissProgressDialog();
          // Sending runs on a new thread after the dialog closes; its IS_NOT_EMAIL result comes
          // back through this handler.
          new Thread(() -> activity.sendLogEmail("email")).start();
          break;
        case IS_NOT_EMAIL:
          Toast.makeText(activity, R.string.email_setting_toast, Toast.LENGTH_LONG).show();
          break;
        default:
          break;
      }
    }
  }

  /**
   * Builds a mail with the log archive attached and gives it to the first ACTION_SEND activity
   * whose lowercased package or class name contains packageName; "email" matches any package whose
   * name contains "email". Because this runs off the main thread, a missing match is reported by
   * posting IS_NOT_EMAIL rather than by a toast here.
   */
  public void sendLogEmail(String packageName) {
    String title = getString(R.string.email_log_title);
    String to = HDPSettings.Assets.getString(this, "UserConfigs.ini",
        "Default_Email_Account");
    // Recipients come from the Default_Email_Account key of UserConfigs.ini; a value with two
    // entries separated by ';' yields two recipients.
    String[] to_addrs = to.split(";");
    String content = getString(R.string.email_log_content);
    String type = getString(R.string.email_device_type) + "Android";
    String model = getString(R.string.email_device_model) + Build.MODEL;
    String version = getString(R.string.email_device_version) + Build.VERSION.RELEASE;
    String appVersion = getString(R.string.email_app_version)
        + VersionUtils.getAppVersionName(HelperSupportActivity.this);
    String emailGap = "\n\n\n\n\n";
    // The body is the localized text, five blank lines, then device type, model, OS release and
    // app version, each on its own line.
    content = content + emailGap + type + "\n" + model + "\n" + version + "\n"
        + appVersion;
    File logFile = new File(
        Environment.getExternalStorageDirectory() + "/FusionAccess/log.zip");
    // Without the archive no mail is composed; the method only logs and returns.
    if (!logFile.exists()) {
      Log.e(TAG, "Email Log don't exist");
      return;
    }
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("application/octet-stream");
    boolean success = false;
    PackageManager packageManager = getPackageManager();
    // The same intent that is later launched is used for the query, so only apps that accept an
    // octet-stream share are candidates; if none exist, nothing happens and no toast is shown.
    List<ResolveInfo> emailList = packageManager.queryIntentActivities(intent, 0);

    if (!emailList.isEmpty()) {
      for (ResolveInfo emailInfo : emailList) {
        String emailInfoPN = emailInfo.activityInfo.packageName.toLowerCase();
        String emailInfoCN = emailInfo.activityInfo.name.toLowerCase();
        if (emailInfoPN.contains(packageName) || emailInfoCN.contains(packageName)) {
          intent.putExtra(Intent.EXTRA_EMAIL, to_addrs);
          intent.putExtra(Intent.EXTRA_SUBJECT, title);
          intent.putExtra(Intent.EXTRA_TEXT, content);
          intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(logFile));
          // Pinning the package sends the intent straight to the matched app instead of through a
          // chooser.
          intent.setPackage(emailInfo.activityInfo.packageName);
          success = true;
          break;
        }
      }
      if (success) {
        startActivity(intent);
      } else {
        Message msg = new Message();
        msg.what = IS_NOT_EMAIL;
        handler.sendMessage(msg);
      }
    }
  }

  /**
   * Packs the log directory into log.zip under the external storage root, creating the parent
   * folder with a single mkdir when missing. Runs on a worker thread started by ZipFileHandler. On
   * an exception the dialog is closed and the error logged; otherwise the dialog is left for the
   * handler to close.
   */
  public void zipLogFiles() {
    String in = Log.getLogDir();
    String path = Environment.getExternalStorageDirectory() + "/FusionAccess";
    File file = new File(path);
    if (!file.exists()) {
      file.mkdir();
    }
    String out = path + "/log.zip";

    try {
      ZipUtils.ZipFolder(in, out, 100);
    } catch (Exception e) {
      dismissProgressDialog();
      Log.e(TAG, e.toString());
    }
  }

  @Override
  public boolean onPreferenceChange(Preference pref, Object value) {
    // Returning false tells the framework not to store the new value.
    return false;
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Styles the list with a 1-pixel custom divider and no scrollbar, and sizes the window as a
    // dialog on pads or in PC mode; onConfigurationChanged calls this again to reapply it.
    ListView listView = getListView();
    listView.setDivider(getDrawable(R.drawable.settings_divider));
    listView.setDividerHeight(1);
    listView.setVerticalScrollBarEnabled(false);
    if (PcModeUtils.isPadOrPcMode(this)) {
      CommonUtils.setPadSettingDialogSize(this);
    }
  }

  public void onBackClick(View view) {
    finish();
  }

  /**
   * Asks the server at serverUrl for the latest client version; only result code 0 is acted on,
   * and any other result is dropped without feedback.
   */
  public void onClickUpdateButton(View view) {
    Log.i(TAG, "Begin check new android client version from wi.");
    LoginUtil util = new LoginUtil(this);
    UserLoginInfo loginInfo = new UserLoginInfo();
    loginInfo.serverUrl = serverUrl;
    util.checkServerVersion(loginInfo, serverInfo -> {
      if (serverInfo.getResultCode() == 0) {
        String newVersion = serverInfo.getAndroidClientVersion();
        // The preference and dialog are changed on the UI thread through runOnUiThread.
        runOnUiThread(() -> {
          PreferenceScreen screen = (PreferenceScreen) findPreference("upgrade_hint");
          // When VersionUtils reports a newer version, a dialog offers the download at serverUrl
          // plus the server's download path; otherwise the upgrade_hint summary is set to the
          // hdp_upgrade_new text.
          if (VersionUtils.checkUpdate(this, newVersion)) {
            String description = getString(R.string.upgrade_description);
            util.showUpgradeDialog(newVersion,
                serverUrl + serverInfo.getClientDownloadPath(), description);
          } else {
            screen.setSummary(getString(R.string.hdp_upgrade_new));
          }
        });
      }
    });
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onCustomProgressCancel() {

  }

  @Override
  public void onConfigurationChanged(@NonNull Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Re-running the window setup reapplies list styling and dialog size for the new
    // configuration.
    onAttachedToWindow();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The title feature and theme must be set before super.onCreate and the preference inflation,
    // so the pad or phone style takes effect.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    int style;
    if (PcModeUtils.isPadOrPcMode(this)) {
      style = R.style.PadSettingsActivityStyle;
    } else {
      style = R.style.AppSettingsActivityStyle;
    }
    this.getTheme().applyStyle(style, true);
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.helper_support);

    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
    StrictMode.setVmPolicy(builder.build());
    builder.detectFileUriExposure();

    this.serverUrl = this.getIntent().getStringExtra("serverurl");
    // The handler must exist before ZipUtils receives it and before any preference click can start
    // a worker that posts to it.
    this.handler = new MyHandler(this);
    ZipUtils.setHandler(handler);
    PreferenceScreen screen = (PreferenceScreen) findPreference("Identifier");
    // From Android 10 on, the identifier row is titled "UUID"; on every version its summary is the
    // device binding identifier.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      screen.setTitle("UUID");
    }
    screen.setSummary(NetInfoUtils.getDeviceBindingIdentifier(this));

    PreferenceScreen gestureHelp = (PreferenceScreen) findPreference("GestureHelp");
    gestureHelp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        openGestureHelp(HelperSupportActivity.this);
        return true;
      }
    });

    PreferenceScreen emailLog = (PreferenceScreen) findPreference("EmailLog");
    emailLog.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        // Zipping starts only after WRITE_EXTERNAL_STORAGE is granted; a denial shows a warning
        // toast.
        Permissions.check(HelperSupportActivity.this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, null,
            new ZipFileHandler());
        return true;
      }
    });
    PreferenceScreen feedback = (PreferenceScreen) findPreference("Feedback");
    feedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        // Feedback uses the same "email" name match as the log mail, but attaches no file.
        startFeedback(HelperSupportActivity.this, "email");
        return true;
      }
    });
    // Touching outside the window finishes the activity, which matters when it is shown as a
    // dialog.
    setFinishOnTouchOutside(true);
  }

  static void openGestureHelp(HelperSupportActivity activity) {
    Intent i = new Intent(activity, GestureHelp.class);
    activity.startActivity(i);
  }

  /**
   * Same app matching and body layout as sendLogEmail, but with no attachment and no file check,
   * run on its own thread; on no match it posts IS_NOT_EMAIL to the activity's handler. The
   * returned false does not depend on the outcome.
   */
  static boolean startFeedback(HelperSupportActivity activity, String packageName) {
    new Thread(() -> {
      String answer = HDPSettings.Assets.getString(activity, "UserConfigs.ini",
          "Default_Email_Account");
      String[] to_addrs = answer.split(";");
      String title = activity.getString(R.string.email_feedback_title);
      String content = activity.getString(R.string.email_feedback_content);
      String type = activity.getString(R.string.email_device_type) + "Android";
      String model = activity.getString(R.string.email_device_model) + Build.MODEL;
      String version =
          activity.getString(R.string.email_device_version) + Build.VERSION.RELEASE;
      String appVersion = activity.getString(R.string.email_app_version)
          + VersionUtils.getAppVersionName(activity);
      String emailGap = "\n\n\n\n\n";
      content = content + emailGap + type + "\n" + model + "\n" + version
          + "\n" + appVersion;

      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("application/octet-stream");
      boolean success = false;
      PackageManager packageManager = activity.getPackageManager();
      List<ResolveInfo> emailList = packageManager.queryIntentActivities(intent, 0);

      if (!emailList.isEmpty()) {
        for (ResolveInfo emailInfo : emailList) {
          String emailInfoPN = emailInfo.activityInfo.packageName.toLowerCase();
          String emailInfoCN = emailInfo.activityInfo.name.toLowerCase();
          if (emailInfoPN.contains(packageName) || emailInfoCN.contains(packageName)) {
            intent.putExtra(Intent.EXTRA_EMAIL, to_addrs);
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putExtra(Intent.EXTRA_TEXT, content);
            intent.setPackage(emailInfo.activityInfo.packageName);
            success = true;
            break;
          }
        }
        if (success) {
          activity.startActivity(intent);
        } else {
          Message msg = new Message();
          msg.what = IS_NOT_EMAIL;
          activity.handler.sendMessage(msg);
        }
      }
    }).start();
    return false;
  }
}
