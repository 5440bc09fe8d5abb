package com.huawei.ahdp.patternlock;

/**
 * What LockPatternActivity does with a server's unlock pattern.
 */
public enum PatternMode {
    CreatePattern,
    ModifyPattern,
    /**
     * Confirming the password finishes this mode; the others switch to CreatePattern.
     */
    ClearPattern
}
