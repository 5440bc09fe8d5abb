/*
 * A base preference screen that sizes a custom action bar header, forces the app's chosen locale
 * into its resources and picks the screen orientation from user settings. When the application
 * reports isFa, it also shares clipboard text with a bound memory-cache service. onCreate binds
 * the service, the connection callback copies the cached message into an empty clipboard, and
 * onPause and onResume remove that message from the clipboard if it is still there; onDestroy
 * unbinds. cacheService is set only once the connection callback has run, so the pause and resume
 * checks can run before it exists.
 */
package com.huawei.ahdp.settings;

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
import android.os.IBinder;
import android.preference.PreferenceActivity;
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

import com.huawei.ahdp.AhdpCoreApplication;
import com.huawei.ahdp.core.R;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.utils.LocaleHelper;
import com.huawei.ahdp.utils.PcModeUtils;
import com.huawei.ahdp.utils.fullscreen.FullScreenUtils;
import com.huawei.ahdp.wi.IMemCacheService;
import com.huawei.ahdp.wi.MemCacheService;

public class BasePreferenceActivity extends PreferenceActivity {
    private boolean serviceBound;
    private IMemCacheService cacheService;
    private ClipboardManager clipboard;
    private AhdpCoreApplication app;
    private FullScreenUtils fullScreenUtils;

    @Keep
    protected TextView user_menu_text = null;

    /**
     * Builds the custom header, with sizes scaled to the shorter side of the visible window. For
     * example, a 1080 by 1920 frame gives width 1080, so on a phone the exit button is 162 px wide
     * and the title text is 37.8 px. It must run after the action bar exists, because the header
     * views are looked up in the window right after the custom view is set.
     */
    @Keep
    protected boolean CreateHDPOptionsMenu(Menu menu) {
        getActionBar().setCustomView(getLayoutInflater().inflate(R.layout.userlist_menu,null));
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        Rect outContent = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(outContent);
        float windWidth = (float)outContent.width();
        float windHeight = (float)outContent.height();
        float width = windWidth > windHeight ? windHeight : windWidth;

        RelativeLayout layout = (RelativeLayout)findViewById(R.id.userlist_menu);
        // Vertical padding is 18.3 percent of the action bar height on each side, so a 100 px bar
        // leaves 18 px above and below.
        layout.setPadding(0, (int)(getActionBar().getHeight() * 0.183f), 0, (int)(getActionBar().getHeight() * 0.183f));
        ImageView exit_buttom = (ImageView)findViewById(R.id.user_menu_exit);

        ViewGroup.LayoutParams lyParams = exit_buttom.getLayoutParams();
        if (PcModeUtils.isInPCMode(this) || PcModeUtils.isInPadPCMode()) {
            lyParams.width = (int)(0.1f * width);
        } else {
            lyParams.width = (int)(0.15f * width);
        }

        exit_buttom.setLayoutParams(lyParams);
        exit_buttom.setPadding((int)(0.0167f * width),(int)(getActionBar().getHeight() * 0.05f),(int)(0.0167f * width),(int)(getActionBar().getHeight() * 0.05f));
        // The listener consumes every touch event and finishes the activity only on ACTION_UP, so
        // the screen closes when the press is released.
        exit_buttom.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    finish();
                }

                return true;
            }
        });

        user_menu_text = (TextView)findViewById(R.id.user_menu_text);
        if (PcModeUtils.isInPCMode(this) || PcModeUtils.isInPadPCMode()) {
            user_menu_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.03f * width);
        } else {
            user_menu_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.035f * width);
        }

        user_menu_text.setText(R.string.hdp_commons_settings);
        return true;
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();

        Configuration c = new Configuration();
        c.setToDefaults();
        c.setLocale(LocaleHelper.getNewLocale());
        res.updateConfiguration(c, res.getDisplayMetrics());

        return res;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fullScreenUtils = new FullScreenUtils(this);
        fullScreenUtils.hideStatusOrNavigationBar();

        app = (AhdpCoreApplication)this.getApplication();
        clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
        if (app.isFa()) {
            Intent intent = new Intent(BasePreferenceActivity.this, MemCacheService.class);
            intent.setAction(IMemCacheService.class.getName());
            // serviceBound records whether binding started. The connection callback sets it again
            // once connected, and onDestroy unbinds only when it is true.
            serviceBound = bindService(intent, mCacheMemConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbind service
        if (app.isFa() && serviceBound == true) {
            unbindService(mCacheMemConnection);
            serviceBound = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (app.isFa()) {
            // Removes the cached message from the clipboard when this screen pauses, and leaves
            // any other clipboard text untouched.
            CharSequence cs = clipboard.getText();
            if (cs != null && cs.equals(app.getClipboardMessage(cacheService)))
                clipboard.setText(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sensor landscape is used only when the device is in neither PC mode and the setting
        // equals 1; in every other case the orientation is left unspecified.
        boolean rotateActivated = HDPSettings.get(this, HDPSettings.Sym.USER_SETTING_ENABLE_BS) == 1;
        if (PcModeUtils.isInPadPCMode() || PcModeUtils.isInPCMode(this)|| !rotateActivated) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        // Uses the same check as onPause, so the cached message is cleared again on resume.
        if (app.isFa()) {
            CharSequence cs = clipboard.getText();
            if (cs != null && cs.equals(app.getClipboardMessage(cacheService)))
                clipboard.setText(null);
        }
    }

    private ServiceConnection mCacheMemConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            String classname =  className.getClassName();
            // Callbacks for any other component are ignored, which leaves cacheService unset.
            if (!classname.equals("com.huawei.ahdp.wi.MemCacheService"))
                return;

            cacheService = IMemCacheService.Stub.asInterface(service);
            // Refills the clipboard from the service only when it is empty, so existing text is
            // not overwritten.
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
