/*
 * Exercises the file browser opened from the home screen's File browser tile. store writes each
 * file straight into the library folder and LibraryDb, so no import screen is involved. Assertions
 * read the joined view texts from Views.texts, so each expected string also checks row order and
 * the newlines between labels. Taps, typing and polling come from FixtureViewsJobsTest, and
 * started intents are read back from the activity's Robolectric shadow.
 */
package com.welritia.app;

import static com.welritia.app.FixtureViewsJobsTest.field;
import static com.welritia.app.FixtureViewsJobsTest.tap;
import static com.welritia.app.FixtureViewsJobsTest.type;
import static com.welritia.app.FixtureViewsJobsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The file browser from its home tile. */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test public void browsesGroupedByTypeSearchesFiltersAndOpensTheLibrariesView() throws Exception {
        // Each stored file holds the five bytes of "bytes", which is why rows read "5 B". Only the
        // manual is assigned, to the demo fixture.
        store("Manual.pdf", "application/pdf", DemoLibrary.ID);
        store("Spot.gdtf", "application/gdtf+zip", null);
        store("Stage.png", "image/png", null);
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(Views.find(app, "File browser"));
        String shown = texts(app);
        // The expected text covers the Images group followed by the Libraries group, each with a
        // count header, and the blank lines between them.
        assertTrue(shown, shown.contains("Images  ·  1\nStage.png\nPNG  ·  5 B  ·  Unassigned\n\n\n"
                + "Libraries  ·  1\nSpot.gdtf\n"));
        EditText search = app.getWindow().getDecorView().findViewWithTag("file_search");
        // "manual" matches Manual.pdf, so the search ignores case, and the match shows its owner
        // as the fixture's maker and model.
        type(search, "manual");
        shown = texts(app);
        assertFalse(shown, shown.contains("Spot.gdtf"));
        assertTrue(shown, shown.contains("Documents  ·  1\nManual.pdf\nPDF  ·  5 B  ·  Demo Demo Fixture\n"));
        type(search, "zzz");
        assertTrue(texts(app).contains("No files match this search and type"));
        type(search, "");
        tap(app.getWindow().getDecorView().findViewWithTag("file_type:libraries"));
        assertFalse(texts(app).contains("Manual.pdf"));
        assertTrue(texts(app).contains("Spot.gdtf"));

        // The libraries view, as Fixture Builder opens it: back first leaves it for all files.
        ActivityController<MainActivity> libraries = Robolectric.buildActivity(MainActivity.class,
                new Intent(context, MainActivity.class).putExtra("open_section", "library")
                        .putExtra("libraries_only", true)).setup();
        shown = texts(libraries.get());
        assertTrue(shown, shown.contains("Fixture libraries\n"));
        assertFalse(shown.contains("Manual.pdf"));
        libraries.get().onBackPressed();
        // Idling for 100 ms lets work posted with a delay after the back press run before the
        // texts are read.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        shown = texts(libraries.get());
        assertTrue(shown, shown.contains("All\nImages\nLibraries\nDocuments\nImages  ·  1\nStage.png\n"));
        assertFalse(libraries.get().isFinishing());
        libraries.get().onBackPressed();
        assertTrue(libraries.get().isFinishing());
    }

    @Test public void fileOptionsRenameAssignShareOpenAndDelete() throws Exception {
        long id = store("scan.pdf", "application/pdf", null);
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(Views.find(app, "File browser"));
        View row = app.getWindow().getDecorView().findViewWithTag("file_result:" + id);
        tap(Views.find(row, "Share"));
        // The row's Share button and a tap on the row itself both go through a chooser; what
        // differs is the wrapped intent's action.
        assertEquals(Intent.ACTION_SEND, chosen(app).getAction());
        tap(row);
        assertEquals(Intent.ACTION_VIEW, chosen(app).getAction());

        option(app, id, "Rename");
        View form = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        EditText name = field(form, "File name");
        // A name of only a space is refused as if it were empty, and the form stays open with the
        // error on its field.
        name.setText(" ");
        tap(Views.find(form, "Save name"));
        assertEquals("Enter a name", name.getError().toString());
        name.setText("Manual.pdf");
        tap(Views.find(form, "Save name"));
        assertTrue(texts(app).contains("Manual.pdf\nPDF  ·  5 B  ·  Unassigned\n"));

        option(app, id, "Assign to fixture");
        // The fixture choice is matched by its full row text, including the leading radio mark and
        // the double space.
        tap(Views.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "○   Demo  Demo Fixture"));
        assertTrue(texts(app).contains("Manual.pdf\nPDF  ·  5 B  ·  Demo Demo Fixture\n"));

        option(app, id, "Delete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(texts(app).contains("No files yet. Tap ＋ to add one."));
        // The file must be gone from disk too, not only from the list.
        assertFalse(new File(new File(context.getFilesDir(), "library"), "scan.pdf").exists());
    }

    @Test public void aFileDeletedMeanwhileIsReportedNotOpened() throws Exception {
        long id = store("Manual.pdf", "application/pdf", null);
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(Views.find(app, "File browser"));
        try (LibraryDb db = new LibraryDb(context)) {
            // Deleting the record behind the open browser leaves a stale row on screen for the
            // next tap to hit.
            db.deleteFileRecord("Manual.pdf");
        }
        tap(app.getWindow().getDecorView().findViewWithTag("file_result:" + id));
        assertEquals("File no longer exists", ShadowToast.getTextOfLatestToast());
        // Nothing is started, so a missing file ends with a toast instead of a viewer.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test public void libraryFileActionsConvertOpenInBuilderAndChart() throws Exception {
        // The demo project is written out as native XML and stored as a library file assigned to
        // the demo fixture.
        String xml = BuilderLibraryFiles.nativeXml(DemoLibrary.project(context));
        long id = store("Demo.xml", "application/xml", DemoLibrary.ID, xml);
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(Views.find(app, "File browser"));

        option(app, id, "Convert to GDTF");
        // The conversion intent is read at once, without until, so it must already be started when
        // the tap returns.
        Intent convert = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(GdtfConversionActivity.class.getName(), convert.getComponent().getClassName());
        assertEquals(id, convert.getLongExtra("file_id", -1));

        option(app, id, "Open in Builder");
        // Open in Builder is waited for, since its activity may be started by work that finishes
        // after the tap.
        until(() -> shadowOf(app).peekNextStartedActivityForResult() != null);
        Intent builder = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(FixtureBuilderActivity.class.getName(), builder.getComponent().getClassName());
        try (LibraryDb db = new LibraryDb(context)) {
            // The fixture_id the builder receives must be one of the stored builder project keys.
            assertTrue(db.builderProjectKeys().contains(builder.getStringExtra("fixture_id")));
        }

        // The chart source opens the fixture's card on its DMX chart.
        option(app, id, "Use for DMX Chart");
        // Success here is the DMX channel table appearing in the window; until fails if it has not
        // appeared after its polls.
        until(() -> app.getWindow().getDecorView().findViewWithTag("dmx_channel_table") != null);
    }

    private long store(String name, String mime, String fixture) throws Exception {
        // The default content is the five-byte word "bytes".
        return store(name, mime, fixture, "bytes");
    }

    /** A file in the library, as an import leaves it. */
    private long store(String name, String mime, String fixture, String content) throws Exception {
        // mkdirs makes the library folder on first use. The size passed to addFile is the UTF-8
        // byte count, and a null fixture leaves the file unassigned.
        File folder = new File(context.getFilesDir(), "library");
        folder.mkdirs();
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        Files.write(new File(folder, name).toPath(), bytes);
        try (LibraryDb db = new LibraryDb(context)) {
            return db.addFile(fixture, name, name, mime, bytes.length);
        }
    }

    private static void option(MainActivity app, long id, String action) {
        // Rows are found by the tag "file_result:" plus the record id returned by addFile.
        View row = app.getWindow().getDecorView().findViewWithTag("file_result:" + id);
        tap(Views.find(row, "File options"));
        tap(Views.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), action));
    }

    /** The intent a chooser was asked to offer. */
    private static Intent chosen(MainActivity app) {
        // Reads and removes the next started intent, checks that it is a chooser and returns the
        // intent wrapped in it.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static String texts(MainActivity app) {
        // The joined texts of every view in the activity's window.
        return Views.texts(app.getWindow().getDecorView());
    }
}
