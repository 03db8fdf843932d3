/*
 * Creates, renames, deletes and duplicates fixture records in LibraryDb, with the deep copy doing
 * most of the work. Each write re-checks that the fixture exists inside the same database
 * transaction it modifies. copy clones the fixture row, description, builder project JSON,
 * specifications, DMX modes with their channels and defaults, and each attached file under the
 * app's library directory. It logs every new file name in a ProfileCopyJournal so that files left
 * by a failed run can be deleted. The probe callback reports copy stages as they pass.
 */
package com.welritia.app;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONObject;

final class FixtureProfiles {
    private final Context context;
    private final LibraryDb db;

    /**
     * Stage hook that does nothing by default. copy calls it with "file-copied" after each file
     * lands on disk and with "copy-committed" once the transaction has ended, so a caller can
     * observe or interrupt those points.
     */
    Consumer<String> probe = stage -> {
    };

    FixtureProfiles(Context context, LibraryDb database) {
        // Keeps the application context rather than the one passed in, so a long-lived instance
        // does not hold on to an Activity.
        this.context = context.getApplicationContext();
        db = database;
    }

    /**
     * Turns a missing fixture into an IllegalArgumentException. Callers inside a transaction rely
     * on this throw to skip setTransactionSuccessful, so the transaction rolls back.
     */
    LibraryDb.Fixture require(String id) {
        LibraryDb.Fixture fixture = db.fixture(id);
        if (fixture == null) throw new IllegalArgumentException("Fixture no longer exists");
        return fixture;
    }

    /**
     * Rejects a null, empty or whitespace-only model name with a localized message; for example "
     * " trims to "" and throws.
     */
    private void validate(String model) {
        if (model == null || model.trim().isEmpty()) {
            throw new IllegalArgumentException(L10n.text(R.string.ui_enter_a_model_name_8a457));
        }
    }

    /**
     * Validates the model, then stores the trimmed values and returns the id that
     * LibraryDb.createFixture generates.
     */
    String create(String manufacturer, String model, String type) {
        validate(model);
        return db.createFixture(
                manufacturer.trim(),
                model.trim(),
                type.trim()
        );
    }

    void update(String id, String manufacturer, String model, String type) {
        validate(model);
        SQLiteDatabase data = db.getWritableDatabase();
        data.beginTransaction();
        try {
            // The existence check runs inside the transaction, so a fixture deleted before this
            // call fails without anything being written.
            require(id);
            db.updateFixture(
                    id,
                    manufacturer.trim(),
                    model.trim(),
                    type.trim()
            );
            data.setTransactionSuccessful();
        } finally {
            data.endTransaction();
        }
    }

    void remove(String id) {
        SQLiteDatabase data = db.getWritableDatabase();
        data.beginTransaction();
        try {
            require(id);
            db.deleteFixture(id);
            data.setTransactionSuccessful();
        } finally {
            data.endTransaction();
        }
        // Reached only when the transaction above ended without throwing, so catalog preferences
        // are cleared only after a delete went through.
        new CatalogPreferences(context).remove(id);
    }

    String copy(
            String id,
            String manufacturer,
            String model,
            String type
    ) throws Exception {
        // Holds the ColorProjectStore class lock for the whole copy, so it cannot interleave with
        // other code synchronizing on that same class object.
        synchronized (ColorProjectStore.class) {
            validate(model);
            String name = model.trim();
            manufacturer = manufacturer.trim();
            type = type.trim();
            SQLiteDatabase data = db.getWritableDatabase();
            ProfileCopyJournal journal = new ProfileCopyJournal(context);
            List<File> created = new ArrayList<>();
            // Set only after endTransaction returns normally. The catch below uses it to tell a
            // rolled-back copy, whose files must be deleted, from a committed one, whose files
            // must stay.
            boolean committed = false;
            try {
                data.beginTransaction();
                String copy;
                try {
                    LibraryDb.Fixture source = require(id);
                    // The new name must differ from the source name ignoring case, so "Spot"
                    // against "SPOT" is rejected; manufacturer and type may stay the same.
                    if (name.equalsIgnoreCase(source.name)) {
                        throw new IllegalArgumentException(
                                L10n.text(R.string.ui_enter_a_new_name_6a82f)
                        );
                    }
                    copy = db.createFixture(manufacturer, name, type);
                    db.setDescription(copy, db.description(source.id));
                    String savedProject = db.builderProject(ChartSources.key(db, source.id));
                    FixtureProject project = null;
                    String builderMarker = "";
                    String builderXml = "";
                    // An empty saved project means there is no builder project, so no file in the
                    // loop below is treated as builder XML.
                    if (!savedProject.isEmpty()) {
                        project = new FixtureProject(new JSONObject(savedProject));
                        // The marker and the stored XML name are read before renameIdentity so
                        // they match the source's file records, which the file loop compares
                        // against them.
                        builderMarker = BuilderLibraryFiles.marker(project);
                        JSONObject saved = project.data.optJSONObject("saved_xml");
                        if (saved != null) builderXml = saved.optString("stored");
                        project.renameIdentity(manufacturer, name);
                        // The copy does not keep the link to the original's source file.
                        project.data.remove("origin_file");
                        // Saved now so the copy keeps its project even when it has no files. It is
                        // saved again whenever the builder XML is copied.
                        db.saveBuilderProject(copy, project.data.toString());
                    }
                    List<LibraryDb.SpecInput> specs = new ArrayList<>();
                    for (LibraryDb.FixtureSpec spec : db.specs(source.id)) {
                        specs.add(new LibraryDb.SpecInput(spec.name, spec.value));
                    }
                    db.replaceSpecs(copy, specs);
                    for (LibraryDb.DmxMode mode : db.modes(source.id)) {
                        // addMode returns the new mode's id. The details, channels and defaults
                        // below must target that id, not the source mode's id.
                        long duplicate = db.addMode(copy, mode.name);
                        db.setModeDetails(
                                duplicate,
                                mode.expectedChannels,
                                mode.protocolVersion,
                                mode.source,
                                mode.verified
                        );
                        for (LibraryDb.DmxChannel channel : db.channels(mode.id)) {
                            db.importChannel(
                                    duplicate,
                                    channel.number,
                                    channel.name,
                                    channel.function
                            );
                            db.importDefault(
                                    duplicate,
                                    channel.number,
                                    channel.defaultValue
                            );
                        }
                    }
                    File root = new File(context.getFilesDir(), "library");
                    for (LibraryDb.LocalFile file : db.files(source.id)) {
                        File sourceFile = new File(root, file.storedName);
                        // A missing file aborts the whole copy. The throw skips
                        // setTransactionSuccessful, so the database work rolls back and the catch
                        // deletes the files already copied.
                        if (!sourceFile.isFile()) {
                            throw new IOException(
                                    L10n.text(R.string.ui_file_not_found_7958d)
                                            + file.displayName
                            );
                        }
                        // A file counts as the builder file only if it is the one named in
                        // saved_xml, carries the source project's marker, and is XML or GDTF. That
                        // file gets the builder_xml_ prefix and its new name is written back into
                        // the project.
                        boolean builderFile = project != null
                                && file.storedName.equals(builderXml)
                                && file.source.equals(builderMarker)
                                && ("application/xml".equals(file.mime) || GdtfImport.isGdtf(file));
                        String extension = extension(file.storedName);
                        // A random UUID keeps new names unique; for example, stored "manual.PDF"
                        // becomes "copy_<uuid>.pdf".
                        String copyName = (builderFile ? "builder_xml_" : "copy_")
                                + UUID.randomUUID()
                                + (extension.isEmpty() ? "" : "." + extension);
                        File destination = new File(root, copyName);
                        if (destination.exists()) {
                            throw new IOException("Copy target already exists");
                        }
                        // The name is journaled and listed before Files.copy, so a copy that fails
                        // partway still leaves the file recorded for cleanup.
                        journal.add(copyName);
                        created.add(destination);
                        Files.copy(sourceFile.toPath(), destination.toPath());
                        probe.accept("file-copied");
                        // The builder file gets a marker recomputed from the renamed project
                        // rather than the source's marker.
                        db.importFile(
                                copy,
                                file.displayName,
                                copyName,
                                file.mime,
                                destination.length(),
                                builderFile
                                        ? BuilderLibraryFiles.marker(project)
                                        : file.source
                        );
                        db.setPhotoPosition(
                                copyName,
                                db.photoPosition(file.storedName)
                        );
                        if (builderFile) {
                            project.data.getJSONObject("saved_xml").put("stored", copyName);
                            db.saveBuilderProject(copy, project.data.toString());
                        }
                        // Points the copy's image at whichever copied file matches the source's
                        // image stored name.
                        if (file.storedName.equals(source.imageStored)) {
                            db.setFixtureImage(copy, copyName, source.imageMime);
                        }
                    }
                    data.setTransactionSuccessful();
                } finally {
                    data.endTransaction();
                }
                committed = true;
                probe.accept("copy-committed");
                // Marks the journal run as finished once the copy has committed.
                journal.completed();
                return copy;
            } catch (Throwable e) {
                // Ordinary failures before the commit remove the copied files; errors leave them to the journal.
                if (!committed && !(e instanceof Error)) {
                    for (File file : created) file.delete();
                    journal.completed();
                }
                throw e;
            } finally {
                journal.close();
            }
        }
    }

    private File getFilesDir() {
        return context.getFilesDir();
    }

    /**
     * Returns the text after the last dot with non-alphanumerics removed, in lower case:
     * "a.tar.gz" gives "gz", "scan.JP-G" gives "jpg", and a name without a dot gives "".
     */
    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0
                ? ""
                : name.substring(dot + 1).replaceAll("[^A-Za-z0-9]", "").toLowerCase(Locale.ROOT);
    }
}
