/*
 * Runs the stage-lighting project library and its editor in one activity, switching between a list
 * screen and an edit screen by rebuilding the whole view tree each time. Every edit goes through
 * change(), which applies a closure to a copy of the project, pushes the previous JSON onto a
 * bounded undo stack and schedules a debounced autosave. flush() serializes the whole session
 * (project, history, selection, screen) and stores it as a draft on the ColorProjectStore.IO
 * executor, while save() stores a snapshot against the expected revision. Background results
 * return through runOnUiThread and are dropped when generation or draftSequence has moved on. The
 * busy flag blocks edits and most navigation while storage work runs.
 */
package com.welritia.app;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.io.InputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One mutable ColorProject is the source of truth. Views are discarded and rebuilt by render(),
 * renderList() and renderSource(), so a field holding a view refers only to the screen that was
 * built last.
 */
public final class PaletteLabActivity extends ThemedActivity {
    /**
     * Either "list" or an editing screen. restore() also accepts "color" and "background", but
     * render() turns any non-list value into "edit".
     */
    private String screen = "list";
    private LinearLayout root;
    private ColorProject project;
    /**
     * Second project kept for A/B comparison. prepareScene() folds it into the project as a
     * Reference look and clears it. While showingA is set, export and duplicate use it in place of
     * project, and change() refuses edits.
     */
    private ColorProject baseline;
    /**
     * revision is the stored version that save() must match. sourceIndex picks the light in
     * StageLighting.IDS and is kept within 0–4. generation is bumped whenever the shown project is
     * replaced, so late background results can tell they are stale.
     */
    private int revision, sourceIndex, generation;
    /**
     * busy is set while a storage call runs and makes change(), history(), save() and most buttons
     * do nothing. warnedConflict limits the recovered-draft toast to once per activity instance.
     */
    private boolean busy, warnedConflict, showingA, archiveVisible, starterDeleted;
    /**
     * saved holds the JSON text last known to be stored and is compared with project.data in
     * dirty(). An empty value makes a new project count as unsaved. sessionId is written into
     * every draft and is renewed when a project is opened.
     */
    private String incomingUri, selected = "", saved = "", query = "", sessionId = UUID.randomUUID().toString();
    private List<ColorProjectStore.Entry> entries = new ArrayList<>();
    /**
     * Both stacks hold whole project JSON strings, newest last, and are trimmed by push().
     */
    private final ArrayList<String> undo = new ArrayList<>(), redo = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The single autosave runnable, so removeCallbacks(persist) cancels any pending autosave.
     */
    private final Runnable persist = this::flush;
    private EditText nameField, weightField;
    private ColorControls controls;
    /**
     * ColorControls state carried across recreation. renderSource() hands it to the new controls
     * once and clears it, and any source or look switch discards it first.
     */
    private JSONObject pendingControls;
    private PaletteCompositionView preview;
    private LinearLayout body;
    private Button undoButton, redoButton, saveButton, compareButton, headerMenu;
    private LinearLayout actions, footer, sourceHeader, looksRow;
    private HorizontalScrollView looksStrip;
    private View swatch, currentColorSample;
    private LinearLayout sceneCommands, colorAccess;
    private TextView status, currentColorName, currentColorCode;
    private Button sourceOn, sourceSolo;
    private ScrollView scroll;
    private StatusLed saveLed;
    private StageColorNames sceneColorNames;
    /**
     * Intensity fields on the current source page. valid() refuses to continue while any of them
     * shows an error.
     */
    private final ArrayList<EditText> stageLevels = new ArrayList<>();
    /**
     * Remembered so that a StatusLed created by a later render() starts with the last status
     * instead of idle.
     */
    private StatusLed.State draftState = StatusLed.State.IDLE;
    private String draftLabel = "Project opened";
    /**
     * Incremented by each queueDraft(). An autosave result is only reported if no newer change was
     * queued after that autosave started.
     */
    private int draftSequence;
    /**
     * Id of the project shown on the list pager. renderList() recomputes projectIndex from it, so
     * the pager stays on the same project when the list order changes.
     */
    private String listedProject = "";
    /**
     * Cover choice of each project card keyed by project id, kept across list rebuilds by
     * rememberCovers().
     */
    private final Map<String, String> coverSelections = new HashMap<>();
    private int projectIndex;

    /**
     * Picks the start state in priority order: a saved session in the bundle, then a palette id
     * from the bundle or intent, then a recipe from the intent, and otherwise the project list. A
     * restored session is rendered at once and then checked against the store by reconcile().
     */
    @Override public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (bundle != null) {
            archiveVisible = bundle.getBoolean("stage_archive");
            projectIndex = bundle.getInt("stage_project_index"); listedProject = bundle.getString("stage_listed_project", "");
        }
        // Content draws behind the system bars. The inset listeners in frame() and render() add
        // the padding back.
        if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
        // On API 33 and later the back gesture reaches back() through the dispatcher. Older
        // versions arrive through onBackPressed().
        if (Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
        try {
            // If the stored session fails to parse, the error is toasted and startup falls through
            // to the id, recipe or list path below.
            if (bundle != null && bundle.containsKey("session")) {
                restore(new JSONObject(bundle.getString("session")));
                // The ColorControls snapshot is held until renderSource() builds new controls and
                // restores it.
                pendingControls = bundle.containsKey("controls") ? new JSONObject(bundle.getString("controls")) : null;
                render(); reconcile(); return;
            }
        } catch (Exception e) { toast(e.getMessage()); }
        // An id in the bundle comes from onSaveInstanceState when the session was too large to
        // store inline. The project is then reloaded from its stored draft.
        String id = bundle != null && bundle.containsKey("palette_id") ? bundle.getString("palette_id")
                : getIntent().getStringExtra("palette_id");
        // An unanswered import comes back after recreation; an answered one does not.
        incomingUri = bundle == null ? getIntent().getStringExtra("import_uri") : bundle.getString("import_uri");
        if (id != null) load(id);
        else {
            // A recipe launch builds an unsaved project from the recipe's stage study. A missing
            // recipe or a read failure is toasted and ends the activity.
            String recipeId = getIntent().getStringExtra("stage_recipe");
            if (recipeId != null) {
                try {
                    boolean russian = getIntent().getBooleanExtra("stage_recipe_russian", false);
                    ColorRecipes.Recipe recipe = ColorRecipes.find(ColorRecipes.read(this, russian), recipeId);
                    if (recipe == null) throw new IllegalArgumentException("Recipe not found");
                    openNew(recipe.stageStudy());
                } catch (Exception e) { error(e); finish(); }
            } else { loadList(); if (incomingUri != null) importUri(Uri.parse(incomingUri)); }
        }
    }

    /**
     * Builds the header row used by the list and loading screens: back, title, then create and
     * library options, or save and scene options when a project is open. It replaces the content
     * view, so anything shown before it is gone.
     */
    private void frame(String heading) {
        root = UiKit.column(this); root.setBackgroundColor(UiKit.BG); root.setPadding(dp(16), dp(8), dp(16), dp(12));
        root.setTag("palette_lab");
        setContentView(root);
        LinearLayout title = UiKit.row(this);
        Button back = UiKit.icon(this, R.drawable.ic_back, "Back");
        title.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
        back.setOnClickListener(view -> back());
        // While editing the heading is shown as passed; only the library headings use the module title.
        String shownHeading = project != null && !screen.equals("list") ? heading
                : heading.equals("Stage") ? ModuleNames.title(this, "stage") : heading.equals("Stage archive")
                        ? ModuleNames.title(this, "stage") + " archive" : heading;
        TextView titleText = UiKit.text(this, shownHeading, 18, UiKit.TEXT);
        UiKit.toolbarTitle(titleText);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, -2, 1);
        titleParams.leftMargin = dp(12);
        title.addView(titleText, titleParams);
        if (project == null || screen.equals("list")) {
            Button createProject = UiKit.icon(this, R.drawable.ic_plus, "New project");
            UiKit.addAction(title, createProject); createProject.setEnabled(!busy);
            // busy is checked again on click because the enabled state is only set when the header
            // is built.
            createProject.setOnClickListener(view -> { if (!busy) newPalette(); });
            Button options = UiKit.icon(this, R.drawable.ic_more, "Scene library options");
            UiKit.addAction(title, options);
            headerMenu = options;
            options.setOnClickListener(view -> listMenu());
        } else {
            saveButton = UiKit.icon(this, R.drawable.ic_save, "Save palette");
            UiKit.addAction(title, saveButton); saveButton.setOnClickListener(view -> save(false));
            Button options = UiKit.icon(this, R.drawable.ic_more, "Scene options");
            UiKit.addAction(title, options);
            headerMenu = options;
            options.setOnClickListener(view -> menu());
        }
        root.addView(title);
        // On API 30 and later, the top padding covers the status bar and cutout, and the bottom
        // padding covers the larger of the navigation bar and the keyboard. Older versions use the
        // combined system-window insets.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (view != root) return insets;
            int top = insets.getSystemWindowInsetTop(), bottom = insets.getSystemWindowInsetBottom();
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                top = bars.top; bottom = Math.max(bars.bottom, insets.getInsets(WindowInsets.Type.ime()).bottom);
            }
            root.setPadding(dp(16), top + dp(8), dp(16), bottom + dp(12));
            return insets;
        });
    }

    /**
     * Rebuilds the edit screen from project, or the list when screen is "list". Every view
     * reference is reset first, so refresh() and valid() never touch views from the previous
     * screen.
     */
    private void render() {
        if (project != null && !screen.equals("list")) {
            // Only an open project in edit mode is recorded for ContinueWork. The list screen
            // records nothing.
            ContinueWork.remember(this, "stage", project.idValue(), project.title());
        }
        stageLevels.clear(); controls = null; nameField = weightField = null; swatch = null; saveButton = null; preview = null; status = null;
        if (screen.equals("list")) { renderList(); return; }
        try {
            // prepareScene() can throw. The catch below then only toasts, leaving the old content
            // view in place.
            prepareScene(); screen = "edit";
            root = UiKit.column(this); root.setTag("palette_lab"); root.setBackgroundColor(UiKit.BG); setContentView(root);
            // The hero and the editor both use weight 1 with zero height, so they split the screen
            // height evenly.
            FrameLayout hero = new FrameLayout(this); hero.setTag("stage_hero"); root.addView(hero, new LinearLayout.LayoutParams(-1, 0, 1));
            preview = new PaletteCompositionView(this); preview.immersive(true); hero.addView(preview, new FrameLayout.LayoutParams(-1, -1));
            // actions is filled here but only added to the editor after the source pager, so these
            // hero buttons end up at the bottom of the editor, not over the preview.
            actions = UiKit.row(this); actions.setTag("stage_actions"); actions.setPadding(0, 0, 0, 0);
            Button back = overlayIcon(R.drawable.ic_back, "Back"); actions.addView(back, new LinearLayout.LayoutParams(dp(40), dp(40)));
            back.setOnClickListener(item -> back());
            saveLed = new StatusLed(this); saveLed.setTag("stage_save_led"); saveLed.set(draftState, draftLabel);
            actions.addView(saveLed, new LinearLayout.LayoutParams(dp(24), dp(24)));
            Space gap = new Space(this); actions.addView(gap, new LinearLayout.LayoutParams(0, 1, 1));
            undoButton = overlayIcon(R.drawable.ic_undo, "Undo palette edit"); addHeroAction(undoButton);
            undoButton.setOnClickListener(view -> history(false));
            // Redo reuses the undo icon, mirrored horizontally with scaleX −1.
            redoButton = overlayIcon(R.drawable.ic_undo, "Redo palette edit"); redoButton.setScaleX(-1);
            addHeroAction(redoButton); redoButton.setOnClickListener(view -> history(true));
            saveButton = overlayIcon(R.drawable.ic_save, "Save palette"); addHeroAction(saveButton);
            saveButton.setOnClickListener(view -> save(false));
            headerMenu = overlayIcon(R.drawable.ic_more, "Scene options"); addHeroAction(headerMenu);
            headerMenu.setOnClickListener(view -> menu());
            LinearLayout editor = UiKit.column(this); editor.setTag("stage_controls"); editor.setPadding(dp(12), dp(4), dp(12), dp(4));
            root.addView(editor, new LinearLayout.LayoutParams(-1, 0, 1));
            looksStrip = new HorizontalScrollView(this);
            looksStrip.setTag("stage_looks_strip"); looksStrip.setHorizontalScrollBarEnabled(false);
            editor.addView(looksStrip, new LinearLayout.LayoutParams(-1, dp(40)));
            looksRow = UiKit.row(this); looksStrip.addView(looksRow); renderLooks();
            sourceHeader = UiKit.row(this);
            LinearLayout.LayoutParams sourceCardParams = new LinearLayout.LayoutParams(-1, dp(36));
            sourceCardParams.topMargin = dp(4); sourceCardParams.bottomMargin = dp(4);
            HorizontalScrollView sourceStrip = new HorizontalScrollView(this);
            sourceStrip.setHorizontalScrollBarEnabled(false); sourceStrip.addView(sourceHeader);
            editor.addView(sourceStrip, sourceCardParams);
            sceneColorNames = new StageColorNames(this);
            sceneCommands = sceneActions(); editor.addView(sceneCommands, new LinearLayout.LayoutParams(-1, dp(36)));
            colorAccess = UiKit.row(this); colorAccess.setPadding(dp(10), dp(6), dp(12), dp(6));
            colorAccess.setBackground(UiKit.feedback(this, UiKit.PANEL2));
            colorAccess.setContentDescription("Palette"); colorAccess.setTag("stage_current_color");
            currentColorSample = new View(this); colorAccess.addView(currentColorSample, new LinearLayout.LayoutParams(dp(74), -1));
            LinearLayout sceneColor = UiKit.column(this);
            LinearLayout.LayoutParams currentParams = new LinearLayout.LayoutParams(0, -2, 1);
            currentParams.leftMargin = dp(12); colorAccess.addView(sceneColor, currentParams);
            currentColorName = UiKit.text(this, "", 13, UiKit.TEXT); currentColorName.setSingleLine();
            currentColorName.setEllipsize(TextUtils.TruncateAt.END);
            currentColorCode = UiKit.text(this, "", 11, UiKit.MUTED);
            sceneColor.addView(currentColorName); sceneColor.addView(currentColorCode);
            colorAccess.addView(UiKit.text(this, "Palettes ›", 12, UiKit.ACCENT));
            LinearLayout.LayoutParams colorParams = new LinearLayout.LayoutParams(-1, dp(56));
            colorParams.topMargin = colorParams.bottomMargin = dp(6); editor.addView(colorAccess, colorParams);
            colorAccess.setOnClickListener(view -> openPalette());
            // SourceSwipeFrame reports a horizontal swipe as a direction, and sourceSwipe() moves
            // to the neighbouring light.
            SourceSwipeFrame pager = new SourceSwipeFrame(this, this::sourceSwipe);
            editor.addView(pager, new LinearLayout.LayoutParams(-1, 0, 1));
            scroll = new ScrollView(this); scroll.setTag("palette_editor_scroll"); scroll.setFillViewport(false);
            scroll.setVerticalScrollBarEnabled(false); pager.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
            body = UiKit.column(this); body.setPadding(0, 0, 0, dp(4));
            scroll.addView(body);
            // renderSource() needs body, scroll, sourceHeader and sceneCommands to exist already,
            // so it runs only after they are built.
            renderSource();
            LinearLayout.LayoutParams scenePanelParams = new LinearLayout.LayoutParams(-1, dp(40));
            scenePanelParams.topMargin = dp(4); editor.addView(actions, scenePanelParams);
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                if (view == root) {
                    // Only the bottom is padded. The preview keeps running under the status bar.
                    int bottom = insets.getSystemWindowInsetBottom();
                    if (Build.VERSION.SDK_INT >= 30) {
                        Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                        int ime = insets.getInsets(WindowInsets.Type.ime()).bottom; bottom = Math.max(bars.bottom, ime);
                        // Hide the secondary rows while the keyboard is open.
                        sceneCommands.setVisibility(ime > bars.bottom ? View.GONE : View.VISIBLE);
                        colorAccess.setVisibility(ime > bars.bottom ? View.GONE : View.VISIBLE);
                        looksStrip.setVisibility(ime > bars.bottom ? View.GONE : View.VISIBLE);
                    }
                    root.setPadding(0, 0, 0, bottom);
                    // After insets change, the focused field is scrolled into view. This is posted
                    // so it runs after the new padding has been laid out.
                    View focused = getCurrentFocus();
                    if (focused instanceof EditText) focused.post(() -> focused.requestRectangleOnScreen(
                            new Rect(0, 0, focused.getWidth(), focused.getHeight()), false));
                }
                return insets;
            });
            // The status bar becomes transparent over the preview. Clearing the light-status-bar
            // appearance makes its icons draw light.
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            if (Build.VERSION.SDK_INT >= 29) getWindow().setStatusBarContrastEnforced(false);
            if (Build.VERSION.SDK_INT >= 30 && getWindow().getInsetsController() != null)
                getWindow().getInsetsController().setSystemBarsAppearance(0,
                        android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
            // requestApplyInsets() makes the listener run for this new root. refresh() then fills
            // the preview and the button states.
            root.requestApplyInsets(); refresh();
        } catch (Exception e) { error(e); }
    }

    /**
     * The minimum heights are removed so the icon fits a 40dp square, and a panel background keeps
     * it visible over the preview.
     */
    private Button overlayIcon(int resource, String description) {
        Button button = UiKit.icon(this, resource, description);
        button.setMinHeight(0); button.setMinimumHeight(0);
        button.setBackground(UiKit.feedback(this, UiKit.PANEL2)); return button;
    }
    private void addHeroAction(Button button) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(40), dp(40));
        params.leftMargin = dp(8); actions.addView(button, params);
    }

    /**
     * Makes sure looks and a setlist exist, folds any A/B baseline into the project, and keeps
     * solo on the current source before editing. It ends with ensureSelected() and validate(), so
     * a broken project throws before any view uses it.
     */
    private void prepareScene() throws Exception {
        StageLooks.prepare(project); StageSetlist.ensure(project);
        // Merge a legacy A/B baseline into the project as a "Reference" look.
        if (baseline != null) {
            // Going through toString() and reparsing gives the project its own JSON trees, not
            // objects shared with the baseline copy.
            ColorProject legacy = baseline.copy();
            StageLighting.ensure(legacy);
            // reference is the look active before the merge. After the merged state is captured
            // and the duplicate is renamed Reference, that look is selected again.
            String reference = StageLooks.active(project), draft = StageLooks.duplicate(project);
            project.data.put("swatches", new JSONArray(legacy.colors().toString()))
                    .put("stage", new JSONObject(legacy.data.getJSONObject("stage").toString()));
            // Focus moves to the first swatch of the replaced palette, so ensureSelected() has a
            // valid fallback.
            project.data.getJSONObject("composition").put(
                    "focus", project.colors().getJSONObject(0).getString("id"));
            StageLooks.capture(project); StageLooks.rename(project, draft, "Reference");
            StageLooks.select(project, reference); baseline = null;
        }
        showingA = false;
        sourceIndex = Math.max(0, Math.min(4, sourceIndex));
        JSONObject active = project.data.getJSONObject("stage");
        // While a solo is active it moves to the current source, so the soloed light follows the
        // tab being edited. This write goes straight to project, not through change(), so it is
        // not in undo history.
        if (!active.optString("solo").isEmpty()) {
            active.put("solo", StageLighting.IDS[sourceIndex]);
            StageLooks.capture(project);
        }
        ensureSelected(); project.validate();
    }
    /**
     * Fills the looks strip: a setlist button named after the active song, a tab for each look of
     * that song, and an add button. Tapping a tab selects the look, and a long press opens its
     * menu.
     */
    private void renderLooks() throws Exception {
        looksRow.removeAllViews();
        String active = StageLooks.active(project);
        JSONArray looks = StageLooks.items(project);
        String activeSong = StageSetlist.activeSong(project);
        Button songs = UiKit.button(this, StageSetlist.song(project, activeSong).getString("name"));
        songs.setContentDescription("Setlist");
        LinearLayout.LayoutParams songParams = new LinearLayout.LayoutParams(-2, dp(40));
        songParams.rightMargin = dp(8);
        looksRow.addView(songs, songParams);
        songs.setOnClickListener(view -> setlist());
        for (int i = 0; i < looks.length(); i++) {
            JSONObject look = looks.getJSONObject(i);
            // optString gives "" for a missing song_id, so such a look only shows when the active
            // song id is also empty.
            if (!activeSong.equals(look.optString("song_id"))) continue;
            String id = look.getString("id");
            Button tab = UiKit.button(this, look.getString("name"));
            // revealLook() finds the active tab by this tag.
            tab.setTag("stage_look:" + id);
            tab.setContentDescription("Select look " + look.getString("name"));
            tab.setSingleLine(); tab.setEllipsize(TextUtils.TruncateAt.END); tab.setMaxWidth(dp(160));
            tab.setTextSize(12); tab.setMinHeight(0); tab.setMinimumHeight(0); tab.setPadding(dp(10), 0, dp(10), 0);
            UiKit.tabState(tab, active.equals(id));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, dp(36));
            params.rightMargin = dp(8);
            looksRow.addView(tab, params);
            tab.setOnClickListener(view -> selectLook(id));
            tab.setOnLongClickListener(view -> { lookMenu(id); return true; });
        }
        Button add = UiKit.icon(this, R.drawable.ic_plus, "Add look");
        looksRow.addView(add, new LinearLayout.LayoutParams(dp(36), dp(36)));
        add.setOnClickListener(view -> addLook());
    }

    /**
     * Posted so getLeft() holds a laid-out position. The tab is scrolled to 8dp from the strip's
     * left edge, and a failure here only skips the scroll.
     */
    private void revealLook() {
        if (looksRow == null) return;
        try {
            View active = looksRow.findViewWithTag("stage_look:" + StageLooks.active(project));
            if (active != null) looksStrip.post(() -> looksStrip.smoothScrollTo(Math.max(0, active.getLeft() - dp(8)), 0));
        } catch (Exception ignored) {}
    }

    /**
     * change() returns true even when the look was already active. The strip and source page are
     * still rebuilt then.
     */
    private void selectLook(String id) {
        if (busy) return;
        hideKeyboard(); pendingControls = null;
        if (change(next -> keepStageView(next, () -> StageLooks.select(next, id)))) {
            try { ensureSelected(); renderLooks(); renderSource(); revealLook(); }
            catch (Exception e) { error(e); }
        }
    }

    /**
     * Runs a look or song switch but keeps the shown asset and solo. For example, if solo was
     * "key" before the switch, it is written back afterwards, whatever the new look stored.
     */
    private void keepStageView(ColorProject next, LookEdit edit) throws Exception {
        String asset = StageLighting.asset(next);
        String solo = next.data.getJSONObject("stage").optString("solo");
        edit.apply();
        next.data.getJSONObject("stage").put("asset", asset).put("solo", solo);
    }

    /**
     * Duplicates the active look through change(), so the new look is undoable and autosaved.
     */
    private void addLook() {
        if (busy) return;
        hideKeyboard(); pendingControls = null;
        if (change(StageLooks::duplicate)) {
            try { renderLooks(); renderSource(); revealLook(); }
            catch (Exception e) { error(e); }
        }
    }

    private void lookMenu(String id) {
        if (busy) return;
        // Items map to indices 0 Rename, 1 Duplicate, 2 Delete, 3 Notes, 4 Copy, 5 Move. Delete
        // has no explicit test and reaches the final else branch.
        new ThemeAlertBuilder(this, R.style.LibraryDialogTheme)
                .setTitle("Look")
                .setItems(new String[]{"Rename", "Duplicate", "Delete", "Notes", "Copy to song…", "Move…"}, (dialog, which) -> {
                    if (which == 5) moveLook(id);
                    else if (which == 0) renameLook(id);
                    else if (which == 1) { selectLook(id); addLook(); }
                    else if (which == 3) lookNotes(id);
                    else if (which == 4) copyLookToSong(id);
                    else if (change(next -> keepStageView(next, () -> StageLooks.remove(next, id)))) {
                        try { ensureSelected(); renderLooks(); renderSource(); }
                        catch (Exception e) { error(e); }
                    }
                })
                .show();
    }

    private void moveLook(String id) {
        try {
            // Only looks of the same song are offered as positions, so a look never moves across
            // songs here.
            String song = StageLooks.item(project, id).getString("song_id");
            List<MoveItemDialog.Item> options = new ArrayList<>();
            for (JSONObject look : FixtureProject.objects(StageLooks.items(project)))
                if (song.equals(look.optString("song_id")))
                    options.add(new MoveItemDialog.Item(look.getString("id"), look.getString("name")));
            MoveItemDialog.show(this, "Move look", options, id,
                    (lookId, position) -> {
                        // The callback's boolean tells MoveItemDialog whether the move was
                        // applied.
                        if (!change(next -> StageLooks.move(next, lookId, position))) return false;
                        try { renderLooks(); revealLook(); } catch (Exception e) { error(e); }
                        return true;
                    });
        } catch (Exception e) { error(e); }
    }

    /**
     * Edits the project title and setlist date in one change(). An invalid date makes change()
     * toast and return false, so the dialog stays open.
     */
    private void projectDetails() {
        LinearLayout form = UiKit.column(this);
        EditText name = UiKit.labeled(this, form, "Project name", project.title());
        EditText date = UiKit.labeled(this, form, "Date",
                project.data.optJSONObject("stage_setlist").optString("date"));
        date.setHint("YYYY-MM-DD");
        Button save = UiKit.button(this, "Save");
        form.addView(save);
        Dialog dialog = UiKit.dialog(this, "Project details", form);
        save.setOnClickListener(view -> {
            if (change(next -> {
                // StageSetlist.label receives the typed name with 120 as its limit.
                next.data.put("title", StageSetlist.label(name.getText().toString(), 120));
                String value = date.getText().toString().trim();
                // An empty date is allowed. Anything else must parse as an ISO local date, or
                // LocalDate.parse throws.
                if (!value.isEmpty()) LocalDate.parse(value);
                next.data.getJSONObject("stage_setlist").put("date", value);
            })) { dialog.dismiss(); render(); }
        });
    }

    /**
     * Lists each song as a select button with an options button, plus "Add song". Each action
     * dismisses the dialog before it runs.
     */
    private void setlist() {
        if (busy) return;
        try {
            LinearLayout form = UiKit.column(this);
            Dialog dialog = UiKit.dialog(this, "Setlist", form);
            for (JSONObject song : FixtureProject.objects(StageSetlist.songs(project))) {
                String id = song.getString("id");
                LinearLayout row = UiKit.row(this);
                Button select = UiKit.button(this, song.getString("name"));
                row.addView(select, new LinearLayout.LayoutParams(0, dp(48), 1));
                Button more = UiKit.icon(this, R.drawable.ic_more,
                        "Song options " + song.getString("name"));
                UiKit.addAction(row, more);
                form.addView(row);
                select.setOnClickListener(view -> {
                    dialog.dismiss();
                    // A full render() follows because the looks strip, the source page and the
                    // preview all depend on the active song.
                    if (change(next -> keepStageView(next, () -> StageSetlist.select(next, id)))) render();
                });
                more.setOnClickListener(view -> { dialog.dismiss(); songOptions(id); });
            }
            Button add = UiKit.button(this, "Add song");
            form.addView(add); add.setOnClickListener(view -> { dialog.dismiss(); songName(null); });
        } catch (Exception e) { error(e); }
    }

    private void songOptions(String id) {
        try {
            new ThemeAlertBuilder(this, R.style.LibraryDialogTheme)
                    .setTitle(StageSetlist.song(project, id).getString("name"))
                    .setItems(new String[]{"Rename", "Move up", "Move down", "Delete song"},
                            (dialog, which) -> {
                                // Index 1 moves the song by −1 (up) and index 2 by +1 (down).
                                // After a move the setlist dialog reopens to show the new order.
                                if (which == 0) songName(id);
                                else if (which == 3) new ThemeAlertBuilder(this, R.style.LibraryDialogTheme)
                                        .setTitle("Delete song and its looks?")
                                        .setNegativeButton("Cancel", null)
                                        .setPositiveButton("Delete", (confirm, choice) -> {
                                            // Deleting a song also deletes its looks, so it asks
                                            // for confirmation first.
                                            if (change(next -> StageSetlist.remove(next, id))) render();
                                        }).show();
                                else if (change(next -> StageSetlist.move(next, id, which == 1 ? -1 : 1)))
                                    setlist();
                            }).show();
        } catch (Exception e) { error(e); }
    }

    /**
     * A null id adds a new song with the typed name. Otherwise the named song is renamed, limited
     * through StageSetlist.label to 120.
     */
    private void songName(String id) {
        try {
            LinearLayout form = UiKit.column(this);
            EditText name = UiKit.labeled(this, form, "Song name",
                    id == null ? "" : StageSetlist.song(project, id).getString("name"));
            Button save = UiKit.button(this, "Save"); form.addView(save);
            Dialog dialog = UiKit.dialog(this, id == null ? "Add song" : "Rename song", form);
            RenameInput.keyboard(dialog); RenameInput.select(name, false);
            save.setOnClickListener(view -> {
                if (change(next -> {
                    if (id == null) StageSetlist.add(next, name.getText().toString());
                    else StageSetlist.song(next, id).put("name",
                            StageSetlist.label(name.getText().toString(), 120));
                })) { dialog.dismiss(); render(); }
            });
        } catch (Exception e) { error(e); }
    }

    private void lookNotes(String id) {
        try {
            LinearLayout form = UiKit.column(this);
            EditText notes = UiKit.labeled(this, form, "Look notes",
                    StageLooks.item(project, id).optString("notes"));
            notes.setSingleLine(false); notes.setMinLines(3);
            Button save = UiKit.button(this, "Save"); form.addView(save);
            Dialog dialog = UiKit.dialog(this, "Look notes", form);
            save.setOnClickListener(view -> {
                if (change(next -> {
                    String text = notes.getText().toString();
                    // The exception message becomes the toast from change(), and the dialog stays
                    // open.
                    if (text.length() > 2000) throw new IllegalArgumentException(
                            "Use up to 2,000 characters");
                    StageLooks.item(next, id).put("notes", text);
                })) dialog.dismiss();
            });
        } catch (Exception e) { error(e); }
    }

    /**
     * The song names are read from project. The chosen index is then applied to the same songs
     * array in the copy next, which has the same order.
     */
    private void copyLookToSong(String id) {
        try {
            JSONArray songs = StageSetlist.songs(project);
            String[] names = new String[songs.length()];
            for (int i = 0; i < names.length; i++) names[i] = songs.getJSONObject(i).getString("name");
            new ThemeAlertBuilder(this, R.style.LibraryDialogTheme)
                    .setTitle("Copy look to song")
                    .setItems(names, (dialog, which) -> {
                        if (change(next -> {
                            // The look is selected and duplicated, and only the duplicate's
                            // song_id changes, so the original stays in its song.
                            StageLooks.select(next, id);
                            StageLooks.item(next, StageLooks.duplicate(next)).put("song_id",
                                    StageSetlist.songs(next).getJSONObject(which).getString("id"));
                        })) render();
                    }).show();
        } catch (Exception e) { error(e); }
    }

    private void renameLook(String id) {
        try {
            LinearLayout form = UiKit.column(this);
            EditText name = UiKit.input(this, "Look name", StageLooks.item(project, id).getString("name"));
            form.addView(name);
            Button save = UiKit.button(this, "Rename");
            form.addView(save);
            Dialog dialog = BuilderVersionsDialog.owned(this, "Rename look", form);
            RenameInput.keyboard(dialog); RenameInput.select(name, false);
            save.setOnClickListener(view -> {
                if (change(next -> StageLooks.rename(next, id, name.getText().toString()))) {
                    dialog.dismiss();
                    try { renderLooks(); } catch (Exception e) { error(e); }
                }
            });
        } catch (Exception e) { error(e); }
    }

    /**
     * Moves along DISPLAY_ORDER, not along IDS. floorMod wraps, so a direction of −1 from the
     * first position lands on the last.
     */
    private void sourceSwipe(int direction) {
        int position = StageLighting.displayPosition(sourceIndex);
        int count = StageLighting.DISPLAY_ORDER.length;
        selectSource(StageLighting.DISPLAY_ORDER[Math.floorMod(position + direction, count)]);
    }

    /**
     * Switches the light being edited. This is view state saved through queueDraft(), not through
     * change(), so it adds nothing to undo history.
     */
    private void selectSource(int next) {
        if (busy || next == sourceIndex) return;
        hideKeyboard();
        pendingControls = null; sourceIndex = next;
        try {
            JSONObject lighting = project.data.getJSONObject("stage");
            if (!lighting.optString("solo").isEmpty()) {
                lighting.put("solo", StageLighting.IDS[sourceIndex]);
                StageLooks.capture(project);
            }
            queueDraft();
            renderSource();
        } catch (Exception e) { error(e); }
    }

    /**
     * Adds a small equal-weight button to a row. The left margin goes only on buttons after the
     * first.
     */
    private Button compactAction(LinearLayout parent, String text, String description) {
        Button button = UiKit.button(this, text);
        button.setContentDescription(description); button.setAllCaps(false);
        button.setTextSize(11); button.setMinWidth(0); button.setMinimumWidth(0);
        button.setMinHeight(0); button.setMinimumHeight(0); button.setPadding(0, 0, 0, 0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 1);
        if (parent.getChildCount() > 0) params.leftMargin = dp(4);
        parent.addView(button, params);
        return button;
    }

    private LinearLayout sceneActions() throws Exception {
        LinearLayout scenes = UiKit.row(this);
        Button allWhite = compactAction(scenes, "All White", "All White");
        Button allZero = compactAction(scenes, "All at 0", "All at 0");
        allWhite.setOnClickListener(view -> applySceneEdit(StageLooks::allWhite));
        allZero.setOnClickListener(view -> applySceneEdit(StageLooks::allAtZero));
        return scenes;
    }

    /**
     * The target light is fixed when the dialog opens. The dialog callback applies the chosen
     * color through applySceneEdit().
     */
    private void openPalette() {
        if (busy) return;
        String target = StageLighting.IDS[sourceIndex];
        StagePaletteDialog.show(this, (replacement, destination) -> applySceneEdit(next ->
                StageLooks.applyPaletteColor(next, target, replacement, destination)));
    }

    /**
     * The source page is rebuilt only when the edit succeeded. It shows the new color and
     * intensity.
     */
    private boolean applySceneEdit(Edit edit) {
        if (!change(edit)) return false;
        try { renderSource(); } catch (Exception e) { error(e); }
        return true;
    }

    /**
     * Rebuilds the source tabs, the On/Solo buttons, the color controls and the intensity row for
     * the current light, then refreshes. The old On and Solo buttons are removed first because
     * each call appends new ones to sceneCommands.
     */
    private void renderSource() throws Exception {
        sourceHeader.removeAllViews(); body.removeAllViews(); stageLevels.clear();
        if (sourceOn != null && sourceOn.getParent() == sceneCommands) sceneCommands.removeView(sourceOn);
        if (sourceSolo != null && sourceSolo.getParent() == sceneCommands) sceneCommands.removeView(sourceSolo);
        String name = StageLighting.IDS[sourceIndex]; JSONObject light = StageLighting.light(project, name);
        // selected follows the light's color, so the preview and the color row describe the light
        // being edited.
        selected = light.getString("color_id");
        for (int i : StageLighting.DISPLAY_ORDER) {
            Button tab = compactAction(sourceHeader, StageLighting.NAMES[i], "Select " + StageLighting.NAMES[i]);
            // Each tab is at least 72dp wide, or its label width plus 20dp. At density 2, a label
            // measuring 130 px gives max(144, 130 + 40) = 170 px.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Math.max(dp(72),
                    (int) Math.ceil(tab.getPaint().measureText(StageLighting.NAMES[i])) + dp(20)), dp(36));
            // The tab is already added when this runs, so a child count above one means it is not
            // the first tab.
            if (sourceHeader.getChildCount() > 1) params.leftMargin = dp(6);
            tab.setLayoutParams(params);
            UiKit.tabState(tab, i == sourceIndex);
            tab.setOnClickListener(view -> selectSource(i));
        }
        sourceOn = compactAction(sceneCommands, "On", "Toggle " + StageLighting.NAMES[sourceIndex]);
        sourceSolo = compactAction(sceneCommands, "Solo", "Solo " + StageLighting.NAMES[sourceIndex]);
        // Flips the stored enabled flag. refresh() relabels the button On or Off.
        sourceOn.setOnClickListener(view -> change(next -> StageLighting.light(next, name)
                .put("enabled", !StageLighting.light(next, name).getBoolean("enabled"))));
        // Solo switches between this light's id and empty, so a second tap clears it.
        sourceSolo.setOnClickListener(view -> change(next -> {
            JSONObject lighting = next.data.getJSONObject("stage");
            lighting.put("solo", lighting.optString("solo").isEmpty() ? name : "");
        }));
        controls = new ColorControls(this, AppPalette.parse(project.color(selected)
                .getString("srgb_hex")), value -> change(next -> StageLooks.color(next, name, value)), 30);
        // The carried-over control state is applied once and dropped, so a later source switch
        // starts fresh.
        controls.restore(pendingControls); pendingControls = null; body.addView(controls);
        LinearLayout intensity = UiKit.row(this);
        intensity.addView(UiKit.text(this, "Intensity %", 13, UiKit.MUTED),
                new LinearLayout.LayoutParams(0, -2, 2));
        Button zero = compactAction(intensity, "At 0", "Set selected intensity to zero");
        Button full = compactAction(intensity, "Full", "Set selected intensity to full");
        Button minus = UiKit.button(this, "−"); Button plus = UiKit.button(this, "+");
        minus.setContentDescription("Decrease " + StageLighting.NAMES[sourceIndex] + " intensity");
        plus.setContentDescription("Increase " + StageLighting.NAMES[sourceIndex] + " intensity");
        LinearLayout.LayoutParams adjustParams = new LinearLayout.LayoutParams(dp(36), dp(36)); adjustParams.leftMargin = dp(8); intensity.addView(minus, adjustParams);
        EditText value = UiKit.input(this, "%", BuilderChannelValues.display(light.getDouble("intensity")));
        value.setTag("stage_level:" + name);
        value.setContentDescription(StageLighting.NAMES[sourceIndex] + " intensity percent");
        value.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        value.setSelectAllOnFocus(true);
        ColorReadouts.lock(value);
        value.setTextSize(14); value.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(dp(56), dp(36));
        valueParams.leftMargin = dp(6);
        intensity.addView(value, valueParams); stageLevels.add(value);
        LinearLayout.LayoutParams plusParams = new LinearLayout.LayoutParams(dp(40), dp(36));
        plusParams.leftMargin = dp(6);
        intensity.addView(plus, plusParams);
        LinearLayout.LayoutParams levelParams = new LinearLayout.LayoutParams(-1, dp(36));
        levelParams.topMargin = dp(8);
        body.addView(intensity, levelParams);
        // Runs on every text change. With select-all on focus, typing "5" then "55" makes two
        // changes and two undo entries. A value outside 0–100, such as "150", only shows an error
        // and keeps the stored intensity.
        value.addTextChangedListener(watch(() -> {
            try { double number = Double.parseDouble(value.getText().toString());
                if (!Double.isFinite(number) || number < 0 || number > 100) throw new Exception();
                value.setError(null); change(next -> StageLighting.light(next, name).put("intensity", number));
            } catch (Exception e) { value.setError("0–100%"); }
        }));
        // These set the text, so the watcher validates and applies the value just like typing.
        zero.setOnClickListener(view -> value.setText("0"));
        full.setOnClickListener(view -> value.setText("100"));
        minus.setOnClickListener(view -> stepLight(name, value, -10));
        plus.setOnClickListener(view -> stepLight(name, value, 10));
        // The body scrolls back to the top. The source strip scroll is posted so the active tab
        // has a laid-out position.
        scroll.scrollTo(0, 0);
        View activeSourceTab = sourceHeader.getChildAt(StageLighting.displayPosition(sourceIndex));
        if (sourceHeader.getParent() instanceof HorizontalScrollView) {
            activeSourceTab.post(() -> ((HorizontalScrollView) sourceHeader.getParent())
                    .smoothScrollTo(Math.max(0, activeSourceTab.getLeft() - dp(8)), 0));
        }
        refresh();
    }

    /**
     * Steps from the stored intensity, not from the field text, and clamps to 0–100. 95 + 10 gives
     * 100, and 3 − 10 gives 0. Setting the text then applies it through the watcher.
     */
    private void stepLight(String name, EditText level, int delta) {
        try {
            level.setText(BuilderChannelValues.display(Math.max(0, Math.min(100,
                    StageLighting.light(project, name).getDouble("intensity") + delta))));
        } catch (Exception e) { error(e); }
    }

    private void stageAll(boolean on) {
        // Solo is cleared first so that every light is affected by the on or off switch.
        change(next -> { next.data.getJSONObject("stage").put("solo", "");
            for (String name : StageLighting.IDS) StageLighting.light(next, name).put("enabled", on); });
    }

    /**
     * The edit runs on a copy, then looks are captured and the result validated. project is
     * replaced only if its JSON text changed. Edits are refused during A/B display or while busy.
     * A thrown edit is toasted and leaves project untouched.
     */
    private boolean change(Edit edit) {
        if (showingA || busy) return false;
        try {
            ColorProject next = project.copy(); edit.apply(next);
            StageLooks.capture(next); next.validate();
            // A no-op edit adds no undo entry and no autosave, yet still returns true, so callers
            // re-render.
            if (!next.data.toString().equals(project.data.toString())) {
                push(undo, project.data.toString()); redo.clear(); project = next; queueDraft();
            }
            refresh(); return true;
        } catch (Exception e) { toast(e.getMessage()); return false; }
    }

    // Keeps at most 20 states and roughly 160,000 characters of history.
    private void push(ArrayList<String> stack, String state) {
        stack.add(state); int characters = 0;
        for (String item : stack) characters += item.length();
        while (stack.size() > 20 || characters > 160000 && stack.size() > 1) characters -= stack.remove(0).length();
    }

    /**
     * restore true moves from redo to undo, and false from undo to redo. The current state goes
     * onto the opposite stack before the last entry of the source stack replaces project.
     */
    private void history(boolean restore) {
        ArrayList<String> from = restore ? redo : undo, to = restore ? undo : redo;
        if (from.isEmpty() || busy) return;
        try {
            push(to, project.data.toString());
            project = new ColorProject(new JSONObject(from.remove(from.size() - 1)));
            // A/B display ends and a full render() follows, because a restored state can have
            // different looks and songs.
            ensureSelected(); showingA = false; queueDraft(); render();
        } catch (Exception e) { error(e); }
    }

    /**
     * Syncs the preview and the enabled state of every control with project and busy. It returns
     * early on the list screen, where preview is null.
     */
    private void refresh() {
        if (preview == null || project == null) return;
        try {
            ensureSelected(); preview.project(project, selected, false);
            undoButton.setEnabled(!undo.isEmpty() && !busy);
            redoButton.setEnabled(!redo.isEmpty() && !busy);
            // Save is enabled only when project differs from the last stored text.
            saveButton.setEnabled(!busy && dirty());
            for (Button button : new Button[]{undoButton, redoButton, saveButton})
                button.setAlpha(button.isEnabled() ? 1 : .35f);
            if (headerMenu != null) { headerMenu.setEnabled(!busy);
                headerMenu.setAlpha(busy ? .4f : 1f); }
            String lightName = StageLighting.IDS[sourceIndex];
            JSONObject light = StageLighting.light(project, lightName);
            // These views exist only on the edit screen. A header-only screen skips this block.
            if (currentColorSample != null) {
                int color = AppPalette.parse(project.color(light.getString("color_id"))
                        .getString("srgb_hex"));
                currentColorSample.setBackground(UiKit.surface(this, color, UiKit.LINE, 6));
                currentColorSample.setContentDescription("Current color " + AppPalette.hex(color));
                currentColorName.setText(sceneColorNames == null ? AppPalette.hex(color)
                        : sceneColorNames.label(project, lightName));
                currentColorCode.setText(StageLighting.rgb(project, lightName));
                colorAccess.setEnabled(!busy);
            }
            if (sourceOn != null) {
                boolean enabled = light.getBoolean("enabled"); sourceOn.setText(enabled ? "On" : "Off");
                UiKit.tabState(sourceOn, enabled);
                UiKit.tabState(sourceSolo,
                        !project.data.getJSONObject("stage").optString("solo").isEmpty());
                enable(sceneCommands, !busy);
            }
            // enable() recurses into children, so every button and field under these groups
            // follows busy.
            enable(body, !busy); enable(sourceHeader, !busy); enable(looksRow, !busy);
        } catch (Exception e) { error(e); }
    }
    /**
     * Compares text, not structure, so a reordered but equal JSON still counts as unsaved.
     */
    private boolean dirty() { return project != null && !project.data.toString().equals(saved); }
    /**
     * A failing color lookup means selected is unknown. The composition focus is tried next, then
     * the first swatch. For example, after deleting the focused color, the first swatch id is
     * used.
     */
    private void ensureSelected() throws Exception {
        try { project.color(selected); }
        catch (Exception ignored) {
            String focus = project.data.getJSONObject("composition").optString("focus");
            try { project.color(focus); selected = focus; }
            catch (Exception second) { selected = project.colors().getJSONObject(0).getString("id"); }
        }
    }

    private boolean valid() {
        // The first intensity field with an error takes focus so the user sees which value blocks
        // the action.
        for (EditText level : stageLevels)
            if (level.getError() != null) { level.requestFocus(); return false; }
        if (nameField != null && (nameField.getText().toString().trim().isEmpty()
                || nameField.getText().length() > 80)) {
            nameField.setError("Color name"); return false;
        }
        if (weightField != null) {
            try { double value = Double.parseDouble(weightField.getText().toString());
                if (!Double.isFinite(value) || value < 0 || value > 100 || weightField.getError() != null)
                    throw new Exception(); }
            catch (Exception e) { weightField.setError("0–100, with a positive total"); return false; }
        }
        // With no controls built, only the field checks apply.
        return controls == null || controls.valid();
    }

    private void menu() {
        if (busy) return;
        // Item indices map one to one to the switch cases below.
        String[] items = {"Rename project", "Save as new", "Save as Template", "Share…", "Notes", "All lights on",
                "Blackout", "Delete scene", "Setlist", "Project details"};
        new ThemeAlertBuilder(this, R.style.LibraryDialogTheme)
                .setTitle(project.title())
                .setItems(items, (dialog, which) -> {
            switch (which) {
                case 0: name(false); break; case 1: name(true); break;
                case 2: saveTemplate(project); break;
                case 3: share(); break; case 4: notes(); break; case 5: stageAll(true); break;
                case 6: stageAll(false); break; case 7: confirmDelete(project.idValue(), project.title()); break;
                case 8: setlist(); break;
                case 9: projectDetails(); break;
            }
        }).show();
    }

    /**
     * Renames the project, or forks it into a new project when duplicate is true. Validation is
     * skipped during A/B display because the shown values are not editable then.
     */
    private void name(boolean duplicate) {
        if (!showingA && !valid()) return;
        LinearLayout form = UiKit.column(this);
        EditText input = UiKit.input(this, "Project name", project.title() + (duplicate ? " copy" : ""));
        form.addView(input); Button save = UiKit.button(this, duplicate ? "Save as new" : "Rename");
        form.addView(save);
        Dialog dialog = BuilderVersionsDialog.owned(this, duplicate ? "New project" : "Rename project",
                form);
        RenameInput.keyboard(dialog);
        RenameInput.select(input, false);
        save.setOnClickListener(view -> {
            String next = input.getText().toString().trim();
            if (next.isEmpty() || next.length() > 120) { input.setError("1–120 characters"); return; }
            try {
                if (duplicate) {
                    // The current draft is written before project is replaced, so pending edits of
                    // the original are kept.
                    flush();
                    // During A/B display the baseline is forked instead of the edited project.
                    project = (showingA && baseline != null ? baseline : project).fork(next);
                    // Revision 0 and an empty saved mark the fork as a new, unsaved project with
                    // no history. The save(false) below stores it at once.
                    revision = 0; saved = ""; baseline = null; showingA = false; undo.clear(); redo.clear();
                    ensureSelected(); dialog.dismiss(); save(false);
                } else { change(edited -> edited.data.put("title", next)); dialog.dismiss(); render(); }
            } catch (Exception e) { input.setError(e.getMessage()); }
        });
    }

    private void notes() {
        LinearLayout form = UiKit.column(this);
        EditText input = UiKit.input(this, "Notes", project.data.optString("notes"));
        input.setSingleLine(false); input.setMinLines(5); form.addView(input);
        LinearLayout actions = UiKit.row(this);
        Button save = UiKit.button(this, "Save notes"); actions.addView(save, new LinearLayout.LayoutParams(-1, -1));
        Dialog dialog = BuilderFormLayout.show(this, "Notes", form, actions);
        save.setOnClickListener(view -> { if (change(next -> next.data.put("notes", input.getText().toString()))) {
            dialog.dismiss(); render(); } });
    }
    /**
     * Stores a copy of the project against the revision it was loaded at. On success revision and
     * saved take the stored values, and either the list opens (exit) or the editor re-renders. A
     * failure goes through failed(), which clears busy and reports.
     */
    private void save(boolean exit) {
        if (busy || showingA || !valid()) return;
        try {
            // The snapshot is what gets stored and what saved is set to. With busy set, change()
            // refuses new edits until the result arrives.
            ColorProject snapshot = project.copy(); int expected = revision; busy = true;
            stageStatus(StatusLed.State.WORKING, "Saving project");
            refresh();
            ColorProjectStore.IO.execute(() -> {
                try (LibraryDb db = new LibraryDb(getApplicationContext())) {
                    int next = ColorProjectStore.save(db, snapshot, expected);
                    runOnUiThread(() -> {
                        // busy is cleared before the destroyed check, so the flag never stays set
                        // on an instance that is still running.
                        busy = false; if (isDestroyed()) return;
                        revision = next; saved = snapshot.data.toString();
                        stageStatus(StatusLed.State.READY, "Project saved");
                        toast("Project saved");
                        if (exit) loadList(); else { queueDraft(); render(); }
                    });
                } catch (Exception e) { failed(e); }
            });
        } catch (Exception e) { error(e); }
    }

    // Drops the oldest history entries until the session fits in about 950,000 characters.
    private JSONObject session() throws Exception {
        JSONObject out = new JSONObject().put("session_id", sessionId).put("project", project.data)
                .put("revision", revision).put("saved", saved)
                .put("selected", selected).put("baseline", baseline == null
                ? JSONObject.NULL : baseline.data).put("showing_a", showingA)
                .put("screen", screen).put("source_index", sourceIndex);
        // Copies are trimmed so the live stacks stay intact. Undo loses its oldest entries first,
        // and redo only loses entries once undo is empty.
        ArrayList<String> undoStates = new ArrayList<>(undo), redoStates = new ArrayList<>(redo);
        for (;;) {
            out.put("undo", new JSONArray(undoStates)).put("redo", new JSONArray(redoStates));
            // For example, a 1,200,000-character session drops undo states one by one until it is
            // under 950,000. If the stacks empty before that, the oversized session is returned
            // anyway.
            if (out.toString().length() < 950000 || undoStates.isEmpty() && redoStates.isEmpty())
                break;
            if (!undoStates.isEmpty()) undoStates.remove(0);
            else redoStates.remove(0);
        }
        return out;
    }
    private void restore(JSONObject value) throws Exception {
        // ColorProjectStore.state receives the whole session text and extracts the project from
        // it.
        project = ColorProjectStore.state(value.toString());
        sessionId = value.optString("session_id", UUID.randomUUID().toString());
        revision = value.optInt("revision"); saved = value.optString("saved");
        selected = value.optString("selected"); baseline = value.isNull("baseline") ? null
                : new ColorProject(value.getJSONObject("baseline")); showingA = value.optBoolean("showing_a") && baseline != null;
        undo.clear(); redo.clear();
        for (String key : new String[]{"undo", "redo"}) {
            JSONArray array = value.optJSONArray(key);
            if (array != null) for (int i = 0; i < array.length(); i++)
                (key.equals("undo") ? undo : redo).add(array.getString(i));
        }
        // An out-of-range source index is clamped to 0–4. An unknown screen name falls back to
        // "edit".
        sourceIndex = Math.max(0, Math.min(4, value.optInt("source_index"))); screen = value.optString("screen", "edit");
        if (!Arrays.asList("edit", "color", "background").contains(screen)) screen = "edit";
        ensureSelected();
    }

    /**
     * Debounces autosave. Three changes 100ms apart lead to one flush 300ms after the last,
     * because each call cancels the pending runnable.
     */
    private void queueDraft() {
        draftSequence++;
        stageStatus(StatusLed.State.ATTENTION, "Changes waiting for autosave");
        handler.removeCallbacks(persist);
        handler.postDelayed(persist, 300);
    }

    private void stageStatus(StatusLed.State state, String label) {
        draftState = state;
        draftLabel = label;
        if (saveLed != null) saveLed.set(state, label);
    }

    /**
     * Writes the whole session as a draft on the IO executor. Nothing is written without a project
     * or while busy, so a running save or load is never overlapped.
     */
    private void flush() {
        handler.removeCallbacks(persist);
        if (project == null || busy) return;
        try {
            String json = session().toString();
            String original = project.idValue();
            // The draft marker and the generation captured here let the UI callback ignore results
            // that a later change or project switch has made stale.
            int marker = draftSequence;
            int sceneGeneration = generation;
            stageStatus(StatusLed.State.WORKING, "Autosaving project");
            Context context = getApplicationContext();
            ColorProjectStore.IO.execute(() -> {
                try (LibraryDb db = new LibraryDb(context)) {
                    String storedId = ColorProjectStore.draft(db, json);
                    // ContinueWork is pointed at whatever id the store used, which can differ from
                    // the project's own id.
                    ContinueWork.remapStage(context, original, storedId);
                    runOnUiThread(() -> {
                        // Only the newest draft of the current project updates the LED. An older
                        // result is dropped.
                        if (isDestroyed() || project == null || sceneGeneration != generation
                                || marker != draftSequence) return;
                        // A different id means the draft was stored as a recovered copy.
                        stageStatus(storedId.equals(original)
                                ? StatusLed.State.READY : StatusLed.State.ATTENTION,
                                storedId.equals(original) ? "Project autosaved"
                                        : "Recovered draft saved");
                        if (!storedId.equals(original) && !warnedConflict) {
                            warnedConflict = true;
                            toast("A newer version exists. This work is preserved as a recovered draft in Stage.");
                        }
                    });
                } catch (Exception e) { runOnUiThread(() -> {
                    if (!isDestroyed() && sceneGeneration == generation
                            && marker == draftSequence) {
                        stageStatus(StatusLed.State.ERROR, "Could not save draft");
                        toast("Could not save draft: " + e.getMessage());
                    }
                }); }
            });
        } catch (Exception e) {
            stageStatus(StatusLed.State.ERROR, "Could not save draft");
            error(e);
        }
    }

    /**
     * After restoring from a bundle, checks whether the stored document already equals the current
     * project. If it does, revision and saved are taken from the store, so the project is not
     * shown as unsaved.
     */
    private void reconcile() {
        String id = project.idValue(), json = project.data.toString(); int expected = revision, lookup = generation;
        ColorProjectStore.IO.execute(() -> {
            try (LibraryDb db = new LibraryDb(getApplicationContext())) {
                ColorProjectStore.Entry entry = ColorProjectStore.get(db, id);
                // The match is exact string equality with the current JSON. Any difference leaves
                // revision and saved as restored.
                if (entry != null && !entry.deleted && entry.document != null
                        && entry.document.equals(json)) runOnUiThread(() -> {
                    // The result is ignored if the project, the generation or the revision changed
                    // while the lookup ran.
                    if (isDestroyed() || lookup != generation || project == null || !project.idValue().equals(id)
                            || revision != expected) return;
                    revision = entry.revision; saved = entry.document; queueDraft(); refresh();
                });
            } catch (Exception e) { failed(e); }
        });
    }

    /**
     * Loads a stored project by id. The header is shown while loading, and a missing or deleted
     * entry is reported through failed().
     */
    private void load(String id) {
        int next = ++generation; busy = true; frame("Stage");
        ColorProjectStore.IO.execute(() -> {
            try (LibraryDb db = new LibraryDb(getApplicationContext())) {
                ColorProjectStore.Entry entry = ColorProjectStore.get(db, id);
                if (entry == null || entry.deleted) throw new IllegalArgumentException("Palette no longer exists");
                // Only the newest load opens its entry. An earlier request whose generation no
                // longer matches is discarded.
                runOnUiThread(() -> { busy = false; if (!isDestroyed() && next == generation) open(entry); });
            } catch (Exception e) { failed(e); }
        });
    }

    /**
     * Shows a stored entry. A stored draft wins over the saved document and brings back its
     * history and screen. A plain document starts clean with saved equal to it.
     */
    private void open(ColorProjectStore.Entry entry) {
        try {
            generation++; busy = false; sourceIndex = 0;
            if (entry.draft != null) restore(new JSONObject(entry.draft));
            else {
                project = new ColorProject(new JSONObject(entry.document)); revision = entry.revision;
                saved = project.data.toString(); selected = ""; baseline = null; showingA = false;
                undo.clear(); redo.clear(); ensureSelected(); screen = "edit";
            }
            // A fresh session id is used even when the draft's session is restored.
            sessionId = UUID.randomUUID().toString(); render();
        } catch (Exception e) { error(e); }
    }

    /**
     * Stores one template in shared preferences, replacing any earlier one. An active solo is
     * cleared first, so new projects start with every light audible.
     */
    private void saveTemplate(ColorProject source) {
        try {
            ColorProject scene = source.copy();
            if (StageLighting.active(scene)) {
                scene.data.getJSONObject("stage").put("solo", "");
                StageLooks.capture(scene);
            }
            getSharedPreferences("stage_template", MODE_PRIVATE).edit()
                    .putString("scene", scene.data.toString()).apply();
            toast("Template saved");
        } catch (Exception e) { error(e); }
    }

    /**
     * With no stored template a blank project is used. Otherwise the template is forked under the
     * name "Untitled project".
     */
    private void newPalette() {
        archiveVisible = false;
        try {
            String template = getSharedPreferences("stage_template", MODE_PRIVATE).getString("scene", null);
            openNew(template == null ? StageLighting.blank("Untitled project") : new ColorProject(new JSONObject(template)).fork("Untitled project"));
        } catch (Exception e) { error(e); }
    }

    /**
     * Returns to the library. The current draft is flushed and the card covers are remembered
     * before project is dropped. The entries and the purged-starter flag are then fetched in the
     * background, while "Loading…" is shown.
     */
    private void loadList() {
        flush(); rememberCovers(); project = null; screen = "list"; busy = true;
        renderList(); int next = ++generation;
        ColorProjectStore.IO.execute(() -> {
            try (LibraryDb db = new LibraryDb(getApplicationContext())) {
                List<ColorProjectStore.Entry> list = ColorProjectStore.list(db, false);
                boolean deletedStarter = ColorProjectStore.purged(db, StageLighting.STARTER_ID);
                runOnUiThread(() -> { if (!isDestroyed() && next == generation) {
                    // Only the newest list request fills entries. The list is rendered again with
                    // real data.
                    busy = false; entries = list; starterDeleted = deletedStarter; renderList(); } });
            } catch (Exception e) { failed(e); }
        });
    }

    /**
     * Builds the library. The archive shows every archived project as a scrolling list. Current
     * projects are shown one card at a time with previous and next buttons.
     */
    private void renderList() {
        rememberCovers(); preview = null; frame(archiveVisible ? "Stage archive" : "Stage");
        LinearLayout controls = UiKit.row(this); LinearLayout.LayoutParams controlParams =
                new LinearLayout.LayoutParams(-1, dp(48)); controlParams.topMargin = controlParams.bottomMargin = dp(10); root.addView(controls, controlParams);
        body = UiKit.column(this); View content = body;
        // The archive wraps body in a ScrollView. Current projects add body directly, so the
        // single card fills the space.
        if (archiveVisible) { scroll = new ScrollView(this); scroll.addView(body); content = scroll;
            root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1)); }
        else { scroll = null; root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1)); }
        if (busy) { body.addView(UiKit.text(this, "Loading…", 13, UiKit.MUTED)); return; }
        try {
            List<ProjectOverview> projects = new ArrayList<>();
            boolean starter = false;
            for (ColorProjectStore.Entry entry : entries) {
                if (StageLighting.STARTER_ID.equals(entry.id)) starter = true;
                try {
                    ColorProject scene = entryProject(entry);
                    if (StageArchive.archived(scene) == archiveVisible)
                        projects.add(new ProjectOverview(scene, entry));
                } catch (Exception ignored) { toast("Could not read " + entry.title); }
            }
            // The built-in starter appears, with no entry, only when it is not stored, has not
            // been purged, and the current list is shown.
            if (!starter && !starterDeleted && !archiveVisible)
                projects.add(new ProjectOverview(StageLighting.starter(), null));
            if (archiveVisible) {
                Button back = UiKit.button(this, "Current projects"); controls.addView(back);
                back.setOnClickListener(view -> { archiveVisible = false; renderList(); });
                for (ProjectOverview overview : projects) {
                    ColorProject scene = overview.scene; StageSetlist.ensure(scene);
                    LinearLayout row = UiKit.column(this);
                    row.setPadding(dp(16), dp(14), dp(16), dp(14));
                    row.setMinimumHeight(dp(76));
                    row.setBackground(UiKit.feedback(this, UiKit.PANEL));
                    row.setTag("stage_archive:" + scene.idValue());
                    row.addView(UiKit.text(this, scene.title(), 16, UiKit.TEXT));
                    TextView detail = UiKit.text(this, StageSetlist.songs(scene).length()
                            + " songs · " + StageLooks.items(scene).length() + " looks", 13,
                            UiKit.MUTED);
                    LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(-1, -2);
                    detailParams.topMargin = dp(8); row.addView(detail, detailParams);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                    params.bottomMargin = dp(10); body.addView(row, params);
                    row.setOnClickListener(view -> sceneOptions(scene, () -> openOverview(overview)));
                }
            } else {
                // projectIndex follows listedProject, so the pager stays on the same project after
                // reloads or reordering.
                for (int i = 0; i < projects.size(); i++)
                    if (projects.get(i).scene.idValue().equals(listedProject)) projectIndex = i;
                // Clamped into range. With three projects an index of 5 becomes 2. With none, min
                // gives −1 and max brings it back to 0.
                projectIndex = Math.max(0, Math.min(projectIndex, projects.size() - 1));
                Button previous = UiKit.icon(this, R.drawable.ic_back, "Previous project");
                Button next = UiKit.icon(this, R.drawable.ic_back, "Next project");
                next.setScaleX(-1);
                controls.addView(previous, new LinearLayout.LayoutParams(dp(48), dp(48)));
                TextView count = UiKit.text(this, projects.isEmpty() ? "No current projects"
                        : (projectIndex + 1) + " / " + projects.size(), 14, UiKit.MUTED);
                count.setGravity(Gravity.CENTER);
                controls.addView(count, new LinearLayout.LayoutParams(0, -2, 1));
                controls.addView(next, new LinearLayout.LayoutParams(dp(48), dp(48)));
                previous.setEnabled(projectIndex > 0); next.setEnabled(projectIndex + 1 < projects.size());
                previous.setAlpha(previous.isEnabled() ? 1 : .35f);
                next.setAlpha(next.isEnabled() ? 1 : .35f);
                previous.setOnClickListener(view -> { rememberCovers();
                    // The index moves first, and listedProject records the new project's id so
                    // renderList() lands on it.
                    listedProject = projects.get(--projectIndex).scene.idValue(); renderList(); });
                next.setOnClickListener(view -> { rememberCovers();
                    listedProject = projects.get(++projectIndex).scene.idValue(); renderList(); });
                Button archive = UiKit.button(this, "Archive");
                LinearLayout.LayoutParams archiveParams = new LinearLayout.LayoutParams(-2, dp(48));
                archiveParams.leftMargin = dp(12); controls.addView(archive, archiveParams);
                archive.setOnClickListener(view -> { archiveVisible = true; renderList(); });
                if (!projects.isEmpty()) {
                    ProjectOverview overview = projects.get(projectIndex); listedProject = overview.scene.idValue();
                    paletteRow(overview.scene, overview.scene.title(), "", () -> openOverview(overview),
                            () -> sceneOptions(overview.scene, () -> openOverview(overview)));
                }
            }
            if (projects.isEmpty()) body.addView(UiKit.text(this, archiveVisible
                    ? "No archived projects" : "Add a project with +", 14, UiKit.MUTED));
        } catch (Exception e) { error(e); }
    }

    /**
     * The starter has no stored entry, so it opens as a new unsaved project. Stored projects open
     * through open().
     */
    private void openOverview(ProjectOverview overview) {
        rememberCovers();
        if (overview.entry == null) openNew(overview.scene); else open(overview.entry);
    }

    /**
     * Prefers the draft, so list cards show unsaved work.
     */
    private ColorProject entryProject(ColorProjectStore.Entry entry) throws Exception {
        if (entry.draft == null) return new ColorProject(new JSONObject(entry.document));
        return ColorProjectStore.state(entry.draft);
    }

    /**
     * Starts editing an unsaved copy of seed with no history. queueDraft() means the new project
     * is stored as a draft shortly afterwards.
     */
    private void openNew(ColorProject seed) {
        try {
            generation++; busy = false; project = seed.copy(); revision = 0; saved = ""; selected = "";
            sourceIndex = 0; baseline = null; showingA = false; undo.clear(); redo.clear(); screen = "edit";
            sessionId = UUID.randomUUID().toString(); ensureSelected(); queueDraft(); render();
        } catch (Exception e) { error(e); }
    }

    /**
     * Pairs a parsed project with its store entry. A null entry marks the built-in starter.
     */
    private static final class ProjectOverview {
        final ColorProject scene;
        final ColorProjectStore.Entry entry;
        ProjectOverview(ColorProject scene, ColorProjectStore.Entry entry) {
            this.scene = scene;
            this.entry = entry;
        }
    }
    /**
     * Reads each card's current cover choice before the list is rebuilt. The key is the card tag
     * after "stage_project:". Cards that fail are skipped.
     */
    private void rememberCovers() {
        if (body == null || !screen.equals("list")) return;
        for (int i = 0; i < body.getChildCount(); i++) {
            if (!(body.getChildAt(i) instanceof StageProjectCard)) continue;
            try {
                StageProjectCard card = (StageProjectCard) body.getChildAt(i);
                coverSelections.put(card.getTag().toString().substring("stage_project:".length()),
                        card.selected());
            } catch (Exception ignored) {}
        }
    }
    private void paletteRow(ColorProject scene, String title, String subtitle,
                            Runnable open, Runnable options) throws Exception {
        // open.run() sets project synchronously, so the chosen look can be selected right away.
        // For the starter, this opens a new project and then selects the look.
        StageProjectCard card = new StageProjectCard(this, scene, coverSelections.get(scene.idValue()), id -> {
            if (busy) return;
            open.run();
            if (project != null) selectLook(id);
        }, options);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -1);
        body.addView(card, params);
    }

    private void sceneOptions(ColorProject scene, Runnable open) {
        new ThemeAlertBuilder(this, R.style.LibraryDialogTheme)
                .setTitle(scene.title())
                .setItems(new String[]{"Open", "Rename", "Duplicate", "Save as Template", "Delete scene",
                        StageArchive.archived(scene) ? "Restore to current projects" : "Archive project"},
                        (dialog, which) -> {
                    // Index 5 toggles the archive state, 3 saves a template and 4 deletes. Open,
                    // Rename and Duplicate open the project first, so name() acts on it.
                    if (which == 5) archiveProject(scene, !StageArchive.archived(scene));
                    else if (which == 3) saveTemplate(scene);
                    else if (which == 4) confirmDelete(scene.idValue(), scene.title());
                    else {
                        open.run();
                        if (which == 1) name(false);
                        if (which == 2) name(true);
                    }
                }).show();
    }

    private void archiveProject(ColorProject scene, boolean archived) {
        if (busy) return;
        // target stays null for a project with no stored entry, such as the starter.
        // StageArchive.set then receives null with the scene.
        ColorProjectStore.Entry current = null;
        for (ColorProjectStore.Entry entry : entries)
            if (entry.id.equals(scene.idValue())) current = entry;
        busy = true; ColorProjectStore.Entry target = current;
        ColorProjectStore.IO.execute(() -> {
            try (LibraryDb db = new LibraryDb(getApplicationContext())) {
                StageArchive.set(db, target, scene, archived);
                runOnUiThread(() -> { busy = false; if (!isDestroyed()) loadList(); });
            } catch (Exception e) {
                // The list is reloaded even after a failure, so it reflects whatever the store now
                // holds.
                runOnUiThread(() -> { busy = false; if (!isDestroyed()) { error(e); loadList(); } });
            }
        });
    }

    private void confirmDelete(String id, String title) {
        new ThemeAlertBuilder(this, R.style.LibraryDialogTheme)
                .setTitle("Delete scene?")
                .setMessage("“" + title + "” will be permanently deleted.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Delete", (dialog, which) -> deleteScene(id)).show();
    }

    /**
     * Cancels the pending autosave, then deletes in the background. On success it drops the open
     * project and returns to the list.
     */
    private void deleteScene(String id) {
        if (busy) return;
        handler.removeCallbacks(persist);
        busy = true; refresh();
        ColorProjectStore.IO.execute(() -> {
            try (LibraryDb db = new LibraryDb(getApplicationContext())) {
                ColorProjectStore.deleteScene(db, id);
                runOnUiThread(() -> { busy = false; if (!isDestroyed()) { project = null; loadList(); } });
            } catch (Exception e) { failed(e); }
        });
    }
    private void listMenu() { if (!busy) new ThemeAlertBuilder(this, R.style.LibraryDialogTheme)
            .setTitle(ModuleNames.title(this, "stage") + " projects").setItems(new String[]{"Import color pack / JSON…"},
            (dialog, which) -> pickImport()).show(); }
    /**
     * Exports a copy of the shown project, or of the baseline during A/B display, with focus set
     * to the selected color when that color exists. Text sharing opens a dialog. The other formats
     * are written on the IO executor while busy is set.
     */
    private void share() {
        if (!showingA && !valid()) return;
        new ThemeAlertBuilder(this, R.style.LibraryDialogTheme)
                .setTitle("Share scene")
                .setItems(new String[]{"Text…", "PNG image", "Editable color pack", "Editable JSON", "Save pack to File browser", "Setlist PDF"}, (dialog, which) -> {
                    try {
                        ColorProject export = (showingA && baseline != null ? baseline : project).copy();
                        try { export.color(selected); export.data.getJSONObject("composition").put("focus", selected); }
                        catch (Exception ignored) {}
                        if (which == 0) shareText(export);
                        else {
                            busy = true; refresh();
                            ColorProjectStore.IO.execute(() -> {
                                try {
                                    // Index 4 stores the pack in the File browser and shares
                                    // nothing. The remaining indices pick the file type: 5 pdf, 1
                                    // png, 2 colorpack, anything else json.
                                    if (which == 4) {
                                        ColorShare.savePack(getApplicationContext(), export);
                                        runOnUiThread(() -> { busy = false; if (!isDestroyed()) {
                                            toast("Color pack saved in File browser"); refresh(); } });
                                        return;
                                    }
                                    File file = ColorShare.write(getApplicationContext(), export,
                                            which == 5 ? "pdf" : which == 1 ? "png"
                                                    : which == 2 ? "colorpack" : "json");
                                    runOnUiThread(() -> { busy = false; if (!isDestroyed()) {
                                        refresh(); startActivity(Intent.createChooser(ColorShare.intent(file), "Share scene")); } });
                                } catch (Exception e) { failed(e); }
                            });
                        }
                    } catch (Exception e) { error(e); }
                }).show();
    }

    /**
     * Shows the generated share text as editable. Copy takes the text as edited. Share refuses
     * blank text and sends it as text/plain through a chooser.
     */
    private void shareText(ColorProject scene) throws Exception {
        LinearLayout form = UiKit.column(this);
        LinearLayout actions = UiKit.row(this);
        EditText text = UiKit.input(this, "Share text", ColorShare.text(scene));
        text.setSingleLine(false); text.setMinLines(6); form.addView(text);
        Button copy = UiKit.button(this, "Copy"), share = UiKit.button(this, "Share");
        actions.addView(copy, new LinearLayout.LayoutParams(0, -1, 1));
        LinearLayout.LayoutParams shareParams = new LinearLayout.LayoutParams(0, -1, 1); shareParams.leftMargin = dp(8);
        actions.addView(share, shareParams);
        BuilderFormLayout.show(this, "Share scene · Text", form, actions);
        copy.setOnClickListener(view -> copy(text.getText().toString()));
        share.setOnClickListener(view -> {
            if (text.getText().toString().trim().isEmpty()) { text.setError("Enter text to share"); return; }
            startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, text.getText().toString()), "Share scene"));
        });
    }
    /**
     * Request code 1 is the one onActivityResult checks for.
     */
    private void pickImport() { startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), 1); }
    /**
     * Reads the palettes on the IO executor, then asks for confirmation. Only the Import button
     * writes them to the store and reloads the list. busy is cleared before the dialog, so the
     * library stays usable if it is dismissed.
     */
    private void importUri(Uri uri) {
        busy = true;
        ColorProjectStore.IO.execute(() -> {
            try (InputStream input = getContentResolver().openInputStream(uri)) {
                List<ColorProject> imported = ColorPackExchange.read(input);
                runOnUiThread(() -> {
                    busy = false; if (isDestroyed()) return;
                    StringBuilder names = new StringBuilder();
                    for (ColorProject item : imported) names.append(item.title()).append('\n');
                    new ThemeAlertBuilder(this, R.style.LibraryDialogTheme)
                            .setTitle("Import " + imported.size() + " palette(s)")
                            .setMessage(names + "\nExisting palettes are kept. Conflicting IDs become copies; identical saved palettes are skipped.")
                            .setNegativeButton("Cancel", (dialog, which) -> incomingUri = null)
                            .setPositiveButton("Import", (dialog, which) -> {
                        incomingUri = null; busy = true; ColorProjectStore.IO.execute(() -> {
                            try (LibraryDb db = new LibraryDb(getApplicationContext())) {
                                int count = ColorPackExchange.apply(db, imported);
                                runOnUiThread(() -> { busy = false; if (!isDestroyed()) {
                                    toast("Imported " + count + " palette(s)"); loadList(); } });
                            } catch (Exception e) { failed(e); }
                        });
                    }).show();
                });
            } catch (Exception e) { failed(e); }
        });
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == 1 && result == RESULT_OK && data != null && data.getData() != null)
            importUri(data.getData());
    }
    /**
     * Back leaves the archive for the current list, finishes from the list or with no project,
     * returns a secondary screen to "edit", finishes a recipe launch, and otherwise saves a draft
     * and goes back to the library.
     */
    private void back() {
        if (busy) return; hideKeyboard();
        if (screen.equals("list") && archiveVisible) { archiveVisible = false; renderList(); }
        else if (project == null || screen.equals("list")) finish();
        else if (!screen.equals("edit")) {
            // The screen is left even when values are invalid. The warning says the last valid
            // values are kept.
            if (!valid()) toast("Keeping the last valid color values");
            screen = "edit"; pendingControls = null; queueDraft(); render();
        } else if (getIntent().hasExtra("stage_recipe")) finish();
        else { flush(); loadList(); }
    }
    @Override public void onBackPressed() { back(); }
    /**
     * Each pause writes the draft. flush() skips the write when busy is set.
     */
    @Override protected void onPause() { flush(); super.onPause(); }
    /**
     * Keeps the list position and any unanswered import. Sessions under 160,000 characters go into
     * the bundle. Larger ones are flushed to the store and reopened by palette_id.
     */
    @Override protected void onSaveInstanceState(Bundle bundle) {
        bundle.putBoolean("stage_archive", archiveVisible);
        bundle.putInt("stage_project_index", projectIndex);
        bundle.putString("stage_listed_project", listedProject);
        if (incomingUri != null) bundle.putString("import_uri", incomingUri);
        // Large sessions are flushed to the store and reopened by id instead.
        try { if (project != null) { String value = session().toString();
            if (value.length() < 160000) bundle.putString("session", value);
            else { flush(); bundle.putString("palette_id", project.idValue()); }
            if (controls != null) bundle.putString("controls", controls.snapshot().toString()); } }
        catch (Exception e) { error(e); }
        super.onSaveInstanceState(bundle);
    }
    /**
     * Bumping generation makes pending load, list and autosave callbacks ignore their results.
     */
    @Override protected void onDestroy() { generation++; handler.removeCallbacks(persist);
        super.onDestroy(); }
    /**
     * Clearing focus after hiding the keyboard keeps a text field from reopening it when the views
     * are rebuilt.
     */
    private void hideKeyboard() { View focus = getCurrentFocus();
        if (focus != null) { ((InputMethodManager) getSystemService(
                INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
            focus.clearFocus(); } }

    /**
     * A look or song edit that closes over the copy being changed. keepStageView() wraps it.
     */
    private interface LookEdit { void apply() throws Exception; }

    /**
     * Edit applied by change() to a fresh copy of the project. Throwing cancels the change, and
     * the message becomes the toast.
     */
    interface Edit { void apply(ColorProject next) throws Exception; }
    /**
     * Callable from any thread. Clears busy, sets the LED to error and reports. It then redraws
     * the list when no project is open, or refreshes the editor.
     */
    private void failed(Exception e) { runOnUiThread(() -> { busy = false; if (!isDestroyed()) {
        stageStatus(StatusLed.State.ERROR, "Operation failed");
        error(e); if (project == null) renderList(); else refresh(); } }); }
    private void copy(String value) { ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
            .setPrimaryClip(ClipData.newPlainText("Palette", value)); toast("Copied"); }
    private int dp(int value) { return UiKit.dp(this, value); }
    /**
     * Applies the enabled state to the view and, recursively, to every descendant.
     */
    private void enable(View view, boolean on) { if (view == null) return;
        view.setEnabled(on); if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                enable(((ViewGroup) view).getChildAt(i), on); }
    /**
     * Falls back to a generic message when the exception has none.
     */
    private void error(Exception e) { toast(e.getMessage() == null ? "Could not apply change" : e.getMessage()); }
    private void gap(LinearLayout parent, int value) { parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(value))); }
    private void toast(String value) { Toast.makeText(this, value, Toast.LENGTH_LONG).show(); }
    /**
     * Only onTextChanged calls the action, so it runs on every edit, including text set by code.
     */
    private static TextWatcher watch(Runnable action) { return new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence value, int s, int c, int a) {}
        @Override public void onTextChanged(CharSequence s, int a, int b, int c) { action.run(); }
        @Override public void afterTextChanged(Editable value) {} };
    }
}
