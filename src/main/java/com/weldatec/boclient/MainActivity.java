/*
 * Shows an access-token field and a switch that turns passage polling on or off, and keeps the
 * token, the switch and the device language in the preferences shared with EventsWorker. Each
 * creation re-applies the saved switch to the schedule. When an intent carries a "fiche" movement
 * id, at launch or through onNewIntent, it fetches the events feed on a background thread and
 * shows that movement's passages.
 */
package com.weldatec.boclient;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Démarrage de l'app : jeton d'accès et interrupteur des notifications de passage. */
public class MainActivity extends Activity {

    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_main);
        sp = getSharedPreferences(EventsWorker.PREFS, MODE_PRIVATE);
        // Stored on every start; passages() uses the English fields only when this is exactly
        // "en", and any other language gets the French ones.
        sp.edit().putString("lang", Locale.getDefault().getLanguage()).apply();
        EditText token = findViewById(R.id.token);
        token.setText(sp.getString("token", ""));
        Switch enabled = findViewById(R.id.enabled);
        enabled.setChecked(sp.getBoolean("enabled", false));
        enabled.setOnCheckedChangeListener((v, on) -> {
            // The token is saved only when the switch changes, so editing the field alone persists
            // nothing.
            sp.edit().putString("token", token.getText().toString())
                    .putBoolean("enabled", on).apply();
            EventsWorker.schedule(this, on);
            // POST_NOTIFICATIONS is a runtime permission only from API 33; older devices need no
            // request.
            if (on && Build.VERSION.SDK_INT >= 33) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
            }
        });
        // Brings the schedule in line with the saved switch on every creation, including when the
        // listener never fires.
        EventsWorker.schedule(this, enabled.isChecked());
        fiche(getIntent());
    }

    /** Tap on a notification while the app is on top (FLAG_ACTIVITY_SINGLE_TOP). */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        fiche(intent);
    }

    /** Fiche du mouvement de l'extra "fiche" : ses passages, du plus ancien au plus récent. */
    private void fiche(Intent intent) {
        long id = intent.getLongExtra("fiche", 0);
        // 0 is the default for a missing extra, so a plain launch shows no fiche; a movement id of
        // 0 is treated the same way.
        if (id == 0) return;
        TextView view = findViewById(R.id.fiche);
        // Network I/O cannot run on the main thread, and the view may only be updated back on it.
        new Thread(() -> {
            String text = passages(id);
            runOnUiThread(() -> view.setText(text));
        }).start();
    }

    private String passages(long id) {
        boolean en = "en".equals(sp.getString("lang", "fr"));
        try {
            // An error status makes getInputStream() throw.
            HttpURLConnection c = EventsWorker.open(sp, sp.getString("token", ""), 0);
            JSONArray ev = new JSONObject(EventsWorker.read(c.getInputStream())).getJSONArray("evenements");
            String plaque = "";
            StringBuilder s = new StringBuilder();
            // The feed comes newest first, so walking it backwards lists passages oldest first:
            // events 3 then 1 for movement 7 give E1 before E3.
            for (int i = ev.length() - 1; i >= 0; i--) {
                JSONObject e = ev.getJSONObject(i);
                if (e.optLong("mouvement_id") != id) continue;
                // Overwritten by each match, so the newest matching event's plate wins.
                plaque = e.optString("plaque");
                s.append("\n\n").append(e.optString(en ? "titre_en" : "titre"))
                        .append('\n').append(e.optString(en ? "texte_en" : "texte"));
            }
            // With no matching event the plate stays empty and only the header is returned.
            return "Mouvement n° " + id + " · " + plaque + s;
        } catch (Exception e) {
            // Any failure, such as an error status, an unreachable server or malformed JSON, ends
            // here.
            return "Fiche du mouvement n° " + id + " indisponible";
        }
    }
}
