/*
 * Reads a zipped library archive into the app's fixture database, and writes full backups in the
 * same zip form. An archive holding database.sqlite is treated as a full restore, which swaps in
 * that database, its attachments and optionally its settings; any other archive is a set of CSV
 * tables and JSON exports merged record by record. prepare unpacks and checks everything into a
 * Plan whose staging directory the caller must later pass to discard or to apply. apply and
 * startFresh first write a snapshot to before-import.zip and a journal holding its SHA-256, then
 * change live data, verify it and delete the journal. If anything fails, or a journal survives a
 * crash, recoverPending restores that snapshot. Each operation that touches live data holds the
 * ColorProjectStore class lock.
 */
package com.welritia.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class LibraryExchange {
    /**
     * Cap on total uncompressed bytes that prepare lets unpack write. writeSnapshot also uses it
     * as the size ceiling for a full backup, after adding 8,192 bytes of headroom.
     */
    private static final long LIMIT = 500L * 1024 * 1024;
    /**
     * Maps each CSV table name to the leading header columns it must have. The insertion order is
     * the order prepare checks the tables in, so fixtures.csv always comes first and its ids are
     * known before the dependent tables check their fixture references.
     */
    private static final Map<String, String[]> HEADERS = new LinkedHashMap<>();
    static { HEADERS.put("fixtures.csv", new String[]{"id","maker","model","tags"}); HEADERS.put("descriptions.csv", new String[]{"fixture_id","description"}); HEADERS.put("fixture_notes.csv", FixtureNotes.COLUMNS); HEADERS.put("specs.csv", new String[]{"fixture_id","parameter","value","position"}); HEADERS.put("modes.csv", new String[]{"fixture_id","mode"}); HEADERS.put("channels.csv", new String[]{"fixture_id","mode","channel_no","name","function"}); HEADERS.put("chart_sources.csv", new String[]{"fixture_id","project_key","source_stored","source_label"}); HEADERS.put("builders.csv", new String[]{"fixture_id","archive_path"}); HEADERS.put("builder_checkpoints.csv", new String[]{"id","project_key","label","created_at","archive_path"}); HEADERS.put("segment_templates.csv", new String[]{"id", "name", "archive_path"}); HEADERS.put("files.csv", new String[]{"fixture_id","display_name","stored_name","mime","bytes","source","archive_path"}); }
    private final Context context; private final LibraryDb db;
    /**
     * Called with a stage name at fixed points: "journal-written", "db-committed",
     * "restore-files-installed" and "restore-settings-installed". The default does nothing.
     */
    Consumer<String> probe = stage -> {};
    LibraryExchange(Context context, LibraryDb db) { this.context = context; this.db = db; }

    /**
     * Snapshot file that makeBackup replaces before each apply or startFresh. The journal stores
     * its digest, and recoverPending rebuilds the library from it.
     */
    File backup() { return new File(context.getFilesDir(), "before-import.zip"); }

  /**
   * Returns a checked Plan or throws. The catch at the end deletes the staging directory on any
   * exception, so a caller only owns the directory when a plan comes back.
   */
  Plan prepare(InputStream stream) throws Exception {
    // The staging directory is a fresh temporary folder under the cache directory, so several
    // prepared plans never share files.
    Plan plan = new Plan(Files.createTempDirectory(context.getCacheDir().toPath(), "library-import-").toFile());
        try {
        unpack(stream, plan.stage, LIMIT);
        // When database.sqlite is present, the CSV checks below are skipped and the full-backup
        // path further down runs instead.
        File direct = new File(plan.stage, "database.sqlite");
        if (!direct.isFile()) {
            if (!new File(plan.stage, "fixtures.csv").isFile()) throw new IOException(L10n.text(R.string.ui_archive_does_not_contain_fixtures_csv_d581e));
            // Seeded with the ids of local fixtures, so archive rows may refer to a fixture that
            // exists only on this device.
            Set<String> ids = new HashSet<>(); for (LibraryDb.Fixture f : db.fixtures()) ids.add(f.id);
            for (String name : HEADERS.keySet()) {
                File file = new File(plan.stage, name);
                // A table missing from the archive becomes an empty list. It is still stored in
                // plan.tables, so later get calls never return null.
                List<List<String>> rows = file.isFile() ? parse(Files.readAllBytes(file.toPath())) : new ArrayList<>();
                if (file.isFile()) {
                    if (rows.isEmpty()) throw new IOException(L10n.text(R.string.ui_empty_table_636b3) + name);
                    // Only the leading columns are compared with HEADERS. Extra trailing columns
                    // are allowed, except where the checks below pin the exact width.
                    List<String> header = rows.remove(0); String[] wanted = HEADERS.get(name);
                    if (header.size() < wanted.length) throw new IOException(L10n.text(R.string.ui_missing_columns_836dd) + name);
                    // Unlike the other tables, fixture notes must have exactly the
                    // FixtureNotes.COLUMNS headers and no extra columns.
                    if (name.equals("fixture_notes.csv") && header.size() != wanted.length)
                        throw new IOException("Invalid fixture note columns.");
                    for (int i = 0; i < wanted.length; i++) if (!header.get(i).equals(wanted[i])) throw new IOException(L10n.text(R.string.ui_invalid_column_7d45c) + wanted[i] + L10n.text(R.string.ui_in_1309b) + name);
                    // modes.csv is either the two base columns or exactly six, with the four
                    // detail columns in this order. The detail check further down relies on
                    // row.get(5) existing.
                    if (name.equals("modes.csv") && header.size() > 2) {
                        String[] extra = {"expected_channels", "protocol_version", "source", "verified"};
                        if (header.size() != 6) throw new IOException(L10n.text(R.string.ui_invalid_mode_fields_e4289));
                        for (int i = 0; i < extra.length; i++)
                            if (!extra[i].equals(header.get(i + 2))) throw new IOException(L10n.text(R.string.ui_invalid_mode_fields_e4289));
                    }
                    // channels.csv may add only a sixth column, and it must be named
                    // default_value.
                    if (name.equals("channels.csv") && header.size() > 5
                            && (header.size() != 6 || !header.get(5).equals("default_value")))
                        throw new IOException(L10n.text(R.string.ui_invalid_default_column_0e0fb));
                    Set<String> keys = new HashSet<>();
                    for (List<String> row : rows) {
                        // Every row must be as wide as the header, which keeps the fixed-index
                        // reads below in range.
                        if (row.size() != header.size()) throw new IOException(L10n.text(R.string.ui_incomplete_row_in_05c0d) + name);
                        if (row.get(0).trim().isEmpty()) throw new IOException(L10n.text(R.string.ui_empty_id_in_53373) + name);
                        // Duplicate keys are checked per table. Specs and modes key on fixture
                        // plus the second column, channels on fixture, mode and channel number,
                        // files on stored name, and notes on note id. Every other table keys on
                        // its first column.
                        String key = row.get(0); if (name.equals("specs.csv") || name.equals("modes.csv")) key += "\0" + row.get(1);
                        if (name.equals("channels.csv")) {
                            // Text that is not a number fails here with NumberFormatException,
                            // which still aborts prepare.
                            int channel = Integer.parseInt(row.get(2));
                            if (channel < 1 || channel > 512) throw new IOException(L10n.text(R.string.ui_channel_number_1_512_0f5fd));
                            // The channel is written back in its normalized form. For example,
                            // "007" becomes "7", so rows for fixture f1, mode Basic and channels
                            // "007" and "7" collide as duplicates, and later lookups use the plain
                            // number.
                            row.set(2, String.valueOf(channel));
                            key += "\0" + row.get(1) + "\0" + channel;
                            if (row.size() > 5 && !row.get(5).isEmpty()) {
                                // The default DMX value is optional, but when present it must be
                                // an integer from 0 to 255.
                                int value = Integer.parseInt(row.get(5));
                                if (value < 0 || value > 255) throw new IOException(L10n.text(R.string.ui_default_0_255_fe025));
                            }
                        }
                        if (name.equals("files.csv")) key = row.get(2);
                        if (name.equals("fixture_notes.csv")) {
                            FixtureNotes.Note note = FixtureNotes.fromArchive(row);
                            // A note id that already exists locally must belong to the same
                            // fixture as in the archive, so an import cannot move a note to
                            // another fixture.
                            key = note.id; String owner = FixtureNotes.owner(db, key);
                            if (owner != null && !owner.equals(note.fixture))
                                throw new IOException("The note belongs to a different fixture.");
                        }
                        if (!keys.add(key)) throw new IOException(L10n.text(R.string.ui_duplicate_record_in_c9069) + name + ": " + row.get(0));
                        // Because fixtures.csv is checked first, its ids join the known set here.
                        // Later tables must then point at a known fixture. The exceptions are
                        // templates and checkpoints, files owned by "__library__", and builder
                        // keys that LibraryDb.standaloneBuilder accepts.
                        if (name.equals("fixtures.csv")) { if (row.get(2).trim().isEmpty()) throw new IOException(L10n.text(R.string.ui_model_is_empty_89764)); ids.add(row.get(0)); }
                        else if (!name.equals("segment_templates.csv") && !name.equals("builder_checkpoints.csv")
                                && !ids.contains(row.get(0))
                                && !(name.equals("files.csv") && row.get(0).equals("__library__"))
                                && !(name.equals("builders.csv") && LibraryDb.standaloneBuilder(row.get(0)))) throw new IOException(L10n.text(R.string.ui_unknown_fixture_97799) + row.get(0));
                        if (name.equals("chart_sources.csv")) {
                            // The project key (column 1) must be 1 to 160 characters and the label
                            // (column 3) at most 512. A stored source name, when given, must be a
                            // plain file name.
                            if(row.get(1).isEmpty()||row.get(1).length()>160||row.get(3).length()>512)throw new IOException("Invalid chart source");
                            if(!row.get(2).isEmpty())safeName(row.get(2));
                        }
                        if (name.equals("builders.csv")) {
                            String path = row.get(1);
                            // The pattern allows a single file name directly under builders/, so
                            // the path cannot climb out of the staging directory.
                            if (!path.matches("builders/[A-Za-z0-9_-]+\\.json")) throw new IOException("Invalid Builder project path");
                            File project = new File(plan.stage, path);
                            if (!project.isFile() || project.length() > FixtureProject.MAX_PROJECT_BYTES) throw new IOException("Builder project missing or exceeds 32 MB");
                            String json = new String(Files.readAllBytes(project.toPath()), StandardCharsets.UTF_8);
                            FixtureProject imported = new FixtureProject(new JSONObject(json));
                            if (!imported.errors().isEmpty()) throw new IOException(imported.errors().get(0));
                            // The path column is replaced by the project's JSON text. From here
                            // on, applyChanges and managedRevisionTargets read row.get(1) as JSON,
                            // not as a path.
                            row.set(1, json);
                        }
                        if (name.equals("builder_checkpoints.csv")) {
                            // This is a header check but runs once per row. The optional sixth
                            // column must be named automatic, and its values must be "0" or "1".
                            if (header.size() != 5 && (header.size() != 6
                                    || !header.get(5).equals("automatic")))
                                throw new IOException("Invalid checkpoint fields");
                            if (row.size() > 5 && !row.get(5).equals("0")
                                    && !row.get(5).equals("1"))
                                throw new IOException("Invalid checkpoint kind");
                            // A malformed id makes UUID.fromString throw IllegalArgumentException.
                            // The same happens for segment templates below.
                            UUID.fromString(row.get(0));
                            if (row.get(2).trim().isEmpty() || row.get(2).length() > 100
                                    || Long.parseLong(row.get(3)) < 0)
                                throw new IOException("Invalid checkpoint metadata");
                            String path = row.get(4);
                            if (!path.matches("checkpoints/[A-Za-z0-9_-]+\\.json"))
                                throw new IOException("Invalid checkpoint path");
                            File checkpoint = new File(plan.stage, path);
                            if (!checkpoint.isFile() || checkpoint.length() > FixtureProject.MAX_PROJECT_BYTES)
                                throw new IOException("Checkpoint missing or exceeds 32 MB");
                            String json = new String(Files.readAllBytes(checkpoint.toPath()),
                                    StandardCharsets.UTF_8);
                            FixtureProject imported = new FixtureProject(new JSONObject(json));
                            if (!imported.errors().isEmpty())
                                throw new IOException(imported.errors().get(0));
                        }
                        if (name.equals("segment_templates.csv")) {
                            UUID.fromString(row.get(0));
                            if (row.get(1).trim().isEmpty() || row.get(1).length() > 80)
                                throw new IOException("Invalid template name");
                            String path = row.get(2); if (!path.matches("templates/[A-Za-z0-9_-]+\\.json")) throw new IOException("Invalid template path");
                            File item = new File(plan.stage, path); if (!item.isFile() || item.length() > 4L * 1024 * 1024) throw new IOException("Template missing or exceeds 4 MB");
                            SegmentTemplates.validate(new String(Files.readAllBytes(item.toPath()), StandardCharsets.UTF_8));
                        }
                        // The stored name must be a plain name with a file under files/. The bytes
                        // column must parse as a long, though applyChanges records the staged
                        // file's real length. An optional eighth column gives a photo position
                        // from -1 to 1,000,000.
                        if (name.equals("files.csv")) { safeName(row.get(2)); if (!new File(plan.stage, "files/" + row.get(2)).isFile()) throw new IOException(L10n.text(R.string.ui_file_missing_2ce30) + row.get(1)); Long.parseLong(row.get(4)); if (row.size() > 7) { int position = Integer.parseInt(row.get(7)); if (position < -1 || position > 1_000_000) throw new IOException("Invalid photo position"); } }
                        // The position column of a spec must be an integer, because applyChanges
                        // parses it again.
                        if (name.equals("specs.csv")) Integer.parseInt(row.get(3));
                        // Mode details: the expected channel count must be 0 to 512, and the
                        // verified flag must be exactly "0" or "1".
                        if (name.equals("modes.csv") && row.size() > 2) {
                            int channels = Integer.parseInt(row.get(2));
                            if (channels < 0 || channels > 512)
                                throw new IOException(L10n.text(R.string.ui_channel_count_0_512_0be40));
                            if (!row.get(5).equals("0") && !row.get(5).equals("1"))
                                throw new IOException(L10n.text(R.string.ui_field_tested_0_or_1_c1915));
                        }
                    }
                }
                plan.tables.put(name, rows);
            }
            // Optional JSON exports follow. Each has a size cap checked before reading, and each
            // is validated by the store that later imports it.
            File colors = new File(plan.stage, "color-projects.json");
            if (colors.isFile()) {
                if (colors.length() > 32L * 1024 * 1024) throw new IOException("Palette backup exceeds 32 MB");
                plan.colors = new JSONObject(new String(Files.readAllBytes(colors.toPath()), StandardCharsets.UTF_8));
                ColorProjectStore.validateExchange(plan.colors);
            }
            File ranges = new File(plan.stage, "range-templates.json");
            if (ranges.isFile()) {
                if (ranges.length() > 512L * 1024) throw new IOException("Range template backup exceeds 512 KB");
                plan.rangeTemplates = new JSONArray(new String(Files.readAllBytes(ranges.toPath()), StandardCharsets.UTF_8));
                RangeTemplates.validate(plan.rangeTemplates);
            }
            File foh = new File(plan.stage, "foh-workspace.json");
            if (foh.isFile()) {
                if (foh.length() > FohStore.MAX_EXCHANGE) throw new IOException("FOH backup exceeds 16 MB");
                plan.foh = new JSONArray(new String(Files.readAllBytes(foh.toPath()), StandardCharsets.UTF_8));
                FohStore.validateExchange(plan.foh);
            }
            File showsFile = new File(plan.stage, "show-projects.json");
            if (showsFile.isFile()) {
                if (showsFile.length() > ShowStore.MAX_EXCHANGE) throw new IOException("Show backup exceeds 16 MB");
                plan.shows = new JSONArray(new String(Files.readAllBytes(showsFile.toPath()), StandardCharsets.UTF_8));
                // checkArchive returns the stored names of the show attachments. None may also
                // appear in files.csv, because both kinds are copied into the same library
                // directory.
                Set<String> showFiles = ShowStore.checkArchive(plan.shows, new File(plan.stage, "files"));
                for (List<String> row : plan.tables.get("files.csv"))
                    if (showFiles.contains(row.get(2))) throw new IOException("Conflicting show attachment in archive");
            }
            // A checkpoint must belong to a builder project that already exists locally or arrives
            // in this archive.
            Set<String> builderKeys = new HashSet<>(db.builderProjectKeys());
            for (List<String> row : plan.tables.get("builders.csv")) builderKeys.add(row.get(0));
            for (List<String> row : plan.tables.get("builder_checkpoints.csv"))
                if (!builderKeys.contains(row.get(1)))
                    throw new IOException("Checkpoint project is missing");
            StringBuilder details = new StringBuilder(); int fixtures = 0, duplicates = 0;
            // Counts each archived fixture as new or as matching a local id, and adds one summary
            // line per fixture showing its maker and model.
            for (List<String> row : plan.tables.get("fixtures.csv")) { boolean duplicate = db.fixtureExists(row.get(0)); if (duplicate) duplicates++; else fixtures++; details.append(L10n.text(duplicate ? R.string.ui_matching_id_21ce8 : R.string.ui_new_3005c)).append(row.get(1)).append(" ").append(row.get(2)).append('\n'); }
            plan.summary = L10n.text(R.string.ui_new_fixtures_5147d) + fixtures + L10n.text(R.string.ui_fixtures_with_matching_ids_ef248) + duplicates + L10n.text(R.string.ui_specifications_57b71) + plan.tables.get("specs.csv").size() + L10n.text(R.string.ui_dmx_channels_38bfd) + plan.tables.get("channels.csv").size() + L10n.text(R.string.ui_files_1474a) + plan.tables.get("files.csv").size() + L10n.text(R.string.ui_choose_how_to_handle_matching_records_new_record_35f77) + details;
                if (!plan.tables.get("fixture_notes.csv").isEmpty())
                    plan.summary += "\nFixture notes: " + plan.tables.get("fixture_notes.csv").size();
            if (plan.colors != null)
                plan.summary += "\nPalettes: " + plan.colors.getJSONArray("projects").length()
                        + " · Drafts: " + plan.colors.getJSONArray("drafts").length();
            if (plan.shows != null)
                plan.summary += "\nShows: " + plan.shows.length();
            if (plan.foh != null)
                plan.summary += "\nFOH records: " + plan.foh.length();
            return plan;
        }
        // Full-backup path. The file is opened read-only, so none of these checks can change the
        // staged database.
        try (SQLiteDatabase other = SQLiteDatabase.openDatabase(direct.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            try (Cursor check = other.rawQuery("PRAGMA integrity_check", null)) {
                if (!check.moveToFirst() || !"ok".equals(check.getString(0))) throw new IOException(L10n.text(R.string.ui_backup_database_is_corrupt_aad26));
            }
            // The query returns no rows and only proves each required table exists. A missing
            // table makes rawQuery throw.
            for (String required : new String[]{"fixtures", "files", "specs", "modes", "channels"}) try (Cursor ignored = other.rawQuery("SELECT * FROM " + required + " LIMIT 0", null)) { ignored.getColumnCount(); }
            // From database version 18 on, the fixture_notes table must also have every
            // FixtureNotes column.
            if (other.getVersion() >= 18) try (Cursor ignored = other.query("fixture_notes", FixtureNotes.COLUMNS, null, null, null, null, null, "0")) { ignored.getColumnCount(); }
            try (Cursor rows = other.rawQuery("SELECT stored_name FROM files", null)) {
                // Each attachment listed in the backup must be a plain name with its file under
                // files/.
                while (rows.moveToNext()) { String name = rows.getString(0); safeName(name); if (!new File(plan.stage, "files/" + name).isFile()) throw new IOException(L10n.text(R.string.ui_file_missing_from_backup_159f0) + name); }
            }
            if (other.getVersion()>=16) FohStore.validateExchange(FohStore.all(other));
            if (other.getVersion()>=13) ColorProjectStore.validateSnapshot(other);
            if (other.getVersion()>=14) ShowStore.checkArchive(ShowStore.all(other),new File(plan.stage,"files"));
            // Supported versions run from 4 to LibraryDb.DB_VERSION. restore upgrades older ones
            // with onUpgrade.
            if (other.getVersion() > LibraryDb.DB_VERSION || other.getVersion() < 4) throw new IOException(L10n.text(R.string.ui_backup_database_version_is_not_supported_ce4f4));
        }
        // readSettings leaves plan.settings null for a legacy data-only backup. The summary text
        // reports whether current settings will stay or be replaced.
        readSettings(plan); plan.restore = true;
        plan.summary = L10n.text(R.string.ui_restoring_a_full_backup_replaces_the_current_fix_8a8e3) + "\nThis also restores the palettes, palette drafts, shows and FOH data included in that backup." + (plan.settings == null ? "\nLegacy data backup: current settings stay unchanged." : "\nThemes, console layout, dictionaries, preferences and drafts will also be replaced. USB access must be granted on this device.");
        return plan;
        } catch (Exception failure) { discard(plan); throw failure; }
  }

    /**
     * Allows only names of a single directory entry: not empty, not "." or "..", and with no slash
     * or backslash.
     */
    private static void safeName(String name) throws IOException { if (name.isEmpty() || name.equals(".") || name.equals("..") || name.contains("/") || name.contains("\\")) throw new IOException(L10n.text(R.string.ui_invalid_file_name_aa3c7)); }
    /**
     * Extracts a zip stream under out. Directory entries count toward the 10,000-entry limit but
     * are not created. A repeated entry name, or a name whose canonical path is not inside out,
     * aborts the unpack. limit caps the total bytes written across all entries, and each .csv file
     * may grow to at most 4 MB.
     */
    private static void unpack(InputStream stream, File out, long limit) throws Exception {
        Set<String> names = new HashSet<>();
        // The canonical check compares against out's path plus a separator. A name like "../x"
        // resolves outside out and is rejected, while out itself never matches because of the
        // trailing separator. The CSV cap uses the partly written file's length plus the next
        // chunk.
        try (ZipInputStream zip = new ZipInputStream(stream)) { byte[] buffer = new byte[16384]; long written = 0; int entries = 0; for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) { if (++entries > 10_000) throw new IOException(L10n.text(R.string.ui_too_many_files_5dca7)); if (entry.isDirectory()) continue; String name = entry.getName(); if (!names.add(name)) throw new IOException(L10n.text(R.string.ui_duplicate_archive_file_10c25)); File file = new File(out, name); if (!file.getCanonicalPath().startsWith(out.getCanonicalPath() + File.separator)) throw new IOException(L10n.text(R.string.ui_invalid_archive_path_159c9)); Files.createDirectories(file.getParentFile().toPath()); try (OutputStream output = new FileOutputStream(file)) { for (int count; (count = zip.read(buffer)) != -1;) { written += count; if (written > limit) throw new IOException(L10n.text(R.string.ui_archive_exceeds_500_mb_cce0d)); if (name.endsWith(".csv") && file.length() + count > 4L * 1024 * 1024) throw new IOException(L10n.text(R.string.ui_csv_table_exceeds_4_mb_1a5c9)); output.write(buffer, 0, count); } } } }
    }
    /**
     * While this file exists, an apply, startFresh or recovery has started but not finished.
     */
    private File journal() { return new File(context.getFilesDir(), "pending-library-operation.json"); }
    boolean hasPendingRecovery() { return journal().exists(); }
    /**
     * Returns the lowercase hex SHA-256 of the file, read in 16 KB chunks.
     */
    private String digest(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) { byte[] buffer = new byte[16384]; for (int count; (count = input.read(buffer)) != -1;) digest.update(buffer, 0, count); }
        StringBuilder text = new StringBuilder(); for (byte value : digest.digest()) text.append(String.format(Locale.ROOT, "%02x", value & 255)); return text.toString();
    }
    // The journal holds the SHA-256 of the backup taken before the operation.
    private void markPending() throws Exception {
        // AtomicFile only replaces the journal once the write completes, so the journal is either
        // absent or holds a full digest. This must run after makeBackup, because it hashes the
        // snapshot that makeBackup just wrote.
        AtomicFile journal = new AtomicFile(journal()); FileOutputStream output = null; try { output = journal.startWrite(); output.write(digest(backup()).getBytes(StandardCharsets.UTF_8)); journal.finishWrite(output); } catch (Exception failure) { if (output != null) journal.failWrite(output); throw failure; }
    }
    /**
     * A journal that cannot be deleted is an error. Otherwise the next operation would restore the
     * snapshot over changes that had already succeeded.
     */
    private void clearPending() throws IOException { if (journal().exists() && !journal().delete()) throw new IOException(L10n.text(R.string.ui_could_not_finalize_the_operation_journal_741f8)); }
    /**
     * Does nothing without a journal. Otherwise it checks that before-import.zip still matches the
     * recorded digest, restores it as a full backup, and removes the journal only after the live
     * database and files pass verifySnapshot. Any failure leaves the journal in place, so
     * hasPendingRecovery stays true.
     */
    void recoverPending() throws Exception { synchronized (ColorProjectStore.class) {
        if (!hasPendingRecovery()) return;
        String expected = new String(Files.readAllBytes(journal().toPath()), StandardCharsets.UTF_8);
        if (!backup().isFile() || !expected.equals(digest(backup())))
            throw new IOException(L10n.text(R.string.ui_recovery_backup_is_missing_or_corrupt_the_librar_ea5a4));
        // Sums the declared uncompressed entry sizes. Entries with unknown size (-1) are left out
        // of the estimate.
        long needed = 0; try (ZipFile zip = new ZipFile(backup())) { Enumeration<? extends ZipEntry> entries = zip.entries(); while (entries.hasMoreElements()) { long size = entries.nextElement().getSize(); if (size > 0) needed += size; } }
        // Requires that sum plus an 8 MB margin to be free. For example, a 120 MB snapshot needs
        // 128 MB of usable space.
        if (context.getFilesDir().getUsableSpace() < needed + 8L * 1024 * 1024) throw new IOException(L10n.text(R.string.ui_not_enough_space_for_recovery_free_up_space_and_05c5f));
        // Unlike prepare, recovery stages under the files directory. cleanupRecovery later removes
        // any leftover library-recovery- folders.
        Plan plan = new Plan(Files.createTempDirectory(context.getFilesDir().toPath(), "library-recovery-").toFile());
        try {
            // No size limit is passed, since this archive is the app's own snapshot and its digest
            // has already been checked.
            unpack(new FileInputStream(backup()), plan.stage, Long.MAX_VALUE);
            verifySnapshot(new File(plan.stage, "database.sqlite"), new File(plan.stage, "files"));
            // The helper is closed after restore, before the live database file is checked.
            readSettings(plan); plan.restore = true; restore(plan); db.close();
            verifySnapshot(context.getDatabasePath("lighting-library.db"), new File(context.getFilesDir(), "library"));
            clearPending(); cleanupRecovery();
        } finally { discard(plan); }
    } }
    /**
     * Deletes leftover restore-old- and library-recovery- folders from the files directory. It
     * runs only after the journal has been cleared.
     */
    private void cleanupRecovery() {
        File[] items = context.getFilesDir().listFiles(); if (items == null) return;
        for (File item : items)
            if (item.getName().startsWith("restore-old-") || item.getName().startsWith("library-recovery-"))
                delete(item);
    }
    /**
     * Checks a database file and its attachment folder: version-gated store checks, then SQLite
     * quick_check, then that every files row names a plain file that exists in the folder.
     */
    private void verifySnapshot(File database, File files) throws Exception {
        if (!database.isFile()) throw new IOException(L10n.text(R.string.ui_database_file_missing_c7a18));
        try (SQLiteDatabase opened = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            if (opened.getVersion()>=16) FohStore.validateExchange(FohStore.all(opened));
            if (opened.getVersion()>=13) ColorProjectStore.validateSnapshot(opened);
            if (opened.getVersion()>=14) ShowStore.checkArchive(ShowStore.all(opened),files);
            try (Cursor check = opened.rawQuery("PRAGMA quick_check", null)) { if (!check.moveToFirst() || !"ok".equals(check.getString(0))) throw new IOException(L10n.text(R.string.ui_database_integrity_check_failed_dd96a)); }
            try (Cursor rows = opened.rawQuery("SELECT stored_name FROM files", null)) {
                while (rows.moveToNext()) { String name = rows.getString(0); safeName(name); if (!new File(files, name).isFile()) throw new IOException(L10n.text(R.string.ui_attachment_missing_5ee76) + name); }
            }
        }
    }
    /**
     * Steps run in a fixed order. Any earlier pending operation is recovered first, then a fresh
     * snapshot and journal are written, and only then is the plan applied. On failure the helper
     * is closed and recoverPending rolls back from that snapshot. A failure of the recovery itself
     * is attached to the original exception as suppressed.
     */
    void apply(Plan plan, boolean overwrite) throws Exception { synchronized (ColorProjectStore.class) {
        recoverPending(); makeBackup(); markPending(); probe.accept("journal-written");
        try { applyChanges(plan, overwrite); db.close(); probe.accept("db-committed"); verifySnapshot(context.getDatabasePath("lighting-library.db"), new File(context.getFilesDir(), "library")); clearPending(); cleanupRecovery(); }
        catch (Exception failure) { try { db.close(); recoverPending(); } catch (Exception recoveryError) { failure.addSuppressed(recoveryError); } throw failure; }
    } }
    /**
     * Resets the library to the demo content under the same journal and snapshot protocol as
     * apply. Tables are emptied and reseeded in one transaction. Library files not used as show
     * attachments are then deleted, and the draft and shortcut preference files are cleared.
     */
    void startFresh() throws Exception { synchronized (ColorProjectStore.class) {
        recoverPending(); makeBackup(); markPending(); probe.accept("journal-written");
        try { SQLiteDatabase writable=db.getWritableDatabase(); writable.beginTransaction(); try {
            // Child tables come before fixtures in this list, so fixtures are emptied last.
            for(String table:new String[]{"channels","modes","specs","fixture_notes","files","fixture_chart_sources","builder_checkpoints","builder_projects","segment_templates","range_templates","fixtures"}) writable.delete(table,null,null);
            DemoLibrary.seed(context,writable); writable.setTransactionSuccessful(); } finally { writable.endTransaction(); }
            probe.accept("db-committed");
            // Shows survive the reset, so their attachment names are collected and those files are
            // kept in the library folder.
            File live=new File(context.getFilesDir(),"library"); Set<String> showFiles=ShowStore.checkArchive(ShowStore.all(writable),live);
            File[] items=live.listFiles(); if(items!=null)for(File item:items)if(!showFiles.contains(item.getName()))delete(item);
            db.close(); verifySnapshot(context.getDatabasePath("lighting-library.db"),new File(context.getFilesDir(),"library")); clearPending(); cleanupRecovery();
            // commit() writes each cleared preference file synchronously before the method
            // returns.
            for(String name:new String[]{"catalog_shortcuts_v1","fixture_builder_drafts_v1","channel_range_drafts_v1","editor_drafts_v1","specification_row_drafts_v1"})context.getSharedPreferences(name,Context.MODE_PRIVATE).edit().clear().commit();
            new CatalogPreferences(context).opened("demo-fixture");
        } catch(Exception failure){ try{db.close();recoverPending();}catch(Exception recoveryError){failure.addSuppressed(recoveryError);} throw failure; }
    } }

    /**
     * A restore plan replaces everything through restore. Otherwise archive records are merged in
     * one database transaction. When overwrite is false, records already present locally are kept.
     */
    private void applyChanges(Plan plan, boolean overwrite) throws Exception { if (plan.restore) { restore(plan); return; }
        File filesDir = context.getFilesDir(); File filesOut = new File(filesDir, "library"); Files.createDirectories(filesOut.toPath());
        // Fixtures that already had a chart source or builder project before the import. Without
        // overwrite, their chart sources are not replaced.
        Set<String> sourceFixtures=new HashSet<>(); for(LibraryDb.Fixture f:db.fixtures())if(ChartSources.get(db,f.id)!=null||db.hasBuilderProject(f.id))sourceFixtures.add(f.id);
        // Ids of modes that existed before the import. Taken before the transaction so that modes
        // created below are not counted.
        Set<Long> modeDetails=new HashSet<>(); for(LibraryDb.Fixture f:db.fixtures())for(LibraryDb.DmxMode m:db.modes(f.id))modeDetails.add(m.id);
        // added lists every file this merge writes into the library. The rollback folder keeps
        // copies of the files it overwrites, so the finally block can undo both if the transaction
        // does not commit.
        List<File> added = new ArrayList<>(); Map<String,String> remap=new HashMap<>(); File old = new File(plan.stage, "rollback"); Files.createDirectories(old.toPath());
        SQLiteDatabase writable = db.getWritableDatabase(); writable.beginTransaction(); boolean successful = false, committed = false; try {
            Map<String,LibraryDb.LocalFile> builderFileTargets=managedRevisionTargets(plan);
            for (List<String> row : plan.tables.get("files.csv")) {
                // Without overwrite, an archived file that stands for a newer revision of a local
                // builder-managed file is mapped to the local stored name and is not copied.
                if(!overwrite&&builderFileTargets.containsKey(row.get(2))){remap.put(row.get(2),builderFileTargets.get(row.get(2)).storedName);continue;}
                // Without overwrite, a stored name already known to the database keeps the local
                // file.
                if (!overwrite && db.hasFile(row.get(2))) { remap.put(row.get(2), row.get(2)); continue; }
                remap.put(row.get(2), row.get(2));
                // The current file is copied to the rollback folder before the staged file
                // replaces it.
                File target = new File(filesOut, row.get(2)); if (target.isFile()) Files.copy(target.toPath(), new File(old, row.get(2)).toPath()); added.add(target); Files.move(new File(plan.stage, "files/" + row.get(2)).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            for (List<String> fixture : plan.tables.get("fixtures.csv")) if (overwrite || !db.fixtureExists(fixture.get(0))) {
                // The optional image columns 4 and 5 hold a stored image name and its MIME type.
                // The name goes through remap, and the image file must exist after the file step
                // above.
                String image = fixture.size() > 4 ? fixture.get(4) : "", mime = fixture.size() > 5 ? fixture.get(5) : ""; if (!image.isEmpty()) { safeName(image); image = remap.getOrDefault(image, image); if (!new File(filesOut, image).isFile()) throw new IOException(L10n.text(R.string.ui_image_missing_for_f5338) + fixture.get(2)); }
                // When the archive has no image columns, an existing fixture keeps its current
                // image. A new fixture gets an empty image.
                if (fixture.size() <= 4) for (LibraryDb.Fixture current : db.fixtures()) if (current.id.equals(fixture.get(0))) { image = current.imageStored; mime = current.imageMime; }
                db.importFixture(fixture.get(0), fixture.get(1), fixture.get(2), fixture.get(3), image, mime);
            }
            // Column 1 holds the project JSON that prepare put in place of the path.
            for(List<String> project:plan.tables.get("builders.csv"))
                if(overwrite||db.builderProject(project.get(0)).isEmpty())
                    db.saveBuilderProject(project.get(0),project.get(1));
            for(List<String> source:plan.tables.get("chart_sources.csv"))
                if(overwrite||!sourceFixtures.contains(source.get(0)))
                    ChartSources.set(db,new ChartSources.Source(source.get(0),
                            source.get(1),source.get(2),source.get(3)));
            // Checkpoint bodies are read from the staged files. The automatic flag is true only
            // when a sixth column equals "1".
            for(List<String> checkpoint:plan.tables.get("builder_checkpoints.csv"))
                BuilderProjects.importVersion(db,new BuilderProjects.Version(
                        checkpoint.get(0),checkpoint.get(1),checkpoint.get(2),
                        Long.parseLong(checkpoint.get(3)),new String(Files.readAllBytes(
                        new File(plan.stage,checkpoint.get(4)).toPath()),
                        StandardCharsets.UTF_8),checkpoint.size()>5&&
                        checkpoint.get(5).equals("1")),overwrite);
            for(List<String> template:plan.tables.get("segment_templates.csv"))
                SegmentTemplates.importItem(db,new SegmentTemplates.Item(template.get(0),
                        template.get(1),new String(Files.readAllBytes(
                        new File(plan.stage,template.get(2)).toPath()),
                        StandardCharsets.UTF_8)),overwrite);
            for (List<String> item : plan.tables.get("descriptions.csv")) if (overwrite || db.description(item.get(0)).isEmpty()) db.setDescription(item.get(0), item.get(1));
            for (List<String> item : plan.tables.get("fixture_notes.csv")) {
                FixtureNotes.Note note = FixtureNotes.fromArchive(item);
                FixtureNotes.importNote(db, note, overwrite);
            }
            for (List<String> item : plan.tables.get("specs.csv")) if (overwrite || !exists("SELECT 1 FROM specs WHERE fixture_id=? AND name=?", item.get(0), item.get(1))) db.importSpec(item.get(0), item.get(1), item.get(2), Integer.parseInt(item.get(3)));
            // Creates every listed mode first, so modes with no channels still exist before the
            // channels and details are added.
            for (List<String> item : plan.tables.get("modes.csv")) db.findOrAddMode(item.get(0), item.get(1));
            // Without overwrite, a channel number already used in that mode is kept. The default
            // value is imported only when the archive has the default_value column.
            for (List<String> item : plan.tables.get("channels.csv")) { long mode = db.findOrAddMode(item.get(0), item.get(1)); if (overwrite || !exists("SELECT 1 FROM channels WHERE mode_id=? AND channel_no=?", String.valueOf(mode), item.get(2))) { db.importChannel(mode, item.get(2), item.get(3), item.get(4)); if (item.size() > 5) db.importDefault(mode, item.get(2), item.get(5)); } }
            // Without overwrite, details of modes that existed before the import are kept. Details
            // of modes created by this import are always set.
            for (List<String> item : plan.tables.get("modes.csv")) if (item.size() > 2) { long mode = db.findOrAddMode(item.get(0), item.get(1)); if (overwrite||!modeDetails.contains(mode)) db.setModeDetails(mode,Integer.parseInt(item.get(2)),item.get(3),item.get(4),item.get(5).equals("1")); }
            for (List<String> item : plan.tables.get("files.csv")) {
                // Skips the same files that the first files loop left at their local copies.
                if (!overwrite && (db.hasFile(item.get(2)) || builderFileTargets.containsKey(item.get(2)))) continue;
                String stored=remap.get(item.get(2));
                LibraryDb.LocalFile target=builderFileTargets.get(item.get(2));
                // With overwrite, the local builder-managed file row is repointed to the imported
                // stored name, unless that name already has a row.
                if(overwrite&&target!=null&&!db.hasFile(stored)){
                    ContentValues values=new ContentValues();values.put("stored_name",stored);
                    writable.update("files",values,"id=?",new String[]{String.valueOf(target.id)});
                }
                ContentValues values = new ContentValues(); values.put("stored_name", stored); writable.update("files", values, "stored_name=?", new String[]{item.get(2)});
                ContentValues image = new ContentValues(); image.put("image_stored", stored); writable.update("fixtures", image, "image_stored=?", new String[]{item.get(2)});
                // The recorded size is the file's actual length in the library, not the bytes
                // column from the CSV.
                db.importFile(item.get(0), item.get(1), stored, item.get(3), new File(filesOut, stored).length(), item.get(5));
                if (item.size() > 7) db.setPhotoPosition(stored, Integer.parseInt(item.get(7)));
            }
            // Calls setModeDetails for every mode of every fixture, with the values the mode
            // currently holds.
            for (LibraryDb.Fixture fixture : db.fixtures()) for (LibraryDb.DmxMode mode : db.modes(fixture.id)) db.setModeDetails(mode.id, mode.expectedChannels, mode.protocolVersion, mode.source, mode.verified);
            if(plan.colors!=null)ColorProjectStore.importExchange(db,plan.colors,overwrite);
            if(plan.rangeTemplates!=null)RangeTemplates.importItems(db,plan.rangeTemplates,overwrite);
            if(plan.foh!=null)FohStore.importExchange(db,plan.foh,overwrite);
            // A show is imported only if it is new or overwrite is on. Its attachments are copied
            // only when absent locally. An existing file must have the same SHA-256 as the staged
            // one, or the import fails. Copied files join added so they are rolled back with the
            // transaction.
            if(plan.shows!=null)for(int i=0;i<plan.shows.length();i++){JSONObject show=plan.shows.getJSONObject(i);if(overwrite||ShowStore.get(db,show.getString("id"))==null){JSONArray files=ShowStore.rows(show,"files");for(int j=0;j<files.length();j++){String stored=files.getJSONObject(j).getString("id");File source=new File(plan.stage,"files/"+stored),target=new File(filesOut,stored);if(!target.isFile()){added.add(target);Files.copy(source.toPath(),target.toPath());}else if(!digest(source).equals(digest(target)))throw new IOException("Show attachment conflicts with a local file");}ShowStore.save(db,show);}}
            // successful is set only after the last write, so an exception anywhere above leaves
            // it false and triggers the file rollback below.
            writable.setTransactionSuccessful(); successful = true;
        // Put the replaced library files back unless the transaction committed.
        } finally { try { writable.endTransaction(); committed = successful; } finally { if (!committed) for (File file : added) { File backup = new File(old, file.getName()); if (backup.isFile()) Files.move(backup.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING); else file.delete(); } } }
    }
    /**
     * For each files.csv row, finds an archived builder project whose saved_xml.stored equals the
     * row's stored name and whose marker equals the row's source column. The file must be XML or
     * GDTF. If a local project with the same key parses, has the same marker, and manages a file
     * under a different stored name with the same publication_id, the archived name maps to that
     * local file.
     */
    private Map<String,LibraryDb.LocalFile> managedRevisionTargets(Plan plan) throws Exception {
        Map<String,FixtureProject> projects=new HashMap<>();
        for(List<String> item:plan.tables.get("builders.csv"))
            projects.put(item.get(0),new FixtureProject(new JSONObject(item.get(1))));
        Map<String,LibraryDb.LocalFile> targets=new HashMap<>();
        for(List<String> row:plan.tables.get("files.csv")){
            String projectKey=null;FixtureProject importedProject=null;
            for(Map.Entry<String,FixtureProject> item:projects.entrySet()){
                JSONObject source=item.getValue().data.optJSONObject("saved_xml");
                if(source!=null&&row.get(2).equals(source.optString("stored"))
                        &&BuilderLibraryFiles.marker(item.getValue()).equals(row.get(5))){
                    projectKey=item.getKey();importedProject=item.getValue();break;
                }
            }
            // Column 3 is the MIME type and column 5 the source marker, following the files.csv
            // header.
            if(importedProject==null||(!"application/xml".equals(row.get(3))
                    &&!"application/gdtf".equals(row.get(3)))
                    ||!BuilderLibraryFiles.marker(importedProject).equals(row.get(5)))
                continue;
            JSONObject source=importedProject.data.optJSONObject("saved_xml");
            if(source==null||!row.get(2).equals(source.optString("stored")))continue;
            String json=db.builderProject(projectKey);
            if(json.isEmpty())continue;
            FixtureProject existingProject;
            // A local project whose JSON does not parse is skipped, and it is not treated as an
            // error.
            try{existingProject=new FixtureProject(new JSONObject(json));}catch(Exception ignored){continue;}
            if(!BuilderLibraryFiles.marker(existingProject).equals(row.get(5)))continue;
            LibraryDb.LocalFile existing=BuilderLibraryFiles.managed(db,projectKey,
                    existingProject);
            if(existing!=null&&!existing.storedName.equals(row.get(2))&&existingProject
                    .data.getJSONObject("saved_xml").optString("publication_id")
                    .equals(source.optString("publication_id")))
                targets.put(row.get(2),existing);
        }
        return targets;
    }

    /**
     * True when the query returns at least one row.
     */
    private boolean exists(String sql, String... args) { try (Cursor cursor = db.getReadableDatabase().rawQuery(sql, args)) { return cursor.moveToFirst(); } }

    /**
     * With neither backup.json nor settings.json present, the backup is legacy and plan.settings
     * stays null. With only one of them present, it is an error. The marker must be at most 8,192
     * bytes, use the full-backup format name and have version 1.
     */
    private static void readSettings(Plan plan) throws Exception {
        File marker = new File(plan.stage, "backup.json");
        File settings = new File(plan.stage, "settings.json");
        if (!marker.isFile() && !settings.isFile()) return;
        if (!marker.isFile() || marker.length() > 8192
                || !settings.isFile()) throw new IOException("Incomplete full backup");
        JSONObject metadata = new JSONObject(new String(Files.readAllBytes(marker.toPath()),
                StandardCharsets.UTF_8));
        if (!"lighting-assistant-full-backup".equals(metadata.getString("format"))
                || metadata.getInt("version") != 1)
            throw new IOException("Unsupported full backup format");
        plan.settings = BackupPreferences.read(settings);
    }

    /**
     * Recovers any pending operation first, so an export never captures a half-applied library.
     */
    void exportFullBackup(File target) throws Exception { synchronized (ColorProjectStore.class) { recoverPending(); writeSnapshot(target); } }
    /**
     * Writes to a temporary file and then moves it atomically, so backup() always holds either the
     * old or the new complete snapshot.
     */
    private void makeBackup() throws Exception {
        File temporary = new File(context.getFilesDir(), "before-import.tmp"); writeSnapshot(temporary);
        Files.move(temporary.toPath(), backup().toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
    private void writeSnapshot(File target) throws Exception {
        byte[] settings = BackupPreferences.capture(context).toString().getBytes(StandardCharsets.UTF_8);
        // Estimates the archive size as database plus settings plus library files. The limit of
        // 10,000 includes three extra entries: the database, settings.json and backup.json. Free
        // space must cover twice the estimate plus 8 MB. For example, a 100 MB library needs 208
        // MB free.
        File source = new File(context.getFilesDir(), "library"); File[] files = source.listFiles(); long size = context.getDatabasePath("lighting-library.db").length() + settings.length; if (files != null) { if (files.length + 3 > 10_000) throw new IOException("Full backup exceeds 10,000 files"); for (File file : files) if (file.isFile()) size += file.length(); } if (8_192 + size > LIMIT) throw new IOException("Full backup exceeds 500 MB"); if (context.getFilesDir().getUsableSpace() < size * 2 + 8L * 1024 * 1024) throw new IOException("Not enough space to create a full backup"); File database = File.createTempFile("backup-db-", ".sqlite", context.getCacheDir());
        // The database is copied to a cache file and checked against the live attachment folder
        // before zipping. After the zip is closed, the target is reopened in append mode only to
        // sync it to disk. On any failure both the temporary copy and the target are deleted.
        try { DatabaseSnapshot.copy(db.getWritableDatabase(), database); verifySnapshot(database, source); try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(target))) { add(zip, database, "database.sqlite"); if (files != null) for (File file : files) if (file.isFile()) add(zip, file, "files/" + file.getName()); zip.putNextEntry(new ZipEntry("settings.json")); zip.write(settings); zip.closeEntry(); zip.putNextEntry(new ZipEntry("backup.json")); zip.write(new JSONObject().put("format", "lighting-assistant-full-backup").put("version", 1).put("database_version", LibraryDb.DB_VERSION).put("created_at", System.currentTimeMillis()).toString().getBytes(StandardCharsets.UTF_8)); zip.closeEntry(); } try (FileOutputStream output = new FileOutputStream(target, true)) { output.getFD().sync(); } } catch (Throwable failure) { database.delete(); target.delete(); throw failure; } database.delete();
    }
    /**
     * Streams the whole file into a new zip entry with the given name.
     */
    private static void add(ZipOutputStream zip, File file, String name) throws Exception { zip.putNextEntry(new ZipEntry(name)); Files.copy(file.toPath(), zip); zip.closeEntry(); }
    private void restore(Plan plan) throws Exception {
        // Current settings are captured only when the backup will replace them, so a failed
        // restore can put them back.
        JSONObject previousSettings = plan.settings == null ? null : BackupPreferences.capture(context);
        File backupDb = new File(plan.stage, "database.sqlite");
        // A staged database older than the current version is upgraded in place with the helper's
        // onUpgrade, inside one transaction, before it is installed.
        try (SQLiteDatabase importedDb = SQLiteDatabase.openDatabase(backupDb.getPath(), null, SQLiteDatabase.OPEN_READWRITE)) { int version = importedDb.getVersion(); if (version > LibraryDb.DB_VERSION || version < 4) throw new IOException("Unsupported backup database version"); if (version < LibraryDb.DB_VERSION) { importedDb.beginTransaction(); try { db.onUpgrade(importedDb, version, LibraryDb.DB_VERSION); importedDb.setVersion(LibraryDb.DB_VERSION); importedDb.setTransactionSuccessful(); } finally { importedDb.endTransaction(); } } }
        // The live database is copied to previous.sqlite before anything changes. The flags record
        // how far the swap got: files moved aside, backup files moved in, database installed. The
        // failure path undoes exactly those steps, in reverse.
        File liveFiles = new File(context.getFilesDir(), "library"); File previousFiles = new File(context.getFilesDir(), "restore-old-" + UUID.randomUUID()); File backupFiles = new File(plan.stage, "files"); Files.createDirectories(backupFiles.toPath()); File previousDb = new File(plan.stage, "previous.sqlite"); DatabaseSnapshot.copy(db.getWritableDatabase(), previousDb); boolean movedFiles = false, swappedFiles = false, databaseInstalled = false;
        // On failure, put back the previous database, library files and settings.
        try { if (liveFiles.exists()) { Files.move(liveFiles.toPath(), previousFiles.toPath()); movedFiles = true; } Files.move(backupFiles.toPath(), liveFiles.toPath()); swappedFiles = true; probe.accept("restore-files-installed"); DatabaseSnapshot.install(db.getWritableDatabase(), backupDb); databaseInstalled = true; if(plan.settings!=null){BackupPreferences.restore(context,plan.settings);probe.accept("restore-settings-installed");} } catch (Exception failure) { if (databaseInstalled) { try { DatabaseSnapshot.install(db.getWritableDatabase(), previousDb); } catch (Exception cleanupError) { failure.addSuppressed(cleanupError); } } if (movedFiles || swappedFiles) delete(liveFiles); if (movedFiles) Files.move(previousFiles.toPath(), liveFiles.toPath()); if (previousSettings != null) { try { BackupPreferences.restore(context,previousSettings); } catch (Exception cleanupError) { failure.addSuppressed(cleanupError); } } throw failure; }
        // After success, the library folder that was moved aside is deleted.
        delete(previousFiles);
    }
    /**
     * Deletes the plan's staging directory and everything in it. A null plan is ignored.
     */
    static void discard(Plan plan) { if (plan != null) delete(plan.stage); }
    /**
     * Deletes children first, then the file itself. Delete failures are ignored.
     */
    private static void delete(File file) { File[] children = file.listFiles(); if (children != null) for (File child : children) delete(child); file.delete(); }

    /**
     * Parses UTF-8 CSV text into rows of fields. A leading byte-order mark is dropped. The
     * delimiter is chosen from the first line: "id;maker" gives ';' and "id,maker" gives ','.
     */
    static List<List<String>> parse(byte[] input) throws IOException {
        String text = new String(input, StandardCharsets.UTF_8); if (text.startsWith("\ufeff")) text = text.substring(1); int first = text.indexOf('\n'); String head = first < 0 ? text : text.substring(0, first); char delimiter = head.indexOf(';') > head.indexOf(',') ? ';' : ',';
        List<List<String>> rows = new ArrayList<>(); List<String> row = new ArrayList<>(); StringBuilder field = new StringBuilder(); boolean quoted = false;
        // Inside quotes, a doubled quote becomes one quote, and delimiters and newlines are kept
        // as text. An unquoted newline ends the row, and a trailing carriage return is stripped
        // from the row's last field. A blank line (a row with a single empty field) is not added.
        for (int i = 0; i < text.length(); i++) { char c = text.charAt(i); if (quoted) { if (c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') { field.append('"'); i++; } else if (c == '"') quoted = false; else field.append(c); } else if (c == '"') quoted = true; else if (c == delimiter) { row.add(field.toString()); field.setLength(0); } else if (c == '\n') { row.add(field.toString().replaceFirst("\\r$", "")); field.setLength(0); if (row.size() != 1 || !row.get(0).isEmpty()) rows.add(row); row = new ArrayList<>(); } else field.append(c); }
        // A final row without a closing newline is still kept. Text that ends inside an open quote
        // is rejected.
        if (quoted) throw new IOException(L10n.text(R.string.ui_unclosed_quote_in_csv_e7bc6)); if (field.length() > 0 || !row.isEmpty()) { row.add(field.toString().replaceFirst("\\r$", "")); rows.add(row); } return rows;
    }

    /**
     * Result of prepare, passed to apply. It owns its staging directory until discard deletes it.
     */
    static final class Plan {
        /**
         * tables holds every HEADERS name in order, with the header removed and the rows
         * validated. restore selects the full-backup path. settings is null when no settings will
         * be replaced. Each JSON field is null when its export was absent.
         */
        final File stage; final Map<String, List<List<String>>> tables = new LinkedHashMap<>(); String summary; boolean restore; JSONObject settings; JSONObject colors; JSONArray rangeTemplates; JSONArray foh; JSONArray shows;
        Plan(File stage) { this.stage = stage; }
    }
}
