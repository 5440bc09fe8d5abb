/*
 * Shows the apps either as a flat list or, when any app has a category name, as an expandable list
 * grouped by category and group id, and filters both as the user types in the search box.
 * setAllApps builds the adapters and the parallel header and child lists; each text change
 * refilters, regroups the matches and expands some groups. Row, child and favorite clicks are
 * resolved to an AppModel and passed to the allAppListener set by the host. Sizes are fractions of
 * the window's shorter side measured in onCreateView, and data given before that view exists is
 * applied in onResume.
 */
package com.huawei.ahdp.impl.wi.cs;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.utils.AppExpandListAdapter;
import com.huawei.ahdp.utils.ChineseToPinYin;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.wi.cs.AppModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Fragment of all App.<br>
 * 
 */
public class AllAppFragment extends Fragment implements AllAppListAdapter.allAppListListener,
    AppExpandListAdapter.allAppExpandListListener, ExpandableListView.OnChildClickListener,
    ExpandableListView.OnGroupClickListener
{
    /**
     * 
     * All app listener.<br>
     * 
     */
    public interface allAppListener
    {
        /**
         * On app favorite click.<br>
         * 
         * @param v v
         * @param position position
         * @param app app
         * @return result
         */
        boolean onAppFavoriteClick(View v, int position, AppModel app);
        
        /**
         * On app selected.<br>
         * 
         * @param position position
         * @param app app
         */
        void onAppSelected(int position, AppModel app);
    }
    
    /**
     * Taken from the inflated view in onCreateView; setAllApps returns early while this is still
     * null, after storing the list.
     */
    private Context context = null;
    
    /**
     * Host callback set by setAllAppListener; every click handler checks it for null and does
     * nothing without it.
     */
    private allAppListener listener = null;
    
    private ListView listView = null;
    
    /**
     * 列表中item之间的分割条占屏幕短边边长的比例
     */
    private float listDividerRatio = 0.0167F;
    
    /**
     * 列表底部padding占屏幕短边边长的比例
     */
    private float listBottomPaddingRatio = (float)(3.0 / 120);
    
    /**
     * AllAppFragment的LinearLayout
     */
    private LinearLayout allAppLayout = null;
    
    /**
     * allAppFragment中LinearLayout的padding 占屏幕小边比例
     */
    private float allAppLayoutPaddingRatio = 0.067F;
    
    /**
     * Search布局RelativeLayout
     */
    private RelativeLayout searchLayout = null;
    
    /**
     * Search布局RelativeLayout的padding 占屏幕小边比例
     */
    private float searchLayoutPaddingRatio = 0.0167F;
    
    /**
     * Search的放大镜图片
     */
    private ImageView searchIcon = null;
    
    /**
     * Search图标占屏幕小边的比例
     */
    private float searchIconSizeRatio = (float)(3.0 / 75);
    
    /**
     * Search的编辑框
     */
    private EditText searchEdit = null;
    
    /**
     * 编辑框高度占屏幕小边的比例
     */
    private float searchEditHeightRatio = (float)(3.0 / 75);
    
    /**
     * 编辑框字体占屏幕小边的比例
     */
    private float searchEditTextSizeRatio = 0.033F;
    
    /**
     * 间隔区域
     */
    private View internalView = null;
    
    /**
     * 间隔区域的高度占屏幕小边的比例
     */
    private float internalViewHeightRatio = 0.033F;
    
    /**
     * Search的下划线
     */
    private View searchUnderline = null;
    
    /**
     * 下划线宽度占屏幕短边边长的比例
     */
    private float searchUnderlineHeightRatio = 0.0167F;
    
    // 当前屏幕边长中的最小值
    private int screenMinSize;
    
    /**
     * Flat-list adapter, rebuilt on each setAllApps call once the view exists; updateAppList does
     * nothing while it is null.
     */
    AllAppListAdapter adapter = null;
    
    /**
     * Last non-null list given to setAllApps; the flat search filter starts from this list.
     */
    ArrayList<AppModel> allApps = null;
    
    /**
     * Result of the latest flat search; list clicks and flat favorite clicks index into it by row
     * position, so it must match what the flat adapter shows.
     */
    ArrayList<AppModel> filteredApps = null;
    
    /**
     * Current search box text, also read by filterAllApps.
     */
    String searchKeyword = null;
    
    private TextView noAppText = null;
    
    private View rootView = null;
    
    /**
     * Remembers a show or hide request made before onCreateView; onCreateView replays it once
     * rootView is set.
     */
    private boolean noAppTextPending = false;
    
    private PinnedHeaderExpandableListView expandableList = null;
    
    AppExpandListAdapter expandAdapter = null;
    
    /**
     * Set only when setAllApps finds a categorized app; while null, searching updates the flat
     * list alone.
     */
    ArrayList<AppModel> sourceApps = null;
    
    /**
     * Group headers for the unfiltered grouped view; index i of this list pairs with index i of
     * groupChildren.
     */
    private ArrayList<Group> groups = new ArrayList<Group>();
    
    private ArrayList<List<AppModel>> groupChildren = new ArrayList<List<AppModel>>();
    
    /**
     * Apps from sourceApps that pass the current search, before being regrouped.
     */
    List<AppModel> matchedApps = null;
    
    /**
     * Headers and children for the filtered grouped view, rebuilt in place by fillMatchedGroups
     * with the same index pairing as groups and groupChildren.
     */
    ArrayList<Group> matchedGroups = new ArrayList<Group>();
    
    ArrayList<List<AppModel>> matchedChildren = new ArrayList<List<AppModel>>();
    
    /**
     * Children currently bound to the expand adapter.
     */
    private ArrayList<List<AppModel>> shownChildren = groupChildren;
    
    /**
     * Select apps by iconApps.<br>
     * 
     * @param iconApps iconApps
     * @return LinkedHashMap
     */
    final LinkedHashMap<String, List<AppModel>> groupAppsByCategory(List<AppModel> iconApps)
    {
        // Keys are the category name and group id joined by a vertical bar, for example category
        // Office with group id 3 gives Office|3, so equal names in different groups stay separate;
        // LinkedHashMap keeps the order in which each key first appeared.
        LinkedHashMap<String, List<AppModel>> map = new LinkedHashMap<String, List<AppModel>>();
        
        // A null list gives null while an empty list gives an empty map; callers test for null.
        if (iconApps == null)
        {
            return null;
        }
        String newKey = null;
        List<AppModel> defaultApps = new ArrayList<AppModel>();
        
        for (int i = 0; i < iconApps.size(); i++)
        {
            AppModel app = iconApps.get(i);
            List<AppModel> apps;
            String key = app.getAppCgyName();
            newKey = key + "|" + app.getAppGroupId();
            // Apps without a category all share one list stored under the localized default group
            // name; putting the same list again keeps that key's first position in the map.
            if (null != key)
            {
                // 若应用分类的HashMap中存在该key
                if (map.containsKey(newKey))
                {
                    apps = map.get(newKey);
                    apps.add(app);
                }
                // 否则，创建新的key与value
                else
                {
                    apps = new ArrayList<AppModel>();
                    apps.add(app);
                    map.put(newKey, apps);
                }
            }
            else
            {
                defaultApps.add(app);
                map.put(getString(R.string.default_group), defaultApps);
            }
        }
        
        return map;
    }
    
    /**
     * hide nodata Image.<br>
     */
    public void hideNoAppText()
    {
        // Before the view exists only the pending flag is cleared; afterwards the label is looked
        // up each time.
        if (rootView != null)
        {
            noAppText = (TextView)rootView.findViewById(R.id.noapp_text);
            if (noAppText != null)
            {
                noAppText.setVisibility(View.INVISIBLE);
            }
        }
        else
        {
            noAppTextPending = false;
        }
    }
    
    /**
     * show no data Image.<br>
     */
    public void showNoAppText()
    {
        if (rootView != null)
        {
            noAppText = (TextView)rootView.findViewById(R.id.noapp_text);
            if (noAppText != null)
            {
                noAppText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            // Stored for onCreateView, which calls showNoAppText again once the view is inflated.
            noAppTextPending = true;
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View fragmentView = inflater.inflate(R.layout.fragment_item3, null);
        rootView = fragmentView;
        // Applies any show or hide request made before the view existed.
        if (noAppTextPending)
        {
            showNoAppText();
        }
        else
        {
            hideNoAppText();
        }
        context = fragmentView.getContext();
        listView = (ListView)fragmentView.findViewById(R.id.allApplist);
        allAppLayout = (LinearLayout)fragmentView.findViewById(R.id.allAppLayout);
        searchLayout = (RelativeLayout)fragmentView.findViewById(R.id.searchLayout);
        searchIcon = (ImageView)fragmentView.findViewById(R.id.searchIcon);
        searchEdit = (EditText)fragmentView.findViewById(R.id.serchEdit);
        internalView = fragmentView.findViewById(R.id.internalView);
        searchUnderline = fragmentView.findViewById(R.id.searchunderline);
        expandableList = (PinnedHeaderExpandableListView)fragmentView.findViewById(R.id.expandablelist);
        
        // The shorter side of the visible window frame is the base for every size below, so the
        // layout scales the same in portrait and landscape.
        Rect frame = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        if (frame.width() > frame.height())
        {
            screenMinSize = frame.height();
        }
        else
        {
            screenMinSize = frame.width();
        }
        
        int padding = 0;
        /*
         * allApp的布局
         */
        if (allAppLayout != null)
        {
            // Adding 0.5 before the cast rounds to the nearest pixel; with screenMinSize 1080 this
            // padding is 0.067 * 1080 = 72.36, giving 72.
            padding = (int)(allAppLayoutPaddingRatio * screenMinSize + 0.5f);
            
            allAppLayout.setPadding(padding, padding, padding, padding);
        }
        /*
         * 设置search布局与search图标的大小和padding
         */
        if (searchLayout != null)
        {
            padding = (int)(searchLayoutPaddingRatio * screenMinSize + 0.5f);
            searchLayout.setPadding(padding, padding, padding, padding);
        }
        
        if (searchIcon != null)
        {
            // With screenMinSize 1080 the icon is 3/75 * 1080 = 43.2, giving a 43 by 43 pixel
            // square.
            int size = (int)(searchIconSizeRatio * screenMinSize + 0.5f);
            ViewGroup.LayoutParams lp = searchIcon.getLayoutParams();
            lp.height = size;
            lp.width = size;
            searchIcon.setLayoutParams(lp);
        }
        
        if (searchEdit != null)
        {
            int height = (int)(searchEditHeightRatio * screenMinSize + 0.5f);
            int txtSize = (int)(searchEditTextSizeRatio * screenMinSize + 0.5f);
            ViewGroup.LayoutParams lp = searchEdit.getLayoutParams();
            lp.height = height;
            searchEdit.setLayoutParams(lp);
            // Text size is set in raw pixels so it follows screenMinSize instead of the display
            // density; 0.033 * 1080 + 0.5 gives 36 px.
            searchEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSize);
            searchEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
            
            searchEdit.addTextChangedListener(new TextWatcher()
            {
                
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count){
                    // Each keystroke first rebuilds the flat result from allApps, matching the
                    // keyword against either the pinyin spelling or the display name.
                    searchKeyword = s.toString();
                    filteredApps = new ArrayList<AppModel>();
                    
                    if (allApps == null)
                    {
                        return;
                    }
                    
                    for (AppModel appModel : allApps)
                    {
                        if (ChineseToPinYin.cnMatch(searchKeyword, appModel.getHanYuPinYin())
                            || ChineseToPinYin.cnMatch(searchKeyword, appModel.getName()))
                        {
                            filteredApps.add(appModel);
                        }
                    }
                    
                    if (adapter != null)
                    {
                        adapter.setApps(filteredApps);
                        adapter.notifyDataSetChanged();
                    }
                    
                    // sourceApps is null in flat mode, so the grouped steps below run only when
                    // setAllApps found a categorized app.
                    if (sourceApps == null)
                    {
                        return;
                    }
                    
                    // Grouped search: filter, regroup the matches by category key, rebuild
                    // matchedGroups and matchedChildren, and bind them to the expand adapter.
                    filterAllApps();
                    LinkedHashMap<String, List<AppModel>> map = groupAppsByCategory(matchedApps);
                    
                    if (map != null)
                    {
                        fillMatchedGroups(map);
                        // 更新展开列表的数据
                        if (expandAdapter != null)
                        {
                            expandAdapter.setData(matchedGroups, matchedChildren);
                            // onChildClick reads shownChildren, so it is switched together with
                            // the adapter data to keep child positions pointing at the displayed
                            // apps.
                            shownChildren = matchedChildren;
                            expandAdapter.notifyDataSetChanged();
                        }
                    }
                    
                    // Runs even when no expand adapter exists; it only needs matchedGroups and the
                    // expandable list view.
                    expandMatchedGroups(searchKeyword);
                }
                
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                    
                }
                
                @Override
                public void afterTextChanged(Editable s)
                {
                    
                }
            });
        }
        /*
         * 设置分隔线的高度
         */
        if (internalView != null)
        {
            int height = (int)(internalViewHeightRatio * screenMinSize + 0.5f);
            
            ViewGroup.LayoutParams lp = internalView.getLayoutParams();
            lp.height = height;
            internalView.setLayoutParams(lp);
        }
        
        if (searchUnderline != null)
        {
            int height = (int)(searchUnderlineHeightRatio * screenMinSize + 0.5f);
            
            ViewGroup.LayoutParams lp = searchUnderline.getLayoutParams();
            lp.height = height;
            searchUnderline.setLayoutParams(lp);
        }
        
        /*
         * 设置列表的布局
         */
        if (listView != null)
        {
            // With screenMinSize 1080 the divider is 0.0167 * 1080 + 0.5 = 18.5, giving 18 px, and
            // the bottom padding is 3/120 * 1080 + 0.5 = 27.5, giving 27 px.
            int divideHeight = (int)(listDividerRatio * screenMinSize + 0.5f);
            int bottomPadding = (int)(listBottomPaddingRatio * screenMinSize + 0.5f);
            
            ViewGroup.LayoutParams lp = listView.getLayoutParams();
            listView.setPadding(0, 0, 0, bottomPadding);
            listView.setLayoutParams(lp);
            listView.setDividerHeight(divideHeight);
            
        }
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if (listener != null)
                {
                    // Row positions are looked up in filteredApps, the latest search result; if no
                    // search has run or the position is past its end, the listener gets a null
                    // app.
                    if (filteredApps == null || filteredApps.size() <= position)
                    {
                        
                        listener.onAppSelected(position, null);
                    }
                    else
                    {
                        listener.onAppSelected(position, filteredApps.get(position));
                    }
                }
            }
        });
        return fragmentView;
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
    
    /**
     * Set all app.<br>
     * 
     * @param apps apps
     */
    public void setAllApps(ArrayList<AppModel> apps)
    {
        // A null list is ignored and leaves the current state untouched.
        if (apps == null)
        {
            return;
        }
        Log.i("AllAppFragment", "Begin set all app, applist size: " + apps.size());
        allApps = apps;
        
        // Before onCreateView the list is only stored; onResume later calls this method again to
        // build the adapters.
        if (context == null)
        {
            return;
        }
        
        // A fresh flat adapter is built on every call and told the screen size before it is
        // attached, since it sizes each row when inflating it.
        adapter = new AllAppListAdapter(context, allApps);
        adapter.setListener(this);
        // 向适配器传递屏幕短边边长
        adapter.setScreenSize(screenMinSize);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        boolean group = false;
        
        if (expandableList != null)
        {
            // The expandable list stays hidden unless some app has a category; in that case it is
            // filled and shown at the end.
            expandableList.setVisibility(View.INVISIBLE);
        }
        
        Iterator<AppModel> iterator = apps.iterator();
        while (iterator.hasNext())
        {
            AppModel applicationModel = iterator.next();
            // A single categorized app switches the whole screen to the grouped view.
            if (applicationModel.getAppCgyName() != null)
            {
                group = true;
                break;
            }
        }
        
        if (group)
        {
            listView.setVisibility(View.INVISIBLE);
            sourceApps = apps;
            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getWidth();
            LinkedHashMap<String, List<AppModel>> map = groupAppsByCategory(sourceApps);
            
            if (map != null)
            {
                // groups and groupChildren are cleared in place before refilling, so each rebuild
                // starts from empty.
                if (groups != null)
                {
                    groups.clear();
                }
                if (groupChildren != null)
                {
                    groupChildren.clear();
                }
                // map中默认的key
                for (String key : map.keySet())
                {
                    // 以及有默认组名key下添加对应apps
                    if (key.equals(getString(R.string.default_group)))
                    {
                        // The default group, if present, is added first so it heads the list, then
                        // its key is removed so the second loop does not add it again.
                        Group defaultName = new Group();
                        defaultName.setName(key);
                        groups.add(defaultName);
                        groupChildren.add(map.get(key));
                    }
                    
                }
                
                // 移除默认key，避免重复添加
                map.remove(getString(R.string.default_group));
                
                // Each remaining key is split at its first vertical bar to get the header text, so
                // Office|3 shows as Office; if the category part is empty the bar is at index 0
                // and name keeps the value from the previous key, or null for the first.
                String name = null;
                for (String key : map.keySet())
                {
                    int strIndex = key.indexOf("|");
                    if (strIndex >= 1)
                    {
                        name = key.substring(0, strIndex);
                    }
                    Group newGroup = new Group();
                    newGroup.setName(name);
                    groups.add(newGroup);
                    groupChildren.add(map.get(key));
                }
            }
            
            // 向列表传递数据
            // 获取适配器
            expandAdapter = new AppExpandListAdapter(context, groups, groupChildren);
            // Binding the unfiltered children here keeps onChildClick in step with what the
            // adapter shows.
            shownChildren = groupChildren;
            expandAdapter.setListener(this);
            // 向适配器传递屏幕短边边长
            expandAdapter.setScreenWidth(screenMinSize);
            expandableList.setAdapter(expandAdapter);
            expandAdapter.notifyDataSetChanged();
            // 设置监听
            expandableList.setOnChildClickListener(this);
            expandableList.setOnGroupClickListener(this);
            
            expandableList.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * update App List.<br>
     * 
     * @param appList appList
     */
    public void updateAppList(ArrayList<AppModel> appList)
    {
        // Does nothing until setAllApps has built the adapter; the list is swapped into that
        // adapter and reattached.
        if (appList == null || adapter == null)
        {
            return;
        }
        
        adapter.setApps(appList);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
    
    /**
     * Set All App Listener.<br>
     * 
     * @param listener listener
     */
    public void setAllAppListener(allAppListener listener)
    {
        this.listener = listener;
    }
    
    /**
     * Expand List Listener on favorite click.<br>
     * 
     * @param v v
     * @param position position
     * @param appModel appModel
     */
    @Override
    public void onFavoriteClick(View v, int position, AppModel appModel)
    {
        // Forwards favorite taps from the expand adapter unchanged; the host's return value is
        // ignored.
        if (listener != null)
        {
            listener.onAppFavoriteClick(v, position, appModel);
        }
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        
        if (searchEdit != null)
        {
            // Clearing the search box, then rebuilding the adapters, is also how a list handed to
            // setAllApps before the view existed gets displayed.
            searchEdit.setText("");
            searchEdit.clearFocus();
        }
        
        // A non-empty filteredApps is passed instead of allApps, and setAllApps then stores it as
        // allApps, so later searches start from that subset.
        if (filteredApps == null || filteredApps.size() == 0)
        {
            setAllApps(allApps);
            updateAppList(allApps);
        }
        else
        {
            setAllApps(filteredApps);
            updateAppList(filteredApps);
        }
    }
    
    /**
     * All App List Listener on favorite click.<br>
     * 
     * @param v v
     * @param position position
     */
    @Override
    public void onFavoriteClick(View v, int position)
    {
        if (listener != null)
        {
            // The flat adapter passes the heart view's id, which it sets to the row position; that
            // position is resolved in filteredApps, and a null app is passed when it is out of
            // range.
            if (filteredApps == null || filteredApps.size() <= position)
            {
                listener.onAppFavoriteClick(v, position, null);
            }
            else
            {
                listener.onAppFavoriteClick(v, position, filteredApps.get(position));
            }
        }
    }
    
    /**
     * Expand list matched groups.<br>
     * 
     * @param keyword keyword
     */
    void expandMatchedGroups(String keyword)
    {
        if (keyword == null)
        {
            return;
        }
        
        if (matchedGroups == null)
        {
            return;
        }
        
        if (expandableList == null)
        {
            return;
        }
        
        // Clearing the search collapses the groups before the matching pass below.
        if (keyword.equals(""))
        {
            for (int i = 0; i < expandableList.getCount(); i++)
            {
                expandableList.collapseGroup(i);
            }
        }
        
        for (int i = 0; i < matchedGroups.size(); i++)
        {
            if (matchedGroups.get(i) == null)
            {
                continue;
            }
            
            String groupNameSpell = ChineseToPinYin.cn2Spell(matchedGroups.get(i).getName());
            
            // A group is considered for expansion when its name fails either the pinyin or the
            // raw-name match; it is then expanded if any of its children matches on both pinyin
            // and display name, and expanding an already open group leaves it open.
            if (!ChineseToPinYin.cnMatch(keyword, groupNameSpell)
                || !ChineseToPinYin.cnMatch(keyword, matchedGroups.get(i).getName()))
            {
                // Index i of matchedChildren belongs to header i because fillMatchedGroups always
                // adds them in pairs.
                List<AppModel> matchedChilds = matchedChildren.get(i);
                for (AppModel model : matchedChilds)
                {
                    if (ChineseToPinYin.cnMatch(keyword, model.getHanYuPinYin())
                        && ChineseToPinYin.cnMatch(keyword, model.getName()))
                    {
                        expandableList.expandGroup(i);
                    }
                }
            }
        }
    }
    
    /**
     * Filter all apps.<br>
     */
    void filterAllApps()
    {
        // Expects sourceApps to be non-null; the text watcher checks this before calling. A new
        // list is built each time, so earlier results are not changed.
        matchedApps = new ArrayList<AppModel>();
        
        for (AppModel appModel : sourceApps)
        {
            if (appModel.getAppCgyName() == null)
            {
                if (ChineseToPinYin.cnMatch(searchKeyword, appModel.getHanYuPinYin())
                    || ChineseToPinYin.cnMatch(searchKeyword, appModel.getName()))
                {
                    matchedApps.add(appModel);
                }
            }
            else
            {
                // Categorized apps also match on their category name or its pinyin, so typing a
                // category name keeps every app in it.
                if (ChineseToPinYin.cnMatch(searchKeyword, appModel.getHanYuPinYin())
                    || ChineseToPinYin.cnMatch(searchKeyword, appModel.getName())
                    || ChineseToPinYin.cnMatch(searchKeyword, ChineseToPinYin.cn2Spell(appModel.getAppCgyName()))
                    || ChineseToPinYin.cnMatch(searchKeyword, appModel.getAppCgyName()))
                {
                    matchedApps.add(appModel);
                }
            }
        }
    }
    
    /**
     * fill matched groups.<br>
     * 
     * @param map map
     */
    void fillMatchedGroups(LinkedHashMap<String, List<AppModel>> map)
    {
        // Rebuilds the filtered headers the same way setAllApps builds the full ones: default
        // group first, then one header per category key. Both lists are cleared in place, and the
        // map argument loses its default key.
        String name = null;
        if (matchedGroups != null)
        {
            matchedGroups.clear();
        }
        if (matchedChildren != null)
        {
            matchedChildren.clear();
        }
        // map中默认的key
        for (String key : map.keySet())
        {
            // 以及有默认组名key下添加对应apps
            if (key.equals(getString(R.string.default_group)))
            {
                Group newGroup = new Group();
                newGroup.setName(key);
                matchedGroups.add(newGroup);
                matchedChildren.add(map.get(key));
            }
        }
        
        // 移除默认key，避免重复添加
        map.remove(getString(R.string.default_group));
        
        for (String key : map.keySet())
        {
            int strIndex = key.indexOf("|");
            // As in setAllApps, an empty category leaves name holding the previous key's value.
            if (strIndex >= 1)
            {
                name = key.substring(0, strIndex);
            }
            Group newGroup = new Group();
            newGroup.setName(name);
            matchedGroups.add(newGroup);
            matchedChildren.add(map.get(key));
        }
    }
    
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
    {
        
        // Returning false leaves expand and collapse handling to ExpandableListView.
        return false;
    }
    
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
    {
        
        // Indexes into the children currently bound to the expand adapter, and passes 0 as the
        // position to the listener.
        if (groupPosition < shownChildren.size() && childPosition < shownChildren.get(groupPosition).size())
        {
            // Positions outside shownChildren are skipped by the check above, and a null app or a
            // missing listener ends the click without a callback; false is returned in every case.
            AppModel app = shownChildren.get(groupPosition).get(childPosition);
            
            if (app == null)
            {
                return false;
            }
            
            if (listener != null)
            {
                listener.onAppSelected(0, app);
            }
        }
        
        return false;
    }
    
}
