/*
 * Holds a game keyboard layout as a plain bean, read and written only through getters and setters.
 * It keeps the key list together with the screen size and per-kind minimum key sizes recorded when
 * the layout was made.
 */
package com.huawei.ahdp.virtualkeyboard.game.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A game keyboard layout: its keys and the screen size and minimum key sizes (in pixels) it was
 * made with, so it can be rescaled on another screen.
 */
public class VirtualKeyBoard {
    private int maxWidth;

    private int maxHeight;

    private int normalKeyMinSize;

    private int rockerKeyMinSize;

    private int lineKeyMinSize;

    private int scaleRange;

    /**
     * Starts empty rather than null. setKeys stores the given list itself and getKeys returns it
     * live, so edits by callers change this layout directly.
     */
    private List<VirtualKey> keys = new ArrayList<>();

    /**
     * Leaves every dimension at zero and the key list empty.
     */
    public VirtualKeyBoard() {
    }

    /**
     * Sets only the screen size; the minimum sizes and scaleRange stay zero until set.
     */
    public VirtualKeyBoard(int maxWidth, int maxHeight) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    public List<VirtualKey> getKeys() {
        return keys;
    }

    public void setKeys(List<VirtualKey> keys) {
        this.keys = keys;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public int getNormalKeyMinSize() {
        return normalKeyMinSize;
    }

    public void setNormalKeyMinSize(int normalKeyMinSize) {
        this.normalKeyMinSize = normalKeyMinSize;
    }

    public int getRockerKeyMinSize() {
        return rockerKeyMinSize;
    }

    public void setRockerKeyMinSize(int rockerKeyMinSize) {
        this.rockerKeyMinSize = rockerKeyMinSize;
    }

    public int getLineKeyMinSize() {
        return lineKeyMinSize;
    }

    public void setLineKeyMinSize(int lineKeyMinSize) {
        this.lineKeyMinSize = lineKeyMinSize;
    }

    public int getScaleRange() {
        return scaleRange;
    }

    public void setScaleRange(int scaleRange) {
        this.scaleRange = scaleRange;
    }
}
