/*
 * Runs named background jobs one at a time on a single daemon thread and delivers each job's
 * outcome to listeners on the main thread. start() returns the existing task for a key unless a
 * rerun of a finished one is requested. The worker calls the job and passes its value or exception
 * to complete(), which posts the result to every registered listener. listen() returns a closer
 * that removes the listener, and detach() closes it while ignoring errors.
 */
package com.welritia.app;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/** Process-wide background work, keyed by name and run on a single daemon thread. */
final class LibraryWork {
    /**
     * Holds either the job's value or the exception it threw; error is null on success.
     */
    static final class Result<T> {
        final T value;
        final Exception error;

        Result(T value, Exception error) {
            this.value = value;
            this.error = error;
        }
    }

    static final class Task<T> {
        final String key;
        /**
         * Keys are fresh tokens from each listen() call, so the same consumer can be registered
         * twice and removed separately.
         */
        private final Map<Object, Consumer<Result<T>>> listeners = new LinkedHashMap<>();
        /**
         * Stays null while the job runs; done() and successful() both read it.
         */
        private Result<T> result;

        Task(String key) {
            this.key = key;
        }

        synchronized boolean done() {
            return result != null;
        }

        synchronized boolean successful() {
            return result != null && result.error == null;
        }

        synchronized boolean observed() {
            return !listeners.isEmpty();
        }

        AutoCloseable listen(Consumer<Result<T>> listener) {
            Object token = new Object();
            synchronized (Task.this) {
                listeners.put(token, listener);
                // A listener added after completion still receives the result, posted to the main
                // thread rather than called inline.
                if (result != null) post(token);
            }
            return () -> {
                synchronized (Task.this) {
                    listeners.remove(token);
                }
            };
        }

        private void post(Object token) {
            new Handler(Looper.getMainLooper()).post(() -> {
                Consumer<Result<T>> listener;
                Result<T> completed;
                // Snapshot under the same lock used by complete() and by the closer from listen(),
                // so a callback can neither observe a half-published result nor survive closing.
                synchronized (Task.this) {
                    listener = listeners.get(token);
                    completed = result;
                }
                if (listener != null) listener.accept(completed);
            });
        }

        private synchronized void complete(T value, Exception error) {
            result = new Result<>(value, error);
            // A copy of the keys is iterated; each posted callback looks its listener up again
            // later, so a listener removed in the meantime gets nothing.
            for (Object token : new ArrayList<>(listeners.keySet())) post(token);
        }
    }

    private static final Map<String, Task<?>> tasks = new LinkedHashMap<>();
    /**
     * One thread means jobs for all keys run in submission order, and the daemon flag keeps the
     * worker from holding the JVM open.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "library-io");
        thread.setDaemon(true);
        return thread;
    });

    @SuppressWarnings("unchecked")
    static synchronized <T> Task<T> start(String key, Callable<T> job, boolean rerunIfFinished) {
        Task<T> running = (Task<T>) tasks.get(key);
        // With rerunIfFinished false, an existing task is returned whether finished or not; with
        // true, only a still-running one is returned.
        if (running != null && (!rerunIfFinished || !running.done())) return running;
        // Bound memory by forgetting completed work which no listener still observes.
        // Running and observed tasks are never discarded.
        if (tasks.size() > 64) {
            Iterator<Task<?>> old = tasks.values().iterator();
            while (tasks.size() > 32 && old.hasNext()) {
                Task<?> task = old.next();
                if (task.done() && !task.observed()) old.remove();
            }
        }
        Task<T> task = new Task<>(key);
        // Replaces any finished task under the key; callers still holding the old Task keep their
        // reference to it.
        tasks.put(key, task);
        worker.execute(() -> {
            T value = null;
            Exception error = null;
            try {
                value = job.call();
            } catch (Exception e) {
                error = e;
            }
            task.complete(value, error);
        });
        return task;
    }

    static synchronized boolean running(String key) {
        Task<?> task = tasks.get(key);
        return task != null && !task.done();
    }

    static synchronized boolean successful(String key) {
        Task<?> task = tasks.get(key);
        return task != null && task.successful();
    }

    static synchronized void forget(String key) {
        Task<?> task = tasks.get(key);
        // Running tasks are kept, so forget() has no effect on a key until its job completes.
        if (task != null && task.done()) tasks.remove(key);
    }

    /**
     * Accepts null and ignores exceptions from close(), so callers can detach unconditionally.
     */
    static void detach(AutoCloseable work) {
        if (work != null) {
            try {
                work.close();
            } catch (Exception ignored) {
            }
        }
    }

    private LibraryWork() {
    }
}
