package com.huawei.ahdp.session;

import android.inputmethodservice.Keyboard;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.huawei.ahdp.AhdpCoreApplication;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.model.KeyboardMapper;
import com.huawei.ahdp.plugins.R;
import com.huawei.ahdp.virtualkeyboard.VirtualKeyBoardMainPager;
import com.huawei.ahdp.virtualkeyboard.data.po.GameKeyboard;
import com.huawei.ahdp.virtualkeyboard.data.source.local.KeyboardContentProvider;
import com.huawei.ahdp.virtualkeyboard.data.source.local.KeyboardsLocalDataSource;
import com.huawei.ahdp.virtualkeyboard.data.source.local.ProviderData;
import com.huawei.ahdp.virtualkeyboard.game.CustomKeyBoard;
import com.huawei.ahdp.virtualkeyboard.game.keyview.RockerView;
import com.huawei.ahdp.virtualkeyboard.game.model.VirtualKey;
import com.huawei.ahdp.virtualkeyboard.game.model.VirtualKeyBoard;
import com.huawei.ahdp.virtualkeyboard.qwert.QwertKeyboardView;
import com.huawei.ahdp.virtualkeyboard.qwert.QwertSwitchItemView;
import com.huawei.ahdp.virtualkeyboard.utils.JsonUtil;
import com.huawei.ahdp.virtualkeyboard.view.CombinationKeyView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.engine.EngineSession;
import stubs.engine.ShadowHdpNatives;
import stubs.wi.WiStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The game keyboard from a V2 session: the full keyboard's switch key leads to the keyboard page,
 * where keyboards are made, saved, used, saved under a new name and deleted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land", shadows = ShadowImeHide.class)
public class GameKeyboardTest {
    private WiStandIn wi;

    @Before
    public void setUp() throws Exception {
        wi = new WiStandIn().start();
        wi.addUser(V2Session.USER, V2Session.PASSWORD);
        // keyboards belong to the account the user signed in with: the cloud-account sign-in, which
        // is not part of this program, hands it to the app
        ((AhdpCoreApplication) RuntimeEnvironment.getApplication()).setHttpAccessInfo(null, null, null,
                V2Session.USER, null);
    }

    @After
    public void tearDown() {
        V2Session.close();
        wi.stop();
    }

    static <T extends View> T find(ViewGroup root, Class<T> type) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof ViewGroup) {
                T found = find((ViewGroup) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown text view with the text, or null. */
    static View withText(ViewGroup root, String text) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof TextView && child.isShown() && text.contentEquals(((TextView) child).getText())) {
                return child;
            }
            if (child instanceof ViewGroup) {
                View found = withText((ViewGroup) child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The list row holding the view. */
    static View row(View view) {
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** A finger tap on the key of a full keyboard that sends the code. */
    static void pressKey(QwertKeyboardView keyboard, int code) {
        for (Keyboard.Key key : keyboard.getKeyboard().getKeys()) {
            if (key.codes[0] == code) {
                V2Session.tap(keyboard, keyboard.getPaddingLeft() + key.x + key.width / 2f,
                        keyboard.getPaddingTop() + key.y + key.height / 2f);
                V2Session.idle(100);
                return;
            }
        }
        throw new AssertionError("no key " + code);
    }

    static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textView)).getText().toString();
    }

    private static void save(String name) {
        EditText nameText = ShadowDialog.getLatestDialog().findViewById(R.id.keyboard_name_et);
        nameText.setText(name);
        ShadowDialog.getLatestDialog().findViewById(R.id.save_btn).performClick();
        V2Session.idle(100);
    }

    /** The keyboard page, on the tab of my keyboards once it lists the names. */
    private static VirtualKeyBoardMainPager myKeyboards(ViewGroup content, String... names) {
        VirtualKeyBoardMainPager page = find(content, VirtualKeyBoardMainPager.class);
        withText(page.findViewById(R.id.stab), "My keyboards").performClick();
        V2Session.waitFor(() -> {
            for (String name : names) {
                if (withText(page, name) == null) {
                    return false;
                }
            }
            return true;
        });
        return page;
    }

    @Test
    public void makeSaveUseAndDeleteKeyboards() {
        WiStandIn.Desktop office = wi.addDesktop(V2Session.USER, "vm-1", "Office");
        office.sessionType = 1;
        office.agentVersion = "1.8.10001";
        VmWindow w = V2Session.open(wi, office);
        ViewGroup content = w.getContentLayout();
        HDPSettings.set(w, HDPSettings.Sym.USER_SETTING_QWERT_KEYBOARD, 1);

        // a desktop session's menu: cursor, keyboard, control centre; the full keyboard's switch
        // key lists the keyboards
        V2Session.tapFloatMenu(w.getFloatingButton(), 1);
        pressKey(find(content, QwertKeyboardView.class), -1001);
        withText(find(content, QwertSwitchItemView.class), "More keyboards").performClick();
        VirtualKeyBoardMainPager page = myKeyboards(content);

        // a keyboard with two keys from the full keyboard and a WASD rocker
        page.findViewById(R.id.my_keyboard_create_btn).performClick();
        CustomKeyBoard board = find(content, CustomKeyBoard.class);
        board.findViewById(R.id.hw_custom_game_keyboard_keyboard).performClick();
        QwertKeyboardView panel = find(board, QwertKeyboardView.class);
        pressKey(panel, KeyEvent.KEYCODE_Q);
        pressKey(panel, KeyEvent.KEYCODE_E);
        board.findViewById(R.id.hw_custom_game_keyboard_rocker).performClick();
        board.findViewById(R.id.hw_custom_game_rocker_drag_wasd).performClick();
        ViewGroup keys = board.findViewById(R.id.hw_custom_game_keyboard);
        assertEquals(3, keys.getChildCount());

        // a name longer than 33 bytes is refused with the code's message; a good one is saved
        board.findViewById(R.id.hw_custom_game_keyboard_save).performClick();
        save("A name that is far too long to keep");
        assertEquals("The name can have at most 33 characters.", toast());
        save("Shooter");
        assertEquals("Saved", toast());

        // the saved keyboard is in use: its keys reach the desktop as key codes
        EngineSession engine = ShadowHdpNatives.last();
        View q = withText(keys, "Q");
        V2Session.tap(q, 5, 5);
        int vkQ = KeyboardMapper.toVirtualKey(KeyEvent.KEYCODE_Q);
        assertEquals(vkQ, engine.keys.get(engine.keys.size() - 2)[0]);
        assertEquals(1, engine.keys.get(engine.keys.size() - 2)[1]);
        assertEquals(0, engine.keys.get(engine.keys.size() - 1)[1]);

        // reopened from storage, also by a provider that opens the database afresh
        Robolectric.setupContentProvider(KeyboardContentProvider.class, ProviderData.getAuthority(w));
        board.findViewById(R.id.hw_virtual_title_switch).performClick();
        page = myKeyboards(content, "Shooter");
        page.findViewById(R.id.my_keyboard_use_btn).performClick();
        board = find(content, CustomKeyBoard.class);
        keys = board.findViewById(R.id.hw_custom_game_keyboard);
        assertEquals(3, keys.getChildCount());
        assertNotNull(withText(keys, "E"));
        assertNotNull(find(keys, RockerView.class));

        // saved under a new name from the edit page, the old one deleted
        board.findViewById(R.id.hw_virtual_title_switch).performClick();
        page = myKeyboards(content, "Shooter");
        page.findViewById(R.id.btn_edit).performClick();
        board = find(content, CustomKeyBoard.class);
        board.findViewById(R.id.hw_custom_game_keyboard_save).performClick();
        save("Sniper");
        board.findViewById(R.id.hw_virtual_title_switch).performClick();
        VirtualKeyBoardMainPager list = myKeyboards(content, "Shooter", "Sniper");
        row(withText(list, "Shooter")).performClick();
        list.findViewById(R.id.btn_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        V2Session.waitFor(() -> withText(list, "Shooter") == null);
        assertNotNull(withText(list, "Sniper"));
        page = list;

        // at ten keyboards of the user no more is saved
        KeyboardsLocalDataSource store = new KeyboardsLocalDataSource(w);
        for (int i = 0; i < 9; i++) {
            store.insertKeyboard(new GameKeyboard.Builder().setName("k" + i).setUserId(V2Session.USER)
                    .setConfig("{}").build());
        }
        page.findViewById(R.id.btn_edit).performClick();
        board = find(content, CustomKeyBoard.class);
        board.findViewById(R.id.hw_custom_game_keyboard_save).performClick();
        save("Eleventh");
        assertEquals("You can save at most 10 keyboards.", toast());
        assertEquals(10, store.countKeyboards(V2Session.USER));
        // but one is still saved over a keyboard of the same name
        save("Sniper");
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        assertEquals("Saved", toast());
        assertEquals(10, store.countKeyboards(V2Session.USER));

        // a keyboard already gone from storage is not deleted, and the page says so
        board.findViewById(R.id.hw_virtual_title_switch).performClick();
        VirtualKeyBoardMainPager mine = myKeyboards(content, "Sniper");
        row(withText(mine, "Sniper")).performClick();
        for (GameKeyboard stored : store.getKeyboardsByCategory(V2Session.USER)) {
            if ("Sniper".equals(stored.getName())) {
                store.deleteKeyboard(stored);
            }
        }
        mine.findViewById(R.id.btn_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        V2Session.waitFor(() -> "Not deleted".equals(toast()));
    }

    private static int down(EngineSession engine, int vk) {
        int count = 0;
        synchronized (engine.keys) {
            for (int[] key : engine.keys) {
                if (key[0] == vk) {
                    count += key[1] == 1 ? 1 : -1;
                }
            }
        }
        return count;
    }

    private static void touch(View view, int action, float x, float y) {
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, action, x, y, 0));
        V2Session.idle(50);
    }

    @Test
    public void keysOfAKeyboardInUseReachTheDesktop() {
        WiStandIn.Desktop office = wi.addDesktop(V2Session.USER, "vm-1", "Office");
        office.sessionType = 1;
        office.agentVersion = "1.8.10001";
        VmWindow w = V2Session.open(wi, office);
        ViewGroup content = w.getContentLayout();
        // a stored keyboard: F that locks on a tap, the left mouse button, a WASD rocker and WASD keys
        VirtualKeyBoard layout = new VirtualKeyBoard(content.getWidth(), content.getHeight());
        VirtualKey f = new VirtualKey("F", KeyEvent.KEYCODE_F, 10, 10, 3);
        f.setMode(2);
        layout.getKeys().add(f);
        layout.getKeys().add(new VirtualKey("Left", -101, 200, 10, 3));
        layout.getKeys().add(new VirtualKey("WASD", -93, 400, 10, 3));
        layout.getKeys().add(new VirtualKey("WASD keys", -91, 600, 10, 3));
        new KeyboardsLocalDataSource(w).insertKeyboard(new GameKeyboard.Builder().setName("Racer")
                .setUserId(V2Session.USER).setConfig(JsonUtil.virtualKeyBoard2Json(layout)).build());

        V2Session.tapFloatMenu(w.getFloatingButton(), 1);
        pressKey(find(content, QwertKeyboardView.class), -1001);
        withText(find(content, QwertSwitchItemView.class), "More keyboards").performClick();
        myKeyboards(content, "Racer").findViewById(R.id.my_keyboard_use_btn).performClick();
        ViewGroup keys = find(content, CustomKeyBoard.class).findViewById(R.id.hw_custom_game_keyboard);
        V2Session.idle(100);
        EngineSession engine = ShadowHdpNatives.last();

        // a lock key goes down on the first tap and up on the next
        View lockKey = withText(keys, "F");
        int vkF = KeyboardMapper.toVirtualKey(KeyEvent.KEYCODE_F);
        V2Session.tap(lockKey, 5, 5);
        assertEquals(1, down(engine, vkF));
        V2Session.tap(lockKey, 5, 5);
        V2Session.waitFor(() -> down(engine, vkF) == 0);

        // the mouse key clicks the left button
        V2Session.tap(withText(keys, "Left"), 5, 5);
        V2Session.waitFor(() -> engine.mouse(1).size() == 1);
        assertEquals(1, engine.mouse(0).get(0)[3]);
        assertEquals(1, engine.mouse(1).get(0)[3]);

        // the rocker pushed up and left holds W and A, and lets both go
        RockerView rocker = find(keys, RockerView.class);
        float c = rocker.getWidth() / 2f;
        int vkW = KeyboardMapper.toVirtualKey(KeyEvent.KEYCODE_W);
        int vkA = KeyboardMapper.toVirtualKey(KeyEvent.KEYCODE_A);
        touch(rocker, android.view.MotionEvent.ACTION_DOWN, c, c);
        touch(rocker, android.view.MotionEvent.ACTION_MOVE, 0, 0);
        assertTrue(down(engine, vkW) >= 1 && down(engine, vkA) >= 1);
        touch(rocker, android.view.MotionEvent.ACTION_UP, 0, 0);
        int[] last = engine.keys.get(engine.keys.size() - 1);
        int[] before = engine.keys.get(engine.keys.size() - 2);
        assertEquals(0, last[1] + before[1]);
        assertEquals(vkW + vkA, last[0] + before[0]);

        // the WASD keys pressed at the top hold W, and let it go
        View wasd = find(keys, CombinationKeyView.class).findViewById(R.id.combination_iv);
        touch(wasd, android.view.MotionEvent.ACTION_DOWN, wasd.getWidth() / 2f, 1);
        last = engine.keys.get(engine.keys.size() - 1);
        assertEquals(vkW, last[0]);
        assertEquals(1, last[1]);
        touch(wasd, android.view.MotionEvent.ACTION_UP, wasd.getWidth() / 2f, 1);
        last = engine.keys.get(engine.keys.size() - 1);
        assertEquals(vkW, last[0]);
        assertEquals(0, last[1]);
    }
}
