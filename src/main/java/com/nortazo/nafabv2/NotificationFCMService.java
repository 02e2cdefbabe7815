/*
 * Turns incoming push messages into local notifications and registers the device's messaging token
 * with the server. onMessageReceived takes the title, body and optional URL from the data payload,
 * or else from the notification payload, and hands them to showNotification. onNewToken passes
 * each new token to sendTokenToServer, which posts it on a worker thread through postJson,
 * together with any auth token saved in shared preferences. postJson writes the request body and
 * returns the open connection, so the caller must read the response and disconnect.
 */
package com.nortazo.nafabv2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class NotificationFCMService extends FirebaseMessagingService {

    private static final String TAG = "NafaFCMService";
    /**
     * The builder must use the same id as the channel created in createNotificationChannel, or on
     * API 26+ the notification lands on a channel that doesn't exist.
     */
    private static final String CHANNEL_ID = "nafa_notifications";
    static final String API_BASE = "https://api.example/api.php";
    static final String PREFS_NAME = "kito_notif_prefs";
    static final String PREF_TOKEN = "kito_token";
    static final String DEFAULT_TITLE = "Nafa Bank";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.d(TAG, "Message FCM reçu de: " + remoteMessage.getFrom());

        // These defaults apply when a payload leaves a field out; for example, data {"body":"x"}
        // gives the default title with body "x".
        String title   = DEFAULT_TITLE;
        String body    = "";
        String clickAction = null;

        // Priorité : payload data, puis notification
        if (!remoteMessage.getData().isEmpty()) {
            title       = remoteMessage.getData().getOrDefault("title", title);
            body        = remoteMessage.getData().getOrDefault("body", body);
            // This may be null; showNotification only adds the open_url extra when the value is
            // non-null and non-empty.
            clickAction = remoteMessage.getData().get("url"); // optionnel : URL à ouvrir
        } else if (remoteMessage.getNotification() != null) {
            if (remoteMessage.getNotification().getTitle() != null)
                title = remoteMessage.getNotification().getTitle();
            if (remoteMessage.getNotification().getBody() != null)
                body = remoteMessage.getNotification().getBody();
        } else {
            // A message with neither payload shows nothing.
            Log.w(TAG, "Message FCM sans contenu exploitable");
            return;
        }

        showNotification(this, title, body, clickAction);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "Nouveau token FCM reçu");
        sendTokenToServer(token);
    }

    /**
     * Envoie le token FCM au serveur via l'action save_fcm_token,
     * accompagné du token utilisateur stocké localement s'il existe.
     */
    private void sendTokenToServer(String fcmToken) {
        // The HTTP call runs on a new thread so the callback returns at once and no network work
        // happens on the calling thread; failures are only logged and never retried.
        new Thread(() -> {
            try {
                // Récupérer le token utilisateur stocké localement (SharedPreferences)
                android.content.SharedPreferences prefs =
                        getApplicationContext().getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                // This is null until a user token has been stored, in which case the body carries
                // only fcm_token.
                String authToken = prefs.getString(PREF_TOKEN, null);

                JSONObject body = new JSONObject();
                body.put("fcm_token", fcmToken);
                if (authToken != null) {
                    body.put("token", authToken);
                }

                HttpURLConnection conn = postJson("save_fcm_token", body);
                try {
                    // Reading the code completes the request; the status is only logged, so an
                    // error status is not treated as a failure.
                    int code = conn.getResponseCode();
                    Log.d(TAG, "save_fcm_token -> HTTP " + code);
                } finally {
                    conn.disconnect();
                }

            } catch (Exception e) {
                Log.e(TAG, "Erreur envoi token FCM: " + e.getMessage(), e);
            }
        }).start();
    }

    /**
     * Ouvre une requête POST JSON vers l'action donnée de l'API et envoie le corps ;
     * l'appelant lit la réponse.
     */
    static HttpURLConnection postJson(String action, JSONObject body) throws Exception {
        // The action goes into the query string without encoding, so it must already be URL-safe.
        URL url = new URL(API_BASE + "?action=" + action);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setDoOutput(true);
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);

        // If writing fails, the connection is closed here before rethrowing, so the caller only
        // ever receives a connection whose body was fully sent.
        try (OutputStream os = conn.getOutputStream()) {
            os.write(body.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            conn.disconnect();
            throw e;
        }
        return conn;
    }

    static void showNotification(Context appContext, String title, String body, String clickAction) {
        // The application context is used so the notification and its PendingIntent do not hold on
        // to the caller.
        Context context = appContext.getApplicationContext();
        // The channel is created on every call, so it exists before the first notification is
        // posted on API 26+.
        createNotificationChannel(context);

        Intent intent = new Intent(context, MainActivity.class);
        // Tapping the notification starts MainActivity in a new task and clears any existing one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (clickAction != null && !clickAction.isEmpty()) {
            intent.putExtra("open_url", clickAction);
        }

        // On API 31+, a PendingIntent must declare its mutability, and FLAG_IMMUTABLE meets that.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // A time-based request code keeps each PendingIntent distinct, so FLAG_UPDATE_CURRENT does
        // not overwrite an earlier notification's open_url.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, (int) System.currentTimeMillis(), intent, flags);

        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);

        // On API 26+, the channel decides priority, vibration and lights, so these settings mainly
        // affect older versions; the vibration pattern is a 0 ms delay, 500 ms on, 200 ms off and
        // 500 ms on.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(largeIcon)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(body)
                        .setBigContentTitle(title))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setColor(0xFFA4D08F)
                .setVibrate(new long[]{0, 500, 200, 500})
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setGroup("NAFA_NOTIFICATIONS")
                .setShowWhen(true)
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS);

        NotificationManagerCompat notifManager = NotificationManagerCompat.from(context);
        // From API 33 on, posting requires the granted POST_NOTIFICATIONS permission; without it
        // the notification is dropped without an error.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                        == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // A time-based id makes each message a separate notification instead of replacing the
            // last one.
            notifManager.notify((int) System.currentTimeMillis(), builder.build());
        }
    }

    private static void createNotificationChannel(Context context) {
        // Notification channels exist only from API 26, so older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Nafa Notifications",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Notifications importantes de Nafa Bank");
            channel.enableLights(true);
            channel.setLightColor(0xFFA4D08F);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{0, 500, 200, 500});
            channel.setShowBadge(true);

            NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.createNotificationChannel(channel);
            }
        }
    }
}
