/*
 * Runs NotificationPollingWorker as a WorkManager periodic job every 15 minutes, only while the
 * network is connected. All three methods act on the same unique work name. schedulePolling keeps
 * a job that is already queued, so repeated calls do not reset its timer. restartPolling replaces
 * it, and cancelPolling removes it.
 */
package com.nortazo.nafabv2;

import android.content.Context;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public class NotificationPollingScheduler {

    private static final String TAG = "KitoPollingScheduler";
    /**
     * Because schedule, restart and cancel all use this name, at most one polling job exists.
     */
    private static final String WORK_NAME = "kito_notification_polling";

    /**
     * Démarre le polling des notifications (toutes les 15 minutes)
     */
    public static void schedulePolling(Context context) {
        Log.d(TAG, "⏰ Planification du polling notifications...");

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // Fifteen minutes is WorkManager's minimum periodic interval, so a shorter value would not
        // make polling more frequent.
        PeriodicWorkRequest pollingRequest = new PeriodicWorkRequest.Builder(
                NotificationPollingWorker.class,
                15, TimeUnit.MINUTES
        )
                .setConstraints(constraints)
                .build();

        // KEEP = garde le travail existant et continue le cycle
        // Contrairement à REPLACE qui le recommence à zéro
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                pollingRequest
        );

        Log.d(TAG, "✅ Polling planifié toutes les 15 minutes");
    }

    /**
     * Arrête le polling des notifications
     */
    public static void cancelPolling(Context context) {
        // This cancels the queued job and its future runs; schedulePolling or restartPolling must
        // be called to start polling again.
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME);
        Log.d(TAG, "🛑 Polling notifications annulé");
    }

    /**
     * Redémarre le polling en remplaçant le travail existant (REPLACE)
     */
    public static void restartPolling(Context context) {
        Log.d(TAG, "🔄 Redémarrage du polling...");

        // These constraints and this request repeat schedulePolling's, so the two must be changed
        // together.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        PeriodicWorkRequest pollingRequest = new PeriodicWorkRequest.Builder(
                NotificationPollingWorker.class,
                15, TimeUnit.MINUTES
        )
                .setConstraints(constraints)
                .build();

        // REPLACE cancels the existing job and queues the new one, so the 15-minute cycle starts
        // again from now.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.REPLACE,
                pollingRequest
        );

        Log.d(TAG, "✅ Polling redémarré");
    }
}
