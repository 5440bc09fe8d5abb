/*
 * Shows three masked fields and sends an old and new password for a saved server record to the
 * remote service through WIInterface.onChangeUserPwd. onCreate reads the server URL, record id and
 * user name from the intent; submitPasswordChange forces the URL to https, validates the fields,
 * shows a progress dialog, looks up the record and sends the request. The result callback hides
 * the dialog, reports the outcome and, on success, re-saves the record with the encrypted new
 * password when it remembers passwords, then finishes. Cancelling the dialog also cancels the
 * pending request, and getResources forces the locale used for strings.
 */
package com.huawei.ahdp.impl.wi;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.huawei.ahdp.BaseActivity;
import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.AhdpApplication;
import com.huawei.ahdp.impl.utils.Constants;
import com.huawei.ahdp.impl.utils.HandleErrorCode;
import com.huawei.ahdp.impl.wi.bs.ServerListManager;
import com.huawei.ahdp.impl.wi.bs.utils.AuthUtils;
import com.huawei.ahdp.utils.CustomProgressDialog;
import com.huawei.ahdp.utils.KmcEncrypter;
import com.huawei.ahdp.utils.LocaleHelper;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.wi.cs.WIInterface;

import java.util.Locale;

public class ChangePasswdActivity extends BaseActivity implements CustomProgressDialog.CustomProgressListener
{
    private static final String TAG = "ChangePasswdActivity";
    private String serverUrl;
    /**
     * Stays -1 when the intent has no id or no server URL; it is the key for both the record
     * lookup and the update.
     */
    private int recordId = -1;
    private String username;
    private String displayName;
    /**
     * Set in submitPasswordChange and read by the result callback and saveServerConfig.
     */
    private UserLoginInfo userLoginInfo;
    /**
     * Built at the end of onCreate with the URL as read from the intent; used for every toast and
     * error message.
     */
    private HandleErrorCode errorHandler = null;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        // A window feature must be requested before the content view is set, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_passwd);

        AhdpApplication.getInstance().addActivity(this);

        Intent intentData = this.getIntent();
        if (intentData == null)
        {
            Log.w(TAG, "get intent failed!");
        }
        else
        {
            serverUrl = intentData.getExtras().getString("serverurl");

            if (TextUtils.isEmpty(serverUrl))
            {
                Log.e(TAG, "Read ServerUrl Error!");
            }
            else
            {
                // Record id and user name are read only when the URL is non-empty; otherwise
                // username stays null.
                recordId = intentData.getIntExtra("_id", -1);
                serverUrl = serverUrl.toLowerCase(Locale.ENGLISH);
                username = intentData.getStringExtra("username");
                Log.i(TAG, "mServerUrl: " + serverUrl + " mRecordId: " + recordId);
            }
        }

        Button backButton = (Button) this.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                finish();
            }
        });

        EditText editText = (EditText) this.findViewById(R.id.edit_old_passwd);
        // Each password field gets UserLoginActivity's asterisk masking.
        editText.setTransformationMethod(new UserLoginActivity.AsteriskPasswordTransformationMethod());
        EditText editText1 = (EditText) this.findViewById(R.id.edit_new_passwd);
        editText1.setTransformationMethod(new UserLoginActivity.AsteriskPasswordTransformationMethod());
        EditText editText2 = (EditText) this.findViewById(R.id.edit_confirm_new_passwd);
        editText2.setTransformationMethod(new UserLoginActivity.AsteriskPasswordTransformationMethod());

        Button okButton = (Button) this.findViewById(R.id.confirm_change);
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                submitPasswordChange();
            }
        });

        errorHandler = new HandleErrorCode(this, serverUrl);

    }

    private void submitPasswordChange()
    {
        serverUrl = serverUrl.toLowerCase(Locale.ENGLISH);
        // 自动为密码修改URL添加HTTPS协议
        if (!serverUrl.startsWith("https://") && !serverUrl.startsWith("http://"))
        {
            serverUrl = "https://" + serverUrl;
        }
        else if (!serverUrl.startsWith("https://") && serverUrl.startsWith("http://"))
        {
            serverUrl = "https://" + (serverUrl.substring(7));
        }

        EditText editText = (EditText) findViewById(R.id.edit_old_passwd);
        EditText editText1 = (EditText) findViewById(R.id.edit_new_passwd);
        EditText editText2 = (EditText) findViewById(R.id.edit_confirm_new_passwd);

        String oldPassword, newPassword, newPasswordConfirm;
        // Fields are checked in the order old, new, confirm; the first empty one shows its prompt
        // and stops without a request.
        oldPassword = editText.getText().toString();
        if (oldPassword == null || oldPassword.isEmpty())
        {
            errorHandler.showToastMessage(getString(R.string.input_old_pwd));
            return;
        }
        newPassword = editText1.getText().toString();
        if (newPassword == null || newPassword.isEmpty())
        {
            errorHandler.showToastMessage(getString(R.string.input_new_pwd));
            return;
        }
        newPasswordConfirm = editText2.getText().toString();
        if (newPasswordConfirm == null || newPasswordConfirm.isEmpty())
        {
            errorHandler.showToastMessage(getString(R.string.input_new_pwd_twice));
            return;
        }

        // A mismatch only shows a toast; nothing is sent.
        if (!newPassword.equals(newPasswordConfirm))
        {
            errorHandler.showToastMessage(getString(R.string.pwd_not_same));
        }
        else
        {
            // The dialog is created with this activity as its cancel listener, so cancelling it
            // reaches onCustomProgressCancel.
            if (progressDialog == null)
            {
                progressDialog = new CustomProgressDialog(this, true, this);
            }
            progressDialog.show();

            ServerListManager manager = new ServerListManager(this);

            // get the WI server access information.
            UserLoginInfo curServerInfo = manager.getLoginInfoById(Integer.toString(recordId));

            this.userLoginInfo = curServerInfo;
            this.displayName = curServerInfo.serverName;

            // The domain comes from the stored record while the URL and user name come from the
            // intent; any token returned during the request is passed to AuthUtils.setToken.
            WIInterface.onChangeUserPwd(serverUrl, curServerInfo.domainName, username, oldPassword, newPassword,
                Constants.unsetValue, (Integer result) -> {
                // hideProgressDialog posts to the UI thread, so it works from whichever thread
                // runs this callback.
                hideProgressDialog();
                Log.i(TAG, "onChangeUserPwd: result=" + result);

                // 0 means success, -1 a connection failure, and any other value is turned into a
                // message by showErrorCode.
                if (result == 0)
                {
                    errorHandler.showToastMessage(getString(R.string.pwd_modify_success_toast));
                    // The new password is saved only when the record remembers passwords; it is
                    // read again from the field and encrypted with KmcEncrypter.
                    if (this.userLoginInfo.rememberPassword == 1)
                    {
                        // save the password.
                        saveServerConfig(KmcEncrypter.encrypt(editText1.getText().toString()));
                    }
                    // closeActivity finishes on the UI thread, after the toast and save above.
                    closeActivity();
                }
                else if (result == -1)
                {
                    errorHandler.showToast(this.getString(R.string.connect_wi_error));
                }
                else
                {
                    errorHandler.showErrorCode(result);
                }
            }, token -> AuthUtils.setToken(token, null));
        }
    }

    private void closeActivity()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                finish();
            }
        });
    }

    /**
     * Encrypts the URL and user name and overwrites the record with them and the new encrypted
     * password, keeping its display name, ignoreCert and APN settings; the stored URL is the
     * lowercase https form built in submitPasswordChange. Returns the update result, negative on
     * failure, or -1 if an exception is thrown.
     */
    private int saveServerConfig(final String encryptedPassword)
    {
        String encryptUrl;
        String encryptUserName;
        try
        {
            encryptUrl = KmcEncrypter.encrypt(this.serverUrl);
            encryptUserName = KmcEncrypter.encrypt(this.username);

            ServerListAdapter wiInfoAdpApter = new ServerListAdapter(this);
            wiInfoAdpApter.openDatabase();

            int resultId =
                wiInfoAdpApter.updateServer(recordId, this.displayName, encryptUrl, encryptUserName, encryptedPassword,
                    1, null, userLoginInfo.ignoreCert, userLoginInfo.apnSettings);
            if (resultId < 0)
            {
                Log.v("Debug", "EditServer ERROR  " + this.displayName + " " + this.serverUrl);
            }
            else
            {
                Log.i(TAG, "Save server config success! " + this.displayName + " " + this.serverUrl);
            }

            wiInfoAdpApter.close();
            return resultId;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * For German, Spanish, French, Portuguese and Korean the strings are forced to US English; for
     * example a "fr" locale gets Locale.US, while any other language uses LocaleHelper's locale.
     * The shared Resources configuration is updated on every call.
     */
    @Override
    public Resources getResources()
    {
        Resources res = super.getResources();
        Configuration conf = new Configuration();
        conf.setToDefaults();
        String fromLang = LocaleHelper.getNewLocale().getLanguage();
        if (fromLang.startsWith("de") || fromLang.startsWith("es") || fromLang.startsWith("fr")
            || fromLang.startsWith("pt") || fromLang.startsWith("ko"))
        {
            conf.setLocale(Locale.US);
        }
        else
        {
            conf.setLocale(LocaleHelper.getNewLocale());
        }
        res.updateConfiguration(conf, res.getDisplayMetrics());

        return res;
    }

    /**
     * Shared by submitPasswordChange, hideProgressDialog and onCustomProgressCancel; set to null
     * after dismissal so the next submit creates a new dialog.
     */
    CustomProgressDialog progressDialog = null;


    public void hideProgressDialog()
    {
        this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The null check lets a second dismissal request, from the callback after a
                // cancel, do nothing.
                if (progressDialog != null)
                {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }

    @Override
    public void onCustomProgressCancel()
    {
        this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (progressDialog != null)
                {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
        // Runs at once on the calling thread, while the dismissal above waits for the UI thread.
        WIInterface.cancelRequest();
    }
}
