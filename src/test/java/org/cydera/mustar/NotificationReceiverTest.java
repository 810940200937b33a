/*
 * Sends NotificationReceiver a broadcast carrying an id, title, body and data bundle, then checks
 * the notification it posts. The notification should use a low-importance Silent channel and sit
 * under id 7 with that title and text. Its content intent should open MainActivity.
 */
package org.cydera.mustar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {
    @Test
    public void broadcastPostsASilentNotificationThatOpensMainActivityWithItsData() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Bundle data = new Bundle();
        data.putString("screen", "battles");
        app.sendBroadcast(new Intent(app, NotificationReceiver.class).putExtra("notificationId", 7)
                .putExtra("title", "Hi").putExtra("body", "New battle").putExtra("notificationData", data));
        // The broadcast is delivered on the main looper, which must be idled before the
        // notification exists.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("Silent").getImportance());
        Notification notification = shadowOf(manager).getNotification(7);
        assertEquals("Silent", notification.getChannelId());
        assertEquals("Hi", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New battle", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // The bundle's screen entry is expected as a top-level extra of the opening intent, not
        // nested under notificationData.
        assertEquals("battles", opened.getStringExtra("screen"));
    }
}
