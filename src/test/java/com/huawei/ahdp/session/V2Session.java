package com.huawei.ahdp.session;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.huawei.ahdp.R;
import com.huawei.ahdp.control.HwFab;
import com.huawei.ahdp.impl.TestDevice;
import com.huawei.ahdp.impl.session.VmWindowActivity;
import com.huawei.ahdp.impl.wi.WiFlow;
import com.huawei.ahdp.impl.wi.bs.CustomWebView;
import com.huawei.ahdp.impl.wi.bs.WIActivity;
import com.huawei.ahdp.wi.cs.LoginRSP;
import com.huawei.ahdp.wi.cs.VmLogonRsp;
import com.huawei.ahdp.wi.cs.VmModel;
import com.huawei.ahdp.wi.cs.WIInterface;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubs.wi.WiStandIn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Opens a V2 session from the start: the user chooses the saved server in the launcher, which
 * opens the server's browser portal (a server older than 1.5.30); the portal page (whose script
 * Robolectric's WebView does not run) logs in, hands over its token and logs on to a desktop whose
 * agent speaks V2 through WIInterface, as its script would, and opens the hwcloud:// link it makes
 * of the logon answer; the portal connects it and opens VmWindowActivity.
 */
public final class V2Session {
    static final String USER = "alice";
    static final String PASSWORD = "secret";

    private V2Session() {
    }

    /** The test's end: the window is destroyed and the engine's session ends (TestDevice.tearDown). */
    static void close() {
        TestDevice.tearDown();
    }

    /** Runs the main looper (the clock moving by step) until the condition holds, for at most 10 s. */
    static void waitFor(BooleanSupplier condition) {
        // The deadline is on the wall clock because idleFor moves the looper's clock. Each round
        // advances the looper 50 ms and sleeps 10 ms of real time, so work off the main thread can
        // progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts the session of the user's desktop and returns the window once the engine has the surface. */
    static VmWindowActivity open(WiStandIn wi, WiStandIn.Desktop desktop) {
        WIActivity portal = WiFlow.oldServerPortal(WiFlow.launcher(wi, USER, PASSWORD), wi);
        CustomWebView web = portal.findViewById(R.id.web_view);

        AtomicReference<LoginRSP> login = new AtomicReference<>();
        // Logs in straight through WIInterface, as the portal's script would; the answer arrives
        // through the callback, hence the wait.
        WIInterface.loginWi(wi.url(), null, USER, PASSWORD.toCharArray(), null, null, null, null, 0, false, login::set);
        waitFor(() -> login.get() != null);
        WiFlow.js(shadowOf(web).getJavascriptInterface("mobileclient"), "setRestToken", wi.url(),
                login.get().getTokenId(), "undefined");
        VmModel vm = new VmModel();
        vm.setSid(desktop.sid);
        AtomicReference<VmLogonRsp> logon = new AtomicReference<>();
        WIInterface.vmLogon(wi.url(), vm, USER, null, PASSWORD.toCharArray(), null, null, null, null, null, null, 0,
                logon::set);
        waitFor(() -> logon.get() != null);
        // the URL the portal page makes of the loginVm answer
        VmLogonRsp r = logon.get();
        String hdp = "hwcloud://localhost/useGw=0&loginTicket=" + r.getLoginTicket() + "&clientAuth=" + r.getClientAuth()
                + "&vmIp=127.0.0.1&vmPort=8443&addressTicket=" + r.getAddressTicket() + "&sessionType="
                + r.getSessionType() + "&gwIps=&vmName=" + desktop.name + "&agentVersion=" + desktop.agentVersion;
        // Hands the link to the page's WebViewClient as a navigation; the portal then connects and
        // opens the window.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, hdp);

        VmWindowActivity window = WiFlow.next(portal, VmWindowActivity.class);
        waitFor(() -> window.getSurfaceView() != null);
        assertTrue(stubs.engine.ShadowHdpNatives.last().connected);
        return window;
    }

    /** Opens the float menu with a tap on its button and taps the menu entry at index. */
    public static void tapFloatMenu(HwFab fab, int index) {
        // The button is tapped only while the menu is closed; an open menu is used as it is.
        if (!fab.menuOpen) {
            tap(fab, fab.getWidth() / 2f, fab.getHeight() / 2f);
            waitFor(() -> fab.menuOpen);
        }
        idle(100);
        // a frame is drawn, as the screen would show it
        fab.draw(new Canvas(Bitmap.createBitmap(fab.getWidth(), fab.getHeight(), Bitmap.Config.ARGB_8888)));
        int count = fab.getMenuIcons().size();
        // Entries share the height between two margins of a sixth of the width. For example, width
        // 120, height 600 and 4 entries give margin 20 and slot 140, so index 1 is tapped at y
        // 230.
        int margin = fab.getWidth() / 6;
        int slot = (fab.getHeight() - 2 * margin) / count;
        tap(fab, fab.getWidth() / 2f, margin + index * slot + slot / 2f);
        idle(600);
    }

    /** The row of the list whose text view shows the text, or null. */
    static View row(ViewGroup list, int textId, String text) {
        // Every row must hold a view with textId; the first row whose text matches wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(textId);
            if (text.contentEquals(name.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** A finger tap at (x, y) of the view. */
    static void tap(View view, float x, float y) {
        long t = android.os.SystemClock.uptimeMillis();
        // Down and up 50 ms apart, both recycled once dispatched.
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }
}

