/*
 * Runs one blocking publish on an AsyncTask thread through the static broker connection, reporting
 * true on success or the exception on failure. The manager and offline arguments are not stored.
 */
package unnamed;

import android.os.AsyncTask;

import com.lorredex.push.Callback;
import com.lorredex.push.PushLogger;
import com.lorredex.push.PushServiceManager;

// Publishes a message on a channel, QoS 1, and tells the callback once the broker has acked
public class PublishTask extends AsyncTask<Void, Void, Void> {
    public final String channel;
    public final String message;
    public final boolean persist;
    public final Callback<Boolean> callback;

    public PublishTask(PushServiceManager manager, String channel, String message, boolean offline, boolean persist, Callback<Boolean> callback) {
        this.channel = channel;
        this.message = message;
        this.persist = persist;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            // The message goes out as bytes in the platform default charset at QoS 1, with persist
            // passed as the fourth argument.
            PushServiceManager.connection.client.publish(channel, message.getBytes(), 1, persist);
        } catch (Exception e) {
            PushLogger.e(PushServiceManager.TAG, "Publish failed on " + channel, e);
            callback.onFailure(e);
            return null;
        }
        callback.onSuccess(true);
        return null;
    }
}
