/*
 * Exercises the Settings Organise commands that start DataBackupActivity: exchange export and
 * import, full backup and restore, recovery actions, sharing and starting a fresh library. Each
 * command is reached by tag from the home console, optionally narrowed by a scope picked in a list
 * dialog, and the started intent is built into a real DataBackupActivity. The screen's file picker
 * is answered with cache-dir files, and done waits until the screen reports through a toast, a new
 * dialog or finishing. Library state is checked through short-lived LibraryDb handles after each
 * step.
 */
package com.welritia.app;

import static com.welritia.app.HomeConsoleTest.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings → Organise from the home console: exchange ZIP, full backup, recovery, share and a fresh library. */
@RunWith(RobolectricTestRunner.class)
public class HomeDataBackupTest {
    @Test public void theExchangeZipIsExportedAndImportedBackAndTheBeforeImportCopyRestoredAndSaved() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        String spot;
        // createFixture returns the new fixture's id, used for the renames and name lookups that
        // follow.
        try (LibraryDb db = new LibraryDb(home)) { spot = db.createFixture("Acme", "Spot 575", "rig"); }
        File zip = new File(home.getCacheDir(), "exchange.zip"), copy = new File(home.getCacheDir(), "copy.zip");
        DataBackupActivity screen = organise(home, "settings_export", 0); // App content
        answer(screen, zip);
        assertEquals("Backup saved", ShadowToast.getTextOfLatestToast());
        // The export screen finishes once the archive is written.
        assertTrue(screen.isFinishing());

        // Renaming after export leaves the archive and the library with differing names for the
        // same id, which the import preview lists as a match.
        rename(home, spot, "Spot renamed");
        screen = organise(home, "settings_import", 0);
        answer(screen, zip);
        AlertDialog preview = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Import preview", shadowOf(preview).getTitle().toString());
        assertTrue(Views.texts(preview.getWindow().getDecorView()).contains("Matching ID: Acme Spot 575"));
        // Keep my records leaves the local name, yet the screen still returns OK with CHANGED set.
        tap(screen, preview.getButton(AlertDialog.BUTTON_NEUTRAL)); // Keep my records
        assertEquals("Spot renamed", name(home, spot));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra(DataBackupActivity.CHANGED, false));

        screen = organise(home, "settings_import", 0);
        answer(screen, zip);
        // Updating takes the archived name and keeps the previous library as a before-import copy.
        tap(screen, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)); // Update from archive
        assertEquals("Import complete. The previous library was saved as a backup.", ShadowToast.getTextOfLatestToast());
        assertEquals("Spot 575", name(home, spot));

        // Restoring that copy brings the renamed record back.
        screen = recovery(home, "Restore before last import");
        tap(screen, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)); // Restore
        assertEquals("Backup restored", ShadowToast.getTextOfLatestToast());
        assertEquals("Spot renamed", name(home, spot));
        screen = recovery(home, "Save recovery copy");
        answer(screen, copy);
        // The saved recovery copy must be byte-identical to before-import.zip in the app's files
        // dir.
        assertArrayEquals(Files.readAllBytes(new File(home.getFilesDir(), "before-import.zip").toPath()), Files.readAllBytes(copy.toPath()));
    }

    @Test public void aFullBackupIsCreatedAndRestoredAndWrongArchivesAreRefused() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        String spot;
        try (LibraryDb db = new LibraryDb(home)) { spot = db.createFixture("Acme", "Spot 575", "rig"); }
        File full = new File(home.getCacheDir(), "full.zip"), zip = new File(home.getCacheDir(), "exchange.zip"),
                bare = new File(home.getCacheDir(), "bare.zip");
        // Full backup and restore show no scope list, so -1 skips the list pick.
        DataBackupActivity screen = organise(home, "settings_backup", -1);
        answer(screen, full);
        assertEquals("Full backup saved", ShadowToast.getTextOfLatestToast());
        // An exchange archive is also made here for the refusal checks below.
        answer(organise(home, "settings_export", 0), zip);

        rename(home, spot, "Spot renamed");
        screen = organise(home, "settings_restore", -1);
        answer(screen, full);
        AlertDialog preview = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Restore backup", shadowOf(preview).getTitle().toString());
        tap(screen, preview.getButton(AlertDialog.BUTTON_POSITIVE)); // Restore
        assertEquals("Backup restored", ShadowToast.getTextOfLatestToast());
        assertEquals("Spot 575", name(home, spot));

        // A ZIP holding only specs.csv lacks fixtures.csv and so is refused as an exchange
        // archive.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(bare))) {
            out.putNextEntry(new ZipEntry("specs.csv"));
            out.write("fixture_id,name,value\n".getBytes(StandardCharsets.UTF_8));
        }
        // The rename marks the library so each refusal can be shown to leave it untouched.
        rename(home, spot, "Spot renamed");
        Object[][] refusals = {{"settings_import", full, "This is a full backup. Use Restore instead."},
                {"settings_restore", zip, "This is an exchange archive. Use Import instead."},
                {"settings_import", bare, "Archive does not contain fixtures.csv"}};
        for (Object[] refusal : refusals) {
            // Import asks for a scope, here 0, while restore does not.
            screen = organise(home, (String) refusal[0], refusal[0].equals("settings_import") ? 0 : -1);
            answer(screen, (File) refusal[1]);
            assertEquals(refusal[2], ShadowToast.getTextOfLatestToast());
            assertTrue(screen.isFinishing());
            assertEquals("Spot renamed", name(home, spot));
        }
    }

    @Test public void contentLayoutThemeAndBackupAreSharedAThemeTravelsAndAFreshLibraryStarts() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each row pairs the shared file name with a marker its content must hold; the first three
        // come from the share dialog by scope index, the full backup from the recovery options.
        String[][] shares = {{"lighting-library-exchange.zip", "fixtures.csv"}, {"console-layout.json", "lighting-assistant-console"},
                {"theme.json", "lighting-assistant-theme"}, {"lighting-assistant-full-backup.zip", "database.sqlite"}};
        for (int scope = 0; scope < shares.length; scope++) {
            DataBackupActivity screen = scope < 3 ? organise(home, "settings_share", scope) : recovery(home, "Share full backup");
            // Sharing needs no picker, so the test waits up to 10 s for the screen to finish.
            until(screen::isFinishing, 10000);
            // The share intent is wrapped in a chooser, and the inner send carries the content Uri
            // in EXTRA_STREAM.
            Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals(shares[scope][0], stream.getLastPathSegment());
            assertEquals(shares[scope][0].endsWith("json") ? "application/json" : "application/zip", send.getType());
            // ISO-8859-1 maps each byte to one char, so markers inside ZIP bytes can still be
            // found with contains.
            String content = new String(home.getContentResolver().openInputStream(stream).readAllBytes(), StandardCharsets.ISO_8859_1);
            assertTrue(shares[scope][0], content.contains(shares[scope][1]));
        }

        File theme = new File(home.getCacheDir(), "theme.json");
        String before = ThemeStore.current(home).name;
        // Scope 2 picks the theme in both the export and import lists.
        answer(organise(home, "settings_export", 2), theme);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        DataBackupActivity screen = organise(home, "settings_import", 2);
        answer(screen, theme);
        tap(screen, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)); // Import
        assertEquals("Imported", ShadowToast.getTextOfLatestToast());
        // Importing a theme with the current name stores it with " 2" appended, and that copy
        // becomes current.
        assertEquals(before + " 2", ThemeStore.current(home).name);

        // An extra fixture ensures the fresh library visibly drops existing records.
        try (LibraryDb db = new LibraryDb(home)) { db.createFixture("Acme", "Spot 575", "rig"); }
        screen = recovery(home, "Start a fresh library");
        tap(screen, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)); // Start fresh
        assertTrue(screen.isFinishing());
        try (LibraryDb db = new LibraryDb(home)) {
            // Start fresh leaves only the demo fixture.
            assertEquals(1, db.fixtures().size());
            assertEquals("Demo Fixture", db.fixtures().get(0).name);
        }
        Intent result = shadowOf(screen).getResultIntent();
        // The RESET extra in the result is what the home screen reacts to.
        assertTrue(result.getBooleanExtra(DataBackupActivity.RESET, false));
        // The home screen lands on the fixtures of the fresh library.
        shadowOf(home).receiveResult(screen.getIntent(), Activity.RESULT_OK, result);
        assertTrue(((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0) instanceof FixtureCatalogScreen);
    }

    /** Taps an Organise command on the Settings page of the home console and builds the screen it starts. */
    static DataBackupActivity organise(MainActivity home, String command, int scope) throws Exception {
        // The settings_tabs tag marks the Settings page, which is opened only when absent so
        // repeated calls reuse it.
        if (home.getWindow().getDecorView().findViewWithTag("settings_tabs") == null) {
            Views.find(home, "Settings").performClick();
            Views.find(home, "Organise").performClick();
        }
        // A null command means a list dialog is already showing, as after the recovery options
        // button.
        if (command != null) home.getWindow().getDecorView().findViewWithTag(command).performClick();
        if (scope >= 0) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(scope);
        // Consumes the started-for-result intent and builds it into the activity; settle lets its
        // startup work run.
        Intent started = shadowOf(home).getNextStartedActivityForResult().intent;
        DataBackupActivity screen = Robolectric.buildActivity(DataBackupActivity.class, started).setup().get();
        HomeConsoleTest.settle();
        return screen;
    }

    /** Opens Backup & recovery options and picks the entry. */
    static DataBackupActivity recovery(MainActivity home, String entry) throws Exception {
        Views.find(home, "Backup & recovery options").performClick();
        // Entries are found by label in the latest list dialog, so their order does not matter.
        return organise(home, null, HomeConsoleTest.labels().indexOf(entry));
    }

    /** Answers the screen's file picker with the file, as the system picker would, and waits for its work. */
    static void answer(Activity screen, File file) throws Exception {
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Unlike the settle-based version in HomeConsoleTest, this waits until the screen reports.
        done(screen);
    }

    /**
     * Clicks a dialog button, drains the main looper, then waits for the screen's work to report.
     */
    static void tap(Activity screen, View button) throws Exception {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        done(screen);
    }

    /** Waits until the screen's work reports: a toast, a new dialog or the screen closing. */
    static void done(Activity screen) throws Exception {
        // The current dialog and toast count are captured before waiting, so any change from them,
        // or finishing, ends the wait; otherwise it gives up after 10 s.
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        int toasts = ShadowToast.shownToastCount();
        until(() -> screen.isFinishing() || ShadowToast.shownToastCount() > toasts
                || ShadowAlertDialog.getLatestAlertDialog() != progress, 10000);
    }

    /**
     * Reads the stored name through a fresh database handle that is closed after the read.
     */
    static String name(Activity screen, String fixture) {
        try (LibraryDb db = new LibraryDb(screen)) { return db.fixture(fixture).name; }
    }

    static void rename(Activity screen, String fixture, String name) {
        // Passes the same other values used by createFixture, changing only the name.
        try (LibraryDb db = new LibraryDb(screen)) { db.updateFixture(fixture, "Acme", name, "rig"); }
    }
}
