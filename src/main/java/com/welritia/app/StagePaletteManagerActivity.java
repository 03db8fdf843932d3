/*
 * Rebuilds the whole screen in render() after every change. It draws a toolbar, then, when
 * palettes could be read and one is selected, a chooser row, order chips, the colour bands in a
 * scroll view and an Add color button. Each edit goes through the palettes field and then calls
 * render() again. render keeps the scroll position unless the caller clears scroll first; the
 * palette-level changes do this, so the list restarts at the top. Import opens the system document
 * picker, and the picked file is handled in onActivityResult.
 */
package com.welritia.app;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tools → Palettes: the palettes Stage's palette dialog offers. Shows the selected palette's colours
 * in its display order and runs the StagePalettes edits on it; Import reads a JSON or CSV file
 * chosen in the system picker.
 */
public final class StagePaletteManagerActivity extends ThemedActivity {
    /**
     * The request code that ties the picker started in render() to its result in onActivityResult.
     */
    private static final int IMPORT = 61;

    /** Each edit saves through StagePalettes and is followed by a fresh render. */
    private interface Edit { void run() throws Exception; }
    /**
     * Receives the text from the name dialog. It may throw a checked exception, which name()
     * rewraps.
     */
    private interface Named { void apply(String name) throws Exception; }

    /** Null when the saved palettes could not be read. */
    private StagePalettes palettes;
    /**
     * The current list view, or null when render stopped before building one or when the next
     * render should start at the top.
     */
    private ScrollView scroll;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // From API 30 the window no longer fits its content to the system bars.
        if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
        if (Build.VERSION.SDK_INT >= 33)
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::finish);
        // Any failure to load leaves palettes null, and render then shows only the toolbar and an
        // error line.
        try { palettes = new StagePalettes(this); } catch (Exception error) { palettes = null; }
        render();
    }

    private void render() {
        // Read before setContentView replaces the old views, so an edit keeps the list in place.
        int scrollY = scroll == null ? 0 : scroll.getScrollY();
        // Cleared so that, if render returns early, the next render does not read the scroll
        // position of a view that is gone.
        scroll = null;
        LinearLayout root = UiKit.column(this);
        root.setBackgroundColor(UiKit.BG);
        ConsoleLayout.bind(root, this);
        setContentView(root);
        LinearLayout top = UiKit.row(this);
        root.addView(top);
        Button back = UiKit.icon(this, R.drawable.ic_back, "Back");
        UiKit.addAction(top, back);
        back.setOnClickListener(v -> finish());
        TextView title = UiKit.text(this, ModuleNames.title(this, "palettes"), 18, UiKit.TEXT);
        UiKit.toolbarTitle(title);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, -2, 1);
        titleParams.setMarginStart(dp(12));
        top.addView(title, titleParams);
        if (palettes == null) {
            add(root, UiKit.text(this, "Could not read palettes", 14, UiKit.MUTED), 16);
            return;
        }
        Button create = UiKit.icon(this, R.drawable.ic_plus, "New palette");
        UiKit.addAction(top, create);
        // A new palette starts with an empty colour array. The third argument takes the file name
        // on import and is empty here.
        create.setOnClickListener(v -> name("New palette", "", value -> palettes.add(value, new JSONArray(), "")));
        Button load = UiKit.icon(this, R.drawable.ic_import, "Import palette");
        UiKit.addAction(top, load);
        // The picker accepts any type. Its result comes back to onActivityResult under IMPORT.
        load.setOnClickListener(v -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), IMPORT));

        // Null when no palette exists yet, so render stops after the toolbar and a hint.
        JSONObject palette = palettes.selected();
        if (palette == null) {
            add(root, UiKit.text(this, "No palettes yet. Create one, or import a JSON or CSV file (name,hex or name,r,g,b).", 14, UiKit.MUTED), 16);
            return;
        }
        LinearLayout chooser = UiKit.row(this);
        add(root, chooser, 8);
        Button selector = StagePaletteDialog.selector(this);
        selector.setText(palette.optString("name") + " ▾");
        selector.setContentDescription("Choose palette");
        chooser.addView(selector, new LinearLayout.LayoutParams(0, dp(UiKit.TOUCH), 1));
        // choose() stores the selection; the list then starts again at the top.
        selector.setOnClickListener(v -> StagePaletteDialog.choose(this, palettes, chosen -> { scroll = null; render(); }));
        Button rename = UiKit.icon(this, R.drawable.ic_edit, "Rename palette");
        UiKit.addAction(chooser, rename);
        rename.setOnClickListener(v -> name("Rename palette", palette.optString("name"), value -> palettes.rename(palette, value)));
        Button delete = UiKit.icon(this, R.drawable.ic_trash, "Delete palette");
        UiKit.addAction(chooser, delete);
        // The deletion runs through confirm and then edit(), so render follows. Clearing scroll
        // inside the edit makes the next palette show from the top.
        delete.setOnClickListener(v -> confirm("Delete palette “" + palette.optString("name") + "”?", () -> {
            palettes.delete(palette);
            scroll = null;
        }));

        LinearLayout order = UiKit.row(this);
        add(root, order, 4);
        TextView orderLabel = UiKit.text(this, "Order", 12, UiKit.MUTED);
        orderLabel.setPadding(0, 0, dp(UiKit.GAP), 0);
        order.addView(orderLabel);
        // The current sort name; the chip that equals it is drawn as selected.
        String current = palettes.sort(palette);
        for (String sort : StagePalettes.SORTS) {
            Button chip = UiKit.modeChip(this, sort, sort.equals(current));
            chip.setContentDescription("Order by " + sort);
            order.addView(chip, UiKit.modeChipSize(this, chip));
            // Each chip captures its own sort string; edit() saves the choice and renders again.
            chip.setOnClickListener(v -> edit(() -> palettes.sort(palette, sort)));
        }

        scroll = new ScrollView(this);
        scroll.setClipToPadding(false);
        scroll.setPadding(0, dp(8), 0, dp(8));
        // Zero height with weight 1 makes the list fill the space between the order row and Add
        // color, so that button stays visible below it.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout body = UiKit.column(this);
        scroll.addView(body);
        // colors holds the stored order, while shown lists indices into it in display order.
        JSONArray colors = palette.optJSONArray("colors");
        List<Integer> shown = palettes.ordered(palette);
        for (int position = 0; position < shown.size(); position++) {
            int index = shown.get(position);
            PaletteColorBand band = new PaletteColorBand(this);
            band.bind(colors.optJSONObject(index));
            // Tagged by stored index rather than by position, so a band keeps its tag whatever
            // order is chosen.
            band.setTag("palette_color:" + index);
            add(body, band, position == 0 ? 0 : 8);
            // Moves go one place up or down in the order shown.
            int place = position, up = position > 0 ? position - 1 : -1;
            // With three colours, position 0 gets up -1 and down 1, and position 2 gets up 1 and
            // down -1; -1 hides that move.
            int down = position + 1 < shown.size() ? position + 1 : -1;
            band.setOnClickListener(v -> colorOptions(palette, index, place, up, down));
        }
        if (shown.isEmpty()) body.addView(UiKit.text(this, "This palette is empty", 14, UiKit.MUTED));
        Button addColor = UiKit.button(this, "Add color");
        add(root, addColor, 8);
        addColor.setOnClickListener(v -> editColor(palette, -1));
        // Copied to a local, so the posted task scrolls this view even if scroll is replaced or
        // cleared before the task runs.
        ScrollView restored = scroll;
        // Posted because the list has no height until it is laid out, and an earlier scroll would
        // stop at 0.
        restored.post(() -> restored.scrollTo(0, scrollY));
    }

    private void colorOptions(JSONObject palette, int index, int place, int up, int down) {
        String name = palette.optJSONArray("colors").optJSONObject(index).optString("name");
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        labels.add("Edit");
        actions.add(() -> editColor(palette, index));
        // Labels and actions are built in step, so the dialog's which picks the matching action.
        if (up >= 0) { labels.add("Move up"); actions.add(() -> edit(() -> moveShown(palette, place, up))); }
        if (down >= 0) { labels.add("Move down"); actions.add(() -> edit(() -> moveShown(palette, place, down))); }
        labels.add("Delete");
        // Delete acts on the stored index; confirm runs it through edit(), which renders again.
        actions.add(() -> confirm("Delete color “" + name + "”?", () -> palettes.deleteColor(palette, index)));
        new ThemeAlertBuilder(this, R.style.LibraryDialogTheme).setTitle(name)
                .setItems(labels.toArray(new String[0]), (dialog, which) -> actions.get(which).run()).show();
    }

    /** Takes the order shown as the stored order, then moves the colour at place to target in it. */
    private void moveShown(JSONObject palette, int place, int target) throws JSONException {
        // For example, stored [A,B,C] shown as [C,A,B]: moving place 2 to place 1 first rewrites
        // colors as [C,A,B], then gives [C,B,A].
        JSONArray colors = palette.getJSONArray("colors"), shown = new JSONArray();
        for (int index : palettes.ordered(palette)) shown.put(colors.get(index));
        // put returns the same object, so move receives the palette with its colours already in
        // shown order.
        palettes.move(palette.put("colors", shown), place, target);
    }

    /** index -1 adds a colour at the end; otherwise the colour at index is replaced. */
    private void editColor(JSONObject palette, int index) {
        // A negative index gives no colour, so the dialog starts from white with an empty name and
        // the "Add color" title.
        JSONObject color = index < 0 ? null : palette.optJSONArray("colors").optJSONObject(index);
        // Held in an array so the ColorControls callback can update it.
        int[] value = {color == null ? Color.WHITE : AppPalette.parse(color.optString("hex"))};
        LinearLayout content = UiKit.column(this);
        EditText name = UiKit.labeled(this, content, "Color name", color == null ? "" : color.optString("name"));
        ColorControls controls = new ColorControls(this, value[0], changed -> value[0] = changed);
        content.addView(controls);
        Button save = UiKit.button(this, "Save");
        add(content, save, 16);
        Dialog dialog = UiKit.dialog(this, color == null ? "Add color" : "Edit color", content);
        save.setOnClickListener(v -> {
            // If the controls are not valid, the dialog stays open and nothing is saved.
            if (!controls.valid()) return;
            try {
                // On failure the error message appears on the name field and the dialog stays
                // open. On success the screen renders again at the same scroll position.
                palettes.setColor(palette, index, name.getText().toString(), value[0]);
                dialog.dismiss();
                render();
            } catch (Exception error) { name.setError(error.getMessage()); }
        });
    }

    /** The name dialog keeps itself open and shows the message on its field when apply throws. */
    private void name(String title, String value, Named apply) {
        ConsoleEditor.name(this, title, value, text -> {
            // Checked exceptions become IllegalArgumentException with the same message, so the
            // dialog's callback can throw them.
            try { apply.apply(text); }
            catch (RuntimeException error) { throw error; }
            catch (Exception error) { throw new IllegalArgumentException(error.getMessage(), error); }
            // Reached only when apply succeeds; the list then restarts at the top.
            scroll = null;
            render();
        });
    }

    private void confirm(String message, Edit edit) {
        new ThemeAlertBuilder(this, R.style.LibraryDialogTheme).setMessage(message)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Delete", (dialog, which) -> edit(edit)).show();
    }

    private void edit(Edit edit) {
        // render runs only after a successful edit. On failure a toast shows the message and the
        // screen stays as it was.
        try { edit.run(); render(); }
        catch (Exception error) { Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show(); }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Returns early for other requests, a cancelled picker, a result without a URI, or when
        // palettes could not be read.
        if (request != IMPORT || result != RESULT_OK || data == null || data.getData() == null || palettes == null) return;
        Uri uri = data.getData();
        // Read before the stream is opened. The name is passed to read() and stored with the new
        // palette.
        String file = fileName(uri);
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            StagePaletteImport imported = StagePaletteImport.read(input, file);
            // add() also selects the new palette, so the screen shows it.
            palettes.add(imported.name, imported.colors, file);
            scroll = null;
            render();
            // The toast counts the colours that were read from the file.
            Toast.makeText(this, "Imported " + imported.colors.length() + " colors", Toast.LENGTH_SHORT).show();
        } catch (Exception error) {
            // Any failure in opening, parsing or saving shows its message in a dialog, and the
            // screen is not rendered again.
            new ThemeAlertBuilder(this, R.style.LibraryDialogTheme).setTitle("Could not import palette")
                    .setMessage(error.getMessage()).setPositiveButton("Back", null).show();
        }
    }

    /** The picker's display name, else the last path segment; read() names the palette after it. */
    private String fileName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // A null cursor, an empty result, a null column or any query error falls back to the
            // URI's last segment, or to "" when that is null too.
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getString(0);
        } catch (Exception ignored) {}
        String last = uri.getLastPathSegment();
        return last == null ? "" : last;
    }

    /**
     * Full width and wrap height, with a top margin in dp; a top of 0 adds no gap.
     */
    private void add(LinearLayout parent, View view, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(top);
        parent.addView(view, params);
    }

    private int dp(int value) { return UiKit.dp(this, value); }
}
