/*
 * Sets or clears the stage_archived flag on a color project inside one database transaction,
 * holding a lock on ColorProjectStore.class. A project with no stored entry is saved as a new copy
 * carrying the flag, unless an expected entry was given or its id was purged. An existing entry
 * must still equal the expected revision, document and draft, or an exception is raised. The flag
 * is then written into the saved document, which increments its revision, and into every project
 * snapshot in the draft, including the undo and redo stacks.
 */
package com.welritia.app;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

final class StageArchive {
	/**
	 * A missing key reads as not archived.
	 */
	static boolean archived(ColorProject project) { return project.data.optBoolean("stage_archived", false); }
	/**
	 * Works on a string copy so the source is untouched, and builds a ColorProject from the
	 * result; an exception from that constructor propagates and rolls back the transaction.
	 */
	private static JSONObject flag(JSONObject source, boolean value)
			throws Exception {
		JSONObject changed = new JSONObject(source.toString()).put("stage_archived", value);
		new ColorProject(changed); return changed;
	}
	static void set(LibraryDb db, ColorProjectStore.Entry expected,
			ColorProject project, boolean value) throws Exception {
		synchronized (ColorProjectStore.class) {
			SQLiteDatabase database = db.getWritableDatabase();
			database.beginTransaction();
			try {
				ColorProjectStore.Entry current = ColorProjectStore.get(db, project.idValue());
				if (current == null) {
					if (expected != null || ColorProjectStore.purged(db, project.idValue()))
						throw new IllegalStateException("Project no longer exists");
					ColorProject created = project.copy(); created.data.put("stage_archived", value);
					ColorProjectStore.save(db, created, 0);
				} else {
					// For example, expected revision 4 against current revision 5 throws, and
					// nothing is written.
					if (current.deleted || expected == null || current.revision != expected.revision
							|| !Objects.equals(current.document, expected.document)
							|| !Objects.equals(current.draft, expected.draft))
						throw new IllegalStateException("Project changed. Reopen the project list.");
					// The revision increments only when a document exists, and the draft gets the
					// same value: 4 becomes 5 in both.
					long now = System.currentTimeMillis(); int revision = current.revision;
					String saved = null;
					if (current.document != null) {
						saved = flag(new JSONObject(current.document), value).toString();
						revision++;
						ContentValues values = new ContentValues();
						values.put("document_json", saved); values.put("revision", revision);
						values.put("updated_at", now);
						database.update("color_projects", values, "id=?", new String[] {current.id});
					}
					if (current.draft != null) {
						JSONObject state = new JSONObject(current.draft);
						state.put("project", flag(state.getJSONObject("project"), value));
						state.put("revision", revision);
						if (saved != null) state.put("saved", saved);
						for (String name : new String[] {"undo", "redo"}) {
							JSONArray stack = state.optJSONArray(name); if (stack == null) continue;
							for (int i = 0; i < stack.length(); i++)
								stack.put(i, flag(new JSONObject(stack.getString(i)), value).toString());
						}
						ColorProjectStore.state(state.toString());
						ContentValues values = new ContentValues();
						values.put("state_json", state.toString()); values.put("updated_at", now);
						database.update("color_drafts", values, "id=?", new String[] {current.id});
					}
				}
				// Reached only without exceptions; otherwise endTransaction rolls back every
				// update above.
				database.setTransactionSuccessful();
			} finally { database.endTransaction(); }
		}
	}
	private StageArchive() {}
}
