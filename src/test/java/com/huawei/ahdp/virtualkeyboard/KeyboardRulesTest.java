/*
 * Tests the game-keyboard rules through KeyboardsLocalDataSource, SharedPreferencesUtil and the
 * CustomKeyBoard editor view. setUp builds an activity whose content root holds one plain view and
 * initialises the HwVirtualKeyBoardManager singleton for user "alice" on that root. It then opens
 * the store on the activity; tearDown destroys the manager again. The first test round-trips a
 * layout through JSON and the store, then checks per-user name lookups, the recent list and the
 * official keyboards that load in the background. The second clicks the editor's buttons and reads
 * toasts and dialogs to check the key, name and save limits.
 */
package com.huawei.ahdp.virtualkeyboard;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.huawei.ahdp.AppServices;
import com.huawei.ahdp.dialog.CustomAlertDialog;
import com.huawei.ahdp.plugins.R;
import com.huawei.ahdp.virtualkeyboard.data.po.Category;
import com.huawei.ahdp.virtualkeyboard.data.po.GameKeyboard;
import com.huawei.ahdp.virtualkeyboard.data.source.local.KeyboardsLocalDataSource;
import com.huawei.ahdp.virtualkeyboard.game.CustomKeyBoard;
import com.huawei.ahdp.virtualkeyboard.game.model.VirtualKey;
import com.huawei.ahdp.virtualkeyboard.game.model.VirtualKeyBoard;
import com.huawei.ahdp.virtualkeyboard.utils.JsonUtil;
import com.huawei.ahdp.virtualkeyboard.utils.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Rules of the game keyboards: how layouts and keyboards are stored per user, the recent list,
 * and the limits on keys, names and keyboards.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardRulesTest {
    private Activity activity;
    private KeyboardsLocalDataSource store;

    @Before
    public void setUp() {
        AppServices.memCache();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        root.addView(new View(activity));
        activity.setContentView(root);
        HwVirtualKeyBoardManager.getInstance().init(activity, root, "alice");
        store = new KeyboardsLocalDataSource(activity);
    }

    @After
    public void tearDown() {
        HwVirtualKeyBoardManager.getInstance().onDestroy();
    }

    /**
     * Builds a keyboard from the given fields and returns the id that insertKeyboard assigns; a
     * null user with official true stores a keyboard in the same form as the official ones.
     */
    private long save(String name, String user, String config, boolean official) {
        return store.insertKeyboard(new GameKeyboard.Builder().setName(name).setUserId(user).setConfig(config)
                .setOfficial(official).build());
    }

    @Test
    public void layoutsAndKeyboardsAreStoredPerUser() throws InterruptedException {
        // Each value set here is compared after the JSON and store round trip: max width 1600,
        // scale range 80, and key F with value 34, x 300, y 200, size 5 and mode 2.
        VirtualKeyBoard layout = new VirtualKeyBoard(1600, 900);
        layout.setNormalKeyMinSize(40);
        layout.setScaleRange(80);
        VirtualKey lock = new VirtualKey("F", 34, 300, 200, 5);
        lock.setMode(2);
        layout.getKeys().add(lock);
        // Only this key's value is checked, which shows that a negative value survives
        // serialization.
        layout.getKeys().add(new VirtualKey("WASD", -93));
        String json = JsonUtil.virtualKeyBoard2Json(layout);

        long id = save("Shooter", "alice", json, false);
        VirtualKeyBoard back = JsonUtil.json2VirtualKeyBoard(store.getKeyboardById(id).getConfig());
        assertEquals(1600, back.getMaxWidth());
        assertEquals(80, back.getScaleRange());
        VirtualKey f = back.getKeys().get(0);
        assertEquals(Arrays.asList("F", 34, 300, 200, 5, 2),
                Arrays.asList(f.getName(), f.getValue(), f.getX(), f.getY(), f.getSize(), f.getMode()));
        assertEquals(-93, back.getKeys().get(1).getValue());

        // names are the user's own: an official keyboard or another user's does not count
        save("Racer", null, "{}", true);
        save("Racer", "bob", "{}", false);
        // Racer exists twice, once as official and once as bob's, so for alice only Shooter
        // counts: hasKeyboard("Racer") is false and her count is 1.
        assertTrue(store.hasKeyboard("Shooter"));
        assertFalse(store.hasKeyboard("Racer"));
        assertEquals(1, store.countKeyboards("alice"));
        // an update by name replaces the layout of the user's keyboard
        store.updateKeyboard(new GameKeyboard.Builder().setName("Shooter").setUserId("alice").setConfig("{}").build());
        // The keyboard keeps its id; only its config changes to "{}".
        assertEquals("{}", store.getKeyboardById(id).getConfig());

        // the recent list keeps the last three, and skips deleted keyboards
        List<Long> ids = new ArrayList<>();
        ids.add(id);
        // ids now holds Shooter, k0, k1 and k2, in that order.
        for (int i = 0; i < 3; i++) {
            ids.add(save("k" + i, "alice", "{}", false));
        }
        for (long each : ids) {
            // With room for 3, saving the four in order pushes Shooter out and leaves k0, k1 and
            // k2.
            SharedPreferencesUtil.saveLruKeyboard(activity, 3, store.getKeyboardById(each));
        }
        // ids.get(2) is k1, so the recent list falls to k0 then k2, oldest first.
        store.deleteKeyboard(store.getKeyboardById(ids.get(2)));
        List<GameKeyboard> recent = SharedPreferencesUtil.getLruKeyboards(activity);
        assertEquals(Arrays.asList("k0", "k2"), Arrays.asList(recent.get(0).getName(), recent.get(1).getName()));
        assertNull(store.getKeyboardById(ids.get(2)));

        // the official keyboards are loaded once per version from the assets, for no user
        long end = System.currentTimeMillis() + 5000;
        // The categories are filled off the test thread; the loop polls for up to 5 s and then
        // goes on, so a timeout surfaces as a failure at get(0).
        while (store.getCategories().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Category action = store.getCategories().get(0);
        assertEquals("Action", action.getCategoryName());
        GameKeyboard official = action.getKeyboards().get(0);
        assertTrue(official.isOfficial());
        assertEquals(3, JsonUtil.json2VirtualKeyBoard(official.getConfig()).getKeys().size());
        // Alice still has 3 keyboards: Shooter, k0 and k2 after k1 was deleted; the official
        // keyboards belong to no user and add nothing.
        assertEquals(3, store.countKeyboards("alice"));
    }

    private static String toast() {
        // Reads the text view inside the custom view of the app's toasts; the key-limit message is
        // a plain toast and is read with getTextOfLatestToast instead.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textView)).getText().toString();
    }

    /**
     * Types into the name field of whichever dialog was shown last and presses its save button.
     */
    private static void name(String name) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.keyboard_name_et)).setText(name);
        ShadowDialog.getLatestDialog().findViewById(R.id.save_btn).performClick();
    }

    @Test
    public void keyNameAndSaveLimits() {
        CustomKeyBoard board = new CustomKeyBoard(activity);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(board);
        // nothing to save yet
        board.findViewById(R.id.hw_custom_game_keyboard_save).performClick();
        assertEquals("Add at least one key before saving.", toast());

        ViewGroup keys = board.findViewById(R.id.hw_custom_game_keyboard);
        // Clicking the vertical aim line twice adds only one key, so that key is single.
        board.findViewById(R.id.hw_custom_game_keyboard_others).performClick();
        board.findViewById(R.id.hw_custom_game_other_vline).performClick();
        board.findViewById(R.id.hw_custom_game_other_vline).performClick();
        assertEquals("one vertical aim line", 1, keys.getChildCount());
        board.findViewById(R.id.hw_custom_game_keyboard_mouse).performClick();
        // With the aim line already there, 49 of these clicks fill the board to 50; the 50th is
        // refused and raises the limit toast.
        for (int i = 0; i < 50; i++) {
            board.findViewById(R.id.hw_custom_game_mouse_left).performClick();
        }
        assertEquals(50, keys.getChildCount());
        assertEquals("A keyboard can hold at most 50 keys.", ShadowToast.getTextOfLatestToast());

        board.findViewById(R.id.hw_custom_game_keyboard_save).performClick();
        // A name of spaces only is rejected as empty.
        name("  ");
        assertEquals("Enter a keyboard name.", toast());
        // the limit counts UTF-8 bytes: twelve CJK letters are 36 bytes
        name("\u6e38\u620f\u952e\u76d8\u6e38\u620f\u952e\u76d8\u6e38\u620f\u952e\u76d8");
        // Twelve letters are refused even though the message speaks of 33 characters, because the
        // limit is checked in bytes.
        assertEquals("The name can have at most 33 characters.", toast());
        name("Shooter");
        assertEquals(1, store.countKeyboards("alice"));

        // saving under a name in use asks first, then overwrites
        board.findViewById(R.id.hw_virtual_title_edit).performClick();
        board.findViewById(R.id.hw_custom_game_keyboard_save).performClick();
        name("Shooter");
        // button1 confirms the overwrite, so alice still has one keyboard.
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        assertEquals("Saved", toast());
        assertEquals(1, store.countKeyboards("alice"));
        // Runs the tasks still pending on the main looper before tearDown destroys the manager.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
