/*
 * Keeps per-device catalog shortcuts in one private SharedPreferences file: a favorites string set
 * and a recent list stored as a JSON array string, newest first. Every write uses commit(), so it
 * finishes before the method returns.
 */
package com.welritia.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

final class CatalogPreferences {
    private final SharedPreferences prefs;

    CatalogPreferences(Context context) {
        prefs = context.getSharedPreferences("catalog_shortcuts_v1", Context.MODE_PRIVATE);
    }

    boolean favorite(String id) {
        return prefs.getStringSet("favorites", Collections.<String>emptySet()).contains(id);
    }

    /**
     * Copies the stored set before changing it, because the Android API forbids modifying the set
     * returned by getStringSet. Returns true when the id became a favorite and false when it was
     * removed.
     */
    boolean toggleFavorite(String id) {
        Set<String> values = new HashSet<>(prefs.getStringSet("favorites", Collections.<String>emptySet()));
        boolean added = values.add(id);
        if (!added) values.remove(id);
        prefs.edit().putStringSet("favorites", values).commit();
        return added;
    }

    /**
     * Corrupt JSON yields an empty or partial list rather than an exception.
     */
    List<String> recent() {
        List<String> result = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs.getString("recent", "[]"));
            for (int i = 0; i < array.length(); i++) result.add(array.getString(i));
        } catch (Exception ignored) {
            // Unreadable data leaves the entries read so far.
        }
        return result;
    }

    /**
     * Moves the id to the front, so an id already at index 5 becomes index 0 with no duplicate.
     * The list is then trimmed from the end to at most 30 entries.
     */
    void opened(String id) {
        List<String> values = recent();
        // The argument is a String, so this is remove(Object) and deletes the id rather than an
        // index.
        values.remove(id);
        values.add(0, id);
        while (values.size() > 30) values.remove(values.size() - 1);
        prefs.edit().putString("recent", new JSONArray(values).toString()).commit();
    }

    /**
     * Clears the id from both stores in one edit, so they are committed together.
     */
    void remove(String id) {
        Set<String> favorites = new HashSet<>(prefs.getStringSet("favorites", Collections.<String>emptySet()));
        favorites.remove(id);
        List<String> recent = recent();
        recent.remove(id);
        prefs.edit()
                .putStringSet("favorites", favorites)
                .putString("recent", new JSONArray(recent).toString())
                .commit();
    }
}
