/*
 * Robolectric tests that drive MainActivity end to end. setUp builds a fully set-up activity and
 * takes its WebView. Each test then checks one path: the first load and the notification channels,
 * a push that leads to a reload, or the page's start, key and stop calls reaching
 * RideLocationService.
 */
package br.com.dravivik.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String RIDE = "0a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d";
    private static final String KEY = "fedcba98-7654-4321-8fed-cba987654321";
    private final Application app = RuntimeEnvironment.getApplication();
    private WebView page;

    @Before public void setUp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity sets the WebView as its content view, so it is the only child of the
        // content frame.
        page = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test public void showsSiteWithChannels() {
        assertEquals(RideLocationService.SITE, shadowOf(page).getLastLoadedUrl());
        NotificationManager notices = app.getSystemService(NotificationManager.class);
        assertNotNull(notices.getNotificationChannel(RideMessages.CHANNEL));
        assertNotNull(notices.getNotificationChannel(RideMessages.QUIET_CHANNEL));
    }

    @Test public void pushReloadsPage() {
        Robolectric.setupService(RideMessages.class).onMessageReceived(new RemoteMessage(new Bundle()));
        // The refresh broadcast is delivered on the main looper, so the looper must be idled
        // before the reload count is read.
        shadowOf(getMainLooper()).idle();
        assertEquals(1, shadowOf(page).getReloadInvocations());
    }

    @Test public void pageStartsKeysAndStopsSharing() {
        MainActivity.Rides rides = (MainActivity.Rides) shadowOf(page).getJavascriptInterface("corridas");
        // The cookie is set before start because start copies the cookie for SITE into the intent
        // at call time.
        CookieManager.getInstance().setCookie(RideLocationService.SITE, "sessao=motorista-1");
        rides.start(RIDE, KEY);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(RIDE, start.getStringExtra("ride"));
        assertEquals(KEY, start.getStringExtra("share"));
        assertEquals("sessao=motorista-1", start.getStringExtra("cookie"));

        // The started intent is replayed into a real service only after location permission and
        // GPS are on. RideLocationServiceTest shows that with no enabled provider a start is
        // refused with code 0.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class))
            .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ServiceController<RideLocationService> service =
            Robolectric.buildService(RideLocationService.class, start).create().startCommand(0, 1);
        shadowOf(getMainLooper()).idle();
        // The single reload comes from the ResultReceiver that start attached, which posts to the
        // main looper.
        assertEquals(1, shadowOf(page).getReloadInvocations());
        // key gives the share only while the service is alive; destroying the service clears it.
        assertEquals(KEY, rides.key(RIDE));
        service.destroy();
        assertNull(rides.key(RIDE));

        rides.stop();
        assertEquals(RideLocationService.STOP, shadowOf(app).getNextStartedService().getAction());
    }
}
