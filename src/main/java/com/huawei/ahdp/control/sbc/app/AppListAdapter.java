/*
 * Binds each App entry into one row of the app list. The name is shortened, a bundled default icon
 * is used when the entry has none, and the icon is scaled to sit inside a fixed square.
 * CommonBaseAdapter inflates the row layout and calls bindAppView for each position, and the
 * holder's cached lookups supply the name and picture views.
 */
package com.huawei.ahdp.control.sbc.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.ahdp.control.DisplayUtil;
import com.huawei.ahdp.control.sbc.common.BaseViewHolder;
import com.huawei.ahdp.control.sbc.common.CommonBaseAdapter;
import com.huawei.ahdp.core.R;
import com.huawei.ahdp.utils.BitmapUtils;
import com.huawei.ahdp.wi.cs.App;

public class AppListAdapter extends CommonBaseAdapter<App> {
    /**
     * Kept for decoding the default icon resource and for the dip-to-pixel conversion in
     * bindAppView.
     */
    private Context context2;

    public AppListAdapter(Context context, RecyclerView recyclerView) {
        super(context, recyclerView, R.layout.item_app_view);
        this.context2 = context;
    }

    /**
     * Nothing is set when the entry has no app info, so a recycled row keeps whatever it showed
     * before.
     */
    public void bindAppView(BaseViewHolder holder, App entry) {

        if (entry.getAppinfo() != null) {
            String appName = entry.getAppinfo().getName();
            // Names longer than five characters are cut to the first five plus "...": "Calculator"
            // becomes "Calcu...", while "Notes" is left as is.
            if (appName.length() > 5) {
                appName = appName.substring(0, 5) + "...";
            }
            TextView nameView = holder.findView(R.id.tv_app_name);
            if (nameView != null) {
                nameView.setText(appName);
            }

            Bitmap bitmap = entry.getAppinfo().getIcon();
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(this.context2.getResources(), R.drawable.sbc_app_list_default);
            }

            int width = bitmap.getWidth();
            View picView = holder.findView(R.id.iv_app_pic);
            // The picture view is forced to a 50 dp square, converted to pixels for this screen.
            int size = DisplayUtil.dip2px(this.context2, 50.0F);
            ViewGroup.LayoutParams para = picView.getLayoutParams();
            para.height = size;
            para.width = size;

            picView.setLayoutParams(para);
            // The scale makes the icon's width 80% of the square. With a 150 px square and a 100
            // px wide icon, 150/100 = 1.5, times 0.8 = 1.2, so the icon is 120 px wide. A zero
            // width skips scaling and the image view is left untouched, which also avoids dividing
            // by zero.
            if (width > 0) {
                ImageView iconView = holder.findView(R.id.iv_app_pic);
                float scale = (float) size / (float) width;
                scale = scale * 0.8f;//缩小一点
                bitmap = BitmapUtils.bitmapScale(bitmap,
                        scale);
                if (iconView != null) {
                    iconView.setImageBitmap(bitmap);
                }
            }
        }
    }
}
