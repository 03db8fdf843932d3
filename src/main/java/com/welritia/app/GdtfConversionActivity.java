/*
 * Prepares a GDTF conversion on a background thread, shows its notes, and lets the user either add
 * the result to the app's file library or write its bytes to a document they pick. onCreate either
 * reloads a cached preview by id after recreation, or builds one from a builder project key or a
 * stored library file, then hands the result to render on the UI thread. The busy flag is shared
 * by the back handlers and enabled() to block leaving or starting another job while a worker
 * thread runs. An export destination chosen before the result is ready, or saved across
 * recreation, waits in pendingDestination and is written once the result arrives.
 */
package com.welritia.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.CheckBox;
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

import org.json.JSONObject;

public final class GdtfConversionActivity extends ThemedActivity {
    private LinearLayout root, body;
    private Button convert, export;
    private CheckBox accept;
    /**
     * Stays null until preparation succeeds; enabled() keeps both buttons off while it is null.
     */
    private GdtfExport.Result result;
    /**
     * The default owner is passed to GdtfFiles.convert, which skips the fixture-exists check for
     * this value.
     */
    private String owner = "__library__";
    /**
     * Id of the cached preview entry; it is saved in instance state so a recreated activity
     * reloads the cache instead of converting again.
     */
    private String previewId;
    /**
     * True while a prepare, convert or export thread runs; it is only changed on the UI thread.
     */
    private boolean busy;
    private android.net.Uri pendingDestination;

    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(L10n.wrap(base));
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        if (Build.VERSION.SDK_INT >= 33) {
            // On API 33 and later, back gestures are routed to onBackPressed so the busy check
            // below applies to them too.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::onBackPressed);
        }
        if (saved != null && saved.getString("destination") != null) {
            pendingDestination = android.net.Uri.parse(saved.getString("destination"));
        }
        getWindow().setStatusBarColor(UiKit.BG);
        getWindow().setNavigationBarColor(UiKit.BG);
        // On API 30 and later the window draws behind the system bars, so the inset listener below
        // must pad root itself.
        if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);

        root = UiKit.column(this);
        root.setBackgroundColor(UiKit.BG);
        root.setPadding(dp(16), dp(8), dp(16), dp(8));
        // Padding is recomputed on every inset dispatch; for example, a 63 px status bar and dp(8)
        // of 21 px give a top padding of 84 px.
        root.setOnApplyWindowInsetsListener((view, windowInsets) -> {
            int top = windowInsets.getSystemWindowInsetTop();
            int bottom = windowInsets.getSystemWindowInsetBottom();
            if (Build.VERSION.SDK_INT >= 30) {
                android.graphics.Insets insets = windowInsets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                top = insets.top;
                bottom = insets.bottom;
            }
            root.setPadding(dp(16), top + dp(8), dp(16), bottom + dp(8));
            return windowInsets;
        });
        setContentView(root);

        LinearLayout bar = UiKit.row(this);
        Button back = UiKit.icon(this, R.drawable.ic_back, getString(R.string.ui_back_f6dab));
        bar.addView(back);
        back.setOnClickListener(view -> { if (!busy) finish(); });
        TextView title = UiKit.text(this, "GDTF conversion", 18, UiKit.TEXT);
        title.setPadding(dp(12), 0, 0, 0);
        bar.addView(title);
        root.addView(bar);

        ScrollView scroll = new ScrollView(this);
        body = UiKit.column(this);
        scroll.addView(body);
        // A height of 0 with weight 1 makes the scroll view take all the space left below the bar.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        body.addView(UiKit.text(this, "Preparing GDTF…", 14, UiKit.MUTED));

        previewId = saved == null ? null : saved.getString("preview_id");
        // Set before the thread starts so back presses are ignored from the start of preparation.
        busy = true;
        new Thread(() -> {
            try {
                if (previewId != null) {
                    // Restore the preview the activity was recreated from.
                    GdtfPreviewCache.Entry entry = GdtfPreviewCache.load(
                            getApplicationContext(), previewId);
                    runOnUiThread(() -> {
                        // The activity may have been destroyed while the worker ran; its views
                        // must not be touched then.
                        if (isDestroyed()) return;
                        busy = false;
                        owner = entry.owner;
                        result = entry.result;
                        // Restores the review checkbox to the state it had before recreation.
                        render(saved != null && saved.getBoolean("accepted"));
                        // An export destination picked before recreation is written now that the
                        // result is back.
                        if (pendingDestination != null) writeExport();
                    });
                    return;
                }
                FixtureProject project;
                String resolvedOwner;
                try (LibraryDb db = new LibraryDb(getApplicationContext())) {
                    String projectKey = getIntent().getStringExtra("project_key");
                    if (projectKey != null) {
                        String json = db.builderProject(projectKey);
                        // An empty JSON string is treated as a project that has been deleted.
                        if (json.isEmpty()) throw new IOException("Project no longer exists");
                        project = new FixtureProject(new JSONObject(json));
                        resolvedOwner = db.builderFileOwnerForProject(projectKey);
                    } else {
                        // When the extra is absent the id is -1.
                        long id = getIntent().getLongExtra("file_id", -1);
                        LibraryDb.LocalFile source = null;
                        // Scans every library file for the id; with duplicates, the last match
                        // wins.
                        for (LibraryDb.LocalFile file : db.allFiles()) if (file.id == id) source = file;
                        if (source == null) throw new IOException("Source file is unavailable");
                        resolvedOwner = source.ownerId;
                        try (InputStream input = new FileInputStream(new File(new File(getFilesDir(),
                                "library"), source.storedName))) {
                            project = FixtureProject.fromNative(new String(FixtureProject.read(input),
                                    StandardCharsets.UTF_8));
                        }
                    }
                }
                GdtfExport.Result converted = GdtfExport.build(project);
                // Caching gives the preview an id, which onSaveInstanceState stores so recreation
                // can skip this conversion.
                GdtfPreviewCache.Entry entry = GdtfPreviewCache.save(getApplicationContext(),
                        resolvedOwner, converted);
                // The lambda below needs an effectively final copy, since resolvedOwner is
                // assigned in two branches.
                String resolvedOwnerFinal = resolvedOwner;
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    busy = false;
                    previewId = entry.id;
                    owner = resolvedOwnerFinal;
                    result = converted;
                    render(false);
                    if (pendingDestination != null) writeExport();
                });
            } catch (Exception failure) {
                // Any failure, including IO and JSON errors, replaces the placeholder with its
                // message; no buttons are created, so nothing further can run.
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    busy = false;
                    body.removeAllViews();
                    body.addView(UiKit.text(this, "Conversion could not be prepared:\n"
                            + failure.getMessage(), 14, UiKit.TEXT));
                });
            }
        }, "gdtf-prepare").start();
    }

    private int dp(int value) { return UiKit.dp(this, value); }

    /**
     * Rebuilds the whole body from result; accepted sets the initial state of the review checkbox.
     */
    private void render(boolean accepted) {
        body.removeAllViews();
        TextView name = UiKit.text(this, result.filename, 16, UiKit.TEXT);
        name.setPadding(0, dp(16), 0, dp(12));
        body.addView(name);
        // The size is formatted for the current locale, and the notes are separated by blank
        // lines.
        TextView notes = UiKit.text(this, "GDTF 1.2 · " + Formatter.formatShortFileSize(this,
                result.bytes.length) + "\n\n" + String.join("\n\n", result.notes), 13, UiKit.MUTED);
        notes.setLineSpacing(dp(4), 1);
        notes.setPadding(0, 0, 0, dp(16));
        body.addView(notes);
        // The checkbox exists only when the result needs review; otherwise accept stays null,
        // which enabled() treats as nothing to confirm.
        if (result.review) {
            accept = new CheckBox(this);
            accept.setText("I reviewed the conversion notes");
            accept.setTextColor(UiKit.TEXT);
            accept.setMinHeight(dp(48));
            accept.setChecked(accepted);
            body.addView(accept);
        }
        convert = UiKit.button(this, "Convert to GDTF");
        body.addView(convert);
        convert.setOnClickListener(view -> convert());
        export = UiKit.button(this, "Export GDTF…");
        body.addView(export);
        // Request code 1 is the one onActivityResult checks for.
        export.setOnClickListener(view -> startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .setType(GdtfFiles.MIME).addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_TITLE, result.filename), 1));
        if (accept != null) accept.setOnCheckedChangeListener((v, c) -> enabled());
        enabled();
    }

    /**
     * Both buttons are enabled only when no job runs, a result exists, and either no review is
     * required or the box is checked; otherwise they are dimmed to 35% alpha.
     */
    private void enabled() {
        boolean valid = !busy && result != null && (!result.review
                || (accept != null && accept.isChecked()));
        // The null checks cover calls made before render has created the buttons.
        if (convert != null) { convert.setEnabled(valid); convert.setAlpha(valid ? 1f : .35f); }
        if (export != null) { export.setEnabled(valid); export.setAlpha(valid ? 1f : .35f); }
    }

    private void convert() {
        // Guards against a second tap starting another write while one is running.
        if (busy) return;
        busy = true;
        enabled();
        new Thread(() -> {
            try {
                LibraryDb.LocalFile created = GdtfFiles.convert(
                        getApplicationContext(), owner, result);
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    busy = false;
                    enabled();
                    // RESULT_OK is set even if the user just closes the dialog; Show in Files also
                    // adds the show_files extra and finishes.
                    setResult(RESULT_OK);
                    LinearLayout content = UiKit.column(this);
                    content.addView(UiKit.text(this, "Created a new file in Files:\n"
                            + created.displayName, 14, UiKit.TEXT));
                    Dialog dialog = UiKit.dialog(this, "GDTF created", content);
                    Button show = UiKit.button(this, "Show in Files");
                    content.addView(show);
                    show.setOnClickListener(view -> { dialog.dismiss();
                        setResult(RESULT_OK, new Intent().putExtra("show_files", true)); finish(); });
                    Button close = UiKit.button(this, "Close");
                    content.addView(close); close.setOnClickListener(view -> dialog.dismiss());
                });
            } catch (Exception failure) {
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    busy = false;
                    enabled();
                    Toast.makeText(this, failure.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        }, "gdtf-convert").start();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == 1 && result == RESULT_OK && data != null && data.getData() != null) {
            pendingDestination = data.getData();
            // If the result is not ready yet, the uri waits in pendingDestination and the prepare
            // thread writes it.
            if (this.result != null) writeExport();
        }
    }

    private void writeExport() {
        if (result == null || pendingDestination == null) return;
        busy = true;
        enabled();
        // Copies the uri and bytes into locals so the worker does not read fields the UI thread
        // may change.
        android.net.Uri destination = pendingDestination;
        byte[] bytes = result.bytes;
        new Thread(() -> {
            // Mode "wt" truncates any existing content of the document before writing.
            try (OutputStream output = getContentResolver().openOutputStream(destination, "wt")) {
                // openOutputStream can return null.
                if (output == null) throw new IOException("Export destination is unavailable");
                output.write(bytes);
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    // Cleared on success and on failure alike, so a later recreation does not
                    // repeat the write.
                    pendingDestination = null;
                    busy = false;
                    enabled();
                    Toast.makeText(this, "GDTF exported", Toast.LENGTH_SHORT).show();
                });
            } catch (Exception failure) {
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    pendingDestination = null;
                    busy = false;
                    enabled();
                    Toast.makeText(this, failure.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        }, "gdtf-export").start();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        if (previewId != null) out.putString("preview_id", previewId);
        out.putBoolean("accepted", accept != null && accept.isChecked());
        if (pendingDestination != null) out.putString("destination", pendingDestination.toString());
        super.onSaveInstanceState(out);
    }

    /**
     * Back is ignored while a worker thread runs.
     */
    @Override public void onBackPressed() { if (!busy) super.onBackPressed(); }
}
