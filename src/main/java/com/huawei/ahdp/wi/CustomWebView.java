/*
 * Sets up a WebView with JavaScript, DOM storage, zoom and app cache on, and passes page events to
 * one CustomWebViewListener. After each page finishes, injected script reads the innerHTML of the
 * element with id mobilehint and hands it to the bridge object registered as mobileclient.
 * showSource splits that text on semicolons and sends each piece, with the URL recorded at page
 * start, to onCallJsFunc. When a listener is set, URLs starting with the hwcloud prefix go to
 * onLoadHWCLOUD; other navigations load in this same view. Load errors, SSL errors and downloads
 * are passed to the listener and not handled otherwise here.
 */
package com.huawei.ahdp.wi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class CustomWebView extends WebView
{
    String curJsFlag;
    
    /**
     * Prefix matched with startsWith in shouldOverrideUrlLoading; setHwcloudString replaces it.
     */
    String hwcloud = "hwcloud";
    /**
     * JavaScript name of the bridge object; the script injected in onPageFinished builds window.
     * plus this same field, so the two stay in step.
     */
    String mobileclient = "mobileclient";
        
    /**
     * Updated at every page start and sent along with each function name from showSource.
     */
    public String curURL;
    
    String curHtml;
    
    private CustomWebViewClient Client;
    
    CustomWebViewListener m_listener;
    
    private WebSettings settings;
    
    public CustomWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs); 
        initwebview();
    }
    public CustomWebView(Context context)
    {
        super(context); 
        initwebview();
    }
    
    @SuppressLint("SetJavaScriptEnabled")
    private void initwebview()
    {
        settings = getSettings();
        
        // 设置webview参数， 包括加载方式，缓存等等
        settings.setJavaScriptEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setUseWideViewPort(true);
        // The later setLoadWithOverviewMode(true) in this method runs last and replaces this
        // value.
        settings.setLoadWithOverviewMode(false);
		settings.setSaveFormData(true);
        settings.setSupportZoom(true);
        settings.setAppCacheEnabled(true);
        // Replaces the whole user agent rather than appending to the default one.
        settings.setUserAgentString("android_pad");
		
        // Exposes showSource and setuserandpwd to script on any page this view loads.
        addJavascriptInterface(new InJavaScriptLocalObj(), mobileclient);
        
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        
        // 设置监听协议
        Client = new CustomWebViewClient();
        setWebViewClient(Client);
        
        // 设置JS参数
        setWebChromeClient(new WebChromeClient());
        
        setDownloadListener(new MyWebViewDownLoadListener());
    }
    
    public void setHwcloudString(String str)
    {
    	hwcloud = str;
    }
    
    public void setListener(CustomWebViewListener Listen)
    {
        m_listener = Listen;
    }
    
    class CustomWebViewClient extends WebViewClient
    {
        // 页面加载完后读取mobilehint元素内容
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
        	// With no mobilehint element the script passes an empty string; checkJsFunc rejects
        	// it, so no callbacks fire.
        	view.loadUrl("javascript:window." + mobileclient + ".showSource(null == document.getElementById('mobilehint')?'':document.getElementById('mobilehint').innerHTML)");
            view.getSettings().setSavePassword(false);
            
            if(m_listener != null)
            {
                m_listener.onPageFinished(view, url);
            }
        }
        
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);
            curURL = url;
        }
        
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            if(m_listener != null)
            {
                m_listener.onReceivedError(errorCode, description, failingUrl);
            }
            
        }
        
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
        {
            if(m_listener != null)
            {
                m_listener.onReceivedSslError(handler, error);
            }
        }
        
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
        	// A URL beginning with the prefix goes to onLoadHWCLOUD; without a listener it loads
        	// like any other URL.
        	if (url.startsWith(hwcloud)) 
            {
        		if(null != m_listener)
        		{
        			m_listener.onLoadHWCLOUD(url);
        		}
        		else
        		{
                    view.loadUrl(url);
                    view.getSettings().setSavePassword(false);
        		}
            } 
    		else 
    		{
    			view.loadUrl(url);
    			view.getSettings().setSavePassword(false);
    		}
    		// Returning true after the explicit loadUrl keeps every navigation under this client's
    		// control.
    		return true;
        }
    }
    
    public interface CustomWebViewListener
    {
        public void fillbackUserInfo(String user, String password);
        
        public void onCallJsFunc(String funcName, String url);
        
        public void onLoadHWCLOUD(String url);
        
        public void onPageFinished(WebView view, String url);
        
        public void onReceivedSslError(SslErrorHandler handler, SslError error);
        
        public void onReceivedError(int errorCode, String description, String failingUrl);
        
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) ;
        
        public void onJsAlert(WebView view, String url, String message, JsResult result);
    }
    
    final class InJavaScriptLocalObj
    {
        private String[] jsFuncList;
        
        // 解析页面提示中的JS函数列表并逐个回调
        @JavascriptInterface
        public final void showSource(String html)
        {
        	//会重复调用
        	curHtml = html;
        	if(curHtml != null) 
        	{	
    	    	boolean flag = checkJsFunc();
    	    	if(flag)
    	    	{
    	            for (String js : jsFuncList)
    	            {
    	            	callJSfunc(js,curURL);
    	            }
    	    	}
        	}
        }

        // 获取用户名，密码
        @JavascriptInterface
        public final void setuserandpwd(String isChecked, String user, String password)
        {
            // Forwards only when all three values are non-null and isChecked is exactly 1;
            // anything else is ignored.
            if (isChecked != null && user != null && password != null)
            {
                if (isChecked.equals("1"))
                {
                    if(m_listener != null)
                    {
                        m_listener.fillbackUserInfo(user, password);
                    }
                }
            }
        }
        
        private boolean checkJsFunc()
        {
        	 // Returns false for null or empty text. String.split drops trailing empty pieces but
        	 // keeps leading ones: a();b(); gives two names, while ;a() gives an empty name
        	 // followed by a().
        	 if (null == curHtml || curHtml.equals(""))
             {
        		 return false;
             }    	 		 
        	 jsFuncList = curHtml.split(";");
        	 return true;    	
        }
        
        private void callJSfunc(String funcName, String url)
        {
            if(m_listener != null)
            {
                m_listener.onCallJsFunc(funcName,url);
            }
        }  
    }
    
    final class MyWebChromeClient extends WebChromeClient
    {
        public final boolean onJsAlert(WebView view, String url, String message, JsResult result)
    	{
            if (!message.startsWith(curJsFlag, 9))
            {
                if(m_listener != null)
                {
                    m_listener.onJsAlert(view, url, message, result);
                }
            }
            
            result.confirm();
            return true;
        }
    }
    
    class MyWebViewDownLoadListener implements DownloadListener
    {
        public void onDownloadStart(String url, String userAgent,
                String contentDisposition, String mimetype, long contentLength) 
        {
            // Without a listener a download request is ignored.
            if (null != m_listener)
            {
                m_listener.onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength);
            }
        }
    }
}
