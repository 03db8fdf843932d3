/*
 * Walks the fixture catalog, the fixture card and its photo gallery through MainActivity, plus a
 * mode edit in DmxEditorActivity, and checks both what the screens show and what LibraryDb keeps.
 * The static helpers tap, field, type, until and png are also used by FileBrowserJobsTest. The
 * first three run the main looper after each action so posted work lands, and until keeps polling
 * for results that come back from other threads. Views are found by their visible text or content
 * description, and images are real PNG files written to the cache folder by png.
 */
package com.welritia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The fixture catalog, the fixture card and its photos. */
@RunWith(RobolectricTestRunner.class)
public class FixtureViewsJobsTest {
    @Test public void catalogSearchesAddsAFixtureAndShowsMakerLogos() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The demo maker gets a 300 by 100 logo before the catalog opens, so its catalog row can
        // show that logo.
        BrandLogos.assign(context, "Demo", Uri.fromFile(png(context, "demo-logo.png", 300, 100)));
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(Views.find(app, "Fixtures"));
        EditText search = app.getWindow().getDecorView().findViewWithTag("catalog_search");
        type(search, "zzz");
        // A query that matches nothing replaces the list with the empty message.
        assertTrue(Views.texts(app.getWindow().getDecorView()).contains("No matching fixtures"));
        type(search, "demo");
        View row = Views.find(app, "Demo Demo Fixture");
        // The demo row must contain a LeftAlignedImageView, where the maker's logo is shown.
        assertTrue(Views.all(row).stream().anyMatch(view -> view instanceof LeftAlignedImageView));

        tap(Views.find(app, "Add fixture"));
        View form = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        tap(Views.find(form, "Create fixture"));
        // Creating with an empty model keeps the form open and puts the error on the Model field.
        assertEquals("Enter a model name", field(form, "Model").getError().toString());
        field(form, "Manufacturer").setText("Acme");
        field(form, "Model").setText("Spot 1");
        tap(Views.find(form, "Create fixture"));
        View card = app.getWindow().getDecorView().findViewWithTag("fixture_card");
        // The maker has no logo, so its badge is its name.
        assertTrue(Views.texts(card).contains("Spot 1\nAcme\n"));
    }

    @Test public void cardAddsASpecificationFromItsChipsSwitchesDmxModesSharesChannelsAndDeletes() {
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        View form = addSpecificationForm(app);
        // Tapping the Weight chip fills the specification name, and the card then shows the value
        // with "kg" added.
        tap(Views.find(form, "Weight"));
        field(form, "Value").setText("12");
        tap(Views.find(form, "Save data"));
        assertTrue(Views.texts(app.getWindow().getDecorView()).contains("Weight\n12 kg\n"));

        tap(Views.find(app, "DMX chart"));
        // The mode button's label carries the mode's channel count, 19 here.
        tap(Views.find(app, "Pixels · 19 ch"));
        tap(Views.find(app, "Share channels"));
        View share = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        EditText text = field(share, "Text to share");
        // The share text lists each channel with its number, name and default value.
        assertTrue(text.getText().toString().contains("19  Dimmer — Default: 0"));
        ViewGroup options = (ViewGroup) Views.find(share, "Share options");
        // Narrower than its five chips, the cloud wraps them and keeps each chip's right margin.
        options.measure(View.MeasureSpec.makeMeasureSpec(UiKit.dp(app, 200), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        options.layout(0, 0, options.getMeasuredWidth(), options.getMeasuredHeight());
        View first = options.getChildAt(0), second = options.getChildAt(1), last = options.getChildAt(4);
        assertEquals(first.getRight() + UiKit.dp(app, UiKit.GAP), second.getLeft());
        View wrapped = null;
        // Scanning from the last chip down to the second leaves the lowest-indexed chip whose top
        // is at or below the first chip's bottom, that is, the first chip on a later row.
        for (int i = 4; i > 0; i--) if (options.getChildAt(i).getTop() >= first.getBottom()) wrapped = options.getChildAt(i);
        assertEquals(0, wrapped.getLeft());
        // The last chip's bottom equals the measured height, so no spacing is added below the
        // final row.
        assertEquals(last.getBottom(), options.getMeasuredHeight());
        tap(Views.find(options, "Default"));
        // Turning Default off removes the default from the channel lines, so the text now ends
        // with the bare channel name.
        assertTrue(text.getText().toString().endsWith("\n19  Dimmer"));
        ShadowDialog.getLatestDialog().dismiss();

        tap(Views.find(app, "Fixture options"));
        tap(Views.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Delete fixture"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Deleting the demo fixture leaves the catalog empty, so it shows its empty message.
        assertTrue(Views.texts(app.getWindow().getDecorView()).contains("No fixtures yet. Tap + to add one."));
    }

    @Test public void aSpecificationEndingInAWordKeepsItsWholeTextWhenEditedAndSaved() {
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        View form = addSpecificationForm(app);
        // The name is typed in rather than picked from a chip, and the value ends in a word
        // instead of a unit.
        field(form, "Specification").setText("Cooling");
        field(form, "Value").setText("2 fans");
        tap(Views.find(form, "Save data"));
        // The tap goes to the label's parent, the specification row, because that row opens the
        // Edit menu.
        tap((View) Views.find(app, "Cooling").getParent());
        tap(Views.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Edit"));
        form = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Editing must show the full "2 fans", and saving again must leave it unchanged on the
        // card.
        assertEquals("2 fans", field(form, "Value").getText().toString());
        tap(Views.find(form, "Save data"));
        assertTrue(Views.texts(app.getWindow().getDecorView()).contains("Cooling\n2 fans\n"));
    }

    @Config(qualifiers = "h2000dp") // tall enough to lay the rows out under the mode details
    @Test public void aRowEditLeftWithBackGoesWithItsRemovedRowSoTheModeSaves() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MainActivity.class).setup();
        DmxEditorActivity editor = Robolectric.buildActivity(DmxEditorActivity.class,
                new Intent(context, DmxEditorActivity.class).putExtra("fixture_id", DemoLibrary.ID)
                        .putExtra("mode_id", -1L)).setup().visible().get();
        ((EditText) editor.findViewById(R.id.dmx_mode_name)).setText("Two rows");
        tap(Views.find(editor, "Add channel"));
        tap(Views.find(editor, "Add channel"));
        tap(Views.find(editor, "Channel 1,"));
        // Typing 40 into channel 1's dialog and then cancelling it is the edit that is left with
        // back.
        type(field(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Channel number"), "40");
        ShadowDialog.getLatestDialog().cancel();
        // Channel 1, with its cancelled edit, is removed before saving, so the save must not trip
        // over the abandoned edit.
        tap(Views.find(editor, "Remove channel 1"));
        tap(Views.find(editor, "Save mode"));
        assertTrue(editor.isFinishing());
        try (LibraryDb db = new LibraryDb(context)) {
            // The first mode listed for the demo fixture must hold just the remaining channel.
            assertEquals(1, db.channels(db.modes(DemoLibrary.ID).get(0).id).size());
        }
    }

    @Test public void galleryAddsPhotosThenTheViewerSwipesSharesAndRemovesThem() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(Views.find(app, "Fixtures"));
        tap(Views.find(app, "Demo Demo Fixture"));
        // With no photo the gallery offers the add placeholder.
        tap(Views.find(app, "Add photo"));
        // The first picker is opened from the empty gallery's placeholder, and the second from
        // Edit photos.
        pickImage(app, png(context, "Front.png", 400, 300));
        tap(Views.find(app, "Edit photos"));
        tap(Views.find(app, "Add photo"));
        pickImage(app, png(context, "Rear.png", 300, 400));
        tap(Views.find(app, "Done"));

        tap(Views.find(app, "Open photo Front"));
        Dialog viewer = ShadowDialog.getLatestDialog();
        View screen = viewer.getWindow().getDecorView();
        // The viewer's header shows the photo's position, the total count and the file name.
        assertTrue(Views.texts(screen).contains("1 / 2   Front.png"));
        // A 300 pixel drag to the left moves the viewer on to the next photo.
        swipe(Views.find(screen, "Front.png"), -300);
        assertTrue(Views.texts(screen).contains("2 / 2   Rear.png"));
        tap(Views.find(screen, "Share photo"));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        tap(Views.find(screen, "Delete photo"));
        // Delete photo closes the viewer before asking for confirmation.
        assertFalse(viewer.isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        try (LibraryDb db = new LibraryDb(context)) {
            // After the confirmation, only Front.png is left among the demo fixture's photos.
            List<LibraryDb.LocalFile> left = FixturePhotos.list(context, db, db.fixture(DemoLibrary.ID));
            assertEquals(1, left.size());
            assertEquals("Front.png", left.get(0).displayName);
        }
    }

    /** Opens the demo fixture's card on its specifications and the form that adds one. */
    private static View addSpecificationForm(MainActivity app) {
        tap(Views.find(app, "Fixtures"));
        tap(Views.find(app, "Demo Demo Fixture"));
        tap(Views.find(app, "Specifications"));
        tap(Views.find(app, "Add specification"));
        // The latest dialog is the add form, because the tap just before opened it.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Answers the image picker the way the system does, then waits for the import. */
    private static void pickImage(MainActivity app, File image) throws Exception {
        // The picker is read as an activity started for a result and must ask for
        // ACTION_OPEN_DOCUMENT.
        Intent picker = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        int before = photos(app);
        // The result carries a file URI to the PNG, and the wait ends once exactly one more photo
        // frame appears.
        shadowOf(app).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        until(() -> photos(app) == before + 1);
    }

    private static int photos(MainActivity app) {
        int count = 0;
        for (View view : Views.all(app.getWindow().getDecorView()))
            if (view instanceof PhotoFrame && view.getTag() != null) count++;
        return count;
    }

    private static void swipe(View view, float distance) {
        long now = SystemClock.uptimeMillis();
        // A down event and an up event 50 ms apart, with no move events between them. The up event
        // lands distance pixels to the side of x 400 and 10 pixels lower, so -300 ends at x 100.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 400, 500, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 400 + distance, 510, 0));
        ShadowLooper.idleMainLooper();
    }

    static void tap(View view) {
        view.performClick();
        // Running the looper after the click lets the handlers that the click posted finish before
        // the caller looks at the screen.
        ShadowLooper.idleMainLooper();
    }

    /** The input a label names (its content description). */
    static EditText field(View root, String label) {
        for (View view : Views.all(root))
            if (view instanceof EditText && label.contentEquals(view.getContentDescription())) return (EditText) view;
        throw new AssertionError("No field " + label);
    }

    /** Types into a field and lets the screen lay its results out. */
    static void type(EditText field, String text) {
        field.setText(text);
        // Idling for 100 ms runs work that the text change posted with a delay of up to that long.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** Runs the main looper until the condition holds, for work that ends on other threads. */
    static void until(BooleanSupplier condition) throws Exception {
        // Up to 500 rounds, each a 10 ms sleep followed by a looper run, so about five seconds in
        // all. The condition is checked once more at the end, and a false result fails with "timed
        // out".
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** A PNG with the given size, as a user's picked image. */
    static File png(Context context, String name, int width, int height) throws Exception {
        // A bitmap of one solid colour, compressed to PNG in the cache folder. An existing file
        // with the same name is overwritten.
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.rgb(200, 40, 40));
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
