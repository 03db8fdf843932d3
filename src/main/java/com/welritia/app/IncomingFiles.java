package com.welritia.app;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Durable import journal. Each job writes a marker in files/incoming before the picked file is
 * copied into files/library, and marks it done once the file row is committed. A marker that is not
 * done belongs to an import that was interrupted: recover() and recoverAll() finish or clean it
 * up. acknowledge() removes the marker after the result has been shown.
 */
final class IncomingFiles {
    private final Context context;
    private final LibraryDb db;

    IncomingFiles(Context context, LibraryDb db) {
        this.context = context.getApplicationContext();
        this.db = db;
    }

    static String newId() {
        return UUID.randomUUID().toString();
    }

    /** Ties the work key to this app's files directory, like LibraryRecovery.key. */
    static String jobKey(Context context, String job) {
        return "import:" + context.getFilesDir().getAbsolutePath() + ":" + job;
    }

    static void acknowledge(Context context, String job) {
        if (job != null) marker(context, job).delete();
    }

    /** True while a marker of an unfinished import exists. */
    static boolean pending(Context context) {
        File[] markers = folder(context).listFiles();
        if (markers == null) return false;
        for (File file : markers) if (unfinished(context, file)) return true;
        return false;
    }

    /**
     * Finishes every interrupted import at startup. An import that cannot be finished is cleaned up
     * and its marker records the failure for the screen that started it.
     */
    static void recoverAll(Context context, LibraryDb db) {
        File[] markers = folder(context).listFiles();
        if (markers == null) return;
        IncomingFiles files = new IncomingFiles(context, db);
        for (File file : markers) {
            if (!unfinished(context, file)) continue;
            try {
                files.recover(file.getName().substring(0, file.getName().length() - 5));
            } catch (Exception ignored) {
                // The failure is recorded in the marker for the screen that started the import.
            }
        }
    }

    /**
     * Copies the picked file into the library and adds its row. A photo lands on the fixture's
     * photos; when keepExisting is false, it takes the place of the file stored as existingName.
     * An owner that no longer exists gives the file to the library.
     */
    LibraryDb.LocalFile load(String job, String owner, Uri source, boolean photo,
            boolean keepExisting, String existingName) throws Exception {
        JSONObject state = new JSONObject().put("state", "copying").put("owner", owner)
                .put("uri", source.toString()).put("photo", photo).put("keep", keepExisting)
                .put("existing", existingName == null ? "" : existingName);
        write(context, job, state);
        return run(job, state);
    }

    /** Result of a job after the process that ran it went away, finishing it if it was cut off. */
    LibraryDb.LocalFile recover(String job) throws Exception {
        File file = marker(context, job);
        if (!file.isFile()) throw new IOException("The import is no longer pending");
        JSONObject state = read(file);
        if (state.optString("state").equals("failed"))
            throw new IOException(state.optString("error"));
        String stored = state.optString("stored");
        // The row may have been committed just before the process went away.
        boolean committed = !stored.isEmpty() && db.hasFile(stored);
        if (state.optString("state").equals("copying") && !committed) return run(job, state);
        state.put("state", "done");
        write(context, job, state);
        String existing = state.optString("existing");
        if (committed && !state.optBoolean("keep") && !existing.isEmpty() && !existing.equals(stored)
                && !db.hasFile(existing)) new File(new File(context.getFilesDir(), "library"), existing).delete();
        LibraryDb.LocalFile done = db.file(stored);
        if (done == null) throw new IOException("File no longer exists");
        return done;
    }

    private LibraryDb.LocalFile run(String job, JSONObject state) throws Exception {
        File target = null;
        try {
            Uri source = Uri.parse(state.getString("uri"));
            ContentResolver resolver = context.getContentResolver();
            String name = displayName(resolver, source);
            String mime = resolver.getType(source);
            if (mime == null || mime.isEmpty()) mime = URLConnection.guessContentTypeFromName(name);
            if (mime == null) mime = "application/octet-stream";
            boolean photo = state.optBoolean("photo");
            if (photo && !mime.startsWith("image/")) throw new IOException("Not an image: " + name);
            String extension = extension(name);
            String stored = job + (extension.isEmpty() ? "" : "." + extension);
            File folder = new File(context.getFilesDir(), "library");
            // A part written by an interrupted run under another name is removed.
            String earlier = state.optString("stored");
            if (!earlier.isEmpty() && !earlier.equals(stored)) new File(folder, earlier).delete();
            state.put("stored", stored);
            write(context, job, state);
            if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Could not create file storage");
            target = new File(folder, stored);
            long bytes = 0;
            try (InputStream input = resolver.openInputStream(source);
                 FileOutputStream output = new FileOutputStream(target)) {
                if (input == null) throw new IOException("File is unavailable");
                byte[] buffer = new byte[32 * 1024];
                for (int n; (n = input.read(buffer)) != -1; ) {
                    output.write(buffer, 0, n);
                    bytes += n;
                }
                output.getFD().sync();
            }
            String replaced = addRow(state, name, stored, mime, bytes);
            // From here on the committed row owns the copy.
            target = null;
            state.put("state", "done");
            write(context, job, state);
            if (replaced != null) new File(folder, replaced).delete();
            return db.file(stored);
        } catch (Exception failure) {
            if (target != null) target.delete();
            try {
                state.put("state", "failed").put("error", String.valueOf(failure.getMessage()));
                write(context, job, state);
            } catch (Exception journal) {
                failure.addSuppressed(journal);
            }
            throw failure;
        }
    }

    /** Adds the file row in one transaction; returns the stored name of a replaced photo, or null. */
    private String addRow(JSONObject state, String name, String stored, String mime, long bytes) {
        SQLiteDatabase data = db.getWritableDatabase();
        data.beginTransaction();
        try {
            String replaced = null;
            LibraryDb.Fixture fixture = db.fixture(state.optString("owner"));
            if (fixture == null) db.addFile("__library__", name, stored, mime, bytes);
            else if (!state.optBoolean("photo")) db.addFile(fixture.id, name, stored, mime, bytes);
            else {
                db.addImageFile(fixture.id, name, stored, mime, bytes, "Изображение карточки");
                LibraryDb.LocalFile old = db.file(state.optString("existing"));
                if (!state.optBoolean("keep") && old != null && old.ownerId.equals(fixture.id)) {
                    db.setPhotoPosition(stored, db.photoPosition(old.storedName));
                    if (old.storedName.equals(fixture.imageStored)) db.setFixtureImage(fixture.id, stored, mime);
                    db.deleteFileRecord(old.storedName);
                    replaced = old.storedName;
                } else if (fixture.imageStored.isEmpty()) db.setFixtureImage(fixture.id, stored, mime);
            }
            data.setTransactionSuccessful();
            return replaced;
        } finally {
            data.endTransaction();
        }
    }

    /** The picked file's name, else the Uri's last segment, else a generic label. */
    private static String displayName(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null
                    && !cursor.getString(0).trim().isEmpty()) return cursor.getString(0).trim();
        } catch (Exception ignored) {
        }
        String path = uri.getLastPathSegment();
        return path == null ? L10n.text(R.string.ui_file_94b8d) : path;
    }

    /** Lower-cased letters and digits after the last dot, as FileActions names extensions. */
    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).replaceAll("[^A-Za-z0-9]", "").toLowerCase(Locale.ROOT);
    }

    private static File folder(Context context) {
        return new File(context.getFilesDir(), "incoming");
    }

    private static File marker(Context context, String job) {
        return new File(folder(context), job + ".json");
    }

    /** A marker still copying whose job is not running in this process. */
    private static boolean unfinished(Context context, File marker) {
        String name = marker.getName();
        if (!name.endsWith(".json") || LibraryWork.running(jobKey(context, name.substring(0, name.length() - 5))))
            return false;
        try {
            return read(marker).optString("state").equals("copying");
        } catch (Exception unreadable) {
            return false;
        }
    }

    private static JSONObject read(File file) throws Exception {
        return new JSONObject(new String(new AtomicFile(file).readFully(), StandardCharsets.UTF_8));
    }

    private static void write(Context context, String job, JSONObject state) throws IOException {
        File folder = folder(context);
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Could not create import journal");
        AtomicFile file = new AtomicFile(marker(context, job));
        FileOutputStream output = file.startWrite();
        try {
            output.write(state.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(output);
        } catch (IOException failure) {
            file.failWrite(output);
            throw failure;
        }
    }
}
