/*
 * Robolectric checks of the polling path. NotificationPollingScheduler enqueues unique work named
 * kito_notification_polling. A test-driven run of NotificationPollingWorker then fetches the
 * stored user's pending notifications from a live API server process and posts each exactly once.
 * The tests also pin the scheduler's three calls: schedule keeps a queued work, restart swaps in a
 * new one, and cancel ends it.
 */
package com.nortazo.nafabv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationPollingTest {

    /**
     * One server process serves the whole class, and it empties a user's pending list on delivery,
     * so a second test polling user-token-1 would receive nothing.
     */
    private static ApiStub api;
    private Application app;
    private WorkManager workManager;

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
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // SynchronousExecutor runs the work on the calling thread, so the worker has finished and
        // posted by the time runPolling returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        workManager = WorkManager.getInstance(app);
    }

    private List<WorkInfo> polling() throws Exception {
        return workManager.getWorkInfosForUniqueWork("kito_notification_polling").get();
    }

    /** Lets WorkManager run the queued polling once: network up and the period elapsed. */
    private void runPolling() throws Exception {
        // The work waits on its network constraint and its period; marking both met for this id
        // makes WorkManager run it immediately.
        WorkInfo info = polling().get(0);
        WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(info.getId());
        WorkManagerTestInitHelper.getTestDriver(app).setPeriodDelayMet(info.getId());
    }

    @Test
    public void pollingRunPostsEachPendingNotificationOnce() throws Exception {
        app.getSharedPreferences("kito_notif_prefs", Context.MODE_PRIVATE)
                .edit().putString("kito_token", "user-token-1").commit();
        NotificationPollingScheduler.schedulePolling(app);

        runPolling();
        Map<String, String> urlsByTitle = new HashMap<>();
        for (Notification n : NotificationFCMServiceTest.posted(app)) {
            urlsByTitle.put(n.extras.getString(Notification.EXTRA_TITLE),
                    shadowOf(n.contentIntent).getSavedIntent().getStringExtra("open_url"));
        }
        // Expects stubs/notifications.json to hold two pending items for user-token-1: Virement
        // reçu with a url, and Rappel, whose key is present but maps to a null url.
        assertEquals(2, urlsByTitle.size());
        assertEquals("https://api.example/transactions", urlsByTitle.get("Virement reçu"));
        assertNull(urlsByTitle.get("Rappel"));

        // The first poll emptied user-token-1's list on the server, so this run must log
        // delivered=0 and leave the count at 2.
        runPolling();
        assertNotNull(api.awaitLine("token=user-token-1 delivered=0", 20_000));
        assertEquals(2, NotificationFCMServiceTest.posted(app).size());
    }

    @Test
    public void pollingRunWithoutUserTokenSendsNothing() throws Exception {
        int linesBefore = api.lines.size();
        NotificationPollingScheduler.schedulePolling(app);

        runPolling();
        assertEquals(0, NotificationFCMServiceTest.posted(app).size());
        // The worker returns before any request, so the server prints no new line.
        assertEquals(linesBefore, api.lines.size());
    }

    @Test
    public void scheduleKeepsQueuedWork() throws Exception {
        NotificationPollingScheduler.schedulePolling(app);
        WorkInfo first = polling().get(0);
        // A second schedule leaves the queued work and its id unchanged.
        NotificationPollingScheduler.schedulePolling(app);

        assertEquals(1, polling().size());
        assertEquals(first.getId(), polling().get(0).getId());
    }

    @Test
    public void restartReplacesQueuedWork() throws Exception {
        NotificationPollingScheduler.schedulePolling(app);
        WorkInfo first = polling().get(0);
        // restart replaces the queued work, so one work remains, under a new id.
        NotificationPollingScheduler.restartPolling(app);

        assertEquals(1, polling().size());
        assertNotEquals(first.getId(), polling().get(0).getId());
    }

    @Test
    public void cancelStopsPolling() throws Exception {
        NotificationPollingScheduler.schedulePolling(app);
        NotificationPollingScheduler.cancelPolling(app);

        // cancel keeps the work listed, in state CANCELLED.
        assertEquals(WorkInfo.State.CANCELLED, polling().get(0).getState());
    }
}
