// Stands in for Firebase Cloud Messaging's com.google.firebase.messaging.RemoteMessage: a message as
// delivered (sender and data payload). Build one from the extras of a delivery intent, or with Builder.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final String from;
    private final Map<String, String> data;

    /**
     * From the extras of a delivery intent: "from" is the sender; every other string extra, except the
     * transport's own ("google.*", "gcm.*", "collapse_key", "message_type"), is data.
     */
    @SuppressWarnings("deprecation")
    public RemoteMessage(Bundle extras) {
        Map<String, String> payload = new HashMap<>();
        String sender = null;
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if ("from".equals(key)) {
                    sender = value != null ? value.toString() : null;
                } else if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                        && !"collapse_key".equals(key) && !"message_type".equals(key)) {
                    payload.put(key, (String) value);
                }
            }
        }
        this.from = sender;
        this.data = Collections.unmodifiableMap(payload);
    }

    private RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
    }

    public String getFrom() {
        return from;
    }

    /** The data payload; empty, never null, when there is none. */
    public Map<String, String> getData() {
        return data;
    }

    public static final class Builder {
        private final String from;
        private final Map<String, String> data = new HashMap<>();

        /** @param from the sender the message is to come from */
        public Builder(String from) {
            this.from = from;
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public Builder setData(Map<String, String> data) {
            this.data.clear();
            this.data.putAll(data);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(from, data);
        }
    }
}
