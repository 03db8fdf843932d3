package com.welritia.app;

import static com.welritia.app.ToolKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ToolsShowsTest {
    @Test public void showIsCreatedEditedMarkedArchivedRestoredAndDeleted() throws Exception {
        ShowsActivity shows = open("shows", ShowsActivity.class);
        assertTrue(texts(root(shows)).contains("Add your first show with +."));
        tap(shows, "New show");
        type("Show name", "x".repeat(121));
        tap("Save");
        assertEquals("Check the title field (up to 120 characters)", toast());
        type("Show name", "Arena tour");
        type("Venue", "Hall 1");
        tap("Save");
        assertEquals(1, stored().length());

        tap(shows, "Show options");
        tap("Edit show");
        type("Show name", "Arena tour 2025");
        tap("Save");
        assertEquals("Arena tour 2025", stored().getJSONObject(0).getString("title"));

        tap(shows, "Show options");
        tap("Colour mark");
        pick(1);
        type("Hex color", "#3366CC");
        tap("Apply");
        assertEquals(0xFF3366CC, stored().getJSONObject(0).getInt("colour"));

        tap(shows, "Show options");
        tap("Archive show");
        assertTrue(stored().getJSONObject(0).getBoolean("archived"));
        assertTrue(texts(root(shows)).contains("Add your first show with +."));
        tap(shows, "Current shows. Show archive");
        tap(shows, "Arena tour 2025");
        tap(shows, "Show options");
        tap("Move to current shows");
        assertFalse(stored().getJSONObject(0).getBoolean("archived"));

        tap(shows, "Archived shows. Show current");
        tap(shows, "Arena tour 2025");
        tap(shows, "Show options");
        tap("Delete show");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, stored().length());
    }

    @Test public void calendarHoursTakeNotesAndPinnedDocumentsWhichOpenShareDownloadAndGo() throws Exception {
        ShowsActivity shows = openShow("Festival");
        tap(shows, "Calendar");
        tap(shows, "Calendar period");
        type("From hour", "7");
        tap("Save");
        JSONObject period = stored().getJSONObject(0).getJSONObject("period");
        assertTrue(period.toString(), period.toString().contains("T07:00"));
        tap(shows, "Hour ");
        tap("Edit note");
        type("Note", "Load in");
        tap("Save");
        assertTrue(texts(root(shows)).contains("Load in"));

        // Pin a document from the device: the test answers as the system picker would.
        File plot = new File(shows.getCacheDir(), "plot.pdf");
        Files.write(plot.toPath(), "%PDF-1.4 plot".getBytes(StandardCharsets.UTF_8));
        tap(shows, "Hour ");
        tap("From device");
        Intent request = shadowOf(shows).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        shadowOf(shows).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(plot)));
        settle();
        assertEquals("Document pinned", toast());
        JSONObject show = stored().getJSONObject(0);
        String pinned = show.getJSONArray("files").getJSONObject(0).getString("id");
        assertTrue(show.getJSONObject("days").toString().contains(pinned));

        // A second document from the File browser, in the Documents tab.
        try (LibraryDb db = new LibraryDb(shows)) {
            File stored = ShowStore.binary(shows, "rider.txt");
            stored.getParentFile().mkdirs();
            Files.write(stored.toPath(), "Rider".getBytes(StandardCharsets.UTF_8));
            db.addFile("__library__", "Rider.txt", "rider.txt", "text/plain", 5);
        }
        shows.onBackPressed();
        idle();
        tap(shows, "Documents");
        tap(shows, "From File Browser");
        pick(0);
        settle();
        assertEquals("Document added", toast());
        tap(shows, "Rider.txt");
        tap("Open file");
        Intent view = shadowOf(shows).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        try (InputStream opened = shows.getContentResolver().openInputStream(view.getData())) {
            assertEquals("Rider", new String(opened.readAllBytes(), StandardCharsets.UTF_8));
        }
        tap(shows, "Rider.txt");
        tap("Share file");
        Intent send = shadowOf(shows).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(view.getData(), send.getParcelableExtra(Intent.EXTRA_STREAM));
        tap(shows, "Rider.txt");
        tap("Download");
        settle();
        assertEquals("Saved to Downloads: Rider.txt", toast());
        tap(shows, "Rider.txt");
        tap("Remove from show");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, stored().getJSONObject(0).getJSONArray("files").length());
    }

    /** Opens the Shows tile and the show of this title, saved beforehand. */
    private static ShowsActivity openShow(String title) throws Exception {
        try (LibraryDb db = new LibraryDb(RuntimeEnvironment.getApplication())) {
            ShowStore.save(db, ShowStore.newShow(title, "", ""));
        }
        ShowsActivity shows = open("shows", ShowsActivity.class);
        tap(shows, title);
        return shows;
    }

    private static JSONArray stored() throws Exception {
        try (LibraryDb db = new LibraryDb(RuntimeEnvironment.getApplication())) {
            return ShowStore.all(db.getReadableDatabase());
        }
    }
}
