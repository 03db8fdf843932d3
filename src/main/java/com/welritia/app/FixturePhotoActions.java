/*
 * Drives the picking of one image for a fixture and hands the chosen document to an ImportSession;
 * it also reorders and opens fixture photos. pick() stores the target fixture in owner and
 * launches the system document picker with PICK_IMAGE. result() takes that owner back out and
 * starts the import. The import callback then reports through Actions and shows a toast. state()
 * saves the pending pick and the import session's own state into one Bundle, and the constructor
 * reads the same keys back, so a pick survives activity recreation.
 */
package com.welritia.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

final class FixturePhotoActions implements AutoCloseable {
    interface Actions {
        void changed(String fixtureId, boolean primary);
        void remove(long fileId);
        void share(long fileId);
    }

    /**
     * Request code passed to startActivityForResult. result() returns false for any other code so
     * the caller can route it elsewhere.
     */
    static final int PICK_IMAGE = 44;
    private final Activity activity;
    private final LibraryDb db;
    private final Actions actions;
    private final ImportSession imports;
    /**
     * Fixture waiting for a picker result. A non-null value means a pick is in flight, and pick()
     * uses that to refuse a second one.
     */
    private String owner;
    private boolean append = true;
    private String replace = "";

    FixturePhotoActions(Activity activity, LibraryDb db, Bundle state, Actions actions) {
        this.activity = activity;
        this.db = db;
        this.actions = actions;
        if (state != null) {
            owner = state.getString("owner");
            append = state.getBoolean("append", true);
            replace = state.getString("replace", "");
        }
        // The callback reads the owner through importsOwner(), so the final field is read only
        // when the callback runs, after this constructor has assigned it. If the imported file's
        // ownerId no longer matches that owner, changed gets primary false and the toast says the
        // photo went to unassigned files.
        imports = new ImportSession(activity, state == null ? null : state.getBundle("import"), file -> {
            String current = importsOwner();
            actions.changed(current, current.equals(file.ownerId));
            toast(current.equals(file.ownerId) ? L10n.text(R.string.ui_image_updated_ac511) : "Photo saved to unassigned files · fixture no longer exists");
        });
    }

    private String importsOwner() { return imports.owner(); }
    void resumeImport() { imports.resume(); }
    boolean busy() { return imports.busy(); }
    @Override public void close() { imports.close(); }

    /**
     * Maps the photoFixture, photoAppend and photoReplace keys onto the keys the constructor
     * reads. A null input gives an empty Bundle.
     */
    static Bundle legacy(Bundle old) {
        Bundle copy = new Bundle();
        if (old != null) {
            copy.putString("owner", old.getString("photoFixture"));
            copy.putBoolean("append", old.getBoolean("photoAppend"));
            copy.putString("replace", old.getString("photoReplace", ""));
        }
        return copy;
    }

    Bundle state() {
        Bundle saved = new Bundle();
        saved.putString("owner", owner);
        saved.putBoolean("append", append);
        saved.putString("replace", replace);
        saved.putBundle("import", imports.state());
        return saved;
    }

    void reset() { owner = null; append = true; replace = ""; }

    void pick(String fixtureId) {
        if (!alive() || imports.busy() || owner != null) return;
        if (db.fixture(fixtureId) == null) { toast("Fixture no longer exists"); return; }
        owner = fixtureId; append = true; replace = "";
        try {
            activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), PICK_IMAGE);
        } catch (Exception failure) { reset(); toast(failure.getMessage()); }
    }

    boolean result(int request, int resultCode, Intent data) {
        if (request != PICK_IMAGE) return false;
        // Copies and clears the pending pick before anything else, so a cancelled or failed pick
        // still frees pick() for the next attempt.
        String current = owner, oldName = replace; boolean appendPhoto = append; reset();
        if (alive() && current != null && resultCode == Activity.RESULT_OK && data != null && data.getData() != null)
            imports.start(current, data.getData(), true, appendPhoto, oldName);
        return true;
    }

    void reorder(String fixtureId, String moving, String target) {
        try {
            FixturePhotos.reorder(activity, db, fixtureId, moving, target);
            actions.changed(fixtureId, false);
        } catch (Exception failure) { toast(failure.getMessage()); }
    }

    void open(long fileId) {
        try {
            LibraryDb.LocalFile file = db.file(fileId);
            // A missing file becomes an exception, so the shared catch below turns it into a toast
            // like any other failure.
            if (file == null) throw new IllegalArgumentException("File no longer exists");
            PhotoViewer.show(activity, FixturePhotos.viewerFiles(activity, db, db.fixture(file.ownerId), file), file.id,
                new PhotoViewer.Actions() {
                    @Override public void remove(long id) { actions.remove(id); }
                    @Override public void share(long id) { actions.share(id); }
                });
        } catch (Exception failure) { toast(failure.getMessage()); }
    }

    private boolean alive() { return !activity.isDestroyed() && !activity.isFinishing(); }
    private void toast(String message) { if (alive()) Toast.makeText(activity, message, Toast.LENGTH_SHORT).show(); }
}
