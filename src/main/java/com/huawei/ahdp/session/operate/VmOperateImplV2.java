/*
 * Manages a VM session through the native HdpNatives client instead of the SessionState layer.
 * launch stores the parameters, rejects any state but READY, and posts launchVm; connect2 sends
 * HDP and display settings to the native side and starts the client with the decoded URL. Native
 * callbacks through CloudClientListener move the state: a started window gives CONNECTED, and a
 * close with a non-zero code gives ERROR_ST. quit, terminateVm and remoteStop stop the native
 * client on the service handler, and the last two may also kill the process. No WI status posts or
 * timer are used here.
 */
package com.huawei.ahdp.session.operate;

import android.content.Intent;
import android.os.Process;

import com.huawei.ahdp.control.DisplayUtil;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.model.HdpNativeCall;
import com.huawei.ahdp.model.HdpNatives;
import com.huawei.ahdp.session.HwCloudParam;
import com.huawei.ahdp.session.SbcAppPresenter;
import com.huawei.ahdp.session.VmService;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.NetInfoUtils;

/**
 * VM startup and quit state management implementation
 */
public class VmOperateImplV2 extends AbstractVmOperate implements HdpNativeCall.CloudClientListener {

    @Override
    public void onStartVmWindow2() {
        synchronized (lock) {
            updateState(VM_CONNECTED, VM_ARG_NONE, 0, false);
        }
    }

    @Override
    public void onHdpClose3(int major, int minor) {
        // A major and minor of 0 and 0 mean a normal close and leave the state unchanged. Any
        // other pair sets ERROR_ST with major as argument; for example, major -2 and minor 5
        // report ERROR_ST with argument -2.
        if (major == 0 && minor == 0) {
            //normal breakdown
            return;
        }
        Log.e("VmOperateImplV2", "receive hdp error, major:" + major + ",minor:" + minor);

        synchronized (lock) {
            updateState(VM_ERROR_ST, major, VM_ARG_NONE, false);
        }
    }

    @Override
    public boolean launch(HwCloudParam param) {
        if (param == null) {
            Log.e("VmOperateImplV2", "Check launch parameters failed: ");
            return false;
        }

        // param and the session type are stored before the READY check, so a rejected call still
        // replaces both.
        this.param = param;
        applySessionParam(param);

        synchronized (lock) {
            if (vmState != VM_READY) {
                Log.w("VmOperateImplV2", "VM srv already started, abort. mVmState: " + vmState);
                return false;
            }

            macAddress = param.getMac();
            setAccessInfo(param);
        }

        // launch the VM on the service handler
        this.service.getHandler().post(() -> {
            launchVm(this.param.url);
        });

        return false;
    }

    @Override
    public void connect() {
        //no need to do anything.
    }

    @Override
    protected void connect2(String url) {
        HdpNatives.HdpSettings settings = new HdpNatives.HdpSettings();
        settings.setNetType(NetInfoUtils.checkNetType(this.service));
        settings.setVagCertPath(Log.getLogRootPath() + "/config");
        settings.setEnableFps(true);
        settings.setEnableNetDelay(true);
        // The tracker decoder is enabled only when the user setting equals 1.
        boolean enableTrackerDecoder = HDPSettings.get(this.service, HDPSettings.Sym.USER_SETTING_SHOW_TACKER_DECODER) == 1;
        settings.setEnableTrackerDecoder(enableTrackerDecoder);
        HdpNatives.nHdpSetHdpSettings(settings);

        HdpNatives.DisplaySettings displaySettings = DisplayUtil.getRealResolutionInfo(
                this.service, DisplayUtil.getScreenWith(this.service), DisplayUtil.getScreenHeight(this.service), 0);
        // MediaCodec is turned off. Hardware H.264 decoding follows the launch parameters, which
        // must already be set by launch.
        displaySettings.setUseMediaCodec(false);
        displaySettings.setUseHwH264Decode(param.isUseHwDecode());
        HdpNatives.nHdpSetDisplaySettings(displaySettings);

        // The SBC listener is set before the client starts, so callbacks from the client reach the
        // presenter.
        HdpNativeCall.getInstance().setSbcAppListener(SbcAppPresenter.getInstance());
        HdpNatives.nStartHdpClient(url);

    }

    @Override
    public void terminateVm(boolean flag) {
        Log.v("VmOperateImplV2", "local Stop hdp client, kill: " + flag);
        //sub thread
        service.getHandler().post(() -> {
            SbcAppPresenter.release();
            HdpNatives.nStopHdpClient();
            if (flag) {
                Log.i("VmOperateImplV2", "Killing process: " + Process.myPid());
                Process.killProcess(Process.myPid());
            }

        });
    }

    @Override
    public void quit() {
        boolean inTrouble = false;
        synchronized (lock) {
            // Here a running session means CONNECTED. The first quit then posts a client stop, and
            // a repeated call does nothing.
            if (this.vmState != VM_CONNECTED) {
                updateState(VM_DISCONNECTED, VM_ARG_QUIT, 0, false);
                inTrouble = true;
            } else if (!closeRequested) {
                closeRequested = true;
            } else {
                inTrouble = true;
            }
        }

        if (inTrouble) {
            return;
        }
        this.service.getHandler().post(HdpNatives::nStopHdpClient);
    }

    @Override
    public void remoteStop() {
        Log.v("VmOperateImplV2", "Remote stop hdp client...");
        // The presenter is released on the calling thread. Stopping the client and killing the
        // process happen later on the handler, with the kill always done.
        SbcAppPresenter.release();
        this.service.getHandler().post(() -> {
            HdpNatives.nStopHdpClient();
            Log.i("VmOperateImplV2", "Killing process: " + Process.myPid());
            Process.killProcess(Process.myPid());
        });
    }


    @Override
    public void handleBackToSbc(Intent intent) {
        // A missing extra makes decodeUrl return null, and then no app is started.
        String loginUrl = decodeUrl(intent.getStringExtra("sbc_login_info_url"));
        boolean isBackToSbc = intent.getBooleanExtra("back_to_sbc", false);
        Log.v("VmOperateImplV2", "isBackToSbc: " + isBackToSbc);

        Log.v("VmOperateImplV2", "mVmState: " + vmState);

        // Acts only in exactly CONNECTED. It re-sends that state before asking the native client
        // to start the app.
        if (vmState == VM_CONNECTED) {
            // hdp connected
            try {
                updateState(VM_CONNECTED, VM_ARG_NONE, 0, false);
            } catch (Exception e) {
                Log.w("VmOperateImplV2", "Failed to Activity VM: " + e.getMessage());
            }
            if (loginUrl != null) {
                Log.i("VmOperateImplV2", "startRailApp begin");
                HdpNatives.nStartHdpApp(loginUrl);
                Log.i("VmOperateImplV2", "startRailApp end");
            }
        }

    }
    public VmOperateImplV2(VmService vmService) {
        super(vmService);
        // Registers for native client callbacks once the base constructor has checked the service.
        HdpNativeCall.getInstance().setCloudClientListener(this);
    }

}
