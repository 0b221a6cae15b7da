/*
 * Logs success at info level and failure at error level under PushServiceManager.TAG, prefixed
 * with the runtime class's simple name so that subclasses can be told apart. The manager argument
 * is not kept.
 */
package unnamed;

import com.lorredex.push.Callback;
import com.lorredex.push.PushLogger;
import com.lorredex.push.PushServiceManager;

// Logs the outcome of a publish that nobody waits for
public class OfflinePublishCallback implements Callback<Boolean> {
    public OfflinePublishCallback(PushServiceManager manager) {
    }

    @Override
    public void onSuccess(Boolean result) {
        PushLogger.i(PushServiceManager.TAG, getClass().getSimpleName() + ": published");
    }

    @Override
    public void onFailure(Throwable e) {
        PushLogger.e(PushServiceManager.TAG, getClass().getSimpleName() + ": publish failed", e);
    }
}
