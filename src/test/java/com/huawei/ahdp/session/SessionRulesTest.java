/*
 * Checks the session's core rules end to end against engine stubs: a logon response becomes a
 * session URL that is parsed back and picks the V1 or V2 engine, and typed text, keys and pointer
 * input reach the engine mapped to desktop keys and pixels. Detectors for three-finger gestures
 * and for touches passed to the desktop are fed hand-built MotionEvents, and the panning view is
 * driven by touches. The session is a process-wide singleton, so each test releases it afterwards.
 */
package com.huawei.ahdp.session;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.huawei.ahdp.model.KeyboardMapper;
import com.huawei.ahdp.model.SessionState;
import com.huawei.ahdp.service.LibHDP;
import com.huawei.ahdp.session.gesture.PointerInfo;
import com.huawei.ahdp.session.gesture.ServerGestureDetector;
import com.huawei.ahdp.session.gesture.TripleGestureDetector;
import com.huawei.ahdp.utils.VersionUtils;
import com.huawei.ahdp.wi.cs.VmLogonRsp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.engine.EngineSession;
import stubs.engine.ShadowHdpNatives;
import stubs.engine.ShadowLibHDP;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Rules the session rests on: the session URL, the V1/V2 choice, key and coordinate mapping into
 * the engine, and gesture decisions.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {
    @After
    public void tearDown() {
        // The session state is a singleton shared by all tests, so a session left open here would
        // carry over into the next test.
        SessionState.getInstance().releaseSession();
    }

    /**
     * Builds the URL the way a logon does: a direct-link response (so the parsed gateway flag is
     * 0) serialised by toCmd for the farm, behind the local scheme that HwCloudParam.parse
     * accepts; an empty ticket gives a URL the engine stub refuses.
     */
    private static String logonUrl(String ticket) {
        VmLogonRsp rsp = new VmLogonRsp();
        rsp.setLinkType("direct");
        rsp.setAddress("10.0.0.5:8443");
        rsp.setLoginTicket(ticket);
        rsp.setClientAuth("0");
        rsp.setAddressTicket("AT");
        return "hwcloud://localhost/" + rsp.toCmd("farm1");
    }

    @Test
    public void sessionUrlIsBuiltAndParsedAndPicksTheEngine() {
        HwCloudParam p = HwCloudParam.parse("https://wi", logonUrl("TICKET"));
        assertEquals(0, p.useGw);
        assertEquals("farm1", p.farmId);
        assertEquals("hpd_1.0", p.getHpdVersion());
        assertFalse(VersionUtils.isHdpV2(p));
        // app sessions from a new enough agent use the V2 engine; older agents stay on V1
        String app = "hwcloud://localhost/useGw=1&sessionType=2&gwIps=a:1|b:2&chargingMode=4&agentVersion=";
        // Agent 1.8.10001 counts as V2 while 1.8.9999 does not. As text "1.8.9999" sorts after
        // "1.8.10001", so the pair shows the version is compared by number.
        HwCloudParam v2 = HwCloudParam.parse("https://wi", app + "1.8.10001");
        assertTrue(VersionUtils.isHdpV2(v2));
        // The gwIps value "a:1|b:2" splits on the bar into two addresses.
        assertEquals(2, v2.gwIps.length);
        assertTrue(v2.onDemandVm);
        assertFalse(VersionUtils.isHdpV2(HwCloudParam.parse("https://wi", app + "1.8.9999")));
        // Any scheme other than the one built above gives null rather than a half-filled parameter
        // set.
        assertNull(HwCloudParam.parse("https://wi", "hdp://localhost/useGw=1"));
    }

    /**
     * Starts a V1 connection and blocks until the engine reports its result through the listener.
     * The result code is stored as text under "result" in the stub session's params so tests can
     * read it with the session.
     */
    private static EngineSession connectV1(String url) {
        List<Integer> results = new ArrayList<>();
        // The listener is installed before startConnect so the connected callback cannot fire
        // before anyone is listening; the other callbacks are ignored.
        SessionState.getInstance().setEventListener(new LibHDP.EventListener() {
            public void disconnected(long nDevId) { }
            public void disconnecting(long nDevId) { }
            public void connected(long nDevId, int ret) {
                // The callback may run on another thread, so the list is changed and waited on
                // under its own lock, and notifyAll wakes the waiting test thread.
                synchronized (results) {
                    results.add(ret);
                    results.notifyAll();
                }
            }
            public void close(long nDevId, int ret) { }
            public void start2(long nDevId, int ret) { }
            public void mouseEvent(int x, int y) { }
            public void pnaChanged(long nDevId, int status) { }
        });
        assertTrue(SessionState.getInstance().startConnect(url, false, 0));
        synchronized (results) {
            // Waits at most 5 seconds in 100 ms slices, checking again after each wake. An
            // interrupt ends the wait early. If no result has arrived by then, get(0) below throws
            // and the test fails.
            long end = System.currentTimeMillis() + 5000;
            while (results.isEmpty() && System.currentTimeMillis() < end) {
                try {
                    results.wait(100);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        // The stub keeps the last session it created, so this is the one the call above started.
        EngineSession s = ShadowLibHDP.last();
        s.params.put("result", String.valueOf(results.get(0)));
        return s;
    }

    @Test
    public void keysAndPointerReachTheEngineMapped() {
        // without a ticket the engine refuses with "ticket invalid"
        assertEquals("6016", connectV1(logonUrl("")).params.get("result"));
        // A second connect with a valid ticket replaces the refused one, and all further input
        // goes to this session.
        EngineSession s = connectV1(logonUrl("TICKET"));
        assertEquals("0", s.params.get("result"));

        KeyboardMapper mapper = new KeyboardMapper();
        mapper.init();
        // The delete removes the 'i', so the engine's text reads "H!". Each recorded key is a pair
        // of key code and 1 for down or 0 for up.
        mapper.sendChar('H');
        mapper.sendChar('i');
        mapper.sendKeyCode(KeyEvent.KEYCODE_DEL);
        mapper.sendChar('!');
        assertEquals("H!", s.text());
        // The first key sent for the capital H is code 0xA0 pressed, before any key of the letter
        // itself.
        assertArrayEquals(new int[]{0xA0, 1}, s.keys.get(0));
        // a key without a desktop key is refused
        assertFalse(mapper.sendKeyEvent(KeyEvent.KEYCODE_MENU, KeyboardMapper.KEY_DOWN));
        // Clearing the recorded keys makes the shortcut's keys start at index 0.
        s.keys.clear();
        mapper.sendDesktopShortcut();
        assertArrayEquals(new int[]{0x5B, 1}, s.keys.get(0));
        assertArrayEquals(new int[]{0x44, 1}, s.keys.get(1));

        // view point * (1 / zoom) * per-axis ratio = desktop pixel
        mapper.setPointerScale(0.5f);
        mapper.setScaleRatio(2f, 1f);
        // Traced: x = 101 × 0.5 × 2 = 101 and y = 100 × 0.5 × 1 = 50. Mouse events are grouped by
        // kind (0 and 1 here); element 3 is the button (2 for the right click) and element 4 stays
        // 0 without a wheel step.
        mapper.sendRightClick(101, 100);
        assertArrayEquals(new int[]{101, 50, 0, 2, 0}, s.mouse(0).get(0));
        assertArrayEquals(new int[]{101, 50, 1, 2, 0}, s.mouse(1).get(0));
        // a press of two buttons at once goes out as one press per button
        mapper.sendPointerEvent(0, 3, 10, 10, 0);
        // Button mask 3 holds two buttons; with the right click's one press already recorded, the
        // two presses it adds give 3.
        assertEquals(3, s.mouse(0).size());

        // with no V1 session the same input goes to the V2 engine
        SessionState.getInstance().releaseSession();
        // Releasing the V1 session and starting the V2 client routes the same mapper to the V2
        // stub, where Enter arrives as 0x0D pressed.
        com.huawei.ahdp.model.HdpNatives.nStartHdpClient(logonUrl("TICKET"));
        mapper.sendKeyClick(KeyEvent.KEYCODE_ENTER);
        assertArrayEquals(new int[]{0x0D, 1}, ShadowHdpNatives.last().keys.get(0));
    }

    /**
     * Builds a multi-pointer touch with ids 0 to n-1, all fingers, at the given points. The
     * trailing arguments are meta state, button state, x and y precision of 1, device, edge flags,
     * source and flags, all 0.
     */
    private static MotionEvent event(long down, long t, int action, float[][] points) {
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
        return MotionEvent.obtain(down, t, action, points.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void threeFingersTapOrSwipe() {
        List<Integer> seen = new ArrayList<>();
        TripleGestureDetector d = new TripleGestureDetector(new TripleGestureDetector.OnTripleGestureListener() {
            public boolean onTripleTap(MotionEvent e) {
                seen.add(0);
                return true;
            }

            public void onTripleSwipe(int direction) {
                seen.add(direction);
            }
        }, RuntimeEnvironment.getApplication());
        // Event times are offsets from t; the detector decides tap or no tap from the time between
        // a third finger going down and coming up.
        long t = SystemClock.uptimeMillis();
        float[][] three = {{100, 100}, {150, 100}, {200, 100}};
        float[][] moved = {{500, 110}, {550, 110}, {600, 110}};
        // Pointer index 2 in the action marks the third finger going down or up.
        int pointerDown = MotionEvent.ACTION_POINTER_DOWN | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        int pointerUp = MotionEvent.ACTION_POINTER_UP | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // Third finger down at t+10 and up at t+100: a 90 ms hold counts as a tap and records 0.
        d.handleTouch(event(t, t, MotionEvent.ACTION_DOWN, new float[][]{three[0]}));
        d.handleTouch(event(t, t + 10, pointerDown, three));
        d.handleTouch(event(t, t + 100, pointerUp, three));
        // a slow lift is no tap; a move of the three fingers to the right is a swipe right, once
        d.handleTouch(event(t, t + 200, pointerDown, three));
        // Down at t+200 and up at t+900, 700 ms later: too slow for a tap, so nothing is recorded.
        d.handleTouch(event(t, t + 900, pointerUp, three));
        d.handleTouch(event(t, t + 1000, pointerDown, three));
        // All three fingers move 400 px right and 10 px down, so the swipe is to the right. The
        // second move repeats the position and must not report the swipe again.
        d.handleTouch(event(t, t + 1050, MotionEvent.ACTION_MOVE, moved));
        d.handleTouch(event(t, t + 1060, MotionEvent.ACTION_MOVE, moved));
        d.handleTouch(event(t, t + 1070, pointerUp, moved));
        // Exactly one tap and one swipe: the slow lift and the repeated move add nothing.
        assertEquals(2, seen.size());
        assertEquals(0, (int) seen.get(0));
        assertEquals(TripleGestureDetector.SWIPE_RIGHT, (int) seen.get(1));
    }

    @Test
    public void serverTouchLiftsTheFingerThatLifted() {
        List<PointerInfo> sent = new ArrayList<>();
        // Gestures are never blocked here, and each change replaces the list with the pointers
        // last sent to the desktop.
        ServerGestureDetector d = new ServerGestureDetector(new ServerGestureDetector.ServerGestureListener() {
            public boolean isGestureBlocked() {
                return false;
            }

            public void onPointersChanged(List pointers, int status) {
                sent.clear();
                sent.addAll(pointers);
            }
        });
        long t = SystemClock.uptimeMillis();
        float[][] three = {{100, 100}, {150, 100}, {200, 100}};
        // Pointer index 1 in the action names the second pointer of the event.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        d.handleTouch(event(t, t, MotionEvent.ACTION_DOWN, new float[][]{three[0]}));
        d.handleTouch(event(t, t + 5, MotionEvent.ACTION_POINTER_DOWN | second, new float[][]{three[0], three[1]}));
        d.handleTouch(event(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), three));
        // the middle finger lifts, then the last one (id 2, now the second pointer)
        d.handleTouch(event(t, t + 20, MotionEvent.ACTION_POINTER_UP | second, three));
        // After id 1 lifts, the event holds ids 0 and 2, so this uses the obtain overload that
        // takes pointer ids directly. Index 1 now means id 2, and its coordinates stay at 0,0.
        MotionEvent.PointerCoords[] two = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        d.handleTouch(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_POINTER_UP | second, 2, new int[]{0, 2}, two,
                0, 1, 1, 0, 0, 0, 0));
        // The following move carries only the first finger, and the list sent on must hold just id
        // 0, not the ids by their old positions.
        d.handleTouch(event(t, t + 40, MotionEvent.ACTION_MOVE, new float[][]{three[0]}));
        assertEquals(1, sent.size());
        assertEquals(0, sent.get(0).pointID);
    }

    @Test
    public void panningStaysInsideTheDesktopAndYieldsToTouchPad() {
        // A 2000×1000 child in an 800×600 viewport can scroll at most 1200 across and 400 down.
        ScrollView2D scroll = new ScrollView2D(RuntimeEnvironment.getApplication(), null);
        scroll.setTouchScrollEnabled(true);
        android.view.View desktop = new android.view.View(RuntimeEnvironment.getApplication());
        desktop.setMinimumWidth(2000);
        desktop.setMinimumHeight(1000);
        scroll.addView(desktop);
        scroll.measure(android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(600, android.view.View.MeasureSpec.EXACTLY));
        scroll.layout(0, 0, 800, 600);
        // scrollBy is clamped: 5000 across stops at 2000 − 800 = 1200 and −50 stops at 0.
        scroll.scrollBy(5000, -50);
        assertEquals(1200, scroll.getScrollX());
        assertEquals(0, scroll.getScrollY());
        long t = SystemClock.uptimeMillis();
        float[][] start = {{400, 300}};
        float[][] left = {{300, 200}};
        scroll.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, start));
        // The finger moves 100 left and 100 up, so the content would scroll 100 right and 100
        // down. x is already at its 1200 limit and stays there, while y goes to 100.
        scroll.dispatchTouchEvent(event(t, t + 10, MotionEvent.ACTION_MOVE, left));
        assertEquals(1200, scroll.getScrollX());
        assertEquals(100, scroll.getScrollY());
        // in touch-pad mode the finger drives the cursor, not the view
        scroll.touchPadMode = true;
        // Moving back to the start would scroll y back to 0, but in touch-pad mode the view leaves
        // y at 100.
        scroll.dispatchTouchEvent(event(t, t + 20, MotionEvent.ACTION_MOVE, start));
        assertEquals(100, scroll.getScrollY());
    }
}
