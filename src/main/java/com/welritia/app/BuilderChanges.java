package com.welritia.app;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.json.JSONObject;

/**
 * Saves an edit of one mode made off the editor's own copy. The stored project is loaded again,
 * the edit is refused when that mode changed since the editor took its fingerprint, and the
 * checkpoint, the edit and the save share one transaction.
 */
final class BuilderChanges {
    interface Edit { void apply(FixtureProject project, JSONObject mode) throws Exception; }

    static FixtureProject commit(Context context, String key, String modeId, String fingerprint,
            String label, Edit edit) throws Exception {
        return save(context, key, modeId, fingerprint, label, edit, false);
    }

    /**
     * Range edits may also reach imported modes with restrictions and GDTF working copies. A
     * GDTF definition shared by several instances takes the edit in all of them. A restricted
     * mode must still export through NativeRangePatch, and is stamped so the editor knows its
     * range edits are supported.
     */
    static FixtureProject ranges(Context context, String key, String modeId, String fingerprint,
            String label, Edit edit) throws Exception {
        return save(context, key, modeId, fingerprint, label, edit, true);
    }

    private static FixtureProject save(Context context, String key, String modeId,
            String fingerprint, String label, Edit edit, boolean ranges) throws Exception {
        try (LibraryDb db = new LibraryDb(context)) {
            SQLiteDatabase write = db.getWritableDatabase();
            write.beginTransaction();
            try {
                FixtureProject project = new FixtureProject(new JSONObject(BuilderProjects.stored(db, key)));
                JSONObject mode = FixtureProject.find(project.modes(), modeId);
                if (!FixtureProject.fingerprint(mode).equals(fingerprint))
                    throw new IllegalStateException("This mode changed. Reopen it and edit again.");
                JSONObject before = new JSONObject(mode.toString());
                BuilderProjects.automaticCheckpoint(db, key, label);
                edit.apply(project, mode);
                if (ranges && GdtfDocument.active(project)) GdtfDocument.propagate(before, mode);
                if (ranges && !project.modeRestrictions(mode).isEmpty()) {
                    NativeRangePatch.mode(project, mode);
                    NativeRangePatch.stamp(mode);
                }
                List<String> errors = project.errors();
                if (!errors.isEmpty()) throw new IllegalArgumentException(errors.get(0));
                FixtureProject saved = new FixtureProject(new JSONObject(project.data.toString()));
                db.saveBuilderProject(key, saved.data.toString());
                write.setTransactionSuccessful();
                return saved;
            } finally { write.endTransaction(); }
        }
    }
}
