/*
 * Edits a fixture project that is stored as JSON in LibraryDb under the key held in fixture.
 * onCreate loads that project and a per-key editor draft from SharedPreferences. render() then
 * rebuilds the whole screen, and fill() turns the selected mode's nodes or channels into rows for
 * the list adapter. Most edits open a form through form()/showForm(), whose Edit lambda mutate()
 * applies to a deep copy that it validates, stores and keeps the old JSON of as a one-step undo.
 * Selection, collapsed nodes and the open form live in fields that saveSession() writes after
 * nearly every change, so a recreated activity can reopen the same form. Slow work (publishing,
 * import, export, deletion, restores) runs on threads that set busy and report back through
 * runOnUiThread, while publication checks run on a single-thread executor guarded by a generation
 * counter.
 */
package com.welritia.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FixtureBuilderActivity extends ThemedActivity {
    /**
     * Request codes for startActivityForResult, matched in onActivityResult; the GDTF conversion
     * screen is started and matched with the literal 605 rather than a constant.
     */
    private static final int IMPORT = 601;
    private static final int EXPORT = 602;
    private static final int IMPORT_ATTRIBUTES = 603;
    private static final int RANGES = 604;
    /**
     * Opened in onCreate and closed in onDestroy; background workers open their own LibraryDb on
     * the application context instead of using this instance from another thread.
     */
    private LibraryDb db;
    /**
     * One JSON string per project key holding mode, node, view, geometry toggle, collapsed ids and
     * the open form; the standalone-creation dialog also keeps its half-typed maker and name here.
     */
    private SharedPreferences drafts;
    /**
     * Null until a project is stored for the key; render() stops after the empty-state buttons in
     * that case, so the methods reached from the full UI can rely on it being set.
     */
    private FixtureProject project;
    /**
     * Storage key of the open project; installIndependent can switch it to a freshly generated
     * key, which is why the saved instance state records it.
     */
    private String fixture;
    /**
     * False shows the selection tree, true the geometry tree; toggling resets the selected node
     * and collapsed set because the two trees are built from different structures.
     */
    private boolean geometryView = false;
    /**
     * view is either "structure" or "channels"; filter is matched by CatalogSearch in fill() and
     * is reset to "" whenever the mode, tab or node changes.
     */
    private String selectedMode = "", selectedNode = "", view = "structure", filter = "";
    /**
     * JSON of the project before the most recent edit, giving one level of undo; "" means nothing
     * to undo and also disables the undo button in render() and enableTree().
     */
    private String undo = "";
    /**
     * Absolute path of a staged cache file waiting for the CREATE_DOCUMENT result; it survives
     * recreation through the instance state and is deleted on cancel or after copying.
     */
    private String pendingExport = "";
    /**
     * The open form as {kind, target, mode, values}; kept in the draft so restorePending() can
     * rebuild the same dialog with the same typed values after the activity is recreated.
     */
    private JSONObject pending;
    /**
     * Every dialog opened through dialog() or showForm() is added here and removed by its dismiss
     * listener, so onDestroy and the attribute import can close all that remain.
     */
    private Dialog openDialog;
    private final Set<Dialog> dialogs = new HashSet<>();
    /**
     * A single worker means at most one publication check runs at a time; refreshPublicationStatus
     * cancels the previous task before submitting a new one.
     */
    private final ExecutorService publicationWorker =
            Executors.newSingleThreadExecutor();
    private StatusLed publicationLed;
    private LinearLayout root, header;
    private ListView list;
    private BaseAdapter adapter;
    /**
     * Rows shown by the adapter, rebuilt by fill(); in the channel view it can contain one
     * synthetic {"heading": true} row that the adapter reports as disabled.
     */
    private final List<JSONObject> rows = new ArrayList<>();
    /**
     * Ids of tree nodes whose children are hidden; persisted in the draft, and fill() removes
     * ancestors of the selected node so the selection is always visible.
     */
    private final Set<String> collapsed = new HashSet<>();
    /**
     * The channel-fields widget of the last parameter form; the attribute picker notifies it of
     * the new attribute and the "Next" action reads its offsets.
     */
    private BuilderChannelFields activeChannelFields;
    /**
     * Set while background work runs; form(), menu(), mutate(), the pickers and the save paths
     * return early while it is true.
     */
    private boolean busy = false;
    private boolean restoring = false;
    /**
     * While true, leave() defers finishing and status-check results are dropped so they cannot
     * overwrite the "saving" text; cleared on the save thread's UI callback.
     */
    private boolean savingXml = false;
    private boolean leaveAfterSave = false;
    /**
     * Set after a successful library delete so neither saveSession nor onPause writes state for a
     * key that no longer has a project.
     */
    private boolean projectDeleted = false;
    private Button saveFileButton;
    private TextView publicationStatus;
    private Future<?> publicationTask;
    /**
     * Each check stores ++publicationGeneration and applies its result only if the counter is
     * unchanged; saves, deletes and onDestroy bump it to discard checks already running.
     */
    private int publicationGeneration;

    private String t(int id) { return getString(id); }
    private int dp(int value) { return UiKit.dp(this, value); }
    private LinearLayout col() { return UiKit.column(this); }
    private LinearLayout row() { return UiKit.row(this); }
    private TextView text(String value, int sp, int color) { return UiKit.text(this, value, sp, color); }
    /**
     * Sizes 0 and above are taken as dp, negative ones pass through as layout constants (-1 match
     * parent, -2 wrap content). Width 1 marks gap() spacers, which are left fixed.
     */
    private LinearLayout.LayoutParams lp(int width, int height) {
        // Let fixed-height controls grow to fit text at large font scales.
        if (width != 1 && height >= 44 && height <= 52
                && getResources().getConfiguration().fontScale > 1.3f) {
            // Example: lp(-1, 48) at font scale 1.5 becomes match-parent by wrap-content instead
            // of 48dp; at scale 1.2 it stays 48dp.
            height = -2;
        }
        return new LinearLayout.LayoutParams(
                width >= 0 ? dp(width) : width, height >= 0 ? dp(height) : height);
    }
    /**
     * Vertical spacing is an empty view of the given dp height, 1dp wide.
     */
    private void gap(LinearLayout parent, int height) { parent.addView(new View(this), lp(1, height)); }
    private void hint(LinearLayout parent, String value) {
        TextView view = text(value, 13, UiKit.MUTED);
        view.setLineSpacing(dp(4), 1);
        parent.addView(view);
        gap(parent, 12);
    }
    /**
     * Adds a full-width button followed by an 8dp gap; clicks go through safe() so a runtime
     * exception from the action becomes a toast instead of a crash. The button is returned so
     * callers can adjust it.
     */
    private Button action(LinearLayout parent, String label, Runnable onClick) {
        Button button = UiKit.button(this, label);
        parent.addView(button, lp(-1, -2));
        gap(parent, 8);
        button.setOnClickListener(v -> safe(onClick));
        return button;
    }
    /**
     * Lets lambdas throw checked exceptions (JSON, IO); safe() and checked() both route any
     * exception to error() as a toast.
     */
    private interface Checked { void run() throws Exception; }
    private void safe(Runnable action) { try { action.run(); } catch (Exception error) { error(error); } }
    private void checked(Checked action) { try { action.run(); } catch (Exception error) { error(error); } }
    /**
     * When the exception has no message, its simple class name is shown instead, e.g. an
     * unexplained NumberFormatException still yields a readable toast.
     */
    private void error(Exception error) {
        toast(t(R.string.builder_error) +
                (error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage()));
    }
    private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }

    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(L10n.wrap(base));
    }

    /**
     * Resolves the key, closes at once if its owner is gone, sets up edge-to-edge layout and back
     * handling, loads the project and draft, renders, and posts at most one follow-up action
     * requested by the intent.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        db = new LibraryDb(this);
        String requested = getIntent().getStringExtra("fixture_id");
        // A saved key wins over the intent extra because installIndependent may have switched to a
        // new key after launch.
        fixture = saved == null ? requested : saved.getString("project_key", requested);
        if (fixture == null) fixture = "__builder_workspace__";
        // Close when the requested owner no longer exists.
        if (!db.builderOwnerExists(fixture)) { finish(); return; }
        // Opened only after the owner check, so an early finish leaves drafts null, which
        // saveSession tests for.
        drafts = getSharedPreferences("fixture_builder_drafts_v1", MODE_PRIVATE);
        getWindow().setStatusBarColor(UiKit.BG);
        getWindow().setNavigationBarColor(UiKit.BG);
        // From API 30 the window draws behind the system bars, and the insets listener below
        // supplies the padding instead.
        if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
        // On API 33+ back gestures go through this callback to leave(); older versions reach
        // leave() through onBackPressed.
        if (Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher()
                .registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                        this::leave);
        root = col();
        root.setBackgroundColor(UiKit.BG);
        root.setPadding(dp(16), dp(8), dp(16), dp(8));
        // Padding is recomputed from the bars, display cutout and, on API 30+, the keyboard, so
        // the list shrinks above the keyboard. Example: a top inset of 24px gives top padding 24px
        // plus 8dp.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            int top, bottom;
            if (Build.VERSION.SDK_INT >= 30) {
                Insets safe = insets.getInsets(WindowInsets.Type.systemBars() |
                        WindowInsets.Type.displayCutout() |
                        WindowInsets.Type.ime());
                top = safe.top;
                bottom = safe.bottom;
            } else {
                top = insets.getSystemWindowInsetTop();
                bottom = insets.getSystemWindowInsetBottom();
            }
            view.setPadding(dp(16), top + dp(8), dp(16), bottom + dp(8));
            return insets;
        });
        setContentView(root);
        try {
            // An empty string means no stored project, leaving project null and the empty-state UI
            // shown.
            String stored = db.builderProject(fixture);
            if (!stored.isEmpty()) {
                project = new FixtureProject(new JSONObject(stored));
                // When recover reports a change to the loaded project, it is written back at once
                // so the repaired JSON is what later reads see.
                if (GdtfDocument.recover(this, db, project)) {
                    db.saveBuilderProject(fixture, project.data.toString());
                }
            }
            // The default "{}" makes every opt* lookup below fall back to its default for a key
            // with no draft.
            JSONObject draft = new JSONObject(drafts.getString(fixture, "{}"));
            geometryView = draft.optBoolean("geometry_view", false);
            selectedMode = draft.optString("mode");
            selectedNode = draft.optString("node");
            view = draft.optString("view", "structure");
            // A stored view value of "parameters" is mapped to "channels", so such drafts still
            // open the channel tab.
            if (view.equals("parameters")) view = "channels";
            JSONArray saved_collapsed = draft.optJSONArray("collapsed");
            if (saved_collapsed != null)
                for (int i = 0; i < saved_collapsed.length(); i++)
                    collapsed.add(saved_collapsed.getString(i));
            // A pending form in the draft is reopened below through restorePending, including
            // after recreation.
            pending = draft.optJSONObject("pending");
            // Intent mode and view apply only on a fresh launch with no pending form, so restored
            // state is never overridden by the launching intent.
            if (saved == null && pending == null && getIntent().hasExtra("mode_id")) {
                selectedMode = getIntent().getStringExtra("mode_id");
                selectedNode = "";
                filter = "";
                view = getIntent().getStringExtra("view") == null
                        ? "channels" : getIntent().getStringExtra("view");
            }
            // Restores the staged export path so the CREATE_DOCUMENT result can still find its
            // file after recreation.
            if (saved != null) pendingExport = saved.getString("export", "");
            render();
            // The checks run in order and only the first match is posted, so it runs after the
            // first layout. Creating and importing need no project, publishing and adding a mode
            // need one, and a pending form is restored even after recreation.
            if (saved == null && project == null && getIntent().getBooleanExtra("create_project", false))
                root.post(this::newProject);
            else if (saved == null && project == null && getIntent().getBooleanExtra("import_project", false))
                root.post(this::pickImport);
            else if (saved == null && project != null && getIntent().getBooleanExtra("publish_project", false))
                root.post(() -> checked(this::saveToFilesMenu));
            else if (pending != null && project != null) root.post(() -> checked(this::restorePending));
            else if (saved == null && project != null && getIntent().getBooleanExtra("add_mode", false))
                root.post(() -> form("mode", ""));
        } catch (Exception exception) {
            // Any failure while loading, parsing or recovering the stored project toasts the error
            // and closes the screen.
            error(exception);
            finish();
        }
    }

    /**
     * Returns the selected mode id to the caller when a project exists. While a save runs,
     * finishing is deferred to the save's UI callback through leaveAfterSave.
     */
    private void leave() {
        if (project != null) setResult(RESULT_OK, new Intent().putExtra("mode_id", selectedMode));
        if (savingXml) { leaveAfterSave = true; return; }
        finish();
    }

    @Override
    public void onBackPressed() {
        leave();
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        outState.putString("project_key", fixture);
        outState.putString("export", pendingExport);
        saveSession();
        super.onSaveInstanceState(outState);
    }

    /**
     * The draft is written before pausing; the project's first identity value is recorded for
     * continue-work, and any failure there is ignored so pausing never fails.
     */
    @Override protected void onPause() {
        saveSession();
        if (project != null && !projectDeleted) {
            try {
                String[] identity = project.identity();
                ContinueWork.remember(this, "builder", fixture, identity[0]);
            } catch (Exception ignored) {
            }
        }
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Invalidates any publication check result still to be posted, then interrupts the worker.
        publicationGeneration++;
        publicationWorker.shutdownNow();
        // Iterates over a copy because each dismiss listener removes its dialog from the set.
        for (Dialog dialog : new ArrayList<>(dialogs)) dialog.dismiss();
        db.close();
        super.onDestroy();
    }

    private void saveSession() {
        // No draft is written before onCreate has opened drafts or after the project was deleted.
        if (drafts == null || projectDeleted) return;
        try {
            JSONObject saved = new JSONObject().put("mode", selectedMode).put("node", selectedNode)
                    .put("view", view).put("geometry_view", geometryView)
                    .put("collapsed", new JSONArray(collapsed));
            if (pending != null) saved.put("pending", pending);
            // Commit synchronously so the draft is stored before returning.
            if (!drafts.edit().putString(fixture, saved.toString()).commit())
                throw new IOException("Could not save editor draft");
        } catch (Exception exception) {
            error(exception);
        }
    }

    /**
     * Returns the selected mode or, when the id is unknown or "", the first mode, updating
     * selectedMode as a side effect. Returns null with no project or no modes. Example: after a
     * mode is deleted and selectedMode is reset to "", the first remaining mode becomes selected.
     */
    private JSONObject mode() throws Exception {
        if (project == null || project.modes().length() == 0) return null;
        for (JSONObject mode : FixtureProject.objects(project.modes()))
            if (mode.getString("id").equals(selectedMode)) return mode;
        JSONObject first = project.modes().getJSONObject(0);
        selectedMode = first.getString("id");
        return first;
    }

    /**
     * Root is taken as the first entry of orderedNodes; a mode with no nodes makes get(0) throw.
     */
    private String rootNode(JSONObject mode) throws Exception {
        return project.orderedNodes(mode).get(0).getString("id");
    }

    private interface Choice { void chosen(String value) throws Exception; }
    private interface Edit { void run(FixtureProject proposal, JSONObject mode) throws Exception; }
    private interface Pick { void picked(String node) throws Exception; }

    /**
     * Rebuilds everything from scratch: header, then either the empty state, the no-mode state, or
     * mode chips, restriction banner, tabs, toolbar and list. Every state change calls it again,
     * so views are never updated in place.
     */
    private void render() throws Exception {
        root.removeAllViews();
        header = col();
        root.addView(header, lp(-1, -2));
        LinearLayout top = row();
        Button back = UiKit.icon(this, R.drawable.ic_back,
                t(R.string.builder_close));
        top.addView(back, lp(48, 48));
        back.setOnClickListener(v -> leave());
        LinearLayout title = col();
        title.setPadding(dp(8), 0, dp(8), 0);
        top.addView(title, new LinearLayout.LayoutParams(
                0, -2, 1));
        String titleText = ModuleNames.title(this, "builder");
        String manufacturer = "";
        // The title shows identity[0], with the library workflow version appended when set, and
        // identity[1] feeds the subtitle.
        if (project != null) {
            String[] identity = project.identity();
            titleText = identity[0];
            manufacturer = identity[1];
            JSONObject workflow = project.data.optJSONObject("library_workflow");
            if (workflow != null && !workflow.optString("version").isEmpty())
                titleText += " · " + workflow.optString("version");
        }
        TextView titleView = text(titleText, 17, UiKit.TEXT);
        titleView.setMaxLines(2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        title.addView(titleView, lp(-1, -2));
        if (project != null) {
            TextView subtitle = text(ModuleNames.title(this, "builder")
                            + (manufacturer.trim().isEmpty()
                            ? "" : " · " + manufacturer),
                    11, UiKit.MUTED);
            subtitle.setMaxLines(1);
            subtitle.setEllipsize(TextUtils.TruncateAt.END);
            title.addView(subtitle, lp(-1, -2));
        }
        if (project != null) {
            Button undoButton = UiKit.icon(this,
                    R.drawable.ic_undo, t(R.string.builder_undo));
            undoButton.setTag("builder_undo");
            UiKit.addAction(top, undoButton);
            // Disabled while busy or when no undo snapshot exists, and dimmed to 35% alpha to show
            // it.
            undoButton.setEnabled(!busy && !undo.isEmpty());
            undoButton.setAlpha(undoButton.isEnabled() ? 1f : .35f);
            undoButton.setOnClickListener(v -> checked(this::undoLastEdit));

            saveFileButton = UiKit.icon(this,
                    R.drawable.ic_save,
                    t(R.string.builder_save_file));
            UiKit.addAction(top, saveFileButton);
            saveFileButton.setEnabled(!busy);
            saveFileButton.setOnClickListener(v -> checked(this::saveToFilesMenu));
        }
        Button menu = UiKit.icon(this, R.drawable.ic_more, t(R.string.builder_menu));
        UiKit.addAction(top, menu);
        menu.setEnabled(!busy);
        menu.setOnClickListener(v -> menu());
        header.addView(top);
        gap(header, 8);
        if (project == null) {
            hint(header, t(R.string.builder_empty));
            action(header, t(R.string.builder_new), this::newProject);
            action(header, t(R.string.builder_import), this::pickImport);
            return;
        }
        // Recreated on every render; refreshPublicationStatus captures the current instance, so
        // results for a replaced view are written to a detached TextView.
        publicationStatus = text("", 11, UiKit.MUTED);
        publicationStatus.setTag("builder_publication_status");
        publicationStatus.setMaxLines(3);
        LinearLayout publicationRow = UiKit.row(this);
        publicationLed = new StatusLed(this);
        publicationLed.setTag("builder_status_led");
        LinearLayout.LayoutParams dotParams = lp(16, 24);
        dotParams.rightMargin = dp(8); publicationRow.addView(publicationLed, dotParams);
        publicationRow.addView(publicationStatus, new LinearLayout.LayoutParams(0, -2, 1));
        header.addView(publicationRow, lp(-1, -2));
        gap(header, 8);
        refreshPublicationStatus();
        JSONObject mode = mode();
        if (mode == null) {
            hint(header, t(R.string.builder_no_modes));
            action(header, t(R.string.builder_add_mode), () -> form("mode", ""));
            return;
        }
        // In the selection view a geometry node id is mapped to the part that owns it; an id
        // without an owner clears the selection to show all parts.
        if (!geometryView && !selectedNode.isEmpty())
            selectedNode = new SelectionStructure(project, mode).owners
                    .getOrDefault(selectedNode, "");

        HorizontalScrollView modeScroll = new HorizontalScrollView(this);
        modeScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout modeRow = row();
        modeScroll.addView(modeRow);
        header.addView(modeScroll, lp(-1, -2));
        // Chips follow BuilderProjection.sortedModes; the selected chip is scrolled into view
        // after layout, leaving 12dp of the previous chip visible, never past the start.
        for (JSONObject item : BuilderProjection.sortedModes(project)) {
            final String id = item.getString("id");
            Button chip = UiKit.modeChip(this, item.getString("name"),
                    id.equals(selectedMode));
            modeRow.addView(chip, UiKit.modeChipSize(this, chip));
            if (id.equals(selectedMode))
                modeScroll.post(() -> modeScroll.scrollTo(
                        Math.max(0, chip.getLeft() - dp(12)), 0));
            chip.setOnClickListener(v -> checked(() -> {
                selectedMode = id;
                selectedNode = "";
                filter = "";
                saveSession();
                render();
            }));
        }
        gap(header, 12);
        // A non-empty restriction list marks the mode as protected; the banner text depends on
        // whether the mode is unchanged from its original or range patching is supported, and
        // tapping it lists the reasons.
        if (!project.modeRestrictions(mode).isEmpty()) {
            TextView warning = text(t(project.originalModeUnchanged(mode)
                            || NativeRangePatch.uiSupported(mode)
                            ? R.string.builder_readonly_mode
                            : R.string.builder_unexportable_mode),
                    12, UiKit.MUTED);
            warning.setPadding(dp(8), dp(8), dp(8), dp(8));
            warning.setMinHeight(dp(48));
            warning.setBackground(UiKit.feedback(this, UiKit.PANEL));
            warning.setTag("builder_mode_restriction");
            warning.setOnClickListener(v -> checked(() -> showModeRestrictions(mode)));
            header.addView(warning, lp(-1, -2));
            gap(header, 8);
        }
        LinearLayout tabs = row();
        // Switching tabs also clears the search filter and saves the draft before rebuilding.
        for (String tab : new String[]{"structure", "channels"}) {
            Button button = UiKit.button(this, t(tab.equals("structure")
                    ? R.string.builder_structure : R.string.builder_channels));
            UiKit.tabState(button, tab.equals(view));
            LinearLayout.LayoutParams button_params = new LinearLayout.LayoutParams(
                    0, -2, 1);
            button_params.rightMargin = tab.equals("structure") ? dp(8) : 0;
            tabs.addView(button, button_params);
            button.setOnClickListener(v -> checked(() -> {
                view = tab; filter = ""; saveSession(); render();
            }));
        }
        Button geometry = UiKit.icon(this,
                geometryView ? R.drawable.ic_cube : R.drawable.ic_list,
                geometryView ? "Geometry view" : "Selection view");
        geometry.setTag("builder_view_toggle");
        geometry.setTooltipText(geometryView
                ? "Geometry · tap for Selection"
                : "Selection · tap for Geometry");
        if (Build.VERSION.SDK_INT >= 30) geometry.setStateDescription(
                geometryView ? "Geometry" : "Selection");
        UiKit.addAction(tabs, geometry);
        // Toggling clears the selection and collapsed set because node ids from one tree need not
        // fit the other.
        geometry.setOnClickListener(v ->
                checked(() -> { geometryView = !geometryView; selectedNode = ""; collapsed.clear(); saveSession(); render(); }));
        header.addView(tabs);
        gap(header, 8);
        LinearLayout toolbar = row();
        // Virtual channels are parameters with an empty offsets array. Example: 10 parameters, 2
        // without offsets, footprint 24 gives "All parts · 24 DMX · 2 virtual".
        int virtual = 0;
        for (JSONObject parameter : FixtureProject.objects(mode.getJSONArray("parameters")))
            if (parameter.getJSONArray("offsets").length() == 0) virtual++;
        // With a selected node the badge shows its path (geometry path or selection path, by view)
        // and label; otherwise the mode summary.
        String toolbar_text = selectedNode.isEmpty()
                ? (geometryView ? t(R.string.builder_all_nodes) : "All parts")
                + " · " + project.footprint(mode)
                + " DMX · " + virtual + " virtual"
                : (geometryView
                ? project.path(mode, selectedNode)
                : new SelectionStructure(project, mode).path(selectedNode)) + "  "
                + FixtureProject.find(mode.getJSONArray("nodes"), selectedNode).getString("label");
        TextView badge = text(toolbar_text, 13, UiKit.MUTED);
        toolbar.addView(badge, new LinearLayout.LayoutParams(0, -2, 1));
        badge.setMinHeight(dp(48));
        badge.setMaxLines(2);
        badge.setEllipsize(TextUtils.TruncateAt.END);
        badge.setContentDescription(toolbar_text);
        badge.setGravity(Gravity.CENTER_VERTICAL);
        // Tapping the badge opens the node chooser with an "all" entry, which picks "" and widens
        // the list again.
        badge.setOnClickListener(v -> checked(() -> chooseNode(mode, "",
                node -> { selectedNode = node; filter = ""; saveSession(); render(); }, true)));
        Button add = UiKit.icon(this, R.drawable.ic_plus, t(view.equals("structure")
                ? R.string.builder_add_child : R.string.builder_add_channel));
        UiKit.addAction(toolbar, add);
        // Adding channels is hidden on restricted modes; in the structure tab the button remains.
        if (view.equals("channels") && !project.modeRestrictions(mode).isEmpty())
            add.setVisibility(View.GONE);
        add.setEnabled(!busy);
        // Adding a child in the structure tab first switches to the geometry view, then opens the
        // form under the selected node or, with none selected, under the root.
        add.setOnClickListener(v -> checked(() -> {
            if (view.equals("structure") && !geometryView) {
                geometryView = true;
                saveSession();
                render();
            }
            form(view.equals("structure") ? "node" : "parameter",
                    selectedNode.isEmpty() ? rootNode(mode) : selectedNode);
        }));
        if (view.equals("channels")) {
            Button bulk = UiKit.icon(this, R.drawable.ic_select, t(R.string.bulk_title));
            UiKit.addAction(toolbar, bulk);
            if (!project.modeRestrictions(mode).isEmpty()) bulk.setVisibility(View.GONE);
            bulk.setEnabled(!busy);
            // The bulk dialog saves on its own and returns the stored project, so undo is cleared
            // rather than pointing at a state it did not record.
            bulk.setOnClickListener(v -> checked(() -> BulkChannelsDialog.show(this,
                    fixture, project, mode, selectedNode,
                    saved -> { project = saved; undo = ""; pending = null; saveSession(); render(); })));
        }
        header.addView(toolbar);
        gap(header, 8);
        gap(header, 12);
        // The channel table's column heading sits in the fixed header, above the scrolling list.
        if (view.equals("channels")) header.addView(channelHeading(), lp(-1, -2));

        list = new ListView(this);
        list.setDivider(new ColorDrawable(UiKit.LINE));
        list.setDividerHeight(view.equals("structure") ? 0 : dp(1));
        list.setSelector(new ColorDrawable(UiKit.PANEL2));
        list.setBackgroundColor(UiKit.BG);
        // Weight 1 with zero height makes the list take the remaining space under the header.
        root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        // Views are built fresh for each position and convertView is not reused; heading rows are
        // disabled so they cannot be clicked.
        adapter = new BaseAdapter() {
            @Override public int getCount() { return rows.size(); }
            @Override public Object getItem(int position) { return rows.get(position); }
            @Override public long getItemId(int position) { return position; }
            @Override public boolean isEnabled(int position) {
                return !rows.get(position).optBoolean("heading"); }
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                JSONObject item = rows.get(position);
                try {
                    if (view.equals("structure")) {
                        String node = item.getString("id");
                        return new BuilderTreeRow(FixtureBuilderActivity.this, item,
                                () -> checked(() -> {
                                    // Set.add returns false when the id is already collapsed, in
                                    // which case it is removed, so one callback toggles either
                                    // way; fill() refreshes rows without rebuilding the header.
                                    if (!collapsed.add(node)) collapsed.remove(node);
                                    saveSession();
                                    fill();
                                }),
                                () -> checked(() -> { if (geometryView)
                                    nodeMenu(node);
                                else selectionMenu(node); }),
                                () -> { if (geometryView) form("node", node);
                                else checked(() -> selectionMenu(node)); });
                    }
                    return channelRow(item);
                } catch (Exception error) {
                    // A row that fails to build is replaced by its error message rather than
                    // breaking the whole list.
                    return text(error.getMessage(), 13, UiKit.MUTED);
                }
            }
        };
        TextView empty = text(t(R.string.builder_no_channels_here), 14, UiKit.MUTED);
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(dp(16), dp(24), dp(16), dp(24));
        root.addView(empty, lp(-1, -2));
        list.setEmptyView(empty);
        list.setAdapter(adapter);
        // A plain tap opens the same menu as the row's menu action: node menus in the structure
        // tab, the channel menu otherwise.
        list.setOnItemClickListener((parent, row_view, position, id) -> {
            JSONObject item = rows.get(position);
            checked(() -> {
                if (view.equals("structure")) { if (geometryView) nodeMenu(item.getString("id")); else selectionMenu(item.getString("id")); }
                else parameterMenu(item.getString("id"));
            });
        });
        fill();
    }


    /**
     * Shows whether the saved library file matches the working copy, plus where the project is
     * used. The check runs on the worker and posts back only if still current and no save is
     * running.
     */
    private void refreshPublicationStatus() {
        if (project == null || publicationStatus == null) return;
        final int generation = ++publicationGeneration;
        // The project is serialised on the UI thread, and the worker parses its own copies, so
        // later edits cannot change what it reads.
        final String snapshot = project.data.toString();
        final String key = fixture;
        final Context context = getApplicationContext();
        final TextView status = publicationStatus;
        publicationLed.set(StatusLed.State.WORKING, "Checking saved file");
        status.setText(getString(
                R.string.builder_project_status,
                t(R.string.builder_xml_checking)));
        // Cancelling with interruption stops the previous check early; its result would be dropped
        // anyway by the generation test.
        if (publicationTask != null) publicationTask.cancel(true);
        publicationTask = publicationWorker.submit(() -> {
            StatusLed.State dotState = StatusLed.State.IDLE;
            String statusText;
            // The worker opens its own database and closes it when the check ends.
            try (LibraryDb database = new LibraryDb(context)) {
                BuilderPublication.State published = BuilderPublication.state(
                        context, database, key, new FixtureProject(new JSONObject(snapshot)));
                // LED mapping: CURRENT gives READY, UNAVAILABLE gives ERROR, and CHANGED or no
                // file gives ATTENTION.
                dotState = published == BuilderPublication.State.CURRENT
                        ? StatusLed.State.READY
                        : published == BuilderPublication.State.UNAVAILABLE
                        ? StatusLed.State.ERROR : StatusLed.State.ATTENTION;
                String publication = context.getString(published
                        == BuilderPublication.State.CURRENT
                        ? R.string.builder_xml_current
                        : published == BuilderPublication.State.CHANGED
                        ? R.string.builder_xml_changed
                        : published == BuilderPublication.State.UNAVAILABLE
                        ? R.string.builder_xml_unavailable
                        : R.string.builder_xml_none);
                FixtureProject prepared = new FixtureProject(
                        new JSONObject(snapshot));
                LibraryDb.LocalFile saved =
                        BuilderLibraryFiles.managed(database, key, prepared);
                // A current managed GDTF file, or an active GDTF document, replaces the XML
                // wording with GDTF wording for the same four states.
                if (saved != null && published == BuilderPublication.State.CURRENT
                        && GdtfImport.isGdtf(saved)) publication = "GDTF up to date";
                if (GdtfDocument.active(prepared)) {
                    publication = published == BuilderPublication.State.CURRENT
                            ? "GDTF up to date"
                            : published == BuilderPublication.State.CHANGED
                            ? "GDTF has unpublished changes"
                            : published == BuilderPublication.State.UNAVAILABLE
                            ? "Saved GDTF unavailable"
                            : "GDTF working copy · not published";
                }
                LibraryIdentity identity =
                        LibraryIdentity.from(prepared);
                // Counts chart fixtures whose source key resolves to this project. Example: 3
                // matches append " · Active for 3 fixtures", 1 gives " fixture", 0 appends
                // nothing.
                int uses = 0;
                for (LibraryDb.Fixture chart : database.fixtures())
                    if (ChartSources.key(database, chart.id).equals(key)) uses++;
                statusText = identity.detail() + (uses > 0
                        ? " · Active for " + uses + (uses == 1 ? " fixture" : " fixtures") : "")
                        + "\n" + publication;
            } catch (Exception ignored) {
                // Any failure shows the generic unknown text with an ERROR LED.
                statusText = context.getString(
                        R.string.builder_xml_unknown);
                dotState = StatusLed.State.ERROR;
            }
            final String finalStatusText = statusText;
            final StatusLed.State finalState = dotState;
            // Only the newest check may update the status, and not while a save runs.
            runOnUiThread(() -> {
                // Discards the result after the activity ends, when a newer check was started, or
                // while a save is writing its own status.
                if (isFinishing() || isDestroyed()
                        || generation != publicationGeneration
                        || savingXml) return;
                status.setText(getString(
                        R.string.builder_project_status, finalStatusText));
                publicationLed.set(finalState, finalStatusText);
            });
        });
    }

    /**
     * Lists every restriction separated by blank lines, with help text chosen by the same test as
     * the render() banner, and offers to add a new editable mode instead.
     */
    private void showModeRestrictions(JSONObject mode) throws Exception {
        LinearLayout content = col();
        hint(content, String.join("\n\n", project.modeRestrictions(mode)));
        hint(content, t(project.originalModeUnchanged(mode)
                || NativeRangePatch.uiSupported(mode)
                ? R.string.builder_readonly_help
                : R.string.builder_unexportable_help));
        Dialog dialog = dialog(t(R.string.builder_mode_limits), content);
        action(content, t(R.string.builder_add_mode),
                () -> { dialog.dismiss(); form("mode", ""); });
        action(content, t(R.string.ui_close_4ae50), dialog::dismiss);
    }

    /**
     * Returns true for a null or unrestricted mode; otherwise it shows the restrictions dialog and
     * returns false so the caller stops.
     */
    private boolean permitsModeEdits(JSONObject mode) throws Exception {
        if (mode == null || project.modeRestrictions(mode).isEmpty()) return true;
        showModeRestrictions(mode);
        return false;
    }

    /**
     * Rebuilds rows for the current tab, keeping only items within the selected node's branch that
     * match the filter, then notifies the adapter.
     */
    private void fill() throws Exception {
        rows.clear();
        JSONObject mode = mode();
        if (mode == null) return;
        boolean structure = view.equals("structure");
        // Walks from the selected node's parent up to the root (empty parent) and expands each
        // ancestor; the draft is saved only if something was actually expanded.
        if (structure && !selectedNode.isEmpty()) {
            String parent = FixtureProject.find(mode.getJSONArray("nodes"), selectedNode).getString("parent");
            boolean opened = false;
            while (!parent.isEmpty()) { opened |= collapsed.remove(parent);
                parent = FixtureProject.find(mode.getJSONArray("nodes"), parent).getString("parent"); }
            if (opened) { saveSession(); }
        }
        boolean heading_added = false;
        int stripe = 0;
        // Structure rows come from the geometry or selection tree, both hiding collapsed children;
        // channel rows come from the channel projection.
        List<JSONObject> collection = structure
                ? geometryView
                ? BuilderProjection.tree(project, mode, collapsed)
                : BuilderProjection.selectionTree(project, mode, collapsed)
                : BuilderProjection.channels(project, mode, geometryView);
        for (JSONObject item : collection) {
            String node = item.getString(structure ? "id" : "node");
            // With a node selected, rows that project.descendant does not place under it are
            // dropped.
            if (!selectedNode.isEmpty() && !project.descendant(mode, node, selectedNode)) continue;
            // The searchable text for a channel is its attribute, address, owner label and owner
            // path; for a node it is its label and path, so either can be found by typing part of
            // the path.
            String text_value = (structure ? item.getString("label")
                    : item.getString("attribute") + " " + item.optInt("address")
                            + " " + FixtureProject.find(mode.getJSONArray("nodes"), node).getString("label"))
                    + " " + project.path(mode, node);
            if (!CatalogSearch.containsTerms(filter, text_value)) continue;
            // A single heading row goes before the first channel whose address is 0 that passes
            // the filters; later address-0 channels get no further heading.
            if (!structure && item.getInt("address") == 0 && !heading_added) {
                rows.add(new JSONObject().put("heading", true));
                heading_added = true;
            }
            // Stripes count only channel rows, so alternate shading is unaffected by the heading
            // row or filtered-out items.
            if (!structure) item.put("stripe", stripe++);
            rows.add(item);
        }
        // Adapter is null only before render() has created one.
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    private LinearLayout channelHeading() { return ChannelTable.heading(this); }

    private View channelRow(JSONObject item) throws Exception {
        return ChannelTable.row(this, item);
    }

    /**
     * Joins offsets in stored order, e.g. [5, 6] gives "5, 6"; an empty array gives the localized
     * virtual label.
     */
    private String addressLabel(JSONObject parameter) throws Exception {
        JSONArray offsets = parameter.getJSONArray("offsets");
        if (offsets.length() == 0) return t(R.string.builder_virtual);
        List<String> values = new ArrayList<>();
        for (int i = 0; i < offsets.length(); i++) values.add(String.valueOf(offsets.getInt(i)));
        return String.join(", ", values);
    }

    /**
     * Restores the snapshot taken before the last edit, then clears undo, selection, pending form
     * and collapsed nodes and re-renders.
     */
    private void undoLastEdit() throws Exception {
        if (busy || project == null || undo.isEmpty()) return;
        FixtureProject previous = new FixtureProject(new JSONObject(undo));
        // For the same project guid, the current saved_xml and origin_file records are carried
        // into the restored copy, so undoing an edit does not roll back records of files already
        // saved.
        if (previous.data.getString("guid").equals(project.data.getString("guid"))) {
            for (String key : new String[]{"saved_xml", "origin_file"})
                if (project.data.has(key))
                    previous.data.put(key, new JSONObject(project.data.getJSONObject(key).toString()));
        }
        db.saveBuilderProject(fixture, previous.data.toString());
        project = previous; undo = ""; selectedNode = ""; pending = null; collapsed.clear(); saveSession(); render();
    }

    /**
     * Builds the overflow menu grouped into Library, Channels, Modes, Transfer and Project
     * sections; with no project only New and Import are offered.
     */
    private void menu() {
        if (busy) return;
        checked(() -> {
            LinearLayout content = col();
            Dialog dialog = dialog(t(R.string.builder_menu), content);
            menuCategory(content, "Library");
            menuPair(content, t(R.string.builder_new), () -> {
                dialog.dismiss(); newProject();
            }, t(R.string.builder_import), () -> {
                dialog.dismiss(); pickImport();
            });
            if (project == null) { return; }
            menuPair(content, "Library details…", () -> {
                dialog.dismiss();
                // The details, workflow and versions dialogs save through the database themselves,
                // so their callbacks reload the project from storage before rendering.
                LibraryDetails.show(this, fixture, () -> checked(() -> {
                    project = new FixtureProject(new JSONObject(db.builderProject(fixture)));
                    render();
                }));
            }, "Library status / issues", () -> {
                dialog.dismiss();
                LibraryWorkflow.show(this, fixture, () -> checked(() -> {
                    project = new FixtureProject(new JSONObject(db.builderProject(fixture)));
                    render();
                }));
            });
            menuPair(content, "Save to Files…", () -> {
                dialog.dismiss(); checked(this::saveToFilesMenu);
            }, t(R.string.project_checkpoints), () -> {
                dialog.dismiss();
                // A checkpoint can replace the whole project, so undo, mode, node, pending form
                // and collapsed ids are all reset.
                BuilderVersionsDialog.show(this, fixture, () -> checked(() -> {
                    project = new FixtureProject(new JSONObject(db.builderProject(fixture)));
                    undo = ""; selectedNode = ""; selectedMode = "";
                    pending = null; collapsed.clear(); saveSession(); render();
                }));
            });
            menuCategory(content, "Channels");
            menuPair(content, ModuleNames.title(this, "dictionary") + "…", () -> {
                dialog.dismiss(); FunctionDictionaryDialog.show(this);
            }, t(R.string.attribute_import), () -> {
                dialog.dismiss(); pickAttributeImport();
            });
            menuCategory(content, "Modes");
            JSONObject selected = mode();
            menuPair(content, t(R.string.builder_add_mode), () -> {
                dialog.dismiss(); form("mode", "");
            }, selected == null ? null : "Copy mode…", () -> {
                dialog.dismiss(); form("copyMode", selectedMode);
            });
            if (selected != null)
                action(content, ModuleNames.title(this, "bench"), () -> {
                    dialog.dismiss();
                    saveSession();
                    startActivity(new Intent(this,
                            DmxBenchActivity.class)
                            .putExtra("project_key", fixture)
                            .putExtra("mode_id",
                                    selected.optString("id")));
                });
            if (selected != null)
                menuPair(content, t(R.string.builder_rename_mode), () -> {
                    dialog.dismiss(); form("renameMode", selectedMode);
                }, t(R.string.builder_delete_mode), () -> {
                    // Deleting a mode rebuilds the modes array without the selected id; with
                    // selectedMode reset to "", mode() then falls back to the first remaining
                    // mode.
                    dialog.dismiss(); confirm(t(R.string.builder_remove_confirm), () ->
                            mutate((nextProject, mode) -> {
                                JSONArray nextModes = new JSONArray();
                                for (JSONObject item : FixtureProject.objects(nextProject.modes()))
                                    if (!item.getString("id").equals(selectedMode)) nextModes.put(item);
                                nextProject.data.put("modes", nextModes);
                                selectedMode = ""; selectedNode = "";
                            }));
                });
            menuCategory(content, "Transfer");
            // Downloading is offered only when a managed library file exists; it is read from the
            // app's "library" directory under its stored name.
            LibraryDb.LocalFile managed = BuilderLibraryFiles.managed(db, fixture, project);
            if (managed != null) {
                action(content, "Download saved file", () -> {
                    dialog.dismiss();
                    FileDownloads.save(this, new File(new File(getFilesDir(), "library"),
                            managed.storedName), managed.displayName, managed.mime);
                });
            }
            if (GdtfDocument.active(project))
                action(content, "Convert to MA3 XML…", () -> {
                    dialog.dismiss();
                    checked(() -> exportDocument(BuilderLibraryFiles.nativeXml(project),
                            BuilderLibraryFiles.filename(project)));
                });
            menuPair(content, t(R.string.builder_export), () -> {
                dialog.dismiss(); export();
            }, "GDTF · Convert / Export", () -> {
                dialog.dismiss();
                // The conversion screen's result is handled by the 605 branch of onActivityResult.
                startActivityForResult(new Intent(this,
                        GdtfConversionActivity.class)
                        .putExtra("project_key", fixture), 605);
            });

            action(content, ModuleNames.title(this, "usb") + "…", () -> {
                dialog.dismiss();
                saveSession();
                startActivity(UsbTransferActivity.open(this)
                        .putExtra("project_key", fixture)
                        .putExtra("mode_id", selectedMode));
            });
            menuCategory(content, "Project");
            // Explains autosave versus publishing, with the first note depending on whether this
            // key is a standalone builder workspace.
            Runnable about = () -> {
                dialog.dismiss();
                LinearLayout note = col();
                hint(note, t(LibraryDb.standaloneBuilder(fixture)
                        ? R.string.standalone_save_note
                        : R.string.builder_save_file_note));
                hint(note,
                        "Working projects autosave. DMX Chart uses its "
                                + "selected working project. Use Save to Files "
                                + "to publish a separate library file.");
                hint(note, t(R.string.builder_unsupported));
                Dialog infoDialog = dialog("About Builder", note);
                action(note, "Close", infoDialog::dismiss);
            };
            Runnable destroy = () -> {
                dialog.dismiss();
                checked(this::deleteLibrary);
            };
            // When an original document exists, the original entry takes a paired slot, so the
            // delete and close buttons shift to keep the two-column layout.
            if (BuilderOriginal.modeCount(project) > 0) {
                menuPair(content, GdtfDocument.active(project)
                        ? "Original GDTF"
                        : t(R.string.original_title), () -> {
                    dialog.dismiss();
                    checked(this::originalMenu);
                }, "About Builder", about);
                menuPair(content, "Delete library…", destroy,
                        "Close", dialog::dismiss);
            } else {
                menuPair(content, "About Builder", about, "Delete library…", destroy);
                action(content, "Close", dialog::dismiss);
            }
        });
    }

    private void menuCategory(LinearLayout parent, String title) {
        TextView label = text(title, 11, UiKit.MUTED);
        // The first heading in the dialog gets no top padding; later ones get 16dp to separate
        // sections.
        label.setPadding(dp(4), dp(parent.getChildCount() == 0 ? 0 : 16), 0, dp(4));
        parent.addView(label, lp(-1, -2));
    }

    /**
     * Lays out two actions in equal columns; a null label leaves an empty cell of the same width
     * so a single button keeps half width.
     */
    private void menuPair(LinearLayout parent, String first, Runnable firstAction,
                          String second, Runnable secondAction) {
        LinearLayout line = new EqualHeightConsoleRow(this);
        line.setGravity(Gravity.TOP);
        line.setMinimumHeight(dp(52));
        parent.addView(line, lp(-1, -2));
        String[] labels = {first, second};
        Runnable[] actions = {firstAction, secondAction};
        for (int i = 0; i < 2; i++) {
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(0, -2, 1);
            if (i == 0) params.rightMargin = dp(8);
            if (labels[i] == null) { line.addView(new View(this), params); continue; }
            Button button = UiKit.button(this, labels[i]);
            button.setMinHeight(dp(52));
            button.setMinimumHeight(dp(52));
            button.setMaxLines(3);
            line.addView(button, params);
            Runnable callback = actions[i];
            button.setOnClickListener(v -> callback.run());
        }
    }

    /**
     * Selection parts open the same node menu as geometry nodes; only its title and the
     * merged-geometry entry differ.
     */
    private void selectionMenu(String nodeId) throws Exception { nodeMenu(nodeId); }

    /**
     * Offers channel, assignment, template, virtual dimmer, child and rename actions for a node;
     * moving, copying and deleting the node itself are offered only for non-root nodes.
     */
    private void nodeMenu(String nodeId) throws Exception {
        JSONObject mode = mode();
        JSONObject node = FixtureProject.find(mode.getJSONArray("nodes"), nodeId);
        LinearLayout content = col();
        Dialog dialog = dialog((geometryView ? project.path(mode, nodeId)
                : new SelectionStructure(project, mode).path(nodeId))
                + "  " + node.getString("label"), content);
        // In the selection view a part merged from several geometries gets a list of them, each
        // leading to that geometry's own node menu.
        if (!geometryView) for (JSONObject item : new SelectionStructure(project, mode).nodes)
            if (item.getString("id").equals(nodeId) && item.getJSONArray("members").length() > 1) {
                JSONArray members = item.getJSONArray("members");
                action(content, "Merged geometries…", () -> { dialog.dismiss(); checked(() -> {
                    LinearLayout content_geometries = col();
                    Dialog geometry_dialog = dialog("Geometries in this part", content_geometries);
                    for (int i = 0; i < members.length(); i++) {
                        String geometry = members.getString(i);
                        JSONObject child = FixtureProject.find(mode.getJSONArray("nodes"), geometry);
                        action(content_geometries, project.path(mode, geometry) + "  " + child.getString("label"), () -> {
                            geometry_dialog.dismiss(); checked(() -> nodeMenu(geometry));
                        });
                    }
                }); });
            }
        action(content, t(R.string.builder_add_channel), () -> {
            dialog.dismiss(); form("parameter", nodeId);
        });
        action(content, t(R.string.owner_assign), () -> {
            dialog.dismiss(); checked(() -> assignChannels(nodeId));
        });
        action(content, t(R.string.templates_capture), () -> { dialog.dismiss(); checked(() -> {
            JSONArray values = SegmentTemplates.capture(project, mode, nodeId);
            LinearLayout save_content = col();
            EditText name = UiKit.labeled(this, save_content, t(R.string.templates_name), node.getString("label"));
            hint(save_content, t(R.string.templates_capture_help));
            Dialog save_dialog = dialog(t(R.string.templates_save), save_content);
            action(save_content, t(R.string.builder_save), () -> {
                try { SegmentTemplates.save(db, project, name.getText().toString(), values); save_dialog.dismiss(); }
                catch (Exception exception) { name.setError(exception.getMessage()); }
            });
        }); });
        action(content, t(R.string.builder_virtual_dimmer), () -> {
            dialog.dismiss(); form("virtual", nodeId);
        });
        action(content, t(R.string.builder_add_child), () -> {
            dialog.dismiss(); form("node", nodeId);
        });
        action(content, t(R.string.builder_rename_node), () -> {
            dialog.dismiss(); form("renameNode", nodeId);
        });
        if (!node.getString("parent").isEmpty()) {
            action(content, t(R.string.builder_move_node), () -> {
                // The chooser skips nodeId's own branch, so a node cannot be moved under itself or
                // a descendant.
                dialog.dismiss(); checked(() -> chooseNode(mode, nodeId, parent ->
                        mutate((nextProject, nextMode) -> nextProject.moveNode(nextMode, nodeId, parent)), false));
            });
            action(content, "Copy…", () -> { dialog.dismiss();
                form("copy", nodeId); });
        }
        OwnerCopy.Branch branch = OwnerCopy.branch(project, mode, nodeId);
        // The branch includes the node itself, so a branch of 4 nodes has 3 children; "delete
        // children" appears only when there is at least one.
        int children = branch.nodes.size() - 1;
        if (children > 0) action(content, t(R.string.delete_children), () -> {
            dialog.dismiss(); confirm("Delete " + children + " descendants of “" + node.optString("label")
                            + "” and their channels? This part stays.",
                    () -> mutate((nextProject, nextMode) -> {
                        OwnerSetup.deleteChildren(nextProject, nextMode, nodeId); selectedNode = "";
                    }));
        });
        if (!node.getString("parent").isEmpty()) {
            action(content, "Delete “" + node.getString("label") + "”…", () -> {
                dialog.dismiss();
                confirm("Delete “" + node.optString("label") + "”"
                                + (children > 0 ? ", its " + children + " descendants" : "")
                                + " and " + branch.channels.size()
                                + " channels? Other parts keep their DMX addresses.",
                        () -> mutate((nextProject, nextMode) -> {
                            nextProject.deleteNode(nextMode, nodeId);
                            selectedNode = "";
                        }));
            }).setContentDescription("Delete selected part");
        }
    }

    /**
     * Lists every channel of the mode with a checkbox, filtered by the search field, and reassigns
     * the checked ones to nodeId.
     */
    private void assignChannels(String nodeId) throws Exception {
        JSONObject mode = mode();
        LinearLayout content = col();
        EditText search = UiKit.input(this, t(R.string.builder_search_channels), "");
        content.addView(search); gap(content, 12);
        LinearLayout list = col(); content.addView(list);
        // Choices are kept in this set, not in the checkboxes, so they survive the list being
        // rebuilt on each search keystroke.
        Set<String> selected = new HashSet<>();
        Dialog dialog = dialog(t(R.string.owner_choose_channels), content);
        Runnable refresh = () -> checked(() -> { list.removeAllViews();
            for (JSONObject parameter : FixtureProject.objects(mode.getJSONArray("parameters"))) {
                String id = parameter.getString("id");
                String text_value = parameter.getString("attribute") + " · "
                        + addressLabel(parameter) + " · Owner "
                        + project.path(mode, parameter.getString("node"));
                if (!CatalogSearch.containsTerms(search.getText().toString(), text_value)) continue;
                CheckBox check = new CheckBox(this); check.setText(text_value); check.setTextColor(UiKit.TEXT);
                check.setMinHeight(dp(48)); check.setChecked(selected.contains(id));
                check.setOnCheckedChangeListener((button, on) -> { if (on) selected.add(id); else selected.remove(id); });
                list.addView(check);
            } });
        search.addTextChangedListener(watcher(refresh)); refresh.run();
        // An empty selection only shows a toast; the dialog closes only when mutate succeeded.
        action(content, t(R.string.owner_assign), () -> {
            if (selected.isEmpty()) toast(t(R.string.owner_empty_selection));
            else if (mutate((nextProject, nextMode) -> OwnerSetup.assign(
                    nextMode, new ArrayList<>(selected), nodeId))) dialog.dismiss();
        });
        action(content, t(R.string.builder_cancel), dialog::dismiss);
    }

    /**
     * Opens the ranges editor for one channel, first confirming when an active GDTF document
     * shares that channel definition across more than one instance.
     */
    private void openRangeEditor(String parameterId) throws Exception {
        JSONObject mode = mode();
        // Parsing the existing ranges first makes unreadable range data fail here with a toast
        // instead of inside the editor screen.
        ChannelRanges.read(FixtureProject.find(mode.getJSONArray("parameters"), parameterId));
        if (GdtfDocument.active(project) && GdtfDocument.sharedCount(mode, parameterId) > 1) {
            confirm("This channel definition is shared by "
                            + GdtfDocument.sharedCount(mode, parameterId)
                            + " instances. Range changes will apply to all of them. Continue?",
                    () -> startActivityForResult(new Intent(this,
                                    ChannelRangesActivity.class)
                                    .putExtra("project_key", fixture)
                                    .putExtra("mode_id", selectedMode)
                                    .putExtra("parameter_id", parameterId),
                            RANGES));
            return;
        }
        startActivityForResult(new Intent(this, ChannelRangesActivity.class)
                .putExtra("project_key", fixture)
                .putExtra("mode_id", selectedMode)
                .putExtra("parameter_id", parameterId), RANGES);
    }

    /**
     * Builds a channel's menu: edit, ranges, optional manual-import details, follower editing for
     * virtual Dimmer channels, relation summaries and deletion, the last two edit actions only on
     * unrestricted modes.
     */
    private void parameterMenu(String parameterId) throws Exception {
        JSONObject mode = mode();
        JSONObject parameter = FixtureProject.find(mode.getJSONArray("parameters"), parameterId);
        LinearLayout content = col();
        Dialog dialog = dialog(parameter.getString("attribute"), content);
        boolean editable = project.modeRestrictions(mode).isEmpty();
        action(content, t(R.string.builder_edit), () -> { dialog.dismiss(); form("editParameter", parameterId); });
        action(content, t(R.string.ranges_functions), () -> {
            dialog.dismiss(); checked(() -> openRangeEditor(parameterId));
        });
        JSONObject manual = parameter.optJSONObject("manual_import");
        if (manual != null) action(content, "Manual entry", () -> {
            dialog.dismiss();
            LinearLayout detail = col();
            hint(detail, manual.optString("label"));
            JSONObject document = project.data.optJSONObject("manual_import");
            if (document != null && !document.optString("source").isEmpty())
                hint(detail, document.optString("source"));
            if (!manual.optString("page").isEmpty())
                hint(detail, "Page " + manual.optString("page"));
            if (!manual.optString("evidence").isEmpty())
                hint(detail, manual.optString("evidence"));
            dialog("Manual entry", detail);
        });
        // Followers can be edited only for a virtual channel (no offsets) named exactly Dimmer.
        if (editable && parameter.getString("attribute").equals("Dimmer") && parameter.getJSONArray("offsets").length() == 0)
            action(content, t(R.string.builder_edit_followers), () -> { dialog.dismiss(); form("followers", parameterId); });
        // Each relation where this channel is master or follower is shown as one line: master path
        // and attribute, arrow, follower path and attribute, relation type.
        for (JSONObject relation : FixtureProject.objects(mode.getJSONArray("relations"))) {
            if (!relation.getString("master").equals(parameterId) && !relation.getString("follower").equals(parameterId)) continue;
            JSONObject master = FixtureProject.find(mode.getJSONArray("parameters"), relation.getString("master"));
            JSONObject follower = FixtureProject.find(mode.getJSONArray("parameters"), relation.getString("follower"));
            hint(content, project.path(mode, master.getString("node")) + " " + master.getString("attribute")
                    + " → " + project.path(mode, follower.getString("node")) + " "
                    + follower.getString("attribute") + " · " + relation.getJSONObject("attrs").optString("Type"));
        }
        if (editable) action(content, t(R.string.builder_delete_channel), () -> {
            dialog.dismiss();
            confirm(t(R.string.builder_remove_confirm), () -> mutate((nextProject, nextMode) ->
                    nextProject.deleteParameter(nextMode, parameterId)));
        });
    }

    /**
     * Shows a searchable list of nodes and hands the picked id to picker. includeAll adds an entry
     * that picks "", and skippedRoot hides that node's branch.
     */
    private void chooseNode(JSONObject mode, String skippedRoot, Pick picker, boolean includeAll) throws Exception {
        LinearLayout content = col();
        EditText search = UiKit.input(this, t(R.string.builder_search_nodes), "");
        content.addView(search); gap(content, 12);
        LinearLayout list = col(); content.addView(list);
        Dialog dialog = dialog(t(R.string.builder_owner), content);
        Runnable refresh = () -> checked(() -> { list.removeAllViews();
            if (includeAll) action(list, t(R.string.builder_all_nodes),
                    () -> { dialog.dismiss(); checked(() -> picker.picked("")); });
            // With the "all" entry in selection view, entries come from the selection parts and
            // use their selection_path; otherwise the mode's ordered nodes with geometry paths.
            for (JSONObject node : includeAll && !geometryView
                    ? new SelectionStructure(project, mode).nodes
                    : project.orderedNodes(mode)) {
                String id = node.getString("id");
                String text_value = (includeAll && !geometryView
                        ? node.getString("selection_path") : project.path(mode, id))
                        + "  " + node.getString("label");
                if (!skippedRoot.isEmpty() && project.descendant(mode, id, skippedRoot)) continue;
                if (!CatalogSearch.containsTerms(search.getText().toString(), text_value)) continue;
                action(list, text_value, () -> { dialog.dismiss();
                    checked(() -> picker.picked(id)); });
            } });
        search.addTextChangedListener(watcher(refresh)); refresh.run();
    }

    /**
     * Every dialog built here is tracked until dismissed and becomes the last opened dialog.
     */
    private Dialog dialog(String title, LinearLayout content) {
        Dialog result = UiKit.dialog(this, title, content);
        openDialog = result;
        dialogs.add(result);
        result.setOnDismissListener(ignored -> dialogs.remove(result));
        return result;
    }

    /**
     * The confirm dialog closes before yes runs, so yes can open its own dialogs.
     */
    private void confirm(String message, Runnable yes) {
        LinearLayout content = col(); hint(content, message);
        Dialog dialog = dialog(t(R.string.builder_confirm), content);
        action(content, t(R.string.builder_confirm), () -> {
            dialog.dismiss(); yes.run();
        });
        action(content, t(R.string.builder_cancel), dialog::dismiss);
    }

    /**
     * Standalone workspaces ask for maker and name. A chart-bound key looks up its chart fixture
     * and builds a project from that fixture's maker and name with the bundled attribute schema,
     * confirming first if one exists.
     */
    private void newProject() {
        if (LibraryDb.standaloneBuilder(fixture)) {
            newStandaloneProject();
            return;
        }
        Runnable create = () -> checked(() -> {
            LibraryDb.Fixture chartFixture = null;
            for (LibraryDb.Fixture item : db.fixtures())
                if (item.id.equals(fixture)) chartFixture = item;
            // Without a chart fixture matching this key, nothing is created and no message is
            // shown.
            if (chartFixture == null) return;
            String schema;
            try (InputStream input = getAssets().open("builder-attributes.xml")) {
                schema = new String(FixtureProject.read(input), StandardCharsets.UTF_8);
            }
            replace(FixtureProject.create(chartFixture.maker, chartFixture.name, schema));
        });
        if (project == null) create.run();
        else confirm(t(R.string.builder_replace), create);
    }

    private void newStandaloneProject() {
        LinearLayout content = col();
        EditText maker = UiKit.labeled(this, content,
                t(R.string.ui_manufacturer_5b33c),
                drafts.getString("new_workspace_maker", ""));
        maker.setHint(t(R.string.ui_manufacturer_5b33c));
        EditText name = UiKit.labeled(this, content,
                t(R.string.standalone_fixture_name),
                drafts.getString("new_workspace_name", ""));
        name.setHint(t(R.string.standalone_fixture_name));
        // Each keystroke stores the typed maker and name with apply(), so a half-filled dialog
        // reappears with the same text; they are removed after a successful create.
        maker.addTextChangedListener(watcher(() -> drafts.edit()
                .putString("new_workspace_maker",
                        maker.getText().toString()).apply()));
        name.addTextChangedListener(watcher(() -> drafts.edit()
                .putString("new_workspace_name",
                        name.getText().toString()).apply()));
        hint(content, t(R.string.standalone_save_note));
        Dialog dialog = dialog(t(R.string.builder_new), content);
        action(content, t(R.string.builder_new), () -> {
            String fixtureName = name.getText().toString().trim();
            // The name is required and trimmed; the maker may stay empty.
            if (fixtureName.isEmpty()) {
                name.setError(t(R.string.ui_enter_a_name_629b7));
                return;
            }
            checked(() -> {
            String schema;
            try (InputStream input = getAssets()
                    .open("builder-attributes.xml")) {
                schema = new String(FixtureProject.read(input),
                        StandardCharsets.UTF_8);
            }
            installIndependent(FixtureProject.create(
                    maker.getText().toString().trim(),
                    fixtureName, schema));
            drafts.edit()
                    .remove("new_workspace_name")
                    .remove("new_workspace_maker")
                    .apply();
            dialog.dismiss();
            });
        });
        action(content, t(R.string.builder_cancel), dialog::dismiss);
    }

    /**
     * Stores next under the current key when no project exists yet, otherwise under a newly
     * generated key so the current project is kept, then switches the screen to it.
     */
    private void installIndependent(FixtureProject next) throws Exception {
        String key = project == null
                ? fixture : LibraryDb.newBuilderKey();
        db.saveBuilderProject(key, next.data.toString());
        // This saveSession still writes to the old key's draft, so the previous project keeps its
        // editor state before the switch.
        saveSession();
        fixture = key;
        // The intent extra is updated so anything reading the launching intent afterwards sees the
        // new key.
        getIntent().putExtra("fixture_id", key);
        project = next;
        undo = ""; selectedMode = ""; selectedNode = ""; pending = null;
        collapsed.clear(); saveSession(); render();
    }

    /**
     * Overwrites the project under the same key after an automatic checkpoint. The old JSON
     * becomes the undo snapshot, so the replacement can be undone once.
     */
    private void replace(FixtureProject next) throws Exception {
        String backup = project == null ? "" : project.data.toString();
        if (project != null)
            BuilderProjects.automaticCheckpoint(db, fixture,
                    "Before replacing project");
        db.saveBuilderProject(fixture, next.data.toString());
        undo = backup; project = next; selectedMode = ""; selectedNode = ""; pending = null;
        saveSession(); render();
    }

    /**
     * Applies edit to a deep copy, rejects changes to protected modes, validates, stores and
     * re-renders. Returns true only when the new project was saved, so callers close forms on
     * success.
     */
    private boolean mutate(Edit edit) {
        if (busy) return false;
        try {
            // Round-tripping through a string gives a copy that shares no objects with the current
            // project, so a failed edit leaves project untouched.
            FixtureProject next = new FixtureProject(new JSONObject(project.data.toString()));
            JSONObject mode = mode();
            // The edit gets the copy of the selected mode, found by id, or null when there is no
            // mode.
            edit.run(next, mode == null ? null : FixtureProject.find(next.modes(), mode.getString("id")));
            // Every mode with restrictions must come through unchanged: a different fingerprint or
            // dirty flag in the copy aborts with the restrictions dialog. A removed restricted
            // mode has no replacement and passes.
            for (JSONObject restricted : FixtureProject.objects(project.modes())) {
                if (project.modeRestrictions(restricted).isEmpty()) continue;
                JSONObject replacement = null;
                for (JSONObject candidate : FixtureProject.objects(next.modes()))
                    if (candidate.getString("id").equals(restricted.getString("id")))
                        replacement = candidate;
                if (replacement != null && (!FixtureProject.fingerprint(restricted)
                        .equals(FixtureProject.fingerprint(replacement))
                        || restricted.getBoolean("dirty")
                        != replacement.getBoolean("dirty"))) {
                    showModeRestrictions(restricted); return false;
                }
            }
            // Only the first validation error is reported; the project is not saved when there is
            // any.
            List<String> errors = next.errors();
            if (!errors.isEmpty()) throw new IllegalArgumentException(errors.get(0));
            db.saveBuilderProject(fixture, next.data.toString());
            undo = project.data.toString(); project = next; pending = null; saveSession(); render(); return true;
        } catch (Exception exception) {
            error(exception); return false;
        }
    }

    private TextWatcher watcher(Runnable action) {
        return new TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int removed, int added) {}
            public void onTextChanged(CharSequence text, int start, int removed, int added) { action.run(); }
            public void afterTextChanged(Editable text) {}
        };
    }

    /**
     * Builds a text field bound to pending.values[key], prefilled from the stored value or
     * fallback. Each keystroke writes the text back and saves the draft; pending must already
     * exist.
     */
    private EditText field(LinearLayout parent, String label, String key, String fallback, String hint) {
        // A prefilled value counts as a suggestion unless it was already stored
        // or the form edits or renames an existing item.
        boolean fresh_suggestion = !pending.optJSONObject("values").has(key)
                && !pending.optString("kind").startsWith("edit")
                && !pending.optString("kind").startsWith("rename");
        EditText input = UiKit.labeled(this, parent, label,
                pending.optJSONObject("values").optString(key, fallback));
        BuilderInput.suggestion(input, fresh_suggestion);
        // Rename forms open with the current name ready to be replaced.
        if (pending.optString("kind").startsWith("rename")) RenameInput.select(input, false);
        input.setHint(hint);
        input.addTextChangedListener(watcher(() -> checked(() -> {
            pending.getJSONObject("values").put(key, input.getText().toString());
            saveSession();
        })));
        return input;
    }

    /** Stores a form value in the pending draft and saves the session. */
    private void remember(String key, String value) { checked(() -> {
        pending.getJSONObject("values").put(key, value);
        saveSession();
    }); }

    private Button picker(LinearLayout parent, int label, String key,
                          String fallback, Consumer<Button> opener) {
        return picker(parent, t(label), key, fallback, opener);
    }

    private Button picker(LinearLayout parent, String label, String key,
                          String fallback, Consumer<Button> opener) {
        // The current value, or the fallback, is written to pending at once, so the default is
        // stored even if the user never opens the picker.
        String value = pending.optJSONObject("values").optString(key, fallback);
        remember(key, value);
        LinearLayout group =
                BuilderFormLayout.row(this, parent, label);
        Button button = UiKit.button(this, value);
        button.setMaxLines(2);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setPadding(dp(6), 0, dp(6), 0);
        button.setContentDescription(label);
        BuilderFormLayout.control(group, button);
        button.setOnClickListener(v -> opener.accept(button));
        return button;
    }

    /**
     * Reopens the stored form in the mode it was opened from. The lookup runs before selectedMode
     * changes, so a failing lookup leaves the selection untouched and is reported by checked().
     */
    private void restorePending() throws Exception {
        String mode = pending.optString("mode");
        FixtureProject.find(project.modes(), mode);
        selectedMode = mode;
        form(pending.getString("kind"), pending.optString("target"));
    }

    /**
     * Ignored while busy; any exception while building the form becomes a toast.
     */
    private void form(String kind, String target) { if (!busy) checked(() -> showForm(kind, target)); }

    /**
     * Builds a form dialog for one kind of edit, restoring typed values from pending when the same
     * kind and target are reopened, and wires Save, Cancel and, for new channels, Next.
     */
    private void showForm(String kind, String target) throws Exception {
        // Adding or copying a mode and opening a channel edit are allowed on restricted modes;
        // every other kind first passes permitsModeEdits, which shows the restrictions and stops.
        if (kind.equals("mode") || kind.equals("copyMode")
                || kind.equals("editParameter")
                || permitsModeEdits(mode())) {
            // Node and batch forms use the attribute list, so bundled attributes are merged into
            // the project before the form opens.
            if ((kind.equals("node") || kind.equals("batch")) && project != null) seedAttributes();
            JSONObject mode = mode();
            if (mode == null && !kind.equals("mode")) return;
            // A pending form for the same kind and target keeps its values; any other form starts
            // fresh. Example: reopening "parameter" on node n1 keeps typed values, while on node
            // n2 it starts empty.
            if (pending == null || !pending.optString("kind").equals(kind)
                    || !pending.optString("target").equals(target))
                pending = new JSONObject().put("kind", kind).put("target", target)
                        .put("mode", mode == null ? "" : mode.getString("id")).put("values", new JSONObject());
            saveSession();
            JSONObject values = pending.getJSONObject("values"); LinearLayout content = col();
            String title = t(R.string.builder_edit);
            // A one-element holder lets the batch buttons, created before the dialog exists,
            // dismiss it later.
            Dialog[] formDialog = {null};
            Edit edit = null;
            switch (kind) {
                case "mode", "renameMode" -> {
                    title = t(kind.equals("mode") ? R.string.builder_add_mode : R.string.builder_rename_mode);
                    EditText mode_name = field(content, t(R.string.builder_mode_name), "name", kind.equals("mode") ? "" : mode.getString("name"), t(R.string.builder_mode_hint));
                    edit = (next, nextMode) -> { String value = mode_name.getText().toString().trim();
                        if (value.isEmpty()) throw new IllegalArgumentException("Enter a mode name");
                        // Adding a mode selects the new mode; renaming marks the mode dirty.
                        if (kind.equals("mode")) { selectedMode = next.addMode(value).getString("id"); selectedNode = ""; }
                        else { nextMode.put("name", value); FixtureProject.dirty(nextMode); } };
                }
                case "node", "renameNode" -> {
                    title = t(kind.equals("node") ? R.string.builder_add_child : R.string.builder_rename_node);
                    JSONObject edited = FixtureProject.find(mode.getJSONArray("nodes"), target);
                    EditText child_name = field(content, t(R.string.builder_node_name), "label", kind.equals("node") ? "" : edited.getString("label"), t(R.string.builder_node_hint));
                    // Count exists only when adding nodes, default "1", hint 1–128.
                    EditText count = kind.equals("node") ? field(content, t(R.string.owner_count), "count", "1", "1–128") : null;
                    // Numeric fields show a digit keyboard.
                    if (count != null) count.setInputType(InputType.TYPE_CLASS_NUMBER);
                    CheckBox pixel = new CheckBox(this);
                    pixel.setMinHeight(dp(48));
                    pixel.setText(t(R.string.builder_node_type));
                    pixel.setTextColor(UiKit.TEXT);
                    pixel.setChecked(values.optBoolean("pixel", false));
                    if (kind.equals("node")) content.addView(pixel);
                    if (kind.equals("node")) pixel.setOnCheckedChangeListener((button, on) -> checked(() -> {
                        values.put("pixel", on); saveSession();
                    }));
                    SegmentFields segmentFields = null;
                    // The first free address defaults to footprint plus 1, capped at 512. Example:
                    // footprint 24 gives 25; footprint 600 gives 512.
                    if (kind.equals("node"))
                        segmentFields = new SegmentFields(this, values, count,
                           Math.min(512, project.footprint(mode) + 1),
                           consumer -> checked(() -> chooseAttribute(consumer::accept)), this::saveSession);
                    SegmentFields edit_segment_fields = segmentFields;
                    if (segmentFields != null) {
                        content.addView(segmentFields);
                        // Loading a template merges its definitions into a copy and stores it
                        // immediately via commitDefinitions, before the node form is saved.
                        SegmentTemplateControls.attach(this, content, segmentFields,
                                (segmentName, segments) -> SegmentTemplates.save(db, project,
                                        segmentName, segments), id -> {
                                    FixtureProject next = new FixtureProject(new JSONObject(project.data.toString()));
                                    JSONArray segments = SegmentTemplates.load(next, id);
                                    commitDefinitions(next);
                                    return segments;
                                });
                    }
                    edit = (next, nextMode) -> { String value = child_name.getText().toString().trim();
                        if (value.isEmpty()) throw new IllegalArgumentException("Enter a node name");
                        // The count text goes through Integer.parseInt; a non-numeric value throws
                        // inside mutate and is shown as a toast while the form stays open.
                        if (kind.equals("node")) OwnerSetup.addSegments(next, nextMode, target, value,
                                Integer.parseInt(count.getText().toString()), pixel.isChecked(),
                                edit_segment_fields.firstAddress(), edit_segment_fields.composition());
                        else { FixtureProject.find(nextMode.getJSONArray("nodes"), target).put("label", value);
                            FixtureProject.dirty(nextMode); } };
                }
                case "parameter", "editParameter" -> {
                    boolean edit_channel = kind.equals("editParameter");
                    JSONObject edited = edit_channel
                            ? FixtureProject.find(mode.getJSONArray("parameters"), target)
                            : null;
                    title = t(edit_channel
                            ? R.string.builder_edit_channel : R.string.builder_add_channel);
                    // The owner defaults to the edited channel's node, or to target for a new
                    // channel, and is stored before the picker reads it.
                    remember("owner", values.optString("owner", edit_channel
                            ? edited.getString("node") : target));
                    Button owner = picker(content, R.string.builder_owner, "owner_label",
                            project.path(mode, values.getString("owner")) + "  "
                              + FixtureProject.find(mode.getJSONArray("nodes"),
                            values.getString("owner")).getString("label"),
                            button -> checked(() -> chooseNode(mode, "", node -> {
                                remember("owner", node);
                                String ownerLabel = project.path(mode, node) + "  "
                                        + FixtureProject.find(mode.getJSONArray("nodes"), node)
                                        .getString("label");
                                remember("owner_label", ownerLabel);
                                button.setText(ownerLabel);
                            }, false)));
                    // Channels of restricted modes cannot change owner.
                    if (edit_channel && !project.modeRestrictions(mode).isEmpty())
                        owner.setEnabled(false);
                    if (edit_channel) hint(content, edited.getString("attribute"));
                    else {
                        picker(content, R.string.builder_attribute, "attribute", "Dimmer",
                                button -> checked(() -> chooseAttribute(value -> { button.setText(value);
                                    remember("attribute", value); if (activeChannelFields != null)
                                        activeChannelFields.attributeChanged(value); })));
                    }
                    if (!edit_channel) {
                        HorizontalScrollView batches = new HorizontalScrollView(this);
                        batches.setHorizontalScrollBarEnabled(false);
                        LinearLayout batchRow = row();
                        batches.addView(batchRow); content.addView(batches);
                        // Each preset batch replaces this form with a "batch" form, seeded with
                        // owner, start address, byte count and the preset's composition; the draft
                        // is saved before the new form opens.
                        for (String popular : ChannelBatches.NAMES) {
                            Button batch = UiKit.button(this, popular);
                            LinearLayout.LayoutParams batchParams = lp(-2, 48);
                            batchParams.rightMargin = dp(8); batchRow.addView(batch, batchParams);
                            batch.setContentDescription("Add " + popular + " channels");
                            batch.setOnClickListener(v -> checked(() -> {
                                JSONObject batchValues = new JSONObject()
                                        .put("owner", values.getString("owner"))
                                        .put("segment_enabled", true)
                                        .put("segment_start", values.optString("start",
                                                String.valueOf(Math.min(512, project.footprint(mode) + 1))))
                                        .put("batch_bytes", values.optInt("bytes", 1))
                                        .put("segment_rows", ChannelBatches.composition(popular,
                                                values.optInt("bytes", 1), 0));
                                formDialog[0].dismiss(); pending = new JSONObject().put("kind", "batch")
                                        .put("target", target).put("mode", selectedMode).put("values", batchValues);
                                saveSession(); form("batch", target);
                            }));
                        }
                    }
                    BuilderChannelFields channel_fields = new BuilderChannelFields(this,
                            edited, mode, values, Math.min(512, project.footprint(mode) + 1), this::saveSession);
                    // On restricted modes, native identity fields are protected; supported is true
                    // only when NativeRangePatch.editable accepts this channel without throwing.
                    if (edit_channel && !project.modeRestrictions(mode).isEmpty()) {
                        boolean supported = false;
                        try {
                            NativeRangePatch.editable(project, mode, target);
                            supported = true;
                        } catch (Exception ignored) {
                        }
                        channel_fields.protectNativeIdentity(supported);
                    }
                    content.addView(channel_fields);
                    // Later attribute picks and the "Next" action use this widget.
                    activeChannelFields = channel_fields;
                    edit = (next, nextMode) -> channel_fields.apply(next, nextMode,
                            edit_channel ? target : "", values.getString("owner"),
                            edit_channel ? edited.getString("attribute")
                                    : values.getString("attribute"));
                }
                case "copy" -> {
                    title = "Copy part";
                    JSONObject source = FixtureProject.find(mode.getJSONArray("nodes"), target);
                    // The destination defaults to the current mode and the parent to the source's
                    // own parent, so the copy becomes a sibling; in another mode the parent
                    // defaults to that mode's root.
                    remember("copy_mode", values.optString("copy_mode", selectedMode));
                    JSONObject destination = FixtureProject.find(project.modes(),
                            values.getString("copy_mode"));
                    remember("copy_parent", values.optString("copy_parent",
                            destination == mode ? source.getString("parent")
                                    : rootNode(destination)));
                    OwnerCopy.Branch branch = OwnerCopy.branch(project, mode, target);
                    hint(content, source.getString("label") + " · " + branch.nodes.size()
                            + (branch.nodes.size() == 1 ? " part" : " parts")
                            + " · " + branch.channels.size() + " channels");
                    final Button[] parentButton = new Button[1];
                    final EditText[] nameField = new EditText[1];
                    final EditText[] startField = new EditText[1];
                    // The destination picker appears only with more than one mode, and lists only
                    // unrestricted modes. Picking one resets the parent to its root and recomputes
                    // the start address.
                    if (project.modes().length() > 1) {
                        String selectedModeName = destination.getString("name");
                        picker(content, "Destination mode", "copy_mode_label",
                                selectedModeName, button -> { List<String> names =
                                new ArrayList<>(); List<String> modeIds = new ArrayList<>();
                                checked(() -> {
                            for (JSONObject item : FixtureProject.objects(project.modes()))
                                if (project.modeRestrictions(item).isEmpty()) {
                                    names.add(item.getString("name")); modeIds.add(item.getString("id"));
                                }
                            choices("Destination mode", names.toArray(new String[0]), chosen -> {
                                String modeId = modeIds.get(names.indexOf(chosen));
                                JSONObject chosenMode = FixtureProject.find(project.modes(), modeId);
                                remember("copy_mode", modeId);
                                remember("copy_mode_label", chosen);
                                button.setText(chosen);
                                String root = rootNode(chosenMode); remember("copy_parent", root);
                                String rootPath = project.path(chosenMode, root) + "  "
                                        + FixtureProject.find(chosenMode.getJSONArray("nodes"), root)
                                        .getString("label");
                                remember("copy_parent_label", rootPath);
                                parentButton[0].setText(rootPath);
                                // The start field exists only when the branch uses DMX slots, so
                                // it may be null here.
                                if (startField[0] != null) startField[0].setText(String.valueOf(copyStart(mode, target,
                                        chosenMode)));
                            }); }); }); }
                    parentButton[0] = picker(content, "Destination parent", "copy_parent_label",
                            project.path(destination, values.getString("copy_parent")) + "  "
                            + FixtureProject.find(destination.getJSONArray("nodes"),
                            values.getString("copy_parent")).getString("label"), button -> checked(() -> {
                                JSONObject copy_destination = FixtureProject.find(
                                        project.modes(), values.getString("copy_mode"));
                                chooseNode(copy_destination, "", node -> {
                                    remember("copy_parent", node);
                                    String nodePath = project.path(copy_destination, node) + "  "
                                            + FixtureProject.find(copy_destination.getJSONArray("nodes"),
                                            node).getString("label");
                                    remember("copy_parent_label", nodePath);
                                    button.setText(nodePath);
                                }, false); }));
                    String suggested_name = OwnerCopy.name(destination,
                            values.getString("copy_parent"), source.getString("label"));
                    nameField[0] = BuilderFormLayout.input(this, content, "Name",
                            values.optString("copy_name", suggested_name));
                    nameField[0].addTextChangedListener(watcher(() -> remember("copy_name",
                                    nameField[0].getText().toString())));
                    // Branches with no DMX span skip the start field, and the edit then copies
                    // with start address 1.
                    if (branch.span() > 0) {
                        startField[0] = BuilderFormLayout.input(this, content,
                                t(R.string.builder_start_address),
                                values.optString("copy_start",
                                        String.valueOf(copyStart(mode, target, destination))));
                        startField[0].setInputType(InputType.TYPE_CLASS_NUMBER);
                        // The start counts as a suggestion until the user has typed one (stored as
                        // copy_start).
                        BuilderInput.suggestion(startField[0], !values.has("copy_start"));
                        startField[0].addTextChangedListener(watcher(() -> remember("copy_start",
                                startField[0].getText().toString())));
                        hint(content, branch.span() + " DMX slots · spacing, defaults and ranges preserved");
                    }
                    edit = (next, nextMode) -> {
                        JSONObject copy_destination = FixtureProject.find(next.modes(),
                                values.getString("copy_mode"));
                        OwnerCopy.copy(next, nextMode, target, copy_destination,
                                values.getString("copy_parent"), nameField[0].getText().toString(),
                                startField[0] == null ? 1 : Integer.parseInt(startField[0].getText().toString()));
                    };
                }
                // The name is prefilled with a name ModeCopy.unique derives from the current
                // mode's name and preselected; the new copy becomes the selected mode.
                case "copyMode" -> {
                    title = "Copy mode";
                    EditText mode_name = field(content, t(R.string.builder_mode_name), "name",
                            ModeCopy.unique(project, mode.getString("name")), t(R.string.builder_mode_hint));
                    RenameInput.select(mode_name, false);
                    edit = (next, nextMode) -> { selectedMode = ModeCopy.copy(next,
                                nextMode.getString("id"), mode_name.getText().toString()).getString("id");
                            selectedNode = ""; };
                }
                case "batch" -> {
                    title = "Add channels"; remember("owner", values.optString("owner", target));
                    picker(content, R.string.builder_owner, "owner_label",
                            project.path(mode, values.getString("owner")) + "  "
                              + FixtureProject.find(mode.getJSONArray("nodes"),
                            values.getString("owner")).getString("label"),
                            button -> checked(() -> chooseNode(mode, "", node -> {
                                remember("owner", node);
                                String nodeLabel = project.path(mode, node) + "  "
                                        + FixtureProject.find(mode.getJSONArray("nodes"), node)
                                        .getString("label");
                                remember("owner_label", nodeLabel);
                                button.setText(nodeLabel);
                            }, false)));
                    // The batch form uses a fixed hidden count field of "1" for its segment
                    // fields.
                    EditText count_field = new EditText(this);
                    count_field.setText("1");
                    SegmentFields batch_fields = new SegmentFields(this, values, count_field,
                            Math.min(512, project.footprint(mode) + 1),
                            consumer -> checked(() -> chooseAttribute(consumer::accept)), this::saveSession,
                            true);
                    content.addView(batch_fields);
                    edit = (next, nextMode) -> OwnerSetup.addChannels(next, nextMode,
                            values.getString("owner"), batch_fields.firstAddress(), batch_fields.composition());
                }
                case "virtual", "followers" -> {
                    boolean follower = kind.equals("followers");
                    JSONObject parameter = follower ? FixtureProject.find(mode.getJSONArray("parameters"), target) : null;
                    String owner = target;
                    if (follower) owner = parameter.getString("node");
                    // For follower editing, channels already following this master start checked.
                    Set<String> existing = new HashSet<>();
                    if (follower)
                        for (JSONObject relation : FixtureProject.objects(mode.getJSONArray("relations")))
                            if (relation.getString("master").equals(target)) existing.add(relation.getString("follower"));
                    title = t(R.string.builder_virtual_dimmer);
                    hint(content, t(R.string.builder_followers));
                    List<CheckBox> checks = new ArrayList<>(); List<String> colorIds = new ArrayList<>();
                    // Candidates are channels of the same owner with a ColorRGB_ attribute, at
                    // least one DMX offset, and not complex. A new virtual dimmer starts with all
                    // checked; follower editing starts with the existing followers.
                    for (JSONObject candidate : FixtureProject.objects(mode.getJSONArray("parameters")))
                        if (candidate.getString("node").equals(owner) &&
                                (candidate.getString("attribute").startsWith("ColorRGB_") &&
                                        candidate.getJSONArray("offsets").length() > 0
                                        && !FixtureProject.complex(candidate))) {
                            String id = candidate.getString("id"); CheckBox check = new CheckBox(this);
                            check.setMinHeight(dp(48));
                            check.setText(candidate.getString("attribute") + "  " + addressLabel(candidate));
                            check.setTextColor(UiKit.TEXT);
                            check.setChecked(values.optBoolean(id, !follower || existing.contains(id)));
                            check.setOnCheckedChangeListener((button, on) -> checked(() -> {
                                values.put(id, on); saveSession();
                            })); content.addView(check); checks.add(check); colorIds.add(id);
                        }
                    if (colorIds.isEmpty()) hint(content, t(R.string.builder_no_followers));
                    // Tapping cycles the master through None, Grand and Group, starting from
                    // Grand.
                    if (!follower) picker(content, R.string.builder_master, "master", "Grand", button -> {
                        String chosen = CycleChoice.next(values.optString("master", "Grand"),
                                "None", "Grand", "Group");
                        remember("master", chosen);
                        button.setText(chosen); button.setTooltipText(t(R.string.cycle_hint));
                    });
                    edit = (next, nextMode) -> { List<String> selected = new ArrayList<>();
                        for (int i = 0; i < colorIds.size(); i++) if (checks.get(i).isChecked()) selected.add(colorIds.get(i));
                        if (follower) next.setVirtualFollowers(nextMode, target, selected);
                        else next.virtualDimmer(nextMode, target, selected,
                                values.getString("master")); };
                }
                case "duplicate" -> {
                    title = t(R.string.builder_duplicate); hint(content, t(R.string.builder_duplicate_hint));
                    EditText copy_count = field(content, t(R.string.builder_copies), "copies", "1", "1–64");
                    EditText copy_stride = field(content, t(R.string.builder_stride), "stride", "3", "3");
                    copy_count.setInputType(InputType.TYPE_CLASS_NUMBER);
                    copy_stride.setInputType(InputType.TYPE_CLASS_NUMBER);
                    // Copies and stride pass through Integer.parseInt; an empty or non-numeric
                    // field fails the mutate with a toast.
                    edit = (next, nextMode) -> next.duplicateNode(nextMode, target,
                            Integer.parseInt(copy_count.getText().toString()),
                            Integer.parseInt(copy_stride.getText().toString()));
                }
                // Unknown kinds, such as the "attribute" pending entry created by createAttribute,
                // are dropped instead of opening a form.
                default -> { pending = null; saveSession(); return; }
            }
            LinearLayout actions = row();
            // Dialogs from BuilderFormLayout are registered by hand because they do not pass
            // through dialog().
            Dialog dialog = BuilderFormLayout.show(this, title, content, actions);
            formDialog[0] = dialog;
            openDialog = dialog; dialogs.add(dialog);
            dialog.setOnDismissListener(ignoredDialog -> dialogs.remove(dialog));
            if (kind.startsWith("rename") || kind.equals("copyMode")) RenameInput.keyboard(dialog);
            // "Next" saves the new channel and reopens an empty channel form right after it on the
            // same owner.
            if (kind.equals("parameter")) {
                Edit edit_next = edit;
                action(actions, t(R.string.channel_next), () -> { checked(() -> {
                    int[] current_offsets = activeChannelFields.offsets();
                    // The next start follows the highest offset. Example: offsets [10, 11] give 2
                    // bytes and start 12. Virtual channels keep the form's byte count (at least 1)
                    // and start value.
                    int current_bytes = current_offsets.length == 0 ? Math.max(1, values.optInt("bytes", 1)) : current_offsets.length;
                    int current_start = current_offsets.length == 0 ? Integer.parseInt(values.optString("start", "1"))
                            : Arrays.stream(current_offsets).max().getAsInt() + 1;
                    String keep = values.getString("owner");
                    if (!mutate(edit_next)) return; dialog.dismiss();
                    // After the save, a next channel that would pass slot 512 is not offered.
                    // Example: start 512 with 2 bytes ends at 513, so only a toast is shown.
                    if (current_start + current_bytes - 1 > 512) { toast(t(R.string.channel_end)); return; }
                    pending = new JSONObject().put("kind", "parameter").put("target", keep)
                            .put("mode", selectedMode).put("values", new JSONObject()
                                    .put("owner", keep).put("start", String.valueOf(current_start))
                                    .put("suggested_start", true).put("bytes", current_bytes)
                                    .put("addressing", current_offsets.length == 0 ? "virtual" : "physical"));
                    saveSession(); form("parameter", keep); }); });
            }
            Edit saved_edit = edit;
            // Ordinary kinds save through mutate; a successful copy then switches to the
            // destination mode. Channel edits on GDTF documents or restricted modes go through the
            // background save path.
            action(actions, t(R.string.builder_save), () -> checked(() -> {
                if (!kind.equals("editParameter")) { if (!mutate(saved_edit)) return; dialog.dismiss();
                    if (!kind.equals("copy")) return;
                    selectedMode = values.getString("copy_mode"); selectedNode = "";
                    saveSession(); render(); return; }
                if (GdtfDocument.active(project)
                        || !project.modeRestrictions(mode).isEmpty()) {
                    saveImportedChannel(saved_edit, dialog); return;
                }
                if (mutate(saved_edit)) dialog.dismiss();
            }));
            // Cancel and back both clear the pending form so it is not restored later.
            action(actions, t(R.string.builder_cancel), () -> {
                pending = null; saveSession(); dialog.dismiss();
            });
            dialog.setOnCancelListener(ignored -> { pending = null; saveSession(); });
            compactActions(actions);
        }
    }

    /**
     * Falls back to address 1 when no start can be suggested.
     */
    private int copyStart(JSONObject source, String node, JSONObject destination) {
        try { return OwnerCopy.suggestedStart(project, source, node, destination); }
        catch (Exception ignored) { return 1; }
    }

    /** Lays out the form's action buttons as equal-width columns. */
    private void compactActions(LinearLayout row_layout) {
        // Only Button children are kept; each gets equal width and 48dp height with an 8dp gap
        // before every button after the first.
        List<View> buttons = new ArrayList<>();
        for (int i = 0; i < row_layout.getChildCount(); i++)
            if (row_layout.getChildAt(i) instanceof Button) buttons.add(row_layout.getChildAt(i));
        row_layout.removeAllViews();
        for (View button : buttons) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, dp(48), 1);
            if (row_layout.getChildCount() > 0) params.leftMargin = dp(8);
            row_layout.addView(button, params);
        }
    }

    /**
     * Applies a channel edit to a copy of the project and saves the edited
     * parameters through BuilderChanges on a background thread.
     */
    private void saveImportedChannel(Edit edit, Dialog dialog) throws Exception {
        if (busy) return;
        FixtureProject proposal =
                new FixtureProject(new JSONObject(project.data.toString()));
        JSONObject proposed_mode = mode();
        JSONObject proposed_editable =
                FixtureProject.find(proposal.modes(), proposed_mode.getString("id"));
        // The edit runs on a copy, and only that copy's edited parameter list is handed to the
        // store.
        edit.run(proposal, proposed_editable);
        // The fingerprint of the mode as currently loaded, together with its id, goes to
        // BuilderChanges.ranges with the change.
        String fingerprint = FixtureProject.fingerprint(proposed_mode);
        String mode_id = proposed_mode.getString("id");
        // The dialog stays open but locked, with its controls disabled and cancel blocked, until
        // the thread reports back.
        busy = true; dialog.setCancelable(false);
        enableTree(dialog.getWindow().getDecorView(), false);
        new Thread(() -> {
            try {
                FixtureProject saved = BuilderChanges.ranges(
                        getApplicationContext(), fixture, mode_id, fingerprint,
                        "Before channel edit", (ignored, mode) -> {
                            // The parameters array is copied through a string, so the stored mode
                            // shares no objects with the proposal.
                            mode.put("parameters", new JSONArray(
                                    proposed_editable.getJSONArray("parameters").toString()));
                            FixtureProject.dirty(mode);
                        });
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    busy = false; project = saved; pending = null; undo = "";
                    dialog.dismiss(); saveSession(); checked(this::render);
                });
            } catch (Exception failure) {
                // On failure the dialog is unlocked and the form keeps its values for another try.
                runOnUiThread(() -> { if (isDestroyed()) return; busy = false;
                    dialog.setCancelable(true);
                    enableTree(dialog.getWindow().getDecorView(), true);
                    error(failure); });
            }
        }, "save-imported-channel").start();
    }

    /**
     * Each value becomes one button; picking one closes the dialog before choice runs.
     */
    private void choices(String title, String[] values, Choice choice) {
        LinearLayout content = col(); Dialog dialog = dialog(title, content);
        for (String value : values) action(content, value, () -> { dialog.dismiss(); checked(() -> choice.chosen(value)); });
    }

    /**
     * Validates, checks that the JSON loads again, stores it and keeps the old project as undo; it
     * neither renders nor clears the pending form.
     */
    private void commitDefinitions(FixtureProject next) throws Exception {
        List<String> errors = next.errors();
        if (!errors.isEmpty()) throw new IllegalArgumentException(errors.get(0));
        // Reparse to make sure the stored form can be loaded again.
        new FixtureProject(new JSONObject(next.data.toString()));
        db.saveBuilderProject(fixture, next.data.toString());
        undo = project.data.toString(); project = next;
    }

    private void seedAttributes() throws Exception {
        try (InputStream input = getAssets().open("builder-attributes.xml")) {
            FixtureProject next = new FixtureProject(new JSONObject(project.data.toString()));
            AttributeLibrary.merge(next, new String(FixtureProject.read(input), StandardCharsets.UTF_8));
            // Stores only when merging changed the source, so repeated calls with nothing new do
            // not write or replace undo.
            if (!next.data.getString("source").equals(project.data.getString("source")))
                commitDefinitions(next);
        }
    }

    /**
     * Shows a searchable attribute list with create and import actions, opening the keyboard on
     * the search field.
     */
    private void chooseAttribute(Choice choice) throws Exception {
        seedAttributes();
        LinearLayout content = col();
        EditText search = UiKit.input(this, t(R.string.builder_search_attributes), "");
        content.addView(search); gap(content, 12);
        LinearLayout list = col();
        Dialog dialog = dialog(t(R.string.builder_attribute), content);
        // A new attribute starts with the current search text as its suggested name, and choosing
        // it closes the list.
        action(content, t(R.string.attribute_new), () -> checked(() ->
                createAttribute(search.getText().toString(),
                        created -> { dialog.dismiss(); choice.chosen(created); })));
        action(content, t(R.string.attribute_import), this::pickAttributeImport);
        content.addView(list);
        AttributeSearch attributes = new AttributeSearch(project);
        Runnable refresh = () -> checked(() -> { list.removeAllViews();
            for (String attribute : attributes.find(search.getText().toString()))
                action(list, attribute, () -> { dialog.dismiss();
                    checked(() -> choice.chosen(attribute)); }); });
        search.addTextChangedListener(watcher(refresh)); refresh.run();
        search.requestFocus();
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        search.post(() -> ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .showSoftInput(search, InputMethodManager.SHOW_IMPLICIT));
    }

    /**
     * Binds one option of the attribute draft to a button, writing the current value or default
     * back into the draft immediately. Readout and encoder cycle on tap; other options open a
     * choice list.
     */
    private Button attributeOption(LinearLayout parent, String label, JSONObject draft, String key,
                                 String defaultValue, List<String> values) {
        String current = draft.optString(key, defaultValue);
        try { draft.put(key, current); } catch (Exception exception) { throw new IllegalStateException(exception); }
        parent.addView(text(label, 12, UiKit.MUTED)); gap(parent, 8);
        Button button = action(parent, current, () -> {});
        button.setContentDescription(label);
        if (key.equals("readout") || key.equals("encoder")) {
            button.setTooltipText(t(R.string.cycle_hint));
            button.setOnClickListener(v -> checked(() -> {
                String next = CycleChoice.next(draft.optString(key),
                        values.toArray(new String[0])); draft.put(key, next);
                button.setText(next); saveSession();
            }));
        } else button.setOnClickListener(v -> choices(label, values.toArray(new String[0]), value -> {
            draft.put(key, value); button.setText(value); saveSession();
        }));
        return button;
    }

    /**
     * Edits a new attribute definition in values.attribute_draft of the pending form, so the draft
     * survives recreation. Saving creates it, commits the project and passes the trimmed name on.
     */
    private void createAttribute(String suggested, Choice created) throws Exception {
        // Without a form in progress, a pending entry of kind "attribute" is created only to hold
        // the draft; showForm discards that kind if it is ever restored.
        if (pending == null) pending = new JSONObject().put("kind", "attribute").put("target", "")
                .put("mode", selectedMode).put("values", new JSONObject());
        JSONObject values = pending.getJSONObject("values");
        JSONObject draft = values.optJSONObject("attribute_draft");
        if (draft == null) { draft = new JSONObject(); values.put("attribute_draft", draft); }
        final JSONObject selected = draft;
        LinearLayout content = col();
        Map<String, EditText> fields = new HashMap<>();
        for (String[] field : new String[][]{{"name", t(R.string.attribute_name), suggested},
                {"pretty", t(R.string.attribute_pretty), suggested}}) {
            EditText input = UiKit.labeled(this, content, field[1], selected.optString(field[0], field[2]));
            fields.put(field[0], input);
            selected.put(field[0], input.getText().toString());
            input.addTextChangedListener(watcher(() -> checked(() -> {
                selected.put(field[0], input.getText().toString());
                saveSession();
            })));
        }
        attributeOption(content, t(R.string.attribute_feature), selected, "feature",
                "Control.Control", AttributeLibrary.features(project));
        attributeOption(content, t(R.string.attribute_unit), selected, "unit", "None",
                Arrays.asList("None", "Angle", "AngularSpeed", "ColorComponent", "LuminousIntensity",
                        "Length", "Time", "Temperature", "Frequency", "Percent", "Speed"));
        gap(content, 8);
        Button color_toggle = action(content, t(R.string.attribute_color_options), () -> {});
        LinearLayout color_group = col(); content.addView(color_group); color_group.setVisibility(View.GONE);
        hint(color_group, t(R.string.attribute_color_help));
        EditText color = UiKit.labeled(this, color_group, t(R.string.attribute_color),
                selected.optString("color", "0,0,0,1"));
        color.addTextChangedListener(watcher(() -> checked(() -> {
            selected.put("color", color.getText().toString()); saveSession();
        })));
        color_toggle.setOnClickListener(v -> color_group.setVisibility(
                color_group.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        attributeOption(content, t(R.string.attribute_readout), selected, "readout", "Percent",
                Arrays.asList("Percent", "Physical"));
        attributeOption(content, t(R.string.attribute_encoder), selected, "encoder", "Coarse",
                Arrays.asList("Coarse", "Fine"));
        // The main attribute choice starts with "None", followed by every attribute known to the
        // project.
        List<String> attributes = new ArrayList<>(); attributes.add("None"); attributes.addAll(project.attributes());
        attributeOption(content, t(R.string.attribute_main), selected, "main", "None", attributes);
        // Activation and deactivation each offer "None" plus groups found under the named
        // container and element.
        for (String[] pair : new String[][]{{"activation", "ActivationGroups", "ActivationGroup", t(R.string.attribute_activation)},
                {"deactivation", "DeactivationGroups", "DeactivationGroup", t(R.string.attribute_deactivation)}}) {
            List<String> groups = new ArrayList<>(); groups.add("None");
            groups.addAll(AttributeLibrary.groups(project, pair[1], pair[2]));
            attributeOption(content, pair[3], selected, pair[0], "None", groups);
        }
        saveSession();
        Dialog dialog = dialog(t(R.string.attribute_new), content);
        action(content, t(R.string.builder_save), () -> { try {
            FixtureProject next = new FixtureProject(new JSONObject(project.data.toString()));
            AttributeLibrary.create(next, selected); commitDefinitions(next);
            // The draft is removed only after a successful commit; on failure it stays and the
            // error is shown on the name field.
            String attribute = selected.getString("name").trim(); values.remove("attribute_draft");
            saveSession();
            dialog.dismiss(); created.chosen(attribute);
        } catch (Exception exception) {
            fields.get("name").setError(exception.getMessage()); error(exception);
        } });
        action(content, t(R.string.builder_cancel), dialog::dismiss);
    }

    private void pickAttributeImport() {
        if (busy) return;
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), IMPORT_ATTRIBUTES);
    }

    private void pickImport() {
        if (busy) return;
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), IMPORT);
    }

    /**
     * Recursively enables or disables a view tree. The undo button stays disabled when there is
     * nothing to undo, and its alpha follows its enabled state.
     */
    private void enableTree(View view, boolean enabled) {
        view.setEnabled(enabled
                && (!"builder_undo".equals(view.getTag()) || !undo.isEmpty()));
        if ("builder_undo".equals(view.getTag()))
            view.setAlpha(view.isEnabled() ? 1f : .35f);
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++)
                enableTree(((ViewGroup) view).getChildAt(index), enabled);
    }

    private void deleteLibrary() throws Exception {
        LinearLayout content = col();
        hint(content,
                "Delete this entire Builder project, all its modes and checkpoints? The fixture card and other files will remain.");
        // The "also delete file" checkbox is shown only when a managed file exists, and only then
        // is its state used.
        LibraryDb.LocalFile managed = BuilderLibraryFiles.managed(db, fixture, project);
        CheckBox deleteFile = new CheckBox(this);
        deleteFile.setText("Also delete its saved library file");
        deleteFile.setTextColor(UiKit.TEXT);
        deleteFile.setChecked(true);
        deleteFile.setMinHeight(dp(48));
        if (managed != null) content.addView(deleteFile);
        Dialog dialog = dialog("Delete library?", content);
        action(content, "Cancel", dialog::dismiss);
        // The delete runs on a background thread with the screen and dialog locked; success marks
        // the project deleted, cancels status checks and closes with RESULT_OK, and failure
        // unlocks everything.
        action(content, "Delete library", () -> {
            if (busy) return;
            busy = true;
            enableTree(root, false);
            enableTree(dialog.getWindow().getDecorView(), false);
            dialog.setCancelable(false);
            boolean alsoFile = managed != null && deleteFile.isChecked();
            new Thread(() -> {
                try {
                    BuilderProjects.deleteLibrary(getApplicationContext(), fixture, alsoFile);
                    runOnUiThread(() -> {
                        if (isDestroyed()) return;
                        busy = false;
                        projectDeleted = true;
                        project = null;
                        pending = null;
                        undo = "";
                        publicationGeneration++;
                        if (publicationTask != null) publicationTask.cancel(true);
                        dialog.dismiss();
                        setResult(RESULT_OK);
                        finish();
                    });
                } catch (Exception exception) {
                    runOnUiThread(() -> {
                        if (isDestroyed()) return;
                        busy = false;
                        dialog.setCancelable(true);
                        enableTree(dialog.getWindow().getDecorView(), true);
                        enableTree(root, true);
                        error(exception);
                    });
                }
            }, "delete-builder-library").start();
        });
    }

    /**
     * Offers: save as a new XML file, overwrite the managed file, overwrite the original file when
     * it is not a GDTF project and differs from the managed one, and save as GDTF for GDTF
     * projects.
     */
    private void saveToFilesMenu() throws Exception {
        if (busy || project == null) return;
        LibraryDb.LocalFile managed = BuilderLibraryFiles.managed(db, fixture, project);
        LibraryDb.LocalFile original = BuilderLibraryFiles.original(db, project);
        LinearLayout content = col();
        Dialog dialog = dialog("Save to Files", content);
        action(content, "Save as new MA3 XML…", () -> { dialog.dismiss();
            checked(() -> saveAsDialog(managed != null ? managed : original)); });
        if (managed != null) addOverwriteAction(content, dialog, managed);
        if (original != null && !GdtfDocument.active(project)
                && (managed == null || original.id != managed.id))
            addOverwriteAction(content, dialog, original);
        if (GdtfDocument.active(project))
            action(content, "Save GDTF · preserve original content", () -> {
                dialog.dismiss(); saveLibraryFile();
            });
    }

    private void addOverwriteAction(LinearLayout content, Dialog dialog, LibraryDb.LocalFile file) {
        action(content, "Overwrite " + file.displayName, () -> {
            dialog.dismiss();
            String message = "Replace " + file.displayName + " in Files?";
            // Overwriting a GDTF file warns that the rebuilt file keeps control data only.
            if (GdtfImport.isGdtf(file)) message += " The rebuilt GDTF contains control data. Original 3D models, geometry positions, thumbnails, gobo images and other unsupported data will be omitted.";
            confirm(message, () -> saveLibraryFile(null, file));
        });
    }

    private void saveAsDialog(LibraryDb.LocalFile suggested) throws Exception {
        LinearLayout content = col();
        String defaultName = BuilderLibraryFiles.filename(project);
        // With an existing file, the last four characters are replaced, so "Spot.xml" becomes
        // "Spot copy.xml".
        EditText name = UiKit.labeled(this, content, "File name",
                suggested != null ? defaultName.substring(0, defaultName.length() - 4) + " copy.xml" : defaultName);
        Dialog dialog = dialog("Save as new MA3 XML", content);
        action(content, "Save", () -> { try {
            String finalName = BuilderLibraryFiles.xmlName(name.getText().toString());
            // Names are compared case-insensitively against all stored files; a clash keeps the
            // dialog open with an error.
            for (LibraryDb.LocalFile existing : db.allFiles())
                if (existing.displayName.equalsIgnoreCase(finalName)) {
                    name.setError("A file with this name already exists.");
                    return;
                }
            dialog.dismiss();
            saveLibraryFile(finalName, null);
        } catch (IllegalArgumentException exception) { name.setError(exception.getMessage()); } });
        action(content, t(R.string.builder_cancel), dialog::dismiss);
        RenameInput.keyboard(dialog);
        RenameInput.select(name, true);
    }

    private void saveLibraryFile() { saveLibraryFile(null, null); }

    /**
     * Publishes a snapshot on a background thread, with a null name and target for a default save.
     * The screen is locked, and the result replaces project on success; on both outcomes a
     * deferred leave() finishes.
     */
    private void saveLibraryFile(String requestedName, LibraryDb.LocalFile target) {
        if (busy || project == null) return;
        try {
            FixtureProject snapshot = new FixtureProject(new JSONObject(project.data.toString()));
            // Bumping the generation drops any status check already running, so its result cannot
            // replace the "saving" text.
            busy = true; savingXml = true; publicationGeneration++;
            TextView status = publicationStatus;
            if (status != null) status.setText(t(R.string.builder_saving_file));
            if (publicationLed != null)
                publicationLed.set(StatusLed.State.WORKING, "Saving file");
            enableTree(root, false);
            if (saveFileButton != null) {
                saveFileButton.setContentDescription(
                        t(R.string.builder_saving_file));
                saveFileButton.setAlpha(.45f);
            }
            Context context = getApplicationContext();
            new Thread(() -> {
                try {
                    BuilderLibraryFiles.Saved result = new BuilderLibraryFiles(context)
                            .publish(fixture, snapshot, requestedName, target);
                    runOnUiThread(() -> {
                        if (isFinishing() || isDestroyed()) return;
                        busy = false; savingXml = false;
                        project = result.project;
                        setResult(RESULT_OK, new Intent().putExtra("mode_id", selectedMode));
                        // render() rebuilds every view, which re-enables controls disabled by
                        // enableTree now that busy is false.
                        checked(() -> render());
                        toast("Saved to Files · " + result.file.displayName);
                        if (leaveAfterSave) finish();
                    });
                } catch (Exception exception) {
                    runOnUiThread(() -> {
                        if (isFinishing() || isDestroyed()) return;
                        busy = false; savingXml = false;
                        enableTree(root, true);
                        if (saveFileButton != null) {
                            saveFileButton.setContentDescription(
                                    t(R.string.builder_save_file));
                            saveFileButton.setAlpha(1f);
                        }
                        // On failure the controls are re-enabled by hand and a fresh status check
                        // replaces the "saving" text.
                        refreshPublicationStatus();
                        toast(t(R.string.builder_save_failed)
                                + exception.getMessage());
                        if (leaveAfterSave) finish();
                    });
                }
            }, "builder-save-xml").start();
        } catch (Exception exception) { busy = false; savingXml = false;
            enableTree(root, true); error(exception); }
    }

    /**
     * Builds either the preserved original bytes or a rebuilt GDTF off the UI thread, stages them
     * in the cache under a random name, then asks where to save them.
     */
    private void exportGdtf(boolean original) {
        if (busy) return;
        busy = true;
        FixtureProject snapshot = project;
        new Thread(() -> {
            try {
                byte[] gdtf = original
                        ? GdtfDocument.originalBytes(getApplicationContext(), snapshot)
                        : GdtfDocument.build(getApplicationContext(), snapshot);
                String name = (original ? "Original_" : "") + GdtfDocument.filename(snapshot);
                File staged = new File(getCacheDir(),
                        "builder-export-" + UUID.randomUUID() + ".gdtf");
                try (FileOutputStream output = new FileOutputStream(staged)) { output.write(gdtf); }
                runOnUiThread(() -> {
                    busy = false;
                    // If the screen is closing, the staged file is deleted instead of starting the
                    // file picker.
                    if (isDestroyed() || isFinishing()) { staged.delete(); return; }
                    pendingExport = staged.getAbsolutePath();
                    startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                            .setType("application/gdtf").addCategory(Intent.CATEGORY_OPENABLE)
                            .putExtra(Intent.EXTRA_TITLE, name), EXPORT);
                });
            } catch (Exception error) { runOnUiThread(() -> { busy = false;
                if (!isDestroyed()) error(error); }); }
        }, "preserve-gdtf").start();
    }

    private void originalGdtfMenu() throws Exception {
        LinearLayout content = col();
        hint(content, "The complete imported GDTF is retained unchanged. Supported edits are saved into a separate GDTF; resources and unedited sections are preserved.");
        Dialog dialog = dialog("Original GDTF", content);
        action(content, "Export original GDTF…", () -> { dialog.dismiss();
            exportGdtf(true); });
        action(content, "Restore working copy", () -> { dialog.dismiss();
            confirm("Restore the working project from its original GDTF? A checkpoint will keep the current edits.", () -> {
                if (busy) return;
                busy = true;
                // The restore only applies if the stored project still matches this snapshot.
                String base = project.data.toString();
                // The comparison, rebuild, checkpoint and save run in one transaction, so a
                // failure leaves both the project and the checkpoint list unchanged.
                new Thread(() -> {
                    try (LibraryDb database = new LibraryDb(getApplicationContext())) {
                        SQLiteDatabase write = database.getWritableDatabase();
                        FixtureProject restored;
                        write.beginTransaction();
                        try {
                            FixtureProject current = new FixtureProject(
                                    new JSONObject(database.builderProject(fixture)));
                            if (!base.equals(current.data.toString()))
                                throw new IOException("Project changed. Reopen Original GDTF.");
                            restored = GdtfImport.fromArchive(
                                    GdtfDocument.originalBytes(getApplicationContext(), current));
                            // The rebuilt project keeps the current guid, GDTF document entry and
                            // any origin, saved-file and workflow records.
                            restored.data.put("guid", current.data.getString("guid"))
                                    .put("gdtf_document", current.data.getJSONObject("gdtf_document"));
                            for (String key : new String[]{"origin_file", "saved_xml",
                                    "library_workflow"})
                                if (current.data.has(key)) restored.data.put(key, current.data.get(key));
                            BuilderProjects.automaticCheckpoint(database, fixture, "Before restore original GDTF");
                            database.saveBuilderProject(fixture, restored.data.toString());
                            write.setTransactionSuccessful();
                        } finally { write.endTransaction(); }
                        runOnUiThread(() -> { busy = false; if (isDestroyed()) return;
                            project = restored;
                            pending = null; undo = ""; selectedMode = ""; selectedNode = "";
                            collapsed.clear(); saveSession(); checked(this::render); });
                    } catch (Exception error) { runOnUiThread(() -> { busy = false;
                        if (!isDestroyed()) error(error); }); }
                }, "restore-gdtf").start();
            }); });
    }

    private void originalMenu() throws Exception {
        // GDTF projects get their own menu; otherwise the original document can be exported or
        // restored.
        if (GdtfDocument.active(project)) { originalGdtfMenu(); return; }
        LinearLayout content = col();
        hint(content, t(BuilderOriginal.unchanged(project)
                ? R.string.original_unchanged : R.string.original_modified));
        hint(content, t(R.string.original_help));
        Dialog dialog = dialog(t(R.string.original_title), content);
        // The fingerprint taken when the menu opens goes to BuilderOriginal.restore along with the
        // key.
        String base = BuilderPublication.fingerprint(project);
        action(content, t(R.string.original_export), () -> { dialog.dismiss();
            checked(() -> exportDocument(BuilderOriginal.source(project),
                    "Original_" + BuilderLibraryFiles.filename(project))); });
        action(content, t(R.string.original_restore), () -> { dialog.dismiss();
            confirm(t(R.string.original_restore_confirm), () -> {
                if (busy) return;
                // The whole screen is locked while restoring; success resets selection, undo and
                // pending form.
                busy = true; enableTree(root, false);
                new Thread(() -> { try (LibraryDb database = new LibraryDb(getApplicationContext())) {
                    FixtureProject restored = BuilderOriginal.restore(database, fixture, base);
                    runOnUiThread(() -> { if (isDestroyed()) return; busy = false;
                        project = restored; pending = null; undo = ""; selectedMode = "";
                        selectedNode = ""; collapsed.clear(); saveSession(); checked(this::render); });
                } catch (Exception error) { runOnUiThread(() -> { if (isDestroyed()) return;
                    busy = false; enableTree(root, true); error(error); }); } }, "restore-original").start(); });
        });
    }

    /**
     * Stages the XML in the cache and opens the save picker; onActivityResult copies the staged
     * file to the chosen location.
     */
    private void exportDocument(String xml, String name) throws Exception {
        File staged = new File(getCacheDir(), "builder-export-" + UUID.randomUUID() + ".xml");
        try (OutputStream out = new FileOutputStream(staged)) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        pendingExport = staged.getAbsolutePath();
        startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .setType("application/xml").addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_TITLE, name), EXPORT);
    }

    private void export() {
        if (busy) return;
        // GDTF projects export a rebuilt GDTF; otherwise the XML is generated before the
        // confirmation, so a failing conversion is reported without asking first.
        if (GdtfDocument.active(project)) { exportGdtf(false); return; }
        checked(() -> {
            String xml = BuilderLibraryFiles.nativeXml(project);
            String name = BuilderLibraryFiles.filename(project);
            confirm(t(R.string.builder_export_check), () -> checked(() -> {
                File staged = new File(getCacheDir(),
                        "builder-export-" + UUID.randomUUID() + ".xml");
                try (OutputStream out = new FileOutputStream(staged)) {
                    out.write(xml.getBytes(StandardCharsets.UTF_8));
                }
                pendingExport = staged.getAbsolutePath();
                startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .setType("application/xml").addCategory(Intent.CATEGORY_OPENABLE)
                        .putExtra(Intent.EXTRA_TITLE, name), EXPORT);
            }));
        });
    }

    /**
     * Handles results of the conversion screen, range editor, file pickers and export target, in
     * that order of checks.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // When the conversion screen asks to show files, the request is passed to this screen's
        // caller and the screen closes.
        if (request == 605) {
            if (data != null && data.getBooleanExtra("show_files", false)) {
                setResult(RESULT_OK, new Intent()
                        .putExtra("show_files", true));
                finish();
            }
            return;
        }
        // The range editor saves on its own, so the project is reloaded from storage and the stale
        // undo is cleared.
        if (request == RANGES) {
            if (result == RESULT_OK) checked(() -> {
                project = new FixtureProject(new JSONObject(db.builderProject(fixture)));
                undo = ""; pending = null; saveSession(); render();
            });
            return;
        }
        // A cancelled or empty result deletes a staged export so cache files do not accumulate.
        if (result != RESULT_OK || data == null || data.getData() == null) {
            if (request == EXPORT && !pendingExport.isEmpty()) {
                new File(pendingExport).delete();
                pendingExport = "";
            }
            return;
        }
        Uri uri = data.getData();
        if (request == IMPORT_ATTRIBUTES) {
            checked(() -> {
                // Bundled attributes are merged first, then the chosen file, and the result is
                // committed once.
                seedAttributes();
                FixtureProject next = new FixtureProject(new JSONObject(project.data.toString()));
                try (InputStream input = getContentResolver().openInputStream(uri)) {
                    AttributeLibrary.merge(next, new String(FixtureProject.read(input), StandardCharsets.UTF_8));
                }
                commitDefinitions(next);
                // Open dialogs still show the old attribute list, so they are closed, and a
                // pending form is reopened on the new data.
                for (Dialog item : new ArrayList<>(dialogs)) item.dismiss();
                render(); if (pending != null) restorePending();
                toast(t(R.string.attribute_imported));
            });
        } else if (request == IMPORT) {
            // Parsing runs on a background thread, and busy blocks the guarded actions until it
            // reports back.
            busy = true; toast(t(R.string.builder_busy));
            new Thread(() -> {
                try {
                    FixtureProject imported;
                    try (InputStream input = getContentResolver().openInputStream(uri)) {
                        imported = GdtfDocument.read(
                                getApplicationContext(), FixtureProject.read(input));
                    }
                    runOnUiThread(() -> { busy = false; if (isFinishing() || isDestroyed()) return;
                        // Standalone workspaces install the import under a new key when a project
                        // exists; chart-bound keys replace the current project after confirmation.
                        Runnable replace = () -> checked(() -> {
                            if (LibraryDb.standaloneBuilder(fixture))
                                installIndependent(imported);
                            else replace(imported);
                            toast(t(R.string.builder_imported));
                        });
                        Runnable confirmedReplacement = () -> {
                            if (project != null
                                    && !LibraryDb.standaloneBuilder(fixture))
                                confirm(t(R.string.builder_replace),
                                        replace);
                            else replace.run();
                        };
                        // Imports carrying a notice are confirmed through GdtfImport first;
                        // otherwise the replacement proceeds directly.
                        if (imported.data.has("gdtf_import_notice"))
                            GdtfImport.confirm(this, confirmedReplacement);
                        else confirmedReplacement.run();
                    });
                } catch (Exception error) {
                    runOnUiThread(() -> { busy = false; if (!isFinishing() && !isDestroyed())
                        toast(t(R.string.builder_import_error) + error.getMessage()); });
                }
            }, "fixture-import").start();
        } else if (request == EXPORT && !pendingExport.isEmpty()) {
            busy = true;
            String staged = pendingExport;
            // Copies the staged file into the chosen document in "wt" mode, truncating any old
            // content, then deletes the staged copy.
            new Thread(() -> {
                try (InputStream input = new FileInputStream(staged);
                     OutputStream output = getContentResolver().openOutputStream(uri, "wt")) {
                    // A null stream from the resolver is treated as a failure and shown as an
                    // error.
                    if (output == null) throw new IOException("File unavailable");
                    output.write(FixtureProject.read(input));
                    new File(staged).delete(); runOnUiThread(() -> { busy = false;
                        pendingExport = ""; if (!isFinishing() && !isDestroyed())
                            toast(t(R.string.builder_exported)); });
                } catch (Exception error) { runOnUiThread(() -> { busy = false;
                    if (!isFinishing() && !isDestroyed()) error(error); }); }
            }, "fixture-export").start();
        }
    }
}
