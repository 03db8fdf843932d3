/*
 * Stores, validates and imports field notes per fixture in a SQLite table keyed by UUID text. Both
 * save and fromArchive pass through checked, which trims the fields and enforces canonical ids and
 * length limits before a Note is built. list and all read columns in COLUMNS order, which read
 * depends on by index. importNote relies on owner to choose between insert and update.
 */
package com.welritia.app;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

// Field notes attached to fixtures, stored in the library database.
final class FixtureNotes {
    /**
     * Limits count characters after trimming; the notes tab also applies them as input filters.
     */
    static final int TITLE_LIMIT = 100, CONTEXT_LIMIT = 120, TEXT_LIMIT = 8_000;
    static final String TABLE = "fixture_notes", ARCHIVE = "fixture_notes.csv";
    /**
     * read takes columns by position, so this order must stay fixture_id, id, title, mode,
     * firmware, body, updated_at.
     */
    static final String[] COLUMNS = {
            "fixture_id", "id", "title", "mode", "firmware", "body", "updated_at"};

    static final class Note {
        final String fixture;
        final String id, title, mode, firmware, body; final long updatedAt;
        Note(String fixture, String id, String title, String mode, String firmware,
                String body, long updatedAt) {
            this.fixture = fixture;
            this.id = id; this.title = title; this.mode = mode; this.firmware = firmware;
            this.body = body; this.updatedAt = updatedAt;
        }
    }

    static void create(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + "(id TEXT PRIMARY KEY,"
                + " fixture_id TEXT NOT NULL, title TEXT NOT NULL, mode TEXT NOT NULL,"
                + " firmware TEXT NOT NULL, body TEXT NOT NULL, updated_at INTEGER NOT NULL)");
        // The index covers list's filter and sort order, newest first per fixture.
        db.execSQL("CREATE INDEX IF NOT EXISTS fixture_notes_owner"
                + " ON " + TABLE + "(fixture_id,updated_at DESC,id)");
    }

    static List<Note> list(LibraryDb db, String fixture) {
        List<Note> notes = new ArrayList<>();
        // Newest first, with id breaking ties between notes saved in the same millisecond, so the
        // order is stable.
        try (Cursor row = db.getReadableDatabase().query(TABLE, COLUMNS, "fixture_id=?",
                new String[]{fixture}, null, null, "updated_at DESC,id")) {
            while (row.moveToNext()) notes.add(read(row));
        }
        return notes;
    }

    static List<Note> all(LibraryDb db) {
        List<Note> notes = new ArrayList<>();
        // Grouped by fixture, then newest first within each fixture.
        try (Cursor row = db.getReadableDatabase().query(TABLE, COLUMNS, null, null, null, null,
                "fixture_id,updated_at DESC,id")) {
            while (row.moveToNext()) notes.add(read(row));
        }
        return notes;
    }

    private static Note read(Cursor row) {
        return new Note(row.getString(0), row.getString(1), row.getString(2), row.getString(3),
                row.getString(4), row.getString(5), row.getLong(6));
    }

    static void save(LibraryDb db, String fixture, String id, String title, String mode,
            String firmware, String body) {
        // A null id means a new note with a random UUID; both inserts and updates take the current
        // time as updatedAt.
        Note note = checked(fixture, id == null ? UUID.randomUUID().toString() : id,
                title, mode, firmware, body, System.currentTimeMillis());
        // The fixture check and the write share a transaction; any throw skips
        // setTransactionSuccessful, so endTransaction rolls back.
        SQLiteDatabase writable = db.getWritableDatabase(); writable.beginTransaction();
        try {
            if (!db.fixtureExists(fixture)) throw new IllegalArgumentException("Fixture no longer exists.");
            // An update must match exactly one row with both this id and this fixture; 0 means the
            // note is gone or belongs to another fixture.
            if (id == null) writable.insertOrThrow(TABLE, null, values(note));
            else if (writable.update(TABLE, values(note), "id=? AND fixture_id=?",
                    new String[]{id, fixture}) != 1) throw new IllegalArgumentException("Note no longer exists.");
            writable.setTransactionSuccessful();
        } finally { writable.endTransaction(); }
    }

    static void delete(LibraryDb db, String fixture, String id) {
        // Matching on fixture as well means an id from another fixture deletes nothing; a missing
        // note raises no error.
        db.getWritableDatabase().delete(TABLE, "fixture_id=? AND id=?",
                new String[]{fixture, id});
    }

    static Note fromArchive(List<String> row) {
        // Expects at least seven cells in COLUMNS order; a non-numeric timestamp throws
        // NumberFormatException, and the archived timestamp is kept.
        return checked(row.get(0), row.get(1), row.get(2), row.get(3), row.get(4), row.get(5),
                Long.parseLong(row.get(6)));
    }

    static String owner(LibraryDb db, String noteId) {
        try (Cursor row = db.getReadableDatabase().query(TABLE, new String[]{"fixture_id"},
                "id=?", new String[]{noteId}, null, null, null)) {
            // Null when no note has this id.
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }

    // Inserts a note that is not stored yet; an existing note with the same id is replaced only when newerWins is set.
    static void importNote(LibraryDb db, Note note, boolean newerWins) {
        // Refuses notes for unknown fixtures and ids already owned by another fixture, so an
        // import never moves a note between fixtures. A stored note with newerWins false is left
        // unchanged.
        if (!db.fixtureExists(note.fixture)) throw new IllegalArgumentException("Unknown fixture for note.");
        String existingFixture = owner(db, note.id);
        if (existingFixture != null && !existingFixture.equals(note.fixture))
            throw new IllegalArgumentException("The note belongs to a different fixture.");
        if (existingFixture == null) db.getWritableDatabase().insertOrThrow(TABLE, null, values(note));
        else if (newerWins) db.getWritableDatabase().update(TABLE, values(note), "id=?",
                new String[]{note.id});
    }

    private static Note checked(String fixture, String id, String title, String mode, String firmware,
            String body, long updatedAt) {
        String cleanTitle = title.trim(), cleanMode = mode.trim(), cleanFirmware = firmware.trim(),
                cleanBody = body.trim();
        // Round-tripping through UUID rejects any form other than the canonical one: uppercase hex
        // comes back lowercase and fails equals, and malformed text throws
        // IllegalArgumentException.
        if (!UUID.fromString(id).toString().equals(id) || updatedAt < 0)
            throw new IllegalArgumentException("Invalid note identity.");
        // Mode and firmware may be empty; title and body may not.
        if (cleanTitle.isEmpty() || cleanBody.isEmpty())
            throw new IllegalArgumentException("Enter a title and a note.");
        // For example, a title of 101 characters after trimming is refused.
        if (cleanTitle.length() > TITLE_LIMIT || cleanMode.length() > CONTEXT_LIMIT
                || cleanFirmware.length() > CONTEXT_LIMIT || cleanBody.length() > TEXT_LIMIT)
            throw new IllegalArgumentException("Note is too long.");
        return new Note(fixture, id, cleanTitle, cleanMode, cleanFirmware, cleanBody, updatedAt);
    }

    private static ContentValues values(Note note) {
        ContentValues row = new ContentValues();
        row.put("id", note.id); row.put("fixture_id", note.fixture); row.put("title", note.title);
        row.put("mode", note.mode); row.put("firmware", note.firmware);
        row.put("body", note.body); row.put("updated_at", note.updatedAt);
        return row;
    }

    private FixtureNotes() {}
}
