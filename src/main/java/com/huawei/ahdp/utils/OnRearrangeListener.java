package com.huawei.ahdp.utils;

/**
 * Told when the user has dragged an item of a {@link DraggableGridViewPager} from one position to
 * another; the owner reorders its data and notifies the adapter.
 */
public interface OnRearrangeListener {
    /**
     * Positions of the dragged item before and after the move.
     */
    void onRearrange(int oldIndex, int newIndex);
}
