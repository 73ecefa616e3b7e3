// Stand-in for Firebase Cloud Messaging's RemoteMessage (shrunk name).
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.Map;

public class d {

    private final String from;
    private final Map<String, String> data;
    private final a notification;

    /** A message; a null body means it has no notification. */
    public d(String from, Map<String, String> data, String body) {
        this.from = from;
        this.data = (data == null) ? Collections.<String, String>emptyMap() : data;
        this.notification = (body == null) ? null : new a(body);
    }

    /** getFrom. */
    public String a() {
        return from;
    }

    /** getData. */
    public Map<String, String> b() {
        return data;
    }

    /** getNotification. */
    public a c() {
        return notification;
    }

    /** RemoteMessage.Notification. */
    public static class a {

        private final String body;

        a(String body) {
            this.body = body;
        }

        /** getBody. */
        public String a() {
            return body;
        }
    }
}
