/*
 * Installs the crash handler on the application context when the process starts, then makes sure
 * an Hdplog folder exists on mounted external storage.
 */
package com.huawei.ahdp.utils;

import android.app.Application;
import android.os.Environment;

import java.io.File;

public class CrashApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());
		
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){	
			String strPath = Environment.getExternalStorageDirectory().getPath() + "/Hdplog/";
			
			File file = new File(strPath);
			// If mkdirs fails, the failure is ignored.
			if (!file.exists()) {
				if (!file.mkdirs()) {
				}
			}
		}
		
			
    }

}
