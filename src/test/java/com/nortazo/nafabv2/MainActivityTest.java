/*
 * Robolectric checks of MainActivity's launch. They cover the page loaded with and without an
 * open_url extra, the token bridge writing the shared preferences, the single polling work queued,
 * and when the notification permission is requested. launch drives the activity through create to
 * visible, and webView reaches the WebView it set as content.
 */
package com.nortazo.nafabv2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Installs the test WorkManager so the schedulePolling call in onCreate has an instance to
        // enqueue into.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
    }

    private MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static ShadowWebView webView(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return shadowOf((WebView) content.getChildAt(0));
    }

    @Test
    public void launchShowsHomePageStoresTokenQueuesPollingAndAsksPermission() throws Exception {
        MainActivity activity = launch(new Intent(app, MainActivity.class));
        ShadowWebView web = webView(activity);

        assertEquals("https://api.example/", web.getLastLoadedUrl());
        ((MainActivity) web.getJavascriptInterface("Android")).saveToken("user-7");
        // These literal names are what the test expects behind PREFS_NAME and PREF_TOKEN, the same
        // ones NotificationPollingWorker reads.
        assertEquals("user-7", app.getSharedPreferences("kito_notif_prefs", Context.MODE_PRIVATE)
                .getString("kito_token", null));
        // Exactly one work must exist under the scheduler's unique name.
        assertEquals(1, WorkManager.getInstance(app)
                .getWorkInfosForUniqueWork("kito_notification_polling").get().size());
        // No permission was granted in this test, so onCreate must request POST_NOTIFICATIONS;
        // that request only happens when the emulated SDK is 33 or later.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void notificationTapOpensItsUrl() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = launch(new Intent(app, MainActivity.class)
                .putExtra("open_url", "https://api.example/tx/9"));

        assertEquals("https://api.example/tx/9", webView(activity).getLastLoadedUrl());
        // With the permission already granted, onCreate makes no request, so the last requested
        // permission stays null.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
