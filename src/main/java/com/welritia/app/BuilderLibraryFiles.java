/*
 * Publishes a builder fixture project as a library file, either native XML or GDTF, and links the
 * project to that file through a "saved_xml" metadata object in its JSON. publish takes a JSON
 * snapshot of the project, builds the bytes and writes them to a new file with a unique stored
 * name. In one transaction it then checks that the stored project still matches the snapshot,
 * chooses between inserting a files row and updating an existing one, and redirects chart source
 * references. It finally saves the project with fresh metadata. If the transaction does not
 * complete, the new file is deleted unless a row refers to it. After a successful save,
 * unreferenced builder files older than a day are pruned.
 */
package com.welritia.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.w3c.dom.Element;

final class BuilderLibraryFiles {
    /**
     * Key of the project JSON object holding stored, digest, display_name, saved_at,
     * publication_id and project_digest for the last saved file.
     */
    static final String META = "saved_xml";
    /**
     * pruneOldRevisions deletes only files whose names start with this prefix, so other library
     * files are left alone.
     */
    static final String PREFIX = "builder_xml_";
    static final String MIME = "application/xml";
    private final Context context;

    /**
     * Keeps the application context, which outlives any single screen that constructs this helper.
     */
    BuilderLibraryFiles(Context context) { this.context = context.getApplicationContext(); }
    /**
     * Written as the source column of every files row this class creates; managed accepts a file
     * only when this value matches, which ties the file to the project guid.
     */
    static String marker(FixtureProject project) throws Exception {
        return "fixture-builder:" + project.data.getString("guid");
    }
    /**
     * Rejects a project with no modes, or with any mode whose footprint is zero, before exporting.
     * The size limit is checked on UTF-8 bytes, not characters, so multibyte names count in full.
     */
    static String nativeXml(FixtureProject project) throws Exception {
        if (project.modes().length() == 0) {
            throw new IllegalArgumentException(L10n.text(R.string.builder_no_modes));
        }
        for (JSONObject mode : FixtureProject.objects(project.modes())) {
            if (project.footprint(mode) == 0) {
                throw new IllegalArgumentException(L10n.text(R.string.builder_no_channels));
            }
        }
        // Shared offsets are normalized through a GDTF round trip before native export.
        FixtureProject publication = project;
        if (publication.data.optBoolean("gdtf_shared_offsets")) {
            publication = GdtfImport.fromXml(GdtfExport.build(publication).xml);
            // The rebuilt project gets the working project's guid so that marker() yields the same
            // value for both.
            publication.data.put("guid", project.data.getString("guid"));
        }
        String xml = publication.exportNative();
        if (xml.getBytes(StandardCharsets.UTF_8).length > FixtureProject.MAX_XML_BYTES) throw new IOException("Export exceeds 16 MB");
        return xml;
    }

    /**
     * Builds a name from the FixtureType Name attribute of the stored source and turns every
     * character outside letters, digits, underscore and hyphen into an underscore. For example
     * "Spot 1/A" gives "Spot_1_A_builder_ma3.xml", and an empty name gives
     * "fixture_builder_ma3.xml".
     */
    static String filename(FixtureProject project) throws Exception {
        Element root = FixtureProject.required(FixtureProject.parse(project.data.getString("source"))
                .getDocumentElement(), "FixtureType");
        String name = root.getAttribute("Name").replaceAll("[^A-Za-z0-9_-]", "_");
        return (name.isEmpty() ? "fixture" : name) + "_builder_ma3.xml";
    }

    /**
     * Returns null unless the metadata names an existing row whose source marker matches this
     * project and whose type is XML or GDTF.
     */
    static LibraryDb.LocalFile managed(LibraryDb db, String projectKey, FixtureProject project)
            throws Exception {
        JSONObject meta = project.data.optJSONObject(META);
        if (meta == null) return null;
        LibraryDb.LocalFile file = findFile(db, meta.optString("stored"));
        return file != null && file.source.equals(marker(project))
                && (MIME.equals(file.mime) || GdtfImport.isGdtf(file)) ? file : null;
    }

    /**
     * optString yields an empty string for a missing key, so an empty name returns null without
     * scanning every file.
     */
    private static LibraryDb.LocalFile findFile(LibraryDb db, String stored) {
        if (stored.isEmpty()) return null;
        for (LibraryDb.LocalFile candidate : db.allFiles()) {
            if (candidate.storedName.equals(stored)) return candidate;
        }
        return null;
    }

    /**
     * Resolves the file the project was imported from through origin_file.stored, with no marker
     * or type check.
     */
    static LibraryDb.LocalFile original(LibraryDb db, FixtureProject project) {
        JSONObject source = project.data.optJSONObject("origin_file");
        return source == null ? null : findFile(db, source.optString("stored"));
    }

    /**
     * Trims the name, then rejects it if it is empty, longer than 160 characters, contains a
     * control character or one of / \ : * ? " < > |, or is exactly ".", ".." or ".xml". The suffix
     * test ignores case, so "Show.XML" stays as it is while "show" becomes "show.xml".
     */
    static String xmlName(String value) {
        String name = value.trim();
        if (name.isEmpty() || name.length() > 160 || name.matches(".*[\\p{Cntrl}/\\\\:*?\"<>|].*")
                || name.equals(".") || name.equals("..") || name.equalsIgnoreCase(".xml")) {
            throw new IllegalArgumentException("Enter a valid file name.");
        }
        return name.toLowerCase(Locale.ROOT).endsWith(".xml") ? name : name + ".xml";
    }

    /**
     * Passing no name and no target uses the default file name and may reuse the previous managed
     * file.
     */
    Saved save(String projectKey, FixtureProject project) throws Exception {
        return publish(projectKey, project, null, null);
    }

    /**
     * With overwrite set, the target must be the project's managed file or its origin file. With
     * only overwriteName set, a new file is created under that name, and the save fails if any
     * file already has that name ignoring case. With both null, the previous managed file is
     * updated when it has the same format and owner.
     */
    Saved publish(String projectKey, FixtureProject project, String overwriteName,
            LibraryDb.LocalFile overwrite) throws Exception {
        String json = project.data.toString();
        // The snapshot is parsed from a string copy, so later edits to the live project cannot
        // change what is written; the same string is compared with the database below.
        FixtureProject snapshot = new FixtureProject(new JSONObject(json));
        // An overwrite keeps the format of the file it replaces. Otherwise GDTF is used only for a
        // default save while a GDTF document is active.
        boolean gdtf = overwrite == null ? overwriteName == null && GdtfDocument.active(snapshot)
                : GdtfImport.isGdtf(overwrite);
        if (overwrite != null && GdtfDocument.original(overwrite)) {
            throw new IOException("The retained original cannot be overwritten. Save a working copy instead.");
        }
        String mime = gdtf ? "application/gdtf" : MIME;
        byte[] bytes = gdtf ? (GdtfDocument.active(snapshot) ? GdtfDocument.build(context, snapshot)
                : GdtfExport.build(snapshot).bytes) : nativeXml(snapshot).getBytes(StandardCharsets.UTF_8);
        String digest = digest(bytes);
        String name = overwriteName == null ? (gdtf ? GdtfDocument.filename(snapshot) : filename(snapshot))
                : xmlName(overwriteName);
        // Every save writes under a new random stored name, so the previous file's bytes are never
        // replaced in place.
        String stored = PREFIX + UUID.randomUUID() + (gdtf ? ".gdtf" : ".xml");
        File directory = new File(context.getFilesDir(), "library");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Could not create file storage");
        File file = new File(directory, stored);
        // Set once the transaction has ended normally; until then an unreferenced new file is removed.
        boolean committed = false;
        try (LibraryDb db = new LibraryDb(context)) {
            SQLiteDatabase database = db.getWritableDatabase();
            database.beginTransaction();
            try {
                if (!db.builderOwnerExists(projectKey)) throw new IOException("Fixture no longer exists");
                FixtureProject current = new FixtureProject(new JSONObject(db.builderProject(projectKey)));
                // Saves rewrite only the META object, so it is removed from both copies before
                // comparing; any other difference means the editor's copy is stale.
                JSONObject incoming = new JSONObject(json); JSONObject currentCopy = new JSONObject(current.data.toString());
                incoming.remove(META); currentCopy.remove(META);
                if (!incoming.toString().equals(currentCopy.toString())) throw new IOException("Project changed while saving. Reopen the editor and save again.");
                LibraryDb.LocalFile previous = managed(db, projectKey, current);
                LibraryDb.LocalFile target;
                String savedName = name;
                if (overwrite != null) {
                    // The overwrite target must match, by id and stored name, either the previous
                    // managed file or the origin file; otherwise its row changed after the menu
                    // was built.
                    target = original(db, current);
                    if (previous != null && previous.id == overwrite.id) target = previous;
                    else if (target == null || target.id != overwrite.id) target = null;
                    if (target == null || !target.storedName.equals(overwrite.storedName)) {
                        throw new IOException("This file changed. Reopen the save menu and try again.");
                    }
                    savedName = target.displayName;
                } else if (overwriteName == null && previous != null
                        && GdtfImport.isGdtf(previous) == gdtf
                        && previous.ownerId.equals(db.builderFileOwnerForProject(projectKey))) {
                    // When the library name differs from the last name recorded in META, the
                    // library name wins; otherwise the freshly generated default name is used.
                    if (!previous.displayName.equals(current.data.getJSONObject(META).optString("display_name"))) {
                        savedName = previous.displayName;
                    }
                    target = previous;
                } else if (overwriteName != null) {
                    for (LibraryDb.LocalFile item : db.allFiles()) {
                        if (item.displayName.equalsIgnoreCase(savedName)) {
                            throw new IOException("A file with this name already exists. Choose another name.");
                        }
                    }
                    target = null;
                } else {
                    target = null;
                }
                // When the existing file's SHA-256 digest, byte count and name all match, only
                // project_digest in META is refreshed and the existing row is kept. The new file
                // is never written on this path.
                if (target != null && target == previous) {
                    File oldFile = new File(directory, target.storedName);
                    if (oldFile.isFile() && digest.equals(digest(oldFile)) && target.bytes == bytes.length
                            && target.displayName.equals(savedName)) {
                        JSONObject meta = new JSONObject(current.data.getJSONObject(META).toString());
                        meta.put("project_digest", BuilderPublication.fingerprint(snapshot));
                        snapshot.data.put(META, meta);
                        db.saveBuilderProject(projectKey, snapshot.data.toString());
                        database.setTransactionSuccessful();
                        return new Saved(snapshot, target);
                    }
                }
                // The bytes are synced to disk before any row refers to the stored name.
                try (FileOutputStream output = new FileOutputStream(file)) {
                    output.write(bytes); output.getFD().sync();
                }
                probe.accept("file-written");
                ContentValues row = new ContentValues();
                row.put("fixture_id", target == null ? db.builderFileOwnerForProject(projectKey) : target.ownerId);
                row.put("display_name", savedName); row.put("stored_name", stored); row.put("mime", mime);
                row.put("bytes", bytes.length); row.put("source", marker(snapshot));
                if (target == null) database.insertOrThrow("files", null, row);
                else if (database.update("files", row, "id=? AND fixture_id=? AND stored_name=?",
                        new String[]{String.valueOf(target.id), target.ownerId, target.storedName}) != 1) {
                    throw new IOException("Saved file changed while saving. Save again.");
                }
                JSONObject origin = snapshot.data.optJSONObject("origin_file");
                // Overwriting the origin file moves origin_file to the new stored name and digest,
                // so original() keeps finding it.
                if (target != null && origin != null && target.storedName.equals(origin.optString("stored"))) {
                    origin.put("stored", stored).put("digest", digest);
                }
                // Chart sources of this project that pointed at the replaced file now point at the
                // new stored name and label.
                if (target != null) {
                    ContentValues reference = new ContentValues();
                    reference.put("source_stored", stored);
                    reference.put("source_label", savedName);
                    database.update("fixture_chart_sources", reference, "source_stored=? AND project_key=?",
                            new String[]{target.storedName, projectKey});
                }
                // The publication id is kept when the previous managed file is updated, and is new
                // for inserts and origin overwrites.
                String publicationId = target != null && target == previous
                        ? current.data.getJSONObject(META).optString("publication_id") : UUID.randomUUID().toString();
                snapshot.data.put(META, new JSONObject().put("stored", stored).put("digest", digest)
                        .put("display_name", savedName).put("saved_at", System.currentTimeMillis())
                        .put("publication_id", publicationId)
                        .put("project_digest", BuilderPublication.fingerprint(snapshot)));
                // Validates that the updated project can be read back before storing it.
                new FixtureProject(new JSONObject(snapshot.data.toString()));
                db.saveBuilderProject(projectKey, snapshot.data.toString());
                probe.accept("database-updated");
                database.setTransactionSuccessful();
            } finally { database.endTransaction(); }
            // Reached only after endTransaction returns normally. The early return above leaves
            // this false, but on that path no file was written.
            committed = true;
            // Reads the link back through the snapshot's META to confirm that the committed row
            // exists.
            LibraryDb.LocalFile managed = managed(db, projectKey, snapshot);
            if (managed == null) throw new IOException("Saved file record is missing");
            // A pruning failure is swallowed, so the save still succeeds.
            try { pruneOldRevisions(db, directory); } catch (Exception ignored) { }
            return new Saved(snapshot, managed);
        } finally {
            // Opens a separate connection because the first one is already closed; the file is
            // kept if a row already refers to it.
            if (!committed && file.exists()) try (LibraryDb db = new LibraryDb(context)) {
                if (!db.hasFile(stored)) file.delete();
            }
        }
    }

    /**
     * The cutoff is 24 × 60 × 60 × 1000 = 86,400,000 ms before now. Prefixed .xml and .gdtf files
     * older than that, with no files row, are deleted. Recent files are kept even when no row
     * refers to them yet.
     */
    private void pruneOldRevisions(LibraryDb db, File directory) {
        File[] files = directory.listFiles();
        if (files == null) return;
        long cutoff = System.currentTimeMillis() - 24L * 60 * 60 * 1000;
        for (File file : files) {
            if (file.getName().startsWith(PREFIX) && (file.getName().endsWith(".xml") || file.getName().endsWith(".gdtf"))
                    && file.lastModified() < cutoff && !db.hasFile(file.getName())) file.delete();
        }
    }

    /**
     * Streams the file in 8 KB chunks and hex-encodes the hash the same way as the byte-array
     * overload, so the two results compare directly.
     */
    private static String digest(File file) throws Exception {
        try (InputStream input = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1; ) digest.update(buffer, 0, read);
            return hex(digest.digest());
        }
    }
    /**
     * Receives "file-written" and "database-updated" as publish passes those steps; by default it
     * does nothing.
     */
    Consumer<String> probe = ignored -> { };
    private static String digest(byte[] data) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(data));
    }
    /**
     * Writes two lowercase hex digits per byte; the & 0xff keeps negative bytes positive, so -1
     * gives "ff". A SHA-256 hash gives 64 characters.
     */
    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte value : bytes) text.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return text.toString();
    }

    /**
     * Holds the project as saved, with its updated META, together with the file row it now refers
     * to.
     */
    static final class Saved {
        final FixtureProject project; final LibraryDb.LocalFile file;
        Saved(FixtureProject project, LibraryDb.LocalFile file) { this.project = project; this.file = file; }
    }
}
