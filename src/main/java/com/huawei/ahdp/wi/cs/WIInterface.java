/*
 * Wraps the server's REST endpoints for sign-in, password change, desktop and app listing, logon,
 * power actions, favourites and status reporting as static methods. Each builds a request, mostly
 * a JSON body, and hands it to HttpMethod with an anonymous response handler. The handler turns
 * the raw response text into a response object through JsonHelper, maps a few marker strings such
 * as "http cancel" to numeric result codes, and passes the outcome to an OnResultCallback or to
 * the static WIInterfaceListener. A successful login through loginWi or loginReget stores the
 * server token in the shared static mTokenId, which most later requests send, so a login has to
 * come first. loginReget instead takes its answer straight from HttpMethod.post and returns it,
 * and reGetToken chains it with list refreshes.
 */
package com.huawei.ahdp.wi.cs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import com.huawei.ahdp.utils.HttpMethod;
import com.huawei.ahdp.utils.JsonHelper;
import com.huawei.ahdp.utils.KmcEncrypter;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.NetInfoUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the token, the listener, customFlag and the retry counter are shared
 * by all callers in the process; two logins to different servers overwrite the same mTokenId, and
 * the last one to succeed wins.
 */
public class WIInterface {
    public static final String TAG = "WIInterface";
    /**
     * Day of month, hour, minute, second and millisecond with no separators, always eleven
     * characters, so a transaction id carries no month or year and starts with a fifteen-character
     * "TID-" plus timestamp prefix.
     */
    private static final String DATE_FORMAT = "ddHHmmssSSS";
    /**
     * Upper bound on the whole transaction id, prefix and user name together; createTransactionId
     * cuts anything longer to this many characters.
     */
    private static final int TRANSACTIONID_MAX_LEN = 50;

    /**
     * JSON key under which appLogon and vmLogon send their isEmergencyLogin argument; the field is
     * only added when that argument is non-empty.
     */
    private static final String EmergencyLogin = "isEmergencyLogin";
    public static final String EmergencyLoginOK = "ok";

    /**
     * Set from outside this class; when non-empty it is copied as "customFlag" into the body of
     * every login request built here (both loginWi overloads and loginReget), otherwise the field
     * is left out.
     */
    public static String customFlag = null;

    /**
     * Token from the last login whose result code was 0, or 410408 in loginWi; read by almost
     * every request. While it is null, JSONObject.put drops the "tokenId" key entirely, so those
     * requests go out without a token field.
     */
    private static String mTokenId;

    /**
     * Single process-wide listener set through setListener; only the getVmList overloads and the
     * callback-free loginWi report to it, and a later setListener call replaces the earlier one.
     */
    private static WIInterfaceListener listener;

    /**
     * Response counter shared by rebootVm and shutDownVm; it rises by one on every response either
     * of them gets and returns to 0 only after an empty response, so a chain that ends any other
     * way leaves it raised for the next call.
     */
    private static int mRetryCount = 0;

    /**
     * Monitor used only by rebootVM; it serializes building and dispatching reboot requests, not
     * the wait for their responses.
     */
    private static final Object lock = new Object();

    /**
     * Runs HttpMethod.httpCancelRequest on a fresh thread and returns at once without waiting for
     * it; response handlers below treat any response containing "http cancel" as a cancellation.
     */
    public static void cancelRequest() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpMethod.httpCancelRequest();
            }
        }).start();
    }

    /**
     * Requests logon to a published app: the body carries the transaction id, token, the app's
     * ids, pool, group and type, the credentials nested in "userInfo", and the optional client
     * fields; the callback gets the parsed AppLogonRsp, a synthetic one for the cancel and "6033"
     * cases, or null.
     */
    public static void appLogon(String address, AppModel app, String name, String domain, char[] pwd, String clientMac, String clientName, String serverIp, String version, String clientType, String isEmergencyLogin, int domainLen, final OnResultCallback<AppLogonRsp> callback) {
        // With an empty address or no app model the callback gets null immediately and no request
        // is made.
        if (TextUtils.isEmpty(address) || app == null) {
            if (callback != null) {
                callback.onResult(null);
            }
            return;
        }

        try {
            String url = address + "/services/api/desktop/getApploginInfo";
            JSONObject obj = new JSONObject();
            JSONObject userInfoObj = new JSONObject();
            byte[] password = null;
            // transfer the pwd to string
            String PWD = (pwd != null) ? new String(pwd) : null;
            if (PWD != null) {
                byte[] utf8bytes = PWD.getBytes(StandardCharsets.UTF_8);
                password = utf8bytes;
            }
            // encode the pwd with base64
            String pwdEncoded = Base64.encodeToString(password, 0);

            // createTransactionId receives the untrimmed name while "userName" below is trimmed,
            // so surrounding spaces in the name appear in the transaction id but not in the user
            // field.
            obj.put("transactionId", createTransactionId(name));
            obj.put("tokenId", mTokenId);
            obj.put("appId", app.getAppId());
            userInfoObj.put("userName", name.trim());
            // The domain is sent only when domainLen is greater than 1 and the domain is
            // non-empty; with domainLen 0 or 1 it is dropped even if given. It goes at the top
            // level of the body, not inside "userInfo".
            if (domainLen > 1 && domain != null && !domain.isEmpty())
                obj.put("domain", domain);
            userInfoObj.put("password", pwdEncoded);
            obj.put("userInfo", userInfoObj);
            obj.put("resourcePoolId", app.getResourcePoolId());
            obj.put("appGroupId", app.getAppGroupId());
            obj.put("appType", app.getAppType());
            // Each optional client field is added only when non-null and non-empty, so absent
            // values are omitted rather than sent as empty strings; the serverIp argument is sent
            // under the key "clientIp".
            if (clientMac != null && !clientMac.isEmpty())
                obj.put("clientMac", clientMac);
            if (clientName != null && !clientName.isEmpty())
                obj.put("clientName", clientName);
            if (serverIp != null && !serverIp.isEmpty())
                obj.put("clientIp", serverIp);
            if (version != null && !version.isEmpty())
                obj.put("clientVersion", version);
            if (clientType != null && !clientType.isEmpty())
                obj.put("clientType", clientType);
            if (isEmergencyLogin != null && isEmergencyLogin.length() != 0)
                obj.put(EmergencyLogin, isEmergencyLogin);

            HttpMethod.doPostMethod(url, obj.toString(), new HttpMethod.OnResponseCallback<String>() {
                @Override
                public void onResponse(String response) {
                    AppLogonRsp appLogonRsp = null;

                    // Checked in this order: any response containing "http cancel" becomes result
                    // code -10 and the exact text "6033" becomes result code 6033, both without
                    // parsing; only other text reaches JsonHelper.
                    if (response != null && response.contains("http cancel")) {
                        appLogonRsp = new AppLogonRsp();
                        appLogonRsp.setResultCode(-10);
                    } else if (response != null && response.equals("6033")) { // for app client map
                        appLogonRsp = new AppLogonRsp();
                        appLogonRsp.setResultCode(6033); // error code for map
                    } else {
                        try {
                            // If parsing throws, appLogonRsp stays null and the callback below
                            // still runs, receiving null.
                            appLogonRsp = JsonHelper.parseObject(response, AppLogonRsp.class);
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage());
                        }
                    }

                    if (callback != null) {
                        callback.onResult(appLogonRsp);
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Fetches server information with a GET and normalises the result: real transport failures
     * keep their code, everything else that parses is reported as code 0 with the raw body as
     * description.
     */
    public static void checkVersion(String address, final OnResultCallback<GetServerInfoRsp> callback) {
        String url = address + "/services/api/monitor/getServerInfos";

        HttpMethod.doGetMethod(url, new HttpMethod.OnResponseCallback<String>() {
            @Override
            public void onResponse(String response) {
                GetServerInfoRsp serverInfoRsp = null;

                try {
                    serverInfoRsp = JsonHelper.parseObject(response, GetServerInfoRsp.class);
                    if (serverInfoRsp == null) {
                        if (callback != null) {
                            callback.onResult(null);
                        }
                        return;
                    }

                    // A response counts as a transport failure only when its code is -1 or 404 and
                    // its description is exactly one of the three listed strings; for example code
                    // 404 with "ssl_error" stays as is, while code 404 with any other description,
                    // or code 500 with "time_out", is rewritten below.
                    boolean isNoHttp = true;
                    if (-1 == serverInfoRsp.getResultCode() || 404 == serverInfoRsp.getResultCode()) {
                        String resultDesc = serverInfoRsp.getResultDesc();
                        if (!TextUtils.isEmpty(resultDesc)) {
                            String[] errorArray = {"time_out", "ssl_error", "IOException"};
                            for (int i = 0; i < errorArray.length; i++) {
                                if (errorArray[i].equals(resultDesc)) {
                                    isNoHttp = false;
                                    break;
                                }
                            }
                        }
                    }

                    // Example: a parsed response with code 7 is passed on with code 0 and
                    // resultDesc set to the whole response text, so callers have to read the body
                    // from resultDesc rather than trust the original code.
                    if (isNoHttp) {
                        serverInfoRsp.setResultCode(0);
                        serverInfoRsp.setResultDesc(response);
                    }
                } catch (JSONException e) {
                    if (serverInfoRsp != null) {
                        serverInfoRsp.setResultCode(-1);
                        serverInfoRsp.setResultDesc(response);
                    }
                    Log.e(TAG, e.getMessage());
                }

                if (callback != null) {
                    callback.onResult(serverInfoRsp);
                }
            }
        });
    }

    /**
     * Probes the monitor endpoint over HTTPS and reports true only when the body holds the WI
     * state "ok"; a null response or any other body gives false.
     */
    public static void checkWiState(String address, final OnResultCallback<Boolean> callback) {
        String checkUrl = address + "/services/monitor/monitorStatus";
        if (!checkUrl.startsWith("https://") && !checkUrl.startsWith("http://")) {
            checkUrl = "https://" + checkUrl;
        } else if (!checkUrl.startsWith("https://") && checkUrl.startsWith("http://")) { // 把http://转成https://
            checkUrl = "https://" + checkUrl.substring(7);
        }

        HttpMethod.doGetMethod(checkUrl, new HttpMethod.OnResponseCallback<String>() {
            @Override
            public void onResponse(String response) {
                boolean isCheckOk = false;
                // A plain substring test on the exact text "WIState":"ok" with no spaces, so the
                // same value formatted with a space after the colon would read as false.
                if (response != null && response.contains("\"WIState\":\"ok\""))
                    isCheckOk = true;

                if (callback != null) {
                    callback.onResult(isCheckOk);
                }
            }
        });
    }

    /**
     * Builds "TID-" plus the eleven-character timestamp, then "-" and the user name when one is
     * given; a null or empty name yields just the fifteen-character prefix, as logoffSession uses.
     */
    private static String createTransactionId(String username) {
        Date date = new Date();
        String dateTime = new SimpleDateFormat(DATE_FORMAT).format(date);

        String transactionId = "TID-" + dateTime;
        if (username != null && !username.equals("")) {
            transactionId = transactionId + "-" + username;
            // Example: a 40-character user name gives 15 + 1 + 40 = 56 characters, cut to 50, so
            // only the first 34 characters of the name survive.
            if (transactionId.length() > TRANSACTIONID_MAX_LEN) {
                transactionId = transactionId.substring(0, TRANSACTIONID_MAX_LEN);
            }
        }
        return transactionId;
    }

    /**
     * Marks or unmarks an app as favourite for the user; the callback gets the parsed FavorityRsp,
     * or null on bad input, a parse failure or a JSON build error.
     */
    public static void favoriteApp(String address, String name, String domain, AppModel app, boolean status, int domainLen, final OnResultCallback<FavorityRsp> callback) {
        if (TextUtils.isEmpty(address) || app == null) {
            if (callback != null) {
                callback.onResult(null);
            }
            return;
        }

        try {
            String url = address + "/services/api/desktop/dealFavoriteApp";
            JSONObject obj = new JSONObject();
            obj.put("tokenId", mTokenId);
            obj.put("appId", app.getAppId());
            // Unlike appLogon, the user name is sent untrimmed and at the top level of the body.
            obj.put("userName", name);
            if (domainLen > 1 && domain != null && domain.length() != 0)
                obj.put("domain", domain);
            // The boolean is sent as 1 or 0, and the farm id comes from the app model rather than
            // from an argument.
            obj.put("favoriteFlag", status ? 1 : 0);
            obj.put("farmId", app.getFarmId());

            HttpMethod.doPostMethod(url, obj.toString(), new HttpMethod.OnResponseCallback<String>() {
                @Override
                public void onResponse(String response) {
                    FavorityRsp favorityRsp = null;

                    try {
                        favorityRsp = JsonHelper.parseObject(response, FavorityRsp.class);
                    } catch (JSONException e) {
                        Log.e(TAG, "onResponse: " + e.getMessage());
                    }

                    if (callback != null) {
                        callback.onResult(favorityRsp);
                    }
                }
            });

        } catch (JSONException e) {
            Log.e(TAG, "favoriteApp: " + e.getMessage());
            if (callback != null) {
                callback.onResult(null);
            }
        }
    }

    /**
     * Asks for icons of the given apps by posting the token and the app list serialised with
     * JsonHelper.toJSON; an empty list is still sent, while a null list or empty address gives a
     * null result without a request.
     */
    public static void getAppIcon(String address, ArrayList<AppModel> appModels, final OnResultCallback<GetAppIconRsp> callback) {
        if (TextUtils.isEmpty(address) || appModels == null) {
            if (callback != null) {
                callback.onResult(null);
            }
            return;
        }

        String url = address + "/services/api/desktop/getAppIcon";

        String appJson = JsonHelper.toJSON(appModels);
        // The body is assembled by string concatenation rather than JSONObject, so the token value
        // is placed between literal quotes as text: a null mTokenId appears as the string "null"
        // here instead of the key being omitted.
        String requestBody = "{\"tokenId\":\"" + mTokenId + "\",\"appList\":" + appJson + "}";

        HttpMethod.doPostMethod(url, requestBody, new HttpMethod.OnResponseCallback<String>() {
            @Override
            public void onResponse(String response) {
                GetAppIconRsp getAppIconRsp = null;
                try {
                    getAppIconRsp = JsonHelper.parseObject(response, GetAppIconRsp.class);
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }

                if (callback != null) {
                    callback.onResult(getAppIconRsp);
                }
            }
        });

    }

    /**
     * Posts to the same getVmList endpoint as getVmList but with queryType "1" and no client MAC;
     * it reports only to its callback, never to the listener, and applies none of the cancel or
     * timeout mappings.
     */
    public static void getAppList(String address, final OnResultCallback<GetVMListRsp> callback) {
        if (TextUtils.isEmpty(address)) {
            if (callback != null) {
                callback.onResult(null);
            }
            return;
        }

        try {
            String url = address + "/services/api/desktop/getVmList";
            JSONObject obj = new JSONObject();
            obj.put("tokenId", mTokenId);
            obj.put("queryType", "1");

            HttpMethod.doPostMethod(url, obj.toString(), new HttpMethod.OnResponseCallback<String>() {
                @Override
                public void onResponse(String response) {
                    GetVMListRsp getVMListRsp = null;

                    try {
                        getVMListRsp = JsonHelper.parseObject(response, GetVMListRsp.class);
                    } catch (JSONException e) {
                        Log.e(TAG, "onResponse: " + e.getMessage());
                    }

                    if (callback != null) {
                        callback.onResult(getVMListRsp);
                    }
                }
            });

        } catch (JSONException e) {
            Log.e(TAG, "getAppList: " + e.getMessage());
            if (callback != null) {
                callback.onResult(null);
            }
        }
    }

    /**
     * Fetches the authentication configuration and passes the raw response to parseAuthResult,
     * which also fills in the list of domain names.
     */
    public static void getAuthConfig(String address, final OnResultCallback<GetAuthInfoRsp> callback) {
        Log.v(TAG, "getAutoLogin, address: " + address);

        String url = address + "/services/api/auth/authConfig";

        HttpMethod.doGetMethod(url, new HttpMethod.OnResponseCallback<String>() {
            @Override
            public void onResponse(String response) {
                // Logs the whole response body before parsing.
                Log.d(TAG, response);
                parseAuthResult(callback, response);
            }
        });
    }

    /**
     * Reads the same server-info endpoint as checkVersion but returns the parsed object unchanged,
     * without rewriting result codes.
     */
    public static void getAutoLogin(String address, final OnResultCallback<GetServerInfoRsp> callback) {
        Log.v(TAG, "getAutoLogin, address: " + address);

        String url = address + "/services/api/monitor/getServerInfos";

        HttpMethod.doGetMethod(url, new HttpMethod.OnResponseCallback<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    GetServerInfoRsp getServerInfoRsp = JsonHelper.parseObject(response, GetServerInfoRsp.class);
                    // When parsing returns null without throwing, the callback is not called at
                    // all; it gets null only when parsing throws.
                    if (callback != null && getServerInfoRsp != null) {
                        Log.v(TAG, "getMethodResponse: " + response + " autologin: " + getServerInfoRsp.getMobileAutoLogin());
                        callback.onResult(getServerInfoRsp);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                    if (callback != null) {
                        callback.onResult(null);
                    }
                }
            }
        });
    }

    /**
     * Returns whatever listener setListener last stored, possibly null.
     */
    public static WIInterfaceListener getListener() {
        return listener;
    }

    public static void getPolicyInfos(String address, final OnResultCallback<GetPolicyInfosRsp> callback) {
        // The platform query parameter is fixed to ANDROID, so only that platform's policy set is
        // requested.
        String url = address + "/services/api/monitor/getPolicyInfos?platform=ANDROID";

        HttpMethod.doGetMethod(url, new HttpMethod.OnResponseCallback<String>() {
            @Override
            public void onResponse(String response) {
                GetPolicyInfosRsp getPolicyInfosRsp = null;
                try {
                    getPolicyInfosRsp = JsonHelper.parseObject(response, GetPolicyInfosRsp.class);
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }

                if (callback != null) {
                    callback.onResult(getPolicyInfosRsp);
                }
            }
        });
    }

    /**
     * Looks up the sessions of a user; unlike most methods it does not check the address first, so
     * an empty address simply yields a URL with no host part.
     */
    public static void getSessionInfo(String address, String name, String domain, int domainLen, final OnResultCallback<SessionInfoRsp> callback) {
        try {
            String url = address + "/services/api/desktop/getSessionByUserName";

            JSONObject obj = new JSONObject();
            obj.put("tokenId", mTokenId);
            obj.put("userName", name);
            if (domainLen > 1 && domain != null && domain.length() != 0)
                obj.put("domain", domain);

            HttpMethod.doPostMethod(url, obj.toString(), new HttpMethod.OnResponseCallback<String>() {
                @Override
                public void onResponse(String response) {
                    SessionInfoRsp sessionInfoRsp = null;

                    try {
                        sessionInfoRsp = JsonHelper.parseObject(response, SessionInfoRsp.class);
                    } catch (JSONException e) {
                        Log.e(TAG, "onResponse: " + e.getMessage());
                    }

                    if (callback != null) {
                        callback.onResult(sessionInfoRsp);
                    }
                }
            });

        } catch (JSONException e) {
            // On a JSON build failure the callback gets null and no request is sent.
            if (callback != null) {
                callback.onResult(null);
            }
        } // end try
    }

    /**
     * Fetches the desktop list for this client using the stored token, then reports the outcome to
     * both the listener and the callback.
     */
    public static void getVmList(String address, String clientMac, final OnResultCallback<GetVMListRsp> callback) {
        if (TextUtils.isEmpty(address)) {
            if (callback != null) {
                callback.onResult(null);
            }
            return;
        }

        try {
            String url = address + "/services/api/desktop/getVmList";
            JSONObject obj = new JSONObject();
            obj.put("tokenId", mTokenId);
            obj.put("clientMac", clientMac);

            HttpMethod.doPostMethod(url, obj.toString(), new HttpMethod.OnResponseCallback<String>() {
                @Override
                public void onResponse(String response) {
                    GetVMListRsp getVMListRsp = null;
                    int errorCode = 0;

                    // Marker responses are checked in this order: "http cancel" leaves the
                    // response null and sets errorCode -10; exact "6033" gives result code 6033;
                    // any text containing "time out" or an empty string gives 6031; only other
                    // text, including null, reaches the parser.
                    if (response != null && response.contains("http cancel")) {
                        errorCode = -10;
                    } else if (response != null && response.equals("6033")) { // for app client map
                        getVMListRsp = new GetVMListRsp();
                        getVMListRsp.setResultCode(6033); // error code for map
                    } else if (response != null && response.contains("time out")) { // for vm client map
                        getVMListRsp = new GetVMListRsp();
                        getVMListRsp.setResultCode(6031); // error code for map
                    } else if (response != null && response.isEmpty()) {
                        getVMListRsp = new GetVMListRsp();
                        getVMListRsp.setResultCode(6031); // error code for map
                    } else {
                        try {
                            getVMListRsp = JsonHelper.parseObject(response, GetVMListRsp.class);
                        } catch (JSONException e) {
                            Log.e(TAG, "onResponse: " + e.getMessage());
                        }
                    }

                    // The listener always hears first and is the only receiver of errorCode; the
                    // callback gets just the response object, so a cancel reaches it as a plain
                    // null.
                    if (listener != null) {
                        listener.onGetVmlistDone(getVMListRsp, errorCode);
                    }

                    if (callback != null) {
                        callback.onResult(getVMListRsp);
                    }
                }
            });

        } catch (JSONException e) {
            Log.e(TAG, "getVmList, JSONException: " + e.getMessage());

            // When the body cannot be built the listener gets (null, 0), so it cannot tell this
            // failure from a parse failure by the error code.
            if (listener != null) {
                listener.onGetVmlistDone(null, 0);
            }

            if (callback != null) {
                callback.onResult(null);
            }
        }
    }

    /**
     * Logs in and waits for the answer in the calling thread, returning true only when the
     * server's result code is 0, in which case the new token replaces mTokenId; context is not
     * used in the body.
     */
    public static boolean loginReget(Context context, String address, String domain, String username, char[] pwd, String dymanicCode, int domainLen) {
        // Null or empty address or user name, or a null password array, returns false without any
        // request.
        if (TextUtils.isEmpty(address) || TextUtils.isEmpty(username) || null == pwd)
            return false;

        boolean isLoginSucceed = false;

        Log.i(TAG, "loginReget begin!");

        try {
            String url = address + "/services/api/auth/login";
            JSONObject obj = new JSONObject();
            obj.put("username", username.trim());
            if (domainLen > 1 && domain != null && domain.length() != 0)
                obj.put("domain", domain);
            // The password is sent as the plain string built from the char array, not
            // Base64-encoded as in appLogon and vmLogon.
            obj.put("password", new String(pwd));

            if (dymanicCode != null && dymanicCode.length() != 0) {
                obj.put("dymanicCode", dymanicCode);
            }

            if (customFlag != null && customFlag.length() != 0) {
                obj.put("customFlag", customFlag);
            }

            // HttpMethod.post returns the response text directly rather than through a handler, so
            // this line does not return until the server answers or the call fails.
            String response = HttpMethod.post(url, obj.toString());

            // If parsing returns null, the login is treated as failed.
            LoginRSP loginResponse = JsonHelper.parseObject(response, LoginRSP.class);
            if (loginResponse == null) {
                Log.w(TAG, "Response login exception, empty response");
                return false;
            }
            int resultCode = loginResponse.getResultCode();
            // Only code 0 stores the token here; the 410408 code that loginWi also treats as a
            // token carrier is logged and reported as failure.
            if (resultCode == 0) {
                mTokenId = loginResponse.getTokenId();
                isLoginSucceed = true;
            } else {
                Log.w(TAG, "Response login exception, rsp.getResultCode()=" + resultCode);
            }

        } catch (JSONException e) {
        }

        return isLoginSucceed;
    }

    /**
     * Asynchronous login that reports through a callback: it sends the credentials plus the
     * optional second factor, MAC address, captcha and device type, stores the returned token, and
     * passes the LoginRSP on.
     */
    public static void loginWi(String address, String domain, String username, char[] pwd, String dymanicCode, String macAddress, String vcode, String deviceType, int domainLen, boolean isHasVcode, final OnResultCallback<LoginRSP> callback) {
        // Missing address, user name or password yields a synthetic LoginRSP with result code -2,
        // without a request.
        if (TextUtils.isEmpty(address) || TextUtils.isEmpty(username) || (null == pwd)) {
            if (callback != null) {
                LoginRSP loginRsp = new LoginRSP();
                loginRsp.setResultCode(-2);
                callback.onResult(loginRsp);
            }
            return;
        }

        try {
            String url = address + "/services/api/auth/login";
            JSONObject obj = new JSONObject();
            obj.put("username", username.trim());
            if (domainLen > 1 && !TextUtils.isEmpty(domain))
                obj.put("domain", domain);
            obj.put("password", new String(pwd));
            if (!TextUtils.isEmpty(dymanicCode)) {
                obj.put("dymanicCode", dymanicCode);
            }
            if (!TextUtils.isEmpty(macAddress)) {
                obj.put("macAddress", macAddress);
            }

            Log.i(TAG, "hasvcode:" + isHasVcode);
            // The captcha field name depends on isHasVcode: when true the code goes under "vcode"
            // and the MAC address is sent a second time as "sessionId"; when false the code goes
            // under "verifyCode" and no sessionId is added.
            if (isHasVcode) {
                if (!TextUtils.isEmpty(vcode)) {
                    obj.put("vcode", vcode);
                }
                if (!TextUtils.isEmpty(macAddress)) {
                    obj.put("sessionId", macAddress);
                }
            } else {
                if (!TextUtils.isEmpty(vcode)) {
                    obj.put("verifyCode", vcode);
                }
            }

            if (!TextUtils.isEmpty(deviceType)) {
                obj.put("deviceType", deviceType);
            }

            if (!TextUtils.isEmpty(customFlag)) {
                obj.put("customFlag", customFlag);
            }

            HttpMethod.doPostMethod(url, obj.toString(), new HttpMethod.OnResponseCallback<String>() {
                @Override
                public void onResponse(String response) {
                    LoginRSP loginRsp = null;

                    // A cancelled request gives the callback null and stops; with no callback the
                    // handler goes on to parse the cancel text.
                    if (response != null && response.contains("http cancel")) {
                        if (callback != null) {
                            callback.onResult(null);
                            return;
                        }
                    }

                    try {
                        loginRsp = JsonHelper.parseObject(response, LoginRSP.class);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Both code 0 and code 410408 store the returned token in mTokenId, so later
                    // requests use it even though 410408 is not a plain success; the callback gets
                    // the response either way.
                    if ((loginRsp != null) && (loginRsp.getResultCode() == 0)) {
                        // save tokenId
                        mTokenId = loginRsp.getTokenId();
                    } else if ((loginRsp != null) && (loginRsp.getResultCode() == 410408)) {
                        mTokenId = loginRsp.getTokenId();
                    }

                    if (callback != null) {
                        callback.onResult(loginRsp);
                    }
                }
            });

        } catch (JSONException e) {
            // A JSON build failure yields a synthetic LoginRSP with result code -1 and no request.
            if (callback != null) {
                LoginRSP loginRsp = new LoginRSP();
                loginRsp.setResultCode(-1);
                callback.onResult(loginRsp);
            }
        } // end try
    }

    /**
     * Asks the server to log off the listed sessions and does not report back: no response handler
     * is passed, so nothing here learns the outcome.
     */
    public static void logoffSession(String address, String farmId, String sessionInfoIds, Context context) {
        Log.i(TAG, "[LogoffSession] address:" + address + " farmId:" + farmId + " sessionInfoId: " + sessionInfoIds);

        if (TextUtils.isEmpty(address)) {
            return;
        }

        try {
            String url = address + "/services/api/desktop/logoffSessions";
            JSONObject obj = new JSONObject();
            // With a null name the transaction id is just the fifteen-character "TID-" plus
            // timestamp form.
            obj.put("transactionId", createTransactionId(null));
            obj.put("tokenId", mTokenId);
            obj.put("farmId", farmId);
            // sessionInfoIds is sent as one string value, in whatever form the caller prepared it.
            obj.put("sessionInfoIdList", sessionInfoIds);

            HttpMethod.doPostMethod(url, obj.toString(), null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes the user's password and reports a single integer: 0 on success, the server's result
     * code on a parsed failure, and -1 for missing input, cancellation, an unparseable response or
     * a JSON build error.
     */
    public static void onChangeUserPwd(String address, String domain, final String username, String oldPwd, final String newPwd, int domainLen, final OnResultCallback<Integer> callback, final OnPwdCallback<String> pwdCallback) {
        if (TextUtils.isEmpty(address) || TextUtils.isEmpty(username) ||
              TextUtils.isEmpty(oldPwd) || TextUtils.isEmpty(newPwd)) {
            if (callback != null) {
                callback.onResult(-1);
            }
            return;
        }

        try {
            byte[] oldPwdUtf8 = oldPwd.getBytes(StandardCharsets.UTF_8);
            byte[] newPwdUtf8 = newPwd.getBytes(StandardCharsets.UTF_8);
            // NO_WRAP keeps each encoded password on one line; both passwords are converted to
            // UTF-8 first, so non-ASCII characters encode the same way on every device.
            String oldPwdEncode = Base64.encodeToString(oldPwdUtf8, Base64.NO_WRAP);
            String newPwdEncode = Base64.encodeToString(newPwdUtf8, Base64.NO_WRAP);

            String url = address + "/services/api/auth/changePwd";
            JSONObject obj = new JSONObject();
            obj.put("username", username);
            obj.put("oldpwd", oldPwdEncode);
            obj.put("newpwd", newPwdEncode);
            if (domainLen > 1 && domain != null && domain.length() != 0)
                obj.put("domain", domain);

            HttpMethod.doPostMethod(url, obj.toString(), new HttpMethod.OnResponseCallback<String>() {
                @Override
                public void onResponse(String response) {
                    // On cancel the callback gets -1 and the handler returns; with no callback it
                    // carries on and parses the cancel text.
                    if (response != null && response.contains("http cancel")) {
                        if (callback != null) {
                            callback.onResult(-1);
                            return;
                        }
                    }

                    LoginRSP loginRSP = null;
                    try {
                        loginRSP = JsonHelper.parseObject(response, LoginRSP.class);
                    } catch (JSONException e) {
                        Log.e(TAG, "onResponse: " + e.getMessage());
                    }

                    // pwdCallback is invoked only after a result of 0 and only when callback is
                    // non-null, receiving the new password in plain text so the caller can update
                    // what it has stored.
                    if (loginRSP != null && loginRSP.getResultCode() == 0) {
                        if (callback != null) {
                            callback.onResult(0);
                            pwdCallback.setPwd(newPwd);
                        }
                    } else if (loginRSP != null) {
                        if (callback != null) {
                            callback.onResult(loginRSP.getResultCode());
                        }
                    } else {
                        if (callback != null) {
                            callback.onResult(-1);
                        }
                    }
                }
            });

        } catch (JSONException e) {
            Log.w(TAG, "JSONException: " + e.getMessage());
            if (callback != null) {
                callback.onResult(-1);
            }
        }
    }

    /**
     * Parses the auth configuration and fills formatDomainNames from the raw domainNames string: a
     * string containing "[" is read as a JSON array, any other non-empty string becomes a
     * one-element array, and an empty one leaves the field unset.
     */
    private static void parseAuthResult(final OnResultCallback<GetAuthInfoRsp> callback, String response) {
        GetAuthInfoRsp getAuthInfoRsp = null;
        try {
            getAuthInfoRsp = JsonHelper.parseObject(response, GetAuthInfoRsp.class);

            // Example: the text ["corp","lab"] gives {"corp","lab"}, while plain corp gives
            // {"corp"}; a lone name that happens to contain "[" goes down the array path.
            if (getAuthInfoRsp != null && getAuthInfoRsp.getDomainNames().contains("[")) {
                JSONArray jsonArray = new JSONArray(getAuthInfoRsp.getDomainNames());
                int len = jsonArray.length();
                String[] domainNames = new String[len];
                for (int i = 0; i < len; ++i) {
                    domainNames[i] = jsonArray.getString(i);
                }
                getAuthInfoRsp.setFormatDomainNames(domainNames);
            } else if (getAuthInfoRsp != null && !TextUtils.isEmpty(getAuthInfoRsp.getDomainNames())) {
                String[] domainNames = new String[1];
                domainNames[0] = getAuthInfoRsp.getDomainNames();
                getAuthInfoRsp.setFormatDomainNames(domainNames);
            }

            if (callback != null) {
                callback.onResult(getAuthInfoRsp);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (callback != null) {
                callback.onResult(getAuthInfoRsp);
            }
        }
    }

    /**
     * Reports whether a desktop is connected, with elapsed whole minutes and a signed payload, to
     * the use-status endpoint; JSON build errors are thrown to the caller instead of being caught.
     */
    public static void postVmStatusToWi(String address, boolean inUse, long start, String userName, String tranInfo, String secretKey, final OnResultCallback<Boolean> callback) throws JSONException {
        long end = System.currentTimeMillis();
        // Integer division drops partial minutes: a start 150000 ms before now gives 150000 /
        // 60000 = 2 minutes, and anything under a minute gives 0.
        long minutes = (end - start) / (1000 * 60);

        Log.v(TAG, "Post Vm status to Wi: start time: " + start + ", count time: " + minutes);

        String url = address + "/rest/v1.0/desktops/use-status";
        String useStatus = "DISCONNECTED";
        if (inUse) {
            useStatus = "CONNECTED";
        }

        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String reportTime = timeFormat.format(new Date(end));

        // The signed text lists the same five values as the JSON body below, in the form
        // name=...&use_time=...&status=...&transaction_id=...&report_time=..., so a change to one
        // field must be made in both places for the signature to match.
        String input = "name=" + userName +
                "&use_time=" + minutes +
                "&status=" + useStatus +
                "&transaction_id=" + tranInfo +
                "&report_time=" + reportTime;

        // HMAC-SHA256 over that text with the caller's secret key; the result travels in the
        // "sign" field.
        String sign = KmcEncrypter.hmacSha256(input, secretKey);

        JSONObject obj = new JSONObject();
        obj.put("name", userName);
        obj.put("use_time", minutes);
        obj.put("status", useStatus);
        obj.put("transaction_id", tranInfo);
        obj.put("report_time", reportTime);
        obj.put("sign", sign);

        Log.v(TAG, "Report status request: " + obj.toString());

        HttpMethod.doPostMethod(url, obj.toString(), new HttpMethod.OnResponseCallback<String>() {
            @Override
            public void onResponse(String response) {
                Log.v(TAG, "Report status response: " + response);
                if (callback != null) {
                    // The callback gets false only for the exact text "responseCode:400" and true
                    // for any other response, including null or an empty body.
                    callback.onResult(!"responseCode:400".equals(response));
                }
            }
        });
    }

    /**
     * Re-logs in synchronously with no domain or second factor and, on success, refreshes the app
     * list and the desktop list with null callbacks; the desktop refresh still reaches the
     * listener. Returns the login result.
     */
    public static boolean reGetToken(String serverAddress, String userName, char[] pwd, Context context, int domainLen) {
        boolean result = loginReget(context, serverAddress, null, userName, pwd, null, domainLen);
        if (result) {
            getAppList(serverAddress, null);
            getVmList(serverAddress, NetInfoUtils.getDeviceBindingIdentifier(context), null);
        }

        return result;
    }

    public static void rebootVM(String address, String userName, String domain, VmModel vmModel, boolean isForce, int domainLen, final OnResultCallback<rebootVmRsp> callback) {
        // The lock is released as soon as the request is handed to HttpMethod, so two reboots can
        // still be in flight at once.
        synchronized (lock) {
            if (TextUtils.isEmpty(address) || vmModel == null) {
                if (callback != null) {
                    callback.onResult(null);
                }
                return;
            }

            try {
                String url = address + "/services/api/desktop/rebootVm";
                JSONObject obj = new JSONObject();
                obj.put("transactionId", createTransactionId(userName));
                obj.put("tokenId", mTokenId);

                // The sid and group id are sent only when the VM model has them; a null sid or
                // group id simply leaves the key out.
                String mSid = vmModel.getSid();
                String mDomain = vmModel.getVmDomain();
                String mGroupId = vmModel.getGroupId();
                if (mSid != null) {
                    obj.put("sid", mSid);
                }

                obj.put("userName", userName);
                // The domain comes from the VM model, not from the domain argument, and is only
                // sent when domainLen is greater than 1.
                if (domainLen > 1 && mDomain != null) {
                    obj.put("domain", mDomain);

                }

                if (mGroupId != null) {
                    obj.put("groupId", mGroupId);
                }

                obj.put("isForceReboot", isForce);

                HttpMethod.doPostMethod(url, obj.toString(), new HttpMethod.OnResponseCallback<String>() {
                    @Override
                    public void onResponse(String response) {
                        rebootVmRsp rebootVmRsp = null;

                        try {
                            rebootVmRsp = JsonHelper.parseObject(response, rebootVmRsp.class);
                        } catch (JSONException e) {
                            Log.e(TAG, "onResponse: " + e.getMessage());
                        }

                        if (callback != null) {
                            callback.onResult(rebootVmRsp);
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts a caller-built reboot body verbatim, treating an empty response as success and
     * resending after "responseCode:400".
     */
    public static void rebootVm(String address, String appendRequest) {
        if (TextUtils.isEmpty(address) || TextUtils.isEmpty(appendRequest)) {
            return;
        }
        final String url = address + "/services/api/desktop/rebootVm";
        HttpMethod.doPostMethod(url, appendRequest, new HttpMethod.OnResponseCallback<String>() {
            @Override
            public void onResponse(String response) {
                Log.v(TAG, "Report reboot response: " + response);
                // Trace from a count of 0 with repeated 400 answers: responses one to six raise
                // the count to 1 through 6, each below 7, so each resends after a 500 ms pause;
                // the seventh raises it to 7 and the chain stops, seven posts in all.
                mRetryCount++;
                if (TextUtils.isEmpty(response)) {
                    Log.v(TAG, "Report reboot success!");
                    mRetryCount = 0;
                } else if ("responseCode:400".equals(response) && mRetryCount < 7) {
                    try {
                        // The pause runs inside the response handler, so it holds whatever thread
                        // delivers the response for half a second before the resend.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Log.e(TAG, e.getMessage());
                    }
                    HttpMethod.doPostMethod(url, appendRequest, this);
                }

            }
        });
    }

    public static void setListener(WIInterfaceListener listener) {
        WIInterface.listener = listener;
    }

    /**
     * Same retry scheme as rebootVm but against the stop endpoint, sharing the same mRetryCount,
     * so a reboot chain and a shutdown chain running together advance one counter.
     */
    public static void shutDownVm(String address, String appendRequest) {
        if (TextUtils.isEmpty(address) || TextUtils.isEmpty(appendRequest)) {
            return;
        }
        final String url = address + "/services/api/desktop/stopVm";
        HttpMethod.doPostMethod(url, appendRequest, new HttpMethod.OnResponseCallback<String>() {
            @Override
            public void onResponse(String response) {
                Log.v(TAG, "Report shutDown response: " + response);
                mRetryCount++;
                if (TextUtils.isEmpty(response)) {
                    Log.v(TAG, "Report shutDown success!");
                    mRetryCount = 0;
                } else if ("responseCode:400".equals(response) && mRetryCount < 7) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Log.e(TAG, e.getMessage());
                    }
                    HttpMethod.doPostMethod(url, appendRequest, this);
                }

            }
        });

    }

    /**
     * Stops the user's desktop with the given force flag; the request shape matches rebootVM
     * except for "isForceStop", the absence of a transaction id and the lack of locking.
     */
    public static void stopUserVM(String address, String userName, String domain, VmModel vmModel, boolean isForce, int domainLen, final OnResultCallback<StopUserVMRsp> callback) {
        if (TextUtils.isEmpty(address) || vmModel == null) {
            if (callback != null) {
                callback.onResult(null);
            }
            return;
        }

        try {
            String url = address + "/services/api/desktop/stopVm";
            JSONObject obj = new JSONObject();
            obj.put("tokenId", mTokenId);

            String mSid = vmModel.getSid();
            String mDomain = vmModel.getVmDomain();
            String mGroupId = vmModel.getGroupId();
            if (mSid != null)
                obj.put("sid", mSid);

            obj.put("userName", userName);
            if (domainLen > 1 && mDomain != null)
                obj.put("domain", mDomain);
            
            if (mGroupId != null)
                obj.put("groupId", mGroupId);

            obj.put("isForceStop", isForce);

            HttpMethod.doPostMethod(url, obj.toString(), new HttpMethod.OnResponseCallback<String>() {
                @Override
                public void onResponse(String response) {
                    StopUserVMRsp stopUserVMRsp = null;

                    try {
                        stopUserVMRsp = JsonHelper.parseObject(response, StopUserVMRsp.class);
                    } catch (JSONException e) {
                        Log.e(TAG, "onResponse: " + e.getMessage());
                    }

                    if (callback != null) {
                        callback.onResult(stopUserVMRsp);
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 带有回调的方法的更新token
     *
     * @param address
     * @param requestBody
     * @param callback
     */
    public static void updateToken(String address, String requestBody, final OnResultCallback<String> callback) {
        // Posts the caller's body to the token refresh endpoint and passes "newTokenId" from the
        // reply to the callback; mTokenId is not changed here, so storing the new token is up to
        // the caller.
        String url = address + "/services/api/auth/updateToken";

        HttpMethod.doPostMethod(url, requestBody, new HttpMethod.OnResponseCallback<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject rspJson = new JSONObject(response);

                    // getString throws when the key is missing, so a reply without "newTokenId"
                    // ends in the catch and the callback gets null.
                    String newTokenId = rspJson.getString("newTokenId");
                    if (callback != null) {
                        callback.onResult(newTokenId);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Update token exception: " + e.getMessage());
                    if (callback != null) {
                        callback.onResult(null);
                    }
                }
            }
        });
    }

    /**
     * Downloads the captcha image as a stream and decodes it to a Bitmap for the callback.
     */
    public static void verifyCodeServlet(String address, final OnResultCallback<Bitmap> callback) {
        String url = address + "/servlet/VerifyCodeServlet";

        HttpMethod.doGetVerifyCodeMethod(url, new HttpMethod.OnResponseCallback<InputStream>() {
            @Override
            public void onResponse(InputStream verifyCodeStream) {
                if (null != verifyCodeStream) {
                    // BitmapFactory.decodeStream returns null when the bytes are not a decodable
                    // image, so the callback can get null even when a stream arrived.
                    Bitmap verifyBmp = BitmapFactory.decodeStream(verifyCodeStream);
                    if (callback != null) {
                        callback.onResult(verifyBmp);
                    }
                } else {
                    if (callback != null) {
                        callback.onResult(null);
                    }
                }
            }
        });
    }

    /**
     * Requests a verification code for the given session id and client version; an empty address
     * or session id gives null without a request.
     */
    public static void verifyVcodeServlet(String address, String version, String sessionId, final OnResultCallback<VerifyCodeRsp> callback) {
        if (TextUtils.isEmpty(address) || TextUtils.isEmpty(sessionId)) {
            if (callback != null) {
                callback.onResult(null);
            }
            return;
        }

        try {
            String url = address + "/services/api/auth/getVerifyCode";
            JSONObject obj = new JSONObject();
            // A null version makes JSONObject.put drop the key, so the body then carries only the
            // session id.
            obj.put("version", version);
            obj.put("sessionId", sessionId);

            HttpMethod.doPostMethod(url, obj.toString(), new HttpMethod.OnResponseCallback<String>() {
                @Override
                public void onResponse(String response) {
                    VerifyCodeRsp verifyCodeRsp = null;

                    try {
                        verifyCodeRsp = JsonHelper.parseObject(response, VerifyCodeRsp.class);
                    } catch (JSONException e) {
                        Log.e(TAG, "onResponse: " + e.getMessage());
                    }

                    if (callback != null) {
                        callback.onResult(verifyCodeRsp);
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests logon to a desktop; it mirrors appLogon, but identifies the target by the model's
     * sid, sent as "id", and its "dgId", and checks optional fields with TextUtils.isEmpty.
     */
    public static void vmLogon(String address, VmModel model, String name, String domain, char[] pwd, String clientMac, String clientName, String serverIp, String version, String clientType, String isEmergencyLogin, int domainLen, final OnResultCallback<VmLogonRsp> callback) {
        if (TextUtils.isEmpty(address) || model == null) {
            if (callback != null) {
                callback.onResult(null);
            }
            return;
        }

        try {
            String url = address + "/services/api/desktop/loginVm";
            JSONObject obj = new JSONObject();
            byte[] password = null;
            // transfer the pwd to string
            String PWD = (pwd != null) ? new String(pwd) : null;
            if (PWD != null) {
                byte[] utf8bytes = PWD.getBytes(StandardCharsets.UTF_8);
                password = utf8bytes;
            }
            // encode the pwd with base64
            String pwdEncoded = Base64.encodeToString(password, 0);

            obj.put("transactionId", createTransactionId(name));
            obj.put("tokenId", mTokenId);
            // The same sid that rebootVM and stopUserVM send as "sid" goes under the key "id"
            // here.
            obj.put("id", model.getSid());
            obj.put("dgId", model.getDgId());

            JSONObject userInfo = new JSONObject();
            userInfo.put("userName", name.trim());
            userInfo.put("password", pwdEncoded);
            obj.put("userInfo", userInfo);

            // As in appLogon the domain sits at the top level while the user name and encoded
            // password are nested in "userInfo".
            if (domainLen > 1 && !TextUtils.isEmpty(domain))
                obj.put("domain", domain);
            if (!TextUtils.isEmpty(clientMac))
                obj.put("clientMac", clientMac);
            if (!TextUtils.isEmpty(clientName))
                obj.put("clientName", clientName);
            if (!TextUtils.isEmpty(serverIp))
                obj.put("clientIp", serverIp);
            if (!TextUtils.isEmpty(version))
                obj.put("clientVersion", version);
            if (!TextUtils.isEmpty(clientType))
                obj.put("clientType", clientType);
            if (!TextUtils.isEmpty(isEmergencyLogin))
                obj.put(EmergencyLogin, isEmergencyLogin);

            HttpMethod.doPostMethod(url, obj.toString(), new HttpMethod.OnResponseCallback<String>() {
                @Override
                public void onResponse(String response) {
                    VmLogonRsp vmLogonRsp = null;

                    // Same mapping as appLogon: "http cancel" gives -10, the exact text "6033"
                    // gives 6033, everything else is parsed, and a parse failure leaves null.
                    if (response != null && response.contains("http cancel")) {
                        vmLogonRsp = new VmLogonRsp();
                        vmLogonRsp.setResultCode(-10);
                    } else if (response != null && response.equals("6033")) { // for vm client map
                        vmLogonRsp = new VmLogonRsp();
                        vmLogonRsp.setResultCode(6033); // error code for map
                    } else {
                        try {
                            vmLogonRsp = JsonHelper.parseObject(response, VmLogonRsp.class);
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage());
                        }
                    }

                    if (callback != null) {
                        callback.onResult(vmLogonRsp);
                    }
                }
            });

        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /** * 根据token ID， clientMac 获取虚拟机列表 */
    public static void getVmList(String address, String clientMac, final String tokenId, final OnResultCallback<GetVMListRsp> callback) {
        if (TextUtils.isEmpty(address)) {
            if (callback != null) {
                callback.onResult(null);
            }
            return;
        }

        try {
            String url = address + "/services/api/desktop/getVmList";
            JSONObject obj = new JSONObject();
            // Uses the caller's token instead of mTokenId and does not store it, so the shared
            // token stays as it was; the response handling below matches the other getVmList
            // overload.
            obj.put("tokenId", tokenId);
            obj.put("clientMac", clientMac);

            HttpMethod.doPostMethod(url, obj.toString(), new HttpMethod.OnResponseCallback<String>() {
                @Override
                public void onResponse(String response) {
                    GetVMListRsp getVMListRsp = null;
                    int errorCode = 0;

                    // Same marker order as the other overload: cancel sets errorCode -10 with a
                    // null response, "6033" gives 6033, "time out" or an empty body gives 6031,
                    // the rest is parsed.
                    if (response != null && response.contains("http cancel")) {
                        errorCode = -10;
                    } else if (response != null && response.equals("6033")) { // for vm client map
                        getVMListRsp = new GetVMListRsp();
                        getVMListRsp.setResultCode(6033); // error code for map
                    } else if (response != null && response.contains("time out")) { // for vm client map
                        getVMListRsp = new GetVMListRsp();
                        getVMListRsp.setResultCode(6031); // error code for map
                    } else if (response != null && response.isEmpty()) {
                        getVMListRsp = new GetVMListRsp();
                        getVMListRsp.setResultCode(6031); // error code for map
                    } else {
                        try {
                            getVMListRsp = JsonHelper.parseObject(response, GetVMListRsp.class);
                        } catch (JSONException e) {
                            Log.e(TAG, "onResponse: " + e.getMessage());
                        }
                    }

                    if (listener != null) {
                        listener.onGetVmlistDone(getVMListRsp, errorCode);
                    }

                    if (callback != null) {
                        callback.onResult(getVMListRsp);
                    }
                }
            });

        } catch (JSONException e) {
            Log.e(TAG, "getVmList, JSONException: " + e.getMessage());

            if (listener != null) {
                listener.onGetVmlistDone(null, 0);
            }

            if (callback != null) {
                callback.onResult(null);
            }
        }
    }

    /**
     * Same login request as the callback overload, but every outcome goes to the listener's
     * onLoginDone as a response plus an error code.
     */
    public static void loginWi(String address, String domain, String username, char[] pwd, String dymanicCode, String macAddress, String vcode, String deviceType, int domainLen, boolean isHasVcode) {
        // Missing input is reported as (null, -2) without a request, and only when a listener is
        // set.
        if (TextUtils.isEmpty(address) || TextUtils.isEmpty(username) || (null == pwd)) {
            if (listener != null) {
                listener.onLoginDone(null, -2);
            }
            return;
        }

        try {
            String url = address + "/services/api/auth/login";

            JSONObject obj = new JSONObject();
            obj.put("username", username.trim());
            if (domainLen > 1 && !TextUtils.isEmpty(domain))
                obj.put("domain", domain);
            obj.put("password", new String(pwd));

            if (!TextUtils.isEmpty(dymanicCode)) {
                obj.put("dymanicCode", dymanicCode);
            }
            if (!TextUtils.isEmpty(macAddress)) {
                obj.put("macAddress", macAddress);
            }

            Log.i(TAG, "hasvcode:" + isHasVcode);
            if (isHasVcode) {
                if (!TextUtils.isEmpty(vcode)) {
                    obj.put("vcode", vcode);
                }
                if (!TextUtils.isEmpty(macAddress)) {
                    obj.put("sessionId", macAddress);
                }
            } else {
                if (!TextUtils.isEmpty(vcode)) {
                    obj.put("verifyCode", vcode);
                }
            }

            if (!TextUtils.isEmpty(deviceType)) {
                obj.put("deviceType", deviceType);
            }

            if (!TextUtils.isEmpty(customFlag)) {
                obj.put("customFlag", customFlag);
            }

            HttpMethod.doPostMethod(url, obj.toString(), new HttpMethod.OnResponseCallback<String>() {
                @Override
                public void onResponse(String response) {
                    LoginRSP loginRsp = null;

                    // Cancel is reported as (null, -10); with no listener the handler falls
                    // through and parses the cancel text.
                    if (response != null && response.contains("http cancel")) {
                        if (listener != null) {
                            listener.onLoginDone(null, -10);
                            return;
                        }
                    }

                    try {
                        loginRsp = JsonHelper.parseObject(response, LoginRSP.class);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } // end try

                    // Error codes sent to the listener: 0 only for result code 0; 410408 stores
                    // the token like a success yet is reported with -1, the same as any other
                    // failure or a null parse result.
                    if ((loginRsp != null) && (loginRsp.getResultCode() == 0)) { // save tokenId
                        mTokenId = loginRsp.getTokenId();
                        if (listener != null) {
                            listener.onLoginDone(loginRsp, 0);
                        }
                    } else if ((loginRsp != null) && (loginRsp.getResultCode() == 410408)) {
                        mTokenId = loginRsp.getTokenId();
                        if (listener != null) {
                            listener.onLoginDone(loginRsp, -1);
                        }
                    } else {
                        if (listener != null) {
                            listener.onLoginDone(loginRsp, -1);
                        }
                    }
                }
            });
        } catch (JSONException e) {
            // A JSON build failure reaches the listener as (null, -1).
            if (listener != null) {
                listener.onLoginDone(null, -1);
            }
        } // end try
    }

    /**
     * Receives the new password after a successful onChangeUserPwd.
     */
    public interface OnPwdCallback<T> {
        void setPwd(T t);
    }

    /**
     * Single-result callback used by every asynchronous request here; the argument may be null
     * whenever input was missing or a reply could not be parsed.
     */
    public interface OnResultCallback<T> {
        void onResult(T t);
    }

    /**
     * Process-wide observer for the listener-based flows: the getVmList overloads and the
     * callback-free loginWi.
     */
    public interface WIInterfaceListener {
        /**
         * error is -10 for a cancelled request and 0 otherwise; result codes such as 6031 and 6033
         * arrive inside rsp instead.
         */
        void onGetVmlistDone(GetVMListRsp rsp, int error);

        /**
         * error is 0 on success, -2 for missing input, -10 for cancel and -1 for every other
         * outcome, including result code 410408.
         */
        void onLoginDone(LoginRSP loginRSP, int error);
    }
} // end class
