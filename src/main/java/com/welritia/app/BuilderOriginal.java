/*
 * Compares a builder project with its imported native fixture XML and restores that import. source
 * returns original_source when present and otherwise source. modeCount counts the DMXMode elements
 * under DMXModes in the current source. restore runs in one transaction: it checks the caller's
 * fingerprint, rebuilds the modes from the original XML and saves the result.
 */
package com.welritia.app;

import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;
import org.w3c.dom.Element;

final class BuilderOriginal {
    static int modeCount(FixtureProject project) throws Exception {
        Element fixture = FixtureProject.required(FixtureProject.parse(project.data.getString("source"))
                .getDocumentElement(), "FixtureType");
        return FixtureProject.children(FixtureProject.required(fixture, "DMXModes"), "DMXMode").size();
    }

    static String source(FixtureProject project) throws Exception {
        return project.data.optString("original_source", project.data.getString("source"));
    }

    /**
     * Returns true only when the source equals the original, the mode count matches, and each mode
     * sits at its original index unmodified.
     */
    static boolean unchanged(FixtureProject project) throws Exception {
        if (!source(project).equals(project.data.getString("source"))
                || project.modes().length() != modeCount(project)) return false;
        for (int index = 0; index < project.modes().length(); index++) {
            JSONObject mode = project.modes().getJSONObject(index);
            if (mode.getInt("original") != index
                    || !project.originalModeUnchanged(mode)) return false;
        }
        return true;
    }

    static FixtureProject restore(LibraryDb db, String projectKey, String expectedFingerprint)
            throws Exception {
        SQLiteDatabase database = db.getWritableDatabase();
        database.beginTransaction();
        try {
            FixtureProject current = new FixtureProject(new JSONObject(db.builderProject(projectKey)));
            if (!BuilderPublication.fingerprint(current).equals(expectedFingerprint)) {
                throw new IllegalStateException("Project changed. Reopen Original XML before restoring.");
            }
            // Counts modes in the current source, not in original_source.
            if (modeCount(current) == 0) throw new IllegalArgumentException(
                    "This project has no imported original modes");
            FixtureProject original = FixtureProject.fromNative(source(current));
            JSONObject restored = new JSONObject(current.data.toString());
            restored.put("modes", original.modes()).put("source", source(current));
            restored.remove("original_source");
            FixtureProject project = new FixtureProject(restored);
            // The checkpoint and the save both happen inside the open transaction, so an exception
            // before setTransactionSuccessful discards both.
            BuilderProjects.automaticCheckpoint(db, projectKey, "Before restore original");
            db.saveBuilderProject(projectKey, project.data.toString());
            database.setTransactionSuccessful();
            return project;
        } finally { database.endTransaction(); }
    }
}
