/*
 * A Runnable that holds the manager whose subscriptions it refreshes.
 */
package unnamed;

import com.lorredex.push.PushServiceManager;

// Marks the subscriptions dirty and subscribes them all again
public class ResubscribeTask implements Runnable {
    public final PushServiceManager manager;

    public ResubscribeTask(PushServiceManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        // Setting the flag before subscribeIfConnected lets the full subscribe run even when the
        // subscriptions were last marked clean.
        PushPreferences.setSubscriptionDirty(manager.context, true);
        PushServiceManager.subscribeIfConnected(manager);
    }
}
