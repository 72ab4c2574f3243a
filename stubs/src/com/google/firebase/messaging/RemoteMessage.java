// Stand-in for Firebase Messaging (not served by a registry; no push service in this build): a push message with its notification part.
package com.google.firebase.messaging;

public class RemoteMessage {
    Notification notification;

    public RemoteMessage(Notification notification) {
        this.notification = notification;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        String body;

        public Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
