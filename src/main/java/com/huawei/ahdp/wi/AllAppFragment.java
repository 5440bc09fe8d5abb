/*
 * Shows the app list in two forms, a flat ListView bound to an AllAppListAdapter and a
 * PinnedHeaderExpandableListView grouped by category, and filters both from a search box.
 * setAllApp takes the app list and builds the flat adapter. When any app has a category name, it
 * groups the apps through listToMap and mapToExpandList and shows the grouped view instead. Typing
 * in the search box rebuilds appSearchList and a grouped search result through filtoSearchList,
 * listToMap and mapToExpandSearchList, then rebinds the adapters. Clicks and favorite taps are
 * passed on to the registered allAppListener, and every size is scaled from the shorter side of
 * the visible window.
 */
package com.huawei.ahdp.wi;

import static lib.common.util.ClientDeviceInfo.contains;
import static lib.common.util.ClientDeviceInfo.toPinYin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Display;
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
import com.huawei.ahdp.utils.AppFavoriteListener;
import com.huawei.ahdp.utils.AppGroup;
import com.huawei.ahdp.utils.ExpandAppListAdapter;
import com.huawei.ahdp.utils.PinnedHeaderExpandableListView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/*
 * 类名称：AllAppFragment
 * 类描述：全部应用界面
 */
public class AllAppFragment extends Fragment implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener, AppFavoriteListener, AllAppListAdapter.allAppListListener {
	/**
	 * Taken from the inflated view in onCreateView; setAllApp builds no adapter while it is null.
	 */
	Context context = null;
	allAppListener listener = null;
	ListView listView = null;	
	/**
	 * This and the other float size fields are fractions of visible_width, turned into pixels in
	 * initLayout.
	 */
	float listViewDividerHeight = 0.0167f;		// 全部应用ListView中item之间的分割线高度
	float listViewPaddingButton = (float)(0.025 / 1);		// 全部应用ListView中最底部的间隔
	LinearLayout rootLayout = null;
	float allAppLayoutPadding = (float)0.067;				// 全部应用界面Padding参数

	RelativeLayout searchLayout = null;
	float serrchLayoutPadding = 0.0167f;		// 搜索布局Padding

	ImageView searchIcon = null;		
	float searchIconSize = (float)0.04;						// 搜索图标宽度
	EditText searchEdit = null;
	float searchEditSize = (float)0.04;						// 搜索编辑框高度
	float searchFontSize = (float)0.033;	

	View internalView = null;
	float internalViewSize = (float)0.033;           // 搜索下方白块条高度
	View searchunderline = null;
	float searchunderlineSize = 0.0167f;	// 搜索下方灰色条高度
	
	AllAppListAdapter adapter = null;
	/**
	 * Full list searched by the text watcher; setAllApp replaces it with whatever list it is
	 * given.
	 */
	ArrayList<AppModel> appInfoList = null;
	/**
	 * Result of the latest search. Click and favorite positions from the flat list index into it,
	 * and it is only assigned in onTextChanged.
	 */
	ArrayList<AppModel> appSearchList = null;
	ArrayList<Bitmap> appIconList = new ArrayList<Bitmap>();
	String lastFilter = null;
	TextView noinfo = null;
	View thisView = null;
	/**
	 * Requested visibility of the no-app text, kept while no view exists and applied by
	 * onCreateView.
	 */
	boolean shownoinfo = false;
	PinnedHeaderExpandableListView expandableListView = null;
	ExpandAppListAdapter expandListAdapter = null;
	/**
	 * Set only when the list has categorized apps; the search watcher builds grouped results only
	 * when it is non-null.
	 */
	ArrayList<AppModel> appExpandInfoList = null;
	/**
	 * Group headers and children bound to expandListAdapter for the unfiltered list;
	 * mapToExpandList clears and refills these same objects.
	 */
	private ArrayList<AppGroup> groupExpandList = new ArrayList<AppGroup>();
	private ArrayList<List<AppModel>> appExpandList = new ArrayList<List<AppModel>>();
	List<AppModel> appExpandFilterSearchList = null;
	/**
	 * Filtered counterparts of the grouped lists, rebuilt on each text change by
	 * mapToExpandSearchList.
	 */
	ArrayList<AppGroup> groupExpandSearchList = new ArrayList<AppGroup>();
	ArrayList<List<AppModel>> appExpandSearchList = new ArrayList<List<AppModel>>();
	// The children currently bound to expandListAdapter.
	private ArrayList<List<AppModel>> appExpandShownList = appExpandList;
	/**
	 * Shorter side of the visible window frame in pixels, so the computed sizes match in portrait
	 * and landscape.
	 */
	int visible_width;		

	/**
	 * Callbacks to the host; the id argument is the row position for the flat list and 0 for the
	 * grouped list.
	 */
	public interface allAppListener {
		public void OnItemClick(int id, AppModel app);
		
		public boolean onFavorite(View view, int id, AppModel info);
	}

	/**
	 * Sizes each child view from visible_width with round-half-up. For a 1080-pixel short side,
	 * the root padding is (int)(1080 * 0.067 + 0.5) = (int)72.86 = 72. Each view is null-checked,
	 * so this must run after the findViewById calls in onCreateView.
	 */
	private void initLayout() {
		//计算视图窗口的可视区域
		Rect r = new Rect();
		getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
		if(r.width() > r.height())
			visible_width = r.height();
		else
			visible_width = r.width();
		//调整rootLayout的Padding
		if(rootLayout != null){
			int paddingSize = (int)(visible_width * allAppLayoutPadding + 0.5f);
			rootLayout.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
		}
		//调整searchLayout的Padding
		if(searchLayout != null){			
			int paddingSize = (int)(visible_width * serrchLayoutPadding + 0.5f);
			searchLayout.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
		}
		//调整searchIcon的宽度
		if(searchIcon != null){
			int size = (int)(visible_width * searchIconSize + 0.5f);
			ViewGroup.LayoutParams lp = (ViewGroup.LayoutParams) searchIcon.getLayoutParams();
			lp.width = size;
			lp.height = size;
			searchIcon.setLayoutParams(lp);
		}
		//调整searchEdit的高度和字体大小
		if(searchEdit != null){
			int size = (int)(visible_width * searchEditSize + 0.5f);
			int font = (int)(visible_width * searchFontSize + 0.5f);
			ViewGroup.LayoutParams lp = (ViewGroup.LayoutParams) searchEdit.getLayoutParams();
			lp.height = size;
			searchEdit.setLayoutParams(lp);
			searchEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, font);
			searchEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
			searchEdit.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence filter, int start, int before, int count) {
					// Each change rebuilds the results from appInfoList, not from the previous
					// result, so deleting characters widens the match again. An app matches when
					// contains succeeds for its pinyin or its name.
					lastFilter = filter.toString();
					AppModel app = null;		
					appSearchList = new ArrayList<AppModel>();

					if(appInfoList != null){
						for (int i = 0; i < appInfoList.size(); i++) {
							app = appInfoList.get(i);
							if(contains(lastFilter, app.getHanYuPinYin()) || contains(lastFilter, app.getName())){
								appSearchList.add(app);
							}
						}
						if(adapter != null){
							adapter.setIconList(appSearchList);
							adapter.notifyDataSetChanged();
						}	
						// Grouped results are built only after setAllApp has found categories. The
						// adapter is then switched to the search lists and appExpandShownList
						// follows, so child clicks index the same lists that are shown.
						if(appExpandInfoList != null){
							filtoSearchList();
							LinkedHashMap<String, List<AppModel>> map = null;
							map = listToMap(appExpandFilterSearchList);
							if(map != null){
								mapToExpandSearchList(map);
								if(expandListAdapter != null){
									expandListAdapter.setData(groupExpandSearchList, appExpandSearchList);
									appExpandShownList = appExpandSearchList;
									expandListAdapter.notifyDataSetChanged();
								}
							}
							// Runs even without an adapter, expanding groups by the rules in
							// isExpandSearchGroup.
							isExpandSearchGroup(lastFilter);
						}
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});
		}
		//调整internalView的高度
		if(internalView != null){
			int size = (int)(visible_width * internalViewSize + 0.5f);
			ViewGroup.LayoutParams lp = (ViewGroup.LayoutParams) internalView.getLayoutParams();
			lp.height = size;
			internalView.setLayoutParams(lp);
		}
		//调整searchunderline的高度
		if(searchunderline != null){
			int size = (int)(visible_width * searchunderlineSize + 0.5f);
			ViewGroup.LayoutParams lp = (ViewGroup.LayoutParams) searchunderline.getLayoutParams();
			lp.height = size;
			searchunderline.setLayoutParams(lp);
		}
		//调整listView中分割线的高度和底部间隔
		if(listView != null){
			int dividerHeight = (int)(visible_width * listViewDividerHeight + 0.5f);
			int paddingBottom = (int)(visible_width * listViewPaddingButton + 0.5f);
			ViewGroup.LayoutParams lp = (ViewGroup.LayoutParams) listView.getLayoutParams();
			// A bottom gap of 0.025 of visible_width, e.g. (int)(27 + 0.5) = 27 pixels for 1080,
			// leaves space below the last row.
			listView.setPadding(0, 0, 0, paddingBottom);
			listView.setLayoutParams(lp);
			listView.setDividerHeight(dividerHeight);
		}
	}

	/**
	 * Returns true as soon as one app carries a category name, so a single categorized app
	 * switches the whole list to the grouped view. An empty list gives false.
	 */
	private boolean isAppExpandGroup(ArrayList<AppModel> appList) {
		boolean isGroup = false;

		for (AppModel appInfo : appList) {
			if (appInfo.getAppCgyName() != null) {
				isGroup = true;
				break;
			}
		}

		return isGroup;
	}
	
	/**
	 * Collapses groups when the filter is empty, so clearing the search returns to a collapsed
	 * view. Otherwise a search group is expanded when its name fails at least one of the two
	 * contains checks and one of its apps passes both the pinyin and name checks. Group indexes
	 * line up with appExpandSearchList because mapToExpandSearchList fills both lists in the same
	 * order.
	 */
	final void isExpandSearchGroup(String filter) {
		int i,j;
		List<AppModel> apps;
		AppModel appInfo;
		if (expandableListView != null) {
			if (filter != null && filter.equals("")) {
				for (i = 0; i < expandableListView.getCount(); i++) {
					expandableListView.collapseGroup(i);
				}
			}

			if (filter != null) {
				for (i = 0; i < groupExpandSearchList.size(); i++) {
					if (groupExpandSearchList.get(i) != null
							&& (!contains(filter, toPinYin(groupExpandSearchList.get(i).getName())) || !contains(filter, groupExpandSearchList.get(i).getName()))) {
						apps = appExpandSearchList.get(i);
						for (j = 0; j < apps.size(); j++) {
							appInfo = apps.get(j);
							if (contains(filter, appInfo.getHanYuPinYin()) && contains(filter, appInfo.getName())) {
								expandableListView.expandGroup(i);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Needs appExpandInfoList to be non-null, which the watcher checks. A categorized app also
	 * matches through its category name or that name's pinyin, so typing a group name keeps all
	 * its apps. An app without a category matches only by its own pinyin or name.
	 */
	final void filtoSearchList() {
		AppModel model = null;
		appExpandFilterSearchList = new ArrayList<AppModel>();

		for (int i = 0; i < appExpandInfoList.size(); i++) {
			model = appExpandInfoList.get(i);
			if(model.getAppCgyName() != null){//从分组全部应用中过滤
				if(contains(lastFilter, model.getHanYuPinYin()) || contains(lastFilter, model.getName())|| contains(lastFilter, toPinYin(model.getAppCgyName()))|| contains(lastFilter, model.getAppCgyName())){
					appExpandFilterSearchList.add(model);
				}
			}else{//从非分组全部应用中过滤
				if(contains(lastFilter, model.getHanYuPinYin()) || contains(lastFilter, model.getName())){
					appExpandFilterSearchList.add(model);
				}
			}
		}
	}

	/**
	 * Groups apps by category name plus group id, so two groups with the same name but different
	 * ids stay apart. LinkedHashMap keeps the order in which each key is first seen, and all apps
	 * without a category share one list under the default_group string. Example: A(Office, 7),
	 * B(no category), C(Office, 7) gives {"Office|7": [A, C], default: [B]}. A null list gives
	 * null.
	 */
	final LinkedHashMap<String, List<AppModel>> listToMap(List<AppModel> appModels) {
		AppModel appModel;
		LinkedHashMap<String, List<AppModel>> map = new LinkedHashMap<String, List<AppModel>>();
		String groupId = null;
		String groupName = null;
		String mapKey = null;

		if (appModels == null) {
			map = null;
		} 
		else {
			List<AppModel> dList = new ArrayList<AppModel>();
			for (int i = 0; i < appModels.size(); i++) {
				appModel = appModels.get(i);
				groupName = appModel.getAppCgyName();
				groupId = appModel.getAppGroupId();
				mapKey = groupName + "|" + groupId;
				if (groupName != null) {
					if (map.containsKey(mapKey)) {
						map.get(mapKey).add(appModel);
					} else {
						List<AppModel> list = new ArrayList<AppModel>();
						list.add(appModel);
						map.put(mapKey, list);
					}
				}
				else{
					dList.add(appModel);
					// Putting the same dList again for each uncategorized app only refreshes the
					// value, so the key keeps its first insertion position.
					map.put(getString(R.string.default_group), dList);
				}
			}
		}
		return map;
	}

	/**
	 * Rebuilds groupExpandList and appExpandList in place, with the default group first and the
	 * others in map order. It removes the default key from the given map, so the caller's map is
	 * changed.
	 */
	private void mapToExpandList(LinkedHashMap<String, List<AppModel>> appGroupList) {
		String groupName = null;
		int index;

		if (appGroupList != null) {
			if(groupExpandList != null){
				groupExpandList.clear();
			}
			if(appExpandList != null){
				appExpandList.clear();
			}
			for (String groupKey : appGroupList.keySet()) {
				if (groupKey.equals(getString(R.string.default_group))) {
					AppGroup group = new AppGroup();
					group.setName(groupKey);
					groupExpandList.add(group);
					appExpandList.add(appGroupList.get(groupKey));
				}
			}
			appGroupList.remove(getString(R.string.default_group));
			for (String groupKey : appGroupList.keySet()) {
				// The header name is the text before the first '|', for example 'Office' from
				// 'Office|7'.
				index = groupKey.indexOf("|");
				if (index > 0) {
					groupName = groupKey.substring(0, index);
				}
				AppGroup group = new AppGroup();
				group.setName(groupName);
				groupExpandList.add(group);
				appExpandList.add(appGroupList.get(groupKey));
			}
		}
	}
	
	/**
	 * Uses the same ordering as mapToExpandList, but fills the search lists that the watcher binds
	 * to the adapter. It also removes the default key from the map passed in.
	 */
	final void mapToExpandSearchList(LinkedHashMap<String, List<AppModel>> appGroupSearchList) {
		String groupName = null;
		int index;

		if (appGroupSearchList != null) {
			if(groupExpandSearchList != null){
				groupExpandSearchList.clear();
			}
			if(appExpandSearchList != null){
				appExpandSearchList.clear();
			}
			for (String groupKey : appGroupSearchList.keySet()) {
				if (groupKey.equals(getString(R.string.default_group))) {//默认分组置前
					AppGroup group = new AppGroup();
					group.setName(groupKey);
					groupExpandSearchList.add(group);
					appExpandSearchList.add(appGroupSearchList.get(groupKey));
				}
			}
			appGroupSearchList.remove(getString(R.string.default_group));
			for (String groupKey : appGroupSearchList.keySet()) {
				index = groupKey.indexOf("|");
				if (index > 0) {
					groupName = groupKey.substring(0, index);
				}
				AppGroup group = new AppGroup();
				group.setName(groupName);
				groupExpandSearchList.add(group);
				appExpandSearchList.add(appGroupSearchList.get(groupKey));
			}
		}
	}

	/**
	 * Without a view the request is only remembered in shownoinfo. With a view it is applied at
	 * once and shownoinfo is left as it was.
	 */
	public void HideNoInfo(){
		if(thisView != null){
			noinfo = (TextView)thisView.findViewById(R.id.noapp_text);
			if(noinfo != null){
				noinfo.setVisibility(View.INVISIBLE);
			}
		}
		else{
			shownoinfo = false;
		}
	}

	/**
	 * Mirror of HideNoInfo for the visible state.
	 */
	public void ShowNoInfo(){
		if(thisView != null){
			noinfo = (TextView)thisView.findViewById(R.id.noapp_text);
			if(noinfo != null){
				noinfo.setVisibility(View.VISIBLE);
			}
		}
		else{
			shownoinfo = true;
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// Positions are resolved against the lists currently bound to the adapter, filtered or
		// not; both indexes are range-checked before lookup.
		ArrayList<List<AppModel>> groups = appExpandShownList;
		if(groupPosition < groups.size()){
			if(childPosition < groups.get(groupPosition).size()){
				final AppModel model = groups.get(groupPosition).get(childPosition);
				if(model != null){
					if(listener != null){
						listener.OnItemClick(0,model);
					}
				}
			}
		}
		// Returning false lets the list run its own click handling too.
		return false;
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		// Returning false keeps the default expand and collapse on header taps.
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) { 
		View v = inflater
				.inflate(R.layout.fragment_item3, null);

		// thisView is set before the no-info calls so they act on the new view instead of only
		// recording the flag.
		thisView = v;
		if(shownoinfo){
			ShowNoInfo();
		}
		else{
			HideNoInfo();

		}

		context = v.getContext();

		if (v != null) {
			listView = (ListView)v.findViewById(R.id.allApplist);
			rootLayout = (LinearLayout)v.findViewById(R.id.allAppLayout);
			searchLayout = (RelativeLayout)v.findViewById(R.id.searchLayout);
			searchIcon = (ImageView)v.findViewById(R.id.searchIcon);
			searchEdit = (EditText)v.findViewById(R.id.serchEdit);
			internalView = (View)v.findViewById(R.id.internalView);
			searchunderline = (View)v.findViewById(R.id.searchunderline);
			expandableListView = (PinnedHeaderExpandableListView)v.findViewById(R.id.expandablelist);
		}

		initLayout();//界面布局
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {   
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				if(listener != null){
					// Rows are resolved against appSearchList. If it is null or shorter than the
					// position, the host gets the position with a null app.
					if(appSearchList != null && appSearchList.size() > position){
						listener.OnItemClick(position, appSearchList.get(position));
					}
					else{
						listener.OnItemClick(position,null);
					}
				}
			}
		});
		return v;
	}	

	@Override
	public void onResume() {
		super.onResume();
		
		// Clearing the search text each time the fragment resumes restarts the search from empty.
		if(searchEdit != null){
			searchEdit.setText("");
			searchEdit.clearFocus();
		}
		
		// An empty or missing search result falls back to the full list; otherwise the last search
		// result is rebound.
		if(appSearchList == null || appSearchList.size() == 0){
			setAllApp(appInfoList);
			setAllAppIcon(appInfoList);
		}
		else{
			setAllApp(appSearchList);
			setAllAppIcon(appSearchList);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Stores the list even without a context, so a call made before onCreateView is picked up
	 * later by onResume. With a context it rebuilds the flat adapter on every call and hides the
	 * grouped view. Only when isAppExpandGroup finds a category does it hide the flat list and
	 * bind a new grouped adapter sized from the display width.
	 */
	public void setAllApp(ArrayList<AppModel> appInfo) {
		if (appInfo != null) {
			appInfoList = appInfo;

			if (context != null) {
				adapter = new AllAppListAdapter(context, appInfo);
				adapter.setListener(this);
				adapter.setVisibleSize(visible_width);
				listView.setAdapter(adapter); 
				adapter.notifyDataSetChanged();
				if (expandableListView != null) {
					expandableListView.setVisibility(View.INVISIBLE);
				}
				
				if (isAppExpandGroup(appInfo)) {
					listView.setVisibility(View.INVISIBLE);
					appExpandInfoList = appInfo;
					LinkedHashMap<String, List<AppModel>> appGroupList = null;
					WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
					Display display = windowManager.getDefaultDisplay();
					int width = display.getWidth();
					appGroupList = listToMap(appExpandInfoList);
					mapToExpandList(appGroupList);			
					expandListAdapter = new ExpandAppListAdapter(context, groupExpandList, appExpandList, width);
					// Binding the unfiltered children here resets what onChildClick reads from.
					appExpandShownList = appExpandList;
					expandListAdapter.setListener(this);
					expandListAdapter.setVisibleSize(visible_width);
					expandableListView.setAdapter(expandListAdapter);
					expandListAdapter.notifyDataSetChanged();
					expandableListView.setOnChildClickListener(this);
					expandableListView.setOnGroupClickListener(this);
					expandableListView.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Acts only once setAllApp has created an adapter; it swaps the adapter's icon list and binds
	 * it again.
	 */
	public void setAllAppIcon(ArrayList<AppModel> appInfo) {
		if (appInfo != null && adapter != null) {
			adapter.setIconList(appInfo);
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
	}

	public void setOneApp(AppModel appInfo) {
	}

	public void setListener(allAppListener l) {
		listener = l;
	}

	@Override
	public void onFavorite(View view, int position) {		
		if(listener != null){
			if(appSearchList != null && appSearchList.size() > position){
				listener.onFavorite(view, position, appSearchList.get(position));
			}
			else{
				listener.onFavorite(view, position, null);
			}
		}
	}

	@Override
	public void onExpandFavorite(View view, int position, AppModel app) {
		// Grouped-list taps already carry the app. Nothing is forwarded when it is null, and the
		// host's boolean result is ignored.
		if (listener != null) {
			if (app != null) {
				listener.onFavorite(view, position, app);
			}
		}
	}

	
}
