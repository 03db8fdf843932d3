/*
 * Robolectric tests for the logo manager, reached from the main screen through Settings, Customize
 * and Logos, and for the plus and minus buttons beside number fields in the beam calculator, the
 * FOH planner and the Stage colour editor. Screens are opened by replaying the intent the main
 * activity recorded into a freshly built activity. choose and remove open a maker's options dialog
 * and act on it, then saved waits for the background save to end. storedLogo reads the library
 * database to check that exactly one stored file belongs to a maker. The tap, type, field, png and
 * until helpers come from FixtureViewsJobsTest.
 */
package com.welritia.app;

import static com.welritia.app.FixtureViewsJobsTest.field;
import static com.welritia.app.FixtureViewsJobsTest.png;
import static com.welritia.app.FixtureViewsJobsTest.tap;
import static com.welritia.app.FixtureViewsJobsTest.type;
import static com.welritia.app.FixtureViewsJobsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Manufacturer and app logos; planner number fields and colour readouts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real image decoding, so a file that is no image is told apart
public class LogosAndNumbersJobsTest {
    /**
     * Application context used to build images and databases and to find the files and cache
     * directories.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test public void logosAreSetReplacedAndRemovedForMakersAndTheApp() throws Exception {
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(Views.find(app, "Settings"));
        tap(Views.find(app, "Customize"));
        tap(Views.find(app, "Logos"));
        // Logos is opened for a result, so its intent is taken from the recorded results queue and
        // built into a new ManufacturersActivity.
        Intent opened = shadowOf(app).getNextStartedActivityForResult().intent;
        ManufacturersActivity makers = Robolectric.buildActivity(ManufacturersActivity.class, opened).setup().get();
        EditText search = field(makers.getWindow().getDecorView(), "Search manufacturers");
        // "zzz" matches no maker and gives the empty-list text. The lower-case "dem" still finds
        // Demo, so the search ignores case.
        type(search, "zzz");
        assertTrue(Views.texts(makers.getWindow().getDecorView()).contains("No manufacturers match"));
        type(search, "dem");
        assertTrue(Views.texts(Views.find(makers, "Demo logo options")).contains("No logo"));

        choose(makers, "Demo", png(context, "first.png", 300, 100));
        String first = storedLogo("brand-logo:demo");
        // Choosing a second image replaces the first. storedLogo asserts that only one file is
        // left for the maker.
        choose(makers, "Demo", png(context, "second.png", 200, 100));
        String second = storedLogo("brand-logo:demo");
        // The replaced file is also removed from files/library, not just unlinked.
        assertFalse(new File(new File(context.getFilesDir(), "library"), first).exists());
        // Looking up "DEMO " with upper case and a trailing space still finds the demo logo. The
        // width of 200 shows the bitmap comes from the second image.
        assertEquals(200, new BrandLogos(context, new LibraryDb(context)).bitmap("DEMO ").getWidth());
        assertTrue(Views.all(Views.find(makers, "Demo logo options")).stream().anyMatch(view -> view instanceof ImageView));
        remove(makers, "Demo", "Remove logo");
        assertTrue(Views.texts(Views.find(makers, "Demo logo options")).contains("No logo"));
        assertFalse(new File(new File(context.getFilesDir(), "library"), second).exists());

        // The app logo starts as the built-in one and comes back to it.
        choose(makers, "App logo", png(context, "app.png", 64, 64));
        // "@app" is the key for the app's own logo. After restoring the default it yields null, so
        // the built-in logo is not kept as a stored bitmap.
        assertNotNull(new BrandLogos(context, new LibraryDb(context)).bitmap("@app"));
        remove(makers, "App logo", "Restore default logo");
        assertNull(new BrandLogos(context, new LibraryDb(context)).bitmap("@app"));
        // After these changes the screen's result is RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(makers).getResultCode());
    }

    /**
     * A text file sent through the picker must be rejected with a toast and leave no app logo
     * stored. The native graphics mode is what lets decoding fail here.
     */
    @Test public void pickingSomethingThatIsNotAnImageIsRefused() throws Exception {
        File text = new File(context.getCacheDir(), "notes.txt");
        java.nio.file.Files.write(text.toPath(), "not an image".getBytes());
        ManufacturersActivity makers = Robolectric.buildActivity(ManufacturersActivity.class).setup().get();
        choose(makers, "App logo", text);
        assertEquals("Choose an image file", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertNull(new BrandLogos(context, new LibraryDb(context)).bitmap("@app"));
    }

    /**
     * Each step button moves its field by a fixed step. In the beam calculator, typing 2 and
     * pressing decrease gives 1.5, a step of 0.5. The FOH fixture count moves by 1 and the Stage
     * red channel by 5.
     */
    @Test public void plannerNumberFieldsStepAndStageColourReadoutsFollowTheirValues() {
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(Views.find(app, "Tools"));
        tap(Views.find(app, "Beam Calculator"));
        Activity beam = Robolectric.buildActivity(CalculatorsActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        EditText height = field(beam.getWindow().getDecorView(), "Distance to floor (m)");
        tap(Views.find(beam, "Increase Distance to floor (m)"));
        assertEquals("10.5", height.getText().toString());
        type(height, "2");
        tap(Views.find(beam, "Decrease Distance to floor (m)"));
        assertEquals("1.5", height.getText().toString());

        // The main screen is still on Tools, so the FOH Planner tile can be tapped directly.
        tap(Views.find(app, "FOH Planner"));
        Activity foh = Robolectric.buildActivity(FohPlannerActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // The FOH count field is found by its "foh_input:count" tag, and its starting value is
        // read instead of assumed.
        EditText count = foh.getWindow().getDecorView().findViewWithTag("foh_input:count");
        String before = count.getText().toString();
        tap(Views.find(foh, "Increase Fixtures"));
        assertEquals(Integer.parseInt(before) + 1, Integer.parseInt(count.getText().toString()));

        // Back leaves Tools so the Light Lab tile is visible.
        app.onBackPressed();
        tap(Views.find(app, "Light Lab"));
        tap(Views.find(app, "Stage"));
        Activity stage = Robolectric.buildActivity(PaletteLabActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // A new project with Side L selected puts that light's colour fields on screen.
        tap(Views.find(stage, "New project"));
        tap(Views.find(stage, "Select Side L"));
        EditText red = field(stage.getWindow().getDecorView(), "Red");
        int redBefore = Integer.parseInt(red.getText().toString());
        tap(Views.find(stage, "Decrease Red"));
        assertEquals(redBefore - 5, Integer.parseInt(red.getText().toString()));
    }

    /** Row → Choose image → the system picker answers with the file. */
    private static void choose(ManufacturersActivity makers, String label, File image) throws Exception {
        // Each row is labelled with the maker's name plus " logo options", and tapping it opens a
        // dialog.
        tap(Views.find(makers, label + " logo options"));
        tap(Views.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Choose image"));
        // The picker is started for a result, and the test checks it is a document picker before
        // feeding back a file Uri as its answer.
        Intent picker = shadowOf(makers).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(makers).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        saved(makers, label);
    }

    private static void remove(ManufacturersActivity makers, String label, String action) throws Exception {
        tap(Views.find(makers, label + " logo options"));
        tap(Views.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), action));
        saved(makers, label);
    }

    /** Waits for the save to end: the list is dimmed while it runs. */
    private static void saved(ManufacturersActivity makers, String label) throws Exception {
        // The row's parent is the list that gets dimmed while saving, so an alpha of 1 means the
        // save has ended.
        until(() -> ((View) Views.find(makers, label + " logo options").getParent()).getAlpha() == 1f);
    }

    /**
     * Logos are recorded with a source of "brand-logo:" plus the maker key. The assertion inside
     * the loop fails when a second matching file is found, and the one after it fails when there
     * is none. The database is closed by try-with-resources.
     */
    private String storedLogo(String source) {
        try (LibraryDb db = new LibraryDb(context)) {
            String found = null;
            for (LibraryDb.LocalFile file : db.allFiles()) {
                if (file.source.equals(source)) {
                    assertNull("one logo a maker", found);
                    found = file.storedName;
                }
            }
            assertNotNull(found);
            return found;
        }
    }
}
