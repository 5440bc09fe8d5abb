/*
 * Watches connectivity broadcasts to spot a move from Wi-Fi to a connected mobile network and
 * notifies one registered listener when it happens. Each broadcast builds a text summary of all
 * networks and compares it with the label stored on the previous broadcast. It then stores the
 * current label from NetInfoUtils.checkNetworkType for the next comparison.
 */
package com.huawei.ahdp.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

public class NetWorkStateReceiver extends BroadcastReceiver {
    public static void setListener(NetStateChangeListener listener) {
        NetWorkStateReceiver.listener = listener;
    }

    /**
     * Static, so one listener is shared by every receiver instance and replaced by each
     * setListener call.
     */
    private static NetStateChangeListener listener;

    public interface NetStateChangeListener {
        void onMobileNetworkConnected();
    }

    /**
     * Previous label, kept per receiver instance; it is null before the first handled broadcast,
     * so that broadcast never notifies.
     */
    private String lastNetworkType;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without a listener the broadcast is dropped before lastNetworkType is updated.
        if (listener == null) {
            Log.e("NetWorkStateReceiver", "listener is null");
            return;
        }

        ConnectivityManager connMgr =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr == null) {
            Log.e("NetWorkStateReceiver", "connMgr is null");
            return;
        }

        Network[] nets = connMgr.getAllNetworks();
        StringBuilder sb = new StringBuilder();
        for (Network net : nets) {
            NetworkInfo netInfo = connMgr.getNetworkInfo(net);
            if (netInfo != null) {
                // Entries are appended without separators, as in "WIFI connect is falseMOBILE
                // connect is true"; the check below only needs the substring.
                sb.append(netInfo.getTypeName() + " connect is " + netInfo.isConnected());
            }
        }

        Log.i("NetWorkStateReceiver", "Network:" + sb.toString());

        // Tests that a MOBILE network exists and reports itself as connected.
        if (lastNetworkType != null && lastNetworkType.equals("WIFI")
                && sb.toString().contains("MOBILE connect is true")) {
            Log.i("NetWorkStateReceiver", "Network change to Mobile");
            listener.onMobileNetworkConnected();
        }

        // Updated after the comparison, because the check must see the label from the previous
        // broadcast.
        lastNetworkType = NetInfoUtils.checkNetworkType(context);

        android.util.Log.d("NetWorkStateReceiver", "NETWORK_STATUS:" + lastNetworkType);
    }
}
