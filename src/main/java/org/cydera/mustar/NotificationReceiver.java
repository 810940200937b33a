/*
 * Turns a broadcast into a notification on the "Silent" channel. The extras supply the id, title,
 * body and a bundle of values, which are copied onto an intent for MainActivity that opens when
 * the notification is tapped.
 */
package org.cydera.mustar;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle extras = intent.getExtras();
        // Defaults to -1 when the extra is missing; this id is both the PendingIntent request code
        // and the notification id.
        int notificationId = extras.getInt("notificationId", -1);
        String title = extras.getString("title");
        String body = extras.getString("body");
        Bundle notificationData = extras.getBundle("notificationData");

        Intent mainIntent = new Intent(context, MainActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        for(String key : notificationData.keySet()) {
            // Values are read as strings, so a value of any other type becomes null.
            mainIntent.putExtra(key, notificationData.getString(key));
        }
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same id, so the newest
        // extras win.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, mainIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Silent")
                .setSmallIcon(R.drawable.notif_white_transparent)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        // Posting with an id already on screen replaces that notification.
        NotificationManagerCompat.from(context).notify(notificationId, builder.build());
    }
}
