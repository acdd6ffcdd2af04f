/*
 * Receives a broadcast carrying a prepared Notification and posts it under the tag and id taken
 * from the same intent. On Android O and later it uses the platform NotificationManager; earlier
 * versions go through NotificationManagerCompat, and both branches read the same extras.
 */
package com.elneren.common.controller;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

public class NotificationPublisher extends BroadcastReceiver {

    /**
     * Extra keys shared with the code that builds the broadcast: the Notification parcel, its int
     * id and the tag string.
     */
    public static String NOTIFICATION = "notification";
    public static String NOTIFICATION_ID = "notification_id";
    public static String NOTIFICATION_NAME = "notification_name";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            handleChannelBasedNotification(context, intent);
        } else {
            handleLegacyNotifications(context, intent);
        }
    }

    private void handleChannelBasedNotification(Context context, Intent intent) {

        Notification notification = intent.getParcelableExtra(NOTIFICATION);
        // A missing id extra defaults to 0; tag and id together identify the notification, so
        // posting again with both unchanged replaces the earlier one.
        int id = intent.getIntExtra(NOTIFICATION_ID, 0);
        String type = intent.getStringExtra(NOTIFICATION_NAME);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(type, id, notification);
    }

    private void handleLegacyNotifications(Context context, Intent intent) {

        Notification notification = intent.getParcelableExtra(NOTIFICATION);
        int id = intent.getIntExtra(NOTIFICATION_ID, 0);
        String type = intent.getStringExtra(NOTIFICATION_NAME);

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        notificationManagerCompat.notify(type, id, notification);
    }
}
