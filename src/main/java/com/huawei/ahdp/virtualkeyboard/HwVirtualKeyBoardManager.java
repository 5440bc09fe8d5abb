/*
 * Keeps one process-wide manager that places virtual keyboard views into the root ViewGroup of an
 * activity: a full QWERTY keyboard, an optional Qame switch list stacked above it, and a main
 * page. init must run first, because the show methods return early while the context or root view
 * is null, and the first context and root stay in use until onDestroy clears them. Presses on the
 * QWERTY keyboard are passed straight to the listener from setVirtualKeyListener, so that listener
 * has to be set before any key is pressed. Only one keyboard view is current at a time, and
 * showKeyBoard swaps it at child index 1 of the root.
 */
package com.huawei.ahdp.virtualkeyboard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.inputmethodservice.Keyboard;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.huawei.ahdp.plugins.R;
import com.huawei.ahdp.virtualkeyboard.constants.VirtualKeyValueConstants;
import com.huawei.ahdp.virtualkeyboard.data.po.GameKeyboard;
import com.huawei.ahdp.virtualkeyboard.data.source.local.KeyboardsLocalDataSource;
import com.huawei.ahdp.virtualkeyboard.qwert.QwertKeyBoardMoveListener;
import com.huawei.ahdp.virtualkeyboard.qwert.QwertKeyboardView;
import com.huawei.ahdp.virtualkeyboard.qwert.QwertSwitchItemView;
import com.huawei.ahdp.virtualkeyboard.utils.KeyboardUtils;
import com.huawei.ahdp.virtualkeyboard.utils.LogUtil;
import com.huawei.ahdp.control.DisplayUtil;
import com.huawei.ahdp.virtualkeyboard.utils.SharedPreferencesUtil;

import java.util.ArrayList;

public class HwVirtualKeyBoardManager implements IHwVirtualKeyBoardManager {
    private static final String TAG = "HwVirtualKeyBoardManager";

    /**
     * Alpha given to the activity window while a popup from showPopupWindow is open; the dismiss
     * listener sets it back to 1.0.
     */
    private static final float WINDOW_ALPHA = 0.2f;

    /**
     * 键盘添加到根布局中的层级
     */
    private static final int FIRST_CHILD_LEVEL = 1;

    /**
     * 已有键盘时主界面添加到的层级
     */
    private static final int SECOND_CHILD_LEVEL = 2;

    /**
     * 全键盘的行数
     */
    private static final int QWERT_KEYBOARD_LINES = 6;

    /**
     * Extra rows added to the Qame switch list height on top of one row per stored keyboard; see
     * the height formula in showQwertKeyboardView.
     */
    private static final int QWERT_KEYBOARD_OFFEN_IN_LINES = 2;

    private Context mContext;

    private ViewGroup mRootView;

    private OnVirtualKeyListener mOnVirtualKeyListener;

    /**
     * 当前展示的键盘布局
     */
    private View mCurrentKeyBoard;

    /**
     * Qame键盘切换列表
     */
    private QwertSwitchItemView mQwertSwitchItemView;

    /**
     * 软键盘主界面，首次展示时创建
     */
    private VirtualKeyBoardMainPager mMainPager;

    /**
     * Set by init or setUserId. While it is empty, local keyboard data is not initialized, the
     * main page won't open, and the change key skips the Qame list.
     */
    private String mUserId = null;

    /**
     * 是否支持Qame键盘
     */
    private boolean isSupportQameKeyboard = true;

    /**
     * Holder class, so the single instance is built on the first getInstance call, and class
     * initialization makes that construction happen once, even across threads.
     */
    private static class HwVirtualKeyBoardManagerHolder {
        private static HwVirtualKeyBoardManager instance = new HwVirtualKeyBoardManager();
    }

    private HwVirtualKeyBoardManager() {

    }

    public static HwVirtualKeyBoardManager getInstance() {
        return HwVirtualKeyBoardManagerHolder.instance;
    }

    @Override
    public void init(Context context) {
        // Casts the context to Activity, so this overload needs an Activity; the root is the
        // window's content frame.
        init(context, (ViewGroup) (((Activity) context).getWindow().getDecorView().
                findViewById(android.R.id.content)));
    }

    @Override
    public void init(Context context, ViewGroup rootView) {
        init(context, rootView, null);
    }

    @Override
    public void init(Context context, ViewGroup rootView, String userId) {
        // Only the first init since creation or since onDestroy keeps its context and root; later
        // calls update just the user id and rerun the local data setup.
        if (mContext == null) {
            mContext = context;
            mRootView = rootView;
        }
        this.mUserId = userId;

        initLocalData();
    }

    @Override
    public void onDestroy() {
        mContext = null;
        mRootView = null;
        mUserId = null;
        mMainPager = null;
        mCurrentKeyBoard = null;
        mQwertSwitchItemView = null;

        removeVirtualKeyListener();
    }

    @Override
    public void setVirtualKeyListener(OnVirtualKeyListener listener) {
        this.mOnVirtualKeyListener = listener;
    }

    @Override
    public void removeVirtualKeyListener() {
        this.mOnVirtualKeyListener = null;
    }

    @Override
    public void setSupportQameKeyboard(boolean isSupportQameKeyboard) {
        // Qame keyboards need API 26 or higher; below that the flag is forced off whatever the
        // caller passes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            this.isSupportQameKeyboard = false;
        } else {
            this.isSupportQameKeyboard = isSupportQameKeyboard;
        }
    }

    /**
     * Runs only once a user id is set: it asks the local data source to seed keyboards if its
     * version changed, then rechecks the API level.
     */
    private void initLocalData() {
        if (TextUtils.isEmpty(mUserId)) {
            // 还没有登录时不去初始化也不加载键盘
            return;
        }

        // 初始化本地的键盘数据
        KeyboardsLocalDataSource localDataSource = new KeyboardsLocalDataSource(mContext);
        localDataSource.initKeyboardsIfVersionChanged();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // API version < 26 ，则无Qame键盘
            isSupportQameKeyboard = false;
        }
    }

    @Override
    public void setUserId(String userId) {
        this.mUserId = userId;
    }

    @Override
    public void showQwertKeyboardView() {
        // Nothing can be shown before init.
        if (mContext == null) {
            return;
        }

        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Point outPoint = new Point();
        wm.getDefaultDisplay().getSize(outPoint);

        LogUtil.i(TAG, "Get screen size: Point(" + outPoint.x + ", " + outPoint.y + ")");

        Keyboard keyboard;
        // Keyboard height follows the aspect ratio. A 1920x1200 screen has a ratio of 1.6, so the
        // keyboard is 1920 wide and 840 high; a 2340x1080 screen (ratio about 2.17) uses the full
        // 1080.
        if (outPoint.x / (outPoint.y + 0f) < 1.7) {
            // 如果宽高比 < 1.7，键盘高度按照屏幕高乘0.7计算
            keyboard = new Keyboard(mContext, R.xml.hw_keyboard, 0, outPoint.x, (int) (outPoint.y * 0.7));
        } else {
            // 如果宽高比 >= 1.7，键盘按照屏幕高绘制
            keyboard = new Keyboard(mContext, R.xml.hw_keyboard, 0, outPoint.x, outPoint.y);
        }

        final QwertKeyboardView keyboardView = (QwertKeyboardView) LayoutInflater.from(mContext).inflate(R.layout
                .hw_qwert_keyboard_layout, null);
        keyboardView.setKeyboard(keyboard);
        keyboardView.setOnQwertKeyboardActionListener(new QwertKeyboardView.OnQwertKeyboardActionListener() {
            @Override
            public void onPress(int primaryCode, String keyLabel) {
                // The hide and change keys turn off the key preview popup; the actual hiding for
                // the hide key happens on release.
                if (primaryCode == VirtualKeyValueConstants.HIDE_QWERT_KEYBOARD_KEYCODE) {
                    keyboardView.setPreviewEnabled(false);
                } else if (primaryCode == VirtualKeyValueConstants.CHANGE_KEYBOARD_KEYCODE) {
                    keyboardView.setPreviewEnabled(false);
                    // With Qame support and a user, the change key toggles the switch list: the
                    // first press builds and adds it, and the next press removes it.
                    if (isSupportQameKeyboard && !TextUtils.isEmpty(mUserId)) {
                        if (mQwertSwitchItemView == null) {
                            ArrayList<GameKeyboard> gameKeyboards = (ArrayList<GameKeyboard>) SharedPreferencesUtil
                                    .getLruKeyboards(mContext);

                            mQwertSwitchItemView = new QwertSwitchItemView(mContext, gameKeyboards);

                            // 按键事件交给外部监听处理
                            mQwertSwitchItemView.setVirtualKeyListener(mOnVirtualKeyListener);

                            // 高度为(键盘数 + 2)行，每行高为全键盘高度的1/6
                            int width = FrameLayout.LayoutParams.WRAP_CONTENT;
                            // Example: three stored keyboards and a 600 px tall keyboard give (3 +
                            // 2) * (600 / 6) = 500 px. Integer division drops any remainder of the
                            // row height.
                            int height = (gameKeyboards.size() + QWERT_KEYBOARD_OFFEN_IN_LINES) *
                                    (keyboardView.getHeight() / QWERT_KEYBOARD_LINES);

                            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams
                                    (width, height,
                                            Gravity.BOTTOM);

                            // 位于全键盘最下面一行之上，并与全键盘水平对齐
                            layoutParams.bottomMargin = keyboardView.getHeight() /
                                    QWERT_KEYBOARD_LINES;
                            layoutParams.leftMargin = (DisplayUtil.getScreenWith(mContext) -
                                    keyboardView.getWidth()) / 2;
                            mRootView.addView(mQwertSwitchItemView, layoutParams);

                            // Copies the keyboard's current drag offset, so the list starts
                            // aligned even if the keyboard was already moved; the move listener
                            // below keeps them together afterwards.
                            mQwertSwitchItemView.setTranslationX(keyboardView.getTranslationX());
                            mQwertSwitchItemView.setTranslationY(keyboardView.getTranslationY());

                            // 拖动时Qame键盘一起移动
                            keyboardView.setMoveListener(new QwertKeyBoardMoveListener() {
                                @Override
                                public void move(float translationX, float translationY) {
                                    // Null check because the list may be removed while this move
                                    // listener stays registered on the keyboard.
                                    if (mQwertSwitchItemView != null) {
                                        mQwertSwitchItemView.setTranslationX(translationX);
                                        mQwertSwitchItemView.setTranslationY(translationY);
                                    }
                                }
                            });
                        } else {
                            removeQwertSwitchItemView();
                        }
                    } else {
                        // 不支持Qame键盘或没有登录时只有qwert一个键盘，直接发送切换按键
                        mOnVirtualKeyListener.onKeyDown(primaryCode);
                        mOnVirtualKeyListener.onKeyUp(primaryCode);
                    }
                } else {
                    // Turns the preview back on for ordinary keys after the hide or change key
                    // turned it off.
                    if (!keyboardView.isPreviewEnabled()) {
                        keyboardView.setPreviewEnabled(true);
                    }
                    mOnVirtualKeyListener.onKeyDown(primaryCode);
                }
            }

            @Override
            public void onRelease(int primaryCode, String keyLabel) {
                if (primaryCode == VirtualKeyValueConstants.HIDE_QWERT_KEYBOARD_KEYCODE) {
                    hideQwertKeyboardView();
                } else if (primaryCode == VirtualKeyValueConstants.CHANGE_KEYBOARD_KEYCODE) {
                    // The change key has already done its work in onPress.
                    return;
                } else {
                    mOnVirtualKeyListener.onKeyUp(primaryCode);
                }
            }
        });
        // Replaces any current keyboard with this one at child index 1.
        showKeyBoard(keyboardView);
    }

    @Override
    public void hideQwertKeyboardView() {
        // 判断当前view是否是QwertKeyboardView，再移除RootView中的view
        if (mCurrentKeyBoard != null && mCurrentKeyBoard instanceof QwertKeyboardView) {
            ((QwertKeyboardView) mCurrentKeyBoard).onHide();
        } else {
            LogUtil.e(TAG, "hideQwertKeyboardView: current view is not QwertKeyboardView!");
        }

        // Removal runs even when the current view is not a QWERTY keyboard, so whatever keyboard
        // is current is removed, together with the Qame switch list.
        removeKeyBoard();
        removeQwertSwitchItemView();
    }

    /**
     * True only while the current keyboard is a QwertKeyboardView.
     */
    @Override
    public boolean isShowQwertKeyboard() {
        if (mCurrentKeyBoard == null) {
            return false;
        }

        if (mCurrentKeyBoard instanceof QwertKeyboardView) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Dims the activity window to WINDOW_ALPHA and shows contentView full screen, centred over the
     * root view. Returns null before init, and mContext must be an Activity.
     */
    public PopupWindow showPopupWindow(View contentView, int animationStyle) {
        if (mContext == null) {
            return null;
        }

        final Activity activity = (Activity) mContext;
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();

        params.alpha = WINDOW_ALPHA;
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        activity.getWindow().setAttributes(params);

        PopupWindow popupWindow = new PopupWindow(contentView);
        popupWindow.setAnimationStyle(animationStyle);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.showAtLocation(mRootView, Gravity.CENTER, 0, 0);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams params = activity.getWindow().getAttributes();
                params.alpha = 1.0f;
                activity.getWindow().setAttributes(params);
            }
        });

        return popupWindow;

    }

    /**
     * Passes -1, which PopupWindow takes as its default animation; the "got" button dismisses the
     * tip.
     */
    public void showUseKeyboardTip() {

        View keyBoardView = LayoutInflater.from(mContext).inflate(R.layout.hw_use_keyboard_tip, null);
        final PopupWindow popupWindow = showPopupWindow(keyBoardView, -1);

        View got = keyBoardView.findViewById(R.id.got);
        got.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
    }

    public void showMainPage() {
        if (mContext == null) {
            LogUtil.e(TAG, "KeyBoardManager need to init");
            return;
        } else if (TextUtils.isEmpty(mUserId)) {
            LogUtil.e(TAG, "user id must not be null");
            return;
        }

        // The main page is built once and reused; the listener is set on every call, so a newly
        // set listener reaches it.
        if (mMainPager == null) {
            mMainPager = new VirtualKeyBoardMainPager(mContext);
        }
        mMainPager.setVirtualKeyListener(mOnVirtualKeyListener);

        // 如果没有加载到rootView or mainview已在rootView上，return
        if (mRootView == null || mMainPager.getParent() != null) {
            return;
        }

        FrameLayout.LayoutParams mainPageLayoutParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams
                .MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);

        // main page添加到根布局的第一层，已有键盘时添加到第二层
        int level = mCurrentKeyBoard == null ? FIRST_CHILD_LEVEL : SECOND_CHILD_LEVEL;
        // Later children draw on top, so at index 2 the page sits above a keyboard at index 1.
        mRootView.addView(mMainPager, level, mainPageLayoutParam);

        mMainPager.refreshMyKeyboards();
    }


    /**
     * @param mainView 添加至根布局的第一层，替换已展示的键盘
     */
    public void showKeyBoard(View mainView) {
        if (mRootView == null) {
            return;
        }

        // Removes the old keyboard only while it is still a child of this root.
        if (mCurrentKeyBoard != null && mCurrentKeyBoard.getParent() == mRootView) {
            mRootView.removeView(mCurrentKeyBoard);
        }

        mCurrentKeyBoard = mainView;
        // Layout params are worked out for the new view from the screen size.
        ViewGroup.LayoutParams keyBoardParams = KeyboardUtils.getLayoutByScreen(mContext, mCurrentKeyBoard);
        mRootView.addView(mCurrentKeyBoard, FIRST_CHILD_LEVEL, keyBoardParams);

        // Tells a QWERTY keyboard whether the device is in pad or PC mode.
        if (mainView instanceof QwertKeyboardView) {
            ((QwertKeyboardView) mainView).setPadOrPcMode(KeyboardUtils.isPadOrPcMode(mContext));
        }
    }

    public void removeKeyBoard() {
        if (mRootView == null) {
            return;
        }

        // The field is cleared only when the view was attached to this root; a detached current
        // view stays referenced.
        if (mCurrentKeyBoard != null && mCurrentKeyBoard.getParent() == mRootView) {
            mRootView.removeView(mCurrentKeyBoard);
            mCurrentKeyBoard = null;
        }
    }

    private void removeQwertSwitchItemView() {
        if (mRootView == null) {
            return;
        }

        // Clearing the field lets the next change key press rebuild the list from the stored
        // keyboards.
        if (mQwertSwitchItemView != null && mQwertSwitchItemView.getParent() == mRootView) {
            mRootView.removeView(mQwertSwitchItemView);
            mQwertSwitchItemView = null;
        }
    }

    /**
     * The page object is kept after removal, so showMainPage adds the same instance again; its
     * onDestroy runs before it is detached.
     */
    public void removeMainPage() {
        if (mRootView == null) {
            return;
        }

        if (mMainPager != null && mMainPager.getParent() == mRootView) {
            mMainPager.onDestroy();
            mRootView.removeView(mMainPager);
        }
    }

    /**
     * Returns 0 before init or after onDestroy, and also before the root has been laid out.
     */
    public int getRootViewHeight() {
        if (mRootView != null) {
            return mRootView.getHeight();
        }
        return 0;
    }

    public int getRootViewWidth() {
        if (mRootView != null) {
            return mRootView.getWidth();
        }
        return 0;
    }

    public String getUserId() {
        return mUserId;
    }
}
