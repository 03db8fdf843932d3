/*
 * Stores, for each fixture ID, which library project and file back its chart, in the SQLite table
 * fixture_chart_sources, and builds a readable label for it. get reads a row and set validates and
 * upserts one. key falls back to the fixture ID when no row exists. label resolves the project
 * JSON and caches the last parsed result, and selectFile checks a library file, opens it and
 * records it within one transaction.
 */
package com.welritia.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;

/** Persisted chart source assignments keyed by fixture ID. */
final class ChartSources {
    /**
     * A single-entry label cache shared across calls; label is synchronized because it reads and
     * writes these three fields.
     */
    private static String cachedKey = "";
    private static String cachedJson = "";
    private static String cachedLabel = "";

    /**
     * IF NOT EXISTS lets this run on every database open without failing on an existing table.
     */
    static void create(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS fixture_chart_sources("
                + "fixture_id TEXT PRIMARY KEY,project_key TEXT NOT NULL,"
                + "source_stored TEXT NOT NULL DEFAULT '',"
                + "source_label TEXT NOT NULL DEFAULT '')");
    }

    static final class Source {
        final String fixture, key, stored, label;
        Source(String fixture, String key, String stored, String label) {
            this.fixture = fixture; this.key = key;
            this.stored = stored; this.label = label;
        }
    }

    static Source get(LibraryDb library, String fixture) {
        try (Cursor cursor = library.getReadableDatabase().rawQuery(
                "SELECT project_key,source_stored,source_label "
                + "FROM fixture_chart_sources WHERE fixture_id=?",
                new String[]{fixture})) {
            // Null means no source row exists; callers fall back to the fixture ID.
            if (!cursor.moveToFirst()) return null;
            return new Source(fixture, cursor.getString(0),
                    cursor.getString(1), cursor.getString(2));
        }
    }

    /** Project key for the fixture, or the fixture ID itself when no source is stored. */
    static String key(LibraryDb library, String fixture) {
        Source source = get(library, fixture);
        return source == null ? fixture : source.key;
    }

    static void set(LibraryDb library, Source source) {
        // The fixture must exist, the key must be 1 to 160 characters long and the label at most
        // 512. Because fixture_id is the primary key, CONFLICT_REPLACE overwrites any earlier
        // source, and a result of -1 becomes an exception.
        if (!library.fixtureExists(source.fixture))
            throw new IllegalArgumentException("Fixture no longer exists");
        if (source.key.isEmpty() || source.key.length() > 160
                || source.label.length() > 512)
            throw new IllegalArgumentException("Invalid chart source");
        ContentValues values = new ContentValues();
        values.put("fixture_id", source.fixture);
        values.put("project_key", source.key);
        values.put("source_stored", source.stored);
        values.put("source_label", source.label);
        if (library.getWritableDatabase().insertWithOnConflict("fixture_chart_sources",
                null, values, SQLiteDatabase.CONFLICT_REPLACE) < 0)
            throw new IllegalStateException("Could not select chart source");
    }

    static synchronized String label(LibraryDb library, String key) {
        // The key is looked up as a fixture ID first; without a row it is used directly as the
        // project key.
        Source source = get(library, key);
        String projectKey = source == null ? key : source.key;
        String json = library.builderProject(projectKey);
        // The message for a missing project depends on whether a source row exists.
        if (json.isEmpty())
            return source == null ? "Not selected" : "Unavailable · choose another";
        // The cache hits only when both the key and the exact JSON text match, so an edited
        // project is parsed again.
        if (projectKey.equals(cachedKey) && json.equals(cachedJson)) return cachedLabel;
        try {
            LibraryIdentity identity = LibraryIdentity.from(
                    new FixtureProject(new JSONObject(json)));
            cachedLabel = identity.title() + " · " + identity.detail();
            cachedKey = projectKey; cachedJson = json;
            return cachedLabel;
        } catch (Exception error) {
            // Parse failures are not cached and are tried again on the next call.
            return "Unreadable library · choose another";
        }
    }

    static String selectFile(Context context, LibraryDb library, String fixture,
            LibraryDb.LocalFile file) throws Exception {
        LibraryDb.LocalFile current = null;
        // The file must be one of those assigned to this fixture, matched by id.
        for (LibraryDb.LocalFile item : library.files(fixture))
            if (item.id == file.id) current = item;
        if (current == null)
            throw new IllegalArgumentException("Assign this library file to the fixture first");
        if (!BuilderProjects.canOpen(current))
            throw new IllegalArgumentException("Choose a MA3 XML or GDTF file.");
        // openFile and set share one transaction; if either throws, endTransaction runs without
        // success, so writes made through this database are rolled back.
        SQLiteDatabase db = library.getWritableDatabase();
        db.beginTransaction();
        try {
            String key = BuilderProjects.openFile(context, library, current);
            set(library, new Source(fixture, key,
                    current.storedName, current.displayName));
            db.setTransactionSuccessful();
            return key;
        } finally {
            db.endTransaction();
        }
    }
}
