/*
 * Mutable record of one touch pointer: its id, flag bits, pressure, type and integer position,
 * built by the gesture detectors and passed to listeners in lists. Fields are public and are also
 * reachable through getters and setters. clone() copies each field into a new instance; since
 * every field is an int, the copy shares nothing with the original.
 */
package com.huawei.ahdp.session.gesture;

public class PointerInfo {
    public int pointID;  ///< Pointer id
    public int pointFlag;  ///< Pointer flag
    public int pressure;  ///< Pointer pressure
    public int pointerType;  ///< Pointer type
    public int x;  ///< Pointer x position
    public int y;  ///< Pointer y position

    public PointerInfo(int pointID, int pointFlag, int pressure, int pointerType, int x, int y) {
        this.pointID = pointID;
        this.pointFlag = pointFlag;
        this.pressure = pressure;
        this.pointerType = pointerType;
        this.x = x;
        this.y = y;
    }

    public int getPointFlag() {
        return this.pointFlag;
    }

    public int getPointID() {
        return this.pointID;
    }

    public int getPointerType() {
        return this.pointerType;
    }

    public int getPressure() {
        return this.pressure;
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    public void setPointFlag(int pointFlag) {
        this.pointFlag = pointFlag;
    }

    public void setPointID(int pID) {
        this.pointID = pID;
    }

    public void setPointerType(int pointerType) {
        this.pointerType = pointerType;
    }

    public void setPressure(int pr) {
        this.pressure = pr;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    /**
     * Overrides Object.clone without calling super.clone, so the class does not need Cloneable.
     */
    @Override
    public PointerInfo clone() {
        return new PointerInfo(this.pointID, this.pointFlag, this.pressure, this.pointerType, this.x, this.y);
    }
}
