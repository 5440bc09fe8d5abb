/*
 * Bridges native session events to Java listeners. A lazily created singleton loads the AhdpCore
 * library, and private static callbacks forward cursor, FPS, tracker, close, permission,
 * window-start and app-list events to whichever of three listeners is registered. Listeners sit in
 * static fields, so a setter call on any instance replaces the one listener that every callback
 * reads. A callback that arrives before its listener is set is dropped. H.264 data is the
 * exception: it waits briefly for a codec listener held in SessionState.
 */
package com.huawei.ahdp.model;

import com.huawei.ahdp.service.LibHDP;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.wi.cs.AppModel;

import java.util.List;

public class HdpNativeCall {
    private static final String TAG = "HdpNativeCall";

    /**
     * Created at most once by getInstance, and creating it is what triggers the library load.
     */
    private static HdpNativeCall mInstance;

    private static CloudClientListener mCloudClientListener;
    private static NativeVmListener mNativeVmListener;
    private static SbcAppListener mSbcAppListener;

    /**
     * A failed load is only logged through the Android logger and then swallowed, so getInstance
     * still returns an instance and callers get no error.
     */
    private HdpNativeCall(){
        try{
            Log.i(TAG, "Being load AhdpCore and AhdpDecoder");
            System.loadLibrary("AhdpCore");

        }catch(UnsatisfiedLinkError e) {
            android.util.Log.e(TAG, "load Library Failed:" + e.toString());
        }
    }

    /**
     * Checks twice so that, of the threads racing here, only the first one inside the lock
     * constructs the instance and loads the library.
     */
    public static HdpNativeCall getInstance() {
        if (null == mInstance) {
            synchronized (HdpNativeCall.class) {
                if (null == mInstance) {
                    mInstance = new HdpNativeCall();
                }
            }
        }
        return mInstance;
    }

    /**
     * Polls the session's codec listener up to 150 times with 20 ms sleeps, about 3 s in all, and
     * the first non-null listener gets the frame. If none appears, the frame is discarded after
     * the 150th try, leaving only log lines. An interrupt is printed and the loop keeps sleeping.
     */
    private static void onH264DataArrived(byte[] h264Data, int dataSize) {
        // Wait up to 150 * 20 ms for a codec listener to become available
        for (int i = 0; i < 150; i++) {
            LibHDP.CodecListener codecListener = SessionState.getInstance().getCodecListener();
            if (null != codecListener) {
                codecListener.onH264Data(h264Data, dataSize);
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.i(TAG, "sleep counter " + i);
        }
    }
    /**
     * Both listeners can be set at once; the native VM listener is told first, then the cloud
     * client listener.
     */
    private static void onHdpClose(int errcode, int reason){
        if(mNativeVmListener != null){
            mNativeVmListener.onHdpClose2(errcode,reason);
        }

        if(mCloudClientListener != null){
            mCloudClientListener.onHdpClose3(errcode,reason);
        }

    }

    private static int onRequestPermission(int type){
        // Stays -1 when no native VM listener is registered, so the caller receives -1 instead of
        // a listener's answer.
        int permission = -1;
        if(mNativeVmListener != null) {
            permission = mNativeVmListener.onRequestPermission2(type);
        }
        return  permission;
    }

    private static void  onStartVmWindow(){
        Log.i(TAG,"onStartVmWindow begin... mCloudClientListener: " + mCloudClientListener);
        if(mCloudClientListener != null){
            mCloudClientListener.onStartVmWindow2();
        }
    }

    private static void onUpdateCursor(Object cursorinfo, int tag, int isDisconnected,boolean isYun) {
       if(mNativeVmListener != null){
           mNativeVmListener.onUpdateCursor2(cursorinfo,tag,isDisconnected,isYun);
       }
    }

    private static void onUpdateFps(int fps){
        if(mNativeVmListener != null){
            mNativeVmListener.onUpdateFps2(fps);
        }
    }

    private static void onUpdateGesturePenCap(int gestureCap, int penCap){
        if(mNativeVmListener != null){
            mNativeVmListener.onUpdateGesturePenCap2(gestureCap,penCap);
        }
    }
    private static void onUpdateNetworkDelay(int networkDelay){
        if(mNativeVmListener != null){
            mNativeVmListener.onUpdateNetworkDelay2(networkDelay);
        }
    }

    private  static void onUpdateRunningAppList(final int msgType, final List<AppModel> appModelList){
        // Logs the size, or null for a null list; the list itself reaches the listener unchanged,
        // null included.
        Log.i(TAG,"msgType: " + msgType + ", appModelList size: " + (null == appModelList ? null : appModelList.size()));
        if(mSbcAppListener != null){
            mSbcAppListener.onUpdateRunningAppList2(msgType,appModelList);
        }

    }

    private static void onWrTracker(int x, int y,int trackerState, int scaledX, long scaledY, long touchEntityID, int runningAPPID, int trackerFlag) {
        if(mNativeVmListener != null){
            mNativeVmListener.onWrTracker2(x,y,trackerState,scaledX,scaledY,touchEntityID,runningAPPID,trackerFlag);
        }
    }

    /**
     * Overwrites the shared static listener; passing null stops start-window and close events from
     * reaching the cloud client.
     */
    public void setCloudClientListener(CloudClientListener cloudClientListener) {
        Log.i(TAG, "SetCloudClientListener... mCloudClientListener: " + cloudClientListener);
        mCloudClientListener = cloudClientListener;
    }

    public void setNativeVmListener(NativeVmListener nativeVmListener) {
        mNativeVmListener = nativeVmListener;
    }

    public void setSbcAppListener(SbcAppListener mSbcAppListener) {
        // The parameter shadows the static field, so this.mSbcAppListener is needed to write the
        // field; it still sets the one static listener shared by all instances.
        this.mSbcAppListener = mSbcAppListener;
    }

    // 纯云端云端的回调
    public interface CloudClientListener {
        void onStartVmWindow2();
        void onHdpClose3(int errcode, int reason);
    }


    public interface NativeVmListener {
        void onWrTracker2(int x, int y,int trackerState, int scaledX, long scaledY, long touchEntityID, int runningAPPID, int trackerFlag);
        void onUpdateCursor2(Object cursorinfo, int tag, int isDisconnected,boolean isYun);
        void onHdpClose2(int errcode, int reason);
        void onUpdateFps2(int fps);
        void onUpdateGesturePenCap2(int gestureCap, int penCap);
        void onUpdateNetworkDelay2(int networkDelay);
        /**
         * Its return value is what onRequestPermission hands back to its caller.
         */
        int onRequestPermission2(int type);
    }

    // sbc的回调
    public interface SbcAppListener{
        void  onUpdateRunningAppList2(int msgType, List<AppModel> appModelList);
    }
}
