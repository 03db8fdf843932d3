/*
 * Decides whether startup recovery is needed and runs it as a LibraryWork task keyed by the app's
 * files directory. needed is true while that task is running or when a pending library operation
 * file, pending incoming files or a pending profile copy journal exists. start recovers a pending
 * exchange, then incoming files, then profile copies under the ColorProjectStore monitor. When an
 * exchange was pending it also reloads localization and the palette on the main thread, waiting
 * for that to finish, and the task's result is true.
 */
package com.welritia.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.FutureTask;

/**
 * Runs the startup recoveries that can replace library database rows as a single library work task.
 */
final class LibraryRecovery {
    static String key(Context context) {
        // The key includes the files directory's absolute path, so each app data directory has its
        // own recovery task.
        return "recovery:" + context.getFilesDir().getAbsolutePath();
    }
    static boolean needed(Context context) {
        return LibraryWork.running(key(context)) || new File(context.getFilesDir(),
                "pending-library-operation.json").exists() || IncomingFiles.pending(context)
                || ProfileCopyJournal.pending(context);
    }
    static LibraryWork.Task<Boolean> start(Context context, boolean replaceTerminal) {
        Context app = context.getApplicationContext();
        return LibraryWork.start(key(app), () -> {
            try (LibraryDb db = new LibraryDb(app)) {
                LibraryExchange exchange = new LibraryExchange(app, db);
                // Read before recoverPending runs, so the result reports whether a pending
                // exchange existed at the start.
                boolean targetRestored = exchange.hasPendingRecovery();
                exchange.recoverPending();
                IncomingFiles.recoverAll(app, db);
                synchronized (ColorProjectStore.class) {
                    ProfileCopyJournal.recoverAll(app, db);
                }
                if (targetRestored) {
                    // Localization and the palette are process-wide; reload them on the main
                    // thread after a pending exchange was recovered.
                    FutureTask<Void> refresh =
                            new FutureTask<>(() -> {
                                L10n.initialize(app);
                                AppPalette.activate(AppPalette.read(app));
                                return null;
                            });
                    new Handler(Looper.getMainLooper()).post(refresh);
                    // Blocks the worker until the main thread has run the reload; a failure there
                    // is rethrown through get and fails the task.
                    refresh.get();
                }
                return targetRestored;
            }
        }, replaceTerminal || LibraryWork.successful(key(app)));
    }
}
