/*
 * Holds the delivered message's id and the raw receipt JSON; its own id is a fresh random UUID, so
 * each receipt is distinct.
 */
package com.lorredex.push;

import java.util.UUID;

// A delivery receipt from app/{appId}/delivery/{userId}/{deliveredId}
public class DeliveryMessage extends ChabokMessage {
    public final String deliveredId;
    public final String json;

    public DeliveryMessage(String deliveredId, String json) {
        this.deliveredId = deliveredId;
        this.json = json;
        setId(UUID.randomUUID().toString());
    }
}
