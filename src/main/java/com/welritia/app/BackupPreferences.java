/*
 * Saves and restores the app's SharedPreferences stores as one JSON backup with version 1. The
 * store names come from a fixed list plus any portable .xml file found in shared_prefs. capture
 * records every value with an explicit type tag so restore can call the matching Editor put
 * method. validate checks size, version, store names and each typed value, and it runs in capture,
 * read and restore, so restore only writes a backup whose shape has already been checked.
 */
package com.welritia.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class BackupPreferences {
    /**
     * This is 64 MiB, or 67,108,864 bytes; read compares it with the file length and validate with
     * the UTF-8 length of the serialized JSON.
     */
    static final int MAX_BYTES = 64 * 1024 * 1024;
    private static final String[] KNOWN = {
        "continue_work_v1","app_palette_v1","console_v1","workspace_appearance_v1","interaction_v1",
        "interface","dmx_function_dictionary_v1","dmx_text_mappings_v1","dmx_text_draft_v1",
        "fixture_builder_drafts_v1","channel_range_drafts_v1","editor_drafts_v1","specification_row_drafts_v1",
        "library_workflow_drafts","dmx_patch_workspace","stage_palette","stage_template",
        "catalog_shortcuts_v1","lighting_library","channel_share_v1","color_controls",
        "about_facts_v1","ma3_manual","ma3_manual_bookmarks","FohPlannerActivity",
        "SpecificationImportActivity","ColorRecipesActivity"
    };

    /**
     * A name is 1 to 160 characters from letters, digits, underscore, dot and hyphen; names
     * starting with "usb_" are excluded, so those stores are never captured, imported or cleared.
     */
    private static boolean portable(String name) {
        return name.matches("[A-Za-z0-9_.-]{1,160}") && !name.startsWith("usb_");
    }

    private static Set<String> names(Context context) {
        Set<String> out = new TreeSet<>(Arrays.asList(KNOWN));
        File[] files = new File(context.getApplicationInfo().dataDir, "shared_prefs").listFiles();
        if (files != null) for (File file : files) {
            String n = file.getName();
            if (n.endsWith(".xml")) {
                // Removes the four-character ".xml" suffix, so "console_v1.xml" becomes the store
                // name "console_v1".
                String store = n.substring(0, n.length() - 4);
                if (portable(store)) out.add(store);
            }
        }
        return out;
    }

    static JSONObject capture(Context context) throws Exception {
        JSONObject stores = new JSONObject();
        for (String store : names(context)) {
            JSONObject values = new JSONObject();
            for (Map.Entry<String,?> entry : context.getSharedPreferences(store, Context.MODE_PRIVATE).getAll().entrySet()) {
                Object value = entry.getValue();
                JSONObject typed = new JSONObject();
                if (value instanceof String) typed.put("type","string");
                else if (value instanceof Integer) typed.put("type","int");
                else if (value instanceof Long) typed.put("type","long");
                else if (value instanceof Float) typed.put("type","float");
                else if (value instanceof Boolean) typed.put("type","boolean");
                else if (value instanceof Set<?>) {
                    typed.put("type","set");
                    List<String> strings = new ArrayList<>();
                    for (String item : (Set<String>) value) strings.add(item);
                    Collections.sort(strings);
                    value = new JSONArray(strings);
                } else throw new IOException("Unsupported setting type: " + store);
                typed.put("value", value); values.put(entry.getKey(), typed);
            }
            stores.put(store, values);
        }
        JSONObject backup = new JSONObject().put("version",1).put("stores",stores);
        validate(backup);
        return backup;
    }

    static void validate(JSONObject backup) throws Exception {
        if (backup.toString().getBytes(StandardCharsets.UTF_8).length > MAX_BYTES)
            throw new IOException("Settings and drafts exceed 64 MB");
        if (backup.getInt("version") != 1)
            throw new IOException("Unsupported settings backup version");
        JSONObject stores = backup.getJSONObject("stores");
        if (stores.length() > 4096) throw new IOException("Too many settings stores");
        Iterator<String> storeNames = stores.keys();
        while (storeNames.hasNext()) {
            String store = storeNames.next();
            if (!portable(store)) throw new IOException("Non-portable settings store: " + store);
            JSONObject values = stores.getJSONObject(store);
            Iterator<String> names = values.keys();
            while (names.hasNext()) {
                JSONObject typed = values.getJSONObject(names.next());
                Object value = typed.get("value");
                switch (typed.getString("type")) {
                    case "string" -> { if (!(value instanceof String)) throw new IOException("Invalid text setting"); }
                    case "boolean" -> { if (!(value instanceof Boolean)) throw new IOException("Invalid boolean setting"); }
                    // For int and long, a JSON number or a numeric string both pass, because the
                    // value goes through toString; unparsable text throws NumberFormatException,
                    // not IOException.
                    case "int" -> Integer.parseInt(value.toString());
                    case "long" -> Long.parseLong(value.toString());
                    // NaN and infinities are rejected because Float.isFinite is false for them.
                    case "float" -> { if (!Float.isFinite(Float.parseFloat(value.toString()))) throw new IOException("Invalid numeric setting"); }
                    case "set" -> {
                        if (!(value instanceof JSONArray array)) throw new IOException("Invalid set setting");
                        for (int i = 0; i < array.length(); i++) if (!(array.get(i) instanceof String)) throw new IOException("Invalid set member");
                    }
                    default -> throw new IOException("Unknown setting type");
                }
            }
        }
    }

    static JSONObject read(File source) throws Exception {
        // File length is checked before reading, so an oversized file is never loaded into memory.
        if (source.length() > MAX_BYTES) throw new IOException("Settings and drafts exceed 64 MB");
        JSONObject backup = new JSONObject(new String(Files.readAllBytes(source.toPath()), StandardCharsets.UTF_8));
        validate(backup); return backup;
    }

    static void restore(Context context, JSONObject backup) throws Exception {
        validate(backup);
        JSONObject stores = backup.getJSONObject("stores");
        // The targets are local stores plus imported ones; each is cleared first, so a local store
        // missing from the backup ends up empty.
        Set<String> targets = names(context);
        Iterator<String> imported = stores.keys(); while (imported.hasNext()) targets.add(imported.next());
        for (String store : targets) {
            SharedPreferences.Editor editor = context.getSharedPreferences(store, Context.MODE_PRIVATE).edit().clear();
            JSONObject values = stores.optJSONObject(store); if (values == null) values = new JSONObject();
            Iterator<String> names = values.keys(); while (names.hasNext()) {
                String name = names.next(); JSONObject typed = values.getJSONObject(name);
                // There is no default case, because validate has already rejected unknown types.
                switch (typed.getString("type")) {
                    case "string" -> editor.putString(name, typed.getString("value"));
                    case "boolean" -> editor.putBoolean(name, typed.getBoolean("value"));
                    case "int" -> editor.putInt(name, Integer.parseInt(typed.get("value").toString()));
                    case "long" -> editor.putLong(name, Long.parseLong(typed.get("value").toString()));
                    case "float" -> editor.putFloat(name, Float.parseFloat(typed.get("value").toString()));
                    case "set" -> {
                        Set<String> set = new HashSet<>(); JSONArray array = typed.getJSONArray("value");
                        for (int i = 0; i < array.length(); i++) set.add(array.getString(i));
                        editor.putStringSet(name, set);
                    }
                }
            }
            // commit writes each store synchronously. If it fails, stores committed before this
            // one keep their restored contents and later stores are left unchanged.
            if (!editor.commit()) throw new IOException("Could not restore settings: " + store);
        }
    }

    private BackupPreferences() {}
}
