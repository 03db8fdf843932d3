/*
 * Reads what a fixture's DMX chart needs from `LibraryDb`: the fixture, its chart source, the
 * builder project stored under the resolved key, and its modes ordered by channel count. The
 * validation methods call `load` again on every use, so they check current database contents
 * rather than cached state. They throw `IllegalArgumentException` when the fixture, the active key
 * or a mode has gone. `channels` runs its mode check and its channel read inside one transaction.
 */
package com.welritia.app;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

final class FixtureChartData {
    /**
     * Supplied by the caller; this class never closes it.
     */
    private final LibraryDb db;

    FixtureChartData(LibraryDb library) {
        db = library;
    }

    /**
     * Reads inside a non-exclusive transaction so fixture, source, project and modes are
     * consistent; on any exception the transaction ends without being marked successful.
     */
    Snapshot load(String fixtureId) {
        SQLiteDatabase transaction = db.getReadableDatabase();
        transaction.beginTransactionNonExclusive();
        try {
            LibraryDb.Fixture fixture = db.fixture(fixtureId);
            if (fixture == null) {
                throw new IllegalArgumentException("Fixture no longer exists");
            }
            ChartSources.Source source = ChartSources.get(db, fixtureId);
            // Without a chart source, the fixture id itself becomes the key used to look up the
            // builder project.
            String key = source == null ? fixtureId : source.key;
            String project = db.builderProject(key);
            Snapshot snapshot = new Snapshot(fixture, source, key, project,
                    db.modes(fixtureId));
            transaction.setTransactionSuccessful();
            return snapshot;
        } finally {
            transaction.endTransaction();
        }
    }

    void requireKey(String fixtureId, String key) {
        // Compares against a freshly loaded snapshot, so the check fails once the resolved key
        // differs from the one the chart was opened with.
        if (!load(fixtureId).key.equals(key)) {
            throw new IllegalArgumentException(
                    "Active library changed. Reopen the chart."
            );
        }
    }

    /**
     * Does a linear scan over a full reload of the snapshot on each call.
     */
    LibraryDb.DmxMode reference(String fixtureId, long modeId) {
        for (LibraryDb.DmxMode mode : load(fixtureId).references) {
            if (mode.id == modeId) return mode;
        }
        throw new IllegalArgumentException("Mode no longer exists");
    }

    boolean hasReference(String fixtureId, long modeId) {
        for (LibraryDb.DmxMode mode : load(fixtureId).references) {
            if (mode.id == modeId) return true;
        }
        return false;
    }

    List<LibraryDb.DmxChannel> channels(String fixtureId, long modeId) {
        SQLiteDatabase transaction = db.getReadableDatabase();
        // `load` begins its own transaction inside this one, which `SQLiteDatabase` nests into the
        // outer one, so the mode check and the channel read see the same data.
        transaction.beginTransactionNonExclusive();
        try {
            reference(fixtureId, modeId);
            List<LibraryDb.DmxChannel> channels = Collections.unmodifiableList(
                    new ArrayList<>(db.channels(modeId))
            );
            transaction.setTransactionSuccessful();
            return channels;
        } finally {
            transaction.endTransaction();
        }
    }

    boolean hasBuilderMode(String projectKey, String modeId) throws Exception {
        String project = db.builderProject(projectKey);
        // An empty stored project means no builder modes, so the answer is false without parsing;
        // JSON errors, including a mode with no "id", propagate to the caller.
        if (project.isEmpty()) return false;
        List<JSONObject> modes = BuilderProjection.sortedModes(
                new FixtureProject(new JSONObject(project))
        );
        for (JSONObject mode : modes) if (mode.getString("id").equals(modeId)) return true;
        return false;
    }

    static final class Snapshot {
        final LibraryDb.Fixture fixture;
        final ChartSources.Source source;
        final String key;
        final String project;
        final List<LibraryDb.DmxMode> references;

        Snapshot(LibraryDb.Fixture fixtureValue, ChartSources.Source sourceValue,
                 String keyValue, String projectValue, List<LibraryDb.DmxMode> modeValues) {
            fixture = fixtureValue;
            source = sourceValue;
            key = keyValue;
            project = projectValue;
            ArrayList<LibraryDb.DmxMode> sorted = new ArrayList<>(modeValues);
            // Sorted ascending by channel count with a stable sort: modes with 12, 4 and 8
            // channels become 4, 8, 12, and ties keep database order.
            sorted.sort(Comparator.comparingInt(mode -> mode.channelCount));
            references = Collections.unmodifiableList(sorted);
        }
    }
}
