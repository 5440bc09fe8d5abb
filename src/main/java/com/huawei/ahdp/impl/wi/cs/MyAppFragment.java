/*
 * Shows the user's favorite apps in a paged grid whose items can be dragged and deleted, and shows
 * an add button when the list is empty. onCreateView inflates the view and builds the adapter over
 * appList. It then calls updateGrid, which picks 5 columns by 3 rows or 4 by 4 from the window's
 * shape and wires the pager's listeners. A delete runs in order: the adapter's delete icon calls
 * onDelete, which sets beDelete and asks the host through onDeleteFavorite, and the host then
 * calls removeFavorite. Requests to show or hide the empty view made before the view exists are
 * kept in shownoinfo and applied in onCreateView.
 */
package com.huawei.ahdp.impl.wi.cs;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.ahdp.R;
import com.huawei.ahdp.utils.DraggableGridViewPager;
import com.huawei.ahdp.utils.OnPageChangeListener;
import com.huawei.ahdp.utils.OnRearrangeListener;
import com.huawei.ahdp.wi.MyFavorityAppListAdapter;
import com.huawei.ahdp.wi.cs.AppModel;

import java.util.ArrayList;
import java.util.List;

public class MyAppFragment extends Fragment implements MyFavorityAppListAdapter.favorityAdapterLinstener
{
    /**
     * Callbacks to the host; onDeleteFavorite is expected to call back into removeFavorite with
     * del true so the pending delete flagged by onDelete is carried out.
     */
    public interface myFavoriteListener
    {
        public void onSwitchTab();
        public void onAppItemClick(AppModel app);
        public boolean onDeleteFavorite(AppModel app, int pos);
    }
    
    /**
     * Host callbacks; while null, item clicks and add-button taps do nothing and onDelete flags no
     * pending delete.
     */
    myFavoriteListener listener;
    /**
     * Created in onCreateView as a MyFavorityAppListAdapter, which several methods cast it back
     * to.
     */
    ArrayAdapter<AppModel> mAdapter;
    DraggableGridViewPager mDraggableGridViewPager = null;
    private static final String TAG = "DraggableGridViewPagerTestActivity";
    /**
     * The same list object handed to the adapter, so edits here appear after notifyDataSetChanged;
     * null until onCreateView, which makes addFavorite and removeFavorite return early.
     */
    List<AppModel> appList = null;
    private View thisView = null;
    /**
     * Set only by setScreenSize and read by layoutAddAppButton.
     */
    private float visible_height;
    private float visible_width;
    private RelativeLayout noinfo = null;
    /**
     * Pending empty-view state recorded while thisView is null; onCreateView applies it.
     */
    boolean shownoinfo = false;
    /**
     * True from onDelete until the host's call to removeFavorite, or until onPageSwitched clears
     * it; it makes removeFavorite remove by position.
     */
    boolean beDelete = false;
    
    /**
     * Fractions of the size passed to setScreenSize, used by layoutAddAppButton; for example a width of
     * 1200 gives a button width of 1200 * 0.0458 = 54 pixels.
     */
    private float btn_adduserHeight = 0.0737F;
    private float btn_addserButtonWidth = 0.0458F;
    private float btn_addserButtonMarginRight = 0.0167F;
    
    public MyAppFragment()
    {
    }
    
    /**
     * Uses INVISIBLE, so the button keeps its space in the layout.
     */
    public void hideEmptyView()
    {
        if (thisView != null)
        {
            noinfo = (RelativeLayout)thisView.findViewById(R.id.add_my_app_button);
            if (noinfo != null)
            {
                noinfo.setVisibility(View.INVISIBLE);
            }
        }
        else
        {
            shownoinfo = false;
        }
        
    }
    
    /**
     * Lays out the add button before showing it, so its size comes from the values last passed to
     * setScreenSize.
     */
    public void showEmptyView()
    {
        if (thisView != null)
        {
            layoutAddAppButton();
            noinfo = (RelativeLayout)thisView.findViewById(R.id.add_my_app_button);
            if (noinfo != null)
            {
                noinfo.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            shownoinfo = true;
        }
        
    }
    
    public void addFavorite(AppModel app)
    {
        if (app == null || appList == null)
        {
            return;
        }
        hideEmptyView();
        for (AppModel aItem : appList)
        {
            // Apps are matched by id, so a model whose id is already present only refreshes the
            // grid.
            if (aItem.getAppId().equals(app.getAppId()))
            {
                mAdapter.notifyDataSetChanged();
                return;
            }
        }
        if (app.getIcon() == null)
        {
            BitmapFactory.decodeResource(getResources(), R.drawable.tab_desktop);
        }
        if (appList == null)
        {
            appList = new ArrayList<AppModel>();
        }
        appList.add(app);
        mAdapter.notifyDataSetChanged();
    }
    
    /**
     * The same column and row choice that onCreateView makes from the window's shape.
     */
    public void changeOrientation(int orientation)
    {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            updateGrid(5, 3, orientation);
        }
        else
        {
            updateGrid(4, 4, orientation);
        }
    }
    
    /**
     * Leaves edit mode in both the pager and the adapter, so delete icons hide on redraw, and
     * drops any pending delete.
     */
    public void onPageSwitched()
    {
        if (mDraggableGridViewPager == null || mAdapter == null)
        {
            return;
        }
        mDraggableGridViewPager.resetDragState();
        mDraggableGridViewPager.setEditMode(false);
        MyFavorityAppListAdapter dd = (MyFavorityAppListAdapter)mAdapter;
        dd.setMode(false);
        mAdapter.notifyDataSetChanged();
        beDelete = false;
    }
    
    /**
     * Example: onDelete(2) sets beDelete and the host calls removeFavorite(app, 2, true), which
     * removes index 2. With del false and no pending delete, the app is removed by equality
     * instead.
     */
    public void removeFavorite(AppModel app, int pos, boolean del)
    {
        // A call with del false while a delete is pending clears the flag and removes nothing.
        if ((!del) && beDelete)
        {
            beDelete = false;
            return;
        }
        if (app == null || appList == null)
        {
            return;
        }
        // pos comes from the adapter's delete icon, so it indexes appList directly; the drag state
        // is reset before the list shrinks.
        if (beDelete)
        {
            mDraggableGridViewPager.resetDragState();
            appList.remove(pos);
            mAdapter.notifyDataSetChanged();
            beDelete = false;
        }
        else
        {
            appList.remove(app);
            mAdapter.notifyDataSetChanged();
        }
        // Removing the last app brings back the add button.
        if (appList == null || appList.size() == 0)
        {
            showEmptyView();
        }
        
    }
    
    /**
     * Sizes come from the decor view, falling back to the visible frame while the decor is not
     * laid out yet. gwidth is the shorter side and height the longer. Example: 1920x1080 landscape
     * gives gwidth 1080 and height 1920, 216-pixel items, column spacing 64 and row spacing 76.
     */
    public void updateGrid(int columnNum, int lineNum, int orientation)
    {
        Rect outRect = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
        int width = getActivity().getWindow().getDecorView().getWidth();
        int height = getActivity().getWindow().getDecorView().getHeight();
        if ((width == 0) || (height == 0))
        {
            width = outRect.width();
            height = outRect.height();
        }
        int gwidth = width;
        if (width > height)
        {
            gwidth = height;
        }
        if (width > height)
        {
            height = width;
        }
        // Called on the class, not on the pager instance.
        DraggableGridViewPager.setGrid(columnNum, lineNum);
        // Needs thisView, so updateGrid may only run after onCreateView has inflated it.
        mDraggableGridViewPager =
            (DraggableGridViewPager)thisView.findViewById(R.id.draggable_grid_view_pager);
        mDraggableGridViewPager.setItemWidth((int)(0.2f * gwidth));
        mDraggableGridViewPager.setItemHeight((int)(0.2f * gwidth));
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            mDraggableGridViewPager.setColumnSpacing((int)(0.06f * gwidth));
            mDraggableGridViewPager.setRowSpacing((int)(0.04f * height));
        }
        else
        {
            mDraggableGridViewPager.setColumnSpacing((int)(0.04f * gwidth));
            mDraggableGridViewPager.setRowSpacing((int)(0.06f * height));
        }
        Log.e("xx", "setmGrid " + gwidth + " " + height);
        mDraggableGridViewPager.setAdapter(mAdapter);
        
        mDraggableGridViewPager.setOnPageChangeListener(new OnPageChangeListener()
            {
                
                public void onPageLongPress(int pageIndex)
                {
                }
                
                // Copies the pager's edit mode into the adapter so the delete icons show or hide
                // on redraw.
                @Override
                public void onModeChange(boolean edit)
                {
                    MyFavorityAppListAdapter dd = (MyFavorityAppListAdapter)mAdapter;
                    dd.setMode(edit);
                    mAdapter.notifyDataSetChanged();
                    
                }
                
                @Override
                public void onPageScrollStateChanged(int state)
                {
                    Log.d(TAG, "onPageScrollStateChanged state=" + state);
                }
                
                @Override
                public void onPageScrolled(int position, float positionOffset,
                    int positionOffsetPixels)
                {
                    Log.v(TAG, "onPageScrolled position=" + position + ", positionOffset="
                        + positionOffset + ", positionOffsetPixels=" + positionOffsetPixels);
                }
                
                @Override
                public void onPageSelected(int position)
                {
                    Log.i(TAG, "onPageSelected position=" + position);
                    
                }
            });
        
        mDraggableGridViewPager.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // Taps launch an app only outside edit mode; position indexes appList
                    // directly.
                    if (!mDraggableGridViewPager.isEditMode())
                    {
                        if (listener != null)
                        {
                            listener.onAppItemClick(appList.get(position));
                        }
                    }
                }
                
            });
        
        mDraggableGridViewPager.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
            {
                
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                    long id)
                {
                    // Returning true marks every long click as handled.
                    return true;
                }
                
            });
        
        mDraggableGridViewPager.setOnRearrangeListener(new OnRearrangeListener()
            {
                
                @Override
                public void onRearrange(int oldIndex, int newIndex)
                {
                    
                    Log.i(TAG, "OnRearrangeListener.onRearrange from=" + oldIndex + ", to="
                        + newIndex);
                    // Keeps appList in the order the user dragged the items into.
                    rearRangeAppList(oldIndex, newIndex);
                    mAdapter.notifyDataSetChanged();
                    
                }
                
            });
    }
    
    /**
     * Needs thisView; sizes come from setScreenSize, so calling it before setScreenSize gives zero-sized
     * views.
     */
    public void layoutAddAppButton()
    {
        RelativeLayout bg = (RelativeLayout)thisView.findViewById(R.id.add_my_app_button);
        if (bg != null)
        {
            bg.setOnClickListener(new View.OnClickListener()
                {
                    
                    @Override
                    public void onClick(View v)
                    {
                        if (listener != null)
                        {
                            listener.onSwitchTab();
                        }
                        
                    }
                });
            // Captured before the listener is attached so ACTION_UP can restore it after the
            // highlight color.
            final Drawable background = bg.getBackground();
            bg.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    @SuppressLint("NewApi")
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        if (MotionEvent.ACTION_DOWN == event.getAction())
                        {
                            bg.setBackgroundColor(android.graphics.Color.parseColor("#42d519"));
                        }
                        if (MotionEvent.ACTION_UP == event.getAction())
                        {
                            // setBackground exists from API 16; earlier versions use
                            // setBackgroundDrawable.
                            int sdk = Build.VERSION.SDK_INT;
                            if (sdk >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                            {
                                bg.setBackground(background);
                            }
                            else
                            {
                                bg.setBackgroundDrawable(background);
                            }
                            if (listener != null)
                            {
                                listener.onSwitchTab();
                            }
                        }
                        // Consuming every event keeps the view's own touch handling from running,
                        // so the tab switch comes from the ACTION_UP branch.
                        return true;
                    }
                });
            
        }
        
        ImageView ibtn = (ImageView)thisView.findViewById(R.id.add_app_button);
        if (ibtn != null)
        {
            // Example with 1200x800: the button is 54 by 58 pixels and the right margin is 1200 *
            // 0.0167 = 20.
            RelativeLayout.LayoutParams layoutParamsBtns = new RelativeLayout.LayoutParams((int)(visible_width * btn_addserButtonWidth), (int)(visible_height * this.btn_adduserHeight));
            layoutParamsBtns.rightMargin = (int)(visible_width * btn_addserButtonMarginRight);
            ibtn.setLayoutParams(layoutParamsBtns);
        }
        
        TextView tt = (TextView)thisView.findViewById(R.id.add_app_text);
        if (tt != null)
        {
            final ViewGroup.LayoutParams linearParams = tt.getLayoutParams();
            // The text is given the same height as the button.
            linearParams.height = (int)(visible_height * this.btn_adduserHeight);
            tt.setLayoutParams(linearParams);
        }
    }
    
    /**
     * The order matters: the view is inflated first and the adapter built next, because updateGrid
     * needs both. The adapter width is set last, from the window's shorter side.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        thisView = inflater.inflate(R.layout.fragment_item2, null);
        if (shownoinfo)
        {
            showEmptyView();
        }
        else
        {
            hideEmptyView();
        }
        // Any earlier list is replaced by a new empty one each time the view is created.
        appList = new ArrayList<AppModel>();
        mAdapter =
            new MyFavorityAppListAdapter(this.getActivity(), R.layout.draggable_grid_item,
                appList);
        ((MyFavorityAppListAdapter)mAdapter).setListner(this);
        int ht = 0, wd = 0;
        Rect outRect = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
        wd = getActivity().getWindow().getDecorView().getWidth();
        ht = getActivity().getWindow().getDecorView().getHeight();
        if ((wd == 0) || (ht == 0))
        {
            wd = outRect.width();
            ht = outRect.height();
        }
        
        // Shorter window side, later passed to the adapter to size icons and text.
        int sizew = wd;
        if (wd > ht)
        {
            sizew = ht;
        }
        // The window's shape is used as the orientation.
        int orientation = (wd > ht) ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            updateGrid(5, 3, orientation);
        }
        else
        {
            updateGrid(4, 4, orientation);
        }
        ((MyFavorityAppListAdapter)mAdapter).setVisbleWidth(sizew);
        return thisView;
    }
    
    /**
     * viewID is the item position that the adapter stores as the delete icon's id. The pending
     * delete is flagged only if a listener is set, and the actual removal is left to
     * removeFavorite.
     */
    @Override
    public void onDelete(int viewID)
    {
        if (appList != null)
        {
            // Positions outside the list are ignored.
            if (viewID < appList.size())
            {
                AppModel app = appList.get(viewID);
                if (listener != null)
                {
                    beDelete = true;
                    listener.onDeleteFavorite(app, viewID);
                }
            }
            
            // The empty check runs whether or not a delete was requested.
            if (appList == null || appList.size() == 0)
            {
                showEmptyView();
            }
        }
    }
    
    /**
     * Moves one item; example: [A,B,C,D] with 0 to 2 becomes [B,C,D] and then [B,C,A,D]. Calls
     * with an index out of range do nothing.
     */
    public void rearRangeAppList(int oldIndex, int newIndex)
    {
        if (appList == null)
        {
            return;
        }
        if (oldIndex < 0 || newIndex < 0 || oldIndex >= appList.size() || newIndex >= appList.size())
        {
            return;
        }
        AppModel ap = appList.get(oldIndex);
        appList.remove(oldIndex);
        appList.add(newIndex, ap);
        ((MyFavorityAppListAdapter)mAdapter).setData(appList);
    }
    
    public void setFavoriteListener(myFavoriteListener param)
    {
        this.listener = param;
    }
    
    /**
     * Stores the size only; it takes effect on the next layoutAddAppButton, which showEmptyView
     * calls.
     */
    public void setScreenSize(float width, float height)
    {
        visible_width = width;
        visible_height = height;
    }
    
}
