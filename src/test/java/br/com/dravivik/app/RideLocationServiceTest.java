/*
 * Robolectric tests for RideLocationService against a local RidesApi server. Each test opens RIDE
 * with COOKIE and KEY on that server, grants fine location, enables GPS, creates the service and
 * calls onStartCommand directly. It then feeds location fixes and advances the main looper's
 * clock. settle waits for both the looper and the service's network executor, so assertions on
 * server state come after a settle or a pass. tearDown destroys the service and closes the server,
 * which frees its port before the next test opens another.
 */
package br.com.dravivik.app;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.os.SystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import rides.RidesApi;

@RunWith(RobolectricTestRunner.class)
public class RideLocationServiceTest {
    private static final String RIDE = "0a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d";
    /**
     * KEY mixes upper and lower case, and RidesApi compares the share exactly.
     * sendsAcceptedFixesOneEveryEightSeconds checks that the sent share equals KEY, so the service
     * passes the key on unchanged.
     */
    private static final String KEY = "FEDCBA98-7654-4321-8fed-cba987654321";
    private static final String COOKIE = "sessao=motorista-1";
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locations = app.getSystemService(LocationManager.class);
    private final List<Integer> results = new ArrayList<>();
    private RidesApi api;
    private RidesApi.Ride ride;
    private ServiceController<RideLocationService> controller;
    private RideLocationService service;

    @Before public void setUp() throws Exception {
        api = new RidesApi();
        ride = api.open(RIDE, COOKIE, KEY);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locations).setProviderEnabled(GPS_PROVIDER, true);
        controller = Robolectric.buildService(RideLocationService.class).create();
        service = controller.get();
    }

    @After public void tearDown() {
        controller.destroy();
        api.close();
    }

    /**
     * Each call hands the service a new ResultReceiver that appends its code to results. As the
     * tests read them, results therefore holds one code per start in call order, 1 for a started
     * share and 0 for a refusal.
     */
    private void start(String ride, String key, String cookie) {
        service.onStartCommand(new Intent(app, RideLocationService.class)
            .putExtra("ride", ride).putExtra("share", key).putExtra("cookie", cookie)
            .putExtra("result", new ResultReceiver(null) {
                @Override protected void onReceiveResult(int code, Bundle data) { results.add(code); }
            }), 0, 1);
    }

    /**
     * Builds a fix at the given latitude with a fixed longitude, stamped ageSeconds before now on
     * the elapsed-realtime clock. With accuracy false the fix has no accuracy at all, not a zero
     * one. The fix is pushed through the shadow LocationManager and then settled.
     */
    private void fix(double latitude, boolean accuracy, long ageSeconds) throws Exception {
        Location location = new Location(GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(-46.63);
        if (accuracy) location.setAccuracy(15f);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - ageSeconds * 1_000_000_000L);
        shadowOf(locations).simulateLocation(location);
        settle();
    }

    /** Runs the main looper until the service's posts are answered and their answers handled. */
    private void settle() throws Exception {
        shadowOf(getMainLooper()).idle();
        // Reads the service's private field network by reflection, so renaming or retyping that
        // field breaks these tests. An empty task submitted to it is awaited for up to 10 s, and
        // the looper is then idled again to run whatever the network work posted back.
        Field network = RideLocationService.class.getDeclaredField("network");
        network.setAccessible(true);
        ((ExecutorService) network.get(service)).submit(() -> { }).get(10, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
    }

    private void pass(int seconds) throws Exception {
        // Advances the main looper's clock, which fires the service's timed work due in that span.
        // It then settles so that any posts this work started can finish.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        settle();
    }

    private void assertEndedWithRefresh() {
        assertNull(RideLocationService.currentKey(RIDE));
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Only the first broadcast is read, so the refresh must be the first broadcast the app
        // sends in a test; its package must be this app's.
        Intent refresh = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(RideMessages.REFRESH, refresh.getAction());
        assertEquals(app.getPackageName(), refresh.getPackage());
    }

    @Test public void startsShareAndRefusesBadInput() {
        // Four refusals in order: a ride id cut short, a share not in the key's form, no cookie,
        // and no enabled provider. Each one gives 0 and starts no share.
        start("0a1b2c3d-4e5f-4a6b-8c7d", KEY, COOKIE);
        start(RIDE, "chave", COOKIE);
        start(RIDE, KEY, null);
        shadowOf(locations).setProviderEnabled(GPS_PROVIDER, false);
        start(RIDE, KEY, COOKIE);
        assertEquals(List.of(0, 0, 0, 0), results);
        assertNull(RideLocationService.currentKey(RIDE));

        // The network provider alone is enough for a share to start.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        start(RIDE, KEY, COOKIE);
        assertEquals(1, (int) results.get(4));
        assertEquals(KEY, RideLocationService.currentKey(RIDE));
        Notification notice = shadowOf(service).getLastForegroundNotification();
        // The foreground notice's first action carries the STOP intent, which
        // stopActionTellsServerAndStops replays.
        assertEquals(RideLocationService.STOP,
            shadowOf(notice.actions[0].actionIntent).getSavedIntent().getAction());
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // A later start that is refused for lack of any provider leaves no share for RIDE either.
        start(KEY, KEY, COOKIE);
        assertNull(RideLocationService.currentKey(RIDE));
    }

    @Test public void sendsAcceptedFixesOneEveryEightSeconds() throws Exception {
        // Fixes are stamped 10 s or more apart: the provider delivers at most one per interval.
        start(RIDE, KEY, COOKIE);
        // Worked timeline: the fix without accuracy and the one 30 s old are both left unsent,
        // while the 18 s old fix becomes the first position. Two more fixes arrive one and two
        // seconds after that send, yet nothing goes out for seven seconds. At eight seconds a
        // second position is posted, and it holds -23.5, the newest fix.
        fix(-23.1, false, 0);
        pass(40);
        fix(-23.2, true, 30);
        fix(-23.3, true, 18);
        JSONObject sent = ride.positions.get(0);
        assertEquals(KEY, sent.getString("share"));
        assertEquals(-23.3, sent.getDouble("latitude"), 0);
        assertEquals(-46.63, sent.getDouble("longitude"), 0);
        assertEquals(15, sent.getDouble("accuracy"), 0);

        pass(1);
        fix(-23.4, true, 9);
        pass(1);
        fix(-23.5, true, 0);
        pass(5);
        assertEquals(1, ride.positions.size());
        pass(1);
        assertEquals(2, ride.positions.size());
        assertEquals(-23.5, ride.positions.get(1).getDouble("latitude"), 0);
    }

    @Test public void refusalEndsShareWithoutStopNotice() throws Exception {
        start(RIDE, KEY, COOKIE);
        // The server answers 409 while ended is set. Clearing ended afterwards means a stop
        // request still pending would be accepted and would set stopped, so the final assertFalse
        // shows that none was sent.
        ride.ended = true;
        fix(-23.3, true, 0);
        ride.ended = false;
        settle();
        assertEndedWithRefresh();
        assertFalse(ride.stopped);
    }

    @Test public void stopActionTellsServerAndStops() throws Exception {
        start(RIDE, KEY, COOKIE);
        Notification notice = shadowOf(service).getLastForegroundNotification();
        // Replays the notice's STOP intent as a second start command, as tapping the action would.
        service.onStartCommand(shadowOf(notice.actions[0].actionIntent).getSavedIntent(), 0, 2);
        settle();
        assertTrue(ride.stopped);
        assertEndedWithRefresh();
    }

    @Test public void silentGpsStopsAfterTwoMinutesAndRepeatedStartRestartsNothing() throws Exception {
        start(RIDE, KEY, COOKIE);
        // Worked timing: GPS gives no fix, 100 s pass, and a second start answers 1 again without
        // resetting the clock. The share is still running at 119 s and is stopped, with a stop
        // request, at 120 s, both counted from the first start.
        pass(100);
        start(RIDE, KEY, COOKIE);
        assertEquals(List.of(1, 1), results);
        pass(19);
        assertFalse(ride.stopped);
        pass(1);
        assertTrue(ride.stopped);
        assertEndedWithRefresh();
    }
}
