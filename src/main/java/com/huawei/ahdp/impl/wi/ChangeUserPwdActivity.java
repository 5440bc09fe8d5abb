/*
 * Lets the user change their password on a server. They enter the old password and the new one
 * twice. onCreate copies the account details from the intent extras and runs adjustLayout, which
 * sizes every view from the screen size and wires the button. Releasing the button calls
 * doChangePassword, which checks the inputs, shows a progress dialog and sends the request through
 * WIInterface. Its result callback posts messages to the static UiHandler. On success,
 * finishWithResult stores the new password and closes the screen with a result. The edit fields,
 * progress dialog and account values are instance state shared by these static helpers and the
 * handler.
 */
package com.huawei.ahdp.impl.wi;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.huawei.ahdp.BaseActivity;
import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.utils.Constants;
import com.huawei.ahdp.impl.utils.HandleErrorCode;
import com.huawei.ahdp.impl.wi.bs.utils.AuthUtils;
import com.huawei.ahdp.utils.CustomProgressDialog;
import com.huawei.ahdp.utils.KmcEncrypter;
import com.huawei.ahdp.utils.LocaleHelper;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.TimerHandler;
import com.huawei.ahdp.wi.cs.GetVMListRsp;
import com.huawei.ahdp.wi.cs.LoginRSP;
import com.huawei.ahdp.wi.cs.WIInterface;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class ChangeUserPwdActivity extends BaseActivity implements
		WIInterface.WIInterfaceListener, TimerHandler.OnTimerListener,
		CustomProgressDialog.CustomProgressListener {
	/**
	 * Message codes for UiHandler: DIS_PROGRESS shows the progress dialog, DES_PROGRESS dismisses
	 * it, and CHANGE_PWD_SUCCESS runs finishWithResult.
	 */
	public final static int DIS_PROGRESS = 1;
	public final static int DES_PROGRESS = 2;
	public final static int CHANGE_PWD_SUCCESS = 3;

	/**
	 * adjustLayout multiplies these ratios by the shorter screen side (widths, margins, padding)
	 * or the longer side (heights); logoTopMarginRatio is overwritten on each call, with 0.001 in
	 * landscape and 100/640 otherwise.
	 */
	private float logoHeightRatio = 0.1f;
	private float logoWidthRatio = 0.5f;
	private float logoTopMarginRatio = 100.0f / 640.0f;

	private float layoutWidthRatio = 0.75f;
	private float layoutHeightRatio = 0.38f;

	private float layoutPaddingRatio = 0.0334f;

	private float passwordHeightRatio = 0.1f;
	private float passwordMarginRatio = 0.016f;
	private float passwordPaddingRatio = 0.016f;

	private float buttonHeightRatio = 0.08f;
	private float buttonTopMarginRatio = 0.03f;
	private float buttonMarginRatio = 0.016f;

	/**
	 * Stays 0 unless the language is fr, es, de or pt, and it is applied only for those four.
	 */
	private float textSizeRatio = 0.0f;

	/**
	 * Account values read from the intent extras; after a successful change, userPassword holds
	 * the encrypted new password.
	 */
	private String serverName = null;
	private String serverUrl = null;
	private String userName = null;
	private String userPassword = null;
	private int accountId = 0;
	private int rememberPasswordFlag = 0;
	private String domain = null;
	private int ignoreCertFlag = 0;
	/**
	 * Chooses the result code and whether CURID is returned in finishWithResult.
	 */
	private boolean loginMode = false;

	private EditText oldPwdEdit = null;
	private EditText newPwdEdit = null;
	private EditText confirmPwdEdit = null;
	private CustomProgressDialog progressDialog = null;
	private ServerListAdapter dbAdapter = null;
	private HandleErrorCode errorHandler = null;
	/**
	 * Static, so the static doChangePassword callback can post to it; each onCreate replaces it
	 * with a handler bound to the newest activity.
	 */
	private static UiHandler uiHandler;

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context with LocaleHelper before the framework receives it.
		super.attachBaseContext(LocaleHelper.onAttach(newBase));
	}

	/**
	 * Nulls the field after dismissing, so the next showProgress or doChangePassword builds a new
	 * dialog.
	 */
	public void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Posts DES_PROGRESS instead of dismissing directly, so the dismissal runs on the thread whose
	 * looper the handler was created on in onCreate.
	 */
	public void sendDismissProgressMessage() {
		Message message = new Message();
		message.what = DES_PROGRESS;
		if (uiHandler != null) {
			uiHandler.sendMessage(message);
		}
	}

	public void showProgress() {
		if (progressDialog == null) {
			progressDialog = new CustomProgressDialog(ChangeUserPwdActivity.this, true,
					ChangeUserPwdActivity.this);
		}
		progressDialog.show();
	}

	/**
	 * Re-runs the sizing on rotation so the logo top margin follows the new orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		adjustLayout(newConfig.orientation);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.change_user_pwd);

		// If the intent is null, onCreate returns here, before the listener, uiHandler and
		// errorHandler are set up.
		Intent intent = getIntent();
		if (intent == null) {
			return;
		}

		// Missing int extras read as 0 and missing strings as null, so rememberPasswordFlag
		// defaults to "do not save".
		Bundle extras = intent.getExtras();
		if (extras != null) {
			serverName = extras.getString("servername");
			serverUrl = extras.getString("serverurl");
			userName = extras.getString("username");
			userPassword = extras.getString("userpassword");
			accountId = extras.getInt("_id");
			rememberPasswordFlag = extras.getInt("userrememberpassword");
			domain = extras.getString("domain");
			ignoreCertFlag = extras.getInt("ignorecert");
			loginMode = extras.getBoolean("isLogin");
		}

		Configuration config = getResources().getConfiguration();
		// Must run before the button can be pressed, because it looks up the three edit fields
		// that doChangePassword and finishWithResult read.
		adjustLayout(config.orientation);
		WIInterface.setListener(this);

		uiHandler = new UiHandler(ChangeUserPwdActivity.this);
		errorHandler = new HandleErrorCode(ChangeUserPwdActivity.this, serverUrl);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Builds the shared options menu, then sets the menu title text to the change-password
		// label.
		boolean breturn = CreateHDPOptionsMenu(menu);
		user_menu_text.setText(getString(R.string.modify_pwd));
		return breturn;
	}

	/**
	 * Cancelling the dialog sends HTTP_CANCEL. The handler then dismisses the dialog and aborts the
	 * pending WIInterface request.
	 */
	@Override
	public void onCustomProgressCancel() {
		Message message = new Message();
		message.what = Constants.HTTP_CANCEL;
		if (uiHandler != null) {
			uiHandler.sendMessage(message);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers again on resume, so this activity is the WIInterface listener again after
		// another screen has set its own.
		WIInterface.setListener(this);
	}

	@Override
	public void onTimeOut(int timeoutType) {
		// On timeout, the dialog is dismissed through the handler and a timeout toast is shown.
		Message message = new Message();
		message.what = DES_PROGRESS;
		if (uiHandler != null) {
			uiHandler.sendMessage(message);
		}
		errorHandler.showToast(getString(R.string.connect_wi_timeout));
	}

    /**
     * This screen takes no action on login or VM-list results.
     */
    @Override
    public void onLoginDone(LoginRSP rsp, int errno) {}

	@Override
	public void onGetVmlistDone(GetVMListRsp rsp, int errno) {
	}

	/**
	 * Holds the activity only through a WeakReference, so a queued message does not keep a
	 * finished activity in memory.
	 */
	static class UiHandler extends Handler {
		WeakReference<ChangeUserPwdActivity> activityRef;

		UiHandler(ChangeUserPwdActivity act) {
			activityRef = new WeakReference<ChangeUserPwdActivity>(act);
		}

		@Override
		public void handleMessage(Message msg) {
			ChangeUserPwdActivity theact = activityRef.get();
			switch (msg.what) {
			case DIS_PROGRESS:
				theact.showProgress();
				break;
			case DES_PROGRESS:
				theact.dismissProgress();
				break;
			case CHANGE_PWD_SUCCESS:
				finishWithResult(theact);
				break;
			// A cancel from the dialog closes it and aborts the pending WIInterface request.
			case Constants.HTTP_CANCEL:
				theact.dismissProgress();
				WIInterface.cancelRequest();
				break;
			}
		}
	}

    /**
     * Encrypts the text of the new-password field into userPassword. When rememberPasswordFlag is
     * 1, it also updates the saved account row accountId with the encrypted URL, user name and
     * password, and returns that password under CHANGE_PWD. Then it finishes the activity.
     */
    static void finishWithResult(ChangeUserPwdActivity act) {
        Intent retIntent = new Intent();

        String changePwd = act.newPwdEdit.getText().toString();
        if (changePwd != null) {
            act.userPassword = KmcEncrypter.encrypt(changePwd);
        }

        // The database is written only when the flag is exactly 1; any other value skips saving
        // and leaves CHANGE_PWD out of the result.
        if (1 == act.rememberPasswordFlag) {
            /* save login information to DB */
            try {
                if (null == act.dbAdapter) {
                    act.dbAdapter = new ServerListAdapter(act);
                }

                act.dbAdapter.openDatabase();

                String encryptServer = KmcEncrypter.encrypt(act.serverUrl);
                String encryptUser = KmcEncrypter.encrypt(act.userName);

                int updateres = act.dbAdapter.updateServer(
                        act.accountId,
                        act.serverName,
                        encryptServer,
                        encryptUser,
                        act.userPassword,
                        act.rememberPasswordFlag,
                        act.domain,
                        act.ignoreCertFlag, null);
                // A non-zero update result is only logged; the activity still finishes and returns
                // the new password.
                if (0 != updateres) {
                    Log.e("ChangeUserPwdActivity", "Update pwd fail after change pwd success");
                }

                act.dbAdapter.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            retIntent.putExtra("CHANGE_PWD", act.userPassword);
        }

        // In login mode, the result is RESULT_OK (-1) with CURID set to the account id; otherwise
        // it is 1, the value of Activity.RESULT_FIRST_USER.
        if (act.loginMode) {
            retIntent.putExtra("CURID", act.accountId);
            act.setResult(RESULT_OK, retIntent);
        } else {
            act.setResult(1, retIntent);
        }

        act.finish();
	}

    /**
     * Example on a 1080x1920 portrait screen: logo 540x192 with top margin
     * (int)(0.15625*1920+0.5)=300, and form 810x(int)(729.6+0.5)=730 with padding
     * (int)(36.07+0.5)=36.
     */
    private void adjustLayout(int orientation) {
        // Only fr, es, de and pt set textSizeRatio; with de on a 1080-pixel short side, the fields
        // use 0.039*1080 = 42.12 px text.
        String lang = Locale.getDefault().getLanguage();

        if ("fr".equals(lang)) {
            textSizeRatio = 25.0f / 1000.0f;
        } else if ("es".equals(lang)) {
            textSizeRatio = 26.5f / 1000.0f;
        } else if ("de".equals(lang)) {
            textSizeRatio = 39.0f / 1000.0f;
        } else if ("pt".equals(lang)) {
            textSizeRatio = 36.5f / 1000.0f;
        }

        Rect outRect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);

        // The decor view reports 0x0 before its first layout pass, as it does during onCreate, so
        // the visible display frame is used instead.
        visible_width = getWindow().getDecorView().getWidth();
        visible_height = getWindow().getDecorView().getHeight();
        if ((0.0f == visible_width) || (0.0f == visible_height)) {
            visible_width = outRect.width();
            visible_height = outRect.height();
        }

        // Taking the shorter side as width and the longer side as height keeps every size the same
        // in both orientations; only the logo top margin changes.
        float originWidth = (visible_width > visible_height) ? visible_height : visible_width;
        float originHeight = (visible_width > visible_height) ? visible_width : visible_height;

        float noLanWidth = originWidth;
        float noLanHeight = originHeight;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            logoTopMarginRatio = 0.001f;
        } else {
            logoTopMarginRatio = (float) 100 / (float) 640;
        }

        ImageView logoImg = (ImageView) findViewById(R.id.loginLogo);
        if (null != logoImg) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) logoImg.getLayoutParams();
            params.width = (int) (logoWidthRatio * noLanWidth + 0.5f);
            params.height = (int) (logoHeightRatio * noLanHeight + 0.5f);
            Configuration config = getResources().getConfiguration();
            // In landscape the margin rounds with +0.3: 0.001*1920+0.3 = 2.22, which gives 2 px.
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                params.topMargin = (int) (logoTopMarginRatio * noLanHeight + 0.3f);
            } else {
                params.topMargin = (int) (logoTopMarginRatio * noLanHeight + 0.5f);
            }
            logoImg.setLayoutParams(params);
            logoImg.setVisibility(View.VISIBLE);
        }

        LinearLayout loginLayout = (LinearLayout) findViewById(R.id.loginLayout);
        if (null != loginLayout) {
            ViewGroup.LayoutParams params = loginLayout.getLayoutParams();
            params.width = (int) (layoutWidthRatio * noLanWidth + 0.5f);
            params.height = (int) (layoutHeightRatio * noLanHeight + 0.5f);
            loginLayout.setLayoutParams(params);

            int padding = (int) (layoutPaddingRatio * noLanWidth + 0.5f);
            loginLayout.setPadding(padding, padding, padding, padding);
        }

        // These fields are assigned here, not in onCreate, so doChangePassword depends on
        // adjustLayout having run.
        oldPwdEdit = (EditText) findViewById(R.id.oldpwd);
        if (null != oldPwdEdit) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) oldPwdEdit.getLayoutParams();
            params.height = (int) (passwordHeightRatio * noLanHeight + 0.5f);
            params.topMargin = (int) (passwordMarginRatio * noLanWidth + 0.5f);
            params.leftMargin = (int) (passwordMarginRatio * noLanWidth + 0.5f);
            params.rightMargin = (int) (passwordMarginRatio * noLanWidth + 0.5f);
            params.bottomMargin = (int) (passwordMarginRatio * noLanWidth + 0.5f);
            oldPwdEdit.setLayoutParams(params);

            if ("fr".equals(lang) || "de".equals(lang) || "es".equals(lang) || "pt".equals(lang)) {
                oldPwdEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeRatio * noLanWidth);
            }

            int padding = (int) (passwordPaddingRatio * noLanWidth + 0.5f);
            oldPwdEdit.setPadding(padding, padding, padding, padding);

            // Masks input with asterisks, blocks long-press and keeps the keyboard out of
            // fullscreen mode.
            oldPwdEdit.setTransformationMethod(new UserLoginActivity.AsteriskPasswordTransformationMethod());

            oldPwdEdit.setTransformationMethod(new UserLoginActivity.AsteriskPasswordTransformationMethod());
            oldPwdEdit.setLongClickable(false);
            oldPwdEdit.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);

            // Returning false from onCreateActionMode stops the text-selection action mode from
            // starting, so no copy or paste menu appears.
            oldPwdEdit.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                	return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                	return false;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                	return false;
                }
            });
        }

        // Gets the same sizing, masking and selection blocking as the old-password field.
        newPwdEdit = (EditText) findViewById(R.id.newpwdfir);
        if (null != newPwdEdit) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) newPwdEdit.getLayoutParams();
            params.height = (int) (passwordHeightRatio * noLanHeight + 0.5f);
            params.topMargin = (int) (passwordMarginRatio * noLanWidth + 0.5f);
            params.leftMargin = (int) (passwordMarginRatio * noLanWidth + 0.5f);
            params.rightMargin = (int) (passwordMarginRatio * noLanWidth + 0.5f);
            params.bottomMargin = (int) (passwordMarginRatio * noLanWidth + 0.5f);
            newPwdEdit.setLayoutParams(params);

            if ("fr".equals(lang) || "de".equals(lang) || "es".equals(lang) || "pt".equals(lang)) {
                newPwdEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeRatio * noLanWidth);
            }

            int padding = (int) (passwordPaddingRatio * noLanWidth + 0.5f);
            newPwdEdit.setPadding(padding, padding, padding, padding);
            newPwdEdit.setTransformationMethod(new UserLoginActivity.AsteriskPasswordTransformationMethod());
            newPwdEdit.setTransformationMethod(new UserLoginActivity.AsteriskPasswordTransformationMethod());
            newPwdEdit.setLongClickable(false);
            newPwdEdit.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);

            newPwdEdit.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                	return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                	return false;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                	return false;
                }
            });
        }

        // Confirmation field, set up the same way as the other two.
        confirmPwdEdit = (EditText) findViewById(R.id.newpwdsec);
        if (null != confirmPwdEdit) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) confirmPwdEdit.getLayoutParams();
            params.height = (int) (passwordHeightRatio * noLanHeight + 0.5f);
            params.topMargin = (int) (passwordMarginRatio * noLanWidth + 0.5f);
            params.leftMargin = (int) (passwordMarginRatio * noLanWidth + 0.5f);
            params.rightMargin = (int) (passwordMarginRatio * noLanWidth + 0.5f);
            params.bottomMargin = (int) (passwordMarginRatio * noLanWidth + 0.5f);
            confirmPwdEdit.setLayoutParams(params);

            if ("fr".equals(lang) || "de".equals(lang) || "es".equals(lang) || "pt".equals(lang)) {
                confirmPwdEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeRatio * noLanWidth);
            }

            int padding = (int) (passwordPaddingRatio * noLanWidth + 0.5f);
            confirmPwdEdit.setPadding(padding, padding, padding, padding);
            confirmPwdEdit.setTransformationMethod(new UserLoginActivity.AsteriskPasswordTransformationMethod());
            confirmPwdEdit.setTransformationMethod(new UserLoginActivity.AsteriskPasswordTransformationMethod());
            confirmPwdEdit.setLongClickable(false);
            confirmPwdEdit.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);

            confirmPwdEdit.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                	return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                	return false;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                	return false;
                }
            });
        }

        final Button loginButton = (Button) findViewById(R.id.changePassword);
        if (null != loginButton) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) loginButton.getLayoutParams();
            params.height = (int) (buttonHeightRatio * noLanHeight + 0.5f);
            params.topMargin = (int) (buttonTopMarginRatio * noLanWidth + 0.5f);
            params.leftMargin = (int) (buttonMarginRatio * noLanWidth + 0.5f);
            params.rightMargin = (int) (buttonMarginRatio * noLanWidth + 0.5f);
            params.bottomMargin = (int) (buttonMarginRatio * noLanWidth + 0.5f);
            loginButton.setLayoutParams(params);
            // Button text is 3.5% of the shorter side, for example 0.035*1080 = 37.8 px.
            loginButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, noLanWidth * 0.035f);

            // The original background is kept so the release can restore it after the press has
            // shown a solid color.
            final Drawable background = loginButton.getBackground();
            loginButton.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    	loginButton.setBackgroundColor(0xff0000ff);
                    }

                    // The change is triggered on release, and since the listener returns true, no
                    // click event follows.
                    if (MotionEvent.ACTION_UP == event.getAction()) {
                    	loginButton.setBackground(background);
                        ChangeUserPwdActivity.doChangePassword(ChangeUserPwdActivity.this);
                    }

                    return true;
                }
            });
        }
    }

	static void doChangePassword(ChangeUserPwdActivity act) {
		/* Add Http scheme */
		act.serverUrl = act.serverUrl.toLowerCase(Locale.ENGLISH);
		if (!act.serverUrl.startsWith("https://") && !act.serverUrl.startsWith("http://")) {
			act.serverUrl = "https://" + act.serverUrl;
		} else if (!act.serverUrl.startsWith("https://") && act.serverUrl.startsWith("http://")) {
			/* only force https,delete http */
			act.serverUrl = act.serverUrl.substring("http://".length());
			act.serverUrl = "https://" + act.serverUrl;
		}

		// Checks run in order (old password, new password, confirmation, then match); the first
		// failure shows a toast and returns, so no request or dialog is started.
		String oldpwd = act.oldPwdEdit.getText().toString();
		if (oldpwd == null || oldpwd.isEmpty()) {
			act.errorHandler.showToastMessage(act.getString(R.string.input_old_pwd));
			return;
		}

		String newpwd1 = act.newPwdEdit.getText().toString();
		String newpwd2 = act.confirmPwdEdit.getText().toString();

		if (newpwd1 == null || newpwd1.isEmpty()) {
			act.errorHandler.showToastMessage(act.getString(R.string.input_new_pwd));
			return;
		}

		if (newpwd2 == null || newpwd2.isEmpty()) {
			act.errorHandler.showToastMessage(act.getString(R.string.input_new_pwd_twice));
			return;
		}

		// The comparison is exact and case-sensitive, so any difference in the two new entries
		// blocks the request.
		if (!newpwd1.equals(newpwd2)) {
			act.errorHandler.showToastMessage(act.getString(R.string.pwd_not_same));
			return;
		}

		// The dialog is created cancellable with this activity as its listener, so cancelling it
		// routes HTTP_CANCEL through onCustomProgressCancel.
		if (act.progressDialog == null) {
			act.progressDialog = new CustomProgressDialog(act, true, act);
		}
		act.progressDialog.show();

		int platform = Constants.domainNum;
		WIInterface
				.onChangeUserPwd(
						act.serverUrl,
						act.domain,
						act.userName,
						oldpwd,
						newpwd1,
						platform,
						errorCode -> {
							// Each result first dismisses the dialog through the handler. Then 0
							// posts CHANGE_PWD_SUCCESS, -1 shows a connection error, and any other
							// code goes to showErrorCode. The second callback passes any received
							// token to AuthUtils.setToken.
							act.sendDismissProgressMessage();
							Log.i("ChangeUserPwdActivity",
									"onChangeUserPwd: result="
											+ errorCode);
							// The success toast is requested after the message is posted, while
							// the handler saves the password and finishes the activity.
							if (errorCode == 0) {
								Message message = new Message();
								message.what = CHANGE_PWD_SUCCESS;
								if (uiHandler != null) {
									uiHandler.sendMessage(message);
								}
								act.errorHandler
										.showToastMessage(act.getString(R.string.pwd_modify_success_toast));
							} else if (errorCode == -1) {
								act.errorHandler
										.showToast(act.getString(R.string.connect_wi_error));
							} else {
								act.errorHandler
										.showErrorCode(errorCode);
							}
						},
						token -> AuthUtils.setToken(token, null));
	}
}
