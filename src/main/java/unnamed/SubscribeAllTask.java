/*
 * Runs on an AsyncTask thread and takes its topics and QoS levels from getSubscriptions as two
 * parallel arrays.
 */
package unnamed;

import android.os.AsyncTask;

import com.lorredex.push.PushLogger;
import com.lorredex.push.PushServiceManager;

// Subscribes everything getSubscriptions returns in one call, then marks the subscriptions clean
public class SubscribeAllTask extends AsyncTask<Void, Void, Void> {
    public final PushServiceManager manager;

    public SubscribeAllTask(PushServiceManager manager) {
        this.manager = manager;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Object[] subscriptions = PushServiceManager.getSubscriptions(manager);
        // An empty array means there is nothing to subscribe, and the dirty flag is left as it is.
        if (subscriptions.length == 0) {
            return null;
        }
        try {
            PushServiceManager.connection.client.subscribe((String[]) subscriptions[0], (int[]) subscriptions[1]);
            // Reached only when subscribe returns, so a failure leaves the subscriptions dirty for
            // the next attempt.
            PushServiceManager.clearSubscriptionDirty(manager);
        } catch (Exception e) {
            PushLogger.e(PushServiceManager.TAG, "Subscribe all failed", e);
        }
        return null;
    }
}
