package com.welritia.app;

import static com.welritia.app.ToolKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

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

    private static JSONArray stored() throws Exception {
        try (LibraryDb db = new LibraryDb(RuntimeEnvironment.getApplication())) {
            return ShowStore.all(db.getReadableDatabase());
        }
    }
}
