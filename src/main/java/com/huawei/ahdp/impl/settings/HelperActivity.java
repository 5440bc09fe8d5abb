/*
 * Runs the help screen, a preference list whose entries open help activities, show the device
 * binding identifier, send a feedback email, zip and email the app's logs, and upgrade the WCC
 * key. onCreate wires each entry and creates MyHandler on the main thread, also handing it to
 * ZipUtils; worker threads report back by posting message codes to it, which become toasts or the
 * next step. Log mailing is a chain: a storage permission check, then ZipFileHandler.onGranted
 * shows the progress dialog and zips on a new thread, then the ZIP_FINISH case dismisses the
 * dialog and runs emailLog on another thread. The context field is set in onCreate and read by
 * both email methods.
 */
package com.huawei.ahdp.impl.settings;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.widget.Toast;

import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.wi.ServerListAdapter;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.permission.PermissionHandler;
import com.huawei.ahdp.permission.Permissions;
import com.huawei.ahdp.settings.BasePreferenceActivity;
import com.huawei.ahdp.settings.GestureHelp;
import com.huawei.ahdp.utils.CustomProgressDialog;
import com.huawei.ahdp.utils.KmcEncrypter;
import com.huawei.ahdp.utils.LocaleHelper;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.NetInfoUtils;
import com.huawei.ahdp.utils.VersionUtils;
import com.huawei.ahdp.utils.ZipUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * <p>帮助Activity</p>
 *
 */
public class HelperActivity extends BasePreferenceActivity
        implements Preference.OnPreferenceChangeListener, CustomProgressDialog.CustomProgressListener {

    public static final String TAG = "HelperActivity";
    /**
     * Set to true when a WCC key upgrade starts; being static, it is shared by every instance and
     * readable from other classes.
     */
    public static boolean wccUpgradeRunning;
    private File logFile;
    private PreferenceScreen gestureHelpScreen = null;
    private PreferenceScreen sslHelpScreen = null;
    private PreferenceScreen accessModeHelpScreen = null;
    private PreferenceScreen emailLogScreen = null;
    private PreferenceScreen feedbackScreen = null;
    private PreferenceScreen wccKeyUpgradeScreen = null;
    private PreferenceScreen identifierScreen = null;
    private MyHandler handler;
    /**
     * Created lazily by showProgressDialog and cleared by dismissProgressDialog, so null means no
     * dialog is currently held.
     */
    private CustomProgressDialog m_progressDialog = null;
    private Context context;

    /**
     * 打印升级服务密钥的结果
     *
     * @param wccUpgradeResult 升级结果
     */
    private void logWccKeyUpgradeResult(boolean wccUpgradeResult) {
        String wccUpgradeResultStr;

        // The log line joins the result, device identifier, local IP, app version and the current
        // time; the pattern's hh gives a 12-hour clock.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        String time = simpleDateFormat.format(new Date());
        String identifier = NetInfoUtils.getDeviceBindingIdentifier(this.context);
        String clientIp = NetInfoUtils.getLocalIpAddress(this.context);
        String clientVersion = VersionUtils.getAppVersionName(this.context);
        if (wccUpgradeResult) {
            wccUpgradeResultStr = String.valueOf(true);
        } else {
            wccUpgradeResultStr = String.valueOf(false);
        }

        Log.i(TAG, "WCC KEY Upgrade Result:" + wccUpgradeResultStr
                + " clientName:" + "accessclient_android" + " identifier:" + identifier + " clientIp:"
                + clientIp + " clientVersion:" + clientVersion + " clientType:" + "ANDROID"
                + " Time:" + time);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with LocaleHelper so that string lookups in this activity use the
        // app's chosen locale.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    public void dismissProgressDialog() {
        // Calling this with no dialog does nothing; after dismissal the field is null, so the next
        // showProgressDialog builds a new dialog.
        if (m_progressDialog != null) {
            m_progressDialog.dismiss();
            m_progressDialog = null;
            Log.i(TAG, "m_progressDialog.hide()");
        }
    }

    public void showProgressDialog() {
        // An existing dialog is reused; this activity is passed as its listener, and its
        // onCustomProgressCancel does nothing.
        if (m_progressDialog == null) {
            m_progressDialog = new CustomProgressDialog(this, false, this);
        }
        m_progressDialog.show();
    }

    /**
     * <p>accept feed back</p>
     *
     * @param packagePrefix application package
     */
    public void sendFeedbackEmail(String packagePrefix) {
        //get call center email
        String[] defaultEmailAccounts = HDPSettings.Assets.getString(context, "UserConfigs.ini",
                "Default_Email_Account").split(";"); // $NON-NLS-1$

        String emailBody = null;
        String emailSubject = getString(R.string.email_feedback_title);
        String emailContent = getString(R.string.email_feedback_content);
        String emailDeviceType = getString(R.string.email_device_type) + "Android";
        new Build();
        String emailDeviceModel = getString(R.string.email_device_model) + Build.MODEL;
        String emailDeviceVersion = getString(R.string.email_device_version) + Build.VERSION.RELEASE;
        String emailAppVersion = getString(R.string.email_app_version) + VersionUtils.getAppVersionName(context);

        // compose the email body
        emailBody = emailContent + "\n\n\n\n\n"; // $NON-NLS-1$
        emailBody += emailDeviceType + "\n" + emailDeviceModel + "\n"
                + emailDeviceVersion + "\n" + emailAppVersion;

        // Only apps that accept ACTION_SEND with type application/octet-stream are considered. The
        // first whose lowercased package or activity name contains packagePrefix becomes the
        // explicit target; the prefix itself is not lowercased. With "email", a client whose
        // package includes "email" qualifies.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/octet-stream"); // $NON-NLS-1$

        // check local email clients
        PackageManager pm = getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, 0);

        boolean bgmailExited = false;
        // check email accounts for the default email client
        if (!resInfo.isEmpty()) {
            for (ResolveInfo ri : resInfo) {
                String packageName = ri.activityInfo.packageName.toLowerCase();
                String name = ri.activityInfo.name.toLowerCase();
                if (packageName.contains(packagePrefix) || name.contains(packagePrefix)) {
                    intent.putExtra(Intent.EXTRA_EMAIL, defaultEmailAccounts);
                    intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                    intent.putExtra(Intent.EXTRA_TEXT, emailBody);
                    intent.setPackage(ri.activityInfo.packageName);
                    bgmailExited = true;
                    break;
                }
            }
            // This method runs on a worker thread from the Feedback entry, so the warning goes
            // through the handler to show its toast on the main thread. When no app handles the
            // intent at all, nothing is sent and no warning appears.
            if (!bgmailExited) {
                Message msg = new Message();
                msg.what = MyHandler.EMAIL_SETTING_WARNING;
                this.handler.sendMessage(msg);
            } else {
                startActivity(intent);
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.helper);

        //ssl help
        sslHelpScreen = (PreferenceScreen) findPreference("SSL");
        sslHelpScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            // 点击SSL跳转到SSLHelpActivity
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(HelperActivity.this, SSLHelpActivity.class));
                return true;
            }
        });

        // access mode help
        accessModeHelpScreen = (PreferenceScreen) findPreference("AccessModeHelp");
        accessModeHelpScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            // 点击AccessModeHelp跳转到AccessModeHelpActivity
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(HelperActivity.this, AccessModeHelpActivity.class));
                return true;
            }
        });

        // 重置VM策略
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
        context = HelperActivity.this;

        // MyHandler is built here on the main thread, so its messages are handled there. It is
        // handed to ZipUtils before any zip can start.
        handler = new MyHandler(this);
        ZipUtils.setHandler(handler);

        identifierScreen = (PreferenceScreen) findPreference("Identifier");
        // From Android 10 (API level Q) the identifier entry is titled UUID; below that the title
        // from the XML stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            identifierScreen.setTitle("UUID");
        }

        identifierScreen.setSummary(NetInfoUtils.getDeviceBindingIdentifier(context));

        //gesture help
        gestureHelpScreen = (PreferenceScreen) findPreference("GestureHelp");
        gestureHelpScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            // 点击Gesture跳转到GestureHelp
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(HelperActivity.this, GestureHelp.class));
                return true;
            }
        });

        //email AH log
        emailLogScreen = (PreferenceScreen) findPreference("EmailLog");
        emailLogScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            /** {@inheritDoc} */
            @Override
            public boolean onPreferenceClick(Preference preference) {
                String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                // Zipping starts only from ZipFileHandler.onGranted; a denial shows a toast
                // instead.
                Permissions.check(context, permission, null, new ZipFileHandler());
                return true;
            }
        });

        //feedback
        feedbackScreen = (PreferenceScreen) findPreference("Feedback");
        feedbackScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            // check the feedback menu
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The feedback email work runs on a new thread, and any warning reaches the UI
                // through handler.
                new Thread(() -> sendFeedbackEmail("email")).start();
                return true;
            }
        });

        //WCC key upgrade
        wccKeyUpgradeScreen = (PreferenceScreen) findPreference("WccKeyUpgrade");
        wccKeyUpgradeScreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            /**
             * 点击WCC安全升级触发此方法，将WCC升级状态设置为升级中，对密钥进行升级
             * @return boolean
             */
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The upgrade runs inside this click callback on the calling thread. The dialog is
                // shown at the start and dismissed at the end of the same call.
                showProgressDialog();
                wccUpgradeRunning = true;
                boolean wccUpgradeResult;
                Message message;

                String filesDir = getApplicationContext().getFilesDir().getAbsolutePath();
                // 密钥文件存在是前提
                File keystore = new File(KmcEncrypter.mAuthKeyPath + "/keystore");
                if (!keystore.exists()) {
                    Log.e(TAG, "The business key is not exist.");
                    wccUpgradeResult = false;
                } else {
                    // 更新密钥
                    ServerListAdapter serverListAdapter = new ServerListAdapter(HelperActivity.this);
                    // The adapter's database is opened before the static wccEncryptUpdate call and
                    // closed right after it.
                    serverListAdapter.openDatabase();
                    ServerListAdapter.wccEncryptUpdate(null, true);
                    serverListAdapter.close();
                    wccUpgradeResult = true;
                }
                logWccKeyUpgradeResult(wccUpgradeResult);
                message = new Message();
                // The result maps to WCC_UPGRADE_SUCCESS or WCC_UPGRADE_FAIL, and MyHandler shows
                // the matching toast.
                if (wccUpgradeResult) {
                    message.what = MyHandler.WCC_UPGRADE_SUCCESS;
                } else {
                    message.what = MyHandler.WCC_UPGRADE_FAIL;
                }
                handler.sendMessage(message);
                dismissProgressDialog();
                return true;
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The base class builds the menu first; the help title is then written into its
        // user_menu_text view, and the base result is returned.
        boolean ret = CreateHDPOptionsMenu(menu);
        user_menu_text.setText(R.string.hdp_commons_help);
        return ret;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // email log
    public void emailLog(String packagePrefix) {
        // 获取可信联系人
        String emailSubject = getString(R.string.email_log_title);
        // Recipients and body layout match sendFeedbackEmail, but this uses the log title and
        // content strings and also attaches the archive.
        String[] defaultEmailAccounts = HDPSettings.Assets.getString(context, "UserConfigs.ini", "Default_Email_Account").
                split(";"); // $NON-NLS-1$
        String emailBody = null;

        String emailContent = getString(R.string.email_log_content);
        String emailDeviceType = getString(R.string.email_device_type) + "Android";
        new Build();
        String emailDeviceModel = getString(R.string.email_device_model) + Build.MODEL;
        String emailDeviceVersion = getString(R.string.email_device_version) + Build.VERSION.RELEASE;
        String emailAppVersion = getString(R.string.email_app_version) + VersionUtils.getAppVersionName(context);

        // compose the email body
        emailBody = emailContent + "\n\n\n\n\n"; // $NON-NLS-1$
        emailBody += emailDeviceType + "\n" + emailDeviceModel + "\n"
                + emailDeviceVersion + "\n" + emailAppVersion;

        // This path matches where zipLogFolder writes, FusionAccess/log.zip under external
        // storage. If the file is absent, the method logs and returns without mailing and without
        // a warning.
        String logPath = Environment.getExternalStorageDirectory() + "/FusionAccess/log.zip";
        logFile = new File(logPath);
        if (!logFile.exists()) {
            Log.e(TAG, "Email Log don't exist");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/octet-stream");

        // 检查本地邮箱客户端
        PackageManager pm = getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, 0);
        boolean bgmailExited = false;
        if (!resInfo.isEmpty()) {
            for (ResolveInfo ri : resInfo) {
                String packageName = ri.activityInfo.packageName.toLowerCase();
                String name = ri.activityInfo.name.toLowerCase();
                if (packageName.contains(packagePrefix) || name.contains(packagePrefix)) {
                    intent.putExtra(Intent.EXTRA_EMAIL, defaultEmailAccounts);
                    intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                    intent.putExtra(Intent.EXTRA_TEXT, emailBody);
                    // The archive is attached as a file Uri built by Uri.fromFile.
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(logFile));
                    intent.setPackage(ri.activityInfo.packageName);
                    bgmailExited = true;
                    break;
                }
            }

            if (!bgmailExited) {
                Message msg = new Message();
                msg.what = MyHandler.EMAIL_SETTING_WARNING;
                this.handler.sendMessage(msg);
            } else {
                startActivity(intent);
            }
        }
    }

    // zip log folder
    public void zipLogFolder() {
        // Runs on the worker thread started by ZipFileHandler.onGranted. mkdir creates only the
        // FusionAccess folder directly under external storage, not any parents.
        String logPath = Log.getLogDir();
        String zipFolderPath = Environment.getExternalStorageDirectory() + "/FusionAccess";
        File zipFolder = new File(zipFolderPath);

        if (!zipFolder.exists()) {
            zipFolder.mkdir();
        }
        String zipPath = zipFolderPath + "/log.zip";
        //开始打包zip文件
        try {
            // On an exception the progress dialog is dismissed here and nothing is mailed. On
            // success the dialog is dismissed in MyHandler's ZIP_FINISH case.
            ZipUtils.ZipFolder(logPath, zipPath, 100);
        } catch (Exception e) {
            dismissProgressDialog();
            e.printStackTrace();
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning false rejects the change for any preference that reports to this listener.
        return false;
    }

    /**
     * Cancelling the progress dialog has no effect on zip or upgrade work already running.
     */
    @Override
    public void onCustomProgressCancel() {

    }

    /**
     * 请求写SD卡权限处理类
     */
    private class ZipFileHandler extends PermissionHandler {

        @Override
        public void onDenied(Context context, ArrayList<String> deniedPermissions) {
            // Without write permission no zip or email is attempted; only this toast appears.
            Toast.makeText(HelperActivity.this, getString(R.string.logfile_permission_lack_warning),
                    Toast.LENGTH_SHORT).show();
        }

        /**
         * 获得写SD卡权限后将自动启动压缩打包日志方法
         */
        @Override
        public void onGranted() {

            // The dialog is shown on the calling thread before compression starts on a new thread.
            showProgressDialog();
            new Thread(() -> zipLogFolder()).start();
        }
    }

    static class MyHandler extends Handler {

        static final int EMAIL_SETTING_WARNING = 101;
        static final int WCC_UPGRADE_SUCCESS = 102;
        static final int WCC_UPGRADE_FAIL = 103;
        private static final int ZIP_FINISH = 100;

        /**
         * A weak reference lets the activity be collected while messages are still pending.
         * handleMessage then drops those messages.
         */
        WeakReference<HelperActivity> activityRef;

        MyHandler(HelperActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The activity may already be collected; in that case the message is dropped.
            HelperActivity activity = activityRef.get();
            if (msg == null || activity == null) {
                return;
            }

            // Codes 101 to 103 are posted by the activity's email and upgrade code. ZIP_FINISH
            // (100) triggers the mail step, and unknown codes are ignored.
            switch (msg.what) {

                case ZIP_FINISH: {
                    activity.dismissProgressDialog();
                    // emailLog runs on a new thread after the dialog closes, and its own warnings
                    // come back through this handler.
                    new Thread(() -> activity.emailLog("email")).start();
                }
                break;
                case EMAIL_SETTING_WARNING: {
                    Toast.makeText(activity, R.string.email_setting_toast, Toast.LENGTH_LONG).show();
                }
                break;
                case WCC_UPGRADE_SUCCESS: {
                    Toast.makeText(activity, R.string.wcc_upgrade_success, Toast.LENGTH_SHORT).show();
                }
                break;
                case WCC_UPGRADE_FAIL: {
                    Toast.makeText(activity, R.string.wcc_upgrade_fail, Toast.LENGTH_SHORT).show();
                }
                break;
                default:
                    break;
            }
        }
    }

}
