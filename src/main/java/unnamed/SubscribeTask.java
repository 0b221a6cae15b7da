/*
 * Adds to EventSubscribeTask only the onSubscribed step.
 */
package unnamed;

import com.lorredex.push.Callback;
import com.lorredex.push.PushServiceManager;

// Subscribes a channel's topic and stores its channel path for later full subscribes
public class SubscribeTask extends EventSubscribeTask {
    public SubscribeTask(PushServiceManager manager, String topic, boolean offline, Callback<String> callback) {
        super(manager, topic, offline, callback);
    }

    @Override
    protected void onSubscribed() {
        // extractChannelPath turns a topic such as app/app/user/public/news into public/news, the
        // form that getTopics holds.
        PushPreferences.addTopic(manager.context, PushServiceManager.extractChannelPath(topic));
    }
}
