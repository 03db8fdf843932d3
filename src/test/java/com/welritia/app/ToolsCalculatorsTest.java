/*
 * Exercises the value converter, DIP switch and beam calculators of CalculatorsActivity, each
 * started from its home tile. The tests type into fields found by content description and read the
 * screen's joined texts. The expected strings are worked values, so they pin down rounding and
 * formatting as well as the arithmetic. on() and text() read a switch state and a tagged result
 * view.
 */
package com.welritia.app;

import static com.welritia.app.ToolKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

@RunWith(RobolectricTestRunner.class)
public class ToolsCalculatorsTest {
    /**
     * 50% of 255 is 127.5 and of 65535 is 32767.5, shown as 128 (0x80) and 32768 (0x8000).
     * Switching the unit converts the typed value. 4660 is 0x1234, so its coarse and fine bytes
     * are 0x12 = 18 and 0x34 = 52, and 18 is what the 8-bit field then shows.
     */
    @Test public void valueConverterTurnsPercentAnd8And16BitIntoEveryFormAndRefusesOutOfRange() {
        CalculatorsActivity value = open("value", CalculatorsActivity.class);
        type(root(value), "Value", "50");
        String shown = texts(root(value));
        assertTrue(shown, shown.contains("50%\n8-bit\nDEC\n128\nHEX\n80\nBIN\n10000000\n"));
        assertTrue(shown, shown.contains("16-bit\nDEC\n32768\nHEX\n8000\nBIN\n10000000 00000000\n"));
        tap(value, "16-bit");
        assertEquals("32768", field(root(value), "Value").getText().toString());
        type(root(value), "Value", "4660");
        assertTrue(texts(root(value)).contains("16-bit coarse / fine\n18 / 52\n"));
        tap(value, "8-bit");
        assertEquals("18", field(root(value), "Value").getText().toString());
        // 256 is past the 8-bit range, -1 is negative and 1.5 is not whole; each is refused, and
        // the coarse/fine row falls back to a dash.
        for (String refused : new String[]{"256", "-1", "1.5"}) {
            type(root(value), "Value", refused);
            assertTrue(refused, texts(root(value)).contains("Enter a value within the selected range"));
            assertTrue(texts(root(value)).contains("16-bit coarse / fine\n—\n"));
        }
        tap(value, "%");
        type(root(value), "Value", "100,1");
        assertTrue(texts(root(value)).contains("Enter a value within the selected range"));
    }

    /**
     * Switch n carries 2^(n-1), so 37 turns on switches 1, 3 and 6, and tapping the off switch 2
     * adds 2, giving 39. That is why refused input must still leave switch 2 ON. Reset clears both
     * the switches and the field.
     */
    @Test public void dipSwitchesFollowTheAddressBothWaysAndAnInvalidAddressIsRefused() {
        CalculatorsActivity dip = open("dip", CalculatorsActivity.class);
        type(root(dip), "DMX address", "37"); // 1 + 4 + 32
        assertEquals("ON ON ON", on(dip, 1) + " " + on(dip, 3) + " " + on(dip, 6));
        assertEquals("OFF OFF", on(dip, 2) + " " + on(dip, 9));
        tap(dip, "Switch 2, OFF");
        assertEquals("39", field(root(dip), "DMX address").getText().toString());
        for (String refused : new String[]{"512", "abc"}) {
            type(root(dip), "DMX address", refused);
            assertEquals("Invalid DMX address", field(root(dip), "DMX address").getError().toString());
            assertEquals("ON", on(dip, 2)); // the panel keeps the last valid address
        }
        tap(dip, "Reset DIP switches");
        assertEquals("OFF", on(dip, 1));
        assertEquals("", field(root(dip), "DMX address").getText().toString());
        // No torch on this phone.
        assertFalse(view(root(dip), "Flashlight unavailable").isEnabled());
    }

    /**
     * Declaring the flash feature and registering a back camera with a flash makes the torch
     * usable; each tap flips torch mode on camera 0, and the label then names the new state.
     */
    @Test public void flashlightSwitchesThePhonesTorch() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        CameraManager cameras = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(flash).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(cameras).addCamera("0", flash);
        CalculatorsActivity dip = open("dip", CalculatorsActivity.class);
        tap(dip, "Flashlight · Off");
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        tap(dip, "Flashlight · On");
        assertFalse(shadowOf(cameras).getTorchMode("0"));
    }

    /**
     * With the feature declared but no camera registered, the tap ends in a toast, and the control
     * stays enabled, unlike the disabled control when the feature is absent.
     */
    @Test public void flashlightWithoutACameraFlashIsUnavailable() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        CalculatorsActivity dip = open("dip", CalculatorsActivity.class);
        tap(dip, "Flashlight · Off");
        assertEquals("Flashlight unavailable", toast());
        assertTrue(view(root(dip), "Flashlight · Off").isEnabled());
    }

    /**
     * At the default 10 m and 30°, the diameter is 2 × 10 × tan 15° = 5.359 m, and 3 m between
     * trusses overlaps by (5.359 − 3) / 5.359 = 44%. The fitted 4.595 and 2.757 keep the 5 : 3
     * ratio, and their diagonal √(4.595² + 2.757²) is 5.359 m, the diameter. A 180° beam or a zero
     * distance gives no diameter.
     */
    @Test public void beamCalculatorGivesDiameterSpacingFitAndStripDepthWithItsChecks() {
        CalculatorsActivity beam = open("beam", CalculatorsActivity.class);
        View screen = root(beam);
        assertEquals("Ø 5.359 m", text(beam, "beam_diameter")); // 10 m at 30°
        assertTrue(texts(screen).contains("No centre gaps"));
        type(screen, "Along truss", "5");
        assertTrue(texts(screen).contains("Gaps between four beams"));
        assertTrue(texts(screen).contains("44% overlap")); // between trusses: 3 m of 5.359 m
        tap(beam, "Fit without gaps");
        assertEquals("4.595", field(screen, "Along truss").getText().toString());
        assertEquals("2.757", field(screen, "Between trusses").getText().toString());
        assertTrue(texts(screen).contains("No centre gaps"));
        tap(beam, "Switch distance and overlap");
        assertEquals("14.256", field(screen, "Along truss").getText().toString());
        assertTrue(texts(screen).contains("4.595 m spacing"));

        tap(beam, "Continuous strip");
        assertTrue(texts(screen).contains("Max spacing  4.971 m")); // 2 m deep strip
        type(screen, "Strip depth (m)", "6");
        assertTrue(texts(screen).contains("Strip exceeds beam diameter"));
        assertTrue(texts(screen).contains("Strip too deep"));
        type(screen, "Strip depth (m)", "-1");
        assertTrue(texts(screen).contains("Enter a nonnegative strip depth"));
        type(screen, "Beam angle (°)", "180");
        assertEquals("Ø —", text(beam, "beam_diameter"));
        assertTrue(texts(screen).contains("Check geometry and spacing"));
        type(screen, "Beam angle (°)", "30");
        type(screen, "Distance to floor (m)", "0");
        assertEquals("Ø —", text(beam, "beam_diameter"));
    }

    /**
     * The trailing comma stops "Switch 1," from also matching a label that starts "Switch 10". The
     * state is the description's last word, ON or OFF.
     */
    private static String on(CalculatorsActivity dip, int number) {
        String state = Views.find(dip, "Switch " + number + ",").getContentDescription().toString();
        return state.substring(state.lastIndexOf(' ') + 1);
    }

    private static String text(CalculatorsActivity screen, String tag) {
        return ((android.widget.TextView) root(screen).findViewWithTag(tag)).getText().toString();
    }
}
