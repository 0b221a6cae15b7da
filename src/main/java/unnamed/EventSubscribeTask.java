/*
 * Runs one blocking subscribe on an AsyncTask thread through the static broker connection, which
 * must already be set. A failure is logged and reported. On success the onSubscribed hook runs
 * before the callback, so a subclass finishes its bookkeeping before the caller hears of the
 * result.
 */
package unnamed;

import android.os.AsyncTask;

import com.lorredex.push.Callback;
import com.lorredex.push.PushLogger;
import com.lorredex.push.PushServiceManager;

// Subscribes one topic (QoS 1 when offline, so the broker keeps what is sent while away) and tells the callback
public class EventSubscribeTask extends AsyncTask<Void, Void, Void> {
    public final PushServiceManager manager;
    public final String topic;
    public final boolean offline;
    public final Callback<String> callback;

    public EventSubscribeTask(PushServiceManager manager, String topic, boolean offline, Callback<String> callback) {
        this.manager = manager;
        this.topic = topic;
        this.offline = offline;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            // The callback is called on this background thread, not on the main thread.
            PushServiceManager.connection.client.subscribe(new String[]{topic}, new int[]{offline ? 1 : 0});
        } catch (Exception e) {
            PushLogger.e(PushServiceManager.TAG, "Subscribe failed on " + topic, e);
            callback.onFailure(e);
            return null;
        }
        onSubscribed();
        callback.onSuccess(topic);
        return null;
    }

    /**
     * Runs only after a successful subscribe; SubscribeTask overrides it to store the channel
     * path.
     */
    protected void onSubscribed() {
    }
}
