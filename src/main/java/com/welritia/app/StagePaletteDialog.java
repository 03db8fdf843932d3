/*
 * Shows a color picker over the user's saved palettes and hands the chosen color to a caller
 * callback. show loads StagePalettes, shows a palette selector button only when there is more than
 * one palette, and fills a one-column grid with color bands. The render closure rebinds the
 * adapter and the tap handlers for a given palette. choose lets the user switch palettes, records
 * the choice with palettes.select and renders again. bindHex is a separate helper that makes a
 * text view show a hex code and offer to copy it.
 */
package com.welritia.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class StagePaletteDialog {
    /**
     * Returning true closes the picker; false leaves it open for another choice.
     */
    interface ApplyColor {
        boolean apply(String name, int argb);
    }

    /**
     * If palettes cannot be loaded, a toast is shown; if none is selected, a message points to the
     * Palettes tool. Both cases return without opening the picker.
     */
    static void show(Activity activity, ApplyColor apply) {
        final StagePalettes palettes;
        try {
            palettes = new StagePalettes(activity);
        } catch (Exception error) {
            Toast.makeText(activity, "Could not read palettes", Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject initialPalette = palettes.selected();
        if (initialPalette == null) {
            new ThemeAlertBuilder(activity, R.style.LibraryDialogTheme)
                    .setTitle("Palette")
                    .setMessage("Add colors in Tools → Palettes.")
                    .setPositiveButton("Back", null)
                    .show();
            return;
        }
        LinearLayout body = UiKit.column(activity);
        Button selector = selector(activity);
        body.addView(selector, new LinearLayout.LayoutParams(-1, dp(activity, 48)));
        // With only one palette there is nothing to switch to, so the selector is hidden.
        selector.setVisibility(palettes.palettes.length() > 1 ? View.VISIBLE : View.GONE);
        selector.setContentDescription("Choose palette");

        GridView grid = new GridView(activity);
        grid.setTag("stage_palette_swatches");
        grid.setNumColumns(1);
        grid.setColumnWidth(dp(activity, 100));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setHorizontalSpacing(dp(activity, 8));
        grid.setVerticalSpacing(dp(activity, 8));
        grid.setPadding(0, dp(activity, 8), 0, 0);
        body.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));
        TextView empty = UiKit.text(activity, "This palette is empty", 13, UiKit.MUTED);
        empty.setPadding(0, dp(activity, 8), 0, 0);
        body.addView(empty);
        // The grid shows this text instead of bands when the palette has no colors.
        grid.setEmptyView(empty);

        Dialog dialog = ThemeWindows.show(activity, body, null, 480);
        // order maps a grid position to an index in the palette's colors. getItem and both tap
        // handlers go through it, so a tap always matches the band shown. Handlers are replaced on
        // each render so they use the current palette's arrays.
        Consumer<JSONObject> render = palette -> {
            selector.setText(palette.optString("name") + " ▾");
            JSONArray colors = palette.optJSONArray("colors");
            List<Integer> order = palettes.ordered(palette);
            grid.setAdapter(new BaseAdapter() {
                @Override public int getCount() { return colors.length(); }
                @Override public JSONObject getItem(int position) {
                    return colors.optJSONObject(order.get(position));
                }
                @Override public long getItemId(int position) { return position; }
                @Override public View getView(int position, View old, ViewGroup parent) {
                    // Reuses the recycled view when it is already a PaletteColorBand.
                    PaletteColorBand band = old instanceof PaletteColorBand
                            ? (PaletteColorBand) old : new PaletteColorBand(activity);
                    band.setLayoutParams(new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                    band.bind(getItem(position));
                    return band;
                }
            });
            // Scrolls back to the top when a new palette is shown.
            grid.setSelection(0);
            grid.setOnItemClickListener((parent, view, position, id) -> {
                JSONObject color = colors.optJSONObject(order.get(position));
                if (apply.apply(color.optString("name"), AppPalette.parse(color.optString("hex")))) {
                    dialog.dismiss();
                }
            });
            grid.setOnItemLongClickListener((parent, view, position, id) -> {
                JSONObject color = colors.optJSONObject(order.get(position));
                Toast.makeText(activity, color.optString("name"), Toast.LENGTH_SHORT).show();
                return true;
            });
        };
        render.accept(initialPalette);

        selector.setOnClickListener(v -> choose(activity, palettes, render));
    }

    /**
     * Tapping the text opens a confirm dialog, and Copy puts the hex on the clipboard as plain
     * text labeled "HEX color". The view stays clickable but is not focusable.
     */
    static void bindHex(TextView text, String hex) {
        text.setText(hex);
        text.setContentDescription("Copy color code " + hex);
        text.setOnClickListener(v -> new ThemeAlertBuilder(
                text.getContext(), R.style.LibraryDialogTheme)
                .setTitle(hex)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Copy", (dialog, which) ->
                        text.getContext().getSystemService(ClipboardManager.class)
                                .setPrimaryClip(ClipData.newPlainText("HEX color", hex)))
                .show());
        text.setFocusable(false);
    }

    static Button selector(Activity activity) {
        Button selector = UiKit.button(activity, "");
        selector.setSingleLine();
        selector.setEllipsize(TextUtils.TruncateAt.END);
        return selector;
    }

    /**
     * The current palette is found by reference (==), so it is pre-checked only when selected()
     * returns the very object held in palettes.palettes; otherwise nothing is checked (-1).
     * Picking a palette records it, closes the list and renders the picker again.
     */
    static void choose(Activity activity, StagePalettes palettes,
                       Consumer<JSONObject> selected) {
        String[] names = new String[palettes.palettes.length()];
        JSONObject current = palettes.selected();
        int checked = -1;
        for (int i = 0; i < names.length; i++) {
            JSONObject palette = palettes.palettes.optJSONObject(i);
            names[i] = palette.optString("name");
            if (palette == current) {
                checked = i;
            }
        }
        new ThemeAlertBuilder(activity, R.style.LibraryDialogTheme)
                .setTitle("Palette")
                .setSingleChoiceItems(names, checked, (dialog, which) -> {
                    JSONObject palette = palettes.palettes.optJSONObject(which);
                    palettes.select(palette);
                    dialog.dismiss();
                    selected.accept(palette);
                })
                .show();
    }

    private static int dp(Activity activity, int value) {
        return UiKit.dp(activity, value);
    }
}
