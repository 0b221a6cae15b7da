/*
 * Base for PushMessage, DeliveryMessage and EventMessage: an id and the channel a message arrived
 * on, plus the fixed broadcast action string that getIntentType returns.
 */
package com.lorredex.push;

// What parseMessage makes of a payload on a topic
public class ChabokMessage {
    public String id;
    public String channel;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    // The broadcast action that dispatchMessage sends a push message with
    public String getIntentType() {
        return "com.lorredex.push.client.MSGRECVD";
    }
}
