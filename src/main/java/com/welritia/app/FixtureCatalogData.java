/*
 * Loads the fixture catalog from the library database into an in-memory snapshot and answers
 * search queries against it. `read` fetches fixtures, local files and cover files inside one read
 * transaction and passes them to the constructor. The constructor builds a `CatalogSearch` index,
 * an id-to-fixture map and a per-fixture count of fixtures that share its maker. `find` takes the
 * index's hits and orders them by score (only for non-blank queries), then by that maker count,
 * then by maker and name ignoring case. The snapshot is never reloaded after construction.
 */
package com.welritia.app;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class FixtureCatalogData {
    final List<LibraryDb.LocalFile> files;
    final Map<String, File> covers;
    private final CatalogSearch index;
    private final Map<String, LibraryDb.Fixture> fixtures = new LinkedHashMap<>();
    /**
     * Number of catalog fixtures whose normalized maker equals this fixture's, or 0 when the maker
     * normalizes to empty; three fixtures from one maker each get 3.
     */
    private final Map<String, Integer> frequency = new HashMap<>();

    private FixtureCatalogData(List<LibraryDb.Fixture> catalog, List<LibraryDb.LocalFile> localFiles,
                               Map<String, File> coverFiles) {
        files = Collections.unmodifiableList(new ArrayList<>(localFiles));
        covers = Collections.unmodifiableMap(new HashMap<>(coverFiles));
        // Groups local file display names by owning fixture id, so each search entry can also
        // match on the names of that fixture's files.
        Map<String, List<String>> names = new HashMap<>();
        for (LibraryDb.LocalFile file : localFiles) {
            names.computeIfAbsent(file.ownerId, key -> new ArrayList<>()).add(file.displayName);
        }
        // The first pass counts fixtures per normalized maker, and the second pass needs the
        // finished counts, so the two loops cannot be merged.
        Map<String, Integer> makers = new HashMap<>();
        for (LibraryDb.Fixture fixture : catalog) {
            makers.merge(CatalogSearch.normalize(fixture.maker), 1, Integer::sum);
        }
        List<CatalogSearch.Entry> searchable = new ArrayList<>();
        for (LibraryDb.Fixture fixture : catalog) {
            // A later fixture with a repeated id replaces the earlier one in both maps, while both
            // still become search entries.
            fixtures.put(fixture.id, fixture);
            String maker = CatalogSearch.normalize(fixture.maker);
            // The lookup cannot return null for a non-empty maker, because the first loop counted
            // every normalized maker.
            frequency.put(fixture.id, maker.isEmpty() ? 0 : makers.get(maker));
            searchable.add(new CatalogSearch.Entry(fixture.id, fixture.maker, fixture.name,
                    fixture.tags, names.getOrDefault(fixture.id, Collections.emptyList())));
        }
        index = new CatalogSearch(searchable);
    }

    static FixtureCatalogData read(Context context) {
        Context app = context.getApplicationContext();
        try (LibraryDb db = new LibraryDb(app)) {
            SQLiteDatabase transaction = db.getReadableDatabase();
            // All three reads share one transaction, so they see the same database state; if any
            // read throws, `finally` ends the transaction unmarked and try-with-resources closes
            // the database.
            transaction.beginTransactionNonExclusive();
            try {
                List<LibraryDb.Fixture> catalog = db.fixtures();
                List<LibraryDb.LocalFile> localFiles = db.allFiles();
                FixtureCatalogData snapshot = new FixtureCatalogData(catalog, localFiles,
                        FixturePhotos.covers(app, db, catalog, localFiles));
                transaction.setTransactionSuccessful();
                return snapshot;
            } finally {
                transaction.endTransaction();
            }
        }
    }

    List<Match> find(String query) {
        // A query that normalizes to empty skips score comparison, so a blank search lists
        // fixtures by maker count, then by maker and name.
        boolean ranked = !CatalogSearch.normalize(query).isEmpty();
        List<CatalogSearch.Hit> hits = index.find(query);
        hits.sort((left, right) -> {
            if (ranked && left.score != right.score) return Integer.compare(right.score, left.score);
            // Descending by maker count, so a maker with 5 fixtures sorts before one with 2;
            // unboxing assumes every hit id is a catalog fixture id.
            int commonness = Integer.compare(frequency.get(right.id), frequency.get(left.id));
            if (commonness != 0) return commonness;
            LibraryDb.Fixture first = fixtures.get(left.id);
            LibraryDb.Fixture second = fixtures.get(right.id);
            int maker = first.maker.compareToIgnoreCase(second.maker);
            return maker != 0 ? maker : first.name.compareToIgnoreCase(second.name);
        });
        List<Match> out = new ArrayList<>();
        for (CatalogSearch.Hit hit : hits) out.add(new Match(fixtures.get(hit.id), hit.fileOnly));
        return out;
    }

    /**
     * Pairs a fixture with the hit's `fileOnly` flag, which the screen shows as a file-name-match
     * status.
     */
    static final class Match {
        final LibraryDb.Fixture fixture;
        final boolean fileOnly;

        Match(LibraryDb.Fixture value, boolean file) {
            fixture = value;
            fileOnly = file;
        }
    }
}
