/*
 * Reads and changes one fixture's description and specifications through LibraryDb inside
 * transactions. load reads the fixture, description and specs in one transaction into an immutable
 * Snapshot. Each change goes through write, which opens a transaction, rechecks that the fixture
 * exists, runs the update and marks success. A missing fixture or specification throws
 * IllegalArgumentException, which skips the success mark so endTransaction rolls the change back.
 */
package com.welritia.app;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class FixtureDetailsStore {
    private final LibraryDb db;
    FixtureDetailsStore(LibraryDb db) { this.db = db; }

    Snapshot load(String fixtureKey) {
        SQLiteDatabase database = db.getReadableDatabase();
        // One transaction around the three reads keeps them consistent with each other.
        database.beginTransactionNonExclusive();
        try {
            LibraryDb.Fixture fixture = requireFixture(fixtureKey);
            Snapshot snapshot = new Snapshot(fixture, db.description(fixtureKey),
                    db.specs(fixtureKey));
            database.setTransactionSuccessful();
            return snapshot;
        } finally {
            database.endTransaction();
        }
    }

    private LibraryDb.Fixture requireFixture(String fixtureKey) {
        LibraryDb.Fixture fixture = db.fixture(fixtureKey);
        if (fixture == null) throw new IllegalArgumentException("Fixture no longer exists");
        return fixture;
    }

    /**
     * Linear scan over the fixture's specs; throws when no id matches.
     */
    private LibraryDb.FixtureSpec requireSpec(String fixtureKey, long specId) {
        for (LibraryDb.FixtureSpec spec : db.specs(fixtureKey)) {
            if (spec.id == specId) return spec;
        }
        throw new IllegalArgumentException("Specification no longer exists");
    }

    /**
     * The fixture is checked first, so a deleted fixture reports that rather than a missing
     * specification.
     */
    LibraryDb.FixtureSpec specification(String fixtureKey, long specId) {
        requireFixture(fixtureKey);
        return requireSpec(fixtureKey, specId);
    }

    /**
     * If requireFixture or update throws, setTransactionSuccessful is skipped and endTransaction
     * discards every change made inside.
     */
    private void write(String fixtureKey, Runnable update) {
        SQLiteDatabase database = db.getWritableDatabase();
        database.beginTransaction();
        try {
            requireFixture(fixtureKey);
            update.run();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    void description(String fixtureKey, String description) {
        write(fixtureKey, () -> db.setDescription(fixtureKey, description));
    }

    void saveSpecification(String fixtureKey, long specId, String key, String value) {
        write(fixtureKey, () -> db.saveSpecification(fixtureKey, specId, key, value));
    }

    void replaceSpecifications(String fixtureKey, List<LibraryDb.SpecInput> values) {
        write(fixtureKey, () -> db.replaceSpecs(fixtureKey, values));
    }

    /**
     * The specification is checked inside the same transaction as the delete, so the check and the
     * delete see the same data.
     */
    void deleteSpecification(String fixtureKey, long specId) {
        write(fixtureKey, () -> {
            requireSpec(fixtureKey, specId);
            db.deleteSpecification(fixtureKey, specId);
        });
    }

    /**
     * Both the moved spec and the target must exist, or nothing is moved.
     */
    void moveSpecification(String fixtureKey, long specId, long targetId,
                           boolean insertBefore) {
        write(fixtureKey, () -> {
            requireSpec(fixtureKey, specId);
            requireSpec(fixtureKey, targetId);
            db.moveSpecification(fixtureKey, specId, targetId, insertBefore);
        });
    }
    static final class Snapshot {
        final LibraryDb.Fixture fixture;
        final String description;
        final List<LibraryDb.FixtureSpec> specs;

        Snapshot(LibraryDb.Fixture fixture, String description,
                 List<LibraryDb.FixtureSpec> specs) {
            this.fixture = fixture;
            this.description = description;
            // Copies before wrapping, so later changes to the caller's list don't show in the
            // snapshot.
            this.specs = Collections.unmodifiableList(new ArrayList<>(specs));
        }
    }
}
