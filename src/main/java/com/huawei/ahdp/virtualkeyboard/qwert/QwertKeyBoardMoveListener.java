package com.huawei.ahdp.virtualkeyboard.qwert;

/**
 * Reports the translation of a full keyboard that has been dragged, so views tied to it can
 * follow.
 */
public interface QwertKeyBoardMoveListener {
    /**
     * These are the view's total translation in pixels, not the step of the last move.
     */
    void move(float translationX, float translationY);
}
