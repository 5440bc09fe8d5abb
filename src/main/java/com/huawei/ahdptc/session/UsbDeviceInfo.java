/*
 * Holds a USB device's name, vendor id, product id and multi-function flag as public mutable
 * fields, and formats them into one brace-delimited line, with ids in decimal.
 */
package com.huawei.ahdptc.session;

public class UsbDeviceInfo {
    public boolean mMultiFunc;
    public String mName;
    public int mPid;
    public int mVid;

    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{ name: ");
        stringBuilder.append(this.mName);
        stringBuilder.append(", vid: ");
        stringBuilder.append(this.mVid);
        stringBuilder.append(", pid: ");
        stringBuilder.append(this.mPid);
        stringBuilder.append(", mMultiFunc: ");
        stringBuilder.append(this.mMultiFunc);
        stringBuilder.append(" }");
        return stringBuilder.toString();
    }
}
