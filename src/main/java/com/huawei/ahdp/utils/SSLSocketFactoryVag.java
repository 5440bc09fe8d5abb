/*
 * Builds a TLS socket factory whose SSLContext is set up once in the constructor and then used by
 * every createSocket overload. The constructor loads X.509 CA certificates from the asset files
 * the application names into a list. It then picks one of two setups. When SSL verification is on
 * in the user settings and LibHDP holds a keystore path and password, it installs a PKCS12 client
 * key store with EasyX509TrustManager for two-way authentication. Otherwise it installs an inline
 * trust manager that runs verifyServerCertificate and reports a failed check to the static
 * listener. Each created socket passes through applyTlsSettings before it is returned.
 */
package com.huawei.ahdp.utils;

import android.content.Context;
import android.content.res.AssetManager;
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
 * {@link SSLSocketFactory} backed by a TLS context. Server certificates are
 * checked against the bundled CA files (or the system trust store), and before
 * a socket is returned its protocols are limited to TLSv1, TLSv1.1 and TLSv1.2.
 */
public class SSLSocketFactoryVag extends SSLSocketFactory
{
    private static final String TAG = "SSLSocketFactoryVag";
    
    /**
     * Created when the field is initialised, so a missing TLS provider surfaces as the
     * constructor's NoSuchAlgorithmException; it is initialised exactly once, in one of the two
     * constructor branches.
     */
    private SSLContext sslContext = SSLContext.getInstance("TLS");
    /**
     * CA certificates read from assets; verifyServerCertificate treats null or empty as a signal
     * to use the system trust store instead. Assigned only when the context is non-null.
     */
    private List<Certificate> certificates;
    /**
     * True only when USER_SETTING_ENABLE_SSL equals 1; together with the two LibHDP keystore
     * fields it selects the two-way authentication branch.
     */
    private boolean         sslVerifyEnabled      = false;
    /**
     * Static, so every instance shares it; it must be set through setListener before a server
     * check can fail in the one-way branch, which calls it directly.
     */
    private static SSLSocketFactoryListener listener;
    
    public static void setListener(SSLSocketFactoryListener listenerTmp)
    {
        listener = listenerTmp;
    }
    
    public interface SSLSocketFactoryListener
    {
        /**
         * Receives the connection id of a server whose certificate failed verification; the trust
         * manager in this class always passes 0.
         */
        void onDisCertificateWarning(int connId);
    }
    
    public SSLSocketFactoryVag(@NonNull Context context) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException
    {
        sslVerifyEnabled = HDPSettings.get(context, HDPSettings.Sym.USER_SETTING_ENABLE_SSL) == 1 ? true : false;
        
        Log.v(TAG, "mIsEnableSSLVerify: " + sslVerifyEnabled);
        
        // Declared outside the loop and reassigned per asset; the finally block closes whatever
        // stream the current iteration opened.
        InputStream certificateInput = null;
    
        if(null != context)
        {
            AhdpCoreApplication mApplication = (AhdpCoreApplication) context.getApplicationContext();
            certificates = new ArrayList<Certificate>(2);
        
            // 导入本地证书
            AssetManager assetManager = context.getAssets();
            String[] wiCaCertFileNames = mApplication.getWiCaFiles();
            
            // Each asset is parsed on its own: a missing or unparsable file is logged and skipped,
            // so the list can end up with fewer certificates than names, or with none.
            for (String wiCaCertFileName : wiCaCertFileNames)
            {
                if(null != assetManager)
                {
                    try
                    {
                        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                        
                        // 读取证书文件
                        certificateInput = assetManager.open(wiCaCertFileName);
                        if (certificateInput != null)
                        {
                            // 提取证书存入本地信任证书库
                            certificates.add(certificateFactory.generateCertificate(certificateInput));
                            Log.v(TAG, "Load certificates " + wiCaCertFileName + " success!");
                        }
                    }
                    catch (Exception ex)
                    {
                        Log.e(TAG, "Load certificates failed! Exception: " + ex.getMessage());
                    }
                    finally
                    {
                        if (certificateInput != null)
                        {
                            try
                            {
                                certificateInput.close();
                            }
                            catch (IOException ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        
        //双认证证书加载
        if(sslVerifyEnabled && LibHDP.keyStore_pass != null && LibHDP.keyStore_path != null)
        {
            // Two-way branch: the client presents the key from the PKCS12 file at
            // LibHDP.keyStore_path, and server checks go to EasyX509TrustManager rather than to
            // verifyServerCertificate.
            Log.v(TAG, "double ssl verify");

            TrustManager[] trustManagers = null;

            EasyX509TrustManager trustManager = new EasyX509TrustManager(null);
            trustManagers = new TrustManager[]{trustManager};
            
            KeyStore mainKeyStore = KeyStore.getInstance("PKCS12");
            InputStream clientIN = null;
            try
            {
                clientIN = new FileInputStream(LibHDP.keyStore_path);
                // The stored password goes through KmcEncrypter.decryptPassWord before use; any
                // load failure, whatever its type, is rethrown wrapped in KeyStoreException, which
                // aborts construction.
                mainKeyStore.load(clientIN, KmcEncrypter.decryptPassWord(LibHDP.keyStore_pass));
            }
            catch (IOException e)
            {
                throw new KeyStoreException(e);
            }
            catch (CertificateException e)
            {
                throw new KeyStoreException(e);
            }
            catch (Exception e)
            {
                throw new KeyStoreException(e);
            }
            finally
            {
                try
                {
                    // Close failures are swallowed so they cannot replace the outcome of the load.
                    clientIN.close();
                }
                catch (Exception e)
                {
                }
            }
           
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
            try{
                // The same decrypted password is used to unlock the key entries, so the store and
                // its keys must share one password.
                keyManagerFactory.init(mainKeyStore, KmcEncrypter.decryptPassWord(LibHDP.keyStore_pass));
            }catch(Exception ex){
                Log.e("keyManagerFactory.init", ex.toString());
                throw new KeyStoreException(ex);
            }
            // A null SecureRandom makes the context use the provider's default randomness source.
            sslContext.init(keyManagerFactory.getKeyManagers(), trustManagers, null);

        }
        else
        {
            TrustManager[] trustManagers = null;
            
            // One-way branch: with null key managers the client sends no certificate, and this
            // inline manager alone judges the server.
            trustManagers = new TrustManager[] { new X509TrustManager()
            {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType)
                {
                    // Client chains are accepted without any check; this method only logs.
                    Log.v(TAG, "checkClientTrusted begin! authType：" + authType);
                }
                
                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
                {
                    Log.v(TAG, "checkServerTrusted begin!");
                    boolean verifyFlag = false;
                    
                    // A null or empty chain, or a null authType, throws before any verification
                    // runs, which fails the handshake.
                    if (chain == null)
                    {
                        throw new IllegalArgumentException("checkServerTrusted: X509Certificate array is null");
                    }
                    
                    if (chain.length <= 0)
                    {
                        throw new IllegalArgumentException("checkServerTrusted: X509Certificate is empty");
                    }
                    
                    if (null == authType)
                    {
                        throw new CertificateException("checkServerTrusted: AuthType is null.");
                    }
                    
                    // Every exception from verifyServerCertificate is caught and logged by type,
                    // leaving verifyFlag false. None of them propagates, so the outcome only
                    // decides whether the listener is told.
                    try
                    {
                        verifyFlag = verifyServerCertificate(chain, authType);
                    }
                    catch(KeyStoreException e)
                    {
                        Log.w(TAG, "Certificate warning: KeyStoreException, " + e.toString());
                    }
                    catch(NoSuchAlgorithmException e)
                    {
                        Log.w(TAG, "Certificate warning: NoSuchAlgorithmException, " + e.toString());
                    }
                    catch(CertificateExpiredException e)
                    {
                        Log.w(TAG, "Certificate warning: The certificate is expired, " + e.toString());
                    }
                    catch(CertificateNotYetValidException e)
                    {
                        Log.w(TAG, "Certificate warning: The certificate is not yet valid, " + e.toString());
                    }
                    catch(CertificateException e)
                    {
                        Log.w(TAG, "Certificate warning: The certificate is invalid, " + e.toString());
                    }
                    catch(Exception e)
                    {
                        Log.w(TAG, "Certificate warning: Exception, " + e.toString());
                        e.printStackTrace();
                    }
                    
                    if (!verifyFlag)
                    {
                        // Reports connection id 0 to the static listener, and the method then
                        // returns normally.
                        listener.onDisCertificateWarning(0);
                    }
                    else
                    {
                        Log.v(TAG, "checkServerTrusted success");
                    }
                }
                
                @Override
                public X509Certificate[] getAcceptedIssuers()
                {
                    Log.v(TAG, "getAcceptedIssuers begin!");
                    return null;
                }
            } };
            sslContext.init(null, trustManagers, null);
        }
    }
    
    /**
     * 验证服务器证书
     * @param chain 待验证的服务器证书数组
     * @param authType 用途
     * @return true: 验证通过 false：验证失败
     * @throws KeyStoreException
     * @throws CertificateException
     * @throws NoSuchAlgorithmException
     */
    public boolean verifyServerCertificate(X509Certificate[] chain, String authType)
            throws KeyStoreException, CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException
    {
        // Pinned mode checks only the leaf chain[0], against each loaded CA in list order. The
        // leaf must be within its validity period, and its signature must verify with that CA's
        // public key. The first CA that passes returns true. A failure while more CAs remain moves
        // on, and a failure on the last CA rethrows its exception. Example with two CAs where the
        // leaf was signed by the second: the first verify throws, the loop continues, and the
        // second returns true.
        if(certificates != null && !certificates.isEmpty())
        {
            // 如果合法的证书不为空，则验证服务端证书是否合法
            Log.v(TAG, "mCertificates is not empty, verify the certificate.");

            X509Certificate serverCertificate;

            for (Iterator<Certificate> itr = certificates.iterator(); itr.hasNext(); )
            {
                Certificate certificate = itr.next();
                try
                {
                    // With an empty chain no CA is tried, and the loop ends at the final return
                    // false.
                    if(chain.length > 0)
                    {                       
                        serverCertificate = chain[0];
                        // 验证该证书是否有效
                        serverCertificate.checkValidity();
                        // 使用本地PIN证书验证该服务器证书
                        serverCertificate.verify(certificate.getPublicKey());
                        return true;
                    }
                }
                catch(Exception e)
                {
                    if (itr.hasNext())
                    {
                        continue;
                    }
                    
                    throw e;
                }
            }
        }
        else
        {
            // 如果合法的证书为空，则验证系统证书是否合法
            Log.v(TAG, "mCertificates is empty.");

            //验证该证书是否有效
            for (X509Certificate certificate : chain)
            {
                // System mode: every certificate in the chain must be within its validity period,
                // and then the platform's default trust manager decides. Any failure surfaces as
                // an exception, never as false.
                certificate.checkValidity();
            }
    
            // 获取系统证书管理器
            TrustManagerFactory trustManager = TrustManagerFactory.getInstance("X509");
            // A null KeyStore makes the factory load the system default trust store.
            trustManager.init((KeyStore)null);
            
            // 验证服务器证书
            ((X509TrustManager)trustManager.getTrustManagers()[0]).checkServerTrusted(chain, authType);
            return true;
        }
        // Reached only in pinned mode with an empty chain.
        return false;
    }

    /**
     * Enables the 3DES cipher suite when supported and limits the socket to TLS protocols.
     */
    private static Socket applyTlsSettings(Socket socket)
    {
        // Step one: if the socket supports SSL_RSA_WITH_3DES_EDE_CBC_SHA but does not enable it,
        // that suite is appended after the enabled ones. Example: 12 enabled suites without it
        // become a 13-entry array with it last. If it is already enabled, or not supported,
        // nothing changes.
        if(socket instanceof SSLSocket)
        {
            SSLSocket sslSocket = ((SSLSocket) socket);
            String[] support = sslSocket.getSupportedCipherSuites();
            boolean support_ssl_rsa_with_3des_ede_cbc_sha = false;
            if (support != null)
            {
                for (String str : support)
                {
                    if ("SSL_RSA_WITH_3DES_EDE_CBC_SHA".equals(str))
                    {
                        support_ssl_rsa_with_3des_ede_cbc_sha = true;
                        break;
                    }
                }
            }

            String[] enabled = sslSocket.getEnabledCipherSuites();
            boolean enable_ssl_rsa_with_3des_ede_cbc_sha = false;
            if (enabled != null)
            {
                for (String str : enabled)
                {
                    if ("SSL_RSA_WITH_3DES_EDE_CBC_SHA".equals(str))
                    {
                        enable_ssl_rsa_with_3des_ede_cbc_sha = true;
                        break;
                    }
                }
            }

            if (!enable_ssl_rsa_with_3des_ede_cbc_sha && support_ssl_rsa_with_3des_ede_cbc_sha)
            {
                String[] targets = new String[enabled.length + 1];
                System.arraycopy(enabled, 0, targets, 0, enabled.length);
                targets[enabled.length] = "SSL_RSA_WITH_3DES_EDE_CBC_SHA";
                sslSocket.setEnabledCipherSuites(targets);
            }
        }
        // Step two: if the socket supports at least one of TLSv1, TLSv1.1 or TLSv1.2, its enabled
        // protocols become exactly those three and any others, such as SSLv3, are dropped. If it
        // supports none of them, its protocols are left as they are.
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = ((SSLSocket) socket);
            boolean hasValidProtocol = false;
            for (String supportedProtocol : sslSocket.getSupportedProtocols()) {
                if (supportedProtocol.equals("TLSv1") || supportedProtocol.equals("TLSv1.1") || supportedProtocol.equals("TLSv1.2")) {
                    hasValidProtocol = true;
                    break;
                }
            }
            if (hasValidProtocol) {
                // the priority of the protocol.remove the ssl protocol.
                String[] protocols = { "TLSv1", "TLSv1.1", "TLSv1.2" };
                sslSocket.setEnabledProtocols(protocols);
            }
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites()
    {
        // Reports no suites here; the suites actually used come from the inner context's factory
        // plus applyTlsSettings.
        return new String[0];
    }

    @Override
    public String[] getSupportedCipherSuites()
    {
        return new String[0];
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose)
            throws IOException
    {
        // Each overload delegates to the socket factory of the context built in the constructor,
        // then passes the result through applyTlsSettings. This one layers TLS over the existing
        // socket s and closes s along with it when autoClose is true.
        Socket ksoc = sslContext.getSocketFactory().createSocket(s, host, port, autoClose);
        return applyTlsSettings(ksoc);
    }

    @Override
    public Socket createSocket(String host, int port)
            throws IOException
    {
        Socket ksoc = sslContext.getSocketFactory().createSocket(host, port);
        return applyTlsSettings(ksoc);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
            throws IOException
    {
        Socket ksoc = sslContext.getSocketFactory().createSocket(host, port, localHost, localPort);
        return applyTlsSettings(ksoc);
    }

    @Override
    public Socket createSocket(InetAddress host, int port)
            throws IOException
    {
        Socket ksoc = sslContext.getSocketFactory().createSocket(host, port);
        return applyTlsSettings(ksoc);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException
    {
        Socket ksoc = sslContext.getSocketFactory().createSocket(address, port, localAddress, localPort);
        return applyTlsSettings(ksoc);
    }
}
