/*
 * Edits six settings stored in the "preferences" file that MainActivity also reads. Values load
 * with defaults in onCreate, are held in fields that switch clicks and text watchers update, and
 * are written together by savePrefs on pause and stop. MainActivity rereads prefBT on resume, but
 * uses prefNotif only when it next starts the service.
 */
package com.calrovik.dokkos2;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

public class SettingsActivity extends AppCompatActivity {

    Switch switchVibration;
    Switch switchFX;
    Switch switchBT;
    Switch switchNotif;

    EditText edtTime;
    EditText edtTaps;

    boolean prefVibration;
    boolean prefFX;
    int prefTime;
    int prefTaps;
    boolean prefBT;
    boolean prefNotif;
    SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_settings);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        prefVibration = preferences.getBoolean("prefVibration", true);
        prefFX = preferences.getBoolean("prefFX", false);
        prefTime = preferences.getInt("prefTime", 12);
        prefTaps = preferences.getInt("prefTaps", 3);
        prefBT = preferences.getBoolean("prefBT", true);
        prefNotif = preferences.getBoolean("prefNotif", true);

        switchVibration = findViewById(R.id.switchVibration);
        switchFX = findViewById(R.id.switchFX);
        switchBT = findViewById(R.id.switchBT);
        switchNotif = findViewById(R.id.switchNotif);
        edtTime = findViewById(R.id.edtTime);
        edtTaps = findViewById(R.id.edtTaps);

        switchVibration.setChecked(prefVibration);
        switchFX.setChecked(prefFX);
        switchBT.setChecked(prefBT);
        switchNotif.setChecked(prefNotif);
        edtTime.setText(String.valueOf(prefTime));
        edtTaps.setText(String.valueOf(prefTaps));

        // Switch clicks change only the fields; nothing reaches disk until savePrefs runs on pause
        // or stop.
        switchVibration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prefVibration = switchVibration.isChecked();
            }
        });
        switchFX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prefFX = switchFX.isChecked();
            }
        });
        switchBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prefBT = switchBT.isChecked();
            }
        });
        switchNotif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // MainActivity reads this only in onCreate, when it chooses between a foreground
                // and a plain service start.
                Toast.makeText(SettingsActivity.this, "Restart the app to put changes into effect", Toast.LENGTH_SHORT).show();
                prefNotif = switchNotif.isChecked();
            }
        });
        edtTime.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!s.toString().isEmpty()) {
                    // Characters other than digits and '.' are dropped before parsing; for example
                    // "12s" becomes 12. What is then no whole number, like "abc" or "1.5", keeps
                    // the last value too.
                    try {
                        // Minus signs are dropped too, so "-5" becomes 5. Digit runs beyond int
                        // range, such as "3000000000", throw and keep the last value.
                        prefTime = Integer.valueOf(s.toString().replaceAll("[^\\d.]", ""));
                    } catch (NumberFormatException e) {
                    }
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        edtTaps.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!s.toString().isEmpty()) {
                    // Same parsing as edtTime; for example " 3x" becomes 3, and a cleared field
                    // or one with no whole number keeps the last value.
                    try {
                        prefTaps = Integer.valueOf(s.toString().replaceAll("[^\\d.]", ""));
                    } catch (NumberFormatException e) {
                    }
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Writes all six values at once with an asynchronous apply. Both onPause and onStop call it,
     * so leaving the screen normally shows the toast twice.
     */
    public void savePrefs() {
        preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("prefVibration", prefVibration);
        editor.putBoolean("prefFX", prefFX);
        editor.putBoolean("prefBT", prefBT);
        editor.putBoolean("prefNotif", prefNotif);
        editor.putInt("prefTime", prefTime);
        editor.putInt("prefTaps", prefTaps);
        editor.apply();
        Toast.makeText(this, "Settings saved!", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPause() {
        super.onPause();
        savePrefs();
    }
    @Override
    public void onStop() {
        super.onStop();
        savePrefs();
    }
    @Override
    public void onResume() {
        super.onResume();
        // The immersive flags are reapplied each time the screen returns to the foreground.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
