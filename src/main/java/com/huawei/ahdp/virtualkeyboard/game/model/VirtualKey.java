package com.huawei.ahdp.virtualkeyboard.game.model;

/**
 * One key of a game keyboard layout: its label, key code (negative codes are mouse buttons,
 * rockers, combination keys and aim lines), position in pixels, size step (1 to 10) and touch
 * mode (1 sends while held, 2 locks on a tap and releases on the next tap).
 */
public class VirtualKey {
    /**
     * Size step 3 of the 1 to 10 range, used by the two-argument constructor.
     */
    public static final int DEFAULT_SIZE = 3;

    public static final int MODE_IMMEDIATELY = 1;

    public static final int MODE_LOCK = 2;

    private String name;

    private int value;

    private int x;

    private int y;

    private int size;

    /**
     * A key created without a mode sends while held.
     */
    private int mode = MODE_IMMEDIATELY;

    /**
     * Pressed state of a key in lock mode; not saved.
     */
    private boolean on;

    /**
     * The key starts at 0,0 with DEFAULT_SIZE; the position is set later through setX and setY.
     */
    public VirtualKey(String name, int value) {
        this(name, value, 0, 0, DEFAULT_SIZE);
    }

    public VirtualKey(String name, int value, int x, int y, int size) {
        this.name = name;
        this.value = value;
        this.x = x;
        this.y = y;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getSize() {
        return size;
    }

    /**
     * One size step up or down; callers keep the size within 1 to 10.
     */
    public void increaseSize() {
        size++;
    }

    /**
     * Like increaseSize, this does not check the 1 to 10 range itself.
     */
    public void decreaseSize() {
        size--;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public boolean isOn() {
        return on;
    }

    public void setOn(boolean on) {
        this.on = on;
    }
}
