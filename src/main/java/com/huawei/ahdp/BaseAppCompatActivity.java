/*
 * AppCompat base activity with the same locale override, bar hiding and orientation rule as
 * BaseActivity, plus fields and hooks for subclasses: a server URL, HwCloudParam, notch values and
 * a check for a restart in a new process. Clipboard restoring on resume runs only when isFa() is
 * true and a subclass makes isSupportClipBoard() return true. The MemCacheService binding from
 * onCreate, its one-second connect task and the clear in onPause follow the same path as in
 * BaseActivity. Unlike BaseActivity, onDestroy unbinds whenever isFa() is true, without checking
 * connected.
 */
package com.huawei.ahdp;

import android.annotation.SuppressLint;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Keep;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import androidx.test.espresso.IdlingResource;

import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.session.HwCloudParam;
import com.huawei.ahdp.utils.LocaleHelper;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.PcModeUtils;
import com.huawei.ahdp.utils.fullscreen.FullScreenUtils;
import com.huawei.ahdp.wi.IMemCacheService;
import com.huawei.ahdp.wi.MemCacheService;

public class BaseAppCompatActivity extends AppCompatActivity
{
	protected AhdpCoreApplication mApp;

	protected FullScreenUtils mFullScreenUtils;

	protected boolean mIsNotchScreen = false;//是否为刘海屏
	protected int mNotchHeight = 0;
	/**
	 * Bundle key whose stored process id shouldExitAfterProcessKill reads.
	 */
	protected static final String KEY_SAVE_PROCESS_ID = "key_save_process_id";

	protected IMemCacheService mMemCacheSrv;
	private ClipboardManager clipboardManager;
	/**
	 * Holds the clipboard text while the resume tasks clear the clipboard and write the text back.
	 */
	private CharSequence pendingClipboardText;
	private boolean connected;
	private Handler handler;

	protected String mServerUrl;
	@Keep
	protected HwCloudParam mHwCloudParam;

	public HwCloudParam getHwCloudParam() {
		return mHwCloudParam;
	}

	public String getServerUrl() {
		return mServerUrl;
	}

	/**
	 * Returns true only when the restored bundle holds a pid that differs from the current one,
	 * for example saved 1234 and now 5678; a null bundle, a missing key (read as -1) or the same
	 * pid returns false.
	 */
	protected boolean shouldExitAfterProcessKill(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			Log.i("BaseAppCompatActivity", "savedInstanceState is " +
					"not null, activity is rebuild");
			int pid = android.os.Process.myPid();
			int lastPid = savedInstanceState.getInt(KEY_SAVE_PROCESS_ID, -1);
			if (lastPid != -1 && lastPid != pid) {
				Log.i("BaseAppCompatActivity", "hdp process was killed, exit");
				return true;
			}
		}
		return false;
	}

	public void onClipboardReady() {}

	@Keep
	public boolean isSupportClipBoard() {
		return false;
	}



	public void onServerUrlSet(String url) {}




	@Override
	public Resources getResources()
	{
		Resources resources = super.getResources();
		Configuration configuration = new Configuration();
		// Each call resets to a default Configuration that carries only the LocaleHelper locale.
		configuration.setToDefaults();
		configuration.setLocale(LocaleHelper.getNewLocale());
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
		return resources;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mFullScreenUtils = new FullScreenUtils(this);
		mFullScreenUtils.hideStatusOrNavigationBar();

		handler = new Handler();

		mApp = (AhdpCoreApplication) getApplication();

		clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

		if (mApp.isFa())
		{
			Intent service = new Intent(this, MemCacheService.class);
			service.setAction(IMemCacheService.class.getName());
			bindService(service, memCacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// connected becomes true only after the delayed connect task runs, so pending tasks are
		// dropped and the binding made in onCreate is released regardless.
		handler.removeCallbacksAndMessages(null);
		if (mApp.isFa())
		{
			unbindService(memCacheConnection);
			connected = false;
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (mApp.isFa())
		{
			CharSequence text = clipboardManager.getText();
			// Clears only clipboard text equal to the cached message; before the connect task sets
			// mMemCacheSrv, a non-main process gets a null cached value and leaves the clipboard
			// alone.
			if (text != null && text.equals(mApp.getClipboardMessage(mMemCacheSrv)))
			{
				clipboardManager.setText(null);
			}
		}
	}

	@SuppressLint("SourceLockedOrientationActivity")
	@Override
	protected void onResume()
	{
		super.onResume();

		boolean start_bs_enabled;
		if (HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_ENABLE_BS) == 1)
			start_bs_enabled = true;
		else
			start_bs_enabled = false;

		// Unlike BaseActivity there is no isOrientationLocked() check: landscape depends only on
		// the setting being 1 and neither PC mode being active.
		if (PcModeUtils.isInPadPCMode() || PcModeUtils.isInPCMode(this) || !start_bs_enabled)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		if (mApp.isFa() && isSupportClipBoard())
		{
			handler.postDelayed(new Runnable()
			{

				public void run()
				{
					CharSequence text = clipboardManager.getText();

					// An empty clipboard is filled from the cache; otherwise the current text is
					// cleared and written back unchanged.
					if (TextUtils.isEmpty(text))
					{
						text = mApp.getClipboardMessage(mMemCacheSrv);
						clipboardManager.setText(text);
					}
					else
					{
						pendingClipboardText = text;
						clipboardManager.setText(null);
						clipboardManager.setText(pendingClipboardText);
					}
				}
			}, 500);
		}
		if (!mApp.isFa() && isSupportClipBoard())
		{
			handler.postDelayed(new Runnable()
			{

				@Override
				public void run()
				{
					// Without the cache, only the reset runs: the current text, possibly null, is
					// cleared and set again.
					pendingClipboardText = clipboardManager.getText();
					clipboardManager.setText(null);
					clipboardManager.setText(pendingClipboardText);
				}
			}, 500);
		}
	}

	private ServiceConnection memCacheConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName name, final IBinder service)
		{
			if (!name.getClassName().equals("com.huawei.ahdp.wi.MemCacheService"))
			{
				return;
			}
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					mMemCacheSrv = IMemCacheService.Stub.asInterface(service);
					// Writes cached text only into an empty clipboard; because of the one-second
					// delay, mMemCacheSrv stays null until this runs.
					if (TextUtils.isEmpty(clipboardManager.getText()))
					{
						CharSequence text = mApp.getClipboardMessage(mMemCacheSrv);
						clipboardManager.setText(text);
					}
					connected = true;
				}
			}, 1000);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
		}
	};

	/**
	 * Empty abstract Espresso idling base with no members of its own.
	 */
	protected abstract class SimpleIdlingResource implements IdlingResource
	{

	}
}
