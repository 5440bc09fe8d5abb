package com.huawei.ahdp.session;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;

import com.huawei.ahdp.AppServices;
import com.huawei.ahdp.impl.TestDevice;
import com.huawei.ahdp.impl.wi.WiFlow;
import com.huawei.ahdp.impl.wi.cs.Sessions;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.settings.ExtendKeySettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import stubs.engine.EngineSession;
import stubs.engine.ShadowLibHDP;
import stubs.storage.ExternalStorageStandIn;
import stubs.storage.ShadowDetachFd;
import stubs.storage.ShadowRemovableVolumes;
import stubs.wi.WiStandIn;

import static com.huawei.ahdp.impl.wi.cs.Sessions.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job: the session screen. It shows the desktop surface and the watermark; touches, gestures, the
 * soft keyboard and the extend-key bar reach the engine as mouse and key events in desktop
 * pixels; the extend-key settings change the bar; leaving the screen ends the session.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionScreenJobTest {
    /**
     * Started per test and stopped in tearDown; it stays null if a test fails before starting it.
     */
    private WiStandIn wi;

    /**
     * Test clock for event times. idle advances it together with the looper, so events built from
     * it line up with posted timers.
     */
    private long now = SystemClock.uptimeMillis();

    @After
    public void tearDown() {
        TestDevice.tearDown();
        if (wi != null) {
            wi.stop();
        }
    }

    /**
     * Like the rules test's helper, but tagged as touchscreen input, since the screen's handling
     * may depend on the event source.
     */
    private static MotionEvent touch(long down, long t, int action, float[]... points) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        MotionEvent e = MotionEvent.obtain(down, t, action, points.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        e.setSource(android.view.InputDevice.SOURCE_TOUCHSCREEN);
        return e;
    }

    /**
     * Depth-first search in child order. A child is checked before its own children, and null
     * comes back if nothing in the tree matches.
     */
    private static <T extends View> T find(ViewGroup root, Class<T> type) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (type.isInstance(v)) {
                return type.cast(v);
            }
            if (v instanceof ViewGroup) {
                T found = find((ViewGroup) v, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Moves the clock and runs every main-looper task due within ms, so long-press timers fire and
     * gestures settle.
     */
    private void idle(long ms) {
        now += ms;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void inputReachesTheDesktop() throws Exception {
        AppServices.memCache();
        // mouse emulation first; touches passed through as they are come last
        HDPSettings.set(RuntimeEnvironment.getApplication(), HDPSettings.Sym.USER_SETTING_ENABLE_SERVER_GESTURE, 0);
        // One user with one app that is also a favourite, enough for the login flow to open it by
        // name.
        wi = new WiStandIn().start();
        wi.addUser("alice", "pw");
        wi.addApp("alice", "a1", "Notepad", "Tools");
        wi.addFavourite("alice", "a1");
        VmActivity screen = Sessions.openApp(WiFlow.login(wi, "alice", "pw"), "Notepad");
        EngineSession engine = ShadowLibHDP.last();
        ViewGroup root = (ViewGroup) screen.getWindow().getDecorView();
        // Both views are added after the screen opens, so the test waits for them before using
        // them.
        waitFor(() -> find(root, HdpSurfaceView.class) != null && find(root, WaterMaskView.class) != null);

        // the surface: the platform creates it and the engine draws into it
        HdpSurfaceView surface = find(root, HdpSurfaceView.class);
        SurfaceHolder holder = surface.getHolder();
        // The fake holder only keeps the registered callbacks, so the test calls surfaceCreated on
        // each to hand the surface to the engine.
        for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(holder);
        }
        assertTrue(engine.hasSurface);
        // the surface fills the window (no bar above it): a tap is scaled by the desktop-to-screen
        // ratio only
        assertEquals(root.getHeight(), surface.getMeasuredHeight());
        // Screen pixels per desktop pixel across; a tap at x maps to x divided by this. For
        // example, a 1080-wide window over a 1920-wide desktop gives 0.5625, and 300 maps to 533.
        float perDesktopPixel = root.getWidth() / (float) engine.width;
        assertTrue(perDesktopPixel > 0);

        // the engine's watermark carries the user
        WaterMaskView mask = find(root, WaterMaskView.class);
        // The mask is drawn only once the engine's watermark has arrived, and entry 0 holds its
        // text.
        waitFor(() -> ReflectionHelpers.<Boolean>getField(mask, "drawEnabled"));
        Map<Integer, WaterMaskView.WaterMaskData> marks = ReflectionHelpers.getField(mask, "waterMasks");
        assertEquals("alice", marks.get(0).text);

        // a tap: move there and click, in desktop pixels
        long d = now;
        // A quick tap becomes one kind 0 and one kind 1 mouse event, both at the mapped point with
        // button 1.
        surface.dispatchTouchEvent(touch(d, d, MotionEvent.ACTION_DOWN, new float[]{300, 200}));
        surface.dispatchTouchEvent(touch(d, d + 50, MotionEvent.ACTION_UP, new float[]{300, 200}));
        int dx = Math.round(300 / perDesktopPixel);
        // Height uses its own ratio, desktop height over window height, so the two axes may scale
        // differently.
        int dy = Math.round(200 * engine.height / (float) root.getHeight());
        assertArrayEquals(new int[]{dx, dy, 0, 1, 0}, engine.mouse(0).get(0));
        assertArrayEquals(new int[]{dx, dy, 1, 1, 0}, engine.mouse(1).get(0));
        // Lets the timers from this gesture run out so the next one starts fresh.
        idle(500);

        // a long press moves the pointer; a drag then holds the left button while moving
        engine.mouse.clear();
        d = now;
        surface.dispatchTouchEvent(touch(d, d, MotionEvent.ACTION_DOWN, new float[]{100, 100}));
        // After 400 ms held still, one kind 7 event moves the pointer.
        idle(400);
        assertEquals(1, engine.mouse(7).size());
        // The move and lift use now, because idle has advanced the clock past the down time.
        surface.dispatchTouchEvent(touch(d, now, MotionEvent.ACTION_MOVE, new float[]{400, 300}));
        surface.dispatchTouchEvent(touch(d, now + 10, MotionEvent.ACTION_UP, new float[]{400, 300}));
        // The drag presses the button where the finger went down (x 100) and releases it where it
        // lifted (x 400).
        assertEquals(Math.round(100 / perDesktopPixel), engine.mouse(0).get(0)[0]);
        assertEquals(Math.round(400 / perDesktopPixel), engine.mouse(1).get(0)[0]);
        idle(500);

        // a long press and a second finger on the indicator: right click
        engine.mouse.clear();
        d = now;
        surface.dispatchTouchEvent(touch(d, d, MotionEvent.ACTION_DOWN, new float[]{150, 150}));
        idle(400);
        // A second finger on the indicator while the long press is held gives a press with button
        // 2.
        screen.touchIndicatorView.dispatchTouchEvent(touch(now, now, MotionEvent.ACTION_DOWN, new float[]{150, 150}));
        assertEquals(2, engine.mouse(0).get(0)[3]);
        surface.dispatchTouchEvent(touch(d, now, MotionEvent.ACTION_UP, new float[]{150, 150}));
        idle(500);

        // two fingers dragging up move the page with them: wheel steps down (-120)
        engine.mouse.clear();
        d = now;
        surface.dispatchTouchEvent(touch(d, d, MotionEvent.ACTION_DOWN, new float[]{200, 400}));
        // Pointer index 1 marks the second finger.
        int pointerDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        surface.dispatchTouchEvent(touch(d, d + 5, pointerDown, new float[]{200, 400}, new float[]{300, 400}));
        // Thirty 10 px steps move both fingers 300 px up in all.
        for (int i = 1; i <= 30; i++) {
            surface.dispatchTouchEvent(touch(d, d + 5 + i * 10, MotionEvent.ACTION_MOVE,
                    new float[]{200, 400 - i * 10}, new float[]{300, 400 - i * 10}));
        }
        assertTrue(engine.mouse(8).size() > 0);
        // The wheel step is element 4 of kind 8 events.
        assertEquals(-120, engine.mouse(8).get(0)[4]);
        int pointerUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        surface.dispatchTouchEvent(touch(d, d + 400, pointerUp, new float[]{200, 100}, new float[]{300, 100}));
        surface.dispatchTouchEvent(touch(d, d + 410, MotionEvent.ACTION_UP, new float[]{200, 100}));
        idle(500);

        // a pinch apart zooms in: the same tap lands nearer the desktop's corner
        float before = screen.getScale();
        d = now;
        surface.dispatchTouchEvent(touch(d, d, MotionEvent.ACTION_DOWN, new float[]{400, 300}));
        surface.dispatchTouchEvent(touch(d, d + 5, pointerDown, new float[]{400, 300}, new float[]{500, 300}));
        // Each step moves the fingers 30 px further apart, from 100 px to 700 px apart, so the
        // zoom grows.
        for (int i = 1; i <= 10; i++) {
            surface.dispatchTouchEvent(touch(d, d + 5 + i * 10, MotionEvent.ACTION_MOVE,
                    new float[]{400 - i * 30, 300}, new float[]{500 + i * 30, 300}));
        }
        surface.dispatchTouchEvent(touch(d, d + 200, pointerUp, new float[]{100, 300}, new float[]{800, 300}));
        surface.dispatchTouchEvent(touch(d, d + 210, MotionEvent.ACTION_UP, new float[]{100, 300}));
        assertTrue(screen.getScale() > before);
        idle(500);
        engine.mouse.clear();
        d = now;
        surface.dispatchTouchEvent(touch(d, d, MotionEvent.ACTION_DOWN, new float[]{300, 200}));
        surface.dispatchTouchEvent(touch(d, d + 50, MotionEvent.ACTION_UP, new float[]{300, 200}));
        // The same tap at (300, 200) now lands at a smaller desktop x than dx, since the view is
        // magnified.
        int zoomedX = engine.mouse(0).get(0)[0];
        assertTrue(zoomedX < dx);
        idle(500);

        // a three-finger tap (gesture optimisation, on by default) opens the soft keyboard; the
        // key bar shows whole (44 dp) on the keyboard whose height the keyboard provider reports
        d = now;
        float[] f1 = {100, 300};
        float[] f2 = {200, 300};
        float[] f3 = {300, 300};
        // Pointer index 2 marks the third finger; it is down for 70 ms, short enough to count as a
        // tap.
        int thirdDown = MotionEvent.ACTION_POINTER_DOWN | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        int thirdUp = MotionEvent.ACTION_POINTER_UP | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        surface.dispatchTouchEvent(touch(d, d, MotionEvent.ACTION_DOWN, f1));
        surface.dispatchTouchEvent(touch(d, d + 5, pointerDown, f1, f2));
        surface.dispatchTouchEvent(touch(d, d + 10, thirdDown, f1, f2, f3));
        surface.dispatchTouchEvent(touch(d, d + 80, thirdUp, f1, f2, f3));
        surface.dispatchTouchEvent(touch(d, d + 85, pointerUp, f1, f2));
        surface.dispatchTouchEvent(touch(d, d + 90, MotionEvent.ACTION_UP, f1));
        // The keyboard opens from a posted task, so the looper runs before it is checked.
        idle(500);
        InputMethodManager imm = (InputMethodManager) screen.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        SessionExtendKeyBar bar = find(root, SessionExtendKeyBar.class);
        View barParent = (View) bar.getParent();
        // The screen is told the keyboard is 200 px high in portrait, and the bar must move to sit
        // on it.
        screen.onKeyboardHeightChanged(200, Configuration.ORIENTATION_PORTRAIT);
        // The bar is 44 dp, in pixels at this density, and its bottom is 200 px above its parent's
        // bottom, within half a pixel.
        assertEquals(Math.round(44 * screen.getResources().getDisplayMetrics().density), bar.getHeight());
        assertEquals(barParent.getHeight() - 200, bar.getY() + bar.getHeight(), 0.5f);

        // the soft keyboard: text and a special key
        EditTextView edit = find(root, EditTextView.class);
        // Typed text reaches the engine as text, while Enter goes as key code 0x0D pressed, the
        // last key recorded.
        edit.append("Hi");
        edit.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("Hi", engine.text());
        assertArrayEquals(new int[]{0x0D, 1}, engine.keys.get(engine.keys.size() - 1));

        // the extend-key bar: the Windows key, and Ctrl held for the next typed key (Ctrl+C)
        engine.keys.clear();
        // Bar key id 1 sends a full press and release of 0x5B.
        bar.findViewById(1).performClick();
        assertArrayEquals(new int[]{0x5B, 1}, engine.keys.get(0));
        assertArrayEquals(new int[]{0x5B, 0}, engine.keys.get(1));
        engine.keys.clear();
        // Key id 3 is held: 0xA2 goes down, then the typed 'c' as 0x43, and 0xA2 comes up only
        // after it, as the last key.
        bar.findViewById(3).performClick();
        edit.append("c");
        assertArrayEquals(new int[]{0xA2, 1}, engine.keys.get(0));
        assertArrayEquals(new int[]{0x43, 1}, engine.keys.get(1));
        assertArrayEquals(new int[]{0xA2, 0}, engine.keys.get(engine.keys.size() - 1));

        // the extend-key settings add Home to the bar
        assertNull(bar.findViewById(25));
        // the bar's settings button carries id -1 (View.NO_ID), so it is found by its type
        View settingsButton = find(bar, android.widget.ImageButton.class);
        // If the first ImageButton found has an id, the second child of its parent is used
        // instead.
        if (settingsButton.getId() != -1) {
            settingsButton = ((ViewGroup) settingsButton.getParent()).getChildAt(1);
        }
        assertEquals(-1, settingsButton.getId());
        // The button starts the extend-key settings screen, which the test builds from the same
        // intent.
        settingsButton.performClick();
        Intent settingsIntent = shadowOf(screen).getNextStartedActivity();
        assertEquals(ExtendKeySettings.class.getName(), settingsIntent.getComponent().getClassName());
        ActivityController<ExtendKeySettings> settings = Robolectric.buildActivity(ExtendKeySettings.class,
                settingsIntent).setup();
        // A check box with id 25 is passed to the settings handler as if the user had ticked it,
        // which adds that key to the chosen set.
        CheckBox home = new CheckBox(settings.get());
        home.setId(25);
        settings.get().onCheckedChanged(home, true);
        // The settings screen is taken through to destroy, then the session screen gets RESULT_OK
        // for it and rebuilds the bar with key 25.
        settings.pause().stop().destroy();
        shadowOf(screen).receiveResult(settingsIntent, android.app.Activity.RESULT_OK, null);
        assertNotNull(bar.findViewById(25));

        // server gestures on (two-finger double tap): a touch goes to the desktop as a touch
        screen.onDoubleTouchEnd();
        // Once server gestures are switched on, the tap goes out as a touch, not as mouse events.
        d = now;
        surface.dispatchTouchEvent(touch(d, d, MotionEvent.ACTION_DOWN, new float[]{300, 200}));
        surface.dispatchTouchEvent(touch(d, d + 50, MotionEvent.ACTION_UP, new float[]{300, 200}));
        assertTrue(engine.touches.size() > 0);
        // The touch's x matches the zoomed mouse x within 1 px, so touches use the same zoom
        // mapping.
        assertEquals(zoomedX, engine.touches.get(0)[0], 1);

        // leaving the screen (back, confirmed) ends the session
        screen.onBackPressed();
        // Back opens a confirm dialog, and its first button ends the session; stopping is
        // asynchronous, so the test waits for the engine's flag.
        ShadowDialog.getLatestDialog().findViewById(com.huawei.ahdp.core.R.id.button1).performClick();
        waitFor(() -> engine.stopped);
        assertTrue(screen.isFinishing());
    }

    /**
     * Job: folder redirection on this screen. The user grants the desktop the SD card put in during
     * the session; a file the desktop writes there holds the bytes it wrote.
     */
    @Test
    @Config(shadows = {ShadowRemovableVolumes.class, ShadowDetachFd.class})
    public void desktopWritesIntoAGrantedCard() throws Exception {
        File card = ExternalStorageStandIn.mount("1A2B-3C4D")[0];
        wi = new WiStandIn().start();
        VmActivity screen = Sessions.desktopFromStart(wi);

        // The mount broadcast for the card's volume arrives during the session.
        screen.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/1A2B-3C4D")));
        // The receiver runs on the main looper and shows the grant dialog.
        idle(100);
        // Confirming the dialog starts the folder picker for result.
        ShadowDialog.getLatestDialog().findViewById(com.huawei.ahdp.core.R.id.button1).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        // The picker returns the tree URI of the same volume, which grants the desktop access to
        // the card.
        shadowOf(screen).receiveResult(picker.intent, android.app.Activity.RESULT_OK,
                new Intent().setData(ExternalStorageStandIn.volumeTree("1A2B-3C4D")));

        byte[] text = "written by the desktop".getBytes(StandardCharsets.UTF_8);
        // The desktop writes through the engine stub, and the same bytes must be in the file on
        // the card.
        assertTrue(ShadowLibHDP.desktopWritesFile("/storage/1A2B-3C4D/notes.txt", text));
        assertArrayEquals(text, Files.readAllBytes(new File(card, "notes.txt").toPath()));
    }
}
