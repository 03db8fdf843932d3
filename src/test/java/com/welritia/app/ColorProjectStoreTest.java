/*
 * Checks ColorProjectStore's revision checks, its handling of purged projects and its
 * all-or-nothing exchange import, plus ColorPackExchange's refusal of malformed packs. All of this
 * runs against a LibraryDb opened on the Robolectric application. A save passes the revision the
 * caller last saw and returns the next one, starting from 0 for a project that was never saved. A
 * refused write is not lost: it is kept as a recovered copy under a new id.
 */
package com.welritia.app;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColorProjectStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Trace: saving with 0 returns 1, and saving a newer copy with 1 returns 2. A second copy
     * saved with 1 while 2 is stored is refused. The stored document stays at revision 2 with
     * "newer", and "mine" survives as a dirty draft under a new id, titled with " (recovered)".
     */
    @Test public void saveWithAStaleRevisionIsRefusedAndKeptAsADraft() throws Exception {
        try (LibraryDb db = new LibraryDb(context)) {
            ColorProject project = StageLighting.blank("Club night");
            assertEquals(1, ColorProjectStore.save(db, project, 0));
            ColorProject newer = project.copy(); newer.data.put("notes", "newer");
            assertEquals(2, ColorProjectStore.save(db, newer, 1));
            ColorProject stale = project.copy(); stale.data.put("notes", "mine");
            try { ColorProjectStore.save(db, stale, 1); fail(); }
            catch (IllegalStateException expected) { assertTrue(expected.getMessage().startsWith("A newer version exists")); }

            ColorProjectStore.Entry saved = ColorProjectStore.get(db, project.idValue());
            assertEquals(2, saved.revision);
            assertEquals("newer", new JSONObject(saved.document).getString("notes"));
            // The recovered copy is the only listed entry other than the original, and the check
            // expects it first.
            ColorProjectStore.Entry kept = ColorProjectStore.list(db, false).get(0);
            assertNotEquals(project.idValue(), kept.id);
            assertTrue(kept.dirty);
            assertEquals("Club night (recovered)", kept.title);
            assertEquals("mine", ColorProjectStore.state(kept.draft).data.getString("notes"));
        }
    }

    @Test public void aPurgedProjectStaysPurged() throws Exception {
        try (LibraryDb db = new LibraryDb(context)) {
            ColorProject project = StageLighting.blank("Gone");
            ColorProjectStore.save(db, project, 0);
            // The exchange is taken before the delete, so it still holds the project and can later
            // be used to try to restore it.
            JSONObject exchange = ColorProjectStore.exchange(db);
            ColorProjectStore.deleteScene(db, project.idValue());
            assertTrue(ColorProjectStore.purged(db, project.idValue()));
            assertTrue(ColorProjectStore.list(db, false).isEmpty());

            // An editor still open on it autosaves into a recovered copy, and saves are refused.
            String session = new JSONObject().put("session_id", "editor").put("project", project.data)
                    .put("revision", 1).toString();
            // An autosave from an editor still open on the purged project goes to a different id,
            // not back under the purged one.
            assertNotEquals(project.idValue(), ColorProjectStore.draft(db, session));
            for (int revision : new int[]{0, 1}) {
                try { ColorProjectStore.save(db, project, revision); fail(); }
                catch (IllegalStateException expected) { }
            }
            // Neither the exchange ZIP nor a colour pack brings it back under its id.
            ColorProjectStore.importExchange(db, exchange, true);
            // The pack applies one palette, yet the old id still holds a deleted entry with no
            // document, so the palette does not land under the purged id.
            assertEquals(1, ColorPackExchange.apply(db, List.of(project)));
            assertTrue(ColorProjectStore.get(db, project.idValue()).deleted);
            assertNull(ColorProjectStore.get(db, project.idValue()).document);
        }
    }

    @Test public void anExchangeWithABadEntryIsRefusedBeforeAnythingIsWritten() throws Exception {
        try (LibraryDb db = new LibraryDb(context)) {
            ColorProject good = StageLighting.blank("Good");
            // The draft gets a fresh id while its project keeps the good palette's id, which is
            // the mismatch the import rejects.
            JSONObject bad = new JSONObject().put("id", ColorProject.id())
                    .put("state", new JSONObject().put("project", good.data).put("revision", 0));
            JSONObject exchange = new JSONObject().put("format", "lighting-color-projects").put("schema_version", 1)
                    .put("projects", new JSONArray().put(new JSONObject().put("id", good.idValue())
                            .put("revision", 1).put("document", good.data)))
                    .put("drafts", new JSONArray().put(bad));
            try { ColorProjectStore.importExchange(db, exchange, true); fail(); }
            catch (IOException expected) { assertEquals("Palette ID does not match its document", expected.getMessage()); }
            // The valid project listed before the bad draft is not stored either, so validation
            // finishes before anything is written.
            assertTrue(ColorProjectStore.list(db, true).isEmpty());
        }
    }

    @Test public void colourPackImportRefusesOversizedForeignEmptyAndDuplicatePacks() throws Exception {
        ColorProject scene = StageLighting.blank("Scene");
        JSONObject pack = ColorPackExchange.document(List.of(scene));
        // LIMIT + 1 zero bytes are rejected on size alone, before any parsing.
        assertRefused(new byte[ColorPackExchange.LIMIT + 1], "Color pack exceeds 2 MB");
        assertRefused(new JSONObject(pack.toString()).put("schema_version", 2), "Unsupported color pack version");
        assertRefused(new JSONObject(pack.toString()).put("projects", new JSONArray()), "A color pack must contain 1–100 palettes");
        assertRefused(new JSONObject(pack.toString()).put("projects", new JSONArray().put(scene.data).put(scene.data)),
                "Duplicate palette ID in pack");
        // A zip of one palette is read back with its title, so the refusals above come from the
        // altered fields and not from the format itself.
        assertEquals("Scene", ColorPackExchange.read(new ByteArrayInputStream(ColorPackExchange.zip(List.of(scene)))).get(0).title());
    }

    private static void assertRefused(Object pack, String message) {
        // fail throws AssertionError, which is an Error and not an Exception, so a pack that is
        // not refused fails the test instead of being caught here.
        byte[] bytes = pack instanceof byte[] ? (byte[]) pack : pack.toString().getBytes(StandardCharsets.UTF_8);
        try { ColorPackExchange.read(new ByteArrayInputStream(bytes)); fail(message); }
        catch (Exception expected) { assertEquals(message, expected.getMessage()); }
    }
}
