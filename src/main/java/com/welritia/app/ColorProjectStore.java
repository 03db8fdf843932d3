package com.welritia.app;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SQLite store of Stage projects (color_projects) and their autosaved editor sessions
 * (color_drafts). A saved document carries a revision; a save or draft based on another revision
 * is kept as a recovered draft under a new id instead of overwriting newer work. A deleted project
 * stays as a tombstone row, so it is never brought back. The class object is the app-wide lock for
 * whole-library writes.
 */
final class ColorProjectStore {
    static final String PROJECTS = "color_projects", DRAFTS = "color_drafts";
    static final String FORMAT = "lighting-color-projects";
    /**
     * One daemon thread for every store call and Stage render, so writes never overlap and the
     * thread does not keep the process alive.
     */
    static final ExecutorService IO = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "stage-store");
        thread.setDaemon(true);
        return thread;
    });
    private static final String CONFLICT =
            "A newer version exists. This work is preserved as a recovered draft in Stage.";
    // One row per id seen in either table. A draft without a saved document reads as revision 0.
    private static final String SELECT = "SELECT i.id,p.document_json,COALESCE(p.revision,0),"
            + "COALESCE(p.deleted,0),d.state_json,MAX(COALESCE(p.updated_at,0),COALESCE(d.updated_at,0)) AS updated"
            + " FROM (SELECT id FROM " + PROJECTS + " UNION SELECT id FROM " + DRAFTS + ") i"
            + " LEFT JOIN " + PROJECTS + " p ON p.id=i.id LEFT JOIN " + DRAFTS + " d ON d.id=i.id";

    /**
     * document is null for a project that was never saved and for a deleted one; draft is the
     * autosaved session JSON or null. dirty means the draft's project differs from the document.
     */
    static final class Entry {
        final String id, title, document, draft;
        final boolean dirty, deleted;
        final int revision;
        Entry(String id, String title, String document, String draft, boolean dirty,
                boolean deleted, int revision) {
            this.id = id; this.title = title; this.document = document; this.draft = draft;
            this.dirty = dirty; this.deleted = deleted; this.revision = revision;
        }
    }

    static void create(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + PROJECTS + "(id TEXT PRIMARY KEY,document_json TEXT,"
                + "revision INTEGER NOT NULL,updated_at INTEGER NOT NULL,deleted INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + DRAFTS
                + "(id TEXT PRIMARY KEY,state_json TEXT NOT NULL,updated_at INTEGER NOT NULL)");
    }

    /** Newest first; deleted projects only when asked for. */
    static List<Entry> list(LibraryDb db, boolean deleted) throws Exception {
        List<Entry> entries = new ArrayList<>();
        try (Cursor c = db.getReadableDatabase().rawQuery(SELECT
                + (deleted ? "" : " WHERE COALESCE(p.deleted,0)=0") + " ORDER BY updated DESC,i.id", null)) {
            while (c.moveToNext()) entries.add(read(c));
        }
        return entries;
    }

    static Entry get(LibraryDb db, String id) throws Exception {
        try (Cursor c = db.getReadableDatabase().rawQuery(SELECT + " WHERE i.id=?", new String[]{id})) {
            return c.moveToFirst() ? read(c) : null;
        }
    }

    private static Entry read(Cursor c) throws Exception {
        String document = c.getString(1), draft = c.getString(4), title = "";
        boolean dirty = false;
        if (draft != null) {
            JSONObject project = new JSONObject(draft).getJSONObject("project");
            title = project.optString("title");
            dirty = document == null || !new JSONObject(document).toString().equals(project.toString());
        } else if (document != null) title = new JSONObject(document).optString("title");
        return new Entry(c.getString(0), title, document, draft, dirty, c.getInt(3) != 0, c.getInt(2));
    }

    /** True once the project was deleted: its id is never stored again. */
    static boolean purged(LibraryDb db, String id) {
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT 1 FROM " + PROJECTS
                + " WHERE id=? AND deleted=1", new String[]{id})) {
            return c.moveToFirst();
        }
    }

    /**
     * Stores the project when the stored revision (0 for none) still equals expectedRevision and
     * returns the new revision. Otherwise, or when the project was deleted, the work is kept as a
     * recovered draft under a new id and the save is refused.
     */
    static int save(LibraryDb db, ColorProject project, int expectedRevision) throws Exception {
        project.validate();
        String id = project.idValue(), document = project.data.toString();
        synchronized (ColorProjectStore.class) {
            SQLiteDatabase database = db.getWritableDatabase();
            int next; boolean refused;
            database.beginTransaction();
            try {
                Entry current = get(db, id);
                refused = !free(current, expectedRevision);
                if (refused) {
                    next = current == null ? 0 : current.revision;
                    JSONObject state = new JSONObject().put("session_id", "save:" + project.hash())
                            .put("project", project.data).put("revision", expectedRevision).put("saved", "")
                            .put("selected", "").put("baseline", JSONObject.NULL).put("showing_a", false)
                            .put("screen", "edit").put("source_index", 0);
                    // The editor's autosave may already have kept this very work.
                    String work = id + "/" + project.hash();
                    boolean kept = false;
                    for (Entry entry : list(db, false))
                        kept |= entry.draft != null && new JSONObject(entry.draft).optString("recovered_from").equals(work);
                    if (!kept) recover(db, state, project);
                } else {
                    next = expectedRevision + 1;
                    ContentValues values = new ContentValues();
                    values.put("id", id); values.put("document_json", document); values.put("revision", next);
                    values.put("updated_at", System.currentTimeMillis()); values.put("deleted", 0);
                    database.insertWithOnConflict(PROJECTS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    // A draft that holds exactly the saved project has nothing left to keep.
                    if (current != null && current.draft != null && new JSONObject(current.draft)
                            .getJSONObject("project").toString().equals(document))
                        database.delete(DRAFTS, "id=?", new String[]{id});
                }
                database.setTransactionSuccessful();
            } finally { database.endTransaction(); }
            // Thrown after the commit, so the recovered draft stays.
            if (refused) throw new IllegalStateException(CONFLICT);
            return next;
        }
    }

    /**
     * Checks an editor session (project, revision, undo and redo stacks) and returns its project.
     */
    static ColorProject state(String sessionJson) throws Exception {
        JSONObject state = new JSONObject(sessionJson);
        if (state.optInt("revision", -1) < 0) throw new IllegalArgumentException("Invalid Stage draft revision");
        for (String name : new String[]{"undo", "redo"}) {
            if (!state.has(name)) continue;
            JSONArray stack = state.getJSONArray(name);
            for (int i = 0; i < stack.length(); i++)
                if (!(stack.get(i) instanceof String)) throw new IllegalArgumentException("Invalid Stage draft history");
        }
        return new ColorProject(state.getJSONObject("project"));
    }

    /**
     * Autosaves a session and returns the id it was stored under: the project's own id, or a
     * recovered copy's id when the session's revision is stale or the project was deleted. One
     * session always recovers into the same copy.
     */
    static String draft(LibraryDb db, String sessionJson) throws Exception {
        ColorProject project = state(sessionJson);
        JSONObject state = new JSONObject(sessionJson).put("project", project.data);
        synchronized (ColorProjectStore.class) {
            SQLiteDatabase database = db.getWritableDatabase();
            database.beginTransaction();
            try {
                String id = store(db, state, project);
                database.setTransactionSuccessful();
                return id;
            } finally { database.endTransaction(); }
        }
    }

    private static String store(LibraryDb db, JSONObject state, ColorProject project) throws Exception {
        if (!free(get(db, project.idValue()), state.getInt("revision"))) return recover(db, state, project);
        write(db, project.idValue(), state);
        return project.idValue();
    }

    // A project id takes a session of this revision: nothing stored needs 0, and a stored project
    // needs its own revision and must not be deleted.
    private static boolean free(Entry current, int revision) {
        return current == null ? revision == 0 : !current.deleted && current.revision == revision;
    }

    /**
     * Forks the session's project into an id derived from the session id and writes it as a new,
     * unsaved draft without history, so A/B and undo cannot bring back the old id.
     */
    private static String recover(LibraryDb db, JSONObject state, ColorProject project) throws Exception {
        String seed = state.optString("session_id"), target = project.idValue();
        do target = UUID.nameUUIDFromBytes((seed + "/" + target).getBytes(StandardCharsets.UTF_8)).toString();
        while (!free(get(db, target), 0));
        String title = project.title(), suffix = " (recovered)";
        if (title.length() + suffix.length() > 120) title = title.substring(0, 120 - suffix.length()).trim();
        ColorProject copy = project.fork(title + suffix);
        copy.data.put("id", target);
        write(db, target, new JSONObject(state.toString()).put("project", copy.data).put("revision", 0)
                .put("saved", "").put("baseline", JSONObject.NULL).put("showing_a", false)
                .put("undo", new JSONArray()).put("redo", new JSONArray())
                .put("recovered_from", project.idValue() + "/" + project.hash()));
        return target;
    }

    private static void write(LibraryDb db, String id, JSONObject state) {
        ContentValues values = new ContentValues();
        values.put("id", id); values.put("state_json", state.toString());
        values.put("updated_at", System.currentTimeMillis());
        db.getWritableDatabase().insertWithOnConflict(DRAFTS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Drops the document and draft and leaves a tombstone, so the id stays purged. */
    static void deleteScene(LibraryDb db, String id) throws Exception {
        synchronized (ColorProjectStore.class) {
            SQLiteDatabase database = db.getWritableDatabase();
            database.beginTransaction();
            try {
                Entry current = get(db, id);
                database.delete(DRAFTS, "id=?", new String[]{id});
                ContentValues values = new ContentValues();
                values.put("id", id); values.putNull("document_json");
                values.put("revision", current == null ? 0 : current.revision);
                values.put("updated_at", System.currentTimeMillis()); values.put("deleted", 1);
                database.insertWithOnConflict(PROJECTS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                database.setTransactionSuccessful();
            } finally { database.endTransaction(); }
        }
    }

    /** Checks the Stage tables of a backup database before it is restored. */
    static void validateSnapshot(SQLiteDatabase other) throws Exception {
        Set<String> tombstones = new HashSet<>();
        try (Cursor c = other.rawQuery("SELECT id,document_json,revision,deleted FROM " + PROJECTS, null)) {
            while (c.moveToNext()) {
                String id = c.getString(0); uuid(id);
                boolean deleted = c.getInt(3) != 0;
                if (deleted) { tombstones.add(id); if (!c.isNull(1)) throw new IOException("Invalid deleted palette in backup"); continue; }
                if (c.isNull(1) || c.getInt(2) < 1 || !new ColorProject(new JSONObject(c.getString(1))).idValue().equals(id))
                    throw new IOException("Invalid palette in backup");
            }
        }
        try (Cursor c = other.rawQuery("SELECT id,state_json FROM " + DRAFTS, null)) {
            while (c.moveToNext()) {
                String id = c.getString(0); uuid(id);
                if (tombstones.contains(id) || !state(c.getString(1)).idValue().equals(id))
                    throw new IOException("Invalid palette draft in backup");
            }
        }
    }

    /** Saved documents and drafts of every project that is not deleted. */
    static JSONObject exchange(LibraryDb db) throws Exception {
        JSONArray projects = new JSONArray(), drafts = new JSONArray();
        for (Entry entry : list(db, false)) {
            if (entry.document != null) projects.put(new JSONObject().put("id", entry.id)
                    .put("revision", entry.revision).put("document", new JSONObject(entry.document)));
            if (entry.draft != null) drafts.put(new JSONObject().put("id", entry.id)
                    .put("state", new JSONObject(entry.draft)));
        }
        return new JSONObject().put("format", FORMAT).put("schema_version", ColorProject.SCHEMA)
                .put("projects", projects).put("drafts", drafts);
    }

    /** Every entry is checked, so one bad entry refuses the whole document. */
    static void validateExchange(JSONObject root) throws Exception {
        if (!FORMAT.equals(root.optString("format")) || root.optInt("schema_version", -1) != ColorProject.SCHEMA)
            throw new IOException("Unsupported palette backup version");
        for (String name : new String[]{"projects", "drafts"}) {
            JSONArray items = root.getJSONArray(name);
            Set<String> ids = new HashSet<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String id = item.getString("id"); uuid(id);
                if (!ids.add(id)) throw new IOException("Duplicate palette in backup");
                ColorProject project = name.equals("projects")
                        ? new ColorProject(item.getJSONObject("document"))
                        : state(item.getJSONObject("state").toString());
                if (!project.idValue().equals(id)) throw new IOException("Palette ID does not match its document");
                if (name.equals("projects") && item.getInt("revision") < 1) throw new IOException("Invalid palette revision");
            }
        }
    }

    /**
     * Deleted projects stay deleted. New projects keep their revision; a differing stored one is
     * replaced only with overwrite, under a revision above both. Drafts go in like autosaves, and
     * an existing draft is replaced only with overwrite.
     */
    static void importExchange(LibraryDb db, JSONObject root, boolean overwrite) throws Exception {
        validateExchange(root);
        synchronized (ColorProjectStore.class) {
            SQLiteDatabase database = db.getWritableDatabase();
            database.beginTransaction();
            try {
                JSONArray projects = root.getJSONArray("projects");
                for (int i = 0; i < projects.length(); i++) {
                    JSONObject item = projects.getJSONObject(i);
                    String id = item.getString("id");
                    String document = new ColorProject(item.getJSONObject("document")).data.toString();
                    Entry current = get(db, id);
                    if (current != null && (current.deleted || document.equals(current.document)
                            || current.document != null && !overwrite)) continue;
                    ContentValues values = new ContentValues();
                    values.put("id", id); values.put("document_json", document);
                    values.put("revision", current == null || current.document == null ? item.getInt("revision")
                            : Math.max(current.revision + 1, item.getInt("revision")));
                    values.put("updated_at", System.currentTimeMillis()); values.put("deleted", 0);
                    database.insertWithOnConflict(PROJECTS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
                JSONArray drafts = root.getJSONArray("drafts");
                for (int i = 0; i < drafts.length(); i++) {
                    JSONObject state = drafts.getJSONObject(i).getJSONObject("state");
                    ColorProject project = state(state.toString());
                    Entry current = get(db, project.idValue());
                    if (current != null && (current.deleted || current.draft != null && !overwrite)) continue;
                    store(db, state.put("project", project.data), project);
                }
                database.setTransactionSuccessful();
            } finally { database.endTransaction(); }
        }
    }

    private static void uuid(String id) throws IOException {
        try { if (UUID.fromString(id).toString().equals(id)) return; }
        catch (IllegalArgumentException ignored) { }
        throw new IOException("Invalid palette ID");
    }

    private ColorProjectStore() {}
}
