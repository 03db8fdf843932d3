/*
 * Writes a ZIP exchange package of the whole library: one CSV per table, builder projects,
 * checkpoints and segment templates as JSON entries, several stores as JSON files, a README and
 * the attachment binaries under files/. write holds the ColorProjectStore class monitor and a
 * database transaction for the entire export, so all tables are read while other writers wait. On
 * any failure the transaction ends without success, the partial output file is deleted and the
 * error is rethrown. csvText quotes every cell and putZipText stores each text entry as UTF-8.
 */
package com.welritia.app;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;

/** Builds the user-editable CSV plus reference-file library ZIP package. */
final class LibraryPackage {
    /**
     * Only static helpers; no instances.
     */
    private LibraryPackage() {}

    static void write(Context context, File output) throws Exception {
        // The same monitor LibraryRecovery holds while recovering profile copies, so an export and
        // that recovery never overlap within this process.
        synchronized (ColorProjectStore.class) {
            try (LibraryDb db = new LibraryDb(context.getApplicationContext())) {
                // beginTransaction on Android starts an exclusive transaction, which keeps other
                // writers out until the export finishes and the tables stay mutually consistent.
                SQLiteDatabase lock = db.getWritableDatabase();
                lock.beginTransaction();
                try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(output))) {
                    // Each list starts with its header row; csvText writes rows in list order.
                    List<List<String>> fixtures = new ArrayList<>();
                    fixtures.add(csvRow("id", "maker", "model", "tags",
                            "image_stored", "image_mime"));
                    for (LibraryDb.Fixture fixture : db.fixtures()) {
                        fixtures.add(csvRow(fixture.id, fixture.maker, fixture.name,
                                fixture.tags, fixture.imageStored, fixture.imageMime));
                    }
                    putZipText(zip, "fixtures.csv", csvText(fixtures));

                    List<List<String>> specs = new ArrayList<>();
                    specs.add(csvRow("fixture_id", "parameter", "value", "position"));
                    for (LibraryDb.Fixture fixture : db.fixtures()) {
                        // Position restarts at 0 for each fixture and follows the order db.specs
                        // returns, so a fixture's first spec row gets "0".
                        int position = 0;
                        for (LibraryDb.FixtureSpec spec : db.specs(fixture.id)) {
                            specs.add(csvRow(fixture.id, spec.name, spec.value,
                                    String.valueOf(position++)));
                        }
                    }
                    putZipText(zip, "specs.csv", csvText(specs));

                    List<List<String>> modes = new ArrayList<>();
                    modes.add(csvRow("fixture_id", "mode", "expected_channels",
                            "protocol_version", "source", "verified"));
                    for (LibraryDb.Fixture fixture : db.fixtures()) {
                        for (LibraryDb.DmxMode mode : db.modes(fixture.id)) {
                            modes.add(csvRow(fixture.id, mode.name,
                                    String.valueOf(mode.expectedChannels), mode.protocolVersion,
                                    mode.source, mode.verified ? "1" : "0"));
                        }
                    }
                    putZipText(zip, "modes.csv", csvText(modes));

                    List<List<String>> builders = new ArrayList<>();
                    builders.add(csvRow("fixture_id", "archive_path"));
                    for (String fixtureId : db.builderProjectKeys()) {
                        String project = db.builderProject(fixtureId);
                        // A key whose stored project is empty gets neither a JSON entry nor an
                        // index row.
                        if (project.isEmpty()) continue;
                        // The path is random, so builders.csv is the only link between a fixture
                        // id and its JSON entry.
                        String path = "builders/" + UUID.randomUUID() + ".json";
                        putZipText(zip, path, project);
                        builders.add(csvRow(fixtureId, path));
                    }
                    putZipText(zip, "builders.csv", csvText(builders));

                    List<List<String>> chartSources = new ArrayList<>();
                    chartSources.add(csvRow("fixture_id", "project_key", "source_stored",
                            "source_label"));
                    try (Cursor links = db.getReadableDatabase().rawQuery(
                            "SELECT fixture_id,project_key,source_stored,source_label "
                                    + "FROM fixture_chart_sources ORDER BY fixture_id", null)) {
                        // Columns are read by index in the order the SELECT lists them.
                        while (links.moveToNext()) chartSources.add(csvRow(links.getString(0),
                                links.getString(1), links.getString(2), links.getString(3)));
                    }
                    putZipText(zip, "chart_sources.csv", csvText(chartSources));

                    List<List<String>> checkpoints = new ArrayList<>();
                    checkpoints.add(csvRow("id", "project_key", "label", "created_at",
                            "archive_path", "automatic"));
                    try (Cursor records = db.getReadableDatabase().rawQuery(
                            "SELECT id,project_key,label,created_at,project_json,automatic "
                                    + "FROM builder_checkpoints ORDER BY created_at,id", null)) {
                        while (records.moveToNext()) {
                            // Each checkpoint's JSON entry is named after its id, and the decoded
                            // project text is stored rather than the raw column value.
                            String path = "checkpoints/" + records.getString(0) + ".json";
                            putZipText(zip, path, BuilderStorage.decode(records.getString(4)));
                            checkpoints.add(csvRow(records.getString(0), records.getString(1),
                                    records.getString(2), String.valueOf(records.getLong(3)),
                                    path, records.getInt(5) == 0 ? "0" : "1"));
                        }
                    }
                    putZipText(zip, "builder_checkpoints.csv", csvText(checkpoints));

                    List<List<String>> templates = new ArrayList<>();
                    templates.add(csvRow("id", "name", "archive_path"));
                    for (SegmentTemplates.Item template : SegmentTemplates.list(db)) {
                        String path = "templates/" + template.id + ".json";
                        putZipText(zip, path, template.payload);
                        templates.add(csvRow(template.id, template.name, path));
                    }
                    putZipText(zip, "segment_templates.csv", csvText(templates));

                    List<List<String>> channels = new ArrayList<>();
                    channels.add(csvRow("fixture_id", "mode", "channel_no", "name",
                            "function", "default_value"));
                    for (LibraryDb.Fixture fixture : db.fixtures()) {
                        for (LibraryDb.DmxMode mode : db.modes(fixture.id)) {
                            for (LibraryDb.DmxChannel channel : db.channels(mode.id)) {
                                // Channel rows identify their mode by fixture id and mode name,
                                // not by mode id.
                                channels.add(csvRow(fixture.id, mode.name, channel.number,
                                        channel.name, channel.function, channel.defaultValue));
                            }
                        }
                    }
                    putZipText(zip, "channels.csv", csvText(channels));

                    // The same list feeds files.csv and the binary copy loop below, so both cover
                    // the same records.
                    List<LibraryDb.LocalFile> files = db.allFiles();
                    List<List<String>> fileRows = new ArrayList<>();
                    fileRows.add(csvRow("fixture_id", "display_name", "stored_name", "mime",
                            "bytes", "source", "archive_path", "photo_position"));
                    for (LibraryDb.LocalFile file : files) {
                        fileRows.add(csvRow(file.ownerId, file.displayName, file.storedName,
                                file.mime, String.valueOf(file.bytes), file.source,
                                "files/" + new File(file.storedName).getName(),
                                String.valueOf(db.photoPosition(file.storedName))));
                    }
                    putZipText(zip, "files.csv", csvText(fileRows));

                    List<List<String>> descriptions = new ArrayList<>();
                    descriptions.add(csvRow("fixture_id", "description"));
                    for (LibraryDb.Fixture fixture : db.fixtures()) {
                        descriptions.add(csvRow(fixture.id, db.description(fixture.id)));
                    }
                    putZipText(zip, "descriptions.csv", csvText(descriptions));

                    List<FixtureNotes.Note> notes = FixtureNotes.all(db);
                    if (!notes.isEmpty()) {
                        // Emit fixture_notes.csv only when notes exist.
                        List<List<String>> noteRows = new ArrayList<>();
                        noteRows.add(csvRow(FixtureNotes.COLUMNS));
                        for (FixtureNotes.Note note : notes) noteRows.add(csvRow(
                                note.fixture, note.id, note.title, note.mode,
                                note.firmware, note.body, String.valueOf(note.updatedAt)));
                        putZipText(zip, "fixture_notes.csv", csvText(noteRows));
                    }

                    // Indented by 2 spaces, unlike the FOH workspace written compactly below.
                    putZipText(zip, "color-projects.json",
                            ColorProjectStore.exchange(db).toString(2));
                    putZipText(zip, "range-templates.json", RangeTemplates.saved(db).toString(2));
                    putZipText(zip, "foh-workspace.json", FohStore.all(db.getReadableDatabase()).toString());
                    putZipText(zip, "README.txt",
                            "Lighting Library exchange package\n\n"
                                    + "Edit CSV files with a spreadsheet app. Keep the header row and fixture IDs unchanged. "
                                    + "Put attachments in the files/ folder using the stored_name from files.csv. "
                                    + "Builder projects are indexed by builders.csv and stored as versioned JSON files in builders/. "
                                    + "Keep that folder and the index together. "
                                    + "Re-zip the CSV files, files/ and builders/ folders, then import the ZIP in the app. "
                                    + "Import merges matching IDs and adds new rows.\n");

                    File library = new File(context.getFilesDir(), "library");
                    byte[] buffer = new byte[16 * 1024];
                    for (LibraryDb.LocalFile file : files) {
                        File binary = new File(library, file.storedName);
                        // A record whose binary is missing keeps its files.csv row but gets no
                        // files/ entry.
                        if (!binary.isFile()) continue;
                        zip.putNextEntry(new ZipEntry("files/"
                                + new File(file.storedName).getName()));
                        try (InputStream input = new FileInputStream(binary)) {
                            int read;
                            while ((read = input.read(buffer)) != -1) zip.write(buffer, 0, read);
                        }
                        zip.closeEntry();
                    }

                    JSONArray shows = ShowStore.all(db.getReadableDatabase());
                    if (shows.length() > 0) {
                        // Files referenced by the shows travel as regular archive entries.
                        String showText = shows.toString();
                        // The limit is checked on the UTF-8 byte length before anything is written
                        // for the shows.
                        if (showText.getBytes(StandardCharsets.UTF_8)
                                .length > ShowStore.MAX_EXCHANGE) {
                            throw new IOException("Show backup exceeds 16 MB");
                        }
                        putZipText(zip, "show-projects.json", showText);
                        // Each stored name ShowStore.checkArchive returns is copied from the
                        // library directory to files/ under that name.
                        for (String stored : ShowStore.checkArchive(shows, library)) {
                            zip.putNextEntry(new ZipEntry("files/" + stored));
                            Files.copy(new File(library, stored).toPath(), zip);
                            zip.closeEntry();
                        }
                    }
                    // Closing writes the ZIP central directory; if that fails, the catch runs
                    // before the transaction is marked successful.
                    zip.close();
                    // Mark the transaction successful only after the archive is fully written.
                    lock.setTransactionSuccessful();
                } catch (Throwable e) {
                    // Ending without the success flag rolls back the transaction.
                    lock.endTransaction();
                    output.delete();
                    throw e;
                }
                // Normal path: commits after the archive was fully closed.
                lock.endTransaction();
            }
        }
    }

    private static List<String> csvRow(String... cells) { return Arrays.asList(cells); }

    /**
     * Every cell is wrapped in quotes with inner quotes doubled and null written as empty; rows
     * end in CRLF. Example: ab"c becomes "ab""c".
     */
    static String csvText(List<List<String>> rows) {
        StringBuilder out = new StringBuilder();
        for (List<String> row : rows) {
            for (int i = 0; i < row.size(); i++) {
                if (i > 0) out.append(',');
                out.append('"').append(row.get(i) == null ? "" :
                        row.get(i).replace("\"", "\"\"")).append('"');
            }
            out.append("\r\n");
        }
        return out.toString();
    }

    /**
     * Opens an entry, writes the text as UTF-8 and closes it before the next entry can begin.
     */
    private static void putZipText(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }
}
