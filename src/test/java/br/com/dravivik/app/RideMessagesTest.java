/*
 * Robolectric checks of RideMessages on its own. A push message only broadcasts a refresh scoped
 * to this package, and createChannel sets up one alerting and one quiet notification channel.
 */
package br.com.dravivik.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RideMessagesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notices = app.getSystemService(NotificationManager.class);

    @Test public void pushOnlyBroadcastsRefreshToThisApp() {
        // An empty data bundle is enough to trigger the refresh. No notification is posted for it,
        // so the broadcast is the push's only effect.
        Robolectric.setupService(RideMessages.class)
            .onMessageReceived(new RemoteMessage(new Bundle()));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals(RideMessages.REFRESH, sent.get(0).getAction());
        assertEquals(app.getPackageName(), sent.get(0).getPackage());
        assertTrue(shadowOf(notices).getAllNotifications().isEmpty());
    }

    @Test public void channelsAlertAndQuiet() {
        RideMessages.createChannel(app);
        NotificationChannel alert = notices.getNotificationChannel(RideMessages.CHANNEL);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, alert.getImportance());
        assertTrue(alert.shouldVibrate());
        // The alert channel's sound is a raw resource inside this package, named through an
        // android.resource URI.
        assertEquals("android.resource://br.com.dravivik.app/raw/toque_corrida", alert.getSound().toString());
        NotificationChannel quiet = notices.getNotificationChannel(RideMessages.QUIET_CHANNEL);
        // The quiet channel neither vibrates nor plays any sound.
        assertFalse(quiet.shouldVibrate());
        assertNull(quiet.getSound());
    }
}
