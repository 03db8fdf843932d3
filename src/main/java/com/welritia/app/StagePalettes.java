/*
 * Keeps named colour palettes as one JSON array in private shared preferences, plus the id of the
 * selected palette. Each palette holds an id, name, colors, source and an optional sort, and each
 * colour is a swatch with a name and a hex value. Every mutating call edits the in-memory array
 * and then rewrites the whole array to storage. Callers must therefore pass objects taken from
 * palettes or returned by add, or the change is not saved. Display order comes from ordered, which
 * returns indices and leaves stored colours in place.
 */
package com.welritia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Persisted named colour palettes. */
final class StagePalettes {
    private static final String COLLECTIONS = "palettes_v1", SELECTED = "selected_palette";
    static final int MAX_COLORS = 512;
    private static final int MAX_PALETTES = 32;
    /**
     * Order names accepted by sort; Custom keeps the stored order.
     */
    static final String[] SORTS = {"Custom", "Hue", "Name"};

    private final SharedPreferences store;
    /**
     * Shared live array that callers read directly; every entry must be a palette object, since
     * lookups call methods on each optJSONObject result.
     */
    final JSONArray palettes;

    StagePalettes(Context context) throws JSONException {
        store = context.getSharedPreferences("stage_palette", Context.MODE_PRIVATE);
        String stored = store.getString(COLLECTIONS, null);
        if (stored != null) {
            palettes = new JSONArray(stored);
            return;
        }
        // Without stored palettes, colours kept under the older "colors" key become the first palette.
        palettes = new JSONArray();
        // An absent legacy key parses as an empty array, so nothing is migrated and nothing is
        // written until the first add.
        JSONArray old = new JSONArray(store.getString("colors", "[]"));
        if (old.length() > 0) add("My Colors", old, "");
    }

    /**
     * Falls back to the first palette when the stored id is missing or matches none, and to null
     * when the list is empty.
     */
    JSONObject selected() {
        String id = store.getString(SELECTED, "");
        for (int i = 0; i < palettes.length(); i++) {
            JSONObject palette = palettes.optJSONObject(i);
            if (palette.optString("id").equals(id)) return palette;
        }
        return palettes.optJSONObject(0);
    }

    void select(JSONObject palette) { store.edit().putString(SELECTED, palette.optString("id")).apply(); }

    /**
     * Appends, persists and selects the new palette in one edit. Colliding names get a numbered
     * suffix, compared case-insensitively: with "Warm" taken, "warm" becomes "warm (2)", then
     * "warm (3)" if that also exists.
     */
    JSONObject add(String requestedName, JSONArray colors, String source) throws JSONException {
        if (palettes.length() >= MAX_PALETTES) throw new IllegalArgumentException("Limit: " + MAX_PALETTES + " palettes");
        String base = label(requestedName); String name = base;
        for (int suffix = 2; contains(palettes, name, null); suffix++) {
            // The base is cut so the result stays within the 80-character label limit: an
            // 80-character base with tail " (2)" keeps its first 76 characters.
            String tail = " (" + suffix + ")"; name = base.substring(0, Math.min(base.length(), 80 - tail.length())) + tail;
        }
        JSONObject palette = new JSONObject().put("id", UUID.randomUUID().toString()).put("name", name)
            .put("colors", colors).put("source", source);
        palettes.put(palette);
        store.edit().putString(COLLECTIONS, palettes.toString()).putString(SELECTED, palette.getString("id")).apply();
        return palette;
    }

    void rename(JSONObject palette, String requestedName) throws JSONException {
        // The palette itself is excluded from the duplicate check, so saving its current name
        // again, even in another case, succeeds.
        String name = label(requestedName); if (contains(palettes, name, palette)) throw new IllegalArgumentException("A palette with this name already exists");
        palette.put("name", name); save();
    }

    /**
     * Matches by identity, so only the exact object held in palettes is removed.
     */
    void delete(JSONObject palette) { for (int i = 0; i < palettes.length(); i++) if (palettes.optJSONObject(i) == palette) { palettes.remove(i); save(); return; } }

    JSONObject fromSource(String source) {
        for (int i = 0; i < palettes.length(); i++) {
            JSONObject palette = palettes.optJSONObject(i);
            if (source.equals(palette.optString("source"))) return palette;
        }
        return null;
    }

    void setColor(JSONObject palette, int index, String requestedName, int argb) throws JSONException {
        // A negative index appends and is the only case capped at MAX_COLORS; a non-negative index
        // replaces that entry, and the name check skips it so a colour can keep its own name.
        JSONArray colors = palette.getJSONArray("colors"); if (index < 0 && colors.length() >= MAX_COLORS) throw new IllegalArgumentException("Limit: " + MAX_COLORS + " colors");
        String name = label(requestedName); if (contains(colors, name, colors.optJSONObject(index))) throw new IllegalArgumentException("A color with this name already exists");
        colors.put(index < 0 ? colors.length() : index, swatch(name, argb)); save();
    }

    void deleteColor(JSONObject palette, int index) { palette.optJSONArray("colors").remove(index); save(); }

    String sort(JSONObject palette) { String sort = palette.optString("sort", "Custom"); return Arrays.asList(SORTS).contains(sort) ? sort : "Custom"; }

    void sort(JSONObject palette, String sort) throws JSONException {
        if (!Arrays.asList(SORTS).contains(sort)) throw new IllegalArgumentException("Unknown palette order");
        palette.put("sort", sort); save();
    }

    /** Display indices only; the stored palette array is never reordered. */
    List<Integer> ordered(JSONObject palette) {
        // Both sorts break ties by stored index, so entries with equal keys keep their stored
        // order.
        JSONArray colors = palette.optJSONArray("colors");
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < colors.length(); i++) indices.add(i);
        String sort = sort(palette);
        if (sort.equals("Name")) indices.sort((a, b) -> {
            int names = colors.optJSONObject(a).optString("name").compareToIgnoreCase(colors.optJSONObject(b).optString("name"));
            return names == 0 ? Integer.compare(a, b) : names;
        });
        if (sort.equals("Hue")) {
            Map<Integer, float[]> appearance = new HashMap<>();
            for (int index : indices) { float[] hsv = new float[3]; Color.colorToHSV(AppPalette.parse(colors.optJSONObject(index).optString("hex")), hsv); appearance.put(index, hsv); }
            indices.sort((a, b) -> {
                // Zero-saturation colours sort after all coloured ones; coloured entries order by
                // hue and greys by brightness. Red (hue 0), grey and blue (hue 240) come out as
                // red, blue, grey.
                float[] first = appearance.get(a), second = appearance.get(b); boolean firstGrey = first[1] == 0, secondGrey = second[1] == 0;
                int greyOrder = Boolean.compare(firstGrey, secondGrey); if (greyOrder != 0) return greyOrder;
                int order = Float.compare(firstGrey ? first[2] : first[0], firstGrey ? second[2] : second[0]);
                return order == 0 ? Integer.compare(a, b) : order;
            });
        }
        return indices;
    }

    /**
     * Moving from 0 to 2 in [A, B, C] removes A to leave [B, C], then inserts it at 2, giving [B,
     * C, A]; switching to Custom makes ordered show this new stored order.
     */
    void move(JSONObject palette, int from, int to) throws JSONException {
        JSONArray colors = palette.getJSONArray("colors"); if (from < 0 || from >= colors.length() || to < 0 || to >= colors.length()) throw new IllegalArgumentException("Color no longer exists");
        List<JSONObject> reordered = new ArrayList<>(); for (int i = 0; i < colors.length(); i++) reordered.add(colors.getJSONObject(i));
        reordered.add(to, reordered.remove(from));
        palette.put("colors", new JSONArray(reordered)).put("sort", "Custom"); save();
    }

    private void save() { store.edit().putString(COLLECTIONS, palettes.toString()).apply(); }

    static JSONObject swatch(String name, int argb) throws JSONException {
        return new JSONObject().put("name", label(name)).put("hex", AppPalette.hex(argb));
    }

    static String label(String value) {
        // Trims surrounding whitespace and then requires 1 to 80 characters; used for both palette
        // and colour names.
        String label = value.trim(); if (label.isEmpty() || label.length() > 80) throw new IllegalArgumentException("Use 1–80 characters"); return label;
    }

    private static boolean contains(JSONArray colors, String name, JSONObject except) {
        // Case-insensitive name test over palettes or colours alike; null entries and the except
        // object, compared by identity, are skipped.
        for (int i = 0; i < colors.length(); i++) { JSONObject color = colors.optJSONObject(i); if (color != null && color != except && name.equalsIgnoreCase(color.optString("name"))) return true; }
        return false;
    }
}
