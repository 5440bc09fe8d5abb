/*
 * Lists the desktops and applications that a signed-in user may open from a workspace server, and
 * starts sessions for them. onCreate reads the login extras, builds one, two or three tabs from
 * the VM and app counts, and hands any cached VM and app lists to the fragments. Later lists,
 * icons and favorite changes arrive through WIInterface callbacks, which post numbered messages to
 * the static uiHandler; its handleMessage then updates the fragments on the main thread. Opening
 * an app or a VM sends a logon request, turns the reply into a launch URL, checks the certificate
 * through WIActivity.verifyVagCert and hands the launch to vmServiceUtil, whose state callbacks
 * lead to SessionActivity. When a reply carries either of the two token-expiry codes, the token is
 * renewed through reGetToken and the request is repeated; the activity finishes if renewal fails.
 */
package com.huawei.ahdp.impl.wi.cs;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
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
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.ahdp.R;
import com.huawei.ahdp.dialog.CustomAlertDialog;
import com.huawei.ahdp.impl.AhdpApplication;
import com.huawei.ahdp.MainActivity;
import com.huawei.ahdp.impl.session.SessionActivity;
import com.huawei.ahdp.impl.utils.Constants;
import com.huawei.ahdp.impl.utils.HandleErrorCode;
import com.huawei.ahdp.impl.wi.ChangeUserPwdActivity;
import com.huawei.ahdp.impl.wi.PlusActionProvider;
import com.huawei.ahdp.impl.wi.ServerListAdapter;
import com.huawei.ahdp.impl.wi.bs.WIActivity;
import com.huawei.ahdp.impl.wi.bs.utils.AuthUtils;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.service.LibHDP;
import com.huawei.ahdp.service.SessionType;
import com.huawei.ahdp.session.HwCloudParam;
import com.huawei.ahdp.session.IVmService;
import com.huawei.ahdp.utils.CustomProgressDialog;
import com.huawei.ahdp.utils.KmcEncrypter;
import com.huawei.ahdp.utils.LocaleHelper;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.NetInfoUtils;
import com.huawei.ahdp.utils.PcModeUtils;
import com.huawei.ahdp.utils.SSLSocketFactoryEx;
import com.huawei.ahdp.utils.TimerHandler;
import com.huawei.ahdp.utils.VersionUtils;
import com.huawei.ahdp.utils.fullscreen.FullScreenUtils;
import com.huawei.ahdp.wi.IMemCacheService;
import com.huawei.ahdp.wi.MemCacheService;
import com.huawei.ahdp.wi.cs.AppLogonRsp;
import com.huawei.ahdp.wi.cs.AppModel;
import com.huawei.ahdp.wi.cs.FavorityRsp;
import com.huawei.ahdp.wi.cs.GetAppIconRsp;
import com.huawei.ahdp.wi.cs.GetVMListRsp;
import com.huawei.ahdp.wi.cs.IconInfoModel;
import com.huawei.ahdp.wi.cs.LoginRSP;
import com.huawei.ahdp.wi.cs.SessionInfo;
import com.huawei.ahdp.wi.cs.SessionInfoRsp;
import com.huawei.ahdp.wi.cs.VmLogonRsp;
import com.huawei.ahdp.wi.cs.VmModel;
import com.huawei.ahdp.wi.cs.WIInterface;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the listener interfaces of the fragments, the pager, the tab host, WIInterface, the
 * progress dialog, the SSL factory and VmServiceUtil, so all of these callbacks arrive on this one
 * activity instance and share its fields.
 */
public class LocalWIActivity extends FragmentActivity
        implements ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener, AllAppFragment.allAppListener,
        WIInterface.WIInterfaceListener, DesktopFragment.mmdesktopListener, MyAppFragment.myFavoriteListener,
        TimerHandler.OnTimerListener, CustomProgressDialog.CustomProgressListener,
        SSLSocketFactoryEx.SSLSocketFactoryListener, VmServiceUtil.VmServiceUtilListener {
    /**
     * The five static device fields are filled by initDeviceInfo and shared by every instance.
     * appLogon and vmLogon read them, so initDeviceInfo must run before either one, as
     * onAppItemClick, onAppSelected and onVmOpen do.
     */
    private static String deviceBindingId = "";

    private static String clientType = "";

    private static String localIpAddress = "";

    private static String appVersion = "";

    private static String osType = "";

    /**
     * Used only by the progress-dialog and termVm logs; the other log calls pass the class name
     * literally.
     */
    private static String TAG = "LocalWIActivity";

    /**
     * The system clipboard. It is filled with the cache service's message when empty, and onPause
     * clears it again if it still holds exactly that message.
     */
    private ClipboardManager clipboardManager;

    /**
     * Static so that WIInterface callbacks and the static helpers can reach the UI thread without
     * holding an activity reference. onPause sets it to null and onResume or onActivityResult
     * recreate it, so every sender checks for null, and messages sent while the activity is paused
     * are dropped.
     */
    static UiHandler uiHandler;

    /**
     * Created lazily by showProgress and set back to null by dismissProgress, both on the UI
     * thread, so a non-null value means a dialog is showing or has been queued to show.
     */
    CustomProgressDialog progressDialog = null;

    /**
     * vmCount and appCount come from the launch extras and choose the tab layout. When both are
     * nonzero the tabs are desktop, my apps and all apps at indices 0 to 2. When vmCount is 0 they
     * are my apps and all apps at 0 and 1. When only appCount is 0 there is a single desktop tab
     * at 0.
     */
    private int vmCount;

    private int appCount;

    /**
     * Parallel arrays indexed by tab position and sized in onCreate to the tab count.
     * onPageSelected rewrites tabIcons so that the selected tab shows its highlighted drawable.
     */
    private Class fragmentClasses[] = null;

    private int tabIcons[] = null;

    private int tabTitles[] = null;

    /**
     * Starts with empty strings. onCreate replaces each entry with the localized title, which then
     * serves both as the tab-spec tag and as the indicator label.
     */
    private String tabTags[] = null;

    /**
     * Holds the pager pages in the same order as the tabs. onTabChanged and onPageSelected map a
     * tab index straight to a page index, so the two orders must match.
     */
    private List<Fragment> fragmentList = new ArrayList<Fragment>();

    private String serverName = null;

    String serverUrl = null;

    String userName = null;

    int userId = 0;

    /**
     * Not used here except to be forwarded unchanged to ChangeUserPwdActivity.
     */
    private int rememberPassword = 0;

    /**
     * When this is 1, an expired token in onKeepAlive or onConnect shows the error and finishes
     * the activity instead of renewing. When it is 0, onCreateOptionsMenu inflates the main menu.
     */
    int guestLogin = 0;

    /**
     * When this is 0, reGetToken fails at once without contacting the server. vmLogon attempts
     * renewal only when it is 1.
     */
    private int passwordRight = 0;

    private String domain = null;

    /**
     * Only forwarded to ChangeUserPwdActivity.
     */
    private int ignoreCert = 0;

    /**
     * When true, appLogon and vmLogon send "ok" as the confirmed argument. The flag is also passed
     * to DesktopFragment and to SessionActivity.
     */
    private boolean emergencyLogin = false;

    private String cloudMode = null;

    /**
     * Null means the app list has not been loaded yet, which is how loadAppList decides whether to
     * fetch it. The handler messages for favorites look entries up in it by position.
     */
    ArrayList<AppModel> appList = null;

    /**
     * Null triggers a fetch in onPageSelected. Every successful VM list reply replaces it.
     */
    ArrayList<VmModel> vmList = null;

    /**
     * True while the initial load is running. onCustomProgressCancel finishes the activity only in
     * that state, and item clicks reset it to false, so cancelling a logon progress dialog keeps
     * the activity open.
     */
    boolean loading = false;

    ServerListAdapter serverListAdapter = null;

    /**
     * Holds the encrypted password string from the extras or from the change-password result. It
     * is forwarded as is to ChangeUserPwdActivity, while its decrypted form is stored in AuthUtils
     * as the token.
     */
    private String userPassword;

    HandleErrorCode errorHandler = null;

    private VmServiceUtil vmServiceUtil = null;

    /**
     * Set by onVmOpen, onForceShutdown and onRestart2. vmLogon and loadVmSession read it to build
     * the request and the launch URL.
     */
    private VmModel currentVm = null;

    private IMemCacheService memCacheService;

    /**
     * Set from the return value of bindService and again when the connection arrives. onDestroy
     * unbinds only when it is true, which avoids unbinding a service that was never bound.
     */
    private boolean serviceBound;

    /**
     * Accepts only the MemCacheService component. Once connected, it fills an empty clipboard with
     * the application's clipboard message, read through the service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (!name.getClassName().equals("com.huawei.ahdp.wi.MemCacheService"))
                return;
            memCacheService = IMemCacheService.Stub.asInterface(service);
            if (TextUtils.isEmpty(clipboardManager.getText())) {
                CharSequence hdpMessage = app.getClipboardMessage(memCacheService);
                clipboardManager.setText(hdpMessage);
            }
            serviceBound = true;
        }

        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * A one-shot watchdog scheduled in onCreate and cancelled in onDestroy.
     */
    private Timer wiTimer;

    /**
     * Returns false without a server call when passwordRight is 0, showing the login-timeout
     * toast; otherwise it delegates to WIInterface.reGetToken and shows the same toast if that
     * fails. Every caller treats false as fatal and finishes the activity.
     */
    final boolean reGetToken(String srvUrl, String user, char[] password, Context context, int reqID) {
        Log.i("LocalWIActivity", "reGetToken begin.");
        if (passwordRight == 0) {
            Log.i("LocalWIActivity", "Not saved password, reGetToken failed!!!");
            errorHandler.showToast(getString(R.string.login_timeout));
            return false;
        }
        if (!WIInterface.reGetToken(srvUrl, user, password, context, reqID)) {
            errorHandler.showToast(getString(R.string.login_timeout));
            return false;
        }
        return true;
    }

    /**
     * Toggles the favorite state: a flag of 0 asks the server to add the app, and any other value
     * asks it to remove the app. The reply goes to updateFavoriteState together with the index
     * captured here. For example, an app with flag 1 at index 4 sends a removal request, and on
     * success message 8 is posted with arg1 = 4.
     */
    private void favoriteApp(final AppModel app, final int index) {
        boolean needToFavorite;
        if (app == null)
            return;
        if (app.getFavoriteFlag() == 0) {
            needToFavorite = true;
        } else {
            needToFavorite = false;
        }
        final boolean favorite = (needToFavorite == true);

        //favorite app
        WIInterface.favoriteApp(serverUrl, userName, domain, app, needToFavorite, Constants.domainNum, new WIInterface.OnResultCallback() {
            public void onResult(Object result) {
                FavorityRsp rsp = (FavorityRsp) result;

                // A null reply means the request itself failed, so it is reported as a failure and
                // the favorites view is left unchanged.
                if (rsp == null) {
                    Log.w("LocalWIActivity", "favoriteApp failed! rsp is null.");
                    updateFavoriteState(LocalWIActivity.this, app, false, favorite, index);
                } else if (rsp.getResultCode() == 0) {
                    //Update favorite state
                    updateFavoriteState(LocalWIActivity.this, app, true, favorite, index);
                } else if (rsp.getResultCode() == 410409 || rsp.getResultCode() == 410202) {
                    // Handles either token-expiry code. The token is renewed from the stored
                    // value, and the same request is re-issued with this same callback, so a
                    // second expiry goes through this branch again. If renewal fails, the activity
                    // finishes.
                    char[] password = AuthUtils.getToken(userName);
                    boolean renewed;
                    renewed = LocalWIActivity.this.reGetToken(serverUrl, userName, password, LocalWIActivity.this,
                            Constants.domainNum);
                    if (renewed == false) {
                        LocalWIActivity.this.finish();
                        return;
                    }
                    AuthUtils.clearPasswd(password);
                    WIInterface.favoriteApp(serverUrl, userName, domain, app, favorite, Constants.domainNum, this);
                } else {
                    updateFavoriteState(LocalWIActivity.this, app, false, favorite, index);
                }

            }
        });
    }

    /**
     * Always requests a non-retry logon, so a failure in appLogon never posts message 11.
     */
    private void loginApp(final AppModel app) {
        if (app == null)
            return;

        Log.i("LocalWIActivity", "Start login app. appname: " + app.getName() + ", appID: " +
                app.getAppId());

        //login
        appLogon(false, app);
    }

    /**
     * Static and given the activity explicitly. On failure it only calls removeFavorite(null, -1,
     * false). On success it posts 7 (add) or 8 (remove) with the position, then sets the flag on
     * the app. If the current tab is not the all-apps tab (index 1 when vmCount is 0, otherwise
     * 2), it copies the flag to the matching appList entry and posts 12 so that the all-apps list
     * is rebuilt. For example, with vmCount 2 and current tab 1, the target is 2, so the sync
     * runs.
     */
    static void updateFavoriteState(LocalWIActivity context, AppModel app, boolean success, boolean favorite,
                                    int appPosition) {
        if (!success) {
            context.myAppFragment.removeFavorite(null, -1, false);
            return;
        }

        if (false == favorite) {
            Message favMessage = new Message();
            favMessage.what = 8;
            // The handlers for messages 7 and 8 read appList.get(arg1), so appPosition must be an
            // index into appList.
            favMessage.arg1 = appPosition;
            if (LocalWIActivity.uiHandler != null) {
                LocalWIActivity.uiHandler.sendMessage(favMessage);
            }
            app.setFavoriteFlag(0);
        } else {
            Message favMessage = new Message();
            favMessage.what = 7;
            favMessage.arg1 = appPosition;
            if (LocalWIActivity.uiHandler != null) {
                LocalWIActivity.uiHandler.sendMessage(favMessage);
            }
            app.setFavoriteFlag(1);
        }

        int currentItem;
        if (context.vmCount == 0) {
            currentItem = 1;
        } else {
            currentItem = 2;
        }
        if (context.tabHost.getCurrentTab() != currentItem) {
            for (AppModel appmodel : context.appList) {
                if (appmodel.getAppId().equals(app.getAppId())) {
                    if (true == favorite) {
                        appmodel.setFavoriteFlag(1);
                    } else {
                        appmodel.setFavoriteFlag(0);
                    }
                    Message noFavMessage = new Message();
                    noFavMessage.what = 12;
                    if (LocalWIActivity.uiHandler != null) {
                        LocalWIActivity.uiHandler.sendMessage(noFavMessage);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Builds the dialog text from a message resource and a result code. With code 0 the text is
     * just the message followed by CRLF. With a nonzero code, for example 7, a blank line, the
     * code label with 7, and a CRLF are appended. If HandleErrorCode maps the code to a string,
     * the error-message label and that string follow as well.
     */
    static void displayResultCode(LocalWIActivity context, int outId, int nResultCode) {
        Log.i("LocalWIActivity", "displayResultCode begin, nResultCode=" + nResultCode);
        String strMessage = context.getResources().getString(outId);
        strMessage = strMessage + "\r\n";
        int outIdString = HandleErrorCode.getHDPErrorCodeString(nResultCode);
        String strCode = context.getResources().getString(R.string.Login_ErrorCode);
        if (nResultCode != 0) {
            strMessage = strMessage + "\r\n" + strCode + nResultCode + "\r\n";
            if (outIdString != 0) {
                String strErrorCode = context.getResources().getString(R.string.Login_ErrorMessage);
                strMessage = strMessage + strErrorCode + context.getResources().getString(outIdString)
                        + "\r\n";
            }
        }
        context.errorHandler.showErrorDialog(strMessage);
    }

    /**
     * Switches to the vertical tab column used in landscape and sizes it from the longer window
     * edge. The horizontal tab host is hidden, and the vertical items select tabs through their
     * own click listeners.
     */
    private void adjustTabLayout() {
        tabHost.setVisibility(View.GONE);
        LinearLayout tabVerticle = (LinearLayout) findViewById(R.id.verticleLayout);
        tabVerticle.setVisibility(View.VISIBLE);
        final LinearLayout mytabVertical = (LinearLayout) findViewById(R.id.mydesktop_verticle);
        final LinearLayout myappTabVertical = (LinearLayout) findViewById(R.id.myapp_verticle);
        final LinearLayout allappTabVertical = (LinearLayout) findViewById(R.id.allapp_verticle);
        final ImageView myDesktopImg = (ImageView) findViewById(R.id.mydesktop_im);
        final ImageView myAppImg = (ImageView) findViewById(R.id.myapp_im);
        final ImageView allAppImg = (ImageView) findViewById(R.id.allapp_im);
        TextView myDesktopTv = (TextView) findViewById(R.id.mydesktop_tx);
        TextView myAppTv = (TextView) findViewById(R.id.myapp_tx);
        TextView allAppTv = (TextView) findViewById(R.id.allapp_tx);

        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        float width = this.getWindow().getDecorView().getWidth();
        float height = this.getWindow().getDecorView().getHeight();
        // The decor view reports 0 before it is laid out, so the visible display frame is used as
        // a fallback size.
        if (0.0f == width || 0.0f == height) {
            width = frame.width();
            height = frame.height();
        }
        float scaleWidth;
        if (width > height) {
            scaleWidth = width;
        } else {
            scaleWidth = height;
        }


        // Item height is 0.30 of the long edge only in the apps-only layout, where two items share
        // the column, and 0.15 otherwise. With a long edge of 2000, items are 300 px tall with
        // three tabs or the desktop alone, and 600 px tall with two app tabs.
        float scale = ((0 != vmCount && 0 != appCount) || (0 == appCount)) ? 0.15f : 0.30f;

        ViewGroup.LayoutParams tabVerticleLayoutParams = tabVerticle.getLayoutParams();
        String strLanguage = Locale.getDefault().getLanguage();
        // For these four language codes the column is 15% of the long edge instead of 10%: 300 px
        // instead of 200 px on a 2000 px screen.
        if ("fr".equals(strLanguage) || "de".equals(strLanguage) || "es".equals(strLanguage) || "pt".equals(
                strLanguage)) {
            tabVerticleLayoutParams.width = (int) (scaleWidth * 0.15f);
        } else {
            tabVerticleLayoutParams.width = (int) (scaleWidth * 0.1f);
        }

        tabVerticle.setLayoutParams(tabVerticleLayoutParams);

        ViewGroup.LayoutParams mytabVerticalLayoutParams = mytabVertical.getLayoutParams();
        mytabVerticalLayoutParams.width = (int) (scaleWidth * 0.1f);
        mytabVerticalLayoutParams.height = (int) (scaleWidth * scale);
        mytabVertical.setLayoutParams(mytabVerticalLayoutParams);

        ViewGroup.LayoutParams myDesktopImgParams = myDesktopImg.getLayoutParams();
        // Icons are squares of 5% of the long edge (100 px at 2000), and each label's height
        // matches its icon's.
        myDesktopImgParams.width = (int) (scaleWidth * 0.05f);
        myDesktopImgParams.height = myDesktopImgParams.width;
        myDesktopImg.setLayoutParams(myDesktopImgParams);

        ViewGroup.LayoutParams myDesktopTvParams = myDesktopTv.getLayoutParams();
        myDesktopTvParams.height = myDesktopImgParams.width;
        myDesktopTv.setLayoutParams(myDesktopTvParams);

        ViewGroup.LayoutParams myappTabVerticalLayoutParams = myappTabVertical.getLayoutParams();
        myappTabVerticalLayoutParams.width = (int) (scaleWidth * 0.1f);
        myappTabVerticalLayoutParams.height = (int) (scaleWidth * scale);
        myappTabVertical.setLayoutParams(myappTabVerticalLayoutParams);

        ViewGroup.LayoutParams myAppImgParams = myAppImg.getLayoutParams();
        myAppImgParams.width = (int) (scaleWidth * 0.05f);
        myAppImgParams.height = myAppImgParams.width;
        myAppImg.setLayoutParams(myAppImgParams);

        ViewGroup.LayoutParams myAppTvParams = myAppTv.getLayoutParams();
        myAppTvParams.height = myAppImgParams.width;
        myAppTv.setLayoutParams(myAppTvParams);

        ViewGroup.LayoutParams allappTabVerticalLayoutParams = allappTabVertical.getLayoutParams();
        allappTabVerticalLayoutParams.width = (int) (scaleWidth * 0.15f);
        allappTabVerticalLayoutParams.height = (int) (scaleWidth * scale);
        allappTabVertical.setLayoutParams(allappTabVerticalLayoutParams);

        ViewGroup.LayoutParams allAppImgParams = allAppImg.getLayoutParams();
        allAppImgParams.width = (int) (scaleWidth * 0.05f);
        allAppImgParams.height = allAppImgParams.width;
        allAppImg.setLayoutParams(allAppImgParams);

        ViewGroup.LayoutParams allAppTvParams = allAppTv.getLayoutParams();
        allAppTvParams.width = (int) (scaleWidth * 0.15f);
        allAppTvParams.height = allAppImgParams.width;
        allAppTv.setLayoutParams(allAppTvParams);

        // Highlights the item for the current tab using the layout's index mapping. In the
        // apps-only layout, tab 0 is my apps and tab 1 is all apps; in the desktop-only layout,
        // only the desktop icon is set.
        int tabID = tabHost.getCurrentTab();
        if (0 == vmCount || 0 == appCount) {
            if (0 != vmCount) {
                myDesktopImg.setImageResource(R.drawable.tab_desktop_select);
            } else {
                if (0 == tabID) {
                    myAppImg.setImageResource(R.drawable.tab_myapp_select);
                    allAppImg.setImageResource(R.drawable.tab_allapp);
                } else {
                    myAppImg.setImageResource(R.drawable.tab_myapp);
                    allAppImg.setImageResource(R.drawable.tab_allapp_select);
                }
            }
        } else {
            if (0 == tabID) {
                myDesktopImg.setImageResource(R.drawable.tab_desktop_select);
                myAppImg.setImageResource(R.drawable.tab_myapp);
                allAppImg.setImageResource(R.drawable.tab_allapp);
            } else if (1 == tabID) {
                myDesktopImg.setImageResource(R.drawable.tab_desktop);
                myAppImg.setImageResource(R.drawable.tab_myapp_select);
                allAppImg.setImageResource(R.drawable.tab_allapp);
            } else {
                myDesktopImg.setImageResource(R.drawable.tab_desktop);
                myAppImg.setImageResource(R.drawable.tab_myapp);
                allAppImg.setImageResource(R.drawable.tab_allapp_select);
            }
        }

        // Each vertical item maps to the tab index its layout uses, and in layouts without its tab
        // it changes nothing. The icon highlight is updated in every case.
        mytabVertical.setOnClickListener(v -> {
            if (0 == vmCount || 0 == appCount) {
                if (0 != vmCount)
                    tabHost.setCurrentTab(0);
            } else {
                tabHost.setCurrentTab(0);
            }
            myDesktopImg.setImageResource(R.drawable.tab_desktop_select);
            myAppImg.setImageResource(R.drawable.tab_myapp);
            allAppImg.setImageResource(R.drawable.tab_allapp);
        });

        myappTabVertical.setOnClickListener(v -> {
            if (0 == vmCount || 0 == appCount) {
                if (0 == vmCount)
                    tabHost.setCurrentTab(0);
            } else {
                tabHost.setCurrentTab(1);
            }
            myDesktopImg.setImageResource(R.drawable.tab_desktop);
            myAppImg.setImageResource(R.drawable.tab_myapp_select);
            allAppImg.setImageResource(R.drawable.tab_allapp);
        });

        allappTabVertical.setOnClickListener(v -> {
            if (0 == vmCount || 0 == appCount) {
                if (0 == vmCount)
                    tabHost.setCurrentTab(1);
            } else {
                tabHost.setCurrentTab(2);
            }
            myDesktopImg.setImageResource(R.drawable.tab_desktop);
            myAppImg.setImageResource(R.drawable.tab_myapp);
            allAppImg.setImageResource(R.drawable.tab_allapp_select);
        });
    }

    /**
     * Asks for confirmation before leaving. Cancel does nothing further; OK saves the user and
     * opens MainActivity.
     */
    private void confirmExit() {
        /* exit localwi login */
        CustomAlertDialog.DefaultDialog exitDialog = new CustomAlertDialog.DefaultDialog(this);
        exitDialog.setMessage(getString(R.string.confirm_exit_localwi));

        // Stores userId under ID_LAST_USER_ID in the MainActivityShared preferences before opening
        // MainActivity; commit writes synchronously. This activity is not finished here.
        exitDialog.setPositiveButton(getString(R.string.hdp_commons_ok), v -> {
            //save the user id to sharePreference
            SharedPreferences sharedPreferences = getSharedPreferences("MainActivityShared", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("ID_LAST_USER_ID", userId);
            editor.commit();
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        });

        exitDialog.setNegativeButton(getString(R.string.hdp_commons_cancel), null);
        exitDialog.create().show();
    }

    public LocalWIActivity() {
    }

    private FragmentTabHost tabHost;

    private AhdpApplication app;

    /**
     * Wraps the base context through LocaleHelper so that every resource lookup in this activity
     * uses that helper's locale.
     */
    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(LocaleHelper.onAttach(context));
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Keeps the tab host on the selected page, refreshes the highlighted tab icons, and loads the
     * data the page needs. App pages call loadAppList, which fetches only when appList is still
     * null. The desktop page fetches the VM list only when vmList is null.
     */
    @Override
    public void onPageSelected(int position) {
        Log.i("LocalWIActivity", "Page select, arg0=" + position + ", vmcount=" + vmCount + ", appcount=" + appCount);
        tabHost.setCurrentTab(position);

        if (position == 0) {
            if (0 == vmCount || 0 == appCount) {
                if (0 != appCount) {
                    tabIcons[0] = R.drawable.tab_myapp_select;
                    tabIcons[1] = R.drawable.tab_allapp;

                    loadAppList();
                } else if (0 != vmCount) {
                    tabIcons[0] = R.drawable.tab_desktop_select;

                    // Fetches the VM list the first time the desktop page is shown. A success with
                    // a list posts 9 to bind the VMs; a null reply clears the list cached in
                    // LibHDP.
                    if (vmList == null) {
                        String deviceBindingId = NetInfoUtils.getDeviceBindingIdentifier(
                                this);
                        WIInterface.getVmList(serverUrl, deviceBindingId, new WIInterface.OnResultCallback() {
                            public void onResult(Object result) {
                                GetVMListRsp rsp = (GetVMListRsp) result;
                                if (rsp == null) {
                                    LibHDP.setVmListRsp(null);
                                } else if (rsp.getResultCode() == 0) {
                                    vmList = rsp.getVms();
                                    if (vmList != null) {
                                        Message vmmessage = new Message();
                                        vmmessage.what = 9;
                                        if (LocalWIActivity.uiHandler != null) {
                                            LocalWIActivity.uiHandler.sendMessage(vmmessage);
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            } else {
                tabIcons[0] = R.drawable.tab_desktop_select;
                tabIcons[1] = R.drawable.tab_myapp;
                tabIcons[2] = R.drawable.tab_allapp;

                // The same lazy VM fetch as the desktop-only branch, used for the three-tab
                // layout.
                if (vmList == null) {
                    String deviceBindingId = NetInfoUtils.getDeviceBindingIdentifier(
                            this);
                    WIInterface.getVmList(serverUrl, deviceBindingId, new WIInterface.OnResultCallback() {
                        public void onResult(Object result) {
                            GetVMListRsp rsp = (GetVMListRsp) result;
                            if (rsp == null) {
                                LibHDP.setVmListRsp(null);
                            } else if (rsp.getResultCode() == 0) {
                                vmList = rsp.getVms();
                                if (vmList != null) {
                                    Message vmmessage = new Message();
                                    vmmessage.what = 9;
                                    if (LocalWIActivity.uiHandler != null) {
                                        LocalWIActivity.uiHandler.sendMessage(vmmessage);
                                    }
                                }
                            }
                        }
                    });
                }
                myAppFragment.onPageSwitched();
            }
        } else if (position == 1) {
            if (0 == vmCount || 0 == appCount) {
                if (0 != appCount) {
                    tabIcons[0] = R.drawable.tab_myapp;
                    tabIcons[1] = R.drawable.tab_allapp_select;

                    loadAppList();
                    myAppFragment.onPageSwitched();
                }
            } else {
                tabIcons[0] = R.drawable.tab_desktop;
                tabIcons[1] = R.drawable.tab_myapp_select;
                tabIcons[2] = R.drawable.tab_allapp;

                loadAppList();
            }
        } else if (position == 2) {
            if (0 != vmCount && 0 != appCount) {
                tabIcons[0] = R.drawable.tab_desktop;
                tabIcons[1] = R.drawable.tab_myapp;
                tabIcons[2] = R.drawable.tab_allapp_select;

                loadAppList();
                myAppFragment.onPageSwitched();
            }
        }

        // Writes tabIcons back into the tab indicators. This relies on the tab widget having
        // exactly tabIcons.length children, since both are built from the same arrays in onCreate.
        for (int i = 0; i < tabIcons.length; ++i) {
            View view = tabHost.getTabWidget().getChildAt(i);
            ImageView imageView = (ImageView) view.findViewById(R.id.tab_imageview);
            imageView.setImageResource(tabIcons[i]);
        }
    }

    /**
     * Holds the activity through a WeakReference so that the static handler does not keep a
     * destroyed activity alive. It is always constructed on the main thread, so its messages run
     * there.
     */
    static class UiHandler extends Handler {
        WeakReference<LocalWIActivity> activityRef;

        UiHandler(LocalWIActivity context) {
            activityRef = new WeakReference<LocalWIActivity>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            LocalWIActivity context = activityRef.get();

            switch (msg.what) {
                case 5:
                    //display appList
                    context.allAppFragment.setAllApps(context.appList);
                    break;
                case 6:
                    //for all app
                    context.allAppFragment.updateAppList(context.appList);
                    break;
                case 7: //add  favorite app
                {
                    final int appPosition = msg.arg1;
                    AppModel appmodel = null;
                    // Out-of-range or missing positions pass null to addFavorite instead of
                    // throwing.
                    if (appPosition >= 0 && context.appList != null && appPosition < context.appList.size()) {
                        appmodel = context.appList.get(appPosition);
                    }

                    context.myAppFragment.addFavorite(appmodel);
                    return;
                }
                case 8: //remove favorite app
                {
                    final int appPosition = msg.arg1;
                    AppModel appmodel = null;
                    if (appPosition >= 0 && appPosition < context.appList.size()) {
                        appmodel = context.appList.get(appPosition);
                    }
                    context.myAppFragment.removeFavorite(appmodel, appPosition, true);
                    return;
                }
                // Binds the VM list, sized by the shorter edge of the visible frame, then lets the
                // fragment connect automatically. Nothing happens when vmCount is 0.
                case 9:
                    //display vmList
                    if (0 < context.vmCount) {
                        Rect frame = new Rect();
                        context.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
                        int iWidth = frame.width();
                        int iHeight = frame.height();
                        // Uses the shorter edge: a 1920 by 1080 frame gives 1080.
                        int iWidthLength = iWidth > iHeight ? iHeight : iWidth;
                        context.desktopFragment.bindVmModels(context.vmList, iWidthLength);
                        context.desktopFragment.autoConnect();
                    }
                    break;
                case 12:
                    context.allAppFragment.setAllApps(context.appList);
                    break;
                case 14: {
                    View appView = context.findViewById(msg.arg1);
                    if (appView != null) {
                        ((ImageView) appView).setImageResource(msg.arg2);
                    }
                    break;
                }
                // Reads the position but takes no action.
                case 15:
                    final int appPosition = msg.arg1;
                    break;
                case 16:
                    context.myAppFragment.showEmptyView();
                    break;
                // arg1 1 shows the empty views of both app fragments, and arg1 2 hides them; any
                // other value changes nothing.
                case 17: {
                    final int nType = msg.arg1;
                    if (nType == 1) {
                        context.myAppFragment.showEmptyView();
                        context.allAppFragment.showNoAppText();
                    } else if (nType == 2) {
                        context.myAppFragment.hideEmptyView();
                        context.allAppFragment.hideNoAppText();
                    }
                }
                break;
                // Posted by onConnect and onKeepAlive after a fresh list arrives. It binds the
                // list like message 9, without autoConnect, and then opens the VM at
                // selectedVmIndex.
                case 21:
                    //display vmList
                    if (0 < context.vmCount) {
                        Rect frame = new Rect();
                        context.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
                        int iWidth = frame.width();
                        int iHeight = frame.height();
                        int iWidthLength = iWidth > iHeight ? iHeight : iWidth;
                        context.desktopFragment.bindVmModels(context.vmList, iWidthLength);
                    }

                    if (context.vmList != null) {
                        VmModel vmModel = context.vmList.get(context.selectedVmIndex);
                        context.onVmOpen(vmModel);
                    }

                    break;
                // Posted by onCustomProgressCancel to abort the pending WIInterface request.
                case Constants.HTTP_CANCEL:
                    WIInterface.cancelRequest();
                    break;
                // The handler is also given to PlusActionProvider in onCreate, so this message can
                // come from outside this class.
                case Constants.CHANGE_PWD_ACTIVITY:
                    context.changePassword();
                    break;
            }
        }
    }

    /**
     * Posts to the UI thread so callbacks on other threads can call it. It does nothing when no
     * dialog exists, and clearing the field lets the next showProgress build a fresh dialog.
     */
    final void dismissProgress() {
        this.runOnUiThread(() -> {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
                Log.i(TAG, "m_progressDialog.hide()");
            }

        });
    }

    /**
     * Reuses an existing dialog. The flag b takes effect only when a new dialog is created.
     */
    private void showProgress(boolean b) {
        this.runOnUiThread(() -> {
            if (progressDialog == null) {
                progressDialog = new CustomProgressDialog(this, b, this);
            }
            progressDialog.show();
        });
    }

    /**
     * Requests an app session with the stored token. Success leads to loadAppSession; either
     * token-expiry code renews the token and repeats with the same retry flag. Other codes and a
     * null reply dismiss the progress and report the error; code -10 is not reported.
     */
    private void appLogon(boolean retry, final AppModel app) {
        showProgress(true);

        // Null unless this is an emergency login, in which case "ok" is sent.
        String confirmed = null;
        if (emergencyLogin) {
            confirmed = "ok";
        }

        final boolean retry1 = retry;
        WIInterface.OnResultCallback callback = new WIInterface.OnResultCallback() {

            public void onResult(Object result) {
                AppLogonRsp rsp = (AppLogonRsp) result;
                if (rsp != null) {
                    if (rsp.getResultCode() == 0) {
                        // Both calls are posted to the UI thread in order, so the first dialog is
                        // dropped and a new one is built with false for the launch phase.
                        dismissProgress();
                        showProgress(false);
                        loadAppSession(rsp, app);

                    } else if (rsp.getResultCode() == 410409 || rsp.getResultCode() == 410202) {
                        char[] password = AuthUtils.getToken(userName);
                        boolean renewed;
                        renewed = reGetToken(serverUrl, userName, password, LocalWIActivity.this, Constants.domainNum);
                        AuthUtils.clearPasswd(password);
                        if (renewed == false) {
                            finish();
                            return;
                        }

                        appLogon(retry1, app);
                    } else {
                        if (retry1 && LocalWIActivity.uiHandler != null) {
                            Message vmmessage = new Message();
                            vmmessage.what = 11;
                            LocalWIActivity.uiHandler.sendMessage(vmmessage);
                        }
                        dismissProgress();
                        int nResultCode = rsp.getResultCode();
                        // Code -10 closes the progress dialog without any message; every other
                        // code goes to the error handler.
                        if (-10 == nResultCode) {
                        } else {
                            errorHandler.showErrorCode(nResultCode);
                        }
                    }
                } else {
                    if (retry1 && LocalWIActivity.uiHandler != null) {
                        Message vmmessage = new Message();
                        vmmessage.what = 11;
                        LocalWIActivity.uiHandler.sendMessage(vmmessage);
                    }
                    dismissProgress();
                    errorHandler.showToast(getString(R.string.connect_wi_error));
                }
            }
        };

        // The token is fetched for this request and cleared once WIInterface.appLogon returns.
        char[] token = AuthUtils.getToken(userName);
        WIInterface.appLogon(serverUrl, app, userName, domain, token, deviceBindingId, clientType,
                localIpAddress, appVersion, osType, confirmed, Constants.domainNum, callback);
        AuthUtils.clearPasswd(token);
    }

    /**
     * Turns a launch URL into session parameters and starts the connection. A URL that cannot be
     * parsed stops here with only a log entry; parameters that VersionUtils.isHdpV2 accepts get a
     * not-supported toast instead of a launch.
     */
    private void connectBackground(String url) {
        Log.i("LocalWIActivity", "Begin doConnectBackground, url: ");
        HwCloudParam hwCloudParam = HwCloudParam.parse(this.serverUrl, url);
        if (hwCloudParam == null) {
            Log.e("LocalWIActivity", "doConnectBackground failed! hwCloudParam is null");
            return;
        }

        if (VersionUtils.isHdpV2(hwCloudParam)) {
            Toast.makeText(this, getResources().getString(R.string.not_support_cs), Toast.LENGTH_SHORT).show();
            return;
        } else {
            final String tmpUrl = url;
            // The certificate check runs asynchronously. On failure it dismisses the progress and
            // shows the Connect_ErrorCode_6033 message; on success it names the VM and launches.
            WIActivity.verifyVagCert(hwCloudParam, verificationResult -> {
                if (!verificationResult) {
                    Log.e("LocalWIActivity", "verify vag cert failed");

                    dismissProgress();
                    errorHandler.showHdpError(LocalWIActivity.this.getString(R.string.Connect_ErrorCode_6033));
                } else {
                    SessionType.setVmName(hwCloudParam.vmName);
                    String macAddress = NetInfoUtils.getMacAddress();
                    // Here app is the AhdpApplication field, not an AppModel. The outcome of
                    // launchVm arrives later through onVmStateChanged.
                    vmServiceUtil.connection.launchVm(serverUrl, tmpUrl, macAddress, vmServiceUtil.launchParam,
                            app.getOpenId(),
                            app.getUserId_2(),
                            app.getAccessToken());
                }
            });
        }
    }

    /**
     * Same pattern as appLogon, but for currentVm. After a token error the logon repeats only after
     * a successful renewal; when no renewal can be tried (passwordRight != 1) the error is shown.
     */
    private void vmLogon() {
        String confirmed = null;

        if (emergencyLogin) {
            confirmed = "ok";
        }

        WIInterface.OnResultCallback callback = new WIInterface.OnResultCallback() {
            public void onResult(Object result) {
                VmLogonRsp rsp = (VmLogonRsp) result;
                // Either token-expiry code is handled first, and the progress dialog is closed
                // before renewal. The repeated vmLogon does not show it again.
                if (rsp != null && (rsp.getResultCode() == 410409 || rsp.getResultCode() == 410202)) {
                    dismissProgress();

                    // Login timeout or the session is invalid need reGetToken
                    if (passwordRight == 1) {
                        char[] password = AuthUtils.getToken(userName);
                        boolean renewed;
                        renewed = reGetToken(serverUrl, userName, password, LocalWIActivity.this, Constants.domainNum);
                        AuthUtils.clearPasswd(password);
                        if (renewed == false) {
                            finish();
                            return;
                        }
                    } else {
                        errorHandler.showErrorCode(rsp.getResultCode());
                        return;
                    }

                    vmLogon();
                } else if (rsp != null && rsp.getResultCode() == 0) {
                    dismissProgress();
                    showProgress(false);
                    loadVmSession(rsp);
                } else if (rsp != null && rsp.getResultCode() == 6033) {

                    dismissProgress();
                    if (rsp != null) {
                        errorHandler.showErrorCode(rsp.getResultCode());
                    }
                } else {
                    if (rsp != null) {
                        int nResultCode = rsp.getResultCode();
                        if (-10 == nResultCode) {
                        } else {
                            errorHandler.showErrorCode(nResultCode);
                        }
                    } else {
                        errorHandler.showToast(getString(R.string.connect_wi_error));
                    }
                    dismissProgress();
                }

            }
        };

        // As in appLogon, the token is read for the call and cleared right after
        // WIInterface.vmLogon returns.
        char[] password = AuthUtils.getToken(userName);
        WIInterface.vmLogon(serverUrl, currentVm, userName, domain, password, deviceBindingId, clientType,
                localIpAddress, appVersion, osType, confirmed, Constants.domainNum, callback);
        AuthUtils.clearPasswd(password);
    }

    /**
     * Refreshes the static device values sent with each logon. The binding id and local IP are
     * read from the current network state on every call.
     */
    private void initDeviceInfo() {
        deviceBindingId = NetInfoUtils.getDeviceBindingIdentifier(this);
        clientType = "accessclient_android";
        localIpAddress = NetInfoUtils.getLocalIpAddress(this);
        appVersion = VersionUtils.getAppVersionName(this);
        osType = "ANDROID";
    }

    /**
     * Builds the launch URL for an app session: the prefix, the reply's command string, the farm
     * id appended directly, then "&userSid=" with the user's sid. For example, the command
     * "a=1&farmId=" with farm 9 and sid S gives "…/a=1&farmId=9&userSid=S". The user name is set
     * on the reply first so that toCmd can include it.
     */
    public void loadAppSession(AppLogonRsp appLoginRsp, AppModel app) {
        Log.i("LocalWIActivity", "Begin load hwcloud, start SBC HDPClient.");
        appLoginRsp.setUserName(this.userName);
        String appSessionUrl = appLoginRsp.toCmd();
        String url = "hwcloud://localhost/" + appSessionUrl;

        StringBuilder builder = new StringBuilder(url);
        builder.append(app.getFarmId());
        builder.append("&userSid=");
        builder.append(app.getUserSid());

        url = builder.toString();
        // A session type of "2" marks an app session of type SESSION_SBC_APP; any other value
        // becomes SESSION_SBC_APS.
        if (appLoginRsp.getSessionType().equals("2")) {
            SessionType.setSessionTypeApp(true);
            SessionType.setSessionType(SessionType.SESSION_SBC_APP);
        } else {
            SessionType.setSessionTypeApp(false);
            SessionType.setSessionType(SessionType.SESSION_SBC_APS);
        }

        connectBackground(url);
    }

    /**
     * Builds the VDI launch URL from the reply and the farm id of currentVm, so currentVm must be
     * the VM that was logged on.
     */
    public void loadVmSession(VmLogonRsp appLoginRsp) {
        Log.i("LocalWIActivity", "Begin load hwcloud, start VDI HDPClient.");
        String appSessionUrl = appLoginRsp.toCmd(currentVm.getFarmId());
        String url = "hwcloud://localhost/" + appSessionUrl;

        SessionType.setSessionTypeApp(false);
        SessionType.setSessionType(SessionType.SESSION_VDI);

        connectBackground(url);
    }

    /**
     * Opens the password screen with request code 2003. onActivityResult stores the new password
     * when that screen returns result 1.
     */
    public void changePassword() {
        Intent changeUserPwdIntent = new Intent(LocalWIActivity.this, ChangeUserPwdActivity.class);
        changeUserPwdIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle chageUserpwdBundle = new Bundle();
        chageUserpwdBundle.putString("servername", this.serverName);
        chageUserpwdBundle.putString("serverurl", this.serverUrl);
        chageUserpwdBundle.putString("username", this.userName);
        chageUserpwdBundle.putString("userpassword", this.userPassword);
        chageUserpwdBundle.putInt("_id", this.userId);
        chageUserpwdBundle.putInt("userrememberpassword", this.rememberPassword);
        chageUserpwdBundle.putString("domain", this.domain);
        chageUserpwdBundle.putInt("ignorecert", this.ignoreCert);
        chageUserpwdBundle.putBoolean("isLogin", false);
        changeUserPwdIntent.putExtras(chageUserpwdBundle);
        this.startActivityForResult(changeUserPwdIntent, 2003);
    }

    /**
     * Fetches the app list only when none is cached and apps exist. A successful reply is stored,
     * shown (message 5) and cached in LibHDP. Icons are then fetched, favorites are announced one
     * by one (7) or as none (16), and the all-apps list is refreshed (6).
     */
    public void loadAppList() {
        if (appList == null && appCount != 0) {
            Log.i("LocalWIActivity", "Start get app list.");

            //need to get app list from server
            WIInterface.getAppList(serverUrl, new WIInterface.OnResultCallback() {
                public void onResult(Object result) {
                    GetVMListRsp rsp = (GetVMListRsp) result;
                    if (rsp != null) {
                        char[] password = AuthUtils.getToken(userName);
                        if (rsp.getResultCode() == 410409 || rsp.getResultCode() == 410202) {
                            boolean renewed;
                            renewed = LocalWIActivity.this.reGetToken(serverUrl, userName, password,
                                    LocalWIActivity.this, Constants.domainNum);

                            if (renewed == false) {
                                LocalWIActivity.this.finish();
                                return;
                            }
                            // After renewal the request is re-issued with this same callback.
                            // Nulling rsp keeps the rest of this pass from storing anything, and
                            // the new reply runs the whole callback again.
                            rsp = null;
                            WIInterface.getAppList(serverUrl, this);
                        }

                        AuthUtils.clearPasswd(password);
                        if (rsp != null && rsp.getResultCode() == 0) {
                            appList = rsp.getAppInfos();
                            if (appList == null) {
                                return;
                            }
                            Message apmessage = new Message();
                            apmessage.what = 5;
                            if (LocalWIActivity.uiHandler != null) {
                                LocalWIActivity.uiHandler.sendMessage(apmessage);
                            }

                            LibHDP.setAppListRsp(rsp);
                        }

                        WIInterface.getAppIcon(serverUrl, appList, iconRsp -> {
                            if (iconRsp != null && iconRsp.getIconInfos() != null) {
                                for (IconInfoModel icon : iconRsp.getIconInfos()) {
                                    String imagestring = icon.getIcon();
                                    String appIDString = icon.getAppId();
                                    int appIndex = 0;
                                    for (AppModel iterator : appList) {
                                        if (iterator.getAppId().equals(appIDString)) {
                                            // appIndex counts the iterator's position, so
                                            // get(appIndex) is the same entry. Apps of type 1 and
                                            // icons without image data get the tab_desktop
                                            // drawable; all others are decoded from the icon
                                            // string.
                                            if (1 == appList.get(
                                                    appIndex).getAppType() || imagestring == null) {
                                                iterator.setIcon(BitmapFactory
                                                        .decodeResource(getResources(),
                                                                R.drawable.tab_desktop));
                                            } else {
                                                Bitmap bit = LibHDP.stringToBitmap(imagestring);
                                                iterator.setIcon(bit);
                                            }
                                        }
                                        ++appIndex;
                                    }
                                }
                                //have set favorite ,notify favorite fragment
                                boolean isNoFavorite = true;
                                // A second pass that forces the default icon on type-1 apps and
                                // posts message 7 with the index of each favorite. If no favorite
                                // is found, message 16 shows the empty my-apps view.
                                int i = 0;
                                for (AppModel appModel : appList) {
                                    Bitmap bit;
                                    if (1 == appModel.getAppType()) {
                                        bit = BitmapFactory.decodeResource(getResources(),
                                                R.drawable.tab_desktop);
                                        appList.get(i).setIcon(bit);
                                    }

                                    if (appList.get(i) != null &&
                                            appList.get(i).getFavoriteFlag() == 1) {
                                        Message favMessage = new Message();
                                        favMessage.what = 7;
                                        favMessage.arg1 = i;
                                        favMessage.arg2 = i;
                                        if (LocalWIActivity.uiHandler != null) {
                                            LocalWIActivity.uiHandler.sendMessage(favMessage);
                                        }

                                        isNoFavorite = false;
                                    }
                                    ++i;
                                }

                                if (isNoFavorite) {
                                    Message noFavMessage = new Message();
                                    noFavMessage.what = 16;
                                    if (LocalWIActivity.uiHandler != null) {
                                        LocalWIActivity.uiHandler.sendMessage(noFavMessage);
                                    }
                                }

                                //refresh if imagestring update
                                Message apmessage = new Message();
                                apmessage.what = 6;
                                if (LocalWIActivity.uiHandler != null) {
                                    LocalWIActivity.uiHandler.sendMessage(apmessage);
                                }

                                dismissProgress();
                                loading = false;
                            }
                        });
                    }
                }
            });
        } else {
            // This branch makes no request; it only logs the size of the cached list.
            Log.i("LocalWIActivity", "Start check app list, size: " + appList.size());
        }
    }

    /**
     * Resets loading so that cancelling the logon progress does not finish the activity, and
     * refreshes the device info before logging on.
     */
    @Override
    public void onAppItemClick(AppModel app) {
        if (app == null) {
            return;
        }

        loading = false;

        initDeviceInfo();

        //Call login
        loginApp(app);
    }

    /**
     * Any reply, success or not, only closes the progress dialog; the result is not inspected.
     */
    @Override
    public void onForceShutdown(VmModel model, boolean checkState) {
        showProgress(true);

        currentVm = model;
        //Call forceshutdown
        WIInterface.stopUserVM(serverUrl, userName, domain, model, checkState, Constants.domainNum,
                rsp -> dismissProgress());
    }

    @Override
    public void onRestart2(VmModel model, boolean checkState) {
        showProgress(true);

        currentVm = model;

        //Call restart
        WIInterface.rebootVM(serverUrl, userName, domain, model, checkState, Constants.domainNum,
                rsp -> dismissProgress());
    }

    /**
     * Records the VM for vmLogon and loadVmSession, shows the progress, and refreshes the device
     * info before the logon.
     */
    @Override
    public void onVmOpen(VmModel vm) {
        if (vm == null) {
            return;
        }

        Log.i("LocalWIActivity", "onStartConnect: Start connect the VM, vmname: " + vm.getName());
        loading = false;
        showProgress(true);
        currentVm = vm;

        initDeviceInfo();


        //Call login
        vmLogon();
    }

    /**
     * The state callback may arrive off the main thread, so all handling is moved to the UI
     * thread. States other than 3, 10 and 11 are ignored.
     */
    @Override
    public void onVmStateChanged(final HwCloudParam param, final int state, final int suberrid, final int unused) {
        final int subErrorId = suberrid;
        LocalWIActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (state) {
                    case 3: {
                        // vm ready: stop listening to the vm service and hand the parameters over
                        VmServiceUtil util = vmServiceUtil;
                        android.util.Log.i("TrampolineAui", "Begin vmReady");
                        IVmService service = util.vmService;
                        if (service != null) {
                            try {
                                service.unregisterCallback(util.vmCallback);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                        if (util.listener != null) {
                            util.listener.onVmParamReady(param);
                        }
                        dismissProgress();
                        break;
                    }
                    case 11:
                        vmServiceUtil.connection.termVm();
                        dismissProgress();
                        // subErrorId appears as the error code in the dialog. State 10 passes 0,
                        // so its dialog shows only the message.
                        displayResultCode(LocalWIActivity.this, R.string.Connect_ConnectVmError, subErrorId);
                        break;
                    case 10:
                        vmServiceUtil.connection.termVm();
                        dismissProgress();
                        displayResultCode(LocalWIActivity.this, R.string.Connect_ErrorCode_6033, 0);
                        break;
                    default:
                        break;
                }

            }
        });
    }

    /**
     * Ignores parameters that belong to another launch by comparing instance ids. A match starts
     * SessionActivity with request code 1000, and onActivityResult handles its return.
     */
    @Override
    public void onVmParamReady(HwCloudParam hwCloudParam) {
        Log.i("LocalWIActivity", "onVmReady begin, mInstanceID: " + vmServiceUtil.instanceId);
        if (hwCloudParam == null)
            return;

        Log.i("LocalWIActivity", "hwCloudParam.getInstanceID: " + hwCloudParam.getInstanceID());
        if (vmServiceUtil.instanceId.equals(hwCloudParam.getInstanceID())) {
            Intent sessionintent = new Intent(this, SessionActivity.class);
            Bundle sessionbundle = new Bundle();
            sessionbundle.putBoolean("isEmergencyLogin", emergencyLogin);
            sessionbundle.putString("serverurl", this.serverUrl);
            sessionbundle.putInt("_id", this.userId);
            sessionbundle.putString("username", this.userName);
            sessionintent.putExtra("cloud_login_mode", 1001);
            sessionintent.putExtra("extra_hw_cloud_param", hwCloudParam);
            sessionintent.putExtras(sessionbundle);
            startActivityForResult(sessionintent, 1000);
        }
    }

    /**
     * Refreshes the VM list. Success posts 21, which rebinds the list and opens the VM at
     * selectedVmIndex. Either token-expiry code either ends a guest login or renews from the
     * stored password and repeats with this callback; other codes, except -10, are shown and close
     * the progress.
     */
    @Override
    public void onKeepAlive() {
        String deviceBindingId = NetInfoUtils.getDeviceBindingIdentifier(this);
        WIInterface.getVmList(serverUrl, deviceBindingId, new WIInterface.OnResultCallback() {

            public void onResult(Object result) {
                GetVMListRsp rsp = (GetVMListRsp) result;
                if (rsp != null) {
                    if (rsp.getResultCode() == 0) {
                        vmList = rsp.getVms();
                        if (vmList != null) {
                            Message vmmessage = new Message();
                            vmmessage.what = 21;
                            if (LocalWIActivity.uiHandler != null) {
                                LocalWIActivity.uiHandler.sendMessage(vmmessage);
                            }
                        }
                    } else if (rsp.getResultCode() == 410409 || rsp.getResultCode() == 410202) {
                        Log.i("LocalWIActivity", "Login timeout or the session is invalid, need reGetToken. isAnonymous=" +
                                guestLogin);
                        if (guestLogin == 1) {
                            errorHandler.showErrorCode(rsp.getResultCode());
                            finish();
                        } else {
                            serverListAdapter = new ServerListAdapter(LocalWIActivity.this);
                            serverListAdapter.openDatabase();
                            // Renewal here uses the encrypted password saved in the server list
                            // database for userId, decrypted with KmcEncrypter, rather than the
                            // AuthUtils token.
                            Cursor c = serverListAdapter.getServerById(userId);
                            if (c != null && c.moveToFirst()) {
                                String eccPassword = c.getString(c.getColumnIndex("userpassword"));
                                char[] password = KmcEncrypter.decryptPassWord(eccPassword);

                                boolean renewed;

                                renewed = reGetToken(serverUrl, userName, password, LocalWIActivity.this,
                                        Constants.domainNum);
                                if (renewed == false) {
                                    finish();
                                    return;
                                }

                                AuthUtils.clearPasswd(password);

                                String deviceBindingId = NetInfoUtils.getDeviceBindingIdentifier(
                                        LocalWIActivity.this);
                                WIInterface.getVmList(serverUrl, deviceBindingId, this);
                            } else {
                                serverListAdapter.close();
                            }
                        }
                    } else if (rsp.getResultCode() != 0 && rsp.getResultCode() != -10) {
                        errorHandler.showErrorCode(rsp.getResultCode());
                        dismissProgress();
                    }
                }
            }
        });
    }

    /**
     * Jumps to the all-apps tab, which is index 1 without VMs and 2 otherwise.
     */
    @Override
    public void onSwitchTab() {
        int tabID;
        if (vmCount == 0) {
            tabID = 1;
        } else {
            tabID = 2;
        }
        tabHost.setCurrentTab(tabID);
    }

    /**
     * Stores the chosen index before requesting a fresh VM list. Message 21 then opens
     * vmList.get(selectedVmIndex) from the new list, so the index refers to the refreshed list.
     */
    @Override
    public void onConnect(int vmIndex) {
        selectedVmIndex = vmIndex;

        Log.i("LocalWIActivity", "enterVM begin.");
        showProgress(true);
        String deviceBindingId = NetInfoUtils.getDeviceBindingIdentifier(this);
        WIInterface.getVmList(serverUrl, deviceBindingId, new WIInterface.OnResultCallback() {

            public void onResult(Object result) {
                GetVMListRsp rsp = (GetVMListRsp) result;
                if (rsp != null) {
                    if (rsp.getResultCode() == 0) {
                        vmList = rsp.getVms();
                        if (vmList != null) {
                            Message vmmessage = new Message();
                            vmmessage.what = 21;
                            if (LocalWIActivity.uiHandler != null) {
                                LocalWIActivity.uiHandler.sendMessage(vmmessage);
                            }
                        }
                    } else if (rsp.getResultCode() == 410409 || rsp.getResultCode() == 410202) {
                        Log.i("LocalWIActivity", "Login timeout or the session is invalid, need reGetToken. isAnonymous=" +
                                guestLogin);
                        if (guestLogin == 1) {
                            errorHandler.showErrorCode(rsp.getResultCode());
                            finish();
                        } else {
                            serverListAdapter = new ServerListAdapter(LocalWIActivity.this);
                            serverListAdapter.openDatabase();
                            Cursor c = serverListAdapter.getServerById(userId);
                            if (c != null && c.moveToFirst()) {
                                String eccPassword = c.getString(c.getColumnIndex("userpassword"));
                                char[] password = KmcEncrypter.decryptPassWord(eccPassword);

                                boolean renewed;

                                renewed = reGetToken(serverUrl, userName, password, LocalWIActivity.this,
                                        Constants.domainNum);
                                if (renewed == false) {
                                    finish();
                                    return;
                                }

                                AuthUtils.clearPasswd(password);

                                String deviceBindingId = NetInfoUtils.getDeviceBindingIdentifier(
                                        LocalWIActivity.this);
                                WIInterface.getVmList(serverUrl, deviceBindingId, this);
                            } else {
                                serverListAdapter.close();
                            }
                        }
                    } else if (rsp.getResultCode() != 0 && rsp.getResultCode() != -10) {
                        errorHandler.showErrorCode(rsp.getResultCode());
                        dismissProgress();
                    }
                }

            }
        });
    }

    /**
     * Goes through the same toggle as favoriteApp, so the removal happens only when the app's flag
     * is not 0. It returns true before the server replies.
     */
    @Override
    public boolean onDeleteFavorite(AppModel app, int index) {
        Log.i("LocalWIActivity", "Begin delete favorite app, appname: " + app.getName());
        favoriteApp(app, index);
        return true;
    }

    @Override
    public void onLoginDone(LoginRSP rsp, int requestID) {
    }

    @Override
    public void onGetVmlistDone(GetVMListRsp rsp, int requestID) {
    }

    /**
     * Request 2003 with result 1 stores the changed password and its decrypted token. Request 1000
     * is the return from SessionActivity: it may log off app sessions, terminates the VM on
     * RESULT_OK, and always closes the progress dialog.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == 2003 && resultCode == 1) {
            // store the changed password
            this.userPassword = intent.getStringExtra("CHANGE_PWD");
            if (this.userPassword != null) {
                String encryPassword = KmcEncrypter.decrypt(this.userPassword);
                AuthUtils.setToken(encryPassword, userName);
            }
        } else if (requestCode == 1000) {
            Log.i("LocalWIActivity", "R.layout.activity_session, resultCode=" + resultCode);

            // onPause nulled the handler while SessionActivity was in front, and onActivityResult
            // runs before onResume, so the handler is recreated here for the postDelayed call
            // below.
            if (uiHandler == null)
                uiHandler = new UiHandler(this);
            if (intent != null) {
                final boolean logoffRes = intent.getBooleanExtra("extra_hw_shutdown_vm", false);
                final HwCloudParam hwcloudParam = intent.getParcelableExtra("extra_hw_cloud_param");
                if (logoffRes && hwcloudParam != null) {

                    // Lists the user's sessions on the launch server and logs off each one of type
                    // 2 while the current session type is app. A token expiry renews the token and
                    // repeats this request with the same callback; failures are only logged.
                    WIInterface.getSessionInfo(hwcloudParam.srvUrl, AuthUtils.getUser(), LibHDP.getDomain(), Constants.domainNum, new WIInterface.OnResultCallback() {

                        public void onResult(Object result) {
                            SessionInfoRsp rsp = (SessionInfoRsp) result;

                            if (rsp == null) {
                                Log.i("LocalWIActivity", "logoffAPSSession failed! getSessionInfo failed!");
                            } else if (rsp.getResultCode() == 0) {
                                if (rsp.getSessionInfoList() != null && rsp.getSessionInfoList().size() > 0) {

                                    for (SessionInfo sessionInfo : rsp.getSessionInfoList()) {
                                        if (sessionInfo.getSessionType() == 2 && SessionType.isSessionTypeApp()) {

                                            WIInterface.logoffSession(hwcloudParam.srvUrl, hwcloudParam.farmId,
                                                    sessionInfo.getSessionInfoId(), LocalWIActivity.this);
                                        }
                                    }
                                }

                            } else if (rsp.getResultCode() == 410409 || rsp.getResultCode() == 410202) {
                                char[] password = AuthUtils.getToken(AuthUtils.getUser());
                                boolean renewed = WIInterface.reGetToken(hwcloudParam.srvUrl,
                                        AuthUtils.getUser(), password, LocalWIActivity.this, Constants.domainNum);
                                AuthUtils.clearPasswd(password);
                                if (!renewed) {
                                    Log.i("LocalWIActivity", "logoffAPSSession failed! reGetToken failed!");
                                    return;
                                }

                                WIInterface.getSessionInfo(hwcloudParam.srvUrl, AuthUtils.getUser(), LibHDP.getDomain(), Constants.domainNum, this);
                            }
                        }
                    });
                }
            }

            // Terminates the VM connection 35 ms later on the main thread.
            if (resultCode == RESULT_OK) {
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "onActivityResult: Before vmTerm. ");
                        vmServiceUtil.connection.termVm();
                    }
                }, 35);
            } else if (resultCode == 202) {
                errorHandler.showToastMessage(getString(R.string.no_active_app_confirm_exit));
            }
            dismissProgress();

        }

    }

    /**
     * Replaces the default finish with the exit confirmation dialog.
     */
    @Override
    public void onBackPressed() {
        confirmExit();
    }

    /**
     * Landscape uses the vertical tab column and portrait the horizontal tab host. When apps
     * exist, the my-apps grid is updated with 5, 3 in landscape and 4, 4 in portrait.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            adjustTabLayout();
        } else {
            tabHost.setVisibility(View.VISIBLE);
            LinearLayout tabVerticle = (LinearLayout) findViewById(R.id.verticleLayout);
            tabVerticle.setVisibility(View.GONE);
        }

        if (0 != appCount) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                myAppFragment.updateGrid(5, 3, newConfig.orientation);
            } else {
                myAppFragment.updateGrid(4, 4, newConfig.orientation);
            }
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Startup order matters here. The service binding and watchdog come first; then the extras are
     * parsed, and the activity finishes on bad input; then the layout and tabs are built, and the
     * handler is created before any message is posted. Cached lists are handed over next, and
     * vmServiceUtil is created last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("LocalWIActivity", "onCreate.");
        super.onCreate(savedInstanceState);


        AhdpApplication.getInstance().addActivity(this);
        this.app = (AhdpApplication) getApplication();
        clipboardManager = (ClipboardManager) getSystemService(
                Context.CLIPBOARD_SERVICE);

        // The cache service supplies the clipboard message. serviceBound is set when the bind
        // succeeds, so onDestroy releases the binding even before the connection arrives.
        Intent serviceIntent = new Intent(this, MemCacheService.class);
        serviceIntent.setAction(IMemCacheService.class.getName());
        serviceBound = bindService(serviceIntent, serviceConnection,
                Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        fullScreenUtils = new FullScreenUtils(this);

        fullScreenUtils.hideStatusOrNavigationBar();

        LocalWIActivity.this.showProgress(true);
        if (null != wiTimer) {
            wiTimer.cancel();
            wiTimer.purge();
            wiTimer = null;

        }
        // If the progress dialog is still showing after 25000 ms, the watchdog shows a
        // wait-timeout toast and closes it. Any timer from an earlier call is cancelled first.
        TimerTask task = new TimerTask() {
            public void run() {
                if (null != LocalWIActivity.this.progressDialog && true ==
                        LocalWIActivity.this.progressDialog.isShowing()) {
                    LocalWIActivity.this.runOnUiThread(() ->
                    Toast.makeText(LocalWIActivity.this, R.string.wait_timeout,
                            Toast.LENGTH_SHORT).show());
                    LocalWIActivity.this.dismissProgress();
                }
            }

        };

        wiTimer = new Timer();
        wiTimer.schedule(task, 25000);

        // Stays true until the cached-list handling below or the icon callback resets it, so
        // cancelling the first progress dialog finishes the activity.
        loading = true;
        Intent loginIntent = this.getIntent();
        if (loginIntent == null) {
            return;
        }
        Bundle extras = null;
        boolean analyzeParam = true;
        extras = loginIntent.getExtras();

        // If the extras are null, the first getInt throws; the exception is caught here and leads
        // to finish below.
        try {
            this.userId = extras.getInt("_id");
            this.rememberPassword = extras.getInt("userrememberpassword");
            this.serverName = extras.getString("servername");
            this.vmCount = extras.getInt("vmcount");
            this.appCount = extras.getInt("appcount");
            this.cloudMode = extras.getString("cloudmode");
        } catch (Exception e) {
            Log.e("LocalWIActivity", "Get parameter failed! exception: " + e.getMessage());
            analyzeParam = false;
        }

        if (analyzeParam) {
            serverUrl = extras.getString("serverurl");
            if (TextUtils.isEmpty(serverUrl)) {
                Log.e("LocalWIActivity", "Read ServerUrl Error!");
                analyzeParam = false;
            } else {
                // The launcher hands the address encrypted, the login screens plain.
                if (KmcEncrypter.IsEncrypted(serverUrl)) {
                    serverUrl = KmcEncrypter.decrypt(serverUrl);
                }
                serverUrl = serverUrl.toLowerCase(Locale.ENGLISH);
            }
        }

        if (analyzeParam) {
            userName = extras.getString("username");

            if (TextUtils.isEmpty(userName)) {
                Log.e("LocalWIActivity", "Read UserName Error!");
            }

            if (KmcEncrypter.IsEncrypted(userName)) {
                userName = KmcEncrypter.decrypt(userName);
            }
        }

        if (analyzeParam) {
            userPassword = extras.getString("userpassword");
            // A password is required, but a decryption failure is only logged, and in that case no
            // token is stored.
            if (TextUtils.isEmpty(userPassword)) {
                Log.e("LocalWIActivity", "Read UserPassword Error!");
                analyzeParam = false;
            } else {
                String token;
                try {
                    token = KmcEncrypter.decrypt(userPassword);
                    AuthUtils.setToken(token, userName);
                } catch (Exception e) {
                    Log.v("LocalWIActivity", "Decrypt Error!");
                }
            }
        }

        if (analyzeParam == false) {
            Log.e("LocalWIActivity", "analyzeParam failed finish");
            finish();
            return;
        }

        if (!serverUrl.startsWith("https://") && !serverUrl.startsWith("http://")) {
            serverUrl = "https://" + serverUrl;
        } else if (!serverUrl.startsWith("https://") && serverUrl.startsWith(
                "http://")) {
            serverUrl = "https://" + serverUrl.substring(7);
        }

        this.domain = extras.getString("domain");
        this.ignoreCert = extras.getInt("ignorecert");
        this.guestLogin = extras.getInt("guestlogin");
        this.emergencyLogin = extras.getBoolean("isEmergencyLogin");
        this.passwordRight = extras.getInt("ispasswordright");

        errorHandler = new HandleErrorCode(this, serverUrl);

        setContentView(R.layout.main_tab_layout);

        Log.i("LocalWIActivity", "analyzeParam success vmcount:" + vmCount + " appcount:" + appCount);
        final ImageView myDesktopImg = (ImageView) findViewById(R.id.mydesktop_im);
        final ImageView myAppImg = (ImageView) findViewById(R.id.myapp_im);
        final ImageView allAppImg = (ImageView) findViewById(R.id.allapp_im);

        TextView myDesktopTv = (TextView) findViewById(R.id.mydesktop_tx);
        TextView myAppTv = (TextView) findViewById(R.id.myapp_tx);
        TextView allAppTv = (TextView) findViewById(R.id.allapp_tx);

        // vmCount 0 selects the two app tabs whatever appCount is; appCount 0 alone selects the
        // single desktop tab; otherwise all three tabs are used.
        if (0 == vmCount) {
            fragmentClasses = new Class[2];
            fragmentClasses[0] = MyAppFragment.class;
            fragmentClasses[1] = AllAppFragment.class;

            tabIcons = new int[2];
            tabIcons[0] = R.drawable.tab_myapp_select;
            tabIcons[1] = R.drawable.tab_allapp;

            tabTitles = new int[2];
            tabTitles[0] = R.string.my_app;
            tabTitles[1] = R.string.all_app;

            tabTags = new String[2];
            tabTags[0] = "";
            tabTags[1] = "";

            myDesktopImg.setImageResource(R.drawable.tab_desktop);
            myAppImg.setImageResource(R.drawable.tab_myapp_select);
            allAppImg.setImageResource(R.drawable.tab_allapp);

            myDesktopTv.setText(R.string.my_desktop);
            myAppTv.setText(R.string.my_app);
            allAppTv.setText(R.string.all_app);
        } else if (0 == appCount) {
            fragmentClasses = new Class[1];
            fragmentClasses[0] = DesktopFragment.class;

            tabIcons = new int[1];
            tabIcons[0] = R.drawable.tab_desktop_select;

            tabTitles = new int[1];
            tabTitles[0] = R.string.my_desktop;

            tabTags = new String[1];
            tabTags[0] = "";

            myDesktopImg.setImageResource(R.drawable.tab_desktop_select);
            myAppImg.setImageResource(R.drawable.tab_myapp);
            allAppImg.setImageResource(R.drawable.tab_allapp);

            myDesktopTv.setText(R.string.my_desktop);
            myAppTv.setText(R.string.my_app);
            allAppTv.setText(R.string.all_app);
        } else {
            fragmentClasses = new Class[3];
            fragmentClasses[0] = DesktopFragment.class;
            fragmentClasses[1] = MyAppFragment.class;
            fragmentClasses[2] = AllAppFragment.class;

            tabIcons = new int[3];
            tabIcons[0] = R.drawable.tab_desktop_select;
            tabIcons[1] = R.drawable.tab_myapp;
            tabIcons[2] = R.drawable.tab_allapp;

            tabTitles = new int[3];
            tabTitles[0] = R.string.my_desktop;
            tabTitles[1] = R.string.my_app;
            tabTitles[2] = R.string.all_app;

            tabTags = new String[3];
            tabTags[0] = "";
            tabTags[1] = "";
            tabTags[2] = "";

            myDesktopImg.setImageResource(R.drawable.tab_desktop_select);
            myAppImg.setImageResource(R.drawable.tab_myapp);
            allAppImg.setImageResource(R.drawable.tab_allapp);

            myDesktopTv.setText(R.string.my_desktop);
            myAppTv.setText(R.string.my_app);
            allAppTv.setText(R.string.all_app);
        }

        uiHandler = new UiHandler(this);

        viewPager = (NonSwipeableViewPager) this.findViewById(R.id.pager);
        viewPager.setOnPageChangeListener(this);

        layoutInflater = LayoutInflater.from(this);
        tabHost = (FragmentTabHost) this.findViewById(android.R.id.tabhost);
        // Fragments attach to the pager's container, and onTabChanged keeps the pager page in step
        // with the tab.
        tabHost.setup(this, this.getSupportFragmentManager(), R.id.pager);
        tabHost.setOnTabChangedListener(this);
        tabHost.setBackgroundColor(Color.parseColor("#1a77c4"));

        int tabCount = this.tabTags.length;
        for (int index = 0; index < tabCount; ++index) {
            tabTags[index] = getString(tabTitles[index]);
            TabHost.TabSpec tabSpec = this.tabHost.newTabSpec(this.tabTags[index]);

            View tabIndicator = layoutInflater.inflate(R.layout.tab_content, null);
            ImageView imageView = (ImageView) tabIndicator.findViewById(R.id.tab_imageview);

            TextView textView = (TextView) tabIndicator.findViewById(R.id.tab_textview);
            textView.setText(tabTags[index]);

            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setImageResource(tabIcons[index]);

            tabSpec.setIndicator(tabIndicator);
            tabHost.addTab(tabSpec, fragmentClasses[index], null);

            // The tag is overwritten on each pass, so it ends as the last tab index.
            tabHost.setTag(index);
        }

        // Chooses the tab style from the current frame. onConfigurationChanged repeats this choice
        // on each rotation.
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        if (frame.width() > frame.height()) {
            adjustTabLayout();
        } else {
            tabHost.setVisibility(View.VISIBLE);
            findViewById(R.id.verticleLayout).setVisibility(View.GONE);
        }

        desktopFragment = new DesktopFragment();
        desktopFragment.setOpenParams(this.vmCount, this.appCount, this.cloudMode);
        myAppFragment = new MyAppFragment();
        allAppFragment = new AllAppFragment();

        desktopFragment.listener = this;
        myAppFragment.setFavoriteListener(this);

        Bundle emerLoginBundle = new Bundle();
        emerLoginBundle.putBoolean("isEmergencyLogin", this.emergencyLogin);
        desktopFragment.setArguments(emerLoginBundle);

        // Passes the shorter and longer frame edges to the my-apps fragment for its grid sizing.
        Rect desktopFrame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(desktopFrame);
        float width = desktopFrame.width();
        float height = desktopFrame.height();
        float shortEdge;
        float longEdge;
        if (width > height) {
            shortEdge = height;
        } else {
            shortEdge = width;
        }
        if (width > height) {
            longEdge = width;
        } else {
            longEdge = height;
        }
        myAppFragment.setScreenSize(shortEdge, longEdge);

        allAppFragment.setAllAppListener(this);

        LinearLayout mydesktop_Vertical = (LinearLayout) this.findViewById(R.id.mydesktop_verticle);
        LinearLayout myapp_Vertical = (LinearLayout) this.findViewById(R.id.myapp_verticle);
        LinearLayout allapp_Vertical = (LinearLayout) this.findViewById(R.id.allapp_verticle);

        // The page order matches the tab order built above. When both counts are 0, no page is
        // added.
        if (0 != vmCount && 0 != appCount) {
            fragmentList.add(desktopFragment);
            fragmentList.add(myAppFragment);
            fragmentList.add(allAppFragment);
            mydesktop_Vertical.setVisibility(View.VISIBLE);
            myapp_Vertical.setVisibility(View.VISIBLE);
            allapp_Vertical.setVisibility(View.VISIBLE);
        } else if (0 != vmCount) {
            fragmentList.add(desktopFragment);
            mydesktop_Vertical.setVisibility(View.VISIBLE);
            myapp_Vertical.setVisibility(View.GONE);
            allapp_Vertical.setVisibility(View.GONE);
        } else if (0 != appCount) {
            fragmentList.add(myAppFragment);
            fragmentList.add(allAppFragment);
            mydesktop_Vertical.setVisibility(View.GONE);
            myapp_Vertical.setVisibility(View.VISIBLE);
            allapp_Vertical.setVisibility(View.VISIBLE);
        }

        viewPager.setAdapter(new MyFragmentAdapter(getSupportFragmentManager(), fragmentList));

        // Registers this activity as the static listener of WIInterface and SSLSocketFactoryEx.
        WIInterface.setListener(this);
        SSLSocketFactoryEx.setListener(this);

        // Reuses the VM list cached in LibHDP. Message 9 is handled on a later turn of the main
        // loop, after onCreate returns.
        GetVMListRsp vmListRsp = LibHDP.getVmListRsp();

        if (vmListRsp != null) {
            vmList = vmListRsp.getVms();
            if (vmList != null) {
                //display vmList
                Message vmMessage = new Message();
                vmMessage.what = 9;
                if (LocalWIActivity.uiHandler != null) {
                    LocalWIActivity.uiHandler.sendMessage(vmMessage);
                }
            }
        }

        final GetVMListRsp appListRsp = LibHDP.getAppListRsp();

        // With no cached app list there is nothing left to load, so loading ends and the progress
        // is dismissed.
        if (appListRsp == null) {
            loading = false;
            this.dismissProgress();
        } else {
            Log.i("LocalWIActivity", "GetVMListRsp, resultCode: " + appListRsp.getResultCode() + ", resultDesc:" +
                    appListRsp.getResultDesc());

            boolean hasAppList = true;
            if (appListRsp.getResultCode() == 0) {
                appList = appListRsp.getAppInfos();
                if (appList == null) {
                    hasAppList = false;
                } else {
                    Message apMessage = new Message();
                    apMessage.what = 5;
                    if (LocalWIActivity.uiHandler != null) {
                        LocalWIActivity.uiHandler.sendMessage(apMessage);
                    }
                }
            }

            if (hasAppList) {
                // Same icon and favorite handling as in loadAppList, applied to the cached list.
                WIInterface.getAppIcon(serverUrl, appList, new WIInterface.OnResultCallback() {

                    public void onResult(Object result) {
                        GetAppIconRsp rsp = (GetAppIconRsp) result;
                        if (rsp != null && rsp.getIconInfos() != null) {
                            for (IconInfoModel icon : rsp.getIconInfos()) {
                                String imagestring = icon.getIcon();
                                String appIDString = icon.getAppId();
                                int appIndex = 0;
                                for (AppModel iterator : appList) {
                                    if (iterator.getAppId().equals(appIDString)) {
                                        if (1 == appList.get(
                                                appIndex).getAppType() || imagestring == null) {
                                            iterator.setIcon(BitmapFactory
                                                    .decodeResource(getResources(),
                                                            R.drawable.tab_desktop));
                                        } else {
                                            Bitmap bit = LibHDP.stringToBitmap(imagestring);
                                            iterator.setIcon(bit);
                                        }
                                    }

                                    ++appIndex;
                                }
                            }
                            int i = 0;
                            boolean isNoFavorite = true;
                            for (AppModel appModel : appList) {
                                Bitmap bit;
                                if (1 == appModel.getAppType()) {
                                    bit = BitmapFactory.decodeResource(getResources(),
                                            R.drawable.tab_desktop);
                                    appList.get(i).setIcon(bit);
                                }

                                if (appList.get(i) != null && appList.get(i).getFavoriteFlag() == 1) {
                                    Message favMessage = new Message();
                                    favMessage.what = 7;
                                    favMessage.arg1 = i;
                                    favMessage.arg2 = i;
                                    if (LocalWIActivity.uiHandler != null) {
                                        LocalWIActivity.uiHandler.sendMessage(favMessage);
                                    }

                                    isNoFavorite = false;
                                }
                                ++i;
                            }

                            //no have favorite app,notify favorite fragment
                            if (isNoFavorite) {
                                Message noFavMessage = new Message();
                                noFavMessage.what = 16;
                                if (LocalWIActivity.uiHandler != null) {
                                    LocalWIActivity.uiHandler.sendMessage(noFavMessage);
                                }
                            }

                            //refresh if imagestring update
                            Message apMessage = new Message();
                            apMessage.what = 6;
                            if (LocalWIActivity.uiHandler != null) {
                                LocalWIActivity.uiHandler.sendMessage(apMessage);
                            }

                            dismissProgress();
                            loading = false;
                        } else {
                            // When no icon info arrives, every app gets the default icon and
                            // favorites are still posted as message 7. This branch posts neither
                            // 16 nor 6, and leaves loading unchanged.
                            int i = 0;
                            for (AppModel appModel : appList) {
                                Bitmap bit;
                                {
                                    bit = BitmapFactory.decodeResource(getResources(),
                                            R.drawable.tab_desktop);
                                    appList.get(i).setIcon(bit);
                                }

                                if (appList.get(i) != null && appList.get(i).getFavoriteFlag() == 1) {
                                    Message favMessage = new Message();
                                    favMessage.what = 7;
                                    favMessage.arg1 = i;
                                    favMessage.arg2 = i;
                                    if (LocalWIActivity.uiHandler != null) {
                                        LocalWIActivity.uiHandler.sendMessage(favMessage);
                                    }
                                }

                                ++i;
                            }

                            dismissProgress();
                        }
                    }
                });
            }

        }
        // Shares the handler with PlusActionProvider so that it can post messages such as
        // Constants.CHANGE_PWD_ACTIVITY.
        PlusActionProvider.setHandler(uiHandler);

        // Created last; its launch results come back through onVmStateChanged and onVmParamReady.
        vmServiceUtil = new VmServiceUtil(this);
        vmServiceUtil.init(LocalWIActivity.this);
    }

    private FullScreenUtils fullScreenUtils;

    /**
     * Sizes the custom action bar from the shorter window edge, with smaller sizes in PC mode.
     * With a short edge of 1080, the exit icon is 108 px wide in PC mode and 162 px otherwise,
     * with about 18 px of side padding, and the text is 32.4 px or 37.8 px. The main menu is added
     * only for non-guest logins.
     */
    @SuppressLint("InlinedApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d("LocalWIActivity", "create menu");
        final ActionBar bar = getActionBar();
        bar.setCustomView(getLayoutInflater().inflate(R.layout.userlist_menu, null));
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        float width = LocalWIActivity.this.getWindow().getDecorView().getWidth();
        float height = LocalWIActivity.this.getWindow().getDecorView().getHeight();
        float smallEdge = (width > height) ? height : width;

        RelativeLayout user_menu_layout = (RelativeLayout) this.findViewById(R.id.userlist_menu);
        user_menu_layout.setPadding(0, (int) (bar.getHeight() * 0.183f), 0, (int) (bar.getHeight() * 0.183f));

        final ImageView exitImg = (ImageView) this.findViewById(R.id.user_menu_exit);
        RelativeLayout.LayoutParams exitImgParams = (RelativeLayout.LayoutParams) exitImg.getLayoutParams();
        if (PcModeUtils.isInPCMode(this) || PcModeUtils.isInPadPCMode()) {
            exitImgParams.width = (int) (smallEdge * 0.10f);
        } else {
            exitImgParams.width = (int) (smallEdge * 0.15f);
        }

        exitImg.setLayoutParams(exitImgParams);
        exitImg.setPadding((int) (smallEdge * 0.0167f), (int) (bar.getHeight() * 0.05f),
                (int) (smallEdge * 0.0167f), (int) (bar.getHeight() * 0.05f));

        // Exit is offered on release, not on touch-down.
        exitImg.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    setResult(RESULT_CANCELED);
                    LocalWIActivity.this.confirmExit();
                }
                return true;
            }
        });

        TextView user_menu_tx = (TextView) this.findViewById(R.id.user_menu_text);
        if (PcModeUtils.isInPCMode(this) || PcModeUtils.isInPadPCMode()) {
            user_menu_tx.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallEdge * 0.03f);
        } else {
            user_menu_tx.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallEdge * 0.035f);
        }

        user_menu_tx.setText(userName);

        if (0 == guestLogin) {
            getMenuInflater().inflate(R.menu.main, menu);
        }
        return true;
    }

    /**
     * Aborts the pending request through the handler. The activity finishes only while the initial
     * load is running.
     */
    @Override
    public void onCustomProgressCancel() {
        Message cancelMessage = new Message();
        cancelMessage.what = Constants.HTTP_CANCEL;
        if (LocalWIActivity.uiHandler != null) {
            LocalWIActivity.uiHandler.sendMessage(cancelMessage);
        }
        if (loading == true) {
            this.finish();
        }
    }

    /**
     * Stops the watchdog and releases the cache-service binding, if the bind succeeded.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != wiTimer) {
            wiTimer.cancel();
            wiTimer.purge();
            wiTimer = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    @Override
    public void onDisCertificateWarning(int errorId) {
        Log.w("LocalWIActivity", "onDisCertificateWarning");
    }

    /**
     * Drops the handler so that messages sent while the activity is paused are discarded. The
     * clipboard is cleared only if it still holds the cache service's message, so user content is
     * kept.
     */
    @Override
    protected void onPause() {
        super.onPause();

        uiHandler = null;

        /* clear the clipboard */
        CharSequence clipboardText = clipboardManager.getText();
        if (clipboardText != null && clipboardText.equals(app.getClipboardMessage(memCacheService))) {
            clipboardManager.setText(null);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }


    /**
     * Allows any orientation in PC modes or when the USER_SETTING_ENABLE_BS setting is not 1, and
     * locks to sensor landscape otherwise. It also recreates the handler dropped in onPause and
     * refills an empty clipboard.
     */
    @Override
    protected void onResume() {
        super.onResume();

        boolean mIsHwBSEnabled = HDPSettings
                .get(this, HDPSettings.Sym.USER_SETTING_ENABLE_BS) == 1;
        if (PcModeUtils.isInPadPCMode() || PcModeUtils.isInPCMode(this) || !mIsHwBSEnabled) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        if (null == uiHandler) {
            uiHandler = new UiHandler(this);
        }

        if (TextUtils.isEmpty(clipboardManager.getText())) {
            CharSequence hdpMessage = app.getClipboardMessage(memCacheService);
            clipboardManager.setText(hdpMessage);
        }
    }

    private LayoutInflater layoutInflater;

    private NonSwipeableViewPager viewPager;

    private DesktopFragment desktopFragment;

    private MyAppFragment myAppFragment;

    private AllAppFragment allAppFragment;

    /**
     * Moves the pager to the page with the same index as the selected tab.
     */
    @Override
    public void onTabChanged(String tabid) {
        int currentTab = tabHost.getCurrentTab();
        viewPager.setCurrentItem(currentTab);
    }

    /**
     * Set by onConnect and read by message 21, which opens vmList.get(selectedVmIndex).
     */
    private int selectedVmIndex;

    /**
     * Posts message 11 and shows the WI timeout toast.
     */
    @Override
    public void onTimeOut(int propcode) {
        Message message = new Message();
        message.what = 11;
        if (LocalWIActivity.uiHandler != null) {
            LocalWIActivity.uiHandler.sendMessage(message);
        }
        errorHandler.showToast(getString(R.string.connect_wi_timeout));
    }

    /**
     * Uses appData when given, otherwise the entry at iOrder. It does nothing while appList is
     * null.
     */
    @Override
    public void onAppSelected(int iOrder, AppModel appData) {
        if (appList == null) {
            return;
        }

        loading = false;

        initDeviceInfo();

        //Call login
        if (appData == null)
            appData = appList.get(iOrder);

        loginApp(appData);
    }

    /**
     * When appModel is given, scans appList for entries whose id matches, keeping the last hit as
     * the position; if none matches, nAppOrder is used. Without appModel, the entry at nAppOrder
     * is used. The position found feeds favoriteApp and the 7 or 8 message that follows.
     */
    @Override
    public boolean onAppFavoriteClick(View v, int nAppOrder, AppModel appModel) {
        int appPosition = nAppOrder;
        if (appModel != null) {
            int i = 0;
            for (AppModel appmodel : appList) {
                if (appmodel.getAppId() == appModel.getAppId()) {
                    appPosition = i;
                }
                ++i;
            }
        } else {
            appModel = appList.get(nAppOrder);
        }

        if (null == appModel) {
            return false;
        }
        favoriteApp(appModel, appPosition);
        return true;
    }

}
