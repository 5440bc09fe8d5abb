/*
 * Sends a favorite request for activity.curapp along with curId and the given view, asking to set
 * the favorite when the app's flag is currently 0 and to clear it otherwise. A token-rejection
 * code leads to one token refresh and one identical retry; a failed refresh finishes the activity.
 * The final response is not examined.
 */
package com.huawei.ahdp.wi;

import android.view.View;

import com.huawei.ahdp.service.LibHDP;
import com.huawei.ahdp.utils.ClientConfig;

class FavoriteToggleTask implements Runnable {
    final LocalWIActivity activity;
    final View view;

    FavoriteToggleTask(LocalWIActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    public void run() {
        String mToken = LibHDP.getToken(this.activity.context, this.activity.UserNameInput);
        FavorityRsp rsp = WIInterface.favoriteApp(this.activity.ServerUrl, this.activity.UserNameInput, this.activity.Domain,
                this.activity.curapp, this.activity.curapp.getFavoriteFlag() == 0, this.activity.curId, this.view,
                this.activity.context, ClientConfig.requestMode);
        // Token rejected by the server: refresh it and retry once
        if(rsp != null && (rsp.getResultCode() == 410409 || rsp.getResultCode() == 410202)) {
            boolean data = this.activity.reGetToken(this.activity.ServerUrl, this.activity.UserNameInput, mToken,
                    this.activity.context, ClientConfig.requestMode);
            if(!data) {
                this.activity.finish();
                return;
            }

            // The add-or-remove choice is recomputed from curapp's current flag, and no token is
            // passed to favoriteApp.
            rsp = WIInterface.favoriteApp(this.activity.ServerUrl, this.activity.UserNameInput, this.activity.Domain,
                    this.activity.curapp, this.activity.curapp.getFavoriteFlag() == 0, this.activity.curId, this.view,
                    this.activity.context, ClientConfig.requestMode);
        }

    }
}
