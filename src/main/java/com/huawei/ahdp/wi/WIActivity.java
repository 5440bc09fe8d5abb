package com.huawei.ahdp.wi;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.Toast;

import com.huawei.ahdp.BaseActivity;
import com.huawei.ahdp.R;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.model.SessionState;
import com.huawei.ahdp.service.LibHDP;
import com.huawei.ahdp.service.SessionEventListener;
import com.huawei.ahdp.session.SessionActivity;
import com.huawei.ahdp.settings.UserIntSettings;
import com.huawei.ahdp.utils.CancelListener;
import com.huawei.ahdp.utils.CredentialCodec;
import com.huawei.ahdp.utils.ErrorCodeHandler;
import com.huawei.ahdp.utils.HttpMethod;
import com.huawei.ahdp.utils.LoadingDialog;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class WIActivity extends BaseActivity implements SessionEventListener,
		CancelListener, CustomWebView.CustomWebViewListener { 

	/**
	 * Counts auto-login injections. Once it reaches 1, later autodologin requests from the page
	 * are ignored for the life of this activity.
	 */
	private int callWiAutoLoginOnce = 0;

	private static final String TAG = "WIActivity";
	/**
	 * Static so that the static verifyCert path can post to it through sendShowProgressDialog. It
	 * is replaced each time an instance runs onCreate.
	 */
	private static UiHandler m_uiHandler = null;
	/**
	 * UiHandler acts only on HDP_CONNECTION_DONE and SHOW_DILOG. HDP_CONNECTION_DONE is also the
	 * result code used when startLogin fails. The other constants reuse the same small numbers, so
	 * message codes and error codes must not be mixed.
	 */
	public static final int HDP_CONNECTION_DONE = 0;
	public static final int PNA_ERROR_CODE_LOGIN_OK = 0;
	public static final int PNA_ERROR_CODE_VM_LIST_OK = 1;
	public static final int HDP_PNA_DONE = 1;
	public static final int PNA_ERROR_CODE_DNS_QUERY_ERROR = 2;
	public static final int SHOW_DILOG = 2;
	public static final int PNA_ERROR_CODE_IPV6_ERROR = 3;
	public static final int PNA_ERROR_CODE_GET_LOGIN_INFO_VM_ERROR = 4;
	public static final int PNA_ERROR_CODE_GET_LOGIN_INFO_MEM_ERROR = 5;
	public static final int PNA_ERROR_CODE_WI_ACCESS_ERROR = 7;
	public static final int PNA_ERROR_CODE_GET_LOGIN_TYPE_ERROR = 8;
	public static final int PNA_ERROR_CODE_WI_LOGIN_ERROR = 9;
	public static final int PNA_ERROR_CODE_GET_VM_LIST_ERROR = 10;
	public static final int PNA_ERROR_CODE_GET_LOGIN_INFO_ERROR = 11;
	public static final int HIDE_DILOG = 3;
	CustomWebView m_webView = null;
	private LoadingDialog m_progressDialog = null;
	private String setAgentPerfix = "setAgent";
	private String autoLoginPerfix = "autodologin";
	private String ServerUrl = null;
	private String UserNameInput = null;
	/**
	 * Set by fillbackUserInfo, with the password kept in encrypted form, and returned to the
	 * caller by releaseWIActivity.
	 */
	private String fillBackUserName = null;
	private String fillBackUserPwd = null;
	/**
	 * Certificate-check dialog, shown through SHOW_DILOG and dismissed by doConnectBackground when
	 * verification fails.
	 */
	static ProgressDialog m_dialog = null;

	ErrorCodeHandler mHandleErrorCode = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, since Android rejects window features requested after
		// content is added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		mHandleErrorCode = new ErrorCodeHandler(this, null);
		setContentView(R.layout.activity_wi);
		HDPSettings.getInstance().loadSettings(this);
		SessionState.getInstance().setEventListener(this);
		m_uiHandler = new UiHandler(this);
		Intent intent = getIntent();
		if (null != intent) {
			Bundle bundle = intent.getExtras();
			InitWebView(bundle);
		}
	}

	private void InitWebView(Bundle bundle) {
		m_webView = (CustomWebView) findViewById(R.id.web_view);
		m_webView.setListener(this);
		// A failed start finishes with result code 0, the value of RESULT_CANCELED.
		if (!startLogin(bundle)) {
			releaseWIActivity(HDP_CONNECTION_DONE);
		}
		displayProgressDialog(true);
	}

	/**
	 * Splits the input into user and domain and takes the host from the URL, then starts the
	 * connection. It shows an error and returns false when either part cannot be read.
	 */
	private boolean DirectLoginVm(String hdpUrl, String inputUser, String Pwd) {

		String user = "";
		String domain = "";
		int idxBackSlash = inputUser.indexOf('\\');

		if (idxBackSlash < 0) {
			// no backSlash, try checking if other formats supported

			int idxAtMark = inputUser.indexOf('@');

			if (idxAtMark < 0) {
				mHandleErrorCode
						.showErrorMessage(getString(R.string.LoginInfo_UserNameError));
				return false;
			}

			domain = inputUser.substring(idxAtMark + 1);
			user = inputUser.substring(0, idxAtMark);
		} else {
			user = inputUser.substring(idxBackSlash + 1);
			domain = inputUser.substring(0, idxBackSlash);
		}

		String strServerUrl = "";
		String host = "";
		try {
			strServerUrl = hdpUrl.replace("hdp://", "ftp://");
			java.net.URL url = null;
			url = new URL(strServerUrl);
			host = url.getHost();
		} catch (MalformedURLException e) {
			mHandleErrorCode
					.showErrorMessage(getString(R.string.LoginInfo_ServerUrlError));
			return false;
		} catch (Exception e) {
			mHandleErrorCode
					.showErrorMessage(getString(R.string.LoginInfo_ServerUrlError));
			return false;
		}

		// start connection
		SessionState.getInstance().setEventListener(WIActivity.this);
		SessionState.getInstance().startConnect(host, user, Pwd, domain);

		return true;
	}

	static class UiHandler extends Handler {

		/**
		 * A weak reference, so a pending message does not keep a finished activity in memory.
		 */
		WeakReference<WIActivity> mSessionActivity;

		UiHandler(WIActivity activity) {
			mSessionActivity = new WeakReference<WIActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {

			WIActivity theActivity = mSessionActivity.get();

			switch (msg.what) {

			// arg1 carries connectionRet. Only 0 starts the session and blanks the page; on
			// failure the dialog is just closed, because onConnectionDone already showed the
			// error.
			case HDP_CONNECTION_DONE:
				theActivity.destroyProgressDialog();
				if (msg.arg1 == 0) {
					theActivity.startSessionActivity();
					theActivity.m_webView.loadUrl("about://blank");
					theActivity.m_webView.getSettings().setSavePassword(false);
				}
				break;
			case SHOW_DILOG:
				theActivity.showProgressDialog();
				break;
			default:
				break;
			}
		}
	}

	public boolean startLogin(Bundle bundle) {
		// read ServerUrl
		ServerUrl = bundle.getString("serverurl");
		if ((null == ServerUrl) || (ServerUrl.length() <= 0)) {
			Log.e(TAG, "Read ServerUrl Error!");
			return false;
		}
		if (CredentialCodec.isEncrypted(ServerUrl))
			ServerUrl = decrypt(ServerUrl);
		if ((null == ServerUrl) || (ServerUrl.length() <= 0)) {
			Log.e(TAG, "decrypt ServerUrl Error!");
			return false;
		}
		ServerUrl = ServerUrl.toLowerCase(Locale.ENGLISH);
		this.mHandleErrorCode.setServerUrl(ServerUrl);

		// read UserName
		UserNameInput = bundle.getString("username");
		if ((null == UserNameInput) || (UserNameInput.length() <= 0)) {
			Log.e(TAG, "Read UserName Error!");
		}
		if (CredentialCodec.isEncrypted(UserNameInput))
			UserNameInput = decrypt(UserNameInput);
		if ((null == UserNameInput) || (UserNameInput.length() <= 0)) {
			Log.e(TAG, "decrypt UserNameInput Error!");
		}

		// read UserPassword
		String UserPassword = bundle.getString("userpassword");
		if ((null == UserPassword) || (UserPassword.length() <= 0)) {
			Log.e(TAG, "Read UserPassword Error!");
		}
		String passwordDecrypt = null;
		try {
			passwordDecrypt = decrypt(UserPassword);
			LibHDP.setToken(this, passwordDecrypt, UserNameInput);
		} catch (Exception e) {
			Log.v(TAG, "Decrypt Error!");
		}

		if (ServerUrl.startsWith("hdp://")) {
			if (null == UserNameInput)
				return false;
			String token = LibHDP.getToken(this, UserNameInput);
			return DirectLoginVm(ServerUrl, UserNameInput, token);
		} else if (ServerUrl.startsWith("https://")
				|| ServerUrl.startsWith("http://")) {
			m_webView.loadUrl(ServerUrl);
			m_webView.getSettings().setSavePassword(false);
		} else {
			m_webView.loadUrl("https://" + ServerUrl);
			m_webView.getSettings().setSavePassword(false);
		}
		return true;
	}

	private String encrypt(String password) {

		return CredentialCodec.encrypt(password);

	}

	private String decrypt(String encryptedString) {

		return CredentialCodec.decrypt(encryptedString);
	}

	public void showProgressDialog() {
		m_dialog = ProgressDialog.show(this, "",
				getString(R.string.ssl_cert_ver), true);
	}

	public static void sendShowProgressDialog() {
		Message m = new Message();
		m.what = SHOW_DILOG;
		if (m_uiHandler != null)
			m_uiHandler.sendMessage(m);
	}

	/**
	 * Reuses an existing dialog, so able_cancel only matters when a new one is created. In that
	 * case the cancelable form also receives this activity as CancelListener.
	 */
	public void displayProgressDialog(boolean able_cancel) {
		if (null == m_progressDialog) {
			if (able_cancel) {
				m_progressDialog = new LoadingDialog(this, this, false, this);
			} else {
				m_progressDialog = new LoadingDialog(this);
			}
		}

		m_progressDialog.show();
	}

	public void destroyProgressDialog() {
		if (null != m_progressDialog) {
			m_progressDialog.dismiss();
			// Cleared so the next displayProgressDialog builds a fresh dialog and repeated calls
			// do nothing.
			m_progressDialog = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		MenuItem mitem = menu.getItem(0);
		mitem.setVisible(false);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.Main_action_settings:
			// Entry the Global Settings view.
			Intent settingsIntent = new Intent(getApplicationContext(),
					UserIntSettings.class);
			startActivity(settingsIntent);
			break;
		case R.id.Main_action_exit:
			// Leave this view.
			releaseWIActivity(RESULT_OK);
			break;
		default:
			return super.onMenuItemSelected(featureId, item);
		}

		return true;
	}

	@Override
	public void fillbackUserInfo(String userName, String userPwd) {
		// fillback password.
		this.fillBackUserName = userName;
		try {
			this.fillBackUserPwd = encrypt(userPwd);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void startSessionActivity() {
		Log.i(TAG, "StartSessionActivity begin.");
		Intent intent = new Intent(this, SessionActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("serverurl", ServerUrl);
		intent.putExtras(bundle);
		startActivityForResult(intent, R.layout.activity_session);
	}

	/**
	 * The credentials go in a nested bundle under FILLBACK_BUNDLE_KEY. The page is blanked before
	 * finish.
	 */
	private void releaseWIActivity(int result) {
		Bundle resultBundle = new Bundle();
		resultBundle.putString("ID_USER_NAME", this.fillBackUserName);
		resultBundle.putString("ID_USER_PASSWORD", this.fillBackUserPwd);
		Intent backIntent = new Intent();
		backIntent.putExtra("FILLBACK_BUNDLE_KEY", resultBundle);
		setResult(result, backIntent);
		m_webView.loadUrl("about://blank");
		m_webView.getSettings().setSavePassword(false);
		Log.i(TAG, "releaseWIActivity finished!");
		finish();

	}

	// Must deal with the result of the previously started activity.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// startSessionActivity uses the session layout id as request code. Any return from
		// SessionActivity, whatever its result, ends this activity with RESULT_OK.
		switch (requestCode) {
		case R.layout.activity_session:
			releaseWIActivity(RESULT_OK);
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyProgressDialog();
	}

	/**
	 * UiHandler was created in onCreate, so the posted message runs on the main thread, where the
	 * dialog and activity may be touched. If no handler exists the message is dropped.
	 */
	@Override
	public void onConnectionDone(int status, int connectionRet) {
		Message m = new Message();
		m.what = HDP_CONNECTION_DONE;
		if (connectionRet != 0) {
			Log.e(TAG, "HDP_CONNECTION_DONE, connectionRet=" + connectionRet);
			mHandleErrorCode.handleErrorCode(connectionRet, getString(R.string.Connect_ConnectVmError));
		}
		m.arg1 = connectionRet;
		if (m_uiHandler != null)
			m_uiHandler.sendMessage(m);
	}

	@Override
	public void onPnaDone(int status, int error) {

	}

	@Override
	public void onDisconnecting(int reason) {

	}

	@Override
	public void onDisconnected(int reason) {

	}

	@Override
	public void onCloseDone(int status, int error) {

	}

	@Override
	public void onStartDone(int status, int error) {

	}

	@Override
	public void onBackPressed() {
		releaseWIActivity(RESULT_OK);
	}

	@Override
	public void onCancel() {

	}

	/**
	 * Builds a javascript: URL such as setAgent('<version>','android','','<user>') or
	 * autodologin('<user>','<token>'). It loads the URL only if url still equals the web view's
	 * current URL, so a callback from an earlier page does not run on a later one. Unknown names,
	 * and auto-login without a user or token, do nothing.
	 */
	@Override
	public void onCallJsFunc(String funcName, String url) {
		String jsStr;
		if (funcName.equals(setAgentPerfix)) {
			jsStr = "javascript:" + funcName + "('"
					+ escapeJsString(LibHDP.getAppVersionName(this)) + "','android','','"
					+ escapeJsString(this.UserNameInput) + "')";
		} else if (funcName.equals(autoLoginPerfix)) {
			// Do not call autoLogin multi times, just call once
			if (1 == callWiAutoLoginOnce)
				return;

			String token = LibHDP.getToken(this, UserNameInput);
			if ((this.UserNameInput != null) && (token != null)) {
				jsStr = "javascript:" + funcName + "('" + escapeJsString(this.UserNameInput)
						+ "','" + escapeJsString(token) + "')";
				callWiAutoLoginOnce++;
			} else
				return;
		} else {
			return;
		}

		if (url.equals(m_webView.curURL)) {
			m_webView.loadUrl(jsStr);
			m_webView.getSettings().setSavePassword(false);
		}
	}

	private static String escapeJsString(String value) {
		String str = String.valueOf(value);
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c < 128 && Character.isLetterOrDigit(c)) {
				sb.append(c);
			} else {
				sb.append(String.format(Locale.ENGLISH, "\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	@Override
	public void onJsAlert(WebView view, String url, String message,
			JsResult result) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	// Reject pages whose certificate cannot be verified
	@Override
	public void onReceivedSslError(SslErrorHandler handler, SslError error) {
		Log.e(TAG, "onReceivedSslError " + error);
		handler.cancel();
	}

	@Override
	public void onReceivedError(int errorCode, String description,
			String failingUrl) {
		Log.e(TAG, "onReceivedError " + failingUrl + " " + description);
		destroyProgressDialog();
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		destroyProgressDialog();
	}

	@Override
	public void onDownloadStart(String url, String userAgent,
			String contentDisposition, String mimetype, long contentLength) {

		Log.i("tag", "url=" + url);
		Log.i("tag", "contentLength=" + contentLength);

		// The download is handed to whatever app handles ACTION_VIEW for the URL; the web view
		// does not fetch it.
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);

	}

	@Override
	public void onLoadHWCLOUD(String url) {

		m_webView.loadUrl("about:blank");
		m_webView.getSettings().setSavePassword(false);

		doConnectBackground(url);
	}

	/**
	 * verifyCert sees the raw URL. Only after it passes is the URL UTF-8 decoded and handed to
	 * startConnect, both on a new thread rather than the UI thread.
	 */
	private void doConnectBackground(final String url) {
		Thread thread = new Thread() {

			@Override
			public void run() {

				boolean ret = verifyCert(url);
				if (!ret) {
					// m_dialog is set only once a SHOW_DILOG message has been handled, so it may
					// still be null here.
					if (m_dialog != null)
						m_dialog.dismiss();
					mHandleErrorCode.showErrorMessage(getString(R.string.Connect_ErrorCode_6033));
					return;
				}
				try {
					String urlStr = URLDecoder.decode(url, "utf-8");
					SessionState.getInstance().startConnect(urlStr);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

		};

		thread.start();
	}

	/**
	 * Drops the fixed prefix by length, then reads useGw, clientAuth and gwIps from the
	 * '&'-separated key=value pairs, the same keys VmLogonRsp.toCmd writes. Pairs that do not
	 * split into exactly two parts are ignored; for example, "vmName=" splits to one part. A
	 * non-numeric useGw or clientAuth throws NumberFormatException.
	 */
	public static boolean verifyCert(String origUrl) {
		String urlStr = origUrl.substring("hwcloud://localhost/".length());

		if (null == urlStr) {
			return false;
		}

		String[] keyValStrs = urlStr.split("&");

		if (keyValStrs.length <= 0) {
			return false;
		}

		// Both flags default to false, so a URL without them passes. Verification is needed only
		// when useGw and clientAuth are both nonzero.
		boolean useGw = false;

		boolean clientAuth = false;

		String[] gwIpList = null;

		for (String keyValStr : keyValStrs) {
			String[] keyVal = keyValStr.split("=");

			if (keyVal.length == 2) {
				if (keyVal[0].equals("useGw")) {
					useGw = Integer.parseInt(keyVal[1]) == 0 ? false : true;
				}

				if (keyVal[0].equals("gwIps")) {
					gwIpList = keyVal[1].split("\\|");
				}

				if (keyVal[0].equals("clientAuth")) {
					clientAuth = Integer.parseInt(keyVal[1]) == 0 ? false
							: true;
				}
			}
		}

		// no need verifyCert
		if (!useGw || !clientAuth)
			return true;

		// no gwips
		if (gwIpList == null || gwIpList.length <= 0)
			return false;

		// verifyCert
		sendShowProgressDialog();

		for (String gwIpstr : gwIpList) {
			String[] gwIp = gwIpstr.split(":");

			if (gwIp != null && gwIp.length > 0) {

				String urlTmp = "https://" + gwIp[0] + ":8445";
				HttpMethod.doVerityMethod(urlTmp);
				String strResponse = HttpMethod.getMetodResponse();

				if (strResponse != null && strResponse.equals("OK")) {
					return true;
				}
			}
		}

		return false;
	}

}
