/*
 * Stand-in for Firebase Cloud Messaging's service (push stand-in, see README): a Service whose
 * onMessageReceived and onNewToken the push host calls. Nothing here delivers pushes.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Gives no binder, unlike the FCM service, which returns one.
        return null;
    }
}
