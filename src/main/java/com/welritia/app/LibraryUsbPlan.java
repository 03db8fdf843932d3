/*
 * Turns a fixture project into a list of converted library files for a chosen export format, then
 * stores those files in app storage and registers each in the library database. build(Context,...)
 * takes a native GDTF path when the project holds an active GDTF document. Otherwise subset()
 * narrows the project to the chosen modes and the MA2, GDTF or MA3 exporter runs on it, after
 * which names pass through UsbExportJob.uniqueName against a lowercased set of names already
 * taken. save() writes each item under a random file name and records it inside one database
 * transaction, deleting the written files if that transaction does not complete.
 */
package com.welritia.app;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class LibraryUsbPlan {
    /**
     * These are the format labels that build() compares against; any other string makes
     * build(FixtureProject,...) throw.
     */
    static final String[] FORMATS = {"MA3 XML", "GDTF", "MA2 XML"};

    static final class Item {
        final String name;
        final String folder;
        final String mime;
        final byte[] bytes;

        Item(String name, String folder, String mime, byte[] bytes) {
            this.name = name;
            this.folder = folder;
            this.mime = mime;
            // The array is cloned, so later changes to the caller's array do not alter the stored
            // item.
            this.bytes = bytes.clone();
        }
    }

    final List<Item> items = new ArrayList<>();
    /**
     * A LinkedHashSet keeps notes in insertion order and drops repeated messages.
     */
    final Set<String> notes = new LinkedHashSet<>();

    static LibraryUsbPlan build(Context c, FixtureProject p, String fmt, Set<String> modes) throws Exception {
        if (fmt.equals("GDTF") && GdtfDocument.active(p)) {
            // Native GDTF output always carries every mode, so the selection must cover them all;
            // only the count is compared, not the ids.
            if (modes.size() != p.modes().length())
                throw new IllegalArgumentException("Preserving GDTF export keeps all original modes. Select all modes, or explicitly convert to MA3/MA2 XML.");
            LibraryUsbPlan plan = new LibraryUsbPlan();
            plan.items.add(new Item(GdtfDocument.filename(p), "grandMA3/gma3_library/fixturetypes",
                    "application/gdtf", GdtfDocument.build(c, p)));
            plan.notes.add("Native GDTF: original resources and unedited sections preserved. Only supported working edits are applied.");
            return plan;
        }
        return build(p, fmt, modes);
    }

    static FixtureProject subset(FixtureProject p, Set<String> modes) throws Exception {
        // Reparsing the JSON text gives a separate copy, so replacing its modes array leaves
        // p.data unchanged.
        JSONObject root = new JSONObject(p.data.toString());
        JSONArray selected = new JSONArray();
        for (JSONObject mode : FixtureProject.objects(root.getJSONArray("modes")))
            if (modes.contains(mode.getString("id"))) selected.put(mode);
        // Fails when nothing is selected or a requested id is missing; for example, ids {a, x}
        // where only a exists give one selected mode against a set size of 2.
        if (selected.length() != modes.size() || selected.length() == 0) throw new IllegalArgumentException("Select at least one existing mode");
        root.put("modes", selected);
        return new FixtureProject(root);
    }

    static LibraryUsbPlan build(FixtureProject p, String fmt, Set<String> modes) throws Exception {
        FixtureProject subset = subset(p, modes);
        LibraryUsbPlan plan = new LibraryUsbPlan();
        if (fmt.equals("MA2 XML")) {
            // MA2 XML yields one file per selected mode, and each note is prefixed with the name
            // of the mode it came from.
            for (JSONObject mode : FixtureProject.objects(subset.modes())) {
                Ma2Export.Result r = Ma2Export.build(subset, mode.getString("id"));
                plan.items.add(new Item(r.filename, "gma2/library", "application/xml", r.bytes));
                for (String n : r.notes) plan.notes.add(mode.getString("name") + " · " + n);
            }
        } else if (fmt.equals("GDTF")) {
            GdtfExport.Result r = GdtfExport.build(subset);
            plan.items.add(new Item(r.filename, "grandMA3/gma3_library/fixturetypes", "application/gdtf+zip", r.bytes));
            plan.notes.addAll(r.notes);
        } else if (fmt.equals("MA3 XML")) {
            plan.items.add(new Item(BuilderLibraryFiles.filename(subset), "grandMA3/gma3_library/fixturetypes",
                    "application/xml", BuilderLibraryFiles.nativeXml(subset).getBytes(StandardCharsets.UTF_8)));
        } else {
            throw new IllegalArgumentException("Choose MA3 XML, GDTF or MA2 XML");
        }
        Set<String> used = new HashSet<>();
        // Each final name is stored lowercased in used before the next item is named, so every
        // later item is checked against all earlier ones.
        for (int i = 0; i < plan.items.size(); i++) {
            Item it = plan.items.get(i);
            String name = UsbExportJob.uniqueName(it.name, used);
            used.add(name.toLowerCase(Locale.ROOT));
            // Item fields are final, so the renamed entry is a new Item that keeps the original
            // folder, mime and bytes.
            plan.items.set(i, new Item(name, it.folder, it.mime, it.bytes));
        }
        return plan;
    }

    static void save(Context c, String id, LibraryUsbPlan plan) throws Exception {
        File dir = new File(c.getFilesDir(), "library");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Could not create file storage");
        List<File> written = new ArrayList<>();
        boolean committed = false;
        try (LibraryDb db = new LibraryDb(c)) {
            SQLiteDatabase sql = db.getWritableDatabase();
            sql.beginTransaction();
            try {
                String owner = db.builderFileOwnerForProject(id);
                for (Item it : plan.items) {
                    String ext = FileKinds.ext(it.name);
                    // Stored files get a random name with the original extension, so display names
                    // can repeat without clashing on disk.
                    String stored = "converted_" + UUID.randomUUID() + "." + ext;
                    File target = new File(dir, stored);
                    // The file is recorded before it is written, so a partly written file is also
                    // removed on failure.
                    written.add(target);
                    try (FileOutputStream out = new FileOutputStream(target)) {
                        out.write(it.bytes);
                        // sync() forces the bytes to disk before the database row that points at
                        // them can be committed.
                        out.getFD().sync();
                    }
                    // The last argument records the intended USB location, built from the item's
                    // folder and name.
                    db.importFile(owner, it.name, stored, it.mime, it.bytes.length,
                            "usb:v1:" + it.folder + "/" + it.name);
                }
                sql.setTransactionSuccessful();
            } finally {
                sql.endTransaction();
            }
            // This line is reached only when the inner block finished without an exception, after
            // endTransaction has run; any exception skips it and leaves committed false.
            committed = true;
        } finally {
            // Remove stored copies when the database transaction did not complete.
            if (!committed) for (File f : written) f.delete();
        }
    }
}
