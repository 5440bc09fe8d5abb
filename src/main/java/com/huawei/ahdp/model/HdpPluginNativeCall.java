/*
 * Receives plugin events, clipboard data and file redirection requests, and forwards them to
 * listeners held in static fields shared by every instance. getInstance lazily creates one
 * instance; unlike HdpNativeCall, it loads no library, and the class keeps the default public
 * constructor. File callbacks return -1 when no file redirection listener is set, and otherwise
 * return the listener's own result.
 */
package com.huawei.ahdp.model;

import android.util.Log;

public class HdpPluginNativeCall {
    private static final String TAG = "HdpPluginNative";
    private static HdpPluginNativeCall mInstance;
    private static ClipboardListener clipboardListener;
    private static FdRedirListener fdRedirListener;

    public static HdpPluginNativeCall getInstance() {
        if (null == mInstance) {
            synchronized (HdpPluginNativeCall.class) {
                if (null == mInstance) {
                    mInstance = new HdpPluginNativeCall();
                }
            }
        }
        return mInstance;
    }

    /**
     * Clipboard bytes are dropped when no listener is set.
     */
    private static void onSetClipboardData(byte[] data) {
        if (clipboardListener != null) {
            clipboardListener.onSetClipboardData(data);
        }
    }

    /**
     * Only logs; no listener receives camera enumeration.
     */
    private static void onEnumCamera() {
        Log.i(TAG, "onEnumCamera begin.");
    }

    private static int onOpenFileDescriptor(String filename, String mode){
        if (fdRedirListener != null) {
            return  fdRedirListener.onOpenFileDescriptor(filename, mode);
        }
        return -1;
    }

    /**
     * The second argument is passed on as the listener's open_mode parameter.
     */
    private static int onCreateFile(String pathname, String privileg){
        if (fdRedirListener != null) {
            return  fdRedirListener.onCreateFile(pathname, privileg);
        }
        return -1;
    }

    private static int onDeleteFile(String pathname){
        if (fdRedirListener != null) {
            return  fdRedirListener.onDeleteFile(pathname);
        }
        return -1;
    }

    private static int onRenameFile(String oldpathname, String newpathname){
        if (fdRedirListener != null) {
            return  fdRedirListener.onRenameFile(oldpathname, newpathname);
        }
        return -1;
    }

    private static int onRequestStoragePermission(String bizName){
        if (fdRedirListener != null) {
            return  fdRedirListener.onRequestStoragePermission(bizName);
        }
        return -1;
    }

    /**
     * Setting a listener replaces the previous one; null turns the matching callbacks back into
     * no-ops or -1 returns.
     */
    public void SetClipboardListener(ClipboardListener listener) {
        clipboardListener = listener;
    }

    public void SetFdRedirListener(FdRedirListener listener){
        fdRedirListener = listener;
    }

    public interface ClipboardListener {
        void onSetClipboardData(byte[] data);
    }

    public interface FdRedirListener {
        int onOpenFileDescriptor(String file_name, String open_mode);
        int onCreateFile(String file_name, String open_mode);
        int onDeleteFile(String file_name);
        int onRenameFile(String old_name, String new_name);
        int onRequestStoragePermission(String bizName);
    }
}
