/*
 * End-to-end Robolectric tests of the Stage editor, PaletteLabActivity, and of how its projects
 * are kept in ColorProjectStore inside LibraryDb. The tests create, edit and save a project; hit a
 * revision conflict that turns the editor's work into a recovered draft; archive, rename, copy and
 * delete projects; save templates, share in several formats and import a pack; open a recipe and
 * resume the last project; and carry projects through the exchange zip and the full backup. Saves
 * run on ColorProjectStore.IO, so settle() is called after each action to let background and
 * main-thread work finish. pick() taps an item in the latest list dialog by index. name() fills a
 * dialog's text field and presses a button by its text.
 */
package com.welritia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StageJobsTest {
    @Test public void homeTileOpensStageWhereANewProjectIsEditedSavedAndRecovered() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Views.find(home, "Light Lab").performClick();
        Views.find(home, "Stage").performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(PaletteLabActivity.class.getName(), started.getComponent().getClassName());
        PaletteLabActivity stage = Robolectric.buildActivity(PaletteLabActivity.class, started).setup().get();
        // Lets the project list load before the first tap.
        settle();
        Views.find(stage, "New project").performClick();
        Views.find(stage, "Select Side L").performClick();
        Views.find(stage, "Solo Side L").performClick();
        ((EditText) Views.find(stage, "Hex color")).setText("#FF0000");
        ((EditText) Views.find(stage, "Side L intensity percent")).setText("40");
        Views.find(stage, "Add look").performClick();
        Views.find(stage, "Setlist").performClick();
        // Passing a null value presses "Add song" without typing anything.
        name(null, "Add song");
        name("Encore", "Save");
        Views.find(stage, "Save palette").performClick();
        settle();
        assertEquals("Project saved", ShadowToast.getTextOfLatestToast());
        try (LibraryDb db = new LibraryDb(RuntimeEnvironment.getApplication())) {
            // With one project in the store, entry 0 is the one just saved, and the first save
            // gives revision 1.
            ColorProjectStore.Entry entry = ColorProjectStore.list(db, false).get(0);
            assertEquals(1, entry.revision);
            ColorProject saved = new ColorProject(new JSONObject(entry.document));
            JSONObject side = StageLighting.light(saved, "side_l");
            assertEquals(40, side.getInt("intensity"));
            assertEquals("#FF0000", saved.color(side.getString("color_id")).getString("srgb_hex"));
            assertEquals("side_l", saved.data.getJSONObject("stage").getString("solo"));
            assertEquals(3, StageLooks.items(saved).length()); // Look 1, its copy, and the new song's look
            assertEquals("Encore", StageSetlist.songs(saved).getJSONObject(1).getString("name"));

            // Another screen saves a newer revision: this editor's next autosave becomes a
            // recovered draft, and its save is refused.
            ColorProject newer = saved.copy(); newer.data.put("notes", "newer");
            // Saving against revision 1 raises the stored revision to 2, so the open editor, still
            // on revision 1, is now out of date.
            ColorProjectStore.save(db, newer, 1);
            // This change starts an autosave. Because the editor is out of date, the work goes
            // into a separate recovered draft.
            Views.find(stage, "Set selected intensity to full").performClick();
            settle();
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("A newer version exists."));
            Views.find(stage, "Save palette").performClick();
            settle();
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("A newer version exists."));
            // The stored project stays at the other screen's revision 2, because the editor's save
            // was refused.
            assertEquals(2, ColorProjectStore.get(db, entry.id).revision);
            assertEquals(2, ColorProjectStore.list(db, false).size()); // one recovered draft
            String recovered = null;
            // The recovered draft is the only entry whose id differs from the original project.
            for (ColorProjectStore.Entry item : ColorProjectStore.list(db, false))
                if (!item.id.equals(entry.id)) recovered = item.id;

            // Reopening the recovered draft shows the work, and it saves as a project of its own.
            PaletteLabActivity reopened = Robolectric.buildActivity(PaletteLabActivity.class,
                    new Intent().putExtra("palette_id", recovered)).setup().get();
            settle();
            // The reopened draft shows the full intensity set just before the conflict.
            assertEquals("100", ((EditText) Views.find(reopened, "Side L intensity percent")).getText().toString());
            Views.find(reopened, "Save palette").performClick();
            settle();
            // Saved under its own id, the draft becomes revision 1 and takes the default title
            // with " (recovered)" added.
            assertEquals(1, ColorProjectStore.get(db, recovered).revision);
            assertEquals("Untitled project (recovered)", ColorProjectStore.get(db, recovered).title);
        }
    }

    @Test public void listArchivesRestoresRenamesDuplicatesAndDeletesAProject() throws Exception {
        try (LibraryDb db = new LibraryDb(RuntimeEnvironment.getApplication())) {
            // Expected revision 0 saves a project that is not yet in the store.
            ColorProject gig = StageLighting.blank("Gig"); String id = gig.idValue();
            ColorProjectStore.save(db, gig, 0);
            PaletteLabActivity stage = Robolectric.buildActivity(PaletteLabActivity.class).setup().get();
            settle();
            Views.find(stage, "Scene options Gig").performClick();
            pick(5); // Archive project
            assertTrue(StageArchive.archived(stored(db, id)));
            Views.find(stage, "Archive").performClick();
            // Archived rows are tagged "stage_archive:" plus the project id.
            stage.getWindow().getDecorView().findViewWithTag("stage_archive:" + id).performClick();
            pick(5); // Restore to current projects
            assertFalse(StageArchive.archived(stored(db, id)));
            Views.find(stage, "Current projects").performClick();
            Views.find(stage, "Previous project").performClick();

            Views.find(stage, "Scene options Gig").performClick();
            pick(1); // Rename
            name("Gig night", "Rename");
            // The rename reaches the store only once the palette is saved.
            Views.find(stage, "Save palette").performClick();
            settle();
            assertEquals("Gig night", stored(db, id).title());
            Views.find(stage, "Scene options").performClick();
            pick(1); // Save as new
            name("Gig night copy", "Save as new");
            // "Save as new" adds a second project, which shows up in the list.
            assertEquals(2, ColorProjectStore.list(db, false).size());

            Views.find(stage, "Back").performClick();
            settle();
            Views.find(stage, "Scene options Gig night").performClick();
            pick(4); // Delete scene
            // Deleting asks for confirmation, and the positive button carries it out.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            settle();
            assertEquals("Gig night copy", ColorProjectStore.list(db, false).get(0).title);
            assertEquals(1, ColorProjectStore.list(db, false).size());
            // After deletion only the copy is listed, and the original id is marked purged.
            assertTrue(ColorProjectStore.purged(db, id));
        }
    }

    /**
     * Saves the Tour scene as a template, shares it as PNG, colour pack and JSON, saves the pack
     * to the file browser, starts a new project from the template, then imports a JSON pack
     * through the document picker.
     */
    @Test public void sceneIsSavedAsTemplateSharedInEveryFormatAndAPackIsImported() throws Exception {
        try (LibraryDb db = new LibraryDb(RuntimeEnvironment.getApplication())) {
            ColorProject tour = StageLighting.blank("Tour");
            StageLighting.light(tour, "front").put("intensity", 70);
            ColorProjectStore.save(db, tour, 0);
            PaletteLabActivity stage = Robolectric.buildActivity(PaletteLabActivity.class,
                    new Intent().putExtra("palette_id", tour.idValue())).setup().get();
            settle();
            Views.find(stage, "Scene options").performClick();
            pick(2); // Save as Template
            assertEquals("Template saved", ShadowToast.getTextOfLatestToast());

            // PNG, colour pack and JSON. The setlist PDF is left out: Robolectric's PdfDocument
            // has no native document, so every PDF reports "document is closed!" here.
            for (int format : new int[]{1, 2, 3}) {
                Views.find(stage, "Scene options").performClick();
                pick(3);
                pick(format);
                // The share is started through a chooser, so the real send intent is taken from
                // its EXTRA_INTENT.
                Intent send = shadowOf(stage).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
                // Read through the files provider. The stream is left open: closing a
                // ParcelFileDescriptor needs java.io opened to Robolectric on JDK 17.
                byte[] bytes = stage.getContentResolver().openInputStream(
                        send.getParcelableExtra(Intent.EXTRA_STREAM)).readAllBytes();
                assertTrue(bytes.length > 0);
                // The colour pack must parse back, with the scene title still Tour.
                if (format == 2) assertEquals("Tour", ColorPackExchange.read(new ByteArrayInputStream(bytes)).get(0).title());
            }
            Views.find(stage, "Scene options").performClick();
            pick(3);
            pick(4); // Save pack to File browser
            // The saved pack is the newest file in the library and is named after the scene.
            assertEquals("Tour.colorpack", db.allFiles().get(db.allFiles().size() - 1).displayName);

            Views.find(stage, "Back").performClick();
            settle();
            Views.find(stage, "New project").performClick();
            settle();
            // The new project exists only as a draft, read through state(). Its front intensity of
            // 70 shows it was built from the Tour template, under the default title.
            ColorProject fromTemplate = ColorProjectStore.state(ColorProjectStore.list(db, false).get(0).draft);
            assertEquals("Untitled project", fromTemplate.title());
            assertEquals(70, StageLighting.light(fromTemplate, "front").getInt("intensity"));

            Views.find(stage, "Back").performClick();
            settle();
            File pack = new File(stage.getCacheDir(), "picked.json");
            // The picked file holds a pack document with one blank project titled Imported. It is
            // fed back as the document picker's result.
            Files.write(pack.toPath(), ColorPackExchange.document(List.of(StageLighting.blank("Imported")))
                    .toString().getBytes(StandardCharsets.UTF_8));
            Views.find(stage, "Scene library options").performClick();
            pick(0); // Import color pack / JSON…
            shadowOf(stage).receiveResult(shadowOf(stage).getNextStartedActivityForResult().intent,
                    Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pack)));
            settle();
            // The import asks for confirmation before it writes anything.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            settle();
            assertEquals("Imported 1 palette(s)", ShadowToast.getTextOfLatestToast());
            assertEquals("Imported", ColorProjectStore.list(db, false).get(0).title);
        }
    }

    @Test public void aRecipeFoundBySearchOpensInStage() throws Exception {
        // The second recipe is taken. Its title is typed into every text field on the recipe
        // screen to search for it.
        ColorRecipes.Recipe recipe = ColorRecipes.read(RuntimeEnvironment.getApplication(), false).get(1);
        ColorRecipesActivity recipes = Robolectric.buildActivity(ColorRecipesActivity.class).setup().get();
        for (View view : Views.all(recipes.getWindow().getDecorView()))
            if (view instanceof EditText) ((EditText) view).setText(recipe.title);
        for (View view : Views.all(recipes.getWindow().getDecorView()))
            if (view.getClass() == TextView.class && ((TextView) view).getText().toString().equals(recipe.title))
                ((View) view.getParent().getParent().getParent()).performClick(); // the recipe card
        Views.find(recipes, "Open in Stage").performClick();
        Intent started = shadowOf(recipes).getNextStartedActivity();
        PaletteLabActivity stage = Robolectric.buildActivity(PaletteLabActivity.class, started).setup().get();
        settle();
        assertNotNull(Views.find(stage, "Save palette"));
        try (LibraryDb db = new LibraryDb(RuntimeEnvironment.getApplication())) {
            // Opening a recipe in Stage stores a project titled after the recipe.
            assertEquals(recipe.title, ColorProjectStore.list(db, false).get(0).title);
        }
    }

    @Test public void continueReopensTheLastStageProject() throws Exception {
        ColorProject show = StageLighting.blank("Festival");
        try (LibraryDb db = new LibraryDb(RuntimeEnvironment.getApplication())) { ColorProjectStore.save(db, show, 0); }
        // Opening Stage on the project makes it the last one opened, which Continue then reopens.
        Robolectric.buildActivity(PaletteLabActivity.class, new Intent().putExtra("palette_id", show.idValue())).setup();
        settle();
        ContinueActivity resume = Robolectric.buildActivity(ContinueActivity.class).setup().get();
        Intent started = null;
        // ContinueActivity starts Stage from background work, so this polls for up to 100 rounds
        // of 50 ms, about 5 seconds. If nothing starts, started stays null and the next line
        // fails.
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(resume).getNextStartedActivity();
        }
        assertEquals(PaletteLabActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(show.idValue(), started.getStringExtra("palette_id"));
    }

    @Test public void stageProjectsTravelInTheExchangeZipAndTheFullBackup() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ColorProject arena = StageLighting.blank("Arena"), sketch = StageLighting.blank("Sketch");
        File zip = new File(app.getCacheDir(), "exchange.zip"), full = new File(app.getCacheDir(), "full.zip");
        try (LibraryDb db = new LibraryDb(app)) {
            ColorProjectStore.save(db, arena, 0);
            // A draft on its own: a document holding the project and revision 0, with no saved
            // palette behind it.
            ColorProjectStore.draft(db, new JSONObject().put("project", sketch.data).put("revision", 0).toString());
            LibraryPackage.write(app, zip);
            new LibraryExchange(app, db).exportFullBackup(full);
        }
        // Another device: the library starts empty.
        app.deleteDatabase(LibraryDb.DB_NAME);
        try (LibraryDb db = new LibraryDb(app)) {
            LibraryExchange exchange = new LibraryExchange(app, db);
            LibraryExchange.Plan plan = exchange.prepare(new FileInputStream(zip));
            // The exchange zip carries both the saved palette and the draft, as the plan summary
            // shows.
            assertTrue(plan.summary.contains("Palettes: 1 · Drafts: 1"));
            // After apply, the plan is discarded. The palette comes back at revision 1, and the
            // draft still yields Sketch.
            exchange.apply(plan, false);
            LibraryExchange.discard(plan);
            assertEquals(1, ColorProjectStore.get(db, arena.idValue()).revision);
            assertEquals("Sketch", ColorProjectStore.state(ColorProjectStore.get(db, sketch.idValue()).draft).title());

            // The scene is deleted before the restore, so the full backup has to bring it back and
            // clear its purged mark.
            ColorProjectStore.deleteScene(db, arena.idValue());
            plan = exchange.prepare(new FileInputStream(full));
            assertTrue(plan.restore);
            exchange.apply(plan, true);
            LibraryExchange.discard(plan);
            assertEquals("Arena", ColorProjectStore.get(db, arena.idValue()).title);
            assertFalse(ColorProjectStore.purged(db, arena.idValue()));
        }
    }

    /**
     * Parses the project's current stored document.
     */
    private static ColorProject stored(LibraryDb db, String id) throws Exception {
        return new ColorProject(new JSONObject(ColorProjectStore.get(db, id).document));
    }

    private static void pick(int item) throws Exception {
        // Clicks the item at this index in the latest list dialog, then settles, since most items
        // start background work.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        settle();
    }

    private static void name(String value, String button) throws Exception {
        // Works on the latest dialog. A null value leaves its text fields as they are, and every
        // button with the given text is pressed.
        View form = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        for (View view : Views.all(form))
            if (value != null && view instanceof EditText) ((EditText) view).setText(value);
        for (View view : Views.all(form))
            if (view instanceof Button && ((Button) view).getText().toString().equals(button)) view.performClick();
        settle();
    }

    static void settle() throws Exception {
        // Six rounds, each waiting for a no-op task on ColorProjectStore.IO and then advancing the
        // main looper 400 ms, about 2.4 s in all. Repeating the rounds lets work that hops between
        // the background and the main thread finish.
        for (int i = 0; i < 6; i++) {
            ColorProjectStore.IO.submit(() -> {}).get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        }
    }
}
