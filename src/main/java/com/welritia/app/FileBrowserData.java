/*
 * Loads every local file record once and precomputes a normalized search string for each file from
 * its display name and owner label, keyed by file id. find then filters that snapshot by group,
 * type and query. It returns groups in FileKinds.ORDER and leaves out empty ones.
 */
package com.welritia.app;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class FileBrowserData {
    final List<LibraryDb.LocalFile> files;
    private final Map<Long, String> terms = new HashMap<>();

    private FileBrowserData(List<LibraryDb.LocalFile> found) {
        // A copy is kept, so later changes to the caller's list do not show here.
        files = Collections.unmodifiableList(new ArrayList<>(found));
        for (LibraryDb.LocalFile file : found)
        terms.put(file.id, CatalogSearch.normalize(file.displayName + " " + file.ownerLabel));
    }

    static FileBrowserData read(Context context) {
        try (LibraryDb db = new LibraryDb(context.getApplicationContext())) {
            // The database is closed as soon as the records are read; find works only on this
            // snapshot.
            return new FileBrowserData(db.allFiles());
        }
    }

    List<Group> find(String query, String type) {
        CatalogSearch.Query parsed = new CatalogSearch.Query(query);
        List<Group> groups = new ArrayList<>();
        for (String name : FileKinds.ORDER) {
            List<LibraryDb.LocalFile> matches = new ArrayList<>();
            for (LibraryDb.LocalFile file : files) {
                if (!name.equals(FileKinds.group(file))) continue;
                // A type of "all" turns off the type filter.
                if (!"all".equals(type) && !type.equals(FileKinds.type(file))) continue;
                if (parsed.matchesNormalized(terms.get(file.id))) matches.add(file);
            }
            if (!matches.isEmpty()) groups.add(new Group(name, matches));
        }
        return groups;
    }

    static final class Group {
        final String name;
        final List<LibraryDb.LocalFile> files;

        Group(String name, List<LibraryDb.LocalFile> files) {
            this.name = name;
            this.files = Collections.unmodifiableList(files);
        }
    }
}
