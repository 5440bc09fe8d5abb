/*
 * Wraps the platform's default X509 trust manager, delegating client and server checks and the
 * accepted issuer list to it. The constructor takes the first trust manager from a factory using
 * the default algorithm. Server-side failures are turned into a plain CertificateException.
 */
package com.huawei.ahdp.utils;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * X509 trust manager
 */
public class EasyX509TrustManager implements X509TrustManager {
    private X509TrustManager         trustManager = null;

    /**
     * Constructor
     *
     * @param keyStore
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     */
    public EasyX509TrustManager(KeyStore keyStore)
            throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory tmFactory = TrustManagerFactory.getInstance(TrustManagerFactory
                .getDefaultAlgorithm());
        // Initializing with a null KeyStore makes the factory load the platform's default trusted
        // certificates.
        tmFactory.init((KeyStore) null);
        TrustManager[] trustManagers = tmFactory.getTrustManagers();
        if (trustManagers.length == 0) {
            throw new NoSuchAlgorithmException("no trust manager found");
        }
        // The first entry is cast to X509TrustManager; an entry of any other type would throw
        // ClassCastException here.
        trustManager = (X509TrustManager) trustManagers[0];
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * javax.net.ssl.X509TrustManager#checkClientTrusted(java.security.cert.X509Certificate[],
     * java.lang.String)
     */
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        trustManager.checkClientTrusted(chain, authType);
    }

    /* (non-Javadoc)
     * @see javax.net.ssl.X509TrustManager#checkServerTrusted(java.security.cert.X509Certificate[], java.lang.String)
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        // Expired and not-yet-valid certificates become a bare CertificateException without a log
        // line, while other failures are logged first. In every case the new exception carries no
        // message and no cause.
        try {
            trustManager.checkServerTrusted(chain, authType);
        } catch (CertificateExpiredException e) {
            throw new CertificateException();
        } catch (CertificateNotYetValidException e) {
            throw new CertificateException();
        } catch (CertificateException e) {
            Log.e("EasyX509TrustManager", "Certificate exception: " + e.toString());
            throw new CertificateException();
        }
    }

    /* (non-Javadoc)
     * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
     */
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // The accepted issuers are exactly those reported by the wrapped default manager.
        return trustManager.getAcceptedIssuers();
    }
}
