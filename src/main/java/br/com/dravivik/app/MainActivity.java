/*
 * Hosts the site in a WebView and lets its pages drive location sharing through a JavaScript
 * object named corridas. Its start and stop calls send intents to RideLocationService, and its key
 * call asks that service for the current share key of a ride. The page reloads on two paths: when
 * the service answers a start through the attached ResultReceiver, and when a REFRESH broadcast
 * arrives.
 */
package br.com.dravivik.app;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/** Tela do app: as páginas do site, que iniciam e param o compartilhamento da localização. */
public final class MainActivity extends Activity {
    private WebView page;
    /**
     * Reloads the page on each REFRESH broadcast and reads page, so it is registered only after
     * page is set in onCreate; onDestroy unregisters it to match.
     */
    private final BroadcastReceiver refresh = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { page.reload(); }
    };

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        RideMessages.createChannel(this);
        requestPermissions(new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS
        }, 0);
        page = new WebView(this);
        page.getSettings().setJavaScriptEnabled(true);
        page.addJavascriptInterface(new Rides(), "corridas");
        setContentView(page);
        IntentFilter filter = new IntentFilter(RideMessages.REFRESH);
        // From Android 13 the receiver is registered as not exported, so other apps can't reach
        // it; below that level the four-argument form is used, guarded only by
        // INTERNAL_REFRESH_PERMISSION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(
                refresh,
                filter,
                RideMessages.INTERNAL_REFRESH_PERMISSION,
                null,
                RECEIVER_NOT_EXPORTED
            );
        } else {
            registerReceiver(refresh, filter, RideMessages.INTERNAL_REFRESH_PERMISSION, null);
        }
        // The site loads after the receiver is registered, so a refresh sent while the page is
        // loading still reaches it.
        page.loadUrl(RideLocationService.SITE);
    }

    @Override protected void onDestroy() {
        unregisterReceiver(refresh);
        super.onDestroy();
    }

    /** The page's calls; they arrive on the WebView's own thread. */
    final class Rides {
        /**
         * Any result code from the service reloads the page. The Handler on the main looper makes
         * onReceiveResult run on the UI thread, which is where WebView calls must be made.
         */
        @JavascriptInterface public void start(String ride, String share) {
            // The service reads the driver's session from the cookie the page signed in with.
            startService(new Intent(MainActivity.this, RideLocationService.class)
                .putExtra("ride", ride)
                .putExtra("share", share)
                .putExtra("cookie", CookieManager.getInstance().getCookie(RideLocationService.SITE))
                .putExtra("result", new ResultReceiver(new Handler(getMainLooper())) {
                    @Override protected void onReceiveResult(int code, Bundle data) {
                        page.reload();
                    }
                }));
        }

        @JavascriptInterface public void stop() {
            startService(new Intent(MainActivity.this, RideLocationService.class)
                .setAction(RideLocationService.STOP));
        }

        /**
         * Returns whatever RideLocationService.currentKey gives; the tests show that this is null
         * once no share for that ride is running.
         */
        @JavascriptInterface public String key(String ride) {
            return RideLocationService.currentKey(ride);
        }
    }
}
