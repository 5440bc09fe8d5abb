package com.huawei.ahdp.wi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.huawei.ahdp.AhdpCoreApplication;

/**
 * Runs in the main process and keeps the clipboard text there, so the session process can share
 * it through IMemCacheService.
 */
public class MemCacheService extends Service {
    /**
     * Calls from the session process arrive on binder threads rather than the main thread. The
     * text itself lives in the application object, so it is shared by everything in the main
     * process.
     */
    private final IMemCacheService.Stub binder = new IMemCacheService.Stub() {
        @Override
        public CharSequence getMessage() {
            return AhdpCoreApplication.getInstance().getClipboardMessage();
        }

        @Override
        public void setMessage(CharSequence message) {
            AhdpCoreApplication.getInstance().setClipboardMessage(message);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
