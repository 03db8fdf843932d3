/*
 * Reads a palette file of at most 512 KB from a stream and turns it into a named list of color
 * swatches, taken from either a JSON object with a colors array or a CSV table with a header row.
 * read buffers and decodes the bytes, then picks the format by whether the text starts with a
 * brace and hands it to json or csv. Each of those builds one instance and feeds every entry
 * through add, which enforces the color limit and case-insensitive unique labels using the names
 * set. Any bad entry aborts the whole import, and the message gives the entry's position.
 */
package com.welritia.app;

import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class StagePaletteImport {
    private static final int MAX_BYTES = 512 * 1024;
    final String name;
    final JSONArray colors = new JSONArray();
    /**
     * Lowercased labels already added, so "Red" and "red" count as duplicates.
     */
    private final Set<String> names = new HashSet<>();

    private StagePaletteImport(String name) { this.name = StagePalettes.label(name); }

    static StagePaletteImport read(InputStream in, String fileName) throws Exception {
        if (in == null) throw new IOException("Could not open palette file");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) {
            // The size is checked before appending, so the buffer never exceeds MAX_BYTES, and a
            // file of exactly 524288 bytes is still accepted.
            if (bytes.size() + n > MAX_BYTES) throw new IOException("Palette file exceeds 512 KB");
            bytes.write(buf, 0, n);
        }
        // A leading byte order mark is stripped so that the brace test and the CSV header both see
        // the first real character.
        String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8).replaceFirst("^\uFEFF", "").trim();
        // The file name minus a .json or .csv extension in any case becomes the fallback palette
        // name, cut to 80 characters, so "Warm.CSV" gives "Warm".
        String base = fileName.replaceFirst("(?i)\\.(json|csv)$", "").trim();
        if (base.isEmpty()) base = "Imported palette";
        base = base.substring(0, Math.min(80, base.length()));
        // Only a leading brace selects JSON, so anything else, including a bare JSON array, is
        // parsed as CSV.
        StagePaletteImport out = text.startsWith("{") ? json(text, base) : csv(text, base);
        if (out.colors.length() == 0) throw new IllegalArgumentException("No colors in this file");
        return out;
    }

    private static StagePaletteImport json(String text, String fallback) throws Exception {
        JSONObject object = new JSONObject(text);
        StagePaletteImport out = new StagePaletteImport(object.optString("name", fallback));
        JSONArray colors = object.getJSONArray("colors");
        for (int i = 0; i < colors.length(); i++) {
            try {
                JSONObject item = colors.getJSONObject(i);
                // The code may be missing, since optString then yields an empty string, but name
                // and hex are required.
                out.add(item.optString("code"), item.getString("name"), AppPalette.parse(item.getString("hex").trim()));
            } catch (Exception e) { throw new IllegalArgumentException("Color " + (i + 1) + ": " + e.getMessage(), e); }
        }
        return out;
    }

    private static StagePaletteImport csv(String text, String fallback) throws Exception {
        StagePaletteImport out = new StagePaletteImport(fallback);
        // \R matches any line break, so CRLF files split cleanly. Empty text still yields one
        // empty header line, which then fails the column check.
        String[] lines = text.split("\\R");
        List<String> header = cells(lines[0]);
        header.replaceAll(h -> h.toLowerCase(Locale.ROOT));
        int nameColumn = header.indexOf("name");
        int codeColumn = header.indexOf("code");
        int hexColumn = header.indexOf("hex");
        int redColumn = header.indexOf("r");
        int greenColumn = header.indexOf("g");
        int blueColumn = header.indexOf("b");
        // && binds tighter than ||, so the header needs name plus either hex or all three of r, g
        // and b.
        if (nameColumn < 0 || hexColumn < 0 && (redColumn < 0 || greenColumn < 0 || blueColumn < 0))
            throw new IllegalArgumentException("Use CSV columns name,hex or name,r,g,b, or a palette JSON file");
        for (int row = 1; row < lines.length; row++) {
            if (lines[row].trim().isEmpty()) continue;
            try {
                List<String> value = cells(lines[row]);
                if (value.size() != header.size()) throw new IllegalArgumentException("Wrong number of columns");
                // When both hex and r,g,b columns exist, hex wins.
                out.add(codeColumn < 0 ? "" : value.get(codeColumn), value.get(nameColumn), hexColumn >= 0
                        ? AppPalette.parse(value.get(hexColumn)) : Color.rgb(component(value.get(redColumn)), component(value.get(greenColumn)), component(value.get(blueColumn))));
            } catch (Exception e) { throw new IllegalArgumentException("CSV line " + (row + 1) + ": " + e.getMessage(), e); }
        }
        return out;
    }

    // Splits one CSV line into trimmed cells; a doubled quote inside a quoted cell stands for one quote.
    private static List<String> cells(String line) {
        List<String> out = new ArrayList<>();
        StringBuilder value = new StringBuilder();
        int i = 0;
        // <= lets a trailing comma produce a final empty cell, so "a," gives ["a", ""].
        while (i <= line.length()) {
            value.setLength(0);
            while (i < line.length() && Character.isWhitespace(line.charAt(i))) i++;
            if (i < line.length() && line.charAt(i) == '"') {
                for (i++; ; ) {
                    int close = line.indexOf('"', i);
                    if (close < 0) throw new IllegalArgumentException("Unclosed CSV field");
                    value.append(line, i, close); i = close + 1;
                    // A doubled quote appends one quote and keeps scanning, so "a""b" yields a"b.
                    if (i < line.length() && line.charAt(i) == '"') { value.append('"'); i++; continue; }
                    break;
                }
                while (i < line.length() && Character.isWhitespace(line.charAt(i))) i++;
            } else while (i < line.length() && line.charAt(i) != ',') {
                if (line.charAt(i) == '"') throw new IllegalArgumentException("Invalid CSV quoting");
                value.append(line.charAt(i++));
            }
            out.add(value.toString().trim());
            if (i == line.length()) return out;
            // After a quoted cell, only a comma or the end of the line may follow.
            if (line.charAt(i++) != ',') throw new IllegalArgumentException("Invalid CSV delimiter");
        }
        return out;
    }

    private static int component(String text) {
        // A non-integer such as "12.5" throws here, and csv reports it with its line number.
        int value = Integer.parseInt(text);
        if (value < 0 || value > 255) throw new IllegalArgumentException("RGB components must be 0–255");
        return value;
    }

    private void add(String code, String colorName, int color) throws Exception {
        if (colors.length() >= StagePalettes.MAX_COLORS) throw new IllegalArgumentException("Limit: 512 colors");
        String swatch = StagePalettes.label(colorName);
        // A non-blank code is prefixed with a space, so code "A1" and name "Red" are labeled as
        // "A1 Red".
        if (!code.trim().isEmpty()) swatch = StagePalettes.label(code.trim() + " " + swatch);
        if (!names.add(swatch.toLowerCase(Locale.ROOT))) throw new IllegalArgumentException("Duplicate color " + swatch);
        colors.put(StagePalettes.swatch(swatch, color));
    }
}
