/*
 * Runs MainActivity and EventsWorker under Robolectric against a real stub backend process started
 * for each test. Setup points the "api", "token" and "enabled" preferences at that stub. add()
 * appends event lines to a temp file that the stub rereads on each request, poll() runs the worker
 * synchronously, and helpers read the posted notifications and the intents their taps would
 * deliver.
 */
package com.weldatec.boclient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.widget.TextView;

import androidx.work.ListenableWorker.Result;
import androidx.work.*;
import androidx.work.testing.*;

import java.nio.file.*;
import java.util.Scanner;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class BoClientTest {

    private final Application ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = ctx.getSharedPreferences(EventsWorker.PREFS, Context.MODE_PRIVATE);
    private Path events;
    private Process backend;
    private String api;

    @Before
    public void setUp() throws Exception {
        // Lets schedule() enqueue and cancel work synchronously without real WorkManager
        // initialization.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx);
        events = Files.createTempFile("events", ".txt");
        // Port 0 lets the stub pick any free port; the stub path is resolved against the working
        // directory.
        backend = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/Backend.java", "0", "tok", events.toString()).start();
        // The stub's first output line is the feed URL ending in "depuis=".
        api = new Scanner(backend.getInputStream()).nextLine();
        sp.edit().putString("api", api).putString("token", "tok").putBoolean("enabled", true).apply();
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void tearDown() {
        // Stops the stub so processes and ports do not pile up across tests.
        backend.destroy();
    }

    @Test
    public void startSchedulesThePollAndTheSwitchCancelsIt() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(WorkInfo.State.ENQUEUED, pollState());
        // The switch starts checked, so the click turns it off and the listener cancels the work.
        a.findViewById(R.id.enabled).performClick();
        assertEquals(WorkInfo.State.CANCELLED, pollState());
        assertFalse(sp.getBoolean("enabled", true));
    }

    @Test
    public void pollSetsTheMarkerFirstThenNotifiesEachNewPassage() throws Exception {
        // The first poll has no "last" marker, so event 1 only sets it; only 2 and 3 are notified
        // afterwards.
        add(1, 7);
        poll();
        add(2, 7);
        add(3, 8);
        poll();
        assertEquals(2, notifications().size());
        assertEquals("T2: t2", shown(2));
        assertEquals(3, sp.getLong("last", 0));
        // Switching "lang" makes the worker use the titre_en and texte_en fields.
        sp.edit().putString("lang", "en").apply();
        add(4, 8);
        poll();
        assertEquals("E4: e4", shown(4));
    }

    @Test
    public void pollKeepsItsLimitsOnEachPath() throws Exception {
        sp.edit().putLong("last", 10).apply();
        for (int id = 11; id <= 20; id++) add(id, 7);
        // With the permission denied nothing is shown, yet the marker still moves to 20, so those
        // passages are not kept for later.
        shadowOf(ctx).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        poll();
        assertEquals(0, notifications().size());
        assertEquals(20, sp.getLong("last", 0));

        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        sp.edit().putLong("last", 10).apply();
        poll();
        // Ten new passages yield at most eight notifications, and the oldest, 11, is among them.
        assertEquals(8, notifications().size());
        assertEquals("T11: t11", shown(11));

        add(21, 7);
        // The stub serves no v0 path, so the request fails; the worker asks for a retry and keeps
        // the marker at 20, leaving 21 for the next poll.
        sp.edit().putString("api", api.replace("v1", "v0")).apply();
        assertEquals(Result.retry(), poll());
        assertEquals(20, sp.getLong("last", 0));

        // A wrong token gets a 401 from the stub, which ends polling: the result is success and
        // "enabled" is turned off.
        sp.edit().putString("api", api).putString("token", "x").apply();
        assertEquals(Result.success(), poll());
        assertFalse(sp.getBoolean("enabled", true));
    }

    @Test
    public void tappingAPassageOpensItsMovementsFiche() throws Exception {
        add(1, 7);
        poll();
        add(2, 8);
        add(3, 7);
        poll();
        var a = Robolectric.buildActivity(MainActivity.class, tap(3)).setup();
        // The texts are English because onCreate stores the default locale's language, which is
        // English here.
        String seven = fiche(a.get(), "");
        assertEquals("Mouvement n° 7 · P7\n\nE1\ne1\n\nE3\ne3", seven);
        // Goes through onNewIntent; passing the previous text makes fiche() wait until the view
        // changes.
        a.newIntent(tap(2));
        assertEquals("Mouvement n° 8 · P8\n\nE2\ne2", fiche(a.get(), seven));
    }

    private void add(int id, int mouvement) throws Exception {
        // Writes one JSON object per line: add(3, 7) gives id 3, plate P7, titles T3 and E3 and
        // texts t3 and e3.
        Files.writeString(events, String.format("{\"id\":%d,\"mouvement_id\":%d,\"plaque\":\"P%2$d\",\"titre\":"
                + "\"T%1$d\",\"titre_en\":\"E%1$d\",\"texte\":\"t%1$d\",\"texte_en\":\"e%1$d\"}%n", id, mouvement),
                StandardOpenOption.APPEND);
    }

    private Result poll() {
        // Calls doWork directly on this thread, bypassing scheduling.
        return TestListenableWorkerBuilder.from(ctx, EventsWorker.class).build().doWork();
    }

    private WorkInfo.State pollState() throws Exception {
        return WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("bo_passages_poll").get().get(0).getState();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(ctx.getSystemService(NotificationManager.class));
    }

    private String shown(int id) {
        Notification n = notifications().getNotification(id);
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    private Intent tap(int id) {
        // The intent saved in the notification's PendingIntent, i.e. what a tap would deliver.
        return shadowOf(notifications().getNotification(id).contentIntent).getSavedIntent();
    }

    /** Waits for the fiche, loaded off the main thread. */
    private String fiche(MainActivity a, String before) throws Exception {
        TextView view = a.findViewById(R.id.fiche);
        // Waits up to 100 × 50 ms, idling the main looper so the runOnUiThread update can run.
        for (int i = 0; i < 100 && view.getText().toString().equals(before); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return view.getText().toString();
    }
}
