/*
 * Registers itself on the application context as soon as it is constructed and stays registered
 * until unregister is called on that same context.
 */
package com.lorredex.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

// Reconnects when the network comes back
public class NetworkConnectionIntentReceiver extends BroadcastReceiver {
    public final PushServiceManager manager;

    public NetworkConnectionIntentReceiver(PushServiceManager manager) {
        this.manager = manager;
        manager.context.getApplicationContext().registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The connectivity broadcast also arrives when the network drops, so reconnect runs only
        // while an active network is connected.
        if (NetworkState.isConnected(context)) {
            manager.reconnect();
        }
    }

    public void unregister() {
        manager.context.getApplicationContext().unregisterReceiver(this);
    }
}
