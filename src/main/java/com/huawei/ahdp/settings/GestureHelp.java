/*
 * A gesture help screen with one switch bound to the USER_SETTING_GESTURE setting: the switch
 * starts from the stored value, and each click stores 1 or 0. When the application reports isFa,
 * it also binds the memory-cache service, fills an empty clipboard with the cached message on
 * connect and on resume, clears that message on pause, and unbinds on destroy.
 */
package com.huawei.ahdp.settings;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Switch;

import com.huawei.ahdp.AhdpCoreApplication;
import com.huawei.ahdp.core.R;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.wi.IMemCacheService;
import com.huawei.ahdp.wi.MemCacheService;

public class GestureHelp extends Activity {

	private boolean serviceBound;
	protected IMemCacheService cacheService;
	private ClipboardManager clipboard;
	protected AhdpCoreApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come before setContentView, because window features are fixed once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_gesture);
		
		final Switch gestureSwitch = (Switch) findViewById(R.id.gesture_startshow_switch);
		// Only a stored value of exactly 1 shows the switch as on.
		gestureSwitch.setChecked(HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_GESTURE) == 1);
		
		gestureSwitch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The click fires after the switch has toggled, so isChecked already holds the new
				// state.
				HDPSettings.set(GestureHelp.this, HDPSettings.Sym.USER_SETTING_GESTURE,
						gestureSwitch.isChecked() ? 1 : 0);
			}
		});

		app = (AhdpCoreApplication) this.getApplication();

		clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		if (app.isFa()) {
			Intent intent = new Intent(GestureHelp.this, MemCacheService.class);
			intent.setAction(IMemCacheService.class.getName());
			serviceBound = bindService(intent, mCacheMemConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Unbind service
		if (app.isFa() && serviceBound == true) {
			// Runs only when binding succeeded, so a failed bind is never unbound.
			unbindService(mCacheMemConnection);
			serviceBound = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (app.isFa()) {
			// Clears the clipboard only if it still holds the cached message.
			CharSequence cs = clipboard.getText();
			if (cs != null && cs.equals(app.getClipboardMessage(cacheService)))
				clipboard.setText(null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Unlike the pause handler, resume restores the cached message when the clipboard is
		// empty; before the service connects, cacheService is still unset.
		if (app.isFa() && TextUtils.isEmpty(clipboard.getText())) {
			CharSequence cs = app.getClipboardMessage(cacheService);
			clipboard.setText(cs);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private ServiceConnection mCacheMemConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			String classname = className.getClassName();
			// Callbacks for any other component are ignored.
			if (!classname.equals("com.huawei.ahdp.wi.MemCacheService"))
				return;

			cacheService = IMemCacheService.Stub.asInterface(service);
			// Applies the same empty-clipboard rule as onResume, now with the service available.
			if (TextUtils.isEmpty(clipboard.getText())) {
				CharSequence cs = app.getClipboardMessage(cacheService);
				clipboard.setText(cs);
			}

			serviceBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

}
