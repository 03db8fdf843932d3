/*
 * Saves named calculation setups as items in the library through FohStore, under ids made of
 * PREFIX plus a random UUID. validateSetup runs each section through its own parser or range
 * check, so malformed data throws before anything is written. save validates, then reuses or
 * creates the id while keeping the first creation time. list returns only calculation items,
 * newest update first. signature gives a key-order-independent string of a setup without
 * calculation_id, so two setups can be compared for equality.
 */
package com.welritia.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FohCalculations {
    static final String PREFIX = "__calc__:";
    /**
     * The id must be non-null, since startsWith is called on it.
     */
    static boolean is(String id) { return id.startsWith(PREFIX); }

    /**
     * A missing layout throws from getJSONObject, while quality, assessment, profile_snapshot,
     * zoom_limits and profile are checked only when present. quality must be 0–2, and profile must
     * be 0–255.
     */
    static void validateSetup(JSONObject data) throws JSONException {
        FohLayout.parse(data.getJSONObject("layout"));
        FohPhotometry.text(data, "fixture", 200, false);
        if (data.has("quality") && (data.getInt("quality") < 0 || data.getInt("quality") > 2)) {
            throw new IllegalArgumentException("Unknown calculation quality");
        }
        if (data.has("assessment")) FohAssessment.parse(data.getJSONObject("assessment"));
        if (data.has("profile_snapshot") && !data.isNull("profile_snapshot"))
            new FohPhotometry.Profile(data.getJSONObject("profile_snapshot"));
        if (data.has("zoom_limits") && !data.isNull("zoom_limits"))
            FohZoomLimits.restore(data.getJSONObject("zoom_limits"));
        FohPhotometry.text(data, "fixture_label", 500, false);
        FohPhotometry.text(data, "profile_name", 120, false);
        if (data.has("profile") && (data.getInt("profile") < 0 || data.getInt("profile") > 255)) {
            throw new IllegalArgumentException("Invalid profile index");
        }
    }
    static void validate(String id, JSONObject item) throws JSONException {
        // The id must be PREFIX followed by exactly 36 lowercase hex digits or hyphens, which is
        // the form UUID.toString produces.
        if (!id.matches(PREFIX + "[a-f0-9-]{36}") || !"calculation".equals(item.getString("kind"))) throw new IllegalArgumentException("Invalid calculation identity");
        FohPhotometry.text(item, "name", 120, true);
        if (item.getLong("created") < 0 || item.getLong("updated") < 0) throw new IllegalArgumentException("Invalid calculation date");
        validateSetup(item.getJSONObject("setup"));
    }
    /**
     * An empty existingId creates a new id. A non-empty id must be a calculation that still
     * exists, otherwise the caller is told to use Save as.
     */
    static String save(LibraryDb db, String existingId, String name, JSONObject setup) throws JSONException {
        String clean = name.trim();
        if (clean.isEmpty() || clean.length() > 120) throw new IllegalArgumentException("Use 1–120 characters");
        validateSetup(setup); long now = System.currentTimeMillis(); JSONObject old = null;
        if (!existingId.isEmpty()) { if (!is(existingId) || (old = FohStore.get(db, existingId)) == null) throw new IllegalArgumentException("Calculation was removed. Use Save as."); }
        else existingId = PREFIX + UUID.randomUUID();
        // The setup is copied through its string form, so removing calculation_id leaves the
        // caller's object unchanged.
        setup = new JSONObject(setup.toString()); setup.remove("calculation_id");
        // An update keeps the stored created time, and only updated moves to now.
        FohStore.write(db, existingId, new JSONObject().put("kind", "calculation").put("name", clean).put("created", old == null ? now : old.getLong("created")).put("updated", now).put("setup", setup));
        return existingId;
    }
    static List<JSONObject> list(LibraryDb db) throws JSONException {
        List<JSONObject> list = new ArrayList<>(); JSONArray all = FohStore.all(db.getReadableDatabase());
        for (int i = 0; i < all.length(); i++) { JSONObject item = all.getJSONObject(i); if (is(item.getString("id"))) list.add(item); }
        // The sort is descending by updated, and entries without that field sort as 0 through
        // optLong, which places them last.
        list.sort((a, b) -> Long.compare(b.optJSONObject("data").optLong("updated"), a.optJSONObject("data").optLong("updated")));
        return list;
    }
    static String signature(JSONObject setup) throws JSONException {
        JSONObject copy = new JSONObject(setup.toString());
        copy.remove("calculation_id");
        return canonical(copy);
    }
    /**
     * Object keys are sorted and each entry is followed by a comma, so {"b":1,"a":[2]} becomes
     * {"a":[2,],"b":1,}. The format is consistent, so equal setups give equal strings. Other
     * values, such as booleans and JSON null, use String.valueOf.
     */
    private static String canonical(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value; List<String> names = new ArrayList<>(); Iterator<String> keys = object.keys();
            while (keys.hasNext()) names.add(keys.next()); Collections.sort(names); StringBuilder s = new StringBuilder("{");
            for (String name : names) s.append(JSONObject.quote(name)).append(':').append(canonical(object.get(name))).append(',');
            return s.append('}').toString();
        }
        if (value instanceof JSONArray) {
            StringBuilder s = new StringBuilder("["); JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) s.append(canonical(array.get(i))).append(',');
            return s.append(']').toString();
        }
        if (value instanceof Number) return JSONObject.numberToString((Number) value);
        if (value instanceof String) return JSONObject.quote((String) value);
        return String.valueOf(value);
    }
}
