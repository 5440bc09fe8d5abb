/*
 * Runs the launcher screen of a remote-desktop client: saved server accounts are read from a
 * database into a wheel-like list, and picking one starts a connection chain against that server's
 * WI service. The chain is a server-information request (ConnectRunnable, onGetWIVersionDone),
 * then an optional certificate prompt, domain and update checks (checkIgnoreCertWarn,
 * proceedAfterCheck), then login (loginToServer, LoginRunnable, onLoginDone), the desktop and app
 * lists (PostLoginRunnable, VmListRunnable), and finally LocalWIActivity. Worker threads and
 * callbacks reach the UI only through the static MainHandler, using integer message codes. The
 * fields cancelled, certCheckPending and ignoreCert are shared between those threads, the progress
 * dialog and the certificate dialog, and each step checks them before going on. currentUserId
 * holds the database id of the chosen entry and is saved to shared preferences whenever it
 * changes.
 */
package com.huawei.ahdp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.ahdp.service.LibHDP;
import com.huawei.ahdp.impl.settings.HelperActivity;
import com.huawei.ahdp.impl.settings.UserIntSettings;
import com.huawei.ahdp.utils.AppSetup;
import com.huawei.ahdp.utils.CustomProgressDialog;
import com.huawei.ahdp.utils.TimerHandler;
import com.huawei.ahdp.utils.ClientConfig;
import com.huawei.ahdp.utils.KmcEncrypter;
import com.huawei.ahdp.impl.utils.HandleErrorCode;
import com.huawei.ahdp.wi.cs.GetServerInfoRsp;
import com.huawei.ahdp.impl.utils.ListViewAdapter;
import com.huawei.ahdp.utils.HttpMethod;
import com.huawei.ahdp.utils.SSLSocketFactoryEx;
import com.huawei.ahdp.wi.cs.AppModel;
import com.huawei.ahdp.impl.wi.ChangeUserPwdActivity;
import com.huawei.ahdp.wi.cs.GetAppIconRsp;
import com.huawei.ahdp.wi.cs.GetVMListRsp;
import com.huawei.ahdp.impl.wi.GuestLoginActivity;
import com.huawei.ahdp.impl.wi.cs.LocalWIActivity;
import com.huawei.ahdp.impl.wi.cs.LocalWiLoginActivity;
import com.huawei.ahdp.wi.cs.LoginRSP;
import com.huawei.ahdp.wi.PasswordUtil;
import com.huawei.ahdp.impl.wi.ServerListActivity;
import com.huawei.ahdp.impl.wi.ServerListAdapter;
import com.huawei.ahdp.wi.cs.SessionInfoRsp;
import com.huawei.ahdp.wi.cs.VmModel;
import com.huawei.ahdp.impl.wi.bs.WIActivity;
import com.huawei.ahdp.wi.cs.WIInterface;
import com.huawei.ahdp.wi.cs.WIInterface.WIInterfaceListener;
import com.huawei.ahdp.impl.utils.CheckRunEnvironment;
import com.huawei.ahdp.utils.VersionUtils;
import com.huawei.ahdp.utils.NetInfoUtils;
import com.huawei.ahdp.impl.utils.UpdateUtil;
import com.huawei.ahdp.impl.utils.Constants;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.util.EncodingUtils;

/**
 * The nested static helper classes keep a reference to this activity and read and write its
 * package-private fields directly, so those fields are shared between the UI thread and the worker
 * threads started here.
 */
@SuppressLint("InlinedApi")
public class MainActivity extends BaseActivity implements SSLSocketFactoryEx.SSLSocketFactoryListener, TimerHandler.OnTimerListener, CustomProgressDialog.CustomProgressListener, WIInterfaceListener {
	
	/**
	 * Built by showDownloadDialog and dismissed by the cancel button or by message
	 * DIALOG_UPLOADCLOSE; it is static so the static DownloadCancelListener and MainHandler can
	 * reach it.
	 */
	static AlertDialog downloadDialog;
	
	/**
	 * Updated from DOWNLOAD_PROGRESS messages, whose obj must be an Integer; stays null until the
	 * first download dialog is shown.
	 */
	static ProgressBar downloadProgressBar;
	
	/**
	 * Replaced in onCreate with the localized string; it becomes the only real row of the wheel
	 * when the database holds no servers.
	 */
	private static String addAccountLabel = "Add Account";
	
	/**
	 * Created in onCreate and recreated in onResume when null; every static poster checks it for
	 * null and silently drops the message when there is no handler.
	 */
	static MainHandler handler = null;
	
	/**
	 * Set to the activity itself in onCreate and onResume; showDownloadDialog inflates its view
	 * and builds its dialog with this context.
	 */
	static Context appContext = null;
	
	/**
	 * Filled from the decor view size, or from the visible display frame when the view has not
	 * been laid out yet and reports zero.
	 */
	private float screenWidth;
	
	private float screenHeight;
	
	private ClipboardManager clipboardManager = null;
	
	/**
	 * Looked up again at the start of each applyLayoutParams call, so it is set before
	 * refreshServerList uses it.
	 */
	ListView serverList = null;
	
	private ListViewAdapter listAdapter = null;
	
	/**
	 * Opened and closed around each use; loadServerList replaces it with a new adapter on every
	 * reload.
	 */
	private ServerListAdapter serverDb = null;
	
	/**
	 * Database _id of the chosen server, or -1 when the list is empty; set from saved preferences,
	 * the scroll handlers, taps and activity results.
	 */
	int currentUserId = -1;
	
	/**
	 * Holds the cursor of the most recent getAllServers call while loadServerList walks it.
	 */
	private Cursor serverCursor = null;
	
	/**
	 * True when the database has no rows; taps on the wheel then open the server list instead of
	 * connecting.
	 */
	boolean isListEmpty = false;
	
	/**
	 * Null when the database is empty; entry i appears on wheel row i + 1, because row 0 is a
	 * blank spacer.
	 */
	List<ServerEntry> servers = null;
	
	/**
	 * Set when a WI screen is started; onRestart then recomputes the layout once and clears the
	 * flag.
	 */
	boolean returnedFromWI = false;
	
	/**
	 * Set when the server reports login type 6; login then goes through LocalWiLoginActivity
	 * instead of the saved password.
	 */
	private boolean isDynamicCode = false;

	/**
	 * Value of getSmsOTPAuth from the server reply, passed to the login screen as "smsotpauto".
	 */
	private int smsOtpAuth = 0;

	//是否游客登录,1为支持游客登录,0为不支持
	int guestLogin = 0;
	//存储匿名信息
	private String anonymousEnNotice = null;
	private String anonymousZhNotice = null;
	//登录的用户名
	String loginUserName = null;
	/**
	 * Parsed from the reply's anonymous flag; when it is 1 and the chosen entry's user name is
	 * "Guest" in any case or empty, guestLogin becomes 1.
	 */
	private int anonymousFlag = 0;
	
	String pendingPassword = null;
	
	/**
	 * True when the chosen entry has ignorecert 1 or the user accepted the certificate warning; it
	 * ends the wait loop in onGetWIVersionDone.
	 */
	boolean ignoreCert = false;
	
	/**
	 * Cleared by connectServer before each request and set again when a warning is posted; while
	 * it is true, onDisCertificateWarning posts nothing and onGetWIVersionDone waits for the
	 * user's answer.
	 */
	boolean certCheckPending = true;
	
	//用于传递登录WI时返回的信息
	private GetServerInfoRsp serverInfo = null;
	
	/**
	 * The certificate warning dialog; message 21 dismisses it when the 20-second wait in
	 * onGetWIVersionDone runs out.
	 */
	AlertDialog promptDialog = null;
	
	/**
	 * Set by the progress dialog's cancel and by the certificate dialog's No. Each later step of
	 * the chain checks it, and the first step that sees it true clears it and stops instead of
	 * going on or showing a result.
	 */
	boolean cancelled = false;
	
	/**
	 * Set only on the guest path and passed to GuestLoginActivity once the verify code image
	 * arrives.
	 */
	private String serverUrl = null;
	
	/**
	 * Set when the login reply carries code 410408; it is passed to LocalWIActivity as
	 * "isEmergencyLogin" and reset by each new server-information reply.
	 */
	boolean isEmergencyLogin = false;

	/**
	 * False after missing or rejected saved credentials; startLocalWiLogin sends it as
	 * "ispasswordright" 0, and only the dynamic-code path in proceedAfterCheck sets it back to
	 * true.
	 */
	private boolean isPasswordValid = true;

	HandleErrorCode errorDisplay = null;
	
	/**
	 * Found in onCreate by id mask_ups; shown when the first entry is chosen. maskDown is found by
	 * mask_downs and shown when the last entry is chosen.
	 */
	ImageView maskUp = null;
	
	ImageView maskDown = null;
	
	/**
	 * Middle mask row over the chosen entry; releasing a touch on it connects, or opens the server
	 * list when the list is empty.
	 */
	ImageView mask = null;
	
	//蒙板布局
	private LinearLayout maskLayout = null;
	
	private View topView1 = null;
	
	private ImageView centerLogo = null;
	
	private TextView centerText = null;
	
	private View topView2 = null;
	
	private RelativeLayout relativeText = null;
	
	private TextView itemTitle = null;
	
	private RelativeLayout relativeList = null;
	
	ImageButton settingsButton = null;
	
	LinearLayout settingsLayout = null;
	
	ImageButton userButton = null;
	
	LinearLayout userLayout = null;
	
	private TextView userText = null;
	
	private TextView settingsText = null;
	
	//适配参数
	private float topView1Ratio = 0.128125f;
	
	/**
	 * The ratios are fractions of the screen's long or short edge in pixels. applyLayoutParams
	 * overwrites the first nine of them for each orientation; for example, a portrait topView1 on
	 * a 1920-pixel long edge gets 0.128125 × 1920 = 246 pixels.
	 */
	private float centerTextRatio = 0.21875f;
	
	private float topView2Ratio = 0.010417f;
	
	private float relativeTextRatio = 0.58f;
	
	private float relativeListRatio = 0.3217f;
	
	private float listWidthRatio = 0.75f;
	
	private float maskUpRatio = 0.085417f;
	
	private float maskLayoutRatio = 0.085417f;
	
	private float maskDownRatio = 0.259375f;
	
	/**
	 * Second size passed to the list adapter: 0.02917 × 1920 gives 56 pixels on a 1920-pixel long
	 * edge.
	 */
	private float itemRatio = 0.02917f;
	
	private float settingsButtonRatio = 0.067917f;//BottomButton
	
	/**
	 * The mask width is this fraction of the list width plus twice the padding fraction below. On
	 * a 1080-pixel short edge the list is 810 pixels wide, so the mask is 41 + 2 × 36 = 113
	 * pixels.
	 */
	private float maskWidthRatio = 0.05111111f;
	
	private float maskPaddingRatio = 0.044444446f;
	
	/**
	 * Pixel size at a 1920-pixel long edge, scaled linearly: a 1280-pixel long edge gives 55 ×
	 * 1280 / 1920 = 36 pixels.
	 */
	private float itemTitleTextSize = 55;
	
	/**
	 * Expected values of the asset files, in file order: line i of GuestAccount.ini is compared
	 * with entry i, and line i of UserConfigs.ini with entry i + 4; any difference sets
	 * ClientConfig.configTampered.
	 */
	private final String[] defaultGuestAccount = {
		"fusionaccess.example",
		"Guest",
		"FusionAccess Demo",
		"Yes",
		"Yes",
		"Yes",
		"Yes",
		"Yes",
		"Yes",
		"Yes",
		"No",
		"Yes",
		"0"
	};
	
	/**
	 * 读取assets中的文件
	 */
	private String readAssetFile(String name) {
		// Stays the empty string when the asset cannot be opened or read, so callers then split an
		// empty text.
		String text = "";
		try {
			InputStream is = getResources().getAssets().open(name);
			
			// The whole asset is read with one read call into a buffer sized from available().
			int length = is.available();
			
			byte[] buffer = new byte[length];
			
			is.read(buffer);
			
			// Decodes the bytes as UTF-8 with the Apache HTTP EncodingUtils helper.
			text = EncodingUtils.getString(buffer, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return text;
	}
	
	/**
	 * True for two seconds after the first back press, while an ExitTimerRunnable sleeps; a back
	 * press in that window finishes the activity.
	 */
	boolean canExit = false;
	
	/**
	 * 过滤异常数据
	 */
	public static ArrayList<VmModel> filterValidVms(ArrayList<VmModel> vms){
		// Removes entries in place through the iterator, so the list passed in is changed and also
		// returned. For example [A running, "" running, B with null state] becomes [A running].
		java.util.Iterator<VmModel> iter = vms.iterator();
		while(iter.hasNext()) {   //判断条件，集合中是否有多余的元素
			VmModel vmModel = iter.next();
			if( vmModel.getName() == null || vmModel.getName().isEmpty()
				|| vmModel.getState() == null || vmModel.getState().isEmpty()){
				iter.remove();    //使用迭代器删除集合中的元素
			}
		}
		return vms;
	}
	
	/**
	 * The https address set by ConnectRunnable; used as the base for the desktop list, the app
	 * list and the update download address.
	 */
	String lastServerUrl = null;
	
	/**
	 * Set by the desktop-list and app-list callbacks; when both counts are 0 VmListRunnable shows
	 * a toast instead of opening LocalWIActivity.
	 */
	int vmCount = 0;
	
	int appCount = 0;
	
	/**
	 * Created lazily by showProgressDialog and set back to null on hide, so the next show builds a
	 * fresh dialog.
	 */
	private CustomProgressDialog progressDialog = null;
	
	/**
	 * The last non-null server-information reply, saved by checkIgnoreCertWarn; showUpdatePrompt
	 * and startLocalWIActivity read it later in the chain.
	 */
	GetServerInfoRsp lastServerInfo = null;
	
	/**
	 * Sizes the launcher's views for the given orientation from the window's long and short edges,
	 * then rebuilds the server wheel; called from onCreate, onConfigurationChanged and onRestart.
	 */
	private void applyLayoutParams(int orientation) {
		
		serverList = (ListView) findViewById(R.id.mylist);
		
		Rect r = new Rect();
		
		this.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
		
		screenWidth = this.getWindow().getDecorView().getWidth();
		
		screenHeight = this.getWindow().getDecorView().getHeight();
		
		// The decor view reports zero until it has been laid out, as during onCreate, so the
		// visible display frame is used instead.
		if (0.0f == screenWidth || 0.0f == screenHeight) {
			screenWidth = r.width();
			screenHeight = r.height();
		}
		
		// The edges do not depend on orientation: 1080 × 1920 in portrait and 1920 × 1080 in
		// landscape both give short 1080 and long 1920.
		float shortEdge = screenHeight;
		float longEdge = screenHeight;
		
		if (screenWidth > screenHeight) {
			shortEdge = screenHeight;
		} else {
			shortEdge = screenWidth;
		}
		
		if (screenWidth > screenHeight) {
			longEdge = screenWidth;
		} else {
			longEdge = screenHeight;
		}
		
		// Ratio fields are overwritten here, not kept locally, so refreshServerList and later
		// calls see the values for the current orientation.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			//横屏适配
			topView1Ratio = 0.03F;
			centerTextRatio = 0.13F;
			topView2Ratio = 0.006417F;
			settingsButtonRatio = 0.036917F;
			relativeTextRatio = 0.68F;
			relativeListRatio = 0.19302F;
			maskUpRatio    = 0.0512502F;
			maskLayoutRatio = 0.0512502F;
			maskDownRatio  = 0.1556F;
		} else {
			//竖屏适配
			topView1Ratio = 0.128125f;
			centerTextRatio = 0.21875f;
			topView2Ratio = 0.010417f;
			settingsButtonRatio = 0.067917f;
			relativeTextRatio = 0.58F;
			relativeListRatio = 0.3217F;
			maskUpRatio    = 0.085417f;
			maskLayoutRatio = 0.085417f;
			maskDownRatio  = 0.259375f;
		}

		topView1 = (View) findViewById(R.id.topView1);
		if (null != topView1) {
			LayoutParams lp = new LayoutParams((int)screenWidth, (int)(topView1Ratio*longEdge));
			if (null != lp) {
				topView1.setLayoutParams(lp);
			}
		}

		centerLogo = (ImageView) findViewById(R.id.centerlogo);
		centerText = (TextView) findViewById(R.id.centerText);
		// For the special client types the logo is hidden and a text title is shown instead, with
		// a height of centerTextRatio × long edge.
		if(LibHDP.isTelecomClient()){
			centerLogo.setVisibility(View.GONE);
			if (null != centerText) {
				LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, (int)(centerTextRatio*longEdge));
				if (null != lp) {
					centerText.setLayoutParams(lp);
				}
				// Text size is 100 pixels at a 1920-pixel long edge, scaled linearly: a 1280-pixel
				// long edge gives 66 pixels.
				centerText.setTextSize(TypedValue.COMPLEX_UNIT_PX,(int)(longEdge*100/1920));
				centerText.setText(R.string.dianxin_name);
			}
		}else if(LibHDP.isUnicomClient()){
			centerLogo.setVisibility(View.GONE);
			if (null != centerText) {
				LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, (int)(centerTextRatio*longEdge));
				if (null != lp) {
					centerText.setLayoutParams(lp);
				}
				centerText.setTextSize(TypedValue.COMPLEX_UNIT_PX,(int)(longEdge*100/1920));
				centerText.setText(R.string.liantong_name);
			}
		}else if(LibHDP.isChinaLifeClient()){
			centerLogo.setVisibility(View.GONE);
			if (null != centerText) {
				LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, (int)(centerTextRatio*longEdge));
				if (null != lp) {
					centerText.setLayoutParams(lp);
				}
				centerText.setTextSize(TypedValue.COMPLEX_UNIT_PX,(int)(longEdge*100/1920));
				centerText.setText(R.string.chinalife_name);
			}
		}else{
			// The default client hides the text title and gives the logo the same height the title
			// would have.
			centerText.setVisibility(View.GONE);
			if (null != centerLogo) {
				LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, (int) (centerTextRatio*longEdge));
				if (null != lp) {
					centerLogo.setLayoutParams(lp);
				}
			}
		}
		topView2 = (View) findViewById(R.id.topView2);
		if (null != topView2) {
			LayoutParams lp = new LayoutParams((int)shortEdge, (int)(topView2Ratio*longEdge));
			if (null != lp) {
				topView2.setLayoutParams(lp);
			}
		}
		
		relativeText = (RelativeLayout) findViewById(R.id.relativeText);
		if (null != relativeText) {
			// Width is a fraction of the short edge: 0.58 × 1080 = 626 pixels in portrait.
			LayoutParams lp = new LayoutParams((int)(relativeTextRatio*shortEdge), LayoutParams.WRAP_CONTENT);
			if (null != lp) {
				relativeText.setLayoutParams(lp);
			}
		}

		itemTitle = (TextView) findViewById(R.id.ItemTitle);
		if (null != itemTitle) {
			itemTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(itemTitleTextSize*longEdge/1920));
		}

		relativeList = (RelativeLayout) findViewById(R.id.relativeList);
		if (null != relativeList) {
			// The list box is 0.75 × short edge wide and relativeListRatio × long edge tall: 810 ×
			// 617 pixels on a 1080 × 1920 portrait screen.
			LayoutParams lp = new LayoutParams((int)(listWidthRatio*shortEdge), (int)(relativeListRatio*longEdge));
			if (null != lp) {
				relativeList.setLayoutParams(lp);
			}
		}
		if (null != serverList) {
			ViewGroup.LayoutParams lp = serverList.getLayoutParams();
			if (null != lp) {
				lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
				lp.height = (int) (relativeListRatio * longEdge);
				serverList.setLayoutParams(lp);
			}
		}

		// The maskUp field, found by mask_ups in onCreate; the local maskUp declared further down
		// refers to a different view.
		if (null != maskUp) {
			ViewGroup.LayoutParams lp = maskUp.getLayoutParams();
			if (null != lp) {
				lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
				lp.height = (int) (maskUpRatio * longEdge);
				maskUp.setLayoutParams(lp);
			}
		}
		
		maskLayout = (LinearLayout)findViewById(R.id.mask_layout);
		
		if (null != maskLayout) {
			ViewGroup.LayoutParams lp = maskLayout.getLayoutParams();
			if (null != lp) {
				lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
				lp.height = (int) (maskLayoutRatio * longEdge);
				maskLayout.setLayoutParams(lp);
			}
		}
		
		if (null != mask) {
			// The shift by one doubles the padding, so the width covers the image plus equal left
			// and right padding; the same padding is applied on the next lines.
			LayoutParams lp = new LayoutParams((int)(listWidthRatio * shortEdge * maskWidthRatio)  + ((int)(listWidthRatio * shortEdge * maskPaddingRatio) << 1), (int) (maskLayoutRatio * longEdge));
			if (null != lp) {
				mask.setLayoutParams(lp);
				mask.setPadding((int)(listWidthRatio * shortEdge * maskPaddingRatio) , 0, (int)(listWidthRatio * shortEdge * maskPaddingRatio) , 0);
			}
			// A new listener is set on each call and replaces the earlier one.
			mask.setOnTouchListener(new MaskTouchListener(this));
		}

		if (null != maskDown) {
			ViewGroup.LayoutParams lp = maskDown.getLayoutParams();
			if (null != lp) {
				lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
				lp.height = (int) (maskDownRatio * longEdge);
				maskDown.setLayoutParams(lp);
			}
		}
		
		// This local shadows the field and looks up mask_up, a different view from the mask_ups
		// view held in the field; mask_down below works the same way.
		ImageView maskUp = (ImageView)findViewById(R.id.mask_up);
		if (null != maskUp) {
			ViewGroup.LayoutParams lp = maskUp.getLayoutParams();
			if (null != lp) {
				lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
				lp.height = (int) (maskUpRatio * longEdge);
				maskUp.setLayoutParams(lp);
			}
		}
		
		ImageView maskDown = (ImageView)findViewById(R.id.mask_down);
		if (null != maskDown) {
			ViewGroup.LayoutParams lp = maskDown.getLayoutParams();
			if (null != lp) {
				lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
				lp.height = (int) (maskDownRatio * longEdge);
				maskDown.setLayoutParams(lp);
			}
		}
		
		RelativeLayout buttonLayout = (RelativeLayout) findViewById(R.id.bottomButton);
		if (null != buttonLayout) {
			LayoutParams lp = new LayoutParams((int)(listWidthRatio * shortEdge), LayoutParams.MATCH_PARENT);
			if (null != lp) {
				buttonLayout.setLayoutParams(lp);
			}
		}

		settingsText = (TextView) findViewById(R.id.settings_txt);
		if (null != settingsText) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) settingsText.getLayoutParams();
			lp.leftMargin = (int)(0.008f * shortEdge);
			settingsText.setLayoutParams(lp);
			// Text is 3.167% of the short edge in landscape and 4.167% in portrait: 45 pixels on a
			// 1080-pixel short edge in portrait.
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				settingsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.03167f * shortEdge);//横屏
			} else {
				settingsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.04167f * shortEdge);//竖屏
			}
		}
		settingsButton = (ImageButton) findViewById(R.id.settings_btn);
		if (null != settingsButton) {
			// Width is settingsButtonRatio × long edge: 0.067917 × 1920 = 130 pixels in portrait.
			LayoutParams lp = new LayoutParams((int)(settingsButtonRatio * longEdge), LayoutParams.MATCH_PARENT);
			if (null != lp) {
				settingsButton.setLayoutParams(lp);
			}
			settingsButton.setOnTouchListener(new SettingsButtonTouchListener(this));
		}

		settingsLayout = (LinearLayout) findViewById(R.id.settings_layout);
		if (null != settingsLayout) {
			// Pinned to the bottom-right corner and raised by a bottom margin equal to its own
			// height.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int)(settingsButtonRatio * longEdge));
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.bottomMargin= (int)(settingsButtonRatio * longEdge);
			if (null != lp) {
				settingsLayout.setLayoutParams(lp);
			}
			settingsLayout.setOnTouchListener(new SettingsLayoutTouchListener(this));
		}
		userText = (TextView) findViewById(R.id.user_txt);
		if (null != userText) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) userText.getLayoutParams();
			lp.leftMargin = (int)(0.008f * shortEdge);
			userText.setLayoutParams(lp);
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				userText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.03167f * shortEdge);//横屏
			} else {
				userText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.04167f * shortEdge);//竖屏
			}
		}
		userButton = (ImageButton) findViewById(R.id.user_btn);
		if (null != userButton) {
			LayoutParams lp = new LayoutParams((int)(settingsButtonRatio * longEdge), LayoutParams.MATCH_PARENT);
			if (null != lp) {
				userButton.setLayoutParams(lp);
			}
			userButton.setOnTouchListener(new UserButtonTouchListener(this));
		}

		userLayout = (LinearLayout) findViewById(R.id.user_layout);
		if (null != userLayout) {
			// Pinned to the bottom only, with the same height and bottom margin as the settings
			// layout.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int)(settingsButtonRatio * longEdge));
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp.bottomMargin = (int)(settingsButtonRatio * longEdge);
			if (null != lp) {
				userLayout.setLayoutParams(lp);
			}
			userLayout.setOnTouchListener(new UserLayoutTouchListener(this));
		}
		
		// Runs after serverList and the mask views are set up, because refreshServerList uses
		// them.
		refreshServerList();
	}
	
	/**
	 * 安装已下载的客户端安装包
	 */
	static void installDownloadedApk(Context context) {
		// The package is looked up at a fixed path under external storage; nothing happens when
		// the file does not exist.
		String dir = Environment.getExternalStorageDirectory() + "/FusionAccess";
		String apkPath = dir + "/aHDP.apk";
		File file = new File(apkPath);
		if (file.exists()) {
			// Installation is refused unless the package name and signatures match this client;
			// see hasOwnSignature.
			if (!hasOwnSignature(context, apkPath)) {
				Log.e("MainActivity", "Downloaded package signature does not match installed client");
				return;
			}
			Log.i("MainActivity", "Android Version:" + Build.VERSION.SDK_INT);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				Uri uri = FileProvider.getUriForFile(context, "com.huawei.ahdp.fileprovider", file);
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.setDataAndType(uri, "application/vnd.android.package-archive");
				context.startActivity(intent);
				// The client's own process is killed right after the installer is started, so
				// nothing after this call runs.
				android.os.Process.killProcess(android.os.Process.myPid());
			} else {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
				context.startActivity(intent);
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}
	}
	
	/**
	 * 校验安装包与当前客户端的包名及签名是否一致
	 */
	private static boolean hasOwnSignature(Context context, String apkPath) {
		// Returns false when the archive cannot be parsed, carries no signatures, or declares a
		// different package name than this client.
		PackageManager pm = context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
		if (null == archive || null == archive.signatures || archive.signatures.length == 0
				|| !context.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo own = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			// Compares the full signature arrays element by element and in order; if the package
			// lookup fails the result is false.
			return null != own.signatures && Arrays.equals(own.signatures, archive.signatures);
		} catch (NameNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * Packs the chosen entry and the results of the login chain into a bundle and starts
	 * LocalWIActivity; onActivityResult handles the reply under request code main_tab_layout.
	 */
	static void startLocalWIActivity(MainActivity activity) {
		Intent intent = new Intent(activity, LocalWIActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		if (null != activity.servers) {
			Bundle bundle = new Bundle();
			for (ServerEntry server : activity.servers) {
				if (server.id != activity.currentUserId) {
					continue;
				}
				
				bundle.putString("servername", server.serverName);
				// The entry's address and user name are encrypted in place, but only when not
				// already encrypted, so repeated starts do not encrypt twice; a later
				// refreshServerList reloads plain values.
				if (!KmcEncrypter.IsEncrypted(server.serverUrl)){
					server.serverUrl = KmcEncrypter.encrypt(server.serverUrl);
				}
				bundle.putString("serverurl", server.serverUrl);
				// Guest logins send the user name returned by the login reply rather than the
				// saved one.
				if (activity.guestLogin == 1) {
					bundle.putString("username", activity.loginUserName);
					bundle.putString("userpassword", KmcEncrypter.encrypt(null));
					activity.pendingPassword = null;
				} else {
					if (!KmcEncrypter.IsEncrypted(server.userName)){
						server.userName = KmcEncrypter.encrypt(server.userName);
					}
					bundle.putString("username", server.userName);
					bundle.putString("userpassword", server.userPassword);
				}
				bundle.putInt("_id", server.id);
				bundle.putInt("userrememberpassword", server.rememberPassword);
				bundle.putInt("vmcount", activity.vmCount);
				bundle.putInt("appcount", activity.appCount);
				bundle.putInt("userrememberpattern", server.rememberPattern);
				bundle.putString("pattern", server.pattern);
				bundle.putString("domain", server.domain);
				bundle.putInt("ignorecert", server.ignoreCert);
				bundle.putInt("guestlogin", activity.guestLogin);
				bundle.putBoolean("isEmergencyLogin", activity.isEmergencyLogin);
				// lastServerInfo was set by checkIgnoreCertWarn earlier in the same chain.
				bundle.putString("cloudmode", activity.lastServerInfo.getCloudMode());
				bundle.putInt("ispasswordright", 1);
				intent.putExtras(bundle);
				Log.e("MainActivity", "start LocalWIActivity VM_COUNT:" + activity.vmCount + " APP_COUNT:" + activity.appCount);
				break;
			}
			// The activity is started even when no entry matched currentUserId, in which case the
			// intent carries no extras.
			activity.startActivityForResult(intent, R.layout.main_tab_layout);
			activity.returnedFromWI = true;
		}
	}
	
	/**
	 * Opens the built-in login screen for the entry, together with the server's login options from
	 * the last server-information reply; on RESULT_OK onActivityResult reloads the list and
	 * connects to the returned CURID.
	 */
	private void startLocalWiLogin(ServerEntry thisServer) {
		Intent intent = new Intent(this, LocalWiLoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		Bundle bundle = new Bundle();
		bundle.putString("serverurl", thisServer.serverUrl);
		bundle.putString("servername", thisServer.serverName);
		bundle.putString("username", thisServer.userName);
		bundle.putString("userpassword", thisServer.userPassword);
		bundle.putInt("_id", thisServer.id);
		bundle.putInt("userrememberpassword", thisServer.rememberPassword);
		bundle.putInt("userrememberpattern", thisServer.rememberPattern);
		bundle.putString("pattern", thisServer.pattern);
		bundle.putString("domain", thisServer.domain);
		bundle.putInt("ignorecert", thisServer.ignoreCert);
		bundle.putInt("smsotpauto", smsOtpAuth);
		bundle.putBoolean("dynamicode", isDynamicCode);
		bundle.putInt("anonymous", anonymousFlag);
		bundle.putString("anonymousenstring", anonymousEnNotice);
		bundle.putString("anonymouszhstring", anonymousZhNotice);
		
		// Sends 0 after the saved credentials were missing or rejected, and 1 otherwise.
		if(!isPasswordValid){
			bundle.putInt("ispasswordright", 0);
		}else{
			bundle.putInt("ispasswordright", 1);
		}
		
		intent.putExtras(bundle);
		
		startActivityForResult(intent, R.layout.local_wi_login);
	}
	
	static boolean clearListEmpty(MainActivity activity, boolean listEmpty) {
		activity.isListEmpty = false;
		return false;
	}
	
	/**
	 * LoginRunnable uses this to decrypt the stored password just before it is sent.
	 */
	static String decodeText(MainActivity activity, String text) {
		return KmcEncrypter.decrypt(text);
	}
	
	/**
	 * 使当前项滚动到可视状态
	 */
	private void scrollToServer(int currId) {
		// Finds the list index of the entry with this id. setSelection(i) puts row i at the top,
		// so entry i, which sits on row i + 1, lands in the middle row; with no match, i ends at
		// servers.size().
		if (null != serverList && currId >= 0) {
			int i = 0;
			for (ServerEntry server : servers) {
				if (currId == server.id) {
					break;
				}
				i++;
			}
			
			serverList.setSelection(i);
		}
	}
	
	/**
	 * Message 2 hides the progress dialog on the UI thread; any thread may call this, and the
	 * message is dropped when there is no handler.
	 */
	public static void postHandlerMessage(){
		Message msg = new Message();
		msg.what = 2;
		if (null != handler) {
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * SharedPreferences名称
	 */
	private static final String SHARED_PREFERENCES_NAME = "MainActivityShared";
	
	/**
	 * SharedPreferences共享数据ID_LAST_USER_ID标识
	 */
	private static final String ID_LAST_USER_ID = "ID_LAST_USER_ID";
	
	/**
	 * SharedPreferences共享数据ID_KIMI_STRING标识
	 */
	private static final String ID_KIMI_STRING = "ID_KIMI_STRING";

	/**
	 * SharedPreferences共享数据ID_IDENTIFIER标识
	 */
	private static final String ID_IDENTIFIER = "ID_IDENTIFIER";
	
	/**
	 * 保存最后使用的用户ID
	 */
	final void saveLastUserId(int userId) {
		// commit writes synchronously; loadServerList reads the value back on the next reload to
		// restore the choice.
		SharedPreferences preferences   = this.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(ID_LAST_USER_ID, userId);
		editor.commit();
	}
	
	/**
	 * 列表向上移动一项并选中
	 */
	static void scrollUp(MainActivity activity) {
		// The chosen entry sits in the second visible row, so its index equals the first visible
		// position. The move goes one step up and stops at 0: a first visible position of 3
		// becomes 2.
		if (null != activity.serverList && !activity.isListEmpty) {
			int position = activity.serverList.getFirstVisiblePosition();
			if (position - 1 >= 0) {
				position--;
			} else {
				position = 0;
			}
			// Both masks are hidden first and then shown at the ends; a one-entry list shows both.
			activity.maskUp.setVisibility(View.INVISIBLE);
			activity.maskDown.setVisibility(View.INVISIBLE);
			if (position == 0) {
				activity.maskUp.setVisibility(View.VISIBLE);
			}
			if (position == activity.servers.size() - 1) {
				activity.maskDown.setVisibility(View.VISIBLE);
			}
			activity.serverList.setSelection(position);
			activity.currentUserId = activity.servers.get(position).id;
			activity.saveLastUserId(activity.currentUserId);
		}
	}
	
	/**
	 * 列表向下移动一项并选中
	 */
	static void scrollDown(MainActivity activity) {
		// Moves the choice one step down and stops at the last entry: with 4 entries, a first
		// visible position of 3 stays 3.
		if (null != activity.serverList && null != activity.servers && !activity.isListEmpty) {
			int position = activity.serverList.getFirstVisiblePosition();
			if (position + 1 < activity.servers.size()) {
				position++;
			} else {
				position = activity.servers.size() - 1;
			}
			activity.maskUp.setVisibility(View.INVISIBLE);
			activity.maskDown.setVisibility(View.INVISIBLE);
			if (position == 0) {
				activity.maskUp.setVisibility(View.VISIBLE);
			}
			if (position == activity.servers.size() - 1) {
				activity.maskDown.setVisibility(View.VISIBLE);
			}
			activity.serverList.setSelection(position);
			activity.currentUserId = activity.servers.get(position).id;
			activity.saveLastUserId(activity.currentUserId);
		}
	}
	
	/**
	 * 显示软件更新下载进度对话框
	 */
	static void showDownloadDialog() {
		// Inflated with appContext; the cancel button sets DownloadCancelListener.cancelled, and
		// the dialog ignores touches outside it.
		View view = LayoutInflater.from(appContext).inflate(R.layout.download_progress, null);
		downloadProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		((Button) view.findViewById(R.id.downloadcancel)).setOnClickListener(new DownloadCancelListener());
		downloadDialog = new AlertDialog.Builder(appContext).setTitle(R.string.software_update).setView(view).show();
		downloadDialog.setCanceledOnTouchOutside(false);
	}
	
	/**
	 * On return, onActivityResult reloads the list only when the settings screen set
	 * HelperActivity.wccUpgradeRunning.
	 */
	static void openSettings(MainActivity activity) {
		activity.startActivityForResult(new Intent(activity.getApplicationContext(), UserIntSettings.class),
				R.layout.session_settings);
	}
	
	/**
	 * A new thread is started on every call; onCreate, onRestart and onResume all call this, so it
	 * runs twice after a restart.
	 */
	private void startBackgroundTask() {
		new Thread(new BackgroundTaskRunnable(this)).start();
	}
	
	/**
	 * Reads the integer VERSION_CONFIG from the application meta-data; returns 0 when the package
	 * lookup fails. onCreate passes the value to LibHDP.setClientType.
	 */
	private int getClientVersionConfig() {
		int version = 0;

		String pkgName = this.getPackageName();

		PackageManager packageManager = this.getPackageManager();
		ApplicationInfo applicationInfo;
		try {
			applicationInfo = packageManager.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
			version = applicationInfo.metaData.getInt("VERSION_CONFIG");
		} catch (NameNotFoundException e) {

			e.printStackTrace();
			Log.e("MainActivity", "读取版本配置信息出错!");

		}

		return version;
	}
	
	/**
	 * Reloads the servers and rebuilds the wheel rows: one blank row, one row per entry, then two
	 * blanks. Two entries give ["", "Office-user1", "Lab", "", ""]; an empty database gives ["",
	 * add-account label].
	 */
	private void refreshServerList() {
		
		Rect r = new Rect();
    	this.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
    	screenWidth = this.getWindow().getDecorView().getWidth();
		screenHeight = this.getWindow().getDecorView().getHeight();
		if (0.0f == screenWidth || 0.0f == screenHeight) {
    		screenWidth = r.width();
    		screenHeight = r.height();
    	}
    	
    	float longEdge = screenHeight;
        if(screenWidth>screenHeight) {
    		longEdge = screenWidth;
    	}
        
        // The mask ratios are reset here too, because the row height handed to the adapter below
        // depends on them.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			//横屏适配
			maskUpRatio    = 0.0512502F;
			maskLayoutRatio = 0.0512502F;
			maskDownRatio  = 0.1556F;
		} else {
			//竖屏适配
			maskUpRatio    = 0.085417f;
			maskLayoutRatio = 0.085417f;
			maskDownRatio  = 0.259375f;
		}
        
        List<String> items = new ArrayList<String>();   
        
        servers = loadServerList();
        
        if (null == servers) {
        	
    		isListEmpty = true;
    		currentUserId = -1;
        	items.add("");
            items.add(addAccountLabel);
            		
        }else{
        	isListEmpty = false;
        	items.add("");
        	
        	for (ServerEntry server : servers) {
        		
        		// An entry with no user name shows only its server name; otherwise the row reads
        		// server name, a hyphen and the user name.
        		if (TextUtils.isEmpty(server.userName)) {
        			items.add(server.serverName);
        		} else {
        			items.add(server.serverName + "-" + server.userName);
        		}
				
			}
        	
        	// The trailing blank rows give the last entry room to scroll up into the middle row.
        	items.add("");
        	items.add("");
        }
        
        listAdapter = new ListViewAdapter(this, R.layout.activity_main_list, R.id.ItemConnect, items);
        
        
        if(null != listAdapter) {
        	// The first size matches the mask row height set in applyLayoutParams, so each list
        	// row lines up with the masks.
        	listAdapter.setItemSize( maskLayoutRatio * longEdge,  itemRatio * longEdge);
        }
        
        serverList.setAdapter(listAdapter);
        // New click and scroll listeners replace the ones from the previous refresh.
        serverList.setOnItemClickListener(new ItemClickListener(this));
        serverList.setOnScrollListener(new ListScrollListener(this));
        
        if (!isListEmpty) {
        	scrollToServer(currentUserId);
        } else {
        	serverList.setSelection(0);
        }
        
        // All masks are shown after a reload; the scroll handlers hide the end masks again as the
        // choice moves.
        maskUp.setVisibility(View.VISIBLE);
        maskDown.setVisibility(View.VISIBLE);
        mask.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Passes the position of the current entry in servers as "_id", not its database id as the
	 * other bundles do; the reply carries a database id in CURID.
	 */
	static void openServerList(MainActivity activity) {
		Intent intent = new Intent(activity, ServerListActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		if (null != activity.servers) {
			Bundle bundle = new Bundle();
			int i = 0;
			for (ServerEntry server : activity.servers) {
				if (server.id == activity.currentUserId) {
					bundle.putInt("_id", i);
					intent.putExtras(bundle);
					break;
				}
				i++;
			}
		}
		activity.startActivityForResult(intent, R.id.Main_action_server_list);
	}
	
	/**
	 * Reads every database row into entries, decrypting the address and user name when encrypted;
	 * the password stays as stored. Returns null, not an empty list, when there are no rows.
	 */
	private List<ServerEntry> loadServerList() {
		
		List<ServerEntry> retList = new ArrayList<ServerEntry>();
		
		serverDb = new ServerListAdapter(this);
		serverDb.openDatabase();
		
		Cursor cursor = serverDb.getAllServers();
		if (null == cursor || !cursor.moveToFirst()) {
			serverDb.close();
			return null;
		}
		
		serverCursor = cursor;
		
		for (int i = 0; i < serverCursor.getCount(); ++i) {
			
			if (null == serverCursor) {
				break;
			}
			
			ServerEntry server = new ServerEntry(this);
			server.serverName = serverCursor.getString(serverCursor.getColumnIndex("servername"));
			server.serverUrl = serverCursor.getString(serverCursor.getColumnIndex("serverurl"));
			if (KmcEncrypter.IsEncrypted(server.serverUrl)) {
				server.serverUrl = KmcEncrypter.decrypt(server.serverUrl);
			}
			
			server.userName = serverCursor.getString(serverCursor.getColumnIndex("username"));
			if (KmcEncrypter.IsEncrypted(server.userName)) {
				server.userName = KmcEncrypter.decrypt(server.userName);
			}
			server.userPassword = serverCursor.getString(serverCursor.getColumnIndex("userpassword"));
			server.id = serverCursor.getInt(serverCursor.getColumnIndex("_id"));
			server.rememberPassword = serverCursor.getInt(serverCursor.getColumnIndex("userrememberpassword"));
			server.rememberPattern = serverCursor.getInt(serverCursor.getColumnIndex("userrememberpattern"));
			server.pattern = serverCursor.getString(serverCursor.getColumnIndex("pattern"));
			server.domain = serverCursor.getString(serverCursor.getColumnIndex("domain"));
			server.ignoreCert = serverCursor.getInt(serverCursor.getColumnIndex("ignorecert"));
			
			retList.add(server);
			
			serverCursor.moveToNext();
		}
		
		// Restores the last chosen id from preferences, defaulting to 0.
		currentUserId = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).getInt(ID_LAST_USER_ID, 0);
		
		boolean bFindCurrentUserId = false;
		for (ServerEntry server : retList) {
			if (currentUserId == server.id) {
				bFindCurrentUserId = true;
				break;
			}
		}
		
		// When the saved id is 0 or less, or no longer in the table, the first row is chosen: a
		// saved 7 with rows 3 and 5 gives 3.
		if (0 >= currentUserId || !bFindCurrentUserId) {
			currentUserId = retList.get(0).id;
		}
		
		serverDb.close();
		
		return retList;
	}
	
	/**
	 * Starts the connection chain for the chosen entry; nothing happens when no entry matches
	 * currentUserId.
	 */
	final void connectServer() {
		
		for (ServerEntry server : servers) {
			if (server.id != currentUserId) {
				continue;
			}
			
			// Cleared before the request so that a certificate warning raised during it is
			// reported; ignoreCert comes from the entry's own flag.
			certCheckPending = false;
			ignoreCert = server.ignoreCert == 1;
			showProgressDialog();
			(new ConnectRunnable(this, server)).start();
		}
	}
	
	/**
	 * 登录服务器
	 */
	final void loginToServer() {
		
		// Picks the login path for the chosen entry: guest with a verify code, SMS code, the
		// built-in login screen when credentials are missing, or a direct login with the saved
		// password.
		for (ServerEntry server : servers) {
			if (server.id != currentUserId) {
				continue;
			}
			// The guest path hides the progress dialog, then asks for a verify code image; the
			// reply goes to onGetVerifyCodeDone.
			if (guestLogin == 1) {
				//游客登录先获取验证码
				serverUrl = server.serverUrl;
				postHandlerMessage();
				WIInterface.verifyCodeServlet(serverUrl, this::onGetVerifyCodeDone);
			} else {
				if (isDynamicCode) {
					//短信动态码登录
					startLocalWiLogin(server);
				} else if(server.userName==null || server.userName.equals("") || server.userPassword==null || server.userPassword.isEmpty()){
					postHandlerMessage();
					isPasswordValid = false;							
					startLocalWiLogin(server);
				} else {
					//密码登陆
					(new LoginRunnable(this, server)).start();					
				}
			}
		}
	}
	
	/**
	 * Used for servers older than 1.5.30 and, for non-SSL clients, when the server-information
	 * request fails. It encrypts the entry's address and user name in place like
	 * startLocalWIActivity, and the reply comes back under request code activity_wi.
	 */
	private void startWIActivity() {
		
		Intent intent = new Intent(this, WIActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		if (null != servers) {
			Bundle bundle = new Bundle();
			for (ServerEntry server : servers) {
				if (server.id != currentUserId) {
					continue;
				}
				
				bundle.putString("servername", server.serverName);
				if (!KmcEncrypter.IsEncrypted(server.serverUrl)){
					server.serverUrl = KmcEncrypter.encrypt(server.serverUrl);
				}
				bundle.putString("serverurl", server.serverUrl);
				if (!KmcEncrypter.IsEncrypted(server.userName)){
					server.userName = KmcEncrypter.encrypt(server.userName);
				}
				bundle.putString("username", server.userName);
				bundle.putString("userpassword", server.userPassword);
				bundle.putInt("_id", server.id);
				bundle.putInt("userrememberpassword", server.rememberPassword);
				bundle.putInt("userrememberpattern", server.rememberPattern);
				bundle.putString("pattern", server.pattern);
				bundle.putString("domain", server.domain);
				bundle.putInt("ignorecert", server.ignoreCert);
				intent.putExtras(bundle);
				break;
			}

			startActivityForResult(intent, R.layout.activity_wi);
			returnedFromWI = true;
		}
	}

	/**
	 * The thread runs PostLoginRunnable, which fetches the desktop list.
	 */
	private void startLoginThread() {
		Thread menuThread;
		menuThread = new Thread(new PostLoginRunnable(this));
		
		menuThread.start();
	}
	
	/**
	 * Last step before login; it is reached from checkIgnoreCertWarn and from the update prompt's
	 * No button, and a pending cancel is used up here instead of going on.
	 */
	private void proceedAfterCheck() {
		
		if (isDynamicCode) {
			
			for (ServerEntry server : servers) {
				if (server.id == currentUserId) {
					postHandlerMessage();
					
					if(cancelled) {
						cancelled = false;
					} else {
						isPasswordValid = true;
						startLocalWiLogin(server);
					}
					
					break;
				}
			}
			
		} else {
			
			if(cancelled) {
				cancelled = false;
			} else {
				loginToServer();//外置Wi和内置的密码登陆
			}
			
		}
	}
	
	/**
	 * 忽略证书告警
	 */
	final void checkIgnoreCertWarn() {
		
		// Runs on the thread of the server-information reply, or on the UI thread when the
		// certificate dialog's Yes button calls it.
		GetServerInfoRsp current_rsp = serverInfo;
		if (null == current_rsp) {
			Log.e("MainActivity", "GetWIIgnoreCertWarn: current_rsp is null. ");
			return;
		}
		
		// Only a non-null reply is saved, so later steps can rely on lastServerInfo.
		lastServerInfo = current_rsp; // save last valid rsp here
		
		// SSL clients skip the version, domain and update checks.
		if (LibHDP.isSSLClient()) {
			proceedAfterCheck();
			return;
		}
		
		int vres = 0;
		try {
			// A negative result means the server is older than 1.5.30 and gets WIActivity; if the
			// comparison throws, vres stays 0 and the newer-server path is taken.
			vres = VersionUtils.compareVersion(current_rsp.getVersionName(), "1.5.30");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(vres < 0 ){
			postHandlerMessage();
			if(cancelled) {
				cancelled = false;
			} else {
				startWIActivity();
			}
		}else{
			
			// Stored in the shared Constants and later sent with the login by LoginRunnable. -1
			// continues, 0 stops with a toast, and more than 1 requires the chosen entry to have a
			// domain.
			Constants.domainNum = current_rsp.getDomainNum();
			Log.i("MainActivity", "After getDomainNum, domainNum = " + Constants.domainNum);
			if (Constants.domainNum == -1) {
				Log.i("MainActivity", "Not exist domainNum field. ");
			} else if (Constants.domainNum == 0) {
				postHandlerMessage();
				errorDisplay.showToast(getString(R.string.WI_ErrorCode_Exception));
				return;
			} else if (Constants.domainNum > 1) {
				//Multiple environment
				Log.i("MainActivity", "Multi domain environment.");

				for (ServerEntry server : servers) {
					if (server.id == currentUserId) {
						Log.i("MainActivity", server.domain);
						if (server.domain.isEmpty()) {
							postHandlerMessage();
							errorDisplay.showErrorCode(410242);
							return; 
						}
					}
				}
			} else {
				Log.e("MainActivity", "Invalid domainNum parameter.");
			}
			
			// An update prompt (message 4) is posted only when the download flag is 1 and
			// checkUpdate reports a newer client; otherwise login goes on at once.
			int downLoadFlag = current_rsp.getDownloadFlag();
			
			if(1==downLoadFlag){			
				if(VersionUtils.checkUpdate(this,current_rsp.getAndroidClientVersion())){					
					postHandlerMessage();
					if(cancelled) {
						cancelled = false;
					}else{
						Message msg = new Message();
						msg.what = 4;
						if(null != handler) {
							handler.sendMessage(msg);	
						}
						
						
					}
										
				}else{
					proceedAfterCheck();	
				}
			}else{
				proceedAfterCheck();
			}	
			
		}
	}
	
	/**
	 * Message 3 makes the handler offer the system settings screen.
	 */
	static void postHandlerNotice(MainActivity activity) {
		Message msg = new Message();
		msg.what = 3;
		if (null != handler) {
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * 显示进度对话框
	 */
	public final void showProgressDialog() {
		// An existing dialog is reused; this activity is its cancel listener, so cancel reaches
		// onCustomProgressCancel.
		if (null == progressDialog) {
			progressDialog = new CustomProgressDialog(this, true, this);
		}
		progressDialog.show();
		Log.e("MainActivity", "m_progressDialog.show()");
	}
	
	/**
	 * 隐藏进度对话框
	 */
	public final void hideProgressDialog() {
		// Safe to call repeatedly: after the first call the field is null and later calls do
		// nothing.
		if (null != progressDialog) {
			progressDialog.dismiss();
			progressDialog = null;
			Log.e("MainActivity", "m_progressDialog.hide()");
		}
	}
	
	/**
	 * The request codes are layout and id resource values, matched here against the ones used in
	 * the startActivityForResult calls of this activity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		Bundle bundle = null;
		
		switch (requestCode){
		case R.layout.activity_wi:
			if (RESULT_OK == resultCode) {
				// Extras are read only on RESULT_OK, so other results leave the bundle null.
				bundle = data.getBundleExtra("FILLBACK_BUNDLE_KEY");
			}
			if (null != bundle) {
				String userName = bundle.getString("ID_USER_NAME");
				String userPassword = bundle.getString("ID_USER_PASSWORD");
				// Returned credentials are encrypted when needed and written to the chosen entry's
				// row, keeping its name, remember flag, domain and certificate flag; the list is
				// then reloaded.
				if (null != userName && null != userPassword) {
					if (null == serverDb) {
						serverDb = new ServerListAdapter(this);
					}
					serverDb.openDatabase();
					for (ServerEntry server : servers) {
						if (currentUserId == server.id) {
							String encUserName = userName;
							String encServerUrl = server.serverUrl;
							String encPassword = userPassword;
							if (!KmcEncrypter.IsEncrypted(encUserName)) {
								encUserName = KmcEncrypter.encrypt(encUserName);
							}
							if (!KmcEncrypter.IsEncrypted(encServerUrl)) {
								encServerUrl = KmcEncrypter.encrypt(encServerUrl);
							}
							if (!KmcEncrypter.IsEncrypted(encPassword)) {
								encPassword = KmcEncrypter.encrypt(encPassword);
							}
							serverDb.updateServer(currentUserId, server.serverName, encServerUrl, encUserName, encPassword,
									server.rememberPassword, server.domain, server.ignoreCert, null);
						}
					}
					serverDb.close();
					refreshServerList();
				}
			}
			break;
		// The password-change and login screens share this handling: reload, and on RESULT_OK
		// select the returned CURID (default 0), save it, and connect again.
		case R.layout.change_user_pwd:
		case R.layout.local_wi_login:
			//数据库依据服务器ID检测改变
			refreshServerList();
			if (RESULT_OK == resultCode) {
				currentUserId = data.getIntExtra("CURID", 0);
				saveLastUserId(currentUserId);
				scrollToServer(currentUserId);
				connectServer();
			}
			
			break;

		case R.id.Main_action_server_list:
			
			refreshServerList();
			
			if (RESULT_OK == resultCode) {//服务器点击结果之后，连接服务器
				currentUserId = data.getIntExtra("CURID", 0);
				saveLastUserId(currentUserId);
				scrollToServer(currentUserId);
				connectServer();
			}
			
			break;
			
		case R.layout.session_settings:
			
			// The list is reloaded only when the settings screen reported an upgrade, and the flag
			// is cleared so the reload happens once.
			if (HelperActivity.wccUpgradeRunning) {
				refreshServerList();
				HelperActivity.wccUpgradeRunning = false;
			}
			
			break;
			
		case R.layout.main_tab_layout:
			//更新列表
			refreshServerList();
			
			if (RESULT_OK == resultCode) {
				// Keeps the entry reported by the desktop screen as the choice.
				currentUserId = data.getIntExtra("LOCALWI_ID", 0);
				saveLastUserId(currentUserId);
				scrollToServer(currentUserId);
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);	
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// A second press within the two-second window of ExitTimerRunnable finishes the activity.
		if(canExit){
			finish();
		}else {
			Toast.makeText(this, R.string.second_exit,Toast.LENGTH_SHORT).show();
			new ExitTimerRunnable(this).start();
		}
	}
	
	@Override
	public void onCustomProgressCancel() {
		
		// cancelled is set first so that whichever callback comes next stops; the HTTP_CANCEL
		// message then runs WIInterface.cancelRequest on the UI thread.
		cancelled = true;
		Message message = new Message();
		message.what = Constants.HTTP_CANCEL;
		if (null != handler) {
			handler.sendMessage(message);
		}
		
	}
	
	public void onChangeUserPwd(int requestCode) {
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		// This callback runs instead of a restart for the changes the activity handles, so the
		// views are resized in place for the new orientation.
		applyLayoutParams(newConfig.orientation);
		
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		Log.e("MainActivity", "Main onCreate");
		
		// A window feature has to be requested before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);

		errorDisplay = new HandleErrorCode(this,null);
		
		this.setContentView(R.layout.activity_main);
		
		// Set before applyLayoutParams, which chooses the title by client type.
		LibHDP.setClientType(getClientVersionConfig());

		// 检查配置文件是否被修改
		String str = readAssetFile("GuestAccount.ini");
		String[] strs = str.split("\r\n");
		boolean guestTampered = false;
		for(int i = 0; i < strs.length; i++) {
			String[] items = strs[i].split("=");
			if(!items[1].equals(defaultGuestAccount[i])) {
				ClientConfig.configTampered = true;
				guestTampered = true;
				break;
			}
		}
		
		if (!guestTampered) {
			str = readAssetFile("UserConfigs.ini");
			String[] userConfigs = str.split("\r\n");
			for(int i = 0; i < userConfigs.length; i++) {
				String[] items = userConfigs[i].split("=");
				if(!items[1].equals(defaultGuestAccount[i+4])) {
					ClientConfig.configTampered = true;
					break;
				}
			}
		}

		Context context = this.getApplicationContext();
		// Must run before the first encrypt or decrypt, which happens when applyLayoutParams
		// reloads the server list below.
		KmcEncrypter.initEncrypter(context.getFilesDir().getAbsolutePath());

		if (LibHDP.isDefaultClient()) {
			String guest_file = readAssetFile("GuestAccount.ini");
			
			String[] s_file = guest_file.split("\r\n");
			
			String[] cmd_userName = s_file[1].split("=");
			String[] cmd_serverName = s_file[2].split("=");
			
			String userName = cmd_userName[1];
			String serverName = cmd_serverName[1];
			
			ClientConfig.guestUserName = userName;
			ClientConfig.guestServerName = serverName;
			
			if (null != ClientConfig.guestUserName && !ClientConfig.guestUserName.isEmpty()
				&& null != ClientConfig.guestServerName && !ClientConfig.guestServerName.isEmpty()) {

				if (null == serverDb) {
					serverDb = new ServerListAdapter(this);
				}
				serverDb.openDatabase();
				if (serverDb.isGuestEnabled()) {
					int rememberPassword;
					String guest_file1 = readAssetFile("GuestAccount.ini");
					String[] guestAccountFile = guest_file1.split("\r\n");
					String[] cmd_serverUrl = guestAccountFile[0].split("=");
					String[] cmd_rememberPassword = guestAccountFile[3].split("=");
					String serverUrl = cmd_serverUrl[1];
					if (cmd_rememberPassword[1].equals("Yes")) {
						rememberPassword = 1;
					} else {
						rememberPassword = 0;
					}
					serverDb.refreshServerList(ClientConfig.guestServerName,serverUrl, ClientConfig.guestUserName, rememberPassword);
				}
				serverDb.updateGuestTable(0, 1);
				serverDb.close();
			} else {
				Log.i("MainActivity", "GuestAccount file userName or serverName is null");
			}
		} else if (LibHDP.isChinaLifeClient()) {
			//需要将用户名写入数据库，然后主界面显示
			String guest_file = readAssetFile("Account.ini");
			// The whole text of Account.ini is taken as the user name.
			ClientConfig.accountUserName = guest_file;
			if (null != ClientConfig.accountUserName && !ClientConfig.accountUserName.isEmpty()) {
				String serverName = this.getString(R.string.chinalife_name);
				
				if (null == serverDb) {
					serverDb = new ServerListAdapter(this);
				}
				serverDb.openDatabase();
				if (serverDb.isGuestEnabled()) {
					serverDb.insertAccount(serverName, ClientConfig.accountUserName);
				}
				serverDb.updateGuestTable(0, 1);
				serverDb.close();
			} else {
				Log.i("MainActivity", "GuestAccount file userName is null");
			}
		}
		
		SharedPreferences preferences = this.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		// 读取KIMI String
		String kimiCode = preferences.getString(ID_KIMI_STRING, null);
		
		// A new key string is made when none is stored or it is not 16 characters long; if getSalt
		// throws, nothing is stored.
		if (null == kimiCode || kimiCode.length() != 16) {
			byte[] buffer = null;
			try {
				buffer = PasswordUtil.getSalt();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (null != buffer) {
				kimiCode = PasswordUtil.bytesToHexString(buffer);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString(ID_KIMI_STRING, kimiCode);
				editor.commit();
			}
		}
		
		addAccountLabel = this.getString(R.string.add_acount);
		
		TextView itemTitle = (TextView) findViewById(R.id.ItemTitle);
		// The build label is shown in the title, light blue and italic over its whole length.
		SpannableStringBuilder style = new SpannableStringBuilder( "build:61008 ");
		
		ForegroundColorSpan fcs = new ForegroundColorSpan(Color.rgb(0xA7, 0xD1, 0xF7));
		StyleSpan fss = new StyleSpan(Typeface.ITALIC);
		
		style.setSpan(fcs, 0, "build:61008 ".length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		style.setSpan(fss, 0, "build:61008 ".length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		
		itemTitle.setText(style);
		
		// The masks must be found before applyLayoutParams, because refreshServerList sets their
		// visibility.
		maskUp = (ImageView) findViewById(R.id.mask_ups);
		maskDown = (ImageView) findViewById(R.id.mask_downs);
		mask = (ImageView) findViewById(R.id.mask);
		
		applyLayoutParams(this.getResources().getConfiguration().orientation);
		
		// The listener and handler are registered before any request can be started from the
		// wheel.
		WIInterface.setListener(this);
		AppSetup.setup(this);
		
		handler = new MainHandler(this);
		appContext = this;
		LibHDP.setHandler(handler);

		if (null == serverDb) {
			serverDb = new ServerListAdapter(this);
		}
		serverDb.openDatabase();
		
		// One-time conversion of the password stored under "filepass": it is decrypted with the
		// saved key string and saved again through KmcEncrypter, and the database flag is then set
		// back to 0.
		if (serverDb.isChangeCipherEnabled()) {
			
			SharedPreferences preferenceKechain = getSharedPreferences("keychain",Context.MODE_PRIVATE);
			String epassword = preferenceKechain.getString("filepass","");
			
			if (epassword == null || epassword.isEmpty()) {
				Log.e("MainActivity", "No need to change cipherData");
				serverDb.updateChangeCipher(0);
			} else {
				String password = null;
				String filepath = preferenceKechain.getString("filepath","");
				try {
					SharedPreferences preferences1 = appContext.getSharedPreferences(SHARED_PREFERENCES_NAME,Context.MODE_PRIVATE);
					String kimiCode1 = preferences1.getString(ID_KIMI_STRING, null);
					
					// Without a valid 16-character key string the password stays null and the
					// stored value is left as it is.
					if (null == kimiCode1 || kimiCode1.length() != 16) {
						password = null;
					} else {
						// The first character picks the scheme: neither '#' nor '$' uses the
						// hex-decoded key bytes, '#' uses the key string on the rest, and '$' uses
						// AES on the rest.
						if (('#' != epassword.charAt(0)) && ('$' != epassword.charAt(0))) {
							byte[] keyParamer = PasswordUtil.hexStringToBytes(kimiCode1);
							password  = PasswordUtil.decrypt(epassword, "<DECRYPT_PASSPHRASE>",keyParamer);
						} else if ('#' == epassword.charAt(0)){
							password = PasswordUtil.decrypt(epassword.substring(1), "<DECRYPT_PASSPHRASE>", kimiCode1);
						} else {
							//AES 解密
							epassword = epassword.substring(1);
							password = PasswordUtil.decryptAes(epassword, kimiCode1);
						}
					}

				} catch (Exception e) {
					// A failed decryption also clears the flag, so the conversion is not tried
					// again.
					serverDb.updateChangeCipher(0);
					e.printStackTrace();
				}
				
				if (null != password) {
					String imformationPassword = KmcEncrypter.encrypt(password);
					
					SharedPreferences.Editor editor = preferenceKechain.edit();
					editor.putString("filepass", imformationPassword);
					editor.putString("filepath", filepath);
					editor.commit();
				}
				
				int changeCipherDbResult = serverDb.updateChangeCipher(0);
				if (changeCipherDbResult != 0) {
					Log.e("MainActivity", "return DB_TABLE_CHANGE_CIPHER to 0 fail");
				}
				
				serverDb.close();
			}
		} else {
			serverDb.close();
		}
		startBackgroundTask();

		SharedPreferences shareInformation = this.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		// ID_ROOT is 0 until the user answers; confirm stores 1 and carries on, cancel stores 2
		// and finishes. Only 0 prompts, so either answer stops the prompt from coming back.
		int rootHappened = shareInformation.getInt("ID_ROOT", 0);
		
		if (0 == rootHappened && CheckRunEnvironment.isDeviceRooted()) {
			AlertDialog.Builder setupDg = new AlertDialog.Builder(this);
			setupDg.setTitle(R.string.prompt); // 设置标题
			setupDg.setMessage(R.string.root_message); // 设置提示信息
			setupDg.setPositiveButton(R.string.root_cmd_confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences shareInformation = MainActivity.this.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = shareInformation.edit();
					editor.putInt("ID_ROOT", 1);
					editor.commit();
					
					dialog.dismiss();
				}
			});
			setupDg.setNegativeButton(R.string.alp_cmd_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences shareInformation = MainActivity.this.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = shareInformation.edit();
					editor.putInt("ID_ROOT", 2);
					editor.commit();
					
					dialog.dismiss();
					MainActivity.this.finish();
				}
			});
			setupDg.setCancelable(false);
			setupDg.create().show();
		}
		
		SharedPreferences perPreference = this.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		// Only on the first launch is the clipboard text copied into ClientConfig.clipboardText;
		// the flag is then set to 1.
		int port_enable= perPreference.getInt("ID_FIRST_LOGIN", 0);
		if( port_enable == 0){
			if (null == clipboardManager) {
				clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			}
			
			ClientConfig.clipboardText = clipboardManager.getText();
			
			perPreference = this.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = perPreference.edit();
			editor.putInt("ID_FIRST_LOGIN", 1);
			editor.commit();
		}
	}

	@Override
	protected void onDestroy() {
		
		Log.e("MainActivity", "Main onDestroy");
		
		super.onDestroy();
	}
	
	@Override
	public final void onDisCertificateWarning(int errorCode) {
		
		// Ignored while a warning is already waiting for an answer, or when the entry ignores
		// certificates.
		if (certCheckPending || ignoreCert) {
			return;
		}
		
		Message message = new Message();
		message.what = 20;
		// arg1 carries the error code; the handler shows the common-name message for 1 and the
		// certificate message for any other value.
		message.arg1 = errorCode;
		if (null != handler) {
			handler.sendMessage(message);
		}
		// Setting this makes onGetWIVersionDone wait for the user's answer.
		certCheckPending = true;
	}
	
	public void onFavorityAppDone(AppModel app, boolean isSuccess,
			boolean favory, int isBackGrd, View backItem) {
	}
	
	public void onGetAppIconDone(GetAppIconRsp rsp, int finishCode) {
	}
	
	public void onGetApplistDone(GetVMListRsp rsp, int finishCode) {
		
		Log.e("MainActivity", "[onGetApplistDone]");
		
	}
	
	public void onGetSessionInfoDone(SessionInfoRsp rsp, int finishCode) {
	}
	
	public void onGetVerifyCodeDone(Bitmap bitmap) {
		
		// A null image makes the handler show a verify-code failure toast.
		if(bitmap == null) {
			
			Message message = new Message();
			message.what = 8;
			
			if (null != handler) {
				handler.sendMessage(message);
			}
			
		} else {
			
			// The guest screen gets the address, the chosen entry's domain and the image; the
			// domain stays null when no entry matches.
			Intent intent = new Intent(MainActivity.this, GuestLoginActivity.class);
			intent.putExtra("serverurl", serverUrl);
			String domain = null;
			for(ServerEntry server : servers) {
				if(currentUserId == server.id){
					domain = server.domain;
				}
			}
			
			intent.putExtra("domain", domain);
			intent.putExtra("bitmap", bitmap);
			startActivity(intent);
		}
		
	}
	
	/**
	 * 处理桌面列表
	 */
	@Override
	public void onGetVmlistDone(GetVMListRsp VMListRsp, int ErrorCode) {
		
		Log.e("MainActivity", "[onGetVmlistDone]");
		
		// Either uses up a pending cancel or starts the app-list fetch on a new thread.
		if(cancelled) {
			cancelled = false;
		} else {
			Thread getVmList = new Thread(new VmListRunnable(this));
			getVmList.start();
		}
	}
	
	/**
	 * 获取WI版本回调
	 */
	public void onGetWIVersionDone(GetServerInfoRsp rsp, int res, String data) {
		
		// Server-specific state is reset before the new reply is read, so options from an earlier
		// server do not carry over.
		isDynamicCode = false;
		smsOtpAuth = 0;

		//0表示不支持游客登录
		guestLogin = 0;
		anonymousFlag = 0;
		anonymousEnNotice = null;
		anonymousZhNotice = null;
		isEmergencyLogin = false;

		serverInfo = rsp;
		
		if (null != rsp && res == 0) {
			
			// Login type 6 selects SMS code login; only otherwise is the anonymous flag read.
			if(6 == rsp.getLogintype()){ //短信动态码
				isDynamicCode = true;
				smsOtpAuth = rsp.getSmsOTPAuth();
				Log.i("MainActivity", "isSmsOTPLogin:" + smsOtpAuth);
			} else if(null != rsp.getAnonymousFlag()){ //匿名登录
				anonymousFlag = Integer.valueOf(rsp.getAnonymousFlag());
				if (1 == anonymousFlag) {
					anonymousEnNotice = rsp.getNoticeEN();
					anonymousZhNotice = rsp.getNoticeZH();
					for(ServerEntry server : servers) {
						if(currentUserId == server.id) {
							if( "Guest".equalsIgnoreCase(server.userName)
									|| "".equals(server.userName)){
									guestLogin = 1; //支持匿名且用户名为Guest或为空时才支持游客登录
									Log.i("MainActivity", "Guest Account Login");
							}
						}
					}
				}
			}
	
			// With no warning pending, the checks run at once on this thread.
			if(!certCheckPending) {
				checkIgnoreCertWarn();
			} else{
				//等待证书弹出最多等待20s，之后判定为超时处理
				int count = 200;
				// Waits on this thread in 100 ms steps up to 200 times, 20 seconds in all, until
				// the user accepts (ignoreCert true), refuses or cancels (cancelled true), or time
				// runs out. On accept, the dialog itself calls checkIgnoreCertWarn.
				while(!ignoreCert && count != 0 && !cancelled) {
					count--;
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				// A count above zero means the user answered; the cancel flag set by No or by the
				// progress cancel is cleared here and nothing more happens on this thread.
				if(count > 0) {
					cancelled = false;
				} else {
					// On timeout the warning dialog is closed through message 21, the pending flag
					// is cleared, the progress dialog hidden and a timeout toast shown.
					if (certCheckPending) {
						Message message = new Message();
						message.what = 21;
						if (null != handler) {
							handler.sendMessage(message);
						}
						certCheckPending = false;
					}
					
					postHandlerMessage();
					
					errorDisplay.showToast(getString(R.string.wait_timeout));
				}
					
			}
		} else if(data != null && data.equalsIgnoreCase(HttpMethod.HTTP_RESPONSE_TIMEOUT)) {
			postHandlerMessage();
			if(cancelled) {
				cancelled = false;
			} else {
				errorDisplay.showToast(getString(R.string.connect_wi_timeout));	
			}
		} else if(data != null && data.equalsIgnoreCase(HttpMethod.HTTP_RESPONSE_CANCEL)) {
			// Normal cancel
		} else if(HttpMethod.HTTP_RESPONSE_SSL_ERROR.equals(data)) {
			postHandlerMessage();
			if(cancelled) {
				cancelled = false;
			} else {
				errorDisplay.showErrorCode(6033);
			}
		} else {
			Log.e("MainActivity", "res=" + data);
			postHandlerMessage();
			if(cancelled) {
				cancelled = false;
			} else {
				if (LibHDP.isSSLClient()){
					loginToServer();
				} else {
					startWIActivity();
				}
			}
		}
	}
	
	/**
	 * 登入结果回调
	 */
	@Override
	public void onLoginDone(LoginRSP rsp, int res) {
		
		// Failure codes are handled one by one; every branch first uses up a pending cancel before
		// it shows anything.
		Log.e("MainActivity", "[onLoginDone] begin.");
		
		if(null != rsp) {
			// The user name is kept even when login fails; guest logins send it to
			// LocalWIActivity.
			loginUserName = rsp.getUserName();
		}

		if (null != rsp && res == 0) {
			
			if (cancelled) {
				cancelled = false;
			} else {
				// Success goes on to the desktop list.
				startLoginThread();
			}
			
		} else {
			
			// The progress dialog is hidden for every failure before the code is examined.
			postHandlerMessage();
			if (res != 0 && null != rsp) {
				int code = rsp.getResultCode();
				// Code 410408 still goes on to the desktop list, with isEmergencyLogin set and the
				// code kept as the default error message.
				if (410408 == code) {
					errorDisplay.setDefaultErrorMessage("" + code);
					if (cancelled) {
						cancelled = false;
					} else {
						isEmergencyLogin = true;
						startLoginThread();
					}
				} else if (410101 == code || 410102 == code) {
					
					for (ServerEntry server : servers) {
						if (server.id != currentUserId) {
							continue;
						}
						
						if (cancelled) {
							cancelled = false;
							return;
						}
						
						errorDisplay.showErrorCode(410101);
						isPasswordValid = false;//为false时跳到内置Wi(LocalWILoginActivity)
						startLocalWiLogin(server);
						return;
					}
					if (cancelled) {
						cancelled = false;
					}
				} else if (410112 == code) {
					
					for (ServerEntry server : servers) {
						if (server.id != currentUserId) {
							continue;
						}
						
						if (cancelled) {
							cancelled = false;
							return;
						}
						
						errorDisplay.showErrorCode(code);
						
						//修改密码
						
						Intent intent = new Intent(this,ChangeUserPwdActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						Bundle bundle = new Bundle();
						bundle.putString("servername", server.serverName);
						bundle.putString("serverurl", server.serverUrl);
						bundle.putString("username", server.userName);
						bundle.putString("userpassword", server.userPassword);
						bundle.putInt("_id", server.id);
						bundle.putInt("userrememberpassword", server.rememberPassword);
						bundle.putInt("userrememberpattern", server.rememberPattern);
						bundle.putString("pattern", server.pattern);
						bundle.putString("domain", server.domain);
						bundle.putInt("ignorecert", server.ignoreCert);
						bundle.putBoolean("isLogin", true);
						intent.putExtras(bundle);	
						startActivityForResult(intent, R.layout.change_user_pwd);
						return;
					}
					if (cancelled) {
						cancelled = false;
					}
				} else if (410113 == code) {
					
					for (ServerEntry server : servers) {
						if (server.id != currentUserId) {
							continue;
						}
						
						if (cancelled) {
							cancelled = false;
							return;
						}
						errorDisplay.showErrorCode(code);
						return;
					}
					if (cancelled) {
						cancelled = false;
					}
				} else {
					
					errorDisplay.showErrorCode(code);
					
					if (cancelled) {
						cancelled = false;
					}
				}
			} else if (res != -10) {
				if (cancelled) {
					cancelled = false;
				} else {
					errorDisplay.showToast(getString(R.string.connect_wi_error));
				}
			}
		}
	}
	
	@Override
	protected void onPause() {
		Log.e("MainActivity", "Main onPause");
		super.onPause();
	}
	
	@Override
	protected void onRestart() {
		
		super.onRestart();
		
		// The list is recomputed once after returning from a WI screen, picking up entries changed
		// there.
		if (returnedFromWI) {
			this.applyLayoutParams(this.getResources().getConfiguration().orientation);
			returnedFromWI = false;
		}
		
		WIInterface.setListener(this);
		
		this.startBackgroundTask();
			
	}
	
	@Override
	protected void onResume() {
		
		Log.e("MainActivity", "onResume");
		WIInterface.setListener(this);
		// The stored app list is cleared each time the launcher comes back.
		LibHDP.setAppListRsp(null);
		
		// The handler is recreated only when null and then given to LibHDP again.
		if (null == handler) {
			handler = new MainHandler(this);
		}
		
		appContext = this;
		LibHDP.setHandler(handler);

		this.startBackgroundTask();

		super.onResume();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onStop() {
		Log.e("MainActivity", "Main onStop");
		super.onStop();
	}
	
	@Override
	public void onTimeOut(int code) {
		
		// Hides the progress dialog and shows the timeout toast.
		postHandlerMessage();
		errorDisplay.showToast(getString(R.string.connect_wi_timeout));
	}

	/**
	 * One saved server as the launcher lists it: the address and user name in plain text, the
	 * password as stored (encrypted).
	 */
	static class ServerEntry {
		/**
		 * The database _id; currentUserId is compared against it.
		 */
		int id;
		String serverName;
		/**
		 * Plain text after loading; ConnectRunnable rewrites it to https, and the WI starters
		 * encrypt it in place.
		 */
		String serverUrl;
		String userName;
		/**
		 * Kept as stored in the database and decrypted only by LoginRunnable.
		 */
		String userPassword;
		int rememberPassword;
		int rememberPattern;
		String pattern;
		String domain;
		/**
		 * 1 makes connectServer set ignoreCert, so no certificate warning is shown for this entry.
		 */
		int ignoreCert;

		ServerEntry(MainActivity activity) {
		}
	}

	/**
	 * Runs on the UI thread what the launcher's threads and WI callbacks post: 2 hides the progress
	 * dialog, 3 asks for the network settings, 4 offers the client update, 8 reports a missing
	 * verify code, 20 shows the certificate warning (arg1 0: not trusted, 1: name mismatch), 21
	 * closes it, 50 cancels the running request; 11 to 14 come from the update download
	 * (progress, low storage, finished, not finished).
	 */
	static class MainHandler extends Handler {
		/**
		 * Holds the activity that created it; onResume keeps an existing handler, which still
		 * refers to that activity.
		 */
		private final MainActivity activity;

		MainHandler(MainActivity activity) {
			// Bound to the main looper, so messages sent from worker threads are handled on the UI
			// thread.
			super(Looper.getMainLooper());
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				activity.hideProgressDialog();
				break;
			case 3:
				showSettingsPrompt();
				break;
			case 4:
				showUpdatePrompt();
				break;
			case 8:
				activity.errorDisplay.showToast(activity.getString(R.string.get_verify_code_fail));
				break;
			case Constants.DOWNLOAD_PROGRESS:
				if (null != downloadProgressBar) {
					// obj must be an Integer holding the progress value.
					downloadProgressBar.setProgress((Integer) msg.obj);
				}
				break;
			case Constants.PHONE_STORINDICATION:
				Toast.makeText(activity, R.string.phone_storindication, Toast.LENGTH_LONG).show();
				break;
			case Constants.DIALOG_UPLOADCLOSE:
				if (null != downloadDialog) {
					downloadDialog.dismiss();
				}
				break;
			case Constants.DOWNLOAD_NOTFINISH:
				Toast.makeText(activity, R.string.download_notfinish, Toast.LENGTH_LONG).show();
				break;
			case 20:
				showCertWarning(msg.arg1);
				break;
			case 21:
				if (null != activity.promptDialog) {
					activity.promptDialog.dismiss();
				}
				break;
			// The request is cancelled on the UI thread after onCustomProgressCancel has set
			// cancelled.
			case Constants.HTTP_CANCEL:
				WIInterface.cancelRequest();
				break;
			default:
				break;
			}
		}

		/**
		 * Nothing is shown while the activity is finishing, so no dialog is opened on an activity
		 * that is going away.
		 */
		private void showCertWarning(int kind) {
			if (activity.isFinishing()) {
				return;
			}
			// The dialog cannot be dismissed without an answer; the chosen button clears
			// certCheckPending either way.
			activity.promptDialog = new AlertDialog.Builder(activity)
					.setTitle(R.string.hdp_commons_warning)
					.setMessage(kind == 1 ? R.string.loginwi_commonname_warning : R.string.loginwi_certificate_warning)
					.setPositiveButton(R.string.hdp_commons_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The waiting version reply stops waiting and the login goes on here.
							activity.ignoreCert = true;
							activity.certCheckPending = false;
							activity.checkIgnoreCertWarn();
						}
					})
					.setNegativeButton(R.string.hdp_commons_no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Refusing hides the progress dialog and sets cancelled, which ends
							// the wait loop in onGetWIVersionDone.
							activity.ignoreCert = false;
							activity.certCheckPending = false;
							activity.hideProgressDialog();
							activity.cancelled = true;
						}
					})
					.setCancelable(false)
					.show();
		}

		/**
		 * Go opens the system settings screen; cancel only closes the prompt.
		 */
		private void showSettingsPrompt() {
			new AlertDialog.Builder(activity)
					.setTitle(R.string.hdp_commons_prompt)
					.setMessage(R.string.message)
					.setPositiveButton(R.string.go_set, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
						}
					})
					.setNegativeButton(R.string.hdp_commons_cancel, null)
					.show();
		}

		/**
		 * A newer client is on the server: download it from the server's client path, or go on
		 * logging in.
		 */
		private void showUpdatePrompt() {
			// lastServerInfo was saved by checkIgnoreCertWarn before message 4 was posted, so it
			// is set when this runs.
			final GetServerInfoRsp info = activity.lastServerInfo;
			new AlertDialog.Builder(activity)
					.setTitle(info.getAndroidClientVersion())
					.setMessage(R.string.Update_confirm_msg)
					.setPositiveButton(R.string.Update_confirm_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The static cancel flag is reset before each new download; the
							// Cancellation below reads it each time cancel is called.
							DownloadCancelListener.cancelled = false;
							String downloadPath = activity.lastServerUrl + info.getClientDownloadPath() + UpdateUtil.APK_NAME;
							// Progress and end-of-download messages are sent to this handler.
							new UpdateUtil(activity).startDownload(MainHandler.this, downloadPath, new UpdateUtil.Cancellation() {
								@Override
								public boolean cancel() {
									return DownloadCancelListener.cancelled;
								}
							});
							showDownloadDialog();
						}
					})
					.setNegativeButton(R.string.Update_confirm_no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Declining the update goes on with login.
							activity.proceedAfterCheck();
						}
					})
					.setCancelable(false)
					.show();
		}
	}

	/**
	 * Cancel button of the update download dialog.
	 */
	static class DownloadCancelListener implements View.OnClickListener {
		/**
		 * volatile so a change made on the UI thread is seen by whichever thread calls cancel().
		 */
		static volatile boolean cancelled = false;

		@Override
		public void onClick(View v) {
			cancelled = true;
			if (null != downloadDialog) {
				downloadDialog.dismiss();
			}
		}
	}

	/**
	 * Each time the launcher shows, keeps the device identifier the WI server binds logins to
	 * (ID_IDENTIFIER); without one, on devices that identify by MAC address, the user is asked
	 * to check the network settings.
	 */
	static class BackgroundTaskRunnable implements Runnable {
		private final MainActivity activity;

		BackgroundTaskRunnable(MainActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// The first identifier seen is stored and kept; a later one does not replace it.
			String networkId = NetInfoUtils.getDeviceBindingIdentifier(activity);
			SharedPreferences preferences = activity.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
			String stored = preferences.getString(ID_IDENTIFIER, null);
			if (!TextUtils.isEmpty(networkId)) {
				if (TextUtils.isEmpty(stored)) {
					preferences.edit().putString(ID_IDENTIFIER, networkId).commit();
				}
			} else if (TextUtils.isEmpty(stored) && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				postHandlerNotice(activity);
			}
		}
	}

	/**
	 * Null until BackgroundTaskRunnable has stored an identifier; it is sent with the login and
	 * the desktop-list request.
	 */
	static String deviceIdentifier(MainActivity activity) {
		return activity.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).getString(ID_IDENTIFIER, null);
	}

	/**
	 * Asks the server of the chosen entry for its server information; the reply goes to
	 * onGetWIVersionDone. The address is made https, as the WI server is reached over https.
	 */
	static class ConnectRunnable extends Thread {
		private final MainActivity activity;

		private final ServerEntry server;

		ConnectRunnable(MainActivity activity, ServerEntry server) {
			this.activity = activity;
			this.server = server;
		}

		@Override
		public void run() {
			String address = server.serverUrl;
			if (!address.startsWith("https://") && !address.startsWith("http://")) {
				address = "https://" + address;
			} else if (address.startsWith("http://")) {
				address = "https://" + address.substring(7);
			}
			// The normalized address is written back to the entry and saved for the later requests
			// and the update download.
			server.serverUrl = address;
			activity.lastServerUrl = address;
			activity.errorDisplay.setWiServerUrl(address);
			WIInterface.checkVersion(address, new WIInterface.OnResultCallback<GetServerInfoRsp>() {
				@Override
				public void onResult(GetServerInfoRsp rsp) {
					// A transport failure comes back with a nonzero code and its reason as the
					// description.
					if (null != rsp && 0 == rsp.getResultCode()) {
						activity.onGetWIVersionDone(rsp, 0, rsp.getResultDesc());
					} else {
						// Any failure reaches onGetWIVersionDone with a null reply, result -1 and
						// the reply's description, which picks the failure branch there.
						activity.onGetWIVersionDone(null, -1, null == rsp ? null : rsp.getResultDesc());
					}
				}
			});
		}
	}

	/**
	 * Logs in with the entry's saved user name and password; the reply goes to onLoginDone.
	 */
	static class LoginRunnable extends Thread {
		private final MainActivity activity;

		private final ServerEntry server;

		LoginRunnable(MainActivity activity, ServerEntry server) {
			this.activity = activity;
			this.server = server;
		}

		@Override
		public void run() {
			// The password is decrypted just before sending and passed as a char array; domainNum
			// is the value checkIgnoreCertWarn stored.
			String password = decodeText(activity, server.userPassword);
			WIInterface.loginWi(server.serverUrl, server.domain, server.userName, password.toCharArray(), null,
					deviceIdentifier(activity), null, Constants.DEVICE_TYPE, Constants.domainNum, false);
		}
	}

	/**
	 * After a login: fetches the user's desktops and keeps them for the desktop list; the reply
	 * also goes to onGetVmlistDone.
	 */
	static class PostLoginRunnable implements Runnable {
		private final MainActivity activity;

		PostLoginRunnable(MainActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			WIInterface.getVmList(activity.lastServerUrl, deviceIdentifier(activity), new WIInterface.OnResultCallback<GetVMListRsp>() {
				@Override
				public void onResult(GetVMListRsp rsp) {
					// Only a successful reply with a list is kept, after invalid entries are
					// filtered out; any other result clears the stored list and sets the count to
					// 0.
					if (null != rsp && 0 == rsp.getResultCode() && null != rsp.getVms()) {
						rsp.setVms(filterValidVms(rsp.getVms()));
						LibHDP.setVmListRsp(rsp);
						activity.vmCount = rsp.getVms().size();
					} else {
						LibHDP.setVmListRsp(null);
						activity.vmCount = 0;
					}
				}
			});
		}
	}

	/**
	 * After the desktops: fetches the apps, then opens the desktop list, or says there is
	 * nothing to show.
	 */
	static class VmListRunnable implements Runnable {
		private final MainActivity activity;

		VmListRunnable(MainActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			WIInterface.getAppList(activity.lastServerUrl, new WIInterface.OnResultCallback<GetVMListRsp>() {
				@Override
				public void onResult(GetVMListRsp rsp) {
					// A missing or empty app list counts as 0 apps and clears the stored list.
					if (null == rsp || null == rsp.getAppInfos() || rsp.getAppInfos().isEmpty()) {
						activity.appCount = 0;
						LibHDP.setAppListRsp(null);
					} else {
						activity.appCount = rsp.getAppInfos().size();
						LibHDP.setAppListRsp(rsp);
					}
					// The progress dialog is hidden whatever the outcome, before the cancel check.
					postHandlerMessage();
					if (activity.cancelled) {
						activity.cancelled = false;
					} else if (0 == activity.appCount && 0 == activity.vmCount) {
						activity.errorDisplay.showToast(activity.getString(R.string.no_desktop_app));
					} else {
						// LocalWIActivity is started on the UI thread because this callback may
						// run elsewhere.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								startLocalWIActivity(activity);
							}
						});
					}
				}
			});
		}
	}

	/**
	 * A second back press within two seconds of the first closes the launcher.
	 */
	static class ExitTimerRunnable extends Thread {
		private final MainActivity activity;

		ExitTimerRunnable(MainActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// The flag stays true only while this thread sleeps for two seconds.
			activity.canExit = true;
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			activity.canExit = false;
		}
	}

	/**
	 * Server rows are a wheel: the chosen server sits in the middle row under the mask. A tap on
	 * the row above or below moves the choice one step; on an empty list the middle row adds an
	 * account.
	 */
	static class ItemClickListener implements AdapterView.OnItemClickListener {
		private final MainActivity activity;

		ItemClickListener(MainActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// With an empty list, a tap on any row opens the server list.
			if (activity.isListEmpty) {
				openServerList(activity);
				return;
			}
			// The middle row is the one below the first visible row: with first visible 2, row 1
			// moves up, row 3 moves down, and row 2 connects.
			int middle = activity.serverList.getFirstVisiblePosition() + 1;
			if (position < middle) {
				scrollUp(activity);
			} else if (position > middle) {
				scrollDown(activity);
			} else {
				activity.connectServer();
			}
		}
	}

	/**
	 * When a scroll of the server wheel stops, the row nearest the middle becomes the chosen
	 * server.
	 */
	static class ListScrollListener implements AbsListView.OnScrollListener {
		private final MainActivity activity;

		ListScrollListener(MainActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Acts only when scrolling stops, and only when there are entries.
			if (scrollState != SCROLL_STATE_IDLE || activity.isListEmpty || null == activity.servers) {
				return;
			}
			// If more than half of the top row has scrolled out, the next row counts: a top of -60
			// on a 100-pixel row moves the position on by one.
			int position = view.getFirstVisiblePosition();
			View top = view.getChildAt(0);
			if (null != top && -top.getTop() > top.getHeight() / 2) {
				position++;
			}
			// Kept within the real entries, since the trailing blank rows are not servers.
			if (position > activity.servers.size() - 1) {
				position = activity.servers.size() - 1;
			}
			activity.maskUp.setVisibility(position == 0 ? View.VISIBLE : View.INVISIBLE);
			activity.maskDown.setVisibility(position == activity.servers.size() - 1 ? View.VISIBLE : View.INVISIBLE);
			// The choice is snapped into the middle row and saved, as the tap handlers do.
			view.setSelection(position);
			activity.currentUserId = activity.servers.get(position).id;
			activity.saveLastUserId(activity.currentUserId);
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	}

	/**
	 * A touch listener that dims the touched view while it is pressed and acts on release.
	 */
	abstract static class ReleaseTouchListener implements View.OnTouchListener {
		final MainActivity activity;

		ReleaseTouchListener(MainActivity activity) {
			this.activity = activity;
		}

		abstract void onRelease();

		/**
		 * Returning true takes the whole gesture, so the view's own click handling does not run.
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setAlpha(0.5f);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				v.setAlpha(1.0f);
				// The action runs on release even if the finger has moved off the view; a
				// cancelled gesture only restores the look.
				onRelease();
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				v.setAlpha(1.0f);
			}
			return true;
		}
	}

	/**
	 * The middle row of the server wheel: connects to the chosen server, or adds an account when
	 * there is none.
	 */
	static class MaskTouchListener extends ReleaseTouchListener {
		MaskTouchListener(MainActivity activity) {
			super(activity);
		}

		@Override
		void onRelease() {
			// Same choice as tapping the middle row of the wheel.
			if (activity.isListEmpty) {
				openServerList(activity);
			} else {
				activity.connectServer();
			}
		}
	}

	/**
	 * The settings button and the layout around it both open settings on release.
	 */
	static class SettingsButtonTouchListener extends ReleaseTouchListener {
		SettingsButtonTouchListener(MainActivity activity) {
			super(activity);
		}

		@Override
		void onRelease() {
			openSettings(activity);
		}
	}

	static class SettingsLayoutTouchListener extends ReleaseTouchListener {
		SettingsLayoutTouchListener(MainActivity activity) {
			super(activity);
		}

		@Override
		void onRelease() {
			openSettings(activity);
		}
	}

	/**
	 * The user button and the layout around it both open the server list on release.
	 */
	static class UserButtonTouchListener extends ReleaseTouchListener {
		UserButtonTouchListener(MainActivity activity) {
			super(activity);
		}

		@Override
		void onRelease() {
			openServerList(activity);
		}
	}

	static class UserLayoutTouchListener extends ReleaseTouchListener {
		UserLayoutTouchListener(MainActivity activity) {
			super(activity);
		}

		@Override
		void onRelease() {
			openServerList(activity);
		}
	}
}
