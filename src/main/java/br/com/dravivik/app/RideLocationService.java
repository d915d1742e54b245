/*
 * Runs a foreground service that shares the driver's position for one ride at a time, posting
 * location fixes to the rides API. A start intent carries the ride id, share key and cookie, and
 * its outcome is reported through a ResultReceiver: 1 for success, 0 for failure. Fixes arrive on
 * the main looper and are throttled to one POST per interval. The POSTs run on a single network
 * thread, and each result is handed back to the main thread. Sharing ends on a STOP intent, after
 * two minutes without a usable fix, or when the server answers 401, 403 or 409. The active share
 * is published in a static field so other code can query it through currentKey.
 */
package br.com.dravivik.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/** Serviço em primeiro plano que compartilha a localização do motorista durante a corrida. */
public final class RideLocationService extends Service implements LocationListener {
    static final String SITE = "https://rides-api.example";
    static final String STOP = "br.com.dravivik.app.STOP_RIDE_LOCATION";
    private static final String CHANNEL = "gps_corrida_v1";
    private static final int NOTICE = 3101;
    /**
     * Serves both as the minimum update interval requested from the provider and as the minimum
     * gap, in milliseconds, between two POSTs.
     */
    private static final long INTERVAL = 8_000L;
    private static final long MAX_FIX_AGE = 20_000L;
    /**
     * If no fix is accepted for this many milliseconds, checkGps stops sharing and tells the
     * server.
     */
    private static final long GPS_TIMEOUT = 120_000L;
    /**
     * Set only after a listener is registered. It is volatile because currentKey may read it from
     * any thread.
     */
    private static volatile Share running;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread keeps POSTs in submission order, so a stop request queued after a location
     * POST goes out after it.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private LocationManager locations;
    private Share share;
    /**
     * Holds the newest accepted fix not yet sent; a newer fix overwrites it, so only the latest is
     * ever posted.
     */
    private Location pending;
    /**
     * Stays true while a POST is in flight; it is read and written only on the main thread.
     */
    private boolean sending;
    private final Runnable checkGps = () -> stopSharing(true);
    /**
     * Starting at minus the interval makes the first fix go out at once: wait = 8000 - (now +
     * 8000) = -now, which is never positive.
     */
    private long lastSent = -INTERVAL;
    private final Runnable flush = this::sendPending;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent i, int flags, int startId) {
        // A null intent means the system restarted the service without a ride, so there is nothing
        // to share.
        if (i == null) { stopSelf(); return START_NOT_STICKY; }
        if (STOP.equals(i.getAction())) { stopSharing(true); return START_NOT_STICKY; }
        ResultReceiver result = i.getParcelableExtra("result");
        String ride = i.getStringExtra("ride");
        String key = i.getStringExtra("share");
        String cookie = i.getStringExtra("cookie");
        if (!validId(ride) || !validId(key) || cookie == null) {
            if (result != null) result.send(0, Bundle.EMPTY);
            stopSharing(false);
            return START_NOT_STICKY;
        }
        // If the same key is already running for this ride, success is reported and the listeners
        // are left untouched.
        if (key.equals(currentKey(ride))) {
            if (result != null) result.send(1, Bundle.EMPTY);
            return START_NOT_STICKY;
        }
        try {
            Notification notice = trackingNotice();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(
                    NOTICE,
                    notice,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                );
            } else {
                startForeground(NOTICE, notice);
            }
            // Clears the old ride's scheduled flush and listener before the share is replaced, so
            // no old fix goes out under the new key, and unpublishes the old share.
            main.removeCallbacks(flush);
            running = null;
            if (locations == null) locations = getSystemService(LocationManager.class);
            locations.removeUpdates(this);
            share = new Share(ride, key, cookie);
            pending = null;
            lastSent = -INTERVAL;
            // GPS is tried only with fine-location permission; otherwise the network provider is
            // the fallback. If neither can be used, the catch block reports 0 and tears everything
            // down.
            boolean gps = checkSelfPermission(
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED && listen(LocationManager.GPS_PROVIDER);
            if (!gps && !listen(LocationManager.NETWORK_PROVIDER)) {
                throw new IllegalStateException("GPS unavailable");
            }
            running = share;
            renewGpsTimeout();
            if (result != null) result.send(1, Bundle.EMPTY);
        } catch (RuntimeException e) {
            if (result != null) result.send(0, Bundle.EMPTY);
            stopSharing(false);
        }
        return START_NOT_STICKY;
    }

    /**
     * Returns false without registering when the provider is off. Updates are delivered on the
     * main looper, so the listener shares a thread with the handler callbacks.
     */
    private boolean listen(String provider) {
        if (!locations.isProviderEnabled(provider)) return false;
        locations.requestLocationUpdates(provider, INTERVAL, 0, this, Looper.getMainLooper());
        return true;
    }

    private Notification trackingNotice() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(
            CHANNEL,
            "Localização da corrida",
            NotificationManager.IMPORTANCE_LOW
        ));
        PendingIntent open = PendingIntent.getActivity(
            this,
            0,
            new Intent(this, MainActivity.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        // Tapping the action delivers the STOP intent that onStartCommand handles first. Request
        // codes 0 and 1 keep the two PendingIntents distinct.
        PendingIntent stop = PendingIntent.getService(
            this,
            1,
            new Intent(this, RideLocationService.class).setAction(STOP),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        return new Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_aviso)
            .setContentTitle("Localização da corrida ativa")
            .setContentText("Sua posição está sendo compartilhada com o passageiro.")
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setOngoing(true)
            .setContentIntent(open)
            .addAction(new Notification.Action.Builder(null, "Parar de compartilhar", stop).build())
            .build();
    }

    private void renewGpsTimeout() {
        main.removeCallbacks(checkGps);
        main.postDelayed(checkGps, GPS_TIMEOUT);
    }

    /**
     * Rejects fixes that arrive with no active share, have no accuracy, report more than 100,000 m
     * of error, or are older than twenty seconds. Only accepted fixes reset the timeout.
     */
    @Override public void onLocationChanged(Location location) {
        if (share == null || !location.hasAccuracy() || location.getAccuracy() > 100_000
            || fixAge(location) > MAX_FIX_AGE) return;
        renewGpsTimeout();
        pending = location;
        sendPending();
    }

    /**
     * Converts nanoseconds to milliseconds; a fix taken 25,000,000,000 ns ago is 25,000 ms old and
     * is dropped.
     */
    private static long fixAge(Location location) {
        return (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos())
            / 1_000_000L;
    }

    private void sendPending() {
        // While a POST is in flight nothing is sent; the completion callback calls this method
        // again to drain pending.
        if (sending || share == null || pending == null) return;
        long now = SystemClock.elapsedRealtime();
        // With lastSent 10,000 and now 13,000, wait is 5,000, so one flush is rescheduled for
        // then; removing callbacks first keeps at most one scheduled.
        long wait = INTERVAL - (now - lastSent);
        if (wait > 0) {
            main.removeCallbacks(flush);
            main.postDelayed(flush, wait);
            return;
        }
        Location location = pending;
        pending = null;
        // Checked again because the fix may have waited out a throttle delay.
        if (fixAge(location) > MAX_FIX_AGE) return;
        // Captured so a reply for a replaced share cannot stop the new one.
        Share current = share;
        sending = true;
        lastSent = now;
        network.execute(() -> {
            int status = post(current, location);
            main.post(() -> {
                sending = false;
                // Only these statuses end sharing, and without a stop POST. Status 0 from a failed
                // connection and all other codes just let sending continue.
                if (share == current && (
                    status == HttpURLConnection.HTTP_UNAUTHORIZED
                        || status == HttpURLConnection.HTTP_FORBIDDEN
                        || status == HttpURLConnection.HTTP_CONFLICT
                )) stopSharing(false);
                sendPending();
            });
        });
    }

    /**
     * A null location selects the stop endpoint and sends only the share key. The method returns
     * the HTTP status, or 0 on an I/O or JSON error. Redirects are not followed.
     */
    private static int post(Share current, Location location) {
        HttpsURLConnection connection = null;
        try {
            String endpoint = location == null ? "stop-location" : "location";
            connection = (HttpsURLConnection) new URL(
                SITE + "/api/rides/" + current.ride() + "/" + endpoint
            ).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(6_000);
            connection.setReadTimeout(6_000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Cookie", current.cookie());
            connection.setDoOutput(true);
            JSONObject payload = new JSONObject().put("share", current.key());
            if (location != null) {
                payload.put(
                    "latitude",
                    location.getLatitude()
                ).put(
                    "longitude",
                    location.getLongitude()
                ).put(
                    "accuracy",
                    location.getAccuracy()
                );
            }
            byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            return connection.getResponseCode();
        } catch (IOException | JSONException e) {
            return 0;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * notify is true for a user stop or a timeout, which queues a stop POST. running is cleared
     * only if it still points to this share.
     */
    private void stopSharing(boolean notify) {
        Share current = share;
        share = null;
        if (running == current) running = null;
        if (current != null) {
            if (notify) network.execute(() -> post(current, null));
            // Avisa só o próprio app para atualizar as corridas.
            sendBroadcast(new Intent(RideMessages.REFRESH).setPackage(getPackageName()));
        }
        // Called even when no share was active, so a failed start also ends the service.
        stopSelf();
    }

    @Override public void onDestroy() {
        if (running == share) running = null;
        share = null;
        // Cancels any scheduled flush, the timeout, and POST results not yet delivered to the main
        // thread. shutdown() still lets an already queued stop POST run.
        main.removeCallbacksAndMessages(null);
        if (locations != null) locations.removeUpdates(this);
        network.shutdown();
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    /**
     * Accepts only the 8-4-4-4-12 hexadecimal UUID layout, in either case.
     */
    static boolean validId(String value) {
        return value != null && value.matches(
            "[a-fA-F0-9]{8}(?:-[a-fA-F0-9]{4}){3}-[a-fA-F0-9]{12}"
        );
    }

    static String currentKey(String ride) {
        // Reads the volatile field once, so the ride check and the returned key come from the same
        // Share.
        Share current = running;
        return current != null && current.ride().equals(ride) ? current.key() : null;
    }

    private record Share(String ride, String key, String cookie) { }
}
