/*
 * Fills an appearance page body with tiles for HOME, ICONS, or otherwise the tile-surface picker.
 * Tiles either start another settings activity or hand a nested id to the navigate callback, which
 * the host turns into a fresh render. Each fill uses a new instance whose row and count state lays
 * tiles out two per row. decorationState gives a string key that callers compare to detect changed
 * decoration settings.
 */
package com.welritia.app;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Space;

import java.util.function.Consumer;

/** Appearance controls, including nested sections. */
final class AppearanceMenu {
    static final String HOME = "appearance";
    static final String ICONS = "appearance:icons";
    static final String SURFACES = "appearance:surfaces";

    static boolean contains(String id) {
        return HOME.equals(id) || ICONS.equals(id) || SURFACES.equals(id);
    }

    /**
     * Any id other than ICONS or SURFACES is titled "Appearance".
     */
    static String title(String id) {
        if (ICONS.equals(id)) return "Icons & logos";
        if (SURFACES.equals(id)) return "Tile surfaces";
        return "Appearance";
    }

    /** Summarizes the settings that change how decorations and tiles render. */
    static String decorationState(Activity activity) {
        // Joins palette revision, surface choice, decor and hazer settings with ":" separators, so
        // a change in any part changes the key.
        return AppPalette.revision() + ":" + new ConsolePreferences(activity).surface() +
                ":" + DecorPreferences.read(activity).json() +
                ":" + HazerPreferences.read(activity).json();
    }

    static void fill(Activity host, LinearLayout body, String id,
                     Consumer<String> open) {
        new AppearanceMenu(host, body, open).render(id);
    }

    private final Activity host;
    private final LinearLayout body;
    private final Consumer<String> navigate;
    /**
     * The row currently being filled; count is the number of tiles added so far, and its parity
     * picks the left or right slot.
     */
    private LinearLayout row;
    private int count;

    private AppearanceMenu(Activity host, LinearLayout body, Consumer<String> navigate) {
        this.host = host; this.body = body; this.navigate = navigate;
    }

    private int px(int value) { return UiKit.dp(host, value); }
    private void open(Class<?> target) { host.startActivity(new Intent(host, target)); }

    private void render(String id) {
        if (HOME.equals(id)) {
            tile("Themes & colours", R.drawable.ic_palette, () -> open(ThemesActivity.class));
            tile("Tile surfaces", R.drawable.ic_choice_layers, () -> navigate.accept(SURFACES));
            tile("Icons & logos", R.drawable.ic_brand, () -> navigate.accept(ICONS));
            tile("Decorations", R.drawable.ic_fixture, () -> open(DecorSettingsActivity.class));
            tile("Feedback & illumination", R.drawable.ic_dip, () -> open(FeedbackSettingsActivity.class));
            return;
        }
        if (ICONS.equals(id)) {
            tile("Element icons", R.drawable.ic_choice_gobo, () -> open(ConsoleSettingsActivity.class));
            tile("Manufacturers & app logo", R.drawable.ic_brand, () -> open(ManufacturersActivity.class));
            return;
        }

        // Surface previews are laid out two per row.
        ConsolePreferences prefs = new ConsolePreferences(host);
        // Steps two ids at a time: with five surfaces this gives pairs (0,1), (2,3) and (4, empty
        // Space), and only the first row is built with the first-row flag set.
        for (int i = 0; i < ConsoleSurfaces.IDS.length; i += 2) {
            LinearLayout pair = UiKit.row(host);
            body.addView(pair, new ConsoleLayout.TileRowParams(host, i == 0));
            for (int j = i; j < i + 2; j++) {
                LinearLayout.LayoutParams weight = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
                // Only the left cell gets the 14dp gap, which separates the two columns.
                if (j == i) weight.rightMargin = px(14);
                if (j >= ConsoleSurfaces.IDS.length) {
                    pair.addView(new Space(host), weight);
                    continue;
                }
                String surface = ConsoleSurfaces.IDS[j];
                LinearLayout preview = UiKit.column(host);
                preview.setTag("surface_option:" + surface);
                preview.setPadding(px(14), px(14), px(14), px(12));
                preview.setBackground(ConsoleSurfaces.background(host, 65, surface));
                // A dot marks the currently saved surface, and the content description adds
                // "selected" for accessibility.
                preview.addView(UiKit.text(host, surface.equals(prefs.surface()) ? "●" : "",
                        16, UiKit.ACCENT));
                preview.addView(UiKit.text(host, ConsoleSurfaces.LABELS[j], 14, UiKit.TEXT));
                preview.setContentDescription(ConsoleSurfaces.LABELS[j]
                        + (surface.equals(prefs.surface()) ? " selected" : ""));
                preview.setFocusable(true);
                pair.addView(preview, weight);
                // Saves the choice, then navigates to SURFACES again so the page redraws with the
                // dot moved.
                preview.setOnClickListener(view -> {
                    prefs.surface(surface);
                    navigate.accept(SURFACES);
                });
            }
        }
    }

    private void tile(String title, int icon, Runnable action) {
        LinearLayout view = WorkspaceView.consoleTile(host, title, icon,
                new WorkspacePreferences(host).depth());
        // Even counts start a new row, so the first, third and fifth tiles go on the left.
        boolean first = count++ % 2 == 0;
        if (first) {
            row = UiKit.row(host);
            body.addView(row, new ConsoleLayout.TileRowParams(host, body.getChildCount() == 0 && first));
            LinearLayout.LayoutParams weight = new LinearLayout.LayoutParams(0, -1, 1); weight.rightMargin = px(14);
            // A Space fills the right slot so a lone tile stays half width; the next tile replaces
            // it at index 1. On HOME this gives rows [Themes, Surfaces], [Icons, Decorations],
            // [Feedback, Space].
            row.addView(view, weight); row.addView(new Space(host),
                    new LinearLayout.LayoutParams(0, -1, 1));
        } else {
            row.removeViewAt(1); row.addView(view, new LinearLayout.LayoutParams(0, -1, 1));
        }
        view.setOnClickListener(v -> action.run());
    }
}
