/*
 * Adds a converted GDTF result to the app's file library by writing its bytes under files/library
 * with a random name and inserting a matching files row, inside one database transaction. The
 * written file is deleted unless the transaction has been marked successful.
 */
package com.welritia.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

final class GdtfFiles {
    static final String MIME = "application/gdtf";

    static LibraryDb.LocalFile convert(Context context, String owner, GdtfExport.Result result)
            throws Exception {
        File directory = new File(context.getFilesDir(), "library");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Could not create file storage");
        }
        // A random UUID keeps the stored name from clashing with existing files.
        String stored = "converted_" + UUID.randomUUID() + ".gdtf";
        File target = new File(directory, stored);
        boolean committed = false;
        try (LibraryDb db = new LibraryDb(context)) {
            SQLiteDatabase writable = db.getWritableDatabase();
            writable.beginTransaction();
            try {
                // The fixture check runs inside the transaction; the library owner has no fixture
                // to check.
                if (!owner.equals("__library__") && !db.fixtureExists(owner)) {
                    throw new IOException("Fixture no longer exists");
                }
                try (FileOutputStream output = new FileOutputStream(target)) {
                    output.write(result.bytes);
                    // Syncing forces the bytes to disk before the row that points to them is
                    // committed.
                    output.getFD().sync();
                }
                ContentValues values = new ContentValues();
                values.put("fixture_id", owner);
                values.put("display_name", result.filename);
                values.put("stored_name", stored);
                values.put("mime", MIME);
                values.put("bytes", result.bytes.length);
                values.put("source", "Converted from MA3 · GDTF 1.2");
                // insertOrThrow throws on failure instead of returning -1, so the finally blocks
                // roll back and delete the file.
                long id = writable.insertOrThrow("files", null, values);
                writable.setTransactionSuccessful();
                // Set only after the transaction is marked successful, so the outer finally keeps
                // the file from here on.
                committed = true;
                // Reads the new row back through db.files(owner) to return it as a LocalFile; if
                // it is not found the exception is thrown, but the file is kept.
                for (LibraryDb.LocalFile file : db.files(owner)) if (file.id == id) return file;
                throw new IOException("Converted file is unavailable");
            } finally {
                // Commits if setTransactionSuccessful was reached, otherwise rolls back the
                // insert.
                writable.endTransaction();
            }
        } finally {
            // The stored file is only kept once its row has been committed.
            if (!committed) target.delete();
        }
    }
}
