package com.welritia.app;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/**
 * Records, one stored name a line in files/profile-copies, the library files written while a
 * fixture is duplicated. completed() drops the record; a record left behind belongs to a duplicate
 * that was cut off, and recoverAll() deletes its copies that no committed file row refers to.
 */
final class ProfileCopyJournal {
    private final File file;
    private FileOutputStream output;

    ProfileCopyJournal(Context context) {
        file = new File(folder(context), UUID.randomUUID() + ".journal");
    }

    /** Written and synced before the copy's bytes, so a cut-off copy is always on record. */
    void add(String storedName) throws IOException {
        if (output == null) {
            if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs())
                throw new IOException("Could not create copy journal");
            output = new FileOutputStream(file, true);
        }
        output.write((storedName + "\n").getBytes(StandardCharsets.UTF_8));
        output.getFD().sync();
    }

    void completed() {
        close();
        file.delete();
    }

    void close() {
        if (output == null) return;
        try {
            output.close();
        } catch (IOException ignored) {
        }
        output = null;
    }

    static boolean pending(Context context) {
        String[] names = folder(context).list();
        return names != null && names.length > 0;
    }

    static void recoverAll(Context context, LibraryDb db) throws IOException {
        File[] journals = folder(context).listFiles();
        if (journals == null) return;
        File library = new File(context.getFilesDir(), "library");
        for (File journal : journals) {
            for (String name : Files.readAllLines(journal.toPath(), StandardCharsets.UTF_8)) {
                if (!name.isEmpty() && !name.contains("/") && !db.hasFile(name)) new File(library, name).delete();
            }
            if (!journal.delete()) throw new IOException("Could not remove copy journal");
        }
    }

    private static File folder(Context context) {
        return new File(context.getFilesDir(), "profile-copies");
    }
}
