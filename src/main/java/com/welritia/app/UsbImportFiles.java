package com.welritia.app;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.IntConsumer;

/**
 * Console folders on the USB drive: lists one folder through the storage access framework and
 * copies chosen files into the library. The originals stay on the drive.
 */
final class UsbImportFiles {
    /** What a listing reads of each document: id, name and type. */
    private static final String[] COLUMNS = {DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE};
    /** True while copy() runs; an eject and a second import wait for it. */
    static volatile boolean copying;

    static final class Section {
        final String label, path;

        Section(String label, String path) {
            this.label = label;
            this.path = path;
        }
    }

    static final class Entry {
        final Uri uri;
        final String name, path;

        Entry(Uri uri, String name, String path) {
            this.uri = uri;
            this.name = name;
            this.path = path;
        }
    }

    private static final Section FIXTURE_TYPES =
            new Section("MA3 fixture types", UsbExportJob.FOLDER);
    private static final Section MVR = new Section("MA3 MVR", "grandMA3/gma3_library/mvr");
    private static final Section MA3_PATCH = new Section("MA3 patch", "grandMA3/gma3_library/patch");
    private static final Section LAYERS = new Section("MA2 fixture layers", "gma2/fixture_layers");

    /** Every folder the export writes to, so an exported file can be found again. */
    static final Section[] SECTIONS = {
            FIXTURE_TYPES, MVR, MA3_PATCH,
            new Section("MA3 images", "grandMA3/gma3_library/media/images"),
            new Section("MA3 macros", "grandMA3/gma3_library/datapools/macros"),
            new Section("MA3 plugins", "grandMA3/gma3_library/datapools/plugins"),
            new Section("MA3 presets", "grandMA3/gma3_library/datapools/presets"),
            new Section("MA3 sequences", "grandMA3/gma3_library/datapools/sequences"),
            new Section("MA3 groups", "grandMA3/gma3_library/datapools/groups"),
            new Section("MA3 layouts", "grandMA3/gma3_library/datapools/layouts"),
            new Section("MA3 library", "grandMA3/gma3_library"),
            new Section("MA2 fixture library", Ma2Export.FOLDER), LAYERS,
            new Section("MA2 macros", "gma2/macros"),
            new Section("MA2 effects", "gma2/effects"),
            new Section("MA2 plugins", "gma2/plugins"),
            new Section("MA2 import/export", "gma2/importexport")};
    /** The Builder opens MA3 XML and GDTF fixture types. */
    static final Section[] BUILDER_SECTIONS = {FIXTURE_TYPES};
    /** The Patch calculator reads MVR, MA3 patch XML and MA2 layer XML. */
    static final Section[] PATCH_SECTIONS = {MVR, MA3_PATCH, LAYERS};

    static boolean allowedFolder(String folder) {
        for (Section section : SECTIONS) if (section.path.equals(folder)) return true;
        return false;
    }

    /**
     * Files directly in the section's folder, sorted by name. A folder missing on the drive gives
     * an empty list; the tree must be the drive root or a folder on the section's path.
     */
    static List<Entry> list(Context context, Uri tree, Section section) throws Exception {
        ContentResolver resolver = context.getContentResolver();
        String treeId = DocumentsContract.getTreeDocumentId(tree);
        String parent = treeId;
        List<Entry> entries = new ArrayList<>();
        for (String segment : UsbExportJob.relativePath(treeId, section.path)) {
            parent = child(resolver, tree, parent, segment);
            if (parent == null) return entries;
        }
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parent);
        try (Cursor cursor = resolver.query(children, COLUMNS, null, null)) {
            if (cursor == null) throw new IOException("Drive unavailable");
            while (cursor.moveToNext()) {
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(2))) continue;
                String name = cursor.getString(1);
                entries.add(new Entry(DocumentsContract.buildDocumentUriUsingTree(tree,
                        cursor.getString(0)), name, section.path + "/" + name));
            }
        }
        entries.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
        return entries;
    }

    /** The id of the sub-folder whose name matches ignoring case, or null when there is none. */
    private static String child(ContentResolver resolver, Uri tree, String parent, String name)
            throws Exception {
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parent);
        try (Cursor cursor = resolver.query(children, COLUMNS, null, null)) {
            if (cursor == null) throw new IOException("Drive unavailable");
            while (cursor.moveToNext()) {
                if (name.equalsIgnoreCase(cursor.getString(1))
                        && DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(2))) {
                    return cursor.getString(0);
                }
            }
        }
        return null;
    }

    /**
     * Copies the entries into files/library, owned by the fixture (or the library without one),
     * and records each with its path on the drive. Returns the number copied; done gets the count
     * after each file. A file that fails part-way leaves no copy behind.
     */
    static int copy(Context context, List<Entry> entries, String fixtureId, IntConsumer done)
            throws Exception {
        synchronized (UsbImportFiles.class) {
            if (copying) throw new IllegalStateException("Wait for the current USB import to finish");
            copying = true;
        }
        try {
            File dir = new File(context.getFilesDir(), "library");
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Could not create file storage");
            String owner = fixtureId == null || fixtureId.isEmpty() ? "__library__" : fixtureId;
            int copied = 0;
            try (LibraryDb db = new LibraryDb(context)) {
                for (Entry entry : entries) {
                    String extension = FileKinds.ext(entry.name);
                    File target = new File(dir, "usb_" + UUID.randomUUID()
                            + (extension.isEmpty() ? "" : "." + extension));
                    long bytes = 0;
                    try {
                        try (InputStream input = context.getContentResolver().openInputStream(entry.uri);
                             FileOutputStream output = new FileOutputStream(target)) {
                            if (input == null) throw new IOException("Drive unavailable");
                            byte[] buffer = new byte[32768];
                            for (int n; (n = input.read(buffer)) != -1; bytes += n) {
                                if (Thread.currentThread().isInterrupted()) throw new IOException("Import interrupted");
                                output.write(buffer, 0, n);
                            }
                            output.getFD().sync();
                        }
                        db.importFile(owner, entry.name, target.getName(),
                                FileKinds.mime(entry.name), bytes, FileKinds.USB + entry.path);
                    } catch (Exception e) {
                        target.delete();
                        throw e;
                    }
                    done.accept(++copied);
                }
            }
            return copied;
        } finally {
            copying = false;
        }
    }
}
