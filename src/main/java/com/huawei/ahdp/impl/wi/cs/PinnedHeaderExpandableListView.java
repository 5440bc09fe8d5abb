package com.huawei.ahdp.impl.wi.cs;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView that keeps the header of the group being scrolled through pinned at the
 * top, pushed up by the next group's header as it arrives. The pinned header is the adapter's own
 * group view.
 */
public class PinnedHeaderExpandableListView extends ExpandableListView {
    private View headerView;

    private int headerGroup = -1;

    public PinnedHeaderExpandableListView(Context context) {
        super(context);
    }

    public PinnedHeaderExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedHeaderExpandableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The header is drawn after the children, so it lies on top of the rows.
        super.dispatchDraw(canvas);
        ExpandableListAdapter adapter = getExpandableListAdapter();
        int first = getFirstVisiblePosition();
        if (adapter == null || getChildCount() == 0) {
            return;
        }
        // Maps the flat position of the first visible row to its packed group and child.
        long packed = getExpandableListPosition(first);
        int group = getPackedPositionGroup(packed);
        // Pinned only while the group is open and its own header has scrolled (partly) away.
        if (group < 0 || !isGroupExpanded(group)
                || (getPackedPositionType(packed) == PACKED_POSITION_TYPE_GROUP && getChildAt(0).getTop() >= 0)) {
            return;
        }
        // The old view is reused as the convert view only when it was built for the same group.
        // headerGroup records which group that is.
        headerView = adapter.getGroupView(group, true, group == headerGroup ? headerView : null, this);
        headerGroup = group;
        int widthSpec = MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(),
                MeasureSpec.EXACTLY);
        // The width is the list's content width. The height is unconstrained, so the header takes
        // its natural height.
        headerView.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int height = headerView.getMeasuredHeight();
        headerView.layout(0, 0, headerView.getMeasuredWidth(), height);

        // The next group's header pushes the pinned one up.
        int offset = 0;
        long nextPacked = getExpandableListPosition(first + 1);
        if (getChildCount() > 1 && getPackedPositionType(nextPacked) == PACKED_POSITION_TYPE_GROUP) {
            int nextTop = getChildAt(1).getTop();
            // For example, a 60-pixel header with the next group's header at top 40 gives offset
            // -20, so the pinned header is drawn 20 pixels higher.
            if (nextTop < height) {
                offset = nextTop - height;
            }
        }
        // save and restore keep the translation from affecting later drawing on this canvas.
        canvas.save();
        canvas.translate(getPaddingLeft(), offset);
        headerView.draw(canvas);
        canvas.restore();
    }
}
