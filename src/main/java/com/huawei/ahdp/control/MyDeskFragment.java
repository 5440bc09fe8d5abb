/*
 * Shows the VM list cached by LibHDP in a MyDeskAdapter, laid out vertically in landscape and
 * horizontally in portrait. The list is read once in onViewCreated and then re-read by a Timer
 * created in onCreate. That timer first fires after 3000 ms and then every 5000 ms, switching to
 * the UI thread to hand the latest list to the adapter. onDestroy cancels the timer.
 */
package com.huawei.ahdp.control;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.huawei.ahdp.core.R;
import com.huawei.ahdp.service.LibHDP;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.wi.cs.GetVMListRsp;
import com.huawei.ahdp.wi.cs.VmModel;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MyDeskFragment extends Fragment {
    /**
     * Empty list handed to the adapter until the cached response replaces it.
     */
    ArrayList<VmModel> vmModels = new ArrayList<>();
    MyDeskAdapter adapter = null;
    Activity activity;
    private Timer refreshTimer = null;
    private View rootView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        Log.i("MyDeskFragment", "Start refresh vm list timer.");
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Checked here to avoid posting when nothing is cached, and again on the UI thread
                // because the cache can change before the runnable runs.
                if (LibHDP.getVmListRsp() == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GetVMListRsp vmListRsp = LibHDP.getVmListRsp();
                        if (vmListRsp == null) {
                            return;
                        }
                        ArrayList<VmModel> vmModels = vmListRsp.getVms();
                        adapter.setVmModels(vmModels);
                    }
                });
            }
        }, 3000, 5000);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept and reused when the view is recreated. It is first removed
        // from any old parent, since a View can have only one parent and adding it again would
        // throw.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_mydesk, container, false);
        }

        ViewGroup viewGroup = (ViewGroup) rootView.getParent();
        if (viewGroup != null) {
            viewGroup.removeView(rootView);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("MyDeskFragment", "Stop refresh vm list timer.");
        // Cancel and purge stop future runs and drop queued tasks; setting the field to null makes
        // this cleanup run only once.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
            refreshTimer = null;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        RecyclerView recyclerView = rootView.findViewById(R.id.rv_my_desk);
        // True in landscape. It is also passed to the adapter so it knows which card dimension to
        // measure.
        boolean flag = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        adapter = new MyDeskAdapter(activity, vmModels, flag);
        LinearLayoutManager layoutManager = flag ? new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
                : new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        DefaultItemAnimator animator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(animator);

        // Fills the list at once instead of waiting up to 3000 ms for the first timer tick.
        if (LibHDP.getVmListRsp() != null) {
            Log.i("MyDeskFragment", "Begin init vmlist adapter");
            ArrayList<VmModel> vmModels = LibHDP.getVmListRsp().getVms();
            adapter.setVmModels(vmModels);
        } else {
            Log.w("MyDeskFragment", "The vmlist is NULL.");
        }
    }
}
