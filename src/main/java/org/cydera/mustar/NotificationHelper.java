/*
 * Creates the low-importance "Silent" channel that NotificationReceiver posts to, on Android 8.0
 * (API 26) and later; earlier versions have no channels and skip this.
 */
package org.cydera.mustar;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class NotificationHelper {

    public static void createChannel(Context context) {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                List<NotificationChannel> channels = new ArrayList<>();

                // Create the channel for silent notifications
                NotificationChannel channel = new NotificationChannel("Silent", "Silent notifications", NotificationManager.IMPORTANCE_LOW);
                channels.add(channel);
                // This runs on every start; an existing channel id is not duplicated, and its
                // importance stays as the user set it.
                notificationManager.createNotificationChannels(channels);
            }
        }
    }
}
