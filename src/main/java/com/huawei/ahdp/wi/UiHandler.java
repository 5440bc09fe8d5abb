/*
 * Turns numbered messages, such as those AppListLoader posts, into calls on LocalWIActivity; the
 * no-argument Handler constructor binds it to the Looper of the thread that creates it. The
 * activity is held through a WeakReference, so a queued message does not keep it alive, and
 * messages that arrive after it has been collected are dropped. Each what value maps to one
 * action: progress dialogs, filling the desktop, all-app and favorite fragments, showing or hiding
 * the empty-state views, changing an image, cancelling a request, or opening the password-change
 * screen. Values that are not listed do nothing.
 */
package com.huawei.ahdp.wi;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.huawei.ahdp.model.SessionState;

import java.lang.ref.WeakReference;

class UiHandler extends Handler {
    WeakReference mLocalWIActivity;

    UiHandler(LocalWIActivity act) {
        this.mLocalWIActivity = new WeakReference(act);
    }

    public void handleMessage(Message msg) {
        LocalWIActivity activity = (LocalWIActivity) this.mLocalWIActivity.get();
        if(activity == null) {
            return;
        }
        switch(msg.what) {
            // Closes the wait dialog first. arg1 0 copies the client details into SessionState and
            // starts the session activity; any other arg1 only closes the dialog.
            case 0:
                activity.destroyProgressDialog();
                if(activity.isSessionTypeApp) {
                    SessionState state = SessionState.getInstance();
                    state.setAppinfo();
                }

                if(msg.arg1 == 0) {
                    SessionState.getInstance().setClientInformation(activity.clientIp, activity.clientMac,
                            activity.clientName, activity.clientType, activity.clientVersion);
                    activity.startSessionActivity();
                }

                return;
            case 2:
                activity.showProgressDialog();
                break;
            case 3:
                activity.dismissProgressDialog();
                return;
            case 5:
                activity.fragment3.setAllApp(activity.appList);
                return;
            case 6:
                activity.fragment3.setAllAppIcon(activity.appList);
                return;
            case 7:
                // arg1 is a position in appList. An index out of range, or a null list, passes
                // null to addFavorityApp instead of throwing.
                int addIndex = msg.arg1;
                AppModel addedApp = null;
                if(addIndex >= 0 && activity.appList != null && addIndex < activity.appList.size()) {
                    addedApp = (AppModel) activity.appList.get(addIndex);
                }

                activity.fragment2.addFavorityApp(addedApp);
                break;
            case 8:
                int delIndex = msg.arg1;
                AppModel deletedApp = null;
                // As in case 7, appList is checked for null here.
                if(delIndex >= 0 && activity.appList != null && delIndex < activity.appList.size()) {
                    deletedApp = (AppModel) activity.appList.get(delIndex);
                }

                // The fragment receives the index as well as the entry, so it still gets the
                // position when the entry is null.
                activity.fragment2.delFavorityApp(deletedApp, delIndex, true);
                return;
            case 9:
                // Runs only when there are desktops. The smaller side of the visible window frame
                // is used as the size, so a 1080x1920 frame gives 1080; autologon then runs. Case
                // 21 does the same without autologon.
                if(activity.vmcount > 0) {
                    Rect rect = new Rect();
                    activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                    int widthRect;
                    if(rect.width() > rect.height()) {
                        widthRect = rect.height();
                    } else {
                        widthRect = rect.width();
                    }

                    activity.fragment1.addDesktop(activity.vminfos, widthRect);
                    activity.fragment1.autologon();
                }

                return;
            case 10:
                activity.displayProgressDialog(true);
                break;
            case 11:
                activity.destroyProgressDialog();
                return;
            case 12:
                activity.fragment3.setAllApp(activity.appList);
                return;
            case 14:
                // arg1 is a view id and arg2 a drawable resource id; a found view that is not an
                // ImageView makes the cast throw.
                View view = activity.findViewById(msg.arg1);
                if(view != null) {
                    ImageView img = (ImageView) view;
                    img.setImageResource(msg.arg2);
                }

                return;
            case 15:
                if(msg.arg1 == 1) {
                }

                return;
            case 16:
                activity.fragment2.ShowNoInfo();
                return;
            case 17:
                // arg1 1 shows the empty-state view in both app fragments, arg1 2 hides them, and
                // any other value does nothing.
                if(msg.arg1 == 1) {
                    activity.fragment2.ShowNoInfo();
                    activity.fragment3.ShowNoInfo();
                } else if(msg.arg1 == 2) {
                    activity.fragment2.HideNoInfo();
                    activity.fragment3.HideNoInfo();
                }

                return;
            case 20:
                activity.displayProgressDialog(false);
                break;
            case 21:
                if(activity.vmcount > 0) {
                    Rect frame = new Rect();
                    activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
                    int frameSide;
                    if(frame.width() > frame.height()) {
                        frameSide = frame.height();
                    } else {
                        frameSide = frame.width();
                    }

                    activity.fragment1.addDesktop(activity.vminfos, frameSide);
                }

                return;
            case 50:
                // Cancels the request currently running in WIInterface.
                WIInterface.cancelRequest();
                return;
            case 51:
                activity.startChangeUserPwdActivity();
                return;
            default:
                return;
        }

    }
}
