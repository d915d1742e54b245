/*
 * Listens for Firebase Cloud Messaging pushes and turns each one into a ride-refresh broadcast
 * restricted to this app's package, ignoring the message contents. It also creates the two
 * notification channels used for ride notices. One is high-importance, with vibration and a
 * bundled raw sound; the other is default-importance with both sound and vibration turned off.
 */
package br.com.dravivik.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class RideMessages extends FirebaseMessagingService {
    static final String CHANNEL = "corridas_v1";
    static final String QUIET_CHANNEL = "corridas_silenciosas_v1";
    static final String REFRESH = "br.com.dravivik.app.ATUALIZAR_CORRIDAS";
    static final String INTERNAL_REFRESH_PERMISSION =
        "br.com.dravivik.app.permission.INTERNAL_REFRESH";

    /**
     * Creating a channel whose id already exists does not reset settings the user changed, so
     * calling this more than once is harmless.
     */
    static void createChannel(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel(
            CHANNEL,
            "Avisos de corrida",
            NotificationManager.IMPORTANCE_HIGH
        );
        channel.enableVibration(true);
        channel.setSound(
            Uri.parse("android.resource://" + context.getPackageName() + "/raw/toque_corrida"),
            new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
        );
        manager.createNotificationChannel(channel);
        NotificationChannel quiet = new NotificationChannel(
            QUIET_CHANNEL,
            "Atualizações de corrida",
            NotificationManager.IMPORTANCE_DEFAULT
        );
        quiet.setSound(null, null);
        quiet.enableVibration(false);
        manager.createNotificationChannel(quiet);
    }

    @Override public void onMessageReceived(RemoteMessage message) {
        // setPackage limits delivery to this app, so every push, whatever its payload, only makes
        // the app reload its rides.
        sendBroadcast(new Intent(REFRESH).setPackage(getPackageName()));
    }
}
