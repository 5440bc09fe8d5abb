/*
 * Keeps the list of storage roots the user has granted through the Storage Access Framework, each
 * pairing a tree URI with the filesystem root it covers, and stores that list in shared
 * preferences as a serialized string. initStorageInfo must run first: it sets the shared context
 * and callback, creates a handler on the calling thread's looper, and counts the roots that still
 * lack a grant. checkPermission posts a message that opens a request dialog when a directory falls
 * outside every granted root, and addStorageInfos records each new grant. FileHelper relies on
 * getBasePath and getBaseUriByPath to find the tree URI for a path.
 */
package com.huawei.ahdp.fdRedir;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.huawei.ahdp.core.R;
import com.huawei.ahdp.dialog.CustomAlertDialog;
import com.huawei.ahdp.preference.PreferenceUtil;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

public class StorageInfo implements Serializable {
    public static final String DEFAULT_BASE_PATH = "/storage/emulated/0";
    private static Context context;
    /**
     * Number of storage roots still without a granted entry; each new grant lowers it by one.
     */
    private static int pendingPermissionCount;
    /**
     * Keeps the request dialog from being posted again until the next grant or the next init.
     */
    private static boolean permissionDialogShown;
    public static boolean permissionChecked;
    private static Handler handler;
    private static UriCallBack uriCallBack;
    private String uriString;
    private boolean permission;
    /**
     * Filesystem root this grant covers; it is matched against base paths and may stay null.
     */
    private String path;

    /**
     * A URI that is already recorded is ignored. A primary tree URI takes the first path from
     * getExtStoragePaths; any other is matched by turning each secondary "/storage/SD" into
     * "/tree/SD" and comparing prefixes. If nothing matches, path stays null and getBaseUriByPath
     * skips the entry.
     */
    public static void addStorageInfos(Uri uri) {
        ArrayList<StorageInfo> infos = getStorageInfos();
        ArrayList<String> storagePaths = getExtStoragePaths();

        for (StorageInfo it : infos) {
            if (uri.toString().equals(it.uriString)) {
                Log.d("StorageInfo", "repeat uri.");
                return;
            }
        }

        StorageInfo sdcard = new StorageInfo();
        sdcard.uriString = uri.toString();
        sdcard.permission = true;
        if (uri.getPath().startsWith("/tree/primary")) {
            sdcard.path = storagePaths.get(0);
        } else if (storagePaths.size() > 1) {
            for (int index = 1; index < storagePaths.size(); index++) {
                if (uri.getPath().startsWith(storagePaths.get(index).replaceFirst("/storage/", "/tree/"))) {
                    sdcard.path = storagePaths.get(index);
                }
            }
        }
        infos.add(sdcard);
        saveStorageInfos(infos);

        // One fewer root is waiting, and the dialog may be posted again.
        pendingPermissionCount -=1;
        permissionDialogShown = false;
    }

    /**
     * Files always pass, as do the default base path and any directory exactly equal to a granted
     * root; subdirectories of a root do not match. For any other directory, the first call since
     * the last grant or init posts message 1, which opens the request dialog, but only if roots
     * still lack a grant. False is returned either way.
     */
    public static boolean checkPermission(String path, boolean isDirectory) {
        permissionChecked = true;
        if (!isDirectory) {
            return true;
        }

        if (path.equals(DEFAULT_BASE_PATH)) {
            return true;
        }

        ArrayList<StorageInfo> infos = getStorageInfos();
        for (StorageInfo it : infos) {
            if (path.equals(it.path)) {
                return true;
            }
        }

        if (!permissionDialogShown){
            permissionDialogShown = true;

            if (pendingPermissionCount > 0){
                Message msg = Message.obtain();
                msg.what = 1;
                handler.sendMessage(msg);
            }
        }

        return false;
    }

    /**
     * Paths under DEFAULT_BASE_PATH map to it. Otherwise the base runs up to the first slash at
     * index 9 or later, so "/storage/SD/x" gives "/storage/SD" and "/storage/SD" alone gives null.
     */
    public static String getBasePath(String path) {
        if (path == null) {
            return null;
        }

        if (path.startsWith(DEFAULT_BASE_PATH)) {
            return DEFAULT_BASE_PATH;
        }

        int index = path.indexOf('/', 9);
        if (index > 0) {
            return path.substring(0, index);
        }

        return null;
    }

    /**
     * Entries without a path are skipped, and the first entry whose path is a prefix of the base
     * path wins. Returns null when the base path is unknown or no entry matches.
     */
    public static Uri getBaseUriByPath(String path) {
        ArrayList<StorageInfo> infos = getStorageInfos();

        String basePath = getBasePath(path);

        if (basePath == null) {
            return null;
        }
        for (StorageInfo it : infos) {
            if (it.path == null) {
                continue;
            }
            if (basePath.startsWith(it.path)) {
                return Uri.parse(it.uriString);
            }
        }

        return null;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * The first entry is the primary external storage directory. Each other app-specific external
     * directory adds its volume root, which is the canonical part before "/Android/data"; for
     * example, "/storage/SD/Android/data/pkg/files/external" gives "/storage/SD". Directories
     * without that segment are only logged.
     */
    public static ArrayList<String> getExtStoragePaths() {
        ArrayList<String> storagePaths = new ArrayList();

        storagePaths.add(Environment.getExternalStorageDirectory().getPath());
        for (File f : context.getExternalFilesDirs("external")) {
            if ((f != null) && (!f.equals(context.getExternalFilesDir("external")))) {
                int index = f.getAbsolutePath().lastIndexOf("/Android/data");
                if (index < 0) {
                    Log.d("StorageInfo", "Unexpected external file dir: " + f.getAbsolutePath());
                } else {
                    String path = f.getAbsolutePath().substring(0, index);
                    try {
                        path = new File(path).getCanonicalPath();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    storagePaths.add(path);
                }
            }
        }
        return storagePaths;
    }

    public static ArrayList<StorageInfo> getStorageInfos() {
        ArrayList<StorageInfo> storageInfos = new ArrayList();

        SharedPreferences sp = PreferenceUtil.getSharedPreference(context, "STORAGE_INFO");
        try {
            // The default is a serialized empty list, so a missing key reads back as an empty
            // list; if reading fails, the fresh empty list is returned.
            storageInfos = (ArrayList<StorageInfo>) ObjectSerializer.deserialize(sp.getString("LIST_INFO", ObjectSerializer.serialize(new ArrayList<StorageInfo>())));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return storageInfos;
    }

    public static void initContext(Context ctx) {
        context = ctx;
    }

    public static void initStorageInfo(Context ctx, UriCallBack callBack) {
        context = ctx;
        uriCallBack = callBack;

        ArrayList<StorageInfo> infos = getStorageInfos();
        ArrayList<String> storagePaths = getExtStoragePaths();

        // Counts the storage paths that have no granted entry yet.
        for (String path : storagePaths) {
            for (StorageInfo it : infos) {
                if (path.equals(it.path)) {
                    pendingPermissionCount -= 1;
                }
            }

            // Each path adds one and subtracts one per matching entry, so, starting from zero,
            // three paths with one granted give 2.
            pendingPermissionCount += 1;
        }

        permissionDialogShown = false;
        permissionChecked = false;
        // Message 1 from checkPermission ends up here and shows the dialog on this handler's
        // thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1){
                    launchDialogForSAF();
                }
            }
        };
    }

    /**
     * Confirming hands control to the callback registered in initStorageInfo; cancel only closes
     * the dialog, and taps outside it do not dismiss it.
     */
    public static void launchDialogForSAF(){
        CustomAlertDialog alertDialog = new CustomAlertDialog.DefaultDialog(context).setTitle(context.getString(R.string.hdp_commons_prompt))
                .setMessage(context.getString(R.string.grantPermisionToExternalSDCard_TipsMsg))
                .setPositiveButton(context.getString(R.string.hdp_commons_confirm),
                        new View.OnClickListener(){
                            @Override
                            public void onClick(View v) {
                                if (uriCallBack != null){
                                    uriCallBack.onGranted();
                                }
                            }
                        })
                .setNegativeButton(context.getString(R.string.hdp_commons_cancel), null)
                .create();

        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Replaces the whole stored list. If serialization fails, the key stays unchanged.
     */
    public static void saveStorageInfos(ArrayList<StorageInfo> infos) {
        SharedPreferences sp = PreferenceUtil.getSharedPreference(context, "STORAGE_INFO");
        SharedPreferences.Editor edit = sp.edit();
        try {
            edit.putString("LIST_INFO", ObjectSerializer.serialize(infos));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // commit writes synchronously before returning.
        edit.commit();
    }

    @Override
    public String toString() {
        return "StorageInfo{uri='" + this.uriString + '\'' + ", path='" + this.path + '\'' + ", permission=" + this.permission + '}';
    }

    /**
     * Invoked when the user confirms the storage access dialog.
     */
    public static abstract interface UriCallBack {
        public abstract void onGranted();
    }
}
