/*
 * Polls a backend endpoint in the background for new truck passage events and posts a system
 * notification for each new one; tapping it opens MainActivity with the event's "mouvement_id" in
 * the "fiche" extra. schedule enqueues or cancels a unique periodic job, and WorkManager then
 * calls doWork, which fetches through open and read. All state lives in the "bo_notif"
 * preferences: doWork reads the token, the enabled flag, the language and the last-seen id, and
 * writes back the highest id it saw. Nothing is fetched until "enabled" is true and the token is
 * non-empty.
 */
package com.weldatec.boclient;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Notifications de passage en arrière-plan.
 *
 * Toutes les ~15 min (contrainte réseau, économise la batterie), interroge
 * /api/client/v1/evenements.php?depuis={id du dernier déjà vu} et affiche une
 * notification système pour chaque nouvel événement, au clic elle ouvre la
 * fiche du mouvement dans l'app (extra "fiche").
 *
 * Tant que le « dernier id déjà vu » vaut 0, le repère est seulement réglé :
 * le 1er déclenchement n'envoie donc pas tout l'historique.
 */
public class EventsWorker extends Worker {

    static final String PREFS = "bo_notif";
    static final String CHANNEL = "bo_passages";
    private static final String API = "https://backend.example/api/client/v1/evenements.php?depuis=";
    /**
     * Unique work name; with the KEEP policy, calling schedule(ctx, true) again leaves an already
     * queued periodic job and its timing unchanged instead of replacing it.
     */
    private static final String WORK = "bo_passages_poll";

    public EventsWorker(@NonNull Context ctx, @NonNull WorkerParameters p) {
        super(ctx, p);
    }

    /** Planifie (ou annule) le sondage selon la préférence utilisateur. */
    static void schedule(Context ctx, boolean enabled) {
        WorkManager wm = WorkManager.getInstance(ctx);
        if (!enabled) { wm.cancelUniqueWork(WORK); return; }
        Constraints c = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build();
        PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(
                EventsWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(c).build();
        wm.enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.KEEP, req);
    }

    static void createChannel(Context ctx) {
        NotificationChannel ch = new NotificationChannel(CHANNEL,
                "Passages des camions", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Entrées, sorties, constats, packing Whisky et dossiers clôturés");
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(ch);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = sp.getString("token", "");
        // Returns success rather than retry, so no backoff is triggered; the periodic job still
        // fires each period and exits here.
        if (!sp.getBoolean("enabled", false) || token.isEmpty()) return Result.success();

        // Zero means no marker is stored yet, which the loop treats as a first run.
        long last = sp.getLong("last", 0);
        boolean en = "en".equals(sp.getString("lang", "fr"));
        HttpURLConnection c = null;
        try {
            c = open(sp, token, last);
            int code = c.getResponseCode();
            // Clearing "enabled" makes every later run stop at the early return above; the
            // periodic work itself stays queued.
            if (code == 401) {            // token révoqué → on coupe proprement
                sp.edit().putBoolean("enabled", false).apply();
                return Result.success();
            }
            if (code != 200) return Result.retry();

            // A response without an "evenements" array, or with an empty one, ends the run without
            // touching "last".
            JSONArray ev = new JSONObject(read(c.getInputStream())).optJSONArray("evenements");
            if (ev == null || ev.length() == 0) return Result.success();

            createChannel(ctx);
            boolean canNotify = true;
            // From API 33, posting needs the runtime permission; without it the loop still
            // advances maxId, so those events are never notified later.
            if (Build.VERSION.SDK_INT >= 33) {
                canNotify = ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED;
            }
            NotificationManagerCompat nmc = NotificationManagerCompat.from(ctx);
            long maxId = last, n = 0;
            // Walks the array from its end toward index 0, so notifications go out in ascending id
            // order when the server lists newest first.
            for (int i = ev.length() - 1; i >= 0; i--) {          // chronologique (ids)
                JSONObject e = ev.getJSONObject(i);
                long id = e.optLong("id");
                if (id <= last) continue;
                // Ids past the cap still raise maxId: with last=100 and ids 101 to 112, only 101
                // to 108 are notified, and "last" becomes 112.
                maxId = Math.max(maxId, id);
                // Première exécution (last=0) : on règle le repère sans notifier
                // l'historique entier. Et on borne à quelques notifs par passage.
                if (!canNotify || last == 0 || n >= 8) continue;
                String title = e.optString(en ? "titre_en" : "titre", "Border Operations");
                String text = e.optString(en ? "texte_en" : "texte", e.optString("plaque"));
                Intent open = new Intent(ctx, MainActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra("fiche", e.optLong("mouvement_id"));
                // Using the event id as request code keeps one PendingIntent per event; intents
                // that differ only in extras would otherwise share one, and FLAG_UPDATE_CURRENT
                // would point every notification at the newest fiche.
                PendingIntent pi = PendingIntent.getActivity(ctx, (int) id, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                NotificationCompat.Builder nb = new NotificationCompat.Builder(ctx, CHANNEL)
                        .setSmallIcon(R.drawable.ic_notif)
                        .setColor(0xFF102C5A)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setAutoCancel(true)
                        .setContentIntent(pi);
                // The notification id is the event id, so a repeated id replaces the earlier
                // notification; if posting throws, n is not incremented.
                try { nmc.notify((int) id, nb.build()); n++; } catch (SecurityException ignored) {}
            }
            // Saved even when nothing was shown, which is what sets the marker on the first run.
            sp.edit().putLong("last", maxId).apply();
            return Result.success();
        } catch (Exception ignored) {
            // Network and JSON errors leave "last" unchanged, so the retried run asks for the same
            // events again.
            return Result.retry();
        } finally {
            if (c != null) c.disconnect();
        }
    }

    static HttpURLConnection open(SharedPreferences sp, String token, long depuis) throws IOException {
        // An "api" preference replaces the default base; the last-seen id is appended as the query
        // value, giving "depuis=0" on a first run.
        HttpURLConnection c = (HttpURLConnection) new URL(sp.getString("api", API) + depuis).openConnection();
        // Bounds the connect phase to 15 s and each read to 20 s, so a stalled server ends in an
        // exception and a retry.
        c.setConnectTimeout(15000);
        c.setReadTimeout(20000);
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.setRequestProperty("Accept", "application/json");
        return c;
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int k;
        while ((k = in.read(buf)) > 0) b.write(buf, 0, k);
        in.close();
        // The body is always decoded as UTF-8, whatever charset the response declares.
        return b.toString(StandardCharsets.UTF_8.name());
    }
}
