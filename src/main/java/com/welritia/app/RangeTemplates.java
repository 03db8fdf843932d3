/*
 * Builds, stores and reapplies range templates for fixture modes held as JSON. `functions`
 * replaces a mode's function list with ranges generated from one of the FUNCTIONS labels, and
 * `values` produces set lists for the VALUES labels; both spread start points across the available
 * range. `save`, `loadFunctions` and `loadSets` turn an edited mode or set list into a saved
 * template and rescale it onto another range through `scale`. Saved templates are JSON payloads in
 * one SQLite table. Every change reads the whole list with `saved`, edits it and rewrites it
 * through `write`, which validates the list before replacing all rows in one transaction.
 */
package com.welritia.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class RangeTemplates {
    static final String PREF = "range_templates_v1";
    /**
     * Each label has a case in `functions`; any other string is rejected there.
     */
    static final String[] FUNCTIONS = {"Full range", "Min / Variable / Max", "Off / Variable", "Shutter",
            "Stop / CW / CCW", "Index / CW / CCW", "N steps"};
    /**
     * `values` matches "N steps", "Min / Max" and "Min / Center / Max" exactly and treats any
     * other string, including "Five points", as the five-point layout.
     */
    static final String[] VALUES = {"Min / Max", "Min / Center / Max", "Five points", "N steps"};

    /**
     * A new range gets a fresh random id, starts its default at its own `from`, and carries no
     * sets yet.
     */
    static JSONObject function(String name, String group, long from, String physicalFrom, String physicalTo) throws Exception {
        return new JSONObject().put("id", UUID.randomUUID().toString()).put("name", name)
            .put("attribute", group).put("from", from).put("default", from)
            .put("physical_from", physicalFrom).put("physical_to", physicalTo)
            .put("sets", new JSONArray());
    }

    static JSONObject functions(JSONObject mode, String group, String type, int count) throws Exception {
        // Parsing the string form gives a separate object, so the caller's mode is left untouched.
        JSONObject out = new JSONObject(mode.toString());
        long max = FixtureProject.max(out.getInt("bytes")); JSONArray list = new JSONArray(); JSONObject source = out.getJSONArray("functions").optJSONObject(0);
        // The first existing function supplies the physical range for the new ones; with no
        // functions, "0" to "100" is used.
        String physicalFrom = source == null ? "0" : source.optString("physical_from", "0");
        String physicalTo = source == null ? "100" : source.optString("physical_to", "100");
        switch (type) {
            case "Full range" -> list.put(function(group, group, 0, physicalFrom, physicalTo));
            // Min and Max are single physical points at the two ends, while Variable starts at
            // value 1 and spans the whole physical range; Max begins at the top value `max`.
            case "Min / Variable / Max" -> { list.put(function("Min", group, 0, physicalFrom, physicalFrom)); list.put(function("Variable", group, 1, physicalFrom, physicalTo)); list.put(function("Max", group, max, physicalTo, physicalTo)); }
            // Off is pinned to physical "0" whatever the source range is.
            case "Off / Variable" -> { list.put(function("Off", group, 0, "0", "0")); list.put(function("Variable", group, 1, physicalFrom, physicalTo)); }
            case "Shutter" -> list = steps(new String[] { "Closed", "Open", "Strobe", "Random strobe" }, group, max);
            case "Stop / CW / CCW" -> list = steps(new String[] { "Stop", "CW", "CCW" }, group, max);
            case "Index / CW / CCW" -> list = steps(new String[] { "Index", "CW", "CCW" }, group, max);
            // Names run from "Step 1" to "Step N", and `count` must fit in the max + 1 values
            // available.
            case "N steps" -> { checkCount(count, max + 1); String[] names = new String[count]; for (int i = 0; i < count; i++) names[i] = "Step " + (i + 1); list = steps(names, group, max); }
            default -> throw new IllegalArgumentException("Unknown range template");
        }
        // Keep the previous default value, assigned to whichever new range contains it
        long selected = 0;
        // `selected` stays 0 when no old function matches default_id, so the default then lands in
        // whichever new range contains 0.
        for (JSONObject old : FixtureProject.objects(mode.getJSONArray("functions"))) if (old.optString("id").equals(mode.optString("default_id"))) selected = old.optLong("default");
        // The first generated range is the fallback default if no range contains the old value.
        String defaultId = list.getJSONObject(0).getString("id"); List<JSONObject> sorted = ChannelRanges.sorted(list);
        // Each match overwrites defaultId, so with several matches the last one in sorted order
        // wins; the chosen range keeps the old value as its default.
        for (int i = 0; i < sorted.size(); i++) if (selected >= sorted.get(i).getLong("from") && selected <= ChannelRanges.end(sorted, i, max)) { sorted.get(i).put("default", selected); defaultId = sorted.get(i).getString("id"); }
        return out.put("functions", list).put("default_id", defaultId);
    }

    private static JSONArray steps(String[] names, String group, long max) throws Exception {
        // Integer division spreads the starts evenly over the max + 1 values; with max 255 and
        // four names the starts are 0, 64, 128 and 192. The physical range is fixed at "0" to
        // "100" rather than taken from the mode.
        JSONArray list = new JSONArray(); for (int i = 0; i < names.length; i++) { long from = ((max + 1) * i) / names.length;
            list.put(function(names[i], group, from, "0", "100")); }
        return list;
    }

    static JSONArray values(String type, long min, long max, int count) throws Exception {
        if (type.equals("N steps")) {
            // Integer division spreads the starts over the max - min + 1 values; min 0, max 99 and
            // count 3 give 0, 33 and 66.
            long span = max - min + 1; checkCount(count, span); JSONArray out = new JSONArray();
            for (int i = 0; i < count; i++) { long from = min + (span * i) / count; out.put(set("Step " + (i + 1), from)); }
            return out;
        }
        String[] names = type.equals("Min / Max") ? new String[] { "Min", "Max" } : type.equals("Min / Center / Max")
            ? new String[] { "Min", "Center", "Max" } : new String[] { "Min", "25%", "Center", "75%", "Max" };
        checkCount(names.length, max - min + 1); JSONArray out = new JSONArray();
        for (int i = 0; i < names.length; i++) {
            // Named points are rounded along max - min, so both ends are hit exactly; min 0 and
            // max 10 with Min / Center / Max give 0, 5 and 10.
            long from = min + Math.round((double) (i * (max - min)) / (names.length - 1)); out.put(set(names[i], from));
            // Unnamed filler range between two named points
            if (i + 1 < names.length) { long next = min + Math.round((double) ((i + 1) * (max - min)) / (names.length - 1));
                // A filler is added only when a value lies strictly between two points, so each
                // named set covers just its own point; in that example, fillers start at 1 and 6.
                if (next > from + 1) out.put(set("", from + 1)); }
        }
        return out;
    }

    /**
     * Sets built here carry no physical range.
     */
    private static JSONObject set(String name, long from) throws Exception { return new JSONObject().put("name", name)
        .put("from", from).put("has_physical", false).put("physical_from", "").put("physical_to", ""); }
    private static void checkCount(int count, long available) {
        // The count must be 2 to 128 and no more than the distinct values available, so every step
        // starts on its own value.
        if (count < 2 || count > 128 || count > available) throw new IllegalArgumentException("Use 2–128 steps within the available DMX range");
    }

    static void createTable(SQLiteDatabase db) {
        // IF NOT EXISTS lets this run against a database that already has the table.
        db.execSQL("CREATE TABLE IF NOT EXISTS range_templates(id TEXT PRIMARY KEY,payload TEXT NOT NULL)");
    }

    /**
     * The helper is closed once the read finishes.
     */
    static JSONArray saved(Context context) throws Exception { try (LibraryDb db = new LibraryDb(context)) { return saved(db); }}
    static JSONArray saved(LibraryDb db) throws Exception {
        // Rows come back in rowid order, and `write` deletes and reinserts every row, so a rewrite
        // keeps the list order.
        JSONArray list = new JSONArray(); try (Cursor c = db.getReadableDatabase().rawQuery("SELECT payload FROM range_templates ORDER BY rowid", null)) {
            while (c.moveToNext()) list.put(new JSONObject(c.getString(0))); return list;
        }
    }

    static void save(Context context, String name, JSONObject mode, JSONObject sets, long end) throws Exception {
        // The name is trimmed before the 1–100 character check, so a name of only spaces is
        // rejected.
        name = name.trim(); if (name.isEmpty() || name.length() > 100) throw new IllegalArgumentException("Enter a template name (up to 100 characters)");
        // The limit is checked before appending, so a list already holding 100 templates refuses a
        // new one.
        JSONArray list = saved(context); if (list.length() >= 100) throw new IllegalArgumentException("Remove an old range template first (100 maximum)");
        // The keys "xml" and "old_path" are removed from a copy of the mode's functions, and "xml"
        // from their sets, so they are never stored.
        JSONObject clean = new JSONObject(mode.toString()); for (JSONObject f : FixtureProject.objects(clean.getJSONArray("functions"))) {
            f.remove("xml"); f.remove("old_path"); for (JSONObject s : FixtureProject.objects(f.getJSONArray("sets"))) s.remove("xml"); }
        JSONObject item = new JSONObject().put("id", UUID.randomUUID().toString()).put("name", name)
            .put("kind", sets == null ? "functions" : "sets");
        if (sets == null) item.put("data", clean);
        else { JSONArray setCopy = new JSONArray(sets.getJSONArray("sets").toString()); for (JSONObject set : FixtureProject.objects(setCopy)) set.remove("xml");
            item.put("sets", setCopy).put("first", sets.getLong("from")).put("last", end); }
        list.put(item); write(context, list);
    }

    static JSONObject loadFunctions(JSONObject targetMode, JSONObject template) throws Exception {
        // The target mode is copied, and only its function list and default_id are replaced.
        JSONObject source = template.getJSONObject("data"); JSONObject loaded = new JSONObject(targetMode.toString());
        // Both top values come from each mode's byte count, so a template saved for one width maps
        // onto another.
        long sourceMax = FixtureProject.max(source.getInt("bytes")), targetMax = FixtureProject.max(targetMode.getInt("bytes")); JSONArray list = new JSONArray(); String defaultId = "";
        for (JSONObject old : ChannelRanges.sorted(source.getJSONArray("functions"))) {
            // Copies get new ids, and the source default_id is remapped to the matching new id; it
            // stays "" when no function matched.
            JSONObject copy = new JSONObject(old.toString()); String id = UUID.randomUUID().toString(); if (old.getString("id").equals(source.optString("default_id"))) defaultId = id;
            // `from`, `default` and each set's `from` are scaled from 0..sourceMax onto
            // 0..targetMax.
            copy.put("id", id).put("from", scale(old.getLong("from"), 0, sourceMax, 0, targetMax))
                .put("default", scale(old.getLong("default"), 0, sourceMax, 0, targetMax));
            for (JSONObject set : FixtureProject.objects(copy.getJSONArray("sets"))) set.put("from", scale(set.getLong("from"), 0, sourceMax, 0, targetMax));
            list.put(copy);
        }
        return loaded.put("functions", list).put("default_id", defaultId);
    }

    static JSONArray loadSets(JSONObject template, long start, long end) throws Exception {
        JSONArray list = new JSONArray(template.getJSONArray("sets").toString());
        // Set starts are mapped from the saved first..last onto start..end.
        for (JSONObject set : FixtureProject.objects(list)) set.put("from", scale(set.getLong("from"), template.getLong("first"), template.getLong("last"), start, end));
        return list;
    }

    private static long scale(long value, long sourceMin, long sourceMax, long targetMin, long targetMax) {
        // A zero-width source would divide by zero, so every value maps to targetMin instead.
        if (sourceMax == sourceMin) return targetMin;
        // The product is formed in long arithmetic before the double division and rounding; value
        // 1 mapped from 0..3 onto 0..10 gives round(10 / 3) = 3.
        return targetMin + Math.round((double) ((value - sourceMin) * (targetMax - targetMin)) / (sourceMax - sourceMin));
    }

    static void remove(Context context, String id) throws Exception {
        JSONArray list = saved(context);
        // Walking backwards keeps the indices of unvisited entries valid after a removal, so every
        // entry with this id is dropped.
        for (int i = list.length() - 1; i >= 0; i--) if (list.getJSONObject(i).getString("id").equals(id)) list.remove(i);
        write(context, list);
    }

    static void validate(JSONArray list) throws Exception {
        // At most 100 templates and 512 × 1024 characters of serialized JSON are accepted.
        if (list.length() > 100 || list.toString().length() > 1024 * 512) throw new IllegalArgumentException("Range templates exceed storage limits");
        // Each id must parse as a UUID and each name must be non-blank; a missing field makes the
        // getter throw.
        for (int i = 0; i < list.length(); i++) { JSONObject item = list.getJSONObject(i); UUID.fromString(item.getString("id")); if (item.getString("name").trim().isEmpty()) throw new IllegalArgumentException("Invalid range template name");
            // The nested lookups only confirm that the array expected for each kind exists.
            if (item.getString("kind").equals("functions")) item.getJSONObject("data").getJSONArray("functions");
            else if (item.getString("kind").equals("sets")) item.getJSONArray("sets"); else throw new IllegalArgumentException("Invalid template type"); }
    }
    static void write(Context context, JSONArray list) throws Exception { validate(list); try (LibraryDb db = new LibraryDb(context)) {
        // If importItems throws, endTransaction runs without success being set, so the delete is
        // rolled back and the previous rows stay.
        var sql = db.getWritableDatabase(); sql.beginTransaction(); try { sql.delete("range_templates", null, null); importItems(db, list, true);
        sql.setTransactionSuccessful(); } finally { sql.endTransaction(); } } }

    static void importItems(LibraryDb db, JSONArray imported, boolean replace) throws Exception {
        // `ids` starts with the stored ids, so the 100 limit counts stored and imported templates
        // together.
        validate(imported); JSONArray old = saved(db); Set<String> ids = new HashSet<>();
        for (JSONObject item : FixtureProject.objects(old)) ids.add(item.getString("id"));
        for (JSONObject item : FixtureProject.objects(imported)) {
            // With replace false, an id already stored, or seen earlier in this import, is
            // skipped; with replace true it overwrites its row.
            String id = item.getString("id"); if (!replace && ids.contains(id)) continue; ids.add(id);
            if (ids.size() > 100) throw new IllegalArgumentException("Too many saved range templates");
            ContentValues values = new ContentValues(); values.put("id", id); values.put("payload", item.toString());
            // CONFLICT_REPLACE overwrites the row with the same id instead of failing.
            db.getWritableDatabase().insertWithOnConflict("range_templates", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }
}
