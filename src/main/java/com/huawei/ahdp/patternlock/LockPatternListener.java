/*
 * Forwards each pattern drawn on the grid to the static step of LockPatternActivity that matches
 * the activity's current mode. The mode field is read at each call, so a mode change applies from
 * the next pattern on.
 */
package com.huawei.ahdp.patternlock;

import java.util.List;

/**
 * Hands a drawn pattern to the step of LockPatternActivity's current mode.
 */
class LockPatternListener implements PatternListener {
    private final LockPatternActivity activity;

    LockPatternListener(LockPatternActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPatternDetected(List<PatternCell> pattern) {
        // Any mode that has no case here reaches default, and the pattern is dropped with no
        // effect.
        switch (activity.mode) {
            case CreatePattern:
                LockPatternActivity.handleCreatePattern(activity, pattern);
                break;
            case ModifyPattern:
                LockPatternActivity.handleModifyPattern(activity, pattern);
                break;
            case ClearPattern:
                LockPatternActivity.handleClearPattern(activity, pattern);
                break;
            default:
                break;
        }
    }
}
