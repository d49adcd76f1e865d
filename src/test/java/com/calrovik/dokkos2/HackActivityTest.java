/*
 * Drives HackActivity with the settings it reads from the "preferences" file: defaults first, then
 * values committed before the activity is built, since onCreate() reads them only once.
 * provideDefaultSound is also used by AlarmActivityTest so that MediaPlayer.create() yields a
 * player under Robolectric.
 */
package com.calrovik.dokkos2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HackActivityTest {

    /** Lets the shadow MediaPlayer open the system's default sound of this type. */
    static void provideDefaultSound(int type) {
        Context context = RuntimeEnvironment.getApplication();
        // The key must be the DataSource that create() derives from the same default URI, or the
        // shadow player cannot open it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, RingtoneManager.getDefaultUri(type)),
                new ShadowMediaPlayer.MediaInfo());
    }

    @Test
    public void ringsByDefaultWithVibrationUntilPrefTimeRunsOut() {
        // Nothing is written, so the defaults apply: vibration on, ringtone off, 12 seconds, 3
        // taps.
        HackActivity hack = Robolectric.buildActivity(HackActivity.class).setup().get();
        Vibrator vibrator = (Vibrator) hack.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        // prefFX defaults to false, so no player is created.
        assertNull(hack.mediaPlayer);

        // The timer was posted for 12 × 1000 = 12000 ms; at 11 s it hasn't fired, and one more
        // second reaches 12000 and runs finish().
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(hack.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(hack.isFinishing());
    }

    @Test
    public void playsTheRingtoneWithFXOnAndStopsWhenLeft() {
        // commit() writes before the activity is built; vibration off and FX on leave the ringtone
        // as the only signal.
        RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("prefVibration", false).putBoolean("prefFX", true).putInt("prefTime", 30).commit();
        provideDefaultSound(RingtoneManager.TYPE_RINGTONE);
        ActivityController<HackActivity> controller = Robolectric.buildActivity(HackActivity.class).setup();
        MediaPlayer player = controller.get().mediaPlayer;
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        assertFalse(shadowOf((Vibrator) controller.get().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        // pause() runs onPause(), which cancels the timer, releases the player (shadow state END)
        // and finishes.
        controller.pause();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void prefTapsTapsEndTheRing() {
        // With prefTaps 2, the first tap gives 1 >= 2, false, and the second gives 2 >= 2, true,
        // so it finishes.
        RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                .putInt("prefTaps", 2).commit();
        HackActivity hack = Robolectric.buildActivity(HackActivity.class).setup().get();
        hack.findViewById(R.id.txtHack).performClick();
        assertFalse(hack.isFinishing());
        hack.findViewById(R.id.txtHack).performClick();
        assertTrue(hack.isFinishing());
    }
}
