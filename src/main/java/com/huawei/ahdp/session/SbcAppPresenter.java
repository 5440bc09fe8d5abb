/*
 * Singleton that receives running-app lists from the native layer and wraps each AppModel in an
 * App with a count of 1. It stores them in reverse order and publishes the list to
 * VmService.runningApps. In session type 2, when the window is ready and no app has state "0", it
 * asks the window to show the app list. activateSelectedApp posts one native window event for a
 * pending backToSbcAppId, then clears it.
 */
package com.huawei.ahdp.session;

import com.huawei.ahdp.model.HdpNativeCall;
import com.huawei.ahdp.model.HdpNatives;
import com.huawei.ahdp.service.SessionType;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.wi.cs.App;
import com.huawei.ahdp.wi.cs.AppModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SbcAppPresenter implements HdpNativeCall.SbcAppListener {
    private static SbcAppPresenter instance;
    /**
     * Entries are added under each update's window ids and are looked up by window id.
     */
    private Map<Integer, App> appsByWindowId = new HashMap();
    List<App> runningApps = new ArrayList();
    private VmWindow window;

    private SbcAppPresenter() {
    }

    public static synchronized SbcAppPresenter getInstance() {
        SbcAppPresenter sbcAppPresenter;
        synchronized (SbcAppPresenter.class) {
            if (instance == null) {
                instance = new SbcAppPresenter();
            }
            sbcAppPresenter = instance;
        }
        return sbcAppPresenter;
    }

    /**
     * Detaches the native listener first, so a later getInstance builds a fresh presenter with
     * empty lists.
     */
    public static void release() {
        HdpNativeCall.getInstance().setSbcAppListener(null);
        instance = null;
    }

    public void setWindow(VmWindow window) {
        this.window = window;
    }

    @Override // com.huawei.ahdp.model.HdpNativeCall.SbcAppListener
    public void onUpdateRunningAppList2(int msgType, List<AppModel> appModelList) {
        Log.i("SbcAppPresenter", "onUpdateRunningAppList:" + appModelList.size());
        // Only message type 0 is handled; any other type leaves both collections untouched.
        if (msgType == 0) {
            this.runningApps.clear();
            Iterator<AppModel> it = appModelList.iterator();
            while (it.hasNext()) {
                App app = new App();
                AppModel appModel = it.next();
                app.setAppinfo(appModel);
                app.setCount(1);
                this.runningApps.add(app);
                this.appsByWindowId.put(Integer.valueOf(appModel.getAppWindowsId()), app);
            }
            // The window's list shows entries in the reverse of the native order, so given [A, B,
            // C] it holds [C, B, A].
            Collections.reverse(this.runningApps);
            VmWindow vmWindow = this.window;
            if (!(vmWindow == null || vmWindow.getVmService() == null)) {
                // This publishes the same list object, so the next update's clear and refill are
                // visible through VmService.runningApps.
                VmService.runningApps = this.runningApps;
            }
            VmWindow vmWindow2 = this.window;
            if (vmWindow2 != null && vmWindow2.isReady() && 2 == SessionType.getSessionType()) {
                Log.i("SbcAppPresenter", "Begin check whether all app is minimized! The app list size: " + this.runningApps.size());
                // an empty list counts as not all minimized
                boolean allMinimized = false;
                if (this.runningApps.size() != 0) {
                    allMinimized = true;
                    for (App app : this.runningApps) {
                        Log.i("SbcAppPresenter", "window state: " + app.getAppinfo().getState() + ", getAppWindowsId=" + app.getAppinfo().getAppWindowsId());
                        // A single app with state "0" is enough to clear the flag; for example,
                        // states ["0","1"] give false.
                        if (app.getAppinfo().getState().equals("0")) {
                            allMinimized = false;
                        }
                    }
                }
                Log.i("SbcAppPresenter", "all app invisible:" + allMinimized);
                boolean allInvisible = allMinimized;
                // The window change must run on the UI thread, while this callback may arrive on a
                // native thread.
                this.window.runOnUiThread(() -> {
                    if (allInvisible) {
                        this.window.showAppListIfReady();
                    }
                });
            }
        }
    }

    public void publishRunningApps() {
        if (this.window != null && this.window.getVmService() != null) {
            VmService.runningApps = this.runningApps;
        }
    }

    public void activateSelectedApp() {
        if (this.window != null && this.window.getVmService() != null && !this.window.isFinishing() && this.window.getVmService().backToSbcAppId != -1) {
            Log.i("SbcAppPresenter", "VM choose sbc app,windows id is " + this.window.getVmService().backToSbcAppId);
            // Posts event 0 for the saved window id, and then resets the id to -1 so the same app
            // is not activated twice.
            HdpNatives.nPostAppWindowEvent(this.window.getVmService().backToSbcAppId, 0);
            this.window.getVmService().backToSbcAppId = -1;
            this.window.updateCaptureMode();
        }
    }
}
