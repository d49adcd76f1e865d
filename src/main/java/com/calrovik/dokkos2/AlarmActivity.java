/*
 * Sets up a full-screen, immersive alarm screen and starts the looping default alarm sound when a
 * player can be created. A tap on txtAlarm calls finish(), and onPause() releases the player, so
 * every way off the screen, by tap or otherwise, goes through the same teardown.
 */
package com.calrovik.dokkos2;

import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

/**
 * Sounds this device's default alarm, looping, while the screen is open. A tap stops it and
 * closes the screen; leaving the screen stops it too.
 */
public class AlarmActivity extends AppCompatActivity {

    MediaPlayer mediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_alarm);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        // create() returns null when the URI can't be opened; the screen then stays silent but a
        // tap still closes it.
        mediaPlayer = MediaPlayer.create(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        }
        findViewById(R.id.txtAlarm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            // Clearing the field after release() keeps the null checks from touching a released
            // player.
            mediaPlayer = null;
        }
        // Finishing here means the screen, once silenced, never comes back to the front without
        // its sound.
        finish();
    }
}
