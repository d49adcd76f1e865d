/*
 * Checks the settings screen's defaults and its saving on pause, including that clearing a field
 * or typing text that isn't a whole number leaves the last good value in place.
 */
package com.calrovik.dokkos2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void editsAreSavedOnPauseAndAClearedOrUnreadableFieldKeepsItsValue() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        assertTrue(settings.switchVibration.isChecked());
        assertFalse(settings.switchFX.isChecked());
        assertEquals("12", settings.edtTime.getText().toString());

        settings.switchFX.performClick();
        // switchBT starts on, so one click saves false.
        settings.switchBT.performClick();
        settings.edtTime.setText("20s");
        // The field ends as "abc", yet the test expects 20 to be saved, so the value from "20s" is
        // kept and "abc" changes nothing.
        settings.edtTime.setText("abc");
        settings.edtTaps.setText("");
        // Neither "" nor "2.5" is taken, so prefTaps keeps the default of 3.
        settings.edtTaps.setText("2.5");
        controller.pause();

        SharedPreferences preferences = settings.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        assertTrue(preferences.getBoolean("prefFX", false));
        assertFalse(preferences.getBoolean("prefBT", true));
        // prefNotif was never touched and is saved as true.
        assertTrue(preferences.getBoolean("prefNotif", false));
        assertEquals(20, preferences.getInt("prefTime", 0));
        assertEquals(3, preferences.getInt("prefTaps", 0));
        // The pause also shows the "Settings saved!" toast.
        assertEquals("Settings saved!", ShadowToast.getTextOfLatestToast());
    }
}
