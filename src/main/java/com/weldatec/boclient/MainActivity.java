package com.weldatec.boclient;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Switch;

import java.util.Locale;

/** Démarrage de l'app : jeton d'accès et interrupteur des notifications de passage. */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_main);
        SharedPreferences sp = getSharedPreferences(EventsWorker.PREFS, MODE_PRIVATE);
        sp.edit().putString("lang", Locale.getDefault().getLanguage()).apply();
        EditText token = findViewById(R.id.token);
        token.setText(sp.getString("token", ""));
        Switch enabled = findViewById(R.id.enabled);
        enabled.setChecked(sp.getBoolean("enabled", false));
        enabled.setOnCheckedChangeListener((v, on) -> {
            sp.edit().putString("token", token.getText().toString())
                    .putBoolean("enabled", on).apply();
            EventsWorker.schedule(this, on);
            if (on && Build.VERSION.SDK_INT >= 33) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
            }
        });
        EventsWorker.schedule(this, enabled.isChecked());
    }
}
