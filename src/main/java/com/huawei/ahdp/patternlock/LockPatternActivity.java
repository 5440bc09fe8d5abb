/*
 * Lets the user create, modify or clear an unlock pattern and returns the outcome to the caller as
 * an activity result. onCreate reads the mode, password, remember flag, saved pattern and an int
 * PatternMode from the intent. reloadPatternView then inflates and sizes the pattern screen; it
 * runs again on each configuration change and keeps the drawn pattern. Drawings are handled by
 * static helpers that take the activity explicitly and change its package-private fields. They
 * compare patterns through encryptPattern, which AES-encrypts the pattern's string form. A
 * successful create or clear sets RESULT_OK with a result bundle and finishes. Wrong old-pattern
 * drawings count attemptsLeft down from 3, and a password dialog opens at zero.
 */
package com.huawei.ahdp.patternlock;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.ahdp.BaseActivity;
import com.huawei.ahdp.R;
import com.huawei.ahdp.utils.KmcEncrypter;
import com.huawei.ahdp.wi.PasswordUtil;

import com.huawei.ahdp.patternlock.ClientDeviceInfo;

import java.util.ArrayList;
import java.util.List;

public class LockPatternActivity extends BaseActivity {
	/**
	 * The PatternMode class name serves as the intent extra key for a serialized mode.
	 */
	private static String modeExtraKey = PatternMode.class.getName();
	PatternMode mode;
	String password = null;
	/**
	 * 1 once a pattern has been created and confirmed, 0 after clearing; returned to the caller in
	 * the result bundle.
	 */
	int rememberPattern = 0;
	/**
	 * Encrypted pattern string; drawings are encrypted and compared against it in modify and clear
	 * modes.
	 */
	String savedPattern = null;
	AlertDialog passwordDialog;
	TextView infoText;
	TextView enterPasswordText;
	LockPatternView patternView;
	/**
	 * Remaining wrong drawings before the password dialog; set to 3 in reloadPatternView and after
	 * the dialog opens.
	 */
	int attemptsLeft;
	List<PatternCell> firstPattern;
	String lockSecret = null;
	private float verticalPaddingRatio = 0.183f;
	private float exitPaddingRatio = 0.05f;
	private float horizontalPaddingRatio = 0.0167f;
	private float screenWidth;
	/**
	 * false while waiting for the first drawing in create mode, true while waiting for the
	 * confirming drawing.
	 */
	boolean confirmingPattern = false;
	/**
	 * Raw mode value from the extras: 0 create, 1 modify, 2 clear. It also decides whether the
	 * enter-password link is shown.
	 */
	private int patternMode = 0;

	/**
	 * Created once with this activity and attached again to each new pattern view built by
	 * reloadPatternView.
	 */
	private final PatternListener patternListener = new LockPatternListener(
			LockPatternActivity.this);

	/**
	 * Uses the 16-character key stored under ID_KIMI_STRING. If that key is missing or has another
	 * length, it uses the hex form of fresh salt from PasswordUtil. It returns null when no salt
	 * could be obtained.
	 */
	private String encryptPattern(List<PatternCell> pattern) {
		String result = null;
		String patternString = ClientDeviceInfo.patternToString(pattern);
		byte[] dataByte = null;
		SharedPreferences mSharePre = null;
		mSharePre = getSharedPreferences("MainActivityShared",
				Context.MODE_PRIVATE);
		String keyGen = mSharePre.getString("ID_KIMI_STRING", null);
		if ((null == keyGen) || (16 != keyGen.length())) {
			try {
				dataByte = PasswordUtil.getSalt();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (null == dataByte) {
				return result;
			} else {
				keyGen = PasswordUtil.bytesToHexString(dataByte);
			}
		}

		result = PasswordUtil.encryptAes(patternString, keyGen);
		return result;
	}

	private void reloadPatternView() {
		// The display mode and pattern are read from the old view before setContentView replaces
		// it, so a drawing in progress survives rotation. A reload also sets attemptsLeft back to
		// 3.
		PatternStatus model = null;
		List<PatternCell> pattern = null;
		attemptsLeft = 3;
		if (null != patternView) {
			model = patternView.getDisplayMode();
		}
		if (null != patternView) {
			pattern = patternView.getPattern();
		}
		setContentView(R.layout.alp_lock_pattern_activity);
		Rect rect = new Rect();
		if (rect != null) {
			getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
			screenWidth = rect.width();
			infoText = (TextView) findViewById(R.id.alp_lpa_text_info);
			if (infoText != null) {
				LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				// Info text sits 20% of the width down, with a text size of 4% of the width; 1080
				// px gives a 216 px margin and 43.2 px text.
				layout.topMargin = (int) (0.2f * screenWidth);
				layout.gravity = Gravity.CENTER;
				infoText.setLayoutParams(layout);
				infoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.04f
						* screenWidth);
			}
			patternView = (LockPatternView) findViewById(R.id.alp_lpa_lockPattern);
			if (patternView != null) {
				LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				// The pattern view's top margin is 5% of the width, so 1080 px gives 54 px.
				layout.topMargin = (int) (0.05f * screenWidth);
				patternView.setLayoutParams(layout);
			}
			boolean hapticFeedbackEnabled = false;
			// Haptic feedback follows the system setting; any throwable leaves it off.
			try {
				hapticFeedbackEnabled = Settings.System.getInt(
						getContentResolver(),
						Settings.System.HAPTIC_FEEDBACK_ENABLED, 0) != 0;
			} catch (Throwable e) {
			}
			patternView.setTactileFeedbackEnabled(hapticFeedbackEnabled);
			patternView.setOnPatternListener(patternListener);
			// Nothing is restored on the first call from onCreate, because there is no earlier
			// view to read from.
			if (null != pattern && null != model) {
				patternView.setPattern(model, pattern);
			}
			updateHint(mode);
			// Cancel is the default result, so leaving before a successful create or clear reports
			// RESULT_CANCELED.
			setResult(RESULT_CANCELED);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		reloadPatternView();
	}

	private void updateHint(PatternMode mode) {
		// Modify and clear both start by asking for the old pattern; any other mode leaves the
		// text unchanged.
		switch (mode) {
		case CreatePattern:
			infoText.setText(R.string.alp_msg_draw_an_unlock_pattern);
			break;
		case ModifyPattern:
			infoText.setText(R.string.alp_msg_draw_old_pattern);
			break;
		case ClearPattern:
			infoText.setText(R.string.alp_msg_draw_old_pattern);
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent mIntent = getIntent();
		if (null != mIntent) {
			// The serialized mode is read first, but whenever the extras bundle exists the
			// PatternMode int overrides it. A missing key reads as 0, so mode becomes
			// CreatePattern.
			mode = (PatternMode) mIntent.getSerializableExtra(modeExtraKey);
			Intent lockPatternIntent = getIntent();
			if (lockPatternIntent != null) {
				password = lockPatternIntent
						.getStringExtra("OUTPUT_ID_USER_PASSWORD");
				rememberPattern = lockPatternIntent.getIntExtra(
						"OUTPUT_ID_USER_REMEBER_PATTERN", 0);
				savedPattern = lockPatternIntent
						.getStringExtra("OUTPUT_ID_USER_PATTERN");
				Bundle bundle = lockPatternIntent.getExtras();
				if (null != bundle) {
					patternMode = bundle
							.getInt("PatternMode", 0);
					// Values other than 0, 1 and 2 keep whatever mode was read from the serialized
					// extra.
					switch (patternMode) {
					case 0:
						mode = PatternMode.CreatePattern;
						break;
					case 1:
						mode = PatternMode.ModifyPattern;
						break;
					case 2:
						mode = PatternMode.ClearPattern;
						break;
					default:
						break;
					}
				}
			}
			reloadPatternView();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ActionBar mActionBar = getActionBar();
		mActionBar.setCustomView(getLayoutInflater().inflate(
				R.layout.userpattern_menu, null));
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		Rect rect = new Rect();
		if (rect != null) {
			getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
			screenWidth = rect.width();
			RelativeLayout rlLayout = (RelativeLayout) findViewById(R.id.userpattern_menu);
			rlLayout.setPadding(0,
					(int) (verticalPaddingRatio * mActionBar.getHeight()), 0,
					(int) (verticalPaddingRatio * mActionBar.getHeight()));
			ImageView exit = (ImageView) findViewById(R.id.user_menu_exit);
			ViewGroup.LayoutParams layoutParams = exit.getLayoutParams();
			// The exit icon is always 15% of the width here, with no tablet case; 1080 px gives
			// 162 px.
			layoutParams.width = (int) (0.15f * screenWidth);
			exit.setLayoutParams(layoutParams);
			exit.setPadding((int) (screenWidth * horizontalPaddingRatio),
					(int) (exitPaddingRatio * mActionBar.getHeight()),
					(int) (screenWidth * horizontalPaddingRatio),
					(int) (exitPaddingRatio * mActionBar.getHeight()));
			exit.setOnTouchListener(new PatternExitTouchListener(
					LockPatternActivity.this, exit));
			TextView tv_user_top_menu = (TextView) findViewById(R.id.user_menu_text);
			tv_user_top_menu.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					0.035f * screenWidth);
			enterPasswordText = (TextView) findViewById(R.id.user_enter_password);
			enterPasswordText.setPadding(0, 0,
					(int) (screenWidth * horizontalPaddingRatio), 0);
			enterPasswordText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					0.035f * screenWidth);
			enterPasswordText.setOnTouchListener(new EnterPasswordTouchListener(
					LockPatternActivity.this));
			// The enter-password link stays hidden while creating a pattern and is shown for
			// modify and clear.
			switch (patternMode) {
			case 0:
				enterPasswordText.setVisibility(View.INVISIBLE);
				break;
			case 1:
				enterPasswordText.setVisibility(View.VISIBLE);
				break;
			case 2:
				enterPasswordText.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
		return true;
	}

	/**
	 * flag true selects the title shown after three wrong drawings; false selects the plain
	 * enter-password title.
	 */
	private void showPasswordDialog(boolean flag) {
		final View passwordEntryView = LayoutInflater.from(this).inflate(
				R.layout.pattern_enter_password, null);
		final EditText passwordText = (EditText) passwordEntryView
				.findViewById(R.id.password);
		final Button confirm = (Button) passwordEntryView
				.findViewById(R.id.confirm);
		final Button cancel = (Button) passwordEntryView
				.findViewById(R.id.cancel);
		int stringResource = R.string.alp_msg_enter_password;
		if (flag) {
			stringResource = R.string.alp_msg_enter_password_three_times;
		}
		passwordDialog = new AlertDialog.Builder(this)
				.setTitle(stringResource).setView(passwordEntryView).show();
		// Touching outside does not dismiss the dialog, so it can only be left through its
		// buttons.
		passwordDialog.setCanceledOnTouchOutside(false);
		confirm.setOnTouchListener(new ConfirmTouchListener(
				LockPatternActivity.this, confirm, passwordText));
		cancel.setOnTouchListener(new CancelTouchListener(
				LockPatternActivity.this, cancel));
		// Looks up the platform's alertTitle view id so the dialog title text can be set to black.
		int titleId = getResources().getIdentifier("alertTitle", "id",
				"android");
		TextView title_drawable = (TextView) passwordDialog
				.findViewById(titleId);
		title_drawable.setTextColor(Color.parseColor("#000000"));
			
	}

	/**
	 * Resets the remember flag and saved pattern, then returns them under
	 * PATTERN_BACK_BUNDLE_CLEAR so the caller can tell a clear from a create.
	 */
	final void clearPattern() {
		rememberPattern = 0;
		savedPattern = null;
		Toast.makeText(
				LockPatternActivity.this,
				R.string.alp_msg_pattern_clear,
				Toast.LENGTH_LONG).show();
		Bundle bundle = new Bundle();
		Intent intent = new Intent();
		bundle.putInt(
				"OUTPUT_ID_USER_REMEBER_PATTERN",
				rememberPattern);
		bundle.putString(
				"OUTPUT_ID_USER_PATTERN",
				savedPattern);
		intent.putExtra("PATTERN_BACK_BUNDLE_CLEAR", bundle);
		setResult(RESULT_OK, intent);
		finish();
		}

	/**
	 * Sets rememberPattern to 0 and returns 0.
	 */
	static int resetRememberPattern(LockPatternActivity activity, int value) {
		activity.rememberPattern = 0;
		return 0;
	}

	// The first drawing is stored; the second one must match it before the pattern is saved.
	static void handleCreatePattern(LockPatternActivity activity, List<PatternCell> pattern) {
		// A drawing of fewer than 4 cells is rejected before confirmingPattern is checked, so a
		// 3-cell drawing during confirmation keeps the screen waiting for the confirmation.
		if (pattern.size() < 4) {
			activity.patternView.setDisplayMode(PatternStatus.Wrong);
			activity.infoText.setText(R.string.alp_msg_connect_4dots);
		} else if (!activity.confirmingPattern) {
			// The first valid drawing is kept as a copy, and the view is cleared for the
			// confirming drawing.
			activity.confirmingPattern = true;
			activity.firstPattern = new ArrayList<>();
			activity.firstPattern.addAll(pattern);
			activity.infoText.setText(R.string.alp_msg_redraw_pattern_to_confirm);
			activity.patternView.clearPattern();
		} else {
			// The flag is reset before comparing, so after a mismatch the next drawing is taken as
			// a new first pattern.
			activity.confirmingPattern = false;
			if (activity.encryptPattern(activity.firstPattern).equals(activity.encryptPattern(pattern))) {
				Toast.makeText(activity, R.string.alp_pattern_success, Toast.LENGTH_LONG).show();
				activity.rememberPattern = 1;
				// The stored value is the encryption of the first drawing, the same form that
				// modify and clear later compare against.
				activity.savedPattern = activity.encryptPattern(activity.firstPattern);
				Bundle bundle = new Bundle();
				Intent intent = new Intent();
				bundle.putInt("OUTPUT_ID_USER_REMEBER_PATTERN", activity.rememberPattern);
				bundle.putString("OUTPUT_ID_USER_PATTERN", activity.savedPattern);
				// The CREATE key lets the caller tell this result from the clear result.
				intent.putExtra("PATTERN_BACK_BUNDLE_CREATE", bundle);
				activity.setResult(RESULT_OK, intent);
				activity.finish();
			} else {
				activity.patternView.setDisplayMode(PatternStatus.Wrong);
				activity.infoText.setText(R.string.alp_msg_redraw_pattern_error);
				activity.patternView.clearPattern();
			}
		}
	}

	static void openPasswordDialog(LockPatternActivity activity, boolean flag) {
		// Opens the dialog with the plain enter-password title.
		activity.showPasswordDialog(false);
	}

	static String convertString(LockPatternActivity activity, String text) {
		// Returns KmcEncrypter's decryption of text.
		return KmcEncrypter.decrypt(text);
	}

	static void refreshHint(LockPatternActivity activity, PatternMode mode) {
		activity.updateHint(mode);
	}

	// The old pattern must match before a new one can be drawn.
	static void handleModifyPattern(LockPatternActivity activity, List<PatternCell> pattern) {
		if (pattern != null) {
			activity.firstPattern = new ArrayList<>();
			activity.firstPattern.addAll(pattern);
			// On a match the mode switches to CreatePattern, so the next drawing follows the
			// create flow, and the password link is hidden. On a miss the counter goes 3 to 2
			// (allow twice), then to 1 (allow once), then to 0: the dialog opens and the counter
			// returns to 3.
			if (activity.encryptPattern(pattern).equals(activity.savedPattern)) {
				activity.patternView.clearPattern();
				activity.mode = PatternMode.CreatePattern;
				activity.updateHint(activity.mode);
				activity.enterPasswordText.setVisibility(View.INVISIBLE);
			} else {
				activity.patternView.setDisplayMode(PatternStatus.Wrong);
				activity.attemptsLeft--;
				switch (activity.attemptsLeft) {
				case 0:
					activity.showPasswordDialog(true);
					activity.attemptsLeft = 3;
					activity.infoText.setText(R.string.alp_msg_draw_old_pattern);
					activity.patternView.clearPattern();
					break;
				case 1:
					activity.infoText.setText(R.string.alp_pattern_allow_once);
					activity.patternView.clearPattern();
					break;
				case 2:
					activity.infoText.setText(R.string.alp_pattern_allow_twice);
					activity.patternView.clearPattern();
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Sets savedPattern to null and returns null.
	 */
	static String clearSavedPattern(LockPatternActivity activity, String value) {
		activity.savedPattern = null;
		return null;
	}

	// The old pattern must match before the saved pattern is cleared.
	static void handleClearPattern(LockPatternActivity activity, List<PatternCell> pattern) {
		if (pattern != null) {
			activity.firstPattern = new ArrayList<>();
			activity.firstPattern.addAll(pattern);
			// A match clears and finishes through clearPattern. Misses follow the same countdown
			// of attemptsLeft and password dialog as modify mode.
			if (activity.encryptPattern(pattern).equals(activity.savedPattern)) {
				activity.clearPattern();
			} else {
				activity.patternView.setDisplayMode(PatternStatus.Wrong);
				activity.attemptsLeft--;
				switch (activity.attemptsLeft) {
				case 0:
					activity.showPasswordDialog(true);
					activity.attemptsLeft = 3;
					activity.infoText.setText(R.string.alp_msg_draw_old_pattern);
					activity.patternView.clearPattern();
					break;
				case 1:
					activity.infoText.setText(R.string.alp_pattern_allow_once);
					activity.patternView.clearPattern();
					break;
				case 2:
					activity.infoText.setText(R.string.alp_pattern_allow_twice);
					activity.patternView.clearPattern();
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Sets firstPattern to null and returns null.
	 */
	static List<PatternCell> clearFirstPattern(LockPatternActivity activity, List<PatternCell> value) {
		activity.firstPattern = null;
		return null;
	}
}
