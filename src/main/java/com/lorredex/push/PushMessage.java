/*
 * A push message and its JSON form: fromJson reads the payload received on a channel, and toJson
 * writes the fields back out for publishing or printing. The channel travels beside the JSON,
 * never inside it.
 */
package com.lorredex.push;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessage extends ChabokMessage {
    public String body;
    public long createdAt;
    public long expireAt;
    public String user;
    public JSONObject data;
    public boolean inApp;
    public boolean notify;

    /**
     * Missing keys fall back to the opt defaults: id and user become null, body the empty string,
     * createdAt and expireAt 0, data null, and inApp and notify false. So {"id":"a1"} gives id a1
     * with everything else empty, while text that is not JSON throws JSONException from the
     * constructor.
     */
    public static PushMessage fromJson(String json, String channel) throws JSONException {
        JSONObject object = new JSONObject(json);
        PushMessage message = new PushMessage();
        message.setId(object.optString("id", null));
        message.setChannel(channel);
        message.body = object.optString("body");
        message.createdAt = object.optLong("createdAt");
        message.expireAt = object.optLong("expireAt");
        message.user = object.optString("user", null);
        message.data = object.optJSONObject("data");
        message.inApp = object.optBoolean("inApp");
        message.notify = object.optBoolean("notify");
        return message;
    }

    public String toJson() {
        try {
            // put with a null value removes the key, so a null user or data is left out, and so is
            // a null id, as on a message built in code rather than parsed.
            return new JSONObject().put("id", id).put("body", body).put("createdAt", createdAt).put("expireAt", expireAt)
                    .put("user", user).put("data", data).put("inApp", inApp).put("notify", notify).toString();
        } catch (JSONException e) {
            // The checked JSONException is rethrown unchecked, so callers of toJson need no try
            // block.
            throw new IllegalStateException(e);
        }
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getExpireAt() {
        return expireAt;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public JSONObject getData() {
        return data;
    }

    public boolean isInApp() {
        return inApp;
    }

    public boolean isNotify() {
        return notify;
    }
}
