/*
 * Runs one file or photo import at a time as a background job and shows a progress window until it
 * ends. `start` creates a job id and `resume` reattaches to a saved id. Both pass through
 * `attach`, whose listener clears the job, then reports the error or hands the stored file to
 * `completed`, and finally acknowledges the job. `state()` and the constructor carry the job,
 * owner and photo flag across activity recreation. `close()` stops listening but leaves the job id
 * in place, so a later session can still resume it.
 */
package com.welritia.app;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import java.util.function.Consumer;

/** Durably accepts one user import and presents its progress. */
final class ImportSession implements AutoCloseable {
    private final Activity activity;
    private final Context context;
    private final OperationWindow window;
    private final Consumer<LibraryDb.LocalFile> completed;
    /**
     * Id of the running import, or null when idle; it is the only thing `busy()` checks.
     */
    private String job;
    private String owner;
    private boolean photo;
    /**
     * Handle returned by `listen`; non-null while a result listener is registered.
     */
    private AutoCloseable observer;
    /**
     * Once set, results that arrive later are ignored and `start`/`resume` do nothing.
     */
    private boolean closed;

    ImportSession(Activity activity, Bundle state,
            Consumer<LibraryDb.LocalFile> completed) {
        this.activity = activity;
        context = activity.getApplicationContext();
        window = new OperationWindow(activity);
        this.completed = completed;
        if (state != null) {
            job = state.getString("job");
            owner = state.getString("owner");
            photo = state.getBoolean("photo");
        }
        // A restored id is kept only if it is exactly 36 characters of lowercase hex and hyphens;
        // anything else is dropped and the session starts idle.
        if (job != null && !job.matches("[a-f0-9-]{36}")) job = null;
    }

    void resume() {
        // The observer check stops a second `resume` from registering a duplicate listener for the
        // same job.
        if (closed || job == null || observer != null) return;
        String id = job;
        // Copying into locals means the background lambda captures only the application context
        // and id, not this session or its activity.
        Context applicationContext = context;
        attach(LibraryWork.start(IncomingFiles.jobKey(context, id), () -> {
            try (LibraryDb db = new LibraryDb(applicationContext)) {
                return new IncomingFiles(applicationContext, db).recover(id);
            }
        }, false));
    }

    Bundle state() {
        Bundle state = new Bundle();
        state.putString("job", job);
        state.putString("owner", owner);
        state.putBoolean("photo", photo);
        return state;
    }

    boolean busy() { return job != null; }
    String owner() { return owner; }

    void start(String importOwner, Uri source, boolean importPhoto,
            boolean keepUnderName, String existingName) {
        // A second request while one is running is silently ignored rather than queued.
        if (closed || busy())
            return;
        owner = importOwner;
        photo = importPhoto;
        String newJob = IncomingFiles.newId();
        // The id is set before the work starts, so `state()` saved from this point on already lets
        // `resume` recover the job.
        job = newJob;
        Context applicationContext = context;
        attach(LibraryWork.start(IncomingFiles.jobKey(context, newJob), () -> {
            try (LibraryDb db = new LibraryDb(applicationContext)) {
                return new IncomingFiles(applicationContext, db).load(newJob, importOwner, source,
                        importPhoto, keepUnderName, existingName);
            }
        }, false));
    }

    private boolean alive() {
        return !closed && !activity.isDestroyed() && !activity.isFinishing();
    }

    private void attach(LibraryWork.Task<LibraryDb.LocalFile> task) {
        window.show(photo ? "Adding photo…" : "Adding file…");
        observer = task.listen(result -> {
            // Results for a finished or destroyed activity are dropped, and `job` stays set for a
            // recreated session to resume.
            if (!alive())
                return;
            String id = job;
            // The job is cleared before any callback runs, so `completed` sees the session as not
            // busy and may start another import.
            job = null;
            window.close();
            LibraryWork.detach(observer);
            observer = null;
            if (result.error != null) {
                toast(L10n.text(photo ? R.string.ui_could_not_load_image_ef67c
                        : R.string.ui_could_not_copy_file_f8ee1) + result.error.getMessage());
            } else {
                try {
                    completed.accept(result.value);
                } catch (Exception exception) {
                    toast("File saved; could not refresh the screen: "
                            + exception.getMessage());
                }
            }
            // Acknowledged only after the user has been told of the outcome, using the id saved
            // before `job` was cleared.
            IncomingFiles.acknowledge(context, id);
        });
    }

    private void toast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void close() {
        // Unlike a delivered result, closing keeps `job`, so `state()` still records the
        // unfinished import.
        closed = true;
        LibraryWork.detach(observer);
        observer = null;
        window.close();
    }
}
