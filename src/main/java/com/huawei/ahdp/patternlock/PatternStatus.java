package com.huawei.ahdp.patternlock;

/**
 * How LockPatternView shows the drawn pattern: as drawn, or marked wrong.
 */
public enum PatternStatus {
    Correct,
    /**
     * Colors the lines and chosen dots; a new touch resets to Correct.
     */
    Wrong
}
