// Stand-in for Firebase Cloud Messaging's RemoteMessage.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.Map;

public class RemoteMessage {

    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    /** A message; a null body means it has no notification. */
    public RemoteMessage(String from, Map<String, String> data, String body) {
        this.from = from;
        // A null map becomes an empty one, so getData never gives null, as with the real message.
        this.data = (data == null) ? Collections.<String, String>emptyMap() : data;
        this.notification = (body == null) ? null : new Notification(body);
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {

        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
