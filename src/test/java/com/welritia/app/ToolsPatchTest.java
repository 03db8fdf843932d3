/*
 * Exercises the patch calculator activity end to end. Fixtures are seeded in LibraryDb, batches
 * are typed into the form, and each outcome is read from the status line under the action row. The
 * tests cover address parsing, universe boundaries, overlaps and duplicate IDs, and the address
 * step checked against a mode's footprint. They also cover saving, loading, renaming and deleting
 * patch projects as library files, plus export and import through the device document picker,
 * whose result the helpers supply by hand with a file in the cache directory. The helpers find
 * views by label and by layout position, so they depend on the form's row order.
 */
package com.welritia.app;

import static com.welritia.app.ToolKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp") // a phone tall enough to show the patch list under the form
public class ToolsPatchTest {
    @Test public void batchesArePatchedWithAddressBoundaryAndOverlapChecks() throws Exception {
        // Seeds one catalogue fixture with two modes of 8 and 16 channels for the second half of
        // the test.
        try (LibraryDb db = new LibraryDb(RuntimeEnvironment.getApplication())) {
            String wash = db.createFixture("Acme", "Wash", "");
            db.setModeDetails(db.addMode(wash, "Basic"), 8, "", "", false);
            db.setModeDetails(db.addMode(wash, "Extended"), 16, "", "", false);
        }
        CalculatorsActivity patch = open("patch", CalculatorsActivity.class);
        View screen = root(patch);
        tap(patch, "Choose fixture");
        pick(0); // Generic Dimmer · 1 ch
        // A slot part that is not a number is refused with the format hint.
        assertEquals("Use an address such as 1.001 or 2.017", patch(screen, "1.5x", "1", "1"));
        // Slot 513 is past the 512 slots of a universe.
        assertEquals("Use a positive universe and a slot from 1 to 512", patch(screen, "1.513", "1", "1"));
        // Four one-channel fixtures from 1.510 would need slots 510 to 513, so the batch is
        // refused rather than spilling into universe 2.
        assertEquals("This batch crosses the universe boundary", patch(screen, "1.510", "4", "1"));
        // Accepted: IDs 1 to 4 at 1.001 to 1.004, and the status shows the step and the first two
        // addresses.
        assertEquals("Step 1 · 1.001 → 1.002", patch(screen, "1.001", "4", "1"));
        // Slot 1.003 is already held by the third dimmer above, even though ID 10 is free.
        assertEquals("Overlapping patch at 1.003", patch(screen, "1.003", "1", "10"));
        // Address 1.100 is free, but ID 1 is not.
        assertEquals("Fixture ID 1 already exists", patch(screen, "1.100", "1", "1"));

        tap(patch, "Generic Dimmer");
        type("Search fixtures", "acme wash");
        pick(0);
        // This fixture has two modes and none is chosen yet, so the batch is refused.
        assertEquals("Choose a DMX mode", patch(screen, "2.001", "3", "101"));
        tap(patch, "Choose mode");
        pick(1); // Extended · 16 ch
        type(screen, "Address step", "10");
        // A step of 10 is less than the 16-channel footprint, so each fixture would run into the
        // next one.
        assertEquals("Address step must be at least the footprint and at most 512", patch(screen, "2.001", "3", "101"));
        type(screen, "Address step", "20");
        // With step 20 the three fixtures land at 2.001, 2.021 and 2.041, with IDs 101 to 103.
        assertEquals("Step 20 · 2.001 → 2.021", patch(screen, "2.001", "3", "101"));
        chip(screen, "Acme Wash");
        // The chip filters the list to the three wash fixtures out of the seven patched (four
        // dimmers plus three washes).
        assertEquals("3 / 7 fixtures", status(screen));
        // The third fixture sits at 2.001 plus two steps of 20, with ID 103 and its mode name.
        assertTrue(texts(screen).contains("2.041   ID 103   Extended"));
    }

    @Test public void patchProjectsAreSavedLoadedAndDeleted() throws Exception {
        try (LibraryDb db = new LibraryDb(RuntimeEnvironment.getApplication())) {
            db.setModeDetails(db.addMode(db.createFixture("Acme", "Wash", ""), "Basic"), 8, "", "", false);
        }
        CalculatorsActivity patch = open("patch", CalculatorsActivity.class);
        View screen = root(patch);
        tap(patch, "Choose fixture");
        pick(0);
        // Twelve dimmers at 1.001 to 1.012, with IDs 1 to 12.
        patch(screen, "1.001", "12", "1");
        tap(patch, "Patch projects");
        pick(1); // Save
        type("Patch name", "x".repeat(121));
        press(AlertDialog.BUTTON_POSITIVE);
        // A 121-character name is refused with an error on the field, and the dialog stays up for
        // the next try.
        assertEquals("Use at most 120 characters", field(dialog(), "Patch name").getError().toString());
        type("Patch name", "Stage left");
        press(AlertDialog.BUTTON_POSITIVE);
        settle();
        assertEquals("Saved to File Browser", status(screen));
        assertEquals("Stage left ▾", ((TextView) view(screen, "Patch projects")).getText().toString());
        try (LibraryDb db = new LibraryDb(patch)) {
            // The newest library file is the saved project, named from the dialog with the
            // .lapatch extension added.
            assertEquals("Stage left.lapatch", db.allFiles().get(db.allFiles().size() - 1).displayName);
        }

        tap(patch, "Patch projects");
        pick(0); // New: the saved patch needs no question
        assertEquals("Patch is empty", status(screen));
        patch(screen, "1.001", "1", "1");
        tap(patch, "Patch projects");
        pick(3); // Load…
        pick(0);
        // The one-fixture draft is unsaved, so loading first asks before replacing it.
        press(AlertDialog.BUTTON_POSITIVE); // replace the unsaved draft
        settle();
        // The loaded project brings back the twelve saved dimmers in place of the draft.
        assertEquals("12 / 12 fixtures", status(screen));

        // Renamed in the File browser, the saved patch opens from there under its new name.
        String stored;
        try (LibraryDb db = new LibraryDb(patch)) {
            LibraryDb.LocalFile saved = db.allFiles().get(db.allFiles().size() - 1);
            // Only the display name changes; the stored name kept here is what the patch_file
            // extra refers to.
            db.renameFile(saved.id, "Stage right.lapatch");
            stored = saved.storedName;
        }
        CalculatorsActivity opened = Robolectric.buildActivity(CalculatorsActivity.class,
                CalculatorsActivity.intent(patch, "patch").putExtra("patch_file", stored)).setup().get();
        settle();
        assertEquals("Stage right ▾", ((TextView) view(root(opened), "Patch projects")).getText().toString());
        assertEquals("12 / 12 fixtures", status(root(opened)));
        // The batch's blank step loads blank, so a wider fixture is laid out by its own footprint.
        assertEquals("", field(root(opened), "Address step").getText().toString());
        tap(opened, "Choose fixture");
        type("Search fixtures", "acme wash");
        pick(0); // its one mode, Basic · 8 ch, is chosen with it
        // With a blank step the 8-channel footprint is used, giving 1.101 then 1.109. Both the
        // addresses and IDs 101 and 102 are clear of the twelve dimmers at 1.001 to 1.012.
        assertEquals("Step 8 · 1.101 → 1.109", patch(root(opened), "1.101", "2", "101"));

        // Back on the first activity, whose loaded project is the one saved earlier.
        tap(patch, "Patch projects");
        pick(5); // Delete saved patch…
        pick(0);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Patch deleted", status(screen));
        // Deleting the saved project leaves the current patch untitled.
        assertEquals("Untitled patch ▾", ((TextView) view(screen, "Patch projects")).getText().toString());
        tap(patch, "Patch projects");
        pick(3);
        // With nothing saved, Load shows a toast instead of a list.
        assertEquals("No saved patches", toast());
    }

    @Test public void patchesAreExportedToDeviceFilesAndImportedInEveryFormat() throws Exception {
        CalculatorsActivity patch = open("patch", CalculatorsActivity.class);
        View screen = root(patch);
        tap(patch, "Choose fixture");
        pick(0);
        patch(screen, "1.001", "2", "1");
        // Two dimmers are exported in format 0, and that file must name the fixture type.
        File ma2 = export(patch, 0, "layer.xml");
        assertTrue(new String(Files.readAllBytes(ma2.toPath()), StandardCharsets.UTF_8).contains("Generic Dimmer"));
        File mvr = export(patch, 1, "patch.mvr");
        assertTrue(mvr.length() > 0);
        tap(patch, "Patch projects");
        pick(1);
        type("Patch name", "Dimmers");
        press(AlertDialog.BUTTON_POSITIVE);
        settle();
        File lapatch;
        try (LibraryDb db = new LibraryDb(patch)) {
            // Resolves the saved project's stored name to its file, so it can be imported like a
            // file from the device.
            lapatch = PatchDocuments.library(patch, db.allFiles().get(db.allFiles().size() - 1).storedName);
        }
        tap(patch, "Patch projects");
        pick(0); // New

        File ma3 = new File(patch.getCacheDir(), "show.xml");
        // This fixture's mode is not in the catalogue, so it is the one unknown footprint counted
        // below.
        Files.write(ma3.toPath(), ("<GMA3><Fixture Name=\"Spot 12\" Mode=\"Spot.DMXModes.Mode 1\" Patch=\"3.001\""
                + " FID=\"301\" CID=\"\" Guid=\"\"/></GMA3>").getBytes(StandardCharsets.UTF_8));
        assertEquals("Imported 1 fixtures", importFile(patch, ma3));
        // Imports add to the current patch, giving one fixture plus the two saved dimmers at other
        // addresses and IDs.
        assertEquals("Imported 2 fixtures", importFile(patch, lapatch));
        chip(screen, "All");
        assertEquals("3 / 3 fixtures · 1 unknown footprints", status(screen));
        tap(patch, "Patch projects");
        pick(4); // Delete current patch…
        press(AlertDialog.BUTTON_POSITIVE);
        // Each format is imported into an emptied patch, so the count is the two exported dimmers.
        assertEquals("Imported 2 fixtures", importFile(patch, ma2));
        tap(patch, "Patch projects");
        pick(4);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Imported 2 fixtures", importFile(patch, mvr));
        // The MVR round trip keeps the second dimmer's address, ID and mode name.
        assertTrue(texts(screen), texts(screen).contains("1.002   ID 2   Dimmer"));
        // The same patch again clashes with itself and is refused whole.
        assertEquals("Fixture ID 1 already exists", importFile(patch, mvr));
        chip(screen, "All");
        // The refused import left the two fixtures as they were.
        assertEquals("2 / 2 fixtures", status(screen));
    }

    /** Exports through the device picker into a file the test made; 0 is MA2 XML, 1 MA3 MVR. */
    private static File export(CalculatorsActivity patch, int format, String name) {
        tap(patch, "Export");
        pick(format);
        pick(0); // Device
        settle();
        // The picker request is the activity's next started-for-result intent. The reply carries a
        // file URI, and the activity writes into it before settle returns.
        Intent request = shadowOf(patch).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        File target = new File(patch.getCacheDir(), name);
        shadowOf(patch).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        settle();
        assertEquals("Patch exported", status(root(patch)));
        return target;
    }

    private static String importFile(CalculatorsActivity patch, File file) {
        tap(patch, "Import");
        pick(0); // From device
        // The reply hands back the file's URI for the activity to read. The status then shows
        // either the imported count or the reason for refusing.
        Intent request = shadowOf(patch).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        shadowOf(patch).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        settle();
        return status(root(patch));
    }

    /** Fills the batch fields, taps Patch and reads the status line. */
    private static String patch(View screen, String address, String count, String firstId) {
        // Every field is retyped, so values from an earlier batch never carry over. The status
        // line is returned whether the batch was accepted or refused.
        type(screen, "DMX address", address);
        type(screen, "Quantity", count);
        type(screen, "Fixture ID", firstId);
        tap(screen, "Patch");
        return status(screen);
    }

    /** Taps the filter chip, which follows the fixture button of the same name. */
    private static void chip(View screen, String name) {
        // The last matching TextView wins, since the chip comes after the fixture button. If
        // nothing matches, chip stays null and performClick throws, failing the test.
        View chip = null;
        for (View view : Views.all(screen))
            if (view instanceof TextView && ((TextView) view).getText().toString().equals(name)) chip = view;
        chip.performClick();
        idle();
    }

    /** The status line, right under the Patch / Import / Export row. */
    private static String status(View screen) {
        // Walks from the Export button up to its row, then to the form body; the child after that
        // row is the status line.
        View row = (View) view(screen, "Export").getParent();
        ViewGroup body = (ViewGroup) row.getParent();
        return ((TextView) body.getChildAt(body.indexOfChild(row) + 1)).getText().toString();
    }
}
