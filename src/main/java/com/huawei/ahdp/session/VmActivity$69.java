/*
 * Item click listener for the running app list; it keeps no activity reference. Clicking an App
 * entry makes that app's window the active rail window in the shared SessionState, and any other
 * data is only logged.
 */
package com.huawei.ahdp.session;

import android.view.View;

import com.huawei.ahdp.control.sbc.common.CommonBaseAdapter;
import com.huawei.ahdp.model.SessionState;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.wi.cs.App;

class VmActivity$69 implements CommonBaseAdapter.OnRecyclerItemClickerListener {
    VmActivity$69(VmActivity activity) {
    }

    @Override
    public void onItemClick(View view, Object data, int position) {
        if ((data instanceof App)) {
            SessionState.getInstance().setRailWindowActive(((App) data).getAppinfo().getAppWindowsId());
        } else {
            Log.e("VmAct", "data is invalid");
        }
    }
}
