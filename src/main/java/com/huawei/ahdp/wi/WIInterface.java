/*
 * Static client for the WI server's REST interface. Each public method builds a request body
 * (mostly with JSONObject), sends it through HttpMethod's static GET or POST calls, reads the
 * reply text back with a separate static getter, and turns it into a response object with
 * JSONHelper. Results are returned to the caller and, for most operations, also pushed to the one
 * static listener. A static tokenId is written by login and loginReget and put into the body of
 * later requests, so those requests depend on a prior successful login. Most request methods hold
 * the shared lock across the send-and-read pair. checkVersion, checkVersionC30, checkWiState,
 * verifyCodeServlet and cancelRequest do not take it.
 */
package com.huawei.ahdp.wi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.huawei.ahdp.service.LibHDP;
import com.huawei.ahdp.utils.GetServerInfoRsp;
import com.huawei.ahdp.utils.HttpMethod;
import com.huawei.ahdp.utils.JSONHelper;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Provide interface about WI
 * 
 */
public class WIInterface
{
    /**
     * Monitor shared by the request methods. Holding it from the send until the reply is read
     * stops two locked requests from interleaving their HttpMethod calls. Java monitors are
     * reentrant, so a locked method may call another locked method on the same thread.
     */
    private static final Object lock = new Object();

    public static final String TAG = "WIInterface";

    /**
     * tokenId
     */
    private static String tokenId = null;

    /**
     * Single callback target for every operation below. setListener replaces it, and each method
     * checks it for null before calling back, so with no listener set the results are only
     * available through return values.
     */
    static WIInterfaceListener listener = null;

    /**
     * Callbacks for the results of the WI requests
     */
    public interface WIInterfaceListener
    {
        /**
         * finishCode is 0 whenever JSON parsing does not throw, even if rsp is null. It is -1 on a
         * parse exception. strResponse is the raw reply text in both cases.
         */
        public void onGetWIVersionDone(GetServerInfoRsp rsp, int finishCode, String strResponse);
        
        /**
         * finishCode is 0 for success, -1 for a failed or unparseable login, -2 when the address,
         * name or password is missing, and -10 for a cancelled request.
         */
        public void onLoginDone(LoginRSP rsp, int finishCode);
        
        public void onGetApplistDone(GetVMListRsp mGas, int finishCode);
        
        /**
         * app, favory, isBackGrd and backItem are the caller's own arguments passed back
         * unchanged, so the receiver can tell which item the result belongs to.
         */
        public void onFavorityAppDone(AppModel app, boolean isSuccess, boolean favory, int isBackGrd, View backItem);
        
        public void onGetSessionInfoDone(SessionInfoRsp rsp, int finishCode);
        
        public void onGetVmlistDone(GetVMListRsp rsp, int finishCode);
        
        public void onGetAppIconDone(GetAppIconRsp rsp, int finishCode);
        
        public void onChangeUserPwd(int finishCode);
        
        /**
         * Called on the worker thread started by verifyCodeServlet, not on the thread that
         * requested the code.
         */
        public void onGetVerifyCodeDone(Bitmap bitmap);
    }

    /**
     * Get the login info of an application
     * 
     * @param address server's address
     * @param appModel an application model to save app info
     * @return the parsed response, or null on failure
     */
    public static AppLogonRsp appLogon(String address, AppModel appModel,
            String userName, String domainName, String password, Context context, String clientMac,
            String clientName, String clientIp, String clientVersion,
            String clientType, String isEmergencyLogin, int versionCode)
    {
        // The body uses the shared tokenId, and the send and read are two separate static calls.
        // For that reason the whole request is built, sent and read inside the lock.
        synchronized (lock)
        {
            // if address or password is invalid, return invalid
            if (null == address || "" == address || null == appModel)
            {
                return null;
            }

            AppLogonRsp appLogonRsp = null;

            try
            {
                // address is used as given, with no scheme added, unlike the checkVersionC30 and
                // checkWiState paths.
                String url = address + "/services/api/desktop/getApploginInfo";
                JSONObject json = new JSONObject();
                JSONObject userInfoJOSn = new JSONObject();
                // The password is sent Base64-encoded from its UTF-8 bytes. With Base64.DEFAULT
                // the Android encoder wraps lines, so the encoded text ends with a newline.
                byte[] base = password.getBytes("UTF-8"); // UTF-8 password
                String encoded = Base64.encodeToString(base, Base64.DEFAULT);

                // tokenId is whatever the last successful login stored. It is null before any
                // login, and JSONObject.put with a null value leaves the key out.
                json.put("tokenId", tokenId);
                json.put("appId", appModel.getAppId());

                userInfoJOSn.put("userName", userName.trim());
                // The domain goes on the outer object, not inside userInfo, and only when
                // versionCode is at least 2. For example, versionCode 1 with domain "corp" sends
                // no domain, while versionCode 2 with the same domain sends it.
                if (versionCode > 1 && domainName != null
                        && domainName.length() != 0)
                {
                    json.put("domain", domainName);
                }
                userInfoJOSn.put("password", encoded);
                json.put("userInfo", userInfoJOSn);
                json.put("resourcePoolId", appModel.getResourcePoolId());
                json.put("appGroupId", appModel.getAppGroupId());
                json.put("appType", appModel.getAppType());
                // Each optional client field is omitted when it is null or empty, so an empty
                // string and null produce the same body.
                if (clientMac != null && clientMac.length() != 0)
                {
                    json.put("clientMac", clientMac);
                }
                if (clientName != null && clientName.length() != 0)
                {
                    json.put("clientName", clientName);
                }
                if (clientIp != null && clientIp.length() != 0)
                {
                    json.put("clientIp", clientIp);
                }
                if (clientVersion != null && clientVersion.length() != 0)
                {
                    json.put("clientVersion", clientVersion);
                }
                if (clientType != null && clientType.length() != 0)
                {
                    json.put("clientType", clientType);
                }
                if (isEmergencyLogin != null && isEmergencyLogin.length() != 0)
                {
                    json.put("isEmergencyLogin", isEmergencyLogin);
                }
                HttpMethod.doPostMethod(url, json.toString(),context);
                String strResponse = HttpMethod.postMetodResponse();
 
                // A reply containing "http cancel" is not parsed. It becomes a response object
                // whose result code is -10, the same value the listener-based methods report for a
                // cancelled request.
                if(strResponse!= null
                &&strResponse.contains("http cancel"))
                {
                    appLogonRsp = new AppLogonRsp();
                    appLogonRsp.setResultCode(-10);
                }
                else
                {
                    // A reply that JSONHelper cannot parse throws JSONException, which is caught
                    // below, so the method returns null in that case.
                    appLogonRsp = JSONHelper.parseObject(strResponse,AppLogonRsp.class);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
            return appLogonRsp;
        }
    }
    
    /**
     * Get the login info of an application
     * 
     * @param address server's address
     * @param appModel an application model to save app info
     * @return the parsed response, or null on failure
     */
    public static AppLogonRsp appLogon(String address, AppModel appModel,
            String userName, String domainName, String password,
            String clientMac, String clientName, String clientIp,
            String clientVersion, String clientType, String isEmergencyLogin,
            int versionCode)
    {
        // Overload without a Context; it delegates with a null context and otherwise identical
        // arguments.
        return appLogon(address, appModel, userName, domainName, password, null, clientMac, clientName, clientIp, 
                clientVersion, clientType, isEmergencyLogin, versionCode);
    }

    /**
     * Does not take lock, so it can run while another request is holding the lock and waiting on
     * the network. The call is made on a new thread, so this method returns before the cancel has
     * run.
     */
    public static void cancelRequest()
    {
        // 开启一个新的线程，在新的线程中执行耗时的方法
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                HttpMethod.httpCancelRequest();
            }
        }).start();
    }
    /**
     * @param address server's address
     */
    public static GetServerInfoRsp checkVersion(String address)
    {
        return checkVersion(address, null);
    }
    
    /**
     * @param address server's address
     */
    public static GetServerInfoRsp checkVersion(String address, Context context)
    {
        // Runs without the lock, so nothing keeps this send-and-read pair from interleaving with a
        // locked request on another thread.
        String url = address + "/services/api/monitor/getServerInfos";
        
        HttpMethod.doGetMethod(url, context);

        GetServerInfoRsp retObject = null; 
        
        String strResponse = HttpMethod.getMetodResponse();

        try
        {
            // A null result from parseObject still counts as success here: the listener gets
            // finish code 0 with a null rsp. Only a thrown JSONException gives -1.
            retObject = JSONHelper.parseObject(strResponse,GetServerInfoRsp.class);
            if (null != listener)
            {
                listener.onGetWIVersionDone(retObject, 0, strResponse);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            if (null != listener)
            {
                listener.onGetWIVersionDone(null, -1, strResponse);
            }
        }
        
        return retObject;

    }

    /**
     * @param address server's address
     */
    public static boolean checkVersionC30(String address)
    {
        return checkVersionC30(address, null);
    }
    
    /**
     * @param address server's address
     */
    public static boolean checkVersionC30(String address, Context context)
    {
        String url;

        url = address + "/services/api/monitor/getServerInfo";

        // For an SSL client the path gains a trailing "s", so getServerInfo becomes
        // getServerInfos, the path checkVersion uses unconditionally.
        if (LibHDP.isSSLClient())
        {
            url = url + "s";
            
        }
        
        if (!(url.startsWith("https://") || url.startsWith("http://")))
        {
            url = "https://" + url;
        }
        else if (!(url.startsWith("https://")) && 
                    url.startsWith("http://"))
        {
            url = "https://" + url.substring(7);
        }

        HttpMethod.doGetMethod(url, context);
        
        String strResponse = HttpMethod.getMetodResponse();
        
        GetServerInfoRsp retObject = null; 
        try
        {
            retObject = JSONHelper.parseObject(strResponse,GetServerInfoRsp.class);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        
        
        // Returns true exactly when the reply parsed to a non-null object; none of the parsed
        // fields are inspected.
        if (null != retObject)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    
    /**
     * @param address server's address
     */
    public static boolean checkWiState(String address)
    {
        return checkWiState(address, null);
    }
    
    /**
     * @param address server's address
     */
    public static boolean checkWiState(String address, Context context)
    {
        String url;
        
        // Uses the same scheme normalisation as checkVersionC30 but no SSL suffix; the result
        // rests purely on the reply text.
        url = address + "/services/monitor/monitorStatus";

        if (!(url.startsWith("https://") || url.startsWith("http://")))
        {
            url = "https://" + url;
        }
        else if (!(url.startsWith("https://")) && 
                    url.startsWith("http://"))
        {
            url = "https://" + url.substring(7);
        }
        HttpMethod.doGetMethod(url, context);
        String strResponse = HttpMethod.getMetodResponse();
        // This is a plain substring test, so spacing matters. A reply containing "WIState":"ok"
        // with no spaces passes, but "WIState": "ok" with a space after the colon returns false. A
        // null reply also returns false.
        if(strResponse != null 
            && strResponse.contains("\"WIState\":\"ok\""))
        {
            return true;
        }
        else
        {
            return false;
        }

    }

    
    /**
     * @param address
     * @return FavorityRsp
     */
    public static FavorityRsp favoriteApp(String address, String userName, String domainName, AppModel model,
            boolean favory, int isBackGrd, View backItem, int versionCode)
    {
        return favoriteApp(address, userName, domainName, model, favory, isBackGrd, backItem, null, versionCode);
    }
    

    
    /**
     * @param address
     * @return FavorityRsp
     */
    public static FavorityRsp favoriteApp(String address, String userName, String domainName, AppModel model,
            boolean favory, int isBackGrd, View backItem, Context context, int versionCode)
    {
        // Declared outside the lock so the parsed reply, or null, can be returned after the
        // synchronized block ends.
        FavorityRsp gas = null;
        synchronized (lock)
        {
            // if address or password is invalid, return invalid
            if (null == address || "" == address || null == model)
            {
                // Invalid input is still reported to the listener as a failure with the caller's
                // own arguments, and null is returned.
                if (listener != null)
                {
                    listener.onFavorityAppDone(model, false, favory, isBackGrd,
                            backItem);
                }
                return null;
            }
            try
            {
                String url = address
                        + "/services/api/desktop/dealFavoriteApp";
                JSONObject json = new JSONObject();
                json.put("tokenId", tokenId);
                json.put("appId", model.getAppId());
                json.put("userName", userName);

                if (versionCode > 1 && domainName != null
                        && domainName.length() != 0)
                {
                    json.put("domain", domainName);
                }
                
                // The boolean is sent as an integer flag: true becomes 1 and false becomes 0.
                if (favory)
                {
                    json.put("favoriteFlag", 1);
                }
                else
                {
                    json.put("favoriteFlag", 0);
                }
                json.put("farmId", model.getFarmId());

                HttpMethod.doPostMethod(url, json.toString(), context);
                gas = JSONHelper.parseObject(HttpMethod.postMetodResponse(), FavorityRsp.class);
                // Success means a parsed reply with result code 0. Any other outcome is reported
                // as failure, including a null parse.
                if (gas != null && gas.getResultCode() == 0)
                {
                    if (listener != null)
                    {
                        listener.onFavorityAppDone(model, true, favory,
                                isBackGrd, backItem);
                    }
                }
                // result code 410409 is not reported to the listener
                else if (gas == null || gas.getResultCode() != 410409)
                {
                    if (listener != null)
                    {
                        listener.onFavorityAppDone(model, false, favory,
                                isBackGrd, backItem);
                    }
                }
            }
            catch (JSONException e)
            {
                if (listener != null)
                {
                    listener.onFavorityAppDone(model, false, favory, isBackGrd,
                            backItem);
                }
                if (listener != null)
                {
                    listener.onFavorityAppDone(model, false, favory, isBackGrd,
                            backItem);
                }
            }
        }
        return gas;
    }
    
    public static GetAppIconRsp getAppIcon(String address, ArrayList<AppModel> appList)
    {
        return getAppIcon(address, appList, null);
    }
    
    public static GetAppIconRsp getAppIcon(String address, ArrayList<AppModel> appList, Context context)
    {
        synchronized (lock)
        {
            if (null == address || "" == address || null == appList)
            {
                return null;
            }
            
            GetAppIconRsp retObject = null; 
            
            try
            {
                String url = address
                        + "/services/api/desktop/getAppIcon";
                
                // The app list is serialised by JSONHelper and spliced into a hand-built body
                // string, so it appears as a raw JSON array rather than a quoted string.
                String strRsp = JSONHelper.toJSON(appList);
                // Unlike the JSONObject-based bodies, tokenId is written between literal quotes
                // here.
                String body = "{\"tokenId\":\"" + tokenId
                        + "\",\"appList\":" + strRsp + "}";
                HttpMethod.doPostMethod(url, body, context);
                strRsp = HttpMethod.postMetodResponse();
                retObject = JSONHelper.parseObject(strRsp,GetAppIconRsp.class);
                
                // Both branches report finish code 0. Receivers have to test rsp for null to tell
                // a parsed icon list from a failure.
                if(null != retObject)
                {
                    if(listener != null)
                    {
                        listener.onGetAppIconDone(retObject, 0);
                    }
                }
                else
                {
                    if(listener != null)
                    {
                        listener.onGetAppIconDone(null, 0);
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                if(listener != null)
                {
                    listener.onGetAppIconDone(null, 0);
                }
            }
            
            return retObject;
        }

    }

    /**
     * Get the current applications used by users
     * 
     * @param address
     * @return GetVMListRsp, or null on failure
     */
    public static GetVMListRsp getAppList(String address)
    {
        return getAppList(address, null);
    }
    
    
    /**
     * Get the current applications used by users
     * 
     * @param address
     * @return GetVMListRsp, or null on failure
     */
    public static GetVMListRsp getAppList(String address, Context context)
    {
        synchronized (lock)
        {
            // if address or password is invalid, return invalid
            if (null == address || "" == address)
            {
                // A missing address is reported as finish code -1 with a null list, in addition to
                // the null return.
                if(listener != null)
                {
                    listener.onGetApplistDone(null, -1);
                }
                return null;
            }

            GetVMListRsp gas = null;
            try
            {
                // Same endpoint as getVmList; queryType "1" in the body is what separates this
                // app-list query from the plain VM-list query, which sends no queryType.
                String url = address
                        + "/services/api/desktop/getVmList";
                JSONObject json = new JSONObject();
                json.put("tokenId", tokenId);
                json.put("queryType", "1");
                HttpMethod.doPostMethod(url, json.toString(), context);
                gas = JSONHelper.parseObject(HttpMethod.postMetodResponse(), GetVMListRsp.class);
                // setHanYuPinYin and setAppCgyName run only inside the listener check. With no
                // listener set, the returned object is the raw parsed reply without those calls.
                if (gas != null)
                {
                    if(listener != null)
                    {
                        gas.setHanYuPinYin();
                        gas.setAppCgyName();
                        listener.onGetApplistDone(gas, 0);
                    }
                }
                else
                {
                    if(listener != null)
                    {
                        listener.onGetApplistDone(null, -1);
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                if(listener != null)
                {
                    listener.onGetApplistDone(null, -1);
                }
            }

            return gas;
        }
    }

    /**
     * @param address
     * @return SessionInfoRsp
     */
    public static SessionInfoRsp getSessioinInfo(String address, String userName, String domainName, int versionCode)
    {
        return getSessioinInfo(address, userName, domainName, null, versionCode);
    }
    
    /**
     * @param address
     * @return SessionInfoRsp
     */
    public static SessionInfoRsp getSessioinInfo(String address, String userName, String domainName, Context context, int versionCode)
    {
        // Declared outside the lock so the parsed reply can be returned after the synchronized
        // block.
        SessionInfoRsp gas = null;
        synchronized (lock)
        {
            // if address or password is invalid, return invalid
            if (null == address || "" == address)
            {
                if(listener != null)
                {
                    listener.onGetSessionInfoDone(null, -1);
                }
                return null;
            }
            try
            {
                String url = address
                        + "/services/api/desktop/getSessionByUserName";
                JSONObject json = new JSONObject();
                json.put("tokenId", tokenId);
                json.put("userName", userName);
                if (versionCode > 1 && domainName != null
                        && domainName.length() != 0)
                {
                    json.put("domain", domainName);
                }
                HttpMethod.doPostMethod(url, json.toString(), context);

                gas = JSONHelper.parseObject(HttpMethod.postMetodResponse(), SessionInfoRsp.class);
                // Result code 0 is reported as finish code 0. Any other code except 410409,
                // including a null parse, is reported as -1, and the parsed object is passed along
                // when one exists.
                if (gas != null && gas.getResultCode() == 0)
                {
                    if(listener != null)
                    {
                        listener.onGetSessionInfoDone(gas, 0);
                    }
                }
                // result code 410409 is not reported to the listener
                else if (gas == null || gas.getResultCode() != 410409)
                {
                    if(listener != null)
                    {
                        listener.onGetSessionInfoDone(gas, -1);
                    }
                }
            }
            catch (JSONException e)
            {
                if(listener != null)
                {
                    listener.onGetSessionInfoDone(null, -1);
                }
                if(listener != null)
                {
                    listener.onGetSessionInfoDone(null, -1);
                }
            }
        }
        return gas;
    }
    
    
    /**
     * 
     * @param address 服务器IP
     * @return vmlist
     */
    public static GetVMListRsp getVmList(String address)
    {
        return getVmList(address, null);
    }
    
    /**
     * 
     * @param address 服务器IP
     * @return vmlist
     */
    public static GetVMListRsp getVmList(String address, Context context)
    {
        synchronized (lock)
        {
            // if address or password is invalid, return invalid
            if (null == address || "" == address)
            {
                return null;
            }
            GetVMListRsp gas = null;
            try
            {
                String url = address
                        + "/services/api/desktop/getVmList";
                JSONObject json = new JSONObject();
                // Only the token is sent. Without queryType, this request differs from
                // getAppList's request to the same endpoint.
                json.put("tokenId", tokenId);
                HttpMethod.doPostMethod(url, json.toString(),context);
                String strResponse = HttpMethod.postMetodResponse();

                // A cancelled reply is reported as -10 and null is returned, but only when a
                // listener is set. With no listener, the reply falls through to parsing.
                if((strResponse!=null)
                && (strResponse.contains("http cancel"))
                && listener != null)
                {
                    listener.onGetVmlistDone(null, -10);
                    return null;
                }

                // A null parse is reported with finish code 0, the same code as success, so
                // receivers must check rsp for null.
                gas = JSONHelper.parseObject(strResponse, GetVMListRsp.class);
                if (gas != null)
                {
                    if(listener != null)
                    {
                        listener.onGetVmlistDone(gas, 0);
                    }
                }
                else
                {
                    if(listener != null)
                    {
                        listener.onGetVmlistDone(null, 0);
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                if(listener != null)
                {
                    listener.onGetVmlistDone(null, 0);
                }
            }

            return gas;
        }
    }

    /**
     * login, the result is reported through onLoginDone
     * 
     * @param address
     * @param password
     * @param verifyCode
     */
    public static void login(Context context, String address, String domainName, String name,
            String password, String ocVerifyCode, String mac,
            String verifyCode, String deviceType, int versionCode)
    {
        // A null or missing address, name or password is rejected before any request is sent, and
        // the listener gets finish code -2.
        synchronized (lock)
        {
            // if address or password is invalid, return invalid
            if (null == address || "" == address
                    || (null == name) || ("" == name)
                    || null == password || "" == password)
            {
                if(listener != null)
                {
                    listener.onLoginDone(null, -2);
                }
                return;
            }

            try
            {
                String url = address
                        + "/services/api/auth/login";
                JSONObject jsonObject = new JSONObject();
                // The name is trimmed, but the password is sent as given. This differs from
                // appLogon and vmLogon, which Base64-encode it.
                jsonObject.put("username", name.trim());
                if (versionCode > 1 && domainName != null
                        && domainName.length() != 0)
                {
                    jsonObject.put("domain", domainName);
                }
                jsonObject.put("password", password);

                if (ocVerifyCode != null && ocVerifyCode.length() != 0)
                {
                    // The one-time code is sent under the key "dymanicCode", spelled as the server
                    // expects it here. It is sent only when it is non-empty.
                    jsonObject.put("dymanicCode", ocVerifyCode);
                }
                if (mac != null && mac.length() != 0)
                {
                    jsonObject.put("macAddress", mac);
                }
                if (verifyCode != null && verifyCode.length() != 0)
                {
                    jsonObject.put("verifyCode", verifyCode);
                }
                if (deviceType != null && deviceType.length() != 0)
                {
                    jsonObject.put("deviceType", deviceType);
                }
                HttpMethod.doPostMethod(url, jsonObject.toString(),context);
                String strResponse = HttpMethod.postMetodResponse();

                // When the reply contains "http cancel" and a listener is set, the login reports
                // -10 and stops, without parsing and without touching tokenId.
                if((strResponse!=null)
                && (strResponse.contains("http cancel"))
                && listener != null)
                {
                    listener.onLoginDone(null, -10);
                    return;
                }

                LoginRSP retObject = JSONHelper.parseObject(strResponse, LoginRSP.class);

                // A successful login replaces the shared tokenId. Every later request that sends a
                // token uses this value.
                if (retObject != null && retObject.getResultCode() == 0)
                {
                    tokenId = retObject.getTokenId();
                    if(listener != null)
                    {
                        listener.onLoginDone(retObject, 0);
                    }
                }
                else if(retObject != null && retObject.getResultCode() == 410408)
                {
                    tokenId = retObject.getTokenId();
                    if(listener != null)
                    {
                        listener.onLoginDone(retObject, -1);
                    }
                }
                else
                {
                    // Every other outcome is -1. That includes a null parse, in which case
                    // retObject is null.
                    if(listener != null)
                    {
                        listener.onLoginDone(retObject, -1);
                    }
                }
            }
            catch (JSONException e)
            {
                if(listener != null)
                {
                    listener.onLoginDone(null, -1);
                }
            }

            return;
        }
    }

    /**
     * Login again to refresh the token
     * 
     * @param address
     * @return true if a new token was obtained
     */
    public static boolean loginReget(Context context, String address, String domainName, String name,
            String password, String ocVerifyCode, int versionCode)
    {
        // Silent variant of login. It sends the same body minus the MAC, verify code and device
        // type, never calls the listener, and reports only through its boolean result.
        synchronized (lock)
        {
            // if address or password is invalid, return invalid
            if (null == address || "" == address
                    || (null == name) || ("" == name)
                    || null == password || "" == password)
            {
                return false;
            }
            try
            {

                String url = address
                        + "/services/api/auth/login";
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("username", name.trim());
                if (versionCode > 1 && domainName != null
                        && domainName.length() != 0)
                {
                    jsonObject.put("domain", domainName);
                }
                jsonObject.put("password", password);

                if (ocVerifyCode != null && ocVerifyCode.length() != 0)
                {
                    jsonObject.put("dymanicCode", ocVerifyCode);
                }
                HttpMethod.doPostMethod(url, jsonObject.toString(),context);
                LoginRSP retObject = JSONHelper.parseObject(HttpMethod.postMetodResponse(),LoginRSP.class);
                // Returns true only when the reply parses with result code 0, and that is the only
                // path that replaces tokenId. Every other reply leaves the old token in place.
                if (retObject != null && retObject.getResultCode() == 0)
                {
                    tokenId = retObject.getTokenId();
                    return true;
                }
            }
            catch (JSONException e)
            {
                return false;
            }
            return false;
        }
    }
    
    /**
     * @param address
     * @param farmId
     * @param sessionList
     * @return void
     */
    public static void logoffSession(String address, String farmId, String sessionList)
    {
        logoffSession(address, farmId, sessionList, null);
    }
    
    /**
     * @param address
     * @param farmId
     * @param sessionList
     * @return void
     */
    public static void logoffSession(String address, String farmId, String sessionList, Context context)
    {
        // Logged before the lock is taken, so this line appears even when the address check below
        // returns early.
        Log.e("xx","[LogoffSession] address:"+address +" farmId:"+farmId+" sessionInfoId:"+sessionList);
        synchronized (lock)
        {
            if (null == address || "" == address)
            {
                return;
            }
            try
            {
                String url = address
                        + "/services/api/desktop/logoffSessions";
                JSONObject json = new JSONObject();
                json.put("tokenId", tokenId);
                json.put("farmId", farmId);
                // sessionList is put as a single string value, not as a JSON array.
                json.put("sessionInfoIdList", sessionList);
                // The reply is never read, so the caller gets no indication of whether the logoff
                // succeeded.
                HttpMethod.doPostMethod(url, json.toString(),context);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Change user pwd
     * 
     * @param address
     * @param name
     * @param password
     * @param newPassword
     */
    public static void onChangeUserPwd(String address, String domainName,
            String name, String password, String newPassword, int versionCode)
    {
        // if address or name or password or newPassword is null, return not
        if (null == address || "" == address
                || (null == name) || ("" == name)
                || null == password || "" == password
                || null == newPassword || "" == newPassword)
        {
            // Missing address, name, old password or new password is reported as -1 with no
            // request sent.
            if(null != listener)
            {
                listener.onChangeUserPwd(-1);
            }
            return;
        }
        try
        {
            // Both passwords are Base64-encoded from UTF-8, like appLogon. The login request
            // itself sends the password as plain text.
            byte[] base = password.getBytes("UTF-8"); // UTF-8 password
            String encodedPWD = Base64.encodeToString(base, Base64.DEFAULT);

            byte[] base2 = newPassword.getBytes("UTF-8"); // new password
            String encodedNewPWD = Base64.encodeToString(base2,
                    Base64.DEFAULT);
            String url = address + "/services/api/auth/changePwd";
            JSONObject json = new JSONObject();
            json.put("username", name);
            json.put("oldpwd", encodedPWD);
            json.put("newpwd", encodedNewPWD);
            
            if (versionCode > 1 && domainName != null
                    && domainName.length() != 0)
            {
                json.put("domain", domainName);
            }
            String strResponse;
            // Only the send and the read are under the lock. Encoding, parsing and the listener
            // callbacks run outside it, so another request can start while this result is handled.
            synchronized (lock)
            {
                HttpMethod.doPostMethod(url, json.toString());
                strResponse = HttpMethod.postMetodResponse();
            }

            // A cancelled reply is reported as -10 only when a listener is set; otherwise it goes
            // on to parsing like any other text.
            if((strResponse!=null)
                    && (strResponse.contains("http cancel"))
                    && listener != null)
            {
                listener.onChangeUserPwd(-10);
                return;
            }

            LoginRSP retObject =
                JSONHelper.parseObject(strResponse, LoginRSP.class);

            if (retObject != null && retObject.getResultCode() == 0)
            {
                if(listener != null)
                {
                    listener.onChangeUserPwd(0);
                }
            }
            else
            {
                // A non-zero server result code is passed straight through as the finish code. For
                // example, a reply with code 5 is reported as 5. A null parse is reported as -1.
                if (retObject != null)
                {
                    if(listener != null)
                    {
                        listener.onChangeUserPwd(retObject.getResultCode());
                    }
                }
                else
                {
                    if(listener != null)
                    {
                        listener.onChangeUserPwd(-1);
                    }
                }
            }
        }
        catch (JSONException e)
        {
            if(listener != null)
            {
                listener.onChangeUserPwd(-1);
            }
        }
        catch (UnsupportedEncodingException e)
        {
            // Java guarantees UTF-8 support, so this branch is not expected in practice. When it
            // is reached, no callback is made.
            e.printStackTrace();
        }
    }

    /**
     * @param address
     * @param name
     * @param password
     * @return boolean
     */
    public static boolean reGetToken(String address, String name,
            String password, int versionCode)
    {
        return reGetToken(address, name, password, null, versionCode);

    }
    
    /**
     * @param address
     * @param name
     * @param password
     * @return boolean
     */
    public static boolean reGetToken(String address, String name,
            String password, Context context, int versionCode)
    {
        // The new token is requested with no domain and no dynamic code. Only when that login
        // succeeds are both lists refetched, and they report through the listener rather than
        // through this method's return value.
        if (loginReget(null, address, null, name, password, null, versionCode))
        {
            // Each of these calls takes the lock on its own, so other requests can run between the
            // re-login and the two list refreshes.
            getAppList(address, context);
            getVmList(address, context);
            return true;
        }
        else
        {
            return false;
        }

    }
    
    /**
     * @param address
     * @param userName
     * @param vmModel
     * @param forceReboot
     * @return rebootVMRsp
     */
    public static rebootVmRsp rebootVM(String address,
            String userName, String domainName, VmModel vmModel, boolean forceReboot, int versionCode)
    {
        return rebootVM(address, userName, domainName, vmModel, forceReboot, null, versionCode);
    }
    
    /**
     * @param address
     * @param userName
     * @param vmModel
     * @param forceReboot
     * @return rebootVMRsp
     */
    public static rebootVmRsp rebootVM(String address,
            String userName, String domainName, VmModel vmModel, boolean forceReboot, Context context, int versionCode)
    {
        synchronized (lock)
        {
            if (null == address || "" == address
                    || null == vmModel)
            {
                return null;
            }
            rebootVmRsp restApi = null;
            try
            {
                String url = address
                        + "/services/api/desktop/rebootVm";
                JSONObject json = new JSONObject();
                json.put("tokenId", tokenId);

                // The VM's sid, domain and groupId all come from vmModel. sid and groupId are left
                // out of the body when they are null.
                String policyId = vmModel.getSid();
                // 域
                String vmDomain = vmModel.getVmDomain();
                // policy帐号管理组
                String groupId = vmModel.getGroupId();
                if (null != policyId)
                {
                    json.put("sid", policyId);
                }
                json.put("userName", userName);
                // The domain sent is the VM's own domain from vmModel. An empty domain is still
                // sent, because only null is excluded, and only when versionCode is at least 2.
                if (versionCode > 1 && vmDomain != null)
                {
                    json.put("domain", vmDomain);
                }
                if(null != groupId)
                {
                    json.put("groupId", groupId);
                }
                // The flag is written as a JSON boolean, unlike favoriteApp's integer flag.
                json.put("isForceReboot", forceReboot);

                HttpMethod.doPostMethod(url, json.toString(), context);
                restApi = JSONHelper.parseObject(HttpMethod.postMetodResponse(),rebootVmRsp.class);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            return restApi;
        }
    }
    
    /**
     * @param l
     * @return void
     */
    public static void setListener(WIInterfaceListener l)
    {
        // Replaces any earlier listener; passing null turns off every callback.
        listener = l;
    }
    
    /**
     * @param address
     * @param userName
     * @param vmModel
     * @param forceStop
     * @return StopUserVMRsp
     */
    public static StopUserVMRsp stopUserVM(String address,
            String userName, String domainName, VmModel vmModel, boolean forceStop, int versionCode)
    {
        // Builds the same body shape as rebootVM, but posts to the stop endpoint with an
        // isForceStop flag.
        synchronized (lock)
        {
            if (null == address || "" == address
                    || null == vmModel)
            {
                return null;
            }
            StopUserVMRsp restApi = null;
            try
            {
                String url = address
                        + "/services/api/desktop/stopVm";
                JSONObject json = new JSONObject();
                json.put("tokenId", tokenId);

                String policyId = vmModel.getSid();
                // 域
                String vmDomain = vmModel.getVmDomain();
                // policy帐号管理组
                String groupId = vmModel.getGroupId();
                if (null != policyId)
                {
                    json.put("sid", policyId);
                }
                json.put("userName", userName);
                if (versionCode > 1 && vmDomain != null)
                {
                    json.put("domain", vmDomain);
                }
                if(null != groupId)
                {
                    json.put("groupId", groupId);
                }
                json.put("isForceStop", forceStop);

                // The send-and-read pair is inside the lock, like the other VM operations.
                HttpMethod.doPostMethod(url, json.toString());
                restApi = JSONHelper.parseObject(HttpMethod.postMetodResponse(),StopUserVMRsp.class);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            return restApi;
        }
    }
    
    public static void verifyCodeServlet(String address)
    {
        verifyCodeServlet(address, null);
    }
    
    public static void verifyCodeServlet(String address, Context context)
    {
        // Not synchronized. The verify-code fetch happens on the calling thread, and only decoding
        // the image is moved to a new thread.
        String url = address + "/servlet/VerifyCodeServlet";
        
        HttpMethod.doGetVerifyCodeMethod(url, context);
        
        // Nothing happens when the stream is null: no thread is started and the listener is not
        // called.
        final InputStream inputStream = HttpMethod.getVerifyMetodResponse();
        if(null != inputStream)
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // decodeStream returns null for data it cannot decode, so the listener may
                    // receive a null bitmap.
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    if(null != listener)
                    {
                        listener.onGetVerifyCodeDone(bitmap);
                    }
                }
            }).start();
        }
    }
    
    /**
     * @param address
     * @param vmModel
     * @param userName
     * @param domainName
     * @param password
     * @param clientMac
     * @param clientName
     * @param clientIp
     * @param clientVersion
     * @param clientType
     * @param isEmergencyLogin
     * @param versionCode
     * @return VmLogonRsp
     */
    public static VmLogonRsp vmLogon(String address, VmModel vmModel,
            String userName, String domainName, String password,
            String clientMac, String clientName, String clientIp,
            String clientVersion, String clientType, String isEmergencyLogin,
            int versionCode)
    {
        // Overload without a Context; it delegates with a null context and otherwise identical
        // arguments.
        return vmLogon(address, vmModel, userName, domainName,
                password, null, clientMac, clientName, clientIp,
                clientVersion, clientType, isEmergencyLogin,
                versionCode);
    }
    
    
    /**
     * @param address
     * @param vmModel
     * @param userName
     * @param domainName
     * @param password
     * @param context
     * @param clientMac
     * @param clientName
     * @param clientIp
     * @param clientVersion
     * @param clientType
     * @param isEmergencyLogin
     * @param versionCode
     * @return VmLogonRsp
     */
    public static VmLogonRsp vmLogon(String address, VmModel vmModel,
            String userName, String domainName, String password, Context context,
            String clientMac, String clientName, String clientIp,
            String clientVersion, String clientType, String isEmergencyLogin,
            int versionCode)
    {
        synchronized (lock)
        {
            if (null == address || "" == address
                    || null == vmModel)
            {
                return null;
            }
            
            VmLogonRsp retObject = null;
            try
            {
                String url = address
                        + "/services/api/desktop/loginVm";
                JSONObject json = new JSONObject();
                json.put("tokenId", tokenId);
                // The VM's sid is sent under the key "id", together with its dgId.
                json.put("id", vmModel.getSid());

                json.put("dgId", vmModel.getDgId());
                JSONObject userInfoJOSn = new JSONObject();
                byte[] base = password.getBytes("UTF-8"); // UTF-8
                // password
                String encoded = Base64.encodeToString(base,
                        Base64.DEFAULT);

                userInfoJOSn.put("userName", userName.trim());
                if (versionCode > 1 && domainName != null
                        && domainName.length() != 0)
                {
                    // As in appLogon, the domain goes on the outer object while the user name and
                    // encoded password sit inside userInfo.
                    json.put("domain", domainName);
                }
                userInfoJOSn.put("password", encoded);
                json.put("userInfo", userInfoJOSn);
                if (clientMac != null && clientMac.length() != 0)
                {
                    json.put("clientMac", clientMac);
                }
                if (clientName != null && clientName.length() != 0)
                {
                    json.put("clientName", clientName);
                }
                if (clientIp != null && clientIp.length() != 0)
                {
                    json.put("clientIp", clientIp);
                }
                if (clientVersion != null && clientVersion.length() != 0)
                {
                    json.put("clientVersion", clientVersion);
                }
                if (clientType != null && clientType.length() != 0)
                {
                    json.put("clientType", clientType);
                }
                if (isEmergencyLogin != null
                        && isEmergencyLogin.length() != 0)
                {
                    json.put("isEmergencyLogin", isEmergencyLogin);
                }
                HttpMethod.doPostMethod(url, json.toString(), context);
                
                
                String strResponse = HttpMethod.postMetodResponse();

                 // A reply containing "http cancel" becomes result code -10 without parsing.
                 if(strResponse!= null
                     && strResponse.contains("http cancel"))
                {
                    retObject = new VmLogonRsp();
                    retObject.setResultCode(-10);
                }
                else if(strResponse!= null
                    && strResponse.equals("6033"))
                {
                    retObject = new VmLogonRsp();
                    retObject.setResultCode(6033);
                }
                else
                {
                    // Any other reply is parsed. A null parse falls through to the final return,
                    // which then returns null.
                    retObject = JSONHelper.parseObject(strResponse, VmLogonRsp.class);
                    if (retObject != null)
                    {
                        return retObject;
                    }
                }
                
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
            
            // Returns the synthesised -10 or 6033 response, or null when the input was invalid,
            // parsing failed, or an exception was caught.
            return retObject;
        }
    }

}
