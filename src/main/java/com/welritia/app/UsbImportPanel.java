/*
 * Lists the files of one section of a USB document tree as a checkbox list, then either copies the
 * checked files through UsbImportFiles.copy or, when a purpose is set, hands the tapped file back
 * to the caller as the Activity result. Reading and copying run on one single-thread executor, and
 * their results return through runOnUiThread. The host drives the panel. show and reload pick the
 * tree, block locks the rows, save and the constructor's Bundle carry the section and selection
 * across recreation, and close invalidates pending reads and stops the worker.
 */
package com.welritia.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

/**
 * One mounted Android USB volume shown as a panel inside UsbTransferActivity.  Reading and copying
 * stay off the UI thread and every asynchronous result is checked against the recreated Activity.
 */
final class UsbImportPanel {
    private final UsbTransferActivity host;
    /**
     * Picked once from purpose; section indexes into this array for the panel's whole life.
     */
    private final UsbImportFiles.Section[] sections;

    private final List<UsbImportFiles.Entry> entries = new ArrayList<>();
    /**
     * Keyed by each entry's Uri string, so a selection restored from the Bundle can be matched
     * against a fresh listing.
     */
    private final Set<String> selected = new HashSet<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    private Uri tree;
    private int section;
    private boolean shown;
    private boolean blocked;
    private boolean busy;
    /**
     * Bumped by every load and by close; a load callback whose captured token differs is dropped
     * as stale.
     */
    private int generation;

    final LinearLayout view;
    private final Button category;
    private final TextView status;
    private final TextView transferNotice;
    private final Button all;
    private final Button importFiles;
    private final BaseAdapter adapter;
    private final String purpose;

    UsbImportPanel(UsbTransferActivity host, String purpose, Bundle saved) {
        this.host = host;
        this.purpose = purpose;
        // "builder" and "patch" get their own section sets; any other purpose, including null,
        // gets the general set.
        sections = "builder".equals(purpose)
                ? UsbImportFiles.BUILDER_SECTIONS
                : "patch".equals(purpose)
                ? UsbImportFiles.PATCH_SECTIONS
                : UsbImportFiles.SECTIONS;
        if (saved != null) {
            // Clamps a restored index that is too large: a saved 3 with two sections becomes 1. A
            // missing key reads as 0.
            section = Math.min(saved.getInt("section"),
                    sections.length - 1);
            ArrayList<String> paths = saved.getStringArrayList("usb_selected");
            if (paths != null) selected.addAll(paths);
        }

        view = UiKit.column(host);
        view.setPadding(0, dp(12), 0, 0);

        category = UiKit.button(host, sections[section].label + " ▾");
        view.addView(category);
        // With a single section there is nothing to choose, so the menu button is hidden.
        if (sections.length == 1) category.setVisibility(View.GONE);
        category.setOnClickListener(v -> {
            String[] labels = new String[sections.length];
            for (int i = 0; i < labels.length; i++)
                labels[i] = sections[i].label;
            new ThemeAlertBuilder(host, R.style.LibraryDialogTheme)
                    .setTitle("USB content")
                    .setItems(labels, (dialog, which) -> {
                        section = which;
                        // Selected paths belong to the previous section's listing, so they are
                        // dropped before reading the new one.
                        selected.clear();
                        category.setText(labels[which] + " ▾");
                        load();
                    }).show();
        });

        status = UiKit.text(host, "Choose a USB drive to browse files.", 13, UiKit.MUTED);
        status.setPadding(0, dp(8), 0, dp(8));
        view.addView(status);
        transferNotice = UiKit.text(host, "", 13, UiKit.MUTED);
        transferNotice.setVisibility(View.GONE);
        view.addView(transferNotice);

        all = UiKit.button(host, "Select all");
        view.addView(all);
        all.setOnClickListener(v -> {
            // Toggles: when every listed entry is checked it clears, otherwise it adds every
            // entry. With 5 entries and 2 checked, all 5 end up checked.
            if (selected.size() == entries.size()) selected.clear();
            else for (UsbImportFiles.Entry entry : entries) selected.add(entry.uri.toString());
            fill();
        });

        ListView list = new ListView(host);
        list.setDivider(null);
        adapter = new BaseAdapter() {
            @Override public int getCount() { return entries.size(); }
            @Override public Object getItem(int position) { return entries.get(position); }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View recycled, ViewGroup parent) {
                UsbImportFiles.Entry entry = entries.get(position);
                CheckBox row = recycled instanceof CheckBox
                        ? (CheckBox) recycled : new CheckBox(host);
                // Detached before setChecked so a recycled row's old listener does not fire for
                // the entry now being bound.
                row.setOnCheckedChangeListener(null);
                row.setText(entry.name + "\n" + entry.path);
                row.setMaxLines(3);
                row.setEllipsize(TextUtils.TruncateAt.END);
                row.setTextSize(12);
                row.setTextColor(UiKit.TEXT);
                row.setPadding(dp(8), dp(8), dp(8), dp(8));
                row.setChecked(selected.contains(entry.uri.toString()));
                // Rows are locked while a read or copy runs or while the host has blocked the
                // panel.
                row.setEnabled(!busy && !blocked);
                row.setOnCheckedChangeListener((button, checked) -> {
                    // In purpose mode, checking a row ends the Activity with that entry's Uri and
                    // name, so only one file is ever returned.
                    if (checked && purpose != null) {
                        host.setResult(Activity.RESULT_OK, new Intent()
                                .setData(entry.uri)
                                .putExtra("name", entry.name));
                        host.finish();
                        return;
                    }
                    if (checked) selected.add(entry.uri.toString());
                    else selected.remove(entry.uri.toString());
                    controls();
                });
                return row;
            }
        };
        list.setAdapter(adapter);
        view.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));

        importFiles = UiKit.button(host, "Import selected");
        view.addView(importFiles);
        importFiles.setOnClickListener(v -> copy());
        // Purpose mode returns a single tapped file, so the bulk select and import buttons are
        // hidden.
        if (purpose != null) {
            all.setVisibility(View.GONE);
            importFiles.setVisibility(View.GONE);
        }

        controls();
    }

    void show(Uri requested) {
        // Showing the tree already on screen does nothing; reload always reads again.
        if (shown && Objects.equals(tree, requested)) return;
        reload(requested);
    }

    void reload(Uri requested) {
        // Switching to another tree drops the selection. Reloading the same tree keeps it, and
        // load later trims it to the files still present.
        if (shown && !Objects.equals(tree, requested)) selected.clear();
        shown = true;
        tree = requested;
        if (tree == null) {
            entries.clear();
            status.setText("Choose the root of a USB drive to browse files.");
            fill();
        } else {
            load();
        }
    }

    boolean busy() { return busy; }

    void transferNotice(String message) {
        transferNotice.setText(message);
        transferNotice.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    void block(boolean value) {
        // Skips the list refresh when the state is unchanged.
        if (blocked == value) return;
        blocked = value;
        fill();
    }

    void save(Bundle state) {
        state.putInt("section", section);
        state.putStringArrayList("usb_selected", new ArrayList<>(selected));
    }

    void close() {
        // The bump makes any pending load callback discard its result, and shutdownNow interrupts
        // the worker.
        generation++;
        worker.shutdownNow();
    }

    private int dp(int value) { return UiKit.dp(host, value); }

    private void controls() {
        // The section menu needs a tree but, unlike the other buttons, stays usable while blocked.
        category.setEnabled(!busy && tree != null);
        all.setEnabled(!busy && !blocked && !entries.isEmpty());
        importFiles.setEnabled(!busy && !blocked && !selected.isEmpty());
        importFiles.setAlpha(importFiles.isEnabled() ? 1f : .4f);
    }

    private void load() {
        // A load requested during a read or copy, or with no tree, is dropped, though the buttons
        // are still refreshed.
        if (busy || tree == null) {
            controls();
            return;
        }
        busy = true;
        controls();
        status.setText("Reading " + sections[section].path + "…");
        // The token, tree and section are captured here so later changes on the UI thread cannot
        // alter this read.
        int token = ++generation;
        Uri source = tree;
        UsbImportFiles.Section read = sections[section];
        worker.execute(() -> {
            try {
                List<UsbImportFiles.Entry> found = UsbImportFiles.list(host, source, read);
                host.runOnUiThread(() -> {
                    // Drops the result if the Activity is gone or a newer load or close has bumped
                    // generation.
                    if (host.isDestroyed() || token != generation) return;
                    busy = false;
                    entries.clear();
                    for (UsbImportFiles.Entry entry : found) {
                        String extension = FileKinds.ext(entry.name);
                        // && binds tighter than ||. With no purpose every file passes, .xml passes
                        // for any purpose, .gdtf passes only for "builder" and .mvr only for
                        // "patch". So show.mvr under "builder" is left out.
                        boolean allowed = purpose == null
                                || extension.equals("xml")
                                || extension.equals("gdtf")
                                && purpose.equals("builder")
                                || extension.equals("mvr")
                                && purpose.equals("patch");
                        if (allowed) entries.add(entry);
                    }
                    Set<String> currentFiles = entries.stream()
                            .map(entry -> entry.uri.toString())
                            .collect(Collectors.toSet());
                    // Prunes a restored or kept selection to the files in this listing, which
                    // keeps the Select-all size comparison meaningful.
                    selected.retainAll(currentFiles);
                    status.setText(entries.isEmpty()
                            ? "This folder is empty or not present on the drive."
                            : entries.size() + " files · "
                            + (purpose == null
                            ? "originals will be preserved"
                            : "tap a file to open"));
                    fill();
                });
            } catch (Exception e) {
                host.runOnUiThread(() -> {
                    if (host.isDestroyed() || token != generation) return;
                    // A failed read clears both the list and the selection, so nothing stale can
                    // be imported.
                    busy = false;
                    entries.clear();
                    selected.clear();
                    status.setText("Could not read USB: " + e.getMessage());
                    fill();
                });
            }
        });
    }

    private void fill() {
        adapter.notifyDataSetChanged();
        // The label flips to "Clear selection" only when the list is non-empty and every entry is
        // checked.
        all.setText(!entries.isEmpty() && selected.size() == entries.size()
                ? "Clear selection" : "Select all");
        controls();
    }

    private void copy() {
        // Repeats the button's enabled rules, since a click may arrive before controls has run.
        if (busy || blocked || selected.isEmpty()) return;
        // Copies only entries still listed, in list order, so a selected path with no listed entry
        // is skipped.
        List<UsbImportFiles.Entry> chosen = new ArrayList<>();
        for (UsbImportFiles.Entry entry : entries)
            if (selected.contains(entry.uri.toString())) chosen.add(entry);
        busy = true;
        fill();
        worker.execute(() -> {
            try {
                // The host intent's fixture_id extra goes to the copy, and each progress value is
                // posted to the status line.
                int copied = UsbImportFiles.copy(host.getApplicationContext(), chosen,
                        host.getIntent().getStringExtra("fixture_id"),
                        done -> host.runOnUiThread(() -> {
                            if (!host.isDestroyed()) status.setText("Importing · " + done);
                        }));
                host.runOnUiThread(() -> {
                    // Copy results are gated only on the Activity still existing, not on
                    // generation.
                    if (host.isDestroyed()) return;
                    busy = false;
                    selected.clear();
                    // RESULT_OK with no data tells the caller something was imported.
                    host.setResult(Activity.RESULT_OK);
                    status.setText("Imported " + copied + " files. Originals kept on USB.");
                    fill();
                });
            } catch (Exception e) {
                host.runOnUiThread(() -> {
                    if (host.isDestroyed()) return;
                    busy = false;
                    // A failed copy keeps the selection so the user can retry.
                    status.setText("Import not completed: " + e.getMessage());
                    fill();
                });
            }
        });
    }
}
