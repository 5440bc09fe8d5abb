package com.huawei.ahdp.patternlock;

import java.util.List;

/**
 * Told when the user lifts the finger after drawing a pattern on LockPatternView.
 */
public interface PatternListener {
    /**
     * LockPatternView never calls this with an empty pattern; the list is a copy.
     */
    void onPatternDetected(List<PatternCell> pattern);
}
