/*
 * Every request goes through target(), which maps the Uri's first path segment to one root folder,
 * checks that the resolved file stays inside that root, and picks the name and MIME type clients
 * see. query, getType and openFile all call target() afresh, so each access passes the same
 * checks. Library and show files take their name and type from the database, while cache exports
 * get theirs from the file suffix. Any write call throws.
 */
package com.welritia.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;

/**
 * Read-only provider behind content://com.welritia.app.files, through which other apps open what
 * the app hands on: files/<stored> and show-files/<id> in files/library, and the shared exports
 * exports/, palettes/ and settings/<folder>/<file> in the cache. Any other path is refused.
 */
public final class LibraryFileProvider extends ContentProvider {
    /**
     * Built fresh for each call and never cached, so a renamed or deleted file shows up on the
     * next request.
     */
    private static final class Target {
        File file;
        String name, mime;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Segment counts must match exactly. For example, files/abc.pdf has two segments and maps to
     * files/library/abc.pdf, and exports/x/y.pdf has three and maps to
     * cache/channel-exports/x/y.pdf. A files Uri with three segments is refused with
     * SecurityException.
     */
    private Target target(Uri uri) throws FileNotFoundException {
        List<String> path = uri.getPathSegments();
        File filesDir = getContext().getFilesDir(), cache = getContext().getCacheDir();
        String area = path.isEmpty() ? "" : path.get(0);
        File root;
        if (path.size() == 2 && (area.equals("files") || area.equals("show-files")))
            root = new File(filesDir, "library");
        else if (path.size() == 3 && area.equals("exports")) root = new File(cache, "channel-exports");
        else if (path.size() == 3 && area.equals("palettes")) root = new File(cache, "palette-exports");
        else if (path.size() == 3 && area.equals("settings")) root = new File(cache, "settings-exports");
        else throw new SecurityException("Not a shared path: " + uri);
        Target target = new Target();
        target.file = new File(root, String.join("/", path.subList(1, path.size())));
        try {
            // Canonical paths resolve ".." and symbolic links before the comparison. The trailing
            // separator keeps a sibling such as "library2" from passing as "library", and it also
            // rejects the root folder itself.
            if (!target.file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator))
                throw new SecurityException("Outside the shared folders: " + uri);
        } catch (IOException e) {
            // A path that cannot be canonicalized is refused in the same way as a path outside the
            // shared areas.
            throw new SecurityException("Not a shared path: " + uri);
        }
        // Directories and missing files give FileNotFoundException, which query and getType turn
        // into null.
        if (!target.file.isFile()) throw new FileNotFoundException(uri.toString());
        target.name = target.file.getName();
        if (area.equals("files") || area.equals("show-files")) {
            // The database is opened for each request and closed by try-with-resources. Any lookup
            // failure is reported as FileNotFoundException.
            try (LibraryDb db = new LibraryDb(getContext())) {
                if (area.equals("files")) {
                    LibraryDb.LocalFile file = db.file(target.name);
                    // A stored file with no row keeps its on-disk name, and its type is then
                    // guessed below.
                    if (file != null) { target.name = file.displayName; target.mime = file.mime; }
                } else {
                    JSONObject file = ShowStore.attachment(db, target.name);
                    if (file != null) { target.name = file.optString("name"); target.mime = file.optString("mime"); }
                }
            } catch (Exception e) {
                throw new FileNotFoundException(e.getMessage());
            }
            if (target.mime == null || target.mime.isEmpty())
                target.mime = URLConnection.guessContentTypeFromName(target.name);
            if (target.mime == null) target.mime = "application/octet-stream";
            return target;
        }
        // ColorShare keeps the user-facing name beside each palette export.
        File label = new File(target.file.getParentFile(), "display-name.txt");
        // If the label cannot be read, the on-disk name stays.
        if (area.equals("palettes") && label.isFile()) {
            try {
                target.name = new String(Files.readAllBytes(label.toPath()), StandardCharsets.UTF_8).trim();
            } catch (IOException ignored) {
            }
        }
        // Any export whose name does not end in pdf, png or json is reported as a zip.
        String file = target.file.getName();
        // The same suffix rule ColorShare.intent uses for the exports it shares.
        target.mime = file.endsWith("pdf") ? "application/pdf" : file.endsWith("png") ? "image/png"
                : file.endsWith("json") ? "application/json" : "application/zip";
        return target;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Target target;
        try {
            target = target(uri);
        } catch (FileNotFoundException missing) {
            return null;
        }
        // A null projection returns both the display name and the size.
        String[] columns = projection == null
                ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : projection;
        Object[] row = new Object[columns.length];
        // Columns the provider does not know are left null in the row.
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) row[i] = target.name;
            else if (OpenableColumns.SIZE.equals(columns[i])) row[i] = target.file.length();
        }
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        try {
            return target(uri).mime;
        } catch (FileNotFoundException missing) {
            return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The file is always opened read-only, whatever mode is asked for. A SecurityException
        // from target() reaches the caller unchanged.
        return ParcelFileDescriptor.open(target(uri).file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Each write operation is rejected in the same way.
        throw new UnsupportedOperationException("Read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read only");
    }
}
