/*
 * Static helpers that read the active network from ConnectivityManager.
 */
package com.lorredex.push;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkState {
    public static boolean isConnected(Context context) {
        NetworkInfo network = getActiveNetwork(context);
        // getActiveNetworkInfo returns null when there is no active network, which counts as not
        // connected.
        return network != null && network.isConnected();
    }

    public static boolean isConnectedMobile(Context context) {
        // isConnected runs first, so getType is never called on a null network.
        return isConnected(context) && getActiveNetwork(context).getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static NetworkInfo getActiveNetwork(Context context) {
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }
}
