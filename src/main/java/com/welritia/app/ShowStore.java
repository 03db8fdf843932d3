/*
 * Persists each lighting show as one JSON document in a SQLite table keyed by the show's UUID,
 * with a millisecond timestamp that orders listings newest first. Reads go through get, which
 * migrates older documents (numbers into notes, events into hourly day slots) before callers edit
 * them with the row helpers, addDay and editHour. Every insert or replace goes through save, which
 * runs validate first, so a document that breaks a size, ID or cross-reference rule throws before
 * it is written. Attachments are streamed to files under the app's library directory, named by the
 * ID that the show's files list records, and removeUnused deletes such a file once no show lists
 * it and db.hasFile is false for it. Multi-step changes run inside database transactions so that
 * each read, check and write commits as one unit.
 */
package com.welritia.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** JSON document storage for lighting shows. */
final class ShowStore {
    /**
     * Each row holds one serialized show; the id column repeats the document's own id field, which
     * all() checks row by row.
     */
    static final String TABLE = "show_projects";
    /**
     * Per-attachment cap of 100 MiB (104,857,600 bytes), enforced while streaming in attach and
     * again on the recorded size in validate.
     */
    static final long MAX_FILE = 100L * 1024 * 1024;
    static final int MAX_EXCHANGE = 16 * 1024 * 1024;
    /**
     * Row lists every show must carry as JSON arrays; newShow creates them empty, and validate
     * requires each one present, with at most 1000 rows and ids unique within that list.
     */
    private static final String[] LISTS = {"rig", "events", "crew", "numbers", "files"};

    /**
     * IF NOT EXISTS makes repeat calls harmless when the table already exists.
     */
    static void create(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE
                + "(id TEXT PRIMARY KEY, document TEXT NOT NULL, updated INTEGER NOT NULL)");
    }

    /**
     * Builds a fresh show in the current document shape, already holding notes and days, so
     * upgrade leaves it untouched; nothing is stored until save.
     */
    static JSONObject newShow(String title, String venue, String address) throws Exception {
        JSONObject show = new JSONObject().put("id", UUID.randomUUID().toString())
                .put("title", title).put("venue", venue).put("address", address)
                .put("archived", false).put("notes", new JSONArray()).put("days", new JSONObject());
        for (String list : LISTS) show.put(list, new JSONArray());
        return show;
    }

    /**
     * Returns null when no row has this id; otherwise the stored JSON passes through upgrade, so
     * callers always see notes and days even for documents written before those fields existed.
     */
    static JSONObject get(LibraryDb db, String id) throws Exception {
        try (Cursor c = db.getReadableDatabase().query(TABLE, new String[]{"document"},
                "id=?", new String[]{id}, null, null, null)) {
            return c.moveToFirst() ? upgrade(new JSONObject(c.getString(0))) : null;
        }
    }

    static JSONArray all(SQLiteDatabase db) throws Exception {
        JSONArray shows = new JSONArray();
        // Newest update first, with id breaking ties so the order stays stable for shows saved in
        // the same millisecond.
        try (Cursor c = db.query(TABLE, new String[]{"id", "document"}, null, null, null,
                null, "updated DESC, id")) {
            while (c.moveToNext()) {
                JSONObject show = new JSONObject(c.getString(1));
                // A row whose key disagrees with the id inside its document aborts the whole
                // listing rather than being skipped.
                if (!c.getString(0).equals(show.getString("id"))) throw new IOException("Invalid show ID");
                shows.put(show);
            }
        }
        return shows;
    }

    static void save(LibraryDb db, JSONObject show) throws Exception {
        // Validation comes first so an invalid document throws before anything is written.
        validate(show);
        ContentValues values = new ContentValues();
        values.put("id", show.getString("id"));
        values.put("document", show.toString());
        // Each save stamps the current time, which moves the show to the top of all().
        values.put("updated", System.currentTimeMillis());
        // CONFLICT_REPLACE makes this an upsert: a new id inserts, an existing id overwrites the
        // whole document; a negative row id signals failure.
        if (db.getWritableDatabase().insertWithOnConflict(TABLE, null, values,
                SQLiteDatabase.CONFLICT_REPLACE) < 0) throw new IOException("Could not save show");
    }

    /** Replaces only a show whose current JSON matches {@code expected}. */
    static boolean update(LibraryDb db, JSONObject expected, JSONObject replacement) throws Exception {
        // Compare-and-swap: the current document is read and compared inside the same transaction
        // that writes the replacement, so a change stored after expected was read makes this
        // return false instead of being overwritten.
        SQLiteDatabase database = db.getWritableDatabase();
        database.beginTransaction();
        try {
            JSONObject current = get(db, expected.getString("id"));
            // Comparison is on serialized text, so expected must match the upgraded form that get
            // returns; a missing show also yields false.
            if (current == null || !current.toString().equals(expected.toString())) return false;
            save(db, replacement);
            database.setTransactionSuccessful();
            return true;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Attachment ids are collected before the row disappears, because afterwards nothing records
     * which files this show listed.
     */
    static void delete(Context context, LibraryDb db, String id) throws Exception {
        SQLiteDatabase database = db.getWritableDatabase();
        Set<String> candidates = new HashSet<>();
        database.beginTransaction();
        try {
            JSONObject show = get(db, id);
            if (show != null) {
                JSONArray documents = rows(show, "files");
                for (int i = 0; i < documents.length(); i++)
                    candidates.add(documents.getJSONObject(i).getString("id"));
                database.delete(TABLE, "id=?", new String[]{id});
            }
            database.setTransactionSuccessful();
        } finally { database.endTransaction(); }
        // File cleanup runs after the delete has committed, so removeUnused no longer sees this
        // show, and an id still listed by another show is kept.
        removeUnused(context, db, candidates);
    }

    static void removeUnused(Context context, LibraryDb db, Set<String> candidates) throws Exception {
        // Empty input returns before any transaction is opened.
        if (candidates.isEmpty()) return;
        // Starting from the candidates, every id still listed in any show's files is struck out;
        // what remains is referenced by no show.
        Set<String> unused = new HashSet<>(candidates);
        SQLiteDatabase database = db.getWritableDatabase();
        database.beginTransaction();
        try {
            JSONArray shows = all(database);
            for (int i = 0; i < shows.length(); i++) {
                JSONArray documents = rows(shows.getJSONObject(i), "files");
                for (int j = 0; j < documents.length(); j++)
                    unused.remove(documents.getJSONObject(j).getString("id"));
            }
            // A leftover id is deleted from disk only when db.hasFile returns false for it.
            for (String candidate : unused) if (!db.hasFile(candidate)) binary(context, candidate).delete();
            database.setTransactionSuccessful();
        } finally { database.endTransaction(); }
    }

    /**
     * Migrates older documents in place; each pass runs only when its target field is missing, so
     * an already upgraded show comes back unchanged.
     */
    private static JSONObject upgrade(JSONObject show) throws Exception {
        if (!show.has("notes")) {
            // Each number becomes a note with the same id whose text is the name plus one line per
            // item and per cue; e.g. name Opening, a done item Check haze and cue 1 with action
            // Blackout, empty trigger and fade 3s give Opening\n✓ Check haze\nCue 1 · Blackout ·
            // Fade: 3s.
            JSONArray notes = new JSONArray(), numbers = rows(show, "numbers");
            for (int i = 0; i < numbers.length(); i++) {
                JSONObject number = numbers.getJSONObject(i);
                StringBuilder text = new StringBuilder(number.getString("name"));
                JSONArray items = number.getJSONArray("notes");
                for (int j = 0; j < items.length(); j++) {
                    JSONObject item = items.getJSONObject(j);
                    text.append("\n").append(item.getBoolean("done") ? "✓ " : "")
                            .append(item.getString("text"));
                }
                JSONArray cues = number.getJSONArray("cues");
                for (int j = 0; j < cues.length(); j++) {
                    JSONObject cue = cues.getJSONObject(j);
                    text.append("\nCue ").append(cue.getString("name")).append(" · ")
                            .append(cue.getString("action"));
                    if (!cue.getString("trigger").isEmpty())
                        text.append(" · Trigger: ").append(cue.getString("trigger"));
                    if (!cue.getString("fade").isEmpty())
                        text.append(" · Fade: ").append(cue.getString("fade"));
                }
                notes.put(new JSONObject().put("id", number.getString("id"))
                        .put("text", text.toString()));
            }
            // Numbers are emptied after conversion so their content exists only once, as notes.
            show.put("notes", notes).put("numbers", new JSONArray());
        }
        if (!show.has("days")) {
            show.put("days", new JSONObject());
            JSONArray events = rows(show, "events");
            List<JSONObject> list = new ArrayList<>();
            for (int i = 0; i < events.length(); i++) list.add(events.getJSONObject(i));
            // Events are sorted by time so lines land in chronological order within each hour; a
            // missing or unparseable when throws and aborts the upgrade.
            list.sort(Comparator.comparing(event -> LocalDateTime.parse(event.optString("when"))));
            for (JSONObject event : list) {
                LocalDateTime when = LocalDateTime.parse(event.getString("when"));
                JSONObject hour = editHour(show, when.toLocalDate(), when.getHour());
                // LocalTime prints as 19:30, adding seconds only when they are non-zero, so an
                // event at 19:30 named Doors with where Foyer and an empty lead becomes 19:30 ·
                // Doors · Foyer in hour 19.
                String line = when.toLocalTime() + " · " + event.getString("name");
                if (!event.getString("where").isEmpty()) line += " · " + event.getString("where");
                if (!event.getString("lead").isEmpty()) line += " · " + event.getString("lead");
                String existing = hour.getString("text");
                // Several events in the same hour are joined with newlines after any text already
                // in the slot.
                hour.put("text", existing.isEmpty() ? line : existing + "\n" + line);
            }
            show.put("events", new JSONArray());
        }
        return show;
    }

    /**
     * Days are keyed by the text LocalDate.toString gives, the same form validateDays demands; the
     * returned object is the live entry inside show, so edits to it change the show directly.
     */
    static JSONObject addDay(JSONObject show, LocalDate date) throws Exception {
        JSONObject days = show.getJSONObject("days");
        JSONObject day = days.optJSONObject(date.toString());
        if (day == null) { day = new JSONObject(); days.put(date.toString(), day); }
        return day;
    }

    /**
     * Hour keys are the plain decimal hour, e.g. 7 becomes "7" rather than "07", matching
     * validateDays; a new slot starts with empty text and no file.
     */
    static JSONObject editHour(JSONObject show, LocalDate date, int hour) throws Exception {
        if (hour < 0 || hour > 23) throw new IOException("Invalid hour");
        JSONObject day = addDay(show, date), value = day.optJSONObject(String.valueOf(hour));
        if (value == null) {
            value = new JSONObject().put("text", "").put("file", "");
            day.put(String.valueOf(hour), value);
        }
        return value;
    }

    /**
     * Returns the list array itself, so changes made through it alter the show; null if the field
     * is missing or not an array.
     */
    static JSONArray rows(JSONObject show, String list) { return show.optJSONArray(list); }

    /**
     * Linear scan returning the first row whose id matches, or null.
     */
    static JSONObject find(JSONArray rows, String id) {
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row.optString("id").equals(id)) return row;
        }
        return null;
    }

    /**
     * A matching row keeps its position by being overwritten in place; an unknown id is appended
     * at the end.
     */
    static void replace(JSONArray rows, JSONObject row) throws Exception {
        String id = row.getString("id");
        for (int i = 0; i < rows.length(); i++)
            if (rows.getJSONObject(i).getString("id").equals(id)) { rows.put(i, row); return; }
        rows.put(row);
    }

    /**
     * Removes only the first match and does nothing when the id is absent; validate's per-list
     * uniqueness allows at most one match.
     */
    static void remove(JSONArray rows, String id) {
        for (int i = 0; i < rows.length(); i++) {
            if (rows.optJSONObject(i).optString("id").equals(id)) { rows.remove(i); return; }
        }
    }

    static JSONObject attach(Context context, LibraryDb db, String showId, LocalDate date, int hour,
            String name, String mime, InputStream input) throws Exception {
        // Streams the attachment to disk first, then records it in the show inside a transaction;
        // any failure from the copy onward deletes the written file before rethrowing.
        if (input == null) throw new IOException("File is unavailable");
        String extension = FileKinds.ext(name).toLowerCase(Locale.ROOT);
        // A random UUID keeps names unique, and the extension is kept only when it is 1 to 12
        // lowercase letters or digits, giving ids like show-<uuid>.pdf that match validate's
        // pattern, where characters 5 to 40 are the UUID.
        String id = "show-" + UUID.randomUUID() + (extension.matches("[a-z0-9]{1,12}") ? "." + extension : "");
        File output = binary(context, id);
        if (!output.getParentFile().isDirectory() && !output.getParentFile().mkdirs())
            throw new IOException("Could not create file storage");
        long bytes = 0;
        try {
            try (FileOutputStream out = new FileOutputStream(output)) {
                byte[] buffer = new byte[32 * 1024];
                // Bytes are counted as they arrive so an oversize stream stops once it passes
                // MAX_FILE instead of being read to the end.
                for (int n; (n = input.read(buffer)) != -1; ) {
                    bytes += n;
                    if (bytes > MAX_FILE) throw new IOException("Show attachment exceeds 100 MB");
                    out.write(buffer, 0, n);
                }
                // Syncing to the storage device before the show record is written keeps a saved
                // show from pointing at data still held only in buffers.
                out.getFD().sync();
            }
            // The name is trimmed and cut to 255 characters, validate's limit; a blank name still
            // fails validation, and the file is then removed.
            String clean = name.trim();
            JSONObject document = new JSONObject().put("id", id)
                    .put("name", clean.length() > 255 ? clean.substring(0, 255) : clean)
                    .put("mime", mime == null || mime.isEmpty() ? "application/octet-stream" : mime).put("bytes", bytes);
            SQLiteDatabase database = db.getWritableDatabase();
            database.beginTransaction();
            try {
                // The show is reloaded inside the transaction rather than taken from the caller,
                // so the file is added to the latest stored version.
                JSONObject show = get(db, showId);
                if (show == null) throw new IOException("Show is unavailable");
                rows(show, "files").put(document);
                if (date != null) {
                    // With a date, the hour must lie within the show's period from ShowCalendar,
                    // and that slot's file becomes the new id, replacing any earlier one.
                    ShowCalendar.Period period = ShowCalendar.period(show);
                    if (period == null || !period.contains(date, hour))
                        throw new IOException("This hour is outside the current show period");
                    editHour(show, date, hour).put("file", id);
                }
                // save validates the whole show, so limits such as 1000 files or 512 KB of JSON
                // reject the attachment here and lead to the cleanup below.
                save(db, show);
                database.setTransactionSuccessful();
                return show;
            } finally { database.endTransaction(); }
        } catch (Throwable error) {
            output.delete();
            throw error;
        }
    }

    /**
     * Attachment files sit under the app-private files directory in a library subfolder, named
     * exactly by the attachment id.
     */
    static File binary(Context context, String id) {
        return new File(new File(context.getFilesDir(), "library"), id);
    }

    /**
     * Scans every show and returns the first files entry with this id, or null; validate only
     * keeps ids unique within one show, so an id may appear in several.
     */
    static JSONObject attachment(LibraryDb db, String id) throws Exception {
        JSONArray shows = all(db.getReadableDatabase());
        for (int i = 0; i < shows.length(); i++) {
            JSONObject document = find(rows(shows.getJSONObject(i), "files"), id);
            if (document != null) return document;
        }
        return null;
    }

    static void validate(JSONObject show) throws Exception {
        if (show.has("colour")) {
            Object value = show.get("colour");
            // The colour must be an integral Number within int range: 2.5 and 4294967295 both fail
            // because doubleValue differs from intValue.
            if (!(value instanceof Number) || ((Number) value).doubleValue() != ((Number) value).intValue())
                throw new IOException("Invalid event colour");
            int colour = ((Number) value).intValue();
            // Zero passes; otherwise the top byte is alpha and must be 0xff, so 0xFF3366CC is
            // accepted and 0x803366CC rejected, and >>> avoids sign extension of the negative int.
            if (colour != 0 && (colour >>> 24) != 0xff)
                throw new IOException("Event colour must be opaque");
        }
        uuid(show.getString("id"));
        text(show, "title", 120, true);
        text(show, "venue", 200, false);
        text(show, "address", 300, false);
        if (show.has("manager")) text(show, "manager", 200, false);
        // getBoolean throws unless archived reads as a boolean; the value itself is not used.
        show.getBoolean("archived");
        // Caps the whole serialized show at 524,288 UTF-8 bytes, checked before the per-list
        // rules.
        if (show.toString().getBytes(StandardCharsets.UTF_8).length > 512 * 1024)
            throw new IOException("Show details exceed 512 KB");
        // Gathers this show's attachment ids for the cross-reference checks that follow.
        Set<String> files = new HashSet<>();
        for (String list : LISTS) {
            JSONArray rows = show.getJSONArray(list);
            if (rows.length() > 1000) throw new IOException("Too many show entries");
            Set<String> ids = new HashSet<>();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                String id = row.getString("id");
                if (!ids.add(id)) throw new IOException("Duplicate show entry");
                if ("files".equals(list)) {
                    // Attachment ids follow attach's format; the pattern allows any mix of hex
                    // digits and dashes, so the 36 characters after show- are parsed again as a
                    // canonical UUID.
                    if (!id.matches("show-[a-f0-9-]{36}(?:\\.[a-z0-9]{1,12})?"))
                        throw new IOException("Invalid show attachment");
                    uuid(id.substring(5, 41));
                    text(row, "name", 255, true);
                    text(row, "mime", 160, true);
                    if (row.getLong("bytes") < 0 || row.getLong("bytes") > MAX_FILE)
                        throw new IOException("Invalid attachment size");
                    files.add(id);
                } else {
                    uuid(id);
                    text(row, "name", 200, true);
                    switch (list) {
                        case "rig" -> {
                            int quantity = row.getInt("quantity");
                            if (quantity < 1 || quantity > 9999)
                                throw new IOException("Enter a quantity from 1 to 9999");
                            text(row, "fixture", 200, false);
                            text(row, "mode", 160, false);
                            text(row, "location", 200, false);
                        }
                        case "events" -> {
                            LocalDateTime.parse(row.getString("when"));
                            text(row, "where", 200, false);
                            text(row, "lead", 200, false);
                        }
                        case "crew" -> {
                            text(row, "role", 120, false);
                            text(row, "phone", 80, false);
                            // Crew rows check messenger when present and email otherwise, so one
                            // of the two must exist.
                            text(row, row.has("messenger") ? "messenger" : "email", 200, false);
                        }
                        case "numbers" -> {
                            validateNumberItems(row.getJSONArray("notes"), false);
                            validateNumberItems(row.getJSONArray("cues"), true);
                        }
                    }
                }
            }
        }
        // Non-empty rig library pins, current_file and each scheduled hour file must all name an
        // attachment of this same show.
        JSONArray rig = rows(show, "rig");
        for (int i = 0; i < rig.length(); i++) {
            String library = rig.getJSONObject(i).getString("library");
            if (!library.isEmpty() && !files.contains(library))
                throw new IOException("Pinned library is missing from the show");
        }
        String current = show.optString("current_file");
        if (!current.isEmpty() && !files.contains(current))
            throw new IOException("Current file is missing from the show");
        // Notes, days, period and zones are checked only when present.
        if (show.has("notes")) {
            JSONArray notes = show.getJSONArray("notes");
            if (notes.length() > 1000) throw new IOException("Too many show notes");
            Set<String> ids = new HashSet<>();
            for (int i = 0; i < notes.length(); i++) {
                JSONObject note = notes.getJSONObject(i);
                String id = note.getString("id");
                uuid(id);
                if (!ids.add(id)) throw new IOException("Duplicate show note");
                if (note.has("title")) text(note, "title", 200, false);
                // Note text may reach 512 * 1024 characters, counted in chars, although the whole
                // show is also held to 512 KB of bytes above.
                text(note, "text", 512 * 1024, true);
            }
        }
        if (show.has("days")) validateDays(show.getJSONObject("days"), files);
        // The period is read through ShowCalendar.period only so that any exception it throws
        // rejects the show.
        if (show.has("period")) ShowCalendar.period(show);
        if (show.has("zones")) {
            JSONArray zones = show.getJSONArray("zones");
            if (zones.length() > 1000) throw new IOException("Too many equipment zones");
            Set<String> ids = new HashSet<>();
            for (int i = 0; i < zones.length(); i++) {
                Object value = zones.get(i);
                if (!(value instanceof String)) throw new IOException("Invalid equipment zone");
                // Zones are compared after ShowEquipment.clean and lower-casing with Locale.ROOT,
                // so entries differing only in letter case count as duplicates.
                String zone = ShowEquipment.clean((String) value);
                if (zone.isEmpty() || zone.length() > 200 || !ids.add(zone.toLowerCase(Locale.ROOT)))
                    throw new IOException("Invalid or duplicate equipment zone");
            }
        }
    }

    private static void validateDays(JSONObject days, Set<String> files) throws Exception {
        for (Iterator<String> dates = days.keys(); dates.hasNext(); ) {
            String date = dates.next();
            // Parsing and printing back requires the key to be exactly the form LocalDate.toString
            // gives, as addDay writes it.
            if (!LocalDate.parse(date).toString().equals(date)) throw new IOException("Invalid show date");
            JSONObject day = days.getJSONObject(date);
            for (Iterator<String> keys = day.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Hour keys must be 0 to 23 without leading zeros, the form editHour writes; "07"
                // and "24" fail.
                if (!key.matches("[0-9]|1[0-9]|2[0-3]")) throw new IOException("Invalid hour");
                JSONObject value = day.getJSONObject(key);
                text(value, "text", 512 * 1024, false);
                String file = value.getString("file");
                if (!file.isEmpty() && !files.contains(file))
                    throw new IOException("Scheduled document is missing from the show");
            }
        }
    }

    /**
     * Clears each hourly, rig-pin and current_file reference to the attachment before removing its
     * files entry, so the show still passes validate; the file on disk is left in place.
     */
    static void unlinkDocument(JSONObject show, String id) throws Exception {
        JSONObject days = show.getJSONObject("days");
        for (Iterator<String> dates = days.keys(); dates.hasNext(); ) {
            JSONObject day = days.getJSONObject(dates.next());
            for (Iterator<String> keys = day.keys(); keys.hasNext(); ) {
                JSONObject hour = day.getJSONObject(keys.next());
                if (id.equals(hour.getString("file"))) hour.put("file", "");
            }
        }
        JSONArray rig = rows(show, "rig");
        for (int i = 0; i < rig.length(); i++) {
            JSONObject fixture = rig.getJSONObject(i);
            if (id.equals(fixture.getString("library"))) fixture.put("library", "");
        }
        if (id.equals(show.optString("current_file"))) show.remove("current_file");
        remove(rows(show, "files"), id);
    }

    /**
     * Serves both a number's notes and its cues: ids must be canonical UUIDs, unique within the
     * array, with at most 1000 entries.
     */
    private static void validateNumberItems(JSONArray rows, boolean cue) throws Exception {
        if (rows.length() > 1000) throw new IOException("Too many entries for this number");
        Set<String> ids = new HashSet<>();
        for (int j = 0; j < rows.length(); j++) {
            JSONObject row = rows.getJSONObject(j);
            String id = row.getString("id");
            uuid(id);
            if (!ids.add(id)) throw new IOException("Duplicate number entry");
            if (cue) {
                text(row, "name", 80, true);
                text(row, "trigger", 400, false);
                text(row, "action", 2000, true);
                text(row, "fade", 80, false);
            } else {
                text(row, "text", 4000, true);
                row.getBoolean("done");
            }
        }
    }

    /**
     * getString throws when the field is missing; length is counted in UTF-16 chars, and required
     * means non-blank after trimming.
     */
    private static void text(JSONObject object, String field, int maximum, boolean required)
            throws Exception {
        String value = object.getString(field);
        if (value.length() > maximum || required && value.trim().isEmpty())
            throw new IOException("Check the " + field + " field (up to " + maximum + " characters)");
    }

    /**
     * Accepts only the canonical lowercase form: UUID.fromString takes 1-2-3-4-5, but it prints as
     * 00000001-0002-0003-0004-000000000005, so the comparison rejects it, as it rejects upper-case
     * hex.
     */
    private static void uuid(String id) throws IOException {
        try { if (UUID.fromString(id).toString().equals(id)) return; }
        catch (IllegalArgumentException ignored) { }
        throw new IOException("Invalid show record ID");
    }

    /** Validates every show in a backup and checks that each attachment file is present with its recorded size. */
    static Set<String> checkArchive(JSONArray shows, File directory) throws Exception {
        // Show ids must be unique across the backup; attachment ids go into a LinkedHashSet, so an
        // id listed by several shows appears once, in first-seen order.
        Set<String> ids = new HashSet<>(), files = new LinkedHashSet<>();
        for (int j = 0; j < shows.length(); j++) {
            JSONObject show = shows.getJSONObject(j);
            validate(show);
            if (!ids.add(show.getString("id"))) throw new IOException("Duplicate show in backup");
            JSONArray rows = rows(show, "files");
            for (int i = 0; i < rows.length(); i++) {
                JSONObject document = rows.getJSONObject(i);
                String id = document.getString("id");
                File file = new File(directory, id);
                // Each attachment is looked up by its id inside directory, and its length must
                // equal the recorded bytes exactly.
                if (!file.isFile() || file.length() != document.getLong("bytes"))
                    throw new IOException("Missing or incomplete show attachment: " + document.getString("name"));
                files.add(id);
            }
        }
        return files;
    }
}
