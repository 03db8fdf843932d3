/*
 * Robolectric tests that drive the Fixture Builder screens by clicking their views, then check the
 * results by reading the stored projects back through LibraryDb. The helpers at the bottom find
 * buttons by their exact text and inputs by their content description. The `until` helper advances
 * the main looper in steps until a condition holds, so work the screens post can finish.
 * `dialog()` always returns the most recently created dialog, so each step acts on whatever the
 * previous click opened. Most tests start from the demo project stored under DemoLibrary.ID, and
 * each database handle is opened in try-with-resources and closed after its checks.
 */
package com.welritia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;

/** The Fixture Builder jobs, from their screens. */
@RunWith(RobolectricTestRunner.class)
public class BuilderJobsTest {
    @Test public void projectsAreSearchedAndANamedStandaloneProjectIsCreated() throws Exception {
        BuilderProjectsActivity projects = Robolectric.buildActivity(BuilderProjectsActivity.class).setup().get();
        // Waits for the list to load before searching, so the filter checks below start from a
        // list that holds the demo.
        until(() -> Views.texts(root(projects)).contains("Demo Fixture"));
        ((EditText) Views.find(projects, "Search projects")).setText("no such lamp");
        // A query that matches nothing must drop the demo row from the list.
        until(() -> !Views.texts(root(projects)).contains("Demo Fixture"));
        ((EditText) Views.find(projects, "Search projects")).setText("demo");
        // The lowercase query still finds "Demo Fixture", so this search does not depend on case.
        until(() -> Views.texts(root(projects)).contains("Demo Fixture"));

        Views.find(projects, "New fixture").performClick();
        // Kept as a reference so both taps below act on this form even if another dialog opens
        // later.
        View form = dialog();
        tap(form, "New fixture");
        // Tapping with an empty name sets an error on the field and does not open the Builder.
        assertEquals("Enter a name", field(form, "Fixture name").getError().toString());
        field(form, "Fixture name").setText("Spot 1");
        tap(form, "New fixture");
        // `started` waits for the Builder intent and skips any other activity the screen started
        // first.
        Intent opened = started(projects);
        String key = opened.getStringExtra("fixture_id");
        // A project made from this form is recorded as standalone under the new key.
        assertTrue(LibraryDb.standaloneBuilder(key));
        try (LibraryDb db = new LibraryDb(RuntimeEnvironment.getApplication())) {
            // The first entry of `identity()` is the name typed in the form.
            assertEquals("Spot 1", new FixtureProject(new JSONObject(db.builderProject(key))).identity()[0]);
        }
    }

    @Test public void aPickedGdtfAndALibraryXmlFileBecomeProjects() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        FixtureProject demo = demo();
        File gdtf = new File(app.getCacheDir(), "picked.gdtf");
        // The GDTF bytes come from the demo project and are written to the cache, so the picker
        // result can point at a plain file Uri.
        Files.write(gdtf.toPath(), GdtfExport.build(demo).bytes);
        BuilderProjectsActivity projects = Robolectric.buildActivity(BuilderProjectsActivity.class).setup().get();
        Views.find(projects, "Import fixture file").performClick();
        // The first item of the import chooser leads to the system document picker, which the next
        // lines check.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent picker = shadowOf(projects).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // Hands the picker back a result as if the user had chosen the file.
        shadowOf(projects).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gdtf)));
        // The import confirmation is shown only after the picked file has been read, so the test
        // waits for a dialog that is showing.
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        tap(dialog(), "Import working copy");
        String imported = started(projects).getStringExtra("fixture_id");

        // A library file opens as a project that remembers it; opening it again finds that project.
        File library = new File(app.getFilesDir(), "library");
        // The library folder may not exist yet in a fresh test app directory.
        library.mkdirs();
        Files.write(new File(library, "spot.xml").toPath(), BuilderLibraryFiles.nativeXml(demo).getBytes(StandardCharsets.UTF_8));
        try (LibraryDb db = new LibraryDb(app)) {
            // A project imported from a GDTF file is marked as GDTF-backed.
            assertTrue(GdtfDocument.active(new FixtureProject(new JSONObject(db.builderProject(imported)))));
            // Registers the file with display name "Spot.xml" and stored name "spot.xml"; the list
            // shows the display name.
            db.addFile(null, "Spot.xml", "spot.xml", "application/xml", new File(library, "spot.xml").length());
        }
        // A new screen is built so its list is loaded again and includes the file just registered.
        projects = Robolectric.buildActivity(BuilderProjectsActivity.class).setup().get();
        Views.find(projects, "Library files").performClick();
        // `projects` is reassigned above, so the lambda needs this separate, unchanging reference.
        BuilderProjectsActivity files = projects;
        until(() -> Views.texts(root(files)).contains("Spot.xml"));
        ((View) Views.find(projects, "Spot.xml").getParent().getParent()).performClick();
        String opened = started(projects).getStringExtra("fixture_id");
        try (LibraryDb db = new LibraryDb(app)) {
            JSONObject project = new JSONObject(db.builderProject(opened));
            // The project records which stored file it was opened from.
            assertEquals("spot.xml", project.getJSONObject("origin_file").getString("stored"));
            // Opening the same file again returns the existing project's key instead of creating a
            // second project.
            assertEquals(opened, BuilderProjects.openFile(app, db, db.file("spot.xml")));
        }
    }

    @Test public void channelsAreBulkEditedEditedUndoneAndGivenFunctions() throws Exception {
        FixtureBuilderActivity builder = Robolectric.buildActivity(FixtureBuilderActivity.class,
                new Intent().putExtra("fixture_id", DemoLibrary.ID)).setup().get();
        // Switches the Builder to its channel tab, where the bulk-edit button lives.
        tap(root(builder), "Channels");
        Views.find(builder, "Edit channels in bulk").performClick();
        tap(dialog(), "Select all shown");
        tap(dialog(), "Default: Keep");
        tap(dialog(), "Default: 0%");
        tap(dialog(), "Preview changes");
        tap(dialog(), "Apply");
        // Done once the screen has taken the saved project and closed the preview.
        until(() -> dimmerDefault() == 128 && !ShadowDialog.getLatestDialog().isShowing());

        // The form's percent default is scaled to the channel's 8 bits; undo brings back 50%.
        openDimmer(builder);
        tap(dialog(), "Edit");
        // Entered as a percent: 25% of the 8-bit range 255 is 63.75, stored as 64, just as 50%
        // becomes 128.
        field(dialog(), "Default").setText("25");
        tap(dialog(), "Save");
        assertEquals(64, dimmerDefault());
        // Undo brings the dimmer back to the value stored before the form edit.
        Views.find(builder, "Undo").performClick();
        assertEquals(128, dimmerDefault());

        // Opens the dimmer again, now at its restored default, to reach its function editor.
        openDimmer(builder);
        tap(dialog(), "Functions");
        // Robolectric only records the started activity, so the test builds the range editor
        // itself from the recorded intent.
        Intent ranges = started(builder, ChannelRangesActivity.class);
        ChannelRangesActivity editor = Robolectric.buildActivity(ChannelRangesActivity.class, ranges).setup().get();
        tap(root(editor), "Add function");
        // The new function starts at raw 200 with a raw default of 200.
        field(dialog(), "From").setText("200");
        field(dialog(), "Default (raw DMX)").setText("200");
        tap(dialog(), "Done");
        Views.find(editor, "Save").performClick();
        // Saving closes the editor, so its finish marks the end of the write.
        until(editor::isFinishing);
        try (LibraryDb db = new LibraryDb(RuntimeEnvironment.getApplication())) {
            // With the function added, the dimmer's saved list holds two functions.
            assertEquals(2, ChannelRanges.read(dimmer(db)).getJSONArray("functions").length());
            // The range edit stores a checkpoint, and the first summary carries its label.
            assertEquals("Before range edit", BuilderProjects.summaries(db, DemoLibrary.ID).get(0).label);
        }
    }

    @Test public void checkpointsAreCreatedRestoredKeptComparedAndDeleted() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        BuilderProjectsActivity projects = Robolectric.buildActivity(BuilderProjectsActivity.class).setup().get();
        until(() -> Views.texts(root(projects)).contains("Demo Fixture"));
        Views.find(projects, "Project options").performClick();
        tap(dialog(), "Checkpoints");
        // The checkpoint list dialog is kept so rows can be clicked in it after other dialogs have
        // opened on top.
        View versions = dialog();
        tap(versions, "Create checkpoint");
        field(dialog(), "Checkpoint name").setText("Before gig");
        tap(dialog(), "Save");
        try (LibraryDb db = new LibraryDb(app)) {
            // Renames the library directly in the database, so the stored project now differs from
            // the "Before gig" checkpoint.
            LibraryDetails.save(db, DemoLibrary.ID, BuilderPublication.fingerprint(demo()), "Demo", "Renamed");
        }

        // Each row label joins the checkpoint name and its kind, "Saved" or "Auto".
        Views.find(versions, "Before gig · Saved").performClick();
        tap(dialog(), "Restore");
        confirm();
        // Restoring puts back the name the checkpoint held.
        assertEquals("Demo Fixture", demo().identity()[0]);
        // The project list is rebuilt after the restore, so the test waits for the options button
        // before using it again.
        until(() -> shows(root(projects), "Project options"));
        Views.find(projects, "Project options").performClick();
        tap(dialog(), "Checkpoints");
        versions = dialog();
        // The restore made an automatic "Before restore" checkpoint; "Keep version" turns it into
        // a saved one, which is why the next line finds it as "Saved".
        Views.find(versions, "Before restore · Auto").performClick();
        tap(dialog(), "Keep version");
        Views.find(versions, "Before restore · Saved").performClick();
        tap(dialog(), "Compare…");
        View comparison = dialog();
        // The comparison is filled in after it opens; the name change is among the three fields,
        // shown as checkpoint value → current value.
        until(() -> Views.texts(comparison).contains("3 fields changed"));
        assertTrue(Views.texts(comparison).contains("Renamed → Demo Fixture"));

        Views.find(versions, "Before gig · Saved").performClick();
        tap(dialog(), "Delete");
        confirm();
        try (LibraryDb db = new LibraryDb(app)) {
            List<BuilderProjects.Version> left = BuilderProjects.summaries(db, DemoLibrary.ID);
            // Only the kept "Before restore" checkpoint is left, no longer automatic, and it holds
            // the renamed state.
            assertEquals(1, left.size());
            assertFalse(left.get(0).automatic);
            assertTrue(BuilderProjects.version(db, DemoLibrary.ID, left.get(0).id).json.contains("Renamed"));
        }
    }

    @Test public void aProjectIsSavedToFilesExportedAndRestoredToItsOriginal() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String key = LibraryDb.newBuilderKey();
        // The project is built from native XML, so it has an original file to return to later.
        FixtureProject imported = FixtureProject.fromNative(BuilderLibraryFiles.nativeXml(demo()));
        try (LibraryDb db = new LibraryDb(app)) {
            db.saveBuilderProject(key, imported.data.toString());
        }
        FixtureBuilderActivity builder = Robolectric.buildActivity(FixtureBuilderActivity.class,
                new Intent().putExtra("fixture_id", key).putExtra("publish_project", true)).setup().get();
        until(() -> Views.texts(root(builder)).contains("Working copy · not published"));
        tap(dialog(), "Save as new MA3 XML…");
        tap(dialog(), "Save");
        until(() -> Views.texts(root(builder)).contains("MA3 XML up to date"));
        // A successful save is reported by a toast that begins with this text.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Saved to Files · "));

        Views.find(builder, "Builder menu").performClick();
        tap(dialog(), "Library details…");
        field(dialog(), "Library name").setText("Renamed");
        tap(dialog(), "Save details");
        // Changing library details after a save marks the MA3 XML as out of date.
        until(() -> Views.texts(root(builder)).contains("MA3 XML has unpublished changes"));

        File exported = new File(app.getCacheDir(), "exported.xml");
        Views.find(builder, "Builder menu").performClick();
        tap(dialog(), "Export file");
        tap(dialog(), "Confirm");
        // Export uses the system create-document picker; the result below points it at a cache
        // file.
        Intent picker = shadowOf(builder).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        shadowOf(builder).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(exported)));
        until(() -> "File exported".equals(ShadowToast.getTextOfLatestToast()));
        // The exported XML is parsed back, and its name comes from the details edit made above.
        assertTrue(FixtureProject.fromNative(new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8)).identity()[0].startsWith("Renamed"));

        Views.find(builder, "Builder menu").performClick();
        tap(dialog(), "Original file");
        tap(dialog(), "Restore original");
        tap(dialog(), "Confirm");
        try (LibraryDb db = new LibraryDb(app)) {
            // The database handle stays open while `until` polls, because the restore finishes
            // after the confirm click.
            until(() -> BuilderProjects.summaries(db, key).size() == 1);
            // Restoring the original first saves the current state as a single checkpoint with
            // this label.
            assertEquals("Before restore original", BuilderProjects.summaries(db, key).get(0).label);
            // After the restore the name is again the one from the imported XML.
            assertEquals(imported.identity()[0], new FixtureProject(new JSONObject(db.builderProject(key))).identity()[0]);
        }
    }

    @Test public void statusIsSavedAndAReadyChartVersionIsPublished() throws Exception {
        BuilderProjectsActivity projects = Robolectric.buildActivity(BuilderProjectsActivity.class).setup().get();
        until(() -> Views.texts(root(projects)).contains("Demo Fixture"));
        Views.find(projects, "Project options").performClick();
        tap(dialog(), "Status / issues");
        // Picks the stage; the checkbox below is found by its text, not its content description.
        tap(dialog(), "Stage: In progress");
        ((android.widget.CheckBox) Views.find(dialog(), "Verified")).setChecked(true);
        tap(dialog(), "Save status");
        // The list shows the saved stage as "Unfinished", joined with the verified flag.
        until(() -> Views.texts(root(projects)).contains("Unfinished · Verified"));
        Views.find(projects, "Project options").performClick();
        tap(dialog(), "Publish chart version…");
        // The chart choice appears as a button with this label.
        tap(dialog(), "Demo Demo Fixture");
        try (LibraryDb db = new LibraryDb(RuntimeEnvironment.getApplication())) {
            // ChartSources gives the key of the chart project that was published.
            String chart = ChartSources.get(db, DemoLibrary.ID).key;
            JSONObject workflow = LibraryWorkflow.read(new FixtureProject(new JSONObject(db.builderProject(chart))));
            assertTrue(workflow.getBoolean("chart_version"));
            // The published chart version is stored with stage Ready and keeps the verified flag.
            assertEquals("Ready", workflow.getString("stage"));
            assertTrue(workflow.getBoolean("verified"));
        }
    }

    @Test public void aProjectIsDuplicatedAndDeletedWithItsSavedFile() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        BuilderProjectsActivity projects = Robolectric.buildActivity(BuilderProjectsActivity.class).setup().get();
        until(() -> Views.texts(root(projects)).contains("Demo Fixture"));
        Views.find(projects, "Project options").performClick();
        tap(dialog(), "Duplicate");
        field(dialog(), "Fixture name").setText("Copy A");
        // The form's confirm button has the same label as the menu entry; `dialog()` now returns
        // the form, so this tap hits the confirm button.
        tap(dialog(), "Duplicate");
        String copy = started(projects).getStringExtra("fixture_id");
        LibraryDb.LocalFile saved;
        try (LibraryDb db = new LibraryDb(app)) {
            FixtureProject project = new FixtureProject(new JSONObject(db.builderProject(copy)));
            assertEquals("Copy A", project.identity()[0]);
            // A duplicate gets its own guid, not the demo's.
            assertNotEquals(demo().data.getString("guid"), project.data.getString("guid"));
            // Saves the copy to library files so the deletion below can be checked against a real
            // stored file.
            saved = new BuilderLibraryFiles(app).save(copy, project).file;
        }
        FixtureBuilderActivity builder = Robolectric.buildActivity(FixtureBuilderActivity.class,
                new Intent().putExtra("fixture_id", copy)).setup().get();
        Views.find(builder, "Builder menu").performClick();
        tap(dialog(), "Delete library…");
        tap(dialog(), "Delete library");
        // Deleting the library closes the Builder.
        until(builder::isFinishing);
        try (LibraryDb db = new LibraryDb(app)) {
            // Deleting removes the project, the file's database row and the file on disk.
            assertFalse(db.hasBuilderProject(copy));
            assertFalse(db.hasFile(saved.storedName));
            assertFalse(new File(new File(app.getFilesDir(), "library"), saved.storedName).exists());
        }

        // The projects screen is still alive; removing the project this options button belongs to
        // empties the list.
        Views.find(projects, "Project options").performClick();
        tap(dialog(), "Remove project");
        confirm();
        until(() -> Views.texts(root(projects)).contains("No projects yet"));
    }

    @Test public void aProjectIsConvertedToGdtfAndExported() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        FixtureBuilderActivity builder = Robolectric.buildActivity(FixtureBuilderActivity.class,
                new Intent().putExtra("fixture_id", DemoLibrary.ID)).setup().get();
        Views.find(builder, "Builder menu").performClick();
        tap(dialog(), "GDTF · Convert / Export");
        GdtfConversionActivity conversion = Robolectric.buildActivity(GdtfConversionActivity.class,
                started(builder, GdtfConversionActivity.class)).setup().get();
        until(() -> Views.texts(root(conversion)).contains("Convert to GDTF"));
        // Ticks every checkbox on the screen before converting, so the conversion is not held back
        // by an unticked option.
        for (View view : Views.all(root(conversion)))
            if (view instanceof android.widget.CheckBox) ((android.widget.CheckBox) view).setChecked(true);
        tap(root(conversion), "Convert to GDTF");
        // The result dialog appears after the conversion finishes, so the test polls until it
        // shows this text.
        until(() -> Views.texts(dialog()).contains("Created a new file in Files"));
        try (LibraryDb db = new LibraryDb(app)) {
            boolean gdtf = false;
            // Passes if any of the demo's files is recognised as GDTF.
            for (LibraryDb.LocalFile file : db.files(DemoLibrary.ID)) gdtf |= GdtfImport.isGdtf(file);
            assertTrue(gdtf);
        }
        File exported = new File(app.getCacheDir(), "exported.gdtf");
        tap(root(conversion), "Export GDTF…");
        Intent picker = shadowOf(conversion).getNextStartedActivityForResult().intent;
        shadowOf(conversion).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(exported)));
        until(() -> "GDTF exported".equals(ShadowToast.getTextOfLatestToast()));
        // The exported bytes must read as a GDTF archive.
        assertTrue(GdtfImport.archive(Files.readAllBytes(exported.toPath())));
    }

    @Test public void aPastedDmxTextChartBecomesAProject() throws Exception {
        // One mode with footprint 3: Dimmer on offset 1 and a 16-bit Pan on offsets 2 and 3,
        // default 32768.
        String chart = "{\"format\":\"dmx-text\",\"version\":1,\"manufacturer\":\"Acme\",\"model\":\"Beam 2\","
                + "\"modes\":[{\"name\":\"Std\",\"footprint\":3,\"channels\":["
                + "{\"label\":\"Dimmer\",\"attribute\":\"Dimmer\",\"offsets\":[1],\"default\":255},"
                + "{\"label\":\"Pan\",\"attribute\":\"Pan\",\"offsets\":[2,3],\"default\":32768}]}]}";
        DmxTextImportActivity screen = Robolectric.buildActivity(DmxTextImportActivity.class).setup().get();
        ((EditText) Views.find(screen, "Paste DMX JSON")).setText(chart);
        tap(root(screen), "Review channels");
        // The create button appears only after the review step has run.
        until(() -> Views.texts(root(screen)).contains("Create Builder project"));
        tap(root(screen), "Create Builder project");
        String key = started(screen).getStringExtra("fixture_id");
        try (LibraryDb db = new LibraryDb(RuntimeEnvironment.getApplication())) {
            FixtureProject project = new FixtureProject(new JSONObject(db.builderProject(key)));
            // The project name comes from the model field.
            assertEquals("Beam 2", project.identity()[0]);
            JSONObject mode = project.modes().getJSONObject(0);
            assertEquals("Std", mode.getString("name"));
            // The footprint read back is the 3 given in the pasted mode.
            assertEquals(3, project.footprint(mode));
        }
    }

    @Test public void aLibraryFileIsTestedOnTheDmxBench() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File library = new File(app.getFilesDir(), "library");
        library.mkdirs();
        Files.write(new File(library, "spot.xml").toPath(), BuilderLibraryFiles.nativeXml(demo()).getBytes(StandardCharsets.UTF_8));
        try (LibraryDb db = new LibraryDb(app)) {
            // Registers the file as a library file, so the bench picker's "Library files" tab can
            // list it.
            db.addFile(null, "Spot.xml", "spot.xml", "application/xml", new File(library, "spot.xml").length());
        }
        DmxBenchActivity bench = Robolectric.buildActivity(DmxBenchActivity.class).setup().get();
        Views.find(bench, "Choose test library").performClick();
        View picker = dialog();
        // Switches the picker to library files and waits for the registered file to appear.
        tap(picker, "Library files");
        until(() -> Views.texts(picker).contains("Spot.xml"));
        Views.find(picker, "Spot.xml").performClick();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Choosing the file opens a second list; its first item loads the file onto the bench.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        until(() -> Views.texts(root(bench)).contains("Raw DMX value"));
        // Sends raw value 200 to the channel shown on the bench.
        field(root(bench), "Raw DMX value").setText("200");
        // The bench reports each slot in a content description; slot 1 must read 200 on the
        // Dimmer.
        until(() -> !Views.all(root(bench)).stream().filter(view -> String.valueOf(view.getContentDescription())
                .startsWith("DMX 1: 200, Dimmer")).findAny().isEmpty());
    }

    @Test public void theDemoFixtureIsSeededEncodedAndAPlainOlderRowStillReads() throws Exception {
        try (LibraryDb db = new LibraryDb(RuntimeEnvironment.getApplication())) {
            String stored = row(db, DemoLibrary.ID);
            // The stored row is not plain JSON, because it does not start with "{".
            assertFalse(stored.startsWith("{"));
            // `builderProject` returns the decoded row.
            assertEquals(BuilderStorage.decode(stored), db.builderProject(DemoLibrary.ID));
            assertEquals("Demo Fixture", demo().identity()[0]);

            String plain = demo().data.toString();
            // Writes plain JSON straight into the row, the way an older row is stored.
            db.getWritableDatabase().execSQL("UPDATE builder_projects SET project_json=? WHERE fixture_id=?",
                    new Object[]{plain, DemoLibrary.ID});
            // A plain row is still read back unchanged.
            assertEquals(plain, db.builderProject(DemoLibrary.ID));
            // Saving the same JSON writes it encoded again, while reading still returns the plain
            // text.
            db.saveBuilderProject(DemoLibrary.ID, plain);
            assertNotEquals(plain, row(db, DemoLibrary.ID));
            assertEquals(plain, db.builderProject(DemoLibrary.ID));
        }
    }

    /**
     * Reads the raw column and skips the decoding that `builderProject` applies; the key must have
     * a row, since the cursor is read after `moveToFirst` without a check.
     */
    private static String row(LibraryDb db, String key) {
        try (android.database.Cursor c = db.getReadableDatabase().rawQuery(
                "SELECT project_json FROM builder_projects WHERE fixture_id=?", new String[]{key})) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test public void anEditOfAModeThatChangedMeanwhileIsRefused() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        FixtureProject before = demo();
        JSONObject mode = before.modes().getJSONObject(0);
        // Fingerprint of the mode as it is now; it no longer matches once the first commit changes
        // the mode.
        String stale = FixtureProject.fingerprint(mode);
        // The first commit matches the stored mode and renames it to "Basic 2".
        BuilderChanges.commit(app, DemoLibrary.ID, mode.getString("id"), stale, "First",
                (project, edited) -> edited.put("name", "Basic 2"));
        try {
            // Reusing the same fingerprint after that change must be refused with an
            // IllegalStateException.
            BuilderChanges.commit(app, DemoLibrary.ID, mode.getString("id"), stale, "Second",
                    (project, edited) -> edited.put("name", "Basic 3"));
            fail("A stale fingerprint was accepted");
        } catch (IllegalStateException expected) {
            assertEquals("This mode changed. Reopen it and edit again.", expected.getMessage());
        }
        // Only the first edit is stored.
        assertEquals("Basic 2", demo().modes().getJSONObject(0).getString("name"));
        try (LibraryDb db = new LibraryDb(app)) {
            // One summary remains, so the refused commit left no checkpoint behind.
            assertEquals(1, BuilderProjects.summaries(db, DemoLibrary.ID).size());
        }
    }

    @Test public void aDefaultOutsideTheChannelRangeIsRefused() {
        // With the percent flag and one byte, "50" becomes 128.
        assertEquals(128, BuilderChannelValues.raw("50", true, 1));
        // Without the flag, raw values are checked against the byte count; 65535 is the largest
        // for two bytes.
        assertEquals(65535, BuilderChannelValues.raw("65535", false, 2));
        // Each case is refused: a percent over 100, a negative percent, 256 on one byte, a
        // fractional raw value, and a channel of zero bytes.
        for (String[] bad : new String[][]{{"100.5", "true", "1"}, {"-1", "true", "2"}, {"256", "false", "1"},
                {"12.5", "false", "2"}, {"256", "false", "0"}}) {
            try {
                BuilderChannelValues.raw(bad[0], Boolean.parseBoolean(bad[1]), Integer.parseInt(bad[2]));
                fail("Accepted " + String.join(" ", bad));
            } catch (IllegalArgumentException expected) {
                assertTrue(expected.getMessage().startsWith("Default must be"));
            }
        }
    }

    /**
     * Clicks the positive button of the latest alert, then idles the main looper so the work that
     * click posts runs before the next step.
     */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the first laid-out row of every ListView on the screen; the dimmer must be the first
     * row of the channel list.
     */
    private static void openDimmer(FixtureBuilderActivity builder) throws Exception {
        for (View view : Views.all(root(builder)))
            if (view instanceof ListView) ((ListView) view).performItemClick(((ListView) view).getChildAt(0), 0, 0);
    }

    /**
     * Finds the first parameter of the first mode whose attribute is "Dimmer", read fresh from the
     * database, and fails if there is none.
     */
    private static JSONObject dimmer(LibraryDb db) throws Exception {
        JSONObject mode = new FixtureProject(new JSONObject(db.builderProject(DemoLibrary.ID))).modes().getJSONObject(0);
        for (JSONObject parameter : FixtureProject.objects(mode.getJSONArray("parameters")))
            if (parameter.getString("attribute").equals("Dimmer")) return parameter;
        throw new AssertionError("No dimmer");
    }

    /** The stored default of the Basic mode's dimmer, in DMX. */
    private static long dimmerDefault() {
        // Errors are wrapped in AssertionError so this can be called from inside `until` lambdas,
        // which cannot throw checked exceptions.
        try (LibraryDb db = new LibraryDb(RuntimeEnvironment.getApplication())) {
            // Parses the dimmer's stored XML and takes its first ChannelFunction.
            Element function = (Element) FixtureProject.parse(dimmer(db).getString("xml"))
                    .getElementsByTagName("ChannelFunction").item(0);
            // The Default attribute is turned into a DMX number for one byte.
            return FixtureProject.nativeValue(function.getAttribute("Default"), 1);
        } catch (Exception error) {
            throw new AssertionError(error);
        }
    }

    /**
     * Reads the stored demo again on each call, so it always shows the latest saved state.
     */
    static FixtureProject demo() throws Exception {
        try (LibraryDb db = new LibraryDb(RuntimeEnvironment.getApplication())) {
            return new FixtureProject(new JSONObject(db.builderProject(DemoLibrary.ID)));
        }
    }

    /** Clicks the button that shows exactly this text. */
    static void tap(View root, String label) {
        // Only Buttons count, and the text must match exactly; the first match found is clicked.
        for (View view : Views.all(root))
            if (view instanceof android.widget.Button && label.equals(((android.widget.Button) view).getText().toString())) {
                view.performClick();
                return;
            }
        throw new AssertionError("No button " + label);
    }

    /**
     * Views.find signals a missing view with AssertionError, which this turns into false.
     */
    static boolean shows(View root, String prefix) {
        try {
            Views.find(root, prefix);
            return true;
        } catch (AssertionError absent) {
            return false;
        }
    }

    /** The input whose label is this. */
    static EditText field(View root, String label) {
        // Inputs are matched by content description, not by hint or text.
        for (View view : Views.all(root))
            if (view instanceof EditText && label.equals(String.valueOf(view.getContentDescription())))
                return (EditText) view;
        throw new AssertionError("No field " + label);
    }

    static View root(Activity activity) { return activity.getWindow().getDecorView(); }

    /**
     * Looks up the latest dialog at the time of the call; a decor view kept in a variable keeps
     * pointing at the dialog it came from.
     */
    static View dialog() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    /** Waits for the screen to open the Builder, skipping pickers it started before. */
    static Intent started(Activity activity) throws Exception {
        // Skips pickers and other screens started first, and returns the first intent that targets
        // the Builder.
        return started(activity, FixtureBuilderActivity.class);
    }

    /**
     * Each check takes the next recorded intent and drops it if it targets another screen, so
     * intents started earlier are used up along the way.
     */
    static Intent started(Activity activity, Class<?> screen) throws Exception {
        // A one-element array lets the lambda store the intent it found, which a local variable
        // cannot do.
        Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null
                && next[0].getComponent() != null
                && next[0].getComponent().getClassName().equals(screen.getName()));
        return next[0];
    }

    static void until(BooleanSupplier condition) throws Exception {
        // At most 200 rounds: each moves the main looper on by 100 ms of virtual time, then sleeps
        // 25 ms of real time for background threads, about 5 s of real waiting in all.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            Thread.sleep(25);
        }
        // The last toast is put in the failure message, because screens report errors that way.
        fail("Timed out; last toast: " + ShadowToast.getTextOfLatestToast());
    }
}
