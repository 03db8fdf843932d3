/*
 * Works out which of a fixture's stored files count as photos, in what order, and rewrites that
 * order. A file counts when it is the fixture's image, carries the card-image source label, or has
 * a photo position of 0 or more, and its file still exists in the library folder under the app's
 * files directory. list() sorts these by position, and cover() and covers() pick the first one.
 * reorder() moves one name and saves the whole list, while viewerFiles() builds the sequence
 * handed to the photo viewer.
 */
package com.welritia.app;

import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class FixturePhotos {
    static List<LibraryDb.LocalFile> list(Context context, LibraryDb db, LibraryDb.Fixture fixture) {
        List<LibraryDb.LocalFile> visible = new ArrayList<>();
        Map<String, Integer> priority = new HashMap<>();
        for (LibraryDb.LocalFile file : db.files(fixture.id)) {
            // Files with a negative position count only through the image name or source label.
            // Because the sort is ascending, they come before files at positions 0, 1, 2.
            int position = db.photoPosition(file.storedName);
            boolean image = file.storedName.equals(fixture.imageStored) || file.source.equals("Изображение карточки")
                || position >= 0;
            if (!image || !new File(new File(context.getFilesDir(), "library"), file.storedName).isFile()) continue;
            visible.add(file);
            priority.put(file.storedName, position);
        }
        visible.sort(Comparator.comparingInt(file -> priority.get(file.storedName)));
        return visible;
    }

    static File cover(Context context, LibraryDb db, LibraryDb.Fixture fixture) {
        List<LibraryDb.LocalFile> visible = list(context, db, fixture);
        return visible.isEmpty() ? null : new File(new File(context.getFilesDir(), "library"), visible.get(0).storedName);
    }

    static Map<String, File> covers(Context context, LibraryDb db, List<LibraryDb.Fixture> fixtures,
            List<LibraryDb.LocalFile> files) {
        Map<String, Integer> priority = new HashMap<>();
        // Reads every file's position in one query instead of one lookup per file. ORDER BY id
        // with putIfAbsent keeps the row with the lowest id when a stored name repeats.
        try (Cursor cursor = db.getReadableDatabase().rawQuery(
                "SELECT stored_name,photo_position FROM files ORDER BY id", null)) {
            while (cursor.moveToNext()) priority.putIfAbsent(cursor.getString(0), cursor.getInt(1));
        }
        Map<String, LibraryDb.Fixture> wanted = new HashMap<>();
        for (LibraryDb.Fixture fixture : fixtures) wanted.put(fixture.id, fixture);
        Map<String, File> result = new HashMap<>();
        Map<String, Integer> positions = new HashMap<>();
        File imageFolder = new File(context.getFilesDir(), "library");
        for (LibraryDb.LocalFile file : files) {
            LibraryDb.Fixture fixture = wanted.get(file.ownerId);
            if (fixture == null) continue;
            int position = priority.getOrDefault(file.storedName, -1);
            boolean image = file.storedName.equals(fixture.imageStored)
                    || file.source.equals("Изображение карточки") || position >= 0;
            // Keeps the lowest position per fixture: for positions 3 then 1, the second replaces
            // the first, while an equal position keeps the earlier file. A position is recorded
            // only after the file check below passes, so a missing file never blocks a later one.
            if (!image || positions.containsKey(fixture.id) && position >= positions.get(fixture.id)) continue;
            File stored = new File(imageFolder, file.storedName);
            if (!stored.isFile()) continue;
            positions.put(fixture.id, position);
            result.put(fixture.id, stored);
        }
        return result;
    }

    static void reorder(Context context, LibraryDb db, String fixtureId, String moving, String target) {
        LibraryDb.Fixture fixture = db.fixture(fixtureId);
        if (fixture == null) throw new IllegalArgumentException("Fixture no longer exists");
        List<String> order = new ArrayList<>();
        for (LibraryDb.LocalFile file : list(context, db, fixture)) order.add(file.storedName);
        // Example: with order [a,b,c], moving c onto a gives from 2 and to 0, producing [c,a,b];
        // moving a onto c gives from 0 and to 2, producing [b,c,a]. Unknown names, or moving a
        // name onto itself, save nothing.
        int from = order.indexOf(moving), to = order.indexOf(target);
        if (from >= 0 && to >= 0 && from != to) { order.remove(from); order.add(to, moving); db.setPhotoOrder(fixtureId, order); }
    }

    static List<LibraryDb.LocalFile> viewerFiles(Context context, LibraryDb db, LibraryDb.Fixture fixture,
                                                 LibraryDb.LocalFile selected) {
        List<LibraryDb.LocalFile> result = new ArrayList<>();
        // The fixture's ordered photos are used only if the selected file is among them. Otherwise
        // every file of the selected file's owner with an image/ MIME type is used. The selected
        // file is appended if still absent, so the viewer always has it.
        if (fixture != null && fixture.id.equals(selected.ownerId)) {
            List<LibraryDb.LocalFile> ordered = list(context, db, fixture);
            for (LibraryDb.LocalFile file : ordered) if (file.id == selected.id) { result.addAll(ordered); break; }
        }
        if (result.isEmpty()) {
            for (LibraryDb.LocalFile file : db.files(selected.ownerId))
                if (file.mime != null && file.mime.startsWith("image/")) result.add(file);
        }
        boolean present = false;
        for (LibraryDb.LocalFile file : result) if (file.id == selected.id) present = true;
        if (!present) result.add(selected);
        return result;
    }
}
