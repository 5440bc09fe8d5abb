/*
 * Keeps one immutable object for each grid position, all built once when the class loads. Because
 * of this, cells can be compared by identity, and the pattern view allocates nothing while it
 * tracks a finger.
 */
package com.huawei.ahdp.patternlock;

/**
 * One dot of the 3 x 3 pattern grid. There is one instance per dot.
 */
public class PatternCell {
    /**
     * Indexed [row][column] and sized by the view's grid size.
     */
    private static final PatternCell[][] CELLS = new PatternCell[LockPatternView.SIZE][LockPatternView.SIZE];

    static {
        for (int row = 0; row < LockPatternView.SIZE; row++) {
            for (int column = 0; column < LockPatternView.SIZE; column++) {
                CELLS[row][column] = new PatternCell(row, column);
            }
        }
    }

    public final int row;

    public final int column;

    /**
     * Private, so of is the only way to get a cell.
     */
    private PatternCell(int row, int column) {
        this.row = row;
        this.column = column;
    }

    /**
     * A row or column outside 0 to 2 throws ArrayIndexOutOfBoundsException from the array lookup.
     */
    public static PatternCell of(int row, int column) {
        return CELLS[row][column];
    }
}
