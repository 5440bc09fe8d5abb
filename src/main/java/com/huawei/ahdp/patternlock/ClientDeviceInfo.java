package com.huawei.ahdp.patternlock;

import java.util.List;

/**
 * Text form of a drawn pattern: one digit per dot, row * 3 + column, in drawing order.
 */
public class ClientDeviceInfo {
    public static String patternToString(List<PatternCell> pattern) {
        StringBuilder text = new StringBuilder();
        if (pattern != null) {
            for (PatternCell cell : pattern) {
                // Each dot gives one digit from 0 to 8; e.g. row 1, column 2 gives 5.
                text.append(cell.row * LockPatternView.SIZE + cell.column);
            }
        }
        return text.toString();
    }
}
