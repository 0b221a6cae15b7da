/*
 * Waits on the manager's bus and ignores every status but CONNECTED, then replays the held publish
 * with the same flags and callback.
 */
package unnamed;

import com.lorredex.push.Callback;
import com.lorredex.push.ConnectionStatus;
import com.lorredex.push.PushServiceManager;

// A publish held on the bus while there is no connection, made once on CONNECTED
public class PendingPublish {
    public final PushServiceManager manager;
    public final String message;
    public final String channel;
    public final boolean offline;
    public final boolean persist;
    public final Callback<Boolean> callback;

    public PendingPublish(PushServiceManager manager, String message, String channel, boolean offline, boolean persist, Callback<Boolean> callback) {
        this.manager = manager;
        this.message = message;
        this.channel = channel;
        this.offline = offline;
        this.persist = persist;
        this.callback = callback;
    }

    public void onEvent(ConnectionStatus status) {
        if (status == ConnectionStatus.CONNECTED) {
            // Removed from the bus before publishing, so it fires once however many times the
            // connection comes back.
            manager.eventBus.unregister(this);
            // The constructor takes the message before the channel, but publishInternal takes the
            // channel first; the swap happens here.
            manager.publishInternal(channel, message, offline, persist, callback);
        }
    }
}
