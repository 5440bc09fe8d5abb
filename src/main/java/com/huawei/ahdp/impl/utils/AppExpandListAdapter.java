/*
 * Feeds an ExpandableListView with groups of apps, each row showing an icon, a name and a favorite
 * star. Group and child data are two parallel lists indexed by group position, and reads of the
 * child lists are guarded by a private lock. Row sizes and paddings are fractions of the screen
 * width, so setScreenWidth should be called before rows are first created. A touch on a star flips
 * its image and reports the app to the registered listener, which owns any change to the stored
 * favorite state.
 */
package com.huawei.ahdp.impl.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.wi.cs.Group;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.wi.cs.AppModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 可展开的listView的适配器
 *
 */

public class AppExpandListAdapter extends BaseExpandableListAdapter {
    /**
     * 组元素数据列表
     */
    private ArrayList<Group> groups;
    /**
     * 子元素数据列表
     */
    private ArrayList<List<AppModel>> childLists;
    private LayoutInflater inflater;
    /***
     * 屏幕宽度
     */
    private int screenWidth = 0;

    /**
     * Fractions of screen width, in order: the group text indent, the favorite icon side, and the
     * favorite icon padding.
     */
    private float groupPaddingRatio = 0.025f;
    private float iconSizeRatio = 0.108f;
    private float iconPaddingRatio = 0.022f;
    /**
     * 自定义日志标签
     */
    private String logTag = "AppExpandListAdapter";
    /**
     * 添加一个锁对象
     */
    private final Object lock = new Object();

    /**
    * 自定义监听接口对象
    */
    private allAppExpandListListener listener = null;

    /**
     * Replaces both list references without copying them and without taking the lock; the adapter
     * raises no data-change notification of its own.
     */
    public void setData(ArrayList<Group> groups, ArrayList<List<AppModel>> childs) {
        this.groups = groups;
        this.childLists = childs;
    }

    /**
     * 设置监听回调接口
     * @param listener 回调接口
     */
    public void setListener(allAppExpandListListener listener) {
        this.listener = listener;
    }

    /**
     * 实例化父项和子项的数据集合，和实例化inflater
     * @param context Context
     * @param groups 父级列表
     * @param childLists 子级列表
     */
    public AppExpandListAdapter(Context context, ArrayList groups, ArrayList childLists) {
        // The inflater is created once from the given context and reused for every row.
        inflater = LayoutInflater.from(context);
        this.groups = groups;
        this.childLists = childLists;
    }

    /**
     * 设置屏幕宽度
     * @param width 屏幕宽度
     */
    public void setScreenWidth(int width) {
        this.screenWidth = width;
    }

    /**
     * 获取指定组位置id
     * @param groupPosition 组位置
     * @return 组id
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * 获取指定组指定子组件id
     * @param groupPosition 组位置
     * @param childPosition 子组件位置
     * @return 子组件id
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids equal the child position within its group, so the same child id appears in
        // every group.
        return  childPosition;
    }

    /**
     * 获取组位置获取组包中的所有数据
     * @param groupPosition 组位置
     * @return 获取指定组位置的数据
     */
    @Override
    public Object getGroup(int groupPosition) {
        // An out-of-range position gives null instead of an exception, and getGroupView checks for
        // that.
        if (groupPosition >= 0 && groupPosition < groups.size()) {
            return groups.get(groupPosition);
        }
        return null;
    }

    /**
     * 获取组位置和子组件位置获取item中的数据
     * @param groupPosition  组位置
     * @param childPosition  子组件位置
     * @return  指定位置的数据 AppModel
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        synchronized (lock) {
            // A position beyond the current data returns null.
            if (groupPosition < childLists.size() && childPosition < childLists.get(groupPosition).size()
                && groupPosition >= 0 && childPosition >= 0) {
                return childLists.get(groupPosition).get(childPosition);
            }
        }
        return null;
    }

    /**
     * 获取指定列组件数量
     * @return  组件数量
     */
    @Override
    public int getGroupCount() {
        return groups.size();
    }

    /**
     * 指定分组的子组件地数量
     * @param groupPosition  组位置
     * @return  返回子组件数量 int
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        synchronized (lock) {
            if (groupPosition >= 0
                && groupPosition < childLists.size()) {
                // A group with no entry in the child list reports zero children, so it expands to
                // nothing.
                return childLists.get(groupPosition).size();
            }
        }
        return 0;
    }

    /**
     * 组和子item是否持有稳定的ID, 就是说底层数据的改变不会影响到它们
     * @return 布尔区别 true
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * 是否指定位置的孩子是可选的
     * @param groupPosition 组位置
     * @param childPosition 子组件位置
     * @return 是否指定位置的孩子，如果是可以选择的返回 true
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Holds the views cached on each inflated child row, plus the group index of the row it
     * currently shows, which the star's touch listener reads at touch time.
     */
    class ChildHolder {
        ImageView icon;
        TextView name;
        ImageView favorite;
        View.OnTouchListener touchListener;
        int groupPosition;
    }

    class GroupHolder {
        TextView title;
    }

    /**
     * 获取显示指定分组的视图 此处为组件的名字
     * @param groupPosition 组位置
     * @param isExpanded 该组是展开状态还是伸缩状态
     * @param convertView 重用已有的视图对象
     * @param parent 返回的视图对象始终依附于的视图组
     * @return 返回一个视图对象
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupHolder groupHolder;
        // A recycled view already carries its holder in its tag, so the layout is inflated only
        // when no view is passed in.
        if (convertView == null) {
            groupHolder = new GroupHolder();
            // 获取组界面布局的显示
            convertView = inflater.inflate(R.layout.group_app, null);
            groupHolder.title = (TextView) convertView.findViewById(R.id.group_text);
            convertView.setTag(groupHolder);
        } else {
            groupHolder = (GroupHolder) convertView.getTag();
        }
        if (getGroup(groupPosition) != null) {
            // 设置组布局显示的内容
            groupHolder.title.setText(((Group) getGroup(groupPosition)).getName());
        }
        //左侧缩进按屏幕宽度比例计算,单位是像素
        if (groupHolder.title != null) {
            // The indent is rounded to the nearest pixel: at a width of 1080 pixels it is 1080 ×
            // 0.025 = 27, plus 0.5, truncated to 27. A width of zero leaves no indent.
            groupHolder.title.setPadding((int)(screenWidth * groupPaddingRatio + 0.5f), 0, 0, 0);
        }

        return convertView;
    }

    /**
     * 获取一个视图对象，显示指定组中的指定子元素数据
     *
     * @param groupPosition 组位置
     * @param childPosition 子组件位置
     * @param isLastChild  子元素是否处于组中的最后一个 true最后一个
     * @param convertView  重用已有的视图(View) 对象
     * @param parent  返回的视图(View)对象始终依附于的视图组
     * @return 子组件的view
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildHolder childHolder;
        // 只为创建的新视图设置监听器
        if (convertView == null) {
            // The final copy lets the listener below reach this holder, whose fields are rewritten
            // on every bind.
            final ChildHolder holder = new ChildHolder();
            childHolder = holder;
            convertView = inflater.inflate(R.layout.child_app, null);
            childHolder.icon = (ImageView) convertView.findViewById(R.id.appIcon);
            childHolder.name = (TextView) convertView.findViewById(R.id.appName);
            childHolder.favorite = (ImageView) convertView.findViewById(R.id.all_appHeart);

            /*点击收藏按钮响应事件*/
            childHolder.touchListener = new View.OnTouchListener() {
                // There is one listener per inflated row, kept across recycling; it looks up the
                // app from holder.groupPosition and the star's id at touch time, so it follows the
                // row's current content.
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (listener != null) {
                            AppModel app = (AppModel) (getChild(holder.groupPosition, v.getId()));
                            if (app != null) {
                                // The image is flipped from the current flag before the callback,
                                // since the adapter never changes the flag itself; a flag of 0
                                // turns the star filled.
                                if (app.getFavoriteFlag() == 0) {
                                    ((ImageView) v).setImageResource(R.drawable.wujiaoxingfill);
                                } else {
                                    ((ImageView) v).setImageResource(R.drawable.wujiaoxing);
                                }
                                listener.onFavoriteClick(v, v.getId(), app);
                            } else {
                                Log.e(logTag, "childHolder OnTouchListener app is null");
                            }
                        }
                    }
                    // Every touch event is consumed, so the star never passes touches on to the
                    // row beneath it.
                    return true;
                }
            };
            if (childHolder.name != null) {
                childHolder.name.setSingleLine();
            }
            if (childHolder.favorite != null) {
                // Icon side and padding are fixed when the row is inflated: at 1080 pixels the
                // side is 1080 × 0.108 + 0.5 = 117.14, cast to 117, and the padding is 23.76 +
                // 0.5, cast to 24.
                int imageWidth = (int) (screenWidth * iconSizeRatio + 0.5f);
                int padding = (int) (screenWidth * iconPaddingRatio + 0.5f);
                ViewGroup.LayoutParams layoutParams = childHolder.favorite.getLayoutParams();
                layoutParams.height = imageWidth;
                layoutParams.width = imageWidth;
                childHolder.favorite.setLayoutParams(layoutParams);
                childHolder.favorite.setPadding(padding, padding, padding, padding);
            }
            convertView.setTag(childHolder);
        } else {
            childHolder = (ChildHolder) convertView.getTag();
        }
        // A row bound to a position with no data keeps whatever icon, name and star a recycled
        // view last showed.
        if (getChild(groupPosition, childPosition) == null) {
            return convertView;
        }
        AppModel app = ((AppModel) getChild(groupPosition, childPosition));
        if (app == null) {
            return convertView;
        }
        if (app.getIcon() == null) {
            childHolder.icon.setImageResource(R.drawable.float_cam);
        } else {
            childHolder.icon.setImageBitmap(((AppModel) getChild(groupPosition, childPosition)).getIcon());
        }
        // Flag 0 shows the outline star and any other value shows the filled one, matching the
        // flip done on touch.
        if (((AppModel) getChild(groupPosition, childPosition)).getFavoriteFlag() == 0) {
            childHolder.favorite.setImageResource(R.drawable.wujiaoxing);
        } else {
            childHolder.favorite.setImageResource(R.drawable.wujiaoxingfill);
        }
        childHolder.favorite.setOnTouchListener(childHolder.touchListener);
        // The child position is stored as the star view's id, and the touch listener reads it back
        // both to find the app and as the position it reports.
        childHolder.favorite.setId(childPosition);
        childHolder.groupPosition = groupPosition;

        if (getChild(groupPosition, childPosition) == null) {
            return convertView;
        }
        childHolder.name.setText(((AppModel) getChild(groupPosition, childPosition)).getName());
        return convertView;
    }

    /**
     * 自定义监听接口
     */
    public interface allAppExpandListListener {
        /**
         * 点击收藏图片回调
         * @param v    view对象
         * @param pos  点击位置
         * @param app  应用
         */
        void onFavoriteClick(View v, int pos, AppModel app);
    }
}
