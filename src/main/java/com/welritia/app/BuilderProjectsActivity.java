/*
 * Shows fixture-builder projects and library files from LibraryDb in one searchable list, with two
 * tabs that pick which set is shown. refresh loads both sets on a single background thread, then
 * swaps them into fields on the UI thread. Each swap is guarded by the generation token, so only
 * the newest load is applied. fill and fillFiles filter those fields by the search text and hand
 * rows to SearchResultsList. Creating, importing and opening files also run on the worker, saving
 * through LibraryDb before launching FixtureBuilderActivity with the project key. Tab, query and
 * scroll position survive recreation through the saved instance state.
 */
package com.welritia.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class BuilderProjectsActivity extends ThemedActivity {
    /**
     * One row of the projects tab, built in refresh from a stored project. owner stays null when
     * no fixture is linked. active is a comma-joined list of fixture names, or an empty string
     * when none use the project. notes and version come from optString, so they are empty strings
     * rather than null when absent.
     */
    static final class Entry {
        String key;
        String name;
        String maker;
        String owner;
        String status;
        String notes;
        String version;
        String active;
    }
    /**
     * All background jobs run one at a time in submit order, so a reload, an install and a file
     * open never run at the same moment.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * These three lists are replaced whole on the UI thread by refresh, never edited in place, so
     * fill always sees one consistent snapshot.
     */
    private List<Entry> entries = new ArrayList<>();
    private List<LibraryDb.LocalFile> libraryFiles = new ArrayList<>();
    /**
     * Ids of library files that passed both BuilderProjects.canOpen and isEditableFile; only these
     * rows get a click handler.
     */
    private Set<Long> editableFiles = new HashSet<>();
    private SearchResultsList list;
    private EditText search;
    private Button projectsTab;
    private Button filesTab;
    private boolean showLibraryFiles;
    /**
     * A value of -1 means no scroll restore is pending. A saved position makes it 0 or more, and
     * the next refresh uses it once and clears it.
     */
    private int restoreScroll = -1;
    private int restoreOffset;
    /**
     * Set while a library file is being converted to a project, so repeated taps don't start a
     * second conversion.
     */
    private boolean openingFile;
    // Bumped on every reload and on destroy so stale background results are ignored.
    private int generation;

    @Override protected void attachBaseContext(Context base) {
        // Wraps the base context with L10n before the activity resolves any resources.
        super.attachBaseContext(L10n.wrap(base));
    }

    @Override public void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);
        if (instanceState != null) {
            // The position default of 0 still makes restoreScroll non-negative. As a result, the
            // first refresh after recreation jumps to the saved row instead of reading the freshly
            // built list.
            restoreScroll = instanceState.getInt("position", 0);
            restoreOffset = instanceState.getInt("offset", 0);
            showLibraryFiles = instanceState.getBoolean("library_files");
        }
        getWindow().setStatusBarColor(UiKit.BG);
        getWindow().setNavigationBarColor(UiKit.BG);
        // From API 30 the window draws behind the system bars. The inset listener below then pads
        // the root so the content clears them.
        if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
        LinearLayout root = UiKit.column(this);
        root.setBackgroundColor(UiKit.BG);
        root.setPadding(UiKit.dp(this, 16), UiKit.dp(this, 8), UiKit.dp(this, 16), UiKit.dp(this, 8));
        // Adds the bar insets to the 8dp base padding. For example, a 24px status bar gives a top
        // padding of 24 plus dp(8). On API 30+ the cutout and IME insets are included, so the
        // bottom padding also lifts the list above the keyboard.
        root.setOnApplyWindowInsetsListener((v, inset) -> {
            int top = inset.getSystemWindowInsetTop();
            int bottom = inset.getSystemWindowInsetBottom();
            if (Build.VERSION.SDK_INT >= 30) {
                Insets cutoutAdjusted = inset.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                top = cutoutAdjusted.top;
                bottom = cutoutAdjusted.bottom;
            }
            v.setPadding(UiKit.dp(this, 16), top + UiKit.dp(this, 8),
                    UiKit.dp(this, 16), bottom + UiKit.dp(this, 8));
            return inset;
        });
        setContentView(root);
        LinearLayout header = UiKit.row(this);
        Button back = UiKit.icon(this, R.drawable.ic_back, getString(R.string.ui_back_f6dab));
        header.addView(back);
        back.setOnClickListener(v -> finish());
        TextView title = UiKit.text(this, ModuleNames.title(this, "builder"), 19, UiKit.TEXT);
        title.setPadding(UiKit.dp(this, 12), 0, 0, 0);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button create = UiKit.icon(this, R.drawable.ic_plus, getString(R.string.builder_new));
        UiKit.addAction(header, create);
        create.setOnClickListener(v -> createProject());
        Button importProject = UiKit.icon(this, R.drawable.ic_import, getString(R.string.builder_import));
        UiKit.addAction(header, importProject);
        root.addView(header);
        importProject.setOnClickListener(v -> importProject());
        LinearLayout sources = UiKit.row(this);
        projectsTab = UiKit.button(this, "Projects");
        filesTab = UiKit.button(this, "Library files");
        LinearLayout.LayoutParams sourceWidth = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        sourceWidth.rightMargin = UiKit.dp(this, 8);
        sources.addView(projectsTab, sourceWidth);
        sources.addView(filesTab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams sourceMargin = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sourceMargin.topMargin = UiKit.dp(this, 12);
        root.addView(sources, sourceMargin);
        projectsTab.setOnClickListener(v -> selectTab(false));
        filesTab.setOnClickListener(v -> selectTab(true));
        // The saved query is set when the input is created, before the TextWatcher is attached.
        // This keeps fill from running against the still-empty lists.
        search = UiKit.input(this, getString(R.string.project_search),
                instanceState == null ? "" : instanceState.getString("query", ""));
        LinearLayout.LayoutParams filter = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        filter.topMargin = filter.bottomMargin = UiKit.dp(this, 16);
        root.addView(search, filter);
        list = new SearchResultsList(this);
        root.addView(list, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Each keystroke refilters the in-memory lists only; nothing is reloaded from the
        // database.
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                fill();
            }
            @Override public void afterTextChanged(Editable editable) {}
        });
        // Must run after the tabs and the search field exist, since it styles both buttons and
        // sets the field's hint.
        updateTabs();    }

    /**
     * The offset is the pixel top of the first visible child, often negative when scrolled. It
     * lets the restore land mid-row instead of snapping to a row edge.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("library_files", showLibraryFiles);
        outState.putString("query", search.getText().toString());
        outState.putInt("position", list.getFirstVisiblePosition());
        outState.putInt("offset", list.getChildCount() == 0 ? 0 : list.getChildAt(0).getTop());
        super.onSaveInstanceState(outState);
    }

    @Override protected void onResume() {
        super.onResume();
        // Reloads every time the activity comes back to the front, which picks up changes made in
        // FixtureBuilderActivity or the options dialogs.
        refresh();
    }

    @Override protected void onDestroy() {
        // Bumping generation makes any UI callbacks still queued drop their results. shutdownNow
        // interrupts the running job, which the load loops check.
        generation++;
        worker.shutdownNow();
        super.onDestroy();
    }

    private void refresh() {
        // Claims a new token. A later refresh or onDestroy changes generation, so this load's
        // results are then discarded.
        int token = ++generation;
        // Position and offset are captured before list.message replaces the rows, since after that
        // the visible children no longer reflect the user's scroll.
        int position = restoreScroll >= 0 ? restoreScroll : list.getFirstVisiblePosition();
        int offset = restoreScroll >= 0 ? restoreOffset : list.getChildCount() == 0
                ? 0 : list.getChildAt(0).getTop();
        restoreScroll = -1;
        list.message(getString(R.string.project_loading));
        worker.submit(() -> {
            try (LibraryDb db = new LibraryDb(getApplicationContext())) {
                List<LibraryDb.LocalFile> files = new ArrayList<>();
                Set<Long> editable = new HashSet<>();
                // Only files grouped as "Libraries" are kept. Editability also needs
                // isEditableFile, which reads the stored file from disk, so it stays on this
                // thread.
                for (LibraryDb.LocalFile file : db.allFiles()) {
                    // Returns without touching the UI when shutdownNow has interrupted the worker.
                    if (Thread.currentThread().isInterrupted()) return;
                    if (!FileKinds.group(file).equals("Libraries")) continue;
                    files.add(file);
                    if (BuilderProjects.canOpen(file) && isEditableFile(file)) editable.add(file.id);
                }
                List<LibraryDb.Fixture> fixtures = db.fixtures();
                Map<String, String> fixtureNames = new HashMap<>();
                Map<String, List<String>> activeCharts = new HashMap<>();
                // fixtureNames maps a fixture id to "maker name" trimmed; an empty maker and the
                // name "Spot" give "Spot". activeCharts groups fixture names under their
                // ChartSources key, so one project key can list several fixtures.
                for (LibraryDb.Fixture fixture : fixtures) {
                    fixtureNames.put(fixture.id, (fixture.maker + " " + fixture.name).trim());
                    activeCharts.computeIfAbsent(ChartSources.key(db, fixture.id),
                            ignored -> new ArrayList<>()).add(fixture.name);
                }
                List<Entry> rows = new ArrayList<>();
                for (String key : db.builderProjectKeys()) {
                    if (Thread.currentThread().isInterrupted()) return;
                    // A project whose stored text is not valid JSON throws here. That aborts the
                    // whole load, and the catch below shows the message in place of the list.
                    FixtureProject project = new FixtureProject(new JSONObject(db.builderProject(key)));
                    LibraryIdentity identity = LibraryIdentity.from(project);
                    Entry entry = new Entry();
                    entry.key = key;
                    entry.name = identity.name;
                    entry.maker = identity.maker;
                    // Looks up the owner first with the project key as a fixture id, then through
                    // the builder-file owner link. If neither matches, owner stays null and the
                    // row reads as independent.
                    entry.owner = fixtureNames.get(key);
                    if (entry.owner == null) {
                        entry.owner = fixtureNames.get(db.builderFileOwnerForProject(key));
                    }
                    entry.status = identity.detail();
                    JSONObject library = LibraryWorkflow.read(project);
                    entry.notes = library.optString("notes");
                    entry.version = library.optString("version");
                    // Two fixtures "A" and "B" on this key give "A, B"; no fixtures give "".
                    entry.active = String.join(", ",
                            activeCharts.getOrDefault(key, Collections.emptyList()));
                    rows.add(entry);
                }
                runOnUiThread(() -> {
                    // Skipped if the activity is gone or a newer refresh has started, so an older,
                    // slower load cannot overwrite newer data.
                    if (isDestroyed() || token != generation) return;
                    entries = rows;
                    libraryFiles = files;
                    editableFiles = editable;
                    fill();
                    // Posted so the selection runs after the list has laid out the new rows. The
                    // token is checked again because another refresh may start in between.
                    list.post(() -> {
                        if (token == generation) list.setSelectionFromTop(position, offset);
                    });
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    if (!isDestroyed() && token == generation) {
                        list.message(exception.getMessage());
                    }
                });
            }
        });
    }

    /**
     * Returns true only when the stored copy under filesDir/library exists and is either GDTF or
     * text whose prefix holds both the "<GMA3" and "<FixtureType" markers. A missing file or a
     * read error gives false.
     */
    private boolean isEditableFile(LibraryDb.LocalFile file) {
        File stored = new File(new File(getFilesDir(), "library"), file.storedName);
        if (!stored.isFile()) return false;
        if (GdtfImport.isGdtf(file)) return true;
        try {
            String prefix = FileKinds.prefix(stored);
            return prefix.contains("<GMA3") && prefix.contains("<FixtureType");
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Builds one space-joined search text per entry from name, maker, status, notes, version and
     * owner, with a null owner adding nothing. CatalogSearch.containsTerms then decides whether
     * the query matches that text.
     */
    private void fill() {
        if (showLibraryFiles) {
            fillFiles();
            return;
        }
        List<SearchResultsList.Item> rows = new ArrayList<>();
        String query = search.getText().toString();
        for (Entry entry : entries) {
            if (CatalogSearch.containsTerms(query, entry.name + " " + entry.maker + " "
                    + entry.status + " " + entry.notes + " " + entry.version + " "
                    + (entry.owner == null ? "" : entry.owner))) {
                rows.add(new SearchResultsList.Item(0,
                        8, view -> projectRow(view, entry)));
            }
        }
        // With no rows, tells "no projects at all" (entries empty) apart from "none match the
        // query".
        if (rows.isEmpty()) {
            rows.add(SearchResultsList.text(this, getString(entries.isEmpty()
                    ? R.string.project_empty : R.string.project_no_matches), false));
        }
        list.rows(rows);
    }

    /**
     * SearchResultsList may pass back an earlier row. A LinearLayout is reused after clearing its
     * children, so no labels from the previous entry remain.
     */
    private View projectRow(View convertView, Entry entry) {
        LinearLayout row = convertView instanceof LinearLayout
                ? (LinearLayout) convertView : UiKit.row(this);
        row.removeAllViews();
        row.setBackground(UiKit.surface(this, UiKit.PANEL, UiKit.LINE, 12));
        row.setPadding(UiKit.dp(this, 12), UiKit.dp(this, 8), UiKit.dp(this, 8), UiKit.dp(this, 8));
        LinearLayout labels = UiKit.column(this);
        // The title adds the version after a dot when one is set, for example "Spot · 1.2".
        labels.addView(UiKit.text(this,
                entry.name + (entry.version.isEmpty() ? "" : " · " + entry.version),
                15, UiKit.TEXT));
        labels.addView(UiKit.text(this, entry.status, 12, UiKit.ACCENT));
        if (!entry.active.isEmpty()) {
            labels.addView(UiKit.text(this, "Active chart: " + entry.active, 11, UiKit.ACCENT));
        }
        // Notes made only of whitespace are hidden. Longer notes are cut to two lines with an
        // ellipsis.
        if (!entry.notes.trim().isEmpty()) {
            TextView note = UiKit.text(this, entry.notes, 12, UiKit.MUTED);
            note.setMaxLines(2);
            note.setEllipsize(TextUtils.TruncateAt.END);
            labels.addView(note);
        }
        labels.addView(UiKit.text(this, entry.owner == null
                        ? getString(R.string.project_independent)
                        : getString(R.string.project_fixture_link, entry.owner),
                11, UiKit.MUTED));
        row.addView(labels, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The label block and the more button are separate click targets: tapping the text opens
        // the project, tapping the icon opens the options.
        labels.setOnClickListener(view -> open(entry.key, false, false));
        labels.setMinimumHeight(UiKit.dp(this, 48));
        Button more = UiKit.icon(this, R.drawable.ic_more, getString(R.string.project_options));
        row.addView(more);
        more.setOnClickListener(view -> options(entry));
        return row;
    }

    /**
     * Uses request code 1, so a result asking to show files is handled in onActivityResult.
     */
    private void open(String key, boolean create, boolean importProject) {
        startActivityForResult(new Intent(this, FixtureBuilderActivity.class)
                        .putExtra("fixture_id", key)
                        .putExtra("create_project", create)
                        .putExtra("import_project", importProject), 1);
    }

    /**
     * Asks for maker and name in a dialog. An empty name sets a field error and keeps the dialog
     * open, while the maker may be left empty. The attribute template is read from assets on the
     * worker, and install then saves and opens the new project.
     */
    private void createProject() {
        LinearLayout dialog = UiKit.column(this);
        EditText maker = UiKit.labeled(this, dialog, getString(R.string.ui_manufacturer_5b33c), "");
        EditText name = UiKit.labeled(this, dialog, getString(R.string.standalone_fixture_name), "");
        Button create = UiKit.button(this, getString(R.string.builder_new));
        dialog.addView(create);
        Dialog window = BuilderVersionsDialog.owned(this, getString(R.string.builder_new), dialog);
        create.setOnClickListener(view -> {
            String fixtureName = name.getText().toString().trim();
            if (fixtureName.isEmpty()) {
                name.setError(getString(R.string.ui_enter_a_name_629b7));
                return;
            }
            String manufacturer = maker.getText().toString().trim();
            window.dismiss();
            worker.execute(() -> {
                try (InputStream input = getAssets().open("builder-attributes.xml")) {
                    install(FixtureProject.create(manufacturer, fixtureName,
                            new String(FixtureProject.read(input), StandardCharsets.UTF_8)));
                } catch (Exception exception) {
                    runOnUiThread(() -> showError(exception));
                }
            });
        });
    }

    /**
     * Both choices start a picker with request code 41, so onActivityResult treats a device file
     * and a USB transfer the same way.
     */
    private void importProject() {
        new ThemeAlertBuilder(this, R.style.LibraryDialogTheme)
                .setTitle("Import MA3 XML or GDTF")
                .setItems(new String[]{"From device", ModuleNames.title(this, "usb") + "…"}, (dialog, which) -> {
                    if (which == 0) {
                        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                                .setType("*/*")
                                .addCategory(Intent.CATEGORY_OPENABLE), 41);
                    } else {
                        startActivityForResult(UsbTransferActivity.receive(this, "builder"), 41);
                    }
                }).show();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Request 1 returns from FixtureBuilderActivity. A show_files flag there jumps to the
        // Files section and passes libraries_only along.
        if (request == 1 && data != null && data.getBooleanExtra("show_files", false)) {
            openFiles(data.getBooleanExtra("libraries_only", false));
        }
        // Only a successful request 41 that carries a content URI goes on to import.
        if (request != 41 || result != RESULT_OK || data == null || data.getData() == null) return;
        Uri source = data.getData();
        worker.execute(() -> {
            try (InputStream input = getContentResolver().openInputStream(source)) {
                // The raw bytes are read and converted on the worker. The resulting project is
                // then handed to the UI thread, because the GDTF notice may need a dialog.
                FixtureProject project = GdtfDocument.read(getApplicationContext(),
                        FixtureProject.read(input));
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    // Install is submitted back to the worker, so the database write leaves the UI
                    // thread even when it runs from the confirm dialog's callback.
                    Runnable install = () -> worker.execute(() -> {
                        try {
                            install(project);
                        } catch (Exception exception) {
                            runOnUiThread(() -> showError(exception));
                        }
                    });
                    // Projects that carry a gdtf_import_notice are saved only after the user
                    // confirms; others are saved right away.
                    if (project.data.has("gdtf_import_notice")) {
                        GdtfImport.confirm(this, install);
                    } else {
                        install.run();
                    }
                });
            } catch (Exception exception) {
                runOnUiThread(() -> showError(exception));
            }
        });
    }

    /**
     * Runs on the worker. Each call makes a new key, so importing the same file twice creates two
     * projects. The builder opens only if the activity is still alive, and errors go to the
     * caller.
     */
    private void install(FixtureProject project) throws Exception {
        String key = LibraryDb.newBuilderKey();
        try (LibraryDb db = new LibraryDb(getApplicationContext())) {
            db.saveBuilderProject(key, project.data.toString());
        }
        runOnUiThread(() -> {
            if (!isFinishing() && !isDestroyed()) open(key, false, false);
        });
    }

    /**
     * Drops the toast when the activity is finishing or destroyed, since background failures can
     * arrive after the user has left.
     */
    private void showError(Exception exception) {
        if (!isFinishing() && !isDestroyed()) {
            Toast.makeText(this, exception.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Every option dismisses the sheet before acting. Dialogs that change the project receive
     * refresh as a callback so the list reloads afterwards.
     */
    private void options(Entry entry) {
        LinearLayout dialog = UiKit.column(this);
        Dialog window = BuilderVersionsDialog.owned(this, entry.name, dialog);
        Button usb = UiKit.button(this, ModuleNames.title(this, "usb") + "…");
        dialog.addView(usb);
        usb.setOnClickListener(view -> {
            window.dismiss();
            startActivity(UsbTransferActivity.open(this).putExtra("project_key", entry.key));
        });
        Button details = UiKit.button(this, "Library details…");
        dialog.addView(details);
        details.setOnClickListener(view -> {
            window.dismiss();
            LibraryDetails.show(this, entry.key, this::refresh);
        });
        Button workflow = UiKit.button(this, "Status / issues");
        dialog.addView(workflow);
        workflow.setOnClickListener(view -> {
            window.dismiss();
            LibraryWorkflow.show(this, entry.key, this::refresh);
        });
        Button publish = UiKit.button(this, "Publish chart version…");
        dialog.addView(publish);
        publish.setOnClickListener(view -> {
            window.dismiss();
            LibraryWorkflow.publishChart(this, entry.key,
                    entry.name + (entry.version.isEmpty() ? "" : " · " + entry.version),
                    this::refresh);
        });
        action(dialog, R.string.project_open, () -> {
            window.dismiss();
            open(entry.key, false, false);
        });
        action(dialog, "Save to Files…", () -> {
            window.dismiss();
            // Uses request code 1 as well, so a show_files result from publishing also switches to
            // the Files section.
            startActivityForResult(new Intent(this, FixtureBuilderActivity.class)
                    .putExtra("fixture_id", entry.key)
                    .putExtra("publish_project", true), 1);
        });
        action(dialog, R.string.project_checkpoints, () -> {
            window.dismiss();
            BuilderVersionsDialog.show(this, entry.key, this::refresh);
        });
        // Prefills the name as "<name> copy". The database work runs on the click's thread. On
        // failure the naming dialog stays open with the error on the field.
        action(dialog, R.string.project_duplicate, () -> {
            window.dismiss();
            LinearLayout root = UiKit.column(this);
            EditText name = UiKit.labeled(this, root, getString(R.string.standalone_fixture_name),
                    entry.name + " copy");
            Button create = UiKit.button(this, getString(R.string.project_duplicate));
            root.addView(create);
            Dialog naming = BuilderVersionsDialog.owned(this,
                    getString(R.string.project_duplicate), root);
            RenameInput.keyboard(naming);
            RenameInput.select(name, false);
            create.setOnClickListener(view -> {
                try (LibraryDb db = new LibraryDb(this)) {
                    String key = BuilderProjects.duplicate(db, entry.key, name.getText().toString());
                    naming.dismiss();
                    open(key, false, false);
                } catch (Exception exception) {
                    name.setError(exception.getMessage());
                }
            });
        });
        action(dialog, R.string.project_remove, () -> {
            window.dismiss();
            new ThemeAlertBuilder(this, R.style.LibraryDialogTheme)
                    .setTitle(R.string.project_remove)
                    .setMessage(R.string.project_remove_help)
                    .setNegativeButton(R.string.builder_cancel, null)
                    .setPositiveButton(R.string.project_remove, (confirm, which) -> {
                        try (LibraryDb db = new LibraryDb(this)) {
                            // Deletes the project through BuilderProjects, then removes its draft
                            // keyed by the project key from the builder drafts preferences, then
                            // reloads the list.
                            BuilderProjects.deleteLibrary(this, entry.key, false);
                            getSharedPreferences("fixture_builder_drafts_v1", MODE_PRIVATE)
                                    .edit().remove(entry.key).apply();
                            refresh();
                        } catch (Exception exception) {
                            Toast.makeText(this, exception.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }).show();
        });
    }

    /**
     * Adds a full-width button with an 8dp top margin that runs the given action. This overload
     * takes a string resource; the one below takes literal text.
     */
    private void action(LinearLayout parent, int label, Runnable runnable) {
        Button button = UiKit.button(this, getString(label));
        LinearLayout.LayoutParams spacing = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        spacing.topMargin = UiKit.dp(this, 8);
        parent.addView(button, spacing);
        button.setOnClickListener(view -> runnable.run());
    }

    private void selectTab(boolean files) {
        // Selecting the tab that is already shown does nothing, which keeps the scroll position. A
        // real switch refills the list and jumps to the top.
        if (showLibraryFiles == files) return;
        showLibraryFiles = files;
        updateTabs();
        fill();
        list.setSelection(0);
    }

    private void updateTabs() {
        UiKit.tabState(projectsTab, !showLibraryFiles);
        UiKit.tabState(filesTab, showLibraryFiles);
        // The hint doubles as the content description, so screen readers announce which set the
        // search filters.
        String hint = showLibraryFiles ? "Search library files" : getString(R.string.project_search);
        search.setHint(hint);
        search.setContentDescription(hint);
    }

    /**
     * Matches the query against each file's display name and owner label. When no row is added it
     * shows the empty or no-match text, depending on whether any library files exist at all.
     */
    private void fillFiles() {
        List<SearchResultsList.Item> rows = new ArrayList<>();
        String query = search.getText().toString();
        for (LibraryDb.LocalFile file : libraryFiles) {
            if (CatalogSearch.containsTerms(query, file.displayName + " " + file.ownerLabel)) {
                rows.add(new SearchResultsList.Item(1,
                        8,
                        view -> fileRow(view, file)));
            }
        }
        if (rows.isEmpty()) {
            rows.add(SearchResultsList.text(this, libraryFiles.isEmpty()
                    ? "No library files in Files" : "No matching library files", false));
        }
        list.rows(rows);
    }

    /**
     * The recycled row's click listener is cleared first. Otherwise a row reused for a read-only
     * file would still open the editable file it showed before.
     */
    private View fileRow(View convertView, LibraryDb.LocalFile file) {
        LinearLayout row = convertView instanceof LinearLayout
                ? (LinearLayout) convertView : UiKit.column(this);
        row.removeAllViews();
        row.setOnClickListener(null);
        row.setBackground(UiKit.feedback(this, UiKit.PANEL));
        row.setPadding(UiKit.dp(this, 12), UiKit.dp(this, 8), UiKit.dp(this, 12), UiKit.dp(this, 8));
        row.setMinimumHeight(UiKit.dp(this, 48));
        LinearLayout top = UiKit.row(this);
        top.addView(UiKit.text(this, file.displayName, 15, UiKit.TEXT),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button more = UiKit.icon(this, R.drawable.ic_more, "File options " + file.displayName);
        UiKit.addAction(top, more);
        row.addView(top);
        more.setOnClickListener(view -> new ThemeAlertBuilder(this, R.style.LibraryDialogTheme)
                .setTitle(file.displayName)
                .setItems(new String[]{"Download", ModuleNames.title(this, "usb") + "…"}, (dialog, which) -> {
                    if (which == 0) {
                        // Download saves the stored copy from filesDir/library through
                        // FileDownloads, under its display name and MIME type.
                        FileDownloads.save(this, new File(new File(getFilesDir(), "library"),
                                file.storedName), file.displayName, file.mime);
                    } else {
                        startActivity(UsbTransferActivity.open(this).putExtra("file_id", file.id));
                    }
                }).show());
        boolean editable = editableFiles.contains(file.id);
        // The status line reads "Open as project" or "File only", followed by the owner label when
        // that label is not empty.
        String status = editable ? "Open as project" : "File only";
        row.addView(UiKit.text(this, file.ownerLabel.isEmpty() ? status
                : status + " · " + file.ownerLabel, 12, UiKit.MUTED));
        if (editable) row.setOnClickListener(view -> openLibraryFile(file));
        return row;
    }

    /**
     * A GDTF file needs the import confirmation before it is converted; other files go straight to
     * conversion.
     */
    private void openLibraryFile(LibraryDb.LocalFile file) {
        if (GdtfImport.isGdtf(file)) {
            GdtfImport.confirm(this, () -> openLibraryFileConfirmed(file));
            return;
        }
        openLibraryFileConfirmed(file);
    }

    private void openLibraryFileConfirmed(LibraryDb.LocalFile file) {
        // openingFile is set before the job is queued and cleared on the UI thread on both the
        // success and the error path. Only one conversion is in flight, and taps during it are
        // ignored.
        if (openingFile) return;
        openingFile = true;
        worker.execute(() -> {
            try (LibraryDb db = new LibraryDb(getApplicationContext())) {
                // Converts the library file into a builder project and returns its key, which then
                // opens in the builder if the activity is still alive.
                String key = BuilderProjects.openFile(getApplicationContext(), db, file);
                runOnUiThread(() -> {
                    openingFile = false;
                    if (!isFinishing() && !isDestroyed()) open(key, false, false);
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    openingFile = false;
                    showError(exception);
                });
            }
        });
    }
    private void action(LinearLayout parent, String label, Runnable runnable) {
        Button button = UiKit.button(this, label);
        LinearLayout.LayoutParams spacing = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        spacing.topMargin = UiKit.dp(this, 8);
        parent.addView(button, spacing);
        button.setOnClickListener(view -> runnable.run());
    }

    /**
     * Opens MainActivity at its library section and passes libraries_only through, using request
     * code 2.
     */
    private void openFiles(boolean librariesOnly) {
        startActivityForResult(new Intent(this, MainActivity.class)
                        .putExtra("open_section", "library")
                        .putExtra("libraries_only", librariesOnly), 2);
    }
}
