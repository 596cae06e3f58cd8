/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (push stand-in, see README): a received
 * push and its data payload. Nothing here delivers pushes; whoever plays the push host builds one.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        // Returns the given map, even null; FCM's getData is never null.
        return data;
    }
}
