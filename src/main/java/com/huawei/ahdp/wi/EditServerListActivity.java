/*
 * Runs a form for adding or editing one server entry and returns the result to the launching
 * activity as an Intent. ReadInputValue fills the widgets from the launch extras, decrypting the
 * URL, user name and (when remembered) the password. The save dialogs call SaveOutputValue, which
 * checks the fields, encrypts the URL, user name and password and packs every value under the
 * OUTPUT_ID keys before setResult and finish. Pattern-lock changes go through LockPatternActivity,
 * and onActivityResult updates mRememberPattern and pattern, which SaveOutputValue later reads.
 * Work off the main thread and toasts are posted to TaskHandler. DialogInit must run before
 * ReadInputValue, because ReadInputValue writes into the widgets that DialogInit looks up.
 */
package com.huawei.ahdp.wi;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.ahdp.BaseActivity;
import com.huawei.ahdp.R;
import com.huawei.ahdp.patternlock.LockPatternActivity;
import com.huawei.ahdp.utils.CustomProgressDialog;
import com.huawei.ahdp.utils.KmcEncrypter;
import com.huawei.ahdp.utils.PcModeUtils;
import com.huawei.ahdp.utils.PasswordMaskTransformation;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Implements CustomProgressListener so the CustomProgressDialog created in displayProgressDialog
 * can report cancellation back through onCustomProgressCancel.
 */
public class EditServerListActivity extends BaseActivity implements CustomProgressDialog.CustomProgressListener {

    /**
     * id for server name
     */
    public static final String INPUT_ID_SERVER_NAME = "INPUT_ID_SERVER_NAME";

    /**
     * id for server url
     */
    public static final String INPUT_ID_SERVER_URL = "INPUT_ID_SERVER_URL";

    /**
     * id for server user name
     */
    public static final String INPUT_ID_USER_NAME = "INPUT_ID_USER_NAME";

    /**
     * id for server user password
     */
    public static final String INPUT_ID_USER_PWD = "INPUT_ID_USER_PWD";

    /**
     * id for server user domain
     */
    public static final String INPUT_ID_USER_DOMAIN = "INPUT_ID_USER_DOMAIN";

    /**
     * id for the ignore certificate flag
     */
    public static final String INPUT_ID_USER_IGNORECERT = "INPUT_ID_USER_IGNORECERT";

    /**
     * id for edit flag
     */
    public static final String INPUT_ID_EDIT_FLAG = "INPUT_ID_EDIT_FLAG";
    /**
     * Keys read from the launch extras in ReadInputValue, alongside the documented INPUT_ID keys
     * above.
     */
    public static final String INPUT_ID_USER_PATTERN = "INPUT_ID_USER_PATTERN";
    public static final String INPUT_ID_USER_REMEBER_PASSWORD = "INPUT_ID_USER_REMEBER_PASSWORD";
    public static final String INPUT_ID_USER_REMEBER_PATTERN = "INPUT_ID_USER_REMEBER_PATTERN";
    public static final String ID_RECORD_ID = "ID_RECORD_ID";
    /**
     * Keys SaveOutputValue writes into the result Intent; OUTPUT_ID_USER_REMEBER_PATTERN and
     * OUTPUT_ID_USER_PATTERN are also the keys read from the bundles LockPatternActivity returns.
     */
    public static final String OUTPUT_ID_SERVER_NAME = "OUTPUT_ID_SERVER_NAME";
    public static final String OUTPUT_ID_SERVER_URL = "OUTPUT_ID_SERVER_URL";
    public static final String OUTPUT_ID_USER_NAME = "OUTPUT_ID_USER_NAME";
    public static final String OUTPUT_ID_USER_PASSWORD = "OUTPUT_ID_USER_PASSWORD";
    public static final String OUTPUT_ID_USER_REMEBER_PASSWORD = "OUTPUT_ID_USER_REMEBER_PASSWORD";
    public static final String OUTPUT_ID_USER_REMEBER_PATTERN = "OUTPUT_ID_USER_REMEBER_PATTERN";
    public static final String OUTPUT_ID_USER_DOMAIN = "OUTPUT_ID_USER_DOMAIN";
    public static final String OUTPUT_ID_USER_IGNORECERT = "OUTPUT_ID_USER_IGNORECERT";
    public static final String OUTPUT_ID_URL_OK = "OUTPUT_ID_URL_OK";
    public static final String OUTPUT_ID_USER_PATTERN = "OUTPUT_ID_USER_PATTERN";
    public static final String OUTPUT_ID_USER_PATTERN_RESULT = "OUTPUT_ID_USER_PATTERN_RESULT";

    /**
     * Names of the bundle extras in LockPatternActivity's result: CREATE is read for the switch-on
     * and modify requests, CLEAR for the switch-off request.
     */
    public static final String PATTERN_BACK_BUNDLE_CREATE = "PATTERN_BACK_BUNDLE_CREATE";
    public static final String PATTERN_BACK_BUNDLE_CLEAR = "PATTERN_BACK_BUNDLE_CLEAR";

    // Layout field/value
    private EditText mDomainEditText = null;
    private EditText mNameEditText = null;
    EditText mUrlEditText = null;
    private EditText mUserNameEditText = null;
    EditText mUserPasswordEditText = null;
    /**
     * This checkbox is hidden in DialogInit, so its checked state comes only from the launch
     * extras, yet SaveOutputValue, checkPwd and the pattern methods still read it.
     */
    CheckBox mUserPasswordRememberSwitch = null; // Whether login password is saved
    CheckBox mIgnoreCerSwitch = null; // Whether to ignore certificate

    private TextView user_menu_text = null;
    private TextView mNameText = null;
    private TextView mUrlText = null;
    private TextView mDomainText = null;
    private TextView mUserNameText = null;
    private TextView mUserPasswordText = null;

    private TextView mUserRememberPwdText = null;
    private TextView mIgnoreCerText = null;
    private TextView mPatternText = null;
    private TextView mPatternSwitch = null;

    private LinearLayout mNameLayout = null;
    private LinearLayout mUrlLayout = null;
    private LinearLayout mDomainLayout = null;
    private LinearLayout mUserNameLayout = null;
    private LinearLayout mUserPasswordLayout = null;
    private LinearLayout mRememberPwdLayout = null;
    private LinearLayout mIgnoreCerLayout = null;
    private LinearLayout mPatternLayout = null;
    private LinearLayout mPatternSwitchLayout = null;

    /**
     * Fractions used in onCreateOptionsMenu: menuPadding and btn_exitPaddingV scale the action bar
     * height, btn_exitPaddingH scales the shorter window side; e.g. a 168 px action bar gives a
     * menu padding of (int)(168 * 0.183) = 30 px.
     */
    private float menuPadding = 0.183f;
    private float btn_exitPaddingV = 0.05f;
    private float btn_exitPaddingH = 0.0167f;
    /**
     * Compared with ID_EDIT_FLAG and ID_ADD_FLAG; it stays 0 (edit) when the extras carry no flag,
     * because Bundle.getLong defaults to 0.
     */
    private long EditFlag = 0;
    /**
     * Passed back unchanged in the result so the caller can match it to its record; note getInt
     * yields 0, not -1, when the launch extras lack the key.
     */
    private int mRecordID = -1;
    /**
     * Copy of the launch value (1 = remembered); it decides whether the stored password is
     * decrypted and shown, and in confirmSave whether the save-password dialog appears,
     * independent of later checkbox state.
     */
    private int mRememberPwd = 0;
    /**
     * 1 while a pattern lock is set; changed by onActivityResult and forced to 0 by
     * SaveOutputValue whenever the password is empty or not remembered.
     */
    private int mRememberPattern = 0;
    private String pattern = null;
    private String domain = null;
    private int ignorecert = 0;
    /**
     * Request codes for LockPatternActivity; the modify flow uses R.id.patternlock as its request
     * code, so these two values must stay distinct from that id for onActivityResult to tell the
     * flows apart.
     */
    private static final int PATTERN_SWITCH_ON = 1000;
    private static final int PATTERN_SWITCH_OFF = 1001;
    /**
     * Values sent to LockPatternActivity under the "PatternMode" extra to pick the create, modify
     * or clear flow.
     */
    private static final int CREATE_PATTERN = 0;
    private static final int MODIFY_PATTERN = 1;
    private static final int CLEAR_PATTERN = 2;
    /**
     * Message what codes handled by TaskHandler.handleMessage.
     */
    final static int TASK_CMD_CONFIRM_SAVE = 1;
    final static int TASK_CMD_MAKE_TOAST = 2;
    final static int TASK_CMD_SAVE_PATTERN_TOAST = 3;
    final static int TASK_CMD_SAVE_PASSWORD_DIALOG = 4;

    /**
     * Built while the activity object is constructed on the main thread, so the no-argument
     * Handler binds to the main looper and every posted message runs there.
     */
    Handler m_UiMsgHandler = new TaskHandler(EditServerListActivity.this);
    /**
     * Visible window size recorded by both DialogInit and onCreateOptionsMenu.
     */
    private float visible_height;
    private float visible_width;
    /**
     * Two separate dialogs: progressDialog belongs to showProgress/hideProgress, m_progressDialog
     * to displayProgressDialog/destroyProgressDialog.
     */
    private ProgressDialog progressDialog = null;
    private CustomProgressDialog m_progressDialog = null;

    /**
     * Default server name
     */
    public static final String DEFAULT_SERVER_NAME = "VDI";

    /**
     * Default Host address
     */
    public static final String DEFAULT_SERVER_URL = "https://www.vdi-gateway.example";

    /**
     * Default user name
     */
    public static final String DEFAULT_USER_NAME = "";

    /**
     * Default user password
     */
    public static final String DEFAULT_USER_PASSWORD = "";

    /**
     * Default for remembering the password
     */
    public static final int DEFAULT_USER_REMEBER_PASSWORD = 1;

    /**
     * Equal to Bundle.getLong's default, so a launch without INPUT_ID_EDIT_FLAG is treated as an
     * edit rather than an add.
     */
    public static final long ID_EDIT_FLAG = 0;

    public static final long ID_ADD_FLAG = 1;

    /**
     * The method is called,EditServerListActivity starts
     * @param savedInstanceState savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // DialogInit looks up and sizes the widgets; when any of the four main edit texts is
        // missing it returns false and the activity closes without setting a result.
        super.onCreate(savedInstanceState);
        if (DialogInit()) {
            ReadInputValue();
            // The listener is attached after ReadInputValue, so restoring a checked state from the
            // extras does not pop the warning; only a later user change does.
            mIgnoreCerSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only switching on asks for confirmation; switching off passes silently, and
                    // the dialog's own setChecked(false) therefore does not reopen it.
                    if (isChecked) {
                        IgnoreCertificateAlertDialog();
                    }
                }
            });

        } else {
            finish();
        }
    }

    /**
     * The callback when pattern lock activity closes
     * @param requestCode requestCode
     * @param resultCode resultCode
     * @param data data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each request code maps to one pattern flow; when the result is not RESULT_OK or the
        // bundle is missing, the pattern state and labels stay as they were.
        switch (requestCode) {
            case PATTERN_SWITCH_ON:
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getBundleExtra(PATTERN_BACK_BUNDLE_CREATE);
                    if (null != bundle) {
                        mRememberPattern = bundle.getInt(OUTPUT_ID_USER_REMEBER_PATTERN);
                        pattern = bundle.getString(OUTPUT_ID_USER_PATTERN);
                        // After a pattern is created the switch label offers clearing, and the
                        // pattern text gets its enabled colour.
                        mPatternSwitch.setText(R.string.EditServerList_PatternClear);
                        mPatternText.setTextColor(Color.parseColor("#2095f5"));
                    }
                }

                break;
            case PATTERN_SWITCH_OFF:
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getBundleExtra(PATTERN_BACK_BUNDLE_CLEAR);
                    if (null != bundle) {
                        mRememberPattern = bundle.getInt(OUTPUT_ID_USER_REMEBER_PATTERN);
                        pattern = bundle.getString(OUTPUT_ID_USER_PATTERN);
                        // After a clear the switch label offers creating again, and the pattern
                        // text gets its disabled colour.
                        mPatternSwitch.setText(R.string.EditServerList_PatternCreate);
                        mPatternText.setTextColor(Color.parseColor("#888888"));
                    }
                }

                break;
            // The modify flow returns its new pattern under the CREATE bundle key, the same as
            // switching on.
            case R.id.patternlock:
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getBundleExtra(PATTERN_BACK_BUNDLE_CREATE);
                    if (null != bundle) {
                        mRememberPattern = bundle.getInt(OUTPUT_ID_USER_REMEBER_PATTERN);
                        pattern = bundle.getString(OUTPUT_ID_USER_PATTERN);
                        mPatternSwitch.setText(R.string.EditServerList_PatternClear);
                        mPatternText.setTextColor(Color.parseColor("#2095f5"));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows a dialog asking whether to ignore the certificate
     */
    public void IgnoreCertificateAlertDialog() {

        // Not cancelable, so the user must pick a button; choosing No unchecks the box and so
        // withdraws the ignore-certificate choice.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.prompt)
                .setMessage(R.string.ignore_certificate_warning)
                .setPositiveButton(R.string.login_timeout_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (null != mIgnoreCerSwitch) {
                            mIgnoreCerSwitch.setChecked(true);
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.login_timeout_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (null != mIgnoreCerSwitch) {
                            mIgnoreCerSwitch.setChecked(false);
                        }
                        dialog.dismiss();
                    }
                }).setCancelable(false).create().show();

    }

    /**
     * The back key cancels editing
     */
    @Override
    public void onBackPressed() {
        // Leaves with RESULT_CANCELED and no data, so nothing entered here reaches the caller.
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * To confirm whether save info without checking url(y) or check url(n)
     */
    public void confirmSave() {
        // The positive button saves without checking the URL; the negative button goes through
        // checkUrlAndSave.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.usersave_confirm_msg)
                .setPositiveButton(this.getString(R.string.save_continue), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // While editing, a set pattern that would be lost (see checkPwd) first
                        // gets the pattern warning; adds skip it.
                        if (EditFlag == ID_EDIT_FLAG && checkPwd()) {
                            confirmSaveForPattern();
                        } else {
                            // A null intent means validation failed and SaveOutputValue has
                            // already posted a toast, so the form stays open.
                            Intent intent = SaveOutputValue();
                            // mRememberPwd is the value from the launch extras, so entries that
                            // already had a remembered password are asked again before returning.
                            if ((null != intent) && (mRememberPwd == 1)) {
                                displaySavePasswordDialog();
                            } else if (null != intent) {
                                // Save the value of default flag
                                Bundle bundle = new Bundle();
                                // Tells the caller, through the result extras, to treat the
                                // pattern in clear mode.
                                bundle.putInt("PatternMode", CLEAR_PATTERN);
                                intent.putExtras(bundle);
                                setResult(RESULT_OK, intent);
                                finish();
                            }

                        }
                    }
                })
                .setNegativeButton(this.getString(R.string.save_reset), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        checkUrlAndSave();
                    }
                }).create().show();
    }

    /**
     * Warns that the pattern lock is dropped when the password is not kept
     */
    public void confirmSaveForPattern() {

        // Only reached when checkPwd is true, meaning the password is empty or not remembered, so
        // one of the two messages is always set.
        String password = mUserPasswordEditText.getText().toString();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (null == password || password.isEmpty()) {
            builder.setMessage(R.string.alp_save_password_null);
        } else {
            if (!mUserPasswordRememberSwitch.isChecked()) {
                builder.setMessage(R.string.alp_save_not_remember_password);
            }
        }

        // Continue still passes through the save-password dialog; the other button saves at once,
        // and SaveOutputValue then drops the pattern because the password is not kept.
        builder.setPositiveButton(this.getString(R.string.save_continue), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                displaySavePasswordDialog();
            }
        }).setNegativeButton(this.getString(R.string.save_reset), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                Intent intent = SaveOutputValue();
                if (null != intent) {
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }).create().show();
    }

    /**
     * True when a pattern lock is set but the password is empty or not remembered; e.g.
     * mRememberPattern 1 with the checkbox unchecked gives true, and a pattern of 0 always gives
     * false.
     */
    final boolean checkPwd() {
        String password = mUserPasswordEditText.getText().toString();
        return ((null == password || password.isEmpty() || !mUserPasswordRememberSwitch.isChecked()) && mRememberPattern == 1);
    }

    /**
     * Asks whether to save the password and then returns the edited server
     */
    public void displaySavePasswordDialog() {

        // SaveOutputValue runs again at click time so the returned values reflect the current
        // fields; Cancel just returns to the form.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.prompt)
                .setMessage(R.string.save_password_message)
                .setPositiveButton(R.string.action_save_users, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = SaveOutputValue();
                        if (null != intent) {
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                })
                .setNegativeButton(R.string.alp_cmd_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).setCancelable(false).create().show();
    }

    /**
     * Shows the progress dialog and continues the save on a worker thread
     */
    final void checkUrlAndSave() {
        // Shows the progress dialog, then a new thread closes it and asks the UI handler to open
        // the save-password dialog.
        displayProgressDialog();
        Runnable checkurl = new Runnable() {
            @Override
            public void run() {
                destroyProgressDialog(); // close Live dialog
                // dialogs must be shown on the UI thread
                m_UiMsgHandler.sendEmptyMessage(TASK_CMD_SAVE_PASSWORD_DIALOG);
            }
        };
        new Thread(checkurl).start();
    }

    // true when the server reply reports an ok WI state
    final boolean checkUrl(String stResult) {
        if (null == stResult) {
            return false;
        }
        if (stResult.contains("\"WIState\":\"ok\"")) {
            return true;
        }
        return false;
    }

    /**
     * Needs a non-empty password that is remembered, since the pattern stands in for it; otherwise
     * a toast explains which is missing.
     */
    final void intentToLockPattern() {
        String password = mUserPasswordEditText.getText().toString();
        if (null == password || password.isEmpty()) {
            Toast.makeText(getApplicationContext(), R.string.alp_pattern_must_enter_password, Toast.LENGTH_LONG).show();
        } else if (!mUserPasswordRememberSwitch.isChecked()) {
            Toast.makeText(getApplicationContext(), R.string.alp_pattern_must_remember_password, Toast.LENGTH_LONG)
                    .show();
        } else {
            // The result Intent from SaveOutputValue, with encrypted credentials, is reused as the
            // launch Intent by changing its class.
            Intent intent = SaveOutputValue();
            Bundle bundle = new Bundle();
            // With no pattern yet it starts the create flow, otherwise the clear flow, each with
            // the request code onActivityResult expects.
            if (mRememberPattern == 0) {
                bundle.putInt("PatternMode", CREATE_PATTERN);
                if (null != intent) {
                    intent.putExtras(bundle);
                    intent.setClass(EditServerListActivity.this, LockPatternActivity.class);
                    startActivityForResult(intent, PATTERN_SWITCH_ON);
                }
            } else {
                bundle.putInt("PatternMode", CLEAR_PATTERN);
                if (null != intent) {
                    intent.putExtras(bundle);
                    intent.setClass(EditServerListActivity.this, LockPatternActivity.class);
                    startActivityForResult(intent, PATTERN_SWITCH_OFF);
                }
            }
        }
    }

    /**
     * Same preconditions as intentToLockPattern plus an existing pattern; the modify flow's result
     * arrives under request code R.id.patternlock.
     */
    final void modifyLockPattern() {
        String password = mUserPasswordEditText.getText().toString();
        if (null == password || password.isEmpty()) {
            Toast.makeText(getApplicationContext(), R.string.alp_pattern_must_enter_password, Toast.LENGTH_LONG).show();
        } else if (!mUserPasswordRememberSwitch.isChecked()) {
            Toast.makeText(getApplicationContext(), R.string.alp_pattern_must_remember_password, Toast.LENGTH_LONG)
                    .show();
        } else if (mRememberPattern == 0) {
            Toast.makeText(getApplicationContext(), R.string.alp_pattern_off, Toast.LENGTH_LONG).show();
        } else {
            Intent intent = SaveOutputValue();
            Bundle bundle = new Bundle();
            bundle.putInt("PatternMode", MODIFY_PATTERN);
            if (null != intent) {
                intent.putExtras(bundle);
                intent.setClass(getApplicationContext(), LockPatternActivity.class);
                startActivityForResult(intent, R.id.patternlock);
            }
        }
    }

    /**
     * menu_padding_v is the shorter visible side and menu_padding_h the longer one; rows get 8.3%
     * of the longer side, labels a 4.17% margin and 4% text, edit texts 4.6% text. E.g. a
     * 1080x2000 frame gives rows of (int)(2000*0.083) = 166 px, label text 43.2 px, edit text
     * 49.68 px, margin 45 px.
     */
    private boolean DialogInit() {
        setContentView(R.layout.activity_edit_server_list);

        float menu_width = 0;
        float menu_height = 0;
        float menu_padding_v = 0;
        float menu_padding_h = 0;
        // Get parameter
        Rect frame = new Rect();
        if (null != frame) {
            // obtain display area
            getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            // width of display area without notification bar
            menu_width = frame.width();
            // height of display area without notification bar
            menu_height = frame.height();
            this.visible_width = menu_width;
            this.visible_height = menu_height;
            if (menu_width > menu_height) {
                menu_padding_v = menu_height;
            } else {
                menu_padding_v = menu_width;
            }
            if (menu_width > menu_height) {
                menu_padding_h = menu_width;
            } else {
                menu_padding_h = menu_height;
            }
            mNameLayout = (LinearLayout) findViewById(R.id.lable_layout);
            if (null != mNameLayout) {
                LayoutParams Layoutparas = mNameLayout.getLayoutParams();
                Layoutparas.width = LayoutParams.MATCH_PARENT;
                Layoutparas.height = (int) (menu_padding_h * 0.083f);
                mNameLayout.setLayoutParams(Layoutparas);
            }
            mNameText = (TextView) findViewById(R.id.lable_text);
            if (null != mNameText) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lp.rightMargin = (int) (0.0417f * menu_padding_v);
                mNameText.setLayoutParams(lp);
                // These sizes are raw pixels.
                mNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, menu_padding_v * 0.04f);
            }

            mNameEditText = (EditText) findViewById(R.id.EditServerList_TitleValue);
            if (null != mNameEditText) {
                mNameEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, menu_padding_v * 0.046f);
            }

            mUrlLayout = (LinearLayout) findViewById(R.id.servername_layout);
            if (null != mUrlLayout) {
                LayoutParams Layoutparas = mUrlLayout.getLayoutParams();
                Layoutparas.width = LayoutParams.MATCH_PARENT;
                Layoutparas.height = (int) (menu_padding_h * 0.083f);
                mUrlLayout.setLayoutParams(Layoutparas);
            }
            mUrlText = (TextView) findViewById(R.id.server_name_text);
            if (null != mUrlText) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lp.rightMargin = (int) (0.0417f * menu_padding_v);
                mUrlText.setLayoutParams(lp);
                mUrlText.setTextSize(TypedValue.COMPLEX_UNIT_PX, menu_padding_v * 0.04f);
            }

            mUrlEditText = (EditText) findViewById(R.id.EditServerList_UrlValue);
            if (null != mUrlEditText) {
                mUrlEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, menu_padding_v * 0.046f);
            }

            mDomainLayout = (LinearLayout) findViewById(R.id.domain_layout);
            if (null != mDomainLayout) {
                LayoutParams Layoutparas = mDomainLayout.getLayoutParams();
                Layoutparas.width = LayoutParams.MATCH_PARENT;
                Layoutparas.height = (int) (menu_padding_h * 0.083f);
                mDomainLayout.setLayoutParams(Layoutparas);
            }
            mDomainText = (TextView) findViewById(R.id.domain_text);
            if (null != mDomainText) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lp.rightMargin = (int) (0.0417f * menu_padding_v);
                mDomainText.setLayoutParams(lp);
                mDomainText.setTextSize(TypedValue.COMPLEX_UNIT_PX, menu_padding_v * 0.04f);
            }
            mDomainEditText = (EditText) findViewById(R.id.EditServerList_DomainValue);
            if (null != mDomainEditText) {
                // Domain text is shrunk for some languages; at a 1080 px short side French or
                // German gets 30.24 px against the default 49.68 px.
                String language = Locale.getDefault().getLanguage();
                if ("fr".equals(language) || "de".equals(language)) {
                    mDomainEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, menu_padding_v * 0.028f);
                } else if ("es".equals(language)) {
                    mDomainEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, menu_padding_v * 0.027f);
                } else if ("pt".equals(language)) {
                    mDomainEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, menu_padding_v * 0.037f);
                } else {
                    mDomainEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, menu_padding_v * 0.046f);
                }
            }

            mUserNameLayout = (LinearLayout) findViewById(R.id.user_name_layout);
            if (null != mUserNameLayout) {
                LayoutParams Layoutparas = mUrlLayout.getLayoutParams();
                Layoutparas.width = LayoutParams.MATCH_PARENT;
                Layoutparas.height = (int) (menu_padding_h * 0.083f);
                mUserNameLayout.setLayoutParams(Layoutparas);
            }
            mUserNameText = (TextView) findViewById(R.id.user_name_text);
            if (null != mUserNameText) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lp.rightMargin = (int) (0.0417f * menu_padding_v);
                mUserNameText.setLayoutParams(lp);
                mUserNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, menu_padding_v * 0.04f);
            }
            mUserNameEditText = (EditText) findViewById(R.id.EditServerList_UserNameValue);
            if (null != mUserNameEditText) {
                mUserNameEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, menu_padding_v * 0.046f);
            }

            mUserPasswordLayout = (LinearLayout) findViewById(R.id.user_pwd_layout);
            if (null != mUserPasswordLayout) {
                LayoutParams Layoutparas = mUrlLayout.getLayoutParams();
                Layoutparas.width = LayoutParams.MATCH_PARENT;
                Layoutparas.height = (int) (menu_padding_h * 0.083f);
                mUserPasswordLayout.setLayoutParams(Layoutparas);
            }
            mUserPasswordText = (TextView) findViewById(R.id.user_pwd_text);
            if (null != mUserPasswordText) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lp.rightMargin = (int) (0.0417f * menu_padding_v);
                mUserPasswordText.setLayoutParams(lp);
                mUserPasswordText.setTextSize(TypedValue.COMPLEX_UNIT_PX, menu_padding_v * 0.04f);
            }
            mUserPasswordEditText = (EditText) findViewById(R.id.EditServerList_UserPasswordValue);
            if (null != mUserPasswordEditText) {
                mUserPasswordEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, menu_padding_v * 0.046f);
                // Shows the password through PasswordMaskTransformation instead of plain text.
                mUserPasswordEditText.setTransformationMethod(new PasswordMaskTransformation());

                // Disable copy and paste of the password
                mUserPasswordEditText.setLongClickable(false);
                // Stops the full-screen extract editor, so the IME cannot show the password text
                // in its own view.
                mUserPasswordEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                // Returning false from onCreateActionMode stops the selection action mode, so no
                // cut, copy or paste menu appears for this field.
                mUserPasswordEditText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        return false;
                    }

                    // Called for ActionMode each time it needs to be redrawn, return false (not processed) by default
                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        return false;
                    }

                    // Called for click operation events such as copy and paste
                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        return false;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {

                    }
                });
            }

            mRememberPwdLayout = (LinearLayout) findViewById(R.id.remember_pwd_layout);
            if (null != mRememberPwdLayout) {
                LayoutParams Layoutparas = mUrlLayout.getLayoutParams();
                Layoutparas.width = LayoutParams.MATCH_PARENT;
                Layoutparas.height = (int) (menu_padding_h * 0.083f);
                mRememberPwdLayout.setLayoutParams(Layoutparas);
            }
            mUserRememberPwdText = (TextView) findViewById(R.id.remember_pwd_text);
            if (null != mUserRememberPwdText) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lp.rightMargin = (int) (0.0417f * menu_padding_v);
                mUserRememberPwdText.setLayoutParams(lp);
                mUserRememberPwdText.setTextSize(TypedValue.COMPLEX_UNIT_PX, menu_padding_v * 0.04f);
            }

            mUserPasswordRememberSwitch = (CheckBox) findViewById(R.id.EditServerList_RememberPasswordSwitch);
            // The remember-password row is hidden, so the user cannot change that setting here; it
            // keeps the state ReadInputValue set.
            mRememberPwdLayout.setVisibility(View.GONE);
            mUserRememberPwdText.setVisibility(View.GONE);
            mUserPasswordRememberSwitch.setVisibility(View.GONE);

            mIgnoreCerLayout = (LinearLayout) findViewById(R.id.ignore_cer_layout);
            if (null != mIgnoreCerLayout) {
                LayoutParams Layoutparas = mUrlLayout.getLayoutParams();
                Layoutparas.width = LayoutParams.MATCH_PARENT;
                Layoutparas.height = (int) (menu_padding_h * 0.083f);
                mIgnoreCerLayout.setLayoutParams(Layoutparas);
            }

            mIgnoreCerText = (TextView) findViewById(R.id.ignore_cer_text);
            if (null != mIgnoreCerText) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lp.rightMargin = (int) (0.0417f * menu_padding_v);
                mIgnoreCerText.setLayoutParams(lp);
                mIgnoreCerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, menu_padding_v * 0.04f);
            }
            mIgnoreCerSwitch = (CheckBox) findViewById(R.id.EditServerList_IgnoreCerSwitch);

            mPatternSwitchLayout = (LinearLayout) findViewById(R.id.patternswitch);
            if (null != mPatternSwitchLayout) {
                LayoutParams Layoutparas = mUrlLayout.getLayoutParams();
                Layoutparas.width = LayoutParams.MATCH_PARENT;
                Layoutparas.height = (int) (menu_padding_h * 0.083f);
                mPatternSwitchLayout.setLayoutParams(Layoutparas);
            }
            mPatternSwitch = (TextView) findViewById(R.id.patternswitch_text);
            if (null != mPatternSwitch) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lp.rightMargin = (int) (0.0417f * menu_padding_v);
                mPatternSwitch.setLayoutParams(lp);
                mPatternSwitch.setTextSize(TypedValue.COMPLEX_UNIT_PX, menu_padding_v * 0.04f);
            }

            // The switch label and its whole row both start the create or clear pattern flow.
            mPatternSwitch.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    intentToLockPattern();
                }
            });

            mPatternSwitchLayout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    intentToLockPattern();
                }
            });

            mPatternLayout = (LinearLayout) findViewById(R.id.patternlock);
            if (null != mPatternLayout) {
                LayoutParams Layoutparas = mUrlLayout.getLayoutParams();
                Layoutparas.width = LayoutParams.MATCH_PARENT;
                Layoutparas.height = (int) (menu_padding_h * 0.083f);
                mPatternLayout.setLayoutParams(Layoutparas);
            }
            mPatternText = (TextView) findViewById(R.id.patternlock_text);
            if (null != mPatternText) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lp.rightMargin = (int) (0.0417f * menu_padding_v);
                mPatternText.setLayoutParams(lp);
                mPatternText.setTextSize(TypedValue.COMPLEX_UNIT_PX, menu_padding_v * 0.04f);
            }

            // The pattern label and its row both start the modify flow.
            mPatternText.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    modifyLockPattern();
                }
            });

            mPatternLayout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    modifyLockPattern();
                }
            });

            // Only these four fields decide whether the form can work; the other widgets are used
            // later without this check.
            if (null == mNameEditText || null == mUrlEditText || null == mUserNameEditText
                    || null == mUserPasswordEditText) {
                return false;
            }
        }
        return true;
    }

    private void ReadInputValue() {
        Intent intent = getIntent();
        if (null != intent) {
            Bundle bundle = intent.getExtras();
            if (null != bundle) {
                // Set recentServerInfo
                String service_name = bundle.getString(INPUT_ID_SERVER_NAME);
                if (null != service_name && service_name.length() > 0) {
                    mNameEditText.setText(service_name);
                }

                String service_url = decrypt(bundle.getString(INPUT_ID_SERVER_URL));
                if (null != service_url && service_url.length() > 0) {
                    mUrlEditText.setText(service_url);
                } else {
                    mUrlEditText.setText("https://");
                }

                String service_username = decrypt(bundle.getString(INPUT_ID_USER_NAME));
                if (null != service_username && service_username.length() > 0) {
                    mUserNameEditText.setText(service_username);
                }

                mRememberPwd = bundle.getInt(INPUT_ID_USER_REMEBER_PASSWORD);
                mUserPasswordRememberSwitch.setChecked((1 == mRememberPwd));
                // The stored password is decrypted and shown only when it was remembered; a
                // decryption exception is swallowed and the field is filled only if a non-empty
                // value remains.
                if (1 == mRememberPwd) {
                    String service_userpwd = bundle.getString(INPUT_ID_USER_PWD);
                    try {
                        service_userpwd = decrypt(service_userpwd);
                    } catch (Exception e) {
                    }

                    if (null != service_userpwd && service_userpwd.length() > 0) {
                        mUserPasswordEditText.setText(service_userpwd);
                    }
                }
                mRememberPattern = bundle.getInt(INPUT_ID_USER_REMEBER_PATTERN);
                // Sets the pattern labels to match the stored state, mirroring what
                // onActivityResult does after each flow.
                if (0 == mRememberPattern) {
                    mPatternSwitch.setText(R.string.EditServerList_PatternCreate);
                    mPatternText.setTextColor(Color.parseColor("#888888"));
                } else {
                    mPatternSwitch.setText(R.string.EditServerList_PatternClear);
                    mPatternText.setTextColor(Color.parseColor("#2095f5"));
                }
                pattern = bundle.getString(INPUT_ID_USER_PATTERN);

                EditFlag = bundle.getLong(INPUT_ID_EDIT_FLAG);

                mRecordID = bundle.getInt(ID_RECORD_ID);
                // The domain is kept as plain text both here and in the result, unlike the URL and
                // credentials.
                domain = bundle.getString(INPUT_ID_USER_DOMAIN);
                if (null != domain && domain.length() > 0) {
                    mDomainEditText.setText(domain);
                } else {
                    mDomainEditText.setText("");
                }
                ignorecert = bundle.getInt(INPUT_ID_USER_IGNORECERT);
                mIgnoreCerSwitch.setChecked((1 == ignorecert));

            }
        }
    }

    final Intent SaveOutputValue() {
        Intent intent = null;
        String username = null;
        String password = null;
        String encPassword = "";
        String encUserName = "";
        int nRemberPassword = 0;

        // Get the input serverInfo
        String stServerName = mNameEditText.getText().toString();
        if (null == stServerName || stServerName.length() <= 0) {
            makeToaskMainThread(R.string.EditServerList_NameEmpty);
            return intent;
        }

        String stServerUrl = mUrlEditText.getText().toString();
        if (null == stServerUrl || stServerUrl.length() <= 0) {
            makeToaskMainThread(R.string.EditServerList_UrlEmpty);
            return intent;
        }

        boolean isHdpUrl = stServerUrl.startsWith("hdp://");
        String lowerUrl = stServerUrl.toLowerCase(Locale.ENGLISH);
        if (!lowerUrl.startsWith("https://") && !lowerUrl.startsWith("http://") && !isHdpUrl) {
            stServerUrl = "http://" + stServerUrl;
        }

        // check user's input
        username = mUserNameEditText.getText().toString();
        password = mUserPasswordEditText.getText().toString();

        try {
            // If encryption throws, the URL is returned as an empty string and the save still goes
            // ahead.
            stServerUrl = encrypt(stServerUrl);
        } catch (Exception e1) {
            e1.printStackTrace();
            stServerUrl = "";
        }

        nRemberPassword = mUserPasswordRememberSwitch.isChecked() ? 1 : 0;
        String userDomain = mDomainEditText.getText().toString();

        boolean ignorecert = mIgnoreCerSwitch.isChecked();

        int nIgnorecert = ignorecert ? 1 : 0;

        // The password is encrypted only when a user name is present; without one, encPassword
        // stays "" whatever was typed.
        if (null != username && username.length() > 0) {
            try {
                encUserName = encrypt(username);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (null != password && password.length() > 0) {
                try {
                    encPassword = encrypt(password);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // an hdp:// address cannot be saved without a password
                if (isHdpUrl) {
                    return intent;
                }
                password = "";
            }
        } else {
            // an hdp:// address cannot be saved without a user name
            if (isHdpUrl) {
                return intent;
            }
            password = "";
        }
        // Changes the activity's own state: once the password is empty or not remembered, the
        // pattern is dropped even if the user then cancels the following dialog.
        if (null == password || password.isEmpty() || !mUserPasswordRememberSwitch.isChecked()) {
            mRememberPattern = 0;
            pattern = null;
        }
        // build the result for the caller
        intent = new Intent();
        intent.putExtra(OUTPUT_ID_SERVER_NAME, stServerName);
        intent.putExtra(OUTPUT_ID_SERVER_URL, stServerUrl);
        intent.putExtra(OUTPUT_ID_USER_NAME, encUserName);
        intent.putExtra(OUTPUT_ID_USER_PASSWORD, encPassword);
        intent.putExtra(OUTPUT_ID_USER_REMEBER_PASSWORD, nRemberPassword);
        intent.putExtra(ID_RECORD_ID, mRecordID);
        intent.putExtra(OUTPUT_ID_USER_REMEBER_PATTERN, mRememberPattern);
        intent.putExtra(OUTPUT_ID_USER_PATTERN, pattern);
        intent.putExtra(OUTPUT_ID_USER_DOMAIN, userDomain);
        intent.putExtra(OUTPUT_ID_USER_IGNORECERT, nIgnorecert);

        return intent;

    }

    /**
     * menu item
     * @param menu menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // custom menu in the action bar
        ActionBar actionBar = getActionBar();
        // Replaces the action bar content with a custom view holding the title, the exit button
        // and the save button.
        actionBar.setCustomView(this.getLayoutInflater().inflate(R.layout.useredit_menu, null));
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        float menu_width = 0;
        float menu_height = 0;
        float menu_padding_v = 0;
        // Get parameter
        menu_width = getWindow().getDecorView().getWidth();
        menu_height = getWindow().getDecorView().getHeight();
        // Before the first layout the decor view measures 0, so the visible frame is used instead.
        if (menu_width == 0 || menu_height == 0) {
            Rect frame = new Rect();
            // obtain display area
            getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            // width of display area without notification bar
            menu_width = frame.width();
            // height of display area without notification bar
            menu_height = frame.height();
        }
        this.visible_width = menu_width;
        this.visible_height = menu_height;

        if (menu_width > menu_height) {
            menu_padding_v = menu_height;
        } else {
            menu_padding_v = menu_width;
        }
        RelativeLayout menu_view = (RelativeLayout) findViewById(R.id.useredit_menu);
        // Vertical padding is a share of the action bar height; e.g. 168 px gives (int)(168 *
        // 0.183) = 30 px top and bottom.
        int menu_padding = (int) (actionBar.getHeight() * menuPadding);
        menu_view.setPadding(0, menu_padding, 0, menu_padding);

        ImageView exit_button = (ImageView) findViewById(R.id.user_menu_exit);
        LayoutParams Layoutparas = exit_button.getLayoutParams();
        // The exit button is 10% of the shorter side on tablets and 15% on phones, e.g. 108 px
        // versus 162 px at 1080 px.
        if (PcModeUtils.isTabletDevice(this)) {
            Layoutparas.width = (int) (menu_padding_v * 0.1f);
        } else {
            Layoutparas.width = (int) (menu_padding_v * 0.15f);
        }
        exit_button.setLayoutParams(Layoutparas);
        exit_button.setPadding((int) (btn_exitPaddingH * menu_padding_v),
                (int) (actionBar.getHeight() * btn_exitPaddingV), (int) (btn_exitPaddingH * menu_padding_v),
                (int) (actionBar.getHeight() * btn_exitPaddingV));
        // Touching exit cancels like the back key.
        exit_button.setOnTouchListener(new ImageViewTouchListener(exit_button) {

            @Override
            protected void onActionUp() {
            }

            @Override
            protected void onTouch(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        user_menu_text = (TextView) findViewById(R.id.user_edit_menu_text);
        user_menu_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, menu_padding_v * 0.035f);

        // The title shows Add only for ID_ADD_FLAG; any other flag, including the default 0, shows
        // Edit.
        if (ID_ADD_FLAG == EditFlag) {
            user_menu_text.setText(R.string.EditServerList_TitleAdd);
        } else {
            user_menu_text.setText(R.string.EditServerList_TitleEdit);
        }

        TextView page_button = (TextView) findViewById(R.id.user_edit_menu_save);

        page_button.setPadding(0, 0, (int) (btn_exitPaddingH * menu_padding_v), 0);
        // On tablets the title is resized to 3% and the save button keeps its layout size; on
        // phones the save button gets 3.5%.
        if (PcModeUtils.isTabletDevice(this)) {
            user_menu_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, menu_padding_v * 0.03f);
        } else {
            page_button.setTextSize(TypedValue.COMPLEX_UNIT_PX, menu_padding_v * 0.035f);
        }
        // The save button is the only entry point into the confirmSave dialog chain.
        page_button.setOnTouchListener(new TextTouchListener(page_button) {

            @Override
            protected void onActionUp() {

            }

            @Override
            protected void onTouch(View v) {
                confirmSave();
            }
        });

        // Returning false keeps a standard options menu from showing; the custom action bar view
        // set up above still stays.
        return false;
    }

    // display progress bar
    private void showProgress(String message) {
        // Builds a fresh non-cancelable horizontal progress dialog each call; hideProgress
        // dismisses whichever one was built last.
        progressDialog = new ProgressDialog(this);
        if (null != progressDialog) {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    // hide progress bar
    private void hideProgress() {
        if (null != progressDialog) {
            progressDialog.dismiss();
        }
    }

    /**
     * Resetting the field makes the next displayProgressDialog build a new dialog instead of
     * reshowing a dismissed one.
     */
    public void destroyProgressDialog() {
        if (null != m_progressDialog) {
            m_progressDialog.dismiss();
            m_progressDialog = null;
        }
    }

    public void displayProgressDialog() {
        if (null == m_progressDialog) {
            // Created on first use; the final argument registers this activity as the cancel
            // listener.
            m_progressDialog = new CustomProgressDialog(this, false, this);
        }
        m_progressDialog.show();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches reported as outside the window are consumed here; all other events go to the
        // default handling.
        if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
            return true;
        }
        return super.onTouchEvent(event);

    }

    @Override
    public void onCustomProgressCancel() {
    }

    /**
     * Holds the activity only weakly so a pending message does not keep a closed activity alive;
     * messages that arrive after it is gone are dropped.
     */
    private static class TaskHandler extends Handler {
        private WeakReference<EditServerListActivity> sActivityRef;

        TaskHandler(EditServerListActivity activity) {
            sActivityRef = new WeakReference<EditServerListActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            EditServerListActivity activity = sActivityRef.get();
            if (null == activity) {
                return;
            }

            switch (msg.what) {
                case TASK_CMD_CONFIRM_SAVE:
                    activity.confirmSave();
                    break;
                case TASK_CMD_SAVE_PATTERN_TOAST:
                    Toast.makeText(activity.getApplicationContext(), R.string.save_pattern_fail, Toast.LENGTH_LONG)
                            .show();
                    break;
                case TASK_CMD_MAKE_TOAST:
                    // arg1 carries a string resource id, as set by makeToaskMainThread.
                    Toast.makeText(activity.getApplicationContext(), msg.arg1, Toast.LENGTH_LONG).show();
                    break;
                case TASK_CMD_SAVE_PASSWORD_DIALOG:
                    activity.displaySavePasswordDialog();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Posts a toast request to the UI handler, so it may be called from any thread; the toast
     * appears on a later pass of the main loop.
     */
    private void makeToaskMainThread(int resId) {
        Message msgactivity = new Message();
        msgactivity.arg1 = resId;
        msgactivity.what = TASK_CMD_MAKE_TOAST;
        m_UiMsgHandler.sendMessage(msgactivity);
    }

    /**
     * Both helpers delegate to KmcEncrypter; SaveOutputValue uses encrypt and ReadInputValue uses
     * decrypt on the same fields.
     */
    private String encrypt(String password) {
        return KmcEncrypter.encrypt(password);
    }

    private String decrypt(String password) {
        return KmcEncrypter.decrypt(password);
    }

}
