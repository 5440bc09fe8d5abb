/*
 * Limits and defaults for virtual keys: a cap on the key count, a size range of 1 to 10 with a
 * default of 7, a default alpha, default start coordinates and a scale step.
 */
package com.huawei.ahdp.virtualkeyboard.constants;

/**
 * virtual key config constants
 */
public class VirtualKeyConfigConstants {
    public static final int MAX_KEY_NUMBERS = 50;
    public static final int KEY_SIZE_MIN = 1;
    public static final int KEY_SIZE_MAX = 10;
    public static final int KEY_DEAULT_SIZE = 7;
    public static final int KEY_DEAULT_ALPHA = 15;
    public static final int KEY_DEFAULT_X = 200;
    public static final int KEY_DEFAULT_Y = 200;
    public static final float SCALE_RATIO = 0.1f;

    private VirtualKeyConfigConstants() {
    }
}
