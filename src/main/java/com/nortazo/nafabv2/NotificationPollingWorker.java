/*
 * Runs as WorkManager's polling job. It reads the user token that MainActivity.saveToken stored
 * and posts it to the get_notifications action through NotificationFCMService.postJson. Each
 * returned item then becomes a notification through NotificationFCMService.showNotification.
 * Without a stored token it returns before any request, and every path reports success, so
 * WorkManager doesn't retry a run and waits for the next period.
 */
package com.nortazo.nafabv2;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.net.HttpURLConnection;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationPollingWorker extends Worker {

    private static final String TAG = "KitoPollingWorker";

    public NotificationPollingWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Récupère les notifications en attente de l'utilisateur (action get_notifications)
     * et affiche chacune comme une notification push.
     */
    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        String authToken = context.getSharedPreferences(NotificationFCMService.PREFS_NAME, Context.MODE_PRIVATE)
                .getString(NotificationFCMService.PREF_TOKEN, null);
        if (authToken == null) {
            Log.d(TAG, "Aucun token utilisateur, polling ignoré");
            return Result.success();
        }

        try {
            HttpURLConnection conn = NotificationFCMService.postJson(
                    "get_notifications", new JSONObject().put("token", authToken));
            String response;
            try {
                // The \A delimiter makes the whole body a single token, and an empty body makes
                // next() throw into the catch below; the connection is closed only after the read.
                response = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next();
            } finally {
                conn.disconnect();
            }

            JSONArray items = new JSONObject(response).getJSONArray("notifications");
            Log.d(TAG, "get_notifications -> " + items.length() + " notification(s)");
            // A missing notifications key or a non-object element throws into the catch, so items
            // already shown stay posted and the rest are skipped; a missing title gives
            // DEFAULT_TITLE.
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                NotificationFCMService.showNotification(context,
                        item.optString("title", NotificationFCMService.DEFAULT_TITLE),
                        item.optString("body", ""),
                        item.optString("url", null));
            }
        } catch (Exception e) {
            // Comme pour le token FCM : l'échec est seulement journalisé, sans nouvelle tentative.
            Log.e(TAG, "Erreur polling notifications: " + e.getMessage(), e);
        }
        return Result.success();
    }
}
