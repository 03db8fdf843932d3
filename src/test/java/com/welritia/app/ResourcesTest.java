/*
 * Robolectric checks on the app's resources. Every int constant of each nested R class must
 * resolve back to its own type and entry name, and more than 687 of them must be checked. Two
 * format strings are checked with sample arguments, and a set of specification labels must appear
 * in SpecUnits.NAMES.
 */
package com.welritia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    /** A resource missing from res/ or given another id than R.java's fails here. */
    @Test public void everyRFieldResolvesToItsOwnTypeAndName() throws Exception {
        int checked = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                // Only int ids are checked. Fields of other types, such as int arrays, are
                // skipped.
                if (field.getType() != int.class) continue;
                // R fields are static, so the receiver passed to getInt is null.
                int id = field.getInt(null);
                assertEquals(type.getSimpleName() + "/" + field.getName(),
                        res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id));
                checked++;
            }
        }
        // Makes sure the loop really checked resources and did not pass by finding no fields.
        assertTrue(checked > 687);
    }

    @Test public void formatStringsTakeTheirCallersArguments() {
        // Worked example: a position of 7, a value of "128" and the names "Dimmer · Head" produce
        // this cell text.
        assertEquals("DMX 7: 128, Dimmer · Head",
                res.getString(R.string.bench_cell, 7, "128", "Dimmer · Head"));
        // The last argument is a long, 21L, so the format has to accept a long in that place.
        assertEquals("4 attributes · 6 DMX per owner · 2 owners · DMX 10–21",
                res.getString(R.string.segment_preview, 4, 6, 2, 10, 21L));
    }

    /** LegacySpecificationsEditor matches stored names against these labels. */
    @Test public void specificationLabelsAreSpecUnitsNames() {
        int[] ids = {R.string.ui_weight_c2e60, R.string.ui_power_consumption_0c57e,
                R.string.ui_light_source_9f9fc, R.string.ui_light_output_f9531,
                R.string.ui_zoom_range_cd18c, R.string.ui_color_system_ad6af,
                R.string.ui_gobos_effects_cce87, R.string.ui_control_protocols_13267,
                R.string.ui_ip_rating_2e761, R.string.ui_dimensions_57180,
                R.string.ui_power_input_cea0d};
        for (int id : ids) {
            // The label itself is the failure message, so a failing label is named in the report.
            assertTrue(res.getString(id), Arrays.asList(SpecUnits.NAMES).contains(res.getString(id)));
        }
    }
}
