/*
 * Handles push messages from Firebase Cloud Messaging. A new push token is saved to preferences
 * under "token". An incoming data message is passed to MessageDialogActivity through a new-task
 * intent. If MainActivity's static isOpen flag is set, that activity starts at once. Otherwise the
 * same intent is wrapped in a high-importance notification on the "messages" channel, and tapping
 * it opens the dialog.
 */
package com.android.busstop.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.android.busstop.R;
import com.android.busstop.activities.MainActivity;
import com.android.busstop.activities.MessageDialogActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives pushes: keeps the push token that the app sends as deviceToken, and shows a message
 * ("title", "msg") as a dialog while the app is open, else as a notification that opens it.
 */
public class MessagingService extends FirebaseMessagingService {
    static final String CHANNEL_ID = "messages";

    @Override
    public void onNewToken(String token) {
        // commit writes the token synchronously, so a sign-in that reads "token" right after sees
        // the new value.
        getApplicationContext().getSharedPreferences("myprefs", Context.MODE_PRIVATE).edit().putString("token", token).commit();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Both values come from the data payload. A missing key gives null, which is passed on as
        // it is to the dialog or the notification.
        String title = remoteMessage.getData().get("title");
        String msg = remoteMessage.getData().get("msg");
        Intent intent = new Intent(this, MessageDialogActivity.class);
        // A service has no task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("title", title);
        intent.putExtra("msg", msg);
        // While the app is open, the dialog is shown directly and no notification is posted.
        if (MainActivity.isOpen) {
            startActivity(intent);
            return;
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. Creating one that already exists leaves
        // it as it is, so doing this on every message is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Messages", NotificationManager.IMPORTANCE_HIGH));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.bus_stop)
                .setContentTitle(title)
                .setContentText(msg)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        // Using the current time, cut to an int, as the id gives each message its own notification
        // instead of replacing the previous one.
        notificationManager.notify((int) System.currentTimeMillis(), builder.build());
    }
}
