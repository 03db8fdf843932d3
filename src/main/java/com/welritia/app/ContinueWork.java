/*
 * Keeps one "last worked on" entry (a kind, an id and a display label) in a private preferences
 * file and turns it back into an Intent for the matching screen. remember and remapStage write the
 * entry, and label reads only the label. resolve first checks that the record still exists in the
 * library database, then builds the Intent, and otherwise throws with a message for the user. The
 * two writers are synchronized with each other, while resolve and label read without that lock.
 */
package com.welritia.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.List;

/**
 * Remembers the most recent working document so it can be reopened later.
 */
final class ContinueWork {
    static final String PREFS = "continue_work_v1";

    /**
     * A null or empty id returns before kind is checked, so an unknown kind with no id is ignored
     * rather than rejected; a null kind with an id fails the list check below.
     */
    static synchronized void remember(Context context, String kind, String id, String label) {
        if (id == null || id.isEmpty()) return;
        List<String> supported = Arrays.asList("fixture", "builder", "stage", "show", "foh");
        if (!supported.contains(kind)) throw new IllegalArgumentException("Unknown work type");
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String nextLabel = label == null ? "" : label;
        // A null label is compared as "", so remembering the same entry twice writes nothing.
        if (kind.equals(preferences.getString("kind", "")) && id.equals(preferences.getString("id", ""))
            && nextLabel.equals(preferences.getString("label", ""))) return;
        preferences.edit().putString("kind", kind).putString("id", id)
            .putString("label", label == null ? "" : label).apply();
    }

    /** Updates the remembered Stage project id when that project's id changes. */
    static synchronized void remapStage(Context context, String previousId, String currentId) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Only a remembered Stage project whose stored id equals previousId is rewritten; any
        // other entry is left as it is.
        if (!"stage".equals(preferences.getString("kind", ""))) return;
        if (!previousId.equals(preferences.getString("id", ""))) return;
        preferences.edit().putString("id", currentId).apply();
    }

    static String label(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("label", "");
    }

    /** Resolves only against existing records. */
    static Intent resolve(Context context) throws Exception {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String kind = preferences.getString("kind", "");
        String id = preferences.getString("id", "");
        // The database is open only for the lookup and is closed when the switch returns or
        // breaks.
        try (LibraryDb database = new LibraryDb(context)) {
            switch (kind) {
                case "fixture":
                    if (database.fixtureExists(id)) {
                        return new Intent(context, MainActivity.class).putExtra("open_fixture", id);
                    }
                    break;
                case "builder":
                    if (!database.builderProject(id).isEmpty()) {
                        return new Intent(context, FixtureBuilderActivity.class).putExtra("fixture_id", id);
                    }
                    break;
                case "stage":
                    ColorProjectStore.Entry saved =
                        ColorProjectStore.IO.submit(() -> {
                            try (LibraryDb stageDatabase = new LibraryDb(context)) {
                                return ColorProjectStore.get(stageDatabase,
                                    "stage".equals(preferences.getString("kind", ""))
                                        ? preferences.getString("id", id) : id);
                            }
                        }).get();
                    if (saved != null && !saved.deleted) {
                        return new Intent(context, PaletteLabActivity.class)
                            .putExtra("palette_id", saved.id);
                    }
                    break;
                case "show":
                    if (ShowStore.get(database, id) != null) {
                        return new Intent(context, ShowsActivity.class).putExtra("show_id", id);
                    }
                    break;
                case "foh":
                    // Only the fixed "__setup__" record is checked; the stored id is not used
                    // here.
                    if (FohStore.get(database, "__setup__") != null) {
                        return new Intent(context, FohPlannerActivity.class);
                    }
                    break;
                default: break;
            }
        }
        // Reached when nothing is stored (empty kind), or when the stored kind has no existing
        // record.
        throw new IllegalArgumentException(kind.isEmpty() ? "Open a library, fixture, Stage project, show or FOH calculation first."
            : "The last document is no longer available.");
    }
}
