/*
 * Checks the Continue tile, which reopens the last document the user worked in. Each visit to a
 * fixture, a Builder project, a show or the FOH planner replaces the previous one as the target.
 * continued() opens the tile, waits for ContinueActivity to finish, and returns the intent it
 * started, or null, with a toast saying why.
 */
package com.welritia.app;

import static com.welritia.app.ToolKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToolsContinueTest {
    /**
     * The show is saved and the database closed before any screen reads it; the visits then run in
     * order, and each check reads the target the latest visit left.
     */
    @Test public void continueReopensTheLastFixtureBuilderProjectShowOrFohSetup() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String fixture = DemoLibrary.ID, show; // the demo fixture comes with its Builder project
        try (LibraryDb db = new LibraryDb(app)) {
            JSONObject festival = ShowStore.newShow("Festival", "", "");
            ShowStore.save(db, festival);
            show = festival.getString("id");
        }
        Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("open_fixture", fixture)).setup();
        // settle() gives the main screen's pending work time to reach the main thread before the
        // tile is asked.
        settle();
        Intent resumed = continued();
        assertEquals(MainActivity.class.getName(), resumed.getComponent().getClassName());
        assertEquals(fixture, resumed.getStringExtra("open_fixture"));

        Robolectric.buildActivity(FixtureBuilderActivity.class, new Intent().putExtra("fixture_id", fixture))
                .setup().pause();
        resumed = continued();
        assertEquals(FixtureBuilderActivity.class.getName(), resumed.getComponent().getClassName());
        assertEquals(fixture, resumed.getStringExtra("fixture_id"));

        Robolectric.buildActivity(ShowsActivity.class, new Intent().putExtra("show_id", show)).setup();
        resumed = continued();
        assertEquals(ShowsActivity.class.getName(), resumed.getComponent().getClassName());
        assertEquals(show, resumed.getStringExtra("show_id"));

        Robolectric.buildActivity(FohPlannerActivity.class).setup().pause();
        resumed = continued();
        assertEquals(FohPlannerActivity.class.getName(), resumed.getComponent().getClassName());
    }

    @Test public void continueSaysWhenThereIsNothingOrItIsGone() throws Exception {
        assertNull(continued());
        assertEquals("Open a library, fixture, Stage project, show or FOH calculation first.", toast());
        // newShow only builds the record, so this id names a show the tile cannot find.
        String show = ShowStore.newShow("Gala", "", "").getString("id"); // never saved
        ContinueWork.remember(RuntimeEnvironment.getApplication(), "show", show, "Gala");
        assertNull(continued());
        assertEquals("The last document is no longer available.", toast());
    }

    /** Taps the Continue tile and waits for what it opens; null when it opened nothing. */
    private static Intent continued() throws Exception {
        // Cleared so that toast() returns only a message from this run.
        ShadowToast.reset();
        ContinueActivity resume = open("continue", ContinueActivity.class);
        // Polls for up to 200 × 25 ms = 5 s, idling the main looper each round so results posted
        // from other threads are delivered; the assertion below fails if the screen never
        // finishes.
        for (int i = 0; i < 200 && !resume.isFinishing(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(resume.isFinishing());
        // Null when the tile finished without starting anything.
        return shadowOf(resume).getNextStartedActivity();
    }
}
