package com.huawei.ahdp.impl.wi;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.huawei.ahdp.MainActivity;
import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.TestDevice;
import com.huawei.ahdp.impl.wi.bs.WIActivity;
import com.huawei.ahdp.impl.wi.cs.LocalWIActivity;
import com.huawei.ahdp.utils.DraggableGridViewPager;
import com.huawei.ahdp.utils.KmcEncrypter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import stubs.wi.WiStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Steps through the login screens against the WI stand-in: typing, touches, waiting for replies. */
public final class WiFlow {
    private WiFlow() {
    }

    /** Runs the main looper until the condition holds (the WI requests run on their own threads). */
    public static void waitUntil(String what, BooleanSupplier condition) {
        // A fixed 15-second deadline turns a reply that never comes into a test failure naming
        // what was awaited, instead of a hang.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Replies arrive on worker threads and post their callbacks to the main looper, which
            // Robolectric runs only when told to; idling here runs them so the condition can
            // change.
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives the worker threads real time to progress between checks.
            SystemClock.sleep(10);
        }
        // One more idle, so the work posted by the reply that made the condition true also runs
        // before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The saved server the user picks, as WIActivity hands it to UserLoginActivity. */
    public static Intent loginIntent(WiStandIn wi, String userName) {
        return new Intent(RuntimeEnvironment.getApplication(), UserLoginActivity.class)
                .putExtra("serverurl", wi.url())
                .putExtra("servername", "stand-in")
                .putExtra("username", userName)
                .putExtra("ignorecert", 1);
    }

    public static UserLoginActivity openLogin(Intent intent) {
        TestDevice.setUp();
        // The test device is set up before the activity is built, so the screen starts with the
        // test device's configuration.
        return TestDevice.started(Robolectric.buildActivity(UserLoginActivity.class, intent)).setup().get();
    }

    public static UserLoginActivity openLogin(WiStandIn wi, String userName) {
        return openLogin(loginIntent(wi, userName));
    }

    /** A saved server pointing at the stand-in, chosen last, its certificate accepted. */
    public static int saveServer(WiStandIn wi, String user, String password) {
        return saveServer(wi, user, password, "");
    }

    /** The same, with the user's domain saved. */
    public static int saveServer(WiStandIn wi, String user, String password, String domain) {
        Application app = RuntimeEnvironment.getApplication();
        ServerListAdapter table = new ServerListAdapter(app);
        table.openDatabase();
        // Without a password, an empty string is stored and the flag beside it is 0; with one, the
        // password is encrypted and the flag is 1.
        int id = table.addServer("stand-in", KmcEncrypter.encrypt(wi.url()), KmcEncrypter.encrypt(user),
                password == null ? "" : KmcEncrypter.encrypt(password), password == null ? 0 : 1, domain, 1, null);
        table.close();
        // ID_LAST_USER_ID marks this row as the server chosen last. commit writes synchronously,
        // so the write is done before the launcher reads it.
        app.getSharedPreferences("MainActivityShared", Context.MODE_PRIVATE).edit()
                .putInt("ID_LAST_USER_ID", id).commit();
        return id;
    }

    /** The launcher as the manifest declares it. */
    public static MainActivity launcher() {
        TestDevice.setUp();
        Application app = RuntimeEnvironment.getApplication();
        // The launcher is found through the MAIN/LAUNCHER filter, so a manifest without one fails
        // here, at the null resolve result.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ActivityInfo main = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
        intent.setClassName(main.packageName, main.name);
        return TestDevice.started(Robolectric.buildActivity(MainActivity.class, intent)).setup().get();
    }

    /**
     * The launcher with the user's server saved (the password kept if given): the app's first
     * start (which puts the guest server of GuestAccount.ini at the top of the table), the server
     * added, the app started again.
     */
    public static MainActivity launcher(WiStandIn wi, String user, String password) {
        // The first start must come before the server is added. The guest server then takes row 0
        // and the user's server row 1, which tests read by index.
        launcher();
        saveServer(wi, user, password);
        return launcher();
    }

    /** Taps the chosen server, the row in the middle of the launcher's server wheel. */
    public static void choose(MainActivity launcher) {
        ListView wheel = launcher.findViewById(R.id.mylist);
        // The wheel shows the chosen server in its second visible row, so child 1 matches adapter
        // position first visible + 1.
        int middle = wheel.getFirstVisiblePosition() + 1;
        wheel.performItemClick(wheel.getChildAt(1), middle, wheel.getItemIdAtPosition(middle));
    }

    /**
     * Taps the chosen server, made an old one (before 1.5.30), and returns the browser portal the
     * launcher opens for it.
     */
    public static WIActivity oldServerPortal(MainActivity launcher, WiStandIn wi) {
        // A versionName below 1.5.30 makes the launcher open the browser portal rather than the
        // local list.
        wi.setServerInfo("versionName", "1.5.0");
        choose(launcher);
        return next(launcher, WIActivity.class);
    }

    /** From the launcher: the user's saved server chosen, logged in with the kept password. */
    public static LocalWIActivity login(WiStandIn wi, String user, String password) {
        MainActivity launcher = launcher(wi, user, password);
        choose(launcher);
        return next(launcher, LocalWIActivity.class);
    }

    public static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** A finger down and up on the view (the login buttons act on the touch, not on a click). */
    public static void touch(View view) {
        long t = SystemClock.uptimeMillis();
        // Both events share one down time, and the up comes 50 ms later so it reads as a tap, not
        // a long press; (1, 1) lies inside any laid-out view.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the screen to start the given activity and starts it the way the platform would. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        final Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so it is kept in the array; a
        // lambda cannot assign a local variable.
        waitUntil(expected.getSimpleName(), () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        // The activity is built from the captured intent, so it gets exactly the extras the screen
        // sent.
        return TestDevice.started(Robolectric.buildActivity(expected, started[0])).setup().get();
    }

    /** Shows the list's page at this tab (0 desktops, 1 my apps, 2 all apps). */
    public static void tab(LocalWIActivity screen, int index) {
        ((TabHost) screen.findViewById(android.R.id.tabhost)).setCurrentTab(index);
        // The condition always holds, so this only idles the main looper, running the work the tab
        // switch posted.
        waitUntil("tab " + index, () -> true);
    }

    /** The desktop tile showing this name. */
    public static View tile(LocalWIActivity screen, String name) {
        for (View tile : shown(screen, R.id.desktop_layout_r)) {
            if (name.equals(((TextView) tile.findViewById(R.id.desktop_text)).getText().toString())) {
                return tile;
            }
        }
        throw new AssertionError("no desktop " + name);
    }

    /** The item showing this app on the my-apps page (shown first). */
    public static View myApp(LocalWIActivity screen, String name) {
        tab(screen, 1);
        for (View text : shown(screen, R.id.myappInfo)) {
            if (name.equals(((TextView) text).getText().toString())) {
                View item = text;
                // The climb stops at the item the grid lays out, its direct child. A text outside
                // the grid climbs past the root and fails there.
                while (!(item.getParent() instanceof DraggableGridViewPager)) {
                    item = (View) item.getParent();
                }
                return item;
            }
        }
        throw new AssertionError("no app " + name);
    }

    /** A finger tap on the middle of the view, dispatched through its window: it reaches the view only where it shows. */
    public static void fingerOn(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The middle is taken in window coordinates and sent from the root, so hit-testing decides
        // the target; a covered or scrolled-away view misses the tap.
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View window = view.getRootView();
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger drawn up the window's middle by this many pixels, from near its bottom (it scrolls what is there). */
    public static void dragUp(Activity screen, int pixels) {
        View window = screen.getWindow().getDecorView();
        float x = window.getWidth() / 2f;
        // The drag starts 40 px above the window's bottom edge.
        float y = window.getHeight() - 40;
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            // Ten moves of a tenth each, 20 ms apart: for 300 pixels, y drops by 30, 60, … 300.
            // The up at 400 ms ends the fling at the full distance.
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * step, MotionEvent.ACTION_MOVE, x, y - pixels * step / 10f, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x, y - pixels, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the whole view shows in its window, nothing of it clipped. */
    public static boolean whole(View view) {
        Rect shown = new Rect();
        // getGlobalVisibleRect returns false when nothing shows; matching both sizes rules out
        // partial clipping.
        return view.getGlobalVisibleRect(shown) && shown.width() == view.getWidth() && shown.height() == view.getHeight();
    }

    /** A finger tap on the middle of the view (an item of my apps or a part of one), taken by the grid. */
    public static void tap(View view) {
        press(view, 50);
    }

    /** A finger held on the middle of the view for this long, taken by the grid of my apps holding it. */
    public static void press(View view, long millis) {
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        // The view's middle is carried into the grid's coordinates. Each level adds its offset in
        // its parent, less the parent's scroll: a view 100 wide at left 30 in an unscrolled parent
        // gives x = 80.
        for (; !(view instanceof DraggableGridViewPager); view = (View) view.getParent()) {
            View parent = (View) view.getParent();
            x += view.getLeft() - parent.getScrollX();
            y += view.getTop() - parent.getScrollY();
        }
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // idleFor advances the looper's clock by millis, so timeouts posted on the down (such as a
        // long press) fire before the up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The names on the desktop page's tiles. */
    public static Set<String> desktopNames(Activity desktopList) {
        Set<String> names = new HashSet<>();
        for (View tile : shown(desktopList, R.id.desktop_text)) {
            names.add(((TextView) tile).getText().toString());
        }
        return names;
    }

    /**
     * The views with this id on the pages the desktop list shows (the tab host keeps unshown
     * copies of the pages, which are never laid out).
     */
    public static List<View> shown(Activity screen, int id) {
        List<View> found = new ArrayList<>();
        for (View v : views(screen.getWindow().getDecorView(), id)) {
            // A zero width leaves out the tab host's unshown page copies, which are never laid
            // out.
            if (v.isShown() && v.getWidth() > 0) {
                found.add(v);
            }
        }
        return found;
    }

    /** Every view in the tree with this id (fragment pages can repeat an id). */
    public static List<View> views(View root, int id) {
        List<View> found = new ArrayList<>();
        if (root.getId() == id) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), id));
            }
        }
        return found;
    }

    /**
     * Calls a method of the portal's JS bridge by name as the page's script does (only those the
     * WebView exposes; Robolectric's WebView runs no script).
     */
    public static Object js(Object bridge, String name, Object... args) {
        for (Method m : bridge.getClass().getMethods()) {
            // Only the name and argument count are matched, and the first match is called.
            // Overloads with the same count are not told apart.
            if (m.getName().equals(name) && m.getParameterCount() == args.length
                    && m.isAnnotationPresent(JavascriptInterface.class)) {
                // setAccessible allows the call when the bridge class itself is not public.
                m.setAccessible(true);
                try {
                    return m.invoke(bridge, args);
                } catch (ReflectiveOperationException e) {
                    // An exception thrown inside the bridge method also ends up as an assertion
                    // failure.
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no bridge method " + name);
    }

    /** Waits for a toast with exactly this text. */
    public static void toast(String text) {
        waitUntil("toast " + text, () -> ShadowToast.showedToast(text));
        assertTrue(ShadowToast.showedToast(text));
    }
}
