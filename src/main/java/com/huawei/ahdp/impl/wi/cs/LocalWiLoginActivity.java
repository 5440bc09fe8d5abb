/*
 * Drives the local WI login screen: it reads server and account settings from the starting intent,
 * sizes the form to the screen, and submits credentials through WIInterface, whose results come
 * back on the WIInterfaceListener callbacks. A successful login fetches the VM list and then the
 * app list, and once either count is non-zero it opens LocalWIActivity with the password
 * re-encrypted by KmcEncrypter. Callbacks post view updates as message codes to the static
 * UiHandler, while the separate messageHandler drives the get-code button and its 60-second
 * countdown. The loginCancelled flag, set when the progress dialog is cancelled, makes the next
 * callback that checks it reset it and skip its work.
 */
package com.huawei.ahdp.impl.wi.cs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.ahdp.BaseActivity;
import com.huawei.ahdp.R;
import com.huawei.ahdp.dialog.CustomAlertDialog;
import com.huawei.ahdp.impl.utils.Constants;
import com.huawei.ahdp.impl.utils.HandleErrorCode;
import com.huawei.ahdp.impl.wi.ChangeUserPwdActivity;
import com.huawei.ahdp.impl.wi.GuestLoginActivity;
import com.huawei.ahdp.impl.wi.UserLoginActivity;
import com.huawei.ahdp.impl.wi.bs.utils.AuthUtils;
import com.huawei.ahdp.service.LibHDP;
import com.huawei.ahdp.utils.CustomProgressDialog;
import com.huawei.ahdp.utils.KmcEncrypter;
import com.huawei.ahdp.utils.LocaleHelper;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.NetInfoUtils;
import com.huawei.ahdp.utils.TimerHandler;
import com.huawei.ahdp.wi.cs.GetVMListRsp;
import com.huawei.ahdp.wi.cs.LoginRSP;
import com.huawei.ahdp.wi.cs.VmModel;
import com.huawei.ahdp.wi.cs.WIInterface;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Receives WI login and VM-list results, request timeouts, and cancel taps on its own progress
 * dialog. The ratio fields above are fractions of the screen's shorter or longer side and are
 * turned into pixel sizes in adjustLayout.
 */
public class LocalWiLoginActivity extends BaseActivity implements WIInterface.WIInterfaceListener,
        TimerHandler.OnTimerListener, CustomProgressDialog.CustomProgressListener
{
    // Logo 图片高度比例
    private float logoHeightRatio = 0.1f;

    // Logo 图片宽度比例
    private float logoWidthRatio = 0.5f;

    // Logo 图片和 top 边框的距离
    private float logoTopMarginRatio = 0.15625f;

    // login 布局的宽度比例
    private float loginLayoutWidthRatio = 0.75f;

    // login 布局的高度比例
    private float loginLayoutHeightRatio = 0.308f;

    // login layout 与 border 的距离
    private float loginPaddingRatio = 0.0334f;

    // 输入框高度比例
    private float inputHeightRatio = 0.05f;

    // 输入框间距比例
    private float marginRatio = 0.016f;

    // 动态码 和上一个输入框间距
    private float dynamicCodeTopMarginRatio = 0.01f;

    // 获取验证码输入框宽度比例
    private float codeInputWidthRatio = 0.37f;

    // 获取验证码按钮宽度比例
    private float codeButtonWidthRatio = 0.28f;

    // 输入框内边距比例
    private float inputPaddingRatio = 0.016f;

    // 登录按钮高度比例
    private float loginButtonHeightRatio = 0.06f;

    // 登录按钮的上边距
    private float loginButtonTopMarginRatio = 0.03f;

    // 登录按钮离左右边框的距离
    private float loginButtonSideMarginRatio = 0.016f;

    // 匿名登录区域的宽度比例
    private float guestLayoutWidthRatio = 0.8f;

    // 匿名登录区域高度比例
    private float guestLayoutHeightRatio = 0.13f;

    // 匿名登录提示信息的文字大小
    private float guestTextSizeRatio = 0.05f;

    /**
     * Message codes for UiHandler. They are posted from WIInterface callbacks and acted on in
     * UiHandler.handleMessage, on the thread that created the handler in onCreate.
     */
    public static final int DIS_PROGRESS = 1;

    public static final int DES_PROGRESS = 2;

    /**
     * Opens LocalWIActivity through startLocalWiActivity once the VM and app lists are known.
     */
    public static final int STAET_LOCAL_WI = 3;

    public static final int GUEST_VERIFY_ERROR_TOAST = 4;

    public static final int START_CHANGE_PWD_ACTIVITY = 5;

    public static final int DIS_VERIFY_IMAGE = 6;

    public static final int CLEAR_VERIFY_CODE = 7;

    public static final int CLEAR_VERIFY_PWD = 8;

    public static final int CLEAR_DYNAMIC_CODE = 9;

    /**
     * Moves focus back to the password field after it has been cleared for a rejected password.
     */
    public static final int FOCUS_TRANSMIT = 10;

    private String serverName = null;

    private String serverUrl = null;

    private String userName = null;

    /**
     * Password as received in the intent, in KmcEncrypter form; adjustLayout decrypts it only to
     * prefill the field, and startChangePwdActivity passes it on unchanged.
     */
    private String userPassword = null;

    /***密码明文***/
    private String decryptedPassword = null;

    /**
     * Account row id from the "_id" extra, forwarded to LocalWIActivity and ChangeUserPwdActivity.
     */
    private int accountId = 0;

    /**
     * Remember-password flag, passed through to the next screens without being read here.
     */
    private int rememberPasswordFlag = 0;

    private String domain = null;

    /**
     * Certificate flag, passed through to the next screens without being read here.
     */
    private int ignoreCert = 0;

    /**
     * Set to true when login fails with result code 410408, then forwarded to LocalWIActivity as
     * "isEmergencyLogin".
     */
    private boolean isEmergencyLogin = false;

    /**
     * Zero hides the get-code button and lets the dynamic-code field take the row; any other value
     * shows the button beside a narrower field.
     */
    private int smsOtpAuto = 0;

    /**
     * From the "dynamicode" extra; when true the dynamic-code row is shown and attemptLogin
     * requires username, password and code.
     */
    private boolean dynamicCodeEnabled = false;

    /**
     * When 1, attemptLogin switches to guest login for an empty username or "Guest".
     */
    private int anonymousFlag = 0;

    /**
     * Set to 1 by the guest path of attemptLogin and to 0 by a named login under anonymousFlag 1;
     * startLocalWiActivity uses it to choose the password source.
     */
    private int guestLoginFlag = 0;

    /**
     * Guest prompt texts; the guest area is shown only when at least one of the two is non-empty.
     */
    private String anonymousEnString = null;

    private String anonymousZhString = null;

    /**
     * Read from the dynamic-code field in attemptLogin; doLogin sends null in its place.
     */
    private String dynamicCode = null;

    /**
     * Read from the verify-code field in attemptLogin only when hasVerifyCode is true.
     */
    private String verifyCode = null;

    /** 密码正确标志 */
    private int passwordRightFlag = 0;

    /** 是否有验证码 */
    private boolean hasVerifyCode = false;

    /**
     * Static so the static UiHandler can clear them; they point at the views bound by the latest
     * adjustLayout call.
     */
    private static EditText dynamicCodeEditText;

    private static EditText verifyCodeEditText;

    /**
     * Captcha image, first decoded from the intent bytes and later replaced by requestVerifyCode;
     * adjustLayout reapplies it so the image survives a rotation.
     */
    private Bitmap verifyCodeBitmap = null;

    private EditText userNameEditText = null;

    private static EditText passwordEditText;

    private TextView guestMessageView = null;

    /**
     * Assigned only when dynamicCodeEnabled is true; messageHandler changes its text, colour and
     * clickability.
     */
    private Button getCodeButton = null;

    /**
     * Scrolled to half the visible height at the end of adjustLayout.
     */
    private ScrollView scrollRoot = null;

    private ImageView verifyImageView = null;

    /**
     * VM and app counts, each set by its list callback; when both are 0 after the app list
     * arrives, the screen shows a no-desktop message and finishes instead of opening
     * LocalWIActivity.
     */
    int vmCount = 0;

    int appCount = 0;

    /***进度条***/
    private CustomProgressDialog progressDialog = null;

    private static final String TAG = "LocalWiLoginActivity";

    /**
     * True from a get-code tap until its onLoginDone, so that result is read as a dynamic-code
     * request rather than a full login.
     */
    private boolean waitingForLoginMessage = false;

    /**
     * Device binding identifier sent with every login and captcha request; resolved in onCreate
     * from NetInfoUtils or, failing that, the "ID_IDENTIFIER" preference.
     */
    private String deviceIdentifier = null;

    /**
     * Set to this activity in onCreate and used for HandleErrorCode and the identifier lookup.
     */
    private Context context = null;

    /**
     * Set by onCustomProgressCancel; each callback that checks it clears it and drops its result,
     * so one cancel suppresses one pending response.
     */
    boolean loginCancelled = false;

    /**
     * Created in onCreate for 60 seconds with 1-second ticks; started only when a dynamic-code
     * request succeeds.
     */
    private TimeCount countDownTimer = null;

    /**
     * Shows error codes and toasts for login failures; built in onCreate with the normalised
     * server URL.
     */
    HandleErrorCode errorHandler = null;

    /**** 响应handler *****/
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler()
        {
            // Uses its own codes 0, 1 and 2, separate from the UiHandler constants, although
            // DES_PROGRESS has the same value as code 2.
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    // 获取验证码恢复初始状态
                    case 0:
                        // Code 0 makes the get-code button tappable again; sent on countdown end,
                        // on failed code requests and on cancel.
                        getCodeButton.setClickable(true);
                        getCodeButton.setBackgroundResource(R.drawable.wi_login_button);
                        getCodeButton.setText(R.string.loginwi_get_identicode);
                        break;


                    case 1:
                        // 设置背景
                        getCodeButton.setClickable(false);
                        getCodeButton.setBackgroundColor(Color.GRAY);
                        // 显示倒计时
                        int curTime = (Integer) msg.obj;
                        // The remaining seconds come in msg.obj from TimeCount.onTick; for 42 the
                        // button reads "42" followed by the dynamic_showtime string.
                        getCodeButton.setText(String.valueOf(curTime)
                                + LocalWiLoginActivity.this.getString(R.string.dynamic_showtime));
                        break;


                    // Also reached when the get-code click handler sends DES_PROGRESS, whose value
                    // is 2, so the button is greyed while the request is pending.
                    case 2:
                        // 设置背景
                        getCodeButton.setClickable(false);
                        getCodeButton.setBackgroundColor(Color.GRAY);
                        break;


                    default:
                        break;

                }
            }

        };

    /**
     * Static and replaced in onCreate; every posting helper checks it for null, so messages sent
     * before onCreate finishes are dropped.
     */
    private static UiHandler uiHandler;

    private String errorMessage = null;

    // 打开匿名登录界面
    private void startGuestLogin(Bitmap verifyCodeImage)
    {
        // Called from a verifyCodeServlet callback, so a missing image is reported by posting a
        // toast message rather than showing it directly.
        if (verifyCodeImage == null)
        {
            Message cur_message = new Message();
            cur_message.what = GUEST_VERIFY_ERROR_TOAST;
            if (null != uiHandler)
            {
                uiHandler.sendMessage(cur_message);
            }
            return;
        }

        Intent intent = new Intent(this, GuestLoginActivity.class);
        intent.putExtra("serverurl", serverUrl);
        intent.putExtra("bitmap", verifyCodeImage);
        // The layout id doubles as the request code; onActivityResult finishes this screen when
        // the guest screen returns RESULT_OK.
        startActivityForResult(intent, R.layout.guest_login);
    }

    /**
     * Holds the activity weakly so queued messages do not keep a finished activity reachable.
     */
    static class UiHandler extends Handler
    {
        WeakReference<LocalWiLoginActivity> activityRef;

        UiHandler(LocalWiLoginActivity activity)
        {
            activityRef = new WeakReference<LocalWiLoginActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            final LocalWiLoginActivity activity = activityRef.get();

            switch (msg.what)
            {
                case DIS_PROGRESS:
                    activity.showProgressDialog();
                    break;


                case DES_PROGRESS:
                    activity.dismissProgressDialog();
                    break;


                // Runs startLocalWiActivity on the handler's thread, after both list callbacks
                // have updated the counts.
                case STAET_LOCAL_WI:
                    startLocalWiActivity(activity);
                    break;


                case GUEST_VERIFY_ERROR_TOAST:
                    Toast.makeText(activity, activity.getString(R.string.get_verify_code_fail), Toast.LENGTH_LONG).show();
                    break;


                // Shows errorMessage as a toast and then opens the change-password screen; posted
                // for login result 410112.
                case START_CHANGE_PWD_ACTIVITY:
                    Toast.makeText(activity, activity.errorMessage, Toast.LENGTH_LONG).show();
                    activity.startChangePwdActivity();
                    break;


                case DIS_VERIFY_IMAGE:
                    showVerifyImage(activity, (Bitmap) msg.obj);
                    break;


                // Clears the typed captcha after a failed login, since a new image is requested at
                // the same time.
                case CLEAR_VERIFY_CODE:
                    if (null != verifyCodeEditText)
                    {
                        verifyCodeEditText.setText("");
                    }
                    break;


                // Empties the password field after result 410101 or 410102; FOCUS_TRANSMIT is
                // posted right after it.
                case CLEAR_VERIFY_PWD:
                    if (null != passwordEditText)
                    {
                        passwordEditText.setText("");
                    }
                    break;


                case CLEAR_DYNAMIC_CODE:
                    if (null != dynamicCodeEditText)
                    {
                        dynamicCodeEditText.setText("");
                    }
                    break;


                case FOCUS_TRANSMIT:
                    if (null != passwordEditText)
                    {
                        passwordEditText.setFocusable(true);
                        passwordEditText.requestFocusFromTouch();
                    }
                    break;


                // Cancel path from the progress dialog: the dialog is closed and the pending WI
                // request cancelled.
                case Constants.HTTP_CANCEL:
                    activity.dismissProgressDialog();
                    WIInterface.cancelRequest();
                    break;


                default:
                    break;

            }
        }
    }

    /**
     * Packs the session details for LocalWIActivity; for a named login the password is read from
     * the field and encrypted at the moment this message is handled.
     */
    static void startLocalWiActivity(LocalWiLoginActivity activity)
    {
        Intent intent = new Intent(activity, LocalWIActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing LocalWIActivity
        // instance in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Bundle bundle = new Bundle();
        bundle.putString("servername", activity.serverName);
        bundle.putString("serverurl", activity.serverUrl);
        bundle.putString("username", activity.userName);

        // Guest logins encrypt the decryptedPassword field and then set it to null so the plain
        // text is not kept.
        if (activity.guestLoginFlag == 1)
        {
            bundle.putString("userpassword", KmcEncrypter.encrypt(activity.decryptedPassword));
            activity.decryptedPassword = null;
        }
        else
        {
            // A missing password field yields encrypt(null) rather than an exception here.
            bundle.putString("userpassword",
                    KmcEncrypter.encrypt(passwordEditText != null ? passwordEditText.getText().toString() : null));
        }
        bundle.putInt("_id", activity.accountId);
        bundle.putInt("userrememberpassword", activity.rememberPasswordFlag);
        bundle.putInt("vmcount", activity.vmCount);
        bundle.putInt("appcount", activity.appCount);
        bundle.putString("domain", activity.domain);
        bundle.putInt("ignorecert", activity.ignoreCert);
        bundle.putInt("guestlogin", activity.guestLoginFlag);
        bundle.putInt("ispasswordright", activity.passwordRightFlag);
        bundle.putBoolean("isEmergencyLogin", activity.isEmergencyLogin);

        intent.putExtras(bundle);

        // Any result from the main tab screen makes onActivityResult finish this login screen.
        activity.startActivityForResult(intent, R.layout.main_tab_layout);
    }

    /**
     * Shows the new captcha, or a toast when decoding produced no bitmap; the image view exists
     * only after adjustLayout ran with hasVerifyCode true.
     */
    static void showVerifyImage(LocalWiLoginActivity activity, Bitmap verifyCodeImage)
    {
        if (verifyCodeImage == null)
        {
            Toast.makeText(activity, R.string.get_verify_code_fail, Toast.LENGTH_LONG).show();
            return;
        }
        else
        {
            if (activity.verifyImageView != null)
            {
                activity.verifyImageView.setImageBitmap(verifyCodeImage);
            }
        }
    }

    /**
     * Posts a bare message code to uiHandler, dropping it when the handler is not yet created.
     */
    private void sendUiMessage(int messageId)
    {
        Message cur_message = new Message();
        cur_message.what = messageId;
        if (null != uiHandler)
        {
            uiHandler.sendMessage(cur_message);
        }
    }

    /**
     * Reuses the open dialog if there is one; dismissProgressDialog sets it to null, so the next
     * call builds a new dialog.
     */
    public void showProgressDialog()
    {
        if (progressDialog == null)
        {
            // This activity is passed as the CustomProgressListener, which is how a cancel reaches
            // onCustomProgressCancel.
            progressDialog = new CustomProgressDialog(this, true, this);
        }
        progressDialog.show();
    }

    /**
     * Modal message with a single OK button that only closes it; used for empty-field checks.
     */
    public void showAlert(String alert_msg)
    {
        CustomAlertDialog.DefaultDialog loginStateChangeDialog = new CustomAlertDialog.DefaultDialog(this);

        loginStateChangeDialog.setMessage(alert_msg);

        loginStateChangeDialog.setPositiveButton(getString(R.string.hdp_commons_ok), null);

        CustomAlertDialog alert = loginStateChangeDialog.create();
        alert.show();
    }

    /**
     * Opens password change with the stored encrypted password and isLogin true; its RESULT_OK
     * carries CURID back through onActivityResult.
     */
    public void startChangePwdActivity()
    {
        Intent intent = new Intent(this, ChangeUserPwdActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Bundle bundle = new Bundle();
        bundle.putString("servername", serverName);
        bundle.putString("serverurl", serverUrl);
        bundle.putString("username", userName);
        bundle.putString("userpassword", userPassword);
        bundle.putInt("_id", accountId);
        bundle.putInt("userrememberpassword", rememberPasswordFlag);
        bundle.putString("domain", domain);
        bundle.putInt("ignorecert", ignoreCert);
        bundle.putBoolean("isLogin", true);

        intent.putExtras(bundle);

        startActivityForResult(intent, R.layout.change_user_pwd);
    }

    /**
     * Used only by the get-code button: it sends a login with no dynamic code and no captcha, and
     * because waitingForLoginMessage was set first, onLoginDone treats the result as a request for
     * a code.
     */
    private void doLogin()
    {
        serverUrl = serverUrl.toLowerCase(Locale.ENGLISH);
        if (serverUrl.startsWith("https://") || serverUrl.startsWith("http://"))
        {
            if (!serverUrl.startsWith("https://") && serverUrl.startsWith("http://"))
            {
                serverUrl = "https://" + serverUrl.substring(7);
            }
        }
        else
        {
            serverUrl = "https://" + serverUrl;
        }

        if (userNameEditText != null)
        {
            userName = userNameEditText.getText().toString();
        }

        // Clears the waiting flag and sends code 0 to re-enable the get-code button, since no
        // request will produce an onLoginDone to reset it.
        if (TextUtils.isEmpty(userName))
        {
            showAlert(getString(R.string.loginwi_login_empty_username));
            waitingForLoginMessage = false;
            messageHandler.sendEmptyMessage(0);

            return;
        }

        if (passwordEditText.getText().toString() == null)
        {
            showAlert(getString(R.string.loginwi_login_empty_password));

            return;
        }

        // The password is passed as a char array so the copy can be handed to
        // AuthUtils.clearPasswd once the call returns.
        char[] pwd = passwordEditText.getText().toString().toCharArray();

        showProgressDialog();

        loginCancelled = false;
        // Dynamic code and captcha are null and the last argument false, so this request carries
        // only username, password and device identifier.
        WIInterface.loginWi(serverUrl, domain, userName, pwd, null, deviceIdentifier, null, "android",
                Constants.domainNum, false);

        AuthUtils.clearPasswd(pwd);
    }

    /**
     * Fetches a fresh captcha when the image is tapped; the callback posts DIS_VERIFY_IMAGE, and a
     * null response posts the failure toast while a null image string is ignored.
     */
    private void requestVerifyCode()
    {
        WIInterface.verifyVcodeServlet(serverUrl, "1", deviceIdentifier, rsp ->
        {
            if (rsp == null)
            {
                Message cur_message = new Message();
                cur_message.what = GUEST_VERIFY_ERROR_TOAST;

                if (null != uiHandler)
                {
                    uiHandler.sendMessage(cur_message);
                }
                return;
            }
            String imageString = rsp.getCodeImage();
            if (imageString == null)
            {
                return;
            }
            else
            {
                verifyCodeBitmap = LibHDP.stringToBitmap(imageString);
                if (verifyCodeBitmap != null)
                {
                    Message cur_message = new Message();
                    cur_message.what = DIS_VERIFY_IMAGE;
                    cur_message.obj = verifyCodeBitmap;
                    if (null != uiHandler)
                    {
                        uiHandler.sendMessage(cur_message);
                    }
                }
            }
        });
    }

    /**
     * Sizes every form part from the shorter (S) and longer (L) side of the window and binds the
     * edit texts and their listeners; it runs from onCreate and on each configuration change, so
     * listeners are set again each time. For a 1080x1920 portrait window S=1080 and L=1920.
     */
    private void adjustLayout(int orientation)
    {
        Rect rect = new Rect();
        // During onCreate the decor view has not been laid out and reports 0, so the visible
        // display frame is used instead.
        this.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        visible_width = this.getWindow().getDecorView().getWidth();
        visible_height = this.getWindow().getDecorView().getHeight();
        if (0 == visible_width || 0 == visible_height)
        {
            visible_width = rect.width();
            visible_height = rect.height();
        }
        float loginViewSMallSize = (visible_width > visible_height) ? visible_height : visible_width;
        float loginViewLargeSize = (visible_width > visible_height) ? visible_width : visible_height;
        // This ratio is used only in the portrait branch below, which reads the orientation from
        // the resources rather than from the argument.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            logoTopMarginRatio = 0.05625f;
        }
        else
        {
            logoTopMarginRatio = 0.15625f;
        }
        ImageView loginLogo = (ImageView) findViewById(R.id.loginLogo);
        if (loginLogo != null)
        {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) loginLogo.getLayoutParams();
            // Sizes round to nearest by adding 0.5 before truncating: logo width
            // 0.5*1080+0.5=540.5 gives 540, height 0.1*1920+0.5 gives 192, portrait top margin
            // 0.15625*1920 gives 300.
            layoutParams.width = (int) (logoWidthRatio * loginViewSMallSize + 0.5f);
            layoutParams.height = (int) (logoHeightRatio * loginViewLargeSize + 0.5f);
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                // Landscape uses 3% of the longer side instead, e.g. 1920*0.03+0.5=58.1 gives 58.
                layoutParams.topMargin = (int) (loginViewLargeSize * 0.03 + 0.5);
            }
            else
            {
                layoutParams.topMargin = (int) (logoTopMarginRatio * loginViewLargeSize + 0.5f);
            }

            loginLogo.setLayoutParams(layoutParams);
            loginLogo.setVisibility(View.VISIBLE);
        }
        LinearLayout loginLayout = (LinearLayout) findViewById(R.id.loginLayout);
        if (loginLayout != null)
        {
            ViewGroup.LayoutParams para = loginLayout.getLayoutParams();
            // Form box is 0.75*S by 0.308*L, e.g. 810 by 591 for S=1080, L=1920, with about 36 px
            // padding from 0.0334*S.
            para.width = (int) (loginLayoutWidthRatio * loginViewSMallSize + 0.5f);
            para.height = (int) (loginLayoutHeightRatio * loginViewLargeSize + 0.5f);
            loginLayout.setLayoutParams(para);
            int login_padding = (int) (loginPaddingRatio * loginViewSMallSize + 0.5f);
            loginLayout.setPadding(login_padding, login_padding, login_padding, login_padding);
        }
        RelativeLayout userNameLayout = (RelativeLayout) findViewById(R.id.loginUserLayout);

        this.userNameEditText = (EditText) findViewById(R.id.loginUser);
        userNameEditText.setTypeface(null, Typeface.NORMAL);
        // An incoming username is shown as text; otherwise the field shows the hint.
        if ((userName != null) && (!userName.isEmpty()))
        {
            userNameEditText.setText(userName);
        }
        else
        {
            userNameEditText.setHint(R.string.loginwi_username_hint);
        }
        if (userNameLayout != null)
        {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) userNameLayout.getLayoutParams();
            // Input rows are 0.05*L tall (96 px for L=1920) with 0.016*S margins on all sides (17
            // px for S=1080).
            layoutParams.height = (int) (inputHeightRatio * loginViewLargeSize + 0.5f);
            layoutParams.topMargin = (int) (marginRatio * loginViewSMallSize + 0.5f);
            layoutParams.leftMargin = (int) (marginRatio * loginViewSMallSize + 0.5f);
            layoutParams.rightMargin = (int) (marginRatio * loginViewSMallSize + 0.5f);
            layoutParams.bottomMargin = (int) (marginRatio * loginViewSMallSize + 0.5f);
            userNameLayout.setLayoutParams(layoutParams);
            int padding = (int) (inputPaddingRatio * loginViewSMallSize + 0.5f);
            userNameLayout.setPadding(padding, padding, padding, padding);
        }
        /** 用户密码设置Layout **/
        RelativeLayout userPassLayout = (RelativeLayout) findViewById(R.id.loginPassLayout);
        if (userPassLayout != null)
        {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) userPassLayout.getLayoutParams();
            layoutParams.height = (int) (inputHeightRatio * loginViewLargeSize + 0.5f);
            layoutParams.topMargin = (int) (marginRatio * loginViewSMallSize + 0.5f);
            layoutParams.leftMargin = (int) (marginRatio * loginViewSMallSize + 0.5f);
            layoutParams.rightMargin = (int) (marginRatio * loginViewSMallSize + 0.5f);
            layoutParams.bottomMargin = (int) (marginRatio * loginViewSMallSize + 0.5f);
            userPassLayout.setLayoutParams(layoutParams);
            int padding = (int) (inputPaddingRatio * loginViewSMallSize + 0.5f);
            userPassLayout.setPadding(padding, padding, padding, padding);
            this.passwordEditText = (EditText) findViewById(R.id.loginPass);
            passwordEditText.setTypeface(null, Typeface.NORMAL);
            // Shows typed characters as asterisks using UserLoginActivity's transformation.
            passwordEditText.setTransformationMethod(new UserLoginActivity.AsteriskPasswordTransformationMethod());
            // Long-click disabled and an action-mode callback whose onCreateActionMode returns
            // false, so the copy and paste menu cannot open on the password field.
            passwordEditText.setLongClickable(false);
            passwordEditText.setImeOptions(1 << 28);
            passwordEditText.setCustomSelectionActionModeCallback(new ActionMode.Callback()
                {
                    public boolean onCreateActionMode(ActionMode mode, Menu menu)
                    {
                        return false;
                    }

                    public boolean onPrepareActionMode(ActionMode mode, Menu menu)
                    {
                        return false;
                    }

                    public boolean onActionItemClicked(ActionMode mode, MenuItem item)
                    {
                        return false;
                    }

                    public void onDestroyActionMode(ActionMode mode)
                    {
                    }
                });
            if ((userPassword != null) && (!userPassword.isEmpty()))
            {
                // Decrypted only to prefill the field; the local variable hides the field of the
                // same name, which is left unchanged.
                String decryptedPassword = KmcEncrypter.decrypt(userPassword);
                passwordEditText.setText(decryptedPassword);
            }
            else
            {
                passwordEditText.setHint(R.string.enter_password);
            }
        }
        // Dynamic-code row is set up only when enabled; otherwise dynamicCodeEditText and
        // getCodeButton stay unbound by this call.
        if (dynamicCodeEnabled == true)
        {
            LinearLayout dynamicCodeLayout = (LinearLayout) findViewById(R.id.loginDynamiCodeLayout);
            dynamicCodeLayout.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) dynamicCodeLayout.getLayoutParams();
            layoutParams.height = (int) (inputHeightRatio * loginViewLargeSize + 0.5f);
            layoutParams.topMargin = (int) (dynamicCodeTopMarginRatio * loginViewLargeSize + 0.5f);
            layoutParams.leftMargin = (int) (marginRatio * loginViewSMallSize + 0.5f);
            layoutParams.rightMargin = (int) (marginRatio * loginViewSMallSize + 0.5f);
            layoutParams.bottomMargin = (int) (marginRatio * loginViewSMallSize + 0.5f);
            dynamicCodeLayout.setLayoutParams(layoutParams);

            int padding = (int) (inputPaddingRatio * loginViewSMallSize + 0.5f);
            // The row itself gets no padding; the computed padding is applied to the code field
            // inside it.
            dynamicCodeLayout.setPadding(0, 0, 0, 0);

            this.dynamicCodeEditText = (EditText) findViewById(R.id.loginIndentiCode);
            dynamicCodeEditText.setTypeface(null, Typeface.NORMAL);
            getCodeButton = (Button) findViewById(R.id.logingetDenamiCode);

            // Without automatic SMS the button is made INVISIBLE, which still keeps its space in
            // the row.
            if (smsOtpAuto == 0)
            {
                dynamicCodeEditText.setPadding(padding, padding, padding, padding);
                getCodeButton.setVisibility(View.INVISIBLE);
            }
            else
            {
                // Side by side, the field takes 0.37*S and the button 0.28*S, e.g. 400 px and 302
                // px for S=1080, both 0.05*L tall.
                LinearLayout.LayoutParams dynamicCodeEditTextParam = new LinearLayout.LayoutParams(
                        (int) (codeInputWidthRatio * loginViewSMallSize + 0.5f),
                        (int) (inputHeightRatio * loginViewLargeSize + 0.5f));
                dynamicCodeEditText.setLayoutParams(dynamicCodeEditTextParam);

                dynamicCodeEditText.setPadding(padding, padding, padding, padding);
                LinearLayout.LayoutParams getCodeButtonParam = new LinearLayout.LayoutParams(
                        (int) (codeButtonWidthRatio * loginViewSMallSize + 0.5f),
                        (int) (inputHeightRatio * loginViewLargeSize + 0.5f));
                getCodeButton.setLayoutParams(getCodeButtonParam);
                getCodeButton.setPadding(0, 0, 0, 0);
                getCodeButton.setVisibility(View.VISIBLE);
            }
            // 已有用户名和密码时，焦点移到动态码输入框
            if ((userName != null) && (userPassword != null))
            {
                dynamicCodeEditText.setFocusable(true);
                dynamicCodeEditText.requestFocusFromTouch();
            }

            // A get-code tap greys the button through code 2, marks the next onLoginDone as a code
            // request, and sends the credential-only login.
            getCodeButton.setOnClickListener(v ->
            {
                messageHandler.sendEmptyMessage(DES_PROGRESS);
                waitingForLoginMessage = true;
                doLogin();
            });
        }
        // Captcha row reuses the dynamic-code sizes: text field 0.37*S wide and image 0.28*S wide.
        if (hasVerifyCode)
        {
            LinearLayout verifyLayout = (LinearLayout) findViewById(R.id.loginVerifyCodeLayout);
            verifyLayout.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) verifyLayout.getLayoutParams();
            layoutParams.height = (int) (inputHeightRatio * loginViewLargeSize + 0.5f);
            layoutParams.topMargin = (int) (dynamicCodeTopMarginRatio * loginViewLargeSize + 0.5f);
            layoutParams.leftMargin = (int) (marginRatio * loginViewSMallSize + 0.5f);
            layoutParams.rightMargin = (int) (marginRatio * loginViewSMallSize + 0.5f);
            layoutParams.bottomMargin = (int) (marginRatio * loginViewSMallSize + 0.5f);
            verifyLayout.setLayoutParams(layoutParams);

            int padding = (int) (inputPaddingRatio * loginViewSMallSize + 0.5f);
            verifyLayout.setPadding(0, 0, 0, 0);

            this.verifyCodeEditText = (EditText) findViewById(R.id.loginVerifyCode);
            verifyCodeEditText.setTypeface(null, Typeface.NORMAL);
            verifyImageView = (ImageView) findViewById(R.id.verifyimage);

            LinearLayout.LayoutParams verifyCodeEditTextParam = new LinearLayout.LayoutParams(
                    (int) (codeInputWidthRatio * loginViewSMallSize + 0.5f),
                    (int) (inputHeightRatio * loginViewLargeSize + 0.5f));
            verifyCodeEditText.setLayoutParams(verifyCodeEditTextParam);

            verifyCodeEditText.setPadding(padding, padding, padding, padding);
            LinearLayout.LayoutParams verifyImageViewParam = new LinearLayout.LayoutParams(
                    (int) (codeButtonWidthRatio * loginViewSMallSize + 0.5f),
                    (int) (inputHeightRatio * loginViewLargeSize + 0.5f));
            verifyImageView.setLayoutParams(verifyImageViewParam);
            verifyImageView.setPadding(0, 0, 0, 0);
            verifyImageView.setVisibility(View.VISIBLE);
            // Reapplies the current captcha, which after a rotation is the latest one fetched.
            if (verifyCodeBitmap != null)
            {
                verifyImageView.setImageBitmap(verifyCodeBitmap);
            }

            // Tapping the image requests a new captcha from the server.
            verifyImageView.setOnClickListener(v ->
            {
                requestVerifyCode();
            });
        }
        LinearLayout loginButton = (LinearLayout) findViewById(R.id.loginButton);
        if (loginButton != null)
        {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) loginButton.getLayoutParams();
            layoutParams.height = (int) (loginButtonHeightRatio * loginViewLargeSize + 0.5f);
            layoutParams.topMargin = (int) (loginButtonTopMarginRatio * loginViewSMallSize + 0.5f);
            layoutParams.leftMargin = (int) (loginButtonSideMarginRatio * loginViewSMallSize + 0.5f);
            layoutParams.rightMargin = (int) (loginButtonSideMarginRatio * loginViewSMallSize + 0.5f);
            layoutParams.bottomMargin = (int) (loginButtonSideMarginRatio * loginViewSMallSize + 0.5f);
            loginButton.setLayoutParams(layoutParams);
            TextView loginButtonText = (TextView) findViewById(R.id.loginButtonText);
            // Text size is in pixels, 0.035*S, e.g. 37.8 px for S=1080.
            loginButtonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.035f * loginViewSMallSize);
            final Drawable background = loginButton.getBackground();
            // The listener consumes every touch by returning true, so login is started on
            // ACTION_UP here rather than through a click listener.
            loginButton.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    @SuppressLint("NewApi")
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        if (event.getAction() == MotionEvent.ACTION_DOWN)
                        {
                            // Pressed state is drawn as a solid colour; the original background
                            // saved above is restored on ACTION_UP.
                            loginButton.setBackgroundColor(0xff0000ff);
                        }
                        if (MotionEvent.ACTION_UP == event.getAction())
                        {
                            loginButton.setBackground(background);
                            // 触屏发生登录事件
                            attemptLogin();
                        }
                        return true;
                    }
                });
        }
        // The guest area stays hidden when both prompt strings are empty.
        if (TextUtils.isEmpty(this.anonymousEnString) && TextUtils.isEmpty(this.anonymousZhString))
        {
            Log.e(TAG, "anonymoutEnString is null");
        }
        else
        {
            LinearLayout guestLayout = (LinearLayout) findViewById(R.id.GuestLogin);
            guestLayout.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) guestLayout.getLayoutParams();
            layoutParams.width = (int) (guestLayoutWidthRatio * loginViewSMallSize + 0.5f);
            // Height has no +0.5 and so truncates, e.g. 0.13*1920=249.6 gives 249.
            layoutParams.height = (int) (guestLayoutHeightRatio * loginViewLargeSize);
            guestLayout.setLayoutParams(layoutParams);
            int guest_padding = (int) (loginPaddingRatio * loginViewSMallSize + 0.5f);
            guestLayout.setPadding(guest_padding, 0, guest_padding, 0);
            guestMessageView = (TextView) findViewById(R.id.GuestLoginMessage);
            guestMessageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, guestTextSizeRatio * loginViewSMallSize);
            // Only "en" and "zh" set the message text; for other languages the text view keeps its
            // layout text.
            String language = Locale.getDefault().getLanguage();
            if ("en".equals(language))
            {
                guestMessageView.setText(anonymousEnString);
                if (anonymousEnString == null || anonymousEnString.isEmpty())
                {
                    guestMessageView.setVisibility(View.INVISIBLE);
                }
            }
            else if ("zh".equals(language))
            {
                guestMessageView.setText(anonymousZhString);
                if (anonymousZhString == null || anonymousZhString.isEmpty())
                {
                    guestMessageView.setVisibility(View.INVISIBLE);
                }
            }
        }
        // Rebinds both fields by id so the key listeners below go to the current views.
        userNameEditText = (EditText) findViewById(R.id.loginUser);
        passwordEditText = (EditText) findViewById(R.id.loginPass);
        // 设置滑动layout的位置
        scrollRoot = (ScrollView) findViewById(R.id.scroll_root);
        // Scrolls by half the visible height, e.g. 960 px for a 1920 px tall window, so the form
        // is brought into view.
        scrollRoot.scrollTo(0, (int) visible_height / 2);
        // 给所有输入栏添加监听事件
        ArrayList<EditText> editTextArray = new ArrayList<EditText>();
        editTextArray.add(userNameEditText);
        editTextArray.add(passwordEditText);
        if (dynamicCodeEnabled == true)
        {
            editTextArray.add(dynamicCodeEditText);
        }
        if (hasVerifyCode)
        {
            editTextArray.add(verifyCodeEditText);
        }
        // Each visible input gets the same key listener, so Enter in any of them submits the form.
        for (final EditText cur_editText : editTextArray)
        {
            cur_editText.setOnKeyListener(new View.OnKeyListener()
                {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event)
                    {
                        // Only Enter released on a hardware keyboard source triggers login; other
                        // keys fall through to the default handling.
                        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                                && event.getSource() == InputDevice.SOURCE_KEYBOARD)
                        {
                            attemptLogin();
                            return true;
                        }
                        return false;
                    }
                });
        }
    }

    /**
     * Posts STAET_LOCAL_WI so startLocalWiActivity runs on the UI handler's thread rather than
     * inside the app-list callback.
     */
    static void sendStartLocalWiMessage(LocalWiLoginActivity activity)
    {
        Message cur_message = new Message();
        cur_message.what = STAET_LOCAL_WI;
        if (null != uiHandler)
        {
            uiHandler.sendMessage(cur_message);
        }
    }

    @Override
    protected void attachBaseContext(Context newbase)
    {
        // Wraps the base context through LocaleHelper so resources load in the language it
        // selects.
        super.attachBaseContext(LocaleHelper.onAttach(newbase));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request codes are the layout ids used when each activity was started.
        switch (requestCode)
        {
            case R.layout.main_tab_layout:
                finish();
                break;


            case R.layout.guest_login:
                if (resultCode == RESULT_OK)
                {
                    finish();
                }
                break;


            case R.layout.change_user_pwd:
                if (resultCode == RESULT_OK)
                {
                    // Forwards the CURID returned by the change-password screen to this screen's
                    // caller, defaulting to 0.
                    int resultIndex = data.getIntExtra("CURID", 0);
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("CURID", resultIndex);
                    setResult(RESULT_OK, resultIntent);
                }
                finish();
                break;


            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Resizes the form for the new orientation before the base class handles the change.
        adjustLayout(newConfig.orientation);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        setContentView(R.layout.local_wi_login);

        context = this;

        Intent curIntent = this.getIntent();
        // With no intent the method returns before the layout, listener and handlers are set up.
        if (null == curIntent)
        {
            return;
        }

        Bundle bundle = curIntent.getExtras();
        if (null != bundle)
        {
            // The same https normalisation as doLogin and attemptLogin, skipped when no URL was
            // passed.
            serverUrl = bundle.getString("serverurl");
            // WI URL大小写统一
            if (serverUrl != null)
            {
                serverUrl = serverUrl.toLowerCase(Locale.ENGLISH);
                if (serverUrl.startsWith("https://") || serverUrl.startsWith("http://"))
                {
                    if (!serverUrl.startsWith("https://") && serverUrl.startsWith("http://"))
                    {
                        serverUrl = "https://" + serverUrl.substring(7);
                    }
                }
                else
                {
                    serverUrl = "https://" + serverUrl;
                }
            }
            serverName = bundle.getString("servername");
            userName = bundle.getString("username");
            userPassword = bundle.getString("userpassword");

            accountId = bundle.getInt("_id");
            rememberPasswordFlag = bundle.getInt("userrememberpassword");
            smsOtpAuto = bundle.getInt("smsotpauto");
            dynamicCodeEnabled = bundle.getBoolean("dynamicode");
            domain = bundle.getString("domain");
            ignoreCert = bundle.getInt("ignorecert");
            anonymousFlag = bundle.getInt("anonymous");
            anonymousEnString = bundle.getString("anonymousenstring");
            anonymousZhString = bundle.getString("anonymouszhstring");
            passwordRightFlag = bundle.getInt("ispasswordright");
            hasVerifyCode = bundle.getBoolean("hasvcode");
            Log.i(TAG, "mHasvcode:" + hasVerifyCode);
            if (hasVerifyCode)
            {
                // The captcha arrives as encoded image bytes and is decoded here so adjustLayout
                // can show it at once.
                byte[] image = bundle.getByteArray("verifycode");
                verifyCodeBitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
            }
        }

        // Runs before the device identifier, listener and uiHandler are set, so only view setup
        // may depend on it.
        adjustLayout(this.getResources().getConfiguration().orientation);

        // The assignment inside the condition stores the identifier whether or not it is empty.
        if (TextUtils.isEmpty(deviceIdentifier = NetInfoUtils.getDeviceBindingIdentifier(context)))
        {

            // Falls back to the identifier saved by an earlier run; if that is empty too, a dialog
            // offers to open the system settings.
            deviceIdentifier = getSharedPreferences("MainActivityShared", Context.MODE_PRIVATE).getString("ID_IDENTIFIER", null);
            if (TextUtils.isEmpty(deviceIdentifier))
            {

                CustomAlertDialog.DefaultDialog builder = new CustomAlertDialog.DefaultDialog(this);
                builder.setTitle(getString(R.string.hdp_commons_prompt));
                builder.setMessage(getString(R.string.message));
                builder.setPositiveButton(getString(R.string.go_set), v -> startActivity(new Intent(Settings.ACTION_SETTINGS)));
                builder.setNegativeButton(getString(R.string.hdp_commons_cancel), null);

                CustomAlertDialog alertDialog = builder.create();
                alertDialog.setCancelable(true);
                alertDialog.show();
            }
        }
        else
        {
            SharedPreferences sharedPreferences = getSharedPreferences("MainActivityShared", Context.MODE_PRIVATE);

            // Saves the identifier only when nothing is stored yet, leaving an existing value
            // untouched.
            if (sharedPreferences.getString("ID_IDENTIFIER", null) == null
                    || sharedPreferences.getString("ID_IDENTIFIER", null).equals(""))
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("ID_IDENTIFIER", deviceIdentifier);
                editor.commit();
            }
        }

        // Registered here and again in onResume, so the listener is this instance whenever the
        // screen is in front.
        WIInterface.setListener(this);
        // Created after adjustLayout, so messages posted before this point are dropped by the null
        // checks.
        uiHandler = new UiHandler(this);
        // 60000 ms with 1000 ms ticks gives about one tick per second, each shown as remaining
        // seconds on the get-code button.
        countDownTimer = new TimeCount(60000L, 1000L);
        errorHandler = new HandleErrorCode(context, serverUrl);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The base class builds the menu and user_menu_text, which is then labelled as a login
        // entry.
        boolean result = super.CreateHDPOptionsMenu(menu);
        user_menu_text.setText(getString(R.string.hdp_commons_login));
        return result;
    }

    @Override
    public void onCustomProgressCancel()
    {
        // Flags the pending request so the next callback that checks it discards its result.
        loginCancelled = true;
        Message cur_message = new Message();
        // HTTP_CANCEL is handled by the UI handler: it closes the progress dialog and cancels the
        // pending WI request.
        cur_message.what = Constants.HTTP_CANCEL;
        if (null != uiHandler)
        {
            uiHandler.sendMessage(cur_message);
        }
    };

    /**
     * Listener callback for the VM list; it fetches the app list, then decides from appCount and
     * the stored vmCount whether to open LocalWIActivity or finish.
     */
    @Override
    public void onGetVmlistDone(GetVMListRsp rsp, int errcode)
    {
        // A cancelled login stops here without fetching apps.
        if (loginCancelled)
        {
            loginCancelled = false;
            return;
        }

        loginCancelled = false;

        WIInterface.getAppList(serverUrl, new WIInterface.OnResultCallback()
            {
                @Override
                public void onResult(Object result)
                {
                    GetVMListRsp rsp = (GetVMListRsp) result;

                    // A null response, a missing list or an empty list all count as zero apps and
                    // clear the stored app list.
                    if (rsp == null || rsp.getAppInfos() == null || rsp.getAppInfos().size() == 0)
                    {
                        if (loginCancelled)
                        {
                            loginCancelled = false;
                            return;
                        }
                        appCount = 0;
                        LibHDP.setAppListRsp(null);
                    }
                    else
                    {
                        if (loginCancelled)
                        {
                            loginCancelled = false;
                            return;
                        }
                        appCount = rsp.getAppInfos().size();
                        LibHDP.setAppListRsp(rsp);
                    }

                    // With vmCount 2 and appCount 0 the else branch opens LocalWIActivity; only
                    // when both are 0 does the screen toast and close.
                    if ((appCount == 0) && (vmCount == 0))
                    {
                        sendDismissProgressMessage();
                        if (loginCancelled)
                        {
                            loginCancelled = false;
                        }
                        else
                        {
                            String str = getString(R.string.no_desktop_app);
                            errorHandler.showToast(str);
                            // RESULT_CANCELED tells the caller this login produced nothing to
                            // open.
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    }
                    else
                    {
                        sendDismissProgressMessage();
                        if (loginCancelled)
                        {
                            loginCancelled = false;
                        }
                        else
                        {
                            sendStartLocalWiMessage(LocalWiLoginActivity.this);
                        }
                    }
                }
            });
    }

    /**
     * Handles two kinds of result: a dynamic-code request when waitingForLoginMessage is set, and
     * a full login otherwise, where success leads on to the VM list.
     */
    @Override
    public void onLoginDone(LoginRSP rsp, int error_code)
    {
        Log.i(TAG, "onLoginDone Begin...isGetMessage: " + waitingForLoginMessage);
        if (waitingForLoginMessage)
        {
            // Default code, replaced by the server's result code when a response is present.
            int errorCode = -100;
            if (loginCancelled)
            {
                loginCancelled = false;
                waitingForLoginMessage = false;
                messageHandler.sendEmptyMessage(0);
                return;
            }

            // Result code 0 means the code request went through; the countdown starts and the
            // button stays greyed until onFinish.
            if (rsp != null && rsp.getResultCode() == 0)
            {
                sendDismissProgressMessage();
                countDownTimer.start();
            }
            else if (rsp != null && 410224 == rsp.getResultCode())
            {
                // Result 410224 only re-enables the button and closes the dialog, with no message.
                messageHandler.sendEmptyMessage(0);
                sendDismissProgressMessage();
            }
            else if (rsp != null
                    && (410101 == rsp.getResultCode() || 410102 == rsp.getResultCode()))
            {
                // Results 410101 and 410102 also empty the password field, return focus to it and
                // show the error.
                messageHandler.sendEmptyMessage(0);
                sendDismissProgressMessage();
                sendUiMessage(CLEAR_VERIFY_PWD);
                Message cur_message = new Message();
                cur_message.what = FOCUS_TRANSMIT;
                if (null != uiHandler)
                {
                    uiHandler.sendMessage(cur_message);
                }
                errorCode = rsp.getResultCode();
                errorHandler.showErrorCode(errorCode);
            }
            else
            {
                messageHandler.sendEmptyMessage(0);
                sendDismissProgressMessage();
                // A null response has no code to show, so a generic failure toast is used.
                if (rsp != null)
                {
                    errorCode = rsp.getResultCode();
                    errorHandler.showErrorCode(errorCode);
                }
                else
                {
                    String remindText = getString(R.string.get_message_fail);
                    errorHandler.showToast(remindText);
                }
            }
            // Cleared after any handled result so the next onLoginDone is read as a full login.
            waitingForLoginMessage = false;
        }
        else
        {
            // A failure is either a missing response or a non-zero error_code; a response with
            // error_code 0 is taken as success.
            if ((rsp == null) || (error_code != 0))
            {
                sendDismissProgressMessage();

                int errorCode = -100;
                if (error_code != 0 && rsp != null)
                {
                    errorCode = rsp.getResultCode();
                    // Result 410408 shows the code, marks an emergency login and still fetches the
                    // VM list.
                    if ((410408 == errorCode))
                    {
                        if (loginCancelled)
                        {
                            loginCancelled = false;
                            return;
                        }
                        String str = "" + errorCode;
                        errorHandler.showToast(str);
                        this.isEmergencyLogin = true;

                        loginCancelled = false;
                        String identifier = NetInfoUtils.getDeviceBindingIdentifier(this);

                        // Only stores vmCount and the VM list; a response with a non-zero result
                        // code leaves both unchanged.
                        WIInterface.getVmList(serverUrl, identifier, new WIInterface.OnResultCallback()
                            {
                                @Override
                                public void onResult(Object result)
                                {
                                    GetVMListRsp rsp = (GetVMListRsp) result;
                                    if (null == rsp)
                                    {
                                        vmCount = 0;
                                        LibHDP.setVmListRsp(null);
                                    }
                                    else if (rsp.getResultCode() == 0)
                                    {
                                        ArrayList<VmModel> curVmlist = rsp.getVms();
                                        if (null != curVmlist)
                                        {
                                            LibHDP.setVmListRsp(rsp);
                                            vmCount = curVmlist.size();
                                        }
                                        else
                                        {
                                            vmCount = 0;
                                            LibHDP.setVmListRsp(null);
                                        }
                                    }
                                }
                            });
                    }
                    else if (errorCode == 410112)
                    {
                        errorHandler.showErrorCode(errorCode);
                        Message cur_message = new Message();
                        cur_message.what = START_CHANGE_PWD_ACTIVITY;
                        if (null != uiHandler)
                        {
                            uiHandler.sendMessage(cur_message);
                        }
                    }
                    else if (410101 == errorCode
                            || 410102 == errorCode)
                    {
                        sendUiMessage(CLEAR_VERIFY_PWD);
                        Message cur_message = new Message();
                        cur_message.what = FOCUS_TRANSMIT;
                        if (null != uiHandler)
                        {
                            uiHandler.sendMessage(cur_message);
                        }
                        errorHandler.showErrorCode(errorCode);
                    }
                    else
                    {
                        errorHandler.showErrorCode(errorCode);
                    }
                    // Checked after the branch above, so a cancel during these cases skips the
                    // field clearing and captcha refresh below.
                    if (loginCancelled)
                    {
                        loginCancelled = false;
                        return;
                    }
                }
                else if (error_code == -10)
                {
                    Log.e(TAG, "onLoginDone errocode == -10");
                }
                else
                {
                    Log.e(TAG, "onLoginDone errocode:" + error_code);
                    if (loginCancelled)
                    {
                        loginCancelled = false;
                        return;
                    }

                    String str = getString(R.string.connect_wi_error);
                    errorHandler.showToast(str);
                }

                // 如果需要动态码验证，如果发生错误需要清空动态码
                if (dynamicCodeEnabled)
                {
                    // The code field is emptied since a submitted code is not kept for the next
                    // try.
                    sendUiMessage(CLEAR_DYNAMIC_CODE);
                }

                // A failed login refreshes the captcha image and clears its text field so the user
                // types the new code.
                if (hasVerifyCode)
                {
                    WIInterface.verifyVcodeServlet(serverUrl, "1", deviceIdentifier, vcodeRsp ->
                    {
                        if (vcodeRsp == null)
                        {
                            Message cur_message = new Message();
                            cur_message.what = GUEST_VERIFY_ERROR_TOAST;

                            if (null != uiHandler)
                            {
                                uiHandler.sendMessage(cur_message);
                            }
                            return;
                        }
                        String imageString = vcodeRsp.getCodeImage();
                        if (imageString == null)
                        {
                            return;
                        }
                        else
                        {
                            verifyCodeBitmap = LibHDP.stringToBitmap(imageString);
                            if (verifyCodeBitmap != null)
                            {
                                Message cur_message = new Message();
                                cur_message.what = DIS_VERIFY_IMAGE;
                                cur_message.obj = verifyCodeBitmap;
                                if (null != uiHandler)
                                {
                                    uiHandler.sendMessage(cur_message);
                                }
                            }
                        }
                    });

                    // 如果需要图形验证码，如果发生错误需要清空图片验证码
                    sendUiMessage(CLEAR_VERIFY_CODE);
                }
            }
            else
            {
                // The server may return a username, e.g. a normalised form, which replaces the
                // typed one before it is passed to LocalWIActivity.
                if (rsp.getUserName() != null)
                {
                    userName = rsp.getUserName();
                }
                if (loginCancelled)
                {
                    loginCancelled = false;
                    return;
                }

                loginCancelled = false;

                // Identifier is read again here instead of using deviceIdentifier, so the stored
                // fallback is not used for the VM list.
                String identifier = NetInfoUtils.getDeviceBindingIdentifier(this);
                // 使用设备标识获取虚拟机列表
                WIInterface.getVmList(serverUrl, identifier, new WIInterface.OnResultCallback()
                    {

                        @Override
                        public void onResult(Object result)
                        {
                            GetVMListRsp rsp = (GetVMListRsp) result;
                            if (null == rsp)
                            {
                                vmCount = 0;
                                LibHDP.setVmListRsp(null);
                            }
                            else if (rsp.getResultCode() == 0)
                            {
                                ArrayList<VmModel> curVmlist = rsp.getVms();
                                if (null != curVmlist)
                                {
                                    LibHDP.setVmListRsp(rsp);
                                    vmCount = curVmlist.size();
                                }
                                else
                                {
                                    vmCount = 0;
                                    LibHDP.setVmListRsp(null);
                                }
                            }
                        }

                    });
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        WIInterface.setListener(this);
    }

    /**
     * A timed-out request only closes the dialog and shows a timeout toast; the button and flags
     * are left as they are.
     */
    @Override
    public void onTimeOut(int requestType)
    {
        sendDismissProgressMessage();

        String str = getString(R.string.connect_wi_timeout);
        errorHandler.showToast(str);
    }

    /**
     * Validates the visible fields, then starts a dynamic-code login, a guest login or a plain
     * login; each path shows the progress dialog before its request.
     */
    protected void attemptLogin()
    {
        // Same https normalisation as doLogin, repeated because serverUrl can be read back from
        // here.
        serverUrl = serverUrl.toLowerCase(Locale.ENGLISH);
        if (serverUrl.startsWith("https://") || serverUrl.startsWith("http://"))
        {
            if (!serverUrl.startsWith("https://") && serverUrl.startsWith("http://"))
            {
                serverUrl = "https://" + serverUrl.substring(7);
            }
        }
        else
        {
            serverUrl = "https://" + serverUrl;
        }

        if (this.userNameEditText != null)
        {
            this.userName = this.userNameEditText.getText().toString();
        }

        char[] pwd = null;
        if (passwordEditText.getText().toString() != null)
        {
            pwd = passwordEditText.getText().toString().toCharArray();
        }

        // Username, password and code are checked only in dynamic-code mode; in other modes an
        // empty username can lead to the guest path.
        if (dynamicCodeEnabled == true)
        {
            if (TextUtils.isEmpty(this.userName))
            {
                showAlert(getString(R.string.loginwi_login_empty_username));

                return;
            }

            if (pwd == null)
            {
                showAlert(getString(R.string.loginwi_login_empty_password));

                return;
            }

            if (this.dynamicCodeEditText != null)
            {
                this.dynamicCode = this.dynamicCodeEditText.getText().toString();
            }

            if (TextUtils.isEmpty(this.dynamicCode))
            {
                showAlert(getString(R.string.loginwi_login_dynamicode_empty_msg));

                return;
            }
        }

        // A captcha is required whenever the captcha row is shown, whatever the other mode.
        if (hasVerifyCode)
        {
            if (this.verifyCodeEditText != null)
            {
                this.verifyCode = this.verifyCodeEditText.getText().toString();
            }

            if (TextUtils.isEmpty(this.verifyCode))
            {
                showAlert(getString(R.string.guest_verify_code));

                return;
            }
        }

        showProgressDialog();

        // Dynamic-code logins never send a captcha and never take the guest path.
        if (dynamicCodeEnabled)
        {
            // 密码+动态验证码登录
            loginCancelled = false;
            WIInterface.loginWi(serverUrl, domain, userName, pwd, dynamicCode, deviceIdentifier, null,
                    "android", Constants.domainNum, false);

            AuthUtils.clearPasswd(pwd);
        }
        else
        {
            if (anonymousFlag == 1)
            {
                // The check ignores case, so "", "guest" and "GUEST" all start a guest login,
                // which replaces userName with "Guest".
                if (TextUtils.isEmpty(userName) || userName.equalsIgnoreCase("Guest"))
                {
                    guestLoginFlag = 1;
                    userName = "Guest";
                    loginCancelled = false;
                    // Fetches a captcha bitmap and opens the guest screen with it, closing the
                    // dialog first; a null bitmap shows a toast instead.
                    WIInterface.verifyCodeServlet(serverUrl, verify_bitmap ->
                    {
                        sendDismissProgressMessage();
                        startGuestLogin(verify_bitmap);
                    });
                    return;
                }
                else
                {
                    guestLoginFlag = 0;

                }
            }

            loginCancelled = false;
            // hasVerifyCode is passed as the last argument along with the captcha text;
            // dynamicCode stays null outside dynamic-code mode.
            WIInterface.loginWi(serverUrl, domain, userName, pwd, dynamicCode, deviceIdentifier, verifyCode,
                    "android", Constants.domainNum, hasVerifyCode);

            AuthUtils.clearPasswd(pwd);
        }
    }

    /**
     * Dialog closing is posted to uiHandler because callers include WIInterface callbacks.
     */
    public void sendDismissProgressMessage()
    {
        Message cur_message = new Message();
        cur_message.what = DES_PROGRESS;
        if (null != uiHandler)
        {
            uiHandler.sendMessage(cur_message);
        }
    }

    /**
     * Sets the field to null so showProgressDialog builds a fresh dialog next time.
     */
    public void dismissProgressDialog()
    {
        if (progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Countdown for the get-code button; each tick and the finish are passed to messageHandler as
     * codes 1 and 0.
     */
    class TimeCount extends CountDownTimer
    {
        public TimeCount(long millisInFuture, long countDownInterval)
        {
            // 参数1表示倒计时总时间，参数2表示时间间隔
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish()
        {
            messageHandler.sendEmptyMessage(0);
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
            // Integer division truncates, e.g. 59400 ms left gives 59.
            int curSecond = (int) (millisUntilFinished / 1000);
            Message curMessage = Message.obtain();
            curMessage.what = 1;
            curMessage.obj = curSecond;
            messageHandler.sendMessage(curMessage);
        }
    }
}
