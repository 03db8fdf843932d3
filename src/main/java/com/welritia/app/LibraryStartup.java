/*
 * Puts the activity into a recovery screen while LibraryRecovery runs, then hands the ready
 * callback true when a pending exchange was restored and false otherwise, including when no
 * recovery was needed. A failed run shows a non-cancelable dialog whose Retry runs again with
 * replaceTerminal set and whose Close finishes the activity. busy stays true from run until a
 * successful result. close only detaches the listener and dismisses the windows; the recovery task
 * itself keeps running.
 */
package com.welritia.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;

import java.util.function.Consumer;

/** Runs library recovery on startup; closing only detaches from the running work. */
final class LibraryStartup implements AutoCloseable {
    private final Activity activity;
    private final Context context;
    private final Consumer<Boolean> ready;
    private final OperationWindow window;
    private AutoCloseable observer;
    private Dialog error;
    private boolean busy;
    private boolean closed;

    LibraryStartup(Activity activity, Consumer<Boolean> whenReady) {
        this.activity = activity;
        context = activity.getApplicationContext();
        ready = whenReady;
        window = new OperationWindow(activity);
    }

    boolean busy() { return busy; }

    void start() {
        // Repeated starts while closed or already running are ignored.
        if (closed || busy) return;
        if (!LibraryRecovery.needed(context)) {
            // With nothing to recover, any stored result under the recovery key is dropped before
            // reporting false.
            LibraryWork.forget(LibraryRecovery.key(context));
            ready.accept(Boolean.FALSE);
            return;
        }
        run(false);
    }

    private boolean alive() {
        return !closed && !activity.isDestroyed() && !activity.isFinishing();
    }

    private void run(boolean replaceTerminal) {
        if (!alive()) return;
        busy = true;
        // Detaches the previous listener before a retry so only one listener reacts to results.
        LibraryWork.detach(observer);
        if (error != null) { error.dismiss(); error = null; }
        LinearLayout progress = UiKit.column(activity);
        progress.setBackgroundColor(UiKit.BG);
        progress.setPadding(UiKit.dp(activity, 24), UiKit.dp(activity, 64),
                UiKit.dp(activity, 24), UiKit.dp(activity, 24));
        progress.addView(UiKit.text(activity, L10n.text(R.string.ui_recovering_an_interrupted_library_update_719e1), 16, UiKit.TEXT));
        activity.setContentView(progress);
        window.show(L10n.text(R.string.ui_restoring_the_library_from_its_pre_update_backup_aadc2));
        observer = LibraryRecovery.start(context, replaceTerminal).listen(result -> {
            // A result arriving after the activity closed or is finishing is ignored, leaving busy
            // true.
            if (!alive()) return;
            window.close();
            LibraryWork.detach(observer);
            observer = null;
            // On an error busy stays true, so busy() keeps reporting true while the recovery
            // dialog is shown.
            if (result.error == null) { busy = false;
                LibraryWork.forget(LibraryRecovery.key(context));
                ready.accept(result.value); return; }
            this.error = new com.welritia.app.ThemeAlertBuilder(activity, com.welritia.app.R.style.LibraryDialogTheme)
                    .setTitle(L10n.text(R.string.ui_recovery_required_b295f))
                    .setMessage(result.error.getMessage() + L10n.text(R.string.ui_library_editing_is_unavailable_until_recovery_co_cacf6))
                    .setCancelable(false)
                    .setPositiveButton(L10n.text(R.string.ui_retry_9e506), (dialog, id) -> run(true))
                    .setNegativeButton(L10n.text(R.string.ui_close_4ae50), (dialog, id) -> activity.finish()).show();
        });
    }

    @Override
    public void close() {
        // Setting closed first makes alive() false, so a result delivered later is ignored.
        closed = true;
        LibraryWork.detach(observer);
        observer = null;
        window.close();
        if (error != null) { error.dismiss(); error = null; }
    }
}
