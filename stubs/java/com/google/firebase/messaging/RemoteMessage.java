// Stand-in for Firebase Messaging's RemoteMessage (firebase-messaging is not served here).
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final String from;
    private final Notification notification;
    private final Map<String, String> data;

    /**
     * Firebase builds RemoteMessage from a Bundle; this constructor and Notification's exist only
     * in this stub.
     */
    public RemoteMessage(String from, Notification notification, Map<String, String> data) {
        this.from = from;
        this.notification = notification;
        this.data = data != null ? data : new HashMap<String, String>();
    }

    public String getFrom() { return from; }

    public Notification getNotification() { return notification; }

    public Map<String, String> getData() { return data; }

    public static class Notification {
        private final String title;
        private final String body;
        private final String clickAction;

        public Notification(String title, String body, String clickAction) {
            this.title = title;
            this.body = body;
            this.clickAction = clickAction;
        }

        public String getTitle() { return title; }

        public String getBody() { return body; }

        public String getClickAction() { return clickAction; }
    }
}
