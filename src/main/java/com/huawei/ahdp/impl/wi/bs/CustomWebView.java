/*
 * Hosts a web portal page in an Android WebView and bridges it to native code. Page scripts call
 * the object registered under the name "mobileclient". Most of its methods forward to a single
 * CustomWebViewListener, while the server-list calls go to a ServerListManager that is created on
 * first use. The constructor sets up the settings, the SSL-aware page client, the chrome client
 * and a download listener. setListener must then be called so that the page client, the chrome
 * client and the bridge all share the same listener.
 */
package com.huawei.ahdp.impl.wi.bs;

import android.content.Context;
import android.net.http.SslError;
import android.os.Build;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.huawei.ahdp.impl.AhdpApplication;
import com.huawei.ahdp.impl.utils.ssl.SslWebViewClient;
import com.huawei.ahdp.utils.LocalAuth;
import com.huawei.ahdp.utils.PcModeUtils;

import org.json.JSONObject;

public class CustomWebView extends WebView {

    private static final String TAG = "CustomWebView";

    private String jsInterfaceName;
    private Context context = null;
    private ServerListManager serverListManager = null;
    private WebSettings settings;
    private String jsSource;

    /**
     * Static, so all instances share one callback id; it is only read here, and showSource
     * forwards nothing while it is null or empty.
     */
    public static String callbackId;

    private CustomWebViewListener listener;

    private SslWebViewClient sslClient;

    private WIWebChromeClient chromeClient;

    /** 
     * 构造函数
     */
    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Page scripts reach the bridge object under this name.
        this.jsInterfaceName = "mobileclient";
        this.context = context;

        Log.i(TAG, "initWebview begin.");

        settings = this.getSettings();
        settings.setJavaScriptEnabled(true);
        // 设置与JS交互的权限
        settings.setLoadsImagesAutomatically(true); // 设置自动加载图片

        settings.setUseWideViewPort(true); // 设置帮助web内容缩放
        settings.setLoadWithOverviewMode(false); // 不使用WebView的图片调整
        settings.setSaveFormData(true);

        settings.setSupportZoom(true); 

        settings.setAppCacheEnabled(true);
        // The whole user agent string is replaced rather than extended, so the server sees only
        // this token for pad or PC mode, or "Android" otherwise.
        if (PcModeUtils.isPadOrPcMode(context)) {
            settings.setUserAgentString("android_pad");
        } else {
            settings.setUserAgentString("Android"); 
        }

        // Registered before any page loads, so scripts on the first page can already call the
        // bridge; only its @JavascriptInterface methods are exposed.
        addJavascriptInterface(new InJavaScriptLocalObj(), this.jsInterfaceName);

		settings.setDomStorageEnabled(true);

        // This later call wins over the earlier false setting, so overview mode ends up enabled.
        settings.setLoadWithOverviewMode(true);
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setGeolocationEnabled(false);
        settings.setAllowContentAccess(false);

        // The listener field is still null at this point, so the client receives a working
        // listener only when setListener is called.
        sslClient = new SslWebViewClient(listener, context);
        setWebViewClient(sslClient);

        chromeClient = this.new WIWebChromeClient();
        setWebChromeClient(chromeClient);

        // Downloads are not handled here; they are passed to the listener if one is set and
        // otherwise dropped.
        setDownloadListener(new MyWebViewDownLoadListener());
    }

    private class MyWebViewDownLoadListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
            long contentLength) {
            if (listener != null) {
                listener.onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength);
            }
        }
    }

    /**
     * Stores the listener for the bridge and the download listener, and copies it into both
     * clients; passing null clears it everywhere.
     */
    public void setListener(CustomWebViewListener listener) {
        if (sslClient != null) {
            sslClient.setListener(listener);
        }
        if (chromeClient != null) {
            chromeClient.setListener(listener);
        }
        this.listener = listener;
    }

    /**
     * The real visibility value is discarded, so the superclass is never told that the window
     * became hidden or gone.
     */
    @Override 
    protected void onWindowVisibilityChanged(int visibility) {  
        // 始终按可见状态处理
        super.onWindowVisibilityChanged(View.VISIBLE);  
    }

    @Keep
    public interface CustomWebViewListener {
        void onCallJsFunc(String jsfunc, String callbackid);

        void onPageFinished(WebView view, String url);

        void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength);

        void setRestToken(String rest_url, String rest_token);

        void onReceivedSslError(SslErrorHandler handler, SslError error);

        void onReceivedHttpError(final int errorcode, final String data);

        void onReceivedError(final int errorcode, final String description, final String failingUrl);

        void fillBackUserInfo(String widomain, String wiurl);

        void saveUserDomain(String widomain, String wiurl);

        void reStartWiActivity(String url);

        void startCertSetting();

        void upgradeClient(String updataUrl);

        void loadMainPageFinished();

        void restoreApnSetting();

        void logoffOnTimeout();

        void startAdvancedSetting();

        void onLoadHWCLOUD(String url);
    }

    /**
     * Keeps its own copy of the listener, which only CustomWebView.setListener fills in.
     */
    public class WIWebChromeClient extends WebChromeClient {
        private CustomWebViewListener listener;

        public void setListener(CustomWebViewListener listener) {
            this.listener = listener;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // 旧版本系统通过页面标题识别404/400错误页
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // Any title containing the digits counts, e.g. "Error 4001" reports 404 because
                // "400" is not checked first, and a title with both reports 404. On M and later
                // nothing is reported here.
                if (title.contains("404")) {
                    listener.onReceivedHttpError(404, view.getUrl());
                } else if (title.contains("400")) {
                    listener.onReceivedHttpError(400, view.getUrl());
                }
            }
        }
    }

    /**
     * Reads the outer class's listener and context on every call, so a listener set after
     * registration is still used.
     */
    private final class InJavaScriptLocalObj {
        private String[] jsFuncList;

        public InJavaScriptLocalObj() {
        }

        @JavascriptInterface
        public void showSource(String html) {
            jsSource = html;
            // The page source and callbackId must both be non-empty, or nothing is forwarded.
            if (!TextUtils.isEmpty(jsSource) && !TextUtils.isEmpty(callbackId)) {
                com.huawei.ahdp.utils.Log.i(TAG, "showSource: " + jsSource);
                // For example, "a(); b();" splits into "a()" and " b()" because trailing empty
                // pieces are dropped; each piece is trimmed and forwarded with the same
                // callbackId.
                jsFuncList = jsSource.split(";");
                for (String item : jsFuncList) {
                    if (listener != null) {
                        listener.onCallJsFunc(item.trim(), callbackId);
                    }
                }
            }
        }

        @JavascriptInterface
        public void setRestToken(String serverUrl, String token, String wiDomain) {
            com.huawei.ahdp.utils.Log.i(TAG, "Begin set rest url: " + serverUrl + ", username: " + wiDomain);
            if (listener == null) {
                return;
            }

            // A JavaScript undefined arrives as the string "undefined" and is mapped to null.
            if ("undefined".equals(wiDomain)) {
                listener.setRestToken(token, null);
            } else {
                listener.setRestToken(token, wiDomain);
            }

        }

        @JavascriptInterface
        public void setuserandpwd(String tag, String userName, String password) {
            if (tag != null && userName != null && password != null) {
                // Only tag "1" triggers the fill-back; any other tag, or any null argument, is
                // ignored silently.
                if (tag.equals("1")) {
                    if (listener != null) {
                        listener.fillBackUserInfo(userName, password);
                    }
                }
            }
        }

        /** 
         * 升级客户端
         * @param updateUrl    升级地址
         */
        @JavascriptInterface
        public void upgradeClient(String updateUrl) {
            com.huawei.ahdp.utils.Log.i(TAG, "Begin upgrade android client: " + updateUrl);
            if (listener != null && !TextUtils.isEmpty(updateUrl)) {
                listener.upgradeClient(updateUrl);
            }
        }

        /** 
         * 获取存储在native的Server列表
         * @return    server列表, 无数据时返回null
         */
        @JavascriptInterface
        public String getServerList() {
            // With no context the empty string is returned, not null.
            String retServer = "";
            com.huawei.ahdp.utils.Log.i(TAG, "Begin getServerList. ");
            if (context == null) {
                com.huawei.ahdp.utils.Log.w(TAG, "mContext is null");
                return retServer;
            }
            // Created on the first server call and then reused by getServerList, setServerList and
            // deleteOneServer.
            if (serverListManager == null) {
                serverListManager = new ServerListManager(context);
            }
            retServer = serverListManager.getServerList();
            return retServer;
        }

        /** 
         * 存储Server列表
         * @param jsonServerList
         */
        @JavascriptInterface
        public boolean setServerList(String jsonServerList) {
            com.huawei.ahdp.utils.Log.i(TAG, "Begin setServerList. ");
            // A null or empty JSON string returns false before any manager is created.
            if (context == null || TextUtils.isEmpty(jsonServerList)) {
                return false;
            }

            boolean retBool = false;
            if (serverListManager == null) {
                serverListManager = new ServerListManager(context);
            }
            retBool = serverListManager.setServerList(jsonServerList);
            if (retBool) {
                com.huawei.ahdp.utils.Log.i(TAG, "Set server list success!");
            }
            return retBool;
        }

        /** 
         * 删除存储在native的Server配置
         * @param jsonServer   要删除的serer的信息，json格式
         */
        @JavascriptInterface
        public boolean deleteOneServer(String jsonServer) {
            boolean retBool = false;
            com.huawei.ahdp.utils.Log.i(TAG, "Begin deleteOneServer: " + jsonServer);
            // As in setServerList, bad input returns false and deletion success is decided by the
            // manager.
            if (context == null || TextUtils.isEmpty(jsonServer)) {
                return retBool;
            }

            if (serverListManager == null) {
                serverListManager = new ServerListManager(context);
            }
            retBool = serverListManager.deleteServer(jsonServer);
            if (retBool) {
                com.huawei.ahdp.utils.Log.i(TAG, "Delete one server success!");
            }
            return retBool;

        }

        /** 
         * 恢复默认APN配置
         */
        @JavascriptInterface
        public void restoreApnSetting() {
            com.huawei.ahdp.utils.Log.i(TAG, "Begin restore default apn setting.");
            if (listener != null) {
                listener.restoreApnSetting();
            }
        }

        /** 
         * 跳转到证书设置
         */
        @JavascriptInterface
        public void startCertSetting() {
            com.huawei.ahdp.utils.Log.i(TAG, "Begin start cert setting.");
            if (listener != null) {
                listener.startCertSetting();
            }
        }

        /** 
         * 触发登录
         * @param serverInfo    点登录时的一些参数
         */
        @JavascriptInterface
        public void startLoginWi(String serverInfo) {
            com.huawei.ahdp.utils.Log.i(TAG, "Start login other wi. serverId: " + serverInfo);
            if (listener != null) {
                listener.reStartWiActivity(serverInfo);
            }
        }

        /**
         * 保存用户登录的Domain
         * @param userName userName
         */
        @JavascriptInterface
        public void saveUserDomain(String widomain, String userName) {
            com.huawei.ahdp.utils.Log.i(TAG, "Begin save User Domain");
            if (listener != null) {
                listener.saveUserDomain(widomain, userName);
            }
        }

        /**
         * ws 会话标志 超时 重新 登陆 
         */
        @JavascriptInterface
        public void logoffOnTimeout() {
            if (listener != null) {
                listener.logoffOnTimeout();
            }
        }

        /**
         * 跳转到高级设置页面
         */
        @JavascriptInterface
        public void startAdvancedSetting() {
            com.huawei.ahdp.utils.Log.i(TAG, "Start advanced setting.");
            if (listener != null) {
                listener.startAdvancedSetting();
            }
        }

        /**
         * 获取存储在native的令牌
         * 
         * @return 令牌, 无本地认证时返回null
         */
        @JavascriptInterface
        public String retrieveToken(String jsonTokenInfo) {
        	// Requires the application object to be an AhdpApplication, or the cast throws; a
        	// missing LocalAuth yields null.
        	AhdpApplication ahdpApplication = (AhdpApplication) CustomWebView.this.getContext().getApplicationContext();
		    LocalAuth localAuth = ahdpApplication.getLocalAuth();
		    if (localAuth == null) {
		        return null;
		    }
		    return localAuth.fetchOneToken(jsonTokenInfo);
        }

        @JavascriptInterface
        public void retrieveTokenAsync(final String info) {
        	// Each call starts a fresh thread so the bridge method returns at once. The result is
        	// posted back to the view because WebView methods such as loadUrl must run on the UI
        	// thread.
        	new Thread(new Runnable() {
	            @Override
	            public void run() {
	                final String token = retrieveToken(info);
	                CustomWebView.this.post(new Runnable() {
	                    public void run() {
	                        String jsStr;
	                        // A null token is concatenated as the literal null, e.g.
	                        // onRetrieveToken("{...}", null). Otherwise the token is quoted; info
	                        // is always quoted so its quotes and backslashes are escaped.
	                        if (token == null) {
	                            jsStr = "javascript:onRetrieveToken(" + JSONObject.quote(info) + ", " + token + ")";
	                        } else {
	                            jsStr = "javascript:onRetrieveToken(" + JSONObject.quote(info) + ", " + JSONObject.quote(token) + ")";
	                        }
	                        // Running the javascript: URL calls the page's onRetrieveToken
	                        // function; the page must define it to receive the result.
	                        CustomWebView.this.loadUrl(jsStr);
	                    };
	                });
	            }
			}).start();
        }
    }
}
