/*
 * Hosts an on-screen game keyboard. The user builds it in edit mode and then uses it to send key,
 * mouse-button and scroll events to an OnVirtualKeyListener. Keys live in a VirtualKeyBoard model,
 * and each VirtualKey is set as the tag of one view inside a drag container. Adding, dragging,
 * resizing and removing views keep the model's positions and sizes in step, so the model can be
 * turned into JSON and saved. Loading goes the other way: a stored JSON config is parsed, rescaled
 * to the current screen and rebuilt into views. Held rocker directions and repeating keys share
 * one Handler that resends key down every 100 ms under message code 1, so every press path needs
 * the view to be attached, and every release path clears that message code.
 */
package com.huawei.ahdp.virtualkeyboard.game;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.inputmethodservice.Keyboard;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.ahdp.plugins.R;
import com.huawei.ahdp.virtualkeyboard.HwVirtualKeyBoardManager;
import com.huawei.ahdp.virtualkeyboard.OnVirtualKeyListener;
import com.huawei.ahdp.virtualkeyboard.constants.VirtualKeyConfigConstants;
import com.huawei.ahdp.virtualkeyboard.constants.VirtualKeyValueConstants;
import com.huawei.ahdp.virtualkeyboard.data.po.GameKeyboard;
import com.huawei.ahdp.virtualkeyboard.game.keyview.AimLine;
import com.huawei.ahdp.virtualkeyboard.game.keyview.RockerView;
import com.huawei.ahdp.virtualkeyboard.game.model.VirtualKey;
import com.huawei.ahdp.virtualkeyboard.game.model.VirtualKeyBoard;
import com.huawei.ahdp.virtualkeyboard.qwert.QwertKeyboardView;
import com.huawei.ahdp.virtualkeyboard.utils.JsonUtil;
import com.huawei.ahdp.virtualkeyboard.utils.KeyboardUtils;
import com.huawei.ahdp.virtualkeyboard.utils.LogUtil;
import com.huawei.ahdp.virtualkeyboard.utils.SharedPreferencesUtil;
import com.huawei.ahdp.virtualkeyboard.view.CombinationKeyView;
import com.huawei.ahdp.virtualkeyboard.view.CustomToast;
import com.huawei.ahdp.virtualkeyboard.view.KeyboardDialog;
import com.huawei.ahdp.virtualkeyboard.view.SaveDialog;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

/**
 * A FrameLayout that inflates its own layout and is the click listener for every toolbar, panel
 * and guide button wired up in the constructor; onClick chooses the action by view id.
 */
public class CustomKeyBoard extends FrameLayout implements OnClickListener {
    /**
     * Values for keyboardMode. USE_MODE and USE_FINAL_MODE both show the title bar for play, and
     * USE_FINAL_MODE also hides the edit button. EDIT_MODE shows the edit toolbar, and it is the
     * only mode in which keys can be dragged or opened for editing.
     */
    public static final int USE_MODE = 1;

    public static final int USE_FINAL_MODE = 2;

    public static final int EDIT_MODE = 3;

    static final String TAG = CustomKeyBoard.class.getSimpleName();

    /**
     * Width-to-height ratio below which showPanel treats the display as a folding screen; the
     * QWERTY panel height is then capped at FOLDING_SCREEN_KEYBOARD_RATE of the screen height.
     */
    public static final float FOLDING_SCREEN_ASPECT_RATIOS = 1.7f;

    public static final float FOLDING_SCREEN_KEYBOARD_RATE = 0.7f;

    static {
        ViewConfiguration.getLongPressTimeout();
    }

    /**
     * 游戏键盘模式
     */
    int keyboardMode = EDIT_MODE;
    /**
     * 组合键
     */
    int combinationKey = 0;

    /**
     * Codes held by pressKey in slot 0 and slot 1, where 0 means the slot is empty. releaseKeys
     * sends key up for each non-zero slot and resets it, which is how a direction change lifts the
     * keys pressed before it.
     */
    private int pressedKeyMain = 0;

    private int pressedKeySecondary = 0;

    private OnVirtualKeyListener virtualKeyListener;

    /**
     * Created the first time the keyboard panel is opened, then only shown or hidden. addKeyView
     * leaves it open while it is the current panel, so several keys can be picked in a row.
     */
    View qwertKeyboardView;

    /**
     * The aim line most recently put into editing by toggleAimLine; set back to null when that
     * line is removed.
     */
    View selectedAimLine;

    private Context context;

    /**
     * Pixel bases for key sizes used by keyViewSize. They start from dimension resources and are
     * replaced by rescaled values from the saved keyboard whenever loadKeyBoard sees a different
     * screen size.
     */
    private int normalKeyMinSize;

    private int rockerKeyMinSize;

    private int lineKeyMinSize;

    private int scaleRange;

    /**
     * Area the keys are laid out in, used for sizing lines, clamping resized keys and rescaling
     * saved layouts; the layout-change listener updates it.
     */
    int screenWidth;

    int screenHeight;

    /**
     * Background alpha in the range 0-255, applied to the title bar and to each text key.
     */
    private int alphaValue;

    /**
     * In-memory model of the keys on screen; addKey creates it on first use, and loadKeyBoard
     * replaces it whole.
     */
    private VirtualKeyBoard keyBoard;

    /**
     * Stored keyboard record whose config string is reloaded when the layout width changes and
     * saved through saveLruKeyboard on entering a use mode.
     */
    GameKeyboard gameKeyboard;

    /**
     * Drag container that holds every key view; its callback allows dragging only in edit mode.
     */
    private CustomDragViewHelper dragHelper;

    private View titleBar;

    private View editLayout;

    /**
     * The panel showPanel opened last; it keeps pointing at that panel after the panel is hidden.
     */
    private View currentPanel;

    private View mouseLayout;

    private View rockerLayout;

    private View otherLayout;

    private View editTitleButton;

    /**
     * Inflated into keyEditPanel by the first showKeyEditPanel call; after that the inflated panel
     * is reused.
     */
    private ViewStub editViewStub;

    private View keyEditPanel;

    private View.OnLayoutChangeListener layoutChangeListener;

    /**
     * Drives key repeat. It is created in onAttachedToWindow, so it is null until the view is
     * attached.
     */
    Handler keyRepeatHandler;

    /**
     * Set while a vertical or horizontal aim line exists, so addKey refuses a second one of that
     * direction; removeKeyView clears it.
     */
    private boolean vlineAdded;

    private boolean hlineAdded;

    private View guideView;

    private ImageView guideImage;

    private TextView guideNextButton;

    /**
     * Image resources for the guide pages, indexed by guidePage, which always points at the next
     * page to show.
     */
    private TypedArray guideImages;

    private int guidePage;

    /**
     * Builds the view tree and wires every button to this view's onClick. The layout listener
     * created here is removed again on detach.
     */
    public CustomKeyBoard(Context context) {
        super(context, null);
        this.context = context;

        normalKeyMinSize = getDimenPixelSize(R.dimen.kb_normal_key_min_size);
        rockerKeyMinSize = getDimenPixelSize(R.dimen.kb_rocker_key_min_size);
        lineKeyMinSize = getDimenPixelSize(R.dimen.kb_line_key_min_size);
        scaleRange = getDimenPixelSize(R.dimen.kb_scale_range);

        DisplayMetrics dm = getResources().getDisplayMetrics();

        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        // The stored alpha is a percentage and is scaled to 0-255; for example 60 gives 60 * 255 /
        // 100 = 153. The multiply comes before the integer divide, so small percentages are not
        // rounded to zero.
        alphaValue = SharedPreferencesUtil.getIntValue(this.context, "key_alpha_value", VirtualKeyConfigConstants.KEY_DEAULT_ALPHA)
                * 255 / 100;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.hw_custom_gamekeyboard, this);
        dragHelper = (CustomDragViewHelper) findViewById(R.id.hw_custom_game_keyboard);
        // Drags are allowed only in edit mode. Starting a drag closes the open panel and ends
        // aim-line editing; ending one writes the view's new place back into its layout params and
        // into the model.
        dragHelper.setInterceptCallback(new CustomDragViewHelper.InterceptCallback() {
            @Override
            public boolean canDrag() {
                return keyboardMode == EDIT_MODE;
            }

            @Override
            public void onDragStart(View child) {
                hidePanel();
                clearAimLine();
            }

            @Override
            public void onDragEnd(View child) {
                syncKeyPosition(child);
            }
        });

        titleBar = findViewById(R.id.hw_custom_game_keyboard_title);
        titleBar.getBackground().setAlpha(alphaValue);
        editLayout = findViewById(R.id.hw_custom_game_keyboard_editlayout);
        mouseLayout = findViewById(R.id.hw_custom_game_keyboard_mouselayout);
        rockerLayout = findViewById(R.id.hw_custom_game_keyboard_rockerlayout);
        otherLayout = findViewById(R.id.hw_custom_game_keyboard_otherlayout);
        // listen to buttons onclick event
        findViewById(R.id.hw_custom_game_keyboard_exit).setOnClickListener(this);
        findViewById(R.id.hw_custom_game_keyboard_mouse).setOnClickListener(this);
        findViewById(R.id.hw_custom_game_keyboard_keyboard).setOnClickListener(this);
        findViewById(R.id.hw_custom_game_keyboard_course).setOnClickListener(this);
        findViewById(R.id.hw_custom_game_keyboard_rocker).setOnClickListener(this);
        findViewById(R.id.hw_custom_game_keyboard_others).setOnClickListener(this);
        findViewById(R.id.hw_custom_game_keyboard_save).setOnClickListener(this);

        findViewById(R.id.hw_virtual_title_switch).setOnClickListener(this);
        editTitleButton = findViewById(R.id.hw_virtual_title_edit);
        editTitleButton.setOnClickListener(this);
        findViewById(R.id.hw_virtual_title_exit).setOnClickListener(this);

        findViewById(R.id.hw_custom_game_mouse_left).setOnClickListener(this);
        findViewById(R.id.hw_custom_game_mouse_middle).setOnClickListener(this);
        findViewById(R.id.hw_custom_game_mouse_right).setOnClickListener(this);
        findViewById(R.id.hw_custom_game_scroller_up).setOnClickListener(this);
        findViewById(R.id.hw_custom_game_scroller_down).setOnClickListener(this);
        findViewById(R.id.hw_custom_game_rocker_drag_wasd).setOnClickListener(this);
        findViewById(R.id.hw_custom_game_rocker_drag_arrow).setOnClickListener(this);
        findViewById(R.id.hw_custom_game_combo_key_wasd).setOnClickListener(this);
        findViewById(R.id.hw_custom_game_combo_key_arrow).setOnClickListener(this);
        findViewById(R.id.hw_custom_game_other_vline).setOnClickListener(this);
        findViewById(R.id.hw_custom_game_other_hline).setOnClickListener(this);
        findViewById(R.id.hw_custom_game_other_fire).setOnClickListener(this);

        editViewStub = (ViewStub) findViewById(R.id.hw_virtual_edit_layout);

        if (keyboardMode == USE_MODE) {
            titleBar.setVisibility(View.VISIBLE);
            editLayout.setVisibility(View.GONE);
        }

        // Acts only when the old and new right edges are both non-zero and differ, so the first
        // layout (old right 0) and height-only changes are ignored. On a width change it re-reads
        // the area and rebuilds the stored config for it, which replaces the in-memory keyBoard.
        layoutChangeListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (0 != right && 0 != oldRight && right != oldRight) {
                    LogUtil.i(TAG, "Layout Change: right---" + right + "    oldRight---" + oldRight);
                    screenWidth = right - left;
                    screenHeight = bottom - top;
                    if (gameKeyboard != null) {
                        loadKeyBoard(gameKeyboard.getConfig());
                    }
                }
            }
        };
        this.addOnLayoutChangeListener(layoutChangeListener);
        guideView = findViewById(R.id.hw_virtual_edit_gudie);
        guideImage = (ImageView) findViewById(R.id.hw_virtual_guide_iv);
        // Consumes every touch on the guide image so taps do not reach the keys beneath it.
        guideImage.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        guideNextButton = (TextView) findViewById(R.id.hw_virtual_guide_next_btn);
        guideNextButton.setOnClickListener(this);
        guideImages = context.getResources().obtainTypedArray(R.array.hw_game_keyboard_guide_images);
        // These overwrite the display-metrics values read above, so layout uses the root view size
        // held by the manager.
        screenWidth = HwVirtualKeyBoardManager.getInstance().getRootViewWidth();
        screenHeight = HwVirtualKeyBoardManager.getInstance().getRootViewHeight();
    }

    /**
     * Ends editing on the selected aim line if that line is editing; selectedAimLine itself keeps
     * pointing at it.
     */
    private void clearAimLine() {
        if (isAimLineActive()) {
            ((AimLine) selectedAimLine).setEditing(false);
        }
    }

    /**
     * Builds a key labelled from a string resource; addKeyAt below also fixes its position and
     * size, which the aim-line buttons use.
     */
    private void addKeyFromResource(int nameResId, int value) {
        String keyName = context.getString(nameResId);
        VirtualKey key = new VirtualKey(keyName, value);
        addKey(key);
    }

    private void addKeyAt(int nameResId, int value, int x, int y, int size) {
        String name = context.getString(nameResId);
        VirtualKey key = new VirtualKey(name, value, x, y, size);
        addKey(key);
    }

    private void addKeyByLabel(String name, int value) {
        addKey(new VirtualKey(name, value));
    }

    /**
     * Entry point for keys the user adds. It checks the key cap, allows at most one line of each
     * direction, creates the model on first use, then records the key and builds its view. Keys
     * loaded from JSON skip this path and go straight to addKeyView.
     */
    private void addKey(VirtualKey key) {
        // The cap is checked before the line flags, so a refused key never marks a line as added.
        if (keyBoard != null &&
                keyBoard.getKeys().size() >= VirtualKeyConfigConstants.MAX_KEY_NUMBERS) {
            Toast.makeText(context, R.string.hw_keyboard_limit_key_num_tip, Toast.LENGTH_LONG).show();
            return;
        }
        // only one vertical (-96) and one horizontal (-95) aim line
        if (key.getValue() == VirtualKeyValueConstants.VERTICAL_LINE) {
            if (vlineAdded) {
                return;
            } else {
                vlineAdded = true;
            }
        }
        if (key.getValue() == VirtualKeyValueConstants.HORIZONTAL_LINE) {
            if (hlineAdded) {
                return;
            } else {
                hlineAdded = true;
            }
        }
        // A new model stores the current area and base sizes, which loadKeyBoard later uses as the
        // reference for rescaling.
        if (keyBoard == null) {
            keyBoard = new VirtualKeyBoard(screenWidth, screenHeight);
            keyBoard.setNormalKeyMinSize(normalKeyMinSize);
            keyBoard.setRockerKeyMinSize(rockerKeyMinSize);
            keyBoard.setLineKeyMinSize(lineKeyMinSize);
            keyBoard.setScaleRange(scaleRange);
        }

        keyBoard.getKeys().add(key);
        addKeyView(key);
    }

    /**
     * Creates and places the view for a key that is already in the model; its size comes from
     * keyViewSize and its place from the key's x and y.
     */
    private void addKeyView(final VirtualKey key) {
        if (currentPanel != qwertKeyboardView) {
            // hide the open panel (but not the qwerty keyboard) as new keys are added
            hidePanel();
        }

        final int size = keyViewSize(key);
        int keyWidth;
        int keyHeight;

        // Lines take the computed size only along their length and wrap their thickness; every
        // other key is square.
        switch (key.getValue()) {
            case VirtualKeyValueConstants.HORIZONTAL_LINE:
                keyWidth = size;
                keyHeight = LinearLayout.LayoutParams.WRAP_CONTENT;
                break;

            case VirtualKeyValueConstants.VERTICAL_LINE:
                keyWidth = LinearLayout.LayoutParams.WRAP_CONTENT;
                keyHeight = size;
                break;

            default:
                keyWidth = size;
                keyHeight = size;
                break;
        }
        // Position comes only from the margins, so the key's x and y are its top-left corner in
        // pixels of the current area.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(keyWidth, keyHeight);
        params.leftMargin = key.getX();
        params.topMargin = key.getY();
        final View keyView = createKeyView(key);
        // The VirtualKey tag is how click, resize, remove and drag-sync find the model entry for a
        // view.
        keyView.setTag(key);

        dragHelper.addView(keyView, params);
    }

    final void hidePanel() {
        if (currentPanel != null) {
            currentPanel.setVisibility(GONE);
        }
    }

    /**
     * Builds the view for one key according to its value: a rocker, a combination pad, an aim
     * line, or a labelled text key. Every view gets the same click listener, which acts only in
     * edit mode.
     */
    private View createKeyView(final VirtualKey key) {

        View view = null;

        switch (key.getValue()) {
            // rockers (wasd / arrow)
            case VirtualKeyValueConstants.AWSD_ROCKER_KEY:
            case VirtualKeyValueConstants.ARROW_ROCKER_KEY:
                // Both rockers read a code array from resources; handleRockerDirection indexes it
                // by direction, using indices 0 to 3.
                final int[] keyCodes;
                if (key.getValue() == VirtualKeyValueConstants.AWSD_ROCKER_KEY) {
                    keyCodes = getResources().getIntArray(R.array.adws_key_values);
                } else {
                    keyCodes = getResources().getIntArray(R.array.arrow_key_values);
                }

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final RockerView rockerView = (RockerView) inflater.inflate(R.layout.hw_roker_key, null);
                view = rockerView;
                if (rockerView != null) {
                    // With eight-way reporting, onDirection receives values that
                    // handleRockerDirection maps to one or two held keys, and onFinish lifts them.
                    rockerView.setImplementType(RockerView.IMPLEMENT_STATE_CHANGE);
                    rockerView.setOnShakeListener(RockerView.DIRECTION_8, new RockerView.OnShakeListener() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onFinish() {
                            LogUtil.i(TAG, "direction--onFinish");
                            releaseKeys();
                        }

                        @Override
                        public void onDirection(int direction) {
                            LogUtil.i(TAG, "direction--" + direction);
                            handleRockerDirection(keyCodes, direction);
                        }
                    });
                }
                break;
            //组合wsda/arrow
            case VirtualKeyValueConstants.AWSD_COMBO_KEY:
            case VirtualKeyValueConstants.ARROW_COMBO_KEY:
                // The combination pad reads the same code arrays as the rockers and sets the
                // view's key type to match.
                CombinationKeyView combinationView =
                        (CombinationKeyView) LayoutInflater.from(context).inflate(R.layout.hw_combination_key, null);
                view = combinationView;
                final int[] keys;
                if (key.getValue() == VirtualKeyValueConstants.AWSD_COMBO_KEY) {
                    keys = getResources().getIntArray(R.array.adws_key_values);
                    combinationView.setKeyType(CombinationKeyView.KEY_TYPE_W_A_S_D);
                } else {
                    keys = getResources().getIntArray(R.array.arrow_key_values);
                    combinationView.setKeyType(CombinationKeyView.KEY_TYPE_UP_DOWN_LEFT_RIGHT);
                }
                combinationView.setOnCombinationKeyTouchListener(new CombinationKeyView.OnCombinationKeyTouchListener() {
                    // The direction whose keys are held; -1 when none is.
                    private int heldDirection = -1;

                    @Override
                    public void onRelease() {
                        // Clearing repeats first stops the handler from sending another key down
                        // after the key up below. Resetting heldDirection lets the next touch
                        // press keys even if it starts in the same direction.
                        keyRepeatHandler.removeMessages(1);
                        releaseKeys();
                        heldDirection = -1;
                        if (combinationKey != 0) {
                            sendKeyUp(combinationKey);
                            combinationKey = 0;
                        }
                    }

                    @Override
                    public void onDirectionChanged(int direction, int keyType) {
                        // Directions 0-3 press the single key at that index of the key array.
                        // Directions 4-7 are diagonals that press two keys at once. The view
                        // reports every move, so only a new direction releases and presses keys.
                        if (direction == heldDirection) {
                            return;
                        }
                        heldDirection = direction;
                        releaseKeys();
                        switch (direction) {
                            case CombinationKeyView.ACTION_LEFT:
                            case CombinationKeyView.ACTION_RIGHT:
                            case CombinationKeyView.ACTION_UP:
                            case CombinationKeyView.ACTION_DOWN:
                                pressKey(keys[direction], 0);
                                break;
                            case CombinationKeyView.ACTION_LEFT_UP:
                                pressKey(keys[0], 0);
                                pressKey(keys[2], 1);
                                break;
                            case CombinationKeyView.ACTION_LEFT_DOWN:
                                pressKey(keys[0], 0);
                                pressKey(keys[3], 1);
                                break;
                            case CombinationKeyView.ACTION_RIGHT_UP:
                                pressKey(keys[1], 0);
                                pressKey(keys[2], 1);
                                break;
                            case CombinationKeyView.ACTION_RIGHT_DOWN:
                                pressKey(keys[1], 0);
                                pressKey(keys[3], 1);
                                break;
                            default:
                                break;
                        }
                    }
                });
                break;
            // aim lines (vertical / horizontal)
            case VirtualKeyValueConstants.VERTICAL_LINE:
            case VirtualKeyValueConstants.HORIZONTAL_LINE:
                // The second argument is 0 for a horizontal line and 1 for a vertical one.
                final AimLine al = new AimLine(context, key.getValue() == VirtualKeyValueConstants.HORIZONTAL_LINE ? 0 : 1);
                al.setEditCallback(new AimLine.AimLineEditCallback() {
                    @Override
                    public void onShrink() {
                        // Size steps stop at KEY_SIZE_MIN and KEY_SIZE_MAX; a step requested at a
                        // bound does nothing.
                        if (key.getSize() == VirtualKeyConfigConstants.KEY_SIZE_MIN) {
                            return;
                        }
                        resizeKeyView(al, false);
                    }

                    @Override
                    public void onGrow() {
                        if (key.getSize() == VirtualKeyConfigConstants.KEY_SIZE_MAX) {
                            return;
                        }
                        resizeKeyView(al, true);
                    }

                    // selectedAimLine is cleared only if it was this line, so isAimLineActive does
                    // not keep reading a removed view.
                    @Override
                    public void onRemove() {
                        removeKeyView(al);
                        if (selectedAimLine == al) {
                            selectedAimLine = null;
                        }
                    }
                });
                view = al;
                break;

            default:
                // Mouse, scroll and fire keys always show their localized label; any other key
                // shows its stored name, such as the QWERTY label it was picked with.
                String keyLabel = key.getName();
                switch (key.getValue()) {
                    case VirtualKeyValueConstants.MOUSE_LEFT_KEY:
                        keyLabel = context.getString(R.string.hw_keylabel_leftkey);
                        break;
                    case VirtualKeyValueConstants.MOUSE_RIGHT_KEY:
                        keyLabel = context.getString(R.string.hw_keylabel_rightkey);
                        break;
                    case VirtualKeyValueConstants.MOUSE_MIDDLE_KEY:
                        keyLabel = context.getString(R.string.hw_keylabel_middlekey);
                        break;
                    case VirtualKeyValueConstants.MOUSE_SCROLL_UP:
                        keyLabel = context.getString(R.string.hw_keylabel_scroll_up_show);
                        break;
                    case VirtualKeyValueConstants.MOUSE_SCROLL_DOWN:
                        keyLabel = context.getString(R.string.hw_keylabel_scroll_down_show);
                        break;
                    case VirtualKeyValueConstants.FIRE_KEY:
                        keyLabel = context.getString(R.string.hw_keylabel_keyboard_fire);
                        break;
                    default:
                        break;
                }
                final int keyCode = key.getValue();
                TextView tv = new TextView(context);
                tv.setText(keyLabel);
                tv.setGravity(Gravity.CENTER);
                tv.setTextColor(0xffffffff);

                // Only layer 0 of the current state's drawable gets the user alpha; the text stays
                // opaque white.
                StateListDrawable drawable = (StateListDrawable) ContextCompat.getDrawable(context, R.drawable.hw_key_round_bg);
                ((GradientDrawable) ((LayerDrawable) drawable.getCurrent()).getDrawable(0)).setAlpha(alphaValue);
                tv.setBackground(drawable);
                // held keys repeat: first after 400 ms, then every 100 ms
                if (keyCode == VirtualKeyValueConstants.MOUSE_SCROLL_UP || keyCode == VirtualKeyValueConstants.MOUSE_SCROLL_DOWN) {
                    // Scroll keys do not repeat. Each tap sends one scroll on release, and the
                    // pressed state shows only while the finger is down.
                    tv.setOnTouchListener(new OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            int action = event.getAction();
                            switch (action) {
                                case MotionEvent.ACTION_DOWN:
                                    v.setPressed(true);
                                    break;
                                case MotionEvent.ACTION_UP:
                                    v.setPressed(false);
                                    sendMouseScroll(keyCode);
                                    break;
                                default:
                                    break;
                            }
                            return true;
                        }
                    });
                } else {
                    tv.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // The key's mode is read on every touch, so a change made in the edit
                            // panel takes effect at once.
                            if (key.getMode() == VirtualKey.MODE_IMMEDIATELY) {
                                handleRepeatTouch(v, keyCode, event);
                            } else {
                                handleToggleTouch(v, key, keyCode, event);
                            }
                            return true;
                        }
                    });
                }
                view = tv;
                break;
        }

        // In edit mode a tap on an aim line toggles its editing. A tap on any other key opens the
        // edit panel unless that panel is already open.
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (keyboardMode != EDIT_MODE) {
                    return;
                }
                VirtualKey k = (VirtualKey) v.getTag();
                if (k.getValue() == VirtualKeyValueConstants.HORIZONTAL_LINE || k.getValue() == VirtualKeyValueConstants.VERTICAL_LINE) {
                    toggleAimLine(v);
                } else if (!isEditPanelShown()) {
                    showKeyEditPanel(v);
                }
            }
        });

        return view;
    }

    /**
     * Size in pixels for a key: its base size plus a tenth of a span for each size step. Normal
     * keys and rockers share the span scaleRange with different bases; lines use the screen length
     * minus their base. For example, base 100, scaleRange 50 and size 3 give 100 + (int)(50 * 0.1
     * * 3) = 115; a vertical line with base 20, height 1080 and size 5 gets 20 + (int)(1060 * 0.5)
     * = 550.
     */
    private int keyViewSize(VirtualKey key) {
        int minSize = normalKeyMinSize;
        int screenSize = this.scaleRange;
        switch (key.getValue()) {
            case VirtualKeyValueConstants.VERTICAL_LINE:
                minSize = lineKeyMinSize;
                screenSize = screenHeight - minSize;
                break;
            case VirtualKeyValueConstants.HORIZONTAL_LINE:
                minSize = lineKeyMinSize;
                screenSize = screenWidth - minSize;
                break;
            case VirtualKeyValueConstants.AWSD_ROCKER_KEY:
            case VirtualKeyValueConstants.ARROW_ROCKER_KEY:
            case VirtualKeyValueConstants.AWSD_COMBO_KEY:
            case VirtualKeyValueConstants.ARROW_COMBO_KEY:
                minSize = rockerKeyMinSize;
                break;
            default:
                break;
        }
        return minSize + (int) (screenSize * 0.1f * key.getSize());
    }

    /**
     * Scales a saved horizontal pixel value by the current width over the width the keyboard was
     * saved at; for example 100 saved at width 1920 becomes 125 at width 2400. Needs keyBoard set
     * and a non-zero max width.
     */
    private int scaleToScreen(int srcPixel) {
        return (int) (srcPixel * ((float) screenWidth / keyBoard.getMaxWidth()));
    }

    private int getDimenPixelSize(int resId) {
        return context.getResources().getDimensionPixelSize(resId);
    }

    /**
     * A selected line counts only while it is editing; a selected line that is not editing gives
     * false.
     */
    private boolean isAimLineActive() {
        if (selectedAimLine != null) {
            return ((AimLine) selectedAimLine).isEditing();
        }
        return false;
    }

    private boolean isEditPanelShown() {
        return keyEditPanel != null && keyEditPanel.getVisibility() == VISIBLE;
    }

    private void onKeyReleased(int keyCode) {
        if (virtualKeyListener != null) {
            virtualKeyListener.onKeyUp(keyCode);
        }
    }

    /**
     * Sends key down, schedules the first repeat 100 ms later, and records the code in slot 0 or 1
     * so releaseKeys can send the matching key up. An earlier code in that slot is overwritten
     * without a key up, which is why every caller calls releaseKeys first.
     */
    private void pressKey(int keyCode, int index) {
        if (virtualKeyListener != null) {
            virtualKeyListener.onKeyDown(keyCode);
        }
        Message msg = keyRepeatHandler.obtainMessage(1, keyCode, 0);
        keyRepeatHandler.sendMessageDelayed(msg, 100L);
        if (index == 0) {
            pressedKeyMain = keyCode;
        } else {
            pressedKeySecondary = keyCode;
        }
    }

    /**
     * Pending repeats all share message code 1 and are dropped together, so both held keys stop
     * repeating before their key ups are sent.
     */
    final void releaseKeys() {
        // make sure all keys released
        keyRepeatHandler.removeMessages(1);
        if (pressedKeyMain != 0) {
            onKeyReleased(pressedKeyMain);
            pressedKeyMain = 0;
        }
        if (pressedKeySecondary != 0) {
            onKeyReleased(pressedKeySecondary);
            pressedKeySecondary = 0;
        }
    }

    /**
     * Opens one editing panel: 1 the mouse keys, 2 the QWERTY keyboard, 3 the rockers and
     * combination pads, 4 the layout with the line and fire buttons. Any other value only hides
     * the open panel and leaves currentPanel as it was.
     */
    private void showPanel(int type) {
        //Hide current panel
        hidePanel();

        //Check panel index;
        switch (type) {
            case 1:
                mouseLayout.setVisibility(VISIBLE);
                currentPanel = mouseLayout;
                break;

            case 2:
                if (qwertKeyboardView == null) {
                    //Added qwert view.
                    int screenHeightFinal;
                    Point size = new Point();
                    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    wm.getDefaultDisplay().getSize(size);
                    LogUtil.i(TAG, "Get screen size: Point(" + size.x + ", " + size.y + ")");
                    // Displays narrower than 1.7:1 get a keyboard 0.7 of the screen height. For
                    // example 2200 x 2480 gives a ratio near 0.89 and a height of 1736, while 2340
                    // x 1080 gives about 2.17 and uses the full height.
                    float dimRatio = (float) size.x / (float) size.y;
                    Keyboard keyboard;
                    //判断是否折叠屏
                    if (dimRatio < FOLDING_SCREEN_ASPECT_RATIOS) {
                        //虚拟键盘高度为屏幕高度的0.7
                        int defaultFoldingHeight = (int) (size.y * FOLDING_SCREEN_KEYBOARD_RATE);
                        screenHeightFinal = defaultFoldingHeight;
                        keyboard = new Keyboard(context, R.xml.hw_keyboard, 0, size.x, screenHeightFinal);
                    } else {
                        keyboard = new Keyboard(context, R.xml.hw_keyboard, 0, size.x, size.y);
                    }
                    List<Keyboard.Key> keys = keyboard.getKeys();
                    // Sticky keys are turned off so no key stays latched after it is picked.
                    for (Keyboard.Key key : keys) {
                        key.sticky = false;
                    }
                    LayoutInflater inflater = LayoutInflater.from(context);
                    QwertKeyboardView qwertView =
                            (QwertKeyboardView) inflater.inflate(R.layout.hw_qwert_keyboard_layout, null);
                    qwertView.setKeyboard(keyboard);
                    qwertView.setOnQwertKeyboardActionListener(
                            new QwertKeyboardView.OnQwertKeyboardActionListener() {
                                @Override
                                public void onPress(int primaryCode, String name) {
                                    // The hide key only hides the view, and the change key does
                                    // nothing; every other key becomes a new virtual key with the
                                    // pressed code and its label.
                                    if (primaryCode == VirtualKeyValueConstants.HIDE_QWERT_KEYBOARD_KEYCODE) {
                                        qwertKeyboardView.setVisibility(View.GONE);
                                    } else if (primaryCode == VirtualKeyValueConstants.CHANGE_KEYBOARD_KEYCODE) {
                                    } else {
                                        addKeyByLabel(name, primaryCode);
                                    }
                                }

                                @Override
                                public void onRelease(int primaryCode, String name) {
                                }
                            });
                    this.qwertKeyboardView = qwertView;
                    // Added to this frame rather than to the drag container, so loadKeyBoard's
                    // removeAllViews leaves it in place.
                    addView(qwertView, KeyboardUtils.getLayoutByScreen(context, qwertView));
                } else {
                    this.qwertKeyboardView.setVisibility(View.VISIBLE);
                }
                currentPanel = this.qwertKeyboardView;
                break;

            case 3:
                rockerLayout.setVisibility(VISIBLE);
                currentPanel = rockerLayout;
                break;

            case 4:
                otherLayout.setVisibility(VISIBLE);
                currentPanel = otherLayout;
                break;
        }
    }

    /**
     * Writes new coordinates into the model. The key must already be in the list; otherwise
     * indexOf gives -1 and set throws. set puts the same object back at its own index.
     */
    private void updateKeyPosition(VirtualKey key, int x, int y) {
        int index = keyBoard.getKeys().indexOf(key);
        key.setX(x);
        key.setY(y);

        keyBoard.getKeys().set(index, key);
    }

    private void sendKeyDown(int keyCode) {
        if (virtualKeyListener != null) {
            virtualKeyListener.onKeyDown(keyCode);
        }
    }

    private void sendKeyUp(int keyCode) {
        if (virtualKeyListener != null) {
            virtualKeyListener.onKeyUp(keyCode);
        }
    }

    /**
     * The scroll amount is fixed at 100 per event; the key code tells the listener whether it is
     * the up or down key.
     */
    private void sendMouseScroll(int keyCode) {
        if (virtualKeyListener != null) {
            virtualKeyListener.onMouseScroll(keyCode, 100);
        }
    }

    /**
     * Steps a key's size up or down and lays it out again around its old centre. Lines change only
     * along their length and are not clamped; other keys are clamped into the area. The model gets
     * the new margins before the view is laid out again.
     */
    private void resizeKeyView(View view, boolean enlarge) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        VirtualKey key = (VirtualKey) view.getTag();
        if (enlarge) {
            key.increaseSize();
        } else {
            key.decreaseSize();
        }
        int value = key.getValue();
        if (value == VirtualKeyValueConstants.VERTICAL_LINE) {
            int size = keyViewSize(key);
            // Half of the growth moves the top up so the line grows evenly both ways; for example
            // height 500 to 600 moves the top up by 50.
            int offset = (size - layoutParams.height) / 2;
            layoutParams.topMargin = view.getTop() - offset;
            layoutParams.height = size;
        } else if (value == VirtualKeyValueConstants.HORIZONTAL_LINE) {
            int size = keyViewSize(key);
            int offset = (size - layoutParams.width) / 2;
            layoutParams.leftMargin = view.getLeft() - offset;
            layoutParams.width = size;
        } else {
            int size = keyViewSize(key);
            int offsetX = (size - layoutParams.width) / 2;
            int offsetY = (size - layoutParams.height) / 2;
            // keep the resized key centred and inside the screen
            int left = view.getLeft() - offsetX;
            if (left + size > screenWidth) {
                left = screenWidth - size;
            }
            if (left < 0) {
                left = 0;
            }
            int top = view.getTop() - offsetY;
            if (top + size > screenHeight) {
                top = screenHeight - size;
            }
            if (top < 0) {
                top = 0;
            }
            layoutParams.leftMargin = left;
            layoutParams.topMargin = top;
            layoutParams.width = size;
            layoutParams.height = size;
        }
        if (view instanceof RockerView) {
            ((RockerView) view).updateSize();
        }
        updateKeyPosition(key, layoutParams.leftMargin, layoutParams.topMargin);
        dragHelper.updateViewLayout(view, layoutParams);
    }

    /**
     * Removes the key from both the model and the container; clearing the line flag lets a new
     * line of that direction be added.
     */
    private void removeKeyView(View view) {
        VirtualKey key = (VirtualKey) view.getTag();
        keyBoard.getKeys().remove(key);
        dragHelper.removeView(view);
        if (key.getValue() == VirtualKeyValueConstants.VERTICAL_LINE && vlineAdded) {
            vlineAdded = false;
        }
        if (key.getValue() == VirtualKeyValueConstants.HORIZONTAL_LINE && hlineAdded) {
            hlineAdded = false;
        }
    }

    /**
     * Immediate mode sends key down, then repeats it from 400 ms on while held. Up stops the
     * repeat and sends key up. Cancel does the same.
     */
    private void handleRepeatTouch(View view, int keyCode, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            sendKeyDown(keyCode);
            Message msg = keyRepeatHandler.obtainMessage(1, keyCode, 0);
            keyRepeatHandler.sendMessageDelayed(msg, 400L);
            view.setPressed(true);
        } else if (action == MotionEvent.ACTION_UP) {
            // removeMessages(1) cancels every pending repeat, including any from a rocker or pad
            // held at the same moment.
            keyRepeatHandler.removeMessages(1);
            sendKeyUp(keyCode);
            view.setPressed(false);
        } else if (action == MotionEvent.ACTION_CANCEL) {
            keyRepeatHandler.removeMessages(1);
            sendKeyUp(keyCode);
            view.setPressed(false);
        }
    }

    /**
     * Lock mode: each finger lift flips the key. Going from off to on sends key down and starts
     * the repeat 400 ms later; going from on to off stops repeats and sends key up. Down and move
     * do nothing, and cancel only stops repeats, leaving the key on with no key up sent.
     */
    private void handleToggleTouch(View view, VirtualKey key, int keyCode, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP) {
            if (!key.isOn()) {
                sendKeyDown(keyCode);
                Message msg = keyRepeatHandler.obtainMessage(1, keyCode, 0);
                keyRepeatHandler.sendMessageDelayed(msg, 400L);
                key.setOn(true);
                view.setPressed(true);
            } else {
                keyRepeatHandler.removeMessages(1);
                sendKeyUp(keyCode);
                key.setOn(false);
                view.setPressed(false);
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            keyRepeatHandler.removeMessages(1);
        }
    }

    /**
     * Releases the previous keys only for a direction from 0 to 7; any other value keeps what is
     * held. Directions 4-7 hold two keys, code index 2 or 3 in slot 0 and index 0 or 1 in slot 1;
     * for example direction 5 holds indices 2 and 1.
     */
    private void handleRockerDirection(int[] keyCodes, int direction) {
        if (direction >= 0 && direction <= 7) {
            releaseKeys();
        }
        switch (direction) {
            case 0:
            case 1:
            case 2:
            case 3:
                pressKey(keyCodes[direction], 0);
                break;
            case 4:
                pressKey(keyCodes[2], 0);
                pressKey(keyCodes[0], 1);
                break;
            case 5:
                pressKey(keyCodes[2], 0);
                pressKey(keyCodes[1], 1);
                break;
            case 6:
                pressKey(keyCodes[3], 0);
                pressKey(keyCodes[0], 1);
                break;
            case 7:
                pressKey(keyCodes[3], 0);
                pressKey(keyCodes[1], 1);
                break;
            default:
                break;
        }
    }

    /**
     * A tap does only the first action that applies: close the key edit panel, close an open
     * panel, end editing on a different active line, or else select this line and start editing
     * it. Tapping the line that is already editing reaches the last step and keeps it editing.
     */
    private void toggleAimLine(View view) {
        if (isEditPanelShown()) {
            hideEditPanel();
        } else if (currentPanel != null && currentPanel.getVisibility() == VISIBLE) {
            hidePanel();
        } else if (view != selectedAimLine && isAimLineActive()) {
            clearAimLine();
        } else {
            selectedAimLine = view;
            ((AimLine) view).setEditing(true);
        }
    }

    /**
     * As in toggleAimLine, a tap first closes whatever is open (an editing aim line, then a
     * panel), and it opens the editor only when nothing was open. The panel's buttons are bound
     * again on every open so they act on the tapped view.
     */
    private void showKeyEditPanel(final View view) {
        if (isAimLineActive()) {
            clearAimLine();
        } else if (currentPanel != null && currentPanel.getVisibility() == VISIBLE) {
            hidePanel();
        } else {
            if (keyEditPanel == null) {
                keyEditPanel = editViewStub.inflate();
            }
            final VirtualKey tag = (VirtualKey) view.getTag();
            // The preview is a new key that copies only the name and value, so keyViewSize sizes
            // it from its own size rather than the edited key's, and it cannot be clicked or
            // touched.
            VirtualKey previewKey = new VirtualKey(tag.getName(), tag.getValue());
            View previewView = createKeyView(previewKey);
            previewView.setEnabled(false);
            previewView.setOnClickListener(null);
            previewView.setOnTouchListener(null);
            LinearLayout keyLayout = (LinearLayout) findViewById(R.id.key_layout);
            int size = keyViewSize(previewKey);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size, 17.0f);
            keyLayout.removeAllViews();
            keyLayout.addView(previewView, params);
            keyEditPanel.setVisibility(VISIBLE);
            final TextView keySizeText = (TextView) findViewById(R.id.keySizeText);
            keySizeText.setText(String.valueOf(tag.getSize()));
            findViewById(R.id.btnDelete).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deleting removes the key from the model and the container before hiding the
                    // panel.
                    removeKeyView(view);
                    hideEditPanel();
                }
            });
            findViewById(R.id.btnOk).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideEditPanel();
                }
            });
            findViewById(R.id.btnBig).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Presses at KEY_SIZE_MAX or KEY_SIZE_MIN are ignored; otherwise the size
                    // label is read again from the model after the step.
                    if (tag.getSize() == VirtualKeyConfigConstants.KEY_SIZE_MAX) {
                        return;
                    }
                    resizeKeyView(view, true);
                    keySizeText.setText(String.valueOf(tag.getSize()));
                }
            });
            findViewById(R.id.btnSmall).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (tag.getSize() == VirtualKeyConfigConstants.KEY_SIZE_MIN) {
                        return;
                    }
                    resizeKeyView(view, false);
                    keySizeText.setText(String.valueOf(tag.getSize()));
                }
            });
            findViewById(R.id.btnExit).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideEditPanel();
                }
            });
            RadioButton immediateButton = (RadioButton) findViewById(R.id.btnImmediatelyMode);
            RadioButton lockButton = (RadioButton) findViewById(R.id.btnLockMode);
            immediateButton.setEnabled(true);
            lockButton.setEnabled(true);
            switch (tag.getValue()) {
                // rockers and combination keys have no mode
                case VirtualKeyValueConstants.AWSD_ROCKER_KEY:
                case VirtualKeyValueConstants.ARROW_ROCKER_KEY:
                case VirtualKeyValueConstants.AWSD_COMBO_KEY:
                case VirtualKeyValueConstants.ARROW_COMBO_KEY:
                    immediateButton.setEnabled(false);
                    lockButton.setEnabled(false);
                    break;
                default:
                    RadioGroup group = (RadioGroup) findViewById(R.id.btnModeGroup);
                    // The listener is set before check, so if check changes the selection the
                    // listener writes the key's current mode back, leaving it unchanged.
                    group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                            if (radioGroup.getCheckedRadioButtonId() == R.id.btnImmediatelyMode) {
                                setKeyMode(view, VirtualKey.MODE_IMMEDIATELY);
                            } else {
                                setKeyMode(view, VirtualKey.MODE_LOCK);
                            }
                        }
                    });
                    if (tag.getMode() == VirtualKey.MODE_IMMEDIATELY) {
                        group.check(R.id.btnImmediatelyMode);
                        break;
                    }
                    group.check(R.id.btnLockMode);
                    break;
            }
        }
    }

    private void hideEditPanel() {
        if (isEditPanelShown()) {
            keyEditPanel.setVisibility(GONE);
        }
    }

    private void setKeyMode(View view, int mode) {
        ((VirtualKey) view.getTag()).setMode(mode);
    }

    /**
     * A drag moves the view by layout only. Copying left and top into the margins keeps the place
     * on the next layout, and copying them into the model keeps it for saving. Views that are not
     * direct children of the container are ignored.
     */
    private void syncKeyPosition(View view) {
        if (view.getParent() != null && view.getParent() == dragHelper) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
            layoutParams.leftMargin = view.getLeft();
            layoutParams.topMargin = view.getTop();
            dragHelper.updateViewLayout(view, layoutParams);
            updateKeyPosition((VirtualKey) view.getTag(), view.getLeft(), view.getTop());
        }
    }

    /**
     * A null keyboard is ignored; otherwise it becomes the stored record and its config replaces
     * the keys on screen.
     */
    public void setGameKeyboard(GameKeyboard keyboard) {
        if (keyboard == null) {
            return;
        }

        gameKeyboard = keyboard;
        loadKeyBoard(gameKeyboard.getConfig());
    }

    /**
     * Both use modes hide the edit toolbar and record gameKeyboard through saveLruKeyboard. Any
     * other value, EDIT_MODE included, shows the edit toolbar and hides the title bar.
     */
    public void setKeyboardMode(int modeType) {
        keyboardMode = modeType;
        if (keyboardMode == USE_FINAL_MODE) {
            titleBar.setVisibility(View.VISIBLE);
            editLayout.setVisibility(View.GONE);
            editTitleButton.setVisibility(View.GONE);
            SharedPreferencesUtil.saveLruKeyboard(context, 3, gameKeyboard);
        } else if (keyboardMode == USE_MODE) {
            titleBar.setVisibility(View.VISIBLE);
            editLayout.setVisibility(View.GONE);
            SharedPreferencesUtil.saveLruKeyboard(context, 3, gameKeyboard);
        } else {
            titleBar.setVisibility(View.GONE);
            editLayout.setVisibility(VISIBLE);
        }
    }

    /**
     * Parses the JSON into a new model and, if it was saved for a different area, rescales the
     * base sizes and every key position before rebuilding all key views. The model's max size is
     * then set to the current area, so a later save records it and a later load at the same size
     * skips rescaling.
     */
    public void loadKeyBoard(String data) {
        keyBoard = JsonUtil.json2VirtualKeyBoard(data);
        if (keyBoard.getMaxWidth() != screenWidth || keyBoard.getMaxHeight() != screenHeight) {
            // A saved size of zero is replaced by the current one, which makes the scale factor 1
            // on that axis and avoids dividing by zero.
            if (keyBoard.getMaxWidth() == 0) {
                keyBoard.setMaxWidth(screenWidth);
                LogUtil.e(TAG, "keyboard max width is null");
            }
            if (keyBoard.getMaxHeight() == 0) {
                keyBoard.setMaxHeight(screenHeight);
                LogUtil.e(TAG, "keyboard max height is null");
            }
            // Base sizes and x positions scale by width alone; y positions scale by height.
            normalKeyMinSize = scaleToScreen(keyBoard.getNormalKeyMinSize());
            rockerKeyMinSize = scaleToScreen(keyBoard.getRockerKeyMinSize());
            lineKeyMinSize = scaleToScreen(keyBoard.getLineKeyMinSize());
            scaleRange = scaleToScreen(keyBoard.getScaleRange());

            // y is multiplied before the integer divide; for example 540 saved at height 1080
            // becomes 540 * 1200 / 1080 = 600 at height 1200.
            for (VirtualKey key : keyBoard.getKeys()) {
                //Updates x postions.
                key.setX(scaleToScreen(key.getX()));
                //Update y postions.
                key.setY(key.getY() * screenHeight / keyBoard.getMaxHeight());
            }
            keyBoard.setMaxWidth(screenWidth);
            keyBoard.setMaxHeight(screenHeight);
        }
        //keyboard读取
        List<VirtualKey> keys = keyBoard.getKeys();
        // Only key views live in the container, so clearing it leaves the QWERTY panel and
        // toolbars in place. The keys are already in the parsed list, so only their views are
        // added.
        dragHelper.removeAllViews();

        for (VirtualKey key : keys) {
            addKeyView(key);
        }
    }

    /**
     * Creates the repeat handler once, on the thread that attaches the view. Each code-1 message
     * sends key down for arg1 and posts a copy 100 ms later, so a key repeats until its code-1
     * messages are removed.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (keyRepeatHandler == null) {
            keyRepeatHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 1) {
                        sendKeyDown(msg.arg1);
                        //发送一个下次点击的消息，模拟的长按效果
                        sendMessageDelayed(Message.obtain(this, 1, msg.arg1, msg.arg2), 100L);
                    }
                }
            };
        }
    }

    /**
     * Toolbar, panel and guide clicks are ignored while the key edit panel is open or an aim line
     * is editing, so those must be closed first.
     */
    @Override
    public void onClick(View v) {
        if (isEditPanelShown() || isAimLineActive()) {
            return;
        }
        int id = v.getId();
        // Leaving edit mode this way hides the open panel and switches to use mode without saving
        // the keys.
        if (id == R.id.hw_custom_game_keyboard_exit) {
            if (currentPanel != null) {
                currentPanel.setVisibility(GONE);
            }
            setKeyboardMode(USE_MODE);
        } else if (id == R.id.hw_custom_game_keyboard_mouse) {
            showPanel(1);
        } else if (id == R.id.hw_custom_game_keyboard_keyboard) {
            showPanel(2);
        } else if (id == R.id.hw_custom_game_keyboard_rocker) {
            showPanel(3);
        } else if (id == R.id.hw_custom_game_keyboard_others) {
            showPanel(4);
        } else if (id == R.id.hw_custom_game_keyboard_save) {
            // Saving needs at least one key. The JSON model is handed to the dialog; on confirm
            // the dialog's keyboard is loaded, use mode starts and the QWERTY panel is hidden.
            if (keyBoard == null || keyBoard.getKeys() == null || keyBoard.getKeys().isEmpty()) {
                CustomToast.makeText(getContext(), getResources().getString(R.string.hw_save_no_keyboard_tip), Toast.LENGTH_LONG).show();
                return;
            }
            String kbData = JsonUtil.virtualKeyBoard2Json(keyBoard);
            LogUtil.d(TAG, "kbData-->" + kbData);
            SaveDialog saveDialog = new SaveDialog(context, new KeyboardDialog.OnAlertDialogListener() {
                @Override
                public void onConfirm(KeyboardDialog dialog) {
                    if (dialog instanceof SaveDialog) {
                        SaveDialog saveDialog = (SaveDialog) dialog;
                        setGameKeyboard(saveDialog.getKeyboard());
                        setKeyboardMode(USE_MODE);
                        if (qwertKeyboardView != null && qwertKeyboardView.isShown()) {
                            qwertKeyboardView.setVisibility(GONE);
                        }
                    }
                }
            });
            saveDialog.setName(kbData);
            if (gameKeyboard != null) {
                saveDialog.setDefaultName(gameKeyboard.getLocalizedName(context));
            }
            saveDialog.show();
        } else if (id == R.id.hw_custom_game_keyboard_course) {
            // The guide restarts at page 0, and guidePage++ shows a page and leaves guidePage at
            // the next one. With three images, this click shows page 0 and Next shows pages 1 and
            // 2. The label changes to the done text after page 2, and one more Next hides the
            // guide and resets the page.
            guideView.setVisibility(VISIBLE);
            guidePage = 0;
            guideNextButton.setText(R.string.game_kb_next_page);
            guideImage.setImageResource(guideImages.getResourceId(guidePage++, 0));

        } else if (id == R.id.hw_virtual_guide_next_btn) {
            if (guidePage < guideImages.length()) {
                guideImage.setImageResource(guideImages.getResourceId(guidePage++, 0));
                if (guidePage == guideImages.length()) {
                    guideNextButton.setText(R.string.game_kb_got_it);
                }
            } else {
                guidePage = 0;
                guideNextButton.setText(R.string.game_kb_next_page);
                guideView.setVisibility(GONE);
            }

        } else if (id == R.id.hw_virtual_title_switch) {
            // Switching removes this keyboard through the manager and returns to its main page;
            // the title exit only removes it.
            HwVirtualKeyBoardManager.getInstance().removeKeyBoard();
            HwVirtualKeyBoardManager.getInstance().showMainPage();

        } else if (id == R.id.hw_virtual_title_edit) {
            setKeyboardMode(EDIT_MODE);

        } else if (id == R.id.hw_virtual_title_exit) {
            HwVirtualKeyBoardManager.getInstance().removeKeyBoard();

        } else if (id == R.id.hw_custom_game_mouse_left) {
            addKeyFromResource(R.string.hw_keylabel_leftkey, VirtualKeyValueConstants.MOUSE_LEFT_KEY);

        } else if (id == R.id.hw_custom_game_mouse_middle) {
            addKeyFromResource(R.string.hw_keylabel_middlekey, VirtualKeyValueConstants.MOUSE_MIDDLE_KEY);

        } else if (id == R.id.hw_custom_game_mouse_right) {
            addKeyFromResource(R.string.hw_keylabel_rightkey, VirtualKeyValueConstants.MOUSE_RIGHT_KEY);

        } else if (id == R.id.hw_custom_game_scroller_up) {
            addKeyFromResource(R.string.hw_keylabel_scroll_up_show, VirtualKeyValueConstants.MOUSE_SCROLL_UP);

        } else if (id == R.id.hw_custom_game_scroller_down) {
            addKeyFromResource(R.string.hw_keylabel_scroll_down_show, VirtualKeyValueConstants.MOUSE_SCROLL_DOWN);

        } else if (id == R.id.hw_custom_game_rocker_drag_wasd) {
            addKeyFromResource(R.string.hw_keylabel_keyboard_wasd, VirtualKeyValueConstants.AWSD_ROCKER_KEY);

        } else if (id == R.id.hw_custom_game_rocker_drag_arrow) {
            addKeyFromResource(R.string.hw_keylabel_keyboard_arrow, VirtualKeyValueConstants.ARROW_ROCKER_KEY);

        } else if (id == R.id.hw_custom_game_combo_key_wasd) {
            addKeyFromResource(R.string.hw_keylabel_keyboard_wasd, VirtualKeyValueConstants.AWSD_COMBO_KEY);

        } else if (id == R.id.hw_custom_game_combo_key_arrow) {
            addKeyFromResource(R.string.hw_keylabel_keyboard_arrow, VirtualKeyValueConstants.ARROW_COMBO_KEY);

        } else if (id == R.id.hw_custom_game_other_vline) {
            // Lines start at full size: the vertical one at the horizontal middle from the top
            // edge, the horizontal one at the vertical middle from the left edge.
            addKeyAt(R.string.hw_keylabel_keyboard_vline, VirtualKeyValueConstants.VERTICAL_LINE, (screenWidth / 2),
                    0, VirtualKeyConfigConstants.KEY_SIZE_MAX);

        } else if (id == R.id.hw_custom_game_other_hline) {

            addKeyAt(R.string.hw_keylabel_keyboard_hline, VirtualKeyValueConstants.HORIZONTAL_LINE, 0,
                    (screenHeight / 2), VirtualKeyConfigConstants.KEY_SIZE_MAX);

        } else if (id == R.id.hw_custom_game_other_fire) {
            addKeyFromResource(R.string.hw_keylabel_keyboard_fire, VirtualKeyValueConstants.FIRE_KEY);

        }
    }

    /**
     * stop key repeating and remove listeners
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pending repeats are dropped so no key down is sent after detach; the handler object is
        // kept and reused if the view is attached again.
        if (keyRepeatHandler != null) {
            keyRepeatHandler.removeCallbacksAndMessages(null);
        }
        virtualKeyListener = null;
        this.removeOnLayoutChangeListener(layoutChangeListener);
    }

    /**
     * Receives every key down, key up and scroll. With a null listener, presses send nothing, but
     * repeats are still scheduled.
     */
    public void setVirtualKeyListener(OnVirtualKeyListener listener) {
        this.virtualKeyListener = listener;
    }

    /**
     * Source-retained annotation with no members; it is dropped at compile time and carries
     * nothing at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CustomKeyboardMode { }
}
