/*
 * Stores each editor draft as a JSON string in private preferences under its own key, with a
 * "_last" entry naming the most recently written key. write stamps kind, fixture, mode and save
 * time into the payload before committing it. clear removes the "_last" pointer only when it names
 * the cleared draft.
 */
package com.welritia.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/** Recoverable editor drafts kept in private preferences. */
final class EditorDraftStore {
    private final SharedPreferences prefs;

    EditorDraftStore(Context context) {
        prefs = context.getSharedPreferences("editor_drafts_v1", Context.MODE_PRIVATE);
    }

    JSONObject read(String key) {
        try {
            // A missing key reads as an empty object, and stored text that fails to parse also
            // falls back to an empty object.
            return new JSONObject(prefs.getString(key, "{}"));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    boolean has(String key) {
        return prefs.contains(key);
    }

    String last() {
        return prefs.getString("_last", "");
    }

    /**
     * The metadata fields are put directly into the caller's payload object, so the caller's
     * object is changed too.
     */
    void write(String key, String kind, String fixture, long mode, JSONObject payload) {
        try {
            payload.put("_kind", kind);
            payload.put("_fixture", fixture);
            payload.put("_mode", mode);
            payload.put("_saved", System.currentTimeMillis());
            // commit() is synchronous so a failed write can be reported.
            if (!prefs.edit().putString(key, payload.toString()).putString("_last", key)
                    .commit()) {
                throw new IllegalStateException(
                        L10n.text(R.string.ui_could_not_save_draft_ad7b6));
            }
        } catch (JSONException e) {
            // JSON errors surface as an unchecked IllegalArgumentException wrapping the original
            // exception.
            throw new IllegalArgumentException(e);
        }
    }

    void clear(String key) {
        SharedPreferences.Editor edit = prefs.edit().remove(key);
        // A "_last" entry that points at another draft is left untouched; only a pointer to this
        // key is dropped.
        if (last().equals(key)) edit.remove("_last");
        edit.commit();
    }

    void clearAll() {
        prefs.edit().clear().commit();
    }
}
