/*
 * Runs an Android screen for building a DMX patch. The user picks a library fixture and a mode, a
 * one-channel generic dimmer, or a typed channel count, then fills in start address, quantity,
 * first ID and step, and each Patch press adds a batch of rows. Every later change to the row list
 * goes through replace, which validates the rows and commits them to SharedPreferences before
 * swapping the field; render then rebuilds the filter chips and cards from that list. Projects are
 * kept as .lapatch files in the file library, and savedRows holds their encoded rows so
 * confirmLeave can spot unsaved edits. Imports, exports and file work go through background, one
 * task at a time, and the host must route IMPORT and EXPORT results to fileResult and call
 * saveState.
 */
package com.welritia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class PatchWorkspace {
    /**
     * Request codes handed to startActivityForResult; fileResult tells the import and export
     * results apart by these values.
     */
    static final int IMPORT = 161, EXPORT = 162;
    private static final String GENERIC_DIMMER = "Generic Dimmer";
    /**
     * Shared instance that is compared by identity (mode == DIMMER_MODE), so a library fixture
     * mode that happens to be named "Dimmer" is never mistaken for the generic dimmer.
     */
    private static final Mode DIMMER_MODE = new Mode("Dimmer", 1);

    /**
     * Work run on the worker thread by background; whatever touches views or the patch fields
     * belongs in the returned UiResult, which background applies on the UI thread.
     */
    private interface Task {
        UiResult run() throws Exception;
    }

    /**
     * Second half of a background task, run on the UI thread only when the task finished without
     * throwing and the activity is still alive.
     */
    private interface UiResult {
        void apply() throws Exception;
    }

    /**
     * Defers opening the stream until the background thread runs, so importPatch opens and closes
     * it there rather than on the UI thread.
     */
    private interface PatchInput {
        InputStream open() throws Exception;
    }

    private final Activity host;
    private final Context app;
    private final SharedPreferences storage;
    private final List<LibraryDb.Fixture> fixtures;
    private final Button fixtureButton, modeButton, projects, export;
    private final EditText start, count, firstId, step, width;
    private final TextView status;
    private final LinearLayout filters;
    private final ListView cards;
    /**
     * Current patch; after construction it is only swapped for a new list through replace, so
     * saveProject and prepareExport can copy it and work on the copy off the UI thread.
     */
    private List<Ma2Patch.Row> rows = new ArrayList<>();
    /**
     * Modes offered for the chosen fixture; an empty list means the fixture has no usable mode and
     * the typed channel count is used instead.
     */
    private List<Mode> modes = Collections.emptyList();
    private LibraryDb.Fixture fixture;
    /**
     * Null before a mode is picked and in manual mode; DIMMER_MODE while the generic dimmer is
     * selected.
     */
    private Mode mode;
    /**
     * filter is the fixture name whose rows are listed, empty for all; exportFile is the name of a
     * cache-dir temp file waiting for the CREATE_DOCUMENT result, empty when none is pending.
     */
    private String filter = "", exportFile = "";
    /**
     * projectFile is the stored name of the open .lapatch (empty for an unsaved draft),
     * projectName its display name, and savedRows the encoded rows as of the last save or load,
     * which confirmLeave compares against the current rows.
     */
    private String projectFile = "", projectName = "", savedRows = "";
    /**
     * Set and cleared only on the UI thread by background; the action buttons, project menu and
     * long-press removal check it so nothing starts while a task runs.
     */
    private boolean busy;

    /**
     * Builds the views in on-screen order, reads the fixture list once, restores the stored patch
     * and project identity from preferences, restores the fixture and mode picked before a
     * recreation, then renders and opens a project named by the intent extra "patch_file".
     */
    PatchWorkspace(Activity host, LinearLayout layout, Bundle state) {
        this.host = host;
        app = host.getApplicationContext();
        storage = host.getSharedPreferences("dmx_patch_workspace", Context.MODE_PRIVATE);
        // The fixture list is read once here and kept in a final field; chooseFixture,
        // catalogProfile and resolveModes all search this copy.
        try (LibraryDb db = new LibraryDb(host)) {
            fixtures = db.fixtures();
        }
        projects = button("Untitled patch ▾");
        projects.setContentDescription("Patch projects");
        layout.addView(projects, new LinearLayout.LayoutParams(-1, dp(44)));
        projects.setOnClickListener(v -> projectMenu());

        fixtureButton = button("Choose fixture");
        modeButton = button("Choose mode");
        modeButton.setEnabled(false);
        LinearLayout source = UiKit.row(host);
        addWeighted(source, fixtureButton, 48);
        addWeighted(source, modeButton, 48);
        layout.addView(source);
        fixtureButton.setOnClickListener(v -> chooseFixture());
        modeButton.setOnClickListener(v -> chooseMode());

        LinearLayout numbers = UiKit.row(host);
        // Each field gets a fixed view id (171 to 175), which lets the framework keep the typed
        // text when the activity is recreated.
        start = field(numbers, "DMX address", "1.001", true, 171);
        count = field(numbers, "Quantity", "1", false, 172);
        firstId = field(numbers, "Fixture ID", "1", false, 173);
        layout.addView(numbers);

        LinearLayout footprint = UiKit.row(host);
        // The step is the only field written to preferences, on every keystroke through the
        // watcher below, so it is kept across sessions as well as recreations.
        step = field(footprint, "Address step",
                storage.getString("address_step", ""), false, 175);
        step.setHint("Auto · footprint");
        addWeighted(footprint, UiKit.text(host,
                "Start-to-start\n1 → 26 → 51 at step 25", 11, UiKit.MUTED), -2);
        layout.addView(footprint);
        step.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {
            }

            public void onTextChanged(CharSequence s, int a, int b, int c) {
                storage.edit().putString("address_step", s.toString()).apply();
            }

            public void afterTextChanged(Editable s) {
            }
        });

        // The manual channel row starts hidden; selectFixture shows it only for a fixture with no
        // usable modes, and widthRow finds it by climbing from the width editor.
        LinearLayout manual = UiKit.row(host);
        width = field(manual, "Channels per fixture", "", false, 174);
        layout.addView(manual);
        manual.setVisibility(View.GONE);

        LinearLayout actions = UiKit.row(host);
        Button patch = button("Patch"), importButton = button("Import");
        export = button("Export");
        addWeighted(actions, patch, 48);
        addWeighted(actions, importButton, 48);
        addWeighted(actions, export, 48);
        layout.addView(actions);
        // The busy checks keep a second task from starting while one runs; background also returns
        // early when busy, so the two guards overlap.
        patch.setOnClickListener(v -> {
            if (!busy) patch();
        });
        importButton.setOnClickListener(v -> {
            if (!busy) importSource();
        });
        export.setOnClickListener(v -> {
            if (!busy) exportFormat();
        });

        status = UiKit.text(host, "", 12, UiKit.MUTED);
        status.setPadding(0, dp(5), 0, dp(4));
        layout.addView(status);

        HorizontalScrollView scroller = new HorizontalScrollView(host);
        scroller.setHorizontalScrollBarEnabled(false);
        filters = UiKit.row(host);
        scroller.addView(filters);
        layout.addView(scroller, new LinearLayout.LayoutParams(-1, dp(44)));

        cards = new ListView(host);
        cards.setDivider(null);
        layout.addView(cards, new LinearLayout.LayoutParams(-1, 0, 1));

        // The stored rows are parsed first and then the project identity, so a parse failure skips
        // the project fields as well.
        try {
            JSONArray loaded = new JSONArray(storage.getString("rows", "[]"));
            rows = PatchDocuments.rows(loaded);
            projectFile = storage.getString("project_file", "");
            projectName = storage.getString("project_name", "");
            savedRows = storage.getString("saved_rows", "");
            // Rows stored without a guid are written back in the current format
            if (loaded.length() > 0 && !loaded.getJSONObject(0).has("guid")) replace(rows);
        } catch (Exception e) {
            // Any failure leaves an empty patch and a status message; project fields already read
            // before the failure keep their values.
            rows.clear();
            message("Could not load the saved patch");
        }
        // The generic dimmer has no fixture id, so it is restored from its own flag; otherwise the
        // fixture is found by id and its mode by name, and selectFixture may already have chosen a
        // single mode before this loop runs.
        if (state != null) {
            filter = state.getString("patch_filter", "");
            exportFile = state.getString("patch_export", "");
            if (state.getBoolean("patch_generic_dimmer")) selectGenericDimmer();
            else for (LibraryDb.Fixture saved : fixtures)
                if (saved.id.equals(state.getString("patch_fixture"))) {
                    selectFixture(saved);
                    for (Mode found : modes)
                        if (found.name.equals(state.getString("patch_mode")))
                            selectMode(found);
                    break;
                }
        }
        // render comes before the project request so the screen is filled even while the load
        // confirmation is open.
        render();
        // Only a fresh start (no saved state) acts on the extra, and the extra is removed so the
        // same intent does not trigger the load again; a stored name that matches no library file
        // is ignored.
        String projectRequest = host.getIntent().getStringExtra("patch_file");
        if (state == null && projectRequest != null) {
            host.getIntent().removeExtra("patch_file");
            for (LibraryDb.LocalFile item : projectFiles())
                if (item.storedName.equals(projectRequest)) {
                    confirmLeave(() -> loadProject(item));
                    break;
                }
        }
    }

    /**
     * The generic dimmer is saved as a flag because fixture is null for it; the constructor reads
     * these keys back in the same order.
     */
    void saveState(Bundle state) {
        state.putString("patch_filter", filter);
        state.putString("patch_export", exportFile);
        state.putBoolean("patch_generic_dimmer", mode == DIMMER_MODE);
        if (fixture != null) state.putString("patch_fixture", fixture.id);
        if (mode != null) state.putString("patch_mode", mode.name);
    }

    /**
     * filtered and the label list are filled in the same order, so a clicked position indexes
     * filtered directly; a null entry stands for the generic dimmer, which is listed first
     * whenever its label contains the query.
     */
    private void chooseFixture() {
        LinearLayout root = UiKit.column(host);
        EditText search = UiKit.input(host, "Search fixtures", "");
        root.addView(search, new LinearLayout.LayoutParams(-1, dp(48)));
        ListView list = new ListView(host);
        root.addView(list, new LinearLayout.LayoutParams(-1, dp(290)));
        List<LibraryDb.Fixture> filtered = new ArrayList<>();
        AlertDialog dialog = new ThemeAlertBuilder(host, R.style.LibraryDialogTheme).setTitle("Choose fixture")
                .setView(root).setNegativeButton("Cancel", null).create();
        Runnable refresh = () -> {
            filtered.clear();
            // The query is trimmed and lower-cased, and labels are lower-cased too, so matching
            // ignores case; an empty query matches every fixture and the generic dimmer.
            String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
            List<String> labels = new ArrayList<>();
            if ((GENERIC_DIMMER + " · 1 ch").toLowerCase(Locale.ROOT).contains(query)) {
                filtered.add(null);
                labels.add(GENERIC_DIMMER + " · 1 ch");
            }
            for (LibraryDb.Fixture item : fixtures)
                if (label(item).toLowerCase(Locale.ROOT).contains(query)) {
                    filtered.add(item);
                    labels.add(label(item));
                }
            // A new adapter is built on each keystroke instead of updating the old one.
            list.setAdapter(new ArrayAdapter<>(host, android.R.layout.simple_list_item_1, labels));
        };
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {
            }

            public void onTextChanged(CharSequence s, int a, int b, int c) {
                refresh.run();
            }

            public void afterTextChanged(Editable s) {
            }
        });
        list.setOnItemClickListener((parent, view, position, id) -> {
            LibraryDb.Fixture selected = filtered.get(position);
            if (selected == null) selectGenericDimmer();
            else selectFixture(selected);
            dialog.dismiss();
        });
        refresh.run();
        dialog.show();
    }

    /**
     * With a single built-in mode the mode button is disabled and the manual channel row hidden;
     * patch later relies on mode == DIMMER_MODE to allow a null fixture.
     */
    private void selectGenericDimmer() {
        fixture = null;
        fixtureButton.setText(GENERIC_DIMMER);
        modes = Collections.singletonList(DIMMER_MODE);
        selectMode(DIMMER_MODE);
        modeButton.setEnabled(false);
        widthRow().setVisibility(View.GONE);
    }

    /**
     * The width editor sits in a column inside the manual row, so two parent steps reach the row
     * that is shown or hidden.
     */
    private View widthRow() {
        return (View) ((View) width.getParent()).getParent();
    }

    /**
     * A failure reading modes is treated like a fixture with no modes, so the user can still patch
     * by typing a channel count.
     */
    private void selectFixture(LibraryDb.Fixture item) {
        fixture = item;
        fixtureButton.setText(label(item));
        try (LibraryDb db = new LibraryDb(host)) {
            modes = modes(db, item);
        } catch (Exception e) {
            modes = Collections.emptyList();
            message("Could not read DMX Chart");
        }
        // The mode is cleared first, then picked automatically only when there is exactly one.
        // With several modes the button reads "Choose mode" and patch rejects the batch until one
        // is chosen; with none it reads "Manual channels", is disabled, and the width row appears.
        mode = null;
        if (modes.size() == 1) selectMode(modes.get(0));
        else modeButton.setText(modes.isEmpty() ? "Manual channels" : "Choose mode");
        modeButton.setEnabled(!modes.isEmpty());
        widthRow().setVisibility(modes.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void chooseMode() {
        String[] labels = new String[modes.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = modes.get(i).toString();
        new ThemeAlertBuilder(host, R.style.LibraryDialogTheme).setTitle("Choose DMX mode")
                .setItems(labels, (d, which) -> selectMode(modes.get(which))).show();
    }

    /**
     * The mode's toString, for example "Standard · 25 ch", becomes the button text.
     */
    private void selectMode(Mode value) {
        mode = value;
        modeButton.setText(value.toString());
    }

    /**
     * Builder project modes win: they come in the order of sortedModes, and those with a zero
     * footprint are dropped. Database modes are used only when the builder gives none.
     */
    private static List<Mode> modes(LibraryDb db, LibraryDb.Fixture fixture) throws Exception {
        List<Mode> result = new ArrayList<>();
        String project = db.builderProject(ChartSources.key(db, fixture.id));
        if (!project.isEmpty()) {
            FixtureProject fixtureProject = new FixtureProject(new JSONObject(project));
            for (JSONObject mode : BuilderProjection.sortedModes(fixtureProject)) {
                int footprint = fixtureProject.footprint(mode);
                if (footprint > 0) result.add(new Mode(mode.getString("name"), footprint));
            }
        }
        if (!result.isEmpty()) return result;
        for (LibraryDb.DmxMode mode : db.modes(fixture.id)) {
            // For a database mode the footprint is the larger of expectedChannels and
            // channelCount, and when expectedChannels is not positive the highest numeric channel
            // number also counts; expected 0, count 10 and channels numbered up to "12" give 12,
            // and non-numeric numbers are skipped.
            int footprint = Math.max(mode.expectedChannels, mode.channelCount);
            if (mode.expectedChannels <= 0)
                for (LibraryDb.DmxChannel channel : db.channels(mode.id))
                    try {
                        footprint = Math.max(footprint, Integer.parseInt(channel.number));
                    } catch (NumberFormatException ignored) {
                    }
            if (footprint > 0) result.add(new Mode(mode.name, footprint));
        }
        return result;
    }

    /**
     * Checks the selection, reads the numeric fields (integer throws a message naming the empty
     * field), asks Ma2Patch for the batch, appends it, then renders and reports the step and first
     * addresses.
     */
    private void patch() {
        try {
            if (fixture == null && mode != DIMMER_MODE)
                throw new IllegalArgumentException("Choose a fixture");
            if (!modes.isEmpty() && mode == null)
                throw new IllegalArgumentException("Choose a DMX mode");
            // mode is null only in manual mode, where the typed channel count is the footprint. A
            // blank step falls back to the footprint, so 3 fixtures of 25 channels from address 1
            // land at 1, 26 and 51. It is stored as 0, which a loaded patch reads as automatic.
            int footprint = mode == null ? integer(width) : mode.width;
            boolean automatic = step.getText().toString().trim().isEmpty();
            String fixtureName = mode == DIMMER_MODE ? GENERIC_DIMMER : label(fixture);
            List<Ma2Patch.Row> batch = Ma2Patch.batch(fixtureName,
                    mode == null ? "Manual (" + footprint + " ch)" : mode.name,
                    Ma2Patch.address(start.getText().toString()), integer(count),
                    integer(firstId), footprint, automatic ? footprint : integer(step));
            // The step actually used is read before the automatic rows are zeroed, so the message
            // shows the real spacing, such as 25 for a 25-channel footprint.
            int used = batch.get(0).addressStep;
            if (automatic) for (Ma2Patch.Row row : batch) row.addressStep = 0;
            // merge validates the new rows together with the existing ones; if that fails the
            // patch stays as it was and the exception text appears in the status line.
            merge(batch);
            filter = "";
            render();
            // The message comes after render because render rewrites the status line with the
            // fixture count.
            if (!batch.isEmpty())
                message("Step " + used + " · "
                        + Ma2Patch.display(batch.get(0).address)
                        + (batch.size() > 1 ? " → " + Ma2Patch.display(batch.get(1).address) : ""));
            // Hides the soft keyboard from whichever field has focus once the batch is added.
            View current = host.getCurrentFocus();
            if (current != null)
                ((InputMethodManager) host.getSystemService(Activity.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(current.getWindowToken(), 0);
        } catch (Exception e) {
            message(e.getMessage());
        }
    }

    /**
     * New rows go after the existing ones, and validation runs on the combined list, so a batch
     * that clashes with rows already patched is rejected as a whole.
     */
    private void merge(List<Ma2Patch.Row> additions) throws Exception {
        List<Ma2Patch.Row> merged = new ArrayList<>(rows);
        merged.addAll(additions);
        replace(merged);
    }

    /**
     * The rows are validated and written with commit rather than apply, so a failed write throws
     * and the field is changed only after the rows and project identity are stored together.
     */
    private void replace(List<Ma2Patch.Row> newRows) throws Exception {
        Ma2Patch.validate(newRows);
        String encoded = PatchDocuments.rows(newRows).toString();
        if (!storage.edit().putString("rows", encoded).putString("project_file", projectFile)
                .putString("project_name", projectName)
                .putString("saved_rows", savedRows).commit())
            throw new IOException("Could not save patch");
        rows = newRows;
    }

    /**
     * Project fields are set before replace because replace writes them to preferences; if replace
     * throws they are put back so memory and storage keep the same identity, and the filter is
     * reset only on success.
     */
    private void selectProject(String file, String name, String document,
                               List<Ma2Patch.Row> loaded) throws Exception {
        String oldFile = projectFile, oldName = projectName, oldDocument = savedRows;
        projectFile = file;
        projectName = name;
        savedRows = document;
        try {
            replace(loaded);
        } catch (Exception e) {
            projectFile = oldFile;
            projectName = oldName;
            savedRows = oldDocument;
            throw e;
        }
        filter = "";
    }

    /**
     * The LinkedHashSet puts the empty "All" entry first, then each fixture name once in order of
     * first appearance; a filter whose fixture no longer appears, for example after its last row
     * was removed, falls back to All.
     */
    private void render() {
        projects.setText((projectName.isEmpty() ? "Untitled patch" : projectName) + " ▾");
        filters.removeAllViews();
        LinkedHashSet<String> names = new LinkedHashSet<>();
        names.add("");
        for (Ma2Patch.Row row : rows) names.add(row.fixture);
        if (!names.contains(filter)) filter = "";
        for (String name : names) {
            Button chip = UiKit.modeChip(host, name.isEmpty() ? "All" : name, name.equals(filter));
            filters.addView(chip, UiKit.modeChipSize(host, chip));
            chip.setOnClickListener(v -> {
                filter = name;
                render();
            });
        }
        // Rows with width 0 are counted across the whole patch, not only the visible ones, so the
        // status line reads for example "3 / 10 fixtures · 2 unknown footprints".
        int unknown = 0;
        List<Ma2Patch.Row> visible = new ArrayList<>();
        for (Ma2Patch.Row row : rows) {
            if (row.width == 0) unknown++;
            if (filter.isEmpty() || filter.equals(row.fixture)) visible.add(row);
        }
        message(rows.isEmpty() ? "Patch is empty"
                : visible.size() + " / " + rows.size() + " fixtures"
                + (unknown > 0 ? " · " + unknown + " unknown footprints" : ""));
        export.setEnabled(!rows.isEmpty());
        // The adapter holds the visible list built above, and getView makes a new card for every
        // call, ignoring the reused view; background colours alternate by position within that
        // list.
        cards.setAdapter(new BaseAdapter() {
            public int getCount() {
                return visible.size();
            }

            public Object getItem(int position) {
                return visible.get(position);
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View reused, ViewGroup parent) {
                Ma2Patch.Row row = visible.get(position);
                LinearLayout card = UiKit.column(host);
                card.setPadding(dp(12), dp(9), dp(12), dp(10));
                card.setBackgroundColor(position % 2 == 0 ? UiKit.PANEL : UiKit.PANEL2);
                card.addView(UiKit.text(host, row.fixture, 15, UiKit.TEXT));
                if (!row.name.isEmpty() && !row.name.equals(row.fixture))
                    card.addView(UiKit.text(host, row.name, 12, UiKit.MUTED));
                String modeText = row.mode.isEmpty() ? "Mode unspecified" : row.mode;
                card.addView(UiKit.text(host, Ma2Patch.display(row.address) + "   "
                        + row.idLabel() + "   " + modeText, 13, UiKit.ACCENT));
                return card;
            }
        });
        // Removal works on a copy of rows and deletes the first element equal to the pressed row,
        // then persists through replace; a failed save leaves the patch unchanged.
        cards.setOnItemLongClickListener((parent, view, position, id) -> {
            if (busy) return true;
            Ma2Patch.Row row = visible.get(position);
            new ThemeAlertBuilder(host, R.style.LibraryDialogTheme)
                    .setTitle("Remove " + row.idLabel() + "?")
                    .setMessage(row.fixture + " · " + Ma2Patch.display(row.address))
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Remove", (d, which) -> {
                        try {
                            List<Ma2Patch.Row> next = new ArrayList<>(rows);
                            next.remove(row);
                            replace(next);
                            render();
                        } catch (Exception e) {
                            message(e.getMessage());
                        }
                    }).show();
            return true;
        });
    }

    /**
     * Menu positions map to New, Save, Save as, Load, Delete current and Delete saved. Save writes
     * over the open file, but asks for a name when the patch has never been saved.
     */
    private void projectMenu() {
        if (busy) return;
        new ThemeAlertBuilder(host, R.style.LibraryDialogTheme).setTitle("Patch projects")
                .setItems(new String[]{"New", "Save", "Save as…", "Load…",
                        "Delete current patch…", "Delete saved patch…"}, (d, which) -> {
                    // New goes through confirmLeave and then swaps in an empty, untitled project,
                    // clearing the stored rows too.
                    if (which == 0) confirmLeave(() -> {
                        try {
                            selectProject("", "", "", new ArrayList<>());
                            render();
                        } catch (Exception e) {
                            message(e.getMessage());
                        }
                    });
                    else if (which == 1) {
                        if (projectFile.isEmpty()) askName();
                        else saveProject(projectName, projectFile);
                    } else if (which == 2) askName();
                    else if (which == 3) chooseProject(false);
                    else if (which == 4) deleteCurrent();
                    else if (which == 5) chooseProject(true);
                }).show();
    }

    /**
     * Runs the action at once when the current rows encode exactly to savedRows or both are empty;
     * after a load with no edits there is no prompt, but a draft with rows and no save always
     * asks, because savedRows is empty.
     */
    private void confirmLeave(Runnable action) {
        try {
            if (PatchDocuments.rows(rows).toString().equals(savedRows)
                    || (rows.isEmpty() && savedRows.isEmpty())) action.run();
            else new ThemeAlertBuilder(host, R.style.LibraryDialogTheme)
                    .setTitle("Replace the current draft?")
                    .setMessage("Use Save to keep your changes before opening another patch.")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Continue", (d, which) -> action.run()).show();
        } catch (Exception e) {
            message(e.getMessage());
        }
    }

    /**
     * Replaces the Save button's listener once the dialog is shown, so an empty name or one over
     * 120 characters shows an error and keeps the dialog open. saveProject always gets an empty
     * file name here, so Save as writes a new file even when a project is open.
     */
    private void askName() {
        LinearLayout root = UiKit.column(host);
        EditText name = UiKit.labeled(host, root, "Patch name", projectName);
        AlertDialog dialog = new ThemeAlertBuilder(host, R.style.LibraryDialogTheme)
                .setTitle("Save patch").setView(root).setNegativeButton("Cancel", null)
                .setPositiveButton("Save", null).create();
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    String value = name.getText().toString().trim();
                    if (value.isEmpty()) {
                        name.setError("Enter a patch name");
                    } else if (value.length() > 120) {
                        name.setError("Use at most 120 characters");
                    } else {
                        dialog.dismiss();
                        saveProject(value, "");
                    }
                }));
        dialog.show();
    }

    /**
     * Project files are picked by their stored name's extension, "lapatch"; chooseLibraryImport
     * uses FileKinds.group instead.
     */
    private List<LibraryDb.LocalFile> projectFiles() {
        List<LibraryDb.LocalFile> result = new ArrayList<>();
        try (LibraryDb db = new LibraryDb(host)) {
            for (LibraryDb.LocalFile file : db.allFiles())
                if (FileKinds.ext(file.storedName).equals("lapatch"))
                    result.add(file);
        }
        return result;
    }

    /**
     * When deleting, the chosen file counts as current if its stored name equals projectFile, so
     * deleting the open project also clears the screen.
     */
    private void chooseProject(boolean delete) {
        List<LibraryDb.LocalFile> files = projectFiles();
        if (files.isEmpty()) {
            Toast.makeText(host, "No saved patches", Toast.LENGTH_SHORT).show();
            return;
        }
        String[] labels = new String[files.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = files.get(i).displayName;
        new ThemeAlertBuilder(host, R.style.LibraryDialogTheme)
                .setTitle(delete ? "Delete patch" : "Load patch")
                .setItems(labels, (d, which) -> {
                    LibraryDb.LocalFile file = files.get(which);
                    if (delete) confirmDelete(file.storedName, file.displayName,
                            file.storedName.equals(projectFile));
                    else confirmLeave(() -> loadProject(file));
                }).setNegativeButton("Cancel", null).show();
    }

    /**
     * Nothing to delete when there are no rows and no file; an unsaved draft with rows goes to
     * confirmDelete with an empty file name, which only discards it.
     */
    private void deleteCurrent() {
        if (rows.isEmpty() && projectFile.isEmpty()) {
            Toast.makeText(host, "The current patch is empty", Toast.LENGTH_SHORT).show();
            return;
        }
        confirmDelete(projectFile, projectName.isEmpty() ? "Untitled patch" : projectName, true);
    }

    /**
     * A draft (empty file) is only cleared. For a saved file the file is deleted first and then
     * its library record, on the UI thread, and the current patch is reset only when it was that
     * file. Deleting a patch that is not open shows no extra message.
     */
    private void confirmDelete(String file, String name, boolean current) {
        boolean draft = file.isEmpty();
        ThemeAlertBuilder builder = new ThemeAlertBuilder(host, R.style.LibraryDialogTheme);
        builder.setTitle("Delete " + name + "?");
        if (draft) builder.setMessage("This discards the current draft.");
        else if (current) builder.setMessage("This removes the saved file and clears the current patch.");
        builder.setNegativeButton("Cancel", null).setPositiveButton("Delete", (d, which) -> {
            try {
                if (!draft) {
                    Files.deleteIfExists(PatchDocuments.library(app, file).toPath());
                    try (LibraryDb db = new LibraryDb(host)) {
                        db.deleteFileRecord(file);
                    }
                }
                if (current) selectProject("", "", "", new ArrayList<>());
                render();
                message(draft ? "Draft deleted" : "Patch deleted");
            } catch (Exception e) {
                message(e.getMessage());
            }
        }).show();
    }

    /**
     * The rows are copied on the UI thread before the task starts. A new save gets a random UUID
     * stored name and a display name of the typed name plus ".lapatch"; an overwrite keeps the
     * existing stored name.
     */
    private void saveProject(String name, String existingFile) {
        List<Ma2Patch.Row> snapshot = new ArrayList<>(rows);
        String targetName = existingFile.isEmpty() ? UUID.randomUUID() + ".lapatch" : existingFile;
        background("Saving patch…", () -> {
            byte[] data = PatchDocuments.pack(app, snapshot);
            File target = PatchDocuments.library(app, targetName);
            try (LibraryDb db = new LibraryDb(app)) {
                // An overwrite fails when the file has gone, rather than writing a file with no
                // library record.
                if (!existingFile.isEmpty() && !target.isFile())
                    throw new IOException("Saved patch was removed. Use Save as…");
                PatchDocuments.write(target, data);
                // If adding the library record for a new file throws, the file just written is
                // deleted so no file is left without a record; an overwrite only updates the
                // stored length.
                if (existingFile.isEmpty())
                    try {
                        db.addFile("__library__", name + ".lapatch", targetName,
                                "application/vnd.welritia.patch+zip", data.length);
                    } catch (RuntimeException e) {
                        target.delete();
                        throw e;
                    }
                else db.updateFileLength(targetName, data.length);
            }
            // On the UI thread the saved copy becomes the current rows, and its encoding becomes
            // savedRows, so confirmLeave sees no unsaved changes.
            return () -> {
                selectProject(targetName, name, PatchDocuments.rows(snapshot).toString(), snapshot);
                render();
                message("Saved to File Browser");
            };
        });
    }

    /**
     * The display name loses a trailing ".lapatch" in any case, so "Stage Left.LAPATCH" becomes
     * "Stage Left". The step field is then set from the last row's step, and left blank when that
     * step is 0 (automatic).
     */
    private void loadProject(LibraryDb.LocalFile selected) {
        background("Loading patch…", () -> {
            List<Ma2Patch.Row> loaded = PatchDocuments.unpack(app,
                    new FileInputStream(PatchDocuments.library(app, selected.storedName)));
            String name = selected.displayName.replaceFirst("(?i)[.]lapatch$", "");
            return () -> {
                selectProject(selected.storedName, name,
                        PatchDocuments.rows(loaded).toString(), loaded);
                if (!loaded.isEmpty())
                    step.setText(loaded.get(loaded.size() - 1).addressStep == 0 ? ""
                            : String.valueOf(loaded.get(loaded.size() - 1).addressStep));
                render();
            };
        });
    }

    /**
     * Option 0 opens the system document picker, 1 the USB receive screen, both answered through
     * IMPORT in fileResult; option 2 lists library files directly.
     */
    private void importSource() {
        new ThemeAlertBuilder(host, R.style.LibraryDialogTheme).setTitle("Import patch")
                .setItems(new String[]{"From device",
                        ModuleNames.title(host, "usb") + "…",
                        "From File Browser"}, (d, which) -> {
                    if (which == 2) {
                        chooseLibraryImport();
                        return;
                    }
                    Intent intent = which == 0
                            ? new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                            .setType("*/*") : UsbTransferActivity.receive(host, "patch");
                    host.startActivityForResult(intent, IMPORT);
                }).show();
    }

    /**
     * Library files of the "Patches" group are offered, and the stored name's extension picks the
     * parser in importPatch.
     */
    private void chooseLibraryImport() {
        List<LibraryDb.LocalFile> files = new ArrayList<>();
        try (LibraryDb db = new LibraryDb(app)) {
            for (LibraryDb.LocalFile file : db.allFiles())
                if (FileKinds.group(file).equals("Patches")) files.add(file);
        }
        if (files.isEmpty()) {
            message("No patch files in File Browser");
            return;
        }
        String[] labels = new String[files.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = files.get(i).displayName;
        new ThemeAlertBuilder(host, R.style.LibraryDialogTheme).setTitle("Choose a patch file")
                .setItems(labels, (d, which) -> {
                    LibraryDb.LocalFile file = files.get(which);
                    importPatch(FileKinds.ext(file.storedName), () ->
                            new FileInputStream(PatchDocuments.library(app, file.storedName)));
                })
                .setNegativeButton("Cancel", null).show();
    }

    /**
     * The first choice sets the format (index 1 is MVR) and the second the target (index 1 is
     * USB).
     */
    private void exportFormat() {
        new ThemeAlertBuilder(host, R.style.LibraryDialogTheme).setTitle("Export patch")
                .setItems(new String[]{"MA2 layer XML", "MA3 MVR"}, (d, which) ->
                        new ThemeAlertBuilder(host, R.style.LibraryDialogTheme).setTitle("Export to")
                                .setItems(new String[]{"Device",
                                                ModuleNames.title(host, "usb") + "…"},
                                        (dialog, destination) -> prepareExport(which == 1, destination == 1))
                                .show()).show();
    }

    /**
     * The file name comes from the project name, or a default when untitled, plus .mvr or .xml,
     * and the rows are copied before the task runs.
     */
    private void prepareExport(boolean mvr, boolean usb) {
        List<Ma2Patch.Row> snapshot = new ArrayList<>(rows);
        String fileName = UsbExportJob.safeFileName(
                projectName.isEmpty() ? "lighting-assistant-patch" : projectName)
                + (mvr ? ".mvr" : ".xml");
        String type = mvr ? "application/zip" : "application/xml";
        background("Preparing export…", () -> {
            Map<String, byte[]> profiles = new HashMap<>();
            // MVR profiles are cached per export, keyed by the row's profile reference or else by
            // fixture and mode joined by a newline, so ten rows of the same fixture and mode look
            // the profile up once.
            byte[] bytes = mvr ? Ma3Patch.writeMvr(snapshot, row -> {
                String key = row.profile.isEmpty() ? row.fixture + "\n" + row.mode : row.profile;
                byte[] profile = profiles.get(key);
                if (profile != null) return profile;
                profile = row.profile.isEmpty()
                        ? catalogProfile(row) : PatchDocuments.profile(app, row.profile);
                profiles.put(key, profile);
                return profile;
            }) : Ma2Patch.write(snapshot).getBytes(StandardCharsets.UTF_8);
            // USB export refuses to start while a previous job's state is Prepared, Waiting,
            // Writing or Paused; otherwise it queues one item in the folder for the format and
            // opens the transfer screen.
            if (usb) {
                String state = UsbExportJob.prefs(app).getString("state", "");
                if (Arrays.asList("Prepared", "Waiting", "Writing", "Paused").contains(state))
                    throw new IOException("Resume or cancel the current export in USB transfer first");
                LibraryUsbPlan plan = new LibraryUsbPlan();
                plan.items.add(new LibraryUsbPlan.Item(fileName, mvr
                        ? "grandMA3/gma3_library/mvr" : "gma2/fixture_layers", type, bytes));
                UsbExportJob.preparePlan(app, "", plan);
                return () -> host.startActivity(UsbTransferActivity.open(host));
            }
            // A device export writes a cache temp file first, then on the UI thread drops any
            // earlier pending file and asks for a target document; fileResult copies the temp file
            // there.
            File temp = File.createTempFile("patch-export-", mvr ? ".mvr" : ".xml",
                    app.getCacheDir());
            PatchDocuments.write(temp, bytes);
            return () -> {
                clearExport();
                exportFile = temp.getName();
                host.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType(type)
                        .putExtra(Intent.EXTRA_TITLE, fileName), EXPORT);
            };
        });
    }

    /**
     * A width-1 generic dimmer gets the built-in profile. Otherwise, for each fixture whose
     * normalized label matches the row's fixture, three sources are tried in turn: the chart's
     * stored GDTF file, a builder mode with the same trimmed name ignoring case, exported as a
     * GDTF that holds only that mode, and any GDTF file owned by the fixture.
     */
    private byte[] catalogProfile(Ma2Patch.Row row) throws Exception {
        if (row.width == 1 && Ma2Patch.genericDimmer(row.fixture, row.mode))
            return Ma3Patch.genericDimmerProfile();
        try (LibraryDb db = new LibraryDb(app)) {
            for (LibraryDb.Fixture item : fixtures) {
                if (!normalize(label(item)).equals(normalize(row.fixture))) continue;
                ChartSources.Source source = ChartSources.get(db, item.id);
                List<LibraryDb.LocalFile> files = db.allFiles();
                if (source != null && !source.stored.isEmpty())
                    for (LibraryDb.LocalFile file : files)
                        if (file.storedName.equals(source.stored) && GdtfImport.isGdtf(file)) {
                            // 64 << 20 is 67,108,864, passed to read as the size argument. A
                            // profile counts only if it has the row's mode; if the mode check
                            // throws IOException, the next source is tried.
                            byte[] bytes = PatchDocuments.read(new FileInputStream(
                                    PatchDocuments.library(app, file.storedName)), 64 << 20);
                            try {
                                new Ma3Patch.Profile(bytes).mode(row.mode);
                                return bytes;
                            } catch (IOException ignored) {
                            }
                        }
                String project = db.builderProject(ChartSources.key(db, item.id));
                if (!project.isEmpty()) {
                    FixtureProject fixtureProject = new FixtureProject(new JSONObject(project));
                    for (JSONObject modeObject : FixtureProject.objects(fixtureProject.modes()))
                        if (modeObject.getString("name").trim().equalsIgnoreCase(row.mode.trim()))
                            return GdtfExport.build(LibraryUsbPlan.subset(fixtureProject,
                                    Collections.singleton(modeObject.getString("id")))).bytes;
                }
                for (LibraryDb.LocalFile file : files)
                    if (file.ownerId.equals(item.id) && GdtfImport.isGdtf(file)) {
                        byte[] bytes = PatchDocuments.read(new FileInputStream(
                                PatchDocuments.library(app, file.storedName)), 64 << 20);
                        try {
                            new Ma3Patch.Profile(bytes).mode(row.mode);
                            return bytes;
                        } catch (IOException ignored) {
                        }
                    }
            }
        }
        // Reached when no matching fixture yields a profile; the message names the fixture and
        // mode so the user knows what to add.
        throw new IOException("Add a matching GDTF profile or Builder mode for "
                + row.fixture + " · " + row.mode);
    }

    /**
     * For IMPORT the extension comes from the given name, or else from the provider's display
     * name. EXPORT is ignored unless a temp file is pending; it is copied in 32 KB chunks to the
     * chosen document opened with mode "wt", and the temp file is deleted whether or not the copy
     * succeeds.
     */
    void fileResult(int request, Uri uri, String name) {
        if (request == IMPORT)
            importPatch(FileKinds.ext(name == null ? fileName(uri) : name),
                    () -> host.getContentResolver().openInputStream(uri));
        if (request == EXPORT && !exportFile.isEmpty()) {
            String pending = exportFile;
            background("Writing patch…", () -> {
                File temp = new File(app.getCacheDir(), pending);
                try (InputStream input = new FileInputStream(temp);
                     OutputStream output = host.getContentResolver().openOutputStream(uri, "wt")) {
                    if (output == null) throw new IOException("Cannot open export file");
                    byte[] buffer = new byte[32768];
                    for (int read; (read = input.read(buffer)) != -1; )
                        output.write(buffer, 0, read);
                } finally {
                    temp.delete();
                }
                // exportFile is cleared only after a successful copy, on the UI thread.
                return () -> {
                    exportFile = "";
                    message("Patch exported");
                };
            });
        }
    }

    /**
     * The extension chooses the reader: lapatch unpacks a project, mvr reads an MVR and keeps its
     * embedded profiles, and anything else is read as XML and dispatched on its root tag, GMA3 or
     * not.
     */
    private void importPatch(String type, PatchInput input) {
        background("Importing patch…", () -> {
            List<Ma2Patch.Row> imported;
            try (InputStream stream = input.open()) {
                if (type.equals("lapatch"))
                    imported = PatchDocuments.unpack(app, stream);
                else if (type.equals("mvr"))
                    imported = Ma3Patch.readMvr(stream,
                            data -> PatchDocuments.keep(app, data));
                else {
                    String xml = Ma3Patch.utf8(FixtureProject.read(stream));
                    imported = FixtureProject.parse(xml).getDocumentElement().getTagName()
                            .equals("GMA3") ? Ma3Patch.readXml(xml) : Ma2Patch.read(xml);
                }
            }
            // Missing footprints are filled from the catalog while still on the worker thread;
            // merging happens on the UI thread, and a validation failure there leaves the patch
            // unchanged and shows the error.
            resolveModes(imported);
            return () -> {
                merge(imported);
                filter = "";
                render();
                message("Imported " + imported.size() + " fixtures");
            };
        });
    }

    /**
     * Deletes the pending temp file and forgets its name, so a later export or fileResult does not
     * use it.
     */
    void clearExport() {
        if (!exportFile.isEmpty()) {
            new File(app.getCacheDir(), exportFile).delete();
            exportFile = "";
        }
    }

    /**
     * Uses the provider's display name when the query returns a row, else the URI's last path
     * segment, else an empty string, which matches no known extension and so goes to the XML
     * branch.
     */
    private String fileName(Uri uri) {
        try (Cursor cursor = host.getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        }
        return uri.getLastPathSegment() == null ? "" : uri.getLastPathSegment();
    }

    /**
     * Runs one task at a time: a second call while busy is dropped. The task runs on a thread
     * named "patch-files"; busy is cleared on the UI thread on success and failure alike, and
     * results or errors are skipped when the activity is finishing or destroyed.
     */
    private void background(String message, Task task) {
        if (busy) return;
        busy = true;
        message(message);
        new Thread(() -> {
            try {
                UiResult result = task.run();
                host.runOnUiThread(() -> {
                    busy = false;
                    if (!host.isFinishing() && !host.isDestroyed())
                        try {
                            result.apply();
                        } catch (Exception applyError) {
                            message(applyError.getMessage());
                        }
                });
            } catch (Exception error) {
                host.runOnUiThread(() -> {
                    busy = false;
                    if (!host.isFinishing() && !host.isDestroyed())
                        message(error.getMessage());
                });
            }
        }, "patch-files").start();
    }

    /**
     * Builds a lookup from normalized "fixture name + mode name" to a catalog row, keyed under
     * both the fixture's bare name and its maker-plus-name label. A key reached by a different
     * fixture, mode or width is set to null as ambiguous and stays null, so for example two
     * makers' "Spot" fixtures that share a "Standard" mode of different widths resolve neither.
     */
    private void resolveModes(List<Ma2Patch.Row> imported) {
        Map<String, Ma2Patch.Row> modeRows = new HashMap<>();
        try (LibraryDb db = new LibraryDb(host)) {
            for (LibraryDb.Fixture item : fixtures) {
                List<Mode> found;
                // A fixture whose modes cannot be read is left out of the lookup instead of
                // stopping the import.
                try {
                    found = modes(db, item);
                } catch (Exception ignored) {
                    continue;
                }
                for (Mode mode : found)
                    for (String name : new String[]{item.name, label(item)}) {
                        String key = normalize(name + " " + mode.name);
                        Ma2Patch.Row candidate = new Ma2Patch.Row("", label(item),
                                mode.name, 0, 0, 0, mode.width);
                        // With an empty maker the bare name and the label are the same key with an
                        // identical candidate, so the entry is kept rather than marked ambiguous.
                        if (!modeRows.containsKey(key)) modeRows.put(key, candidate);
                        else {
                            Ma2Patch.Row previous = modeRows.get(key);
                            if (previous != null && (!previous.fixture.equals(candidate.fixture)
                                    || !previous.mode.equals(candidate.mode)
                                    || previous.width != candidate.width))
                                modeRows.put(key, null);
                        }
                    }
            }
        }
        // Only rows with width 0 are replaced; the new row keeps the imported layer, IDs, address,
        // name, guid and profile, but takes the catalog's fixture label, mode name and width.
        for (int i = 0; i < imported.size(); i++) {
            Ma2Patch.Row row = imported.get(i);
            if (row.width == 0) {
                Ma2Patch.Row resolved = modeRows.get(normalize(row.fixture + " " + row.mode));
                if (resolved != null)
                    imported.set(i, new Ma2Patch.Row(row.layer, resolved.fixture, resolved.mode,
                            row.fixtureId, row.channelId, row.address, resolved.width,
                            row.name, row.guid, row.profile));
            }
        }
    }

    /**
     * Lower-cases the name and strips every character that is not a letter or digit, so "Robin-600
     * LED" and "robin 600led" both become "robin600led".
     */
    private static String normalize(String name) {
        return name.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]", "");
    }

    /**
     * The trim removes the leading space when the maker is empty.
     */
    private static String label(LibraryDb.Fixture item) {
        return (item.maker + " " + item.name).trim();
    }

    /**
     * A blank or non-numeric field throws an error built from the field's content description,
     * which patch shows in the status line.
     */
    private static int integer(EditText field) {
        try {
            return Integer.parseInt(field.getText().toString().trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Enter " + field.getContentDescription());
        }
    }

    private Button button(String text) {
        Button button = UiKit.button(host, text);
        button.setAllCaps(false);
        button.setTextSize(13);
        button.setMaxLines(2);
        button.setMinWidth(0);
        button.setPadding(dp(6), 0, dp(6), 0);
        return button;
    }

    /**
     * Only the start address allows a decimal point, for values written like the "1.001" shown in
     * it; the other fields take digits only.
     */
    private EditText field(LinearLayout parent, String label, String hint,
                           boolean decimal, int id) {
        LinearLayout column = UiKit.column(host);
        column.addView(UiKit.text(host, label, 12, UiKit.MUTED));
        EditText editor = UiKit.input(host, label, hint);
        editor.setId(id);
        editor.setInputType((decimal ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0)
                | InputType.TYPE_CLASS_NUMBER);
        editor.setSelectAllOnFocus(true);
        column.addView(editor, new LinearLayout.LayoutParams(-1, dp(44)));
        addWeighted(parent, column, -2);
        return editor;
    }

    /**
     * A negative height is passed through as a layout constant (the -2 used here is wrap-content),
     * and any other value is taken as dp. Every child after the first gets a 6 dp left margin.
     */
    private void addWeighted(LinearLayout parent, View child, int height) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                height >= 0 ? dp(height) : height, 1);
        if (parent.getChildCount() > 0) params.leftMargin = dp(6);
        parent.addView(child, params);
    }

    /**
     * Exceptions without a message arrive here as null and show the generic failure text.
     */
    private void message(String value) {
        status.setText(value == null ? "Patch operation failed" : value);
    }

    private int dp(int value) {
        return UiKit.dp(host, value);
    }

    /**
     * A mode name with its channel footprint; toString gives the label used on the mode button and
     * in the mode dialog, for example "Standard · 25 ch".
     */
    private static final class Mode {
        final String name;
        final int width;

        Mode(String name, int width) {
            this.name = name;
            this.width = width;
        }

        @Override
        public String toString() {
            return name + " · " + width + " ch";
        }
    }
}
