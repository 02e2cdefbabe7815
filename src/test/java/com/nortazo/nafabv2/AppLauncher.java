/*
 * A single Robolectric run that drives the app end to end and prints what happens, asserting
 * nothing. It starts the API server process, launches MainActivity and stores a user token through
 * the page bridge. It then gives NotificationFCMService a new FCM token and a data message, brings
 * the network up so the polling job runs, and prints the loaded page and every posted
 * notification.
 */
package com.nortazo.nafabv2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: runs the app in its host, Robolectric, against the API stand-in, playing Firebase's
 * delivery, the user's permission grant and the device's network. Inputs are -D properties (README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The notifications file defaults to stubs/notifications.json, and echo is on so the
        // server's lines show in this run's output; try-with-resources stops the server even if a
        // step throws.
        try (ApiStub api = new ApiStub(System.getProperty("notifications", "stubs/notifications.json"), true)) {
            // The permission is granted before launch, so MainActivity makes no permission request
            // and notifications can be posted.
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

            Intent launch = new Intent(app, MainActivity.class);
            if (System.getProperty("openUrl") != null) launch.putExtra("open_url", System.getProperty("openUrl"));
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            // The WebView is the only child of the content frame because MainActivity sets it as
            // the whole content view.
            ShadowWebView page = shadowOf((WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
            System.out.println("Page: " + page.getLastLoadedUrl());

            ((MainActivity) page.getJavascriptInterface("Android")).saveToken(System.getProperty("userToken"));
            NotificationFCMService service = Robolectric.setupService(NotificationFCMService.class);
            service.onNewToken(System.getProperty("fcmToken"));
            service.onMessageReceived(new RemoteMessage.Builder("launcher")
                    .addData("title", System.getProperty("title"))
                    .addData("body", System.getProperty("body"))
                    .addData("url", System.getProperty("url"))
                    .build());
            // The server logs the token in its own process. This waits up to 30 s for that line
            // and goes on regardless, since the result is ignored.
            api.awaitLine("save_fcm_token", 30_000);

            // The device comes online: WorkManager's network constraint is met and the polling runs.
            ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);

            // Each pass idles the main looper to run callbacks queued there, then sleeps 100 ms.
            // After 60 s the loop gives up and the run prints whatever was posted by then.
            long end = System.currentTimeMillis() + 60_000;
            while (!polled(app) && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            for (Notification n : NotificationFCMServiceTest.posted(app)) {
                System.out.println("Notification: " + n.extras.getString(Notification.EXTRA_TITLE)
                        + " | " + n.extras.getString(Notification.EXTRA_TEXT)
                        + " | open_url=" + shadowOf(n.contentIntent).getSavedIntent().getStringExtra("open_url"));
            }
        }
    }

    /** Whether WorkManager has run the polling once: its next run is then a period away. */
    private static boolean polled(Application app) throws Exception {
        // Expects the unique work that MainActivity scheduled. A periodic work goes back to
        // ENQUEUED after each run with its next time moved a period ahead. A next time more than
        // 60 s away is taken as proof of one run, so the check relies on the period exceeding
        // that.
        WorkInfo info = WorkManager.getInstance(app).getWorkInfosForUniqueWork("kito_notification_polling").get().get(0);
        return info.getState() == WorkInfo.State.ENQUEUED
                && info.getNextScheduleTimeMillis() > System.currentTimeMillis() + 60_000;
    }
}
