/*
 * Packs color projects into one JSON document or a two-entry zip, reads either form back under a
 * byte limit, and merges the parsed projects into the library database. The stream reader checks
 * the first bytes to choose the zip or plain JSON path. Both paths end in parse, which checks
 * format, schema, project count and ID uniqueness. apply validates every project first. It then
 * inserts, skips or forks each one inside a single database transaction while holding the
 * ColorProjectStore class monitor.
 */
package com.welritia.app;

import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class ColorPackExchange {
    /**
     * Caps the raw input bytes, the combined decompressed size of all zip entries, and the size of
     * a produced zip.
     */
    static final int LIMIT = 2 * 1024 * 1024;

    /**
     * Validation runs before copying because it can normalize data, such as trimming the title or
     * adding a default focus. The toString round trip gives the output array its own JSON objects.
     */
    static JSONObject document(List<ColorProject> projects) throws Exception {
        JSONArray array = new JSONArray();
        for (ColorProject project : projects) {
            project.validate();
            array.put(new JSONObject(project.data.toString()));
        }
        return new JSONObject().put("format", "lighting-color-pack").put("schema_version", ColorProject.SCHEMA)
                .put("projects", array);
    }

    /**
     * optString and optInt give "" and -1 for missing keys, so a document without format or
     * schema_version is rejected. Each project's constructor validates it, and one invalid or
     * duplicate-ID project rejects the whole pack with nothing returned.
     */
    static List<ColorProject> parse(JSONObject root) throws Exception {
        if (!root.optString("format").equals("lighting-color-pack") || root.optInt("schema_version", -1) != ColorProject.SCHEMA)
            throw new IOException("Unsupported color pack version");
        JSONArray array = root.getJSONArray("projects");
        if (array.length() < 1 || array.length() > 100) throw new IOException("A color pack must contain 1–100 palettes");
        List<ColorProject> projects = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (int index = 0; index < array.length(); index++) {
            ColorProject project = new ColorProject(array.getJSONObject(index));
            if (!ids.add(project.idValue())) throw new IOException("Duplicate palette ID in pack");
            projects.add(project);
        }
        return projects;
    }

    /**
     * The limit is checked before each chunk is buffered. Example: with a limit of 10000, a first
     * 8192-byte chunk passes, and a second one totals 16384 and throws before it is written.
     */
    static byte[] read(InputStream input, int limit) throws Exception {
        if (input == null) throw new IOException("File unavailable");
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int total = 0, count;
            while ((count = input.read(buffer)) != -1) {
                if (total + count > limit) throw new IOException("Color pack exceeds 2 MB");
                total += count; out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
    }

    static List<ColorProject> read(InputStream input) throws Exception {
        byte[] bytes = read(input, LIMIT);
        // "PK" is the zip local-header signature. Input of two bytes or fewer is always parsed as
        // JSON.
        if (bytes.length > 2 && bytes[0] == 'P' && bytes[1] == 'K') {
            Map<String, byte[]> files = new HashMap<>(); int total = 0;
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    String name = entry.getName();
                    // Only the two named files are accepted, each once. Directories, any other
                    // name or a repeated name reject the pack.
                    if (entry.isDirectory() || !Arrays.asList("manifest.json", "color-projects.json").contains(name) || files.containsKey(name))
                        throw new IOException("Unexpected or duplicate color pack entry");
                    // Each entry is read with the remaining budget, so the entries together stay
                    // within LIMIT. Example: a 100-byte manifest leaves LIMIT - 100 bytes for the
                    // projects entry.
                    byte[] data = read(zip, LIMIT - total);
                    total += data.length; files.put(name, data);
                }
            }
            // Both entries must be present, because the duplicate check above already keeps the
            // count at most two.
            if (files.size() != 2) throw new IOException("Incomplete color pack");
            JSONObject manifest = new JSONObject(new String(files.get("manifest.json"), StandardCharsets.UTF_8));
            // getString and getInt throw on missing keys, unlike the opt calls in parse, so a
            // manifest without these fields fails.
            if (!manifest.getString("format").equals("lighting-color-pack")
                    || manifest.getInt("schema_version") != ColorProject.SCHEMA)
                throw new IOException("Unsupported color pack version");
            return parse(new JSONObject(new String(files.get("color-projects.json"), StandardCharsets.UTF_8)));
        }
        // Non-zip input is treated as the document that document() builds.
        return parse(new JSONObject(new String(bytes, StandardCharsets.UTF_8)));
    }

    static byte[] zip(List<ColorProject> projects) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("manifest.json"));
            // The manifest is fixed text. Its schema_version must equal ColorProject.SCHEMA (1)
            // for read to accept the pack.
            zip.write("{\"format\":\"lighting-color-pack\",\"schema_version\":1}".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("color-projects.json"));
            zip.write(document(projects).toString(2).getBytes(StandardCharsets.UTF_8)); zip.closeEntry();
        }
        // Checked after the try block closes the stream, so the size covers the finished archive
        // and not only the entry data.
        if (bytes.size() > LIMIT) throw new IOException("Color pack exceeds 2 MB");
        return bytes.toByteArray();
    }

    /**
     * Returns how many projects were saved. An invalid project throws before the transaction
     * begins, so nothing is written.
     */
    static int apply(LibraryDb db, List<ColorProject> projects) throws Exception {
        synchronized (ColorProjectStore.class) {
            for (ColorProject project : projects) project.validate();
            SQLiteDatabase tx = db.getWritableDatabase();
            int imported = 0; tx.beginTransaction();
            try {
                for (ColorProject item : projects) {
                    // sourceHash is taken from the incoming project before any fork, so it
                    // identifies the pack's version of the palette.
                    ColorProject imported_item = item; String sourceHash = imported_item.hash();
                    boolean packCopyCurrent = false;
                    // Skip packs whose earlier imported copy is still unchanged.
                    for (ColorProjectStore.Entry existing : ColorProjectStore.list(db, false))
                        if (existing.document != null && !existing.dirty) {
                            ColorProject p = new ColorProject(new JSONObject(existing.document));
                            // A stored copy is current only when it was imported from this same
                            // source and its content still hashes to the recorded copy hash.
                            // hash() ignores both import fields, so editing the copy breaks the
                            // second match.
                            if (p.data.optString("import_source_hash").equals(sourceHash)
                                    && p.data.optString("import_copy_hash").equals(p.hash())) { packCopyCurrent = true; break; }
                        }
                    if (packCopyCurrent) continue;
                    ColorProjectStore.Entry existing = ColorProjectStore.get(db, imported_item.idValue());
                    // A new ID that was never purged is saved as it is. A purged ID falls through
                    // to the fork below, so a deleted palette is not revived under its old ID.
                    if (existing == null && !ColorProjectStore.purged(db, imported_item.idValue())) {
                        ColorProjectStore.save(db, imported_item, 0); imported++; continue;
                    }
                    // Same ID, live, clean and identical content means nothing needs saving. A
                    // deleted, dirty, differing or purged match is forked instead.
                    if (existing != null && !existing.deleted && !existing.dirty && existing.document != null
                            && new ColorProject(new JSONObject(existing.document)).hash().equals(imported_item.hash()))
                        continue;
                    // fork assigns a new random ID, records the incoming ID as origin_id and sets
                    // a title no existing palette uses.
                    imported_item = imported_item.fork(unique(db, imported_item.title() + " copy"));
                    imported_item.data.remove("import_source_hash");
                    imported_item.data.remove("import_copy_hash");
                    // The copy hash is computed after the ID and title change. Because hash()
                    // strips the import fields, the stored copy keeps hashing to this value until
                    // it is edited.
                    imported_item.data.put("import_source_hash", sourceHash).put("import_copy_hash", imported_item.hash());
                    ColorProjectStore.save(db, imported_item, 0); imported++;
                }
                // Reached only if every save succeeded. Any exception ends the transaction without
                // this call, rolling back all saves from this import.
                tx.setTransactionSuccessful();
            } finally { tx.endTransaction(); }
            return imported;
        }
    }

    /**
     * Compares titles without regard to case. Example: if "Dusk copy" and "dusk copy 2" exist, the
     * loop tries "Dusk copy", then "Dusk copy 2", and returns "Dusk copy 3".
     */
    static String unique(LibraryDb db, String title) throws Exception {
        Set<String> used = new HashSet<>();
        for (ColorProjectStore.Entry item : ColorProjectStore.list(db, false))
            used.add(item.title.toLowerCase(Locale.ROOT));
        String result = title; int n = 2;
        while (used.contains(result.toLowerCase(Locale.ROOT))) result = title + " " + n++;
        return result;
    }
}
