package com.huawei.ahdp.clipboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;

import com.huawei.ahdp.AhdpCoreApplication;
import com.huawei.ahdp.AppServices;
import com.huawei.ahdp.impl.TestDevice;
import com.huawei.ahdp.impl.session.SessionActivity;
import com.huawei.ahdp.impl.settings.AboutActivity;
import com.huawei.ahdp.impl.wi.cs.Sessions;
import com.huawei.ahdp.wi.IMemCacheService;
import com.huawei.ahdp.wi.MemCacheService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collections;

import stubs.engine.EngineSession;
import stubs.engine.ShadowLibHDP;
import stubs.wi.WiStandIn;

import static com.huawei.ahdp.impl.wi.cs.Sessions.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClipboardTest {
    private WiStandIn wi;

    @After
    public void tearDown() {
        TestDevice.tearDown();
        if (wi != null) {
            wi.stop();
        }
    }

    /** Job: the clipboard in a session: the phone's text reaches the desktop and the desktop's the phone. */
    @Test
    public void sessionClipboardTravelsBothWays() throws Exception {
        AppServices.memCache();
        wi = new WiStandIn().start();
        SessionActivity screen = Sessions.desktopFromStart(wi);
        EngineSession engine = ShadowLibHDP.last();
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);

        // The phone copies first and the desktop second. The engine's clipboard list must then
        // hold only the phone's text, since the desktop's text arriving on the phone must not be
        // sent back.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "copied on the phone"));
        ShadowLibHDP.desktopCopies("copied on the desktop");
        // The desktop's text reaches the phone asynchronously, so the test polls the primary clip
        // until it matches.
        waitFor(() -> clipboard.getPrimaryClip().getItemAt(0).getText().toString().equals("copied on the desktop"));
        // the desktop's own text is not sent back to it
        assertEquals(Collections.singletonList("copied on the phone"), engine.clipboard);
        // Closes the session and waits for the engine to stop, so the session is down before
        // tearDown runs.
        screen.exitVm(false);
        waitFor(() -> engine.stopped);
    }

    /** Text the session process keeps reaches the main process's screens through MemCacheService. */
    @Test
    public void sessionTextIsRestoredInTheMainProcess() throws Exception {
        MemCacheService cache = AppServices.memCache();
        ActivityController<AboutActivity> screen = Robolectric.buildActivity(AboutActivity.class).setup();
        // Two seconds of idle time let the delayed tasks posted while the screen was set up run
        // before the clipboard is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ClipboardManager clipboard = (ClipboardManager) screen.get().getSystemService(Context.CLIPBOARD_SERVICE);

        AhdpCoreApplication app = (AhdpCoreApplication) RuntimeEnvironment.getApplication();
        // The binder from onBind is wrapped with the AIDL stub, so the service interface is called
        // in-process the same way a bound client would call it.
        app.setClipboardMessage(IMemCacheService.Stub.asInterface(cache.onBind(new Intent())), "desktop text");
        // The clipboard is cleared, so the text seen after resume can only have come from the
        // cache.
        clipboard.setText(null);
        // The pause and resume cycle is what brings the stored text onto the clipboard.
        screen.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("desktop text", clipboard.getText().toString());

        // leaving the screen takes the shared text off the clipboard again
        screen.pause();
        assertTrue(TextUtils.isEmpty(clipboard.getText()));
    }
}
