/*
 * Drives MainActivity's home console under Robolectric with clicks, long presses and dialog picks,
 * then checks what each action leaves behind: started intents, the ConsoleTree and preference
 * stores, toasts and the views on screen. Each test builds a fresh activity, acts through the
 * shared helpers at the end, and reads state back through new store objects as well as from the
 * screen. The helpers find the latest dialog's list labels, fields and buttons, and settle and
 * until advance the shadowed main looper in 20 ms steps while also sleeping real time, so delayed
 * and background work can land before an assertion.
 */
package com.welritia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The home console from MainActivity: start, tiles, tile editing, search and decorations. */
@RunWith(RobolectricTestRunner.class)
public class HomeConsoleTest {
    /**
     * Native graphics make View.draw fill real pixels, which drawn() reads to tell whether a
     * decoration painted anything.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void startShowsTheConsoleWithRigAndHazerAndOffersAPendingDraft() throws Exception {
        // The draft is written before the activity starts, so setup finds it and offers to resume
        // it; has() later checks the same key.
        EditorDraftStore drafts = new EditorDraftStore(RuntimeEnvironment.getApplication());
        drafts.write("description:" + DemoLibrary.ID, "description", DemoLibrary.ID, 0, new JSONObject().put("text", "Draft"));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = home.getWindow().getDecorView();
        // All seven top-level tiles must be present on the home page by their visible labels.
        for (String tile : new String[]{"Library Works", "Fixtures", "Light Lab", "Tools", "File browser", "Shows", "Settings"})
            assertNotNull(Views.find(screen, tile));
        // The rig's blinder and strobe and the hazer draw their art.
        for (String decoration : new String[]{"home_blinder", "home_atomic", "home_hazer"})
            assertTrue(decoration, drawn(screen.findViewWithTag(decoration)));

        // The resume offer is the latest alert dialog shown during setup, with Continue as its
        // positive button and Later as its negative.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Continue", offer.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Later", offer.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Settling lets the editor dialog open before its text is read.
        settle();
        // Continue reopens the fixture's description editor with the drafted text.
        assertTrue(Views.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Fixture description\nDraft"));

        // A second start shows the offer again, and its neutral button deletes the stored draft,
        // which has() then confirms.
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // Delete
        settle();
        assertFalse(drafts.has("description:" + DemoLibrary.ID));
    }

    @Test public void everyHomeTileAndFolderOpensItsScreen() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each row is the folder tile to open first, or null for a tile on the home page itself,
        // followed by pairs of entry label and the activity it must start; the calculators repeat
        // because four entries share CalculatorsActivity.
        Object[][] folders = {
            {null, "Shows", ShowsActivity.class},
            {"Library Works", "Fixture Builder", BuilderProjectsActivity.class, "DMX Text Create", DmxTextImportActivity.class,
                    "DMX Test Bench", DmxBenchActivity.class, "USB transfer", UsbTransferActivity.class},
            {"Light Lab", "Stage", PaletteLabActivity.class, "Palettes", StagePaletteManagerActivity.class,
                    "Color Recipes", ColorRecipesActivity.class, "Справочник по свету", LightingWikiActivity.class},
            {"Tools", "FOH Planner", FohPlannerActivity.class, "Beam Calculator", CalculatorsActivity.class,
                    "DMX Patch Calculator", CalculatorsActivity.class, "DMX Value Converter", CalculatorsActivity.class,
                    "DIP Switch Calculator", CalculatorsActivity.class, "USB transfer", UsbTransferActivity.class,
                    "grandMA3 Manual", Ma3ManualActivity.class}};
        for (Object[] folder : folders) {
            if (folder[0] != null) Views.find(home, (String) folder[0]).performClick();
            // Stepping by two walks label and class pairs, so folder[i + 1] is the class expected
            // for folder[i].
            for (int i = 1; i < folder.length; i += 2) {
                Views.find(home, (String) folder[i]).performClick();
                // getNextStartedActivity removes the intent from the queue, so each click is
                // checked against its own start and not an earlier one.
                Intent started = shadowOf(home).getNextStartedActivity();
                assertEquals(((Class<?>) folder[i + 1]).getName(), started.getComponent().getClassName());
                @SuppressWarnings("unchecked") Class<? extends Activity> type = (Class<? extends Activity>) folder[i + 1];
                // The started intent is replayed into a real activity build so any extras the tile
                // sets reach the screen.
                Activity opened = Robolectric.buildActivity(type, started).setup().get();
                // Each screen shows its tile's name (the calculators share one activity).
                assertTrue(folder[i] + " did not open", Views.texts(opened.getWindow().getDecorView()).contains((String) folder[i]));
            }
            // Back closes the folder so the next row's folder tile is reachable again from the
            // home page.
            if (folder[0] != null) home.onBackPressed();
        }
        // Fixtures and File browser open in place as views that replace the content child, not as
        // new activities.
        Views.find(home, "Fixtures").performClick();
        assertTrue(((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0) instanceof FixtureCatalogScreen);
        home.onBackPressed();
        Views.find(home, "File browser").performClick();
        assertTrue(((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0) instanceof FileBrowserScreen);
    }

    @Test public void aTileIsRenamedWithinOneTo48CharactersAndMovedRecolouredHiddenAndRemovedByLongPress() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A ConsoleTree on the same context reads the persisted tree, so edits made through the
        // dialogs show up in get() and children().
        ConsoleTree tree = new ConsoleTree(home);
        Views.find(home, "Shows").performLongClick();
        // Menu entries are chosen by position, so any change to the long-press menu order moves
        // these picks.
        pick(2); // Rename
        EditText name = field();
        // Three spaces trim to nothing and 49 characters is one too many, so both stay outside
        // 1–48, Save keeps the dialog open and the field shows the error.
        for (String refused : new String[]{"   ", "x".repeat(49)}) {
            name.setText(refused);
            press("Save");
            assertEquals("Use 1–48 characters", String.valueOf(name.getError()));
        }
        // Exactly 48 characters is the upper bound and is accepted, closing the dialog.
        name.setText("x".repeat(48));
        press("Save");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("x".repeat(48), tree.get("shortcut-shows").label);
        Views.find(home, "xxx").performLongClick();
        pick(2);
        // Surrounding spaces are trimmed before storing, so " Gigs " is saved as "Gigs".
        field().setText(" Gigs ");
        press("Save");
        assertEquals("Gigs", tree.get("shortcut-shows").label);

        Views.find(home, "Gigs").performLongClick();
        pick(3); // Change icon
        // Icon choices are tagged icon_choice followed by their index; index 11 is expected to
        // store ic_star.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("icon_choice:11").performClick();
        assertEquals(R.drawable.ic_star, tree.get("shortcut-shows").icon);

        Views.find(home, "Gigs").performLongClick();
        pick(5); // Colour
        pick(1); // Choose colour…
        ((EditText) Views.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Hex color")).setText("#FF0000");
        press("Apply");
        // The hex text #FF0000 is stored as an opaque ARGB int, 0xFFFF0000.
        assertEquals(0xFFFF0000, tree.get("shortcut-shows").color);

        Views.find(home, "Gigs").performLongClick();
        pick(1); // Reorder…
        // Choosing Position 1 in the reorder dialog makes the tile the first child of home.
        Views.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Position 1:").performClick();
        assertEquals("shortcut-shows", tree.children("home", true).get(0).id);

        Views.find(home, "Gigs").performLongClick();
        pick(0); // Move to…
        // The destination list is searched for "Home / Tools" by label, so its order does not
        // matter.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(labels().indexOf("Home / Tools"));
        settle();
        assertEquals("tools", tree.get("shortcut-shows").parent);
        // Opening Tools shows the moved tile there, where it can be long-pressed again.
        Views.find(home, "Tools").performClick();
        Views.find(home, "Gigs").performLongClick();
        pick(4); // Hide
        assertTrue(tree.get("shortcut-shows").hidden);
        // Hiding keeps the node in the tree with hidden set while removing it from the screen.
        assertFalse(Views.texts(home.getWindow().getDecorView()).contains("Gigs"));

        Views.find(home, "FOH Planner").performLongClick();
        pick(6); // Remove shortcut
        // Removal asks for confirmation first; only the positive button deletes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // Unlike Hide, removal deletes the node itself, so get() returns null.
        assertNull(tree.get("shortcut-foh"));
        assertFalse(Views.texts(home.getWindow().getDecorView()).contains("FOH Planner"));
    }

    @Test public void aRemovedFolderLeavesItsItemsWhereItStoodAmongItsSiblings() throws Exception {
        ConsoleTree tree = new ConsoleTree(RuntimeEnvironment.getApplication());
        // addFolder returns the new folder's id, used below as a move target and as the node to
        // remove.
        String kit = tree.addFolder(ConsoleTree.ROOT, "Kit");
        tree.move("shortcut-shows", kit, 0);
        // Index size minus one places Kit at the end of root, before a new shortcut is appended
        // after it.
        tree.move(kit, ConsoleTree.ROOT, tree.children(ConsoleTree.ROOT, false).size() - 1);
        String last = tree.addShortcut(ConsoleTree.ROOT, "continue");
        // Removing Kit lifts its only child, shortcut-shows, into Kit's slot, so root ends with
        // shortcut-shows followed by the later shortcut.
        tree.remove(kit);
        List<String> ids = new ArrayList<>();
        for (ConsoleTree.Node node : tree.children(ConsoleTree.ROOT, false)) ids.add(node.id);
        // Only the last two ids are compared, so the check holds whatever default tiles come
        // first.
        assertEquals(List.of("shortcut-shows", last), ids.subList(ids.size() - 2, ids.size()));
    }

    @Test public void foldersAndShortcutsAddEngraveExportImportRestoreAndReset() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // ConsoleSettingsActivity is started for a result; the home side answers that request near
        // the end of the test.
        ConsoleSettingsActivity console = open(home, "Organise", "Folders & shortcuts", ConsoleSettingsActivity.class);
        ConsoleTree tree = new ConsoleTree(console);
        Views.find(console, "Add folder or shortcut").performClick();
        pick(0); // Add folder
        field().setText("Gig kit");
        press("Save");
        Views.find(console, "Add folder or shortcut").performClick();
        pick(1); // Add shortcut
        // Shortcut targets are found by label, so their order in the list does not matter.
        pick(labels().indexOf("Continue"));
        String rows = Views.texts(console.getWindow().getDecorView());
        // Rows read as name then kind, so the shortcut row shows Continue as both its label and
        // its target.
        assertTrue(rows.contains("Gig kit\nFolder") && rows.contains("Continue\nContinue"));
        Views.find(console, "Console options").performClick();
        pick(0); // Engraving
        field().setText("FOH desk");
        press("Save");
        // A new ConsolePreferences reads the persisted engraving, proving it was stored and not
        // only shown.
        assertEquals("FOH desk", new ConsolePreferences(console).engraving());

        // Both files live in the cache dir and reach the screen as if picked by the system file
        // picker.
        File layout = new File(console.getCacheDir(), "layout.json"), other = new File(console.getCacheDir(), "other.json");
        Views.find(console, "Console options").performClick();
        pick(1); // Export layout
        answer(console, layout);
        assertEquals("Layout saved", ShadowToast.getTextOfLatestToast());
        // The exported JSON must carry the added folder's name.
        assertTrue(new String(Files.readAllBytes(layout.toPath()), StandardCharsets.UTF_8).contains("Gig kit"));

        Views.find(console, "Console options").performClick();
        pick(3); // Restore default layout
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // Restoring the default layout drops the added folder from the list.
        assertFalse(Views.texts(console.getWindow().getDecorView()).contains("Gig kit"));

        // A JSON object without a layout key is refused with the org.json message for the missing
        // field, and no replace confirmation follows.
        Files.write(other.toPath(), "{\"title\":\"Not a layout\"}".getBytes(StandardCharsets.UTF_8));
        Views.find(console, "Console options").performClick();
        pick(2); // Import layout: a file that is not a layout is refused
        answer(console, other);
        assertEquals("No value for layout", ShadowToast.getTextOfLatestToast());
        // The latest alert dialog must not be the replace confirmation, so the import stopped
        // before asking.
        assertNotEquals("Replace console layout?", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        Views.find(console, "Console options").performClick();
        pick(2);
        answer(console, layout);
        // Importing the exported file asks to replace the layout, and confirming brings Gig kit
        // back.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(Views.texts(console.getWindow().getDecorView()).contains("Gig kit"));

        // Back on the home console the new shortcut opens its screen.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // Back leaves Settings for the home page, where the imported layout's Continue shortcut is
        // now a tile.
        home.onBackPressed();
        Views.find(home, "Continue").performClick();
        assertEquals(ContinueActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        Views.find(console, "Console options").performClick();
        // Reset also asks for confirmation before clearing anything.
        pick(4); // Reset console
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // Reset clears the engraving to an empty string and drops the added shortcut node.
        assertEquals("", new ConsolePreferences(console).engraving());
        assertNull(tree.get("shortcut-continue"));
    }

    @Test public void searchFromTheHomeConsoleFindsFixturesLibrariesFilesAndStageProjectsAndOpensThem() throws Exception {
        // A blank stage project and a PDF record are stored before start so search has entries in
        // three more categories.
        ColorProject stage = StageLighting.blank("Demo night");
        // Try-with-resources closes this database handle before the activity opens its own.
        try (LibraryDb db = new LibraryDb(RuntimeEnvironment.getApplication())) {
            db.addFile(DemoLibrary.ID, "Demo rider.pdf", "rider.pdf", "application/pdf", 4);
            ColorProjectStore.save(db, stage, 0);
        }
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Views.find(home, "Search").performClick();
        // Results are labelled by category and name; a palette hit opens PaletteLabActivity with
        // the project's id in palette_id.
        found(home, "night", "Palettes: Demo night").performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(PaletteLabActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(stage.idValue(), opened.getStringExtra("palette_id"));
        // A library hit opens FixtureBuilderActivity for the demo library's id.
        found(home, "working library", "Libraries: Demo Fixture").performClick();
        opened = shadowOf(home).getNextStartedActivity();
        assertEquals(FixtureBuilderActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(DemoLibrary.ID, opened.getStringExtra("fixture_id"));
        found(home, "rider", "Documents: Demo rider.pdf").performClick();
        // Documents open through a chooser, so the real ACTION_VIEW intent is read from
        // EXTRA_INTENT along with the file's MIME type.
        Intent view = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // A fixture hit replaces the content with a FixtureCardScreen instead of starting an
        // activity.
        found(home, "demo fixture", "Fixtures: Demo Fixture").performClick();
        assertTrue(((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0) instanceof FixtureCardScreen);
        // Back from the card returns to the search.
        home.onBackPressed();
        assertNotNull(home.getWindow().getDecorView().findViewWithTag("app_search"));
        // A second back leaves search for the console room.
        home.onBackPressed();
        assertNotNull(home.getWindow().getDecorView().findViewWithTag("console_room"));
    }

    @Test public void hazerBlinderAndStrobeReactToTapsAndSceneAndEffectsApply() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        LightingApplication app = (LightingApplication) home.getApplication();
        View hazer = home.getWindow().getDecorView().findViewWithTag("home_hazer");
        // Taps toggle the hazerSession held on the application, so the first tap starts emitting
        // and the second stops it.
        hazer.performClick();
        assertTrue(app.hazerSession.emitting);
        // The content description reports the hazer's model, its on state and the long-press hint.
        assertEquals("HZ-500 · on. Hold 3 seconds for settings", hazer.getContentDescription().toString());
        hazer.performClick();
        assertFalse(app.hazerSession.emitting);
        // A long press opens the hazer settings, and choosing Pulse persists that mode in
        // HazerPreferences.
        hazer.performLongClick();
        press("Pulse");
        assertEquals("pulse", HazerPreferences.read(home).mode);

        View blinder = home.getWindow().getDecorView().findViewWithTag("home_blinder");
        blinder.performClick();
        assertTrue(app.rigSession.on);
        assertTrue(blinder.getContentDescription().toString().startsWith("Blinder · on"));
        // A strobe tap must move the rig session's flashAt past its earlier value.
        long before = app.rigSession.flashAt;
        home.getWindow().getDecorView().findViewWithTag("home_atomic").performClick();
        assertTrue(app.rigSession.flashAt > before);

        DecorSettingsActivity scene = open(home, "Customize", "Scene & effects", DecorSettingsActivity.class);
        ((Switch) scene.getWindow().getDecorView().findViewWithTag("decor_blinder")).setChecked(false);
        ((Switch) scene.getWindow().getDecorView().findViewWithTag("decor_hazer")).setChecked(false);
        // Each decrease step lowers the white flash by 5, read back through DecorPreferences.
        int white = DecorPreferences.read(scene).white;
        Views.find(scene, "White flash decrease").performClick();
        assertEquals(white - 5, DecorPreferences.read(scene).white);
        // Save and back finishes the screen; its OK result is handed to home by hand, since
        // Robolectric does not link the two activities.
        Views.find(scene, "Save and back").performClick();
        assertTrue(scene.isFinishing());
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        home.onBackPressed();
        // A disabled blinder stays in the layout but invisible, while a disabled hazer is absent
        // from the view tree.
        assertEquals(View.INVISIBLE, home.getWindow().getDecorView().findViewWithTag("home_blinder").getVisibility());
        assertNull(home.getWindow().getDecorView().findViewWithTag("home_hazer"));
    }

    /** Types the query into the app-wide search and returns the result row it waits for. */
    static View found(Activity home, String query, String result) throws Exception {
        ((EditText) home.getWindow().getDecorView().findViewWithTag("app_search_input")).setText(query);
        // Polls for up to 5000 ms because results appear after the text change; a row counts only
        // when its content description equals the result exactly.
        until(() -> Views.all(home.getWindow().getDecorView()).stream().anyMatch(view ->
                String.valueOf(view.getContentDescription()).equals(result)), 5000);
        return Views.find(home, result);
    }

    /** Opens Settings from the home console, the tab, and the entry, and builds the screen it starts. */
    static <T extends Activity> T open(MainActivity home, String tab, String entry, Class<T> type) {
        Views.find(home, "Settings").performClick();
        Views.find(home, tab).performClick();
        Views.find(home, entry).performClick();
        // Peeking leaves the intent queued, so a later getNextStartedActivityForResult on home can
        // still answer it.
        Intent started = shadowOf(home).peekNextStartedActivityForResult().intent;
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /** Answers the screen's file picker with the file, as the system picker would. */
    static void answer(Activity screen, File file) throws Exception {
        // The picker request is taken from the started-for-result queue and answered with a file
        // Uri; settle then lets the screen read or write the file.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        settle();
    }

    /**
     * Renders the view into an ARGB bitmap of its own size and reports whether any pixel has
     * nonzero alpha; createBitmap throws for a view with zero width or height.
     */
    static boolean drawn(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++) if (Color.alpha(bitmap.getPixel(x, y)) > 0) return true;
        return false;
    }

    /**
     * Reads the latest alert dialog's list items as strings so tests can pick entries by text
     * rather than by position.
     */
    static List<String> labels() {
        List<String> labels = new ArrayList<>();
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) labels.add(String.valueOf(list.getAdapter().getItem(i)));
        return labels;
    }

    /**
     * Clicks the list item at that index in the latest alert dialog, then settles.
     */
    static void pick(int item) throws Exception {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        settle();
    }

    /**
     * Returns the first EditText in the latest dialog's view tree, failing the test when there is
     * none.
     */
    static EditText field() {
        for (View view : Views.all(ShadowDialog.getLatestDialog().getWindow().getDecorView()))
            if (view instanceof EditText) return (EditText) view;
        throw new AssertionError("No field");
    }

    /** Taps the button of the latest dialog that reads the label. */
    static void press(String label) throws Exception {
        // Only a Button whose whole text equals the label counts, and the first match is clicked.
        for (View view : Views.all(ShadowDialog.getLatestDialog().getWindow().getDecorView()))
            if (view instanceof Button && ((Button) view).getText().toString().equals(label)) { view.performClick(); settle(); return; }
        throw new AssertionError("No button " + label);
    }

    /**
     * A condition that never holds makes until run its full 300 ms, in 15 steps of 20 ms.
     */
    static void settle() throws Exception { until(() -> false, 300); }

    /**
     * Checks done before each step and returns as soon as it holds; otherwise it stops after
     * millis without failing, so callers assert afterwards.
     */
    static void until(BooleanSupplier done, int millis) throws Exception {
        for (int waited = 0; waited < millis && !done.getAsBoolean(); waited += 20) {
            // Each step advances the main looper's clock by 20 ms and also sleeps 20 ms of real
            // time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
