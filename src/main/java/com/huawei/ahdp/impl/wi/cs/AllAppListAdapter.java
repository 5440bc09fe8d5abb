/*
 * Supplies one row per AppModel for the flat app list, showing its icon, name and a heart icon for
 * the favorite flag. Row sizes are fractions of the screen size given by setScreenSize and are
 * fixed when a row view is first inflated; recycled rows keep them and only rebind icon, text and
 * heart. A touch on the heart reports the row position, carried as the heart view's id, to the
 * allAppListListener.
 */
package com.huawei.ahdp.impl.wi.cs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.ahdp.R;
import com.huawei.ahdp.wi.cs.AppModel;

import java.util.ArrayList;

/**
 * AllAppListAdapter.<br>
 * 
 */
public class AllAppListAdapter extends BaseAdapter
{
    /**
     * All app list listener.<br>
     */
    public interface allAppListListener
    {
        /**
         * On favorite click.<br>
         * 
         * @param v v
         * @param position position
         */
        void onFavoriteClick(View v, int position);
    }
    
    /**
     * Caches a row's child views and one heart touch listener, stored as the row's tag so recycled
     * rows skip findViewById and reuse the listener.
     */
    private static class allAppHolder
    {
        RelativeLayout rootLayout;
        
        RelativeLayout appLayout;
        
        ImageView icon;
        
        TextView info;
        
        ImageView heart;
        
        View.OnTouchListener heartTouchListener;
    }
    
    private LayoutInflater inflater;
    
    /**
     * Same list object the caller passed in; setApps swaps it without notifying, so callers call
     * notifyDataSetChanged themselves.
     */
    private ArrayList<AppModel> apps = null;
    
    /**
     * allappadapter中，单个app的相对布局占屏幕小边的比例
     */
    private float appLayoutPaddingRatio = (float)(3.0 / 120);
    
    /**
     * allappadapter中，单个app的应用图标占屏幕小边的比例
     */
    private float iconSizeRatio = 0.083F;
    
    /**
     * 应用名称左面padding占屏幕小边的比例
     */
    private float infoPaddingRatio = (float)(3.0 / 120);
    
    /**
     * 表示是否收藏的爱心占屏幕小边的比例
     */
    private float heartSizeRatio = 0.108F;
    
    /**
     * 爱心周围的padding占屏幕小边的比例
     */
    private float heartPaddingRatio = 0.022F;
    
    // 当前屏幕边长中的最小值
    private int screenSize;
    
    private allAppListListener listener = null;
    
    /**
     * Constructor.<br>
     * 
     * @param context context
     * @param apps apps
     */
    public AllAppListAdapter(Context context, ArrayList<AppModel> apps)
    {
        inflater = LayoutInflater.from(context);
        this.apps = apps;
    }
    
    /**
     * Set app.<br>
     * 
     * @param apps apps
     */
    public void setApps(ArrayList<AppModel> apps)
    {
        this.apps = apps;
    }
    
    /**
     * Set All App List Listener.<br>
     * 
     * @param listener listener
     */
    public void setListener(allAppListListener listener)
    {
        this.listener = listener;
    }
    
    /**
     * Set Screen Size.<br>
     * 
     * @param screenSize screenSize
     */
    public void setScreenSize(int screenSize)
    {
        // Read only when a new row is inflated, so it must be set before the list first draws;
        // with 0 every computed size is 0.
        this.screenSize = screenSize;
    }
    
    @Override
    public int getCount()
    {
        // A null list shows as empty.
        if (apps != null)
        {
            return apps.size();
        }
        else
        {
            return 0;
        }
    }
    
    @Override
    public Object getItem(int position)
    {
        if (apps != null)
        {
            return apps.get(position);
        }
        else
        {
            return null;
        }
    }
    
    @Override
    public long getItemId(int position)
    {
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // apps is indexed directly; the list view calls this only for positions below getCount,
        // which is 0 while apps is null.
        AppModel application = apps.get(position);
        allAppHolder holder;
        if (convertView == null)
        {
            holder = new allAppHolder();
            convertView = inflater.inflate(R.layout.allapplistadpter, null);
            holder.rootLayout = (RelativeLayout)convertView.findViewById(R.id.allapprootLayout);
            holder.appLayout = (RelativeLayout)convertView.findViewById(R.id.all_appLayout);
            holder.icon = (ImageView)convertView.findViewById(R.id.all_appIcon);
            holder.info = (TextView)convertView.findViewById(R.id.all_appInfo);
            holder.heart = (ImageView)convertView.findViewById(R.id.all_appHeart);
            holder.heartTouchListener = new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    // The row position comes from the view id that getView sets on the heart. When
                    // the flag is 0 the heart switches at once to the image getView uses for a
                    // nonzero flag, and the reverse; the flag itself is not changed here.
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        if (listener != null)
                        {
                            if (apps.get(v.getId()).getFavoriteFlag() == 0)
                            {
                                ((ImageView)v).setImageResource(R.drawable.wujiaoxingfill);
                            }
                            else
                            {
                                ((ImageView)v).setImageResource(R.drawable.wujiaoxing);
                            }
                            
                            listener.onFavoriteClick(v, v.getId());
                        }
                        return true;
                    }
                    
                    // Every touch event on the heart is consumed, so it never reaches the row's
                    // own click handling.
                    return true;
                }
            };
            
            /*
             * 设置单个app的布局，应用图标，应用名字的文本框，爱心布局
             */
            int padding = 0;
            if (holder.appLayout != null)
            {
                // With screenSize 1080: row padding 3/120 * 1080 + 0.5 gives 27 px, icon 0.083 *
                // 1080 + 0.5 gives 90 px, heart 0.108 * 1080 + 0.5 gives 117 px with 24 px
                // padding.
                padding = (int)(appLayoutPaddingRatio * screenSize + 0.5f);
                holder.appLayout.setPadding(0, padding, 0, padding);
            }
            
            if (holder.icon != null)
            {
                int size = (int)(iconSizeRatio * screenSize + 0.5f);
                
                ViewGroup.LayoutParams lp = holder.icon.getLayoutParams();
                lp.height = size;
                lp.width = size;
                holder.icon.setLayoutParams(lp);
            }
            
            if (holder.info != null)
            {
                padding = (int)(infoPaddingRatio * screenSize + 0.5f);
                holder.info.setPadding(padding, 0, 0, 0);
            }
            
            if (holder.heart != null)
            {
                int size = (int)(heartSizeRatio * screenSize + 0.5f);
                int heartPadding = (int)(heartPaddingRatio * screenSize + 0.5f);
                
                ViewGroup.LayoutParams lp = holder.heart.getLayoutParams();
                lp.height = size;
                lp.width = size;
                holder.heart.setLayoutParams(lp);
                holder.heart.setPadding(heartPadding, heartPadding, heartPadding, heartPadding);
            }
            /*
             * 布局结束
             */
            convertView.setTag(holder);
        }
        else
        {
            holder = (allAppHolder)convertView.getTag();
        }
        
        // An app without a bitmap falls back to a built-in drawable.
        if (application.getIcon() == null)
        {
            holder.icon.setImageResource(R.drawable.tab_desktop);
        }
        else
        {
            holder.icon.setImageBitmap(application.getIcon());
        }
        
        holder.icon.setBackgroundResource(R.drawable.corners_bg);
        holder.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        holder.info.setText(application.getName());
        
        // The heart image is redrawn from the flag on every bind, which overrides any image set by
        // an earlier touch on this recycled view.
        if (application.getFavoriteFlag() == 0)
        {
            holder.heart.setImageResource(R.drawable.wujiaoxing);
        }
        else
        {
            holder.heart.setImageResource(R.drawable.wujiaoxingfill);
        }
        
        holder.heart.setOnTouchListener(holder.heartTouchListener);
        // The id is reset on every bind because recycled views move between positions; the shared
        // touch listener reads it.
        holder.heart.setId(position);
        return convertView;
    }
}
