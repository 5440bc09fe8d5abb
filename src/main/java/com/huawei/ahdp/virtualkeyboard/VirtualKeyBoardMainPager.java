/*
 * Builds a two-page keyboard picker view: the first page lists categories and, once a category is
 * tapped, the keyboards inside it, while the second page lists the keyboards stored under the
 * current user id. The constructor inflates the layout, binds the tab strip to the view pager,
 * then loads data on a background executor. Worker tasks never touch views; they post coded
 * messages to UiHandler, which writes the results into the adapters. The buttons under the pager
 * follow the active page and level, and each button accepted by isAddKeyboard removes this page
 * and shows a CustomKeyBoard through the shared manager.
 */
package com.huawei.ahdp.virtualkeyboard;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Toast;

import com.huawei.ahdp.plugins.R;
import com.huawei.ahdp.virtualkeyboard.constants.VirtualKeyConfigConstants;
import com.huawei.ahdp.virtualkeyboard.adapter.CategoryListAdapter;
import com.huawei.ahdp.virtualkeyboard.adapter.KeyboardListAdapter;
import com.huawei.ahdp.virtualkeyboard.adapter.RecyclerViewAdapter;
import com.huawei.ahdp.virtualkeyboard.data.po.Category;
import com.huawei.ahdp.virtualkeyboard.data.po.GameKeyboard;
import com.huawei.ahdp.virtualkeyboard.data.source.KeyboardsDataSource;
import com.huawei.ahdp.virtualkeyboard.data.source.local.KeyboardsLocalDataSource;
import com.huawei.ahdp.virtualkeyboard.game.CustomKeyBoard;
import com.huawei.ahdp.virtualkeyboard.utils.KeyboardExecutorService;
import com.huawei.ahdp.virtualkeyboard.utils.LogUtil;
import com.huawei.ahdp.virtualkeyboard.utils.SharedPreferencesUtil;
import com.huawei.ahdp.virtualkeyboard.view.CustomToast;
import com.huawei.ahdp.virtualkeyboard.view.DeleteDialog;
import com.huawei.ahdp.virtualkeyboard.view.KeyboardDialog;
import com.huawei.ahdp.virtualkeyboard.view.KeyboardListView;
import com.huawei.ahdp.virtualkeyboard.view.tablayout.KeyboardPagerAdapter;
import com.huawei.ahdp.virtualkeyboard.view.tablayout.OnPagerChangeListener;
import com.huawei.ahdp.virtualkeyboard.view.tablayout.TabLayout;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 虚拟键盘主界面。
 *
 */
public class VirtualKeyBoardMainPager extends FrameLayout implements View.OnClickListener {
    private static final String TAG = "vKeyBoardMain";

    /**
     * Divisor that turns a seek bar progress into a view alpha, e.g. progress 40 becomes alpha
     * 0.4.
     */
    private static final float DEFAULT_VALUE = 100.0f;

    /**
     * Value saved in place of zero when the seek bar is released at 0, so the stored preference is
     * at least 3.
     */
    private static final int MIN_ALPHA_VALUE = 3;

    /**
     * Codes 5 to 8 are the what values UiHandler switches on; workers send them after loading or
     * deleting keyboards.
     */
    private static final int REFRESH_KEYBOARD_LIST_CODE = 5;

    private static final int DELETE_KEYBOARD_SUCCESS_CODE = 6;

    private static final int DELETE_KEYBOARD_FAIL_CODE = 7;

    private static final int REFRESH_MY_KEYBOARD_LIST_CODE = 8;

    /**
     * Number of pager pages, matching the two list views built in createPagerViews and the two tab
     * titles.
     */
    private static final int PAGER_LIST_SIZE = 2;

    // 我的键盘tab
    private static final int MY_KEYBOARD_POSITION = 1;

    // 官方键盘tab
    private static final int OFFICIAL_KEYBOARD_POSITION = 0;

    // 官方键盘按钮状态
    private static final int OFFICIAL_CATEGORY_STATE = 2;

    /**
     * State in which the first page shows one category's keyboards, with the official use and
     * create buttons.
     */
    private static final int OFFICIAL_KEYBOARD_STATE = 3;

    /**
     * State for the second page, with the user's use, edit and delete buttons.
     */
    private static final int MY_KEYBOARD_STATE = 4;

    private KeyboardPagerAdapter keyboardPagerAdapter;

    private CategoryListAdapter categoryAdapter;

    /**
     * Adapter of the second page; UiHandler fills it, and its selected item is what edit,
     * my-keyboard use and delete act on.
     */
    private KeyboardListAdapter mMyKeyboardAdapter;

    /**
     * Replaced by a new adapter on every category tap, and null until the first tap.
     */
    private KeyboardListAdapter mOfficialKeyboardAdapter;

    // 栏目列表
    private KeyboardListView mCategoryListView;

    // 我的键盘列表
    private KeyboardListView mMyKeyboardListView;

    /**
     * Set by initViews before any list view or adapter is built, since createPagerViews reads it.
     */
    private Context mContext;

    /**
     * Applies worker results on the thread that built this view and holds this pager only weakly.
     */
    private UiHandler mUiHandler;

    private ViewPager mViewPager;

    private TabLayout mTabLayout;

    /**
     * Written by the initData worker and read by UiHandler.refreshUi after the refresh message
     * arrives.
     */
    private List<Category> mCategories;

    /**
     * The current user's keyboards, loaded by the same worker task as the categories.
     */
    private List<GameKeyboard> mMyGameKeyboards;

    /**
     * Local data source; every call to it in this class runs inside an executor task, never on the
     * UI thread.
     */
    private KeyboardsDataSource dataSource;

    private OnVirtualKeyListener mOnVirtualKeyListener;

    private View officialKeyboardOperateView;

    /**
     * Holds the user's use, edit and delete buttons; showMyEditOperateButton looks them up inside
     * this container.
     */
    private View mMyKeyboardOperateView;

    private Button mOfficialCategoryCreateButton;

    /**
     * Order matters: the data source and handler must exist before initData posts its worker, and
     * initViews builds the adapters that the handler's refresh message fills.
     */
    public VirtualKeyBoardMainPager(@NonNull Context context) {
        super(context);
        dataSource = new KeyboardsLocalDataSource(context);
        mUiHandler = new UiHandler(new WeakReference<>(this));
        initViews(context);
        initData();
    }

    /**
     * Builds the pages in tab order: index 0 is the category list and index 1 the user's keyboard
     * list, matching OFFICIAL_KEYBOARD_POSITION and MY_KEYBOARD_POSITION. Both adapters start with
     * an empty list and are filled later by UiHandler.
     */
    private List<View> createPagerViews() {
        mCategoryListView = new KeyboardListView(mContext);
        categoryAdapter = new CategoryListAdapter(mContext, R.layout.category_item_layout, new ArrayList<>(1));
        categoryAdapter.setOnItemClickListener(mCategoryClickListener);
        mCategoryListView.setAdapter(categoryAdapter);

        mMyKeyboardListView = new KeyboardListView(mContext);
        mMyKeyboardAdapter = new KeyboardListAdapter(mContext, R.layout.category_item_layout, new ArrayList<>(1));
        mMyKeyboardAdapter.setOnItemClickListener(mMyKeyboardClickListener);
        mMyKeyboardListView.setAdapter(mMyKeyboardAdapter);

        List<View> viewList = new ArrayList<>(PAGER_LIST_SIZE);
        viewList.add(mCategoryListView);
        viewList.add(mMyKeyboardListView);
        return viewList;
    }

    /**
     * Loads categories and the user's keyboards off the UI thread, then posts
     * REFRESH_KEYBOARD_LIST_CODE so the handler copies both lists into the adapters.
     */
    private void initData() {
        // 获取官方键盘数据
        KeyboardExecutorService.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                mCategories = dataSource.getCategories();
                // The manager's user id is passed as the category argument, so the user's own
                // keyboards are read as the category named by that id.
                mMyGameKeyboards = dataSource.getKeyboardsByCategory(HwVirtualKeyBoardManager.getInstance().getUserId());
                // Sent only after both fields are assigned, so refreshUi sees both lists from the
                // same load.
                mUiHandler.sendEmptyMessage(REFRESH_KEYBOARD_LIST_CODE);
            }
        });
    }

    private void initViews(Context context) {
        mContext = context;
        // Inflates into this FrameLayout itself, so the findViewById calls below search the
        // inflated layout.
        LayoutInflater.from(context).inflate(R.layout.hw_virtual_keyboard_main, this);
        // 按钮的获取
        View buttonBack = findViewById(R.id.btn_back_keyboard);
        View deleteButton = findViewById(R.id.btn_delete);
        View createButton = findViewById(R.id.official_keyboard_create_btn);
        View quitButton = findViewById(R.id.quit_btn);
        View alphaButton = findViewById(R.id.alpha_btn);
        View editButton = findViewById(R.id.btn_edit);

        View addMyKeyboard = findViewById(R.id.my_keyboard_create_btn);
        View officialUseButton = findViewById(R.id.official_keyboard_use_btn);
        View myKeyboardUseButton = findViewById(R.id.my_keyboard_use_btn);

        buttonBack.setOnClickListener(this);
        // This button is looked up here for its click listener and again below to keep it in a
        // field.
        findViewById(R.id.official_category_create_btn).setOnClickListener(this);
        createButton.setOnClickListener(this);
        addMyKeyboard.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        officialUseButton.setOnClickListener(this);
        myKeyboardUseButton.setOnClickListener(this);
        quitButton.setOnClickListener(this);
        alphaButton.setOnClickListener(this);

        mOfficialCategoryCreateButton = findViewById(R.id.official_category_create_btn);
        officialKeyboardOperateView = findViewById(R.id.official_keyboard_operate_layout);
        mMyKeyboardOperateView = findViewById(R.id.my_keyboard_operate_layout);


        // 容器的获取
        mTabLayout = findViewById(R.id.stab);
        mViewPager = findViewById(R.id.hw_keyboard_vp);

        // Titles are in the same order as the pages from createPagerViews, because tabs and pages
        // are matched by index.
        List<String> titles = new ArrayList<>(2);
        titles.add(mContext.getResources().getString(R.string.hw_keyboard_official));
        titles.add(mContext.getResources().getString(R.string.hw_keyboard_my));

        List<View> viewList = createPagerViews();
        keyboardPagerAdapter = new KeyboardPagerAdapter(viewList);

        TabLayout.Builder builder = new TabLayout.Builder();
        builder.setTitles(titles);
        // The tab layout is bound to the pager before the adapter is set, and page changes are
        // observed through the tab layout rather than the pager.
        mTabLayout.setupWithViewPager(builder, mViewPager);
        mViewPager.setAdapter(keyboardPagerAdapter);
        mTabLayout.setOnPagerChangeListener(mPagerChangeListener);
    }

    /**
     * Ids whose clicks all end by leaving this page and opening a CustomKeyBoard; onClick tests
     * the delete, back, quit and alpha ids before this.
     */
    private boolean isAddKeyboard(int viewId) {
        return viewId == R.id.official_category_create_btn
                || viewId == R.id.my_keyboard_create_btn || viewId == R.id.btn_edit
                || viewId == R.id.official_keyboard_create_btn || viewId == R.id.my_keyboard_use_btn
                || viewId == R.id.official_keyboard_use_btn;
    }

    /**
     * Shows a popup for key transparency: the seek bar starts at the saved value, the sample
     * button previews every change live, and the value is saved only when the user releases the
     * bar.
     */
    private void popupAlphaSetWindow() {
        View alphaSetView = LayoutInflater.from(mContext).inflate(R.layout.hw_key_alpha_set_view, null);
        // The shared manager creates and shows the window with the dialog style; tapping outside
        // or the close button dismisses it.
        final PopupWindow popAlphaSetWindow = HwVirtualKeyBoardManager.getInstance().showPopupWindow(alphaSetView, R.style.dialog_style);
        popAlphaSetWindow.setOutsideTouchable(true);

        View closeButton = alphaSetView.findViewById(R.id.dialog_close_btn);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                popAlphaSetWindow.dismiss();
            }
        });
        final View btn = alphaSetView.findViewById(R.id.show_demo_btn);
        SeekBar seekBar = alphaSetView.findViewById(R.id.seekBar);
        // Reads the saved seek bar progress, or the config default when none is stored.
        int value = SharedPreferencesUtil.getIntValue(mContext,
                "key_alpha_value", VirtualKeyConfigConstants.KEY_DEAULT_ALPHA);
        seekBar.setProgress(value);
        // The preview uses the same scale as later saves, e.g. a stored 60 gives alpha 0.6.
        btn.setAlpha(value / DEFAULT_VALUE);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                btn.setAlpha(progress / DEFAULT_VALUE);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int temp = seekBar.getProgress();
                // A release at 0 is saved as MIN_ALPHA_VALUE, so 0 becomes 3 while 45 stays 45;
                // the preview button still shows alpha 0 until the popup is reopened.
                temp = temp > 0 ? temp : MIN_ALPHA_VALUE;
                SharedPreferencesUtil.putIntValue(mContext, "key_alpha_value", temp);
            }
        });
    }

    /**
     * Restricts showOperateButtonView arguments to the three button states so lint flags any other
     * int.
     */
    @IntDef({OFFICIAL_CATEGORY_STATE, OFFICIAL_KEYBOARD_STATE, MY_KEYBOARD_STATE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface OperateButtonState {
    }

    /**
     * Hides the use, edit and delete buttons of the second page when the user's list is null or
     * empty, and shows them otherwise.
     */
    private void showMyEditOperateButton() {
        Button myKeyboardUse =mMyKeyboardOperateView.findViewById(R.id.my_keyboard_use_btn);
        Button editBtn = mMyKeyboardOperateView.findViewById(R.id.btn_edit);
        Button deleteBtn =mMyKeyboardOperateView.findViewById(R.id.btn_delete);
        if(mMyKeyboardAdapter.getItems() == null || mMyKeyboardAdapter.getItems().isEmpty()) {
            myKeyboardUse.setVisibility(View.GONE);
            editBtn.setVisibility(View.GONE);
            deleteBtn.setVisibility(View.GONE);
        } else {
            myKeyboardUse.setVisibility(View.VISIBLE);
            editBtn.setVisibility(View.VISIBLE);
            deleteBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Makes one button group visible per state and hides the other two; any other value changes
     * nothing.
     */
    private void showOperateButtonView(@OperateButtonState int state) {
        switch (state) {
            case OFFICIAL_CATEGORY_STATE:
                mOfficialCategoryCreateButton.setVisibility(View.VISIBLE);
                officialKeyboardOperateView.setVisibility(View.GONE);
                mMyKeyboardOperateView.setVisibility(View.GONE);
                break;
            case OFFICIAL_KEYBOARD_STATE:
                officialKeyboardOperateView.setVisibility(View.VISIBLE);
                mMyKeyboardOperateView.setVisibility(View.GONE);
                mOfficialCategoryCreateButton.setVisibility(View.GONE);
                break;
            case MY_KEYBOARD_STATE:
                mMyKeyboardOperateView.setVisibility(View.VISIBLE);
                officialKeyboardOperateView.setVisibility(View.GONE);
                mOfficialCategoryCreateButton.setVisibility(View.GONE);
                // The visible buttons also depend on whether the user has keyboards, so they are
                // rechecked each time this state is entered.
                showMyEditOperateButton();
                break;
            default:
        }
    }

    /**
     * Dispatches by view id. Delete asks for confirmation first, back returns the first page from
     * a category's keyboards to the category list, quit closes this page, alpha opens the
     * transparency popup, and every id in isAddKeyboard opens a CustomKeyBoard.
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.btn_delete) {
            new DeleteDialog(mContext, mDeleteDialogListener).show();
        } else if (viewId == R.id.btn_back_keyboard) {
            // Puts the category adapter back on the shared list view; the official keyboard
            // adapter field keeps its last value.
            mCategoryListView.setAdapter(categoryAdapter);
            showOperateButtonView(OFFICIAL_CATEGORY_STATE);
        } else if (viewId == R.id.quit_btn) {
            HwVirtualKeyBoardManager.getInstance().removeMainPage();
        } else if (viewId == R.id.alpha_btn) {
            popupAlphaSetWindow();
        } else if (isAddKeyboard(viewId)) {
            // For the two create-button ids not matched below, neither a keyboard nor a mode is
            // set before the keyboard is shown.
            CustomKeyBoard customKeyBoard = new CustomKeyBoard(mContext);
            customKeyBoard.setVirtualKeyListener(mOnVirtualKeyListener);
            // Edit and official create pass mode 3 with the selected keyboard, my-keyboard use
            // passes 1 and official use passes 2; both use paths also ask the manager to show its
            // usage tip.
            if (viewId == R.id.btn_edit) {
                customKeyBoard.setGameKeyboard(mMyKeyboardAdapter.getSelectedItem());
                customKeyBoard.setKeyboardMode(3);
            } else if (viewId == R.id.official_keyboard_create_btn) {
                customKeyBoard.setGameKeyboard(mOfficialKeyboardAdapter.getSelectedItem());
                customKeyBoard.setKeyboardMode(3);
            }  else if (viewId == R.id.my_keyboard_use_btn) {
                customKeyBoard.setGameKeyboard(mMyKeyboardAdapter.getSelectedItem());
                customKeyBoard.setKeyboardMode(1);
                HwVirtualKeyBoardManager.getInstance().showUseKeyboardTip();
            } else if (viewId == R.id.official_keyboard_use_btn) {
                customKeyBoard.setGameKeyboard(mOfficialKeyboardAdapter.getSelectedItem());
                customKeyBoard.setKeyboardMode(2);
                HwVirtualKeyBoardManager.getInstance().showUseKeyboardTip();
            }
            // In every branch above this page is removed before the new keyboard is shown.
            HwVirtualKeyBoardManager.getInstance().removeMainPage();
            HwVirtualKeyBoardManager.getInstance().showKeyBoard(customKeyBoard);
        }
    }

    /**
     * 删除点击事件回调
     */
    private KeyboardDialog.OnAlertDialogListener mDeleteDialogListener = new KeyboardDialog.OnAlertDialogListener() {
        // Deletes the selected keyboard on the executor. When deleteKeyboard returns more than 0,
        // the same task reloads the user's list and sends it with DELETE_KEYBOARD_SUCCESS_CODE; a
        // result of 0 or less sends DELETE_KEYBOARD_FAIL_CODE instead.
        @Override
        public void onConfirm(KeyboardDialog sender) {
            // 执行删除逻辑
            KeyboardExecutorService.getInstance().execute(new Runnable() {
                @Override
                public void run() {

                    // The selection is read when the worker runs, not when the dialog was
                    // confirmed.
                    GameKeyboard gameKeyboard = mMyKeyboardAdapter.getSelectedItem();
                    // 删除成功，通知UI刷新
                    if (dataSource.deleteKeyboard(gameKeyboard) > 0) {
                        // Reloading here means the handler only swaps in this list and never
                        // queries the data source itself.
                        List<GameKeyboard> gameKeyboards =  dataSource.getKeyboardsByCategory(HwVirtualKeyBoardManager.getInstance().getUserId());
                        Message message = Message.obtain();
                        message.what = DELETE_KEYBOARD_SUCCESS_CODE;
                        message.obj = gameKeyboards;
                        mUiHandler.sendMessage(message);
                    } else {
                        // 删除失败，给用户提示
                        mUiHandler.sendEmptyMessage(DELETE_KEYBOARD_FAIL_CODE);
                    }
                }
            });
        }

        public void onCancel(KeyboardDialog sender) {
            // 无需特殊处理
        }
    };

    /**
     * 官方键盘列表监听事件
     */
    private RecyclerViewAdapter.OnItemClickListener mOfficialKeyboardClickListener = new RecyclerViewAdapter.OnItemClickListener() {
        // Marks the tapped official keyboard as selected and redraws the list so the highlight
        // moves; official use and create read this selection.
        @Override
        public void onItemClick(View view, RecyclerView.ViewHolder viewHolder, int position) {
            mOfficialKeyboardAdapter.setSelectedPosition(position);
            mOfficialKeyboardAdapter.notifyDataSetChanged();
        }
    };

    /**
     * category列表监听事件处理
     */
    private RecyclerViewAdapter.OnItemClickListener mCategoryClickListener = new RecyclerViewAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, RecyclerView.ViewHolder viewHolder, int position) {
            // A null item leaves the page and the buttons unchanged.
            Category category = categoryAdapter.getItem(position);
            if (category == null) {
                return;
            }
            showOperateButtonView(OFFICIAL_KEYBOARD_STATE);
            // Wraps the list returned by category.getKeyboards() in a new adapter on the same list
            // view that showed categories; back or switching to the first tab restores the
            // category adapter.
            mOfficialKeyboardAdapter = new KeyboardListAdapter(mContext, R.layout.category_item_layout, category.getKeyboards());
            mOfficialKeyboardAdapter.setOnItemClickListener(mOfficialKeyboardClickListener);
            mCategoryListView.setAdapter(mOfficialKeyboardAdapter);
        }
    };

    /**
     * 我的键盘列表监听事件处理
     */
    private RecyclerViewAdapter.OnItemClickListener mMyKeyboardClickListener = new RecyclerViewAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, RecyclerView.ViewHolder viewHolder, int position) {
            // Same selection handling for the user's list, whose selection edit, use and delete
            // read.
            mMyKeyboardAdapter.setSelectedPosition(position);
            mMyKeyboardAdapter.notifyDataSetChanged();
        }
    };

    /**
     * viewPager切页监听事件处理
     */
    private OnPagerChangeListener mPagerChangeListener = new OnPagerChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Selecting the first tab always resets it to the category level, dropping any opened
            // category; the second tab only updates its buttons.
            switch (position){
                case OFFICIAL_KEYBOARD_POSITION:
                    mCategoryListView.setAdapter(categoryAdapter);
                    showOperateButtonView(OFFICIAL_CATEGORY_STATE);
                    break;
                case MY_KEYBOARD_POSITION:
                    showOperateButtonView(MY_KEYBOARD_STATE);
                    break;
                default:
            }


        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * 刷新我的键盘列表
     */
    public void refreshMyKeyboards() {
        // Reloads the user's keyboards on the executor and sends the list with
        // REFRESH_MY_KEYBOARD_LIST_CODE for the handler to apply.
        KeyboardExecutorService.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                List<GameKeyboard> gameKeyboards = dataSource.getKeyboardsByCategory(HwVirtualKeyBoardManager.getInstance().getUserId());
                Message message = Message.obtain();
                message.obj = gameKeyboards;
                message.what = REFRESH_MY_KEYBOARD_LIST_CODE;
                mUiHandler.sendMessage(message);
            }
        });
    }

    /**
     * Passed to every CustomKeyBoard created in onClick, and read at click time rather than here.
     */
    public void setVirtualKeyListener(OnVirtualKeyListener listener) {
        this.mOnVirtualKeyListener = listener;
    }

    public void onDestroy() {
    }

    /**
     * Uses the looper of the thread that constructs it, which is the thread that built the pager,
     * so worker results are applied there. The WeakReference lets the pager be collected while
     * messages are pending, and each method returns early once it is gone.
     */
    static class UiHandler extends Handler {
        private WeakReference<VirtualKeyBoardMainPager> mMainPager;

        UiHandler(WeakReference<VirtualKeyBoardMainPager> mainPager) {
            mMainPager = mainPager;
        }

        /**
         * Copies both lists loaded by initData into their adapters and redraws; nothing happens if
         * the pager or either adapter is gone.
         */
        private void refreshUi() {
            VirtualKeyBoardMainPager mainPager = mMainPager.get();
            if (mainPager == null || mainPager.categoryAdapter == null || mainPager.mMyKeyboardAdapter == null) {
                return;
            }

            mainPager.categoryAdapter.setItems(mainPager.mCategories);
            mainPager.categoryAdapter.notifyDataSetChanged();
            mainPager.mMyKeyboardAdapter.setItems(mainPager.mMyGameKeyboards);
            mainPager.mMyKeyboardAdapter.notifyDataSetChanged();
        }

        private void refreshMyKeyboards(Message message) {
            LogUtil.i(TAG, "refreshMyKeyboards begin.");
            if (message == null) {
                return;
            }
            // Unchecked cast of the list placed in obj by refreshMyKeyboards or the delete task; a
            // null obj is passed to setItems as null.
            List<GameKeyboard> result = (List) message.obj;
            VirtualKeyBoardMainPager mainPager = mMainPager.get();
            if (mainPager == null
                    || mainPager.mMyKeyboardAdapter == null) {
                return;
            }
            mainPager.mMyKeyboardAdapter.setItems(result);
            // With no selection the last item is selected, e.g. 3 keyboards give position 2; an
            // empty list gives position -1.
            if (null == mainPager.mMyKeyboardAdapter.getSelectedItem()) {
                int itemCount = mainPager.mMyKeyboardAdapter.getItemCount();
                LogUtil.i(TAG, "setSelectedPosition begin. itemCount: " + itemCount);
                mainPager.mMyKeyboardAdapter.setSelectedPosition(itemCount - 1);
            }
            mainPager.mMyKeyboardAdapter.notifyDataSetChanged();
            // 更新编辑、删除按钮状态
            mainPager.showMyEditOperateButton();
        }

        /**
         * Shows the delete failure toast; the message carries no data.
         */
        private void refreshByDeleteFail(Message message) {
            VirtualKeyBoardMainPager mainPager = mMainPager.get();
            if (mainPager == null || mainPager.mContext == null) {
                return;
            }
            CustomToast.makeText(mainPager.mContext,
                    mainPager.mContext.getResources().getString(R.string.hw_delete_fail),
                    Toast.LENGTH_LONG).show();
        }


        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case REFRESH_KEYBOARD_LIST_CODE:
                    refreshUi();
                    break;
                case REFRESH_MY_KEYBOARD_LIST_CODE:
                    refreshMyKeyboards(msg);
                    break;
                case DELETE_KEYBOARD_FAIL_CODE:
                    refreshByDeleteFail(msg);
                    break;
                case DELETE_KEYBOARD_SUCCESS_CODE:
                    // Shows the success toast, then reuses the REFRESH_MY_KEYBOARD_LIST_CODE path
                    // with the list the delete task sent.
                    if (mMainPager != null && (mMainPager.get() != null)) {
                        CustomToast.makeText(mMainPager.get().mContext,
                                mMainPager.get().mContext.getResources().getString(R.string.hw_delete_success),
                                Toast.LENGTH_LONG).show();
                    }
                    refreshMyKeyboards(msg);
                    break;
                default:
            }

        }
    }
}
