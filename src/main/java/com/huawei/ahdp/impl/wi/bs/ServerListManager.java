/*
 * Reads and writes saved web server entries in a local database through ServerListAdapter,
 * converting between cursor rows and JSON strings or UserLoginInfo objects. getServerList turns
 * every row into a JSON object inside a "serversList" array, adding an APN list and a WI address
 * flag. setServerList takes the first entry of such an array, encrypts URL, user name and password
 * with KmcEncrypter, and inserts or updates one row. deleteServer removes a row by serverId, and
 * getLoginInfoById decrypts a single row into a UserLoginInfo. Each method opens the adapter's
 * database before touching it.
 */
package com.huawei.ahdp.impl.wi.bs;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.huawei.ahdp.impl.utils.ApnManager;
import com.huawei.ahdp.impl.wi.ServerListAdapter;
import com.huawei.ahdp.impl.wi.UserLoginInfo;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.utils.KmcEncrypter;
import com.huawei.ahdp.utils.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 读写本地数据库中保存的web server信息
 *
 */
public class ServerListManager {
    private static final String TAG = "ServerListManager";

    /**
     * Kept for getServerList, which casts it to Activity for ApnManager and passes it to
     * HDPSettings.
     */
    private Context context = null;

    /**
     * Created once in the constructor, so the null checks in the methods below only matter if this
     * field is reassigned.
     */
    private ServerListAdapter adapter = null;

    /**
     * The context must be an Activity if getServerList will be called, because that method casts
     * it.
     */
    public ServerListManager(Context context) {
        this.context = context;
        this.adapter = new ServerListAdapter(context);
    }

    /** 
     * 删除一个Sever
     * @param jsondata  要删除的server的数据，json格式
     */
    public boolean deleteServer(String jsondata) {
        boolean retBool = false;
        if (adapter == null) {
            return retBool;
        }

        try {
            // 解析json
            JSONObject jsonObj = new JSONObject(jsondata);
            // serverId is read as a string and parsed, so {"serverId":"3"} deletes row 3. A
            // missing or non-numeric value throws, is caught below, and the method returns false.
            int serverId = Integer.parseInt(jsonObj.getString("serverId"));

            // 打開数据库
            adapter.openDatabase();
            // 刪除server
            boolean ret = adapter.deleteServer(serverId);
            retBool = ret;
            // 关闭数据库
            adapter.close();
        } catch (Exception ex) {
            Log.e(TAG, "delete one server failed, exception: " + ex);
        }
        return retBool;
    }

    /**
     * 按id读取Server登录信息
     * @param id
     */
    public UserLoginInfo getLoginInfoById(String id) {
        Log.i(TAG, "begin get data by id: " + id);
        if (adapter == null) {
            return null;
        }
        try {
            adapter.openDatabase();
            // Parsing happens after the database is opened, so a bad id throws with the database
            // open.
            int dataId = Integer.parseInt(id);

            Cursor mCursor = adapter.getServerById(dataId);
            // An empty result closes the database and gives null, the same value the caller gets
            // on an exception.
            if (mCursor == null || !mCursor.moveToFirst()) {
                adapter.close();
                return null;
            }
            // 从查询得到的Cursor对象获取数据
            UserLoginInfo loginInfo = new UserLoginInfo();
            String infoServerName;
            String infoServerUrl;
            String infoUserName;
            String infoUserPassword;
            int infoUserRememberPassword = 0;
            String infoUserDomain = "";
            int infoIgnoreCert = 0;

            Log.i(TAG, "mCursor.getCount(): " + mCursor.getCount());
            if ((mCursor.getCount() > 0)) {
                loginInfo.keyId = dataId;

                infoServerName = mCursor.getString(mCursor.getColumnIndex("servername"));//get server name here
                loginInfo.serverName = infoServerName;

                infoServerUrl = mCursor.getString(mCursor.getColumnIndex("serverurl"));//get server url here
                // Only values that KmcEncrypter reports as encrypted are decrypted and copied. A
                // plain stored value leaves the field as UserLoginInfo initialised it. The same
                // applies to the user name and password below.
                if (KmcEncrypter.IsEncrypted(infoServerUrl)) {
                    loginInfo.serverUrl = KmcEncrypter.decrypt(infoServerUrl);
                }

                infoUserName = mCursor.getString(mCursor.getColumnIndex("username"));//get user name here
                if (KmcEncrypter.IsEncrypted(infoUserName)) {
                    loginInfo.userName = KmcEncrypter.decrypt(infoUserName);
                }

                infoUserPassword = mCursor.getString(mCursor.getColumnIndex("userpassword"));//get user password here
                if (KmcEncrypter.IsEncrypted(infoUserPassword)) {
                    loginInfo.password = KmcEncrypter.decrypt(infoUserPassword);
                }

                infoUserRememberPassword = mCursor.getInt(mCursor.getColumnIndex("userrememberpassword"));
                loginInfo.rememberPassword = infoUserRememberPassword;//get remember password info
                infoUserDomain = mCursor.getString(mCursor.getColumnIndex("domain"));
                loginInfo.domainName = infoUserDomain;

                infoIgnoreCert = mCursor.getInt(mCursor.getColumnIndex("ignorecert"));
                loginInfo.ignoreCert = infoIgnoreCert;
                // The APN settings are copied as stored, without any decryption check.
                loginInfo.apnSettings = mCursor.getString(mCursor.getColumnIndex("apn_settings"));

                return loginInfo;
            }
        } catch (Exception e) {
            Log.e(TAG, "Get data by id failed! Exception: " + e);
        }
        // Reached on an exception or when the cursor reports zero rows.
        return null;
    }

    /** 
     * 读取Server配置信息
     * @return    返回json格式的server信息
     */
    public String getServerList() {
        String infoId = "";
        String infoServerName = "";
        String infoServerUrl = "";
        String infoUserName = "";
        String infoUserPassword = "";
        int infoRememberPassword = 0;
        String infoDomain = "";
        // -1 is only the starting value; every row overwrites it with the stored ignorecert
        // column.
        int infoIgnoreCert = -1;
        String infoAPN = "";
        JSONObject jsonSvr;
        JSONArray arrSvr = null;
        JSONObject retJson = null;
        String retBool = "";
        // A missing adapter gives an empty string, while an empty table gives null below, so
        // callers must handle both.
        if (adapter == null) {
            return retBool;
        }
        adapter.openDatabase();
        Cursor mCursor = adapter.getAllServers();
        if (mCursor == null || !mCursor.moveToFirst()) {
            adapter.close();
            return null;
        }

        retJson = new JSONObject();
        arrSvr = new JSONArray();

        Log.i(TAG, "mCursor.getCount(): " + mCursor.getCount());
        // Walks the rows by count, starting from the row moveToFirst selected and advancing with
        // moveToNext at the end of each pass.
        for (int i = 0; i < mCursor.getCount(); i++) {
            jsonSvr = new JSONObject();
            infoId = mCursor.getString(mCursor.getColumnIndex("_id"));
            infoServerName = mCursor.getString(mCursor.getColumnIndex("servername"));
            infoServerUrl = mCursor.getString(mCursor.getColumnIndex("serverurl"));
            if (KmcEncrypter.IsEncrypted(infoServerUrl)) {
                infoServerUrl = KmcEncrypter.decrypt(infoServerUrl);
            }

            infoUserName = mCursor.getString(mCursor.getColumnIndex("username"));
            if (KmcEncrypter.IsEncrypted(infoUserName)) {
                infoUserName = KmcEncrypter.decrypt(infoUserName);
            }

            infoUserPassword = mCursor.getString(mCursor.getColumnIndex("userpassword"));
            if (KmcEncrypter.IsEncrypted(infoUserPassword)) {
                infoUserPassword = KmcEncrypter.decrypt(infoUserPassword);
                // The decrypted password is Base64-encoded for the JSON output, so "abc" is sent
                // as "YWJj" followed by a newline, because Base64.DEFAULT ends its output with a
                // line break. setServerList decodes this form on the way back.
                infoUserPassword = Base64.encodeToString(infoUserPassword.getBytes(), Base64.DEFAULT);
            }

            infoRememberPassword = mCursor.getInt(mCursor.getColumnIndex("userrememberpassword")); //get remember password info
            infoDomain = mCursor.getString(mCursor.getColumnIndex("domain"));//get user domain
            infoIgnoreCert = mCursor.getInt(mCursor.getColumnIndex("ignorecert"));//get ignore cert
            infoAPN = mCursor.getString(mCursor.getColumnIndex("apn_settings"));//get apn

            try {
                jsonSvr.put("serverId", infoId);
                jsonSvr.put("serverName", infoServerName);
                jsonSvr.put("domain", infoDomain);
                jsonSvr.put("serverUrl", infoServerUrl);
                jsonSvr.put("userName", infoUserName);
                jsonSvr.put("passwd", infoUserPassword);
                jsonSvr.put("autoLogin", infoRememberPassword);
                jsonSvr.put("ignoreCert", infoIgnoreCert);
                jsonSvr.put("apn", infoAPN);
            } catch (JSONException e) {
                // A failed put is only logged, and the partly filled object is still added to the
                // array.
                Log.i(TAG, "Add server node failed! Exception: " + e.getMessage());
            }
            arrSvr.put(jsonSvr);
            mCursor.moveToNext();
        }

        try {
            retJson.put("serversList", arrSvr);
            // The cast throws ClassCastException for a non-Activity context, and that exception is
            // not caught by the JSONException handler.
            ApnManager apnMgr = new ApnManager((Activity) context);
            // String.join needs API 26, so older devices get no "apnList" key. A list of "a" and
            // "b" is joined as "a,b". The WI address flag below is true when the CANMODIFY setting
            // equals 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                List<String> apnList = apnMgr.getApnList();
                if (apnList != null) {
                    retJson.put("apnList", String.join(",", apnList));
                }
            }
            //WI地址是否不可修改
            retJson.put("isWiAddressUnModifiable",
                HDPSettings.get(context, HDPSettings.Sym.USER_SETTING_CANMODIFY_WIADDR) == 0);
        } catch (JSONException e) {
            Log.i(TAG, "Add serverList failed! Exception: " + e.getMessage());
        }

        adapter.close();
        // The database is closed only after all rows have been read, because the cursor belongs to
        // the open database.
        retBool = retJson.toString();
        Log.i(TAG, "Get server info success!");

        return retBool;
    }

    /** 
     * 存储Server列表
     * @param jsonServerInfo    server列表， json格式
     */
    public boolean setServerList(String jsonServerInfo) {
        // An empty or null input is rejected before any parsing or database access.
        if (TextUtils.isEmpty(jsonServerInfo)) {
            Log.w(TAG, "Set server list failed! jsonServerList is empty");
            return false;
        }
        boolean retBool = true;
        try {
            int opRet = 0;

            JSONObject jsonSvr = new JSONObject(jsonServerInfo);
            JSONArray json = jsonSvr.getJSONArray("serversList");
            // Only the first server in the array is stored. An empty array throws JSONException
            // and the method returns false.
            JSONObject obj = json.getJSONObject(0);

            // A missing serverId defaults to -1, which selects insert. Any other value updates the
            // row with that id.
            int svrId = obj.optInt("serverId", -1);
            String svrName = obj.optString("serverName");
            // serverUrl is the only required field, because getString throws when it is absent.
            // The other fields fall back to empty strings or defaults.
            String svrUrl = obj.getString("serverUrl");
            String svrDomain = obj.optString("domain");
            String svrUserName = obj.optString("userName");
            String svrPassword = obj.optString("password");
            int autologin = obj.optInt("autoLogin", 0);
            int ignoreCert = obj.optInt("ignoreCert", -1);
            String svrAPN = obj.optString("apn");

            svrUrl = KmcEncrypter.encrypt(svrUrl);
            svrUserName = KmcEncrypter.encrypt(svrUserName);
            // The password arrives Base64-encoded, so "YWJj" becomes "abc" before encryption.
            // Input that is not valid Base64 throws IllegalArgumentException, which the
            // JSONException handler does not catch.
            svrPassword = new String(Base64.decode(svrPassword, Base64.DEFAULT));
            svrPassword = KmcEncrypter.encrypt(svrPassword);

            adapter.openDatabase();
            if (svrId == -1) {
                opRet = adapter.addServer(svrName, svrUrl, svrUserName, svrPassword, autologin, svrDomain, ignoreCert, svrAPN);
            } else {
                opRet = adapter.updateServer(svrId, svrName, svrUrl, svrUserName, svrPassword, autologin, svrDomain, ignoreCert, svrAPN);
            }
            adapter.close();
            // A negative result from addServer or updateServer counts as failure. Zero or positive
            // counts as success.
            if (opRet < 0) {
                retBool = false;
                Log.w(TAG, "Set server list failed, ret=" + opRet);
            }
        } catch (JSONException e) {
            retBool = false;
            Log.i(TAG, "Set server list exception: " + e.getMessage());
        }
        return retBool;
    }
}
