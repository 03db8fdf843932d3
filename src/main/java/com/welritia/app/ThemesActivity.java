/*
 * An activity for editing the role colors of a theme, switching between stored themes, and
 * managing them (rename, restore, delete), with a prompt about unsaved changes on exit. It works
 * as a single-screen router: the `screen` field names the current route, `go` records the outgoing
 * route's scroll position and name text before switching, and `render` rebuilds the whole view
 * tree and calls one builder per route. Each color change is written to ThemeStore as a draft. It
 * becomes the theme's stored colors only through update or create, and `dirty` compares the two
 * arrays. Route state, scroll positions and the color controls' snapshot go into the
 * instance-state Bundle and are read back in onCreate before the first render.
 */
package com.welritia.app;

import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class ThemesActivity extends ThemedActivity {
    /**
     * Route names held in `screen`; render dispatches on them and back maps each to its parent.
     * The string literals in key() and the field default must match these values.
     */
    private static final String ROUTE_EDIT = "edit";
    private static final String ROUTE_THEMES = "themes";
    private static final String ROUTE_MANAGER = "manager";
    private static final String ROUTE_MANAGE = "manage";
    private static final String ROUTE_NAME = "new";
    private static final String ROUTE_RENAME = "rename";
    private static final String ROUTE_DELETE = "delete";
    private static final String ROUTE_COLOR = "color";
    private static final String ROUTE_EXIT = "exit";
    /**
     * Tag prefixes for editor rows and swatch strips, followed by the role index or theme id;
     * nothing in this file reads the tags back.
     */
    private static final String ROW_TAG_PREFIX = "theme_role:";
    private static final String MARK_TAG_PREFIX = "theme_swatches:";

    private LinearLayout root;
    private LinearLayout body;
    private LinearLayout footer;
    private ScrollView scroll;
    private PalettePreview preview;
    private ThemeStore.Theme theme;
    /**
     * Working copy of the theme's colors, indexed by role 0–9 as AppPalette.LABELS is; dirty()
     * compares it with theme.colors.
     */
    private int[] colors;
    /**
     * Index into colors that the color route edits.
     */
    private int role;
    private String screen = "edit";
    /**
     * Id of the theme that the manage, rename and delete routes act on; empty until one is picked.
     */
    private String managed = "";
    private String nameDraft = "";
    /**
     * Route the rename form returns to: edit when opened from the editor, manage when opened from
     * the manager.
     */
    private String renameReturn = ROUTE_MANAGE;
    /**
     * ColorControls state read from the saved Bundle; colorEditor consumes it once and nulls it.
     */
    private JSONObject restoredControls;
    private ColorControls controls;
    private EditText nameInput;
    private TextView saveStatus;
    private Button save;
    /**
     * Scroll offset per key(), so each route, role and managed theme reopens where the user left
     * it.
     */
    private final Map<String, Integer> positions = new HashMap<>();

    @Override public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // On API 30+ the window draws edge to edge, and the insets listener in render pads root
        // for the bars and keyboard itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getWindow().setDecorFitsSystemWindows(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33+ back gestures reach back() through the dispatcher; onBackPressed covers
            // older versions.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
        }
        theme = ThemeStore.current(this);
        // A saved theme id replaces the current theme only if find still returns that theme.
        if (bundle != null) {
            ThemeStore.Theme selected = ThemeStore.find(this, bundle.getString("theme", ""));
            if (selected != null) theme = selected;
            screen = bundle.getString("screen", "edit");
            role = bundle.getInt("role");
            managed = bundle.getString("managed", "");
            nameDraft = bundle.getString("name", "");
            renameReturn = bundle.getString("rename_return", ROUTE_MANAGE);
            try {
                restoredControls = new JSONObject(bundle.getString("controls", "{}"));
            } catch (Exception ignored) {}
            Bundle saved = bundle.getBundle("positions");
            if (saved != null) for (String key : saved.keySet()) positions.put(key, saved.getInt(key));
        }
        // Colors are loaded only after theme is final, so a restored session edits the draft of
        // the restored theme.
        colors = ThemeStore.draft(this, theme);
        render();
    }

    /**
     * Builds the scroll-position key from the route, plus the role for color or the managed id for
     * manage, rename and delete. For example, the color route with role 3 gives "color:3", and the
     * editor gives just "edit".
     */
    private String key() {
        return screen + (screen.equals("color") ? ":" + role
                : screen.equals("manage") || screen.equals("rename") || screen.equals("delete") ? ":" + managed : "");
    }

    /**
     * Must run before screen changes, because key() reads the route being left; it also keeps the
     * typed name so a re-render or recreation does not lose it.
     */
    private void remember() {
        if (scroll != null) positions.put(key(), scroll.getScrollY());
        if (nameInput != null) nameDraft = nameInput.getText().toString();
    }

    /**
     * Saves state for the old route, switches, drops the keyboard, then rebuilds the views for the
     * new route.
     */
    private void go(String next) {
        remember();
        screen = next;
        hideKeyboard();
        render();
    }

    /**
     * Re-reads the theme after store changes such as rename, reset or delete. If its id no longer
     * exists, it falls back to the current theme, and colors are reset to that theme's draft.
     */
    private void reload() {
        theme = ThemeStore.find(this, theme.id);
        if (theme == null) theme = ThemeStore.current(this);
        colors = ThemeStore.draft(this, theme);
    }

    /**
     * True when any working color differs from the stored color at the same index.
     */
    private boolean dirty() {
        return !Arrays.equals(theme.colors, colors);
    }

    /**
     * Rebuilds the content view on every route change. Views from the previous route are nulled
     * first so updateSaveStatus, save and onSaveInstanceState do not act on views that are no
     * longer shown.
     */
    private void render() {
        super.paletteRendered();
        controls = null;
        nameInput = null;
        saveStatus = null;
        save = null;
        root = UiKit.column(this);
        root.setTag("themes_screen");
        root.setBackgroundColor(UiKit.BG);
        root.setPadding(dp(16), dp(8), dp(16), dp(12));
        setContentView(root);

        LinearLayout top = UiKit.row(this);
        Button back = UiKit.icon(this, R.drawable.ic_back, "Back");
        top.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
        back.setOnClickListener(v -> back());
        TextView title = UiKit.text(this, screen.equals(ROUTE_THEMES) ? "Themes"
                : screen.equals(ROUTE_MANAGER) || screen.equals(ROUTE_MANAGE) || screen.equals(ROUTE_DELETE) ? "Theme manager"
                : "Colors & themes", 19, UiKit.TEXT);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        titleParams.leftMargin = dp(16);
        top.addView(title, titleParams);
        root.addView(top);

        preview = new PalettePreview(this, colors);
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(-1, dp(128));
        previewParams.topMargin = dp(16);
        previewParams.bottomMargin = dp(20);
        root.addView(preview, previewParams);

        scroll = new ScrollView(this);
        scroll.setTag("theme_scroll");
        scroll.setVerticalScrollBarEnabled(false);
        body = UiKit.column(this);
        body.setPadding(0, 0, 0, dp(4));
        scroll.addView(body);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        footer = UiKit.column(this);
        root.addView(footer);
        // Starts from the legacy system window insets, then on API 30+ uses the bars plus cutout
        // for the top and the larger of bars and keyboard for the bottom. While the keyboard is
        // up, the palette preview shrinks from 128 to 96 dp, margins tighten and the save status
        // is hidden to leave room for the form.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            int topInset = insets.getSystemWindowInsetTop(), bottom = insets.getSystemWindowInsetBottom(), ime = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                topInset = bars.top;
                ime = insets.getInsets(WindowInsets.Type.ime()).bottom;
                bottom = Math.max(bars.bottom, ime);
            }
            root.setPadding(dp(16), topInset + dp(8), dp(16), bottom + dp(12));
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) preview.getLayoutParams();
            params.topMargin = dp(ime > 0 ? 8 : 16);
            params.bottomMargin = dp(ime > 0 ? 8 : 20);
            if (saveStatus != null) saveStatus.setVisibility(ime > 0 ? View.GONE : View.VISIBLE);
            int desired = dp(ime > 0 ? 96 : 128);
            // Layout is requested only when the height actually changes, so repeated inset
            // dispatches do not cause extra layout passes.
            if (preview.getLayoutParams().height != desired) {
                preview.getLayoutParams().height = desired;
                preview.requestLayout();
            }
            return insets;
        });

        switch (screen) {
            case ROUTE_THEMES: themeList(false); break;
            case ROUTE_MANAGER: themeList(true); break;
            case ROUTE_MANAGE: manage(); break;
            case ROUTE_NAME: nameForm(false); break;
            case ROUTE_RENAME: nameForm(true); break;
            case ROUTE_DELETE: delete(); break;
            case ROUTE_COLOR: colorEditor(); break;
            case ROUTE_EXIT: exitChoices(); break;
            // An unknown route falls back to the editor and resets screen, so key() and back()
            // treat it as edit.
            default: screen = ROUTE_EDIT; editor();
        }
        final int saved = positions.getOrDefault(key(), 0);
        // Posted so the scroll runs after the new body is laid out; ScrollView clamps an offset
        // beyond the content to its end.
        scroll.post(() -> { if (scroll != null) scroll.scrollTo(0, saved); });
    }

    /**
     * Main route: a theme picker, a rename icon, and one tappable row per color role showing its
     * current swatch.
     */
    private void editor() {
        LinearLayout changer = UiKit.row(this);
        Button picker = UiKit.button(this, theme.name + "  ▾");
        picker.setContentDescription("Choose theme");
        changer.addView(picker, new LinearLayout.LayoutParams(0, dp(48), 1));
        Button rename = UiKit.icon(this, R.drawable.ic_edit, "Rename theme");
        UiKit.addAction(changer, rename);
        body.addView(changer);
        picker.setOnClickListener(v -> go(ROUTE_THEMES));
        rename.setOnClickListener(v -> {
            // Renaming from here targets the current theme and returns to the editor afterwards.
            managed = theme.id;
            nameDraft = theme.name;
            renameReturn = ROUTE_EDIT;
            go(ROUTE_RENAME);
        });
        gap(body, 6);
        // Ten roles; i indexes colors and AppPalette.LABELS alike.
        for (int i = 0; i < 10; i++) {
            LinearLayout line = UiKit.row(this);
            line.setPadding(dp(10), dp(4), dp(10), dp(4));
            line.setMinimumHeight(dp(40));
            line.setTag(ROW_TAG_PREFIX + i);
            line.setBackground(UiKit.feedback(this, UiKit.PANEL));
            line.setContentDescription(AppPalette.LABELS[i]);
            line.setFocusable(true);
            LinearLayout names = UiKit.column(this);
            names.addView(UiKit.text(this, AppPalette.LABELS[i], 13, UiKit.TEXT));
            line.addView(names, new LinearLayout.LayoutParams(0, -2, 1));
            View sample = new View(this);
            sample.setContentDescription(AppPalette.LABELS[i] + " " + AppPalette.hex(colors[i]));
            sample.setBackground(UiKit.surface(this, colors[i], UiKit.LINE, 6));
            line.addView(sample, new LinearLayout.LayoutParams(dp(112), dp(30)));
            body.addView(line, new LinearLayout.LayoutParams(-1, -2));
            gap(body, 4);
            final int index = i;
            line.setOnClickListener(v -> {
                role = index;
                // Clears any restored slider state so the chosen role's controls start from its
                // own color, not another role's saved state.
                restoredControls = null;
                go(ROUTE_COLOR);
            });
        }
        saveFooter();
    }

    /**
     * Edits one role. The local `preview` swatch shadows the palette preview field, which is
     * reached as this.preview.
     */
    private void colorEditor() {
        LinearLayout heading = UiKit.row(this);
        heading.addView(UiKit.text(this, AppPalette.LABELS[role], 15, UiKit.TEXT),
                new LinearLayout.LayoutParams(0, -2, 1));
        View preview = new View(this);
        preview.setContentDescription("Color preview");
        preview.setBackground(UiKit.surface(this, colors[role], UiKit.LINE, 6));
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(0, dp(52), 1);
        previewParams.leftMargin = dp(12);
        heading.addView(preview, previewParams);
        body.addView(heading);
        gap(body, 20);
        // On each change, the role color is updated, the whole array is stored as the draft, both
        // previews are refreshed, and the save button and status are recomputed.
        controls = new ColorControls(this, colors[role], value -> {
            colors[role] = value;
            ThemeStore.draft(this, theme, colors);
            this.preview.colors(colors);
            preview.setBackground(UiKit.surface(this, value, UiKit.LINE, 6));
            updateSaveStatus();
        });
        controls.restore(restoredControls);
        restoredControls = null;
        body.addView(controls);
        saveFooter();
    }

    /**
     * Adds the status line and the Save changes / Save as new pair to the footer; shared by the
     * editor and color routes.
     */
    private void saveFooter() {
        saveStatus = UiKit.text(this, "", 11, UiKit.MUTED);
        saveStatus.setPadding(dp(4), dp(8), 0, dp(8));
        footer.addView(saveStatus);
        LinearLayout actions = new EqualHeightConsoleRow(this);
        save = UiKit.button(this, "Save changes");
        save.setContentDescription("Save theme changes");
        Button saveAs = UiKit.button(this, "Save as new");
        actions.addView(save, new LinearLayout.LayoutParams(0, dp(48), 1));
        LinearLayout.LayoutParams saveAsParams = new LinearLayout.LayoutParams(0, dp(48), 1);
        saveAsParams.leftMargin = dp(8);
        actions.addView(saveAs, saveAsParams);
        footer.addView(actions);
        save.setOnClickListener(v -> save(false));
        saveAs.setOnClickListener(v -> {
            // Blocked while the controls hold invalid input. The default name is the theme name
            // plus " copy", which the store makes unique.
            if (controls != null && !controls.valid()) return;
            nameDraft = ThemeStore.uniqueName(this, theme.name + " copy");
            go(ROUTE_NAME);
        });
        updateSaveStatus();
    }

    private void updateSaveStatus() {
        // Both the status text and the save button follow dirty(); with nothing changed, the
        // button is disabled and drawn at 40% alpha.
        if (saveStatus != null) saveStatus.setText(dirty() ? "Draft saved · Save changes to apply" : "Saved · " + theme.name);
        if (save != null) {
            save.setEnabled(dirty());
            save.setAlpha(dirty() ? 1f : .4f);
        }
    }

    /**
     * Stores colors through ThemeStore.update and adopts the returned theme. Cloning its colors
     * keeps later edits from changing theme.colors, which dirty() relies on. With finishAfter,
     * used by the exit prompt, it returns RESULT_OK and closes; otherwise it returns to the
     * editor. On failure a toast shows and the route stays.
     */
    private void save(boolean finishAfter) {
        if (controls != null && !controls.valid()) return;
        try {
            theme = ThemeStore.update(this, theme, colors);
            colors = theme.colors.clone();
            Toast.makeText(this, "Theme saved", Toast.LENGTH_SHORT).show();
            if (finishAfter) {
                setResult(RESULT_OK);
                finish();
            } else {
                screen = ROUTE_EDIT;
                render();
            }
        } catch (Exception e) { error(e); }
    }

    /**
     * Lists every stored theme, as a picker or, with manage set, as the manager. A heading is
     * added before the first saved and the first bundled theme met in list order. The current
     * theme is highlighted.
     */
    private void themeList(boolean manage) {
        boolean savedSection = false, bundledSection = false;
        for (ThemeStore.Theme item : ThemeStore.list(this)) {
            if (!item.builtin && !savedSection) { heading("Saved themes"); savedSection = true; }
            if (item.builtin && !bundledSection) { heading("Bundled themes"); bundledSection = true; }
            LinearLayout row = UiKit.column(this);
            row.setPadding(dp(12), dp(12), dp(12), dp(12));
            row.setBackground(UiKit.feedback(this, item.id.equals(theme.id) ? UiKit.PANEL2 : UiKit.PANEL));
            row.setContentDescription((manage ? "Manage theme " : "Select theme ") + item.name);
            row.setFocusable(true);
            TextView name = UiKit.text(this, item.name, 16, item.id.equals(theme.id) ? UiKit.ACCENT : UiKit.TEXT);
            name.setMaxLines(2);
            row.addView(name);
            LinearLayout marks = UiKit.row(this);
            marks.setTag(MARK_TAG_PREFIX + item.id);
            LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(-1, -2);
            markParams.topMargin = dp(12);
            row.addView(marks, markParams);
            // Five sample swatches per theme, taken from roles 0, 1, 3, 6 and 7.
            int[] bullets = {item.colors[0], item.colors[1], item.colors[3], item.colors[6], item.colors[7]};
            for (int i = 0; i < 5; i++) {
                View mark = new View(this);
                mark.setBackground(UiKit.surface(this, bullets[i], UiKit.LINE, 5));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(36), 1);
                // Every swatch after the first gets a 6 dp gap on its left.
                if (marks.getChildCount() > 0) params.leftMargin = dp(6);
                marks.addView(mark, params);
            }
            body.addView(row, new LinearLayout.LayoutParams(-1, -2));
            gap(body, 12);
            row.setOnClickListener(v -> {
                // In the manager, a tap opens that theme's actions; in the picker, it selects the
                // theme and returns to the editor with its draft colors.
                if (manage) { managed = item.id; go(ROUTE_MANAGE); }
                else {
                    try {
                        ThemeStore.select(this, item.id);
                        theme = ThemeStore.current(this);
                        colors = ThemeStore.draft(this, theme);
                        go(ROUTE_EDIT);
                    } catch (Exception e) { error(e); }
                }
            });
        }
        if (manage) action(footer, "Restore bundled themes", () -> {
            // Re-renders in place rather than calling go, so the manager route and its scroll key
            // stay the same; reload picks up any change to the current theme.
            try { ThemeStore.restoreBundled(this); reload(); render(); Toast.makeText(this, "Bundled themes restored", Toast.LENGTH_SHORT).show(); }
            catch (Exception e) { error(e); }
        }).setContentDescription("Restore bundled themes");
        else action(footer, "Manage themes", () -> go(ROUTE_MANAGER));
    }

    /**
     * Actions for the managed theme. If the theme is gone, the manager list is drawn instead in
     * the same pass, and screen is updated so key() and back() match.
     */
    private void manage() {
        ThemeStore.Theme item = ThemeStore.find(this, managed);
        if (item == null) { screen = ROUTE_MANAGER; themeList(true); return; }
        heading(item.name);
        action(body, "Use theme", () -> {
            ThemeStore.select(this, item.id);
            theme = ThemeStore.current(this);
            colors = ThemeStore.draft(this, theme);
            go(ROUTE_EDIT);
        });
        action(body, "Rename", () -> { nameDraft = item.name; renameReturn = ROUTE_MANAGE; go(ROUTE_RENAME); });
        // Offered only for bundled themes that have local changes.
        if (item.builtin && item.overridden) action(body, "Restore bundled version", () -> {
            ThemeStore.reset(this, item.id);
            reload();
            go(ROUTE_MANAGER);
        });
        action(body, "Delete theme", () -> go(ROUTE_DELETE));
        if (item.builtin) body.addView(UiKit.text(this, "Included in the app. Restore it from the manager or install the next update to bring it back.", 12, UiKit.MUTED));
    }

    /**
     * Shared form for creating and renaming, prefilled with nameDraft.
     */
    private void nameForm(boolean rename) {
        nameInput = UiKit.labeled(this, body, rename ? "Theme name" : "New theme name", nameDraft);
        nameInput.setContentDescription("Theme name");
        action(footer, rename ? "Save name" : "Create theme", () -> {
            try {
                String value = nameInput.getText().toString();
                // Renames the managed theme, reloads in case it is the one being edited, and
                // returns to the route that opened the form.
                if (rename) { ThemeStore.rename(this, managed, value); reload(); go(renameReturn); }
                else {
                    // Stores the working colors under the new name, passing the current theme's
                    // id, and makes the new theme the one being edited.
                    theme = ThemeStore.create(this, value, colors, theme.id);
                    colors = theme.colors.clone();
                    go(ROUTE_EDIT);
                    Toast.makeText(this, "Theme saved", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) { nameInput.setError(e.getMessage()); }
        });
        nameInput.requestFocus();
        nameInput.selectAll();
        EditText input = nameInput;
        // The keyboard request is posted until the field is attached; the check skips it if a
        // later render has already replaced the field.
        input.post(() -> {
            if (input.isAttachedToWindow())
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        });
    }

    /**
     * Confirms deletion of the managed theme, or returns to the manager if it no longer exists.
     * The message differs for bundled and saved themes.
     */
    private void delete() {
        ThemeStore.Theme item = ThemeStore.find(this, managed);
        if (item == null) { go(ROUTE_MANAGER); return; }
        body.addView(UiKit.text(this, "Delete “" + item.name + "”?" + (item.builtin
                ? "\n\nThe bundled copy stays inside the app and can be restored."
                : "\n\nThis removes the saved theme and its draft."), 16, UiKit.TEXT));
        action(footer, "Delete theme", () -> {
            // After removal, reload falls back to the current theme if the deleted one was being
            // edited.
            try { ThemeStore.remove(this, item.id); reload(); go(ROUTE_MANAGER); } catch (Exception e) { error(e); }
        });
    }

    /**
     * Shown when back leaves the editor with unsaved changes. The options are: save and close,
     * close with the stored draft untouched, or clear the draft and close.
     */
    private void exitChoices() {
        body.addView(UiKit.text(this, "Save changes to “" + theme.name + "”?", 17, UiKit.TEXT));
        action(body, "Save and go back", () -> save(true));
        action(body, "Keep draft and go back", this::finish);
        action(body, "Discard changes and go back", () -> { ThemeStore.clearDraft(this, theme.id); finish(); });
    }

    /**
     * Maps each route to its parent. The theme list, name form and exit prompt fall to the default
     * and return to the editor.
     */
    private void back() {
        hideKeyboard();
        switch (screen) {
            case ROUTE_DELETE: go(ROUTE_MANAGE); break;
            case ROUTE_MANAGE: go(ROUTE_MANAGER); break;
            case ROUTE_MANAGER: go(ROUTE_THEMES); break;
            case ROUTE_RENAME: go(renameReturn); break;
            // The editor is the top route: leaving it with changes opens the exit prompt,
            // otherwise it finishes.
            case ROUTE_EDIT: if (dirty()) go(ROUTE_EXIT); else finish(); break;
            // Invalid input on the color route only triggers a toast; the route still returns to
            // the editor.
            case ROUTE_COLOR: if (controls != null && !controls.valid())
                Toast.makeText(this, "Keeping the last valid color", Toast.LENGTH_SHORT).show();
                go(ROUTE_EDIT); break;
            default: go(ROUTE_EDIT);
        }
    }

    @Override public void onBackPressed() { back(); }

    /**
     * remember runs first so the latest scroll offset and typed name are saved. Controls are
     * non-null only on the color route, so only that route stores a slider snapshot. Positions are
     * copied into a nested Bundle.
     */
    @Override protected void onSaveInstanceState(Bundle bundle) {
        remember();
        bundle.putString("theme", theme.id);
        bundle.putString("screen", screen);
        bundle.putInt("role", role);
        bundle.putString("managed", managed);
        bundle.putString("name", nameDraft);
        bundle.putString("rename_return", renameReturn);
        if (controls != null) bundle.putString("controls", controls.snapshot().toString());
        Bundle saved = new Bundle();
        for (Map.Entry<String, Integer> entry : positions.entrySet()) saved.putInt(entry.getKey(), entry.getValue());
        bundle.putBundle("positions", saved);
        super.onSaveInstanceState(bundle);
    }

    /**
     * Adds a full-width button with an 8 dp top gap and returns it for further setup.
     */
    private Button action(LinearLayout parent, String text, Runnable run) {
        Button button = UiKit.button(this, text);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(8);
        parent.addView(button, params);
        button.setOnClickListener(v -> run.run());
        return button;
    }

    private void heading(String text) {
        TextView view = UiKit.text(this, text, 12, UiKit.MUTED);
        view.setPadding(dp(4), dp(8), 0, dp(12));
        body.addView(view);
    }

    private int dp(int value) {
        return UiKit.dp(this, value);
    }

    private void error(Exception e) {
        Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * Empty spacer, 1 px wide and height dp tall.
     */
    private void gap(LinearLayout parent, int height) {
        parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(height)));
    }

    /**
     * Hides the soft keyboard only when some view holds focus.
     */
    private void hideKeyboard() {
        View focused = getCurrentFocus();
        if (focused != null) ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(focused.getWindowToken(), 0);
    }
}
