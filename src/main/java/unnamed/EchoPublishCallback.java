/*
 * Adds nothing to OfflinePublishCallback except the class name that its log lines print.
 */
package unnamed;

import com.lorredex.push.PushServiceManager;

// Logs the outcome of an echo command's publish
public class EchoPublishCallback extends OfflinePublishCallback {
    public EchoPublishCallback(PushServiceManager manager) {
        super(manager);
    }
}
