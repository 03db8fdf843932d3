package com.welritia.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Builder project housekeeping: checkpoints (saved versions of a project in builder_checkpoints),
 * opening library files as projects, duplicating and deleting projects. Checkpoint JSON is stored
 * through BuilderStorage, like the projects themselves.
 */
final class BuilderProjects {
    /**
     * Automatic checkpoints beyond this many per project are pruned, oldest first. Kept ones
     * (automatic false) are never pruned.
     */
    private static final int AUTOMATIC_LIMIT = 20;

    static final class Version {
        final String id, projectKey, label, json;
        final long created;
        final boolean automatic;
        /**
         * json is null in the rows summaries returns; version loads it.
         */
        Version(String id, String projectKey, String label, long created, String json,
                boolean automatic) {
            this.id = id; this.projectKey = projectKey; this.label = label;
            this.created = created; this.json = json; this.automatic = automatic;
        }
    }

    /**
     * Runs on create and twice on some upgrades, so an existing table is accepted, and one made
     * before automatic checkpoints gets that column.
     */
    static void createVersionsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS builder_checkpoints(id TEXT PRIMARY KEY,"
                + "project_key TEXT NOT NULL,label TEXT NOT NULL,created_at INTEGER NOT NULL,"
                + "project_json TEXT NOT NULL,automatic INTEGER NOT NULL DEFAULT 0)");
        boolean automatic = false;
        try (Cursor c = db.rawQuery("PRAGMA table_info(builder_checkpoints)", null)) {
            while (c.moveToNext())
                if ("automatic".equals(c.getString(c.getColumnIndexOrThrow("name")))) automatic = true;
        }
        if (!automatic) db.execSQL("ALTER TABLE builder_checkpoints ADD COLUMN automatic INTEGER NOT NULL DEFAULT 0");
        db.execSQL("CREATE INDEX IF NOT EXISTS builder_checkpoints_project "
                + "ON builder_checkpoints(project_key,created_at)");
    }

    /**
     * Only a MA3 XML or GDTF file is offered; this looks at the name and type alone, so it is
     * cheap enough for list rows. Opening may still fail on the content.
     */
    static boolean canOpen(LibraryDb.LocalFile file) {
        return GdtfImport.isGdtf(file) || FileKinds.ext(file.storedName).equals("xml");
    }

    /**
     * Newest first, without the project JSON.
     */
    static List<Version> summaries(LibraryDb db, String key) {
        List<Version> out = new ArrayList<>();
        try (Cursor c = db.getReadableDatabase().rawQuery(
                "SELECT id,label,created_at,automatic FROM builder_checkpoints "
                        + "WHERE project_key=? ORDER BY created_at DESC,rowid DESC",
                new String[]{key})) {
            while (c.moveToNext())
                out.add(new Version(c.getString(0), key, c.getString(1), c.getLong(2), null,
                        c.getInt(3) != 0));
        }
        return out;
    }

    static Version version(LibraryDb db, String key, String id) throws Exception {
        try (Cursor c = db.getReadableDatabase().rawQuery(
                "SELECT label,created_at,project_json,automatic FROM builder_checkpoints "
                        + "WHERE project_key=? AND id=?", new String[]{key, id})) {
            if (!c.moveToFirst()) throw new IllegalArgumentException("Checkpoint no longer exists");
            return new Version(id, key, c.getString(0), c.getLong(1),
                    BuilderStorage.decode(c.getString(2)), c.getInt(3) != 0);
        }
    }

    /** The stored project's JSON; throws when the project was deleted meanwhile. */
    static String stored(LibraryDb db, String key) {
        String json = db.builderProject(key);
        if (json.isEmpty()) throw new IllegalStateException("Project no longer exists");
        return json;
    }

    /**
     * A named checkpoint of the stored project. The name is trimmed and must be 1 to 100
     * characters.
     */
    static void checkpoint(LibraryDb db, String key, String label) throws Exception {
        String name = label.trim();
        if (name.isEmpty() || name.length() > 100)
            throw new IllegalArgumentException("Enter a checkpoint name (up to 100 characters)");
        String json = stored(db, key);
        insert(db, new Version(UUID.randomUUID().toString(), key, name,
                System.currentTimeMillis(), json, false));
    }

    /**
     * Written before an edit replaces the stored project. Nothing is written when no project is
     * stored. Only the newest AUTOMATIC_LIMIT automatic checkpoints of the project stay.
     */
    static void automaticCheckpoint(LibraryDb db, String key, String label) throws Exception {
        String json = db.builderProject(key);
        if (json.isEmpty()) return;
        insert(db, new Version(UUID.randomUUID().toString(), key, label,
                System.currentTimeMillis(), json, true));
        db.getWritableDatabase().execSQL("DELETE FROM builder_checkpoints WHERE project_key=? "
                + "AND automatic=1 AND id NOT IN (SELECT id FROM builder_checkpoints "
                + "WHERE project_key=? AND automatic=1 ORDER BY created_at DESC,rowid DESC LIMIT ?)",
                new Object[]{key, key, AUTOMATIC_LIMIT});
    }

    private static void insert(LibraryDb db, Version version) {
        ContentValues v = new ContentValues();
        v.put("id", version.id);
        v.put("project_key", version.projectKey);
        v.put("label", version.label);
        v.put("created_at", version.created);
        v.put("project_json", BuilderStorage.encode(version.json));
        v.put("automatic", version.automatic ? 1 : 0);
        db.getWritableDatabase().insertOrThrow("builder_checkpoints", null, v);
    }

    /**
     * A kept checkpoint is no longer automatic, so pruning leaves it.
     */
    static void keepVersion(LibraryDb db, String key, String id) {
        ContentValues v = new ContentValues();
        v.put("automatic", 0);
        db.getWritableDatabase().update("builder_checkpoints", v, "project_key=? AND id=?",
                new String[]{key, id});
    }

    static void deleteVersion(LibraryDb db, String key, String id) {
        db.getWritableDatabase().delete("builder_checkpoints", "project_key=? AND id=?",
                new String[]{key, id});
    }

    /**
     * The current project is checkpointed first, so a restore can itself be undone. As with undo,
     * the saved-file and origin records of the same project stay current.
     */
    static void restore(LibraryDb db, String key, String id) throws Exception {
        SQLiteDatabase write = db.getWritableDatabase();
        write.beginTransaction();
        try {
            JSONObject current = new JSONObject(stored(db, key));
            FixtureProject restored = new FixtureProject(new JSONObject(version(db, key, id).json));
            if (restored.data.getString("guid").equals(current.getString("guid")))
                for (String meta : new String[]{BuilderLibraryFiles.META, "origin_file"}) {
                    restored.data.remove(meta);
                    if (current.has(meta)) restored.data.put(meta, current.getJSONObject(meta));
                }
            automaticCheckpoint(db, key, "Before restore");
            db.saveBuilderProject(key, restored.data.toString());
            write.setTransactionSuccessful();
        } finally { write.endTransaction(); }
    }

    /**
     * Checkpoints from an archive. An existing id is replaced only when overwrite is set.
     */
    static void importVersion(LibraryDb db, Version version, boolean overwrite) throws Exception {
        SQLiteDatabase write = db.getWritableDatabase();
        try (Cursor c = write.rawQuery("SELECT 1 FROM builder_checkpoints WHERE id=?",
                new String[]{version.id})) {
            if (c.moveToFirst()) {
                if (!overwrite) return;
                write.delete("builder_checkpoints", "id=?", new String[]{version.id});
            }
        }
        insert(db, version);
    }

    /**
     * A library file becomes a project that records it as origin_file. A project that already
     * came from the same file content, or that published this file, is opened instead of making a
     * second one. Writes go through db, so a caller's transaction covers them.
     */
    static String openFile(Context context, LibraryDb db, LibraryDb.LocalFile file)
            throws Exception {
        if (!canOpen(file)) throw new IllegalArgumentException("Choose a MA3 XML or GDTF file.");
        File stored = new File(new File(context.getFilesDir(), "library"), file.storedName);
        if (!stored.isFile()) throw new IOException("Library file is unavailable");
        byte[] bytes;
        try (InputStream input = new FileInputStream(stored)) { bytes = FixtureProject.read(input); }
        String digest = digest(bytes);
        for (String key : db.builderProjectKeys()) {
            JSONObject data = new JSONObject(db.builderProject(key));
            JSONObject origin = data.optJSONObject("origin_file");
            JSONObject saved = data.optJSONObject(BuilderLibraryFiles.META);
            if (origin != null && file.storedName.equals(origin.optString("stored"))
                    && digest.equals(origin.optString("digest"))) return key;
            if (saved != null && file.storedName.equals(saved.optString("stored"))
                    && file.source.equals("fixture-builder:" + data.optString("guid"))) return key;
        }
        FixtureProject project = GdtfDocument.read(context, db, bytes);
        project.data.put("origin_file", new JSONObject().put("stored", file.storedName)
                .put("digest", digest));
        String key = LibraryDb.newBuilderKey();
        db.saveBuilderProject(key, project.data.toString());
        return key;
    }

    /**
     * The copy gets the new name, a new guid and no saved-file or origin records, so it publishes
     * as a file of its own.
     */
    static String duplicate(LibraryDb db, String key, String newName) throws Exception {
        String name = newName.trim();
        if (name.isEmpty() || name.length() > 200)
            throw new IllegalArgumentException("Enter a library name (up to 200 characters)");
        FixtureProject copy = new FixtureProject(new JSONObject(stored(db, key)));
        copy.data.remove(BuilderLibraryFiles.META);
        copy.data.remove("origin_file");
        copy.renameIdentity(copy.identity()[1], name);
        String target = LibraryDb.newBuilderKey();
        db.saveBuilderProject(target, copy.data.toString());
        return target;
    }

    /**
     * Removes the project and its checkpoints; with alsoFile, also its saved library file (row
     * and stored copy). Other files and the fixture card stay.
     */
    static void deleteLibrary(Context context, String key, boolean alsoFile) throws Exception {
        String stored = null;
        try (LibraryDb db = new LibraryDb(context)) {
            SQLiteDatabase write = db.getWritableDatabase();
            write.beginTransaction();
            try {
                String json = db.builderProject(key);
                if (json.isEmpty()) throw new IllegalStateException("Library no longer exists");
                if (alsoFile) {
                    LibraryDb.LocalFile managed = BuilderLibraryFiles.managed(db, key,
                            new FixtureProject(new JSONObject(json)));
                    if (managed != null) {
                        stored = managed.storedName;
                        db.deleteFileRecord(stored);
                    }
                }
                write.delete("builder_checkpoints", "project_key=?", new String[]{key});
                write.delete("builder_projects", "fixture_id=?", new String[]{key});
                write.setTransactionSuccessful();
            } finally { write.endTransaction(); }
            // The stored copy goes only after the rows are gone, and only if no row names it.
            if (stored != null && !db.hasFile(stored))
                new File(new File(context.getFilesDir(), "library"), stored).delete();
        }
    }

    private static String digest(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data))
            hex.append(String.format(Locale.ROOT, "%02x", b & 255));
        return hex.toString();
    }
}
