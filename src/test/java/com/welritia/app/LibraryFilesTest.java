/*
 * Robolectric tests of the library's file jobs. They cover picking a photo or file through
 * ACTION_OPEN_DOCUMENT and feeding back the result, and handing stored files, exports and backups
 * to other apps through the app's provider with their bytes, name, size and type. They also cover
 * duplicating a fixture with its files, finishing or rolling back copy and import jobs killed
 * part-way at the next start, refusing provider paths outside its folders, and saving to
 * Downloads. Two nested providers take the places of MediaStore and a document picker. until and
 * started poll with settle for up to 20 seconds. settle drains LibraryWork and the main looper.
 * handedOn reads a Uri the way a receiving app would.
 */
package com.welritia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The file jobs, from the system picker to other apps and Downloads, and their recovery. */
@RunWith(RobolectricTestRunner.class)
public class LibraryFilesTest {
    /**
     * The card is opened directly by putting the new fixture's id in the "open_fixture" extra.
     */
    @Test public void photoAndFilePickedOnTheDeviceLandOnTheFixtureCard() throws Exception {
        String fixture;
        try (LibraryDb db = new LibraryDb(RuntimeEnvironment.getApplication())) {
            fixture = db.createFixture("Maker", "Spot 1", "");
        }
        MainActivity card = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("open_fixture", fixture)).setup().get();
        settle();
        Views.find(card, "Add photo").performClick();
        // The picker request is taken from the shadow so receiveResult can answer it as the system
        // picker would.
        Intent picker = shadowOf(card).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        File photo = new File(card.getCacheDir(), "front.png");
        // A real 8×8 PNG is written to the cache and returned as a file Uri.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(photo)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        shadowOf(card).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        settle();
        assertEquals("Image updated", ShadowToast.getTextOfLatestToast());
        // Views.find fails when nothing matches, so this line asserts the photo tile is shown.
        Views.find(card, "Open photo front.png");

        Views.find(card, "Files").performClick();
        Views.find(card, "Add file").performClick();
        picker = shadowOf(card).getNextStartedActivityForResult().intent;
        File manual = new File(card.getCacheDir(), "manual.txt");
        Files.write(manual.toPath(), "user manual".getBytes(StandardCharsets.UTF_8));
        shadowOf(card).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(manual)));
        settle();
        assertEquals("File added", ShadowToast.getTextOfLatestToast());
        Views.find(card, "Open manual.txt");
        try (LibraryDb db = new LibraryDb(card)) {
            // The photo was added first, so it is file 0 and the manual is file 1. The fixture's
            // imageStored names the photo's stored file, so the card image is kept as a library
            // file too.
            LibraryDb.LocalFile added = db.files(fixture).get(1);
            assertEquals("text/plain", added.mime);
            assertEquals("user manual", read(new File(new File(card.getFilesDir(), "library"), added.storedName)));
            assertEquals(db.files(fixture).get(0).storedName, db.fixture(fixture).imageStored);
        }
        // No import is left recorded once both picks have landed.
        assertFalse(IncomingFiles.pending(card));
    }

    @Test public void libraryFileOpensAndSharesThroughTheProviderWithItsBytesAndName() throws Exception {
        String fixture;
        try (LibraryDb db = new LibraryDb(RuntimeEnvironment.getApplication())) {
            fixture = db.createFixture("Maker", "Wash 2", "");
            libraryFile(db, fixture, "Wash manual.pdf", "application/pdf", "%PDF-1.4 wash");
        }
        MainActivity card = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("open_fixture", fixture)).setup().get();
        settle();
        Views.find(card, "Files").performClick();
        Views.find(card, "Open Wash manual.pdf").performClick();
        // The started activity carries the real view intent in EXTRA_INTENT, where a chooser wraps
        // it.
        Intent view = shadowOf(card).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // Without the read grant, the receiving app could not open the provider Uri.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("%PDF-1.4 wash", new String(handedOn(card, view.getData(), "Wash manual.pdf", "application/pdf"), StandardCharsets.UTF_8));

        Views.find(card, "Share").performClick();
        Intent send = shadowOf(card).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("%PDF-1.4 wash", new String(handedOn(card, send.getParcelableExtra(Intent.EXTRA_STREAM), "Wash manual.pdf", "application/pdf"), StandardCharsets.UTF_8));
    }

    @Test public void channelListSceneThemeAndBackupAreSharedThroughTheProvider() throws Exception {
        MainActivity card = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("open_fixture", DemoLibrary.ID)).setup().get();
        settle();
        Views.find(card, "DMX chart").performClick();
        settle();
        Views.find(card, "Share channels").performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Views.find(dialog, "PNG").performClick();
        Views.find(dialog, "Share text").performClick();
        Intent send = started(card).getParcelableExtra(Intent.EXTRA_INTENT);
        byte[] png = handedOn(card, send.getParcelableExtra(Intent.EXTRA_STREAM), "chart_001.png", "image/png");
        // Bytes 1 to 3 of any PNG file spell "PNG" in its signature.
        assertEquals("PNG", new String(png, 1, 3, StandardCharsets.US_ASCII));

        // A Stage scene goes out under the name ColorShare keeps beside it.
        File scene = ColorShare.write(card, StageLighting.blank("Tour"), "json");
        handedOn(card, ColorShare.intent(scene).getParcelableExtra(Intent.EXTRA_STREAM), "Tour.json", "application/json");

        // DataBackupActivity does its share work as soon as it is set up. started waits for the
        // share intent it launches from background work.
        DataBackupActivity settings = Robolectric.buildActivity(DataBackupActivity.class, DataBackupActivity.intent(card,
                DataBackupActivity.OP_SHARE, DataBackupActivity.THEME)).setup().get();
        send = started(settings).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(SettingsDocuments.export(card, DataBackupActivity.THEME), new String(handedOn(card,
                send.getParcelableExtra(Intent.EXTRA_STREAM), "theme.json", "application/json"), StandardCharsets.UTF_8));

        settings = Robolectric.buildActivity(DataBackupActivity.class, DataBackupActivity.intent(card,
                DataBackupActivity.OP_SHARE_BACKUP, DataBackupActivity.CONTENT)).setup().get();
        send = started(settings).getParcelableExtra(Intent.EXTRA_INTENT);
        // The full backup must contain both the database file and the JSON part.
        byte[] backup = handedOn(card, send.getParcelableExtra(Intent.EXTRA_STREAM), "lighting-assistant-full-backup.zip", "application/zip");
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(backup))) {
            Set<String> entries = new HashSet<>();
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) entries.add(entry.getName());
            assertTrue(entries.contains("database.sqlite") && entries.contains("backup.json"));
        }
    }

    @Test public void fixtureIsDuplicatedWithCopiesOfItsFiles() throws Exception {
        String fixture;
        LibraryDb.LocalFile manual;
        try (LibraryDb db = new LibraryDb(RuntimeEnvironment.getApplication())) {
            fixture = db.createFixture("Maker", "Beam 3", "");
            manual = libraryFile(db, fixture, "Beam manual.pdf", "application/pdf", "%PDF beam");
        }
        MainActivity card = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("open_fixture", fixture)).setup().get();
        settle();
        Views.find(card, "Fixture options").performClick();
        Views.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Duplicate and rename").performClick();
        Views.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Create copy").performClick();
        try (LibraryDb db = new LibraryDb(card)) {
            // The copy runs in the background, so this polls until the fixture count reaches 3:
            // the copy plus the two fixtures already present.
            until(() -> db.fixtures().size() == 3);
            LibraryDb.Fixture copy = null;
            for (LibraryDb.Fixture item : db.fixtures()) if (item.name.equals("Beam 3 copy")) copy = item;
            LibraryDb.LocalFile copied = db.files(copy.id).get(0);
            assertEquals("Beam manual.pdf", copied.displayName);
            // A different stored name shows the copy got its own file instead of sharing the
            // original's.
            assertNotEquals(manual.storedName, copied.storedName);
            assertEquals("%PDF beam", read(new File(new File(card.getFilesDir(), "library"), copied.storedName)));
        }
        // The copy journal is cleared once the copy has finished normally.
        assertFalse(ProfileCopyJournal.pending(card));
    }

    @Test public void duplicatesCutOffAtTheNextStartLoseOnlyUncommittedCopies() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File library = new File(app.getFilesDir(), "library");
        try (LibraryDb db = new LibraryDb(app)) {
            String fixture = db.createFixture("Maker", "Par 4", "");
            libraryFile(db, fixture, "Par manual.pdf", "application/pdf", "%PDF par");
            // The process dies once a copy is on disk, before its rows commit, and once after.
            for (String[] cut : new String[][]{{"file-copied", "Par 4 lost"}, {"copy-committed", "Par 4 kept"}}) {
                FixtureProfiles profiles = new FixtureProfiles(app, db);
                // The probe hook is called at named stages of the copy. Throwing Killed there ends
                // the copy at that point. Killed is an Error, so handlers that catch Exception do
                // not absorb it. "file-copied" cuts after the file is on disk but before its rows
                // commit, and "copy-committed" cuts after they commit.
                profiles.probe = stage -> { if (stage.equals(cut[0])) throw new Killed(); };
                try { profiles.copy(fixture, "Maker", cut[1], ""); fail(); } catch (Killed expected) { }
            }
            // Three files: the original, plus one copy from each cut run.
            assertEquals(3, library.list().length);
            assertTrue(ProfileCopyJournal.pending(app));

            // A fresh MainActivity start runs the recovery, and the test polls until the journal
            // is empty.
            Robolectric.buildActivity(MainActivity.class).setup();
            until(() -> !ProfileCopyJournal.pending(app));
            // Only the original and the committed copy's file remain. The uncommitted copy's file
            // was removed, and every remaining row still has its file.
            assertEquals(2, library.list().length);
            for (LibraryDb.LocalFile file : db.allFiles()) assertTrue(new File(library, file.storedName).isFile());
            for (LibraryDb.Fixture copy : db.fixtures()) {
                assertNotEquals("Par 4 lost", copy.name);
                if (copy.name.equals("Par 4 kept")) assertEquals(1, db.files(copy.id).size());
            }
        }
    }

    @Test public void importCutOffHalfWayIsFinishedAtTheNextStartAndReachesItsScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Files.write(new File(app.getCacheDir(), "rider.txt").toPath(), "stage rider".getBytes(StandardCharsets.UTF_8));
        Robolectric.setupContentProvider(Picker.class, "test.picker");
        Uri picked = Uri.parse("content://test.picker/rider.txt");
        String job = IncomingFiles.newId(), fixture;
        try (LibraryDb db = new LibraryDb(app)) {
            fixture = db.createFixture("Maker", "Fog 5", "");
            // With cut set, Picker.openFile throws Killed, so load dies while reading the picked
            // file and leaves the import recorded as pending.
            Picker.cut = true;
            try { new IncomingFiles(app, db).load(job, fixture, picked, false, true, ""); fail(); } catch (Killed expected) { }
        }
        assertTrue(IncomingFiles.pending(app));
        // Reset so the resumed import can read the file. The field is static and would otherwise
        // stay set.
        Picker.cut = false;
        // The screen comes back with the state it saved while the import was running.
        Bundle running = new Bundle();
        running.putString("job", job);
        running.putString("owner", fixture);
        Bundle files = new Bundle();
        files.putBundle("import", running);
        Bundle saved = new Bundle();
        saved.putBundle("fileActions", files);
        Robolectric.buildActivity(MainActivity.class).setup(saved);
        until(() -> "File added".equals(ShadowToast.getTextOfLatestToast()));
        try (LibraryDb db = new LibraryDb(app)) {
            LibraryDb.LocalFile added = db.files(fixture).get(0);
            assertEquals("rider.txt", added.displayName);
            assertEquals("stage rider", read(new File(new File(app.getFilesDir(), "library"), added.storedName)));
        }
        // Finishing the import empties the incoming folder.
        assertEquals(0, new File(app.getFilesDir(), "incoming").list().length);
    }

    @Test public void providerRefusesPathsOutsideItsFolders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Opening the database creates its file, so the database paths below point at something
        // real that must still be refused.
        try (LibraryDb db = new LibraryDb(app)) { db.getReadableDatabase(); }
        Files.write(new File(app.getCacheDir(), "secret.txt").toPath(), "private".getBytes(StandardCharsets.UTF_8));
        // Encoded "../" escapes, a bare "..", a plain "../", a direct databases path and an
        // unknown folder. Each must raise SecurityException. Any other exception, such as
        // FileNotFoundException, is not caught and fails the test.
        for (String path : new String[]{"files/..%2Fdatabases%2Flighting-library.db", "show-files/..",
                "exports/../secret.txt", "palettes/..%2F..%2Fsecret.txt", "databases/lighting-library.db", "settings/secret.txt"}) {
            Uri uri = Uri.parse("content://com.welritia.app.files/" + path);
            try (InputStream in = app.getContentResolver().openInputStream(uri)) {
                fail("served " + path);
            } catch (SecurityException expected) { }
        }
    }

    @Test public void fileIsDownloadedToDownloadsAndAFailureIsReported() throws Exception {
        String fixture;
        LibraryDb.LocalFile manual;
        try (LibraryDb db = new LibraryDb(RuntimeEnvironment.getApplication())) {
            fixture = db.createFixture("Maker", "Strobe 6", "");
            manual = libraryFile(db, fixture, "Strobe manual.pdf", "application/pdf", "%PDF strobe");
        }
        // Registering the provider under MediaStore.AUTHORITY routes the app's Downloads inserts,
        // writes and updates into it.
        Downloads downloads = Robolectric.setupContentProvider(Downloads.class, MediaStore.AUTHORITY);
        MainActivity card = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("open_fixture", fixture)).setup().get();
        settle();
        Views.find(card, "Files").performClick();
        Views.find(card, "File options").performClick();
        Views.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Download").performClick();
        until(() -> "Saved to Downloads: Strobe manual.pdf".equals(ShadowToast.getTextOfLatestToast()));
        ContentValues saved = downloads.rows.get(0);
        assertEquals("Strobe manual.pdf", saved.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("application/pdf", saved.getAsString(MediaStore.Downloads.MIME_TYPE));
        // IS_PENDING back at 0 shows the entry was published after its bytes were written.
        assertEquals(0, (int) saved.getAsInteger(MediaStore.Downloads.IS_PENDING));
        assertEquals("%PDF strobe", read(downloads.file(0)));

        // The stored copy has gone missing: the user is told, and Downloads gets no entry.
        new File(new File(card.getFilesDir(), "library"), manual.storedName).delete();
        Views.find(card, "File options").performClick();
        Views.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Download").performClick();
        until(() -> ShadowToast.getTextOfLatestToast().startsWith("Download failed: File not found: Strobe manual.pdf"));
        // After the failed attempt, only the first row is left.
        assertEquals(1, downloads.rows.size());
    }

    /** The system's MediaStore, as far as Downloads go: rows, and a file behind each. */
    public static final class Downloads extends ContentProvider {
        /**
         * Row index doubles as the id in each Uri this provider hands out.
         */
        final List<ContentValues> rows = new ArrayList<>();
        /**
         * Each row's bytes live in a cache file named after its index.
         */
        File file(int row) { return new File(getContext().getCacheDir(), "download-" + row); }
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(new ContentValues(values));
            // Returns the new row's index as its id, so openFile, update and delete find it again.
            return ContentUris.withAppendedId(uri, rows.size() - 1);
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the row's file with the mode the caller asked for, so the app can write the
            // download into it.
            return ParcelFileDescriptor.open(file((int) ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
        }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) {
            // Merges the new values into the stored row, which is how IS_PENDING is read back at
            // 0.
            rows.get((int) ContentUris.parseId(uri)).putAll(values);
            return 1;
        }
        @Override public int delete(Uri uri, String s, String[] a) { rows.remove((int) ContentUris.parseId(uri)); return 1; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
    }

    /** Stands for the process being killed part-way through a job. */
    private static final class Killed extends Error { }

    /** The document provider the system picker hands a Uri from; it serves files of the cache. */
    public static final class Picker extends ContentProvider {
        /**
         * Static so a test can set it before the provider instance is created and used.
         */
        static boolean cut;
        @Override public boolean onCreate() { return true; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            if (cut) throw new Killed();
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    /** Waits, letting background work and the main looper run, until the condition holds. */
    private static void until(BooleanSupplier condition) throws Exception {
        // Polls every 20 ms for up to 20 seconds, settling before each check. The timeout message
        // carries the last toast to show what went wrong.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            settle();
            if (condition.getAsBoolean()) return;
        }
        throw new AssertionError("Timed out; last toast: " + ShadowToast.getTextOfLatestToast());
    }

    /** The next activity the screen starts, once its background work has handed it on. */
    private static Intent started(Activity activity) throws Exception {
        // Polls the same way until the activity has started something. The shadow hands each
        // started intent out once.
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            settle();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) return intent;
        }
        throw new AssertionError("Nothing was started: " + ShadowToast.getTextOfLatestToast());
    }

    /** A file in files/library with its row, as an import leaves it. */
    private static LibraryDb.LocalFile libraryFile(LibraryDb db, String owner, String name, String mime, String content) throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "library");
        folder.mkdirs();
        // The stored name is a fresh id plus the original extension, so "Wash manual.pdf" is
        // stored as the id followed by ".pdf".
        String stored = IncomingFiles.newId() + name.substring(name.lastIndexOf('.'));
        Files.write(new File(folder, stored).toPath(), content.getBytes(StandardCharsets.UTF_8));
        // The size is the character count, which matches the byte count for the ASCII contents
        // used here.
        return db.file(db.addFile(owner, name, stored, mime, content.length()));
    }

    /** What another app sees when it opens the Uri: the name and type, and the bytes it returns. */
    private static byte[] handedOn(Activity activity, Uri uri, String name, String mime) throws Exception {
        // The Uri must come from the app's own provider.
        assertEquals("com.welritia.app.files", uri.getAuthority());
        ContentResolver resolver = activity.getContentResolver();
        byte[] bytes;
        // Reads the bytes first, so the SIZE column can be checked against the exact count
        // received.
        try (InputStream in = resolver.openInputStream(uri)) { bytes = in.readAllBytes(); }
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(name, cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(bytes.length, cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        // The type must come from the provider's getType, not only from the intent.
        assertEquals(mime, resolver.getType(uri));
        return bytes;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Lets library work and the main looper run until both are idle. */
    static void settle() throws Exception {
        // Four rounds, so work the looper posts that starts more library work, and the other way
        // round, is drained too. Each round queues a marker task, waits until it reports done,
        // then advances the main looper by 300 ms.
        for (int i = 0; i < 4; i++) {
            LibraryWork.Task<Object> marker = LibraryWork.start("settle", () -> null, true);
            while (!marker.done()) Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
    }
}
