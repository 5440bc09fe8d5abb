/*
 * Binds favorite apps to grid cells, each with an icon, its name below it and a delete badge shown
 * only in edit mode. All sizes are fractions of visibleWidth, so setVisbleWidth must be called
 * before items are drawn, or they come out zero-sized. Each bind sets the badge's view id to the
 * item's position, and a badge click reports that id to the favorityAdapterLinstener.
 */
package com.huawei.ahdp.wi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.ahdp.R;
import com.huawei.ahdp.service.LibHDP;
import com.huawei.ahdp.wi.cs.AppModel;

import java.util.List;

public class MyFavorityAppListAdapter extends ArrayAdapter<AppModel>
{
    /**
     * onDelete receives the item position stored as the delete icon's id.
     */
    public interface favorityAdapterLinstener
    {
        public void onDelete(int viewID);
    }
    
    /**
     * Caches a row's child views in its tag so recycled rows skip the findViewById lookups.
     */
    class myAppHolder
    {
        ImageView appIcon;
        TextView appInfo;
        ImageView appDeleteIcon;
    }
    
    private int resourceId;
    /**
     * Fractions of visibleWidth; with 1080 the icon cell is 178 pixels, the margin 27 and the text
     * 27 pixels.
     */
    static final float iconSize = 0.166f;
    static final float iconMargin = 0.025f;
    static final float iconInfoSize = 0.025f;
    /**
     * The list given to the constructor, or the one passed to setData; getCount and getView read
     * it.
     */
    private List<AppModel> appList;
    private int visibleWidth = 0;
    private boolean editMode = false;
    favorityAdapterLinstener listner = null;
    /**
     * Holder of the row most recently bound by getView.
     */
    myAppHolder appHolder = null;
    
    public MyFavorityAppListAdapter(Context context, int resource, List<AppModel> objects)
    {
        super(context, resource, objects);
        resourceId = resource;
        appList = objects;
    }
    
    @Override
    public int getCount()
    {
        return appList.size();
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A fresh holder is replaced by the row's tag when the row is recycled.
        appHolder = new myAppHolder();
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService("layout_inflater");
            convertView = inflater.inflate(resourceId, null);
            appHolder.appIcon = (ImageView)convertView.findViewById(R.id.myappIcon);
            appHolder.appInfo = (TextView)convertView.findViewById(R.id.myappInfo);
            appHolder.appDeleteIcon = (ImageView)convertView.findViewById(R.id.myappDeleteIcon);
            // The listener is attached once per inflated row and reads the id at click time, so it
            // reports the position set by the latest bind.
            appHolder.appDeleteIcon.setOnClickListener(new View.OnClickListener()
                {
                    
                    @Override
                    public void onClick(View v)
                    {
                        if (listner != null)
                        {
                            listner.onDelete(v.getId());
                        }
                        
                    }
                });
            convertView.setTag(appHolder);
            
        }
        else
        {
            appHolder = (myAppHolder)convertView.getTag();
        }
        // With no list, only the placeholder icon is set.
        if (appList == null)
        {
            appHolder.appIcon.setImageResource(R.drawable.tab_desktop);
        }
        else
        {
            if (position < appList.size())
            {
                Bitmap bitmap = appList.get(position).getIcon();
                String menuName = appList.get(position).getName();
                
                // 設定AppIcon的相關參數(x,y,width,height)
                int faviconItemWidth = (int)(visibleWidth * iconSize - 0.5f);
                // Both sides are equal, so the cell is square: 1080 * 0.166 - 0.5 = 178.78,
                // truncated to 178.
                int faviconItemHeight = (int)(visibleWidth * iconSize - 0.5f);
                
                RelativeLayout.LayoutParams layoutParamsIcon =
                    new RelativeLayout.LayoutParams(faviconItemWidth, faviconItemHeight);
                // Used only to size the delete badge at twice this value, e.g. 27 gives a 54-pixel
                // square.
                int right_margin = (int)(visibleWidth * iconMargin);
                appHolder.appIcon.setLayoutParams(layoutParamsIcon);
                appHolder.appIcon.setBackgroundResource(R.drawable.corners_bg);
                // A bitmap of width 0 gets no image set in this call.
                if (bitmap.getWidth() != 0)
                {
                    // Both axes get 70% of the cell-to-bitmap width ratio; CENTER then draws the
                    // result centered without further scaling.
                    float scaleWidth = (float)faviconItemWidth / (float)bitmap.getWidth();
                    Bitmap bidn = LibHDP.scaleBitmap(bitmap, scaleWidth * 0.7f, scaleWidth * 0.7f);
                    appHolder.appIcon.setImageBitmap(bidn);
                    appHolder.appIcon.setScaleType(ImageView.ScaleType.CENTER);
                }
                // 設定FaviconInfo的相關參數(x,y,width,height)
                RelativeLayout.LayoutParams format =
                    new RelativeLayout.LayoutParams(faviconItemWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);                
                // Places the name below the icon.
                format.addRule(RelativeLayout.BELOW, R.id.myappIcon);
                appHolder.appInfo.setLayoutParams(format);
                
                appHolder.appInfo.setText(menuName);
                appHolder.appInfo.setTextColor(Color.parseColor("#FFFFFF"));
                // The text size is in pixels, for example 1080 * 0.025 = 27.
                appHolder.appInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(visibleWidth * iconInfoSize));
                appHolder.appInfo.setGravity(Gravity.CENTER_HORIZONTAL);
                
                RelativeLayout.LayoutParams launchDelParams =
                    new RelativeLayout.LayoutParams(right_margin * 2, right_margin * 2);
                appHolder.appDeleteIcon.setLayoutParams(launchDelParams);
                appHolder.appDeleteIcon.setImageResource(R.drawable.delete_app);
                // editMode is set by setMode from the fragment's edit-mode callbacks.
                appHolder.appDeleteIcon.setVisibility(this.editMode ? View.VISIBLE
                    : View.INVISIBLE);
                
            }
        }
        
        // Runs for every bind, replacing the badge's layout id, so the badge is reached through
        // the holder rather than by id.
        appHolder.appDeleteIcon.setId(position);
        return convertView;
        
    }
    
    /**
     * Only swaps the reference; callers must call notifyDataSetChanged themselves.
     */
    public void setData(List<AppModel> list)
    {
        appList = list;
        
    }
    
    public void setListner(favorityAdapterLinstener param)
    {
        this.listner = param;
    }
    
    /**
     * Takes effect when the rows are next bound.
     */
    public void setMode(boolean edit)
    {
        editMode = edit;
    }
    
    public void setVisbleWidth(int width)
    {
        this.visibleWidth = width;
    }
}
