/*
 * Checks that each control on FeedbackSettingsActivity stores its setting. The glow button steps
 * ActiveGlow's level through four values and shows the matching LEVELS label, the LED switch flips
 * StatusLed.enabled, and the haptics style button shows ActionHaptics.style's new value.
 */
package com.welritia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.widget.Button;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedbackSettingsActivityTest {
    @Test public void glowLevelsCycleAndLedsSwitchAreStored() {
        FeedbackSettingsActivity screen = Robolectric.buildActivity(FeedbackSettingsActivity.class).setup().get();
        int before = ActiveGlow.level(screen);
        Button glow = (Button) Views.find(screen, "Glow · ");
        glow.performClick();
        // The level wraps around: from 3 a click goes to 0, because (3 + 1) % 4 is 0.
        assertEquals((before + 1) % 4, ActiveGlow.level(screen));
        assertEquals("Glow · " + ActiveGlow.LEVELS[(before + 1) % 4], glow.getText().toString());

        Switch leds = (Switch) Views.find(screen, "Status LEDs");
        boolean was = StatusLed.enabled(screen);
        leds.performClick();
        assertNotEquals(was, StatusLed.enabled(screen));

        Button style = (Button) Views.find(screen, "DIP switches feedback");
        String first = style.getText().toString();
        style.performClick();
        assertEquals(ActionHaptics.style(screen, true), style.getText().toString());
        assertNotEquals(first, style.getText().toString());
    }
}
