/*
 * Shows a menu of the apps running in the remote session and lets the user bring one to the front
 * or go back to the main page. updateMenuData copies incoming lists into lists owned by this
 * fragment, and the adapters built in onCreateView wrap those same lists. Because of that, data
 * supplied before the view exists is still shown once it is created. Tapping a running-app row
 * marks that app's window as active in SessionState. The main-page button appears only when the
 * login mode is 1000, and it reports a finger release to MenuCallback.
 */
package com.huawei.ahdp.session;

import android.app.Fragment;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.ahdp.core.R;
import com.huawei.ahdp.model.SessionState;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.wi.cs.App;
import com.huawei.ahdp.wi.cs.AppModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MenuFragment extends Fragment {
    public static final String TAG = "MenuFragment";
    /**
     * Package-private because RunningAppClick reads items from it; it stays null until
     * onCreateView runs.
     */
    AppListAdapter runningAppAdapter;
    private AppListAdapter allAppAdapter;
    private boolean debugEnabled;
    /**
     * Starts at 1000, which shows the main-page button; it is replaced by the "cloud_login_mode"
     * argument when arguments are present.
     */
    private int loginMode = 1000;
    private ListView listView;
    MenuCallback menuCallback;
    private View rootView;
    private Set<String> appListCache = new HashSet();
    /**
     * The adapters hold these exact list objects, so the lists must be changed in place; replacing
     * a field would leave its adapter showing the old list.
     */
    private List<App> runningApps = new ArrayList();
    private List<App> allApps = new ArrayList();

    public interface MenuCallback {
        void onMainPageClick();
    }

    /**
     * Tests the FLAG_DEBUGGABLE bit of the app's flags; any exception while reading them gives
     * false.
     */
    public static boolean isDebugVersion(Context context) {
        boolean debuggable = false;
        try {
            if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                debuggable = true;
            }
            return debuggable;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public MenuFragment() {
        Log.d(TAG, "MenuFragment");
    }

    public void setMenuCallback(MenuCallback menuCallback) {
        this.menuCallback = menuCallback;
    }

    /**
     * Both parameters are copied, so the caller may reuse or change its lists afterwards without
     * affecting the menu.
     */
    public void updateMenuData(@NonNull List<App> runningAppList, @NonNull List<App> allAppList) {
        if (this.debugEnabled) {
            Log.d(TAG, "updateMenuData with runningAppList size " + runningAppList.size() + ", allAppList size " + allAppList.size());
        }
        // Clearing and refilling keeps the list object that runningAppAdapter wraps.
        this.runningApps.clear();
        this.runningApps.addAll(runningAppList);
        // Both adapters are null before onCreateView, so only the data is stored and it appears
        // when the views are built.
        if (this.runningAppAdapter != null) {
            this.runningAppAdapter.notifyDataSetChanged();
        }
        if (this.listView != null) {
            this.listView.invalidate();
        }
        this.allApps.clear();
        this.allApps.addAll(allAppList);
        if (this.allAppAdapter != null) {
            this.allAppAdapter.notifyDataSetChanged();
        }
    }

    @Override // android.app.Fragment
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Nullable
    @Override // android.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, Bundle bundle) {
        Log.d(TAG, "onCreateView");
        this.rootView = layoutInflater.inflate(R.layout.app_fragment_menu, viewGroup, false);
        this.listView = (ListView) this.rootView.findViewById(R.id.active_list);
        this.runningAppAdapter = new AppListAdapter(getActivity(), R.layout.active_app_item, this.runningApps);
        this.listView.setAdapter(this.runningAppAdapter);
        this.allAppAdapter = new AppListAdapter(getActivity(), R.layout.my_app_item, this.allApps);
        this.listView.setOnItemClickListener(new RunningAppClick(this));
        // Set only here, so an updateMenuData call made before onCreateView writes no debug log.
        this.debugEnabled = isDebugVersion(getActivity());
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Bundle.getInt returns 0 when the key is absent, so arguments without this key set
            // loginMode to 0 and the button stays hidden.
            this.loginMode = arguments.getInt("cloud_login_mode");
            Log.i(TAG, "accessMode: " + this.loginMode);
        }
        if (this.loginMode == 1000) {
            Button button = (Button) this.rootView.findViewById(R.id.app_mainpage);
            button.setVisibility(View.VISIBLE);
            // A touch listener rather than a click listener, so MainPageTouch sees every raw event
            // on the button.
            button.setOnTouchListener(new MainPageTouch(this));
        }
        return this.rootView;
    }

    /**
     * Fills a row from the App at its position; the layout id passed in decides which views are
     * filled.
     */
    class AppListAdapter extends ArrayAdapter<App> {
        private Context context;
        private int layoutResId;

        public AppListAdapter(@NonNull Context context, int layoutResId, @NonNull List<App> list) {
            super(context, layoutResId, list);
            this.context = context;
            this.layoutResId = layoutResId;
        }

        @Override // android.widget.ArrayAdapter, android.widget.Adapter
        @NonNull
        public View getView(int position, @Nullable View view, @NonNull ViewGroup viewGroup) {
            AppModel appModel;
            // A row is inflated only when no recycled view is given; either way it gets the icon
            // and name of the app at this position.
            if (view == null) {
                // A row is inflated only when no recycled view is supplied.
                view = LayoutInflater.from(this.context).inflate(this.layoutResId, (ViewGroup) null);
            }
            App app = getItem(position);
            if (app != null) {
                appModel = app.getAppinfo();
            } else {
                appModel = null;
            }
            // A null App or a null AppModel leaves the row exactly as it was inflated or recycled.
            if (appModel != null) {
                // Running-app rows get an icon and a name, while my_app_item rows get only the
                // icon.
                if (this.layoutResId == R.layout.active_app_item) {
                    ((ImageView) view.findViewById(R.id.active_app_icon)).setImageBitmap(appModel.getIcon());
                    ((TextView) view.findViewById(R.id.active_app_name)).setText(appModel.getName());
                } else if (this.layoutResId == R.layout.my_app_item) {
                    ((ImageView) view.findViewById(R.id.my_app_icon)).setImageBitmap(appModel.getIcon());
                }
            }
            return view;
        }
    }

    private class RunningAppClick implements AdapterView.OnItemClickListener {
        final MenuFragment fragment;

        RunningAppClick(final MenuFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            // position indexes the running-app adapter, so the item is taken from the same list
            // the ListView shows.
            final App app = this.fragment.runningAppAdapter.getItem(position);
            if (app != null) {
                SessionState.getInstance().setRailWindowActive(app.getAppinfo().getAppWindowsId());
            }
        }
    }

    private class MainPageTouch implements View.OnTouchListener {
        final MenuFragment fragment;

        MainPageTouch(final MenuFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * Returns true for every event, so the button consumes all touches; the callback fires
         * only on the up event.
         */
        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            // 1 is MotionEvent.ACTION_UP
            if (1 != event.getAction()) {
                return true;
            }
            this.fragment.menuCallback.onMainPageClick();
            return true;
        }
    }
}
