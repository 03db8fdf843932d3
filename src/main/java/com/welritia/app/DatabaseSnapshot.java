/*
 * Copies the app's SQLite database to and from a standalone snapshot file by attaching that file
 * as a second schema. copy creates a fresh file holding each user table's definition and rows, the
 * AUTOINCREMENT counters, the indexes and the user_version, then syncs it to disk. install reads
 * such a file back and replaces the rows of every current table after checking that the table and
 * column names match. Both methods do their work in one transaction on the caller's database and
 * detach the extra schema on exit.
 */
package com.welritia.app;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DatabaseSnapshot {
    private DatabaseSnapshot() {
    }

    /**
     * Replaces the rows of every user table in destination with the rows from backup. Any mismatch
     * throws before setTransactionSuccessful, so endTransaction rolls back any tables already
     * replaced.
     */
    static void install(SQLiteDatabase destination, File backup) throws Exception {
        boolean attached = false;
        try {
            destination.execSQL("ATTACH DATABASE ? AS app_restore", new Object[]{backup.getAbsolutePath()});
            // Set only after ATTACH succeeds, so the finally block never detaches a schema that
            // was never attached.
            attached = true;
            destination.beginTransaction();
            try {
                Set<String> tables = tableNames(destination, "main");
                if (!tables.equals(tableNames(destination, "app_restore")))
                    throw new IOException("Backup database tables do not match the current schema");
                for (String table : tables) {
                    List<String> columns = columns(destination, "main", table);
                    // The columns are compared as sets, so a backup with the same columns in
                    // another order passes. The INSERT below names the columns in main's order on
                    // both sides, so each value lands by name.
                    if (!new HashSet<>(columns).equals(new HashSet<>(columns(destination, "app_restore", table))))
                        throw new IOException("Backup columns do not match: " + table);
                    StringBuilder names = new StringBuilder();
                    for (String column : columns) {
                        if (names.length() > 0) names.append(',');
                        names.append(quoted(column));
                    }
                    // Rows are cleared first so that rows absent from the backup disappear and
                    // rows with the same key cannot collide with it.
                    destination.execSQL("DELETE FROM main." + quoted(table));
                    destination.execSQL("INSERT INTO main." + quoted(table) + " (" + names
                            + ") SELECT " + names + " FROM app_restore." + quoted(table));
                }
                // tableNames skips sqlite_ tables, so AUTOINCREMENT counters are copied here in
                // the same transaction, when the sequence table exists.
                try (Cursor sequence = destination.rawQuery("SELECT 1 FROM main.sqlite_master"
                        + " WHERE name='sqlite_sequence'", null)) {
                    // The counters are cleared only when main has a sequence table. If the backup
                    // has none, they stay empty.
                    if (sequence.moveToFirst()) {
                        destination.execSQL("DELETE FROM main.sqlite_sequence");
                        try (Cursor saved = destination.rawQuery("SELECT 1 FROM app_restore.sqlite_master"
                                + " WHERE name='sqlite_sequence'", null)) {
                            if (saved.moveToFirst())
                                destination.execSQL("INSERT INTO main.sqlite_sequence"
                                        + " SELECT * FROM app_restore.sqlite_sequence");
                        }
                    }
                }
                destination.setTransactionSuccessful();
            } finally {
                // Commits only if setTransactionSuccessful ran. Otherwise everything since
                // beginTransaction is rolled back.
                destination.endTransaction();
            }
        } finally {
            // Runs after endTransaction because SQLite refuses to detach a database while a
            // transaction is open.
            if (attached) destination.execSQL("DETACH DATABASE app_restore");
        }
    }

    /**
     * Lists table names in the given schema in name order, skipping SQLite's internal tables. The
     * schema is pasted into the SQL text, so callers pass only the fixed names "main" or
     * "app_restore".
     */
    private static Set<String> tableNames(SQLiteDatabase database, String schema) {
        Set<String> names = new LinkedHashSet<>();
        try (Cursor tables = database.rawQuery("SELECT name FROM " + schema
                + ".sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%' ORDER BY name", null)) {
            while (tables.moveToNext()) names.add(tables.getString(0));
        }
        return names;
    }

    private static List<String> columns(SQLiteDatabase database, String schema, String table) {
        List<String> names = new ArrayList<>();
        try (Cursor info = database.rawQuery("PRAGMA " + schema + ".table_info("
                + quoted(table) + ")", null)) {
            while (info.moveToNext())
                names.add(info.getString(info.getColumnIndexOrThrow("name")));
        }
        return names;
    }

    /**
     * Builds a new snapshot at destination from source. An existing file is removed first, because
     * ATTACH would open it and CREATE TABLE would then fail on tables that already exist.
     */
    static void copy(SQLiteDatabase source, File destination) throws Exception {
        if (destination.exists() && !destination.delete())
            throw new IOException("Could not replace database snapshot");
        boolean attached = false;
        try {
            source.execSQL("ATTACH DATABASE ? AS app_snapshot",
                    new Object[]{destination.getAbsolutePath()});
            attached = true;
            source.beginTransaction();
            try {
                List<String[]> tables = new ArrayList<>();
                List<String[]> indexes = new ArrayList<>();
                // Rows where sql is null are automatic indexes for PRIMARY KEY or UNIQUE
                // constraints, which the copied table definitions recreate. ORDER BY rowid keeps
                // creation order. Views and triggers make the copy fail.
                try (Cursor objects = source.rawQuery("SELECT type,name,sql FROM main.sqlite_master"
                        + " WHERE sql IS NOT NULL AND name NOT LIKE 'sqlite_%' ORDER BY rowid", null)) {
                    while (objects.moveToNext()) {
                        String type = objects.getString(0);
                        if (type.equals("table"))
                            tables.add(new String[]{objects.getString(1), objects.getString(2)});
                        else if (type.equals("index"))
                            indexes.add(new String[]{objects.getString(1), objects.getString(2)});
                        else throw new IOException("Unsupported database object in backup: " + type);
                    }
                }
                for (String[] table : tables) {
                    // The stored text has the form CREATE TABLE name(...), so the part from the
                    // first '(' is kept and a quoted, schema-qualified name is put in front. For
                    // example, CREATE TABLE notes (id INTEGER PRIMARY KEY AUTOINCREMENT, body
                    // TEXT) becomes CREATE TABLE app_snapshot."notes"(id ..., body TEXT).
                    int at = table[1].indexOf('(');
                    if (at < 0) throw new IOException("Invalid table schema");
                    source.execSQL("CREATE TABLE app_snapshot." + quoted(table[0])
                            + table[1].substring(at));
                    // SELECT * is safe here because the snapshot table was created from the same
                    // definition, so its columns are in the same order.
                    source.execSQL("INSERT INTO app_snapshot." + quoted(table[0])
                            + " SELECT * FROM main." + quoted(table[0]));
                }
                try (Cursor sequence = source.rawQuery("SELECT 1 FROM main.sqlite_master"
                        + " WHERE name='sqlite_sequence'", null)) {
                    if (sequence.moveToFirst()) {
                        // The INSERTs above have already filled the snapshot's sequence table with
                        // each table's highest rowid. It is emptied so the exact counters from
                        // main replace those values.
                        source.execSQL("DELETE FROM app_snapshot.sqlite_sequence");
                        source.execSQL("INSERT INTO app_snapshot.sqlite_sequence"
                                + " SELECT * FROM main.sqlite_sequence");
                    }
                }
                for (String[] index : indexes) {
                    // Finds the first ON followed by whitespace and reuses the text from there
                    // with a new schema-qualified name. For example, CREATE UNIQUE INDEX idx_a ON
                    // notes(body) becomes CREATE UNIQUE INDEX app_snapshot."idx_a" ON notes(body).
                    // The unqualified table name resolves in the index's own schema.
                    Matcher on = Pattern.compile("(?i)\\bON\\s").matcher(index[1]);
                    if (!on.find()) throw new IOException("Invalid index schema");
                    String unique = index[1].toUpperCase(Locale.ROOT).startsWith("CREATE UNIQUE")
                            ? "UNIQUE " : "";
                    source.execSQL("CREATE " + unique + "INDEX app_snapshot."
                            + quoted(index[0]) + " " + index[1].substring(on.start()));
                }
                source.execSQL("PRAGMA app_snapshot.user_version=" + source.getVersion());
                source.setTransactionSuccessful();
            } finally {
                source.endTransaction();
            }
            // The snapshot is detached only after the transaction has ended. Clearing the flag
            // keeps the catch block from detaching it a second time.
            source.execSQL("DETACH DATABASE app_snapshot");
            attached = false;
            // Opening in append mode leaves the written database intact while sync forces it to
            // storage.
            try (FileOutputStream out = new FileOutputStream(destination, true)) {
                out.getFD().sync();
            }
        } catch (Throwable e) {
            // On any failure, the schema is detached if still attached and the partial file is
            // deleted, so no half-written snapshot is left. The result of delete is ignored.
            if (attached) source.execSQL("DETACH DATABASE app_snapshot");
            destination.delete();
            throw e;
        }
    }

    private static String quoted(String name) {
        // Embedded double quotes are doubled, so a"b becomes "a""b".
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}
