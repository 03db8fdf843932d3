/*
 * Runs a front-of-house lighting planner in one activity that swaps between planner, catalogue,
 * photometry, saved-calculation and import pages by setting `page` and calling render, which
 * rebuilds the whole view tree each time. On the planner page, number fields feed calculate, which
 * rebuilds the FohLayout from their text and queues the setup JSON for a delayed background save.
 * It then computes illuminance grids on a worker thread, using a generation token and a small grid
 * cache so stale results are dropped. Fixtures, profiles and saved calculations are read and
 * written through FohStore and FohCalculations on a LibraryDb. The working setup is restored in
 * onCreate and written synchronously in onPause, with a shared revision counter deciding which
 * queued write may still land.
 */
package com.welritia.app;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public final class FohPlannerActivity extends ThemedActivity {
    /**
     * Request codes for onActivityResult; PICK is shared by the workspace import and the
     * photometry JSON picker, and the current `page` decides which one a result belongs to.
     */
    private static final int PICK = 83, EXPORT = 84;
    /**
     * Guards latestSetup across the UI thread and the SAVE thread; being static, it also orders
     * writes queued by an earlier instance of this activity.
     */
    private static final Object SAVE_LOCK = new Object();
    /**
     * A single-thread executor runs queued setup writes one after another in submission order; it
     * is static, so it is not tied to any one activity instance.
     */
    private static final ExecutorService SAVE =
            Executors.newSingleThreadExecutor();
    /**
     * Revision of the newest setup handed out by queueSetup; a queued write is carried out only if
     * its revision still equals this value when it runs.
     */
    private static long latestSetup;
    /**
     * Lets lambdas that throw checked exceptions such as JSONException be passed to safe, which
     * turns any exception into a toast.
     */
    private interface Work { void run() throws Exception; }
    /**
     * Wraps one PlannerNumberControl, registers itself in `fields` under its key when constructed,
     * and wires the minus and plus buttons and a debounced text watcher to calculate. A later
     * field with the same key replaces the earlier map entry.
     */
    private final class NumberField {
        final String key; final LinearLayout view; final EditText input;
        final Button minus, plus;
        NumberField(String key, String label, String unit, double value,
                    double step) {
            this.key = key;
            PlannerNumberControl control = new PlannerNumberControl(
                    FohPlannerActivity.this, key, label, label, unit, value);
            view = control.view; input = control.input; minus = control.minus;
            plus = control.plus;
            input.setTag("foh_input:" + key);
            fields.put(key, this);
            // Only the zoom field is clamped, and only when zoom limits are known. For example,
            // with value 30, step 5 and a minimum of 28, the result is max(28, 25) = 28. A field
            // that cannot be parsed makes value() throw, and safe shows that as a toast.
            minus.setOnClickListener(item -> safe(() -> {
                double next = key.equals("zoom") && zoomLimits != null
                ? Math.max(zoomLimits.min, value() - step) : value() - step;
                // setText fires the text watcher, which posts a delayed recalc; the
                // removeCallbacks below cancels it so the immediate calculate is not followed by a
                // second one 120 ms later.
                input.setText(BeamWorkspace.number(next));
                updateBounds();
                handler.removeCallbacks(recalc);
                calculate(true);
            }));
            plus.setOnClickListener(item -> safe(() -> {
                double next = key.equals("zoom") && zoomLimits != null
                ? Math.min(zoomLimits.max, value() + step) : value() + step;
                input.setText(BeamWorkspace.number(next));
                updateBounds();
                handler.removeCallbacks(recalc);
                calculate(true);
            }));
            input.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int a, int b,
                                              int c) { }
                public void afterTextChanged(Editable editable) { }
                public void onTextChanged(CharSequence s, int a, int b, int c) {
                    // While planner is still building fields, text changes are ignored, so
                    // creating the controls does not start calculations. Otherwise edits are
                    // debounced: typing "12.5" quickly leads to a single recalc 120 ms after the
                    // last key.
                    if (!building) {
                        updateBounds();
                        handler.removeCallbacks(recalc);
                        handler.postDelayed(recalc, 120);
                    }
                }
            });
            // Sets the initial enabled state of the zoom buttons before the user touches them.
            updateBounds();
        }
        /**
         * Acts only on the zoom field when limits exist. The 1E-7 margin disables a button when
         * the value sits on a limit, even after it has been formatted and parsed back. If the text
         * cannot be parsed, the exception is swallowed and the buttons keep their previous state.
         */
        void updateBounds() {
            if (!key.equals("zoom") || zoomLimits == null) return;
            try {
                double current = value();
                minus.setEnabled(current > zoomLimits.min + 1E-7);
                plus.setEnabled(current < zoomLimits.max - 1E-7);
                minus.setAlpha(minus.isEnabled() ? 1 : .35f);
                plus.setAlpha(plus.isEnabled() ? 1 : .35f);
                // The error marker stays on the field while the value lies outside the limits,
                // which matches the check that makes calculate reject the input.
                input.setError(zoomLimits.contains(current) ? null :
                        "Available " + zoomLimits.label());
                input.setTooltipText(zoomLimits.source + " \u00b7 "
                                     + zoomLimits.label());
            } catch (Exception ignored) { }
        }
        /**
         * Accepts a comma as the decimal separator, so "2,5" gives 2.5. Empty or non-numeric text
         * throws NumberFormatException, which callers treat as invalid input.
         */
        double value() {
            return Double.parseDouble(input.getText().toString().trim()
                    .replace(',', '.'));
        }
    }
    /**
     * Insertion-ordered map from key to field; render clears it, and NumberField constructors fill
     * it again while planner builds the controls.
     */
    private final Map<String, NumberField> fields = new LinkedHashMap<>();
    /**
     * One worker per activity, so grid computations run one at a time; onDestroy shuts it down.
     */
    private final ExecutorService worker =
            Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LibraryDb db;
    private LinearLayout root, body, actions;
    private FohDiagram diagram;
    private boolean side;
    private boolean faces = true;
    /**
     * Grid currently drawn; showGrid compares by identity to decide between a full diagram update
     * and a projection switch only.
     */
    private FohLayout.Grid displayedGrid;
    private TextView summary, status, assessmentText;
    private View assessmentBand;
    private EditText jsonInput;
    /**
     * JSON text of the latest valid setup and the revision queueSetup assigned to it; both are
     * read when saveLater runs and again by onPause.
     */
    private String setupPending = "";
    private long setupRevision;
    /**
     * Reads the pending JSON and revision when the delayed post fires, not when it was queued, so
     * the newest edit is written. The write uses the application context and its own LibraryDb on
     * the SAVE thread. On failure a toast is posted back, but only if the activity still exists.
     */
    private final Runnable saveLater = () -> {
        String pending = setupPending;
        long revision = setupRevision;
        Context app = getApplicationContext();
        SAVE.submit(() -> {
            if (!persist(app, pending, revision)) {
                handler.post(() -> {
                    if (!isDestroyed())
                        Toast.makeText(this, "Could not save FOH setup",
                                Toast.LENGTH_LONG).show();
                });
            }
        });
    };
    // Writes only the newest queued setup; older revisions are skipped.
    private static boolean persist(Context app, String json, long revision) {
        // Holding the same lock that queueSetup uses to bump latestSetup means a revision cannot
        // become newer while a write is being decided. An empty json string (nothing queued yet)
        // or an outdated revision writes nothing and still returns true. Only an exception returns
        // false.
        synchronized (SAVE_LOCK) {
            try {
                if (!json.isEmpty() && revision == latestSetup)
                    try (LibraryDb saveDb = new LibraryDb(app)) {
                        FohStore.write(saveDb, "__setup__",
                                new JSONObject(json));
                    }
            } catch (Exception ignored) {
                return false;
            }
            return true;
        }
    }
    /**
     * Posted with a delay by the text watchers and removed before any immediate calculation, so at
     * most one debounced recalc is waiting at a time.
     */
    private final Runnable recalc = () -> calculate(true);

    private FohLayout layout = FohLayout.defaults();
    private FohLayout.Grid faceGrid;
    /**
     * The third constructor argument true makes this an access-ordered map, and removeEldestEntry
     * keeps it at 6 entries, so it acts as a least-recently-used cache. Each computation stores
     * two keys, the displayed surface and the faces surface, which are the same key when faces is
     * selected.
     */
    private final LinkedHashMap<String, FohLayout.Grid> gridCache =
            new LinkedHashMap<String, FohLayout.Grid>(8, .75f, true) {
                protected boolean removeEldestEntry(Map.Entry<String,
                        FohLayout.Grid> eldest) { return size() > 6; }
            };
    /**
     * Empty fixture id means no FOH fixture is chosen; selected() then returns null and the
     * planner works with geometry only.
     */
    private String fixture = "";
    private String page = "planner";
    /**
     * Empty calculationId marks an unsaved working draft; dirty() and saveCalculation branch on
     * it.
     */
    private String calculationId = "";
    private String calculationName = "";
    private String lastSavedSignature = "";
    /**
     * Fixture label restored from a saved setup; fixtureName returns it in preference to the
     * catalogue name until a new source is chosen.
     */
    private String frozenLabel = "";
    /**
     * False after calculate rejects the inputs; it blocks saving, makes dirty() report changes,
     * and stops onResume from refreshing.
     */
    private boolean inputsValid = true;
    /**
     * generation is the token that invalidates older grid results; quality indexes the resolution
     * arrays in calculate (0 Speed, 1 Balance, 2 Detail).
     */
    private int profileIndex, generation, quality = 1;
    private boolean building;
    private boolean replace;
    private String raw = "";
    private FohPhotometry review;
    /**
     * profile is the profile in use; frozenProfile, when set, overrides selection by index so a
     * restored or explicitly chosen snapshot stays in use.
     */
    private FohPhotometry.Profile profile, frozenProfile;
    /**
     * zoomLimits are the limits applied to the zoom field; savedZoomLimits come from a restored
     * setup and are reused by currentZoomLimits as described there.
     */
    private FohZoomLimits zoomLimits, savedZoomLimits;
    private FohAssessment assessment = new FohAssessment();
    /**
     * Future of the running grid computation, cancelled when a newer drawing calculation starts or
     * the activity is destroyed.
     */
    private Future<?> pending;

    @Override public void onCreate(Bundle instance) {
        // Restores the persisted setup first, then lets saved instance state override page,
        // fixture and profile index, then loads the draft text for that fixture before the first
        // render. An exception from any step ends the block with a toast.
        super.onCreate(instance);
        db = new LibraryDb(this);
        // On API 30+ the window draws behind the system bars; the insets listener set up in render
        // adds the padding back.
        if (Build.VERSION.SDK_INT >= 30)
            getWindow().setDecorFitsSystemWindows(false);
        // On API 33+ the system back gesture is routed to onBackPressed, so page navigation
        // behaves the same as the back button.
        if (Build.VERSION.SDK_INT >= 33)
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    this::onBackPressed);
        safe(() -> {
            JSONObject setup = FohStore.get(db, "__setup__");
            if (setup != null) restoreSetup(setup);
            if (instance != null) {
                page = instance.getString("page", page);
                fixture = instance.getString("fixture", fixture);
                profileIndex = instance.getInt("profile", profileIndex);
            }
            raw = getPreferences(MODE_PRIVATE)
                    .getString("draft:" + fixture, "");
            render();
        });
    }

    @Override protected void onResume() {
        // Zoom limits can come from catalogue specs that may change while this activity is paused,
        // so they are resolved again on return. calculate(false) first stores the current field
        // values into the layout using the old limits. render then rebuilds the fields with the
        // new ones, but only if the inputs are still valid.
        super.onResume();
        if (db != null && page.equals("planner") && !fields.isEmpty()
                && inputsValid)
            safe(() -> {
                FohZoomLimits current = currentZoomLimits();
                if (!sameLimits(zoomLimits, current)) {
                    calculate(false);
                    if (inputsValid) render();
                }
            });
    }
    private boolean sameLimits(FohZoomLimits left, FohZoomLimits right)
            throws JSONException {
        // Two null limits count as equal; otherwise the limits are compared by their JSON text, so
        // equal content counts as the same even in different objects.
        if (left == null) return right == null;
        return right != null && left.json().toString()
                .equals(right.json().toString());
    }
    private FohZoomLimits currentZoomLimits() throws JSONException {
        // A saved calculation that carries stored limits keeps using them. Otherwise limits are
        // resolved from the profile and the fixture's catalogue specs, and the stored limits are
        // offered as a fallback only when the fixture is no longer in the catalogue.
        if (!calculationId.isEmpty() && savedZoomLimits != null)
            return savedZoomLimits;
        return FohZoomLimits.resolve(profile,
                db.specs(fixture),
                db.fixtureExists(fixture) ? null : savedZoomLimits);
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        // Stores only the page, fixture and profile index; the rest of the planner state is
        // restored from the persisted setup in onCreate.
        super.onSaveInstanceState(state);
        state.putString("page", page);
        state.putString("fixture", fixture);
        state.putInt("profile", profileIndex);
    }

    @Override protected void onPause() {
        // The order matters. The pending recalc is dropped, calculate(false) copies the field text
        // into the layout and queues a new revision, and the delayed saveLater is removed. The
        // setup is then written synchronously under the lock. Because that write carries the
        // newest revision, any background write queued earlier is skipped.
        handler.removeCallbacks(recalc);
        if (page.equals("planner")) calculate(false);
        handler.removeCallbacks(saveLater);
        if (!persist(getApplicationContext(), setupPending, setupRevision))
            Toast.makeText(this, "Could not save FOH setup",
                    Toast.LENGTH_LONG).show();
        // The import draft is kept per fixture in activity preferences, so each fixture has its
        // own unfinished JSON.
        if (jsonInput != null) {
            raw = jsonInput.getText().toString();
            getPreferences(MODE_PRIVATE).edit().putString("draft:" + fixture,
                    raw).apply();
        }
        // Registers the setup for ContinueWork only when a valid setup has been queued at least
        // once, named after the saved calculation when there is one.
        if (page.equals("planner") && !setupPending.isEmpty())
            ContinueWork.remember(this, "foh", "__setup__",
                    calculationName.isEmpty() ? "FOH Planner"
                            : calculationName);
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Bumping the generation makes any grid result still on its way fail the token check in
        // calculate's UI callback; the handler is then cleared and the worker interrupted.
        generation++;
        handler.removeCallbacksAndMessages(null);
        Future<?> task = pending;
        if (task != null) task.cancel(true);
        worker.shutdownNow();
        // Queued setup writes open their own LibraryDb on the SAVE thread, so closing this
        // instance's db does not affect them.
        db.close();
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        // The draft is saved before any navigation. An open review is closed first, returning to
        // the import editor. The planner finishes the activity, the import page goes back to
        // profiles, and every other page goes back to the planner.
        saveInput();
        if (review != null) review = null;
        else if (page.equals("planner")) {
            finish();
            return;
        } else page = page.equals("import") ? "profiles" : "planner";
        render();
    }

    /**
     * Does nothing unless the import editor is on screen; otherwise it copies its text into raw
     * and the per-fixture draft preference.
     */
    private void saveInput() {
        if (jsonInput == null) return;
        raw = jsonInput.getText().toString();
        getPreferences(MODE_PRIVATE).edit().putString("draft:" + fixture,
                raw).apply();
    }

    /**
     * Converts density-independent pixels to pixels through UiKit.
     */
    private int dp(int value) { return UiKit.dp(this, value); }

    /**
     * Catches every exception thrown by the work and shows its message as a long toast, so errors
     * from parsing, validation or storage appear as messages while the activity keeps running.
     */
    private void safe(Work work) {
        try { work.run(); }
        catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void render() {
        // Rebuilds the whole screen. The generation bump drops grid results computed for the old
        // views, and clearing jsonInput, displayedGrid and fields stops later calls from reaching
        // views that are gone.
        safe(() -> {
            generation++;
            handler.removeCallbacks(recalc);
            jsonInput = null;
            displayedGrid = null;
            fields.clear();
            root = UiKit.column(this);
            root.setFocusableInTouchMode(true);
            root.setBackgroundColor(UiKit.BG);
            ConsoleLayout.bind(root, this);
            // Bottom padding uses the larger of the system bar inset and, on API 30+, the keyboard
            // inset, so the lowest inputs stay above an open keyboard.
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                ConsoleLayout.Edges e =
                        ConsoleLayout.remember(this, insets);
                int keyboard = e.bottom;
                if (Build.VERSION.SDK_INT >= 30)
                    keyboard = Math.max(keyboard, insets.getInsets(
                            WindowInsets.Type.ime()).bottom);
                view.setPadding(dp(16) + e.left, dp(8) + e.top,
                        dp(16) + e.right, dp(12) + keyboard);
                return insets;
            });
            setContentView(root);

            LinearLayout bar = UiKit.row(this);
            root.addView(bar);
            Button back = UiKit.icon(this, R.drawable.ic_back, "Back");
            UiKit.addAction(bar, back);
            back.setOnClickListener(v -> onBackPressed());
            TextView title = UiKit.text(this,
                    page.equals("planner") ? ModuleNames.title(this, "foh")
                    : page.equals("catalogue") ? "FOH fixtures"
                    : page.equals("profiles") ? "Photometry"
                    : page.equals("calculations") ? "Saved calculations"
                    : "Import photometry", 20, UiKit.TEXT);
            LinearLayout.LayoutParams titleParams =
                    new LinearLayout.LayoutParams(0, -2, 1);
            titleParams.leftMargin = dp(14);
            bar.addView(title, titleParams);
            // Only the planner has a save button: a tap saves to the current calculation (or asks
            // for a name), and a long press always asks for a new name, like Save as.
            if (page.equals("planner")) {
                Button save = UiKit.icon(this, R.drawable.ic_save,
                        "Save calculation");
                save.setTag("foh_save_calculation");
                UiKit.addAction(bar, save);
                save.setOnClickListener(v -> saveCalculation(false, null));
                save.setOnLongClickListener(v -> {
                    saveCalculation(true, null);
                    return true;
                });
            }
            // On the catalogue the trailing button adds a fixture; on every other page it opens
            // the options menu.
            Button more = UiKit.icon(this, page.equals("catalogue")
                    ? R.drawable.ic_plus : R.drawable.ic_more,
                    page.equals("catalogue") ? "Add FOH fixture"
                            : "FOH options");
            UiKit.addAction(bar, more);
            more.setOnClickListener(v -> {
                if (page.equals("catalogue")) addFixture();
                else options();
            });
            // The planner builds its own pane inside root and returns here, so the scroll body and
            // action row below are created only for the list pages.
            if (page.equals("planner")) {
                planner();
                return;
            }
            ScrollView scroll = new ScrollView(this);
            body = UiKit.column(this);
            scroll.addView(body);
            LinearLayout.LayoutParams bodyParams =
                    new LinearLayout.LayoutParams(-1, 0, 1);
            bodyParams.topMargin = dp(18);
            root.addView(scroll, bodyParams);
            actions = UiKit.row(this);
            actions.setPadding(0, dp(12), 0, 0);
            root.addView(actions);
            if (page.equals("planner")) planner();
            else if (page.equals("catalogue")) catalogue();
            else if (page.equals("profiles")) profiles();
            else if (page.equals("calculations")) calculations();
            else importer();
        });
    }

    private void options() {
        // Stores the current field values and import draft first, so the menu labels and any
        // action chosen reflect what is on screen.
        if (page.equals("planner")) calculate(false);
        saveInput();
        safe(() -> {
            String[] qualities = {"Speed", "Balance", "Detail"};
            String[] items = {
                    "Fixture · " + fixtureName(),
                    "Profile · " + (profile == null
                    ? "not loaded" : profile.name),
                    "Photometry & reference angle",
                    "Angle guides…",
                    "Calculation quality · " + qualities[quality],
                    "Purpose · " + FohAssessment.NAMES[assessment.task],
                    "Planner details",
                    "Export FOH data",
                    "Reset geometry",
                    "Saved calculations…"
            };
            new ThemeAlertBuilder(this,
                    R.style.LibraryDialogTheme).setTitle(
                    ModuleNames.title(this, "foh"))
                    .setItems(items, (dialog, which) -> safe(() -> {
                        // Indices follow the items array: 0 fixture, 1 profile, 2 photometry, 3
                        // guides, 4 quality, 5 purpose, 6 details, 7 export, 9 saved calculations.
                        // Index 8, Reset geometry, falls through to the final else.
                        if (which == 0) {
                            page = "catalogue";
                            render();
                        } else if (which == 1) chooseProfile();
                        else if (which == 2) {
                            // Photometry belongs to a fixture, so with no fixture chosen this
                            // opens the catalogue instead.
                            page = !fixture.isEmpty() ? "profiles" : "catalogue";
                            render();
                        } else if (which == 3) angleGuides();
                        else if (which == 4) qualityMenu();
                        else if (which == 5) taskMenu();
                        else if (which == 6)
                            UiKit.dialog(this, "Planner details", details());
                        else if (which == 7) startActivityForResult(new Intent(
                                    Intent.ACTION_CREATE_DOCUMENT)
                                    .setType("application/json")
                                    .addCategory(Intent.CATEGORY_OPENABLE)
                                    .putExtra(Intent.EXTRA_TITLE,
                                            "foh-workspace.json"), EXPORT);
                        else if (which == 9) {
                            page = "calculations";
                            render();
                        } else {
                            new ThemeAlertBuilder(this,
                                    R.style.LibraryDialogTheme)
                                    .setTitle("Reset geometry?")
                                    .setMessage("Photometric profiles are kept.")
                                    .setNegativeButton("Cancel", null)
                                    .setPositiveButton("Reset", (d, n) -> {
                                        // Only geometry goes back to defaults; fixture, profile,
                                        // assessment and calculation identity are kept, and render
                                        // rebuilds the fields from the new layout.
                                        layout = FohLayout.defaults();
                                        render();
                                    }).show();
                        }
                    })).show();
        });
    }

    private LinearLayout details() throws JSONException {
        // Builds the text shown by the Planner details dialog: fixture, profile reference,
        // conditions and source, followed by fixed notes on what the calculation models. The note
        // about the distribution ending is added only for sampled profiles.
        LinearLayout column = UiKit.column(this);
        String text = fixtureName() + "\n" +
                (profile == null ? "No photometry profile"
                        : profile.name + "\n"
                          + profile.referenceDescription() + "\n"
                          + profile.conditions + "\n" + profile.source)
                          + "\n\nOne front row · equal spacing · full output · open beam. " +
                          "Aim zones span the stage width. Lux is direct light only, " +
                          "without scenery, body shadows or reflections. " +
                          "Angle guides are preferences, not a glare test." +
                          (profile != null && profile.sampled() ? "\nDistribution ends at the last supplied angle." : "");
        TextView label = UiKit.text(this, text, 14, UiKit.MUTED);
        label.setLineSpacing(dp(3), 1);
        column.addView(label);
        return column;
    }

    private void chooseProfile() throws JSONException {
        // With no profiles there is nothing to choose, so the user is sent to the profiles page
        // (or the catalogue when no fixture is set). Otherwise the preselected item is clamped to
        // the last index.
        List<FohPhotometry.Profile> profiles = available();
        if (profiles.isEmpty()) {
            page = fixture.isEmpty() ? "catalogue" : "profiles";
            render();
            return;
        }
        String[] names = new String[profiles.size()];
        for (int i = 0; i < names.length; i++) names[i] = profiles.get(i).name;
        new ThemeAlertBuilder(this, R.style.LibraryDialogTheme)
                .setTitle("Photometry profile").setSingleChoiceItems(names,
                Math.min(profileIndex, profiles.size() - 1), (dialog, which) -> {
                    dialog.dismiss();
                    useProfile(which, profiles.get(which));
                }).show();
    }

    private void useProfile(int index, FohPhotometry.Profile selection) {
        // Freezing the choice makes planner use this exact profile instead of looking it up by
        // index. Clearing savedZoomLimits forces the limits to be resolved again from the new
        // profile and the catalogue.
        frozenProfile = selection;
        frozenLabel = "";
        savedZoomLimits = null;
        profileIndex = index;
        // A profile with a model beam overwrites the layout's zoom with that beam and keeps every
        // other dimension and the guide angles.
        if (selection.modelBeam != null)
            layout = new FohLayout(layout.width, layout.depth, layout.height,
                    layout.offset, layout.span, layout.count, layout.aimY,
                    layout.face, selection.modelBeam, layout.angleLow,
                    layout.angleHigh);
        page = "planner";
        render();
    }

    private void angleGuides() {
        // Edits only the low and high elevation guides; they are copied into a new layout with all
        // other values kept, and calculate(true) redraws. A value that cannot be parsed shows a
        // toast and leaves the dialog open.
        LinearLayout column = UiKit.column(this);
        LinearLayout row = UiKit.row(this);
        column.addView(row);
        EditText low = guideField(row, "Low · °", layout.angleLow);
        EditText high = guideField(row, "High · °", layout.angleHigh);
        LinearLayout actions = UiKit.row(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                -1, -2);
        params.topMargin = dp(16);
        column.addView(actions, params);
        Dialog dialog = UiKit.dialog(this, "Elevation guides", column);
        button(actions, "Save", () -> safe(() -> {
            double lowValue = Double.parseDouble(low.getText()
                    .toString());
            double highValue = Double.parseDouble(high.getText()
                    .toString());
            layout = new FohLayout(layout.width, layout.depth,
                    layout.height, layout.offset, layout.span,
                    layout.count, layout.aimY, layout.face, layout.zoom,
                    lowValue, highValue);
            dialog.dismiss();
            calculate(true);
        }));
    }

    private EditText guideField(
            LinearLayout row, String label, double value
    ) {
        LinearLayout column = UiKit.column(this);
        column.addView(UiKit.text(this, label, 12, UiKit.MUTED));
        EditText edit = UiKit.input(this, label, BeamWorkspace.number(value));
        edit.setInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        edit.setSelectAllOnFocus(true);
        column.addView(edit);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, -2, 1);
        if (row.getChildCount() > 0) params.leftMargin = dp(12);
        row.addView(column, params);
        return edit;
    }

    private Button button(
            LinearLayout actionRow, String label, Runnable action
    ) {
        Button button = UiKit.button(this, label);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, -2, 1);
        if (actionRow.getChildCount() > 0) params.leftMargin = dp(10);
        actionRow.addView(button, params);
        button.setOnClickListener(v -> safe(() -> {
            if (page.equals("planner")) calculate(false);
            action.run();
        }));
        return button;
    }

    private void add(View view, int top) {
        // Adds a full-width view to the current body with a top margin given in dp.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.topMargin = dp(top);
        body.addView(view, p);
    }

    private void caption(String value) {
        TextView view = UiKit.text(this, value, 13, UiKit.MUTED);
        view.setLineSpacing(dp(3), 1);
        add(view, 12);
    }

    private void section(String value) {
        TextView view = UiKit.text(this, value, 15, UiKit.TEXT);
        view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        add(view, 6);
    }

    /**
     * Returns the stored FOH entry for the current fixture with catalogue names applied, or null
     * when no fixture is set or the store has no entry for it.
     */
    private JSONObject selected() throws JSONException {
        return display(fixture.isEmpty() ? null : FohStore.get(db, fixture), fixture);
    }

    private JSONObject display(JSONObject setup, String id)
            throws JSONException {
        if (setup == null) return null;
        for (LibraryDb.Fixture item : db.fixtures()) {
            if (!item.id.equals(id)) continue;
            setup.put("manufacturer", item.maker).put("model", item.name);
            break;
        }
        return setup;
    }

    private List<FohPhotometry.Profile> available() throws JSONException {
        return FohStore.profiles(selected());
    }

    private String fixtureName() throws JSONException {
        // A label restored from a saved setup wins over a live lookup, so a loaded calculation
        // keeps showing the name it was saved with.
        if (!frozenLabel.isEmpty()) return frozenLabel;
        JSONObject setup = selected();
        return setup == null ? "Choose FOH fixture…" :
                setup.optString("manufacturer") + " · "
                + setup.optString("model");
    }

    private void planner() throws Exception {
        // Without a frozen profile the index is clamped into the list. For example, index 3 with
        // two profiles becomes 1, and an empty list gives index 0 and no profile. Zoom limits must
        // be resolved before the fields are built, because the zoom label and displayed value
        // depend on them.
        List<FohPhotometry.Profile> all = available();
        if (frozenProfile == null)
            profileIndex = Math.max(0, Math.min(profileIndex,
                    Math.max(0, all.size() - 1)));
        profile = frozenProfile != null ? frozenProfile : all.isEmpty()
                ? null : all.get(profileIndex);
        zoomLimits = currentZoomLimits();

        // FohPlannerPane receives the diagram, summary and status views through its fields, next
        // to the views added to it.
        FohPlannerPane pane = new FohPlannerPane(this);
        LinearLayout.LayoutParams paneParams =
                new LinearLayout.LayoutParams(-1, 0, 1);
        paneParams.topMargin = dp(12);
        root.addView(pane, paneParams);

        diagram = new FohDiagram(this);
        diagram.setTag("foh_fixed_diagram");
        pane.addView(diagram, new LinearLayout.LayoutParams(-1, dp(220)));
        pane.drawing = diagram;

        LinearLayout tabs = UiKit.row(this);
        tabs.setTag("foh_view_controls");
        LinearLayout.LayoutParams tabsParams =
                new LinearLayout.LayoutParams(-1, dp(44));
        tabsParams.topMargin = dp(8);
        pane.addView(tabs, tabsParams);
        Button sideButton = UiKit.button(this, "Side");
        Button topButton = UiKit.button(this, "Top");
        topButton.setContentDescription("Top view");
        sideButton.setContentDescription("Side view");
        tabs.addView(sideButton, new LinearLayout.LayoutParams(0, -1, 1));
        LinearLayout.LayoutParams topParams =
                new LinearLayout.LayoutParams(0, -1, 1);
        topParams.leftMargin = dp(12);
        tabs.addView(topButton, topParams);

        LinearLayout identityRow = UiKit.row(this);
        LinearLayout.LayoutParams identityParams =
                new LinearLayout.LayoutParams(-1, dp(44));
        identityParams.topMargin = dp(4);
        pane.addView(identityRow, identityParams);
        TextView identity = UiKit.text(this,
                (calculationName.isEmpty() ? "" : calculationName + " · ")
                + fixtureName() + " · " + (profile == null
                        ? "No photometry" : profile.name), 11, UiKit.MUTED);
        identity.setTag("foh_identity");
        identity.setMaxLines(2);
        identity.setEllipsize(TextUtils.TruncateAt.END);
        identityRow.addView(identity, new LinearLayout.LayoutParams(
                0, -2, 1));

        LinearLayout surfaceRow = UiKit.row(this);
        surfaceRow.setTag("foh_surface_controls");
        LinearLayout.LayoutParams surfaceParams =
                new LinearLayout.LayoutParams(-2, -1);
        surfaceParams.leftMargin = dp(12);
        identityRow.addView(surfaceRow, surfaceParams);
        Button faceButton = UiKit.icon(this,
                R.drawable.ic_surface_faces, "Faces surface");
        Button floorButton = UiKit.icon(this,
                R.drawable.ic_surface_floor, "Floor surface");
        surfaceRow.addView(faceButton,
                new LinearLayout.LayoutParams(dp(44), -1));
        LinearLayout.LayoutParams floorParams =
                new LinearLayout.LayoutParams(dp(44), -1);
        floorParams.leftMargin = dp(6);
        surfaceRow.addView(floorButton, floorParams);

        // Applies the selected state to the two view tabs and the two surface buttons; every click
        // below changes one flag, restyles, and recalculates so the new view or surface is drawn.
        Runnable styles = () -> {
            UiKit.tabState(topButton, !side);
            UiKit.tabState(sideButton, side);
            UiKit.tabState(faceButton, faces);
            UiKit.tabState(floorButton, !faces);
            if (Build.VERSION.SDK_INT >= 30) {
                faceButton.setStateDescription(faces ? "Selected" : "Not selected");
                floorButton.setStateDescription(faces ? "Not selected" : "Selected");
            }
        };
        styles.run();
        topButton.setOnClickListener(v -> {
            side = false; styles.run(); calculate(true);
        });
        sideButton.setOnClickListener(v -> {
            side = true; styles.run(); calculate(true);
        });
        faceButton.setOnClickListener(v -> {
            faces = true; styles.run(); calculate(true);
        });
        floorButton.setOnClickListener(v -> {
            faces = false; styles.run(); calculate(true);
        });

        summary = UiKit.text(this, "Calculating…", 15, UiKit.TEXT);
        summary.setTag("foh_summary");
        // With a font scale above 1.25 the summary gets two lines so the min, average and max text
        // is not cut off.
        summary.setLines(getResources().getConfiguration()
                .fontScale > 1.25f ? 2 : 1);
        LinearLayout.LayoutParams summaryParams =
                new LinearLayout.LayoutParams(-1, -2);
        summaryParams.topMargin = dp(4);
        pane.addView(summary, summaryParams);
        pane.metrics = summary;
        status = UiKit.text(this, "", 11, UiKit.MUTED);
        status.setTag("foh_accuracy");
        status.setMaxLines(2);
        LinearLayout.LayoutParams statusParams =
                new LinearLayout.LayoutParams(-1, -2);
        statusParams.topMargin = dp(4);
        pane.addView(status, statusParams);
        pane.note = status;

        ScrollView controls = new ScrollView(this);
        controls.setTag("foh_inputs_scroll");
        controls.setFillViewport(false);
        controls.setVerticalFadingEdgeEnabled(true);
        controls.setFadingEdgeLength(dp(12));
        controls.setClipToPadding(false);
        body = UiKit.column(this);
        body.setPadding(0, 0, 0, dp(12));
        controls.addView(body);
        LinearLayout.LayoutParams scrollParams =
                new LinearLayout.LayoutParams(-1, 0, 1);
        scrollParams.topMargin = dp(12);
        pane.addView(controls, scrollParams);

        LinearLayout assessment = UiKit.column(this);
        assessment.setTag("foh_assessment");
        assessmentText = UiKit.text(this, "", 11, UiKit.MUTED);
        assessmentText.setSingleLine();
        assessmentText.setEllipsize(TextUtils.TruncateAt.END);
        assessment.addView(assessmentText);
        assessmentBand = new FohTargetBar(this);
        LinearLayout.LayoutParams bandParams =
                new LinearLayout.LayoutParams(-1, dp(12));
        bandParams.topMargin = dp(3);
        assessment.addView(assessmentBand, bandParams);
        LinearLayout.LayoutParams assessmentParams =
                new LinearLayout.LayoutParams(-1, -2);
        assessmentParams.topMargin = dp(5);
        // Inserted just before the controls scroll view, so the assessment line sits between the
        // status text and the inputs.
        pane.addView(assessment, pane.indexOfChild(controls), assessmentParams);
        // Tapping the assessment shows the details for the current layout and the grid computed on
        // the faces surface, whatever surface is displayed.
        assessment.setOnClickListener(v -> {
            LinearLayout column = UiKit.column(this);
            column.addView(UiKit.text(this, this.assessment
                    .details(layout, faceGrid), 13, UiKit.MUTED));
            UiKit.dialog(this, "Front light · "
                    + FohAssessment.NAMES[this.assessment.task], column);
        });

        // The building flag keeps both text watchers and calculate quiet while the fields are
        // created; the single calculate(true) at the end draws once everything exists.
        building = true;
        // With zoom limits, the field shows the physical zoom value converted from the layout's
        // beam angle, and calculate converts it back with zoomLimits.beam; without limits it edits
        // the beam angle directly.
        compact(new String[]{"aimY", "zoom", "face"},
                new String[]{"Aim depth",
                        zoomLimits == null ? "Beam angle" : "Zoom", "Face height"},
                new String[]{"m", "°", "m"}, new double[]{layout.aimY,
                        zoomLimits == null ? layout.zoom
                                : zoomLimits.physical(layout.zoom), layout.face},
                new double[]{.5, 5, .1});
        compact(new String[]{"height", "offset", "span", "count", "width", "depth"},
                new String[]{"Height", "FOH offset", "Rig span",
                        "Fixtures", "Stage width", "Stage depth"},
                new String[]{"m", "m", "m", "", "m", "m"},
                new double[]{layout.height, layout.offset, layout.span,
                        layout.count, layout.width, layout.depth},
                new double[]{.5, .5, .5, 1, .5, .5});
        building = false;
        root.requestFocus();
        calculate(true);
    }

    /**
     * Lays two fields side by side when the screen is at least 360 dp wide and the font scale is
     * at most 1.25, otherwise stacks them with a 12 dp gap, and adds the row to the body.
     */
    private void pair(String leftKey, String leftLabel, String leftUnit,
                      double leftValue, double leftStep, String rightKey,
                      String rightLabel, String rightUnit, double rightValue,
                      double rightStep) {
        LinearLayout row = UiKit.row(this);
        row.setGravity(Gravity.TOP);
        NumberField left = new NumberField(leftKey, leftLabel, leftUnit,
                leftValue, leftStep);
        NumberField right = new NumberField(rightKey, rightLabel, rightUnit,
                rightValue, rightStep);
        if (getResources().getConfiguration().screenWidthDp >= 360
                && getResources().getConfiguration().fontScale <= 1.25f) {
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1);
            p.rightMargin = dp(12);
            row.addView(left.view, p);
            row.addView(right.view, new LinearLayout.LayoutParams(0, -2, 1));
        } else {
            row.setOrientation(LinearLayout.VERTICAL);
            row.addView(left.view, new LinearLayout.LayoutParams(-1, -2));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
            p.topMargin = dp(12);
            row.addView(right.view, p);
        }
        add(row, 10);
    }

    private void compact(String[] keys, String[] labels, String[] units,
                         double[] values, double[] steps) {
        // Fields per row: 3 on screens of at least 390 dp with a font scale up to 1.15, otherwise
        // 2, and 1 when the font scale exceeds 1.3. For example, three keys at 2 per row give rows
        // [aimY, zoom] and [face, Space], and the Space keeps the last field at half width.
        int per = getResources().getConfiguration().screenWidthDp >= 390
                && getResources().getConfiguration().fontScale <= 1.15f ? 3 : 2;
        if (getResources().getConfiguration().fontScale > 1.3f) per = 1;
        for (int start = 0; start < keys.length; start += per) {
            LinearLayout row = UiKit.row(this);
            row.setGravity(Gravity.TOP);
            for (int offset = 0; offset < per; offset++) {
                int index = start + offset;
                View view = index < keys.length
                        ? new NumberField(keys[index], labels[index],
                        units[index], values[index], steps[index]).view
                        : new Space(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
                if (offset > 0) params.leftMargin = dp(14);
                row.addView(view, params);
            }
            add(row, 14);
        }
    }

    private double value(String key) {
        // Throws NullPointerException for a key with no field and NumberFormatException for
        // unparsable text; calculate catches both as invalid input.
        return fields.get(key).value();
    }

    private void calculate(boolean draw) {
        // Does nothing off the planner, before the fields exist, or while they are being built.
        // With draw false it only validates, updates the layout and queues a save; with draw true
        // it also draws a grid, from the cache or from the worker.
        if (!page.equals("planner") || fields.isEmpty() || building) return;
        try {
            // The zoom must lie within the limits, and the count must be whole: 4.0 passes and
            // becomes 4, while 4.5 is rejected. The guide angles are carried over from the
            // previous layout because they have no field.
            if (zoomLimits != null && !zoomLimits.contains(value("zoom")))
                throw new IllegalArgumentException("Zoom available: "
                        + zoomLimits.label());
            double rawCount = value("count");
            if (rawCount != Math.rint(rawCount))
                throw new IllegalArgumentException(
                        "Fixture count must be a whole number");
            layout = new FohLayout(value("width"), value("depth"),
                    value("height"), value("offset"), value("span"),
                    (int) rawCount, value("aimY"),
                    value("face"),
                    zoomLimits == null ? value("zoom")
                            : zoomLimits.beam(value("zoom")),
                    layout.angleLow, layout.angleHigh);
            inputsValid = true;
            // Every valid calculation queues the setup, including the draw=false calls made before
            // menus, saves and pauses.
            queueSetup();
            if (!draw) return;
            // A newer drawing request cancels the previous computation and takes a new token; the
            // lines below capture the layout, profile and surface so the worker sees a fixed
            // snapshot.
            if (pending != null) pending.cancel(true);
            int token = ++generation;
            FohLayout current = layout;
            FohPhotometry.Profile selected = profile;
            boolean currentFace = faces;
            String gridKey = gridKey(current, currentFace, selected);
            String faceKey = gridKey(current, true, selected);
            FohLayout.Grid cached = gridCache.get(gridKey);
            FohLayout.Grid cachedFace = gridCache.get(faceKey);
            // The assessment always needs the faces grid, so the result is shown synchronously
            // only when both the displayed-surface grid and the faces grid are already cached.
            if (cached != null && cachedFace != null) {
                showGrid(current, selected, cached, cachedFace, currentFace);
                return;
            }
            diagram.setEnabled(false);
            // Grid resolution comes from quality: index 1 (Balance) gives 25 columns by 17 rows,
            // and index 2 gives 49 × 33.
            int[] columns = {17, 25, 49};
            int[] rows = {11, 17, 33};
            int width = columns[quality], height = rows[quality];
            // "Calculating…" appears only if the same request is still running after 120 ms, so
            // fast results do not flash the message.
            handler.postDelayed(() -> {
                if (generation == token && !diagram.isEnabled())
                    status.setText("Calculating…");
            }, 120);
            pending = worker.submit(() -> {
                try {
                    // Computes only what is missing. When faces is the displayed surface, the same
                    // grid serves as the faces grid, so only one grid is built.
                    FohLayout.Grid result = cached != null ? cached
                            : new FohLayout.Grid(current, currentFace,
                            selected, width, height);
                    FohLayout.Grid face = currentFace ? result
                            : cachedFace != null ? cachedFace
                            : new FohLayout.Grid(current, true, selected,
                            width, height);
                    runOnUiThread(() -> {
                        // Results are applied only if the activity is alive, no newer request or
                        // render has changed the generation, and the planner is still shown. The
                        // cache is written here on the UI thread, so every cache access happens on
                        // the main thread.
                        if (!isDestroyed() && generation == token
                                && page.equals("planner")) {
                            gridCache.put(gridKey, result);
                            gridCache.put(faceKey, face);
                            showGrid(current, selected, result,
                                    face, currentFace);
                        }
                    });
                } catch (CancellationException ignored) { }
            });
        } catch (Exception e) {
            // Any failure marks the inputs invalid and refreshes the zoom field's error marker.
            // When drawing, it also bumps the generation so a running computation cannot overwrite
            // the error, and it dims and disables the diagram.
            inputsValid = false;
            if (fields.containsKey("zoom")) fields.get("zoom").updateBounds();
            if (draw) {
                generation++;
                status.setText(e.getMessage());
                summary.setText("Check geometry");
                assessmentText.setText("Check geometry");
                ((FohTargetBar) assessmentBand).update(assessment, null);
                diagram.setAlpha(.3f);
                diagram.setEnabled(false);
            }
        }
    }
    /**
     * Cache key built from the layout, the boolean passed as currentFace (the faces flag at both
     * call sites), quality and the full profile JSON. The low and high guide angles are removed
     * because they do not change the grid, so editing the guides reuses cached grids.
     */
    private String gridKey(
            FohLayout current, boolean currentFace,
            FohPhotometry.Profile selected
    ) throws JSONException {
        JSONObject layout = current.json();
        layout.remove("low");
        layout.remove("high");
        return layout.toString() + "|" + currentFace + "|"
               + quality + "|" + (selected == null ? ""
               : selected.json.toString());
    }
    private void showGrid(
            FohLayout current, FohPhotometry.Profile selected,
            FohLayout.Grid result, FohLayout.Grid face, boolean currentFace
    ) {
        // The same grid object means only the view changed (side or top), so the diagram just
        // switches projection instead of being rebuilt with a new point-inspection callback.
        boolean resultChanged = displayedGrid != result;
        displayedGrid = result;
        faceGrid = face;
        summary.setText("Min " + FohAssessment.rounded(result.min) +
                "   Avg " + FohAssessment.rounded(result.average) +
                "   Max " + FohAssessment.rounded(result.max) +
                (result.lux ? " ≈ lx" : " beams"));
        // Step is the larger spacing between sample points. For example, a 12 m width over 25
        // columns gives 0.5 m, and an 8 m depth over 17 rows also gives 0.5 m.
        double step = Math.max(current.width / (result.cols - 1),
                current.depth / (result.rows - 1));
        // Beam footprint is the throw distance times 2·tan(zoom/2). For offset 10, aimY 2, height
        // 6 and face 1.5, the throw is hypot(12, 4.5) ≈ 12.82 m; at zoom 20° that gives ≈ 4.52 m.
        // The status adds "sparse sampling" when the footprint is under two steps.
        double footprint = Math.hypot(current.offset + current.aimY,
                current.height - current.face) * 2 *
                Math.tan(Math.toRadians(current.zoom / 2));
        status.setText((selected == null ? "Geometry only · no lux"
                : selected.accuracy(current.zoom) + (result.lux ? " · 0–" +
                  Math.round(result.max) + " lx" : "")) +
                (footprint < step * 2 ? " · sparse sampling" : "")
                + (zoomLimits == null ? "" : " · zoom " +
                   zoomLimits.label()));
        diagram.setAlpha(1);
        diagram.setEnabled(true);
        if (resultChanged) diagram.update(current, result, side,
                (x, depth) -> point(current, selected, x, depth, currentFace));
        else diagram.projection(side);
        // The assessment is scored on the faces grid even when the floor is displayed, so the
        // target bar does not change with the surface toggle.
        assessmentText.setText(
                FohAssessment.NAMES[assessment.task] + " · "
                + assessment.result(current, faceGrid));
        ((FohTargetBar) assessmentBand).update(assessment,
                faceGrid);
    }
    private void qualityMenu() {
        // Labels repeat the column × row sizes from calculate's arrays; a new quality changes
        // gridKey, so grids are computed again rather than reused.
        String[] names = {"Speed · 17 × 11", "Balance · 25 × 17",
                "Detail · 49 × 33"};
        new ThemeAlertBuilder(this, R.style.LibraryDialogTheme)
                .setTitle("Calculation quality")
                .setSingleChoiceItems(names, quality, (dialog, index) -> {
                    quality = index;
                    dialog.dismiss();
                    calculate(true);
                }).show();
    }
    private void taskMenu() {
        // After choosing a purpose, the planner recalculates with that purpose's targets and then
        // opens the editor so the targets can be adjusted.
        new ThemeAlertBuilder(this, R.style.LibraryDialogTheme)
                .setTitle("Front-light purpose")
                .setItems(FohAssessment.NAMES, (dialog, index) -> {
                    assessment.task(index);
                    calculate(true);
                    targetEditor();
                }).show();
    }
    private void targetEditor() {
        // Uniformity is stored as a fraction but edited as a percent: 0.6 is shown as 60, and
        // entering 70 stores 0.7. Any unparsable entry shows a toast and keeps the dialog open.
        LinearLayout column = UiKit.column(this);
        LinearLayout row = UiKit.row(this);
        column.addView(UiKit.text(this,
                "Editable starting targets · not standards",
                12, UiKit.MUTED));
        column.addView(row);
        EditText low = guideField(row, "From · lx",
                assessment.low);
        EditText high = guideField(row, "To · lx",
                assessment.high);
        LinearLayout row2 = UiKit.row(this);
        column.addView(row2);
        EditText uniformity = guideField(row2,
                "Min / average · %",
                assessment.uniformity * 100);
        Button save = UiKit.button(this, "Save");
        column.addView(save);
        Dialog dialog = UiKit.dialog(this,
                FohAssessment.NAMES[assessment.task], column);
        save.setOnClickListener(v -> safe(() -> {
            // The assessment is rebuilt through FohAssessment.parse from a fresh object that keeps
            // the current task, so values are read in the same way as restored setups.
            assessment = FohAssessment.parse(new JSONObject()
                    .put("task", assessment.task)
                    .put("low", Double.parseDouble(
                            low.getText().toString()))
                    .put("high", Double.parseDouble(
                            high.getText().toString()))
                    .put("uniformity", Double.parseDouble(
                            uniformity.getText().toString()) / 100));
            dialog.dismiss();
            calculate(true);
        }));
    }

    /**
     * Forgets the profile snapshot, its label and both kinds of zoom limits, so the next planner
     * render selects a profile by index from the new fixture's list and resolves limits again.
     */
    private void clearSource() {
        profile = null;
        frozenProfile = null;
        frozenLabel = "";
        savedZoomLimits = null;
        zoomLimits = null;
    }
    private void queueSetup() throws JSONException {
        // The revision is taken under SAVE_LOCK so it is ordered with persist's check. Each call
        // replaces the pending delayed post, so a burst of edits leads to a single background
        // write 750 ms after the last one.
        setupPending = setup().toString();
        synchronized (SAVE_LOCK) {
            setupRevision = ++latestSetup;
        }
        handler.removeCallbacks(saveLater);
        handler.postDelayed(saveLater, 750);
    }

    private JSONObject setup() throws JSONException {
        // The setup carries a full profile snapshot and the zoom limits, so a restored or saved
        // calculation does not depend on the fixture's current profile list.
        return new JSONObject().put("layout", layout.json())
                .put("fixture", fixture).put("fixture_label", fixtureName())
                .put("profile", profileIndex)
                .put("profile_name", profile == null ? "" : profile.name)
                .put("profile_snapshot", profile == null
                        ? JSONObject.NULL : profile.json)
                .put("zoom_limits", zoomLimits == null
                        ? JSONObject.NULL : zoomLimits.json())
                .put("calculation_id", calculationId)
                .put("side", side).put("faces", faces).put("quality", quality)
                .put("assessment", assessment.json());
    }

    private void restoreSetup(JSONObject setup) throws JSONException {
        // Validation runs before any field is assigned, so a rejected setup throws and leaves the
        // current state unchanged. Missing values fall back to top view, faces surface and quality
        // 1.
        FohCalculations.validateSetup(setup);
        layout = FohLayout.parse(setup.getJSONObject("layout"));
        fixture = setup.optString("fixture");
        profileIndex = setup.optInt("profile");
        side = setup.optBoolean("side");
        faces = setup.optBoolean("faces", true);
        quality = setup.optInt("quality", 1);
        assessment = FohAssessment.parse(
                setup.optJSONObject("assessment"));
        frozenProfile = setup.optJSONObject("profile_snapshot") == null
                ? null
                : new FohPhotometry.Profile(
                setup.getJSONObject("profile_snapshot"));
        profile = frozenProfile;
        frozenLabel = setup.optString("fixture_label");
        savedZoomLimits = FohZoomLimits.restore(
                setup.optJSONObject("zoom_limits"));
        calculationId = setup.optString("calculation_id");
        // The name and signature come from the stored calculation record. If that record no longer
        // exists both become empty, and dirty() then compares against an empty signature.
        JSONObject saved = calculationId.isEmpty() ? null
                : FohStore.get(db, calculationId);
        calculationName = saved == null ? "" : saved.optString("name");
        lastSavedSignature = saved == null ? "" :
                FohCalculations.signature(saved.getJSONObject("setup"));
        inputsValid = true;
    }

    private boolean dirty() throws JSONException {
        // Commits field text first. Invalid input always counts as unsaved. An unsaved draft
        // counts as changed only when a fixture is chosen or the layout differs from the defaults,
        // and a saved calculation is compared by signature.
        if (page.equals("planner")) calculate(false);
        if (!inputsValid) return true;
        if (calculationId.isEmpty())
            return !fixture.isEmpty() || !layout.json().toString()
                    .equals(FohLayout.defaults().json().toString());
        return !FohCalculations.signature(setup())
                .equals(lastSavedSignature);
    }
    private void beforeReplace(Runnable action) {
        // Runs the action at once when nothing would be lost. Otherwise the user can cancel,
        // discard and run it, or save and then run it, since saveCalculation runs the action after
        // a successful save.
        safe(() -> {
            if (!dirty()) {
                action.run();
                return;
            }
            new ThemeAlertBuilder(this, R.style.LibraryDialogTheme)
                    .setTitle("Unsaved calculation")
                    .setMessage("Save changes before replacing this working draft?")
                    .setNegativeButton("Cancel", null)
                    .setNeutralButton("Discard", (dialog, which) -> action.run())
                    .setPositiveButton("Save", (dialog, which) ->
                            saveCalculation(false, action))
                    .show();
        });
    }

    private void saveCalculation(boolean copy, Runnable afterSave) {
        // A copy, or a draft not yet saved, asks for a name, suggesting "name copy", the fixture
        // name, or "Front light". Otherwise the setup overwrites the current record under its
        // stored name, and a record that has been deleted is reported as an error.
        safe(() -> {
            if (page.equals("planner")) calculate(false);
            if (!inputsValid)
                throw new IllegalArgumentException(
                        "Check the geometry and available zoom before saving");
            JSONObject current = setup();
            if (copy || calculationId.isEmpty()) {
                String suggestion = copy && !calculationName.isEmpty()
                        ? calculationName + " copy"
                        : fixture.isEmpty() ? "Front light" : fixtureName();
                ConsoleEditor.name(this, "Save calculation", suggestion,
                        value -> {
                    // The name callback cannot throw checked exceptions, so a JSONException is
                    // rethrown as IllegalArgumentException with the same message.
                    try { saveNamed("", value, current, afterSave); }
                    catch (JSONException e) {
                        throw new IllegalArgumentException(e.getMessage(), e);
                    }
                });
            } else {
                JSONObject saved = FohStore.get(db, calculationId);
                if (saved == null)
                    throw new IllegalArgumentException(
                            "Saved calculation was removed. Use Save as.");
                saveNamed(calculationId, saved.getString("name"), current,
                        afterSave);
            }
        });
    }

    private void saveNamed(
            String id, String name, JSONObject current, Runnable afterSave
    ) throws JSONException {
        // An empty id creates a new record and returns its id. The setup is queued again so the
        // persisted working setup carries the new calculation_id; afterSave, when given, replaces
        // the render.
        calculationId = FohCalculations.save(db, id, name, current);
        calculationName = name.trim();
        lastSavedSignature = FohCalculations.signature(current);
        inputsValid = true;
        queueSetup();
        if (afterSave != null) afterSave.run();
        else render();
    }

    private void newCalculation() {
        // After the unsaved-changes check, everything returns to a blank draft: no fixture or
        // profile, default layout and assessment, top view on the faces surface. Quality and guide
        // angles survive inside layout defaults and the quality field.
        beforeReplace(() -> {
            clearSource();
            layout = FohLayout.defaults();
            fixture = "";
            profile = null;
            profileIndex = 0;
            calculationId = "";
            calculationName = "";
            lastSavedSignature = "";
            assessment = new FohAssessment();
            faces = true;
            side = false;
            page = "planner";
            render();
        });
    }

    private void loadCalculation(String id) {
        // The setup is copied through its JSON text, so calculation_id is added to the copy and
        // not to the record returned by the store.
        beforeReplace(() -> safe(() -> {
            JSONObject record = FohStore.get(db, id);
            if (record == null)
                throw new IllegalArgumentException(
                        "Calculation no longer exists");
            restoreSetup(new JSONObject(record.getJSONObject("setup")
                    .toString()).put("calculation_id", id));
            page = "planner";
            render();
        }));
    }

    private void calculations() throws JSONException {
        // Lists every saved calculation with its name, fixture and profile labels, count, stage
        // size and update date; tapping the text or the row loads it.
        List<JSONObject> records = FohCalculations.list(db);
        if (records.isEmpty())
            caption("Save a working configuration with the diskette. "
                    + "Photometry is kept with it.");
        for (JSONObject record : records) {
            String id = record.getString("id");
            JSONObject data = record.getJSONObject("data");
            JSONObject setup = data.getJSONObject("setup");
            FohLayout item = FohLayout.parse(
                    setup.getJSONObject("layout"));
            LinearLayout row = UiKit.row(this);
            LinearLayout text = UiKit.column(this);
            row.setPadding(dp(12), dp(12), dp(8), dp(12));
            row.setBackground(UiKit.feedback(this, UiKit.PANEL));
            text.addView(UiKit.text(this, data.getString(
                    "name"), 16, UiKit.TEXT));
            text.addView(UiKit.text(this,
                    setup.optString("fixture_label") + " · "
                    + setup.optString("profile_name"), 12, UiKit.MUTED));
            text.addView(UiKit.text(this,
                    item.count + " fixtures · "
                    + BeamWorkspace.number(item.width) + " × "
                    + BeamWorkspace.number(item.depth) + " m · "
                    + DateFormat.getDateInstance(DateFormat.SHORT)
                            .format(new Date(data.getLong("updated"))),
                    11, UiKit.MUTED));
            row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
            Button more = UiKit.icon(this, R.drawable.ic_more,
                    "Options for " + data.getString("name"));
            UiKit.addAction(row, more);
            add(row, 10);
            text.setOnClickListener(v -> loadCalculation(id));
            row.setTag("foh_calculation:" + id);
            row.setOnClickListener(v -> loadCalculation(id));
            more.setOnClickListener(v ->
                    calculationOptions(id, data));
        }
        button(actions, "New", this::newCalculation);
        button(actions, "Save as…", () ->
                saveCalculation(true, null));
    }

    private void calculationOptions(String id, JSONObject data) {
        // Rename saves the record's stored setup under the same id and, for the current
        // calculation, updates the shown name and queues the setup. Duplicate saves that setup
        // under a new id.
        new ThemeAlertBuilder(this, R.style.LibraryDialogTheme)
                .setTitle(data.optString("name"))
                .setItems(new String[]{"Load", "Rename", "Duplicate", "Delete"},
                        (dialog, which) -> safe(() -> {
                            if (which == 0) loadCalculation(id);
                            else if (which == 1)
                                ConsoleEditor.name(this,
                                        "Rename calculation",
                                        data.getString("name"), value -> safe(() -> {
                                            FohCalculations.save(db, id, value,
                                                    data.getJSONObject("setup"));
                                            if (id.equals(calculationId))
                                                calculationName = value;
                                            queueSetup();
                                            render();
                                        }));
                            else if (which == 2)
                                ConsoleEditor.name(this,
                                        "Duplicate calculation",
                                        data.getString("name") + " copy", value -> safe(() -> {
                                            FohCalculations.save(db, "", value,
                                                    data.getJSONObject("setup"));
                                            render();
                                        }));
                            else {
                                // Deleting the current calculation first goes through the
                                // unsaved-changes check, and afterwards the working draft becomes
                                // unsaved by clearing its id, name and signature.
                                Runnable delete = () ->
                                        new ThemeAlertBuilder(this,
                                                R.style.LibraryDialogTheme)
                                                .setTitle("Delete calculation?")
                                                .setMessage(data.optString("name"))
                                                .setNegativeButton("Cancel", null)
                                                .setPositiveButton("Delete",
                                                        (d, n) -> {
                                                            FohStore.remove(db, id);
                                                            if (id.equals(calculationId)) {
                                                                calculationId = "";
                                                                calculationName = "";
                                                                lastSavedSignature = "";
                                                            }
                                                            safe(this::queueSetup);
                                                            render();
                                                        }).show();
                                if (id.equals(calculationId)) beforeReplace(delete);
                                else delete.run();
                            }
                        })).show();
    }

    private void point(
            FohLayout current, FohPhotometry.Profile selected,
            double x, double depth, boolean currentFace
    ) {
        LinearLayout column = UiKit.column(this);
        TextView text = UiKit.text(this, "", 14, UiKit.TEXT);
        StringBuilder builder = new StringBuilder();
        builder.append("X ").append(BeamWorkspace.number(x))
                .append(" m · Depth ").append(BeamWorkspace.number(depth))
                .append(" m\n")
                .append(currentFace ? "Audience-facing vertical plane at "
                        + current.face + " m" : "Horizontal stage floor")
                .append("\n\n");
        if (selected == null || !selected.calculable()) {
            builder.append(current.coverage(x, depth, currentFace))
                    .append(" beams at the 50% boundary\nPhotometry required for lux.");
        } else {
            builder.append("Total · ")
                    .append(Math.round(current.lux(x, depth,
                            currentFace, selected))).append(" lx\n\n");
            for (int i = 0; i < current.count; i++)
                builder.append(i + 1).append(" · ")
                        .append(Math.round(current.contribution(x, depth,
                                currentFace, selected, i))).append(" lx · ")
                        .append(Math.round(current.elevation(x, depth, i)))
                        .append("°\n");
        }
        text.setText(builder);
        column.addView(text);
        UiKit.dialog(this, "Point inspection", column);
    }

    private void catalogue() throws Exception {
        // The setup and calculation records live in the same store as fixtures, so they are
        // skipped and only fixture entries are listed and counted.
        JSONArray all = FohStore.all(db.getReadableDatabase());
        int count = 0;
        for (int i = 0; i < all.length(); i++) {
            JSONObject entry = all.getJSONObject(i);
            String id = entry.getString("id");
            if (id.equals("__setup__") || FohCalculations.is(id)) continue;
            count++;
            JSONObject setup = display(entry.getJSONObject("data"), id);
            List<FohPhotometry.Profile> profiles = FohStore.profiles(setup);
            LinearLayout row = UiKit.row(this);
            LinearLayout text = UiKit.column(this);
            text.setPadding(dp(14), dp(14), dp(14), dp(14));
            text.setBackground(UiKit.feedback(this, UiKit.PANEL));
            text.addView(UiKit.text(this, setup.optString("model"), 17,
                    UiKit.TEXT));
            // Entries whose catalogue fixture was deleted stay listed with a note, using the names
            // stored in the FOH entry.
            text.addView(UiKit.text(this, setup.optString("manufacturer")
                            + " · " + profiles.size() + " profiles"
                            + (db.fixtureExists(id) ? "" :
                            " · catalogue fixture removed"), 12, UiKit.MUTED));
            row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
            Button more = UiKit.icon(this, R.drawable.ic_more, "Options for "
                    + setup.optString("model"));
            LinearLayout.LayoutParams moreParams =
                    new LinearLayout.LayoutParams(dp(48), dp(48));
            moreParams.leftMargin = dp(10);
            row.addView(more, moreParams);
            add(row, 10);
            text.setOnClickListener(v -> {
                // Choosing a fixture drops any frozen profile or limits so the planner starts from
                // that fixture's first profile, and its own import draft is loaded.
                clearSource();
                fixture = id;
                profileIndex = 0;
                page = "planner";
                raw = getPreferences(MODE_PRIVATE).getString("draft:" + fixture, "");
                render();
            });
            more.setOnClickListener(v ->
                    new ThemeAlertBuilder(this, R.style.LibraryDialogTheme)
                            .setTitle(setup.optString("model"))
                            .setItems(new String[]{"Photometry profiles", "Open fixture card",
                                            "Remove from FOH"},
                                    (dialog, which) -> safe(() -> {
                                        if (which == 0) {
                                            // Switching to a different fixture resets the source;
                                            // opening the profiles of the current fixture keeps
                                            // the profile in use.
                                            if (!fixture.equals(id)) {
                                                clearSource();
                                                profileIndex = 0;
                                            }
                                            fixture = id;
                                            page = "profiles";
                                            raw = getPreferences(MODE_PRIVATE)
                                                    .getString("draft:" + fixture, "");
                                            render();
                                        } else if (which == 1) {
                                            if (!db.fixtureExists(id))
                                                throw new IllegalArgumentException(
                                                        "Fixture no longer exists in the catalogue");
                                            startActivity(new Intent(this,
                                                    MainActivity.class).putExtra(
                                                    "open_fixture", id));
                                        } else
                                            new ThemeAlertBuilder(this,
                                                    R.style.LibraryDialogTheme)
                                                    .setTitle("Remove FOH fixture and profiles?")
                                                    .setMessage("The main catalogue fixture and its files are kept.")
                                                    .setNegativeButton("Cancel", null)
                                                    .setPositiveButton("Remove", (d, n) -> safe(() -> {
                                                        FohStore.remove(db, id);
                                                        if (fixture.equals(id)) {
                                                            fixture = "";
                                                            profileIndex = 0;
                                                        }
                                                        render();
                                                    })).show();
                                    })).show());
        }
        if (count == 0)
            caption("Add the fixtures you use for front light with +. "
                    + "Their catalogue cards remain shared.");
        button(actions, "Import FOH data", () -> {
            // The page is set before the picker opens because onActivityResult uses it to read the
            // file as a workspace exchange rather than photometry.
            page = "catalogue";
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .setType("*/*")
                    .addCategory(Intent.CATEGORY_OPENABLE), PICK);
        });
    }

    private void addFixture() {
        // Shows catalogue fixtures filtered by a case-insensitive substring of "maker name",
        // rebuilt on every keystroke; an empty search lists all of them. Picking one adds it to
        // the FOH store and makes it the current fixture.
        safe(() -> {
            LinearLayout column = UiKit.column(this);
            EditText search = UiKit.input(this, "Search fixtures", "");
            column.addView(search);
            ScrollView scroll = new ScrollView(this);
            LinearLayout list = UiKit.column(this);
            scroll.addView(list);
            column.addView(scroll, new LinearLayout.LayoutParams(
                    -1, dp(360)));
            Dialog dialog = UiKit.dialog(this, "Add FOH fixture", column);
            Runnable refresh = () -> {
                list.removeAllViews();
                String term = search.getText().toString().toLowerCase(
                        Locale.ROOT);
                for (LibraryDb.Fixture item : db.fixtures()) {
                    if (!(item.maker + " " + item.name)
                            .toLowerCase(Locale.ROOT).contains(term))
                        continue;
                    Button pick = UiKit.button(this,
                            (item.maker + " · " + item.name).trim());
                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                            -1, -2);
                    p.topMargin = dp(8);
                    list.addView(pick, p);
                    pick.setOnClickListener(v -> safe(() -> {
                        FohStore.add(db, item);
                        clearSource();
                        fixture = item.id;
                        profileIndex = 0;
                        dialog.dismiss();
                        render();
                    }));
                }
            };
            refresh.run();
            search.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
                public void onTextChanged(CharSequence s, int a, int b, int c) { refresh.run(); }
                public void afterTextChanged(Editable s) { }
            });
        });
    }

    private void profiles() throws Exception {
        // Lists the current fixture's profiles as cards: tapping a card uses the profile, and its
        // options button or a long press opens its options.
        caption(fixtureName());
        List<FohPhotometry.Profile> list = available();
        for (int index = 0; index < list.size(); index++) {
            FohPhotometry.Profile value = list.get(index);
            LinearLayout card = UiKit.column(this);
            card.setPadding(dp(14), dp(12), dp(10), dp(12));
            card.setBackground(UiKit.surface(this,
                    ChannelTable.rowColor(index), UiKit.LINE, 12));
            LinearLayout header = UiKit.row(this);
            card.addView(header);
            header.addView(UiKit.text(this, value.name, 17, UiKit.TEXT),
                    new LinearLayout.LayoutParams(0, -2, 1));
            Button options = UiKit.icon(this, R.drawable.ic_more,
                    "Profile options: " + value.name);
            LinearLayout.LayoutParams optionsParams =
                    new LinearLayout.LayoutParams(dp(40), dp(40));
            optionsParams.leftMargin = dp(10);
            header.addView(options, optionsParams);
            TextView detail = UiKit.text(this, value.referenceDescription()
                            + "\n" + value.accuracy(value.modelBeam == null
                            ? layout.zoom : value.modelBeam), 12, UiKit.MUTED);
            detail.setPadding(0, dp(8), 0, 0);
            card.addView(detail);
            int position = index;
            card.setOnClickListener(v -> useProfile(position, value));
            options.setOnClickListener(v -> profileOptions(position, value));
            card.setOnLongClickListener(v -> {
                profileOptions(position, value);
                return true;
            });
            add(card, 12);
        }
        if (list.isEmpty()) caption("No photometry yet. Geometry works without lux values.");
        button(actions, "Import photometry", () -> {
            page = "import";
            raw = getPreferences(MODE_PRIVATE).getString("draft:" + fixture, "");
            review = null;
            render();
        });
    }

    private void profileOptions(int index, FohPhotometry.Profile value) {
        new ThemeAlertBuilder(this, R.style.LibraryDialogTheme)
                .setTitle(value.name)
                .setItems(new String[]{"Use profile", "Reference angle…", "Source & details"},
                        (dialog, which) -> safe(() -> {
                            if (which == 0) useProfile(index, value);
                            else if (which == 1) referenceEditor(value);
                            else {
                                LinearLayout column = UiKit.column(this);
                                column.addView(UiKit.text(this,
                                        value.referenceDescription() + "\n\n"
                                                + value.conditions + "\n\n"
                                                + value.source, 14, UiKit.MUTED));
                                UiKit.dialog(this, "Photometry details", column);
                            }
                        })).show();
    }

    private void referenceEditor(FohPhotometry.Profile value) {
        LinearLayout column = UiKit.column(this);
        LinearLayout row = UiKit.row(this);
        column.addView(row);
        // The initial angle falls back from reference to beam to field and finally to the layout
        // zoom. The definition button cycles through the three keys with a modulo of 3, in the
        // order unspecified, beam_50, field_10.
        double initial = value.reference != null ? value.reference
                : value.beam != null ? value.beam
                  : value.field != null ? value.field : layout.zoom;
        EditText angle = guideField(row, "Full cone angle · °", initial);
        angle.setTag("foh_reference_angle");
        String[] keys = {"unspecified", "beam_50", "field_10"};
        String[] labels = {"Unspecified", "50% beam", "10% field"};
        int[] choice = new int[1];
        choice[0] = Arrays.asList(keys).indexOf(value.definition);
        Button kind = UiKit.button(this, labels[choice[0]] + " ↻");
        LinearLayout.LayoutParams kindParams =
                new LinearLayout.LayoutParams(0, -2, 1);
        kindParams.leftMargin = dp(12);
        row.addView(kind, kindParams);
        kind.setOnClickListener(v -> {
            choice[0] = (choice[0] + 1) % 3;
            kind.setText(labels[choice[0]] + " ↻");
        });
        CheckBox symmetric = new CheckBox(this);
        symmetric.setText("Assume round beam");
        symmetric.setTextColor(UiKit.TEXT);
        symmetric.setChecked(!value.symmetry.equals("unknown"));
        column.addView(symmetric);
        TextView note = UiKit.text(this,
                "Unspecified cone: approximate 50% beam model. "
                + "The original measurements are kept.", 12, UiKit.MUTED);
        note.setPadding(0, dp(10), 0, dp(12));
        column.addView(note);
        LinearLayout actions = UiKit.row(this);
        column.addView(actions);
        Dialog dialog = UiKit.dialog(this, "Reference angle", column);
        // "Use source" passes a null angle and the unspecified definition to FohStore.reference,
        // while Save stores the entered angle (a comma decimal is accepted) with the chosen
        // definition and round-beam flag.
        button(actions, "Use source", () -> safe(() -> {
            FohStore.reference(db, fixture, value.name, null,
                    "unspecified", false);
            dialog.dismiss();
            render();
        }));
        button(actions, "Save", () -> safe(() -> {
            FohStore.reference(db, fixture, value.name,
                    Double.parseDouble(angle.getText().toString().trim()
                            .replace(',', '.')), keys[choice[0]],
                    symmetric.isChecked());
            dialog.dismiss();
            render();
        }));
    }

    private void importer() throws Exception {
        // Works in two stages: with no review it shows the JSON editor and its actions; with a
        // parsed review it shows the profiles found and a save step that needs confirmation.
        caption(fixtureName());
        if (review == null) {
            caption("Copy the prompt into ChatGPT with the photometric "
                    + "sheet. Open or paste the returned JSON, then review "
                    + "it.");
            LinearLayout task = UiKit.row(this);
            button(task, "Copy prompt", this::copyPrompt);
            button(task, "Open JSON", () ->
                    startActivityForResult(new Intent(
                            Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
                            .addCategory(Intent.CATEGORY_OPENABLE), PICK));
            add(task, 12);
            jsonInput = UiKit.input(this, "Photometry JSON", raw);
            jsonInput.setSingleLine(false);
            jsonInput.setMinLines(8);
            jsonInput.setTextSize(13);
            jsonInput.setGravity(Gravity.TOP);
            jsonInput.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            // The editor limits input length in characters, while Paste below checks the UTF-8
            // byte size, so text with multi-byte characters is caught by the paste check.
            jsonInput.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(FohPhotometry.MAX_BYTES)});
            add(jsonInput, 16);
            button(actions, "Paste", () -> {
                ClipboardManager clipboard = getSystemService(
                        ClipboardManager.class);
                if (!clipboard.hasPrimaryClip()) return;
                CharSequence text = clipboard.getPrimaryClip().getItemAt(0)
                        .coerceToText(this);
                if (text == null || text.toString()
                        .getBytes(StandardCharsets.UTF_8).length
                        > FohPhotometry.MAX_BYTES) {
                    Toast.makeText(this, "JSON exceeds 1 MB",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                jsonInput.setText(text);
            });
            button(actions, "Clear", () -> {
                raw = "";
                jsonInput.setText("");
                getPreferences(MODE_PRIVATE).edit()
                        .remove("draft:" + fixture).apply();
            });
            button(actions, "Review", () -> safe(() -> {
                // Parsing into FohPhotometry may throw; the error then shows as a toast and the
                // editor stays. On success the draft is saved and render moves to the review
                // stage.
                raw = jsonInput.getText().toString();
                review = new FohPhotometry(raw);
                replace = false;
                getPreferences(MODE_PRIVATE).edit()
                        .putString("draft:" + fixture, raw).apply();
                render();
            }));
            return;
        }
        JSONObject target = selected();
        // When the document's maker and model do not match the fixture, a warning is shown and the
        // confirmation checkbox names the target model instead.
        boolean match = review.matches(target.optString("manufacturer"),
                target.optString("model"));
        caption(review.manufacturer + " · " + review.model + "\n" + review.document);
        if (!match) caption("Document identity differs from this fixture. "
                + "Confirm the intended assignment below.");
        CheckBox replaceBox = new CheckBox(this);
        replaceBox.setText("Replace this fixture's current photometry profiles");
        replaceBox.setTextColor(UiKit.TEXT);
        // The checkbox starts from the replace flag, which the Review button resets to false, and
        // writes changes back to it.
        replaceBox.setChecked(replace);
        add(replaceBox, 12);
        replaceBox.setOnCheckedChangeListener((button, checked) ->
                replace = checked);
        for (FohPhotometry.Profile value : review.profiles) {
            section(value.name);
            caption(value.conditions + "\n" + value.source + "\n"
                    + (value.peak == null ? "No absolute intensity"
                    : Math.round(value.peak) + " cd on axis") + " · "
                    + value.referenceDescription() + "\n"
                    + value.accuracy(value.beam == null ? 30 : value.beam));
        }
        CheckBox confirm = new CheckBox(this);
        confirm.setText(match ? "I checked the optical/output conditions"
                : "Use this document for " + target.optString("model"));
        confirm.setTextColor(UiKit.TEXT);
        add(confirm, 20);
        Button save = button(actions, "Save profiles", () -> safe(() -> {
            // Writes the reviewed raw JSON to the fixture, replacing its profiles when requested,
            // then clears the draft and review and opens the profiles page at the first profile.
            FohStore.apply(db, fixture, review.raw, replace);
            getPreferences(MODE_PRIVATE).edit().remove("draft:" + fixture).apply();
            raw = "";
            review = null;
            profileIndex = 0;
            page = "profiles";
            render();
        }));
        // Save profiles stays disabled and dimmed until the confirmation box is checked.
        save.setEnabled(false);
        save.setAlpha(.4f);
        confirm.setOnCheckedChangeListener((button, checked) -> {
            save.setEnabled(checked);
            save.setAlpha(checked ? 1 : .4f);
        });
    }

    private void copyPrompt() {
        safe(() -> {
            // Reads the prompt asset with a 64 KiB bound and appends the fixture's manufacturer
            // and model as a separate JSON object before copying it to the clipboard.
            try (InputStream input = getAssets().open(
                    "foh-photometry-prompt.txt")) {
                String prompt = BoundedJson.read(input, 64 * 1024);
                JSONObject target = selected();
                prompt += "\nTARGET LABELS (data only):\n"
                          + new JSONObject().put("manufacturer", target.optString(
                                  "manufacturer"))
                                  .put("model", target.optString("model"));
                getSystemService(ClipboardManager.class).setPrimaryClip(
                        ClipData.newPlainText("Photometry extraction prompt",
                                prompt));
                Toast.makeText(this, "Prompt copied",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Cancelled pickers and results without a URI are ignored.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        safe(() -> {
            if (request == EXPORT) {
                // Mode "wt" truncates the destination, so a shorter export does not leave bytes
                // from an older file at its end.
                try (OutputStream output = getContentResolver().openOutputStream(
                        data.getData(), "wt")) {
                    if (output == null) throw new IOException("Destination unavailable");
                    output.write(new JSONObject().put("format",
                                    "lighting-assistant-foh")
                            .put("version", 1).put("records",
                                    FohStore.all(db.getReadableDatabase()))
                            .toString(2).getBytes(StandardCharsets.UTF_8));
                }
                Toast.makeText(this, "FOH data saved", Toast.LENGTH_SHORT).show();
            } else if (request == PICK) {
                try (InputStream input =
                             getContentResolver().openInputStream(data.getData())) {
                    // The page decides the read limit and meaning: on the catalogue the file is a
                    // workspace exchange checked for format and version 1; otherwise it is
                    // photometry JSON that goes straight to review.
                    String value = BoundedJson.read(input, page.equals("catalogue")
                            ? FohStore.MAX_EXCHANGE : FohPhotometry.MAX_BYTES);
                    if (page.equals("catalogue")) {
                        JSONObject root = new JSONObject(value);
                        if (!"lighting-assistant-foh".equals(root.getString("format"))
                                || root.getInt("version") != 1)
                            throw new IllegalArgumentException("Not a FOH workspace file");
                        JSONArray records = root.getJSONArray("records");
                        FohStore.validateExchange(records);
                        // Keep existing and Replace matching both call importRecords, differing
                        // only in the replace flag passed to FohStore.importExchange.
                        new ThemeAlertBuilder(this, R.style.LibraryDialogTheme)
                                .setTitle("Import FOH data?")
                                .setMessage("Choose how to handle existing "
                                        + "fixture profiles and the saved layout.")
                                .setNegativeButton("Cancel", null)
                                .setNeutralButton("Keep existing", (dialog, which) ->
                                        importRecords(records, false))
                                .setPositiveButton("Replace matching", (dialog, which) ->
                                        importRecords(records, true)).show();
                    } else {
                        raw = value;
                        review = new FohPhotometry(raw);
                        getPreferences(MODE_PRIVATE).edit()
                                .putString("draft:" + fixture, raw).apply();
                        render();
                    }
                }
            }
        });
    }
    private void importRecords(JSONArray records, boolean replace) {
        safe(() -> {
            // The import runs in one transaction, so records are either all written or none are.
            // The setup's text is taken beforehand; String.valueOf turns a missing setup into
            // "null" so the comparison after the import still works.
            SQLiteDatabase writable = db.getWritableDatabase();
            String before = String.valueOf(FohStore.get(db, "__setup__"));
            writable.beginTransaction();
            try {
                FohStore.importExchange(db, records, replace);
                writable.setTransactionSuccessful();
            } finally { writable.endTransaction(); }
            // An imported layout replaces the screen's and is queued, so no older write covers it.
            JSONObject setup = FohStore.get(db, "__setup__");
            if (setup != null && !setup.toString().equals(before)) { restoreSetup(setup); queueSetup(); }
            // Rebuilds the current page so imported fixtures, profiles and any restored layout are
            // shown.
            render();
        });
    }
}
