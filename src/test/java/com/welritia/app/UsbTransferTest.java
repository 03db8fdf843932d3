/*
 * Exercises UsbTransferActivity through each way into it (home tile, file browser, builder
 * projects, patch calculator), then checks the toasts and status texts it shows, the files it
 * writes into the temporary drive folder, and the rows it leaves in LibraryDb. Each test chooses
 * the drive by answering the folder picker's intent with a tree Uri and a set of grant flags.
 * Exports and imports run on worker threads, so each step that starts one is followed by settle(),
 * which runs the main looper until a condition holds. The only state shared across tests is the
 * static UsbImportFiles.copying, which is reset after each test.
 */
package com.welritia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.welritia.stubs.UsbDriveProvider;

/** USB transfer from its starts, with the drive stand-in serving a temporary folder. */
@RunWith(RobolectricTestRunner.class)
public class UsbTransferTest {
    /**
     * Passed to UsbDriveProvider.attach as the volume id, and reused to build the "VOLUME:gma2"
     * tree id, a sub-folder on the same volume.
     */
    private static final String VOLUME = "1A2B-3C4D";
    /**
     * The full grant a picker result carries here; the read-only case in the first test drops the
     * write and persistable flags so it gets refused.
     */
    private static final int GRANTED = Intent.FLAG_GRANT_READ_URI_PERMISSION
            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION;
    /**
     * Gives each test a fresh, empty folder, so counts such as drive.list().length start at zero.
     */
    @Rule public TemporaryFolder temporary = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();
    private File drive;
    private Uri tree;

    /**
     * Runs before each test, so every test gets its own empty drive and a matching tree Uri to
     * hand back as the chosen drive.
     */
    @Before public void plugIn() throws Exception {
        drive = temporary.newFolder("usb");
        tree = UsbDriveProvider.attach(app, drive, VOLUME);
    }

    /**
     * copying is static, and noImportOrEjectWhileACopyRuns sets it to true. Without this reset, a
     * later test's import would throw "Wait for the current USB import to finish".
     */
    @After public void idle() {
        UsbImportFiles.copying = false;
    }

    /**
     * Tries the refusal rules in order (phone storage, then missing write access, then a folder
     * that is neither the root nor a parent of the destination), and only then accepts the root.
     */
    @Test public void homeTileChoosesTheDriveAndRefusesPhoneStorage() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Views.find(home, "Tools").performClick();
        Views.find(home, "USB transfer").performClick();
        UsbTransferActivity usb = start(shadowOf(home).getNextStartedActivity());
        assertEquals("No USB drive chosen", text(usb, "No USB drive"));
        // A tree on the same authority with the id "primary:" is refused as phone storage, even
        // though it carries every grant flag.
        pick(usb, DocumentsContract.buildTreeDocumentUri(UsbDriveProvider.AUTHORITY, "primary:"), GRANTED);
        assertEquals("Choose a removable drive, not phone storage", ShadowToast.getTextOfLatestToast());
        // The right tree with read permission only is refused for lacking write access.
        pick(usb, tree, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertEquals("Write access is required", ShadowToast.getTextOfLatestToast());
        // A tree on the gma2 sub-folder is refused in this flow, because it is neither the root
        // nor a parent of the destination folder.
        pick(usb, DocumentsContract.buildTreeDocumentUri(UsbDriveProvider.AUTHORITY, VOLUME + ":gma2"), GRANTED);
        assertEquals("Choose USB root or a parent of the destination folder", ShadowToast.getTextOfLatestToast());
        pick(usb, tree, GRANTED);
        assertEquals("USB drive · ready", text(usb, "USB drive"));
        Views.find(usb, "Import").performClick();
        // UsbImportFiles.list returns an empty list when a folder on the section's path is
        // missing, so the fresh drive shows the empty-folder message.
        settle(() -> !text(usb, "This folder").isEmpty());
        assertEquals("This folder is empty or not present on the drive.", text(usb, "This folder"));
    }

    /**
     * The second export must not overwrite the first. It gets a "_2" name, both files hold the
     * same bytes, and the folder holds exactly those two files.
     */
    @Test public void builderProjectIsExportedTwiceUnderAFreeName() throws Exception {
        UsbTransferActivity usb = fromProjectOptions();
        pick(usb, tree, GRANTED);
        assertEquals("Demo Fixture", text(usb, "Demo"));
        Views.find(usb, "Export to USB").performClick();
        settle(() -> text(usb, "Exported").endsWith(".xml"));
        assertEquals("Exported · grandMA3/gma3_library/fixturetypes/Demo_Fixture_builder_ma3.xml",
                text(usb, "Exported"));
        Views.find(usb, "Export to USB").performClick();
        // The status still shows the first export's ".xml" name, so this wait looks for "_2.xml";
        // waiting on ".xml" alone would return before the second export finishes.
        settle(() -> text(usb, "Exported").endsWith("_2.xml"));
        File folder = new File(drive, "grandMA3/gma3_library/fixturetypes");
        assertArrayEquals(Files.readAllBytes(new File(folder, "Demo_Fixture_builder_ma3.xml").toPath()),
                Files.readAllBytes(new File(folder, "Demo_Fixture_builder_ma3_2.xml").toPath()));
        assertEquals(2, folder.list().length);
    }

    @Test public void gdtfProjectLandsOnTheDriveAsGdtf() throws Exception {
        // A GDTF project is built by exporting the demo project as GDTF and reading it back. It is
        // saved under a new key and opened through the "project_key" extra.
        FixtureProject gdtf = GdtfDocument.read(app, GdtfExport.build(demo()).bytes);
        String key = LibraryDb.newBuilderKey();
        try (LibraryDb db = new LibraryDb(app)) {
            db.saveBuilderProject(key, gdtf.data.toString());
        }
        UsbTransferActivity usb = start(UsbTransferActivity.open(app).putExtra("project_key", key));
        pick(usb, tree, GRANTED);
        assertEquals("Project · GDTF", text(usb, "Project ·"));
        Views.find(usb, "Export to USB").performClick();
        settle(() -> !text(usb, "Exported").isEmpty());
        String name = GdtfDocument.filename(gdtf);
        // GDTF files go to the same fixturetypes folder as MA3 XML, under the name
        // GdtfDocument.filename gives.
        assertEquals("Exported · grandMA3/gma3_library/fixturetypes/" + name, text(usb, "Exported"));
        assertTrue(new File(drive, "grandMA3/gma3_library/fixturetypes/" + name).isFile());
    }

    @Test public void modeConvertedToMa2GoesToTheDriveAndToFiles() throws Exception {
        UsbTransferActivity usb = fromProjectOptions();
        pick(usb, tree, GRANTED);
        Views.find(usb, "MA2 XML").performClick();
        // "Also save converted copies" makes each file written to the drive also get a library row
        // whose source is FileKinds.USB plus its drive path.
        Views.find(usb, "Also save converted copies").performClick();
        Views.find(usb, "Export to USB").performClick();
        // One MA2 file a mode: the demo project has three.
        settle(() -> text(usb, "Exported").startsWith("Exported · 3 file"));
        assertEquals("Exported · 3 file(s) → gma2/library", text(usb, "Exported"));
        assertEquals(3, new File(drive, "gma2/library").list().length);
        try (LibraryDb db = new LibraryDb(app)) {
            int copies = 0;
            for (LibraryDb.LocalFile copy : db.allFiles()) {
                // Only rows that came from the drive are counted; each one must match, byte for
                // byte, the drive file that FileKinds.origin points to.
                if (!copy.source.startsWith(FileKinds.USB)) continue;
                copies++;
                assertArrayEquals(Files.readAllBytes(new File(drive, FileKinds.origin(copy)).toPath()),
                        Files.readAllBytes(library(copy).toPath()));
            }
            assertEquals(3, copies);
        }
        // The activity reports RESULT_OK to whoever started it after a converted export.
        assertEquals(Activity.RESULT_OK, shadowOf(usb).getResultCode());
    }

    @Test public void libraryFileGoesToItsConsoleFolder() throws Exception {
        // The file holds an MA macro, and the check expects it in gma2/macros under its display
        // name, with its content unchanged.
        libraryFile("Cue macro.xml", "<MA><Macro name=\"Go\"/></MA>");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Views.find(home, "File browser").performClick();
        // The file browser loads its list on a worker, so the options button is only there once
        // loading has finished.
        settle(() -> shown(home, "File options"));
        Views.find(home, "File options").performClick();
        Views.find(dialog(), "USB transfer").performClick();
        UsbTransferActivity usb = start(shadowOf(home).getNextStartedActivityForResult().intent);
        pick(usb, tree, GRANTED);
        assertEquals("Cue macro.xml", text(usb, "Cue macro"));
        Views.find(usb, "Export to USB").performClick();
        settle(() -> !text(usb, "Exported").isEmpty());
        assertEquals("Exported · gma2/macros/Cue macro.xml", text(usb, "Exported"));
        assertEquals("<MA><Macro name=\"Go\"/></MA>", read(new File(drive, "gma2/macros/Cue macro.xml")));
    }

    /**
     * An import copies every file and leaves the drive folder untouched. Each copy is owned by
     * "__library__" and records where it came from.
     */
    @Test public void filesImportEveryFileOfAFolderAndTheOriginalsStay() throws Exception {
        File folder = new File(drive, "grandMA3/gma3_library/fixturetypes");
        folder.mkdirs();
        Files.write(new File(folder, "Spot.gdtf").toPath(), new byte[]{1, 2, 3});
        Files.write(new File(folder, "Wash.xml").toPath(), "<GMA3/>".getBytes(StandardCharsets.UTF_8));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Views.find(home, "File browser").performClick();
        Views.find(home, "Add file").performClick();
        Views.find(dialog(), "USB transfer").performClick();
        Intent started = shadowOf(home).getNextStartedActivityForResult().intent;
        UsbTransferActivity usb = start(started);
        pick(usb, tree, GRANTED);
        settle(() -> text(usb, "2 files").startsWith("2 files"));
        Views.find(usb, "Select all").performClick();
        Views.find(usb, "Import selected").performClick();
        settle(() -> text(usb, "Imported").startsWith("Imported"));
        assertEquals("Imported 2 files. Originals kept on USB.", text(usb, "Imported"));
        assertEquals(2, folder.list().length);
        try (LibraryDb db = new LibraryDb(app)) {
            List<LibraryDb.LocalFile> files = db.allFiles();
            assertEquals(2, files.size());
            // list() sorts by name ignoring case, and copy() walks entries in that order, so
            // Spot.gdtf is expected to be the first row.
            assertEquals(FileKinds.USB + "grandMA3/gma3_library/fixturetypes/Spot.gdtf", files.get(0).source);
            assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(library(files.get(0)).toPath()));
            // No fixture id was given, so copy() maps the owner to "__library__".
            assertEquals("__library__", files.get(1).ownerId);
        }
        // The picker's result is handed back to the file browser, which then shows the imported
        // Wash.xml.
        shadowOf(home).receiveResult(started, shadowOf(usb).getResultCode(), shadowOf(usb).getResultIntent());
        settle(() -> shown(home, "Wash.xml"));
        assertTrue(shown(home, "Wash.xml"));
    }

    @Test public void builderOpensAFileChosenOnTheDrive() throws Exception {
        File folder = new File(drive, "grandMA3/gma3_library/fixturetypes");
        folder.mkdirs();
        Files.write(new File(folder, "Spot.xml").toPath(), BuilderLibraryFiles.nativeXml(spot())
                .getBytes(StandardCharsets.UTF_8));
        // A second file that is not a fixture type sits in the same folder; the picker counts only
        // one file, so it is not offered.
        Files.write(new File(folder, "Notes.txt").toPath(), new byte[]{1});
        BuilderProjectsActivity projects = Robolectric.buildActivity(BuilderProjectsActivity.class).setup().get();
        Views.find(projects, "Import fixture file").performClick();
        // This list item starts USB transfer for a result, as the started intent shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent started = shadowOf(projects).getNextStartedActivityForResult().intent;
        UsbTransferActivity usb = start(started);
        pick(usb, tree, GRANTED);
        settle(() -> text(usb, "1 files").startsWith("1 files"));
        ((CheckBox) Views.find(usb, "Spot.xml")).setChecked(true);
        assertTrue(usb.isFinishing());
        Intent result = shadowOf(usb).getResultIntent();
        assertEquals("Spot.xml", result.getStringExtra("name"));
        // Once the builder gets the result, it should open FixtureBuilderActivity and save a
        // project that contains "Spot".
        shadowOf(projects).receiveResult(started, shadowOf(usb).getResultCode(), result);
        settle(() -> shadowOf(projects).peekNextStartedActivityForResult() != null);
        assertEquals(FixtureBuilderActivity.class.getName(),
                shadowOf(projects).getNextStartedActivityForResult().intent.getComponent().getClassName());
        try (LibraryDb db = new LibraryDb(app)) {
            boolean found = false;
            for (String key : db.builderProjectKeys())
                found |= db.builderProject(key).contains("Spot");
            assertTrue(found);
        }
    }

    @Test public void patchGoesToTheDriveAndComesBackIntoTheCalculator() throws Exception {
        CalculatorsActivity calculator = Robolectric.buildActivity(CalculatorsActivity.class,
                new Intent(app, CalculatorsActivity.class).putExtra("tool", "patch")).setup().get();
        Views.find(calculator, "Choose fixture").performClick();
        // Item 0 of the fixture list dialog is picked with a null view, which performItemClick
        // accepts.
        for (View view : Views.all(dialog()))
            if (view instanceof ListView) ((ListView) view).performItemClick(null, 0, 0); // Generic Dimmer
        // An exact match is used because a prefix search for "Patch", "Export" or "Import" could
        // hit a longer label first.
        exact(calculator, "Patch").performClick();
        exact(calculator, "Export").performClick();
        // Two list dialogs follow in turn; items 0 and then 1 lead to a started USB transfer for
        // the patch.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        settle(() -> shadowOf(calculator).peekNextStartedActivity() != null);
        UsbTransferActivity usb = start(shadowOf(calculator).getNextStartedActivity());
        pick(usb, tree, GRANTED);
        Views.find(usb, "Write to USB").performClick();
        settle(() -> text(usb, "Exported").startsWith("Exported"));
        assertEquals("Exported · 1 file(s) → gma2/fixture_layers", text(usb, "Exported"));

        exact(calculator, "Import").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent started = shadowOf(calculator).getNextStartedActivityForResult().intent;
        UsbTransferActivity picker = start(started);
        // The picker opens on a section with nothing in it yet, so the test waits for the
        // empty-folder message before switching sections.
        settle(() -> !text(picker, "This folder").isEmpty());
        Views.find(picker, "MA3 MVR").performClick();
        // For the calculator the sections are PATCH_SECTIONS (MVR, MA3 patch, MA2 layers), so item
        // 2 is the MA2 fixture layers folder where the export just wrote.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        settle(() -> text(picker, "1 files").startsWith("1 files"));
        ((CheckBox) Views.find(picker, "lighting-assistant-patch.xml")).setChecked(true);
        shadowOf(calculator).receiveResult(started, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        // The layer read back from the drive holds the fixture the calculator already has.
        settle(() -> !text(calculator, "Fixture ID 1 already exists").isEmpty());
        assertEquals("Fixture ID 1 already exists", text(calculator, "Fixture ID 1"));
    }

    /**
     * After a drive is chosen, Eject runs and the status line turns to "unmounted".
     */
    @Test public void ejectUnmountsTheDrive() throws Exception {
        UsbTransferActivity usb = start(UsbTransferActivity.open(app));
        pick(usb, tree, GRANTED);
        Views.find(usb, "Eject").performClick();
        settle(() -> !text(usb, "USB drive unmounted").isEmpty());
        assertEquals("USB drive · unmounted", text(usb, "USB drive ·"));
    }

    /**
     * Without a drive, Eject is refused and the export waits. Choosing the drive later completes
     * the waiting export with no second tap.
     */
    @Test public void withoutADriveTheExportWaitsAndEjectIsRefused() throws Exception {
        UsbTransferActivity usb = fromProjectOptions();
        Views.find(usb, "Eject").performClick();
        assertEquals("Choose the USB drive first", ShadowToast.getTextOfLatestToast());
        Views.find(usb, "Export to USB").performClick();
        settle(() -> !text(usb, "Waiting").isEmpty());
        assertEquals("Waiting for the USB drive · choose it above", text(usb, "Waiting"));
        pick(usb, tree, GRANTED);
        settle(() -> !text(usb, "Exported").isEmpty());
        assertTrue(new File(drive, "grandMA3/gma3_library/fixturetypes/Demo_Fixture_builder_ma3.xml").isFile());
    }

    @Test public void openedFromLibraryWorksTheSourcesAreLibraryFilesOnly() throws Exception {
        libraryFile("Spot.gdtf", "gdtf");
        libraryFile("Rider.pdf", "%PDF");
        libraryFile("Stage.png", "png");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Views.find(home, "Library Works").performClick();
        Views.find(home, "USB transfer").performClick();
        UsbTransferActivity usb = start(shadowOf(home).getNextStartedActivity());
        Views.find(usb, "Choose source…").performClick();
        ((ViewGroup) Views.find(dialog(), "Projects").getParent()).getChildAt(1).performClick(); // the files tab
        // The files tab shows "Loading…" until its worker finishes, so the check waits for that to
        // go.
        settle(() -> !Views.texts(dialog()).contains("Loading…"));
        String sources = Views.texts(dialog());
        assertTrue(sources, sources.contains("Spot.gdtf"));
        // From Library Works only fixture files are sources: the GDTF file is listed, the PDF and
        // the PNG are not.
        assertFalse(sources, sources.contains("Rider.pdf") || sources.contains("Stage.png"));
    }

    @Test public void aFileThatFitsNoConsoleFolderIsRefused() throws Exception {
        // A .txt file fits no console folder, so the export is refused with a toast and nothing is
        // written to the drive.
        long id = libraryFile("Rider.txt", "2 hazers");
        UsbTransferActivity usb = start(UsbTransferActivity.open(app).putExtra("file_id", id));
        pick(usb, tree, GRANTED);
        Views.find(usb, "Export to USB").performClick();
        settle(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Choose a USB destination for this file", ShadowToast.getTextOfLatestToast());
        assertEquals(0, drive.list().length);
    }

    @Test public void noImportOrEjectWhileACopyRuns() throws Exception {
        // Set before the activity starts, so it sees a copy already running, as if another import
        // held the flag.
        UsbImportFiles.copying = true;
        // receive(app, null) opens the import side with no caller-chosen target.
        UsbTransferActivity usb = start(UsbTransferActivity.receive(app, null));
        pick(usb, tree, GRANTED);
        assertEquals("A USB import is still running", text(usb, "A USB import"));
        assertFalse(Views.find(usb, "Import selected").isEnabled());
        Views.find(usb, "Eject").performClick();
        assertEquals("Wait for USB import to finish", ShadowToast.getTextOfLatestToast());
    }

    /** Builder projects → the demo project's options → USB transfer. */
    private UsbTransferActivity fromProjectOptions() throws Exception {
        // The demo project is loaded on a worker, so the list is waited on before its options are
        // opened.
        BuilderProjectsActivity projects = Robolectric.buildActivity(BuilderProjectsActivity.class).setup().get();
        settle(() -> !text(projects, "Demo").isEmpty());
        Views.find(projects, "Project options").performClick();
        Views.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "USB transfer").performClick();
        return start(shadowOf(projects).getNextStartedActivity());
    }

    /**
     * Returns the project under the first stored key; the tests expect it to be the demo project
     * that the builder seeds.
     */
    private FixtureProject demo() throws Exception {
        try (LibraryDb db = new LibraryDb(app)) {
            for (String key : db.builderProjectKeys())
                return new FixtureProject(new JSONObject(db.builderProject(key)));
        }
        throw new AssertionError("No demo project");
    }

    /** A small project: one mode with a dimmer. */
    private FixtureProject spot() throws Exception {
        // Builds a minimal project from the bundled attribute list, then adds a Dimmer parameter
        // to the first node of the first mode.
        FixtureProject project = FixtureProject.create("Acme", "Spot", new String(
                FixtureProject.read(app.getAssets().open("builder-attributes.xml")), StandardCharsets.UTF_8));
        JSONObject mode = project.modes().getJSONObject(0);
        project.addParameter(mode, mode.getJSONArray("nodes").getJSONObject(0).getString("id"),
                "Dimmer", new int[]{1}, 0, "None");
        return project;
    }

    /**
     * Writes the content under a random stored name that keeps the extension, registers it as a
     * library-owned file with source "test", and returns the row id looked up by that stored name.
     */
    private long libraryFile(String name, String content) throws Exception {
        String stored = UUID.randomUUID() + "." + FileKinds.ext(name);
        File file = new File(new File(app.getFilesDir(), "library"), stored);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        try (LibraryDb db = new LibraryDb(app)) {
            db.importFile("__library__", name, stored, FileKinds.mime(name), file.length(), "test");
            return db.file(stored).id;
        }
    }

    private File library(LibraryDb.LocalFile file) {
        return new File(new File(app.getFilesDir(), "library"), file.storedName);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * setup() takes the activity through create, start and resume, so its views and intent
     * handling are ready for the test.
     */
    private static UsbTransferActivity start(Intent intent) {
        return Robolectric.buildActivity(UsbTransferActivity.class, intent).setup().get();
    }

    private static View exact(Activity activity, String label) {
        for (View view : Views.all(activity.getWindow().getDecorView()))
            if (view instanceof TextView && ((TextView) view).getText().toString().equals(label)) return view;
        throw new AssertionError("No view shows " + label);
    }

    /**
     * Unlike ToolKit.dialog, this takes the latest dialog even if it is no longer showing.
     */
    private static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Chooses the drive; the system folder picker's part hands the tree back. */
    private static void pick(Activity activity, Uri uri, int flags) {
        // The picker intent is checked to be ACTION_OPEN_DOCUMENT_TREE and then answered with
        // RESULT_OK, the Uri and the flags. Idling the looper lets the activity handle the result
        // before the next line.
        Views.find(activity, "Choose USB drive").performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri).addFlags(flags));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean shown(Activity activity, String prefix) {
        try {
            // Views.find throws AssertionError when nothing matches, which this turns into false.
            return Views.find(activity, prefix) != null;
        } catch (AssertionError e) {
            return false;
        }
    }

    /** The text of the first shown view starting with prefix, or "" when there is none. */
    private static String text(Activity activity, String prefix) {
        try {
            // For a view that is not a TextView, this reads the content description instead; if
            // that is null, String.valueOf returns "null", not "".
            View view = Views.find(activity, prefix);
            return String.valueOf(view instanceof TextView ? ((TextView) view).getText()
                    : view.getContentDescription());
        } catch (AssertionError e) {
            return "";
        }
    }

    /** Runs the main looper while the workers run, until done holds or 30 s have passed. */
    private static void settle(BooleanSupplier done) throws Exception {
        // On timeout this returns quietly, and the assertion that follows reports the failure.
        long end = System.currentTimeMillis() + 30_000;
        do {
            // The do-while runs at least one round. The real sleep lets workers progress, then the
            // main looper is advanced 100 ms so posted results get delivered.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end);
    }
}
