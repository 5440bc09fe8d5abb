/*
 * Acts as the WebView client that answers TLS client-certificate requests with a key and
 * certificate from a PKCS12 store, rechecks certificates the WebView rejected against the
 * platform's default trust store, and forwards page, error and navigation events to a listener.
 * The constructor loads the key store once, and onReceivedClientCertRequest retries that load if
 * either the key or the chain is still null. An SSL error that is only an untrusted-issuer error
 * is checked with the system X509 trust manager and proceeded on success; every other outcome goes
 * to the listener. All navigation is taken over by shouldOverrideUrlLoading, which loads URLs
 * itself.
 */
package com.huawei.ahdp.impl.utils.ssl;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.webkit.ClientCertRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.huawei.ahdp.impl.wi.bs.CustomWebView;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.service.LibHDP;
import com.huawei.ahdp.utils.KmcEncrypter;
import com.huawei.ahdp.utils.Log;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SslWebViewClient extends WebViewClient
{

    private static final String TAG = "SslWebViewClient";

    /**
     * Read by loadKeyStore to get the SSL setting, so it must be set before that method runs.
     */
    private Context context;

    /**
     * Single-element chain holding the certificate of the key store's first alias; stays null
     * until a load finds a private key.
     */
    private X509Certificate[] certificateChain;

    /**
     * Set only together with certificateChain, so the two are either both from one load or both
     * unset.
     */
    private PrivateKey privateKey;

    /**
     * May be null; each callback checks it before forwarding.
     */
    private CustomWebView.CustomWebViewListener listener;

    public SslWebViewClient(CustomWebView.CustomWebViewListener listener, @NonNull Context context)
    {
        // Assigned before loadKeyStore because that method reads settings through this context.
        this.context = context;
        // The fields may remain null here if SSL is disabled or no key store is configured; the
        // first client-certificate request tries again.
        loadKeyStore();
        this.listener = listener;
    }

    public static class UnSafeTrustManager implements X509TrustManager
    {

        @Override
        public X509Certificate[] getAcceptedIssuers()
        {
            return new X509Certificate[] {};
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
        {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
        {
        }
    }

    /**
     * Checks the validity dates of each certificate in the chain, then delegates to the platform's
     * default X509 trust manager; a CertificateException from either step is logged and rethrown
     * so the chain is rejected.
     */
    public static class MyTrustManager implements X509TrustManager
    {

        @Override
        public X509Certificate[] getAcceptedIssuers()
        {
            return new X509Certificate[] {};
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
        {
            Log.v(TAG, "MyTrustManager checkServerTrusted");
            try
            {
                for (X509Certificate cert : chain)
                {
                    // An expired or not-yet-valid certificate throws a CertificateException
                    // subclass, which the first catch below rethrows.
                    cert.checkValidity(); // 验证是否过期
                }
                TrustManagerFactory tmf = null;
                tmf = TrustManagerFactory.getInstance("X509");
                // A null KeyStore makes the factory use the platform's default trusted CA
                // certificates.
                tmf.init((KeyStore) null);
                ((X509TrustManager) tmf.getTrustManagers()[0]).checkServerTrusted(chain, authType);
                Log.v(TAG, "MyTrustManager checkServerTrusted success");
            }
            catch (CertificateException ce)
            {
                Log.v(TAG, "MyTrustManager checkServerTrusted CertificateException failed, "
                    + ce.toString());
                throw ce;
            }
            catch (Exception e)
            {
                Log.v(TAG, "MyTrustManager checkServerTrusted Exception failed, " + e.toString());
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
        {
        }
    }

    /**
     * WebView's SslCertificate gives no X509Certificate directly, so its saved-state bundle is
     * read for the encoded bytes under "x509-certificate" and parsed with an X.509 factory;
     * returns null when the bytes are missing or fail to parse.
     */
    private Certificate convertCertificate(SslCertificate x509Certificate)
    {
        Bundle bundle = SslCertificate.saveState(x509Certificate);
        byte[] bytes = bundle.getByteArray("x509-certificate");
        if (bytes == null)
        {
            Log.e(TAG, "bundle.getByteArray return null");
            return null;
        }
        try
        {
            CertificateFactory certFactory;
            certFactory = CertificateFactory.getInstance("X.509");
            Certificate cert = certFactory.generateCertificate(new ByteArrayInputStream(bytes));
            return cert;
        }
        catch (CertificateException e)
        {
            Log.w(TAG, "getX509Certificate CertificateException: " + e.getMessage());
        }
        catch (Exception e)
        {
            Log.w(TAG, "getX509Certificate Exception: " + e.getMessage());
        }
        return null;
    }

    /**
     * Loads the client key only when the SSL setting is 1 and both the key store path and the
     * encrypted password are set. The password is decrypted with KmcEncrypter and used for both
     * the store and the key. The fields are assigned only if the first alias holds a PrivateKey;
     * any failure is logged and leaves them unchanged.
     */
    private void loadKeyStore()
    {
        Log.v(TAG, "load Certificate and PrivateKey");
        // Only the value 1 counts as enabled; any other value returns without loading.
        boolean isOpenSSL =
            HDPSettings.get(context, HDPSettings.Sym.USER_SETTING_ENABLE_SSL) == 1 ? true
                : false;
        if (!isOpenSSL)
        {
            return;
        }
        if (LibHDP.keyStore_pass == null || LibHDP.keyStore_path == null)
        {
            return;
        }
        InputStream inputStream = null;
        try
        {
            Log.v(TAG, "ssl doulbe verify");
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            inputStream = new FileInputStream(LibHDP.keyStore_path);
            char[] sercret = KmcEncrypter.decryptPassWord(LibHDP.keyStore_pass);
            keyStore.load(inputStream, sercret);
            // Only the first alias is used; an empty store makes nextElement throw, which the
            // generic catch logs.
            String keyAlias = keyStore.aliases().nextElement();
            Key key = keyStore.getKey(keyAlias, sercret);
            if (key instanceof PrivateKey)
            {
                privateKey = (PrivateKey) key;
                Certificate certificate = keyStore.getCertificate(keyAlias);
                // The chain holds just this one certificate, so no intermediate certificates are
                // sent to the server.
                certificateChain = new X509Certificate[1];
                certificateChain[0] = (X509Certificate) certificate;
            }
        }
        catch (IOException e)
        {
            Log.w(TAG, "keyStore.load error IOException");
            e.printStackTrace();
        }
        catch (CertificateException e)
        {
            Log.w(TAG, "keyStore.load error CertificateException");
            e.printStackTrace();
        }
        catch (Exception e)
        {
            Log.w(TAG, "keyStore.load error Exception");
            e.printStackTrace();
        }
        finally
        {
            try
            {
                inputStream.close();
            }
            catch (Exception e1)
            {
            }
        }
    }

    /**
     * Replaces the listener; null stops all forwarding, and shouldOverrideUrlLoading then loads
     * the custom-prefix URLs itself.
     */
    public void setListener(CustomWebView.CustomWebViewListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        super.onPageFinished(view, url);
        // Runs script in the loaded page that passes the innerHTML of the element with id
        // mobilehint, or an empty string when there is none, to window.mobileclient.showSource; it
        // only has an effect if an interface with that name is registered on the view.
        view.loadUrl("javascript:window.mobileclient.showSource(null == document.getElementById('mobilehint')?'':document.getElementById('mobilehint').innerHTML)");
        view.getSettings().setSavePassword(false);
        if (listener != null)
        {
            listener.onPageFinished(view, url);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        super.onPageStarted(view, url, favicon);
        // Stores the starting URL in a static field of CustomWebView, so with several views the
        // last page started wins.
        CustomWebView.callbackId = url;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request)
    {
        Log.v(TAG, "onReceivedClientCertRequest");
        // Retries the load if an earlier attempt left either field null, then answers the request
        // with whatever the fields now hold.
        if (certificateChain == null || privateKey == null)
        {
            loadKeyStore();
        }
        request.proceed(privateKey, certificateChain);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
        if (listener != null)
        {
            listener.onReceivedError(errorCode, description, failingUrl);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
    {
        super.onReceivedHttpError(view, request, errorResponse);
        int statusCode = errorResponse.getStatusCode();
        // Holds the full request URL string, not only the host; null when the request has no URL.
        String host = null;
        if (request.getUrl() != null)
        {
            host = request.getUrl().toString();
        }
        if (listener != null)
        {
            listener.onReceivedHttpError(statusCode, host);
        }
    }

    @Override
    public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error)
    {
        TrustManagerFactory tmf = null;
        TrustManager[] trustManagers = null;
        try
        {
            // Only a primary SSL_UNTRUSTED error without a hostname mismatch is rechecked; for
            // example an untrusted certificate whose name also mismatches sets SSL_IDMISMATCH and
            // is thrown straight to the listener fallback.
            if (error.getPrimaryError() != SslError.SSL_UNTRUSTED || error.hasError(SslError.SSL_IDMISMATCH))
            {
                throw new CertificateException("ssl error not limited to untrusted certificate");
            }
            tmf = TrustManagerFactory.getInstance("X509");
            tmf.init((KeyStore) null);
            trustManagers = tmf.getTrustManagers();
            // Only the leaf certificate is checked, as a one-element chain with a fixed auth type
            // string.
            X509Certificate x509Certificate = (X509Certificate) convertCertificate(error.getCertificate());
            ((X509TrustManager) trustManagers[0]).checkServerTrusted(new X509Certificate[] {x509Certificate},
                "ECDH_RSA");
            Log.v(TAG, "onReceivedSslError checkServerTrusted success");
            // Returning right after proceed keeps the listener from also handling this error.
            handler.proceed();
            return;
        }
        catch (CertificateException | NoSuchAlgorithmException e)
        {
            Log.w(TAG, "onReceivedSslError: " + e.toString());
        }
        catch (Exception e)
        {
            Log.w(TAG, "onReceivedSslError Exception: " + e.getMessage());
        }
        // Every failed recheck reaches here, and the listener decides whether to proceed or cancel
        // the handler.
        if (listener != null)
        {
            listener.onReceivedSslError(handler, error);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        Log.v(TAG, "shouldOverrideUrlLoading, url: ");
        // URLs with this prefix go to the listener instead of the view; without a listener they
        // are loaded like any other URL.
        if (url.startsWith("hwcloud"))
        {
            if (listener != null)
            {
                listener.onLoadHWCLOUD(url);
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
            // loadUrl only starts the load, so loadMainPageFinished fires when the main or
            // auto-login page is requested, not when it finishes loading.
            if ((url.contains("mMainPage.html") || url.contains("mVmAutoLogin.html")) && listener != null)
            {
                listener.loadMainPageFinished();
            }
        }
        // Returning true tells the WebView that the app handled the navigation, so every URL is
        // loaded only through the explicit calls above or by the listener.
        return true;
    }

    /**
     * Accepts every host name.
     */
    private static class AcceptAnyHostname implements HostnameVerifier
    {
        @Override
        public boolean verify(String hostname, SSLSession session)
        {
            return true;
        }
    }
}
