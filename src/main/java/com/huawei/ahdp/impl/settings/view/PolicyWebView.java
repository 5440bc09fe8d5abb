/*
 * A WebView subclass that sets itself up entirely in its layout-inflation constructor: JavaScript
 * and pinch zoom are on with the on-screen zoom buttons hidden, file, content and geolocation
 * access are off, and both scroll bars are hidden.
 */
package com.huawei.ahdp.impl.settings.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PolicyWebView extends WebView {
    private WebSettings webSettings;

    public PolicyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.i("PolicyWebView", "initWebview begin.");

        this.webSettings = getSettings();
        this.webSettings.setJavaScriptEnabled(true);
        this.webSettings.setSupportZoom(true);
        this.webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setAllowFileAccess(false);  // 禁止加载本地文件
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setGeolocationEnabled(false);
        webSettings.setAllowContentAccess(false);
        // Every navigation the page triggers is loaded back into this same view, and returning
        // true keeps the system from handing the link to another app.
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        setWebChromeClient(new WebChromeClient());
        setHorizontalScrollBarEnabled(false); // 设置水平滚动条是否显示
        setVerticalScrollBarEnabled(false); // 设置垂直滚动条是否显示
    }
}
