/*
 * Robolectric checks of NotificationFCMService against a live API server process. An incoming
 * message must become one notification on the nafa_notifications channel whose tap opens
 * MainActivity with the message's url. It falls back to DEFAULT_TITLE and no url when those are
 * absent. Nothing may be posted for an empty message or without permission. A new FCM token must
 * reach the server along with any stored user token, which the tests check in the server's printed
 * lines.
 */
package com.nortazo.nafabv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationFCMServiceTest {

    /**
     * The server is static and started once per class, so all tests share one process, and its
     * recorded tokens and printed lines carry over between tests.
     */
    private static ApiStub api;
    private Application app;
    private NotificationFCMService service;

    @BeforeClass
    public static void startApi() throws Exception {
        api = new ApiStub("stubs/notifications.json", false);
    }

    @AfterClass
    public static void stopApi() throws Exception {
        api.close();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each test starts with the permission granted;
        // emptyMessageOrMissingPermissionPostsNothing withdraws it for its second half.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        service = Robolectric.setupService(NotificationFCMService.class);
    }

    /**
     * Reads every notification the shadow NotificationManager holds; NotificationPollingTest and
     * AppLauncher reuse it.
     */
    static List<Notification> posted(Context context) {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    @Test
    public void dataMessageBecomesNotificationOpeningItsUrl() {
        service.onMessageReceived(new RemoteMessage.Builder("server")
                .addData("title", "Virement").addData("body", "Reçu 100").addData("url", "https://api.example/tx")
                .build());

        List<Notification> notifications = posted(app);
        assertEquals(1, notifications.size());
        Notification n = notifications.get(0);
        assertEquals("nafa_notifications", n.getChannelId());
        assertEquals("Virement", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Reçu 100", n.extras.getString(Notification.EXTRA_TEXT));
        // getSavedIntent recovers the Intent wrapped in the PendingIntent, so the test can check
        // the target activity and the open_url extra.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://api.example/tx", tap.getStringExtra("open_url"));
    }

    @Test
    public void dataMessageWithoutTitleOrUrlKeepsDefaults() {
        service.onMessageReceived(new RemoteMessage.Builder("server").addData("body", "Texte").build());

        Notification n = posted(app).get(0);
        assertEquals(NotificationFCMService.DEFAULT_TITLE, n.extras.getString(Notification.EXTRA_TITLE));
        // Without a url the tap Intent carries no open_url extra at all, so MainActivity falls
        // back to HOME_URL.
        assertFalse(shadowOf(n.contentIntent).getSavedIntent().hasExtra("open_url"));
    }

    @Test
    public void notificationPayloadIsUsedWithoutData() {
        Bundle bundle = new Bundle();
        // This RemoteMessage is built from a raw bundle holding only gcm.n. keys and no data
        // entries, so title and body must come from its notification part.
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "Alerte");
        bundle.putString("gcm.n.body", "Connexion");
        service.onMessageReceived(new RemoteMessage(bundle));

        Notification n = posted(app).get(0);
        assertEquals("Alerte", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Connexion", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void emptyMessageOrMissingPermissionPostsNothing() {
        // A message with neither data nor a notification part posts nothing.
        service.onMessageReceived(new RemoteMessage.Builder("server").build());
        assertEquals(0, posted(app).size());

        // Once the permission is denied, the same service posts nothing even though a title is
        // present.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        service.onMessageReceived(new RemoteMessage.Builder("server").addData("title", "X").build());
        assertEquals(0, posted(app).size());
    }

    @Test
    public void newTokenIsSavedUnderStoredUserToken() throws Exception {
        app.getSharedPreferences("kito_notif_prefs", Context.MODE_PRIVATE)
                .edit().putString("kito_token", "user-42").commit();
        service.onNewToken("fcm-with-user");
        // Matches the exact line ApiServer prints for save_fcm_token; awaitLine gives null after
        // 20 s, which fails the assert.
        assertNotNull(api.awaitLine("fcm_token=fcm-with-user token=user-42", 20_000));
    }

    @Test
    public void newTokenWithoutUserTokenSendsFcmTokenAlone() throws Exception {
        service.onNewToken("fcm-alone");
        // With no stored user token the server receives none and prints token=none.
        assertNotNull(api.awaitLine("fcm_token=fcm-alone token=none", 20_000));
    }
}
