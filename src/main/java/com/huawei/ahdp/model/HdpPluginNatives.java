/*
 * Declares static native calls for the keystore path, clipboard change, encoding and decoding, and
 * camera frames and lists. Nothing here loads a library, so one must be loaded before these are
 * called.
 */
package com.huawei.ahdp.model;

public class HdpPluginNatives {
    public static native void nHdpSetKeystorePath(String keystorePathValue);

    public static native void nHdpClipboardChanged(byte[] keystorePathValue, int clientChangeTypeValue);

    public static native byte[] nHdpCbbEncode(String cbbData, int clientChangeTypeValue);

    public static native String nHdpCbbDecode(byte[] cbbData, int clientChangeTypeValue);

    public static native void nHdpSendCameraBuffer(int width, int height,byte[] decodeByteArr);

    public static native boolean nHdpSendCameraList(int count,String camera_list);

}
