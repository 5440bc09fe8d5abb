/*
 * Declares the Java side of the native session API: static native methods for settings, surface
 * setup, keyboard, mouse and touch input, app start and client start and stop. It also holds plain
 * holder classes whose objects are passed whole to the settings setters and the mouse input call.
 * The class cannot be instantiated. Calling any native method before the library implementing it
 * is loaded throws UnsatisfiedLinkError; in this code the AhdpCore load is done by HdpNativeCall's
 * constructor.
 */
package com.huawei.ahdp.model;

import android.view.Surface;

import java.util.List;

public class HdpNatives  {
    private HdpNatives(){}

    /**
     * The lock-state constants are distinct bits, so they combine by OR: caps plus num lock is 1 |
     * 2 = 3, and all three together is 7. Test a single one with (value & NUM_LOCK_ON) != 0.
     */
    public static final int CAPS_LOCK_ON = 1;
    public static final int NUM_LOCK_ON = 2;
    public static final int SCROLL_LOCK_ON = 4;


    /**
     * Display parameters handed to nHdpSetDisplaySettings. Fields stay 0 or false until set, and
     * they have no access modifier, so code in this package can also set them directly.
     */
    public static class DisplaySettings{
        int     width;
        int     height;
        int     density;
        boolean useMediaCodec;
        /**
         * The two hardware-decode flags have setters but no getters, so from Java they can only be
         * written.
         */
        boolean useHwH264Decode;
        boolean useHwH265Decode;

        public int getDensity() {
            // DPI
            return density;
        }

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }

        public boolean isUseMediaCodec() {
            return useMediaCodec;
        }

        public void setDensity(int density) {
            this.density = density;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public void setUseHwH264Decode(boolean useHwH264Decode) {
            this.useHwH264Decode = useHwH264Decode;
        }

        public void setUseHwH265Decode(boolean useHwH265Decode) {
            this.useHwH265Decode = useHwH265Decode;
        }

        public void setUseMediaCodec(boolean useMediaCodec) {

            this.useMediaCodec = useMediaCodec;
        }

        public void setWidth(int width) {
            this.width = width;
        }
    }

    /**
     * Session options passed to nHdpSetHdpSettings. The three feature flags are package-private
     * booleans with setters only, while the proxy and screen-share options are private fields with
     * getter and setter pairs. The proxy and screen-share enables are ints, not booleans.
     */
    public static class HdpSettings{

        boolean enableTrackerDecoder;
        boolean enableFps;

        private String teacherTcIp;
        private int shareScreenReuse;
        private int proxyEnable;
        private String proxyHostname;
        private int proxyPort;
        private String proxyCredentials;
        private int shareScreenRecepEnable;
        private int shareScreenEncryptedEnable;
        private int shareScreenAutoconnEnable;
        private String vagCertPath;
        private int netType;
        boolean enableNetDelay;

        public void setEnableTrackerDecoder(boolean enableTrackerDecoder) {
            this.enableTrackerDecoder = enableTrackerDecoder;
        }

        public void setEnableFps(boolean enableFps) {
            this.enableFps = enableFps;
        }


        public String getTeacherTcIp() {
            return teacherTcIp;
        }

        public int getShareScreenReuse() {
            return shareScreenReuse;
        }

        public int getProxyEnable() {
            return proxyEnable;
        }

        public String getProxyHostname() {
            return proxyHostname;
        }

        public int getProxyPort() {
            return proxyPort;
        }

        public String getProxyCredentials() {
            return proxyCredentials;
        }

        public int getShareScreenRecepEnable() {
            return shareScreenRecepEnable;
        }

        public int getShareScreenEncryptedEnable() {
            return shareScreenEncryptedEnable;
        }

        public int getShareScreenAutoconnEnable() {
            return shareScreenAutoconnEnable;
        }

        public String getVagCertPath() {
            return vagCertPath;
        }

        public int getNetType() {
            return netType;
        }

        public void setTeacherTcIp(String teacherTcIp) {
            this.teacherTcIp = teacherTcIp;
        }

        public void setShareScreenReuse(int shareScreenReuse) {
            this.shareScreenReuse = shareScreenReuse;
        }

        public void setProxyEnable(int proxyEnable) {
            this.proxyEnable = proxyEnable;
        }

        public void setProxyHostname(String proxyHostname) {
            this.proxyHostname = proxyHostname;
        }

        public void setProxyPort(int proxyPort) {
            this.proxyPort = proxyPort;
        }

        public void setProxyCredentials(String proxyCredentials) {
            this.proxyCredentials = proxyCredentials;
        }

        public void setShareScreenRecepEnable(int shareScreenRecepEnable) {
            this.shareScreenRecepEnable = shareScreenRecepEnable;
        }

        public void setShareScreenEncryptedEnable(int shareScreenEncryptedEnable) {
            this.shareScreenEncryptedEnable = shareScreenEncryptedEnable;
        }

        public void setShareScreenAutoconnEnable(int shareScreenAutoconnEnable) {
            this.shareScreenAutoconnEnable = shareScreenAutoconnEnable;
        }

        public void setVagCertPath(String vagCertPath) {
            this.vagCertPath = vagCertPath;
        }

        public void setNetType(int netType) {
            this.netType = netType;
        }

        public void setEnableNetDelay(boolean enableNetDelay) {
            this.enableNetDelay = enableNetDelay;
        }
    }

    /**
     * Mouse event holder passed to nHdpInputMouseEvent. Every field is an int defaulting to 0, so
     * any field left unset reaches the native call as 0.
     */
    public static class InputMouseData {
        private int mousePosMode;
        private int posX;
        private int posY;
        private int mouseData;
        private int mouseButton;

        private int mouseEvent;

        public void setMousePosMode(int mousePosMode) {
            this.mousePosMode = mousePosMode;
        }

        public int getMousePosMode() {
            return mousePosMode;
        }

        public void setPosX(int posX) {
            this.posX = posX;
        }

        public int getPosX() {
            return posX;
        }

        public void setPosY(int posY) {
            this.posY = posY;
        }

        public int getPosY() {
            return posY;
        }

        public void setMouseData(int mouseData) {
            this.mouseData = mouseData;
        }

        public int getMouseData() {
            return mouseData;
        }

        public void setMouseButton(int mouseButton) {
            this.mouseButton = mouseButton;
        }

        public int getMouseButton() {
            return mouseButton;
        }

        public void setMouseEvent(int mouseEvent) {
            this.mouseEvent = mouseEvent;
        }

        public int getMouseEvent() {
            return mouseEvent;
        }
    }


    public static native void nHdpSetHdpSettings(HdpSettings hdpSettings);

    public static native void nHdpSetDisplaySettings(DisplaySettings displaySettings);

    public static native void nHdpCreateMainSurface(Surface surface);

    public static native boolean nHdpChangeResolution(int width, int height);

    public static native void nHdpReleaseMainSurface();

    public static native void nHdpInputKeyboardEvent(int keycode, int down, int modifiers);

    public static native void nHdpInputBackSpace(int downNum);

    public static native void nHdpSendLanguageInfo(int keycode);

    /**
     * The character arrives as a short, one 16-bit UTF-16 code unit, so a character outside the
     * Basic Multilingual Plane needs two calls, one per surrogate. Casting a Java char to short
     * keeps its 16 bits.
     */
    public static native void nHdpInputInsertUnicode(short unicode, int downNum);

    public static native void nHdpInputMouseEvent(InputMouseData mouseData);

    /**
     * touchArray is a raw List, so its element type is not checked at compile time; rate and dpi
     * are passed as floats alongside it.
     */
    public static native void nHdpInputTouchEvent(List touchArray, float rate, float dpi);

    public static native void nHdpInputCtrlAltDel();


    public static native void nStartHdpApp(String appId);

    /**
     * Start takes only an address string and stop takes nothing, so these calls carry no handle
     * that could tell two clients apart.
     */
    public static native void nStartHdpClient(String address);

    public static native void nStopHdpClient();




    public static native void nPostAppWindowEvent(int eventCode, int eventFlag);
}
