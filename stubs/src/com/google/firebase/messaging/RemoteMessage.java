// Stand-in for Firebase Messaging (not served by a registry; no push service in this build): a push message with its notification part.
package com.google.firebase.messaging;

import android.os.Bundle;

public class RemoteMessage {
    Notification notification;

    /** The message of a delivered intent's extras: a "title" or "body" makes its notification part; a message of data alone has none. */
    public RemoteMessage(Bundle extras) {
        if (extras != null && (extras.containsKey("title") || extras.containsKey("body")))
            notification = new Notification(extras.getString("body"));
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
