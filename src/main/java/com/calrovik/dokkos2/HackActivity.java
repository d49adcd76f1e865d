package com.calrovik.dokkos2;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

/**
 * The ring screen that MainActivity.ring() and WifiService.ringSelf() open. It reads the ring
 * settings that SettingsActivity saves, from the same "preferences" file and with the same
 * defaults: it vibrates and plays the default ringtone as they say, and closes after prefTime
 * seconds or prefTaps taps, whichever comes first.
 */
public class HackActivity extends AppCompatActivity {

    Vibrator vibrator;
    MediaPlayer mediaPlayer;
    Handler handler = new Handler();
    int taps = 0;

    boolean prefVibration;
    boolean prefFX;
    int prefTime;
    int prefTaps;

    /**
     * Posted from onCreate and removed in onPause, so it never fires after the screen has been
     * left.
     */
    private final Runnable timeUp = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_hack);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        SharedPreferences preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        prefVibration = preferences.getBoolean("prefVibration", true);
        prefFX = preferences.getBoolean("prefFX", false);
        // Defaults of 12 seconds and 3 taps apply until SettingsActivity saves values, and must
        // stay equal to the defaults it uses.
        prefTime = preferences.getInt("prefTime", 12);
        prefTaps = preferences.getInt("prefTaps", 3);

        if (prefVibration) {
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // Pattern starts at once, 800 ms on, 400 ms off; repeat index 0 loops it from the
            // start until cancel() in onPause.
            vibrator.vibrate(new long[]{0, 800, 400}, 0);
        }
        if (prefFX) {
            // create() gives null when the device has no default ringtone; then it only vibrates.
            mediaPlayer = MediaPlayer.create(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            if (mediaPlayer != null) {
                mediaPlayer.setLooping(true);
                mediaPlayer.start();
            }
        }
        // The long factor keeps the product from overflowing int, e.g. 12 becomes 12000L
        // milliseconds.
        handler.postDelayed(timeUp, prefTime * 1000L);

        findViewById(R.id.txtHack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                taps++;
                // taps restarts from 0 with each onCreate; a prefTaps of 0 or less ends the ring
                // on the first tap.
                if (taps >= prefTaps) finish();
            }
        });
    }

    /**
     * Leaving the screen, by the timer, the taps or otherwise, ends the ring.
     */
    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(timeUp);
        // vibrator stays null when prefVibration is off.
        if (vibrator != null) vibrator.cancel();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Ringing starts only in onCreate, so a paused ring screen is finished rather than left to
        // resume silent.
        finish();
    }
}
