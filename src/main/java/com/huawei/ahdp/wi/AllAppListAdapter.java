/*
 * Feeds a list view with one row per AppModel, showing its icon, its name and a star image for its
 * favorite flag. Rows are recycled through an allAppHolder kept as the view tag. Only a newly
 * inflated row gets a touch listener and sizes from initList, which scales each dimension from
 * visible_width. setVisibleSize must therefore run before the first rows are built. A star tap
 * swaps the image at once and reports the row index to the allAppListListener; the adapter never
 * changes favoriteFlag itself.
 */
package com.huawei.ahdp.wi;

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

import java.util.ArrayList;

public class AllAppListAdapter extends BaseAdapter {
	
	/**
	 * Shared with the caller by reference; null is allowed and gives an empty list.
	 */
	ArrayList<AppModel> appList = null;
	
	/**
	 * Fractions of visible_width that initList uses for row padding, icon side, name indent, star
	 * side and star padding.
	 */
	float	allapprootLayoutPadding = 0.025f;
	float	allappIconSize = 0.083f;
	float	allappInfoPaddingSize = 0.025f;
	float	allappHeartSize = 0.108f;
	float	allappHeartPaddingSize = 0.022f;
	
	/**
	 * Scale for every size in initList, used as pixels; it stays 0 until setVisibleSize is called,
	 * and then every computed size is 0.
	 */
	private int visible_width;
	
	private LayoutInflater inflater;
	
	allAppListListener listener = null;
	
	public AllAppListAdapter(Context context,ArrayList<AppModel> Applist){
		
		inflater = LayoutInflater.from(context);
		appList = Applist;
	}
	
	@Override
	public int getCount() {
		return ((null != appList) ? appList.size():0);
	}

	@Override
	public Object getItem(int position) {
		return ((null != appList) ? appList.get(position):null);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change when the list is replaced or reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		allAppHolder holder;
		AppModel info = appList.get(position);
		if(null == convertView)
		{
			holder = new allAppHolder();

			convertView = inflater.inflate(R.layout.allapplistadpter, null);
			
			holder.allapprootLayout  = (RelativeLayout) convertView.findViewById(R.id.allapprootLayout);
			holder.allappLayout = (RelativeLayout) convertView.findViewById(R.id.all_appLayout);
			holder.appIcon = (ImageView)convertView.findViewById(R.id.all_appIcon);
			holder.appInfo = (TextView) convertView.findViewById(R.id.all_appInfo);
			holder.appHeart = (ImageView) convertView.findViewById(R.id.all_appHeart);
			
			// There is one listener per holder. It finds its row through the star view's id, which
			// getView resets on each bind, so a recycled row reports its current position.
			holder.touchListener = new View.OnTouchListener()
			{
				
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					switch(event.getAction())
			        {
			            case MotionEvent.ACTION_DOWN:
				                {		
				                	// The image shown is the reverse of the flag read at tap time:
				                	// flag 0 switches to wujiaoxingfill, and any other value
				                	// switches to wujiaoxing.
				                	if(listener != null)
				                	{	
				                		//add or remove from appcenter
				                		if(0 == appList.get(v.getId()).getFavoriteFlag())
				                			((ImageView)v).setImageResource(R.drawable.wujiaoxingfill);
				                		else
				                			((ImageView)v).setImageResource(R.drawable.wujiaoxing);
				                		
				                		// The model is not touched here, so the next bind repaints
				                		// the star from whatever favoriteFlag the listener leaves.
				                		listener.onFavorite(v,v.getId());	
				                	}
				                }
				                break;
				            case MotionEvent.ACTION_UP:
				            default:
				                break;
				        }
					// Returning true consumes every action, so the star's own onTouchEvent does
					// not run and no click comes from it.
					return true;
				}
				
			};
			
			// Sizes are applied only here, at inflation, using the visible_width in effect at that
			// moment.
			initList(holder);
			
			convertView.setTag(holder);
		}
		else
			holder = (allAppHolder)convertView.getTag();
		
        // A null bitmap falls back to tab_desktop, so a recycled row never keeps the previous
        // app's icon.
        if (null == info.getIcon())
        	holder.appIcon.setImageResource(R.drawable.tab_desktop);
        else
        	holder.appIcon.setImageBitmap(info.getIcon());
        
        holder.appIcon.setBackgroundResource(R.drawable.corners_bg);
        holder.appIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        
        holder.appInfo.setText(info.getName());
        
        if(0 == info.getFavoriteFlag())
        	holder.appHeart.setImageResource(R.drawable.wujiaoxing);
        else
        	holder.appHeart.setImageResource(R.drawable.wujiaoxingfill);	
        
        holder.appHeart.setOnTouchListener(holder.touchListener);
        // The touch handler reads the position back from this id, so it must be set on every bind.
        holder.appHeart.setId(position);
        
		return convertView;
	}
	
	/**
	 * Each size is visible_width times a fraction, plus 0.5, truncated to the nearest pixel. With
	 * width 1080: the icon is 89.64+0.5, which gives 90; the star is 116.64+0.5, which gives 117;
	 * the star padding is 23.76+0.5, which gives 24. Views missing from the layout are skipped.
	 */
	void initList(allAppHolder holder){
		if (holder.allappLayout != null) {
			int rootLayoutPadding;
			rootLayoutPadding = (int) (visible_width * this.allapprootLayoutPadding + 0.5f);
			holder.allappLayout.setPadding(0, rootLayoutPadding, 0, rootLayoutPadding);
		}
		if (holder.appIcon != null) {
			int iconSize;
			iconSize = (int) (visible_width * this.allappIconSize + 0.5f);
			ViewGroup.LayoutParams params = holder.appIcon.getLayoutParams();

			params.height = iconSize;
			params.width = iconSize;

			holder.appIcon.setLayoutParams(params);
		}
		if (holder.appInfo != null) {
			int infoPadding;
			infoPadding = (int) (visible_width * this.allappInfoPaddingSize + 0.5f);
			holder.appInfo.setPadding(infoPadding, 0, 0, 0);
		}
		if (holder.appHeart != null) {
			int heartSize;
			int heartPadding;
			heartSize = (int) (visible_width * this.allappHeartSize + 0.5f);
			heartPadding = (int) (visible_width * this.allappHeartPaddingSize + 0.5f);
			ViewGroup.LayoutParams params = holder.appHeart.getLayoutParams();

			params.height = heartSize;
			params.width = heartSize;
			holder.appHeart.setLayoutParams(params);
			holder.appHeart.setPadding(heartPadding, heartPadding, heartPadding, heartPadding);
		}
	}
	
	/**
	 * Only swaps the reference; rows on screen keep their content until the list view rebinds
	 * them.
	 */
	public void setIconList(ArrayList<AppModel> list) {
		appList = list;	
	}
	
	public void setListener(allAppListListener the_listener)
	{
		listener = the_listener;
	}
	
	public void setVisibleSize(int width) {
		visible_width = width;
	}	
	
	class allAppHolder {
		RelativeLayout		allapprootLayout;
		RelativeLayout		allappLayout;
		ImageView			appIcon;
		TextView			appInfo;
		ImageView			appHeart;
		boolean				bDown;
		View.OnTouchListener	touchListener;
	}
	
	public interface allAppListListener
	{
	    public void onFavorite(View sender,int position);
	}
}
