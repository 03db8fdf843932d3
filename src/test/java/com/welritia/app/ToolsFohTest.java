/*
 * Drives the FOH planner through its options menu, dialogs and file pickers at a fixed 411 × 891
 * dp screen, and checks the summary, accuracy and assessment texts it shows. Menu entries are
 * chosen by index through option(). File pickers are answered with files the test writes to the
 * cache directory. settle() follows edits so pending results reach the screen before it is read.
 * The tests cover geometry and purpose settings, photometry import with its checks, saved
 * calculations, and an export and import round trip.
 */
package com.welritia.app;

import static com.welritia.app.ToolKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ToolsFohTest {
    /**
     * Two profiles that differ only in name and symmetry, rotational and unknown. The reading
     * agrees with the peak by the inverse-square law: 40000 cd / 10² m² = 400 lx. Each refused
     * variant below breaks one of these values.
     */
    private static final String PHOTOMETRY = "{\"format\":\"lighting-assistant-photometry\",\"version\":1,"
            + "\"manufacturer\":\"Demo\",\"model\":\"Demo Fixture\",\"document\":\"Sheet 1\",\"profiles\":[{"
            + "\"name\":\"Wide\",\"source\":\"p. 2\",\"conditions\":\"Open white\",\"quality\":\"manufacturer_table\","
            + "\"symmetry\":\"rotational\",\"beam_angle_deg\":30,\"field_angle_deg\":45,\"peak_candela\":40000,"
            + "\"readings\":[{\"distance_m\":10,\"lux\":400}]},{\"name\":\"Odd\",\"source\":\"p. 3\","
            + "\"conditions\":\"Open white\",\"quality\":\"manufacturer_table\",\"symmetry\":\"unknown\","
            + "\"beam_angle_deg\":30,\"field_angle_deg\":45,\"peak_candela\":40000,"
            + "\"readings\":[{\"distance_m\":10,\"lux\":400}]}]}";

    /**
     * Without photometry, the summary counts beams as Min x, Avg y, Max z, each separated by three
     * spaces. A fractional fixture count is refused with its own message, and the summary falls
     * back to Check geometry. Purpose 1 with a 300–600 lx range and a 60% target names that
     * purpose in the assessment. Reset geometry puts the default fixture count back in the field.
     */
    @Test public void plannerCalculatesTheGridInspectsAPointAndTakesPurposeGuidesQualityAndReset() {
        FohPlannerActivity foh = open("foh", FohPlannerActivity.class);
        settle();
        assertTrue(summary(foh), summary(foh).matches("Min \\S+ {3}Avg \\S+ {3}Max \\S+ beams"));
        assertEquals("Geometry only · no lux", text(foh, "foh_accuracy"));
        String before = summary(foh);
        type(root(foh), "Fixtures", "2");
        settle();
        assertNotEquals(before, summary(foh));
        type(root(foh), "Fixtures", "2.5");
        settle();
        assertEquals("Fixture count must be a whole number", text(foh, "foh_accuracy"));
        assertEquals("Check geometry", summary(foh));
        type(root(foh), "Fixtures", "4");
        settle();

        inspect(foh);
        assertTrue(texts(dialog()).contains("beams at the 50% boundary\nPhotometry required for lux."));

        option(foh, 5); // Purpose
        pick(1);
        type("From · lx", "300");
        type("To · lx", "600");
        type("Min / average · %", "60");
        tap("Save");
        settle();
        assertTrue(text(foh, "foh_assessment").startsWith(FohAssessment.NAMES[1] + " · "));
        root(foh).findViewWithTag("foh_assessment").performClick();
        idle();
        assertTrue(texts(dialog()).contains("Minimum / average target: 60%\n"));
        // Closed so that the following dialog steps act on the options menu and guide dialog
        // rather than on this one.
        ShadowDialog.getLatestDialog().dismiss();
        option(foh, 3); // Angle guides…
        type("Low · °", "20");
        type("High · °", "50");
        tap("Save");
        option(foh, 4); // Calculation quality
        pick(2);
        settle();
        option(foh, 6); // Planner details
        assertTrue(texts(dialog()).contains("No photometry profile"));

        option(foh, 8); // Reset geometry
        press(AlertDialog.BUTTON_POSITIVE);
        settle();
        assertEquals(BeamWorkspace.number(FohLayout.defaults().count),
                field(root(foh), "Fixtures").getText().toString());
    }

    /**
     * Adds the demo fixture for front light, then imports photometry for it; the copied prompt
     * ends with the fixture's manufacturer and model as JSON. The valid file arrives through the
     * document picker, and its profiles can be saved only after the conditions box is ticked.
     * Choosing Wide turns results into lux. The manual 28° reference is then listed on the
     * profile. Odd, with unknown symmetry, takes the planner back to beams.
     */
    @Test public void fohFixtureGetsPhotometryImportedWithItsChecksAndLux() throws Exception {
        FohPlannerActivity foh = open("foh", FohPlannerActivity.class);
        option(foh, 0); // Fixture · Choose FOH fixture…
        tap(foh, "Add FOH fixture");
        tap("Demo · Demo Fixture");
        tap(foh, "Demo Fixture"); // into the planner with it
        option(foh, 2); // Photometry & reference angle
        assertTrue(texts(root(foh)).contains("No photometry yet. Geometry works without lux values."));
        tap(foh, "Import photometry");
        tap(foh, "Copy prompt");
        assertEquals("Prompt copied", toast());
        assertTrue(foh.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString()
                .endsWith("{\"manufacturer\":\"Demo\",\"model\":\"Demo Fixture\"}"));
        // Each pair is a broken sheet and the start of the toast it must cause. The cases are a
        // newer version, and a field angle below the 30° beam angle. Another is a second reading
        // of 200 lx at 20 m, where inverse square gives 400 × (10/20)² = 100 lx. The last is a
        // 60000 cd peak, where 400 lx at 10 m means 40000 cd.
        for (String[] refused : new String[][]{
                {PHOTOMETRY.replace("\"version\":1", "\"version\":2"), "Unsupported photometry format"},
                {PHOTOMETRY.replace("\"field_angle_deg\":45", "\"field_angle_deg\":20"), "Field angle must exceed beam angle"},
                {PHOTOMETRY.replace("\"lux\":400}", "\"lux\":400},{\"distance_m\":20,\"lux\":200}"), "Centre readings disagree"},
                {PHOTOMETRY.replace("\"peak_candela\":40000", "\"peak_candela\":60000"), "Lux reading and peak candela disagree"}}) {
            type(root(foh), "Photometry JSON", refused[0]);
            tap(foh, "Review");
            assertTrue(toast(), toast().startsWith(refused[1]));
        }
        File sheet = new File(foh.getCacheDir(), "photometry.json");
        Files.write(sheet.toPath(), PHOTOMETRY.getBytes(StandardCharsets.UTF_8));
        tap(foh, "Open JSON");
        answer(foh, Intent.ACTION_OPEN_DOCUMENT, sheet);
        assertTrue(texts(root(foh)).contains("Demo · Demo Fixture\nSheet 1"));
        View save = view(root(foh), "Save profiles");
        assertFalse(save.isEnabled());
        ((CheckBox) view(root(foh), "I checked the optical/output conditions")).setChecked(true);
        tap(foh, "Save profiles");
        tap(foh, "Wide");
        settle();
        assertTrue(text(foh, "foh_accuracy"), text(foh, "foh_accuracy").contains(" lx"));
        assertTrue(summary(foh), summary(foh).endsWith(" ≈ lx"));
        inspect(foh);
        assertTrue(texts(dialog()).contains("Total · "));

        option(foh, 2);
        tap(foh, "Profile options: Wide");
        pick(1); // Reference angle…
        type("Full cone angle · °", "28");
        tap("Unspecified ↻");
        tap("Save");
        assertTrue(texts(root(foh)), texts(root(foh)).contains("Manual reference · 28.0° · 50% beam"));
        tap(foh, "Odd"); // unknown symmetry gives beams, not lux
        settle();
        assertTrue(summary(foh), summary(foh).endsWith(" beams"));
        assertEquals("Unknown beam symmetry", text(foh, "foh_accuracy"));
    }

    /**
     * The first Save calculation asks for a name; the second saves over Hall A without asking, so
     * Hall A now holds height 9. Save as copies that state into Hall B, which becomes the current
     * identity. Loading Hall A over the unsaved 5 m asks first; the neutral button discards it,
     * and the field shows Hall A's stored 9.
     */
    @Test public void calculationsAreSavedSavedAsLoadedRenamedDuplicatedAndDeleted() {
        FohPlannerActivity foh = open("foh", FohPlannerActivity.class);
        type(root(foh), "Height", "7");
        tap(foh, "Save calculation");
        type("Save calculation", "Hall A");
        tap("Save");
        type(root(foh), "Height", "9");
        tap(foh, "Save calculation"); // saves over Hall A
        option(foh, 9); // Saved calculations…
        tap(foh, "Save as…");
        type("Save calculation", "Hall B");
        tap("Save");
        assertTrue(texts(root(foh)).contains("Hall B\n"));
        tap(foh, "Back");
        assertTrue(text(foh, "foh_identity").startsWith("Hall B · "));
        type(root(foh), "Height", "5");
        option(foh, 9);
        tap(foh, "Options for Hall A");
        pick(0); // Load
        press(AlertDialog.BUTTON_NEUTRAL); // discard the unsaved 5 m
        assertEquals("9", field(root(foh), "Height").getText().toString());

        option(foh, 9);
        tap(foh, "Options for Hall B");
        pick(1); // Rename
        type("Rename calculation", "Hall C");
        tap("Save");
        tap(foh, "Options for Hall C");
        // Duplicate proposes the name with " copy" added, which is saved as offered.
        pick(2); // Duplicate
        tap("Save");
        assertTrue(texts(root(foh)).contains("Hall C copy"));
        tap(foh, "Options for Hall C copy");
        pick(3); // Delete
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(texts(root(foh)).contains("Hall C copy"));
        assertTrue(texts(root(foh)).contains("Hall A\n") && texts(root(foh)).contains("Hall C\n"));
    }

    @Test public void fohDataIsExportedAndImportedBack() throws Exception {
        // A controller is kept, unlike ToolKit.open, so the screen can be paused and resumed later
        // in the test.
        ActivityController<FohPlannerActivity> screen = Robolectric.buildActivity(FohPlannerActivity.class,
                ConsoleModules.get("foh").intent(RuntimeEnvironment.getApplication())).setup();
        FohPlannerActivity foh = screen.get();
        type(root(foh), "Fixtures", "3");
        type(root(foh), "Stage width", "11");
        settle();
        option(foh, 0);
        tap(foh, "Add FOH fixture");
        tap("Demo · Demo Fixture");
        tap(foh, "Demo Fixture");
        tap(foh, "Save calculation");
        tap("Save");
        File exported = new File(foh.getCacheDir(), "foh-workspace.json");
        // Export asks with ACTION_CREATE_DOCUMENT and writes to the file the answer points at; the
        // format field marks the document as a FOH workspace.
        option(foh, 7); // Export FOH data
        answer(foh, Intent.ACTION_CREATE_DOCUMENT, exported);
        assertEquals("FOH data saved", toast());
        JSONObject document = new JSONObject(new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8));
        assertEquals("lighting-assistant-foh", document.getString("format"));
        type(root(foh), "Fixtures", "7");
        type(root(foh), "Stage width", "15");
        settle();

        try (LibraryDb db = new LibraryDb(RuntimeEnvironment.getApplication())) {
            // With the demo fixture gone from the FOH store, the later import has to bring it
            // back.
            FohStore.remove(db, DemoLibrary.ID);
        }
        option(foh, 0);
        assertTrue(texts(root(foh)).contains("Add the fixtures you use for front light with +."));
        File wrong = new File(foh.getCacheDir(), "other.json");
        // A JSON file with another format value is refused with a toast.
        Files.write(wrong.toPath(), "{\"format\":\"other\",\"version\":1}".getBytes(StandardCharsets.UTF_8));
        tap(foh, "Import FOH data");
        answer(foh, Intent.ACTION_OPEN_DOCUMENT, wrong);
        assertEquals("Not a FOH workspace file", toast());
        tap(foh, "Import FOH data");
        answer(foh, Intent.ACTION_OPEN_DOCUMENT, exported);
        // The fixture returns with no profiles, as it was exported.
        press(AlertDialog.BUTTON_POSITIVE); // Replace matching
        assertTrue(texts(root(foh)).contains("Demo Fixture\nDemo · 0 profiles"));
        // The imported layout is the screen's now, and a pause does not write the old one back.
        screen.pause().resume();
        // The stored setup layout holds the imported 3 fixtures and 11 m width, not the 7 and 15
        // typed after export, even after the pause.
        try (LibraryDb db = new LibraryDb(RuntimeEnvironment.getApplication())) {
            FohLayout stored = FohLayout.parse(FohStore.get(db, "__setup__").getJSONObject("layout"));
            assertEquals(3, stored.count);
            assertEquals(11, stored.width, 0);
        }
        tap(foh, "Back");
        assertEquals("3", field(root(foh), "Fixtures").getText().toString());
        assertEquals("11", field(root(foh), "Stage width").getText().toString());
    }

    /** Opens FOH options and picks an item: 0 fixture, 2 photometry, 3 guides, 4 quality, 5 purpose,
     *  6 details, 7 export, 8 reset, 9 saved calculations. */
    private static void option(FohPlannerActivity foh, int item) {
        tap(foh, "FOH options");
        pick(item);
    }

    /** Answers the system file picker with a file the test made. */
    private static void answer(FohPlannerActivity foh, String action, File file) {
        // Takes the request the screen started for a result and checks its action, so a wrong
        // picker fails here; the answer is a file URI to the test's own file.
        Intent request = shadowOf(foh).getNextStartedActivityForResult().intent;
        assertEquals(action, request.getAction());
        shadowOf(foh).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    /** Taps the stage in the plan: a click without a touch position picks centre stage. */
    private static void inspect(FohPlannerActivity foh) {
        // The idle lets the inspection dialog open before the test reads it.
        root(foh).findViewWithTag("foh_fixed_diagram").performClick();
        idle();
    }

    private static String summary(FohPlannerActivity foh) { return text(foh, "foh_summary"); }

    private static String text(FohPlannerActivity foh, String tag) {
        View view = root(foh).findViewWithTag(tag);
        // A tagged container is read as the joined texts of its children.
        return view instanceof TextView ? ((TextView) view).getText().toString() : texts(view);
    }
}
