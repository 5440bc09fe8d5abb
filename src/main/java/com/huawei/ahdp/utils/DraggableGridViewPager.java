/*
 * Builds one child view per adapter item and places them by index on pages one view-width wide,
 * side by side, so paging is a horizontal scroll of this view. Touch handling runs through both
 * onInterceptTouchEvent and onTouchEvent. The down point picks an item and arms a long-press
 * timer. Horizontal movement past the slop becomes a scroll that follows the finger and then
 * settles on a page with a Scroller animation. A long press that fires makes the item follow the
 * finger by translation until it is dropped. The grid size is shared by every instance through
 * static fields.
 */
package com.huawei.ahdp.utils;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * A grid of adapter views laid out in pages of columns by rows, paged horizontally by swiping.
 * A tap reports an item click; a long press switches to edit mode (reported through
 * {@link OnPageChangeListener#onModeChange}) and picks the item up, and dropping it on another
 * position reports {@link OnRearrangeListener#onRearrange}. A tap beside the items leaves edit
 * mode. Item clicks are reported with a null AdapterView.
 */
public class DraggableGridViewPager extends ViewGroup {
    /**
     * Static, so setGrid changes the grid for every pager; both counts are kept at least 1.
     */
    private static int columnCount = 4;

    private static int rowCount = 4;

    /**
     * An item size that is not positive falls back to an equal share of the view's width or
     * height.
     */
    private int itemWidth;

    private int itemHeight;

    private int columnSpacing;

    private int rowSpacing;

    private ListAdapter adapter;

    /**
     * Any adapter change rebuilds every child from scratch, which also drops a drag in progress.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }

        @Override
        public void onInvalidated() {
            populate();
        }
    };

    private OnPageChangeListener pageChangeListener;

    private AdapterView.OnItemClickListener itemClickListener;

    private AdapterView.OnItemLongClickListener itemLongClickListener;

    private OnRearrangeListener rearrangeListener;

    private final Scroller scroller;

    private final int touchSlop;

    private boolean editMode = false;

    private int currentPage = 0;

    private float downX;

    private float downY;

    private int downScrollX;

    /**
     * Index of the item under the last down, or -1 when the down was between cells or on an empty
     * cell.
     */
    private int downIndex = -1;

    private boolean scrolling = false;

    private boolean longPressed = false;

    /**
     * dragIndex is the item being dragged, or -1 when none is; dropIndex is the last item cell the
     * finger passed over.
     */
    private int dragIndex = -1;

    private int dropIndex = -1;

    private final Runnable longPress = new Runnable() {
        @Override
        public void run() {
            // Nothing is picked up if the down missed the items or a scroll has already begun.
            if (downIndex < 0 || scrolling) {
                return;
            }
            longPressed = true;
            int index = downIndex; // onModeChange may redraw the items, which resets the drag state
            View child = getChildAt(downIndex);
            if (itemLongClickListener != null) {
                // The long-click listener is told before edit mode starts, with a null
                // AdapterView, and its return value is not used.
                itemLongClickListener.onItemLongClick(null, child, downIndex, adapter.getItemId(downIndex));
            }
            if (!editMode) {
                editMode = true;
                if (pageChangeListener != null) {
                    pageChangeListener.onModeChange(true);
                }
            }
            dragIndex = index;
            dropIndex = index;
            // Stops ancestors from intercepting the rest of the gesture, so the drag keeps
            // receiving moves.
            requestDisallowInterceptTouchEvent(true);
        }
    };

    public DraggableGridViewPager(Context context) {
        this(context, null);
    }

    public DraggableGridViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Needed so that getChildDrawingOrder is consulted and the dragged item can be drawn on
        // top.
        setChildrenDrawingOrderEnabled(true);
    }

    /** The grid of every pager: columns by rows per page. */
    public static void setGrid(int columns, int rows) {
        columnCount = Math.max(1, columns);
        rowCount = Math.max(1, rows);
    }

    public void setItemWidth(int width) {
        itemWidth = width;
        requestLayout();
    }

    public void setItemHeight(int height) {
        itemHeight = height;
        requestLayout();
    }

    public void setColumnSpacing(int spacing) {
        columnSpacing = spacing;
        requestLayout();
    }

    public void setRowSpacing(int spacing) {
        rowSpacing = spacing;
        requestLayout();
    }

    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        populate();
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        itemLongClickListener = listener;
    }

    public void setOnRearrangeListener(OnRearrangeListener listener) {
        rearrangeListener = listener;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean edit) {
        // Sets the flag only; onModeChange is not called from here.
        editMode = edit;
    }

    /** Drops an item being dragged back into its place without rearranging. */
    public void resetDragState() {
        removeCallbacks(longPress);
        // The bounds check covers a dragIndex left over after the children were rebuilt with fewer
        // items.
        if (dragIndex >= 0 && dragIndex < getChildCount()) {
            View child = getChildAt(dragIndex);
            child.setTranslationX(0);
            child.setTranslationY(0);
        }
        dragIndex = -1;
        dropIndex = -1;
        downIndex = -1;
        longPressed = false;
    }

    private void populate() {
        resetDragState();
        removeAllViews();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                addView(adapter.getView(i, null, this));
            }
        }
        int pages = getPageCount();
        // Keeps the current page in range when items are removed. With a 4 by 4 grid, going from
        // 17 items to 16 drops from 2 pages to 1, so page 1 becomes page 0 and the view scrolls
        // back. With no items the page is 0.
        if (currentPage >= pages) {
            currentPage = Math.max(0, pages - 1);
            scrollTo(currentPage * getWidth(), 0);
        }
        requestLayout();
        invalidate();
    }

    private int getPageCount() {
        int perPage = columnCount * rowCount;
        // Ceiling division: 17 items at 16 per page give (17 + 15) / 16 = 2 pages.
        return (getChildCount() + perPage - 1) / perPage;
    }

    private int cellWidth() {
        return itemWidth > 0 ? itemWidth : Math.max(1, getWidth() / columnCount);
    }

    /** The item height, or the height an item needs (icon and label) where that is more. */
    private int cellHeight() {
        int h = itemHeight > 0 ? itemHeight : Math.max(1, getHeight() / rowCount);
        // Relies on the children having been measured. onMeasure measures them with unbounded
        // height, so this is the tallest item's natural height.
        for (int i = 0; i < getChildCount(); i++) {
            h = Math.max(h, getChildAt(i).getMeasuredHeight());
        }
        return h;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        int w = itemWidth > 0 ? itemWidth : Math.max(1, width / columnCount);
        for (int i = 0; i < getChildCount(); i++) {
            // Exact cell width but unspecified height, so each child reports the height it needs,
            // which cellHeight then uses.
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
    }

    /** The left edge of the grid on its page: the columns are centred. */
    private int gridLeft() {
        int gridWidth = columnCount * cellWidth() + (columnCount - 1) * columnSpacing;
        // Example: a 1080 px page with 4 columns of 200 px and 40 px spacing gives a 920 px grid
        // and a left edge of 80. A grid wider than the page starts at 0.
        return Math.max(0, (getWidth() - gridWidth) / 2);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int perPage = columnCount * rowCount;
        int w = cellWidth();
        int h = cellHeight();
        for (int i = 0; i < getChildCount(); i++) {
            // With a 4 by 4 grid, item 21 is on page 1 at 21 % 16 = 5, so column 1 and row 1,
            // shifted right by one page width.
            int page = i / perPage;
            int column = (i % perPage) % columnCount;
            int row = (i % perPage) / columnCount;
            int left = page * getWidth() + gridLeft() + column * (w + columnSpacing);
            int top = getPaddingTop() + rowSpacing / 2 + row * (h + rowSpacing);
            getChildAt(i).layout(left, top, left + w, top + h);
        }
        // Re-applies the scroll for the current page, because the view width, and so each page's
        // offset, may have changed.
        scrollTo(currentPage * getWidth(), 0);
    }

    /** The position of the cell under the point (view coordinates), or -1 between cells. */
    private int positionAt(float x, float y) {
        int w = cellWidth();
        int h = cellHeight();
        // Adding the scroll offset turns x into a content coordinate, from which the page follows.
        int page = (int) ((x + getScrollX()) / Math.max(1, getWidth()));
        float inPageX = x + getScrollX() - page * getWidth() - gridLeft();
        float inPageY = y - getPaddingTop() - rowSpacing / 2f;
        if (inPageX < 0 || inPageY < 0) {
            return -1;
        }
        int column = (int) (inPageX / (w + columnSpacing));
        int row = (int) (inPageY / (h + rowSpacing));
        // Points in the spacing after a column or row, or beyond the last column or row, fall
        // between cells. The result can name an empty cell past the last item, which callers check
        // against the child count.
        if (column >= columnCount || row >= rowCount
                || inPageX - column * (w + columnSpacing) > w || inPageY - row * (h + rowSpacing) > h) {
            return -1;
        }
        return page * columnCount * rowCount + row * columnCount + column;
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // The item being dragged is drawn last, over the others.
        if (dragIndex < 0 || dragIndex >= childCount) {
            return i;
        }
        // Example with 5 children and item 1 dragged: the drawing order is 0, 2, 3, 4, then 1.
        if (i == childCount - 1) {
            return dragIndex;
        }
        return i >= dragIndex ? i + 1 : i;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The down is recorded here as well, because a child that consumes it keeps it
                // from reaching onTouchEvent.
                onDown(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                // Once a drag or a scroll is under way, the moves are taken from the children and
                // delivered to onTouchEvent.
                return dragIndex >= 0 || startScrollIfMoved(ev);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longPress);
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragIndex >= 0) {
                    drag(ev);
                } else if (scrolling || startScrollIfMoved(ev)) {
                    // The content follows the finger from where the scroll stood at the down,
                    // clamped between the first and last page.
                    int x = downScrollX - (int) (ev.getX() - downX);
                    x = Math.max(0, Math.min(x, (getPageCount() - 1) * getWidth()));
                    scrollTo(x, 0);
                    if (pageChangeListener != null && getWidth() > 0) {
                        // Reports the page index, the fraction into the next page and the pixel
                        // offset: width 1000 and x 1250 give page 1, 0.25 and 250.
                        pageChangeListener.onPageScrolled(x / getWidth(), (x % getWidth()) / (float) getWidth(),
                                x % getWidth());
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                removeCallbacks(longPress);
                if (dragIndex >= 0) {
                    drop();
                } else if (scrolling) {
                    settle(ev.getX() - downX);
                } else if (!longPressed) {
                    tap();
                }
                scrolling = false;
                longPressed = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancel puts a dragged item back without a rearrange and snaps to the current
                // page.
                resetDragState();
                if (scrolling) {
                    settle(0);
                }
                scrolling = false;
                return true;
            default:
                return true;
        }
    }

    private void onDown(MotionEvent ev) {
        // Stops a running settle animation, so the scroll position read next is where the content
        // actually is.
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }
        downX = ev.getX();
        downY = ev.getY();
        downScrollX = getScrollX();
        scrolling = false;
        longPressed = false;
        int position = positionAt(downX, downY);
        // Cells past the last item on the final page count as no item, and the long-press timer
        // starts only over an item.
        downIndex = position < getChildCount() ? position : -1;
        removeCallbacks(longPress);
        if (downIndex >= 0) {
            postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
        }
    }

    private boolean startScrollIfMoved(MotionEvent ev) {
        // Only horizontal movement starts a scroll, and never during a drag. State 1 is reported
        // once, when scrolling begins, and the long-press timer is cancelled so the item is not
        // picked up.
        if (!scrolling && Math.abs(ev.getX() - downX) > touchSlop && dragIndex < 0) {
            scrolling = true;
            removeCallbacks(longPress);
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(1);
            }
        }
        return scrolling;
    }

    private void drag(MotionEvent ev) {
        View child = getChildAt(dragIndex);
        // Translation from the down point makes the item follow the finger while its layout place
        // stays fixed.
        child.setTranslationX(ev.getX() - downX);
        child.setTranslationY(ev.getY() - downY);
        int position = positionAt(ev.getX(), ev.getY());
        // Over a gap or an empty cell, the last valid drop position is kept.
        if (position >= 0 && position < getChildCount()) {
            dropIndex = position;
        }
    }

    private void drop() {
        // The indexes are copied first because resetDragState clears them.
        int from = dragIndex;
        int to = dropIndex;
        resetDragState();
        if (from >= 0 && to >= 0 && from != to && rearrangeListener != null) {
            rearrangeListener.onRearrange(from, to);
        }
        requestLayout();
    }

    private void tap() {
        if (downIndex >= 0) {
            if (itemClickListener != null) {
                // A tap on an item is reported as a click even in edit mode.
                itemClickListener.onItemClick(null, getChildAt(downIndex), downIndex, adapter.getItemId(downIndex));
            }
        } else if (editMode) {
            editMode = false;
            if (pageChangeListener != null) {
                pageChangeListener.onModeChange(false);
            }
        }
        downIndex = -1;
    }

    /** Scrolls to the page the swipe ended nearest to, or the next one after a long enough swipe. */
    private void settle(float dx) {
        int width = Math.max(1, getWidth());
        int page = currentPage;
        // The swipe must pass a quarter of the width: at width 1000, dx -300 moves to the next
        // page, while dx -200 returns to the current one. The result is at most one page away from
        // currentPage.
        if (dx < -width / 4f) {
            page++;
        } else if (dx > width / 4f) {
            page--;
        }
        page = Math.max(0, Math.min(page, getPageCount() - 1));
        // Animates from the present scroll to the chosen page; computeScroll advances the
        // animation frame by frame.
        scroller.startScroll(getScrollX(), 0, page * width - getScrollX(), 0);
        invalidate();
        if (page != currentPage) {
            currentPage = page;
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(page);
            }
        }
        if (pageChangeListener != null) {
            // State 0 is reported whether or not the page changed.
            pageChangeListener.onPageScrollStateChanged(0);
        }
    }

    @Override
    public void computeScroll() {
        // Each frame moves to the animated position and asks for another draw until the scroller
        // finishes.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidate();
        }
    }
}
