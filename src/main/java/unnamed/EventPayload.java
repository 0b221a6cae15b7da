/*
 * Pairs an InternalEvent with the JSON it concerns when posted on the bus.
 */
package unnamed;

import org.json.JSONObject;

public class EventPayload {
    public final JSONObject data;
    public final InternalEvent event;

    public EventPayload(JSONObject data, InternalEvent event) {
        this.data = data;
        this.event = event;
    }
}
