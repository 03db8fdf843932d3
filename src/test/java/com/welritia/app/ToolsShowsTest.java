/*
 * Drives the Shows activity through each part of a show. It covers creating, editing, colour
 * marking, archiving and deleting shows, plus calendar hours with notes and pinned documents, the
 * Documents tab, notes, equipment zones and contacts. Shows are read back as a JSON array from
 * LibraryDb through ShowStore, so assertions check what the activity stored, not only what it
 * displays. Pickers, sharing, dialing and chat links are checked through the intents the activity
 * starts, and the test answers picker requests itself. Most tests seed one show with openShow, so
 * stored().getJSONObject(0) is that show.
 */
package com.welritia.app;

import static com.welritia.app.ToolKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;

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
        // An empty list shows the hint text.
        assertTrue(texts(root(shows)).contains("Add your first show with +."));
        tap(shows, "New show");
        type("Show name", "x".repeat(121));
        tap("Save");
        // A 121-character title is refused with a toast, and the editor stays up for the corrected
        // title.
        assertEquals("Check the title field (up to 120 characters)", toast());
        type("Show name", "Arena tour");
        type("Venue", "Hall 1");
        tap("Save");
        // One valid save stores exactly one show.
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
        // The typed hex value is stored as a colour int with full alpha.
        assertEquals(0xFF3366CC, stored().getJSONObject(0).getInt("colour"));

        tap(shows, "Show options");
        tap("Archive show");
        assertTrue(stored().getJSONObject(0).getBoolean("archived"));
        // An archived show leaves the current list, so the empty hint shows again.
        assertTrue(texts(root(shows)).contains("Add your first show with +."));
        // The toggle's label names the list in view and the one it switches to.
        tap(shows, "Current shows. Show archive");
        tap(shows, "Arena tour 2025");
        tap(shows, "Show options");
        tap("Move to current shows");
        assertFalse(stored().getJSONObject(0).getBoolean("archived"));

        // The archive list is still in view, so this toggle goes back to current shows, where the
        // restored show now is.
        tap(shows, "Archived shows. Show current");
        tap(shows, "Arena tour 2025");
        tap(shows, "Show options");
        tap("Delete show");
        press(AlertDialog.BUTTON_POSITIVE);
        // Confirming delete removes the only stored show.
        assertEquals(0, stored().length());
    }

    @Test public void calendarHoursTakeNotesAndPinnedDocumentsWhichOpenShareDownloadAndGo() throws Exception {
        ShowsActivity shows = openShow("Festival");
        tap(shows, "Calendar");
        tap(shows, "Calendar period");
        type("From hour", "7");
        tap("Save");
        JSONObject period = stored().getJSONObject(0).getJSONObject("period");
        // From hour 7 must give a stored period with a T07:00 time part.
        assertTrue(period.toString(), period.toString().contains("T07:00"));
        tap(shows, "Hour ");
        tap("Edit note");
        type("Note", "Load in");
        tap("Save");
        assertTrue(texts(root(shows)).contains("Load in"));

        // Pin a document from the device: the test answers as the system picker would.
        File plot = new File(shows.getCacheDir(), "plot.pdf");
        // A small file in the cache directory, to be handed back as the picker's answer.
        Files.write(plot.toPath(), "%PDF-1.4 plot".getBytes(StandardCharsets.UTF_8));
        tap(shows, "Hour ");
        tap("From device");
        // Pinning from the device opens ACTION_OPEN_DOCUMENT, and the reply returns the file's
        // URI.
        Intent request = shadowOf(shows).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        shadowOf(shows).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(plot)));
        settle();
        assertEquals("Document pinned", toast());
        JSONObject show = stored().getJSONObject(0);
        String pinned = show.getJSONArray("files").getJSONObject(0).getString("id");
        // The document is listed in the show's files and pinned to the hour by its id inside days.
        assertTrue(show.getJSONObject("days").toString().contains(pinned));

        // A second document from the File browser, in the Documents tab.
        try (LibraryDb db = new LibraryDb(shows)) {
            // Writes the file where ShowStore keeps binaries and registers it in LibraryDb under
            // the __library__ key, so it can be picked from the File Browser.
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
        // The view intent's URI must be readable through the content resolver and return the
        // file's bytes.
        try (InputStream opened = shows.getContentResolver().openInputStream(view.getData())) {
            assertEquals("Rider", new String(opened.readAllBytes(), StandardCharsets.UTF_8));
        }
        tap(shows, "Rider.txt");
        tap("Share file");
        // Sharing starts an intent whose wrapped send intent streams the same URI the viewer got.
        Intent send = shadowOf(shows).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(view.getData(), send.getParcelableExtra(Intent.EXTRA_STREAM));
        tap(shows, "Rider.txt");
        tap("Download");
        settle();
        // Download names the saved file in the toast.
        assertEquals("Saved to Downloads: Rider.txt", toast());
        tap(shows, "Rider.txt");
        tap("Remove from show");
        press(AlertDialog.BUTTON_POSITIVE);
        // Removing the rider from the show leaves only the pinned plot in its files.
        assertEquals(1, stored().getJSONObject(0).getJSONArray("files").length());
    }

    @Test public void notesAreAddedEditedSharedCopiedAndPasted() throws Exception {
        ShowsActivity shows = openShow("Club night");
        tap(shows, "Notes");
        tap(shows, "Add note");
        tap("Save");
        // A note with empty text is refused with an error on the Note field.
        assertEquals("Enter a note", field(dialog(), "Note").getError().toString());
        type("Title", "Focus");
        type("Note", "Spots on the drum riser");
        tap("Save");
        tap(shows, "Focus");
        tap("Edit");
        type("Note", "Spots on the riser");
        tap("Save");
        // Editing replaces the text of the first stored note.
        assertEquals("Spots on the riser", note(0).getString("text"));

        tap(shows, "Focus");
        tap("Share");
        Intent send = shadowOf(shows).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the title, a blank line, then the note.
        assertEquals("Focus\n\nSpots on the riser", send.getStringExtra(Intent.EXTRA_TEXT));
        tap(shows, "Focus");
        tap("Copy");
        assertEquals("Note text copied", toast());
        ClipboardManager clipboard = shows.getSystemService(ClipboardManager.class);
        // Copy puts only the note text on the clipboard, without the title.
        assertEquals("Spots on the riser", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        clipboard.setPrimaryClip(ClipData.newPlainText("", "Haze at 30%"));
        tap(shows, "Focus");
        tap("Paste");
        // Paste fills the Note field of the edit dialog with the clipboard text.
        assertEquals("Haze at 30%", field(dialog(), "Note").getText().toString());
        tap("Save");
        assertEquals("Haze at 30%", note(0).getString("text"));
        // The edit and the paste changed the one note in place, and no second note was added.
        assertEquals(1, stored().getJSONObject(0).getJSONArray("notes").length());
    }

    @Test public void equipmentGoesIntoZonesWithCheckedQuantitiesLinkedFixturesAndTotals() throws Exception {
        String fixture;
        try (LibraryDb db = new LibraryDb(RuntimeEnvironment.getApplication())) {
            fixture = db.createFixture("Robe", "Spiider", "");
            db.setModeDetails(db.addMode(fixture, "Standard"), 20, "", "", false);
            // Seeds a 20-channel mode and a 500 W power spec, which Totals uses below.
            db.importSpec(fixture, "Power consumption", "500 W", 0);
        }
        ShowsActivity shows = openShow("Tour");
        tap(shows, "Equipment");
        tap(shows, "Add equipment");
        type("Search", "Spiider");
        pick(0);
        tap("Equipment zone");
        tap("New zone");
        type("Zone name", "Front truss");
        tap("Save");
        // Creating a zone also selects it in the equipment dialog.
        assertEquals("Front truss", ((Button) view(dialog(), "Equipment zone")).getText().toString());
        // 0 and 10000 fall outside 1 to 9999, and "many" is not a number; each gets the same field
        // error.
        for (String refused : new String[]{"0", "10000", "many"}) {
            type("Quantity", refused);
            tap("Save");
            assertEquals("Enter a quantity from 1 to 9999", field(dialog(), "Quantity").getError().toString());
        }
        type("Quantity", "12");
        tap("Save");
        // The saved row records the quantity, the zone as its location, and the linked fixture id.
        JSONObject row = stored().getJSONObject(0).getJSONArray("rig").getJSONObject(0);
        assertEquals(12, row.getInt("quantity"));
        assertEquals("Front truss", row.getString("location"));
        assertEquals(fixture, row.getString("fixture"));

        tap(shows, "Zone options: Front truss");
        tap("Rename zone");
        type("Zone name", "FOH truss");
        tap("Save");
        // Renaming the zone rewrites the location stored on its rows.
        assertEquals("FOH truss", stored().getJSONObject(0).getJSONArray("rig").getJSONObject(0).getString("location"));

        // A linked fixture opens its card.
        shows.getWindow().getDecorView().findViewWithTag("equipment_item:" + row.getString("id")).performClick();
        Intent card = shadowOf(shows).getNextStartedActivityForResult().intent;
        assertEquals(fixture, card.getStringExtra("open_fixture"));

        tap(shows, "Totals");
        settle();
        // 12 × 500 W gives 6.00 kW, and 12 × 20 channels gives 240 DMX slots.
        assertTrue(texts(dialog()), texts(dialog()).contains("12 fixtures · 6.00 kW\n240 DMX slots"));

        // Its fixture leaves the catalogue: the entry keeps its name and is linked to another.
        try (LibraryDb db = new LibraryDb(shows)) { db.deleteFixture(fixture); }
        shows.onBackPressed();
        idle();
        tap(shows, "Equipment");
        // With its fixture gone from the catalogue, the row keeps its name and is marked as not in
        // the catalogue.
        assertTrue(texts(root(shows)).contains("Robe Spiider\nNot in catalogue"));
        tap(shows, "Robe Spiider");
        tap("Link fixture");
        type("Search", "Demo Fixture");
        pick(0);
        tap("Save");
        // Linking replaces the row's fixture id with the demo fixture's id.
        assertEquals(DemoLibrary.ID, stored().getJSONObject(0).getJSONArray("rig").getJSONObject(0).getString("fixture"));
    }

    @Test public void contactsDialAndOpenTheirChat() throws Exception {
        ShowsActivity shows = openShow("Gala");
        tap(shows, "Contacts");
        tap(shows, "Add contact");
        type("Name", "Sam");
        type("Role", "Rigger");
        type("Phone", "+49 30 1234");
        type("Messenger", "@sam_rigs");
        tap("Save");
        tap(shows, "Open chat: @sam_rigs");
        Intent chat = shadowOf(shows).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        // The leading @ is dropped, and the handle becomes the domain of the resolve link.
        assertEquals("tg://resolve?domain=sam_rigs", chat.getDataString());
        tap(shows, "Sam");
        tap("Dial +49 30 1234");
        Intent dial = shadowOf(shows).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Dial starts ACTION_DIAL with the phone, as typed, in the URI's scheme-specific part.
        assertEquals("+49 30 1234", dial.getData().getSchemeSpecificPart());
        tap("Open chat");
        assertEquals("tg://resolve?domain=sam_rigs", shadowOf(shows).getNextStartedActivity().getDataString());
        tap("Edit contact");
        type("Messenger", "not a link");
        tap("Save");
        tap(shows, "Open chat: not a link");
        // A messenger value that is neither a handle nor a chat link gives this toast when its
        // chat is opened.
        assertEquals("Enter a Telegram @username or a chat link", toast());
    }

    private static JSONObject note(int index) throws Exception {
        return stored().getJSONObject(0).getJSONArray("notes").getJSONObject(index);
    }

    /** Opens the Shows tile and the show of this title, saved beforehand. */
    private static ShowsActivity openShow(String title) throws Exception {
        try (LibraryDb db = new LibraryDb(RuntimeEnvironment.getApplication())) {
            // The show is saved before the activity opens so that the list shows it; tapping its
            // title then opens it.
            ShowStore.save(db, ShowStore.newShow(title, "", ""));
        }
        ShowsActivity shows = open("shows", ShowsActivity.class);
        tap(shows, title);
        return shows;
    }

    private static JSONArray stored() throws Exception {
        // Opens a fresh database on each call and reads the shows through ShowStore.all, so the
        // result reflects what the activity has committed; try-with-resources closes the database
        // after the read.
        try (LibraryDb db = new LibraryDb(RuntimeEnvironment.getApplication())) {
            return ShowStore.all(db.getReadableDatabase());
        }
    }
}
