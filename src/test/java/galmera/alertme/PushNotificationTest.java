/*
 * Feeds PushNotification a RemoteMessage built from a Bundle of FCM keys, then inspects what the
 * service posted through the shadow NotificationManager.
 */
package galmera.alertme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Incoming pushes: a notification body is shown, data alone is not. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    private NotificationManager receive(Bundle message) {
        // A new service is built for each call, so no notification carries over between messages.
        PushNotification service = Robolectric.buildService(PushNotification.class).create().get();
        service.onMessageReceived(new RemoteMessage(message));
        return (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void notificationBodyIsPostedAndTapOpensMain() {
        Bundle message = new Bundle();
        // A body under this key gives the message a notification part; the data-only message below
        // has none.
        message.putString("gcm.notification.body", "Drive safe");
        // Looked up by PrefKeys.PUSH_NOTIFICATION_ID, so the service must post under that id.
        Notification posted = shadowOf(receive(message)).getNotification(PrefKeys.PUSH_NOTIFICATION_ID);
        assertEquals("Drive safe", shadowOf(posted).getContentText());
        assertEquals(MainActivity.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void dataOnlyMessagePostsNothing() {
        Bundle message = new Bundle();
        message.putString("promo", "1");
        assertTrue(shadowOf(receive(message)).getAllNotifications().isEmpty());
    }
}
