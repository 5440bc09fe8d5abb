/*
 * Sends blocking HTTP(S) requests over HttpURLConnection, with thread-backed wrappers that pass
 * each result to an OnResponseCallback. openConnection is shared by get, post, postForLoginWindows
 * and getVerifyCode: it installs a default SSL socket factory, applies app-wide request settings,
 * sets 20-second timeouts, writes any POST body and records the connection in currentConnection so
 * httpCancelRequest can disconnect it. Failures come back as empty strings, null, marker strings
 * or a small JSON object rather than as checked exceptions. verifyVagCer builds its own HTTPS
 * connection with a separate socket factory and reports only whether the server answered with a
 * 2xx status.
 */
package com.huawei.ahdp.utils;

import android.support.annotation.Keep;
import android.text.TextUtils;

import com.huawei.ahdp.AhdpCoreApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpMethod {

    /**
     * Marker results: get puts the timeout, IO and SSL markers into the resultDesc of its failure
     * JSON.
     */
    public static final String HTTP_RESPONSE_TIMEOUT = "time_out";
    public static final String HTTP_RESPONSE_EXCEPTION = "IOException";
    public static final String HTTP_RESPONSE_CANCEL = "http_cancel";
    public static final String HTTP_RESPONSE_SSL_ERROR = "ssl_error";
    /**
     * post returns this exact string when the server answers 400.
     */
    public static final String RESPONSE_ACCESSTOKEN_TIMEOUT = "responseCode:400";

    /**
     * Used as both connect and read timeout per connection, and as get's overall retry window.
     */
    private static final int TIME_OUT_MILLISECONDS = 20000;//最大延时20s

    /**
     * Shared by all threads and holds only the most recently opened connection, so with several
     * requests in flight httpCancelRequest reaches just the last one.
     */
    private static HttpURLConnection currentConnection;

    /**
     * 打开连接
     *
     * @param url 路径
     * @param requestMethod 请求方式
     * @param headers 请求发送Headers
     * @param content 请求发送的数据
     * @return HttpURLConnection
     * @see HttpURLConnection
     */
    private static HttpURLConnection openConnection(String url, String requestMethod,
            HashMap<String, String> headers, String content) {
        HttpURLConnection conn = null;
        try {
            //HTTPS
            HttpsURLConnection.setDefaultSSLSocketFactory(
                    SSLSocketFactoryEx.getInstance(AhdpCoreApplication.getInstance()));

            //Http
            URL u = new URL(url);
            // setDefaultSSLSocketFactory above sets the process-wide default for every
            // HttpsURLConnection created afterwards, so an https URL opened here picks that
            // factory up.
            conn = (HttpURLConnection) u.openConnection();

            // Runs before any body is written, because request settings can no longer be changed
            // once the connection has been opened.
            AhdpCoreApplication.getInstance().applyHttpRequestInfo(conn);

            conn.setRequestMethod(requestMethod);
            conn.setConnectTimeout(TIME_OUT_MILLISECONDS);
            conn.setReadTimeout(TIME_OUT_MILLISECONDS);

            // Without setDoOutput(true), getOutputStream below would throw a ProtocolException.
            if (("POST").equalsIgnoreCase(requestMethod)) {
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setUseCaches(false);
            }

            //headers
            if (headers != null && headers.size() > 0) {
                for (String key : headers.keySet()) {
                    conn.setRequestProperty(key, headers.get(key));
                }
            }
            //content
            if (("POST").equalsIgnoreCase(requestMethod) && content != null) {
                // getOutputStream opens the connection and sends the headers, which is why all
                // request properties are set before this point.
                byte[] data = content.getBytes(StandardCharsets.UTF_8);
                OutputStream outputStream = conn.getOutputStream();
                outputStream.write(data);
                outputStream.close();
            }
            // Set only on success, so a failed open leaves the previous connection as the one to
            // cancel.
            currentConnection = conn;
            return conn;
        } catch (ProtocolException e) {
            Log.e("HttpMethod", e.getMessage());
        } catch (MalformedURLException e) {
            Log.e("HttpMethod", e.getMessage());
        } catch (UnsupportedEncodingException e) {
            Log.e("HttpMethod", e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Keep
    public static void doGetMethod(final String url,
            final OnResponseCallback<String> callback) {
        // Each call starts a new thread; the callback runs on that background thread, and with a
        // null callback the request still runs but its result is dropped.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                String r = get(url);
                if (callback != null) {
                    callback.onResponse(r);
                }
            }
        };
        new Thread(r).start();
    }

    public static void doGetVerifyCodeMethod(final String url,
            final OnResponseCallback<InputStream> callback) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // The callback receives null on any failure; on success it receives the open
                // response stream and is left to read and close it.
                InputStream r = getVerifyCode(url);
                if (callback != null) {
                    callback.onResponse(r);
                }
            }
        };
        new Thread(r).start();
    }

    @Keep
    public static void doPostMethod(final String url, final String content,
            final OnResponseCallback<String> callback) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                String r = post(url, content);
                if (callback != null) {
                    callback.onResponse(r);
                }
            }
        };
        new Thread(r).start();
    }

    @Keep
    public static void doPostToLoginWindowsMethod(final String url, final String content,
            final OnResponseCallback<String> callback) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                String r = postForLoginWindows(url, content);
                if (callback != null) {
                    callback.onResponse(r);
                }
            }
        };
        new Thread(r).start();
    }

    @Keep
    public static void doVerityMethod(final String url,
            final OnResponseCallback<String> callback) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                boolean result = verifyVagCer(url);
                // Collapses the boolean into "OK" for a 2xx answer and an empty string for every
                // other outcome.
                String ret = result ? "OK" : "";
                if (callback != null) {
                    callback.onResponse(ret);
                }
            }
        };
        new Thread(r).start();
    }

    @Keep
    public interface OnResponseCallback<T> {
        void onResponse(T response);
    }

    static String postForLoginWindows(String url, String content) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-type", "application/json");
        // The "local_qr" value of the custom auth-type header marks this as the QR login variant
        // of post.
        headers.put("X-Customer-AuthType", "local_qr");
        HttpURLConnection connection = openConnection(url, "POST", headers, content);
        String result = "";
        if (connection == null) {
            return result;
        }

        try {
            int statusCode = connection.getResponseCode();
            Log.i("HttpMethod", "get url=" + url + ", getStatusCode=" + statusCode);
            // 4xx maps to "responseCode:address error" and 2xx to "responseCode:success" without
            // reading the body; 1xx, 3xx and 5xx fall through to the body. A 500, for example,
            // makes getInputStream throw, so the IOException is logged and "" is returned.
            if (HttpURLConnection.HTTP_BAD_REQUEST <= statusCode
                    && statusCode < HttpURLConnection.HTTP_INTERNAL_ERROR) {
                result = "responseCode:address error";
            } else if (HttpURLConnection.HTTP_OK <= statusCode
                    && statusCode < HttpURLConnection.HTTP_MULT_CHOICE) {
                result = "responseCode:success";
            } else {
                result = readResponseBody(connection);
            }

        } catch (IOException e) {
            Log.e("HttpMethod", "post: " + e.getMessage());
        }
        return result;
    }

    /**
     * Reads the body line by line and appends "\n" after each line, so a non-empty result always
     * ends with a newline. It uses getInputStream, which throws an IOException for statuses of 400
     * and above.
     */
    private static String readResponseBody(HttpURLConnection connection) throws IOException {
        StringBuilder result = new StringBuilder();
        BufferedReader reader = new BufferedReader(
            new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)
        );
        String inputLine;

        while ((inputLine = reader.readLine()) != null) {
            result.append(inputLine).append("\n");
        }

        reader.close();
        return result.toString();
    }

    /**
     * 利用GET获取json
     */
    public static String get(String url) {
        // A null or empty url returns "" without opening a connection.
        if (TextUtils.isEmpty(url)) {
            return "";
        } else {
            int statusCode = 0;
            long startTime = System.currentTimeMillis();
            String ret = "";
            // Counts SSL and IO failures so that only the first ten are logged during a retry run.
            int IOExceptionCount = 0;
            // Timeouts retry for any url, since SocketTimeoutException is caught before
            // IOException and has no break. SSL and IO failures retry only for the getServerInfos
            // url. Retries come every 200 ms until 20 s have passed since the start. A single read
            // timeout already takes 20 s, so it ends the loop after one try.
            while (true) {
                HttpURLConnection connection = openConnection(url, "GET", null, null);
                if (connection == null) {
                    return "";
                }

                try {
                    statusCode = connection.getResponseCode();
                    if (!url.contains("/services/monitor/monitorStatus")) {
                        Log.i("HttpMethod", "GET url=" + url + ", getStatusCode=" + statusCode);
                    }
                    // Returns the body for any status whose stream can be read. For 404,
                    // readResponseBody throws, and statusCode already holds 404 for the JSON
                    // below.
                    return readResponseBody(connection);
                } catch (SocketTimeoutException e) {
                    Log.e("HttpMethod", "get SocketTimeoutException: " + e.getMessage());
                    ret = HTTP_RESPONSE_TIMEOUT;
                } catch (SSLException e) {
                    IOExceptionCount++;
                    if (IOExceptionCount <= 10) {
                        Log.e("HttpMethod", "get SSLException: " + e.getMessage());
                    }
                    ret = HTTP_RESPONSE_SSL_ERROR;
                    if (!url.contains("/services/api/monitor/getServerInfos")) {
                        break;
                    }
                } catch (IOException e) {
                    IOExceptionCount++;
                    if (IOExceptionCount <= 10) {
                        Log.e("HttpMethod", "get IOException: " + e.getMessage());
                    }
                    ret = HTTP_RESPONSE_EXCEPTION;
                    if (!url.contains("/services/api/monitor/getServerInfos")) {
                        break;
                    }
                }
                if (System.currentTimeMillis() - startTime < TIME_OUT_MILLISECONDS) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ex) {
                        // The interrupt is swallowed and the next attempt starts at once.
                        continue;
                    }
                } else {
                    Log.e("HttpMethod", "Failed to connect to " + url);
                    break;
                }
            }

            try {
                // Wrap the failure reason as a JSON result
                JSONObject jsonObject = new JSONObject();
                // A 404 gives {"resultCode":404,"resultDesc":"IOException"}. Any other failure
                // gives resultCode -1, including a statusCode still at 0 because getResponseCode
                // threw.
                if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    jsonObject.put("resultCode", statusCode);
                } else {
                    jsonObject.put("resultCode", -1);
                }
                jsonObject.put("resultDesc", ret);
                ret = jsonObject.toString();
            } catch (JSONException e) {
                // If the JSON can't be built, the result falls back to "", the same as the other
                // failure paths.
                Log.i("HttpMethod", "GET " + url + " failed! resultDesc: " + ret);
                ret = "";
            }

            return ret;
        }
    }

    /**
     * Fetch the verify code as a stream via GET
     *
     * @param url url
     * @return InputStream
     */
    public static InputStream getVerifyCode(String url) {
        HttpURLConnection connection = openConnection(url, "GET", null, null);
        if (connection == null) {
            return null;
        }

        try {
            int statusCode = connection.getResponseCode();
            Log.i("HttpMethod", "get url=" + url + ", getStatusCode=" + statusCode);

            // Only a 2xx returns the stream, and the connection stays open so the caller can read
            // it; every other status, an IOException or a failed open returns null.
            if (HttpURLConnection.HTTP_OK <= statusCode
                    && statusCode < HttpURLConnection.HTTP_MULT_CHOICE) {
                return connection.getInputStream();
            }
        } catch (IOException e) {
            Log.e("HttpMethod", e.getMessage());
        }
        return null;
    }

    @Keep
    public static void httpCancelRequest() {
        if (currentConnection != null) {
            // Clearing the field makes a second call a no-op until the next openConnection.
            currentConnection.disconnect();
            currentConnection = null;
        }
    }

    /**
     * 利用Post获取json
     */
    public static String post(String url, String content) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-type", "application/json");

        HttpURLConnection connection = openConnection(url, "POST", headers, content);
        if (connection == null) {
            return "";
        }

        String result = "";
        try {
            int statusCode = connection.getResponseCode();
            Log.i("HttpMethod", "POST url=" + url + ", getStatusCode=" + statusCode);
            // Only exactly 400 maps to RESPONSE_ACCESSTOKEN_TIMEOUT. Other statuses of 400 and
            // above make readResponseBody throw, so, for example, a 401 yields "" after logging.
            if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                //AccessToken失效
                result = RESPONSE_ACCESSTOKEN_TIMEOUT;
            } else {
                result = readResponseBody(connection);
            }
        } catch (IOException e) {
            Log.e("HttpMethod", "post: " + e.getMessage());
        }
        return result;
    }

    public static boolean verifyVagCer(String url) {
        boolean ret = false;
        HttpURLConnection conn = null;
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            SSLSocketFactoryVag sslSocketFactoryVag;
            try {
                // A KeyManagementException while building the socket factory returns false before
                // any connection is made.
                sslSocketFactoryVag = new SSLSocketFactoryVag(AhdpCoreApplication.getInstance());
            } catch (KeyManagementException e) {
                e.printStackTrace();
                return false;
            }
            //Http
            URL u = new URL(url);
            // The url must use https, since the cast to HttpsURLConnection holds only for such
            // connections.
            HttpsURLConnection httpsConn = (HttpsURLConnection) u.openConnection();
            // The factory is set on this connection only, so the process-wide default from
            // openConnection doesn't apply here.
            httpsConn.setSSLSocketFactory(sslSocketFactoryVag);
            HostnameVerifier hv = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    Log.d("HttpMethod", "verify: "+hostname+" getProtocol:"+session.getProtocol()
                        +" getPeerPort:"+session.getPeerPort());
                    // Logs the host, protocol and peer port, then returns exactly what the
                    // platform default verifier decides.
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
            };
            httpsConn.setHostnameVerifier(hv);

            httpsConn.setRequestMethod("GET");
            httpsConn.setConnectTimeout(TIME_OUT_MILLISECONDS);
            httpsConn.setReadTimeout(TIME_OUT_MILLISECONDS);
            conn = httpsConn;
        } catch (ProtocolException | KeyStoreException e) {
            Log.e("HttpMethod", e.getMessage());
        } catch (MalformedURLException e) {
            Log.e("HttpMethod", e.getMessage());
        } catch (UnsupportedEncodingException e) {
            Log.e("HttpMethod", e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Any exception during setup leaves conn null, so the check reports false.
        if (conn == null) {
            return false;
        }

        try {
            // getResponseCode performs the connect and TLS handshake, so a handshake or hostname
            // failure surfaces here as an IOException and leaves ret false.
            int statusCode = conn.getResponseCode();
            if (statusCode >= 200 && statusCode < 300) {
                ret = true;
            }
        } catch (IOException e) {
            Log.e("HttpMethod", "verifyVagCer: " + e.getMessage());
        } finally {
            // Disconnects on every path once a connection object exists.
            conn.disconnect();
        }

        return ret;
    }

}
