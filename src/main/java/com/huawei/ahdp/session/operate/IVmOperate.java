package com.huawei.ahdp.session.operate;

import android.content.Intent;

import com.huawei.ahdp.session.HwCloudParam;

/**
 * start,stop VM interface
 */
public interface IVmOperate {
    /* HDPSDK回调值
     * Abnormal disconnect
     */
    int VDI_ABNORMAL_DISCONNECT = -2;

    /**
     * Core app disconnected
     */
    int VDI_CORE_APP_DISCONNECT = -7;

    /**
     * Server ended the session by logoff
     */
    int VDI_SERVER_ENDSESSION_LOGOFF = -23;

    /**
     * Server ended the session by shutdown
     */
    int VDI_SERVER_ENDSESSION_SHUTDOWN = -24;

    /**
     * Server ended the session by reboot
     */
    int VDI_SERVER_ENDSESSION_REBOOT = -25;

    /**
     * VM states
     */
    // ready to connect
    int VM_READY = 0;

    // start vm
    int VM_STARTING = 1;

    // connecting
    int VM_CONNECTING = 2;

    // connected
    int VM_CONNECTED = 3;

    // started
    int VM_STARTED = 4;

    // disconnecting
    int VM_DISCONNECTING = 5;

    // disconnected
    int VM_DISCONNECTED = 6;

    // closing
    int VM_CLOSING = 7;

    // closed
    int VM_CLOSED = 8;

    // error
    int VM_ERROR_CA = 10;

    /**
     * Error state set when a connect fails.
     */
    int VM_ERROR_CN = 11;

    /**
     * Error state set when a start fails, or when an HDP close reports an error.
     */
    int VM_ERROR_ST = 12;

    /**
     * VM ARG
     */
    // no arg
    int VM_ARG_NONE = 0;

    // verrify
    int VM_ARG_VRFY = 1;

    // reconnect
    int VM_ARG_RCNN = 2;

    // quit
    int VM_ARG_QUIT = 3;

    /**
     * Launches the VM with the given parameters
     *
     * @param cParam launch parameters
     * @return whether the launch was accepted
     */
    boolean launch(HwCloudParam cParam);

    /**
     * Begins the desktop session once the VM is connected.
     */
    void connect();

    /**
     * release resource
     */
    void release();

    /**
     * stop vm release
     */
    void remoteStop();

    /**
     * stop vm release
     *
     * @param flag Whether to kill the process
     */
    void terminateVm(boolean flag);

    /**
     * vm stopping
     */
    void quit();

    /**
     * Re-sends the current state to the callbacks as an initial refresh.
     */
    void refreshState();

    HwCloudParam getParam();

    void handleBackToSbc(Intent intent);
}
