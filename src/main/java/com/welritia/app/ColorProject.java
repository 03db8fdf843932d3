/*
 * Holds a palette as a JSON document and keeps it valid. Every constructor path runs validate,
 * which enforces the schema and limits and writes back a trimmed title and a default focus. move
 * and remove rewrite the swatches array in place. hash digests a canonical serialization that
 * ignores the import bookkeeping fields, and for bands and stage modes the focus, which lets the
 * pack importer recognize unchanged copies. examples builds fixed demo palettes whose IDs are
 * derived from names, so repeated calls produce the same palette IDs.
 */
package com.welritia.app;

import android.graphics.Color;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Validated color palette project document. */
final class ColorProject {
    static final int SCHEMA = 1, MAX_COLORS = 64;
    final JSONObject data;
    /**
     * The source is copied through its string form, so validate's normalization never changes the
     * caller's object. Invalid data throws from the constructor.
     */
    ColorProject(JSONObject source) throws Exception { data = new JSONObject(source.toString()); validate(); }
    static String id() { return UUID.randomUUID().toString(); }
    /**
     * Starts with two swatches weighted 65 and 35. The composition has no focus, so validate sets
     * it to the first swatch's ID.
     */
    static ColorProject create(String title) throws Exception {
        return new ColorProject(new JSONObject().put("schema_version", SCHEMA).put("id", id()).put("title", title)
            .put("origin_id", JSONObject.NULL)
            .put("swatches", new JSONArray().put(swatch("Warm", 0xFFFFAE68, 65)).put(swatch("Cool", 0xFF447CFF, 35)))
            .put("composition", new JSONObject().put("mode", "bands").put("background", "#08090D"))
            .put("sources", new JSONArray()).put("notes", ""));
    }
    static JSONObject swatch(String name, int color, int weight) throws Exception {
        return new JSONObject().put("id", id()).put("name", name).put("srgb_hex", AppPalette.hex(color)).put("weight", weight);
    }
    JSONArray colors() { return data.optJSONArray("swatches"); }
    String idValue() { return data.optString("id"); }
    String title() { return data.optString("title"); }
    /**
     * Linear search by swatch ID. It throws when the ID is absent, so callers can treat a missing
     * color as an error.
     */
    JSONObject color(String id) throws Exception {
        for (int i = 0; i < colors().length(); i++) if (colors().getJSONObject(i).getString("id").equals(id)) return colors().getJSONObject(i);
        throw new IllegalArgumentException("Color no longer exists");
    }
    int colorAt(int index) throws Exception { return AppPalette.parse(colors().getJSONObject(index).getString("srgb_hex")); }
    /**
     * Copying through the constructor validates the data again.
     */
    ColorProject copy() throws Exception { return new ColorProject(data); }
    /**
     * The copy gets a fresh ID, points origin_id at this project and drops the stage_archived
     * flag. This project itself is unchanged.
     */
    ColorProject fork(String title) throws Exception {
        ColorProject p = copy(); p.data.put("origin_id", idValue()).put("id", id()).put("title", title).remove("stage_archived"); return p;
    }
    /**
     * The swatch is taken out first and then inserted at a target clamped to the shortened list.
     * Example: with four swatches, moving one to 10 clamps to 3 and places it last. An unknown ID
     * throws from color() before anything changes.
     */
    void move(String id, int target) throws Exception {
        List<JSONObject> items = new ArrayList<>(); JSONObject moved = color(id);
        for (int i = 0; i < colors().length(); i++) if (!colors().getJSONObject(i).getString("id").equals(id)) items.add(colors().getJSONObject(i));
        items.add(Math.max(0, Math.min(target, items.size())), moved); data.put("swatches", new JSONArray(items));
    }
    /**
     * An ID that matches nothing leaves the swatches as they were. The first remaining swatch
     * replaces the removed one in stage lighting and in the focus. validate runs last, so if it
     * throws, for instance because all remaining weights are 0, data already holds the reduced
     * list.
     */
    void remove(String id) throws Exception {
        if (colors().length() == 1) throw new IllegalArgumentException("Keep at least one color");
        JSONArray remaining = new JSONArray();
        for (int i = 0; i < colors().length(); i++) if (!colors().getJSONObject(i).getString("id").equals(id)) remaining.put(colors().getJSONObject(i));
        data.put("swatches", remaining); StageLighting.removedColor(this, id, remaining.getJSONObject(0).getString("id")); JSONObject comp = data.getJSONObject("composition");
        if (comp.optString("focus").equals(id)) comp.put("focus", remaining.getJSONObject(0).getString("id"));
        validate();
    }
    /**
     * Stops at the first failing rule. The title is stored trimmed, and the focus is filled in
     * when absent, so validating also normalizes.
     */
    void validate() throws Exception {
        if (data.getInt("schema_version") != SCHEMA) throw new IllegalArgumentException("Unsupported color project version");
        UUID.fromString(data.getString("id")); String title = data.getString("title").trim();
        if (title.isEmpty() || title.length() > 120) throw new IllegalArgumentException("Use a palette name of 1–120 characters");
        data.put("title", title); JSONArray colors = data.getJSONArray("swatches");
        if (colors.length() < 1 || colors.length() > MAX_COLORS) throw new IllegalArgumentException("Use 1–64 colors");
        Set<String> ids = new HashSet<>(); double total = 0;
        for (int i = 0; i < colors.length(); i++) {
            // UUID.fromString throws on a malformed swatch ID. Repeated IDs are rejected so that
            // lookups by ID match one swatch only.
            JSONObject c = colors.getJSONObject(i); UUID.fromString(c.getString("id")); if (!ids.add(c.getString("id"))) throw new IllegalArgumentException("Duplicate color ID");
            String name = c.getString("name").trim(); if (name.isEmpty() || name.length() > 80) throw new IllegalArgumentException("Use a color name of 1–80 characters");
            AppPalette.parse(c.getString("srgb_hex")); double weight = c.getDouble("weight");
            // Each weight must be finite and within 0–100, and the total must be positive.
            // Example: weights 0 and 0 are rejected, while 0 and 5 pass.
            if (!Double.isFinite(weight) || weight < 0 || weight > 100) throw new IllegalArgumentException("Color weight must be 0–100"); total += weight;
        }
        if (total <= 0) throw new IllegalArgumentException("At least one color needs a positive weight");
        JSONObject comp = data.getJSONObject("composition"); if (!Arrays.asList("bands", "pairs", "split", "stage").contains(comp.getString("mode"))) throw new IllegalArgumentException("Unsupported composition");
        // A missing focus defaults to the first swatch. Any focus, whether given or defaulted,
        // must name an existing swatch ID.
        AppPalette.parse(comp.getString("background")); if (!comp.has("focus")) comp.put("focus", colors.getJSONObject(0).getString("id"));
        if (!ids.contains(comp.getString("focus"))) throw new IllegalArgumentException("Composition refers to a missing color");
        // The stage validators run after the swatch ID set is complete, and lighting receives it
        // to check its color references.
        StageLighting.validate(this, ids);
        StageLooks.validate(this);
        StageSetlist.validate(this);
        if (data.has("stage_archived") && !(data.get("stage_archived") instanceof Boolean)) throw new IllegalArgumentException("Invalid Stage archive flag");
        if (data.optString("notes").length() > 8000) throw new IllegalArgumentException("Notes exceed 8,000 characters");
        JSONArray refs = data.optJSONArray("sources"); if (refs != null) {
            if (refs.length() > 32) throw new IllegalArgumentException("Too many references");
            // Each reference must be a JSON object, since getJSONObject throws otherwise, and it
            // must serialize to at most 4000 characters.
            for (int i = 0; i < refs.length(); i++) if (refs.getJSONObject(i).toString().length() > 4000) throw new IllegalArgumentException("Reference is too long");
        }
        // Checked last, after normalization, against the serialized length in characters.
        if (data.toString().length() > 256_000) throw new IllegalArgumentException("Color project is too large");
    }
    /**
     * Works on a copy, so this project's data is never altered. The result is 64 lowercase hex
     * characters and stays the same when only import fields change, or only the focus in bands or
     * stage mode.
     */
    String hash() throws Exception { JSONObject copy = new JSONObject(data.toString()); copy.remove("import_source_hash"); copy.remove("import_copy_hash");
        if (copy.getJSONObject("composition").getString("mode").matches("bands|stage")) copy.getJSONObject("composition").remove("focus");
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(canonical(copy).getBytes(StandardCharsets.UTF_8)); StringBuilder out = new StringBuilder();
        // b & 255 avoids sign extension. Example: byte -1 becomes 255 and is written as "ff".
        for (byte b : hash) out.append(String.format(Locale.ROOT, "%02x", b & 255)); return out.toString(); }
    // Serializes JSON with sorted keys and normalized numbers so equal documents hash alike.
    private static String canonical(Object value) throws Exception {
        // Keys are emitted in TreeSet order. Numbers go through BigDecimal with trailing zeros
        // stripped, so 65.0 and 65 both become "65". Booleans fall through to String.valueOf.
        if (value instanceof JSONObject) { JSONObject source = (JSONObject) value; TreeSet<String> names = new TreeSet<>(); for (Iterator<String> it = source.keys(); it.hasNext();) names.add(it.next()); List<String> parts = new ArrayList<>();
            for (String name : names) parts.add(JSONObject.quote(name) + ":" + canonical(source.get(name))); return "{" + String.join(",", parts) + "}"; }
        if (value instanceof JSONArray) { JSONArray source = (JSONArray) value; List<String> parts = new ArrayList<>(); for (int i = 0; i < source.length(); i++) parts.add(canonical(source.get(i))); return "[" + String.join(",", parts) + "]"; }
        if (value instanceof Number) return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString(); if (value == JSONObject.NULL) return "null"; if (value instanceof String) return JSONObject.quote((String) value); return String.valueOf(value);
    }
    /**
     * Returns three authored palettes plus the stage lighting example. nameUUIDFromBytes over
     * "palette-demo-" plus the index gives each palette the same ID on every call, while swatch
     * IDs are random each time.
     */
    static List<ColorProject> examples() throws Exception {
        List<ColorProject> result = new ArrayList<>(); String[] titles = {"Warm key / cool rim", "Electric split", "Monochrome / accent"};
        String[][] names = {{"Warm key", "Cool rim", "Deep background"}, {"Magenta", "Cyan", "Neutral"}, {"Indigo", "Blue", "Amber accent"}};
        String[][] hex = {{"#FFAE68", "#447CFF", "#0B1026"}, {"#F520BD", "#23D7E8", "#E6E3DC"}, {"#302B78", "#627BDD", "#FFB04A"}};
        int[][] weights = {{55, 35, 10}, {45, 45, 10}, {60, 30, 10}};
        for (int i = 0; i < titles.length; i++) { ColorProject p = create(titles[i]); p.data.put("id", UUID.nameUUIDFromBytes(("palette-demo-" + i).getBytes(StandardCharsets.UTF_8)).toString());
            JSONArray swatches = new JSONArray(); for (int c = 0; c < 3; c++) swatches.put(swatch(names[i][c], Color.parseColor(hex[i][c]), weights[i][c])); p.data.put("swatches", swatches);
            // Focus is set explicitly because the replacement swatches have new IDs that the
            // create-time focus does not match.
            p.data.getJSONObject("composition").put("focus", swatches.getJSONObject(0).getString("id"));
            p.data.put("notes", "Authored example for exploring color proportions; not a reconstruction of a specific production."); result.add(p); }
        result.add(StageLighting.example());
        return result;
    }
}
