/*
 * Waits on the manager's bus and ignores every status but CONNECTED, then replays the event
 * subscribe with its original flags and callback.
 */
package unnamed;

import com.lorredex.push.Callback;
import com.lorredex.push.ConnectionStatus;
import com.lorredex.push.PushServiceManager;

// An event subscribe held on the bus while there is no connection, made once on CONNECTED
public class PendingEventSubscribe {
    public final PushServiceManager manager;
    public final String namespace;
    public final String name;
    public final boolean offline;
    public final Callback<String> callback;

    public PendingEventSubscribe(PushServiceManager manager, String namespace, String name, boolean offline, Callback<String> callback) {
        this.manager = manager;
        this.namespace = namespace;
        this.name = name;
        this.offline = offline;
        this.callback = callback;
    }

    public void onEvent(ConnectionStatus status) {
        if (status == ConnectionStatus.CONNECTED) {
            // Unregistering first makes this one-shot, so a later CONNECTED after a reconnect does
            // not repeat the subscribe.
            manager.eventBus.unregister(this);
            // Goes back through subscribeEvent, so the request takes the same path as one made
            // while connected.
            manager.subscribeEvent(namespace, name, offline, callback);
        }
    }
}
