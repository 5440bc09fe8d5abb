/*
 * Runs a guest sign-in against a web interface server: the screen shows a verification image,
 * reads the code the user types, and logs in as "Guest" with a freshly generated random salt as
 * the password. WIInterface carries out the login and list requests and reports back through this
 * activity's listener methods (onLoginDone, onGetVmlistDone). Those callbacks store the lists in
 * LibHDP and keep vmCount and appCount here. Navigation and verification-image work is then posted
 * as messages to UiHandler. A shared cancelled flag is set when the user cancels the progress
 * dialog; a callback that finds it set clears it and stops early.
 */
package com.huawei.ahdp.impl.wi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.ahdp.BaseActivity;
import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.AhdpApplication;
import com.huawei.ahdp.MainActivity;
import com.huawei.ahdp.impl.utils.Constants;
import com.huawei.ahdp.impl.utils.HandleErrorCode;
import com.huawei.ahdp.impl.utils.WccEncrypter;
import com.huawei.ahdp.impl.wi.cs.LocalWIActivity;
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

public class GuestLoginActivity extends BaseActivity implements WIInterface.WIInterfaceListener, TimerHandler.OnTimerListener, CustomProgressDialog.CustomProgressListener {
  /**
   * Message code that makes UiHandler open LocalWIActivity with the guest session details.
   */
  public static final int STAET_LOCAL_WI = 3;

  /**
   * Message code whose msg.obj is the verification Bitmap to show; a null bitmap makes
   * showVerifyImage show a failure toast instead.
   */
  public static final int DIS_VERIFY_IMAGE = 4;

  /**
   * Message code that opens MainActivity, sent when the server offers neither desktops nor apps.
   */
  public static final int DIS_VERIFY_MAINACTIVITY = 5;

  /**
   * Message code that asks the server for a new verification image, sent after a failed login.
   */
  public static final int GET_VERIFY_CODE = 7;

  /**
   * Each ratio is a fraction of the shorter (width) or longer (height) side of the visible window,
   * as applied in adjustLayout.
   */
  private float logoHeightRatio = 0.1F;

  private float logoWidthRatio = 0.5F;

  /**
   * Overwritten on every adjustLayout call: 0.05625 in landscape, 0.15625 otherwise.
   */
  private float logoTopRatio = 0.15625F;

  private float loginWidthRatio = 0.75F;

  private float loginHeightRatio = 0.308F;

  private float loginPaddingRatio = 0.0334F;

  private float userHeightRatio = 0.08F;

  private float userMarginRatio = 0.016F;

  private float userPaddingRatio = 0.016F;

  private float buttonHeightRatio = 0.08F;

  private float buttonTopRatio = 0.03F;

  private float buttonMarginRatio = 0.016F;

  private String serverName = null;

  private String serverUrl = null;

  private String userName = null;

  private String domainName = null;

  /**
   * Set to 1 just before LocalWIActivity is launched and passed to it as "guestlogin".
   */
  private int guestLoginFlag = 0;

  private EditText userInput = null;

  private ImageView verifyImageView = null;

  /**
   * Filled by the asynchronous list callbacks; when this and appCount are both zero there is
   * nothing to open.
   */
  private int vmCount = 0;

  private int appCount = 0;

  CustomProgressDialog progressDialog = null;

  private String deviceId = null;

  private Context context = null;

  /**
   * Set by onCancel of the progress dialog; each callback check that finds it true resets it and
   * returns, so one cancel stops only the first check that sees it.
   */
  private boolean cancelled = false;

  private String verifyCode = null;

  /**
   * First verification image, taken from the starting intent's "bitmap" extra.
   */
  private Bitmap verifyBitmap = null;

  /**
   * Set when login fails with result code 410408; while it is set, a failed login does not ask for
   * a new verification image.
   */
  private boolean needRelogin = false;

  /**
   * The random guest password from attemptLogin, later encrypted with KmcEncrypter and handed to
   * LocalWIActivity.
   */
  private String salt = null;

  private HandleErrorCode errorHandler = null;

  /**
   * Static, and replaced in each onCreate; it holds the activity only through a weak reference.
   */
  private static UiHandler uiHandler;

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.guest_login);
    AhdpApplication.getInstance().addActivity(this);
    this.context = this;
    Intent intent = getIntent();
    // Without an intent, the rest of setup is skipped, leaving errorHandler null and this activity
    // unregistered as the WIInterface listener.
    if (intent == null)
      return;
    Bundle bundle = intent.getExtras();
    if (bundle != null) {
      this.serverUrl = bundle.getString("serverurl");
      this.domainName = bundle.getString("domain");
      this.verifyBitmap = (Bitmap)bundle.get("bitmap");
    } 
    // Must run after the extras are read, because adjustLayout puts verifyBitmap into the image
    // view.
    adjustLayout((getResources().getConfiguration()).orientation);
    this.deviceId = NetInfoUtils.getDeviceBindingIdentifier(this.context);
    // Falls back to the id saved under "ID_IDENTIFIER". If that is empty too and the API level is
    // below Q, a dialog offers the system settings screen, started with R.layout.main_tab_layout
    // as request code, or finishes the activity on cancel.
    if (TextUtils.isEmpty(this.deviceId)) {
      SharedPreferences sharedPreferences = getSharedPreferences("MainActivityShared", Context.MODE_PRIVATE);
      this.deviceId = sharedPreferences.getString("ID_IDENTIFIER", null);
      if (TextUtils.isEmpty(this.deviceId) && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.hdp_commons_prompt);
        builder.setMessage(R.string.message);
        builder.setPositiveButton(R.string.go_set, (dialog, which) -> startActivityForResult(new Intent("android.settings.SETTINGS"), R.layout.main_tab_layout));
        builder.setNegativeButton(R.string.hdp_commons_cancel, (dialog, which) -> finish());
        builder.setCancelable(true);
        builder.create().show();
      } 
    } else {
      SharedPreferences sharedPreferences = getSharedPreferences("MainActivityShared", Context.MODE_PRIVATE);
      // Saves the found id only when no non-empty id is stored yet, so the first stored id is
      // kept.
      if (sharedPreferences.getString("ID_IDENTIFIER", null) == null || sharedPreferences
        .getString("ID_IDENTIFIER", null).equals("")) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("ID_IDENTIFIER", this.deviceId);
        editor.commit();
      } 
    } 
    // Must happen before any login attempt, or onLoginDone and onGetVmlistDone would not reach
    // this activity.
    WIInterface.setListener(this);
    this.uiHandler = new UiHandler(this);
    this.errorHandler = new HandleErrorCode(this, this.serverUrl);
  }

  protected void attachBaseContext(Context newBase) {
    super.attachBaseContext(LocaleHelper.onAttach(newBase));
  }

  public boolean onCreateOptionsMenu(Menu menu) {
    boolean result = super.CreateHDPOptionsMenu(menu);
    this.user_menu_text.setText(getString(R.string.guest_verify_hint));
    return result;
  }

  /**
   * Layout is recomputed for the new orientation before the base class handles the change.
   */
  public void onConfigurationChanged(Configuration newConfig) {
    adjustLayout(newConfig.orientation);
    super.onConfigurationChanged(newConfig);
  }

  /**
   * Sizes the logo, login panel, input row and button from the visible window, and sets the
   * Enter-key, image-tap and button-touch listeners. Example for a 1080x1920 window: width 1080,
   * height 1920, logo 540x192 with a portrait top margin of 300, login panel 810 wide and 591 high
   * (1920*0.308+0.5 truncated).
   */
  private void adjustLayout(int orientation) {
    Rect rect = new Rect();
    getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
    this.visible_width = (super.getWindow().getDecorView().getWidth());
    this.visible_height = (super.getWindow().getDecorView().getHeight());
    // Before the first layout pass, as in onCreate, the decor view reports zero size, so the
    // visible display frame is used instead.
    if (0.0F == this.visible_width || 0.0F == this.visible_height) {
      this.visible_width = rect.width();
      this.visible_height = rect.height();
    } 
    // Taking the shorter side as width and the longer as height keeps the sizes the same in both
    // orientations, apart from the logo's top margin.
    float width = (this.visible_width < this.visible_height) ? this.visible_width : this.visible_height;
    float height = (this.visible_width > this.visible_height) ? this.visible_width : this.visible_height;
    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
      this.logoTopRatio = 0.05625F;
    } else {
      this.logoTopRatio = 0.15625F;
    } 
    ImageView logo = (ImageView)findViewById(R.id.loginLogo);
    if (logo != null) {
      LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)logo.getLayoutParams();
      params.width = (int)(width * this.logoWidthRatio + 0.5F);
      params.height = (int)(height * this.logoHeightRatio + 0.5F);
      // Reads the current resource configuration rather than the orientation argument; landscape
      // uses a fixed 3% of the longer side, so logoTopRatio only matters in portrait.
      if ((getResources().getConfiguration()).orientation == Configuration.ORIENTATION_LANDSCAPE) {
        params.topMargin = (int)(height * 0.03 + 0.5D);
      } else {
        params.topMargin = (int)(height * this.logoTopRatio + 0.5F);
      } 
      logo.setLayoutParams(params);
      logo.setVisibility(View.VISIBLE);
    } 
    LinearLayout loginLayout = (LinearLayout)findViewById(R.id.loginLayout);
    if (loginLayout != null) {
      ViewGroup.LayoutParams params = loginLayout.getLayoutParams();
      params.width = (int)(width * this.loginWidthRatio + 0.5F);
      params.height = (int)(height * this.loginHeightRatio + 0.5F);
      loginLayout.setLayoutParams(params);
      int padding = (int)(width * this.loginPaddingRatio + 0.5F);
      loginLayout.setPadding(padding, padding, padding, padding);
    } 
    final LinearLayout imputLayout = (LinearLayout)findViewById(R.id.loginUserLayout);
    this.userInput = (EditText)findViewById(R.id.loginUser);
    String lang = Locale.getDefault().getLanguage();
    // Only French, Spanish, German and Portuguese override the text size set in the layout; for
    // example German at width 1080 gives 34.56 px.
    if ("fr".equals(lang) || "es".equals(lang)) {
      this.userInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * 0.026F);
    } else if ("de".equals(lang)) {
      this.userInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * 0.032F);
    } else if ("pt".equals(lang)) {
      this.userInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * 0.03F);
    } 
    this.userInput.setOnKeyListener(new View.OnKeyListener() {
          public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only the release of Enter from a source exactly equal to SOURCE_KEYBOARD starts a
            // login; other keys return false and get default handling.
            if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getSource() == InputDevice.SOURCE_KEYBOARD) {
              GuestLoginActivity.attemptLogin(GuestLoginActivity.this);
              return true;
            } 
            return false;
          }
        });
    this.verifyImageView = (ImageView)findViewById(R.id.verifyimage);
    this.verifyImageView.setImageBitmap(this.verifyBitmap);
    if (imputLayout != null) {
      LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)imputLayout.getLayoutParams();
      params.height = (int)(height * this.userHeightRatio + 0.5F);
      params.topMargin = (int)(width * this.userMarginRatio + 0.5F);
      params.leftMargin = (int)(width * this.userMarginRatio + 0.5F);
      params.rightMargin = (int)(width * this.userMarginRatio + 0.5F);
      params.bottomMargin = (int)(width * this.userMarginRatio + 0.5F);
      imputLayout.setLayoutParams(params);
      int padding = (int)(width * this.userPaddingRatio + 0.5F);
      imputLayout.setPadding(padding, padding, padding, padding);
    } 
    // Tapping the image fetches a fresh verification code image.
    this.verifyImageView.setOnClickListener(v -> refreshVerifyCode());
    final LinearLayout loginButton = (LinearLayout)findViewById(R.id.loginButton);
    if (loginButton != null) {
      LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)loginButton.getLayoutParams();
      params.height = (int)(height * this.buttonHeightRatio + 0.5F);
      params.topMargin = (int)(width * this.buttonTopRatio + 0.5F);
      params.leftMargin = (int)(width * this.buttonMarginRatio + 0.5F);
      params.rightMargin = (int)(width * this.buttonMarginRatio + 0.5F);
      params.bottomMargin = (int)(width * this.buttonMarginRatio + 0.5F);
      loginButton.setLayoutParams(params);
      TextView buttonText = (TextView)findViewById(R.id.loginButtonText);
      buttonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * 0.035F);
      final Drawable background = loginButton.getBackground();
      // Consumes every touch event: a press sets a flat pressed color, and the release restores
      // the saved background and starts a login.
      loginButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
              if (event.getAction() == MotionEvent.ACTION_DOWN)
                loginButton.setBackgroundColor(-16776961); 
              if (MotionEvent.ACTION_UP == event.getAction()) {
                loginButton.setBackground(background);
                GuestLoginActivity.attemptLogin(GuestLoginActivity.this);
              } 
              return true;
            }
          });
    } 
  }

  /**
   * Normalises the server URL, reads the typed code, shows the progress dialog and starts the
   * guest login; the outcome arrives in onLoginDone.
   */
  static void attemptLogin(final GuestLoginActivity activity) {
    activity.serverUrl = activity.serverUrl.toLowerCase(Locale.ENGLISH);
    if (!activity.serverUrl.startsWith("https://") && !activity.serverUrl.startsWith("http://")) {
      activity.serverUrl = "https://" + activity.serverUrl;
    } else if (!activity.serverUrl.startsWith("https://") && activity.serverUrl.startsWith("http://")) {
      activity.serverUrl = "https://" + activity.serverUrl.substring(7);
    } 
    // An empty code ends the attempt with a toast before any dialog or request; if the input view
    // is absent, the previous verifyCode is sent.
    if (activity.userInput != null) {
      activity.verifyCode = activity.userInput.getText().toString();
      if (activity.verifyCode == null || activity.verifyCode.isEmpty()) {
        activity.errorHandler.showToast(activity.getString(R.string.guest_verify_code));
        return;
      } 
    } 
    // The dialog is created and shown on the handler's thread and reused if one already exists;
    // this activity receives its cancel callback.
    if (activity.uiHandler != null)
      activity.uiHandler.post(new Runnable() {
            public void run() {
              if (activity.progressDialog == null)
                activity.progressDialog = new CustomProgressDialog(activity, true, activity); 
              activity.progressDialog.show();
              Log.i("GuestActivity", "m_progressDialog.show()");
            }
          }); 
    // Clears any earlier cancel so callbacks for this new request are not dropped.
    activity.cancelled = false;
    String username = "Guest";
    // A random salt serves as the guest password; it is handed on to the local WI screen later.
    activity.salt = WccEncrypter.generateSalt(128);
    char[] password = activity.salt.toCharArray();
    WIInterface.loginWi(activity.serverUrl, activity.domainName, username, password, null, activity
        .deviceId, activity.verifyCode, "android", Constants.domainNum, false);
  }

  /**
   * Goes through the handler so the activity launch runs on the thread that created it in
   * onCreate.
   */
  private void notifyStartLocalWi() {
    Message msg = new Message();
    msg.what = STAET_LOCAL_WI;
    if (this.uiHandler != null)
      this.uiHandler.sendMessage(msg); 
  }

  private void notifyMainActivity() {
    Message msg = new Message();
    msg.what = DIS_VERIFY_MAINACTIVITY;
    if (this.uiHandler != null)
      this.uiHandler.sendMessage(msg); 
  }

  /**
   * After the VM list, fetches the app list and then chooses the next screen. The choice uses
   * vmCount as stored by the getVmList callbacks in onLoginDone. Example: 0 apps and 0 VMs shows a
   * toast and opens MainActivity; 0 apps and 2 VMs opens the local WI screen.
   */
  public void onGetVmlistDone(GetVMListRsp vmRsp, int result) {
    if (this.cancelled) {
      this.cancelled = false;
      return;
    } 
    this.cancelled = false;
    WIInterface.getAppList(this.serverUrl, appListRsp -> {
          // A null response, a null list or an empty list all count as zero apps and clear the app
          // list stored in LibHDP.
          if (appListRsp == null || appListRsp.getAppInfos() == null || appListRsp.getAppInfos().size() == 0) {
            if (this.cancelled) {
              this.cancelled = false;
              return;
            } 
            this.appCount = 0;
            LibHDP.setAppListRsp(null);
          } else {
            if (this.cancelled) {
              this.cancelled = false;
              return;
            } 
            this.appCount = appListRsp.getAppInfos().size();
            LibHDP.setAppListRsp(appListRsp);
          } 
          if (this.appCount == 0 && this.vmCount == 0) {
            hideProgressDialog();
            if (this.cancelled) {
              this.cancelled = false;
              return;
            } 
            this.errorHandler.showToast(getString(R.string.no_desktop_app));
            notifyMainActivity();
          } else {
            hideProgressDialog();
            if (this.cancelled) {
              this.cancelled = false;
              return;
            } 
            notifyStartLocalWi();
          } 
        });
  }

  /**
   * The image arrives on a WIInterface callback and is sent as DIS_VERIFY_IMAGE so the view is
   * updated on the handler's thread.
   */
  private void refreshVerifyCode() {
    WIInterface.verifyCodeServlet(this.serverUrl, obj -> {
          Message msg = new Message();
          msg.what = DIS_VERIFY_IMAGE;
          msg.obj = obj;
          if (this.uiHandler != null)
            this.uiHandler.sendMessage(msg); 
        });
  }

  public void onLoginDone(LoginRSP rsp, int result) {
    // Failure path: no response or a nonzero result. Success continues below with the VM list
    // request.
    if (rsp == null || result != 0) {
      hideProgressDialog();
      if (result != 0 && rsp != null) {
        int resultCode = rsp.getResultCode();
        // For this result code the code is shown as text and the VM list is still fetched and
        // stored as on success, unless the user has cancelled.
        if (410408 == resultCode) {
          this.needRelogin = true;
          this.errorHandler.showToast("" + resultCode);
          if (this.cancelled) {
            this.cancelled = false;
            return;
          } 
          this.cancelled = false;
          String deviceId = NetInfoUtils.getDeviceBindingIdentifier(this);
          WIInterface.getVmList(this.serverUrl, deviceId, vmRsp -> {
                if (vmRsp == null) {
                  this.vmCount = 0;
                  LibHDP.setVmListRsp(null);
                } else if (vmRsp.getResultCode() == 0) {
                  ArrayList<VmModel> vmArrays = vmRsp.getVms();
                  if (vmArrays != null) {
                    LibHDP.setVmListRsp(vmRsp);
                    this.vmCount = vmArrays.size();
                  } else {
                    this.vmCount = 0;
                    LibHDP.setVmListRsp(null);
                  } 
                } 
              });
        } else {
          // Any other server result code is shown through errorHandler.showErrorCode.
          this.errorHandler.showErrorCode(resultCode);
        } 
        if (this.cancelled) {
          this.cancelled = false;
          return;
        } 
      } else if (result != -10) {
        if (this.cancelled) {
          this.cancelled = false;
          return;
        } 
        this.errorHandler.showToast(getString(R.string.connect_wi_error));
      } 
      // After a failure, a new verification image is requested for the next attempt, except once a
      // 410408 result has set needRelogin.
      if (!this.needRelogin) {
        this.needRelogin = false;
        Message msg = new Message();
        msg.what = GET_VERIFY_CODE;
        if (this.uiHandler != null)
          this.uiHandler.sendMessage(msg); 
      } 
      return;
    } 
    // Keeps the previous userName when the response carries none; it is later passed to
    // LocalWIActivity.
    if (rsp.getUserName() != null)
      this.userName = rsp.getUserName(); 
    if (this.cancelled) {
      this.cancelled = false;
      return;
    } 
    this.cancelled = false;
    final String deviceId = NetInfoUtils.getDeviceBindingIdentifier(this);
    // A response with a nonzero result code leaves vmCount and LibHDP's stored VM list unchanged.
    WIInterface.getVmList(this.serverUrl, deviceId, vmRsp -> {
          if (vmRsp == null) {
            this.vmCount = 0;
            LibHDP.setVmListRsp(null);
          } else if (vmRsp.getResultCode() == 0) {
            ArrayList<VmModel> vmArrays = vmRsp.getVms();
            if (vmArrays != null) {
              LibHDP.setVmListRsp(vmRsp);
              this.vmCount = vmArrays.size();
            } else {
              this.vmCount = 0;
              LibHDP.setVmListRsp(null);
            } 
          } 
        });
  }

  /**
   * Any timer id ends the wait the same way: the dialog closes and a timeout toast is shown.
   */
  public void onTimeOut(int timerid) {
    hideProgressDialog();
    this.errorHandler.showToast(getString(R.string.connect_wi_timeout));
  }

  /**
   * Dismissal is posted to the handler; the null check inside the runnable covers a second queued
   * hide after the first has already cleared the dialog.
   */
  public void hideProgressDialog() {
    if (this.uiHandler != null && this.progressDialog != null)
      this.uiHandler.post(() -> {
            if (this.progressDialog == null)
              return;
            this.progressDialog.dismiss();
            this.progressDialog = null;
            Log.i("GuestActivity", "m_progressDialog.hide()");
          }); 
  }

  public void onCustomProgressCancel() {
    // The flag is set before the request is cancelled so that a callback arriving afterwards
    // returns early.
    this.cancelled = true;
    hideProgressDialog();
    WIInterface.cancelRequest();
  }

  /**
   * This request code is used both for the settings screen and for LocalWIActivity; returning from
   * either finishes this screen with RESULT_OK.
   */
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case R.layout.main_tab_layout:
        setResult(RESULT_OK, new Intent());
        finish();
        break;
      default:
        super.onActivityResult(requestCode, resultCode, data);
        break;
    } 
  }

  static void showVerifyImage(GuestLoginActivity loginActivity, Bitmap verifyBitmap) {
    if (verifyBitmap == null) {
      Toast.makeText(loginActivity, R.string.get_verify_code_fail, Toast.LENGTH_LONG).show();
    } else if (loginActivity.verifyImageView != null) {
      loginActivity.verifyImageView.setImageBitmap(verifyBitmap);
    } 
  }

  /**
   * Passes the session to LocalWIActivity: the salt is encrypted with KmcEncrypter as the
   * password, "_id" is 0, remember-password is 1, and the counts come from the list callbacks.
   */
  static void openLocalWi(GuestLoginActivity loginActivity) {
    loginActivity.guestLoginFlag = 1;
    Intent newIntent = new Intent(loginActivity, LocalWIActivity.class);
    newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    Bundle bundle = new Bundle();
    bundle.putString("servername", loginActivity.serverName);
    bundle.putString("serverurl", loginActivity.serverUrl);
    bundle.putString("username", loginActivity.userName);
    bundle.putString("userpassword", KmcEncrypter.encrypt(loginActivity.salt));
    bundle.putInt("_id", 0);
    bundle.putInt("userrememberpassword", 1);
    bundle.putInt("vmcount", loginActivity.vmCount);
    bundle.putInt("appcount", loginActivity.appCount);
    bundle.putInt("guestlogin", loginActivity.guestLoginFlag);
    newIntent.putExtras(bundle);
    loginActivity.startActivityForResult(newIntent, R.layout.main_tab_layout);
  }

  /**
   * Same request as refreshVerifyCode, called from UiHandler after a failed login.
   */
  static void requestVerifyCode(GuestLoginActivity loginActivity) {
    WIInterface.verifyCodeServlet(loginActivity.serverUrl, obj -> {
          Message msg = new Message();
          msg.what = DIS_VERIFY_IMAGE;
          msg.obj = obj;
          if (loginActivity.uiHandler != null)
            loginActivity.uiHandler.sendMessage(msg); 
        });
  }

  /**
   * This activity is not finished, so it stays on the back stack beneath MainActivity.
   */
  static void openMainActivity(GuestLoginActivity loginActivity) {
    Intent intent = new Intent(loginActivity, MainActivity.class);
    loginActivity.startActivity(intent);
  }

  /**
   * Holds the activity weakly so queued messages do not keep it alive; it was created on the main
   * thread in onCreate, so messages run there, and unknown codes are ignored.
   */
  static class UiHandler extends Handler {
    WeakReference<GuestLoginActivity> activityRef;

    UiHandler(GuestLoginActivity activity) {
      this.activityRef = new WeakReference<>(activity);
    }

    public void handleMessage(Message msg) {
      GuestLoginActivity loginActivity = this.activityRef.get();
      switch (msg.what) {
        case STAET_LOCAL_WI:
          GuestLoginActivity.openLocalWi(loginActivity);
          break;
        case GET_VERIFY_CODE:
          GuestLoginActivity.requestVerifyCode(loginActivity);
          break;
        case DIS_VERIFY_IMAGE:
          GuestLoginActivity.showVerifyImage(loginActivity, (Bitmap)msg.obj);
          break;
        case DIS_VERIFY_MAINACTIVITY:
          GuestLoginActivity.openMainActivity(loginActivity);
          break;
      } 
    }
  }
}
