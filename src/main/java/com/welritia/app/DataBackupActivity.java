/*
 * Runs the app's backup, exchange-package, sharing, settings-document and recovery actions, either
 * as a menu or as one direct operation chosen by the intent's action and scope extras. Document
 * pickers return through onActivityResult, which hands the chosen URI to export, prepare or
 * smallImport. All file and database work goes through work(), which runs a Task on a single
 * background thread with its own LibraryDb and then calls its Done callback on the UI thread. The
 * busy flag lets only one task run at a time, and a pending interrupted update is always recovered
 * in onCreate before any other operation starts. Outcome flags are saved across recreation and
 * returned to the caller through setResult.
 */
package com.welritia.app;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Resilient full-backup, exchange-package, share and recovery screen. */
public final class DataBackupActivity extends ThemedActivity {
    /**
     * Scope values. CONTENT selects the zip archive paths; LAYOUT and any other scope select a
     * single JSON settings document.
     */
    static final String LAYOUT = "layout";
    static final String THEME = "theme";
    static final String CONTENT = "content";
    /**
     * Values of the action extra that launchOperation switches on. An empty operation shows the
     * menu instead.
     */
    static final String OP_IMPORT = "import";
    static final String OP_EXPORT = "export";
    static final String OP_BACKUP = "backup";
    static final String OP_RESTORE = "restore";
    static final String OP_RECOVER = "recover";
    static final String OP_SHARE = "share";
    static final String OP_SHARE_BACKUP = "share-backup";
    static final String OP_RECOVERY_COPY = "recovery-copy";
    static final String OP_FRESH = "fresh";
    /**
     * These keys name both the saved-state entries and the result-intent extras.
     */
    static final String CHANGED = "data_changed";
    static final String SETTINGS = "settings_changed";
    static final String RESET = "library_reset";
    static final int REQUEST = 61;
    private static final String ACTION = "settings_action";
    private static final String SCOPE = "settings_scope";
    /**
     * Request codes for startActivityForResult. IMPORT serves both restore and import, because
     * chooseInput always uses it and the archive itself decides which kind it is.
     */
    private static final int FULL = 1, EXPORT = 2, IMPORT = 3, RECOVERY_COPY = 4;
    /**
     * Marks a JSON settings export, so the picker asks for application/json instead of a zip.
     */
    private static final int SMALL_OUTPUT = 5;
    /**
     * The single thread runs tasks one after another. It is shut down in onDestroy.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * busy is set by work and cleared by endWork. launched stops a recreated instance from opening
     * the picker again. The other three flags feed publishResult.
     */
    private boolean busy, launched, changed, settingsChanged, reset;
    private String operation = "";
    /**
     * Plan shown in the preview dialog. It is held until it is applied, cancelled or the activity
     * is destroyed.
     */
    private LibraryExchange.Plan pending;
    private AlertDialog progress, preview;
    /**
     * Orientation saved before a task locks the screen, and restored by endWork.
     */
    private int priorOrientation;
    /**
     * Set in onDestroy so that task callbacks arriving later do nothing.
     */
    private volatile boolean disposed;

    /**
     * With no extras, operation stays empty and the full menu is shown.
     */
    static Intent intent(Context c) { return new Intent(c, DataBackupActivity.class); }
    static Intent intent(Context c, String operation, String scope) {
        return intent(c).putExtra(ACTION, operation).putExtra(SCOPE, scope);
    }
    /**
     * Direct mode hides the menu, and complete() finishes the activity once the single operation
     * ends.
     */
    private boolean direct() { return !operation.isEmpty(); }
    private String scope = CONTENT;
    /**
     * URI of the document under check or preview. It is saved so a recreated instance can check it
     * again, and cleared once an import is confirmed.
     */
    private String incomingUri;

    @Override protected void attachBaseContext(Context base) { super.attachBaseContext(L10n.wrap(base)); }

    @Override public void onCreate(Bundle s) {
        super.onCreate(s);
        // Missing extras default to menu mode and CONTENT scope.
        operation = getIntent().getStringExtra(ACTION) == null ? "" : getIntent().getStringExtra(ACTION);
        scope = getIntent().getStringExtra(SCOPE) == null ? CONTENT : getIntent().getStringExtra(SCOPE);
        launched = s != null && s.getBoolean("launched");
        // A recreated instance starts with no result set, so the restored flags are published
        // again for the caller.
        if (s != null) { changed = s.getBoolean(CHANGED); settingsChanged = s.getBoolean(SETTINGS); reset = s.getBoolean(RESET); publishResult(); }
        if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
        // On API 33 and later, predictive back goes through back(), which ignores back while a
        // task is running.
        if (Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
        // The screen is built before recovery so the recovery progress dialog has a window behind
        // it.
        render();
        // A pending interrupted update takes precedence. When recovery starts, nothing else is
        // launched.
        if (recover()) return;
        // A direct task that was running when the state was saved cannot be resumed. Its callback
        // belongs to the destroyed instance and is dropped, so the user is asked to check the
        // destination.
        if (s != null && direct() && s.getBoolean("processing")) {
            toast("The previous operation was interrupted. Please check the destination before trying again.");
            finish(); return;
        }
        incomingUri = s == null ? null : s.getString("preview_uri");
        if (direct() && incomingUri != null) {
            Uri uri = Uri.parse(incomingUri);
            // Posted to run after onCreate returns. A CONTENT scope re-checks the zip archive,
            // while other scopes re-validate the JSON document.
            getWindow().getDecorView().post(() -> { if (CONTENT.equals(scope)) prepare(uri); else smallImport(uri); });
            return;
        }
        // OP_FRESH runs again even when launched is true, so the confirmation dialog lost on
        // recreation is shown again. Other operations are not relaunched, because their picker
        // result still arrives through onActivityResult.
        if (direct() && (!launched || OP_FRESH.equals(operation))) {
            launched = true;
            getWindow().getDecorView().post(this::launchOperation);
        }
    }

    @Override protected void onSaveInstanceState(Bundle s) {
        s.putBoolean("launched", launched);
        // "processing" records whether a task was running. onCreate uses it to detect an
        // interrupted direct operation.
        s.putBoolean("processing", busy);
        s.putString("preview_uri", incomingUri);
        s.putBoolean(CHANGED, changed); s.putBoolean(SETTINGS, settingsChanged); s.putBoolean(RESET, reset);
        super.onSaveInstanceState(s);
    }
    @Override public void onBackPressed() { back(); }
    private void back() { if (!busy) finish(); }

    @Override protected void onDestroy() {
        // disposed is set first so that callbacks already queued drop their results. Any plan
        // awaiting confirmation is discarded.
        disposed = true; if (progress != null) progress.dismiss();
        if (preview != null) preview.dismiss();
        LibraryExchange.discard(pending); pending = null;
        // shutdown() does not interrupt a running task. That task completes, and its callback sees
        // disposed and returns.
        worker.shutdown(); super.onDestroy();
    }

    private void render() {
        // The whole content view is rebuilt on each call. apply calls render again to refresh the
        // restore-before-import entries.
        LinearLayout root = UiKit.column(this); root.setBackgroundColor(UiKit.BG); ConsoleLayout.bind(root, this); setContentView(root); paletteRendered();
        LinearLayout app = UiKit.row(this); app.setMinimumHeight(dp(56)); root.addView(app);
        Button back = UiKit.icon(this, R.drawable.ic_back, "Back"); app.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48))); back.setOnClickListener(v -> back());
        TextView title = UiKit.text(this, direct() ? "Organise" : "Data & backup", 18, UiKit.TEXT);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); lp.leftMargin = dp(12); app.addView(title, lp);
        ScrollView scroll = new ScrollView(this); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1)); LinearLayout body = UiKit.column(this); body.setPadding(0, dp(16), 0, dp(24)); scroll.addView(body);
        // Direct mode shows only a placeholder, because launchOperation starts the real action.
        if (direct()) { body.addView(UiKit.text(this, "Preparing…", 14, UiKit.MUTED)); return; }
        heading(body, "Backup"); gap(body, 16);
        action(body, "Create full backup", () -> chooseOutput(FULL, "lighting-assistant-full-backup.zip")); gap(body, 8);
        action(body, "Restore full backup…", this::chooseInput); gap(body, 8);
        body.addView(UiKit.text(this, "Content, files, themes, console layout, dictionaries and drafts. USB access stays on this device.", 12, UiKit.MUTED)); gap(body, 24);
        heading(body, L10n.text(R.string.ui_library_exchange_58167)); gap(body, 8);
        TextView help = UiKit.text(this, "Editable data exchange: CSV / JSON and files. Appearance and app preferences stay unchanged.", 13, UiKit.MUTED); help.setLineSpacing(dp(4), 1f); body.addView(help); gap(body, 16);
        action(body, L10n.text(R.string.ui_export_library_zip_6e40b), () -> chooseOutput(EXPORT, "lighting-library-exchange.zip")); gap(body, 8);
        action(body, L10n.text(R.string.ui_import_update_from_zip_5aa9c), this::chooseInput);
        // The restore-before-import and save-copy entries appear only when LibraryExchange's
        // backup file exists. The database is opened just for this check and is closed by
        // try-with-resources.
        try (LibraryDb db = new LibraryDb(this)) { if (new LibraryExchange(this, db).backup().isFile()) { gap(body, 24); action(body, L10n.text(R.string.ui_restore_before_import_65afa), () -> prepare(Uri.fromFile(new File(getFilesDir(), "before-import.zip")))); gap(body, 8); action(body, L10n.text(R.string.ui_save_backup_zip_bdd14), () -> chooseOutput(RECOVERY_COPY, "lighting-before-import.zip")); } }
        gap(body, 24);
        action(body, getString(R.string.fresh_library), this::confirmFreshLibrary);
    }

    /**
     * Errors thrown while starting a picker or dialog, for example when no activity can handle the
     * intent, are shown as a toast, and direct mode then finishes.
     */
    private void launchOperation() {
        try {
        switch (operation) {
            case OP_SHARE, OP_SHARE_BACKUP -> share();
            // CONTENT exports a zip. LAYOUT exports console-layout.json, and any other scope
            // exports theme.json.
            case OP_EXPORT -> { if (CONTENT.equals(scope)) chooseOutput(EXPORT, "lighting-library-exchange.zip"); else chooseOutput(SMALL_OUTPUT, LAYOUT.equals(scope) ? "console-layout.json" : "theme.json"); }
            case OP_BACKUP -> chooseOutput(FULL, "lighting-assistant-full-backup.zip");
            case OP_RESTORE, OP_IMPORT -> chooseInput();
            case OP_RECOVER -> prepare(Uri.fromFile(new File(getFilesDir(), "before-import.zip")));
            case OP_RECOVERY_COPY -> chooseOutput(RECOVERY_COPY, "lighting-before-import.zip");
            case OP_FRESH -> confirmFreshLibrary();
            default -> { toast("Unknown settings action"); finish(); }
        }
        } catch (Exception e) { toast(e.getMessage()); complete(); }
    }

    /**
     * In menu mode the activity stays open after an action, so the user can run another one.
     */
    private void complete() { if (direct()) finish(); }
    /**
     * The file is built on the worker thread and exposed by content URI. The chooser grants the
     * receiving app read access.
     */
    private void share() {
        Context app = getApplicationContext(); boolean backup = OP_SHARE_BACKUP.equals(operation);
        work("Preparing shared file…", db -> {
            File root = new File(app.getCacheDir(), "settings-exports"); root.mkdirs();
            File[] old = root.listFiles();
            // Removes export directories last modified more than 604,800,000 ms (seven days) ago.
            // Only files directly inside each directory are deleted before the directory itself.
            if (old != null) for (File f : old) if (f.isDirectory() && f.lastModified() < System.currentTimeMillis() - 604_800_000L) { File[] c = f.listFiles(); if (c != null) for (File d : c) d.delete(); f.delete(); }
            // A random token gives each share its own directory, so repeated shares never
            // overwrite a file another app may still be reading. If mkdirs fails, the task takes
            // work's error path.
            String token = UUID.randomUUID().toString(); File dir = new File(root, token); if (!dir.mkdirs()) throw new IOException("Could not prepare shared file");
            String name = backup ? "lighting-assistant-full-backup.zip" : CONTENT.equals(scope) ? "lighting-library-exchange.zip" : LAYOUT.equals(scope) ? "console-layout.json" : "theme.json";
            File out = new File(dir, name);
            if (backup) new LibraryExchange(app, db).exportFullBackup(out);
            else if (CONTENT.equals(scope)) LibraryPackage.write(app, out); else Files.write(out.toPath(), SettingsDocuments.export(app, scope).getBytes(StandardCharsets.UTF_8));
            // The URI path follows the token/name layout created under settings-exports.
            return Uri.parse("content://com.welritia.app.files/settings/" + token + "/" + name);
        }, uri -> {
            // The MIME type follows the file name: a name ending in json gives application/json,
            // anything else application/zip.
            Intent share = new Intent(Intent.ACTION_SEND).setType(uri.getLastPathSegment().endsWith("json") ? "application/json" : "application/zip").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // ClipData together with FLAG_GRANT_READ_URI_PERMISSION extends the read grant to the
            // app picked in the chooser.
            share.setClipData(ClipData.newRawUri("Settings exchange", uri));
            startActivity(Intent.createChooser(share, "Share")); complete();
        });
    }

    /**
     * Works in two steps: a first task reads and validates the document, then a second task
     * applies it after the user confirms.
     */
    private void smallImport(Uri uri) {
        incomingUri = uri.toString();
        Context app = getApplicationContext();
        // Reading is capped at SettingsDocuments.MAX_BYTES. A read or validation failure goes to
        // work's error path, and no dialog is shown.
        work("Checking document…", db -> { try (InputStream input = app.getContentResolver().openInputStream(uri)) { String text = BoundedJson.read(input, SettingsDocuments.MAX_BYTES); SettingsDocuments.validate(text, scope); return text; } }, text -> {
            String message = LAYOUT.equals(scope) ? "Replace folders, shortcuts and console appearance? Module data is kept." : "Import this theme as a new saved theme and apply its colours? Existing themes and drafts are kept.";
            // incomingUri is cleared before applying so a recreation does not show the preview
            // again. On success, the new palette is activated right away.
            preview = new ThemeAlertBuilder(this, R.style.LibraryDialogTheme).setTitle(LAYOUT.equals(scope) ? "Import console layout?" : "Import theme?").setMessage(message).setNegativeButton("Cancel", (d, w) -> complete()).setPositiveButton("Import", (d, w) -> { incomingUri = null; work("Importing…", db -> { SettingsDocuments.apply(app, text, scope); return null; }, ignored -> { settingsChanged = true; publishResult(); AppPalette.activate(AppPalette.read(app)); toast("Imported"); complete(); }); }).create();
            // Dismissing the dialog by back or touching outside it counts as Cancel.
            preview.setOnCancelListener(d -> complete()); preview.show();
        });
    }

    private void heading(LinearLayout p, String text) { TextView t = UiKit.text(this, text, 16, UiKit.TEXT); t.setTypeface(null, Typeface.BOLD); p.addView(t); }
    private void gap(LinearLayout p, int dp) { p.addView(new View(this), new LinearLayout.LayoutParams(1, dp(dp))); }
    /**
     * Every menu button ignores taps while a task runs.
     */
    private void action(LinearLayout p, String text, Runnable run) { Button b = UiKit.button(this, text); p.addView(b, new LinearLayout.LayoutParams(-1, -2)); b.setOnClickListener(v -> { if (!busy) run.run(); }); }
    private int dp(int v) { return UiKit.dp(this, v); }
    private void toast(String t) { Toast.makeText(this, t, Toast.LENGTH_LONG).show(); }

    /**
     * SMALL_OUTPUT asks for JSON and every other code asks for a zip. EXTRA_TITLE only suggests
     * the file name.
     */
    private void chooseOutput(int code, String name) { startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(code == SMALL_OUTPUT ? "application/json" : "application/zip").putExtra(Intent.EXTRA_TITLE, name), code); }
    /**
     * Any MIME type is accepted because this one picker serves both zip archives and JSON
     * documents.
     */
    private void chooseInput() { startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), IMPORT); }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        // A picker result that arrives while a task is running is ignored.
        super.onActivityResult(request, result, data); if (busy) return;
        // A cancelled picker ends a direct operation. In menu mode nothing happens.
        if (result != RESULT_OK || data == null || data.getData() == null) { complete(); return; }
        Uri uri = data.getData();
        if (request == SMALL_OUTPUT) {
            Context app = getApplicationContext();
            // Mode "wt" truncates the destination, so a shorter document leaves no old bytes
            // behind.
            work("Exporting…", db -> { try (OutputStream out = app.getContentResolver().openOutputStream(uri, "wt")) { if (out == null) throw new IOException("Destination unavailable"); out.write(SettingsDocuments.export(app, scope).getBytes(StandardCharsets.UTF_8)); } return null; }, ignored -> { toast("Saved"); complete(); });
        } else if (request == IMPORT && !CONTENT.equals(scope)) smallImport(uri);
        else if (request == IMPORT) prepare(uri);
        else if (request == FULL || request == EXPORT || request == RECOVERY_COPY) export(request, uri);
    }

    private void export(int kind, Uri destination) {
        Context app = getApplicationContext();
        work(kind == FULL ? "Creating full backup…" : L10n.text(R.string.ui_exporting_library_and_files_842c5), db -> {
            File temporary = null; File source;
            // RECOVERY_COPY copies the existing before-import backup as it is. The other kinds
            // build a temporary zip in the cache, and the finally block always deletes it, even
            // when copying fails.
            try {
                if (kind == RECOVERY_COPY) source = new LibraryExchange(app, db).backup();
                else { temporary = File.createTempFile("data-export-", ".zip", app.getCacheDir()); if (kind == FULL) new LibraryExchange(app, db).exportFullBackup(temporary); else LibraryPackage.write(app, temporary); source = temporary; }
                copyDocument(app, source, destination);
            } finally { if (temporary != null) temporary.delete(); }
            return null;
        }, ignored -> { toast(kind == FULL ? "Full backup saved" : L10n.text(R.string.ui_backup_saved_bd639)); complete(); });
    }

    private static void copyDocument(Context app, File source, Uri destination) throws Exception {
        // Copies in 16 KB chunks until read returns -1. Both streams are closed by
        // try-with-resources.
        try (InputStream input = new FileInputStream(source); OutputStream output = app.getContentResolver().openOutputStream(destination, "wt")) { if (output == null) throw new IOException("Could not open destination"); byte[] buffer = new byte[16384]; for (int n; (n = input.read(buffer)) != -1; ) output.write(buffer, 0, n); }
    }

    /**
     * LibraryExchange.prepare turns the archive stream into a Plan, which preview then shows. A
     * null stream becomes an IOException.
     */
    private void prepare(Uri uri) { incomingUri = uri.toString(); Context app = getApplicationContext(); work(L10n.text(R.string.ui_checking_archive_c5635), db -> { try (InputStream input = app.getContentResolver().openInputStream(uri)) { if (input == null) throw new IOException("Archive unavailable"); return new LibraryExchange(app, db).prepare(input); } }, this::preview); }

    private void preview(LibraryExchange.Plan plan) {
        // In direct mode, an archive of the wrong kind is refused. Import given a full backup
        // (plan.restore true), or restore given an exchange archive, discards the plan and stops.
        if (direct() && ((OP_IMPORT.equals(operation) && plan.restore) || (OP_RESTORE.equals(operation) && !plan.restore))) {
            LibraryExchange.discard(plan); toast(OP_IMPORT.equals(operation) ? "This is a full backup. Use Restore instead." : "This is an exchange archive. Use Import instead."); complete(); return;
        }
        // Kept so that cancel or onDestroy can discard the plan.
        pending = plan;
        ScrollView scroll = new ScrollView(this); TextView text = UiKit.text(this, plan.summary, 14, UiKit.TEXT); text.setPadding(dp(20), dp(16), dp(20), dp(16)); scroll.addView(text);
        AlertDialog.Builder builder = new ThemeAlertBuilder(this, R.style.LibraryDialogTheme).setTitle(L10n.text(plan.restore ? R.string.ui_restore_backup_c87ec : R.string.ui_import_preview_5c7d2)).setView(scroll).setNegativeButton(R.string.builder_cancel, (d, w) -> { discardPending(); complete(); });
        // A full backup offers only Restore (replace = true). An exchange archive offers Keep my
        // records (replace = false) or Update from archive (replace = true).
        if (plan.restore) builder.setPositiveButton(R.string.ui_restore_29f3b, (d, w) -> apply(plan, true));
        else { builder.setNeutralButton(R.string.ui_keep_my_records_d7408, (d, w) -> apply(plan, false)); builder.setPositiveButton(R.string.ui_update_from_archive_01426, (d, w) -> apply(plan, true)); }
        preview = builder.create(); preview.setOnCancelListener(d -> { discardPending(); complete(); }); preview.show();
    }

    private void discardPending() { LibraryExchange.discard(pending); pending = null; }

    /**
     * pending is cleared first because the task now owns the plan and discards it in finally.
     * After settings change, localisation and palette are reloaded and the menu is recreated;
     * otherwise render refreshes it. reset is cleared because an import replaces the fresh-library
     * state.
     */
    private void apply(LibraryExchange.Plan plan, boolean replace) { pending = null; incomingUri = null; Context app = getApplicationContext(); boolean settings = plan.settings != null; work(L10n.text(R.string.ui_creating_backup_and_applying_changes_c6d99), db -> { try { new LibraryExchange(app, db).apply(plan, replace); } finally { LibraryExchange.discard(plan); } return null; }, ignored -> { changed = true; settingsChanged |= settings; reset = false; publishResult(); if (settings) { L10n.initialize(app); AppPalette.activate(AppPalette.read(app)); if (!direct()) recreate(); } else if (!direct()) render(); toast(L10n.text(plan.restore ? R.string.ui_backup_restored_97b2e : R.string.ui_import_complete_the_previous_library_was_saved_a_d54fa)); complete(); }); }

    private void confirmFreshLibrary() {
        // Blocks a second confirmation while a task runs.
        if (busy) return;
        new ThemeAlertBuilder(this, R.style.LibraryDialogTheme)
                .setTitle(R.string.fresh_library)
                .setMessage(R.string.fresh_library_confirm)
                .setNegativeButton(R.string.builder_cancel, (d, w) -> complete())
                .setOnCancelListener(d -> complete())
                .setPositiveButton(R.string.fresh_library_action, (d, w) -> {
                    Context app = getApplicationContext();
                    work(getString(R.string.fresh_library_working), db -> {
                        new LibraryExchange(app, db).startFresh();
                        return null;
                    }, ignored -> {
                        changed = true;
                        // Both flags are set, so publishResult always sends reset = true after a
                        // fresh start. The activity then finishes in either mode.
                        reset = true;
                        publishResult();
                        finish();
                    });
                }).show();
    }

    /**
     * Nothing is sent unless something changed. reset on its own is never published, but after a
     * fresh start changed is also true, so the caller receives reset.
     */
    private void publishResult() {
        if (!changed && !settingsChanged) return;
        setResult(RESULT_OK, new Intent()
                .putExtra(CHANGED, changed)
                .putExtra(SETTINGS, settingsChanged)
                .putExtra(RESET, reset));
    }

    /**
     * The check runs on the UI thread with a short-lived database. If a recovery is pending, it
     * runs on the worker and both change flags are set, because the recovered state may include
     * settings.
     */
    private boolean recover() {
        boolean pendingRecovery;
        try (LibraryDb db = new LibraryDb(this)) { pendingRecovery = new LibraryExchange(this, db).hasPendingRecovery(); }
        if (!pendingRecovery) return false;
        Context app = getApplicationContext();
        work(L10n.text(R.string.ui_recovering_an_interrupted_library_update_719e1), db -> { new LibraryExchange(app, db).recoverPending(); return null; }, ignored -> { changed = true; settingsChanged = true; publishResult(); L10n.initialize(app); AppPalette.activate(AppPalette.read(app)); if (direct()) finish(); else recreate(); });
        return true;
    }

    /**
     * A task runs on the worker thread with a database opened only for that task, and closed
     * afterwards.
     */
    private interface Task<T> { T run(LibraryDb db) throws Exception; }
    private interface Done<T> { void accept(T value); }
    private <T> void work(String label, Task<T> task, Done<T> done) {
        // A call made while busy or after destruction is silently ignored. The orientation is
        // locked so that a rotation does not recreate the activity mid-task.
        if (busy || disposed) return; busy = true; priorOrientation = getRequestedOrientation(); setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        progress = new ThemeAlertBuilder(this, R.style.LibraryDialogTheme).setMessage(label).setCancelable(false).create(); progress.show();
        Context app = getApplicationContext();
        // On success, a destroyed activity discards a returned Plan and stops; otherwise endWork
        // runs before done, so busy is false again if done starts another task. On failure, a
        // pending recovery shows a non-cancellable dialog whose Retry calls recover() and whose
        // Close finishes. Any other error is shown as a toast and then complete() runs.
        worker.execute(() -> { try (LibraryDb db = new LibraryDb(app)) { T value = task.run(db); runOnUiThread(() -> { if (disposed) { if (value instanceof LibraryExchange.Plan) LibraryExchange.discard((LibraryExchange.Plan) value); return; } endWork(); done.accept(value); }); } catch (Exception e) { runOnUiThread(() -> { if (disposed) return; endWork(); boolean pending; try (LibraryDb db = new LibraryDb(app)) { pending = new LibraryExchange(app, db).hasPendingRecovery(); } if (pending) new ThemeAlertBuilder(this, R.style.LibraryDialogTheme).setTitle(R.string.ui_recovery_required_b295f).setMessage(e.getMessage()).setCancelable(false).setPositiveButton(R.string.ui_retry_9e506, (d, w) -> recover()).setNegativeButton(R.string.ui_close_4ae50, (d, w) -> finish()).show(); else { toast(e.getMessage()); complete(); } }); } });
    }
    /**
     * Restores the orientation saved in work and allows the next task.
     */
    private void endWork() { if (progress != null) { progress.dismiss(); progress = null; } busy = false; setRequestedOrientation(priorOrientation); }
}
