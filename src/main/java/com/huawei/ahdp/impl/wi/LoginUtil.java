/*
 * Drives the client side of signing in to a web-interface server and then opens the screen that
 * matches the server's answers. `login` sends a version check, and `serverInfoCallback` hands it
 * to `applyServerInfo`, which works out the login mode, client type, domain and upgrade rules. The
 * flow then goes through `fetchPolicyInfos`, `policyCallback` and `loginByMode`, which either
 * opens `WIActivity` for the "bs" type or sends credentials, fetches the VM and app lists, and
 * opens `LocalWIActivity`. Certificate warnings from the SSL layer pause the flow until the user
 * chooses in a dialog. A one-shot `loginCancelled` flag is checked between steps so that a refused
 * certificate stops the chain.
 */
package com.huawei.ahdp.impl.wi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.ahdp.R;
import com.huawei.ahdp.dialog.CustomAlertDialog;
import com.huawei.ahdp.impl.AhdpApplication;
import com.huawei.ahdp.impl.settings.HelperSupportActivity;
import com.huawei.ahdp.impl.utils.ApnManager;
import com.huawei.ahdp.impl.utils.CheckRunEnvironment;
import com.huawei.ahdp.impl.utils.CommonUtils;
import com.huawei.ahdp.impl.utils.Constants;
import com.huawei.ahdp.impl.utils.HandleErrorCode;
import com.huawei.ahdp.impl.utils.UpdateUtil;
import com.huawei.ahdp.impl.utils.UpgradeDialog;
import com.huawei.ahdp.impl.wi.bs.WIActivity;
import com.huawei.ahdp.impl.wi.bs.utils.AuthUtils;
import com.huawei.ahdp.impl.wi.cs.LocalWIActivity;
import com.huawei.ahdp.impl.wi.cs.LocalWiLoginActivity;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.service.LibHDP;
import com.huawei.ahdp.utils.CustomProgressDialog;
import com.huawei.ahdp.utils.HttpMethod;
import com.huawei.ahdp.utils.KmcEncrypter;
import com.huawei.ahdp.utils.LocalAuth;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.NetInfoUtils;
import com.huawei.ahdp.utils.SSLSocketFactoryEx;
import com.huawei.ahdp.utils.VersionUtils;
import com.huawei.ahdp.wi.cs.GetPolicyInfosRsp;
import com.huawei.ahdp.wi.cs.GetServerInfoRsp;
import com.huawei.ahdp.wi.cs.GetVMListRsp;
import com.huawei.ahdp.wi.cs.LoginRSP;
import com.huawei.ahdp.wi.cs.PolicyModel;
import com.huawei.ahdp.wi.cs.VmModel;
import com.huawei.ahdp.wi.cs.WIInterface;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * Acts as the listener for progress-dialog cancel, web-interface login and VM-list events, and SSL
 * certificate warnings. One instance keeps the state of the current login attempt between
 * asynchronous callbacks, so one attempt should run at a time.
 */
public class LoginUtil
        implements CustomProgressDialog.CustomProgressListener, WIInterface.WIInterfaceListener,
        SSLSocketFactoryEx.SSLSocketFactoryListener {
    private static final String TAG = "LoginUtil";

    /**
     * Compared case-insensitively with the result description of a server-info response. A match
     * is only logged, and no toast is shown.
     */
    private static final String DOWNLOAD_CANCEL = "http_cancel";

    private static final String WI_REQUEST_TIMEOUT_STRING = "time_out";

    private static final String WI_REQUEST_SSL_ERROR_STRING = "ssl_error";

    /**
     * Number of 100 ms polls that `serverInfoCallback` makes while a certificate decision is
     * pending, so it waits at most 200 × 100 ms = 20 seconds.
     */
    private static final int WI_REQUEST_WAIT = 200;

    /**
     * Upper limit for the percentage text in the download dialog; the progress bar itself gets the
     * raw value.
     */
    private static final int PROGRESS_BAR_DONE = 100;

    private Activity activity = null;

    private HandleErrorCode errorHandler = null;

    private boolean dynamicLogin = false;

    /**
     * Copied from the server's SMS OTP field only when the login type is 6; it is reset to 0 for
     * each server-info response.
     */
    private int smsOtpAuth = 0;

    /**
     * Set to 1 only when the server allows anonymous login and the entered user name is "Guest"
     * (any case) or empty. `startLocalWIActivity` then sends the server-returned user name and a
     * null password.
     */
    private int guestFlag = 0;

    private String noticeEn = null;

    private String noticeZh = null;

    private String userName = null;

    private boolean hasVerifyCode = false;

    private Bitmap verifyImage = null;

    private int anonymousEnable = 0;

    /**
     * Selects the branch in `loginByMode`: 0 sends credentials directly, 1 is dynamic login, 2
     * fetches a verify-code image, and 3 starts the guest flow. It is reset to 0 for each
     * server-info response.
     */
    private int loginMode = 0;

    /**
     * Starts as "bs". It is then replaced by the server's trimmed value, or by "cs" when the
     * server sends none. A value of "bs" sends the user to `WIActivity` instead of the local login
     * chain.
     */
    private String clientAcType = "bs";

    /**
     * Set when the server answers 404 or reports a version below the thresholds checked in
     * `applyServerInfo`. It is passed on to `WIActivity`.
     */
    private boolean oldBsVersion = false;

    private int uiStyle = 0;

    /**
     * Set from the stored login info or the global setting at the start of `login`, and set to
     * true when the user accepts a certificate warning. While it is true,
     * `onDisCertificateWarning` shows no dialog.
     */
    private boolean ignoreCert = false;

    /**
     * True while a certificate warning dialog waits for the user. `login` clears it;
     * `onDisCertificateWarning` sets it after showing the dialog; both dialog buttons and
     * `dismissCertWarning` clear it again.
     */
    public boolean certDecisionPending = true;

    private GetServerInfoRsp serverInfo = null;

    private CustomAlertDialog certWarningDialog = null;

    /**
     * One-shot cancel marker. Each checkpoint that sees it true clears it and stops the chain, so
     * a single cancel ends at the first checkpoint reached. `login`, `fetchVmList`, `fetchAppList`
     * and the credential request reset it.
     */
    private boolean loginCancelled = false;

    private String wiVersion;

    private String verifyServerUrl = null;

    private boolean emergencyLogin = false;

    /**
     * Passed to `LocalWiLoginActivity` as "ispasswordright" (0 or 1). It becomes false after a
     * rejected login with code 410101 or 410102, or when credentials are missing.
     */
    private boolean passwordRight = true;

    /**
     * Tokens taken from the policy response by `LocalAuth`, then forwarded to `WIActivity` as a
     * serializable extra.
     */
    public HashMap<String, String> localAuthHeaders = new HashMap<>();

    /**
     * Static, so the download dialog and its views are shared by every instance and read by
     * `uiHandler`. `showDownloadProgress` assigns them.
     */
    private static AlertDialog downloadDialog;

    private static TextView progressStatusView;

    private static ProgressBar progressBar;

    /**
     * Credentials and server address for the current attempt. `login` and `checkServerVersion`
     * replace it. The start-activity methods may overwrite its URL and user name with encrypted
     * forms.
     */
    public UserLoginInfo loginInfo = null;

    /**
     * Reported by `isBsClientActive`. `login` sets it to true and `showErrorDialog` sets it to
     * false.
     */
    public boolean loginActive = true;

    /**
     * Bound to the main looper, so the download messages posted to it (progress, storage notice,
     * close, not-finished) are handled on the UI thread. Progress is applied to the bar as given,
     * while the text is capped. For example, 120 sets the bar to 120 and shows "100%".
     */
    Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Constants.DOWNLOAD_PROGRESS: {
                    int total = (Integer) msg.obj;
                    progressBar.setProgress(total);
                    if (total > PROGRESS_BAR_DONE) {
                        total = PROGRESS_BAR_DONE;
                    }
                    progressStatusView.setText(total + "%");
                    break;
                }
                case Constants.PHONE_STORINDICATION: {
                    String msgString = activity.getString(R.string.phone_storindication);
                    Toast.makeText(activity, msgString, Toast.LENGTH_LONG).show();
                    break;
                }
                case Constants.DIALOG_UPLOADCLOSE: {
                    if (null != downloadDialog) {
                        downloadDialog.dismiss();
                    }
                    break;
                }
                case Constants.DOWNLOAD_NOTFINISH: {
                    String msgString = activity.getString(R.string.download_notfinish);
                    Toast.makeText(activity, msgString, Toast.LENGTH_LONG).show();
                    break;
                }
                default:
            }
        }
    };

    /**
     * Handles the version-check response of `login`. It first resets every per-server flag so that
     * values from an earlier server do not carry over. On result code 0 it goes on to
     * `applyServerInfo`, and on 404 it treats the server as an old "bs" server. Otherwise it maps
     * the result description to a toast or an error code.
     */
    private WIInterface.OnResultCallback<GetServerInfoRsp> serverInfoCallback = result -> {
        dynamicLogin = false;
        smsOtpAuth = 0;
        guestFlag = 0;
        anonymousEnable = 0;
        noticeEn = null;
        noticeZh = null;
        emergencyLogin = false;
        hasVerifyCode = false;
        serverInfo = result;

        loginMode = 0;
        oldBsVersion = false;
        uiStyle = 0;
        wiVersion = "";

        if (result == null) {
            Log.i(TAG, "Connect wi timeout, please check network.");
            errorHandler.showToast(activity.getString(R.string.connect_wi_timeout));
            dismissProgressDialog();
            return;
        }

        Log.i(TAG, "getResultCode: " + result.getResultCode());

        if (result.getResultCode() == 0) {
            // When no certificate dialog is open, the flow goes on at once. Otherwise this
            // callback blocks its thread and polls until the user accepts, refuses or 20 seconds
            // pass.
            if (!certDecisionPending) {
                applyServerInfo();
            } else {
                int i = WI_REQUEST_WAIT;
                while ((!ignoreCert) && (i != 0) && (!loginCancelled)) {
                    --i;
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Exiting with polls left means the user decided: "yes" already called
                // `applyServerInfo` from the dialog, and "no" set `loginCancelled`, which is
                // cleared here. Only a full timeout (i == 0) falls through to close the dialogs
                // and report the wait timeout.
                if (i > 0) {
                    loginCancelled = false;
                    return;
                }
                dismissCertWarning();

                dismissProgressDialog();
                errorHandler.showToast(activity.getString(R.string.wait_timeout));
            }
        } else {
            // Result code 404 skips `applyServerInfo` and opens `WIActivity` with `oldBsVersion`
            // set.
            if (result.getResultCode() == 404) {
                oldBsVersion = true;

                startWIActivity();
            } else {
                String resultDescription = result.getResultDesc();
                Log.i(TAG, "resultDesc=" + resultDescription);

                // A null description is reported the same way as a timeout.
                if (resultDescription == null) {
                    dismissProgressDialog();
                    errorHandler.showToast(activity.getString(R.string.connect_wi_timeout));
                    return;
                }

                if (resultDescription.equalsIgnoreCase(WI_REQUEST_TIMEOUT_STRING)) {
                    dismissProgressDialog();
                    if (loginCancelled) {
                        loginCancelled = false;
                        return;
                    }
                    Log.i(TAG, "Connect wi timeout, please check network.");
                    errorHandler.showToast(activity.getString(R.string.connect_wi_timeout));
                } else if (resultDescription.equalsIgnoreCase(DOWNLOAD_CANCEL)) {
                    Log.i(TAG, "http cancel");
                } else if (resultDescription.equalsIgnoreCase(WI_REQUEST_SSL_ERROR_STRING)) {
                    dismissProgressDialog();
                    if (loginCancelled) {
                        loginCancelled = false;
                        return;
                    }
                    errorHandler.showErrorCode(6033);
                } else {
                    dismissProgressDialog();
                    errorHandler.showToast(activity.getString(R.string.connect_wi_timeout));
                }
            }
        }
    };

    /**
     * Handles the policy response fetched by `fetchPolicyInfos`. If policy groups are present and
     * the app black/white-list check fails, the flow stops here; `checkBlackWhiteList` has already
     * shown the error dialog.
     */
    private WIInterface.OnResultCallback<GetPolicyInfosRsp> policyCallback = result -> {
        Log.i(TAG, "getPolicyInfosResult begin.");
        if (result != null) {
            Log.i(TAG, "getPolicyInfosResult, result: " + result.getResultCode());
        }

        boolean isCheckBlackWhiteListPass = false;
        if (result != null && result.getPolicyGroups() != null) {
            isCheckBlackWhiteListPass = checkBlackWhiteList(result.getPolicyGroups());
            if (!isCheckBlackWhiteListPass) {
                Log.w(TAG, "Check black and white list failed! Not pass");
                return;
            }
        }
        // The new `LocalAuth` is stored on the application before it parses the response. Its
        // tokens become `localAuthHeaders` for a later `WIActivity` start.
        final LocalAuth localAuth = new LocalAuth();
        this.app.setLocalAuth(localAuth);
        localAuth.parse(result);
        localAuthHeaders = localAuth.fetchTokens();

        dismissProgressDialog();

        Log.i(TAG, "Begin to check local WI, isCheckBlackWhiteListPass:" + isCheckBlackWhiteListPass);
        // Continues in the same callback with the step chosen by `loginByMode` from the computed
        // login mode and client type.
        loginByMode();
    };

    /**
     * Handles the credential request sent by `loginByMode`. Code 0 stores the returned user name
     * and fetches the VM list with the token. 410408 sets `emergencyLogin` and also fetches the VM
     * list. The other codes show an error, with the extra steps below.
     */
    private WIInterface.OnResultCallback<LoginRSP> loginCallback = result -> {
        if (result == null) {
            return;
        }
        int resultCode = result.getResultCode();
        if (resultCode == 0) {
            userName = result.getUserName();
            if (loginCancelled) {
                loginCancelled = false;
                return;
            }

            fetchVmList(result.getTokenId(), 0, null);
            return;
        }

        dismissProgressDialog();

        // For this code the error text is set as the default message. The token returned with it
        // is still used to fetch VMs.
        if (410408 == resultCode) {
            errorHandler.setDefaultErrorMessage(resultCode + "");
            if (loginCancelled) {
                loginCancelled = false;
                return;
            }

            emergencyLogin = true;
            fetchVmList(result.getTokenId(), 0, null);
            return;
        }

        // Every code other than 410101 and 410102 is handled in this block. 410112 opens the
        // password-change screen, and 410113 only shows the error. -1 shows a connection toast,
        // -10 shows nothing, and any other code shows its error.
        if ((410101 != resultCode) && (410102 != resultCode)) {
            if (410112 == resultCode) {
                if (loginInfo == null) {
                    Log.w(TAG, "getCurrentUserLoginInfo failed!");
                    return;
                }

                if (loginCancelled) {
                    loginCancelled = false;
                    return;
                }
                errorHandler.showErrorCode(resultCode);
                openChangePassword();
            } else if (410113 == resultCode) {
                if (loginCancelled) {
                    loginCancelled = false;
                    return;
                }
                errorHandler.showErrorCode(resultCode);
            } else {
                if (resultCode != -10) {
                    if (resultCode == -1) {
                        if (loginCancelled) {
                            loginCancelled = false;
                            return;
                        }

                        errorHandler.showToast(activity.getString(R.string.connect_wi_error));
                    } else {
                        errorHandler.showErrorCode(resultCode);
                    }
                }
                if (loginCancelled) {
                    loginCancelled = false;
                }
            }
            return;
        }

        // Codes 410101 and 410102 show the error and mark the password as wrong. This callback
        // does not reopen the login screen; `onLoginDone` does for the same codes.
        if (loginInfo == null) {
            Log.w(TAG, "getCurrentUserLoginInfo failed!");
            return;
        }

        if (loginCancelled) {
            loginCancelled = false;
            return;
        }
        errorHandler.showErrorCode(resultCode);
        passwordRight = false;
    };

    private CustomProgressDialog progressDialogView = null;

    private int vmCount = 0;

    private int appCount = 0;

    private AhdpApplication app;

    /**
     * Creates the helpers needed by the callbacks and registers this instance with
     * `SSLSocketFactoryEx` through a static setter, so certificate warnings reach
     * `onDisCertificateWarning`.
     */
    public LoginUtil(Activity activity) {
        this.activity = activity;

        app = ((AhdpApplication) this.activity.getApplication());

        errorHandler = new HandleErrorCode(this.activity, null);
        loginInfo = new UserLoginInfo();
        SSLSocketFactoryEx.setListener(this);
    }

    /**
     * Turns the saved server-info response into login state and picks the next step. It is reached
     * from `serverInfoCallback` or from the "yes" button of the certificate warning. Later
     * assignments of `loginMode` win: login type 6 sets 1, a guest match sets 3, and a verify code
     * sets 2. So type 6 together with a verify code ends in mode 2.
     */
    private void applyServerInfo() {
        GetServerInfoRsp serverRsp = serverInfo;
        if (serverRsp == null) {
            Log.e(TAG, "GetWIIgnoreCertWarn: current_rsp is null.");
            return;
        }
        wiVersion = serverRsp.getVersionName();
        if (serverInfo != null) {
            if (6 == serverInfo.getLogintype()) {
                dynamicLogin = true;
                loginMode = 1;
                smsOtpAuth = serverInfo.getSmsOTPAuth();
            } else if (5 == serverInfo.getLogintype()) {
                dynamicLogin = true;
                loginMode = 1;
                smsOtpAuth = 0;
            }

            // A flag that cannot be parsed leaves `anonymousEnable` at the 0 set by
            // `serverInfoCallback`. Guest mode is judged from the raw string "1", not from the
            // parsed value.
            String anonymousInfo = serverInfo.getAnonymousFlag();
            try {
                anonymousEnable = Integer.valueOf(anonymousInfo);
            } catch (NumberFormatException e) {
                Log.i(TAG, "");
            }

            if ("1".equals(anonymousInfo)) {
                if (loginInfo != null) {
                    noticeEn = serverInfo.getNoticeEN();
                    noticeZh = serverInfo.getNoticeZH();
                    if ((("Guest".equalsIgnoreCase(loginInfo.userName)) || ("".equals(loginInfo.userName)))) {
                        guestFlag = 1;
                        loginMode = 3;
                        Log.i(TAG, "Guest Account Login");
                    }
                }
            }

            hasVerifyCode = serverInfo.isHasvcode();
            if (hasVerifyCode) {
                loginMode = 2;
            }

            clientAcType = serverInfo.getClientAcType();
            if (clientAcType != null) {
                clientAcType = clientAcType.trim();
            } else {
                clientAcType = "cs";
            }

            // Servers whose version counts as old style always get UI style 0, whatever they
            // report.
            if (CommonUtils.isUsingOldStyle(wiVersion)) {
                uiStyle = 0;
            } else {
                uiStyle = serverInfo.getUiStyle();
            }

            Log.i(TAG, "mClientAcType: " + clientAcType + ", isDynamicLogin: " + dynamicLogin + ", isSmsOTPLogin: " +
                    smsOtpAuth + ", anonymousEnable: " + anonymousEnable + ", isAnonymous: " + guestFlag +
                    ", mHasvcode: " + hasVerifyCode + ", mUiStyle: " + uiStyle);
        }

        // On this client type, the domain, version and upgrade checks below are skipped and the
        // policy fetch starts at once.
        if (app.isTypeTwoClient()) {
            fetchPolicyInfos();
        } else {
            Constants.domainNum = serverRsp.getDomainNum();
            Log.i(TAG, "After getDomainNum, domainNum = " + Constants.domainNum);

            // The domain check is skipped only when the UI style is 1 or more and the response's
            // raw client type is "bs". domainNum -1 means the field is absent and the login
            // continues. 0 aborts with an error, and more than 1 requires a domain name or shows
            // error 410242. Exactly 1, or values below -1, are only logged and the login
            // continues.
            if ((uiStyle < 1) || (!"bs".equals(serverRsp.getClientAcType()))) {
                if (Constants.domainNum == -1) {
                    Log.i(TAG, "Not exist domainNum field. ");
                } else if (Constants.domainNum == 0) {
                    dismissProgressDialog();
                    errorHandler.showToast(activity.getString(R.string.WI_ErrorCode_Exception));
                    return;
                } else if (Constants.domainNum > 1) {
                    Log.i(TAG, "Multi domain environment.");
                    Log.i(TAG, loginInfo.domainName);
                    if (TextUtils.isEmpty(loginInfo.domainName)) {
                        dismissProgressDialog();
                        errorHandler.showErrorCode(410242);
                        return;
                    }
                } else {
                    Log.e(TAG, "Invalid domainNum parameter.");
                }
            }

            try {
                Log.i(TAG, "getVersionName: " + serverRsp.getVersionName());

                // A server below "1.5.30", or the `USER_SETTING_ENABLE_BS` setting equal to 1,
                // forces the "bs" client type. For example, version "1.5.20" gives a negative
                // comparison, so `clientAcType` becomes "bs", `oldBsVersion` is set, and the flow
                // goes through `fetchPolicyInfos` to `WIActivity`.
                int chrVersionCompareResult = VersionUtils.compareVersion(serverRsp.getVersionName(), "1.5.30");
                int diableBsFlag;
                if (1 == HDPSettings.get(activity, HDPSettings.Sym.USER_SETTING_ENABLE_BS)) {
                    diableBsFlag = 1;
                } else {
                    diableBsFlag = 0;
                }

                if ((chrVersionCompareResult < 0) || (diableBsFlag != 0)) {
                    clientAcType = "bs";
                }

                if (chrVersionCompareResult < 0) {
                    oldBsVersion = true;
                }

                Log.i(TAG, "getAndroidClientVersion: " + serverRsp.getAndroidClientVersion());

                // With the setting on and a server below "1.6.50002", the server also counts as
                // old when it reports no Android client version or one below that same threshold.
                if ((VersionUtils.compareVersion(serverRsp.getVersionName(), "1.6.50002") < 0) &&
                        (diableBsFlag != 0)) {
                    if (TextUtils.isEmpty(serverRsp.getAndroidClientVersion())) {
                        oldBsVersion = true;
                    } else if (VersionUtils.compareVersion(serverRsp.getAndroidClientVersion(), "1.6.50002") < 0) {
                        oldBsVersion = true;
                    }
                }

                if ("bs".equals(clientAcType)) {
                    fetchPolicyInfos();
                    return;
                }
            } catch (Exception e) {
                Log.i(TAG, "Exception: " + e.getMessage());
            }

            // An upgrade prompt is shown only when the server allows downloads (flag 1) and offers
            // a newer client. Declining it resumes the login through `fetchPolicyInfos`; accepting
            // it starts the download instead of continuing the login.
            int downloadFlag = serverRsp.getDownloadFlag();
            boolean isExistNewVersion = VersionUtils.checkUpdate(activity, serverRsp.getAndroidClientVersion());
            if ((downloadFlag == 1) && isExistNewVersion) {
                dismissProgressDialog();
                if (loginCancelled) {
                    loginCancelled = false;
                    return;
                }
                activity.runOnUiThread(() -> showServerUpgradeDialog());
            } else {
                fetchPolicyInfos();
            }
        }
    }

    /**
     * Shows a modal warning with yes/no buttons for an invalid certificate (0) or a mismatched
     * common name (1); any other value gives a dialog with no message. It does nothing if the
     * activity is going away or a warning is already showing.
     */
    private void showCertWarning(int result) {
        if (activity.isDestroyed() || activity.isFinishing()) {
            return;
        }
        if (certWarningDialog != null && certWarningDialog.isShowing()) {
            return;
        }
        CustomAlertDialog.DefaultDialog defaultDialog = new CustomAlertDialog.DefaultDialog(activity);
        defaultDialog.setTitle(activity.getString(R.string.hdp_commons_warning));
        if (result == 0) {
            defaultDialog.setMessage(activity.getString(R.string.loginwi_certificate_warning));
        } else if (1 == result) {
            defaultDialog.setMessage(activity.getString(R.string.loginwi_commonname_warning));
        }
        // Accepting records the choice for this attempt and in `loginInfo`, then continues with
        // `applyServerInfo` directly. The polling loop in `serverInfoCallback` sees `ignoreCert`
        // and returns without doing the work again.
        defaultDialog.setPositiveButton(activity.getString(R.string.hdp_commons_yes), v -> {
            Log.w(TAG, "Warning: Ingore the warning of certificate. ");
            ignoreCert = true;
            certDecisionPending = false;
            loginInfo.ignoreCert = 1;
            applyServerInfo();
        });
        // Refusing sets `loginCancelled`, which ends the polling loop early; that loop then clears
        // the flag and stops the login.
        defaultDialog.setNegativeButton(activity.getString(R.string.hdp_commons_no), v -> {
            Log.w(TAG, "Login WI failed, Warning:the certificate is invalid.");
            ignoreCert = false;
            certDecisionPending = false;
            dismissProgressDialog();

            loginCancelled = true;
        });
        certWarningDialog = defaultDialog.create();
        certWarningDialog.setCancelable(false);
        certWarningDialog.show();
    }

    /**
     * Builds the download progress dialog and fills the static views that `uiHandler` updates. Its
     * cancel button sets `downloadCancelled`, which the download polls through its `Cancellation`.
     */
    private void showDownloadProgress() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View v = inflater.inflate(R.layout.download_progress, null);

        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        progressStatusView = (TextView) v.findViewById(R.id.progressBar_status);

        Button cancelButton = (Button) v.findViewById(R.id.download_cancel);
        cancelButton.setOnClickListener(view -> {
            downloadCancelled = true;
            if (null != downloadDialog) {
                downloadDialog.dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(v);
        downloadDialog = builder.create();
        downloadDialog.show();
        downloadDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Opens the password-change screen with the current credentials for a forced password change.
     * The layout id is used as the request code.
     */
    private void openChangePassword() {
        Intent newIntent = new Intent(activity, ChangeUserPwdActivity.class);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Bundle bundle = new Bundle();
        bundle.putString("servername", loginInfo.serverName);
        bundle.putString("serverurl", loginInfo.serverUrl);
        bundle.putString("username", loginInfo.userName);
        bundle.putString("userpassword", loginInfo.password);
        bundle.putInt("_id", loginInfo.keyId);
        bundle.putInt("userrememberpassword", loginInfo.rememberPassword);
        bundle.putString("domain", loginInfo.domainName);
        bundle.putInt("ignorecert", loginInfo.ignoreCert);
        bundle.putBoolean("isLogin", true);

        newIntent.putExtras(bundle);
        activity.startActivityForResult(newIntent, R.layout.change_user_pwd);
    }

    /**
     * Runs after the policy check. A "bs" client type goes straight to `WIActivity`. Otherwise it
     * saves the chosen server entry as the most recent one and branches on `loginMode`. Only the
     * default branch sends credentials itself; the other branches hand over to a login or guest
     * screen.
     */
    private void loginByMode() {
        UserLoginInfo loginInfo = this.loginInfo;
        if (loginInfo == null) {
            Log.w(TAG, "getCurrentUserLoginInfo failed!");
            return;
        }
        if (loginCancelled) {
            loginCancelled = false;
            return;
        }
        if ("bs".equals(clientAcType)) {
            startWIActivity();
            return;
        }

        saveRecentUserId(this.activity, loginInfo.keyId);

        switch (loginMode) {
            case 1: {
                dismissProgressDialog();
                passwordRight = true;
                startLocalWiLogin();
                return;
            }
            // Verify-code mode needs the device identifier to request the image. If that fails, or
            // the image is missing or cannot be turned into a bitmap, the flow stops without
            // opening the login screen; only a null response shows a toast.
            case 2: {
                Log.i(TAG, "Go to MidActivity for Verify Code");
                dismissProgressDialog();

                String androidId = getDeviceIdentifier();
                if (TextUtils.isEmpty(androidId)) {
                    Log.e(TAG, "macAddress is null,can not get verifycode");
                    return;
                }
                WIInterface.verifyVcodeServlet(loginInfo.serverUrl, "1", androidId, resultTmp -> {
                    if (null == resultTmp) {
                        activity.runOnUiThread(
                                () -> Toast.makeText(activity, activity.getString(R.string.get_verify_code_fail),
                                        Toast.LENGTH_LONG).show());
                        return;
                    }
                    String codeImage = resultTmp.getCodeImage();
                    if (null == codeImage) {
                        Log.e(TAG, "codeImage is null.");
                        return;
                    }
                    verifyImage = LibHDP.stringToBitmap(codeImage);
                    if (null == verifyImage) {
                        Log.e(TAG, "mVerifyImage is null.");
                        return;
                    }
                    startLocalWiLogin();
                });
                return;
            }
            // The guest flow remembers the URL for `showVerifyCode`, which opens the guest login
            // screen once the verify-code image arrives.
            case 3: {
                final String serverurl = loginInfo.serverUrl;

                dismissProgressDialog();

                verifyServerUrl = serverurl;
                WIInterface.verifyCodeServlet(serverurl, bitmap -> showVerifyCode(bitmap));
                return;
            }

            // Missing URL, user name or password does not send a request. The local login screen
            // is opened with `passwordRight` set to false so the user can enter them.
            default: {
                Log.i(TAG, "Start login WI, CS mode");

                if ((TextUtils.isEmpty(loginInfo.serverUrl)) || (TextUtils.isEmpty(loginInfo.userName)) ||
                        (TextUtils.isEmpty(loginInfo.password))) {
                    Log.e(TAG, "LoginWi: the input data is invalid!");
                    dismissProgressDialog();
                    passwordRight = false;
                    startLocalWiLogin();
                    return;
                }

                String serverUrl = loginInfo.serverUrl.toLowerCase(Locale.ENGLISH);
                if ((!loginInfo.serverUrl.startsWith("https://")) && (!loginInfo.serverUrl.startsWith("http://"))) {
                    serverUrl = "https://" + loginInfo.serverUrl;
                } else if ((!loginInfo.serverUrl.startsWith("https://")) &&
                        (loginInfo.serverUrl.startsWith("http://"))) {
                    serverUrl = "https://" + loginInfo.serverUrl.substring(7);
                }

                String accountName = loginInfo.userName;
                String domainName = loginInfo.domainName;
                String password = loginInfo.password;
                // The password is copied into a char array for the request. After `loginWi` has
                // been called, the array is passed to `AuthUtils.clearPasswd`.
                char[] pwdBuff = (null == password ? null : password.toCharArray());

                String deviceBindingId = getDeviceIdentifier();

                // Without a device identifier no request is sent; `getDeviceIdentifier` may
                // already have shown the settings prompt.
                if (deviceBindingId != null) {
                    loginCancelled = false;
                    WIInterface.loginWi(serverUrl, domainName, accountName, pwdBuff, null, deviceBindingId, null,
                            "android", Constants.domainNum, false, loginCallback);
                } else {
                    return;
                }

                AuthUtils.clearPasswd(pwdBuff);
            }
        }
    }

    /**
     * Opens the "bs" web-interface activity. The server URL and user name in `loginInfo` are
     * encrypted in place when they are not already, so the shared login info holds the encrypted
     * forms afterwards. The progress dialog is dismissed even when the info is missing.
     */
    private void startWIActivity() {
        dismissProgressDialog();

        Intent newIntent = new Intent(activity, WIActivity.class);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (loginInfo == null) {
            Log.w(TAG, "getCurrentUserLoginInfo failed!");
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("servername", loginInfo.serverName);

        if (!KmcEncrypter.IsEncrypted(loginInfo.serverUrl))
            loginInfo.serverUrl = KmcEncrypter.encrypt(loginInfo.serverUrl);
        bundle.putString("serverurl", loginInfo.serverUrl);

        if (!KmcEncrypter.IsEncrypted(loginInfo.userName))
            loginInfo.userName = KmcEncrypter.encrypt(loginInfo.userName);
        bundle.putString("username", loginInfo.userName);

        bundle.putString("userpassword", loginInfo.password);
        bundle.putInt("_id", loginInfo.keyId);
        bundle.putInt("userrememberpassword", loginInfo.rememberPassword);
        bundle.putString("domain", loginInfo.domainName);
        bundle.putString("apn_settings", loginInfo.apnSettings);
        bundle.putBoolean("ignorecert", ignoreCert);

        bundle.putBoolean("isoldbsbeforer6c50", oldBsVersion);
        bundle.putString("wiVersion", wiVersion);
        bundle.putInt("ui_style", uiStyle);
        bundle.putSerializable("id_local_auth_header", localAuthHeaders);

        newIntent.putExtras(bundle);

        activity.startActivityForResult(newIntent, R.layout.activity_wi);
    }

    /**
     * Checks the app black and white lists for Android policies that have a non-empty rule. A
     * non-empty message from a check marks that list as failed. When both fail, the dialog text is
     * "\n" + black title + black message + "\n" + white title + white message; when only the white
     * list fails, it is "\n" + white title + white message. A null list counts as failed, with no
     * dialog.
     */
    private boolean checkBlackWhiteList(ArrayList<PolicyModel> listData) {
        if (null == listData) {
            return false;
        }

        int count = listData.size();

        boolean isCheckPass = true;
        String message = "";
        String blackMessage = "";
        String whiteMessage = "";
        // 1 = check passed, 0 = check failed
        int blackResultTmp = 1;
        int whiteResultTmp = 1;

        for (int i = 0; i < count; i++) {
            if (!listData.get(i).getApply().equals("ANDROID")) {
                continue;
            }

            String content = listData.get(i).getRule();
            if ((content.equals(""))) {
                continue;
            }

            if (listData.get(i).getType().equals("APP_BLACK_LIST")) {
                blackMessage = CheckRunEnvironment.checkWIBlackList(content, activity);
                if (!blackMessage.equals("")) {
                    blackResultTmp = 0;
                }
            } else if (listData.get(i).getType().equals("APP_WHITE_LIST")) {
                whiteMessage = CheckRunEnvironment.checkWIWhiteList(content, activity);
                if (!whiteMessage.equals("")) {
                    whiteResultTmp = 0;
                }
            }
        }

        if (blackResultTmp == 0) {
            message = "\n" + activity.getString(R.string.check_black_list_msg) + blackMessage;
            isCheckPass = false;
        } else {
            message = "\n";
        }

        if (whiteResultTmp == 0 && blackResultTmp == 0) {
            message += "\n";
        }

        if (whiteResultTmp == 0) {
            message += activity.getString(R.string.check_white_list_msg) + whiteMessage;
            isCheckPass = false;
        }

        // A failed check dismisses the progress dialog and shows a modal error. `showErrorDialog`
        // also clears `loginActive`.
        if (!isCheckPass) {
            dismissProgressDialog();
            final String finalMessage = message;
            activity.runOnUiThread(() -> {
                showErrorDialog(finalMessage, false);
            });
        }

        return isCheckPass;
    }

    /**
     * Opens the local desktop/app list once both lists are fetched. A guest login uses the user
     * name returned by the server and no password. Other logins encrypt `loginInfo.userName` in
     * place. This launch always sends "ispasswordright" as 1 and adds the cloud mode only when a
     * server response is saved.
     */
    private void startLocalWIActivity() {
        Log.i(TAG, "Start wi local.");

        Intent newIntent = new Intent(activity, LocalWIActivity.class);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Bundle bundle = new Bundle();
        if (loginInfo == null) {
            Log.w(TAG, "getCurrentUserLoginInfo failed!");
            return;
        }
        bundle.putString("servername", loginInfo.serverName);
        bundle.putString("serverurl", loginInfo.serverUrl);
        if (guestFlag == 1) {
            bundle.putString("username", userName);
            bundle.putString("userpassword", null);
        } else {
            if (!KmcEncrypter.IsEncrypted(loginInfo.userName)) {
                loginInfo.userName = KmcEncrypter.encrypt(loginInfo.userName);
            }
            bundle.putString("username", loginInfo.userName);
            bundle.putString("userpassword", loginInfo.password);
        }

        bundle.putInt("_id", loginInfo.keyId);
        bundle.putInt("userrememberpassword", loginInfo.rememberPassword);

        bundle.putInt("vmcount", vmCount);
        bundle.putInt("appcount", appCount);

        bundle.putString("domain", loginInfo.domainName);
        bundle.putInt("ignorecert", loginInfo.ignoreCert);
        bundle.putInt("guestlogin", guestFlag);

        bundle.putBoolean("isEmergencyLogin", emergencyLogin);

        GetServerInfoRsp taskRsp = serverInfo;
        if (taskRsp != null) {
            bundle.putString("cloudmode", taskRsp.getCloudMode());
        }

        bundle.putInt("ispasswordright", 1);
        newIntent.putExtras(bundle);
        Log.i(TAG, "start LocalWIActivity VM_COUNT:" + vmCount + " APP_COUNT:" + appCount);

        activity.startActivityForResult(newIntent, R.layout.main_tab_layout);
    }

    /**
     * Shows the progress dialog and requests the policy information; the answer goes to
     * `policyCallback`. The raw URL is given to the error handler before it is rewritten.
     */
    private void fetchPolicyInfos() {
        if ((loginInfo == null) || (TextUtils.isEmpty(loginInfo.serverUrl))) {
            Log.w(TAG, "getCurrentUserLoginInfo failed!");
            return;
        }
        activity.runOnUiThread(() -> {
            if (progressDialogView == null) {
                progressDialogView = new CustomProgressDialog(activity, true, LoginUtil.this);
            }
            progressDialogView.show();
            Log.i(TAG, "m_progressDialog.show()");
        });
        String serverUrl = loginInfo.serverUrl;
        errorHandler.setWiServerUrl(serverUrl);
        serverUrl = serverUrl.replaceAll("http(s)?://+", "https://");

        if ((!serverUrl.startsWith("https://")) && (!serverUrl.startsWith("http://"))) {
            serverUrl = "https://" + serverUrl;
        } else if (serverUrl.equalsIgnoreCase("https://")) {
            dismissProgressDialog();
            errorHandler.showErrorCode(6031);
            return;
        }

        WIInterface.getPolicyInfos(serverUrl, policyCallback);
    }

    private void startLocalWIOnUi() {
        activity.runOnUiThread(() -> startLocalWIActivity());
    }

    /**
     * Closes the certificate warning only if a decision was still pending, then clears the pending
     * state on the UI thread.
     */
    private void dismissCertWarning() {
        activity.runOnUiThread(() -> {
            if (certDecisionPending) {
                if (certWarningDialog != null) {
                    certWarningDialog.dismiss();
                }
            }

            certDecisionPending = false;
        });
    }

    /**
     * Setting the field to null after dismissing makes the next show build a fresh dialog. The
     * close runs on the UI thread, so it can be called from any callback.
     */
    private void dismissProgressDialog() {
        activity.runOnUiThread(() -> {
            if ((progressDialogView != null)) {
                try {
                    progressDialogView.dismiss();
                    progressDialogView = null;
                    Log.i(TAG, "m_progressDialog.hide()");
                } catch (IllegalArgumentException e) {
                    // doesn't concern us.
                }
            }
        });
    }

    /**
     * A null image shows a toast only. Otherwise the guest login screen opens with the URL saved
     * by `loginByMode`, the domain and the bitmap.
     */
    private void showVerifyCode(Bitmap verifyCodeBitmap) {

        if (null == verifyCodeBitmap) {
            activity.runOnUiThread(
                    () -> Toast.makeText(activity, activity.getString(R.string.get_verify_code_fail), Toast.LENGTH_LONG)
                            .show());
            return;
        }

        Intent newIntent = new Intent(activity, GuestLoginActivity.class);
        newIntent.putExtra("serverurl", verifyServerUrl);
        newIntent.putExtra("domain", loginInfo.domainName);
        newIntent.putExtra("bitmap", verifyCodeBitmap);
        activity.startActivity(newIntent);
    }

    /**
     * Shows a non-cancelable error. Its OK button finishes the activity when `isFinish` is set or
     * the host is a `UserLoginActivity`. Showing it marks the login as no longer active.
     */
    private void showErrorDialog(String message, boolean isFinish) {
        CustomAlertDialog.DefaultDialog defaultDialog = new CustomAlertDialog.DefaultDialog(activity);
        defaultDialog.setTitle(activity.getString(R.string.hdp_commons_error));
        defaultDialog.setMessage(message);
        defaultDialog.setPositiveButton(activity.getString(R.string.hdp_commons_ok), v -> {
            if (isFinish || activity instanceof UserLoginActivity) {
                activity.finish();
            }
        });

        loginActive = false;

        CustomAlertDialog dialog = defaultDialog.create();
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Offers to open the system settings, so a device identifier can become available. Cancelling
     * just closes the prompt.
     */
    private void showSettingsPrompt() {
        CustomAlertDialog.DefaultDialog defaultDialog = new CustomAlertDialog.DefaultDialog(activity);
        defaultDialog.setTitle(activity.getString(R.string.hdp_commons_prompt));
        defaultDialog.setMessage(activity.getString(R.string.message));
        defaultDialog.setPositiveButton(activity.getString(R.string.go_set), v -> {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            activity.startActivity(intent);
        });
        defaultDialog.setNegativeButton(activity.getString(R.string.hdp_commons_cancel), null);
        CustomAlertDialog dialog = defaultDialog.create();
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Prefers the identifier from `NetInfoUtils` and saves it under "ID_IDENTIFIER" the first
     * time, when nothing is stored yet. Without it, the stored value is used. Below Android Q an
     * empty stored value dismisses the progress dialog, shows the settings prompt and returns
     * null. On Q and later the stored value is returned as is, even when it is empty or null.
     */
    @Nullable
    private String getDeviceIdentifier() {
        final String networkId = NetInfoUtils.getDeviceBindingIdentifier(activity);

        String deviceBindingId = null;
        String macAddress = "";

        if (TextUtils.isEmpty(networkId)) {

            SharedPreferences uiSettings = activity.getSharedPreferences(
                "MainActivityShared", Context.MODE_PRIVATE);
            macAddress = uiSettings.getString("ID_IDENTIFIER", null);

            if (TextUtils.isEmpty(macAddress) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)) {
                dismissProgressDialog();
                Log.i(TAG, "Before display mac dialog");
                activity.runOnUiThread(this::showSettingsPrompt);
                return null;
            } else {
                deviceBindingId = macAddress;
            }
        } else {
            deviceBindingId = networkId;

            SharedPreferences uiSettings = activity.getSharedPreferences("MainActivityShared", Context.MODE_PRIVATE);
            if ((uiSettings.getString("ID_IDENTIFIER", null) == null) ||
                    (TextUtils.isEmpty(uiSettings.getString("ID_IDENTIFIER", null)))) {
                SharedPreferences.Editor editor = uiSettings.edit();
               editor.putString("ID_IDENTIFIER", deviceBindingId);
               editor.commit();
            }
        }

        return deviceBindingId;
    }

    /**
     * Saves the index of the chosen server entry as the last one used, writing synchronously with
     * `commit`. Negative indexes and a null activity are ignored.
     */
    public static void saveRecentUserId(Activity activity, int pos) {
        if ((pos < 0) || null == activity) {
            return;
        }

        Log.i(TAG, "Begin save recent serverid: " + pos);
        SharedPreferences uiSettings = activity.getSharedPreferences("MainActivityShared", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = uiSettings.edit();
        editor.putInt("ID_LAST_USER_ID", pos);
        editor.commit();
    }

    public void showServerUpgradeDialog() {
        if ((serverInfo == null) || (activity == null)) {
            return;
        }

        UpgradeDialog.DefaultDialog defaultDialog = new UpgradeDialog.DefaultDialog(activity);
        defaultDialog.setIcon(R.drawable.upgrade);
        defaultDialog.setMessage(activity.getString(R.string.Update_confirm_msg));
        defaultDialog.setTitle(serverInfo.getAndroidClientVersion());
        defaultDialog.setButton1(activity.getString(R.string.Update_confirm_yes), view -> {
            String downloadServerUrl = loginInfo.serverUrl;

            if ((!downloadServerUrl.startsWith("https://")) && (!downloadServerUrl.startsWith("http://"))) {
                downloadServerUrl = "https://" + downloadServerUrl;
            }

            // Cleared before each download so an earlier cancel does not stop the new one. The
            // `Cancellation` reads it each time it is polled.
            downloadCancelled = false;

            UpdateUtil updateUtil = new UpdateUtil(activity);
            String downloadPath = downloadServerUrl + serverInfo.getClientDownloadPath() + "aHDP.apk";
            Log.i(TAG, "downloadPath: " + downloadPath);
            updateUtil.startDownload(uiHandler, downloadPath, new UpdateUtil.Cancellation() {
                @Override
                public boolean cancel() {
                    return downloadCancelled;
                }
            });

            showDownloadProgress();
        });

        defaultDialog.setButton2(activity.getString(R.string.Update_confirm_no), view -> {
            Log.i(TAG, "Click ignore upgrade");
            fetchPolicyInfos();
        });

        Dialog dialog = defaultDialog.create();
        dialog.setCancelable(false);
        dialog.show();
    }

    boolean downloadCancelled;

    public void showUpgradeDialog(final String alertString, final String downloadAddr, final String coverage) {
        if (TextUtils.isEmpty(downloadAddr)) {
            return;
        }
        UpgradeDialog.DefaultDialog defaultDialog = new UpgradeDialog.DefaultDialog(activity);
        defaultDialog.setIcon(R.drawable.upgrade);
        defaultDialog.setMessage(coverage);
        defaultDialog.setTitle(alertString);
        defaultDialog.setButton1(activity.getString(R.string.Update_confirm_yes), view -> {
            String downloadServerUrl = downloadAddr;

            if ((!downloadServerUrl.startsWith("https://")) && (!downloadServerUrl.startsWith("http://"))) {
                downloadServerUrl = "https://" + downloadServerUrl;
            }

            downloadCancelled = false;

            UpdateUtil updateUtil = new UpdateUtil(activity);
            String downloadPath = downloadServerUrl + "aHDP.apk";
            Log.i(TAG, "Download URl: " + downloadPath);
            updateUtil.startDownload(uiHandler, downloadPath, new UpdateUtil.Cancellation() {
                @Override
                public boolean cancel() {
                    return downloadCancelled;
                }
            });

            showDownloadProgress();
        });
        defaultDialog.setButton2(activity.getString(R.string.Update_confirm_no), view -> {
            if (activity instanceof HelperSupportActivity) {
                activity.runOnUiThread(() -> {
                    PreferenceScreen root =
                            (PreferenceScreen) ((PreferenceActivity) activity).findPreference("upgrade_hint");
                    root.setTitle(R.string.hdp_upgrade_hint);
                    root.setSummary(alertString);
                    root.setWidgetLayoutResource(R.layout.set_button_update);
                });
            }
        });

        Dialog dialog = defaultDialog.create();
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Fetches the app list after the VM list and records the count, storing the response in
     * `LibHDP` (null when there are none). With no VMs and no apps it shows a toast. Otherwise it
     * opens the local list screen on the UI thread. A pending cancel stops the chain without
     * either.
     */
    public void fetchAppList() {
        Log.i(TAG, "Start get app list");

        loginCancelled = false;

        WIInterface.getAppList(loginInfo.serverUrl, (result) -> {
            if ((null == result) || (result.getAppInfos() == null) || (result.getAppInfos().size() == 0)) {
                if (loginCancelled) {
                    loginCancelled = false;
                    return;
                }

                appCount = 0;
                LibHDP.setAppListRsp(null);
            } else {
                if (loginCancelled) {
                    loginCancelled = false;
                    return;
                }
                appCount = result.getAppInfos().size();
                LibHDP.setAppListRsp(result);
            }
            if ((0 == appCount) && (0 == vmCount)) {
                dismissProgressDialog();
                if (loginCancelled) {
                    loginCancelled = false;
                    return;
                }
                errorHandler.showToast(activity.getString(R.string.no_desktop_app));
            } else {
                dismissProgressDialog();
                if (loginCancelled) {
                    loginCancelled = false;
                    return;
                }
                startLocalWIOnUi();
            }
        });
    }

    /**
     * Fetches the VMs for a token and stores the filtered response in `LibHDP`. The callback, when
     * given, gets 1 on success and -1 on a null or failed response. `onlyFetchVm` 0 continues with
     * `fetchAppList`; any other value stops after the VM list.
     */
    public void fetchVmList(String token, final int onlyFetchVm, final OnResultCallback<Integer> callback) {
        loginCancelled = false;
        String deviceId = getDeviceIdentifier();
        WIInterface.getVmList(loginInfo.serverUrl, deviceId, token, (result) -> {
            Log.i(TAG, "Get vm list result code: " + (result == null ? null : result.getResultCode()));
            if (null == result) {
                vmCount = 0;
                LibHDP.setVmListRsp(null);
                if (callback != null) {
                    callback.onResult(-1);
                }
                return;
            }
            if (result.getResultCode() == 0) {
                if (result.getVms() != null) {
                    ArrayList<VmModel> tmpVmData = result.getVms();
                    // Entries without a name or state are removed in place before the count is
                    // taken. For example, three VMs with one empty state give `vmCount` 2.
                    filterValidVms(tmpVmData);
                    result.setVms(tmpVmData);
                }

                ArrayList<VmModel> vmData = result.getVms();

                if (vmData != null) {
                    LibHDP.setVmListRsp(result);
                    vmCount = vmData.size();
                } else {
                    vmCount = 0;
                    LibHDP.setVmListRsp(null);
                }

                if (callback != null) {
                    callback.onResult(1);
                }
                if (onlyFetchVm == 0) {
                    fetchAppList();
                }
            } else {
                // A failed VM-list response is shown as its own error code. A null response,
                // above, only resets the count and stores no list.
                dismissProgressDialog();
                errorHandler.showErrorCode(result.getResultCode());
                if (callback != null) {
                    callback.onResult(-1);
                }
            }
        });
    }

    /**
     * Opens the local login screen with the credentials and the login-mode state that
     * `applyServerInfo` worked out. The verify-code bitmap is sent as PNG bytes only when
     * verify-code mode is on and an image was loaded.
     */
    public void startLocalWiLogin() {
        if (loginInfo == null) {
            Log.i(TAG, "Start local wi login activity dunamic failed!, user is null.");
            return;
        }
        Intent newIntent = new Intent(activity, LocalWiLoginActivity.class);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Bundle bundle = new Bundle();
        bundle.putString("serverurl", loginInfo.serverUrl);
        bundle.putString("servername", loginInfo.serverName);
        bundle.putString("username", loginInfo.userName);
        bundle.putString("userpassword", loginInfo.password);
        bundle.putInt("_id", loginInfo.keyId);
        bundle.putInt("userrememberpassword", loginInfo.rememberPassword);
        bundle.putString("domain", loginInfo.domainName);
        bundle.putInt("ignorecert", loginInfo.ignoreCert);

        bundle.putInt("smsotpauto", smsOtpAuth);
        bundle.putBoolean("dynamicode", dynamicLogin);
        bundle.putInt("anonymous", anonymousEnable);
        bundle.putString("anonymousenstring", noticeEn);
        bundle.putString("anonymouszhstring", noticeZh);
        bundle.putBoolean("hasvcode", hasVerifyCode);

        if ((hasVerifyCode) && (null != verifyImage)) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            verifyImage.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            bundle.putByteArray("verifycode", byteArrayOutputStream.toByteArray());
        }

        if (!passwordRight) {
            bundle.putInt("ispasswordright", 0);
        } else {
            bundle.putInt("ispasswordright", 1);
        }

        newIntent.putExtras(bundle);
        activity.startActivityForResult(newIntent, R.layout.local_wi_login);
    }

    /**
     * Checks the server version without starting a login, and replaces `loginInfo` with the given
     * info. Only a response with code 0 and a non-null callback is saved and passed on. A null
     * response shows a timeout toast, and other codes are ignored.
     */
    public void checkServerVersion(UserLoginInfo userLoginInfo,
            final OnResultCallback<GetServerInfoRsp> callback) {
        loginInfo = userLoginInfo;
        errorHandler.setWiServerUrl(userLoginInfo.serverUrl);
        WIInterface.checkVersion(userLoginInfo.serverUrl, new WIInterface.OnResultCallback<GetServerInfoRsp>() {
            @Override
            public void onResult(GetServerInfoRsp result) {
                if (result == null) {
                    Log.i(TAG, "Connect wi timeout, please check network.");
                    errorHandler.showToast(activity.getString(R.string.connect_wi_timeout));
                } else {
                    Log.i(TAG, "getResultCode: " + result.getResultCode());
                    if (result.getResultCode() == 0 && callback != null) {
                        Log.i(TAG, "The new version: " + result.getAndroidClientVersion());
                        serverInfo = result;
                        callback.onResult(result);
                    }
                }
            }
        });
    }

    public void login(UserLoginInfo userLoginInfo) {
        if (userLoginInfo == null) {
            Log.w(TAG, "getCurrentUserLoginInfo failed!");
            return;
        }

        loginActive = true;
        loginInfo = userLoginInfo;

        ApnManager apnMgr = new ApnManager(activity);
        apnMgr.switchApn(loginInfo.apnSettings);
        certDecisionPending = false;
        if (-1 != userLoginInfo.ignoreCert) {
            ignoreCert = (1 == userLoginInfo.ignoreCert);
        } else {
            ignoreCert =
                    (1 == HDPSettings.get(activity, HDPSettings.Sym.USER_SETTING_IGNORE_CERTIFICATE));
        }

        activity.runOnUiThread(() -> {
            if (progressDialogView == null) {
                progressDialogView = new CustomProgressDialog(activity, true, LoginUtil.this);
            }
            progressDialogView.show();
            Log.i(TAG, "m_progressDialog.show()");
        });

        errorHandler.setWiServerUrl(userLoginInfo.serverUrl);

        if ((!userLoginInfo.serverUrl.startsWith("https://")) &&
                (!userLoginInfo.serverUrl.startsWith("http://"))) {
            userLoginInfo.serverUrl = "https://" + userLoginInfo.serverUrl;
        } else if ((!userLoginInfo.serverUrl.startsWith("https://")) &&
                (userLoginInfo.serverUrl.startsWith("http://"))) {
            userLoginInfo.serverUrl = "https://" + userLoginInfo.serverUrl.substring(7);
        } else if (userLoginInfo.serverUrl.equalsIgnoreCase("https://")) {
            dismissProgressDialog();
            errorHandler.showErrorCode(6031);
            return;
        }

        loginCancelled = false;

        // Clears the `WIInterface` listener before the check. The version result is delivered to
        // `serverInfoCallback`.
        WIInterface.setListener(null);
        WIInterface.checkVersion(userLoginInfo.serverUrl, serverInfoCallback);
    }

    @Override
    public void onCustomProgressCancel() {
        /*
         * The cancelling HTTP process should be performed outside UI.
         */
        new Thread(() -> {
            HttpMethod.httpCancelRequest();
        }).start();
    }

    /**
     * Called by the SSL layer when a certificate check fails. It is ignored for the "bs" client
     * type, while a decision is already pending, or when certificates are ignored. Otherwise it
     * shows the warning and marks the decision as pending, which makes `serverInfoCallback` wait.
     */
    @Override
    public void onDisCertificateWarning(int nameFlag) {
        if ("bs".equals(clientAcType)) {
            return;
        }

        activity.runOnUiThread(() -> {
            if ((certDecisionPending) || (ignoreCert)) {
                return;
            }

            showCertWarning(nameFlag);

            certDecisionPending = true;
        });
    }

    /**
     * Ignores the response itself and continues with `fetchAppList` unless a cancel is pending.
     */
    @Override
    public void onGetVmlistDone(GetVMListRsp result, int errorcode) {
        Log.i(TAG, "onGetVmlistDone begin.");

        if (loginCancelled) {
            loginCancelled = false;
            return;
        }

        fetchAppList();
    }

    /**
     * Listener version of the login result, keyed on the separate `errorcode`. Non-zero codes are
     * handled by the response's result code, much like `loginCallback`. Unlike that callback,
     * codes 410101 and 410102 reopen the local login screen with the password marked wrong, and
     * -10 still shows its error.
     */
    @Override
    public void onLoginDone(LoginRSP loginRsp, int errorcode) {
        Log.i(TAG, "onLoginDone begin. errorCode: " + errorcode);
        if (loginRsp == null) {
            return;
        }
        userName = loginRsp.getUserName();
        if (errorcode == 0) {
            if (loginCancelled) {
                loginCancelled = false;
                return;
            }

            fetchVmList(loginRsp.getTokenId(), 0, null);
        } else {
            dismissProgressDialog();

            if (errorcode != 0) {
                int resultCode = loginRsp.getResultCode();

                if (410408 == resultCode) {
                    errorHandler.setDefaultErrorMessage(resultCode + "");
                    if (loginCancelled) {
                        loginCancelled = false;
                        return;
                    }

                    emergencyLogin = true;
                    fetchVmList(loginRsp.getTokenId(), 0, null);
                } else if ((410101 == resultCode) ||
                        (410102 == resultCode)) {
                    // The login info is needed here because the reopened screen is filled from it.
                    if (loginInfo == null) {
                        Log.w(TAG, "getCurrentUserLoginInfo failed!");
                        return;
                    }

                    if (loginCancelled) {
                        loginCancelled = false;
                        return;
                    }
                    errorHandler.showErrorCode(resultCode);
                    passwordRight = false;
                    startLocalWiLogin();
                } else if (410112 == resultCode) {
                    if (loginInfo == null) {
                        Log.w(TAG, "getCurrentUserLoginInfo failed!");
                        return;
                    }
                    if (loginCancelled) {
                        loginCancelled = false;
                        return;
                    }
                    errorHandler.showErrorCode(resultCode);
                    openChangePassword();
                } else if (410113 == resultCode) {
                    if (loginCancelled) {
                        loginCancelled = false;
                        return;
                    }
                    errorHandler.showErrorCode(resultCode);
                } else {
                    errorHandler.showErrorCode(resultCode);
                    if (loginCancelled) {
                        loginCancelled = false;
                    }
                }
            } else if (errorcode != -10) {
                if (loginCancelled) {
                    loginCancelled = false;
                    return;
                }
                errorHandler.showToast(activity.getString(R.string.connect_wi_error));
            }
        }
    }

    /**
     * One-method callback for results passed back to callers of `fetchVmList` and
     * `checkServerVersion`.
     */
    public interface OnResultCallback<T> {
        void onResult(T result);
    }

    /**
     * Removes in place, through the iterator, each VM whose name or state is null or empty, and
     * returns the same list object.
     */
    public ArrayList<VmModel> filterValidVms(ArrayList<VmModel> vmModels) {

        for (Iterator<VmModel> itr = vmModels.iterator(); itr.hasNext();) {
            VmModel vmModel = itr.next();
            if ((vmModel.getName() == null) || (vmModel.getName().isEmpty()) || (vmModel.getState() == null) ||
                    (vmModel.getState().isEmpty())) {
                itr.remove();
                continue;
            }
        }

        return vmModels;
    }

    public int getUiStyle() {
        return uiStyle;
    }

    /**
     * True when the client type is anything other than "cs" (including the initial "bs") and no
     * error dialog has ended the login.
     */
    public boolean isBsClientActive() {
        return !"cs".equals(clientAcType) && loginActive;
    }
}
