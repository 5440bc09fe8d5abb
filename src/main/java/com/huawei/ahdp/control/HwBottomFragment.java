/*
 * Hosts the drawer side panel as a support fragment. It inflates the drawer layout once, reuses
 * that view on later onCreateView calls and sizes it for pad or PC mode or for the phone's
 * orientation. When the view is created it builds one DrawerHandler and passes it the pending
 * refresh flag and the control center listener set beforehand. showFps and showInternetDelay write
 * values into item views and do nothing if the view or the item is missing.
 */
package com.huawei.ahdp.control;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.ahdp.core.R;
import com.huawei.ahdp.utils.PcModeUtils;

public class HwBottomFragment extends Fragment {
    private View rootView;
    private Activity activity;
    /**
     * Read only in onViewCreated and never reset, so each view recreation repeats
     * hideSecondTabLine while it stays true.
     */
    private boolean pendingRefresh = false;

    private DrawerHandler drawerHandler;
    private DrawerHandler.ControlCenterListener controlCenterListener = null;

    /**
     * Converts dp to pixels with the current density and truncates: 350 dp at density 2.0 gives
     * 700 px.
     */
    private int dipToPx(Context context, float dpValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Needs rootView, so call it only after onCreateView; it edits the drawer's existing layout
     * params in place.
     */
    public void updateLayoutSize() {
        LinearLayout drawerLayout = (LinearLayout) rootView.findViewById(R.id.drawer_root_layout);
        ViewGroup.LayoutParams layoutParams = drawerLayout.getLayoutParams();

        // Pad or PC mode sets only a 350 dp width and keeps the layout's height. Phones get 320 dp
        // wide and full height in landscape, or 420 dp tall and full width in portrait.
        if (PcModeUtils.isPadOrPcMode(activity)) {
            layoutParams.width = dipToPx(activity, 350);
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                layoutParams.width = dipToPx(activity, 320);
                layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
            } else {
                layoutParams.height = dipToPx(activity, 420);
                layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            }
        }
    }

    public void setPendingRefresh(boolean pendingRefresh) {
        this.pendingRefresh = pendingRefresh;
    }

    /**
     * Handed to the handler only in onViewCreated, so a listener set later does not reach an
     * existing handler.
     */
    public void setControlCenterListener(DrawerHandler.ControlCenterListener controlCenterListener) {
        this.controlCenterListener = controlCenterListener;
    }

    public void showFps(int fps) {
        // No-op before the view exists or after it is destroyed.
        if (getView() == null) {
            return;
        }
        TextView itemView = (ItemView) getView().findViewById(R.id.item_view_fps);
        if (itemView == null) {
            return;
        }
        itemView.setText(Integer.toString(fps));
    }

    public void showInternetDelay(int delay) {
        if (getView() == null) {
            return;
        }
        TextView itemView = (ItemView) getView().findViewById(R.id.item_view_internet_delay);
        if (null == itemView) {
            return;
        }
        // Shown with a ms suffix, so 35 becomes 35ms.
        itemView.setText(Integer.toString(delay) + "ms");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached for updateLayoutSize. onCreate runs before onCreateView, so this is set by the
        // first sizing.
        activity = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.drawer_side_layout, container, false);
        }

        // the cached root view may still be attached to a previous container
        ViewGroup viewParent = (ViewGroup) rootView.getParent();
        if (viewParent != null) {
            viewParent.removeView(rootView);
        }
        updateLayoutSize();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Created once per fragment instance and reused when the view is recreated.
        if (null == drawerHandler) {
            drawerHandler = new DrawerHandler(this);
        }
        if (pendingRefresh) {
            drawerHandler.hideSecondTabLine();
        }
        drawerHandler.setControlCenterListener(controlCenterListener);
    }
}
