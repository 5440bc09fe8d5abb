/*
 * Holds the process-wide application singleton and the login state other code reads: user identity
 * and token for HTTP headers, clipboard text, and the keystore entries in the "keychain"
 * preferences. onCreate publishes the static instance and then sets isMainProcess by reading the
 * process name through reflection. The clipboard accessors use that flag to choose between the
 * local field and the IMemCacheService binder. setHttpAccessInfo must run before
 * applyHttpRequestInfo adds any headers, and getHwUc builds its HwUc on first call.
 */
package com.huawei.ahdp;

import android.app.Application;
import android.os.Environment;
import android.os.RemoteException;

import com.huawei.ahdp.model.SessionState;
import com.huawei.ahdp.utils.CrashHandler;
import com.huawei.ahdp.utils.HwUc;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.wi.IMemCacheService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;

public class AhdpCoreApplication extends Application {
    public static final String VM_DEFAULT_MARGIN = "DefaultMargin";

    public static final String VM_MARGIN_FILE = "CircleMargin.ini";

    private static AhdpCoreApplication instance;

    private String nickName = null;

    private String userPhoto = null;

    private String openId = null;

    /**
     * Starts as an empty string, not null, so it does not block applyHttpRequestInfo on its own;
     * setHttpAccessInfo can still set it to null.
     */
    private String userId = "";

    private String accessToken = null;

    private CharSequence clipboardMessage;

    /**
     * True only when the reflected process name equals the package name; stays false if reflection
     * fails, which sends clipboard traffic through the service.
     */
    private boolean isMainProcess;

    private HwUc hwUc;

    public static AhdpCoreApplication getInstance() {
        return instance;
    }

    /**
     * Adds the three identity headers only when openId, userId and accessToken are all non-null;
     * before setHttpAccessInfo has run, the connection is left untouched.
     */
    public void applyHttpRequestInfo(HttpURLConnection connection) {
        if (openId != null && userId != null && accessToken != null) {
            connection.setRequestProperty("X-Customer-Id", openId);
            connection.setRequestProperty("X-User-Id", userId);
            connection.setRequestProperty("X-Customer-Token", accessToken);
            Log.i("AhdpCoreApplication", "applyHttpRequestInfo: " + connection.toString());
        }
    }

    public String getAccessToken() {
        return this.accessToken;
    }

    public CharSequence getClipboardMessage() {
        return clipboardMessage;
    }

    /**
     * In the main process the field is returned directly; elsewhere the text comes from the cache
     * service, with null for a missing binder or a failed remote call.
     */
    public CharSequence getClipboardMessage(IMemCacheService mMemCacheSrv) {
        if (isMainProcess) {
            return clipboardMessage;
        }
        if (mMemCacheSrv == null) {
            return null;
        }
        try {
            return mMemCacheSrv.getMessage();
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getClientName() {
        return "accessclient_android";
    }

    public String getClientType() {
        return "ANDROID";
    }

    public String getDeviceType() {
        return "android";
    }

    public int getDomainNum() {
        return -1;
    }

    public HwUc getHwUc() {
        // Created once on first use from this context and isFa(), then reused on later calls.
        if (hwUc == null) {
            hwUc = new HwUc(this, isFa());
        }
        return hwUc;
    }

    public String getKeystorePath() {
        // Reads the "keychain" preferences file; an empty string means no path has been stored
        // yet.
        return getSharedPreferences("keychain", MODE_PRIVATE).getString("filepath", "");
    }

    public String getKeystorePwd() {
        return getSharedPreferences("keychain", MODE_PRIVATE).getString("filepass", "");
    }

    public String getLogPath() {
        // Uses external storage plus /Hdplog only when its state is "mounted"; any other state,
        // such as removed or unmounted, falls back to /data/Hdplog.
        return Environment.getExternalStorageState().equals("mounted") ? Environment.getExternalStorageDirectory().getPath() + "/Hdplog" : "/data/Hdplog";
    }

    public String getNickName() {
        return this.nickName;
    }

    public String getOpenId() {
        return this.openId;
    }

    public String getUserId_2() {
        return userId;
    }

    public String getUserPhoto() {
        return this.userPhoto;
    }

    public String[] getWiCaFiles() {
        return new String[0];
    }

    /**
     * Returns true here, so activities built on the base classes bind MemCacheService in onCreate.
     */
    public boolean isFa() {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        String packageName = "";
        instance = this;
        SessionState.getInstance();
        CrashHandler.getInstance().init(getApplicationContext());
        String pkgName = getPackageName();
        try {
            // Walks mLoadedApk to its mActivityThread and calls getProcessName; any failure is
            // printed and leaves packageName empty, so the comparison below yields false.
            Field f = this.getClass().getField("mLoadedApk");
            f.setAccessible(true);
            Object loadedApk = f.get(this);
            Field activityThreadField = loadedApk.getClass().getDeclaredField("mActivityThread");
            activityThreadField.setAccessible(true);
            Object activityThread = activityThreadField.get(loadedApk);
            Method getProcessName = activityThread.getClass().getDeclaredMethod("getProcessName");
            String processName = (String) getProcessName.invoke(activityThread);
            packageName = processName;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        this.isMainProcess = pkgName.equals(packageName);
    }

    public void setClipboardMessage(CharSequence message) {
        this.clipboardMessage = message;
    }

    public void setClipboardMessage(IMemCacheService mMemCacheSrv, CharSequence message) {
        if (isMainProcess) {
            this.clipboardMessage = message;
            return;
        }
        if (mMemCacheSrv == null) {
            return;
        }
        try {
            mMemCacheSrv.setMessage(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setHttpAccessInfo(String nickName, String userPhoto, String openId, String userId, String accessToken) {
        this.nickName = nickName;
        this.userPhoto = userPhoto;
        this.openId = openId;
        this.userId = userId;
        this.accessToken = accessToken;
    }

    public void setKeystorePath(String filepath) {
        // commit persists the value synchronously on the calling thread.
        getSharedPreferences("keychain", MODE_PRIVATE).edit().putString("filepath", filepath).commit();
    }

    public void setKeystorePwd(String filepass) {
        getSharedPreferences("keychain", MODE_PRIVATE).edit().putString("filepass", filepass).commit();
    }

    /**
     * Replaces only the token and leaves the other identity fields from setHttpAccessInfo as they
     * were.
     */
    public void updateAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
