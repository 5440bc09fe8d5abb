/*
 * Builds a TLS socket factory whose SSLContext is set up once in the constructor from app settings
 * and bundled certificates, then hands out sockets from that context after adjusting cipher suites
 * and protocols. The constructor reads the SSL-verify setting, writes the keystore path and
 * password into LibHDP's static fields, and parses the X.509 files named by the application from
 * assets. With verification on and a keystore set, the context gets client keys from a PKCS12
 * file; otherwise an inline trust manager checks servers through performSSLCheck and reports
 * failures to the static listener. getInstance caches one instance until destroy clears it.
 */
package com.huawei.ahdp.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.huawei.ahdp.AhdpCoreApplication;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.service.LibHDP;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * 自定义SSLSocket工厂.
 */
public class SSLSocketFactoryEx extends SSLSocketFactory {
    /**
     * Static, so one listener serves every instance; checkServerTrusted calls it with type 0
     * whenever performSSLCheck does not pass, before deciding whether to throw.
     */
    private static SSLSocketFactoryListener listener;

    /**
     * Cached factory for getInstance; stays null when construction failed, so the next getInstance
     * call tries again.
     */
    private static SSLSocketFactoryEx instance;

    public static void setListener(SSLSocketFactoryListener listener) {
        SSLSocketFactoryEx.listener = listener;
    }

    /**
     * After this, the next getInstance builds a fresh context, so changed settings, keystore or
     * certificate files take effect.
     */
    public static void destroy() {
        instance = null;
    }

    @Keep
    public interface SSLSocketFactoryListener {
        /**
         * call back to caller
         *
         * @param type 0 SSLSOCKET CERTIFICATE ERROR
         */
        void onDisCertificateWarning(int type);
    }

    /**
     * Created during field initialization, so a missing TLS provider surfaces as
     * NoSuchAlgorithmException from the constructor; every createSocket overload delegates to this
     * context.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");

    private boolean enableSslVerify = false;
    /**
     * CA certificates parsed from assets; left null when the context check fails, which sends
     * performSSLCheck down the platform trust-store path.
     */
    private List<Certificate> certificates;

    public SSLSocketFactoryEx(@NonNull final Context context)
        throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException {
        super();

        // Only a stored value of exactly 1 turns on strict verification; any other value leaves
        // certificate failures as warnings.
        enableSslVerify = HDPSettings.get(context, HDPSettings.Sym.USER_SETTING_ENABLE_SSL) == 1;
        Log.i("SSLSocketFactoryEx", "mIsEnableSSLVerify: " + enableSslVerify);

        if (context != null) {
            Log.i("SSLSocketFactoryEx", "Begin load certificates.");
            AhdpCoreApplication ahdpCoreApplication = (AhdpCoreApplication) context.getApplicationContext();
            // The client certificate imported in the SSL settings ("keychain"); an unset path reads "".
            String keystorePath = ahdpCoreApplication.getKeystorePath();
            // An empty path maps both statics to null, which makes the two-way branch below skip;
            // being static, these values outlive this instance.
            LibHDP.keyStore_path = keystorePath.isEmpty() ? null : keystorePath;
            LibHDP.keyStore_pass = keystorePath.isEmpty() ? null : ahdpCoreApplication.getKeystorePwd();

            // The capacity of 2 is only a sizing hint; the list grows for more files.
            certificates = new ArrayList<>(2);

            AssetManager assets = context.getAssets();
            String[] wiCaFiles = ahdpCoreApplication.getWiCaFiles();
            InputStream certificate = null;
            // Each file is parsed on its own, so a missing or malformed asset is logged and
            // skipped while the rest still load.
            for (String wiFile : wiCaFiles) {
                try {
                    if (assets != null) {
                        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

                        certificate = assets.open(wiFile);
                        if (certificate != null) {
                            certificates.add(certificateFactory.generateCertificate(certificate));

                            Log.i("SSLSocketFactoryEx", "Load certificates " + wiFile + " success!");
                        }
                    }
                } catch (Exception e) {
                    Log.e("SSLSocketFactoryEx", "Load certificates failed! Exception: " + e.getMessage());
                } finally {
                    if (certificate != null) {
                        try {
                            certificate.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        TrustManager tm = null;
        KeyManagerFactory keyManagerFactory;
        InputStream is = null;

        // Two-way TLS needs all three conditions: the setting on and both path and password
        // present; if any is missing, the one-way branch below is used instead.
        if (enableSslVerify && LibHDP.keyStore_pass != null && LibHDP.keyStore_path != null) {
            Log.i("SSLSocketFactoryEx", "double ssl verify");

            // In this branch the asset certificates and the listener play no part; server trust is
            // left to this manager.
            tm = new EasyX509TrustManager(null);

            KeyStore keystore = KeyStore.getInstance("PKCS12");
            try {
                is = new FileInputStream(LibHDP.keyStore_path);
                // The stored password goes through KmcEncrypter.decryptPassWord before use; every
                // load failure, whatever its type, is rethrown as KeyStoreException so the
                // constructor keeps its declared exceptions.
                keystore.load(is, KmcEncrypter.decryptPassWord(LibHDP.keyStore_pass));
            } catch (IOException e) {
                throw new KeyStoreException(e);
            } catch (CertificateException e) {
                throw new KeyStoreException(e);
            } catch (Exception e) {
                throw new KeyStoreException(e);
            } finally {
                try {
                    is.close();
                } catch (Exception e) {
                    // nothing
                }
            }

            keyManagerFactory = KeyManagerFactory.getInstance("X509");

            try {
                // The same decrypted password unlocks the key entries, so store and keys must
                // share one password.
                keyManagerFactory.init(keystore, KmcEncrypter.decryptPassWord(LibHDP.keyStore_pass));
            } catch (Exception e) {
                Log.e("keyManagerFactory.init", e.toString());
                throw new KeyStoreException(e);
            }
            // A null SecureRandom lets the provider pick its default source.
            sslContext.init(keyManagerFactory.getKeyManagers(),
                new TrustManager[] {tm},
                null);
        } else {
            // This manager reads the static listener and enableSslVerify at handshake time, so a
            // listener set after construction still receives warnings.
            tm = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] cert, String type) {
                    Log.i("SSLSocketFactoryEx", "checkClientTrusted begin! authType：" + type);

                    // just trust
                }

                @Override
                public void checkServerTrusted(X509Certificate[] cert, String authType) throws CertificateException {
                    Log.i("SSLSocketFactoryEx", "checkServerTrusted begin!");

                    // A null or empty chain throws IllegalArgumentException rather than
                    // CertificateException, so it is not turned into a listener warning.
                    if (cert == null) {
                        throw new IllegalArgumentException("checkServerTrusted: X509Certificate array is null");
                    }

                    if (cert.length <= 0) {
                        throw new IllegalArgumentException("checkServerTrusted: X509Certificate is empty");
                    }

                    if (!(null != authType)) {
                        throw new CertificateException("checkServerTrusted: AuthType is null.");
                    }

                    // Any exception from performSSLCheck is logged and leaves pass false, so every
                    // failure kind feeds the same decision below.
                    boolean pass = false;
                    try {
                        pass = performSSLCheck(cert, authType);
                    } catch (KeyStoreException e) {
                        Log.w("SSLSocketFactoryEx", "Certificate warning: KeyStoreException, " + e.toString());
                    } catch (NoSuchAlgorithmException e) {
                        Log.w("SSLSocketFactoryEx", "Certificate warning: NoSuchAlgorithmException, " + e.toString());
                    } catch (CertificateExpiredException e) {
                        Log.w("SSLSocketFactoryEx", "Certificate warning: The certificate is expired, " + e.toString());
                    } catch (CertificateNotYetValidException e) {
                        Log.w("SSLSocketFactoryEx", "Certificate warning: The certificate is not yet "
                            + "valid, " + e.toString());
                    } catch (CertificateException e) {
                        Log.w("SSLSocketFactoryEx", "Certificate warning: The certificate is invalid, " + e.toString());
                    } catch (Exception e) {
                        Log.w("SSLSocketFactoryEx", "Certificate warning: Exception, " + e.toString());
                        e.printStackTrace();
                    }

                    // Outcomes: pass logs success; a failure with verification off warns the
                    // listener if set and lets the handshake go on; a failure with verification on
                    // warns the listener if set and then aborts with CertificateException.
                    if (!pass && listener != null) {
                        listener.onDisCertificateWarning(0);
                        if (enableSslVerify) {
                            throw new CertificateException("checkServerTrusted: certificate verification failed.");
                        }
                    } else if (!pass && enableSslVerify) {
                        throw new CertificateException("checkServerTrusted: certificate verification failed.");
                    } else {
                        Log.v("SSLSocketFactoryEx", "checkServerTrusted success");
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    Log.i("SSLSocketFactoryEx", "getAcceptedIssuers begin!");
                    return null;
                }
            };
            // No key managers are given, so this context presents no client certificate.
            sslContext.init(null, new TrustManager[] {tm}, null);
        }
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose)
        throws IOException {
        // Layers TLS over an already connected socket; autoClose decides whether closing the TLS
        // socket also closes s.
        Socket socket = sslContext.getSocketFactory().createSocket(s, host, port, autoClose);
        configureSocket(socket);
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        Socket socket = sslContext.getSocketFactory().createSocket(host, port);
        configureSocket(socket);
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
        throws IOException {
        Socket socket = sslContext.getSocketFactory().createSocket(host, port, localHost, localPort);
        configureSocket(socket);
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        Socket socket = sslContext.getSocketFactory().createSocket(host, port);
        configureSocket(socket);
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
        throws IOException {
        Socket socket = sslContext.getSocketFactory().createSocket(address, port, localAddress, localPort);
        configureSocket(socket);
        return socket;
    }

    /**
     * Both cipher-suite queries report an empty array; the suites actually used are the sockets'
     * own, as adjusted by configureSocket.
     */
    @Override
    public String[] getDefaultCipherSuites() {
        return new String[0];
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return new String[0];
    }

    /**
     * Returns the cached instance or builds one; a constructor exception is only printed, so this
     * can return null and callers must handle that.
     */
    public static SSLSocketFactoryEx getInstance(Context context) {
        if (instance != null) {
            return instance;
        }

        try {
            instance = new SSLSocketFactoryEx(context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return instance;
    }

    /**
     * First appends SSL_RSA_WITH_3DES_EDE_CBC_SHA to the enabled suites when the socket supports
     * it but has not enabled it, keeping the existing order ahead of it. Then, if any of TLSv1,
     * TLSv1.1 or TLSv1.2 is supported, the enabled protocols are set to exactly those three.
     * Non-SSL sockets pass through unchanged.
     */
    private static Socket configureSocket(Socket socket) {
        SSLSocket sslSocket = null;

        // has triple-des cipher
        boolean has3Des = false;
        if (socket instanceof SSLSocket) {
            sslSocket = (SSLSocket) socket;
            String[] cipher = sslSocket.getSupportedCipherSuites();
            if (null != cipher) {
                for (String name : cipher) {
                    if ("SSL_RSA_WITH_3DES_EDE_CBC_SHA".equals(name)) {
                        has3Des = true;
                        break;
                    }
                }
            }
            // cipher enabled
            boolean enable3Des = false;
            String[] enableCipher = sslSocket.getEnabledCipherSuites();
            if (null != enableCipher) {
                for (String name : enableCipher) {
                    if ("SSL_RSA_WITH_3DES_EDE_CBC_SHA".equals(name)) {
                        enable3Des = true;
                        break;
                    }
                }
            }
            // enable
            if (!enable3Des && has3Des) {
                // Example: 20 enabled suites give a 21-element array holding the originals in
                // place and 3DES at index 20, so it ranks last in preference.
                String[] enableNew = new String[enableCipher.length + 1];
                System.arraycopy(enableCipher, 0, enableNew, 0, enableCipher.length);
                enableNew[enableCipher.length] = "SSL_RSA_WITH_3DES_EDE_CBC_SHA";

                sslSocket.setEnabledCipherSuites(enableNew);
            }
        }

        // if any TLS protocol is supported, enable TLSv1 to TLSv1.2
        boolean goodProtocol = false;
        if (socket instanceof SSLSocket) {
            sslSocket = (SSLSocket) socket;
            String[] protocol = sslSocket.getSupportedProtocols();
            for (String proto : protocol) {
                if (proto.equals("TLSv1") || proto.equals("TLSv1.1") || proto.equals("TLSv1.2")) {
                    goodProtocol = true;
                    break;
                }
            }

            if (goodProtocol) {
                // Replaces the whole enabled list, so any protocol enabled before and not among
                // these three is turned off.
                sslSocket.setEnabledProtocols(new String[] {"TLSv1", "TLSv1.1", "TLSv1.2"});
            }
        }

        return socket;
    }

    /**
     * 证书检验.
     */
    @Keep
    public boolean performSSLCheck(X509Certificate[] certificates, String authType) throws
        KeyStoreException, CertificateException, NoSuchAlgorithmException, InvalidKeyException,
        NoSuchProviderException, SignatureException {
        // Pinned mode when asset CAs were loaded; platform trust-store mode otherwise.
        if (this.certificates != null && !this.certificates.isEmpty()) {
            Log.i("SSLSocketFactoryEx", "mCertificates is not empty, verify the certificate.");
            // Only the leaf, chain index 0, is checked: its validity dates against now and its
            // signature against each loaded CA's public key in turn. The first CA that verifies
            // returns true; a failure moves to the next CA, and the last CA's failure is rethrown.
            // Example with CAs A and B: A fails, B verifies, result true; both fail, B's exception
            // propagates. An empty chain skips every check and ends with false.
            for (Iterator<Certificate> iterator = this.certificates.iterator(); iterator.hasNext();) {
                Certificate certificate = iterator.next();
                try {
                    // 缓存中存在对应证书，验证证书有效性
                    if (certificates.length > 0) {
                        X509Certificate x509Certificate = certificates[0];
                        x509Certificate.checkValidity();
                        x509Certificate.verify(certificate.getPublicKey());
                        return true;
                    }
                } catch (Exception e) {
                    if (!iterator.hasNext()) {
                        throw e;
                    }
                }
            }

            // mCertificates里面没有我们信任的证书
            return false;
        } else {
            Log.i("SSLSocketFactoryEx", "mCertificates is empty.");
            // Here every certificate in the chain, not just the leaf, must be inside its validity
            // period before the chain itself is checked.
            for (X509Certificate x509Certificate : certificates) {
                x509Certificate.checkValidity();
            }

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
            // A null KeyStore makes the factory use the platform's default trust store; the first
            // manager's checkServerTrusted throws on an untrusted chain, and that exception
            // propagates to the caller.
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            ((X509TrustManager) trustManagers[0]).checkServerTrusted(certificates, authType);
            return true;
        }
    }
}
