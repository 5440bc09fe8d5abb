/*
 * Base activity that applies the LocaleHelper locale to every resource lookup, hides the system
 * bars, picks the orientation from settings and PC mode, and keeps the system clipboard in step
 * with a text cache shared across processes. onCreate binds MemCacheService when isFa() is true;
 * once connected, a task one second later stores the binder and fills an empty clipboard. onResume
 * posts a half-second restore or reset task, onPause clears clipboard text that matches the cached
 * message, and onDestroy drops pending tasks before unbinding. The package-level fields are shared
 * with ClipboardRestoreTask and ClipboardResetTask.
 */
package com.huawei.ahdp;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.test.espresso.IdlingResource;

import com.huawei.ahdp.core.R;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.utils.LocaleHelper;
import com.huawei.ahdp.utils.PcModeUtils;
import com.huawei.ahdp.utils.fullscreen.FullScreenUtils;
import com.huawei.ahdp.wi.IMemCacheService;
import com.huawei.ahdp.wi.MemCacheService;

public class BaseActivity extends android.app.Activity
{

	/**
	 * Scratch slot the clipboard tasks use to hold the text while the clipboard is cleared and set
	 * again.
	 */
	CharSequence lastClipboardText;

	@Keep
	ClipboardManager mClipboard;

	@Keep
	protected float visible_height;
	@Keep
	protected float visible_width;

	@Keep
	protected AhdpCoreApplication mApp;

	// Title bar user menu text
	@Keep
	protected TextView user_menu_text = null;

	@Keep
	protected FullScreenUtils  mFullScreenUtils;

	
	@Keep
	public SimpleIdlingResource mIdlingResource = new SimpleIdlingResource();

	@Keep
	protected IMemCacheService mMemCacheSrv;

	private Handler handler;

	private boolean connected;

	private ServiceConnection memCacheConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, final IBinder service)
			{
				// Connections for any other component are ignored, leaving mMemCacheSrv null.
				if (!name.getClassName().equals("com.huawei.ahdp.wi.MemCacheService"))
				{
					return;
				}
				// The binder is taken up one second later on the handler; until then mMemCacheSrv
				// stays null, so outside the main process onPause and a restore task in that
				// window get no cached text.
				handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							mMemCacheSrv = IMemCacheService.Stub.asInterface(service);
							// Cached text is written only into an empty clipboard, so text already
							// there is kept.
							if (TextUtils.isEmpty(mClipboard.getText()))
							{
								CharSequence text = mApp.getClipboardMessage(mMemCacheSrv);
								mClipboard.setText(text);
							}
							// This flag gates unbindService in onDestroy. It is set when the
							// bind succeeds, and pending tasks are dropped in onDestroy.
							connected = true;
						}
					}, 1000);
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
			}
		};

	public boolean isOrientationLocked()
	{
		return false;
	}

	@Keep
	protected boolean CreateHDPOptionsMenu(Menu menu)
	{

		// Replaces the action bar content with the userlist_menu layout, so an action bar must
		// exist, and the findViewById lookups below find views inside that custom layout.
		ActionBar act_bar = this.getActionBar();
		View v = getLayoutInflater().inflate(R.layout.userlist_menu,  null);
		act_bar.setCustomView(v);

		act_bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		Rect rect = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

		float width = rect.width();
		float height = rect.height();

		// Sizes below use the shorter side of the visible frame; for example, a 2340x1080 frame
		// gives width 1080, a back button 162 px wide (108 px in PC mode) and title text of 37.8
		// px (32.4 px).
		if (width > height)
			width = height;

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.userlist_menu);
		// Vertical padding is 18.3% of the action bar height; for example, a 168 px bar gives 30
		// px.
		layout.setPadding(0, (int) (act_bar.getHeight() * 0.183f), 0, (int) (act_bar.getHeight() * 0.183f));

		ImageView action_back = (ImageView) findViewById(R.id.user_menu_exit);

		ViewGroup.LayoutParams lp = action_back.getLayoutParams();
		if (PcModeUtils.isInPCMode(this) || PcModeUtils.isInPadPCMode())
		{
			lp.width = (int) (width * 0.1f);
		}
		else
		{
			lp.width = (int) (width * 0.15f);
		}
		action_back.setLayoutParams(lp);

		action_back.setPadding((int) (width * 0.0167f), (int) (act_bar.getHeight() * 0.05f), (int) (width * 0.0167f), (int) (act_bar.getHeight() * 0.05f));

		action_back.setOnTouchListener(new View.OnTouchListener()
			{

				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					// Every event is consumed by returning true, so the view keeps receiving the
					// gesture; ACTION_UP finishes the activity and then falls through to the
					// ACTION_MOVE break.
					switch (event.getAction())
					{
					case MotionEvent.ACTION_DOWN:
						break;
					case MotionEvent.ACTION_UP:
						finish();
					case MotionEvent.ACTION_MOVE:
						break;
					}

					return true;
				}

			});

		user_menu_text = (TextView) findViewById(R.id.user_menu_text);

		if (PcModeUtils.isInPCMode(this) || PcModeUtils.isInPadPCMode())
		{
			user_menu_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, (width * 0.03f));
		}
		else
		{
			user_menu_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, (width * 0.035f));
		}
		user_menu_text.setText(R.string.hdp_commons_settings);

		return true;
	}

	public Resources getResources()
	{
		Resources resources = super.getResources();
		// A fresh default Configuration is applied on every call, so only the locale is carried
		// over and fields such as font scale return to their defaults.
		Configuration configuration = new Configuration();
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

		mClipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

		if (mApp.isFa())
		{
			Intent service = new Intent(this, MemCacheService.class);
			service.setAction(IMemCacheService.class.getName());
			connected = bindService(service, memCacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Dropping queued callbacks first keeps the connect task and the restore or reset task
		// from running after the activity is destroyed.
		handler.removeCallbacksAndMessages(null);
		if (mApp.isFa() && connected)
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
			CharSequence text = mClipboard.getText();
			// Clears the clipboard only when its text equals the cached message; if the cached
			// value is null, equals fails and the clipboard is kept.
			if (text != null && text.equals(mApp.getClipboardMessage(mMemCacheSrv)))
			{
				mClipboard.setText(null);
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

		// Sensor landscape is requested only when the setting equals 1, neither PC mode is active
		// and isOrientationLocked() is false; subclasses can override that method to keep the
		// orientation unspecified.
		if (PcModeUtils.isInPadPCMode() || PcModeUtils.isInPCMode(this) || !start_bs_enabled || isOrientationLocked())
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		// As in BaseAppCompatActivity: half a second after resuming, the clipboard is refilled from
		// the shared cache (or refreshed); without the cache service it is only refreshed.
		if (mApp.isFa())
		{
			ClipboardRestoreTask restoreTask = new ClipboardRestoreTask();
			restoreTask.activity = this;
			handler.postDelayed(restoreTask, 500);
		}
		if (!mApp.isFa())
		{
			ClipboardResetTask resetTask = new ClipboardResetTask();
			resetTask.activity = this;
			handler.postDelayed(resetTask, 500);
		}
	}
	
	/**
	 * Espresso idling resource whose idle state is whatever setIdle last stored.
	 */
	@Keep
	public class SimpleIdlingResource implements IdlingResource
	{

		private boolean idle = false;
		private ResourceCallback resourceCallback;

		protected SimpleIdlingResource()
		{
		}

		public String getName()
		{
			return "SimpleIdlingResource " + getComponentName();
		}

		public boolean isIdleNow()
		{
			// Each idle poll notifies the registered callback, not only the first transition to
			// idle.
			if (idle && resourceCallback != null)
			{
				resourceCallback.onTransitionToIdle();
			}
			return idle;
		}

		public void registerIdleTransitionCallback(ResourceCallback callback)
		{
			this.resourceCallback = callback;
		}

		public void setIdle(boolean isIdle)
		{
			this.idle = isIdle;
		}
	}
}
