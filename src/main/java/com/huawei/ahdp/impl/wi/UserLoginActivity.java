/*
 * Collects a user name, password and optional domain for one server entry, stores the entry and
 * starts login. onCreate reads the server entry from the launching intent into loginInfo, picks
 * the domain input and wires up the password field and buttons. The domain input is either free
 * text or a drop-down filled from an auth-config request shown with a progress dialog. A login
 * click first saves the entry through saveServerConfigData, which must return a row id other than
 * -1, then hands a fresh UserLoginInfo to LoginUtil. When a result comes back for the activity_wi
 * request code, the saved row id is returned to the caller and the activity closes.
 */
package com.huawei.ahdp.impl.wi;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.Toast;

import com.huawei.ahdp.BaseActivity;
import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.AhdpApplication;
import com.huawei.ahdp.impl.wi.view.DomainSpinner;
import com.huawei.ahdp.utils.CustomProgressDialog;
import com.huawei.ahdp.utils.KmcEncrypter;
import com.huawei.ahdp.utils.LocaleHelper;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.wi.cs.GetAuthInfoRsp;
import com.huawei.ahdp.wi.cs.WIInterface;

import java.util.Arrays;
import java.util.Locale;

public class UserLoginActivity extends BaseActivity implements CustomProgressDialog.CustomProgressListener {
    /**
     * Holds the entry being edited; keyId -1 means no stored row yet, and saveServerConfigData
     * replaces it with the new row id after the first successful insert.
     */
    private UserLoginInfo loginInfo = new UserLoginInfo();

    /**
     * Read from the "ui_style" extra (default 0); with multiple domains, 0 shows a free-text
     * domain field and 1 fetches the domain list from the server.
     */
    int uiStyle;

    DomainSpinner domainSpinner;

    EditText domainEditText;

    /**
     * Created lazily on the UI thread and set back to null when dismissed, so each fetch builds a
     * new dialog.
     */
    CustomProgressDialog progressDialog = null;

    /**
     * Forces a fixed locale on every resource lookup: Korean, German, Spanish, French and
     * Portuguese fall back to Locale.US, and any other language uses LocaleHelper's locale. For
     * example a language of "fr" loads US strings, while "zh" keeps the LocaleHelper locale. The
     * Resources object from super is updated in place before being returned.
     */
    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        Configuration configuration = new Configuration();
        configuration.setToDefaults();
        String language = LocaleHelper.getNewLocale().getLanguage();

        if (language.startsWith("ko") || language.startsWith("de") || language.startsWith("es")
                || language.startsWith("fr") || language.startsWith("pt")) {
            configuration.setLocale(Locale.US);
        } else {
            configuration.setLocale(LocaleHelper.getNewLocale());
        }

        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        return resources;
    }

    /**
     * Can be called from the network callback because the work is posted to the UI thread;
     * clearing the field lets the next show create a new dialog.
     */
    public void hideProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                Log.i("UserLoginActivity", "m_progressDialog.hide()");
            }
        });
    }

    /**
     * Only the activity_wi request code is handled: whatever the result code, the current keyId is
     * passed back as the "_id" extra with RESULT_OK and this screen closes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case R.layout.activity_wi:
                Intent result = new Intent();
                result.putExtra("_id", loginInfo.keyId);
                setResult(Activity.RESULT_OK, result);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(1);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_login);
        // -1 marks a new entry until the intent supplies an "_id".
        loginInfo.keyId = -1;
        AhdpApplication.getInstance().addActivity(this);

        Intent intent = getIntent();
        if (intent == null) {
            Log.w("UserLoginActivity", "get intent failed!");
        } else {
            Bundle extras = intent.getExtras();
            loginInfo.keyId = extras.getInt("_id", -1);
            loginInfo.serverUrl = extras.getString("serverurl");
            if (TextUtils.isEmpty(loginInfo.serverUrl)) {
                Log.e("UserLoginActivity", "Read ServerUrl Error!");
            } else {
                // Lower-cased with the English locale so the result does not depend on the device
                // language.
                loginInfo.serverUrl = loginInfo.serverUrl.toLowerCase(Locale.ENGLISH);
                loginInfo.serverName = extras.getString("servername");
                loginInfo.apnSettings = extras.getString("apn_settings");
                loginInfo.userName = extras.getString("username");
                // 1 means the password was remembered; it sets the auto-login switch below.
                loginInfo.rememberPassword = extras.getInt("userrememberpassword");
                loginInfo.ignoreCert = extras.getInt("ignorecert");
                uiStyle = extras.getInt("ui_style", 0);
                loginInfo.multipleDomain = extras.getBoolean("is_multiple_domain", false);
                Log.i("UserLoginActivity", "mApnSetting: " + loginInfo.apnSettings);
            }
        }

        domainSpinner = findViewById(R.id.spinner_multiple_domain);
        domainEditText = findViewById(R.id.edit_domain);

        // Multiple domain start
        domainSpinner.setVisibility(View.GONE);
        domainEditText.setVisibility(View.GONE);

        // Without a server URL only a hint is shown and both domain inputs stay hidden.
        if (TextUtils.isEmpty(loginInfo.serverUrl)) {
            Toast.makeText(this, getString(R.string.loginwi_login_anyoffice_msg), Toast.LENGTH_SHORT).show();

        } else {
            if (loginInfo.multipleDomain && uiStyle == 0) {
                domainEditText.setVisibility(View.VISIBLE);

            } else if (uiStyle == 1 && loginInfo.multipleDomain) {
                // Shows the progress dialog while the auth config is fetched, unless the activity
                // is already finishing.
                runOnUiThread(() -> {
                    if (progressDialog == null) {
                        progressDialog = new CustomProgressDialog(UserLoginActivity.this, true,
                                UserLoginActivity.this);
                    }

                    if (!isFinishing()) {
                        progressDialog.show();
                    }
                    Log.i("UserLoginActivity", "m_progressDialog.show()");
                });
                // The response arrives through a callback and is handled on the UI thread. A null
                // response or a non-zero result code falls back to the free-text domain field.
                // Otherwise the server's multi-domain flag replaces the intent value, and the
                // drop-down is used only when the flag is set and domain names are present.
                WIInterface.getAuthConfig(loginInfo.serverUrl, rsp -> runOnUiThread(() -> {
                    hideProgressDialog();
                    if (rsp == null || rsp.getResultCode() != 0) {
                        domainSpinner.setVisibility(View.GONE);
                        domainEditText.setVisibility(View.VISIBLE);
                        Toast.makeText(this, getText(R.string.Unknown_Wi_Error), Toast.LENGTH_SHORT).show();
                    } else {
                        loginInfo.multipleDomain = rsp.isMultiDomainFlag();
                        if (rsp.isMultiDomainFlag() && rsp.getFormatDomainNames() != null) {
                            showDomainSelection(rsp);
                        } else {
                            this.domainSpinner.setVisibility(View.GONE);
                            this.domainEditText.setVisibility(View.VISIBLE);
                        }
                    }
                }));
            }
        }
        Button backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(v -> finish());

        Switch autoLoginSwitch = findViewById(R.id.auto_login_switch);
        // Only switching on shows the tip; the switch state itself is read at save time.
        autoLoginSwitch.setOnClickListener(v -> {
            if (autoLoginSwitch.isChecked()) {
                Toast.makeText(this, R.string.save_passwd_tips, Toast.LENGTH_LONG).show();
            }
        });

        EditText passwordEditText = findViewById(R.id.edit_passwd);
        Button loginButton = findViewById(R.id.user_login);
        passwordEditText.setTransformationMethod(new AsteriskPasswordTransformationMethod());

        // Returning false leaves the keyboard's own handling of the action in place.
        passwordEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO) {
                Log.i("UserLoginActivity", "setOnEditorActionListener IME_ACTION_DONE");
                loginButton.callOnClick();
            }
            return false;
        });

        // Press the Enter key to trigger the logon process
        passwordEditText.setOnKeyListener((v, keyCode, event) -> {
            // Only ACTION_UP triggers login, so one Enter press logs in once; the event is then
            // consumed.
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                Log.i("UserLoginActivity", "setOnKeyListener KEYCODE_ENTER");
                loginButton.callOnClick();
                return true;
            }
            return false;
        });
        ImageView showPasswordIcon = findViewById(R.id.iv_show_pwd);
        // Holding the icon shows the password in plain text; lifting the finger restores the
        // bullet mask.
        showPasswordIcon.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Change icon to show
                showPasswordIcon.setImageResource(R.drawable.passwd_show);
                // Change edittext transfermode to show passwd
                passwordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Change icon to hide
                showPasswordIcon.setImageResource(R.drawable.passwd_hide);
                // Change edittext transfermode to hide passwd
                passwordEditText.setTransformationMethod(new AsteriskPasswordTransformationMethod());
            }
            // Move the cursor to the end
            passwordEditText.setSelection(passwordEditText.getText().toString().length());
            // Consuming the event is needed to receive the ACTION_UP that follows ACTION_DOWN,
            // otherwise the mask would not come back.
            return true;
        });
        Button loginButtonView = findViewById(R.id.user_login);
        EditText usernameEditText = findViewById(R.id.edit_username);
        EditText passwordInput = findViewById(R.id.edit_passwd);
        // Pre-fills the stored user name; the password field is not filled from the intent.
        usernameEditText.setText(loginInfo.userName);

        ((Switch) findViewById(R.id.auto_login_switch)).setChecked((loginInfo.rememberPassword == 1));

        loginButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving comes first because it checks the input and yields the row id the login
                // uses; -1 means an empty field or a storage failure, so login stops.
                int keyId = UserLoginActivity.this.saveServerConfigData();
                if (keyId == -1) {
                    return;
                }

                LoginUtil loginUtil = new LoginUtil(UserLoginActivity.this);
                UserLoginInfo user = new UserLoginInfo();
                user.keyId = keyId;
                user.serverName = loginInfo.serverName;
                user.serverUrl = loginInfo.serverUrl;
                user.userName = usernameEditText.getText().toString();
                user.password = passwordInput.getText().toString();
                user.ignoreCert = loginInfo.ignoreCert;
                user.apnSettings = loginInfo.apnSettings;

                // If both domain inputs are visible the spinner, checked second, wins; empty
                // inputs leave domainName unset.
                if (domainEditText.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(domainEditText.getText().toString())) {
                    user.domainName = domainEditText.getText().toString();
                }

                if (domainSpinner.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(domainSpinner.getText().toString())) {
                    user.domainName = domainSpinner.getText().toString();
                }

                loginUtil.login(user);
            }
        });
    }

    /**
     * Saves the server config of the entered user.
     * @return the row id of the saved config, or -1 on failure
     */
    private int saveServerConfigData() {
        int nRet = -1;
        try {
            EditText usernameEditText = (EditText) findViewById(R.id.edit_username);
            EditText passwordEditText = (EditText) findViewById(R.id.edit_passwd);
            Switch autoLoginSwitch = (Switch) findViewById(R.id.auto_login_switch);
            // auto login
            int autoLogin = autoLoginSwitch.isChecked() ? 1 : 0;

            // open data base
            ServerListAdapter dbAdapter = new ServerListAdapter(this);
            dbAdapter.openDatabase();

            String userName = usernameEditText.getText().toString();
            String password = passwordEditText.getText().toString();
            // An empty name or password shows an error and returns -1 without writing.
            if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
                Toast.makeText(this, R.string.WI_ErrorCode_410239, Toast.LENGTH_SHORT).show();
                return nRet;
            }
            String ciphertext = null;
            String userNameCiphertext = null;

            // Server URL, password and user name are each stored encrypted with KmcEncrypter.
            String serverUrl = KmcEncrypter.encrypt(loginInfo.serverUrl);
            String passWord = KmcEncrypter.encrypt(password);
            userNameCiphertext = KmcEncrypter.encrypt(userName);
            String domainName = null;
            // A domain is saved only for multi-domain servers; a visible spinner overrides the
            // text field, and with neither visible it stays null.
            if(loginInfo.multipleDomain) {
                domainName = domainEditText.getVisibility() == View.VISIBLE ? domainEditText.getText()
                        .toString() : null;

                domainName = domainSpinner.getVisibility() == View.VISIBLE ?
                        domainSpinner.getText().toString() : domainName;
            }

            if (loginInfo.keyId == -1) {
                Log.i("UserLoginActivity", "Begin insert data.");
                // The password column gets the ciphertext only when auto-login is on; otherwise
                // null is passed.
                nRet = dbAdapter.addServer(loginInfo.serverName, serverUrl,
                        userNameCiphertext, autoLoginSwitch.isChecked() ? passWord : ciphertext, autoLogin,
                        domainName,-1, loginInfo.apnSettings);
            } else {
                Log.i("UserLoginActivity", "Begin update data, id: " + loginInfo.keyId);
                nRet = dbAdapter.updateServer(loginInfo.keyId, loginInfo.serverName, serverUrl,
                        userNameCiphertext, autoLoginSwitch.isChecked() ? passWord : ciphertext, autoLogin,
                        domainName,-1, loginInfo.apnSettings);
            }

            if (nRet < 0) {
                Log.v("Debug", "EditServer ERROR  " + loginInfo.serverName + " "
                        + loginInfo.serverUrl);
            } else {
                Log.i("UserLoginActivity", "Save server config success! " + loginInfo.serverName + " "
                        + loginInfo.serverUrl + ", rowID=" + nRet);

                // A fresh insert adopts the new row id so later clicks update that row instead of
                // inserting again; an update returns the existing keyId whatever updateServer
                // returned. Example: the first save returns row 7, keyId becomes 7, and the next
                // click calls updateServer(7, ...) and returns 7.
                if (loginInfo.keyId == -1) {
                    LoginUtil.saveRecentUserId(this, nRet);
                    loginInfo.keyId = nRet;
                }else{
                    LoginUtil.saveRecentUserId(this, loginInfo.keyId);
                    nRet = loginInfo.keyId;
                }
            }
            dbAdapter.close();
        } catch (Exception e) {
            // Any exception is logged and the method returns nRet as last assigned, -1 if no write
            // finished.
            Log.e("UserLoginActivity", "saveServerConfigData exception: " + e);
        }
        return nRet;
    }

    @Override
    public void onCustomProgressCancel() {
        // Runs when the progress dialog is cancelled and aborts the pending WI request.
        WIInterface.cancelRequest();
    }

    /**
     * Masks every character as a bullet while length and subSequence follow the real text, so
     * cursor and selection positions still match the input.
     */
    public static final class AsteriskPasswordTransformationMethod extends
            PasswordTransformationMethod {
        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            return new PasswordCharSequence(source);
        }

        private class PasswordCharSequence implements CharSequence {
            private CharSequence text;

            public PasswordCharSequence(CharSequence source) {
                text = source;
            }

            @Override
            public int length() {
                return text.length();
            }

            @Override
            public CharSequence subSequence(int start, int end) {
                return text.subSequence(start, end);
            }

            @Override
            public char charAt(int i) {
                // The same bullet for every index, whatever the real character.
                return '\u2022';
            }
        }
    }

    /**
     * Called only when the domain name array is non-null; an empty array falls back to the
     * free-text field.
     */
    private void showDomainSelection(GetAuthInfoRsp getAuthConfigRsp) {
        if (getAuthConfigRsp.getFormatDomainNames().length > 0) {
            this.domainSpinner.setVisibility(View.VISIBLE);
            this.domainSpinner.setItems(Arrays.asList(getAuthConfigRsp.getFormatDomainNames()));

        } else {
            this.domainSpinner.setVisibility(View.GONE);
            this.domainEditText.setVisibility(View.VISIBLE);
        }
    }

}
