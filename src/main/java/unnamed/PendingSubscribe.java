/*
 * Waits on the manager's bus for CONNECTED, then subscribes the held channel with its original
 * offline flag and callback; other statuses leave it registered.
 */
package unnamed;

import com.lorredex.push.Callback;
import com.lorredex.push.ConnectionStatus;
import com.lorredex.push.PushServiceManager;

// A channel subscribe held on the bus while there is no connection, made once on CONNECTED
public class PendingSubscribe {
    public final PushServiceManager manager;
    public final String channel;
    public final boolean offline;
    public final Callback<String> callback;

    public PendingSubscribe(PushServiceManager manager, String channel, boolean offline, Callback<String> callback) {
        this.manager = manager;
        this.channel = channel;
        this.offline = offline;
        this.callback = callback;
    }

    public void onEvent(ConnectionStatus status) {
        if (status == ConnectionStatus.CONNECTED) {
            // Unregistered first, so later reconnects do not subscribe the channel again.
            manager.eventBus.unregister(this);
            manager.subscribeInternal(channel, offline, callback);
        }
    }
}
