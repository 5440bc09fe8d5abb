package com.huawei.ahdp.impl.wi.bs;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.huawei.ahdp.R;
import com.huawei.ahdp.control.DisplayUtil;
import com.huawei.ahdp.control.HwFab;
import com.huawei.ahdp.control.sbc.app.AppListView;
import com.huawei.ahdp.control.sbc.common.CommonBaseAdapter;
import com.huawei.ahdp.dialog.CustomAlertDialog;
import com.huawei.ahdp.impl.AhdpApplication;
import com.huawei.ahdp.impl.session.SessionActivity;
import com.huawei.ahdp.impl.session.VmWindowActivity;
import com.huawei.ahdp.impl.settings.AdvancedSettings;
import com.huawei.ahdp.impl.settings.CertSettingActivity;
import com.huawei.ahdp.impl.utils.ApnManager;
import com.huawei.ahdp.impl.utils.CheckRunEnvironment;
import com.huawei.ahdp.impl.utils.CommonUtils;
import com.huawei.ahdp.impl.utils.HandleErrorCode;
import com.huawei.ahdp.impl.utils.StartPageShow;
import com.huawei.ahdp.wi.EditServerListActivity;
import com.huawei.ahdp.impl.wi.LoginUtil;
import com.huawei.ahdp.impl.wi.ServerListAdapter;
import com.huawei.ahdp.impl.wi.UserLoginActivity;
import com.huawei.ahdp.impl.wi.UserLoginInfo;
import com.huawei.ahdp.impl.wi.bs.utils.AuthUtils;
import com.huawei.ahdp.impl.wi.view.ErrorPageView;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.model.SessionState;
import com.huawei.ahdp.service.SessionType;
import com.huawei.ahdp.session.HwCloudParam;
import com.huawei.ahdp.session.IVmService;
import com.huawei.ahdp.session.VmService;
import com.huawei.ahdp.utils.CustomProgressDialog;
import com.huawei.ahdp.utils.HttpMethod;
import com.huawei.ahdp.utils.KmcEncrypter;
import com.huawei.ahdp.utils.LocaleHelper;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.NetInfoUtils;
import com.huawei.ahdp.utils.PcModeUtils;
import com.huawei.ahdp.utils.SSLSocketFactoryVag;
import com.huawei.ahdp.utils.VersionUtils;
import com.huawei.ahdp.wi.TrampolineActivity;
import com.huawei.ahdp.wi.cs.App;
import com.huawei.ahdp.wi.cs.GetServerInfoRsp;
import com.huawei.ahdp.wi.cs.WIInterface;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives page and WebView events through CustomWebView.CustomWebViewListener and progress-dialog
 * cancellation through CustomProgressDialog.CustomProgressListener, and VM service state through
 * the inherited runStateChangedOnUi and onVmReady hooks.
 */
public class WIActivity extends TrampolineActivity implements CustomWebView.CustomWebViewListener,
        CustomProgressDialog.CustomProgressListener {
    /**
     * Cancelling the progress dialog does nothing else: page loads, timers and pending callbacks
     * keep running.
     */
    @Override
    public void onCustomProgressCancel() { }

    /**
     * Holds the activity only weakly, so a queued message or runnable does not keep a finished
     * activity in memory; most users of this handler post Runnables rather than messages.
     */
    static class UiHandler extends Handler {
        WeakReference<WIActivity> activityRef = null;

        UiHandler(WIActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            WIActivity wiActivity = activityRef.get();
            switch (msg.what) {
                case HDP_CONNECTION_DONE:
                    Log.i("WIActivity", "Recv HDP_CONNECTION_DONE");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A URL counts as the main page when it contains this path anywhere, which isOnMainPage,
     * onPageFinished and onActivityResult all test with String.contains.
     */
    public static final String SBC_MAIN_PAGE = "webui/mobile/pages/mMainPage.html";
    /**
     * Only a 404 or 400 for a URL containing this suffix switches to the error page, and only in
     * uiStyle 1.
     */
    public static final String NEW_UCD_PAGE_SUFFIX = ".html";
    public static final int HDP_CONNECTION_DONE = 0;
    /**
     * Static, so one handler is shared by all instances: onCreate replaces it, onActivityResult
     * recreates it if null, and logoffOnTimeout, onBackPressed and upgradeClient post to it.
     */
    private static UiHandler uiHandler;

	/**
	 * webview component
	 */
    private CustomWebView webView = null;
    private CustomProgressDialog progressDialog = null;
	private String serverUrl = null;

	private String userName = null;

    /**
     * When true, logoffOnTimeout finishes the activity with RESULT_OK; otherwise a portal timeout
     * leaves the activity open.
     */
    private boolean rememberPassword = false;

    /**
     * The fill-back user name and password are returned to the caller in finishWithResult; the
     * password is kept in its KmcEncrypter-encrypted form.
     */
    private String fillBackUserName = null;

    private String fillBackPassword = null;

    /**
     * Counts autodologin answers; a second request while it is 1 only hides the start page, and
     * loadLoginInfo resets it to 0 for a restarted login.
     */
    private int autoLoginCount = 0;

    private String userDomain;

    /**
     * Read from the bundle key "isoldbsbeforer6c50"; when true, onLoadHWCLOUD reloads the portal
     * and a return from the session finishes this activity.
     */
    private boolean isOldBsMode = false;
    /**
     * user interface style
     */
    private int uiStyle = 0;
    /**
     * server id
     */
    int serverId = -1;

    private String apnSettings;
    /**
     * vagCertLock guards disCertWarned and vagCertVerified during verifyVagCert, and both flags
     * are reset before each gateway is tried.
     */
    private static final Object vagCertLock = new Object();
    static boolean disCertWarned;
    private static boolean vagCertVerified;
    /**
     * Set by load errors and applied only in onPageFinished, which shows or hides errorPageView;
     * errorPageUrl is the address the retry button reloads.
     */
    private boolean showErrorPage;
    private ErrorPageView errorPageView;
    String errorPageUrl;

    /**
     * HTTP Response Code Handler
     */

    private HandleErrorCode errorHandler = null;
    /**
     * When true and the "always SSL" user setting is off, SSL errors are accepted without asking.
     */
    private boolean ignoreCert;
    /**
     * whether client was started from a browser
     */
    private boolean openedFromBrowser = false;
    private String urlFromBrowser = null;
    ImageButton backToSbcBtn = null;
    /**
     * Set in state 7 when vmArg is -7 or -2 and consumed in state 4, which may then show the
     * return controls.
     */
    private boolean showBackToVmBtn;
    private boolean reconnecting = false;
    private String wiVersion;
    Timer heartBeatTimer;

    private int orientation = 0;
    /**
     * Marks the 2000 ms window after a first back press in uiStyle 1; a second press inside it
     * exits.
     */
    private boolean exitPending = false;
    private LoginUtil loginUtil = null;

    /**
     * Holds the session token encrypted with KmcEncrypter; it is only decrypted to build the
     * updateToken request and is passed as is to the session activity.
     */
    private String tokenId = "";
    private boolean initialized = false;
    private StartPageShow startPageShow;
    private CustomAlertDialog alertDialog;
    /**
     * pageTimer ends the start-page wait begun by startHeartBeat, and sslTimer ends the 30-second
     * wait on the certificate dialog.
     */
    private Timer pageTimer = null;
    private Timer sslTimer = null;
    /**
     * Set by reStartWiActivity and cleared by loadLoginInfo, so the restarted server's info is
     * copied into the fields once; it also stops the SSL handlers from opening the server editor.
     */
    boolean reStartPending = false;
    /**
     * Last known WebView size; 0 means no layout has been recorded yet, and the global-layout
     * listener fills it on its first call.
     */
    private int webViewWidth;
    private int webViewHeight;
    /**
     * Set to 1 when the main page finishes loading in uiStyle 1; startAdvancedSetting then passes
     * _id -1.
     */
    private int mainPageState;
    HwFab fab;
    AppListView appListView;

    /**
     * A null URL, such as before any page has loaded, counts as not on the main page.
     */
    static boolean isOnMainPage(WIActivity activity) {
        String mainPageUrl = activity.webView.getUrl();
        boolean isMainPageUrl = mainPageUrl != null && mainPageUrl.contains(SBC_MAIN_PAGE);
        if (isMainPageUrl) {
            return true;
        }
        return false;
    }

    /**
     * Reapplies the restrictive WebView settings and asks the page to renew its portal session
     * through common.refreshSession(); the value it returns is only logged. The heartbeat timer
     * calls this on the UI thread.
     */
    static void refreshSession(WIActivity activity) {
        if (activity.webView != null) {
            activity.webView.getSettings().setJavaScriptEnabled(true);
            activity.webView.getSettings().setAllowFileAccess(false);
            activity.webView.getSettings().setGeolocationEnabled(false);
            activity.webView.getSettings().setAllowContentAccess(false);
            activity.webView.getSettings().setSavePassword(false);

            ValueCallback<String> valueCallback = new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    Log.i("WIActivity", "heartbeat value:" + value);
                }
            };
            activity.webView.evaluateJavascript("javascript:common.refreshSession();", valueCallback);
        }
    }

    /**
     * Runs on the worker thread that onLoadHWCLOUD starts, because verifyVagCert blocks while it
     * waits. The link is percent-decoded as UTF-8 and parsed against serverUrl; a decode failure
     * or a null parse result ends the launch silently. HDP v2, useGm 1, useGw 0 or clientAuth 0
     * skip certificate checks; otherwise the verification result goes to onVagCertVerified.
     */
    private void handleCloudParam(String hdp) {
        String decodeHdp = "";
        try {
            decodeHdp = URLDecoder.decode(hdp, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return;
        }

        final HwCloudParam hwCloudParam = HwCloudParam.parse(serverUrl, decodeHdp);
        if (hwCloudParam == null) {
            return;
        }

        if (VersionUtils.isHdpV2(hwCloudParam)
                || hwCloudParam.useGm == 1
                || hwCloudParam.useGw == 0
                || hwCloudParam.clientAuth == 0) {
            Log.i("WIActivity", "Not need verify vag cert. useGw=" + hwCloudParam.useGw + ", clientAuth=" + hwCloudParam.clientAuth);
            startLaunchVm(hwCloudParam);
        } else {
            WIActivity.verifyVagCert(hwCloudParam, new WIInterface.OnResultCallback<Boolean>() {
                @Override
                public void onResult(Boolean value) {
                    WIActivity.this.onVagCertVerified(hwCloudParam, value);
                }
            });
        }
    }

    /**
     * In uiStyle 1 the fab's animation is cleared and the fab is removed from layout; otherwise
     * the back button becomes INVISIBLE and keeps its space.
     */
    private void hideBackToSbcButton() {
        if (uiStyle == 1) {
            if (fab != null) {
                fab.clearAnimation();
                fab.setVisibility(View.GONE);
            }
        } else {
            if (backToSbcBtn != null) {
                backToSbcBtn.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Posts to the UI thread, so TimerTask threads and worker callbacks can call it.
     */
    final void hideStartPage() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startPageShow.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Copies the info that LoginUtil stored for a restarted login into this activity's fields, and
     * works only once per restart because reStartPending is cleared first. It is called from
     * onPageFinished, proceedSslError and onResume. An empty decrypted server URL ends it early,
     * leaving the user name, password token, APN settings and recent id unchanged.
     */
    private void loadLoginInfo() {
        if (loginUtil == null || loginUtil.loginInfo == null) {
            return;
        }

        if (!reStartPending) {
            return;
        }
        reStartPending = false;
        // Resets the auto-login count so the page's autodologin request is answered again for the
        // newly loaded server.
        autoLoginCount = 0;

        UserLoginInfo info = loginUtil.loginInfo;
        serverId = info.keyId;
        uiStyle = loginUtil.getUiStyle();
        errorHandler.setWiServerUrl(serverUrl);
        userDomain = info.domainName;
        if (TextUtils.isEmpty(userDomain)) {
            Log.e("WIActivity", "Read mUserDomain Error!");
        } else {
            Log.v("WIActivity", "mUserDomain: " + userDomain);
        }

        String serverUrlStr = info.serverUrl;
        serverUrl = KmcEncrypter.decrypt(serverUrlStr);
        if (TextUtils.isEmpty(serverUrl)) {
            Log.e("WIActivity", "Read ServerUrl Error!");
            return;
        }
        serverUrl = serverUrl.toLowerCase(Locale.ENGLISH);

        String nameStr = info.userName;
        userName = KmcEncrypter.decrypt(nameStr);
        if (TextUtils.isEmpty(userName)) {
            Log.e("WIActivity", "Read UserName Error!");
        }

        String passwordStr = info.password;
        // An empty stored password sets a null token, so a later autodologin request only hides
        // the start page instead of submitting credentials.
        if (TextUtils.isEmpty(passwordStr)) {
            AuthUtils.setToken(null, userName);
            Log.e("WIActivity", "Read UserPassword Error! UserPassword is empty.");
        } else {
            AuthUtils.setToken(KmcEncrypter.decrypt(passwordStr), userName);
        }

        rememberPassword = info.rememberPassword == 1;

        apnSettings = info.apnSettings;


        LoginUtil.saveRecentUserId(this, serverId);

    }

    /**
     * Returns the fill-back user name, encrypted password and uiStyle in a bundle under
     * "FILLBACK_BUNDLE_KEY", loads a blank page so the portal page stops, and then finishes.
     */
    private void finishWithResult(int result) {
        Bundle returnBundles = new Bundle();
        returnBundles.putString("ID_USER_NAME", fillBackUserName);
        returnBundles.putString("ID_USER_PASSWORD", fillBackPassword);
        returnBundles.putInt("ui_style", uiStyle);

        Intent returnIntent = new Intent();
        returnIntent.putExtra("FILLBACK_BUNDLE_KEY", returnBundles);
        setResult(result, returnIntent);
        webView.loadUrl("about://blank");
        Log.i("WIActivity", "releaseWIActivity finished!");
        finish();
    }

    /**
     * Builds the whole user-agent string from the portal version. compareVersion at or below
     * "1.8.00006" gives "android_pad"; newer portals get "android_pad" only in pad or PC mode and
     * "Android" otherwise. An old-style portal adds ";useOldStyle", so a phone on a newer portal
     * that is not old style sends just "Android". Any exception is logged and the user agent is
     * left unchanged.
     */
    private void setUserAgent(String wiVersion) {
        try {
            int ret = VersionUtils.compareVersion(wiVersion, "1.8.00006");
            WebSettings settings = webView.getSettings();
            StringBuilder builder = new StringBuilder();
            if (ret <= 0) {
                builder.append("android_pad");
            } else if (PcModeUtils.isPadOrPcMode(this)) {
                builder.append("android_pad");
            } else {
                builder.append("Android");
            }

            if (CommonUtils.isUsingOldStyle(wiVersion)) {
                builder.append(";useOldStyle");
            }

            settings.setUserAgentString(builder.toString());
        } catch (Exception e) {
            Log.e("WIActivity", e.toString());
        }
    }

    private void showBackToSbcButton() {
        if (uiStyle == 1) {
            return;
        }
        // Not shown in access mode 1002, and never in uiStyle 1, where the fab takes its place.
        if (backToSbcBtn != null && mAccessMode != 1002) {
            backToSbcBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Closes an open app list first, then shows the fab and runs its shake animation; it does
     * nothing outside uiStyle 1 or in access mode 1002.
     */
    private void showFab() {
        if (uiStyle == 1 && fab != null && mAccessMode != 1002) {
            if (appListView != null) {
                appListView.dismiss();
            }
            fab.setVisibility(View.VISIBLE);
            fab.shake();
        }
    }

    /**
     * Opens the server editor for the given id with CLEAR_TOP and no animation, using the layout
     * id as the request code, and finishes this activity at once.
     */
    final void openEditServer(int id) {
        Intent intent = new Intent(this, EditServerListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("_id", id);
        startActivityForResult(intent, R.layout.activity_edit_server);
        finish();
    }

    /**
     * Passes the fields as they are stored in info; when serverName is empty, the server URL is
     * used as the displayed name.
     */
    private void openUserLogin(UserLoginInfo info) {
        Intent intent = new Intent(this, UserLoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle = new Bundle();
        bundle.putString("serverurl", info.serverUrl);
        bundle.putString("apn_settings", info.apnSettings);
        bundle.putString("username", info.userName);
        bundle.putInt("userrememberpassword", info.rememberPassword);
        bundle.putInt("ignorecert", info.ignoreCert);
        bundle.putInt("ui_style", uiStyle);
        bundle.putBoolean("is_multiple_domain", info.multipleDomain);
        bundle.putInt("_id", info.keyId);
        bundle.putString("servername", TextUtils.isEmpty(info.serverName) ? info.serverUrl : info.serverName);
        intent.putExtras(bundle);
        startActivityForResult(intent, R.layout.activity_user_login);
    }

    /**
     * Can be called any number of times; after the first call heartBeatTimer is null and later
     * calls only log.
     */
    private void stopHeartBeat() {
        Log.d("WIActivity", "stopHeartBeat");
        if (heartBeatTimer != null) {
            heartBeatTimer.cancel();
            heartBeatTimer.purge();
            heartBeatTimer = null;
        }
    }

    /**
     * Rejects the certificate, stops the 30-second dialog timeout, hides the start page and
     * progress, and dismisses the dialog. The dialog buttons, the timeout task and the
     * finishing-activity path all end here.
     */
    final void cancelSslError(final SslErrorHandler handler) {
        handler.cancel();
        if (sslTimer != null) {
            sslTimer.cancel();
            sslTimer.purge();
            sslTimer = null;
        }
        hideStartPage();
        dismissProgress();
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    /**
     * Shows the start page and progress and schedules a task that hides them after round
     * milliseconds. The task also cancels pageTimer, so the repeating schedule fires only once;
     * with 5000 the start page clears after 5 s unless a page callback clears it sooner. An
     * existing pageTimer is reused.
     */
    private void startHeartBeat(int round) {
        if (pageTimer == null) {
            pageTimer = new Timer();
        }
        startPageShow.setVisibility(View.VISIBLE);
        showProgress();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                hideStartPage();
                dismissProgress();
                cancelPageTimer(WIActivity.this);
            }
        };
        pageTimer.schedule(task,round,round);
    }

    /**
     * Posts to the UI thread because WebView calls must run there, while callers such as the
     * updateToken callback run elsewhere; the script's result is ignored.
     */
    private void evaluateJs(String js) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.getSettings().setAllowFileAccess(false);
                webView.getSettings().setGeolocationEnabled(false);
                webView.getSettings().setAllowContentAccess(false);

                webView.evaluateJavascript(js, null);

                webView.getSettings().setSavePassword(false);
            }
        });
    }

    /**
     * Escapes a value for use inside a single-quoted JavaScript string literal.
     */
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, so the backslash added before a quote
        // is not doubled again: a'b\c becomes a\'b\\c. A null input stays null, and string
        // concatenation then writes it as "null".
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Clears showErrorPage before reloading, so a successful reload hides the error view in
     * onPageFinished, which also dismisses this progress dialog. An empty URL is only logged.
     */
    static void loadErrorPage(WIActivity activity, String errorPageUrl) {
        if (!TextUtils.isEmpty(errorPageUrl)) {
            activity.showErrorPage = false;
            activity.errorPageView.showProgressDialog(activity);
            activity.webView.loadUrl(errorPageUrl);
        } else {
            Log.e("WIActivity", "errorPageUrl is null");
        }
    }

    /**
     * Asks the VM service to return to the SBC session through onStartVmService. An app window id
     * is added only in uiStyle 1 when an app was picked, then the VM callback is registered; any
     * exception is logged.
     */
    static void backToSbc(WIActivity activity, App pkg) {
        try {
            Intent intent = new Intent(activity, VmService.class);
            intent.setAction("action_login_sbc");
            intent.putExtra("back_to_sbc", true);
            if (activity.uiStyle == 1 && pkg != null) {
                intent.putExtra("back_to_sbc_app_id", pkg.getAppinfo().getAppWindowsId());
            }
            Log.v("WIActivity", "backToSbc: startService");
            activity.onStartVmService(intent);

            activity.mReVmService.registerCallback(activity.mReVmCallback);
        } catch (Exception e) {
            Log.e("WIActivity", "Failed to Activity VM: " + e);
        }
    }

    /**
     * Builds a new popup on each call. Picking an App item returns to SBC with that app, and
     * closing the popup shows the fab again, which the fab menu click hid. A RemoteException from
     * the service gives an empty list.
     */
    static void showAppList(final WIActivity activity) {
        AppListView view = new AppListView(activity);
        activity.appListView = view;
        activity.appListView.setOnRecyclerItemClickerListener(new CommonBaseAdapter.OnRecyclerItemClickerListener() {
            @Override
            public void onItemClick(View view, Object data, int position) {
                if (data != null && (data instanceof App)) {
                    backToSbc(activity, (App) data);
                } else {
                    Log.e("WIActivity", "data is invaliable");
                }
            }
        });

        activity.appListView.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                activity.fab.setVisibility(View.VISIBLE);
            }
        });

        List<App> allApps = null;
        try {
            allApps = activity.refreshRunningApps();
        } catch (RemoteException e) {
            android.util.Log.e("WIActivity", "getRunningAppFromRemote fail" + e.getMessage());
            allApps = new ArrayList<App>();
        }
        activity.appListView.setApps(allApps);

        final View listView = activity.appListView.getContentView();
        // measure(0, 0) measures with UNSPECIFIED constraints, so the content's natural height is
        // known before the popup is shown.
        listView.measure(0, 0);
        int menuHeight = listView.getMeasuredHeight();
        int xoffset = activity.appListView.computeXOffset(activity, activity.fab, 10);
        // showAsDropDown anchors below the fab; moving up half the fab height and half the menu
        // height centres the menu on the fab. A 100 px fab and a 300 px menu give yoffset -50 -
        // 150 = -200.
        int yoffset = -activity.fab.getMeasuredHeight() / 2 - menuHeight / 2;

        activity.appListView.showAsDropDown(activity.fab, xoffset, yoffset);
    }

    /**
     * Static so the anonymous TimerTask can cancel the timer that is running it; after the first
     * call pageTimer is null and later calls do nothing.
     */
    static void cancelPageTimer(WIActivity activity) {
        if (activity.pageTimer != null) {
            activity.pageTimer.cancel();
            activity.pageTimer.purge();
            activity.pageTimer = null;
        }
    }

    /**
     * Verify vag cert.
     * <p>
     * Runs on a non-UI thread and waits synchronously, without a timeout,
     * for the result of each gateway check.
     */
    public static void verifyVagCert(HwCloudParam hwCloudParam, WIInterface.OnResultCallback<Boolean> onResultCallback) {
        if (hwCloudParam == null) {
            Log.i("WIActivity", "Verify VAG cert failed! hwCloudParam is null.");
            if (onResultCallback != null) {
                onResultCallback.onResult(false);
            }
            return;
        }

        // Same skip rules as handleCloudParam apart from the HDP v2 test, so direct callers get
        // true without any network check.
        if (hwCloudParam.useGm == 1 || hwCloudParam.useGw == 0 || hwCloudParam.clientAuth == 0) {
            Log.i("WIActivity", "Not need verify vag cert. useGw=" + hwCloudParam.useGw + ", clientAuth=" + hwCloudParam.clientAuth);
            if (onResultCallback != null) {
                onResultCallback.onResult(true);
            }
            return;
        }
        Log.i("WIActivity", "Need verify vag cert. useGw=" + hwCloudParam.useGw + ", clientAuth=" + hwCloudParam.clientAuth);

        final String[] gwIps = hwCloudParam.gwIps;
        if (gwIps == null || gwIps.length <= 0) {
            Log.e("WIActivity", "gwIps == null or gwIps.length <= 0");
            if (onResultCallback != null) {
                onResultCallback.onResult(false);
            }
            return;
        }

        // The listener is set on SSLSocketFactoryVag for every connection, and any certificate
        // warning during a check makes that gateway fail even if the request returns "OK".
        SSLSocketFactoryVag.SSLSocketFactoryListener listener = new SSLSocketFactoryVag.SSLSocketFactoryListener() {

            @Override
            public void onDisCertificateWarning(int which) {
                WIActivity.disCertWarned = true;
            }
        };
        SSLSocketFactoryVag.setListener(listener);

        String[] ips = gwIps;
        int count = gwIps.length;
        for (int i = 0; i < count; ++i) {
            String gwIp = ips[i];
            String[] ipPort = gwIp.split(":");
            if (ipPort.length != 2) {
                continue;
            }

            // The callback needs vagCertLock to notify, and wait() releases it, so this thread
            // sleeps until the verification result arrives; an interrupt only logs and falls
            // through to the flag check.
            synchronized (vagCertLock) {
                disCertWarned = false;
                vagCertVerified = false;
                String vagUrl = "https://" + ipPort[0] + ":" + 8445;

                HttpMethod.doVerityMethod(vagUrl, result -> {
                    if ("OK".equals(result)) {
                        Log.v("WIActivity", "Verify VAG cert success");
                        vagCertVerified = true;
                    }

                    synchronized (vagCertLock) {
                        vagCertLock.notify();
                    }
                });

                try {
                    vagCertLock.wait();
                } catch (InterruptedException ex) {
                    Log.e("WIActivity", ex.toString());
                }
                // A gateway passes only with an "OK" result and no certificate warning; the first
                // one that passes reports true, and if none passes the result is false.
                if (vagCertVerified && !disCertWarned) {
                    onResultCallback.onResult(true);
                    return;
                }
            }
        }
        onResultCallback.onResult(false);
    }

    /**
     * Sets the field to null, so the next showProgress builds a new dialog.
     */
    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public void showProgress() {
        if (null == progressDialog) {
            progressDialog = new CustomProgressDialog(WIActivity.this, true, this);
        }

        // The dialog is created but not shown once the activity is finishing or destroyed, because
        // showing a window for such an activity fails.
        if (!isDestroyed() && !isFinishing()) {
            progressDialog.show();
        }
    }

    /**
     * Builds the message from the base text, then the code line and its mapped description when
     * the code is nonzero and has a mapping, then the VM name for SBC app sessions. A code of 0
     * gives only the base text, plus the VM name for those sessions.
     */
    public void displayErrorCode(int errorMsgId, int nResultCode) {
        Log.i("WIActivity", "displayResultCode begin, nResultCode=" + nResultCode);

		/* show error message by result code */
        String error_message = getResources().getString(errorMsgId) + "\r\n";
        int messageId = HandleErrorCode.getHDPErrorCodeString(nResultCode);
        String errcode = getResources().getString(R.string.Login_ErrorCode);

        if (nResultCode != 0) {
            error_message += "\r\n" + errcode + nResultCode + "\r\n";

            if (messageId != 0) {
                error_message += getResources().getString(R.string.Login_ErrorMessage)
                        + getResources().getString(messageId) + "\r\n";
            }
        }

        if (SessionType.getSessionType() == SessionType.SESSION_SBC_APP
                || SessionType.getSessionType() == SessionType.SESSION_SBC_APS) {
            error_message += "\r\n" + getResources().getString(R.string.vmname) + SessionType.getVmName();
        }

        errorHandler.showErrorDialog(error_message);
    }

    /**
     * Called on the verification worker thread. On failure, uiStyle 1 reports '6033' to the page
     * through vmLoginCallBack on the UI thread, and other styles show a native error; on success
     * the VM launch starts.
     */
    public void onVagCertVerified(final HwCloudParam hwCloudParam, Boolean result) {
        if (!result) {
            Log.e("WIActivity", "Verify vag cert failed");
            if (uiStyle == 1) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.getSettings().setAllowFileAccess(false);
                        webView.getSettings().setGeolocationEnabled(false);
                        webView.getSettings().setAllowContentAccess(false);

                        ValueCallback<String> valueCallback = null;
                        webView.evaluateJavascript("javascript:vmLoginCallBack('6033')", valueCallback);
                        webView.getSettings().setSavePassword(false);
                    }
                });
            } else {
                errorHandler.showHdpError(getString(R.string.Connect_ErrorCode_6033));
            }
        } else {
            startLaunchVm(hwCloudParam);
        }
    }

    /**
     * Loads any restarted login info before accepting the certificate, stops the dialog timeout
     * and restarts the 5-second start-page wait for the page that now continues loading.
     */
    public void proceedSslError(final SslErrorHandler handler, View whichButton) {
        loadLoginInfo();
        handler.proceed();
        if (sslTimer != null) {
            sslTimer.cancel();
            sslTimer.purge();
            sslTimer = null;
        }
        startHeartBeat(5000);
    }

    /**
     * Keeps only the encrypted password; if encryption throws, the previous fillBackPassword
     * stays.
     */
    @Override
    public void fillBackUserInfo(String userName, String password) {
        fillBackUserName = userName;
        try {
            fillBackPassword = KmcEncrypter.encrypt(password);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * In uiStyle 1, German, Spanish, French, Portuguese and Korean system languages are shown in
     * US English, and others use LocaleHelper's locale; "fr" therefore gives Locale.US. The shared
     * Resources object is updated on every call, and before onCreate reads the bundle uiStyle is
     * 0, so nothing changes.
     */
    @Override
    public Resources getResources() {
        Resources resources =  super.getResources();
        if (uiStyle == 1) {
            Configuration config = new Configuration();
            config.setToDefaults();
            String languageName = LocaleHelper.getNewLocale().getLanguage();
            if (languageName.startsWith("de") || languageName.startsWith("es") || languageName.startsWith("fr") || languageName.startsWith("pt") || languageName.startsWith("ko")) {
                config.setLocale(Locale.US);
            } else {
                config.setLocale(LocaleHelper.getNewLocale());
            }
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
        return resources;
    }

    @Override
    public void loadMainPageFinished() {
        Log.i("WIActivity", "Load main page finished!");
        hideStartPage();
        dismissProgress();
    }

    /**
     * Posts to uiHandler, which onCreate builds on the main thread. Only with a remembered
     * password and a stored token does it finish with RESULT_OK and then clear the token's
     * characters; otherwise the timeout has no effect here.
     */
    @Override
    public void logoffOnTimeout() {
        Log.i("WIActivity", "Login WI timeout! logout wi.");

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                char[] token = AuthUtils.getToken(userName);
                if (rememberPassword && token != null) {
                    finishWithResult(RESULT_OK);
                    AuthUtils.clearPasswd(token);
                }
            }
        });
    }




    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("WIActivity", "onActivityResult, requestCode=" + requestCode + ", resultCode=" + resultCode);

        boolean shutdownVm = false;
        HwCloudParam hwCloudParamToShutdown = null;
        String vmSid = "";
        int uiStyle = 0;
        switch (requestCode) {
            case 1000:
                Log.i("WIActivity", "R.layout.activity_session, resultCode=" + resultCode);
                // The handler is static and may be missing if this instance was recreated, so it
                // is built here before postDelayed uses it.
                if (uiHandler == null) {
                    uiHandler = new UiHandler(this);
                }
                if (data != null) {
                    shutdownVm = data.getBooleanExtra("extra_hw_shutdown_vm", false);

                    hwCloudParamToShutdown = data.getParcelableExtra("extra_hw_cloud_param");

                    uiStyle = data.getIntExtra("ui_style", 0);
                    vmSid = data.getStringExtra("vm_sid");

                    String tmp = data.getStringExtra("token_id");
                    // Keeps the current token when the session returns none.
                    if (!TextUtils.isEmpty(tmp)) {
                        tokenId = tmp;
                    }

                    if (shutdownVm) {
                        if (hwCloudParamToShutdown != null) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                }
                            }).start();
                        }
                    }
                }
                Log.i("WIActivity", "Exit the vm, uiStyle=" + uiStyle);
                // RESULT_OK, access mode 1002 or result 203 end the VM connection after a 35 ms
                // delay and hide the return controls; 201 outside mode 1002 keeps the
                // return-to-SBC controls; 202 only shows a toast.
                if (resultCode == RESULT_OK || mAccessMode == 1002 || resultCode == 203) {
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mReVmCnn.vmTerm();
                        }
                    }, 35);
                    hideBackToSbcButton();
                    mIsSBCBackToWI = false;
                } else if (resultCode == 201 && mAccessMode != 1002) {
                    mIsSBCBackToWI = true;
                    showBackToSbcButton();
                    showFab();
                } else if (resultCode == 202) {
                    errorHandler.showToastMessage(getString(R.string.no_active_app_confirm_exit));
                    mIsSBCBackToWI = false;
                }
                // With a VM id, the token is refreshed first and the page is then asked to log in
                // to that VM, whether or not a new token came back. A JSON error runs the same
                // script straight away, and the break skips the finish and logout steps below.
                if (!TextUtils.isEmpty(vmSid)) {
                    Log.i("WIActivity", "Before login vm: " + vmSid);

                    Log.i("WIActivity", "Start update token.");
                    String json = null;
                    try {
                        JSONObject requestBody = new JSONObject();
                        requestBody.put("oldTokenId", KmcEncrypter.decrypt(tokenId));
                        json = requestBody.toString();
                        final String finalVmSid = vmSid;
                        WIInterface.updateToken(serverUrl, json, new WIInterface.OnResultCallback<String>() {
                            @Override
                            public void onResult(String newTokenId) {
                                if (!TextUtils.isEmpty(newTokenId)) {
                                    Log.i("WIActivity", "Update token success! ");
                                    tokenId = KmcEncrypter.encrypt(newTokenId);
                                }
                                evaluateJs("javascript:loginVmInVmList('" + finalVmSid + "')");
                            }
                        });
                    } catch (JSONException e) {
                        Log.w("WIActivity", "Update token exception: " + e.getMessage());
                        evaluateJs("javascript:loginVmInVmList('" + vmSid + "')");
                    }

                    break;
                }
                if (mAccessMode == 1002 || isOldBsMode) {
                    // finishWithResult returns normally, so the uiStyle check below still runs
                    // afterwards.
                    finishWithResult(RESULT_OK);
                }

                if (this.uiStyle == 1) {
                    String url = webView.getUrl();
                    final boolean isUrlNull = url == null;
                    boolean isInUCDMain = !isUrlNull && url.contains(SBC_MAIN_PAGE);

                    if (isInUCDMain) {
                        Log.i("WIActivity", "sbc do not need logoutWi");
                        stopHeartBeat();
                    } else {
                        if (!TextUtils.isEmpty(serverUrl)) {
                            Log.i("WIActivity", "Begin logout WI.");
                            String logoutUrl = serverUrl + "/pages/logout.do";
                            webView.loadUrl(logoutUrl);
                        }
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        Log.i("WIActivity", "onBackPressed");
        // An old-style portal forces uiStyle 0 from here on, so the confirmation dialog is used.
        if (CommonUtils.isUsingOldStyle(wiVersion)) {
            uiStyle = 0;
        }
        if (uiStyle == 0) {
            // A confirmation dialog that is already showing is not created again.
            if (alertDialog == null || !alertDialog.isShowing()) {
                CustomAlertDialog.DefaultDialog builder = new CustomAlertDialog.DefaultDialog(this);
                builder.setMessage(getString(R.string.confirm_exit_localwi));
                builder.setPositiveButton(getString(R.string.hdp_commons_ok), v -> finishWithResult(RESULT_OK));
                builder.setNegativeButton(getString(R.string.hdp_commons_cancel), null);
                alertDialog = builder.create();
                alertDialog.show();
            }
        } else {
            // A second press within 2000 ms finishes this activity and all activities the
            // application tracks; otherwise the first press shows a toast and opens the window.
            if (exitPending) {
                finishWithResult(RESULT_OK);
                AhdpApplication.getInstance().finishActivities();
            } else {
                Toast.makeText(this, R.string.second_exit, Toast.LENGTH_SHORT).show();
                exitPending = true;
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        exitPending = false;
                    }
                };
                uiHandler.postDelayed(runnable, 2000);
            }
        }
    }

    @Override
    public void onCallJsFunc(String callFunc, String url) {
        String funcCallString = "";
        if (callFunc.equals("setAgent")) {
            Locale locale = LocaleHelper.getSystemLocale();
            String language = locale.getLanguage();
            String country = locale.getCountry();
            String userDomainWanted = "";
            if (userDomain != null && userDomain.length() > 0) {
                userDomainWanted = userDomain;
            }

            Log.v("WIActivity", "country: " + country + " language: " + language + " domain: " + userDomainWanted);

            // The arguments are app version, "android", an empty string, the escaped user name,
            // the language code and the escaped domain; a user name of O'Neil is sent as
            // 'O\'Neil'.
            funcCallString = "javascript:" + callFunc + "('" + VersionUtils.getAppVersionName(this) + "',"
                    + "'android','" + "" + "','" + escapeJs(userName) + "','" + language + "','" +
                    escapeJs(userDomainWanted) + "')";
        } else if (callFunc.equals("setDeviceBinding")) {
            String identifier = NetInfoUtils.getDeviceBindingIdentifier(this);
            String identifierWanted = "";
            if (identifier == null) {
                Log.w("WIActivity", "get identifier is null");
            } else {
                identifierWanted = identifier;
            }
            funcCallString = "javascript:" + callFunc + "('android','" + identifierWanted + "')";
        } else if (callFunc.equals("autodologin")) {
            // Credentials are submitted once per login; a repeat request, or a missing user name
            // or token, only clears the start page so the user can sign in by hand.
            if (1 == autoLoginCount) {
                hideStartPage();
                dismissProgress();
                return;
            }

            char[] token = AuthUtils.getToken(userName);
            if (null != userName && null != token) {
                funcCallString = "javascript:" + callFunc + "('" + escapeJs(userName) + "'" + ",'" + escapeJs(new String(token)) + "','','android','" + WIInterface.customFlag + "')";
                // The token's characters are cleared and the count is raised even if the url check
                // below then drops the call.
                AuthUtils.clearPasswd(token);
                autoLoginCount++;
            } else {
                hideStartPage();
                dismissProgress();
                return;
            }
        } else if (callFunc.equals("setCustomFlag")) {
            funcCallString = "javascript:" + callFunc + "('" + "android" + "','" + WIInterface.customFlag + "')";
        } else if (callFunc.equals("setClientMsg")) {
            String clientIp = NetInfoUtils.getLocalIpAddress(this);
            String clientType = "accessclient_android";
            funcCallString = "javascript:" + callFunc + "('" + clientType + "','" + clientIp + "')";
        } else if (callFunc.equals("setClientInfo")) {
            String id = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            // Builds a JavaScript object literal with single quotes, not strict JSON, which is
            // valid because the text is evaluated as script.
            String infoJson = "{" + "'device_id':" + "'" + id + "'" + "}";
            funcCallString = "javascript:" + callFunc + "(" + infoJson + ")";
        } else {
            Log.w("WIActivity", "Unhandle callFunc: " + callFunc);
            return;
        }

        // Calls from any other callback id are dropped after the side effects above have already
        // happened.
        if (url.equals(CustomWebView.callbackId)) {
            Log.i("WIActivity", "callFunc=" + callFunc + ", url=" + url
                    + ", Constants.customFlag=" + WIInterface.customFlag
                    + ", callWiAutoLoginOnce=" + autoLoginCount);
            evaluateJs(funcCallString);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // initialized is set only after onCreate has found startPageShow, so a configuration
        // change before that skips the margin update.
        if (initialized) {
            int orientation = getResources().getConfiguration().orientation;
            visible_width = CommonUtils.getVisibleWidth(this);
            visible_height = CommonUtils.getVisibleHeight(this);
            startPageShow.adjustMargins(orientation,visible_width,visible_height);
        }
        super.onConfigurationChanged(newConfig);
        // The local orientation above shadows the field; the field keeps the orientation of the
        // last new configuration.
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v("WIActivity", "onCreate");

        // requestWindowFeature must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wi);

        AhdpApplication.getInstance().addActivity(this);

        AhdpApplication ahdpApp = (AhdpApplication) getApplication();

        startPageShow = (StartPageShow) findViewById(R.id.startPageShow);
        int orientation = getResources().getConfiguration().orientation;
        visible_width = CommonUtils.getVisibleWidth(this);
        visible_height = CommonUtils.getVisibleHeight(this);
        startPageShow.adjustMargins(orientation,visible_width,visible_height);
        initialized = true;
        startPageShow.setVisibility(View.VISIBLE);

        errorHandler = new HandleErrorCode(this, null);

        // The encrypter is set up before the bundle values below are decrypted.
        KmcEncrypter.initEncrypter(this.getApplicationContext().getFilesDir().getAbsolutePath());

        // Replaces the static handler, so handlers from earlier instances are no longer used.
        uiHandler = new UiHandler(this);
        showErrorPage = false;
        errorPageView = (ErrorPageView) findViewById(R.id.wi_error_page);
        errorPageView.setOnButtonClickListener(new ErrorPageView.ErrorPageViewListener() {
            @Override
            public void onReturnClick(View v) {
                openEditServer(serverId);
            }

            @Override
            public void onRetryClick(View v) {
                loadErrorPage(WIActivity.this, errorPageUrl);
            }
        });

        // backToSbcBtn
        backToSbcBtn = (ImageButton) findViewById(R.id.backtosbc_btn);
        backToSbcBtn.setVisibility(View.GONE);
        // The button turns blue on press and back to its normal color on release, which also
        // returns to SBC; returning true consumes every event, so no click listener fires.
        backToSbcBtn.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    backToSbcBtn.setBackgroundColor(Color.BLUE);
                }
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    backToSbcBtn.setBackgroundColor((Color.parseColor("#2095f5")));
                    backToSbc(WIActivity.this, null);

                }
                return true;
            }
        });

        fab = (HwFab) findViewById(R.id.fab_wi);
        fab.setVisibility(View.GONE);

        int defaultWidth = HwFab.defaultWidth;
        fab.setMenuType(0);
        // A fab menu click opens the app list and hides the fab; the list's dismiss listener shows
        // the fab again.
        fab.setMenuListener(new HwFab.MenuListener() {
            @Override
            public void onMenuClick(int which) {
                showAppList(WIActivity.this);
                fab.clearAnimation();
                fab.setVisibility(View.GONE);
            }

        });

        Log.i("WIActivity", "begin init webview!");
        webView = (CustomWebView) findViewById(R.id.web_view);
        DisplayUtil.setViewDefaultFocusHighlight(webView);
        webView.setListener(this);

        Intent intent = getIntent();

        if (null == intent) {
            Log.w("WIActivity", "get intent null");
        } else {
            Bundle loginBundle = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            wiVersion = loginBundle.getString("wiVersion");
            Log.i("WIActivity", "---wiVersion:" + wiVersion);
            setUserAgent(wiVersion);

            Uri intentUri = intent.getData();

            // A launch with a data URI skips the portal login; onResume passes the URI to
            // onLoadHWCLOUD once.
            openedFromBrowser = intentUri != null;

            boolean loginOk = false;
            if (openedFromBrowser) {
                urlFromBrowser = intent.getDataString();
                loginOk = true;
            } else {
                Log.i("WIActivity", "begin startLoginWebView!");

                // Get user login info from loginBundle
                serverId = loginBundle.getInt("_id", -1);
                uiStyle = loginBundle.getInt("ui_style", 0);

                ignoreCert = loginBundle.getBoolean("ignorecert");
                // The loop acts as a breakable block: every path ends in break, and loginOk is set
                // only on the paths that start a login.
                do {
                    serverUrl = loginBundle.getString("serverurl");
                    if (TextUtils.isEmpty(serverUrl)) {
                        Log.e("WIActivity", "Read ServerUrl Error!");
                        break;
                    }
                    // Only the server URL, user name and password are decrypted; the domain and
                    // APN settings are read as stored.
                    serverUrl = KmcEncrypter.decrypt(serverUrl);
                    serverUrl = serverUrl.toLowerCase(Locale.ENGLISH);
                    errorHandler.setWiServerUrl(serverUrl);

                    userDomain = loginBundle.getString("domain");
                    if (TextUtils.isEmpty(userDomain)) {
                        Log.e("WIActivity", "Read mUserDomain Error!");
                    } else {
                        Log.v("WIActivity", "mUserDomain: " + userDomain);
                    }

                    userName = loginBundle.getString("username");
                    userName = KmcEncrypter.decrypt(userName);
                    if (TextUtils.isEmpty(userName)) {
                        Log.e("WIActivity", "Read UserName Error!");
                    }
                    isOldBsMode = loginBundle.getBoolean("isoldbsbeforer6c50");

                    String pwdEncrypted = loginBundle.getString("userpassword");
                    if (TextUtils.isEmpty(pwdEncrypted)) {
                        AuthUtils.setToken(null, userName);
                        Log.e("WIActivity", "Read UserPassword Error! UserPassword is empty.");
                    } else {
                        String pwd =KmcEncrypter.decrypt(pwdEncrypted);
                        AuthUtils.setToken(pwd, userName);
                    }

                    apnSettings = loginBundle.getString("apn_settings");
                    rememberPassword = loginBundle.getInt("userrememberpassword") == 1;
                    Log.v("WIActivity", "mIsRememberPwd: " + rememberPassword);

                    if (serverUrl.startsWith("hdp://")) {
                        String url = serverUrl;
                        String fullUsername = userName;
                        Log.v("WIActivity", "DirectLoginVm");

                        int n = fullUsername.indexOf('\\');
                        String domain = null;
                        String user = null;
                        if (n < 0) {
                            int n1 = fullUsername.indexOf('@');
                            if (n1 < 0) {
                                errorHandler.showHdpError(getString(R.string.LoginInfo_UserNameError));
                                break;
                            }
                            domain = fullUsername.substring(n1 + 1);
                            user = fullUsername.substring(0, n1);
                        } else {
                            domain = fullUsername.substring(0, n);
                            user = fullUsername.substring(n + 1);
                        }

                        int net_type = NetInfoUtils.checkNetType(this);


                        String ip;
                        try {
                            String ftpurl = url.replace("hdp://", "ftp://");
                            URL urlConnection = new URL(ftpurl);
                            ip = urlConnection.getHost();
                        } catch (MalformedURLException e) {
                            errorHandler.showHdpError(getString(R.string.LoginInfo_ServerUrlError));
                            break;
                        } catch (Exception e) {
                            errorHandler.showHdpError(getString(R.string.LoginInfo_ServerUrlError));
                            break;
                        }

                        boolean isHdpV2 = false;
                        SessionState.getInstance().startConnect(ip, user, AuthUtils.getToken(userName), domain, isHdpV2, net_type);
                        loginOk = true;
                        break;
                    }

                    @SuppressWarnings("unchecked")
                    HashMap<String, String> authHeaders = (HashMap<String, String>) loginBundle.getSerializable("id_local_auth_header");

                    if (serverUrl.startsWith("https://") || serverUrl.startsWith("http://")) {
                        webView.loadUrl(serverUrl, authHeaders);
                    } else {
                        String url = "https://" + serverUrl;
                        webView.loadUrl(url, authHeaders);
                    }
                    Log.i("WIActivity", "Begin load url: " + serverUrl);

                    webView.getSettings().setSavePassword(false);
                    // The 5-second start-page wait starts as soon as the load begins.
                    startHeartBeat(5000);
                    loginOk = true;
                    break;
                } while (true);

                // Any break before loginOk was set returns RESULT_CANCELED to the caller.
                if (!loginOk) {
                    Log.i("WIActivity", "Start login webview failed!");
                    finishWithResult(RESULT_CANCELED);
                }
            }
            showProgress();

            // In onCreate the view has not been laid out yet, so these are usually 0 and the
            // layout listener records the real size on its first call.
            webViewWidth = webView.getWidth();
            webViewHeight = webView.getHeight();
        }

        webView.getViewTreeObserver()
                .addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {

                            @Override
                            public void onGlobalLayout() {
                                // After the first size is known, any change is recorded, and in
                                // uiStyle 1 the fab is moved back to a valid position for the new
                                // size.
                                if (webViewWidth != 0 && webViewHeight != 0) {
                                    boolean isReSize = (webViewWidth != webView
                                            .getWidth() || webViewHeight != webView
                                            .getHeight());
                                    if (isReSize) {
                                        webViewWidth = webView.getWidth();
                                        webViewHeight = webView.getHeight();
                                        if (uiStyle == 1 && fab != null) {
                                            Log.i("WIActivity",
                                                    "float btn windows resize");
                                            fab.resetPosition();
                                        }
                                    }

                                } else {
                                    // on first layout, record the web view size
                                    webViewWidth = webView.getWidth();
                                    webViewHeight = webView.getHeight();
                                }

                            }
                        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v("WIActivity", "onDestroy");

        if (appListView != null && appListView.isShowing()) {
            appListView.dismiss();
        }
        // Clears stored SSL proceed decisions and client-certificate choices, so a new launch asks
        // again.
        webView.clearSslPreferences();
        WebView.clearClientCertPreferences(null);

        dismissProgress();

        stopHeartBeat();
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Log.i("WIActivity", "onDownloadStart, url=" + url);
        Uri uri = Uri.parse(url);
        Intent goBrowse = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(goBrowse);
    }

    @Override
    public void onLoadHWCLOUD(String url) {

        Log.v("WIActivity", "onLoadHWCLOUD begin. mIsBSModeBeforeR6c50: " + isOldBsMode);
        // In old BS mode the portal is reloaded before the VM link is processed.
        if (isOldBsMode) {
            if (serverUrl.startsWith("https://") || serverUrl.startsWith("http://")) {
                webView.loadUrl(serverUrl);
            } else {
                String newServerUrl = "https://" + serverUrl;
                webView.loadUrl(newServerUrl);
            }
            webView.getSettings().setSavePassword(false);
        }

        final String hdp = url;
        // Parsing runs on a new thread because certificate verification blocks until each gateway
        // answers.
        new Thread(new Runnable() {
            @Override
            public void run() {
                handleCloudParam(hdp);
            }
        }).start();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps the new intent, so onResume reads its extras through getIntent.
        setIntent(intent);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        errorPageView.dismissProgressDialog();
        errorPageView.setVisibility(showErrorPage ? View.VISIBLE : View.GONE);

        loadLoginInfo();

        if (uiStyle != 1) {
            hideStartPage();
            dismissProgress();
        }
        if (url != null && url.contains("pages")) {
            mIdlingResource.setIdle(true);
        }
        if (uiStyle == 1 && url != null && url.contains(SBC_MAIN_PAGE)) {
            Log.d("WIActivity", "current page is main page");
            mainPageState = 1;
        } else if (uiStyle == 1) {
            Log.d("WIActivity", "current page is not main page");
            hideBackToSbcButton();
            stopHeartBeat();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v("WIActivity", "onPause");

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);


        // An open app list is closed when the activity pauses, along with the return button.
        if (appListView != null && appListView.isShowing()) {
            appListView.dismiss();
            hideBackToSbcButton();
        }
    }

    @Override
    public void onReceivedError(int errorCode, String description, String failingUrl) {
        Log.e("WIActivity", "onReceivedError , errorCode=" + errorCode + ", Description: " + description);

        dismissProgress();

        // Only these network and handshake errors select the error page, which is shown at the
        // next onPageFinished; other errors only dismiss the progress dialog.
        if (errorCode == WebViewClient.ERROR_UNKNOWN                  // -1
                || errorCode == WebViewClient.ERROR_HOST_LOOKUP       // -2
                || errorCode == WebViewClient.ERROR_TIMEOUT           // -8
                || errorCode == WebViewClient.ERROR_CONNECT           // -6
                || errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE // -11
        ) {
            errorPageUrl = failingUrl;
            showErrorPage = true;
        }
    }

    @Override
    public void onReceivedHttpError(int errorCode, String url) {
        Log.e("WIActivity", "onReceivedHttpError:" + errorCode);
        if ((uiStyle == 1 && (errorCode == 404 || errorCode == 400))) {
            if (!TextUtils.isEmpty(url) && url.contains(NEW_UCD_PAGE_SUFFIX)) {
                showErrorPage = true;
                errorPageUrl = url;
            }
        }
    }

    @Override
    public void onReceivedSslError(final SslErrorHandler handler, SslError error) {
        Log.i("WIActivity", "onReceivedSslError, error: " + error.toString());
        final int sslAlwaysEnable = HDPSettings.get(WIActivity.this, HDPSettings.Sym.USER_SETTING_ENABLE_SSL);
        boolean isSslAlwaysEnable = sslAlwaysEnable == 1;
        if (ignoreCert && (!isSslAlwaysEnable)) {
            handler.proceed();
            return;
        }
        if (!isFinishing() && !isDestroyed()) {
            if ((alertDialog != null && alertDialog.isShowing()) || (loginUtil != null && loginUtil.certDecisionPending)) {

                Log.i("WIActivity", "Warning dialog is already displayed! waiting...");
                return;
            }
            CustomAlertDialog.DefaultDialog builder = new CustomAlertDialog.DefaultDialog(this);
            builder.setTitle(getString(R.string.hdp_commons_warning));
            // In "always SSL" mode the only choice is OK, which rejects the certificate; otherwise
            // Yes accepts it and No rejects it.
            if(isSslAlwaysEnable){
                builder.setMessage(getString(R.string.loginwi_certificate_warning2));
                builder.setNegativeButton(getString(R.string.hdp_commons_ok), v -> {
                    cancelSslError(handler);
                    if (!reStartPending) {
                        openEditServer(serverId);
                    }
                });

            }else{
                builder.setMessage(getString(R.string.loginwi_certificate_warning));
                builder.setPositiveButton(getString(R.string.hdp_commons_yes), v -> proceedSslError(handler, v));
                builder.setNegativeButton(getString(R.string.hdp_commons_no), v -> {
                    cancelSslError(handler);
                    if (!reStartPending) {
                        openEditServer(serverId);
                    }
                    // Clearing the flag keeps a pending restart's login info from being loaded
                    // later.
                    reStartPending = false;
                });
            }
            // The start-page timer is replaced by a 30-second timeout, which rejects the
            // certificate and, unless a restart is pending, opens the server editor.
            // cancelSslError stops sslTimer, so the task runs at most once.
            if (pageTimer != null) {
                pageTimer.cancel();
                pageTimer.purge();
                pageTimer = null;
            }
            if (sslTimer == null) {
                sslTimer = new Timer();
            }
            startPageShow.setVisibility(View.VISIBLE);
            showProgress();
            TimerTask timeoutTask = new TimerTask() {
                @Override
                public void run() {
                    hideStartPage();
                    dismissProgress();
                    cancelSslError(handler);
                    if (!reStartPending) {
                        openEditServer(serverId);
                    }
                }
            };
            sslTimer.schedule(timeoutTask,30000,30000);
            alertDialog = builder.create();
            alertDialog.show();
        } else {
            // A finishing or destroyed activity rejects the certificate without asking.
            cancelSslError(handler);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.v("WIActivity", "onRestart");
    }


    @Override
    protected void onResume() {
        Log.v("WIActivity", "onResume");
        super.onResume();

        // The browser link is handled once and then cleared.
        if (urlFromBrowser != null) {
            Log.v("WIActivity", "mUrlFromBrowser: " + urlFromBrowser);
            onLoadHWCLOUD(urlFromBrowser);
            urlFromBrowser = null;
        }

        if (loginUtil != null) {
            // The VM service is bound again whenever it is not bound.
            if (!vmServiceBound.get()) {
                Intent d = new Intent(this, VmService.class);
                d.setAction(IVmService.class.getName());
                bindService(d, mReVmCnn, BIND_AUTO_CREATE);
            }
            // A login that LoginUtil marks active is reloaded here, and loginActive is cleared, so
            // this runs once per login.
            if (loginUtil.isBsClientActive()) {
                UserLoginInfo info = loginUtil.loginInfo;
                Log.i("WIActivity", "begin reStartLoginWebView!");
                if (info != null) {
                    int ignoreCertByLogin = info.ignoreCert;
                    // An ignoreCert of -1 in the stored info means the global ignore-certificate
                    // setting decides.
                    if (ignoreCertByLogin != -1) {
                        ignoreCert = ignoreCertByLogin == 1;
                    } else {
                        ignoreCert = HDPSettings.get(WIActivity.this, HDPSettings.Sym.USER_SETTING_IGNORE_CERTIFICATE) == 1;
                    }
                    // With certificates ignored no SSL dialog will call loadLoginInfo, so it runs
                    // here before the load.
                    if (ignoreCert) {
                        loadLoginInfo();
                    }

                    String url = info.serverUrl;
                    url = KmcEncrypter.decrypt(url);
                    if (TextUtils.isEmpty(url)) {
                        Log.e("WIActivity", "Read ServerUrl Error!");
                    } else {
                        url = url.toLowerCase(Locale.ENGLISH);
                        Intent intent = getIntent();

                        if (null == intent) {
                            Log.w("WIActivity", "get intent null");
                        } else {
                            Bundle loginBundle = intent.getExtras();
                            wiVersion = loginBundle.getString("wiVersion");
                            Log.i("WIActivity", "---wiVersion:" + wiVersion);
                            setUserAgent(wiVersion);

                            final HashMap<String, String> localAuthHeaders = loginUtil.localAuthHeaders;

                            if (url.startsWith("https://") || url.startsWith("http://")) {
                                webView.loadUrl(url, localAuthHeaders);
                            } else {
                                webView.loadUrl("https://" + url, localAuthHeaders);
                            }
                            Log.i("WIActivity", "Begin load url: " + url);
                            startHeartBeat(5000);
                        }
                    }
                }
                loginUtil.loginActive = false;
            }
        }
        ApnManager apnManager = new ApnManager(this);
        // The stored APN settings are applied only while ApnManager.isDefaultApn is set.
        if (ApnManager.isDefaultApn) {
            apnManager.switchApn(apnSettings);
        }

        // Runs after the reload setup, so any session heartbeat still running is stopped on
        // resume.
        stopHeartBeat();

    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.v("WIActivity", "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.v("WIActivity", "onStop");
        boolean isAndroidHome = CheckRunEnvironment.isAndroidHome(this);
        Log.i("WIActivity", "isAndroidHome: " + isAndroidHome);
        // The default APN is restored only when isAndroidHome reports true.
        if (isAndroidHome) {
            ApnManager apnManager = new ApnManager(this);
            apnManager.restoreDefaultApn();
        }
    }

    @Override
    protected void onVmReady(HwCloudParam hwCloudParam) {
        Log.i("WIActivity", "onVmReady begin, mInstanceID: " + mInstanceID);
        if (hwCloudParam == null) {
            return;
        }

        Intent intent = null;
        // HDP v2 parameters open VmWindowActivity and others SessionActivity; old-style portals
        // also get the low-version style flag.
        if (VersionUtils.isHdpV2(hwCloudParam)) {
            intent = new Intent(this, VmWindowActivity.class);
        } else {
            intent = new Intent(this, SessionActivity.class);
        }

        if (!TextUtils.isEmpty(wiVersion) && CommonUtils.isUsingOldStyle(wiVersion)) {
            intent.putExtra("android_low_version_style", true);
        }

        Log.i("WIActivity", "hwCloudParam.getInstanceID: " + hwCloudParam.getInstanceID() + ", mInstanceID: " + mInstanceID);

        // Only parameters for the expected instance start the session, with request code 1000,
        // which onActivityResult handles.
        if (mInstanceID.equals(hwCloudParam.getInstanceID())) {
            intent.putExtra("sbc_instance_start", mReVmCnn.getVmInstanceStatus());
            intent.putExtra("back_to_sbc", mIsSBCBackToWI);
            intent.putExtra("cloud_login_mode", mAccessMode);
            intent.putExtra("extra_hw_cloud_param", hwCloudParam);
            intent.putExtra("token_id", tokenId);
            intent.putExtra("server_url", serverUrl);

            Bundle bundle = new Bundle();
            bundle.putInt("ui_style", uiStyle);
            bundle.putInt("_id", serverId);
            bundle.putString("username", userName);
            intent.putExtras(bundle);

            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            startActivityForResult(intent, 1000);
        }
    }

    @Override
    public void reStartWiActivity(String serverIdStr) {
        Log.i("WIActivity", "Begin restart wiActivity, serverId: " + serverIdStr);
        if (TextUtils.isEmpty(serverIdStr)) {
            return;
        }

        if (loginUtil == null) {
            loginUtil = new LoginUtil(this);
        }

        try {
            JSONObject responesJson = new JSONObject(serverIdStr);
            String idStr = responesJson.getString("serverId");
            UserLoginInfo info;
            if ("-1".equals(idStr)) {
                info = new UserLoginInfo();
                info.serverUrl = HDPSettings.Assets.getString(this,
                        "GuestAccount.ini", "free_try_addr");
                if (TextUtils.isEmpty(info.serverUrl)) {
                    info.serverUrl = "https://trial.example";
                }

                info.userName = HDPSettings.Assets.getString(this,
                        "GuestAccount.ini", "free_try_user_name");
                if (TextUtils.isEmpty(info.userName)) {
                    info.userName = "Guest";
                }
                info.ignoreCert = -1;
            } else {
                info = new ServerListManager(this).getLoginInfoById(idStr);
            }
            reStartPending = true;
            if (info == null) {
                return;
            }

            showProgress();
            final UserLoginInfo finInf = info;
            final String url = info.serverUrl;
            // The version check answers off the UI thread, so the result is handled through
            // runOnUiThread. A failure shows a toast. A uiStyle 1 server with client type "bs"
            // logs in here through LoginUtil; otherwise the login screen opens and this activity
            // finishes.
            WIInterface.checkVersion(url, new WIInterface.OnResultCallback<GetServerInfoRsp>() {
                @Override
                public void onResult(final GetServerInfoRsp value) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgress();
                            if (value == null || value.getResultCode() != 0) {
                                errorHandler.showToast(getString(R.string.connect_wi_error));
                                return;
                            }
                            // get ui style from the server response
                            uiStyle = value.getUiStyle();
                            // for low android version
                            wiVersion = value.getVersionName();
                            if (CommonUtils.isUsingOldStyle(wiVersion)) {
                                uiStyle = 0;
                            }
                            String clientAcType = value.getClientAcType();
                            Log.i("WIActivity", "check server url" + " uiStyle:" + uiStyle + ", clientType:" + clientAcType);

                            if (uiStyle == 1 && "bs".equals(clientAcType)) {
                                loginUtil.login(finInf);
                            } else {
                                // More than one domain on the server turns on domain choice in the
                                // login screen.
                                finInf.multipleDomain = value.getDomainNum() > 1;

                                openUserLogin(finInf);
                                finish();
                            }
                        }
                    });
                }
            });
        } catch (JSONException e) {
            Log.i("WIActivity", "Restart wiActivity exception: " + e.getMessage());
            return;
        }
    }

    @Override
    public void restoreApnSetting() {
        ApnManager apnManager = new ApnManager(this);
        // Clearing the flag first stops onResume from switching the APN again.
        ApnManager.isDefaultApn = false;
        apnManager.restoreDefaultApn();
    }


    @Override
    protected void runStateChangedOnUi(final HwCloudParam hwCloudParam, int vmState, int vmArg, final int vmArgVal) {
        super.runStateChangedOnUi(hwCloudParam, vmState, vmArg, vmArgVal);
        Log.v("WIActivity", "runStateChangedOnUi vmState: " + vmState + " vmArg: " + vmArg + " vmArgVal: " + vmArgVal);

        switch (vmState) {
            case 2:
                hideBackToSbcButton();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.getSettings().setAllowFileAccess(false);
                        webView.getSettings().setGeolocationEnabled(false);
                        webView.getSettings().setAllowContentAccess(false);

                        ValueCallback<String> valueCallback = null;
                        webView.evaluateJavascript("javascript:vmLoginCallBack('')", valueCallback);
                        webView.getSettings().setSavePassword(false);
                    }
                });
                break;
            case 3:
                Log.v("WIActivity", "VM_CONNECTED, set mVmDisconnected to false");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.getSettings().setAllowFileAccess(false);
                        webView.getSettings().setGeolocationEnabled(false);
                        webView.getSettings().setAllowContentAccess(false);

                        ValueCallback<String> valueCallback = null;
                        webView.evaluateJavascript("javascript:vmLoginCallBack('0')", valueCallback);
                        webView.getSettings().setSavePassword(false);
                    }
                });

                hideBackToSbcButton();

                // Only one heartbeat runs: the old timer is stopped, then the session is refreshed
                // first after 5 s and then every 3 * 60 * 1000 = 180000 ms. Each run acts only on
                // the main page and while the service's update flag is set.
                if (uiStyle == 1) {
                    stopHeartBeat();
                    heartBeatTimer = new Timer();
                    final Activity activity = this;
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            Log.d("WIActivity", "renewSessionTimer is running");
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (isOnMainPage(WIActivity.this) && mReVmService != null && mReVmService.getSessionUpdateFlag()) {
                                            refreshSession(WIActivity.this);
                                        }
                                    } catch (RemoteException e) {
                                        Log.e("WIActivity", "" + e.getMessage());
                                    }
                                }
                            });
                        }
                    };
                    heartBeatTimer.schedule(task, 5000, 3 * 60 * 1000);
                }
                break;
            case 4:
                Log.v("WIActivity", "mReconnectingPro: " + reconnecting +
                        " misShowBackToVmBtn: " + showBackToVmBtn);

                // Return controls come back only after a reconnect, and only when showBackToVmBtn
                // is set; both flags are then cleared.
                if (reconnecting) {
                    if (showBackToVmBtn == true) {
                        showBackToSbcButton();
                        showFab();
                        showBackToVmBtn = false;
                    }
                    reconnecting = false;
                }
                break;
            case 5:
                hideBackToSbcButton();
                break;
            case 6:
                Log.v("WIActivity", "VM_DISCONNECTED, set mVmDisconnected to true, isOpenFromBrowser: " + openedFromBrowser);

                hideBackToSbcButton();

                // A client opened from a browser kills its own process when the VM disconnects.
                if (openedFromBrowser) {
                    Log.i("WIActivity", "exit client(wi) for opened form browser");
                    int pid = android.os.Process.myPid();
                    android.os.Process.killProcess(pid);
                }
                break;
            case 7:
                // vmArg -7 or -2 marks a reconnect in progress, and any other value clears it.
                if (vmArg == -7 || vmArg == -2) {
                    Log.v("WIActivity", "set mReconnectingPro to true");
                    reconnecting = true;
                } else {
                    reconnecting = false;
                }
                break;
            case 10:
                hideBackToSbcButton();
                if (uiStyle == 0) {
                    displayErrorCode(R.string.Connect_ErrorCode_6033, 0);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.getSettings().setAllowFileAccess(false);
                            webView.getSettings().setGeolocationEnabled(false);
                            webView.getSettings().setAllowContentAccess(false);

                            ValueCallback<String> valueCallback = null;
                            webView.evaluateJavascript("javascript:vmLoginCallBack('6033')", valueCallback);
                            webView.getSettings().setSavePassword(false);
                        }
                    });
                }
                break;
            case 11:
                // uiStyle 0 shows a native dialog with vmArg as its code; other styles pass vmArg
                // to the page.
                if (uiStyle == 0) {
                    displayErrorCode(R.string.Connect_ConnectVmError, vmArg);
                } else {
                    evaluateJs("javascript:vmLoginCallBack('" + vmArg + "')");
                }

                hideBackToSbcButton();
                break;
            case 12:
                Log.d("WIActivity", "receive error");
                evaluateJs("javascript:vmLoginCallBack('" + vmArg + "')");
                hideBackToSbcButton();
                break;
            default:
                break;
        }
    }

    @Override
    public void saveUserDomain(String domain, String userName) {
        // Without a server id there is no row to update, so nothing changes; a null domain is
        // stored as an empty string.
        if (serverId == -1) {
            Log.w("WIActivity", "user info is null");
            return;
        }

        if (domain == null) {
            domain = "";
        }

        if (loginUtil != null && loginUtil.loginInfo != null) {
            loginUtil.loginInfo.domainName = domain;
        }
        userDomain = domain;

        ServerListAdapter db = new ServerListAdapter(this);
        db.openDatabase();
        // The in-memory domain is changed even if the database update fails; a negative result is
        // only logged.
        int isOk = db.updateDomain(serverId, domain);
        if (isOk < 0) {
            Log.i("WIActivity", "Save server config ERROR");
        } else {
            Log.i("WIActivity", "Save server config success!");
        }

        db.close();
    }

    @Override
    public void setRestToken(String infoJson, String cachedUserName) {
        // The recent user id is saved even when infoJson is empty; a non-empty token is kept only
        // in encrypted form.
        LoginUtil.saveRecentUserId(this, serverId);
        if (TextUtils.isEmpty(infoJson)) {
            return;
        }

        if (!TextUtils.isEmpty(cachedUserName)) {
            userName = cachedUserName;
        }

        String temp = KmcEncrypter.encrypt(infoJson);
        tokenId = temp;
    }

    @Override
    public void startAdvancedSetting() {
        final Intent reintent = new Intent(getApplicationContext(), AdvancedSettings.class);
        // On the main page the settings screen gets _id -1; the request code is the preferences
        // resource id, which onActivityResult passes to the superclass.
        if (mainPageState == 1) {
            reintent.putExtra("_id", -1);
        }
        reintent.putExtra("serverurl", serverUrl);

        startActivityForResult(reintent, R.xml.advanced_settings);

    }

    @Override
    public void startCertSetting() {
        final Intent reintent = new Intent(getApplicationContext(), CertSettingActivity.class);
        startActivityForResult(reintent, R.xml.cert_settings);
    }

    @Override
    public void upgradeClient(String responesJsonStr) {
        if (TextUtils.isEmpty(responesJsonStr)) {
            return;
        }

        try {
            JSONObject jsonObj = new JSONObject(responesJsonStr);
            final String destVersion = jsonObj.getString("destVersion");
            final String clientDownloadPath = jsonObj.getString("clientDownloadPath");
            final String upgradeDescription = jsonObj.optString("upgradeDescription");
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    LoginUtil lu = new LoginUtil(WIActivity.this);
                    lu.showUpgradeDialog(destVersion, serverUrl + clientDownloadPath, upgradeDescription);
                }
            });
        } catch (JSONException e) {
            Log.w("WIActivity", "Upgrade client exception: " + e.getMessage());
            return;
        }
    }

}
