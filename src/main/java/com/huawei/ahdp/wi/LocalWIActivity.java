/*
 * Runs the launcher page shown after a login: it reads the server and user details from the
 * launching Intent, builds one to three tabbed pages from the VM and app counts it was given, and
 * starts desktop or application sessions from them. List fetches, logons, VM stop and reboot, and
 * favorite changes run on short-lived threads. Those threads share this activity's fields, such as
 * vminfos, appList, curapp, curdesk and curId, and report back by posting message codes to the
 * static UiHandler, which does the view and dialog work. A launch goes from a click, through an
 * optional pattern-unlock activity, to a logon call, then verifyCert, and then
 * SessionState.startConnect, whose outcome arrives in onConnectionDone. onCreate has to run
 * anlyzeParam before any layout work, because the counts and URL it fills drive everything after
 * it. The handler is cleared in onPause and rebuilt in onResume, so posts made while paused are
 * skipped.
 */
package com.huawei.ahdp.wi;

import client.device.info.ClientDeviceInfo;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.ahdp.R;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.model.SessionState;
import com.huawei.ahdp.patternlock.LockPatternDialogActivity;
import com.huawei.ahdp.service.LibHDP;
import com.huawei.ahdp.service.SessionEventListener;
import com.huawei.ahdp.session.SessionActivity;
import com.huawei.ahdp.utils.AppInitHelper;
import com.huawei.ahdp.utils.CancelListener;
import com.huawei.ahdp.utils.CertWarningListener;
import com.huawei.ahdp.utils.ClientConfig;
import com.huawei.ahdp.utils.CredentialCodec;
import com.huawei.ahdp.utils.DeviceUtils;
import com.huawei.ahdp.utils.ErrorCodeHandler;
import com.huawei.ahdp.utils.GetServerInfoRsp;
import com.huawei.ahdp.utils.HttpMethod;
import com.huawei.ahdp.utils.LoadingDialog;
import com.huawei.ahdp.utils.NonSwipeableViewPager;
import com.huawei.ahdp.utils.TabSwitchListener;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocalWIActivity extends FragmentActivity implements ViewPager.OnPageChangeListener,
        TabHost.OnTabChangeListener, SessionEventListener, TabSwitchListener, CertWarningListener, CancelListener,
        AllAppFragment.allAppListener, DesktopFragment.mmdesktopListener, MyAppFragment.myFavorityListener,
        WIInterface.WIInterfaceListener {
    /**
     * Handler code: while appList is still null, the handler re-posts SHOW_DISPLAY with a 2000 ms
     * delay and returns; otherwise it does nothing.
     */
    public static final int ADD_DESKTOP_CONNECT = 21;

    /**
     * SHOW_NO_MYAPP, SHOW_NO_DESKTOP and SHOW_NO_APP each make the handler open a one-button
     * dialog, inflated from dlg_confirm, with the matching "no favorites", "no desktop" or "no
     * app" text.
     */
    public static final int SHOW_NO_MYAPP = 16;

    public static final int SHOW_NO_DESKTOP = 15;

    /**
     * Makes the handler call displayProgressDialog(true) on the UI thread; showDisplayProgress
     * posts it so the loading dialog can be raised from any thread.
     */
    public static final int SHOW_DISPLAY = 20;

    // PNA Get VM List Result
    public static final int PNA_ERROR_CODE_VM_LIST_OK = 1;

    // Get VM Info List.
    public static final int PNA_ERROR_CODE_GET_VM_LIST_ERROR = 10;

    // PNA Get Login Info
    public static final int PNA_ERROR_CODE_LOGIN_OK = 0;

    // PNA Get Login Info VM Error
    public static final int PNA_ERROR_CODE_GET_LOGIN_INFO_VM_ERROR = 4;

    // PNA Get Login Info MEM Error
    public static final int PNA_ERROR_CODE_GET_LOGIN_INFO_MEM_ERROR = 5;

    // PNA Get Login Info Error
    public static final int PNA_ERROR_CODE_GET_LOGIN_INFO_ERROR = 11;

    // PNA Error Code IPV6
    public static final int PNA_ERROR_CODE_IPV6_ERROR = 3;

    // PNA Error Code DNS
    public static final int PNA_ERROR_CODE_DNS_QUERY_ERROR = 2;

    // PNA Error Code LGT
    public static final int PNA_ERROR_CODE_GET_LOGIN_TYPE_ERROR = 8;

    // PNA Error Code WI ACCESS
    public static final int PNA_ERROR_CODE_WI_ACCESS_ERROR = 7;

    // PNA Error Code WI Login
    public static final int PNA_ERROR_CODE_WI_LOGIN_ERROR = 9;

    /**
     * Handled like SHOW_NO_MYAPP, but with the no_app text.
     */
    public static final int SHOW_NO_APP = 17;

    /**
     * Request codes passed to startActivityForResult; onActivityResult dispatches on them. The
     * SessionActivity launch uses request code 2, which matches none of these, so its result is
     * ignored.
     */
    private static final int PATTERN_DIALOG = 2000;

    private static final int CHANGE_USER_PWD = 2003;

    private static final int PATTERN_MYAPP = 2001;

    private static final int PATTERN_ALLAPP = 2002;

    public static final int WI_APP_TYPE = 2;

    public static final int WI_DESKTOP_TYPE = 1;

    /**
     * DES_PROGRESS closes the loading dialog through destroyProgressDialog. DIS_PROGRESS opens it
     * through displayProgressDialog with the flag false.
     */
    public static final int DES_PROGRESS = 11;

    public static final int DIS_PROGRESS = 10;

    /**
     * ADD_MY_APPLIST_ICON and DEL_MY_APPLIST_ICON carry the server error code in arg1. On 0, the
     * handler adds curapp at curId to the favorites fragment, or removes it from there. It clears
     * curapp and curId in both cases.
     */
    public static final int ADD_MY_APPLIST_ICON = 7;

    public static final int DEL_MY_APPLIST_ICON = 8;

    /**
     * UPDATE_FAVORIY_ICON redraws the favorites fragment, and UPDATE_ALL_APPLIST_ICON redraws the
     * all-app fragment.
     */
    public static final int UPDATE_FAVORIY_ICON = 14;

    public static final int UPDATE_APPLIST_ICON = 6;

    public static final int UPDATE_ALL_APPLIST_ICON = 12;

    /**
     * Posted once a VM list is in vminfos; the handler rebuilds the pager pages around a desktop
     * fragment sized to that list.
     */
    public static final int ADD_DESKTOP = 9;

    /**
     * Makes the handler run initAppList again on the UI thread.
     */
    public static final int UPDATE_APPLIST = 5;

    /**
     * SHOW_DILOG and HIDE_DILOG drive the static certificate-check ProgressDialog m_dialog, which
     * is separate from the loading dialog m_progressDialog.
     */
    public static final int HIDE_DILOG = 3;

    public static final int SHOW_DILOG = 2;

    public static final int HDP_PNA_DONE = 1;

    /**
     * onConnectionDone posts this code, with the connection error code in arg1.
     */
    public static final int HDP_CONNECTION_DONE = 0;

    private static String TAG = "LocalWI";

    /**
     * Loading dialog, created lazily by displayProgressDialog and set back to null by
     * destroyProgressDialog, so each show after a dismiss builds a new one with that call's flag.
     */
    private LoadingDialog m_progressDialog = null;

    /**
     * Static so the static send methods and the handler reach the same certificate-check dialog;
     * showProgressDialog replaces it on each call, and dismissing it does not clear the reference.
     */
    private static ProgressDialog m_dialog = null;

    /**
     * Pager behind the tabs; its adapter is replaced in initPage and again on ADD_DESKTOP.
     * onPageSelected and onTabChanged keep its page and the tab host's current tab in step.
     */
    private NonSwipeableViewPager vp;

    /**
     * fragmentArray, imageViewArray, textViewArrayRes and textViewArray are parallel arrays
     * indexed by tab position, filled by initTabData with one, two or three entries; textViewArray
     * starts as empty strings until initView resolves the labels.
     */
    @SuppressWarnings("rawtypes")
    private Class fragmentArray[] = null;

    private int imageViewArray[] = null;

    private int textViewArrayRes[] = null;

    private String textViewArray[] = null;

    private LayoutInflater layoutInflater;

    /**
     * Fragments backing the pager adapter, in tab order; the ADD_DESKTOP handler clears and
     * refills it.
     */
    private List<Fragment> list = new ArrayList<Fragment>();

    // DB Information
    private String ServerName = null;

    String ServerUrl = null;

    /**
     * Decoded user name, or null when the Intent lacked it; anlyzeParam only logs that case.
     */
    String UserNameInput = null;

    int Id = 0;

    private int RemberPwd = 0;

    /**
     * Password exactly as received, possibly still encoded; it is forwarded in that form to the
     * pattern and password-change activities and decoded only when it is handed to
     * LibHDP.setToken.
     */
    private String UserPassword = null;

    /**
     * Guest-login flag; a non-zero value stops onCreateOptionsMenu from inflating the main menu.
     */
    private int isAnonymous = 0;

    int isPassRight = 0;

    /**
     * When 1, every desktop or app launch first opens LockPatternDialogActivity and continues only
     * on a RESULT_OK reply.
     */
    private int patternOn = 0;

    private String pattern = null;

    String Domain = null;

    private int Ignorcert = 0;

    /**
     * Passed to the desktop fragment and to SessionActivity under the isEmergencyLogin key.
     */
    boolean isEmergencyMode = false;

    private String cloudMode = null;

    /**
     * Set by worker threads and read by click handlers on the UI thread; it stays null until an
     * app list arrives, and clicks through OnItemClick do nothing until then.
     */
    ArrayList<AppModel> appList = null;

    /**
     * Null until a VM list arrives; startCheckVMList fetches only while it is null, and onUpdateVm
     * replaces it with each fresh list.
     */
    ArrayList<VmModel> vminfos = null;

    /**
     * Set by startConnect from the logon's session type ("2" marks an app session, anything else a
     * shared desktop) and passed to LibHDP.setAllAppList.
     */
    boolean isSessionTypeApp = false;

    boolean isSessionTypeShareD = false;

    /**
     * Index into vminfos picked in onPreVMPatternUnlock and read by enterVm after any pattern
     * unlock.
     */
    private int currentVmPage;

    /**
     * Assigned only at the end of onCreate; worker threads and getClientUploadInfo read it to
     * fetch the token and device data.
     */
    Context context = null;

    /**
     * True from onCreate until the first app icons arrive, the app list turns out to be missing,
     * or a launch starts. While it is true, a failure message 50 or a cancelled loading dialog
     * finishes the activity.
     */
    private boolean isGetIconProcess = false;

    private ClipboardManager mClipboard = null;

    ServerListAdapter m_DataBaseAdapter = null;

    /**
     * Set by onDisCertificateWarning; verifyCert accepts a gateway only while this is false.
     */
    private boolean sslException = false;

    /**
     * Built at the end of onCreate from ServerUrl; worker threads use it to show error texts.
     */
    ErrorCodeHandler mHandleErrorCode = null;

    /**
     * The app being launched or favorited and its list index; -1 means no index. The favorite
     * message cases in UiHandler reset both after use.
     */
    AppModel curapp = null;

    int curId = -1;

    /**
     * Desktop being connected, stopped or rebooted; the worker thread reads it after the UI thread
     * sets it.
     */
    VmModel curdesk = null;

    FragmentTabHost mTabHost;

    /**
     * Desktop, favorites and all-app fragments; the ADD_DESKTOP handler replaces fragment1, while
     * fragment2 and fragment3 are kept for the activity's life.
     */
    DesktopFragment fragment1;

    MyAppFragment fragment2;

    AllAppFragment fragment3;

    /**
     * VM and app counts from the Intent; they pick the tab layout and are not changed when a real
     * VM list arrives later.
     */
    int vmcount;

    int appcount;

    /**
     * Static so the static send methods can post to it; onPause sets it to null, and each post
     * checks for null first.
     */
    static UiHandler m_uiHandler = null;

    /**
     * Device details refreshed by getClientUploadInfo before each launch.
     */
    static String clientMac = "";

    static String clientName = "";

    static String clientIp = "";

    static String clientVersion = "";

    static String clientType = "";

    /**
     * Set in onStartConnect so the worker thread can register this activity as the SessionState
     * listener.
     */
    LocalWIActivity instance = null;

    private float visible_width;

    private float visible_height;

    /**
     * Fractions of the action bar height or of the screen's short side. For example, a 100 px
     * action bar gives 18 px of top and bottom menu padding (100 × 0.183), and a 1080 px short
     * side gives about 18 px of side padding on the exit icon (1080 × 0.0167).
     */
    private float menuPadding = (float) 0.183;

    private float btn_exitPaddingV = (float) 0.05;

    private float btn_exitPaddingH = (float) 0.0167;

    // Create Main UI
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.e(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Shows the loading dialog before anything else; with isGetIconProcess set, cancelling it
        // or a failed launch closes the page during this first load.
        displayProgressDialog(true);
        isGetIconProcess = true;

        Intent intent = this.getIntent();
        // With no Intent, this returns before any layout is set, leaving only the loading dialog.
        if (null == intent)
        {
            return;
        }
        if (false == anlyzeParam(intent.getExtras()))
        {
            Log.e(TAG, "anlyzeParam failed finish");
            finish();
            return;
        }
        // setContentView must come before initTabData and initView, because both look up views in
        // this layout.
        setContentView(R.layout.main_tab_layout);

        Log.e(TAG, "anlyzeParam success vmcount:" + vmcount + " appcount:" + appcount);

        initTabData();
        HDPSettings.getInstance().loadSettings(this);

        SessionState.getInstance().setEventListener(this);
        // The handler has to exist before initVMList, which may post ADD_DESKTOP; that message is
        // handled only after onCreate returns, since it runs on this same thread.
        m_uiHandler = new UiHandler(this);

        initView();

        initPage();

        WIInterface.setListener(this);

        AppInitHelper.init(this);

        // Fills the lists from responses LibHDP already holds; when none is held, the lists stay
        // null and are fetched later as pages are selected.
        initVMList();
        initAppList();

        // Gives PlusActionProvider the handler so it can post message codes to this page.
        PlusActionProvider.setHandler(m_uiHandler);
        
        context = this;
        mHandleErrorCode = new ErrorCodeHandler(context,ServerUrl);
    }

    /**
     * Picks the tab set from the counts: with no VMs there are two app tabs (this branch also
     * covers the case of zero apps), with VMs but no apps there is one desktop tab, and otherwise
     * there are three. For example, vmcount 2 and appcount 0 give only the desktop tab. It also
     * sets the side-rail icons so the first tab shows as selected.
     */
    private void initTabData()
    {
        final ImageView mydesktop_im = (ImageView)findViewById(R.id.mydesktop_im);
        final ImageView myapp_im = (ImageView)findViewById(R.id.myapp_im);
        final ImageView allapp_im = (ImageView)findViewById(R.id.allapp_im);
        final TextView mydesktop_tx = (TextView) findViewById(R.id.mydesktop_tx);
        final TextView myapp_tx = (TextView) findViewById(R.id.myapp_tx);
        final TextView allapp_tx = (TextView) findViewById(R.id.allapp_tx);
        if (vmcount == 0)
        {
            fragmentArray = new Class[] {MyAppFragment.class, AllAppFragment.class};
            imageViewArray = new int[] {
                    R.drawable.tab_myapp_select, R.drawable.tab_allapp};
            textViewArrayRes = new int[]
                    {R.string.my_app, R.string.all_app};
            textViewArray = new String[] {"", ""};

            mydesktop_im.setImageResource(R.drawable.tab_desktop);
            myapp_im.setImageResource(R.drawable.tab_myapp_select);
            allapp_im.setImageResource(R.drawable.tab_allapp);

            mydesktop_tx.setText(R.string.my_desktop);
            myapp_tx.setText(R.string.my_app);
            allapp_tx.setText(R.string.all_app);
        }
        else if (appcount == 0)
        {
            fragmentArray = new Class[] {DesktopFragment.class };
            imageViewArray = new int[] {
                    R.drawable.tab_desktop_select}; 
            textViewArrayRes = new int[]
                    {R.string.my_desktop};
            textViewArray = new String[] {""};

            mydesktop_im.setImageResource(R.drawable.tab_desktop_select);
            myapp_im.setImageResource(R.drawable.tab_myapp);
            allapp_im.setImageResource(R.drawable.tab_allapp);

            mydesktop_tx.setText(R.string.my_desktop);
            myapp_tx.setText(R.string.my_app);
            allapp_tx.setText(R.string.all_app);
        }
        else
        {
            fragmentArray = new Class[] {DesktopFragment.class, MyAppFragment.class, AllAppFragment.class};
            imageViewArray = new int[] {
                    R.drawable.tab_desktop_select, R.drawable.tab_myapp,
                    R.drawable.tab_allapp}; 
            textViewArrayRes = new int[]
                    {R.string.my_desktop, R.string.my_app, R.string.all_app};
            textViewArray = new String[] {"", "", ""};
            
            mydesktop_im.setImageResource(R.drawable.tab_desktop_select);
            myapp_im.setImageResource(R.drawable.tab_myapp);
            allapp_im.setImageResource(R.drawable.tab_allapp);
            
            mydesktop_tx.setText(R.string.my_desktop);
            myapp_tx.setText(R.string.my_app);
            allapp_tx.setText(R.string.all_app);
        }
    }

    /**
     * Adds one tab per entry of the tab arrays, binding each to its fragment class in the pager
     * container, then picks the side rail or the bottom tabs from the visible frame's shape.
     */
    private void initView()
    {

        vp = (NonSwipeableViewPager)findViewById(R.id.pager);
        vp.setOnPageChangeListener(this);
        layoutInflater = LayoutInflater.from(this);
        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), R.id.pager);
        mTabHost.setOnTabChangedListener(this);
        mTabHost.setBackgroundColor(Color.parseColor("#1a77c4"));
        int count = textViewArray.length;
        for (int i = 0; i < count; i++)
        {
            // Resolves each label here, because initTabData left empty placeholders; the label
            // also serves as the tab's id.
            textViewArray[i] = getString(textViewArrayRes[i]);
            TabHost.TabSpec tabSpec = mTabHost.newTabSpec(textViewArray[i])
                    .setIndicator(getTabItemView(i));
            mTabHost.addTab(tabSpec, fragmentArray[i], null);
            mTabHost.setTag(Integer.valueOf(i));
        }
        // A visible frame wider than it is tall, for example 1920×1080, selects the side-rail
        // layout.
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        float width = frame.width();
        float height = frame.height();
        if (width > height)
        {
            changeToHorizental();
        }
        else
        {
            changeToVerticle();
        }
    }

    /**
     * Hides the bottom tab host and sizes the side rail as fractions of the screen's long side,
     * then restores the highlight and rewires the rail's click targets to tab indexes.
     */
    private void changeToHorizental()
    {
        mTabHost.setVisibility(View.GONE);
        LinearLayout verticleLayout = (LinearLayout) findViewById(R.id.verticleLayout);
        verticleLayout.setVisibility(View.VISIBLE);
        final LinearLayout mydesktop_verticle = (LinearLayout) findViewById(R.id.mydesktop_verticle);
        final LinearLayout myapp_verticle = (LinearLayout) findViewById(R.id.myapp_verticle);
        final LinearLayout allapp_verticle = (LinearLayout)findViewById(R.id.allapp_verticle);
        final ImageView mydesktop_im = (ImageView)findViewById(R.id.mydesktop_im);
        final ImageView myapp_im = (ImageView)findViewById(R.id.myapp_im);
        final ImageView allapp_im = (ImageView)findViewById(R.id.allapp_im);
        final TextView mydesktop_tx = (TextView) findViewById(R.id.mydesktop_tx);
        final TextView myapp_tx = (TextView) findViewById(R.id.myapp_tx);
        final TextView allapp_tx = (TextView) findViewById(R.id.allapp_tx);
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        float screen_width = getWindow().getDecorView().getWidth();
        float screen_height = getWindow().getDecorView().getHeight();

        // The decor view reports 0 before its first layout, as in onCreate, so the visible frame
        // size is used instead.
        if (0 == screen_width || 0 == screen_height)
        {
            screen_width = frame.width();
            screen_height = frame.height();
        }

        float screen_long_side = (screen_width > screen_height) ? screen_width
                : screen_height;
        // Rail item height factor: 0.3 when only app tabs exist, 0.15 otherwise. For a 1920 px
        // long side, each item is 288 px tall with both kinds of tab and 576 px with apps only.
        float tabPadding;
        if ((0 != vmcount) && (0 != appcount))
        {
            tabPadding = (float) 0.15;
        }
        else if (0 != appcount)
        {
            tabPadding = (float) 0.3;
        }
        else
        {
            tabPadding = (float) 0.15;
        }
        
        ViewGroup.LayoutParams lpParams = verticleLayout.getLayoutParams();
        String curLan = Locale.getDefault().getLanguage();
        // French, German, Spanish and Portuguese get a rail 15% of the long side instead of 10%,
        // for example 288 px rather than 192 px on a 1920 px screen.
        if ("fr".equals(curLan) || "de".equals(curLan) || "es".equals(curLan)
                || "pt".equals(curLan))
        {
            lpParams.width = (int) (screen_long_side * 0.15f);
        }
        else
        {
            lpParams.width = (int) (screen_long_side * 0.1f);
        }
        verticleLayout.setLayoutParams(lpParams);

        ViewGroup.LayoutParams lpParams_mydesktop_verticle = mydesktop_verticle.getLayoutParams();
        lpParams_mydesktop_verticle.width = (int) (screen_long_side * 0.1f);
        lpParams_mydesktop_verticle.height = (int) (screen_long_side * tabPadding);
        mydesktop_verticle.setLayoutParams(lpParams_mydesktop_verticle);

        ViewGroup.LayoutParams lpParams_mydesktop_im = mydesktop_im.getLayoutParams();
        lpParams_mydesktop_im.width = (int) (screen_long_side * 0.05f);
        lpParams_mydesktop_im.height = (int) (screen_long_side * 0.05f);
        mydesktop_im.setLayoutParams(lpParams_mydesktop_im);

        ViewGroup.LayoutParams mydesktop_tx_p = mydesktop_tx.getLayoutParams();
        mydesktop_tx_p.height = (int) (screen_long_side * 0.05f);
        mydesktop_tx.setLayoutParams(mydesktop_tx_p);

        ViewGroup.LayoutParams lpParams_myapp_verticle = myapp_verticle.getLayoutParams();
        lpParams_myapp_verticle.width = (int) (screen_long_side * 0.1f);
        lpParams_myapp_verticle.height = (int) (screen_long_side * tabPadding);
        myapp_verticle.setLayoutParams(lpParams_myapp_verticle);

        ViewGroup.LayoutParams lpParams_myapp_im = myapp_im.getLayoutParams();
        lpParams_myapp_im.width = (int) (screen_long_side * 0.05f);
        lpParams_myapp_im.height = (int) (screen_long_side * 0.05f);
        myapp_im.setLayoutParams(lpParams_myapp_im);

        ViewGroup.LayoutParams myapp_tx_p = myapp_tx.getLayoutParams();
        myapp_tx_p.height = (int) (screen_long_side * 0.05f);
        myapp_tx.setLayoutParams(myapp_tx_p);
        
        ViewGroup.LayoutParams lpParams_allapp_verticle = allapp_verticle.getLayoutParams();
        lpParams_allapp_verticle.width = (int) (screen_long_side * 0.15f);
        lpParams_allapp_verticle.height = (int) (screen_long_side * tabPadding);
        allapp_verticle.setLayoutParams(lpParams_allapp_verticle);

        ViewGroup.LayoutParams lpParams_allapp_im = allapp_im.getLayoutParams();
        lpParams_allapp_im.width = (int) (screen_long_side * 0.05f);
        lpParams_allapp_im.height = (int) (screen_long_side * 0.05f);
        allapp_im.setLayoutParams(lpParams_allapp_im);

        ViewGroup.LayoutParams allapp_tx_p = allapp_tx.getLayoutParams();
        allapp_tx_p.width = (int) (screen_long_side * 0.15f);
        allapp_tx_p.height = (int) (screen_long_side * 0.05f);
        allapp_tx.setLayoutParams(allapp_tx_p);

        // Highlights the icon for the current tab. With apps only, tab 0 is the favorites tab and
        // tab 1 the all-app tab; with desktops only, just the desktop icon is set.
        int current_tab = mTabHost.getCurrentTab();
        if ((0 == vmcount) || (0 == appcount))
        {
            if (0 != vmcount)
            {
                mydesktop_im.setImageResource(R.drawable.tab_desktop_select);
            }
            else
            {
                if (0 == current_tab)
                {
                  myapp_im.setImageResource(R.drawable.tab_myapp_select);
                  allapp_im.setImageResource(R.drawable.tab_allapp);
                }
                else
                {
                    myapp_im.setImageResource(R.drawable.tab_myapp);
                    allapp_im.setImageResource(R.drawable.tab_allapp_select);
                }
            }
        }
        else if (0 == current_tab)
        {
            mydesktop_im.setImageResource(R.drawable.tab_desktop_select);
            myapp_im.setImageResource(R.drawable.tab_myapp);
            allapp_im.setImageResource(R.drawable.tab_allapp);
        }
        else if (1 == current_tab)
        {
            mydesktop_im.setImageResource(R.drawable.tab_desktop);
            myapp_im.setImageResource(R.drawable.tab_myapp_select);
            allapp_im.setImageResource(R.drawable.tab_allapp);
        }
        else
        {
            mydesktop_im.setImageResource(R.drawable.tab_desktop);
            myapp_im.setImageResource(R.drawable.tab_myapp);
            allapp_im.setImageResource(R.drawable.tab_allapp_select);
        }

        // These listeners are registered again on each layout change, replacing the earlier ones.
        // When there are no VMs, tab 0 is the favorites tab and tab 1 the all-app tab, so the rail
        // positions map to indexes shifted by one.
        mydesktop_verticle.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (0 == vmcount)
                {
                    mTabHost.setCurrentTab(0);
                    myapp_im.setImageResource(R.drawable.tab_myapp_select);
                    allapp_im.setImageResource(R.drawable.tab_allapp);
                }
                else
                {
                    mTabHost.setCurrentTab(0);
                    mydesktop_im.setImageResource(R.drawable.tab_desktop_select);
                    myapp_im.setImageResource(R.drawable.tab_myapp);
                    allapp_im.setImageResource(R.drawable.tab_allapp);
                }
            }
        });
        myapp_verticle.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (0 == vmcount)
                {
                    mTabHost.setCurrentTab(0);
                    myapp_im.setImageResource(R.drawable.tab_myapp_select);
                    allapp_im.setImageResource(R.drawable.tab_allapp);
                }
                else
                {
                    mTabHost.setCurrentTab(1);
                    mydesktop_im.setImageResource(R.drawable.tab_desktop);
                    myapp_im.setImageResource(R.drawable.tab_myapp_select);
                    allapp_im.setImageResource(R.drawable.tab_allapp);
                }
            }
        });
        allapp_verticle.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (0 == vmcount)
                {
                    mTabHost.setCurrentTab(1);
                    myapp_im.setImageResource(R.drawable.tab_myapp);
                    allapp_im.setImageResource(R.drawable.tab_allapp_select);
                }
                else
                {
                    mTabHost.setCurrentTab(2);
                    mydesktop_im.setImageResource(R.drawable.tab_desktop);
                    myapp_im.setImageResource(R.drawable.tab_myapp);
                    allapp_im.setImageResource(R.drawable.tab_allapp_select);
                }
            }
        });
    }

    /**
     * Portrait layout: the bottom tab host shows and the side rail hides; the rail's sizes are
     * kept until the next landscape pass.
     */
    private void changeToVerticle()
    {
        mTabHost.setVisibility(View.VISIBLE);
        LinearLayout verticleLayout = (LinearLayout) findViewById(R.id.verticleLayout);
        verticleLayout.setVisibility(View.GONE);
    }

    /**
     * Creates the three fragments and their listeners, then fills the pager list in the same order
     * initTabData chose for the tabs. When both counts are zero, no branch matches and the pager
     * gets an empty list.
     */
    private void initPage()
    {
        fragment1 = new DesktopFragment();
        fragment1.SetVmCount(vmcount, appcount, cloudMode);
        fragment2 = new MyAppFragment();
        fragment3 = new AllAppFragment();
        fragment1.setListener(this);
        fragment2.setListener(this);

        Bundle bundle = new Bundle();
        bundle.putBoolean("isEmergencyLogin", isEmergencyMode);
        fragment1.setArguments(bundle);

        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        float width = frame.width();
        float height = frame.height();
        // The favorites fragment is sized by the screen's short and long sides, so its sizing does
        // not depend on orientation; for example, 1080×1920 and 1920×1080 both pass 1080 and 1920.
        float shortSide = (width > height) ? height : width;
        float longSide = (width > height) ? width : height;

        fragment2.setSize(shortSide, longSide);
        fragment3.setListener(this);

        LinearLayout mydesktop_verticle = (LinearLayout) findViewById(R.id.mydesktop_verticle);
        LinearLayout myapp_verticle = (LinearLayout) findViewById(R.id.myapp_verticle);
        LinearLayout allapp_verticle = (LinearLayout)findViewById(R.id.allapp_verticle);
        
        if ((0 != vmcount) && (0 != appcount))
        {
            list.add(fragment1);
            list.add(fragment2);
            list.add(fragment3);
            mydesktop_verticle.setVisibility(View.VISIBLE);
            myapp_verticle.setVisibility(View.VISIBLE);
            allapp_verticle.setVisibility(View.VISIBLE);
        }
        else if (0 != vmcount)
        {
            list.add(fragment1);
            mydesktop_verticle.setVisibility(View.VISIBLE);
            myapp_verticle.setVisibility(View.GONE);
            allapp_verticle.setVisibility(View.GONE);
        }
        else if (0 != appcount)
        {
            list.add(fragment2);
            list.add(fragment3);
            mydesktop_verticle.setVisibility(View.GONE);
            myapp_verticle.setVisibility(View.VISIBLE);
            allapp_verticle.setVisibility(View.VISIBLE);
        }
        vp.setAdapter(new MyFragmentAdapter(getSupportFragmentManager(), list));
    }

    /**
     * Uses the VM list response that LibHDP already holds; if it has a VM array, ADD_DESKTOP
     * rebuilds the desktop page from its real size.
     */
    private void initVMList()
    {
        GetVMListRsp vmlist = LibHDP.getVmListRsp();
        if (null != vmlist)
        {
            vminfos = vmlist.getVms();
            if (null != vminfos)
            {
                Message message = new Message();
                message.what = ADD_DESKTOP;
                if (m_uiHandler != null)
                {
                    m_uiHandler.sendMessage(message);
                }
            }
        }
    }

    /**
     * With a held app list, the list is copied off the UI thread, and the loading dialog stays
     * until the app-list or icon callback closes it. Without one, the initial load ends at once
     * and the dialog closes.
     */
    public void initAppList()
    {
        final GetVMListRsp lstRsp = LibHDP.getAppListRsp();
        if (null != lstRsp)
        {
            Thread loadDataThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    appList = lstRsp.getAppInfos();

                }
            });
            loadDataThread.start();
            
        }
        else
        {
            isGetIconProcess = false;
            destroyProgressDialog();
        }
    }

    /**
     * Builds a tab indicator from the label and icon at the given index; the icon is later
     * replaced in place by onPageSelected.
     */
    private View getTabItemView(int index)
    {
        View view = layoutInflater.inflate(R.layout.tab_content, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.tab_imageview);
        TextView textView = (TextView) view.findViewById(R.id.tab_textview);
        textView.setText(textViewArray[index]);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageResource(imageViewArray[index]);
        return view;
    }

    @Override
    public void onPageScrollStateChanged(int arg0)
    {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2)
    {
    }

    /**
     * Index meaning depends on the layout: with three tabs, 0 is desktops, 1 favorites and 2 all
     * apps; with apps only, 0 is favorites and 1 all apps. Selecting a page sets the icons and
     * starts the matching lazy list fetch, and leaving the favorites page clears fragment2.
     */
    @Override
    public void onPageSelected(int index)
    {
        mTabHost.setCurrentTab(index);
        switch (index)
        {
            case 0:
                if ( vmcount != 0 && appcount !=0 )
                {
                    imageViewArray[0] = R.drawable.tab_desktop_select;
                    imageViewArray[1] = R.drawable.tab_myapp;
                    imageViewArray[2] = R.drawable.tab_allapp;
                    startCheckVMList();
                    fragment2.clear();
                }
                else if ( appcount !=0 )
                {
                    imageViewArray[0] = R.drawable.tab_myapp_select;
                    imageViewArray[1] = R.drawable.tab_allapp;
                    startCheckAppList();
                }
                else if ( vmcount !=0 )
                {
                    imageViewArray[0] = R.drawable.tab_desktop_select;
                    startCheckVMList();
                }     
                break;
            case 1:
                if ( vmcount != 0  && appcount !=0 )
                {
                    imageViewArray[0] = R.drawable.tab_desktop;
                    imageViewArray[1] = R.drawable.tab_myapp_select;
                    imageViewArray[2] = R.drawable.tab_allapp;
                    startCheckAppList();
                }
                else if ( appcount != 0 )
                {
                    imageViewArray[0] = R.drawable.tab_myapp;
                    imageViewArray[1] = R.drawable.tab_allapp_select;
                    startCheckAppList();
                    fragment2.clear();
                } 
                break;
            case 2:
                if      ( vmcount != 0  && appcount !=0 )
                {
                    imageViewArray[0] = R.drawable.tab_desktop;
                    imageViewArray[1] = R.drawable.tab_myapp;
                    imageViewArray[2] = R.drawable.tab_allapp_select;
                    startCheckAppList();
                    fragment2.clear();
                }
                break;
            default:
                break;
        }

        // imageViewArray has exactly one entry per tab indicator, so each indicator child at
        // tabIndex gets the icon picked above.
        for (int tabIndex = 0; tabIndex < imageViewArray.length; tabIndex++)
        {
            TabWidget tabWidget = mTabHost.getTabWidget();
            ImageView imageView = (ImageView)tabWidget.getChildAt(tabIndex)
                    .findViewById(R.id.tab_imageview);
            imageView.setImageResource(imageViewArray[tabIndex]);
        }

    }

    /**
     * Fetches the VM list only while vminfos is null. Like the other workers, it builds a LoginRSP
     * from fixed server address and port strings plus the stored token, then posts ADD_DESKTOP
     * when the response carries VMs.
     */
    public void startCheckVMList()
    {
        if (null == vminfos)
        {
            Thread loadDataThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    LoginRSP lrsp = new LoginRSP();
                    lrsp.setServerPort("44");
                    lrsp.setToken(LibHDP.getToken(context));
                    lrsp.setServerIP("127.0.0.1");
                    GetVMListRsp vmlist = WIInterface.getVmList(lrsp);
                    if (null != vmlist)
                    {
                        vminfos = vmlist.getVms();
                        if (null != vminfos)
                        {
                            Message message = new Message();
                            message.what = ADD_DESKTOP;
                            if (m_uiHandler != null)
                            {
                                m_uiHandler.sendMessage(message);
                            }
                        }
                    }
                }
            });
            loadDataThread.start();
        }
    }

    /**
     * Fetches the app list only when none is loaded and apps were reported; no message is posted,
     * so the new list is used on the next click.
     */
    public void startCheckAppList()
    {

        if (null == appList && 0 != appcount)
        {
            Thread loadDataThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    LoginRSP lrsp = new LoginRSP();
                    lrsp.setServerPort("44");
                    lrsp.setToken(LibHDP.getToken(context));
                    lrsp.setServerIP("127.0.0.1");

                    GetVMListRsp lstRsp = WIInterface.getAppList(lrsp);
                    if (null != lstRsp)
                    {
                        appList = lstRsp.getAppInfos();
                    }
                }
            });
            loadDataThread.start();
        }

    }

    /**
     * Moves the pager to the tab chosen in the tab host, the reverse of onPageSelected.
     */
    @Override
    public void onTabChanged(String tabId)
    {
        int position = mTabHost.getCurrentTab();
        vp.setCurrentItem(position);
    }

    /**
     * Refreshes the static device details before a launch; context must already be assigned.
     */
    private void getClientUploadInfo()
    {
        clientMac = ClientDeviceInfo.getMacAddress();
        clientName = "accessclient_android";
        clientIp = ClientDeviceInfo.getIpAddress(context);
        clientVersion = LibHDP.getAppVersionName(context);
        clientType = "ANDROID";

    }

    private boolean anlyzeParam(Bundle param)
    {
        Id = param.getInt("_id");
        RemberPwd = param.getInt("userrememberpassword");
        ServerName = param.getString("servername");
        vmcount = param.getInt("vmcount");
        appcount = param.getInt("appcount");
        cloudMode = param.getString("cloudmode");
        if (null == (ServerUrl = param.getString("serverurl"))
                || 0 >= ServerUrl.length())
        {
            Log.e(TAG, "Read ServerUrl Error!");
            return false;
        }

        if (CredentialCodec.isEncoded(ServerUrl))
        {
            ServerUrl = decrypt(ServerUrl);
        }
        ServerUrl = ServerUrl.toLowerCase(Locale.ENGLISH);

        if (null == (UserNameInput = param.getString("username"))
                || 0 >= UserNameInput.length())
        {
            Log.e(TAG, "Read UserName Error!");
        }

        // decrypt user name
        if (CredentialCodec.isEncoded(UserNameInput))
        {
            UserNameInput = decrypt(UserNameInput);
        }

        if (null == (UserPassword = param
                .getString("userpassword")) || 0 >= UserPassword.length())
        {
            Log.e(TAG, "Read UserPassword Error!");
            return false;
        }
        // A failure while decoding or storing the password is only logged, and parsing goes on.
        try
        {
            // store password
            LibHDP.setToken(LocalWIActivity.this, decrypt(UserPassword),
                    UserNameInput);
        }
        catch (Exception ex)
        {
            Log.v(TAG, "Decrypt Error!");
        }

        if (!ServerUrl.startsWith("https://") && !ServerUrl.startsWith("http://"))
        {
            ServerUrl = "https://" + ServerUrl;
        }
        else if (!ServerUrl.startsWith("https://") && ServerUrl.startsWith("http://"))
        {
            ServerUrl = "https://" + ServerUrl.substring(7);
        }
        patternOn = param.getInt("userrememberpattern");
        pattern = param.getString("pattern");
        Domain = param.getString("domain");
        Ignorcert = param.getInt("ignorecert");

        isAnonymous = param.getInt("guestlogin");
        isEmergencyMode = param.getBoolean("isEmergencyLogin");
        isPassRight = param.getInt("ispasswordright");
        return true;
    }

    /**
     * Always decodes through CredentialCodec.decode; callers check isEncoded first where a plain
     * value is allowed.
     */
    private String decrypt(String sourceText)
    {
        return CredentialCodec.decode(sourceText);
    }

    /**
     * All-app click. A null resultAppModel means the app is taken from appList at index; otherwise
     * the given model is used. Nothing happens until appList is loaded. With a pattern set, the
     * launch continues in onActivityResult under PATTERN_ALLAPP.
     */
    @Override
    public void OnItemClick(int index, AppModel resultAppModel)
    {
        if (null != appList)
        {
            isGetIconProcess = false;
            AppModel appModel;
            getClientUploadInfo();
            if (null == resultAppModel)
            {
                appModel = appList.get(index);
                curapp = appModel;
            }
            else
            {
                curapp = resultAppModel;
                appModel = resultAppModel;
            }
            if (patternOn == 1)
            {
                Intent intent = SaveOutputValue();
                intent.setClass(getApplicationContext(), LockPatternDialogActivity.class);
                startActivityForResult(intent, PATTERN_ALLAPP);
            }
            else if (null != appModel)
            {
                displayProgressDialog(true);
                Thread loadDataThread = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        LoginRSP lrsp = new LoginRSP();
                        lrsp.setServerPort("44");
                        lrsp.setToken(LibHDP.getToken(context));
                        lrsp.setServerIP("127.0.0.1");

                        // On success, startConnect goes on in this worker thread; on failure,
                        // message 50 shows the failure toast and closes the loading dialog.
                        AppLogonRsp logonRsp = WIInterface.appLogon(lrsp, curapp);
                        if (null != logonRsp)
                        {
                            curId = -1;
                            startConnect(logonRsp, curapp);
                        }
                        else
                        {
                            Message message = new Message();
                            message.what = 50;
                            if (m_uiHandler != null)
                            {
                                m_uiHandler.sendMessage(message);
                            }
                        }
                    }
                });
                loadDataThread.start();
            }
        }
    }

    /**
     * Bundles the login details for the pattern dialog, with the password in its stored, possibly
     * encoded, form.
     */
    private Intent SaveOutputValue()
    {
        Intent intent = new Intent();
        intent.putExtra("OUTPUT_ID_SERVER_NAME", ServerName);
        intent.putExtra("OUTPUT_ID_SERVER_URL", ServerUrl);
        intent.putExtra("OUTPUT_ID_USER_NAME", UserNameInput);
        intent.putExtra("OUTPUT_ID_USER_PASSWORD", UserPassword);
        intent.putExtra("OUTPUT_ID_USER_REMEBER_PASSWORD", RemberPwd);
        intent.putExtra("ID_RECORD_ID", Id);
        intent.putExtra("OUTPUT_ID_USER_REMEBER_PATTERN", patternOn);
        intent.putExtra("OUTPUT_ID_USER_PATTERN", pattern);
        intent.putExtra("OUTPUT_ID_USER_DOMAIN", Domain);
        intent.putExtra("OUTPUT_ID_USER_IGNORECERT", Ignorcert);
        return intent;
    }

    /**
     * Logs curapp on after a PATTERN_MYAPP unlock, showing the loading dialog directly; the rest
     * matches the other app launch paths.
     */
    private void enterAllApp()
    {
        displayProgressDialog(true);
        getClientUploadInfo();

        Thread startVMThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                LoginRSP lrsp = new LoginRSP();
                lrsp.setServerPort("44");
                lrsp.setToken(LibHDP.getToken(context));
                lrsp.setServerIP("127.0.0.1");

                AppLogonRsp logonRsp = WIInterface.appLogon(lrsp, curapp);
                if (null != logonRsp)
                {
                    curId = -1;
                    startConnect(logonRsp, curapp);
                }
                else
                {
                    Message message = new Message();
                    message.what = 50;
                    if (m_uiHandler != null)
                    {
                        m_uiHandler.sendMessage(message);
                    }
                }
            }
        });
        startVMThread.start();
    }

    /**
     * Runs on a worker thread. Only after verifyCert passes is the URL decoded as UTF-8 and handed
     * to SessionState.startConnect; a rejected certificate closes both dialogs and shows error
     * 6033.
     */
    final void doConnectBackground(String url)
    {
        if (!verifyCert(url))
        {
            destroyProgressDialog();
            sendHideProgressDialog();
            mHandleErrorCode.showError(getString(R.string.Connect_ErrorCode_6033));
            return;
        }
        
        // Hides the certificate-check dialog that verifyCert raises for gateway checks.
        sendHideProgressDialog();
        try
        {
            String mnsg = URLDecoder.decode(url, "utf-8");
            SessionState.getInstance().startConnect(mnsg);
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

    }

    @Override
    public void onLoginDone(LoginRSP loginResult, int errorCode)
    {

    }

    /**
     * Posts DES_PROGRESS so the dialog closes on the UI thread, then shows the timeout message.
     */
    @Override
    public void onTimeOut(int errorCode)
    {
        Message message = new Message();
        message.what = DES_PROGRESS;
        if (m_uiHandler != null)
        {
            m_uiHandler.sendMessage(message);
        }
        mHandleErrorCode.showMessage(getString(R.string.connect_wi_timeout));
    }

    /**
     * The icon response ends the initial load: the loading dialog closes, and later failures no
     * longer finish the page.
     */
    @Override
    public void onGetAppIconDone(GetAppIconRsp getAppIconRsp, int errorCode)
    {
        if (m_progressDialog != null && m_progressDialog.isShowing())
        {
            destroyProgressDialog();
        }
        isGetIconProcess = false;
    }

    @Override
    public void onGetVmlistDone(GetVMListRsp vmListResult, int errorCode)
    {

    }

    /**
     * Only a failure or a missing list closes the dialog here; a good list leaves it open for
     * onGetAppIconDone.
     */
    @Override
    public void onGetApplistDone(GetVMListRsp appListResult, int errorCode)
    {
        if (0 != errorCode || null == appListResult.getAppInfos())
        {
            if (m_progressDialog != null && m_progressDialog.isShowing())
            {
                destroyProgressDialog();
            }
        }
    }

    @Override
    public void onCloseDone(int what, int errorCode)
    {

    }

    @Override
    public void onStartDone(int what, final int errorCode)
    {

    }

    /**
     * Stops curdesk on a worker thread and, when rebootflag is set, starts it again. Either
     * failure posts 52 and shows a message; success posts 51, which only closes the loading
     * dialog.
     */
    @Override
    public void onStopUserVM(VmModel model, final boolean rebootflag)
    {
        displayProgressDialog(true);
        this.curdesk = model;
        Thread loadDataThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                LoginRSP lrsp = new LoginRSP();
                lrsp.setServerPort("44");
                lrsp.setToken(LibHDP.getToken(context));
                lrsp.setServerIP("127.0.0.1");
                Message message = new Message();

                if (!WIInterface.stopUserVM(lrsp, curdesk, true))
                {
                    message.what = 52;
                    if (m_uiHandler != null)
                    {
                        m_uiHandler.sendMessage(message);
                    }
                    mHandleErrorCode.showMessage(getString(R.string.connect_wi_failed));
                    return;
                }

                if (rebootflag)
                {
                    if (!WIInterface.startUserVM(lrsp, null, curdesk))
                    {
                        message.what = 52;
                        if (m_uiHandler != null)
                        {
                            m_uiHandler.sendMessage(message);
                        }
                        mHandleErrorCode.showMessage(getString(R.string.connect_wi_failed));
                        return;
                    }
                }
                message.what = 51;
                if (m_uiHandler != null)
                {
                    m_uiHandler.sendMessage(message);
                }
            }
        });
        loadDataThread.start();

    }

    /**
     * Reboots curdesk on a worker thread, passing rebootflag straight to WIInterface.rebootUserVM.
     */
    @Override
    public void onRebootVm(VmModel model, final boolean rebootflag)
    {
        displayProgressDialog(true);
        this.curdesk = model;
        Thread loadDataThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                LoginRSP lrsp = new LoginRSP();
                lrsp.setServerPort("44");
                lrsp.setToken(LibHDP.getToken(context));
                lrsp.setServerIP("127.0.0.1");
                Message message = new Message();

                // A failure posts 53 and a success posts 51; both close the loading dialog shown
                // above.
                if (!WIInterface.rebootUserVM(lrsp, curdesk, rebootflag))
                {
                    message.what = 53;
                    if (m_uiHandler != null)
                    {
                        m_uiHandler.sendMessage(message);
                    }
                    mHandleErrorCode.showMessage(getString(R.string.connect_wi_failed));
                    return;
                }
                message.what = 51;
                if (m_uiHandler != null)
                {
                    m_uiHandler.sendMessage(message);
                }
            }
        });
        loadDataThread.start();
    }

    @Override
    public void onPnaDone(int what, int errorCode)
    {

    }

    /**
     * Indeterminate certificate-check dialog; it is shown through SHOW_DILOG so that the call runs
     * on the UI thread.
     */
    public void showProgressDialog()
    {
        m_dialog = ProgressDialog.show(LocalWIActivity.this, "",
            getString(R.string.ssl_cert_ver), true);
    }
    
    /**
     * Static so worker code such as verifyCert can raise the certificate dialog by message without
     * a reference to the activity.
     */
    public static void sendShowProgressDialog()
    {
        Message message = new Message();
        message.what = SHOW_DILOG;
        if (m_uiHandler != null)
        {
            m_uiHandler.sendMessage(message);
        }
    }

    public static void sendHideProgressDialog()
    {
        Message message = new Message();
        message.what = HIDE_DILOG;
        if (m_uiHandler != null)
        {
            m_uiHandler.sendMessage(message);
        }
    }
    
    public void showDisplayProgress()
    {
        Message message = new Message();
        message.what = SHOW_DISPLAY;
        if (m_uiHandler != null)
        {
            m_uiHandler.sendMessage(message);
        }
    }

    /**
     * Does nothing when the certificate dialog was never shown.
     */
    public void dismissProgressDialog()
    {
        if (null != m_dialog)
        {
            m_dialog.dismiss();
        }
    }
    
    /**
     * Reads the '&'-separated key=value pairs after the fixed URL prefix: useGw, gwIps (split on
     * '|') and clientAuth. Gateways are probed only when useGw and clientAuth are both non-zero;
     * otherwise the method returns true.
     */
    public boolean verifyCert(String url)
    {
        String temptext = url.substring("hwcloud://localhost/".length());
        String[] ips = null;
        int useGateway = 0;
        int clientIsPwd = 0;
        
        String[] cuttext = null;
        if(null != temptext)
        {
            cuttext = temptext.split("&");
        }
        else
        {
            return false;
        }
        
        if(null != cuttext && (0 < cuttext.length))
        {
            for(String s : cuttext)
            {
                // Pairs that do not split into exactly two parts are skipped. "a=b=c" splits into
                // three, and "clientAuth=" splits into one, since String.split drops the empty
                // trailing part.
                String[] m = s.split("=");
                if (m.length == 2)
                {
                    if (m[0].equals("useGw"))
                    {
                        useGateway = Integer.parseInt(m[1]);
                    }
                }
                if (m.length == 2)
                {
                    if (m[0].equals("gwIps"))
                    {
                        ips = m[1].split("\\|");
                    }
                }
                if (m.length == 2)
                {
                    if (m[0].equals("clientAuth"))
                    {
                        // A clientAuth value that does not start with a digit, such as "x", counts
                        // as 0.
                        if (m[1] != null && Character.isDigit(m[1].charAt(0)))
                        {
                            clientIsPwd = Integer.parseInt(m[1]);
                        }
                        else
                        {
                            clientIsPwd = 0;
                        }
                    }
                }
            }
        }
        else
        {
            return false;
        }
          
        if(useGateway != 0 && clientIsPwd != 0)
        {
            // Gateway use with client authentication but no gateway list fails and closes the
            // loading dialog.
            if(null == ips || ips.length <= 0)
            {
                destroyProgressDialog();
                return false;
            }
        }
        else
        {
            return true;
        }
        
        // gateway with client authentication: check each gateway address
        {
            // Swaps the loading dialog for the certificate-check dialog, which doConnectBackground
            // hides after this returns.
            destroyProgressDialog();
            sendShowProgressDialog();
            for(String s: ips)
            {
                String ip = null;
                // Only the host before the first ':' is kept; an entry such as "host:port" is
                // probed at host on the fixed port below. An entry that is only ':' splits into
                // nothing and is skipped.
                String[] s1 = s.split(":");
                if(null != s1 && 0 < s1.length )
                {
                    ip = s1[0];
                }
                else
                {
                    continue;
                }

                String url_verity = "https://" + ip + ":" + "8445";

                HttpMethod.doVerityMethod(url_verity);
                String mResult = HttpMethod.getMetodResponse();
                
                // The first gateway whose probe returns exactly "OK", while no certificate warning
                // has been seen, accepts the connection; if none does, the method returns false.
                if(null != mResult && mResult.equals("OK") && !sslException)
                {
                    sslException = false;
                    Log.e(TAG,"sslException:" + sslException);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Records the certificate warning that verifyCert checks after each probe.
     */
    @Override
    public void onDisCertificateWarning(int errorcode)
    {
        Log.w(TAG, "onDisCertificateWarning");
        sslException = true;
    }

    @Override
    public void onDisconnecting(int id)
    {

    }

    @Override
    public void onDisconnected(int id)
    {

    }
    
    /**
     * Any non-zero code shows a connect error text before the result is posted to the handler.
     */
    @Override
    public void onConnectionDone(final int handle, final int errorCode)
    {
        
    	Message message = new Message();
        message.what = HDP_CONNECTION_DONE;
        message.arg1 = errorCode;

        if(PNA_ERROR_CODE_LOGIN_OK != errorCode){
		 Log.e(TAG,"HDP_CONNECTION_DONE, connectionRet="+errorCode);
            mHandleErrorCode.showErrorCode(errorCode,getString(R.string.Connect_ConnectVmError));
        }        
            
        if (m_uiHandler != null)
        {
            m_uiHandler.sendMessage(message);
        }
    }

    /**
     * Hands the app list, session flags, login details and token to LibHDP, then opens
     * SessionActivity with request code 2, whose result onActivityResult ignores.
     */
    public void startSessionActivity()
    {
        Log.i(TAG, "StartSessionActivity begin.");
        LibHDP.setAllAppList(LocalWIActivity.this, appList, isSessionTypeApp, isSessionTypeShareD, UserNameInput,
                Domain, LibHDP.getToken(this, UserNameInput), ServerUrl);

        Intent i = new Intent(this, SessionActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("isEmergencyLogin", isEmergencyMode);
        bundle.putString("serverurl", ServerUrl);
        i.putExtras(bundle);
        startActivityForResult(i, 2);
    }

    /**
     * Rebuilds the handler that onPause cleared, and puts the text cached on pause back onto the
     * clipboard when the clipboard is empty.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        if (null == m_uiHandler)
        {
            m_uiHandler = new UiHandler(this);
        }

        if (mClipboard == null)
        {
            mClipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        }
        if (TextUtils.isEmpty(mClipboard.getText()))
        {
            mClipboard.setText(ClientConfig.clipboardCache);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // From here until onResume, every guarded post from worker threads is skipped.
        m_uiHandler = null;

        if (null == mClipboard)
        {
            mClipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        }
        CharSequence content = mClipboard.getText();
        // When the clip differs from the cached one, the clip is moved into the shared cache and
        // the system clipboard is cleared.
        if (content != ClientConfig.clipboardCache)
        {
            ClientConfig.clipboardCache = content;
            mClipboard.setText(null);
        }
    }

    /**
     * Uses a custom action bar whose exit icon is sized by the screen's short side: 10% on tablets
     * and 15% on phones, so 108 px or 162 px at a 1080 px short side. The label text is 3% or 3.5%
     * of that side, 32.4 px or 37.8 px.
     */
    @Override
    @SuppressLint("InlinedApi")
    public boolean onCreateOptionsMenu(Menu menu)
    {
        Log.d(TAG, "create menu");
        ActionBar ab = getActionBar();

        int id = R.layout.userlist_menu;
        if (LibHDP.isDefaultClient())
        {
            id = R.layout.userlist_menu_ahdp;
        }
        ab.setCustomView(getLayoutInflater().inflate(id, null));
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        visible_width = (float) getWindow().getDecorView().getWidth();
        visible_height = (float) getWindow().getDecorView().getHeight();

        float baseSide = (visible_width > visible_height) ? visible_height : visible_width;
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.userlist_menu);
        relativeLayout.setPadding(0, (int) (ab.getHeight() * menuPadding), 0, (int) (ab.getHeight() * menuPadding));

        ImageView imageView = (ImageView)findViewById(R.id.user_menu_exit);
        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) lp;

        if (DeviceUtils.isTablet())
        {
            rp.width = (int) (baseSide * 0.1f);
        }
        else
        {
            rp.width = (int) (baseSide * 0.15f);
        }

        imageView.setLayoutParams(rp);
        imageView.setPadding((int) (btn_exitPaddingH * baseSide), (int) (ab.getHeight() * btn_exitPaddingV),
                (int) (btn_exitPaddingH * baseSide), (int) (ab.getHeight() * btn_exitPaddingV));

        imageView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_OUTSIDE:
                        // user click
                        confirmDisconnect();
                        break;
                    default:
                        break;
                }
                // Every touch on the exit icon is consumed; only an up or outside event opens the
                // confirmation.
                return true;
            }
        });
        TextView textView = (TextView)findViewById(R.id.user_menu_text);
        if (DeviceUtils.isTablet())
        {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.03f*baseSide);
        }
        else
        {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.035f*baseSide);
        }
        textView.setText(UserNameInput);

        // Guests get no options menu items, but the method still returns true so the custom bar
        // shows.
        if (isAnonymous == 0)
        {
            getMenuInflater().inflate(R.menu.main, menu);
        }
        return true;
    }

    /**
     * Both overloads fetch a new token through WIInterface and show the login-timeout message on
     * failure.
     */
    final boolean reGetToken(String username, String userPwd, String userDomain, int ignorecert)
    {
        boolean mStatus = WIInterface.reGetToken(username, userPwd, userDomain, ignorecert);

        if (!mStatus)
        {
            mHandleErrorCode.showMessage(getString(R.string.login_timeout));
            return false;
        }

        return true; 
    } 

    final boolean reGetToken(String username, String userPwd, String userDomain, Context context, int ignorecert)
    {
        boolean mStatus = WIInterface.reGetToken(username, userPwd, userDomain, context, ignorecert);

        if (!mStatus)
        {
            mHandleErrorCode.showMessage(getString(R.string.login_timeout));
            return false;
        }

        return true; 
    }
        
    // ask the user to confirm leaving the page
    public void confirmDisconnect()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // set the builder's message
        builder.setMessage(R.string.confirm_exit_localwi);
        // set the handler for positive button
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Yes finishes the page; both the back key and the exit icon lead here.
                finish();
            }
        });

        // set the handler for negative button
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });

        // create the dialog
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onBackPressed()
    {
        // Back does not close the page directly; it asks for confirmation first.
        confirmDisconnect();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Reuses a dialog that is already open, so its flag then stays as it was; for example,
     * DIS_PROGRESS after displayProgressDialog(true) leaves the true setting. This activity is
     * passed as the cancel listener, so cancelling reaches onCancel.
     */
    public void displayProgressDialog(boolean back)
    {
        if (m_progressDialog == null)
        {
            m_progressDialog = new LoadingDialog(this, this, back, this);
        }
        m_progressDialog.show();
    }

    /**
     * Clearing the reference makes the next display build a new dialog with that call's flag.
     */
    public void destroyProgressDialog()
    {
       if(m_progressDialog!=null)
        {
            m_progressDialog.dismiss();
            m_progressDialog=null;
            Log.e(TAG, "m_progressDialog.hide()");
        }
    }

    /**
     * Message form of destroyProgressDialog for callers off the UI thread.
     */
    public void destroyProgressDialogSyn()
    {
        Message message = new Message();
        message.what = DES_PROGRESS;
        if (m_uiHandler != null)
        {
            m_uiHandler.sendMessage(message);
        }
    }

    /**
     * Runs on a worker thread. It builds the launch URL as the fixed prefix, then the logon
     * command, then the farm id appended straight after it, then "&userSid=" and the sid. The
     * session flags are set only after doConnectBackground returns.
     */
    public void startConnect(AppLogonRsp logonRsp, AppModel appModel)
    {
        logonRsp.setUserName(UserNameInput);
        String strResult = "hwcloud://localhost/" + logonRsp.toCmd();
        strResult = strResult + appModel.getFarmId();
        strResult = strResult + "&userSid=";
        strResult = strResult + appModel.getUserSid();
        SessionState.getInstance().setEventListener(this);
        doConnectBackground(strResult);
        if (logonRsp.getSessionType().equals("2"))
        {
            isSessionTypeApp = true;
            isSessionTypeShareD = false;
        }
        else
        {
            isSessionTypeShareD = true;
            isSessionTypeApp = false;
        }
    }

    /**
     * Favorites click. It has the same pattern gate as OnItemClick, but under PATTERN_MYAPP, and
     * raises the loading dialog through DIS_PROGRESS.
     */
    @Override
    public void onItemClick(AppModel appModel)
    {
        if (null != appModel)
        {
            isGetIconProcess = false;
            getClientUploadInfo();
            curapp = appModel;
            if (patternOn == 1)
            {
                Intent intent = SaveOutputValue();
                intent.setClass(getApplicationContext(), LockPatternDialogActivity.class);
                startActivityForResult(intent, PATTERN_MYAPP);
            }
            else
            {
                Message message = new Message();
                message.what = DIS_PROGRESS;
                if (m_uiHandler != null)
                {
                    m_uiHandler.sendMessage(message);
                }
                Thread startVMThread = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        LoginRSP lrsp = new LoginRSP();
                        lrsp.setServerPort("44");
                        lrsp.setToken(LibHDP.getToken(context));
                        lrsp.setServerIP("127.0.0.1");
                            
                        AppLogonRsp logonRsp = WIInterface.appLogon(lrsp, curapp);
                        if (null != logonRsp)
                        {
                            curId = -1;
                            startConnect(logonRsp, curapp);
                        }
                        else
                        {
                            Message message = new Message();
                            message.what = 50;
                            if (m_uiHandler != null)
                            {
                                m_uiHandler.sendMessage(message);
                            }
                        }
                    }
                });
                startVMThread.start();
            }
        }
    }

    /**
     * Records the app and index for the later ADD or DEL message, then toggles the favorite on a
     * worker thread; the result returns through onFavorityAppDone.
     */
    private void startFavorite(final AppModel favorityModel, final int index, final View view)
    {
        curapp = favorityModel;
        curId = index;
        Thread favorityThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                LoginRSP lrsp = new LoginRSP();
                lrsp.setServerPort("44");
                lrsp.setToken(LibHDP.getToken(context));
                lrsp.setServerIP("127.0.0.1");
                WIInterface.favorityApp(lrsp, curapp, view);
            }
        });
        favorityThread.start();

    }

    /**
     * When a model is given, index is replaced by that app's position in appList, matched by app
     * id, with the last match winning. For ids [A, B, C] and model B, index becomes 1; with no
     * match, the caller's index stays.
     */
    @Override
    public boolean onFavorite(View view, int index, AppModel model)
    {

        AppModel favorite = null;
        if (null != model)
        {
            int tempindex = 0;
            for (AppModel amodel : appList)
            {
                // locate the model's position in the full app list
                if (model.getAppId() != null && model.getAppId().equals(amodel.getAppId()))
                {
                    index = tempindex;
                }
                tempindex++;
            }
            favorite = model;
        }
        else
        {
            favorite = appList.get(index);
        }
        if (null != favorite)
        {
            startFavorite(favorite, index, view);
            return true;
        }
        return false;
    }

    /**
     * Removal uses the caller's index and passes no view.
     */
    @Override
    public boolean onDeleteFavority(AppModel model, int index)
    {
        startFavorite(model, index, null);
        return true;
    }

    /**
     * The all-app tab index is 1 when no desktop tab exists and 2 otherwise.
     */
    @Override
    public void switchToApp()
    {
        int select_tab = (vmcount == 0) ? 1 : 2;
        mTabHost.setCurrentTab(select_tab);
    }

    @Override
    public void onGetSessionInfoDone(SessionInfoRsp sessionInfoResult, int errorCode)
    {

    }

    @Override
    public void onGetVerifyCodeDone(Bitmap bitmap)
    {
        
    }

    @Override
    public void onChangeUserPwd(int errorCode)
    {
        
    }

    @Override
    public void onGetWIVersionDone(GetServerInfoRsp sInfoRsp,int errorCode,String localVer)
    {
        
    }

    /**
     * Holds the activity weakly so queued messages do not keep a finished page alive, and drops
     * messages once it is gone. It is created on the UI thread in onCreate and onResume, so every
     * case runs there.
     */
    static class UiHandler extends Handler
    {
        WeakReference<LocalWIActivity> activityWR;

        public UiHandler(LocalWIActivity activity)
        {
            activityWR = new WeakReference<LocalWIActivity>(activity);
        }

        public void handleMessage(Message msg)
        {
            LocalWIActivity user = activityWR.get();
            if (user == null)
            {
                return;
            }
            switch (msg.what)
            {
                case SHOW_NO_APP:
                   AlertDialog.Builder dialognapdlg = new AlertDialog.Builder(user);
                   LayoutInflater inflaternapdlg = LayoutInflater.from(user);
                   View layoutnapdlg = inflaternapdlg.inflate(R.layout.dlg_confirm, null);
                   TextView textnapdlg = (TextView) layoutnapdlg.findViewById(R.id.dlg_text);
                   textnapdlg.setText(user.getString(R.string.no_app));
                   dialognapdlg.setView(layoutnapdlg);
                   
                   dialognapdlg.setPositiveButton(user.getString(R.string.ok),
                       new DialogInterface.OnClickListener()
                       {
                           public void onClick(final DialogInterface dlg, int which)
                           {
                               dlg.dismiss();
                           }
                       }
                   );
                   dialognapdlg.create().show();
                   break;
                case SHOW_NO_MYAPP:
                    AlertDialog.Builder dialognmadlg = new AlertDialog.Builder(user);
                    LayoutInflater inflaternmadlg = LayoutInflater.from(user);
                    View layoutnmadlg = inflaternmadlg.inflate(R.layout.dlg_confirm, null);
                    TextView textnmadlg = (TextView) layoutnmadlg.findViewById(R.id.dlg_text);
                    textnmadlg.setText(user.getString(R.string.no_myapp));
                    dialognmadlg.setView(layoutnmadlg);
                    
                    dialognmadlg.setPositiveButton(user.getString(R.string.ok),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(final DialogInterface dlg, int which)
                            {
                                dlg.dismiss();
                            }
                        }
                    );
                    dialognmadlg.create().show();
                    break;
                case SHOW_NO_DESKTOP:
                    AlertDialog.Builder dialognddlg = new AlertDialog.Builder(user);
                    LayoutInflater inflaternddlg = LayoutInflater.from(user);
                    View layoutndddlg = inflaternddlg.inflate(R.layout.dlg_confirm, null);
                    TextView textndddlg = (TextView) layoutndddlg.findViewById(R.id.dlg_text);
                    textndddlg.setText(user.getString(R.string.no_desktop));
                    dialognddlg.setView(layoutndddlg);
                    
                    dialognddlg.setPositiveButton(user.getString(R.string.ok),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(final DialogInterface dlg, int which)
                            {
                                dlg.dismiss();
                            }
                        }
                    );
                    dialognddlg.create().show();
                    break;
                case SHOW_DISPLAY:
                    user.displayProgressDialog(true);
                    break;
                case SHOW_DILOG:
                    user.showProgressDialog();
                    break;
                case HIDE_DILOG:
                    user.dismissProgressDialog();
                    break;
                case ADD_DESKTOP:
                {
                        // Rebuilds the pages with a new desktop fragment sized to the received VM
                        // list. The app fragments are kept. With no VMs only the app pages remain.
                        user.list.clear();
                        user.fragment1 = new DesktopFragment();
                        user.fragment1.setListener(user);
                        // Sized from the received list rather than vmcount, so a page built with
                        // zero VMs can gain a desktop tab here; the favorites and all-app
                        // fragments are reused.
                        user.fragment1.SetVmCount(user.vminfos.size(), user.appcount, user.cloudMode);
                        // create bundle
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("isEmergencyLogin", user.isEmergencyMode);
                        user.fragment1.setArguments(bundle);
                        
                        if ((0 != user.vminfos.size()) && (0 != user.appcount))
                        {
                            user.list.add(user.fragment1);
                            user.list.add(user.fragment2);
                            user.list.add(user.fragment3);
                        }
                        else if (0 != user.vminfos.size())
                        {
                            user.list.add(user.fragment1);
                        }
                        else if (0 != user.appcount)
                        {
                            user.list.add(user.fragment2);
                            user.list.add(user.fragment3);
                        }
                        MyFragmentAdapter adapter = new MyFragmentAdapter(user.getSupportFragmentManager(),
                                user.list);
                        user.vp.setAdapter(adapter);
                    break;
                }

                case ADD_MY_APPLIST_ICON:
                {
                    if (msg.arg1 != 0)
                    {
                        Log.e(TAG, "add favority app failed: errorCode=" + msg.arg1);
                    }
                    else
                    {
                        // Adds to favorites only on error code 0; the fields are cleared on both
                        // paths.
                        user.fragment2.addFavorityApp(user.curapp, user.curId);
                        user.curapp = null;
                        user.curId = -1;
                    }
                    user.curId = -1;
                    user.curapp = null;
                    break;
                }
                case DEL_MY_APPLIST_ICON:
                {
                    if (msg.arg1 != 0)
                    {
                        Log.e(TAG, "del favority app failed: errorCode=" + msg.arg1);
                    }
                    else
                    {
                        // Removes from favorites only on error code 0; the third argument is true
                        // here, while onFavorityAppDone passes false.
                        user.fragment2.delFavorityApp(user.curapp, user.curId, true);
                        user.curapp = null;
                        user.curId = -1;
                    }
                    user.curapp = null;
                    user.curId = -1;
                    break;
                }
                case DIS_PROGRESS:
                {
                    user.displayProgressDialog(false);
                    break;
                }
                case DES_PROGRESS:
                {
                    user.destroyProgressDialog();
                    break;
                }
                case UPDATE_APPLIST:
                {
                    user.initAppList();
                    break;
                }
                case UPDATE_ALL_APPLIST_ICON:
                {
                    user.fragment3.ReflushView();
                    break;
                }
                case UPDATE_FAVORIY_ICON:
                {
                    user.fragment2.ReflushView();
                    break;
                }
                case ADD_DESKTOP_CONNECT:
                    if(null == user.appList)
                    {
                        Message newmessage = new Message();
                        newmessage.what = SHOW_DISPLAY;
                        if (m_uiHandler != null)
                        {
                            m_uiHandler.sendMessageDelayed(newmessage,2000);
                        }
                        return;
                    }
                    break;
                // Launch or logon failure: a custom toast, the loading dialog closed, and the page
                // finished if the initial load is still running.
                case 50:
                {
                    Toast toast = Toast.makeText(user, R.string.connect_wi_failed,
                            Toast.LENGTH_LONG);
                    LayoutInflater inflater = LayoutInflater.from(user);
                    View defaultView = inflater.inflate(R.layout.button_foreground, null);
                    ((TextView) defaultView.findViewById(R.id.text)).setText(R.string.connect_wi_failed);
                    toast.setView(defaultView);
                    toast.show();
                    user.destroyProgressDialog();
                    if (user.isGetIconProcess)
                    {
                        user.finish();
                    }
                    break;
                }
                // Success of a stop, restart or reboot: only the loading dialog closes.
                case 51:
                {
                    user.destroyProgressDialog();
                    break;
                }
                // Stop or restart failure from onStopUserVM; 53 is the same toast for a reboot
                // failure.
                case 52:
                {
                    Toast toast = Toast.makeText(user, R.string.connect_wi_failed,
                            Toast.LENGTH_LONG);
                    LayoutInflater inflater = LayoutInflater.from(user);
                    View defaultView = inflater.inflate(R.layout.button_foreground, null);
                    ((TextView) defaultView.findViewById(R.id.text)).setText(R.string.connect_wi_failed);
                    toast.setView(defaultView);
                    toast.show();

                    user.destroyProgressDialog();
                    break;
                }
                case 53:
                {
                    Toast toast = Toast.makeText(user, R.string.connect_wi_failed,
                            Toast.LENGTH_LONG);
                    LayoutInflater inflater = LayoutInflater.from(user);
                    View defaultView = inflater.inflate(R.layout.button_foreground, null);
                    ((TextView) defaultView.findViewById(R.id.text)).setText(R.string.connect_wi_failed);
                    toast.setView(defaultView);
                    toast.show();

                    user.destroyProgressDialog();
                    break;
                }
                default:
                    break;
            }
        }

    }

    /**
     * Opens the password change screen with the stored login details and isLogin false; a new
     * password returns under CHANGE_USER_PWD.
     */
    public void startChangeUserPwdActivity()
    {
        Intent i = new Intent(this, ChangeUserPwdActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Bundle mBundle = new Bundle();
        mBundle.putString("servername", ServerName);
        mBundle.putString("serverurl", ServerUrl);
        mBundle.putString("username", UserNameInput);        
        mBundle.putString("userpassword", UserPassword);
        mBundle.putInt("_id", Id);
        mBundle.putInt("userrememberpassword", RemberPwd);        
        mBundle.putString("domain", Domain);
        mBundle.putInt("ignorecert", Ignorcert);
        mBundle.putBoolean("isLogin", false);
        i.putExtras(mBundle);

        startActivityForResult(i, CHANGE_USER_PWD);
    }

    /**
     * A password change that returns result 1 stores the new password and refreshes the token. The
     * pattern results continue only on RESULT_OK: PATTERN_DIALOG goes to enterVm, PATTERN_ALLAPP
     * to enterMyApp, and PATTERN_MYAPP to enterAllApp.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case CHANGE_USER_PWD:
                if (resultCode == 1)
                {
                    UserPassword = data.getStringExtra("CHANGE_PWD");
                    if (null != UserPassword)
                    {
                        LibHDP.setToken(LocalWIActivity.this, decrypt(UserPassword), UserNameInput);
                    }
                }
                break;
            case PATTERN_DIALOG:
                if (resultCode == RESULT_OK)
                {
                    enterVm();
                }
                break;
            case PATTERN_ALLAPP:
                if (resultCode == RESULT_OK)
                {
                    enterMyApp();
                }
                break;
            case (PATTERN_MYAPP):
                if (resultCode == RESULT_OK)
                {
                    enterAllApp();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Cancelling the loading dialog posts the failure message 50, and during the initial load it
     * finishes the page as well.
     */
    @Override
    public void onCancel()
    {
        Message message = new Message();
        message.what = 50;
        if (m_uiHandler != null)
        {
            m_uiHandler.sendMessage(message);
        }
        if (isGetIconProcess == true)
        {
            finish();
        }
    }

    /**
     * Remembers which VM was chosen, then connects at once or after a PATTERN_DIALOG unlock.
     */
    @Override
    public void onPreVMPatternUnlock(int index)
    {
        this.currentVmPage = index;
        
        if (patternOn == 1)
        {
            Intent intent = SaveOutputValue();
            intent.setClass(getApplicationContext(), LockPatternDialogActivity.class);
            startActivityForResult(intent, PATTERN_DIALOG);
        }
        else
        {
            enterVm();
        }
    }
    
    /**
     * Starts an asynchronous VM list refresh and connects at once to the entry at currentVmPage in
     * the list held now; the refresh may replace vminfos afterwards.
     */
    private void enterVm()
    {
        displayProgressDialog(true);
        onUpdateVm(true);
        if (vminfos != null)
        {
            onStartConnect(vminfos.get(currentVmPage));
        }
    }

    /**
     * Logs the VM on in a worker thread; on success, this page is registered as the session
     * listener and the connection goes through doConnectBackground, with no farm id or sid added.
     * Failure posts 50.
     */
    @Override
    public void onStartConnect(VmModel model)
    {
        Log.i(TAG, "onStartConnect: Start connect the VM");
        isGetIconProcess = false;
        displayProgressDialog(true);
        this.curdesk = model;
        instance = this;
        getClientUploadInfo();

        Thread startVMThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                LoginRSP lrsp = new LoginRSP();
                lrsp.setServerPort("44");
                lrsp.setToken(LibHDP.getToken(context));
                lrsp.setServerIP("127.0.0.1");

                AppLogonRsp logonRsp = WIInterface.vmLogon(lrsp, curdesk);
                if (null != logonRsp)
                {
                    logonRsp.setUserName(UserNameInput);
                    SessionState.getInstance().setEventListener(instance);
                    doConnectBackground("hwcloud://localhost/" + logonRsp.toCmd());
                }
                else
                {
                    Message message = new Message();
                    message.what = 50;
                    if (m_uiHandler != null)
                    {
                        m_uiHandler.sendMessage(message);
                    }
                }
            }
        });
        startVMThread.start();
    }

    /**
     * Fetches a fresh VM list on a new thread; with async false, the caller waits for it, and an
     * interrupt ends the wait early with the list possibly not yet updated.
     */
    @Override
    public void onUpdateVm(boolean async)
    {
        Thread updateThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                LoginRSP lrsp = new LoginRSP();
                lrsp.setServerPort("44");
                lrsp.setToken(LibHDP.getToken(context));
                lrsp.setServerIP("127.0.0.1");
                GetVMListRsp vmlist = WIInterface.getVmList(lrsp);
                if (null != vmlist)
                {
                    vminfos = vmlist.getVms();
                }
            }
        });
        updateThread.start();
        // wait for the refreshed list unless the caller asked not to
        if (!async)
        {
            try
            {
                updateThread.join();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Logs curapp on after a PATTERN_ALLAPP unlock, raising the loading dialog through
     * DIS_PROGRESS.
     */
    private void enterMyApp()
    {
        Message message = new Message();
        message.what = DIS_PROGRESS;
        if (m_uiHandler != null)
        {
            m_uiHandler.sendMessage(message);
        }
        
        getClientUploadInfo();

        Thread startVMThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                LoginRSP lrsp = new LoginRSP();
                lrsp.setServerPort("44");
                lrsp.setToken(LibHDP.getToken(context));
                lrsp.setServerIP("127.0.0.1");

                AppLogonRsp logonRsp = WIInterface.appLogon(lrsp, curapp);
                if (null != logonRsp)
                {
                    curId = -1;
                    startConnect(logonRsp, curapp);
                }
                else
                {
                    Message message = new Message();
                    message.what = 50;
                    if (m_uiHandler != null)
                    {
                        m_uiHandler.sendMessage(message);
                    }
                }
            }
        });
        startVMThread.start();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Re-lays out the tabs for the new orientation; only the favorites fragment is told of the
        // change, and only when apps exist.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            changeToHorizental();
        }
        else
        {
            changeToVerticle();
        }
        
        if(appcount != 0)
        {
            fragment2.changeOrientation(newConfig.orientation);
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Closes the certificate dialog if one was shown. Without a toast, only the favorites fragment
     * is updated. Otherwise the ADD or DEL message is posted and the model's flag is set, even
     * when errorCode is non-zero.
     */
    @Override
    public void onFavorityAppDone(final AppModel model, boolean isOnFavoriteToast, boolean isNeedFavorite,
                    int errorCode, final View view)
    {
        if (null != m_dialog)
        {
            m_dialog.dismiss();
        }
        if (!isOnFavoriteToast)
        {
            fragment2.delFavorityApp(null, -1, false);
            return;
        }
        else
        {
            if (!isNeedFavorite)
            {
                Message message = new Message();
                message.what = DEL_MY_APPLIST_ICON;
                message.arg1 = errorCode;
                if (m_uiHandler != null)
                {
                    m_uiHandler.sendMessage(message);
                }
                model.setFavoriteFlag(0);
            }
            else
            {
                Message message = new Message();
                message.what = ADD_MY_APPLIST_ICON;
                message.arg1 = errorCode;
                if (m_uiHandler != null)
                {
                    m_uiHandler.sendMessage(message);
                }
                model.setFavoriteFlag(1);
            }
            // If the all-app tab is not showing, the matching appList entry gets the same flag and
            // that page is redrawn. For example, with VMs present the all-app tab is 2, so a
            // change made from tab 1 is copied; the loop stops at the first id match.
            int current_tab_position = (vmcount == 0) ? 1 : 2;
            if (mTabHost.getCurrentTab() != current_tab_position)
            {
                for (AppModel appModel : appList)
                {
                    if (appModel.getAppId().equals(model.getAppId()))
                    {
                        appModel.setFavoriteFlag(isNeedFavorite ? 1 : 0);
                        Message message = new Message();
                        message.what = UPDATE_ALL_APPLIST_ICON;
                        if (m_uiHandler != null)
                        {
                            m_uiHandler.sendMessage(message);
                        }
                        break;
                    }
                }
            }

        }
    }
}
