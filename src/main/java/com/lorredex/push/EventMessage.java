/*
 * Holds an event's namespace, name and raw JSON payload; its own id is a fresh random UUID, so
 * each event is distinct.
 */
package com.lorredex.push;

import java.util.UUID;

// An event from app/{appId}/event/{namespace}/{name}
public class EventMessage extends ChabokMessage {
    public final String namespace;
    public final String name;
    public final String json;

    public EventMessage(String namespace, String name, String json) {
        this.namespace = namespace;
        this.name = name;
        this.json = json;
        setId(UUID.randomUUID().toString());
    }
}
