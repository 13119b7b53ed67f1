package com.weldatec.boclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.ListenableWorker.Result;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestListenableWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class BoClientTest {

    private final Application ctx = RuntimeEnvironment.getApplication();
    private SharedPreferences sp;
    private Path events;
    private Process backend;
    private String api;

    /** Starts the backend stand-in of stubs/ with token "tok" and points the app at it. */
    @Before
    public void setUp() throws Exception {
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx);
        events = Files.createTempFile("events", ".txt");
        backend = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/Backend.java", "0", "tok", events.toString()).start();
        api = new BufferedReader(new InputStreamReader(backend.getInputStream())).readLine();
        sp = ctx.getSharedPreferences(EventsWorker.PREFS, Context.MODE_PRIVATE);
        sp.edit().putString("api", api).putString("token", "tok").putBoolean("enabled", true).apply();
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void tearDown() {
        backend.destroy();
    }

    @Test
    public void startSchedulesThePollAndTheSwitchCancelsIt() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(WorkInfo.State.ENQUEUED, pollWork().getState());

        a.findViewById(R.id.enabled).performClick();
        assertEquals(WorkInfo.State.CANCELLED, pollWork().getState());
        assertFalse(sp.getBoolean("enabled", true));
    }

    @Test
    public void pollSetsTheMarkerFirstThenNotifiesEachNewPassage() throws Exception {
        add(1, 7);
        assertEquals(Result.success(), poll());
        assertEquals(0, notifications().size());
        add(2, 7);
        add(3, 8);
        assertEquals(Result.success(), poll());
        assertEquals(2, notifications().size());
        assertEquals("T2: t2", shown(2));
        assertEquals(3, sp.getLong("last", 0));
        sp.edit().putString("lang", "en").apply();
        add(4, 8);
        poll();
        assertEquals("E4: e4", shown(4));
    }

    @Test
    public void pollKeepsItsLimitsOnEachPath() throws Exception {
        sp.edit().putLong("last", 10).apply();
        for (int id = 11; id <= 20; id++) add(id, 7);
        shadowOf(ctx).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        poll();
        assertEquals(0, notifications().size());
        assertEquals(20, sp.getLong("last", 0));

        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        sp.edit().putLong("last", 10).apply();
        poll();
        assertEquals(8, notifications().size());
        assertNull(notifications().getNotification(19));

        add(21, 7);
        sp.edit().putString("api", api.replace("v1", "v0")).apply();
        assertEquals(Result.retry(), poll());
        assertEquals(20, sp.getLong("last", 0));

        sp.edit().putString("api", api).putString("token", "x").apply();
        assertEquals(Result.success(), poll());
        assertFalse(sp.getBoolean("enabled", true));
    }

    private void add(long id, long mouvement) throws Exception {
        Files.writeString(events, String.format("{\"id\":%d,\"mouvement_id\":%d,\"plaque\":\"P%2$d\",\"titre\":"
                + "\"T%1$d\",\"titre_en\":\"E%1$d\",\"texte\":\"t%1$d\",\"texte_en\":\"e%1$d\"}%n", id, mouvement),
                StandardOpenOption.APPEND);
    }

    private Result poll() {
        return TestListenableWorkerBuilder.from(ctx, EventsWorker.class).build().doWork();
    }

    private WorkInfo pollWork() throws Exception {
        return WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("bo_passages_poll").get().get(0);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(ctx.getSystemService(NotificationManager.class));
    }

    private String shown(int id) {
        Notification n = notifications().getNotification(id);
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }
}
