/*
 * Shows the user's virtual machines as a swipeable row of square tiles and passes the user's
 * actions to the host through mmdesktopListener. Models can arrive before the view exists:
 * bindVmModels stores them but draws only once onCreateView has supplied an inflater, and then
 * onResume draws them once. Each tile gets a connect icon and, depending on the model's type,
 * platform kind, OS type and the access zone, a restart icon that opens a RestartClickListener
 * dialog. The pager's scroll callbacks keep currentPage up to date, and the connect and restart
 * actions read it to pick their target. After a restart or shutdown request, an idle timer sends a
 * few keep-alive calls and then stops itself.
 */
package com.huawei.ahdp.impl.wi.cs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.ahdp.MainActivity;
import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.utils.CirclePageIndicator;
import com.huawei.ahdp.utils.TimerHandler;
import com.huawei.ahdp.wi.cs.VmModel;

import java.util.ArrayList;
import java.util.List;

public class DesktopFragment extends Fragment implements TimerHandler.OnTimerListener {

    private View rootView;

    private LayoutInflater inflater;

    /**
     * Taken from the layout on each bind and stays null until the first full bind; the pager's
     * settle handler moves it to currentPage.
     */
    private PageIndicator pageIndicator = null;

    private List<View> pageViews = null;

    /**
     * Pager position the user last scrolled to. It is not reset on a rebind, so a new pager opens
     * at the same position, and the restart dialog uses vmModels at this index.
     */
    int currentPage = 0;

    ArrayList<VmModel> vmModels = null;

    private int openMode = 0; // 0 normal, 1:auto

    /**
     * Only the value 0 lets autoConnect open a desktop when openMode is 1.
     */
    private int openFlag = 0;

    /**
     * Set when a view is created so the next onResume binds the stored models into it, then
     * cleared.
     */
    private boolean pendingRender = false;

    /**
     * Pixel width that every tile, icon and dialog size is derived from; RestartClickListener
     * reads it too.
     */
    int screenWidth = 0;

    /**
     * Comes from the fragment arguments. When true, tiles that would get the full restart dialog
     * get no restart handler.
     */
    private boolean emergencyLogin = false;

    private String accessZone = null;

    /**
     * The fragment is this timer's listener, so its timeouts arrive in onTimeOut. It is started
     * only by resetIdleTimer and stopped on pause or on the fifth timeout.
     */
    private TimerHandler idleTimer = new TimerHandler(this, 15 * 1000L, 5);

    /**
     * Counts timeouts since the last reset and is cleared only by resetIdleTimer.
     */
    private int timeoutCount = 0; // idletime = 5* 15 = 75secs

    public mmdesktopListener listener = null;

    /**
     * Callbacks raised by the fragment: onConnect gets currentPage, onVmOpen gets the first model
     * in auto mode, the restart and shutdown calls come from RestartClickListener with the model
     * at currentPage, and onKeepAlive comes from the idle timer.
     */
    public interface mmdesktopListener {
        void onConnect(int index);

        void onVmOpen(VmModel pDeskTop);

        void onRestart2(VmModel pdesktop, boolean isForceRestart);
        void onForceShutdown(VmModel pdesktop, boolean isForceShutdown);
        
        void onKeepAlive();
    }

    /**
     * Called after each restart or shutdown request. It starts the timer only if it is not already
     * running and restarts the count, so a further request lengthens the keep-alive window instead
     * of starting the timer again.
     */
    static void resetIdleTimer(DesktopFragment inst) {
        if (!inst.idleTimer.isInTimer()) {
            inst.idleTimer.startTimer(true);
        }
        inst.timeoutCount = 0;
    }

    /**
     * Only stores the values and does not redraw, so the access zone affects the restart buttons
     * only from the next bindVmModels onward.
     */
    public void setOpenParams(int openMode, int openFlag, String accessZoneStr) {
        this.openMode = openMode;
        this.openFlag = openFlag;
        this.accessZone = accessZoneStr;
    }

    /**
     * Rebuilds every tile and a new pager adapter from the given models. The models and width are
     * always kept; without an inflater nothing is drawn, and onResume draws later because
     * onCreateView sets pendingRender.
     */
    @SuppressLint("NewApi")
    public void bindVmModels(ArrayList<VmModel> pVmModels, int screenWidth) {
        this.vmModels = pVmModels;
        this.screenWidth = screenWidth;
        if ((null == vmModels) || (null == inflater)) {
            return;
        }

        List<VmModel> vmlist = MainActivity.filterValidVms(vmModels);
        pageViews = new ArrayList<View>();
        // Empty models leave the list itself (LocalWIActivity's handler indexes it too), so page
        // positions and currentPage are indices into vmModels.
        for (VmModel model : vmlist) {
            // 过滤空的dataInfo
            if (model.getName() == null || model.getName().isEmpty() || model.getState() == null
                    || model.getState().isEmpty()) {
                continue;
            }
            final View item = inflater.inflate(R.layout.desktop_layout, null);
            if (item != null) {
                RelativeLayout desktopLayout = (RelativeLayout) item.findViewById(R.id.desktop_layout_r);
                if (desktopLayout != null) {
                    ViewGroup.LayoutParams layoutParams = desktopLayout.getLayoutParams();
                    // Each tile is a square half the screen wide, for example 540 by 540 px on a
                    // 1080 px screen.
                    layoutParams.height = layoutParams.width = (int) (screenWidth * 0.5f);
                    desktopLayout.setLayoutParams(layoutParams);
                }
                TextView textView = (TextView) item.findViewById(R.id.desktop_text);
                if (null == textView) {
                    // A missing child view returns from the whole method, so on this call no pager
                    // or indicator is set up.
                    return;
                }
                textView.setText(model.getName());

                final ImageView desktopIcon =
                    (ImageView) item.findViewById(R.id.desktop_connect);
                if (null == desktopIcon) {
                    return;
                }

                final ImageView restartIcon =
                    (ImageView) item.findViewById(R.id.desktop_restart);
                if (null == restartIcon) {
                    return;
                }

                final LinearLayout desktopConnect =
                    (LinearLayout) item.findViewById(R.id.desktop_connect_l);
                if (null == desktopConnect) {
                    return;
                }
                // For a 1080 px width this gives a 108 px bottom padding, an 81 px square restart
                // icon with 48 px right and 118 px bottom margins, and a 126 by 102 px connect
                // icon; the int casts truncate.
                desktopConnect.setPadding(0, 0, 0, (int) (screenWidth * 0.1f));
                int icon_size = (int) (screenWidth * 0.075f);
                RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(icon_size, icon_size);
                params.setMargins(0, 0, (int) (screenWidth * 0.045f), (int) (screenWidth * 0.11f));
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.BELOW, R.id.desktop_connect_l);
                restartIcon.setLayoutParams(params);

                ViewGroup.LayoutParams layoutParams = desktopIcon.getLayoutParams();
                layoutParams.width = (int) (screenWidth * 0.117f);
                layoutParams.height = (int) (screenWidth * 0.095f);
                desktopIcon.setLayoutParams(layoutParams);

                // Unregistered machines get the unusable background, the same one that a restart
                // or shutdown request sets.
                if (null != model.getState() && model.getState().equalsIgnoreCase("UNREGISTER")) {
                    desktopLayout.setBackground(this.getResources().getDrawable(R.drawable.computer_unusable));
                }

                desktopIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (null != listener) {
                            // Sends the pager position, not the model, so the listener looks the
                            // model up itself.
                            listener.onConnect(currentPage);
                        }
                    }
                });

                final RelativeLayout layout = desktopLayout;
                // 0: no restart button, 1: restart with force options, 2: plain restart only
                int iRestartFlag = 0;
                // Later checks overwrite earlier ones, so platform kind, OS type and access zone
                // take precedence over type. For example, a vmGroup whose flag is "false" starts
                // at 0, becomes 2 with platform kind "3", and stays 2 because only kinds "0", "1"
                // and "2" are changed below.
                if (model.getType().equals("singleVm")) {
                    iRestartFlag = 1;
                }
                else if (model.getType().equals("vmGroup")) {
                    String groupVmOpFlag = model.getGroupVmOpFlag();
                    if ((null != groupVmOpFlag) && (!groupVmOpFlag.equals("false"))) {
                        iRestartFlag = 1;
                    }
                }
                else if (model.getType().equals("vmStaticGroup")) {
                    String isFistStaticGroup = model.getIsFistStaticGroup();
                    if ((null != isFistStaticGroup) && (!isFistStaticGroup.equals("true"))) {
                        iRestartFlag = 1;
                    }
                }
                // A platform kind other than "2" that is not a decimal integer makes
                // Integer.valueOf throw NumberFormatException out of this method. Kind "0" or a
                // negative kind keeps the flag from the type check.
                if ((null != model.getPlatformKind()) && (!model.getPlatformKind().isEmpty())) {
                    if (model.getPlatformKind().equals("2")) {
                        iRestartFlag = 1;
                    }
                    else if (Integer.valueOf(model.getPlatformKind()) > 0)
                    {
                        iRestartFlag = 2; // 部分重启
                    }
                }

                if (model.getOsType() != null) {
                    if (model.getOsType().equals("linux")) {
                        // This check and the access-zone check below compare the platform kind
                        // null-safely.
                        if ("2".equals(model.getPlatformKind())) {
                            iRestartFlag = 1;
                        }
                        else if ("0".equals(model.getPlatformKind())) {
                            iRestartFlag = 1;
                        }
                    }
                }
                // Platform kind "1" gets the force options only in the public zone; in any other
                // zone it keeps 2 from the check above.
                if ((accessZone != null) && ("1".equals(model.getPlatformKind()))
                        && (accessZone.equals("public"))) {
                    iRestartFlag = 1;
                }
                if (iRestartFlag == 0) {
                    // 不显示重启按钮
                    restartIcon.setVisibility(View.INVISIBLE);
                }
                else if ((2 == iRestartFlag)) {
                    restartIcon.setVisibility(View.VISIBLE);
                    // Plain restart only: the dialog hides its force restart and force shutdown
                    // rows.
                    restartIcon.setOnClickListener(new RestartClickListener(this, false, layout));
                }
                else {
                    // During an emergency login the icon keeps the visibility its layout gives it
                    // and gets no click handler.
                    if (!emergencyLogin) {
                        // 其他显示重启按钮
                        restartIcon.setVisibility(View.VISIBLE);
                        // 如果用户是应急登录，则不显示重要按钮
                        restartIcon.setOnClickListener(new RestartClickListener(this, true, layout));
                    }
                }
            }
            
            pageViews.add(item);
        }

        // A new adapter replaces any earlier one, since pageViews is a fresh list on each call.
        ViewPager mViewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        DesktopPagerAdapter pager = new DesktopPagerAdapter(pageViews);
        mViewPager.setAdapter(pager);
        // While the user drags, currentPage follows the left-most visible page, and once scrolling
        // settles the indicator is moved to it.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                currentPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    if (pageIndicator != null) {
                        pageIndicator.setCurrentItem(currentPage);
                    }
                }
            }
        });
        // Reopens at the position kept from before the rebind, and the indicator is attached at
        // the same page.
        mViewPager.setCurrentItem(currentPage);
        pageIndicator = (CirclePageIndicator) rootView.findViewById(R.id.indicator);
        pageIndicator.setViewPager(mViewPager, currentPage);
        pageIndicator.notifyDataSetChanged();
        // The indicator's own page callbacks also write currentPage, so both widgets keep it in
        // step.
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                currentPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    /**
     * Keeps the inflater for bindVmModels and marks a render as pending, so models bound before
     * the view existed are drawn on the next onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_item1, null);
        this.inflater = inflater;
        pendingRender = true;
        Bundle bundle = getArguments();
        if (bundle != null)
        {
        	// If the key is missing, getBoolean returns false, so the login is treated as normal.
        	emergencyLogin = bundle.getBoolean("isEmergencyLogin");
        }
        return rootView;
    }

    public void autoConnect() {
        // Auto open is taken only in mode 1 with flag 0 and always opens the first model. An empty
        // list opens nothing.
        if (openMode == 1 && openFlag == 0) {// auto open
            if (vmModels != null && !vmModels.isEmpty()) {
                if (null != listener) {
                    listener.onVmOpen(vmModels.get(0));
                }
            }
        }
    }

    /**
     * Stops keep-alive calls while paused. onResume does not start the timer again; only a later
     * restart or shutdown request does.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (idleTimer.isInTimer()) {
            idleTimer.stopTimer();
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Binds at most once per created view; later resumes keep the existing pages.
        if (pendingRender && vmModels != null) {
            bindVmModels(vmModels, screenWidth);
            pendingRender = false;
        }

    }

    /**
     * The first four timeouts after a reset each send onKeepAlive. The fifth stops the timer
     * without sending one, and the count stays at 5 until resetIdleTimer clears it.
     */
    @Override
    public void onTimeOut(int id) {
        timeoutCount++;
        if (timeoutCount == 5) {
            // No operation, stop timer.
            if (idleTimer.isInTimer()) {
                idleTimer.stopTimer();
            }
            return;
        }
        if (null != listener) {
            listener.onKeepAlive();
        }
    }

    /**
     * Shared with RestartClickListener, which stores the shown dialog here so its buttons can
     * dismiss it, and writes the locale-based sizes before laying out the dialog.
     */
    AlertDialog restartDialog = null;
    int iconSize = 0;
    int buttonWidth = 0;
}
