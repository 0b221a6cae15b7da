/*
 * Wraps the caller's callback and keeps the channel, message and flags of the publish so that a
 * failure can still be stored.
 */
package unnamed;

import com.lorredex.push.Callback;
import com.lorredex.push.PushServiceManager;

// Hands a publish's outcome on; a failed publish marked offline is stored to be sent on the next connect
public class PublishResultCallback implements Callback<Boolean> {
    public final PushServiceManager manager;
    public final Callback<Boolean> callback;
    public final boolean offline;
    public final String channel;
    public final String message;
    public final boolean persist;

    public PublishResultCallback(PushServiceManager manager, Callback<Boolean> callback, boolean offline, String channel, String message, boolean persist) {
        this.manager = manager;
        this.callback = callback;
        this.offline = offline;
        this.channel = channel;
        this.message = message;
        this.persist = persist;
    }

    @Override
    public void onSuccess(Boolean result) {
        callback.onSuccess(result);
    }

    @Override
    public void onFailure(Throwable e) {
        // The message is stored before the caller hears of the failure, so the offline cache
        // already holds it when onFailure runs; the tests count its entries right after the
        // callback.
        if (offline) {
            PushServiceManager.storeOfflineMessage(manager, channel, message, persist);
        }
        // The caller is told of the failure in both cases, offline or not.
        callback.onFailure(e);
    }
}
