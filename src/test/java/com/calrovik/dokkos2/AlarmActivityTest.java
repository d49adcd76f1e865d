/*
 * Checks both halves of the alarm path: the main screen's alarm button asks for AlarmActivity, and
 * AlarmActivity, built on its own, plays its sound looping until a tap finishes it and the pause
 * releases the player.
 */
package com.calrovik.dokkos2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.RingtoneManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {

    @Test
    public void alarmButtonSoundsTheAlarmUntilATap() throws InterruptedException {
        MainActivity main = AppLauncher.start().get();
        main.imgbtnAlarm.performClick();
        // Polls because the start request may be posted after performClick() returns.
        MainActivityTest.awaitStarted(AlarmActivity.class);
        main.wifiService.onDestroy();

        HackActivityTest.provideDefaultSound(RingtoneManager.TYPE_ALARM);
        // Robolectric only records the start request, so the screen under test is built here after
        // its sound is registered.
        ActivityController<AlarmActivity> alarm = Robolectric.buildActivity(AlarmActivity.class).setup();
        MediaPlayer player = alarm.get().mediaPlayer;
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());

        alarm.get().findViewById(R.id.txtAlarm).performClick();
        assertTrue(alarm.get().isFinishing());
        alarm.pause();
        // END is the shadow player's state after release(), which onPause() performs.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }
}
