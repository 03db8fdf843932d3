/*
 * Copies fixture libraries and stored files to a removable USB drive through the Storage Access
 * Framework. A prepare step writes each export as a synced snapshot file under the app's
 * usb-export folder. It then commits one job record to shared preferences: job id, snapshot path
 * or JSON batch, file name, console folder, MIME type and state. rememberTree stores the drive's
 * tree grant. write reads the job record, creates any missing folders, copies each snapshot to a
 * temporary document, checks it by SHA-256 and then publishes it under a unique name. The drive
 * steps hold DRIVE_IO, and current() is checked between steps so that a cancel, an eject request
 * or a newer job stops the write.
 */
package com.welritia.app;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

final class UsbExportJob {
    /**
     * PREF names the preferences file that holds the job record and the drive grant; FOLDER is the
     * destination for project exports and the fallback returned by folder().
     */
    static final String PREF = "usb_export_v1", FOLDER = "grandMA3/gma3_library/fixturetypes";
    /**
     * Lock held by the prepare methods, by the publishing part of preparePlan and by write, so the
     * job record cannot be replaced while a drive write is reading it.
     */
    static final Object DRIVE_IO = new Object();
    static SharedPreferences prefs(Context c) { return c.getSharedPreferences(PREF, Context.MODE_PRIVATE); }

    static String prepare(Context c, String projectId) throws Exception {
        // Serialized with drive I/O.
        synchronized (DRIVE_IO) { return prepareLocked(c, projectId); }
    }

    /**
     * Builds the project's bytes once, so later edits to the project do not change what gets
     * written. It removes "batch" so that writeLocked takes the single-file path.
     */
    private static String prepareLocked(Context c, String projectId) throws Exception {
        // Refuses to start while an eject is requested, because the job record commit below clears
        // every eject key.
        if (UsbDriveEject.requested(c)) throw new IOException("Wait for USB ejection to finish");
        FixtureProject p;
        try (LibraryDb db = new LibraryDb(c)) {
            String json = db.builderProject(projectId);
            // An empty JSON string from the database means the project is gone; it is not treated
            // as an empty project.
            if (json.isEmpty()) throw new IOException("Library no longer exists");
            p = new FixtureProject(new JSONObject(json));
        }
        boolean gdtf = GdtfDocument.active(p);
        byte[] snapshot = gdtf ? GdtfDocument.build(c, p) : BuilderLibraryFiles.nativeXml(p).getBytes(StandardCharsets.UTF_8);
        // safeName appends ".xml", so the GDTF name only loses the characters a drive refuses.
        String name = gdtf ? safeFileName(GdtfDocument.filename(p)) : safeName(BuilderLibraryFiles.filename(p));
        String job = UUID.randomUUID().toString();
        File dir = new File(c.getFilesDir(), "usb-export");
        // mkdirs failing is an error only when the folder did not already exist.
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Could not prepare export");
        File file = new File(dir, job + (gdtf ? ".gdtf" : ".xml"));
        try (FileOutputStream o = new FileOutputStream(file)) {
            o.write(snapshot);
            // Syncs the snapshot to disk before the preferences point at it, so a committed job
            // never refers to a partly written file.
            o.getFD().sync();
        }
        // Reads the previous job's snapshot paths before they are overwritten, so those files can
        // be deleted once the new record is committed.
        String oldSnapshot = prefs(c).getString("snapshot", ""), oldBatch = prefs(c).getString("batch", "");
        // commit() is synchronous, so the new job is stored before this method returns its id.
        // Clearing file_id, result and the eject keys keeps values from the previous job out of
        // the new record.
        prefs(c).edit().remove("batch").putString("job", job)
            .putString("snapshot", file.getAbsolutePath()).putString("name", name)
            .putString("project", projectId)
                .putString("folder", FOLDER)
                .putString("mime", gdtf ? "application/gdtf" : "application/xml")
                .remove("file_id")
            .putString("state", "Prepared").putString("status", "Prepared · " + name)
            .putString("result", "").remove("eject_state").remove("eject_status")
            .remove("eject_time").remove("eject_pending").commit();
        // Old snapshots are deleted only after the commit, so a failure earlier leaves the
        // previous job complete and usable.
        cleanupSnapshots(oldBatch, oldSnapshot);
        return job;
    }

    static String prepareFile(Context context, long id, String requestedFolder) throws Exception {
        synchronized (DRIVE_IO) { return prepareFileLocked(context, id, requestedFolder); }
    }

    private static String prepareFileLocked(Context context, long id, String requestedFolder)
            throws Exception {
        if (UsbDriveEject.requested(context)) throw new IOException("Wait for USB ejection to finish");
        LibraryDb.LocalFile source = null;
        try (LibraryDb db = new LibraryDb(context)) {
            // Finds the file by a linear scan of every stored file; a missing id leaves source
            // null.
            for (LibraryDb.LocalFile item : db.allFiles()) if (item.id == id) { source = item; break; }
        }
        if (source == null) throw new IOException("File no longer exists");
        // A null or empty requested folder falls back to the file kind's destination. Any
        // exception from this call propagates, because it is outside the try below.
        String folder = requestedFolder == null || requestedFolder.isEmpty()
                ? FileKinds.destination(context, source) : requestedFolder;
        try {
            String expected = FileKinds.destination(context, source);
            // When the file kind maps to either fixture-library folder, that folder overrides the
            // caller's choice. An IOException from the lookup keeps the folder already chosen.
            if (expected.equals(FOLDER) || expected.equals("gma2/library")) {
                folder = expected;
            }
        } catch (IOException ignored) {}
        if (!UsbImportFiles.allowedFolder(folder)) {
            throw new IOException("Unsupported console folder");
        }
        File storedFile = new File(new File(context.getFilesDir(), "library"), source.storedName);
        if (!storedFile.isFile()) throw new IOException("File is unavailable");
        String job = UUID.randomUUID().toString();
        File dir = new File(context.getFilesDir(), "usb-export");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Could not prepare export");
        // The snapshot always gets a .snapshot suffix; the real extension is carried in the
        // published name instead.
        File snapshot = new File(dir, job + ".snapshot");
        // Stays false until the job record is committed. Before that, a failure deletes the new
        // snapshot; after it, the snapshot belongs to the job.
        boolean published = false;
        try {
            try (InputStream input = new FileInputStream(storedFile);
                 FileOutputStream output = new FileOutputStream(snapshot)) {
                byte[] buffer = new byte[32768];
                int n;
                while ((n = input.read(buffer)) != -1) output.write(buffer, 0, n);
                output.getFD().sync();
            }
            String oldSnapshot = prefs(context).getString("snapshot", ""),
                    oldBatch = prefs(context).getString("batch", "");
            // The display name is cleaned and the stored file's extension appended when missing.
            // For example, if ext gives "gdtf" for the stored name but not for the cleaned display
            // name, ".gdtf" is added.
            String customName = UsbExportJob.safeFileName(source.displayName);
            String extension = FileKinds.ext(source.storedName);
            if (!extension.isEmpty() && !FileKinds.ext(customName).equals(extension)) {
                customName += "." + extension;
            }
            // An empty project and a set file_id mark this job as coming from a stored library
            // file rather than a project.
            prefs(context).edit().remove("batch").putString("job", job)
                    .putString("snapshot", snapshot.getAbsolutePath()).putString("name", customName)
                    .putString("project", "").putLong("file_id", id).putString("folder", folder)
                    .putString("mime", source.mime == null ? "application/octet-stream" : source.mime)
                    .putString("state", "Prepared").putString("status", "Prepared · " + customName)
                    .putString("result", "").remove("eject_state").remove("eject_status")
                    .remove("eject_time").remove("eject_pending").commit();
            published = true;
            cleanupSnapshots(oldBatch, oldSnapshot);
            return job;
        } catch (Throwable failure) {
            if (!published) snapshot.delete();
            throw failure;
        }
    }

    /**
     * Snapshots are written without holding DRIVE_IO so a running drive write is not blocked; the
     * lock is taken only to swap the job record.
     */
    static String preparePlan(Context context, String projectId, LibraryUsbPlan plan)
            throws Exception {
        if (UsbDriveEject.requested(context)) throw new IOException("Wait for USB ejection to finish");
        // Rejecting an empty plan guarantees that item 0 exists for the folder, for the top-level
        // fields and for writeLocked's final result.
        if (plan.items.isEmpty()) throw new IOException("No files to export");
        String folder = plan.items.get(0).folder;
        for (LibraryUsbPlan.Item item : plan.items) {
            // Every item must share the first item's folder, and that folder must be an allowed
            // console folder, because write creates only one destination.
            if (!folder.equals(item.folder) || !UsbImportFiles.allowedFolder(item.folder)) {
                throw new IOException("A batch must use one console folder");
            }
        }
        String job = UUID.randomUUID().toString();
        File dir = new File(context.getFilesDir(), "usb-export");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Could not prepare export");
        org.json.JSONArray items = new org.json.JSONArray();
        List<File> written = new ArrayList<>();
        boolean published = false;
        try {
            for (int i = 0; i < plan.items.size(); i++) {
                LibraryUsbPlan.Item item = plan.items.get(i);
                // Names are job_0.snapshot, job_1.snapshot and so on, one per plan item in plan
                // order.
                File snapshot = new File(dir, job + "_" + i + ".snapshot");
                // Each file is recorded before it is opened, so a snapshot that fails halfway
                // through writing is still deleted.
                written.add(snapshot);
                try (FileOutputStream output = new FileOutputStream(snapshot)) {
                    output.write(item.bytes);
                    output.getFD().sync();
                }
                // Each batch entry starts with snapshot, name and mime; writeOne later adds
                // "result" and "published" to it.
                items.put(new JSONObject()
                        .put("snapshot", snapshot.getAbsolutePath())
                        .put("name", safeFileName(item.name))
                        .put("mime", item.mime));
            }
            // Replace the old job only while no drive write is running.
            synchronized (DRIVE_IO) {
                // Checks for an eject again under the lock, since one may have been requested
                // while the snapshots were being written.
                if (UsbDriveEject.requested(context)) {
                    throw new IOException("Wait for USB ejection to finish");
                }
                String current = prefs(context).getString("state", "");
                // A job in the "Writing" state is never replaced by a new batch.
                if (current.equals("Writing")) {
                    throw new IOException("Wait for the current USB export to finish");
                }
                String oldSnapshot = prefs(context).getString("snapshot", ""),
                        oldBatch = prefs(context).getString("batch", "");
                // Item 0's snapshot, name and MIME type are also stored at the top level. For
                // three items, status reads "Prepared · 3 file(s) → " followed by the folder.
                prefs(context).edit().putString("job", job)
                        .putString("batch", items.toString())
                        .putString("snapshot", items.getJSONObject(0).getString("snapshot"))
                        .putString("name", items.getJSONObject(0).getString("name"))
                        .putString("project", projectId).remove("file_id").putString("folder", folder)
                        .putString("mime", plan.items.get(0).mime)
                        .putString("state", "Prepared")
                        .putString("status", "Prepared · " + plan.items.size() + " file(s) → " + folder)
                        .putString("result", "").remove("eject_state").remove("eject_status")
                        .remove("eject_time").remove("eject_pending").commit();
                published = true;
                cleanupSnapshots(oldBatch, oldSnapshot);
            }
            return job;
        } finally {
            // Runs on every exit, including a refusal inside the lock, and deletes all of this
            // batch's snapshots unless the record was committed.
            if (!published) for (File file : written) file.delete();
        }
    }

    /**
     * A batch takes precedence: its top-level snapshot is item 0's file, which the loop already
     * deletes. Parse and delete errors are ignored, so cleanup never fails a prepare.
     */
    private static void cleanupSnapshots(String jsonBatch, String legacySnapshot) {
        try {
            if (!jsonBatch.isEmpty()) {
                org.json.JSONArray batch = new org.json.JSONArray(jsonBatch);
                for (int i = 0; i < batch.length(); i++) {
                    new File(batch.getJSONObject(i).getString("snapshot")).delete();
                }
            } else if (!legacySnapshot.isEmpty()) {
                new File(legacySnapshot).delete();
            }
        } catch (Exception ignored) {}
    }

    static String folder(Context c) { return prefs(c).getString("folder", FOLDER); }

    /**
     * Replaces control characters and the listed characters with '_', then trims. Control
     * characters are already replaced by then, so trim removes only spaces. For example, " a/b? "
     * becomes "a_b_", and an empty result, "." or ".." becomes "File".
     */
    static String safeFileName(String name) {
        StringBuilder safe = new StringBuilder();
        for (char character : name.toCharArray()) {
            if (character < 32 || "\\\"$*?^|/:<>`".indexOf(character) >= 0) {
                character = '_';
            }
            safe.append(character);
        }
        String result = safe.toString().trim();
        if (result.isEmpty() || result.equals(".") || result.equals("..")) result = "File";
        return result;
    }

    static String safeName(String projectName) {
        // \p{Cntrl} also matches DEL. Unlike safeFileName there is no trim and no fallback for an
        // empty name; ".xml" is added unless the name already ends with it in any case, so "Wash"
        // becomes "Wash.xml" and "A.XML" is left as it is.
        String safe = projectName.replaceAll("[\\\\\"$*?^|/:<>`\\p{Cntrl}]", "_");
        if (!safe.toLowerCase(Locale.ROOT).endsWith(".xml")) safe += ".xml";
        return safe;
    }

    static String[] relativePath(String treeDocumentId) {
        return relativePath(treeDocumentId, FOLDER);
    }

    /** Compare a SAF document id with the app's slash-separated destination folder. */
    static String[] relativePath(String treeDocumentId, String consoleFolder) {
        if (!UsbImportFiles.allowedFolder(consoleFolder)) {
            throw new IllegalArgumentException("Unsupported console folder");
        }
        // Splits the document id at its first colon into volume and path. With no colon, the tree
        // is taken as the volume root.
        String[] id = treeDocumentId.split(":", 2);
        String selectedRelative = id.length == 2 ? id[1] : "";
        // Strips trailing slashes so that "VOL:grandMA3/" compares like "VOL:grandMA3".
        while (selectedRelative.endsWith("/")) {
            selectedRelative = selectedRelative.substring(0, selectedRelative.length() - 1);
        }
        String[] required = consoleFolder.split("/");
        // For a root tree, every folder segment must be created. For example, the default folder
        // gives ["grandMA3", "gma3_library", "fixturetypes"].
        if (selectedRelative.isEmpty()) return required;
        String[] selected = selectedRelative.split("/");
        if (selected.length > required.length) {
            throw new IllegalArgumentException("Choose USB root or a parent of the destination folder");
        }
        // The chosen folders must be a case-insensitive prefix of the destination. "VOL:grandMA3"
        // returns ["gma3_library", "fixturetypes"], and "VOL:other" throws.
        for (int i = 0; i < selected.length; i++) {
            if (!selected[i].equalsIgnoreCase(required[i])) {
                throw new IllegalArgumentException("Choose USB root or a parent of the destination folder");
            }
        }
        return Arrays.copyOfRange(required, selected.length, required.length);
    }

    /**
     * Accepts only a tree from the external storage provider that sits on a removable, non-primary
     * volume at or above the destination folder; each failed check throws before any permission is
     * taken.
     */
    static void rememberTree(Context c, Uri uri, int flags) {
        if (!"com.android.externalstorage.documents".equals(uri.getAuthority())) throw new IllegalArgumentException("Choose a removable drive");
        String treeId = DocumentsContract.getTreeDocumentId(uri);
        String[] id = treeId.split(":", 2);
        String volume = id[0];
        if (volume.equalsIgnoreCase("primary")) throw new IllegalArgumentException("Choose a removable drive, not phone storage");
        // Called only for its checks: it throws if the tree lies outside the current folder's
        // path.
        relativePath(treeId, folder(c));
        StorageManager storageManager = c.getSystemService(StorageManager.class);
        boolean removable = false;
        // A volume counts only when a removable StorageVolume's UUID matches it; a null UUID never
        // matches.
        for (StorageVolume storageVolume : storageManager.getStorageVolumes()) {
            if (storageVolume.isRemovable() && volume.equalsIgnoreCase(storageVolume.getUuid())) removable = true;
        }
        if (!removable) throw new IllegalArgumentException("The removable drive is not available");
        // Persists only the read and write bits from the grant flags; write access is required.
        int granted = flags & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if ((flags & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == 0) {
            throw new IllegalArgumentException("Write access is required");
        }
        c.getContentResolver().takePersistableUriPermission(uri, granted);
        // Clearing read_only makes ready() consider the newly chosen drive.
        prefs(c).edit().putString("tree", uri.toString()).putString("volume", volume).remove("read_only").commit();
    }

    static boolean ready(Context c) {
        // The read_only flag blocks exports until another tree is chosen.
        if (prefs(c).getBoolean("read_only", false)) return false;
        String wanted = prefs(c).getString("volume", "");
        // Ready only when the saved volume is present, removable and in the "mounted" state.
        for (StorageVolume storageVolume : c.getSystemService(StorageManager.class).getStorageVolumes()) if (storageVolume.isRemovable() && wanted.equalsIgnoreCase(storageVolume.getUuid()) && "mounted".equals(storageVolume.getState())) return true;
        return false;
    }

    /**
     * A job stays active only while it is the saved job, has not been cancelled and no eject is
     * pending; every write step checks this.
     */
    static boolean current(Context c, String job) {
        return job.equals(prefs(c).getString("job", ""))
            && !prefs(c).getString("state", "").equals("Cancelled")
            && !prefs(c).getBoolean("eject_pending", false);
    }

    /**
     * Class-synchronized and limited to the current job, so an old worker cannot overwrite a newer
     * job's status.
     */
    static synchronized void status(Context c, String job, String state, String text) {
        if (current(c, job)) prefs(c).edit().putString("state", state).putString("status", text).commit();
    }

    /**
     * Sets no job id, so the saved job stops being current; prepare methods later set the state
     * back to "Prepared".
     */
    static synchronized void cancel(Context c) {
        prefs(c).edit().putString("state", "Cancelled").putString("status", "Export cancelled").commit();
    }

    static String write(Context c, String job) throws Exception {
        synchronized (DRIVE_IO) { return writeLocked(c, job); }
    }

    private static String writeLocked(Context c, String job) throws Exception {
        String rawBatch = prefs(c).getString("batch", "");
        // With no batch, the single job fields in the preferences drive one write.
        if (rawBatch.isEmpty()) return writeOne(c, job, null, true);
        org.json.JSONArray batch = new org.json.JSONArray(rawBatch);
        String lastPublished = "";
        for (int i = 0; i < batch.length(); i++) {
            if (!current(c, job)) throw new IOException("Export cancelled");
            JSONObject item = batch.getJSONObject(i);
            String resultId = item.optString("result");
            // A non-empty "result" means an earlier run already published this item; verify throws
            // if the drive copy no longer matches.
            if (!resultId.isEmpty()) {
                // Already published by an earlier run: check the document still matches before skipping it.
                verify(c.getContentResolver(), new File(item.getString("snapshot")), Uri.parse(resultId));
                lastPublished = item.getString("published");
                continue;
            }
            // For the second of three items, status reads "Writing 2 / 3 · " followed by the
            // item's name.
            status(c, job, "Writing", "Writing " + (i + 1) + " / "
                    + batch.length() + " · " + item.getString("name"));
            lastPublished = writeOne(c, job, item, false);
            // Saves the batch with the item's new result after checking the job is still current,
            // so a later run skips this item and a cancelled job is not updated.
            synchronized (UsbExportJob.class) {
                if (!current(c, job)) throw new IOException("Export cancelled");
                prefs(c).edit().putString("batch", batch.toString()).commit();
            }
        }
        // The last item's result is always set by this point, either on an earlier run or in this
        // loop.
        if (current(c, job)) completed(c, job, Uri.parse(batch.getJSONObject(batch.length() - 1)
                .getString("result")), "Exported · " + batch.length()
                + " file(s) → " + folder(c));
        return lastPublished;
    }

    private static String writeOne(Context c, String job, JSONObject item, boolean single) throws Exception {
        if (!current(c, job)) throw new IOException("Export cancelled");
        String selected = prefs(c).getString("tree", "");
        if (selected.isEmpty()) throw new IOException("Select a USB drive first");
        // Builds the tree's root document and then walks down the relative path, creating missing
        // folders.
        Uri tree = Uri.parse(selected), parent = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
        ContentResolver resolver = c.getContentResolver();
        // Create the missing destination folders below the selected tree.
        for (String segment : relativePath(DocumentsContract.getTreeDocumentId(tree), folder(c)))
            parent = directory(resolver, tree, parent, segment);
        File snapshot = new File(item == null ? prefs(c).getString("snapshot", "")
                : item.getString("snapshot"));
        if (!snapshot.isFile()) throw new IOException("Snapshot unavailable; prepare export again");
        // Lists the existing names in lower case so that uniqueName never reuses one, whatever its
        // case.
        Set<String> names = names(resolver, tree, parent);
        String desired = uniqueName(item == null ? prefs(c).getString("name", "Fixture.xml")
                : item.getString("name"), names);
        // Writes under a temporary name first, so an interrupted copy never leaves a partial file
        // under its final name.
        Uri temp = DocumentsContract.createDocument(resolver, parent, "application/octet-stream", "pending_" + job + ".tmp");
        if (temp == null) throw new IOException("Could not create USB file");
        Uri finalFile = null;
        boolean complete = false;
        try {
            copy(resolver, snapshot, temp);
            verify(resolver, snapshot, temp);
            if (!current(c, job) || Thread.currentThread().isInterrupted()) {
                throw new IOException("Export cancelled");
            }
            // A rename that throws or returns null falls back to creating a document with the
            // desired name and copying again.
            try { finalFile = DocumentsContract.renameDocument(resolver, temp, desired); complete = finalFile != null; } catch (Exception ignored) {}
            if (finalFile == null) {
                finalFile = DocumentsContract.createDocument(resolver, parent,
                    item == null ? prefs(c).getString("mime", "application/octet-stream")
                        : item.getString("mime"), desired);
                if (finalFile == null) throw new IOException("Could not publish USB file");
                copy(resolver, snapshot, finalFile); verify(resolver, snapshot, finalFile);
                // The temporary copy is no longer needed once the fallback document has passed
                // verification.
                DocumentsContract.deleteDocument(resolver, temp);
            }
            // Checks the published document once more, whichever path produced it.
            verify(resolver, snapshot, finalFile);
            if (!current(c, job) || Thread.currentThread().isInterrupted()) {
                throw new IOException("Export cancelled");
            }
            // A single export finishes the job here; a batch item only records its URI and name,
            // and writeLocked finishes the batch.
            if (single) completed(c, job, finalFile, "Exported · " + folder(c) + "/" + desired);
            else item.put("result", finalFile.toString()).put("published", desired);
        } catch (Exception e) {
            // Removes a published document that failed a later check or was cancelled, so the
            // drive never holds an unverified final file.
            if (finalFile != null) try { DocumentsContract.deleteDocument(resolver, finalFile); } catch (Exception ignored) {}
            throw e;
        } finally {
            // Skipped after a successful rename, because the temporary document has become the
            // final file.
            if (!complete) try { DocumentsContract.deleteDocument(resolver, temp); } catch (Exception ignored) {}
        }
        return desired;
    }

    /**
     * Stores the published URI with the "Completed" state, only for the current job.
     */
    private static synchronized void completed(Context c, String job, Uri result, String status) {
        if (current(c, job)) prefs(c).edit().putString("state", "Completed").putString("status", status).putString("result", result.toString()).commit();
    }

    /**
     * "Spot.xml" with "spot.xml" and "spot_2.xml" present gives "Spot_3.xml". Since dot must be
     * above 0, ".hidden" has no extension and becomes ".hidden_2". After 9999 tries it throws.
     */
    static String uniqueName(String desired, Set<String> existing) {
        int dot = desired.lastIndexOf('.');
        String stem = dot > 0 ? desired.substring(0, dot) : desired;
        String extension = dot > 0 ? desired.substring(dot) : "";
        for (int i = 1; i < 10000; i++) {
            String candidate = i == 1 ? desired : stem + "_" + i + extension;
            if (!existing.contains(candidate.toLowerCase(Locale.ROOT))) return candidate;
        }
        throw new IllegalArgumentException("Too many versions on USB");
    }

    private static Set<String> names(ContentResolver resolver, Uri tree, Uri parent) throws Exception {
        Set<String> result = new HashSet<>();
        // Lists the folder's children through the tree URI, which keeps the query within the
        // granted tree.
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, DocumentsContract.getDocumentId(parent));
        try (Cursor cursor = resolver.query(children, new String[] { DocumentsContract.Document.COLUMN_DISPLAY_NAME }, null, null)) {
            if (cursor == null) throw new IOException("Drive unavailable");
            while (cursor.moveToNext()) result.add(cursor.getString(0).toLowerCase(Locale.ROOT));
        }
        return result;
    }

    private static Uri directory(ContentResolver resolver, Uri tree, Uri parent, String requested) throws Exception {
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, DocumentsContract.getDocumentId(parent));
        try (Cursor cursor = resolver.query(children, new String[] { DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE }, null, null)) {
            if (cursor == null) throw new IOException("Drive unavailable");
            // Reuses the first child whose name matches in any case; a matching file that is not a
            // folder is an error rather than something to create around.
            while (cursor.moveToNext()) if (requested.equalsIgnoreCase(cursor.getString(1))) {
                if (!DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(2))) throw new IOException(requested + " is not a folder");
                return DocumentsContract.buildDocumentUriUsingTree(tree, cursor.getString(0));
            }
        }
        Uri created = DocumentsContract.createDocument(resolver, parent, DocumentsContract.Document.MIME_TYPE_DIR, requested);
        if (created == null) throw new IOException("Could not create " + requested);
        return created;
    }

    private static void copy(ContentResolver resolver, File source, Uri target) throws Exception {
        // Mode "wt" truncates the target, so rewriting a document never leaves old trailing bytes.
        ParcelFileDescriptor pfd = resolver.openFileDescriptor(target, "wt");
        if (pfd == null) throw new IOException("Drive unavailable");
        try (InputStream in = new FileInputStream(source);
             FileOutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(pfd)) {
            byte[] buffer = new byte[16384];
            int n;
            while ((n = in.read(buffer)) != -1) {
                // Checks for interruption between 16 KiB chunks, so a cancelled worker stops
                // mid-copy.
                if (Thread.currentThread().isInterrupted()) throw new IOException("Export interrupted");
                out.write(buffer, 0, n);
            }
            out.flush();
            // Syncs before closing so the bytes reach the drive before they are read back for
            // verification.
            out.getFD().sync();
        }
    }

    private static void verify(ContentResolver resolver, File source, Uri target) throws Exception {
        try (InputStream a = new FileInputStream(source); InputStream b = resolver.openInputStream(target)) {
            // A null stream from the provider counts as a mismatch. Both sides are hashed in full
            // with SHA-256 and compared.
            if (b == null || !Arrays.equals(digest(a), digest(b))) throw new IOException("USB verification failed");
        }
    }

    private static byte[] digest(InputStream input) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[16384]; int n;
        while ((n = input.read(buffer)) != -1) {
            // The same interrupt check as in copy applies while hashing, since reading a large
            // file back from the drive can take a long time.
            if (Thread.currentThread().isInterrupted()) throw new IOException("Export interrupted");
            digest.update(buffer, 0, n);
        }
        return digest.digest();
    }
}
