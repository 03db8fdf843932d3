/*
 * Builds and rebuilds a three-tab settings screen inside a ConsolePage, with the tab buttons in
 * its controls area and the selected tab's rows in its body. The selected tab and one scroll
 * offset per tab survive recreation: state() packs them into a Bundle that the constructor reads
 * back, using Customize when the bundle is missing or names an unknown tab. Every tab switch calls
 * render(), which clears and refills both areas and then restores that tab's saved offset in a
 * posted callback guarded by a serial number. Navigation, import, export and backup work goes out
 * through the Actions callbacks, while haptic, glow, surface and LED preferences are written from
 * here.
 */
package com.welritia.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Stateful user interface for the universal Settings workspace. */
final class SettingsPane {
    static final String CUSTOMIZE = "customize";
    static final String ORGANISE = "organise";
    static final String APP = "app";
    /**
     * IDS and LABELS are parallel arrays, so index i of each describes the same tab, in display
     * order.
     */
    private static final String[] IDS = {CUSTOMIZE, ORGANISE, APP};
    private static final String[] LABELS = {"Customize", "Organise", "App"};
    private final Activity host;
    private final WorkspaceView.ConsolePage room;
    private final Actions actions;
    /**
     * Scroll offsets keyed by tab id; a tab with no key restores to 0.
     */
    private final Bundle positions;
    private String category;
    /**
     * Bumped by every render and by close; a posted restore runs only while the serial it captured
     * is still current, so callbacks from earlier renders, or from before close, do nothing.
     */
    private int renderSerial;
    /**
     * Set from a render until its restore runs. While it is set, remember() saves nothing, so the
     * unrestored offset of a freshly rebuilt body cannot overwrite the stored one.
     */
    private boolean restoringScroll;

    /**
     * Host callbacks for work the pane does not do itself; changed is called only after the tile
     * surface or the glow level is switched.
     */
    interface Actions {
        void open(Class<?> screen);
        void transfer(String operation, String scope);
        void language();
        void about();
        void changed();
    }

    SettingsPane(Activity host, WorkspaceView.ConsolePage room, Bundle saved, Actions actions) {
        this.host = host;
        this.room = room;
        this.actions = actions;
        room.compactFooter(true);
        category = saved == null ? CUSTOMIZE : saved.getString("category", CUSTOMIZE);
        // An unrecognised stored id falls back to Customize, so exactly one tab is highlighted and
        // offsets stay keyed by a real id.
        if (!Arrays.asList(IDS).contains(category)) category = CUSTOMIZE;
        // Copied so that later puts do not write into the caller's saved bundle.
        positions = saved == null || saved.getBundle("scroll") == null
                ? new Bundle() : new Bundle(saved.getBundle("scroll"));
        render();
    }

    /**
     * Records the current offset first, then hands out copies, so the returned bundle does not
     * change as the pane goes on saving positions.
     */
    Bundle state() {
        remember();
        Bundle state = new Bundle();
        state.putString("category", category);
        state.putBundle("scroll", new Bundle(positions));
        return state;
    }

    /**
     * Files the offset under the current category, so it must run before category changes, as the
     * tab click handler does, or the offset would land under the new tab.
     */
    void remember() {
        if (!restoringScroll) positions.putInt(category, room.scroll.getScrollY());
    }

    void close() {
        // Only cancels a pending restore; views stay in place. If a restore was pending,
        // restoringScroll stays true and later remember() calls store nothing.
        renderSerial++;
    }

    private int dp(int value) {
        return UiKit.dp(host, value);
    }

    private void render() {
        room.controls.removeAllViews();
        room.body.removeAllViews();
        room.body.setTag("settings_content:" + category);
        LinearLayout tabs = UiKit.row(host);
        tabs.setTag("settings_tabs");
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT throughout this file.
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(-1, -2);
        barParams.bottomMargin = dp(16);
        room.controls.addView(tabs, barParams);
        for (int i = 0; i < IDS.length; i++) {
            final String id = IDS[i];
            Button button = UiKit.button(host, LABELS[i]);
            button.setTag("settings_tab:" + id);
            button.setContentDescription(LABELS[i]);
            UiKit.tabState(button, category.equals(id));
            // Width 0 with weight 1 splits the bar equally among the tabs, each 48 dp tall.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(48), 1);
            if (i > 0) params.leftMargin = dp(6);
            tabs.addView(button, params);
            button.setOnClickListener(clicked -> {
                // Re-clicking the selected tab is ignored instead of rebuilding its body.
                if (category.equals(id)) return;
                // Must come before category changes so the offset is stored under the tab being
                // left.
                remember();
                category = id;
                render();
            });
        }
        switch (category) {
            case ORGANISE: organise(); break;
            case APP: app(); break;
            default: customize(); break;
        }
        // Both values are captured before posting. A later render or close changes renderSerial,
        // so this restore is skipped, and only the matching restore clears restoringScroll.
        final int serial = ++renderSerial;
        final int saved = positions.getInt(category, 0);
        restoringScroll = true;
        // Restore only the freshly rebuilt target tab; never reuse another tab's scroll position.
        room.scroll.post(() -> {
            if (serial == renderSerial) {
                room.scroll.scrollTo(0, saved);
                restoringScroll = false;
            }
        });
    }

    private void customize() {
        ThemeStore.Theme theme = ThemeStore.current(host);
        LinearLayout themes = entry("Theme & colours", theme.name, R.drawable.ic_palette,
                () -> actions.open(ThemesActivity.class));
        themes.setTag("settings_themes");
        LinearLayout swatches = UiKit.row(host);
        swatches.setContentDescription("Current theme colours");
        // Shows the theme colours at indices 0, 1, 6 and 7, so theme.colors needs at least eight
        // entries.
        for (int index : new int[]{0, 1, 6, 7}) {
            View swatch = new View(host);
            swatch.setBackgroundColor(theme.colors[index]);
            swatches.addView(swatch, new LinearLayout.LayoutParams(dp(17), dp(16)));
        }
        themes.addView(swatches);
        Button surface = choice(row("Tile surface", null, R.drawable.ic_choice_layers),
                ConsoleSurfaces.label(new ConsolePreferences(host).surface()), "Tile surface");
        surface.setTag("settings_surface");
        surface.setOnClickListener(b -> {
            ConsolePreferences preferences = new ConsolePreferences(host);
            // Cycles to the next surface id, wrapping at the end; with three ids and current index
            // 2 this gives (2+1)%3 = 0, and an unknown stored id gives indexOf -1, so the first id
            // is chosen.
            int next = (Arrays.asList(ConsoleSurfaces.IDS).indexOf(preferences.surface()) + 1) % ConsoleSurfaces.IDS.length;
            preferences.surface(ConsoleSurfaces.IDS[next]);
            actions.changed();
        });
        entry("Scene & effects", "Truss, fixtures, smoke", R.drawable.ic_fixture,
                () -> actions.open(DecorSettingsActivity.class));
        entry("Logos", "App & manufacturers", R.drawable.ic_brand,
                () -> actions.open(ManufacturersActivity.class));

        heading("Haptics");
        haptic("DIP switches", true);
        haptic("Other actions", false);

        heading("Illumination");
        LinearLayout glow = inline("Active glow");
        Button glowButton = choice(glow, ActiveGlow.LEVELS[ActiveGlow.level(host)], "Active glow");
        glowButton.setTag("settings_glow");
        glowButton.setOnClickListener(b -> {
            // Same wrap-around cycling for the glow level; the label is then read back from
            // storage after saving.
            ActiveGlow.level(host, (ActiveGlow.level(host) + 1) % ActiveGlow.LEVELS.length);
            glowButton.setText(ActiveGlow.LEVELS[ActiveGlow.level(host)]);
            actions.changed();
        });
        Switch leds = new Switch(host);
        leds.setText("Status LEDs");
        leds.setTextSize(14);
        leds.setTextColor(UiKit.TEXT);
        leds.setMinimumHeight(dp(44));
        leds.setTag("settings_leds");
        leds.setChecked(StatusLed.enabled(host));
        room.body.addView(leds, new LinearLayout.LayoutParams(-1, -2));
        // Written directly to the interaction_v1 preferences under the key leds, without calling
        // actions.changed.
        leds.setOnCheckedChangeListener((b, on) -> host.getSharedPreferences("interaction_v1", Context.MODE_PRIVATE)
                .edit().putBoolean("leds", on).apply());
    }

    /**
     * dip selects which of the two haptic styles the row edits: true for DIP switches, false for
     * other actions. The tag follows the same flag.
     */
    private void haptic(String title, boolean dip) {
        LinearLayout inline = inline(title);
        Button button = choice(inline, ActionHaptics.style(host, dip), title + " feedback");
        button.setTag(dip ? "settings_dip_haptics" : "settings_action_haptics");
        button.setOnClickListener(b -> {
            // The value from CycleChoice.next is saved first and then shown as the button label.
            String next = CycleChoice.next(ActionHaptics.style(host, dip), ActionHaptics.STYLES);
            ActionHaptics.style(host, dip, next);
            button.setText(next);
        });
        Button test = UiKit.button(host, "Test");
        test.setContentDescription("Test " + title + " feedback");
        test.setTag("haptic_test");
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(52), dp(44));
        params.leftMargin = dp(6);
        inline.addView(test, params);
        // Pulses with the same dip flag as the row's choice button, so the style that was saved
        // last is the one felt.
        test.setOnClickListener(b -> ActionHaptics.pulse(test, dip));
    }

    private void organise() {
        entry("Folders & shortcuts", "Order, names, icons, visibility", R.drawable.ic_tools,
                () -> actions.open(ConsoleSettingsActivity.class));
        heading("Exchange");
        LinearLayout exchangeRow = actionRow();
        // Each command opens the scope picker, which hands its operation and the chosen scope to
        // actions.transfer.
        command(exchangeRow, "Export", "settings_export", () -> scope("Export", "export"));
        command(exchangeRow, "Import", "settings_import", () -> scope("Import", "import"));
        command(exchangeRow, "Share", "settings_share", () -> scope("Share", "share"));
        note("Content, console layout or a theme.");

        // Header row for the backup section, with a 44 dp overflow icon that opens the recovery
        // menu.
        LinearLayout backupHead = UiKit.row(host);
        LinearLayout.LayoutParams backupHeadParams = new LinearLayout.LayoutParams(-1, -2);
        backupHeadParams.topMargin = dp(18);
        backupHeadParams.bottomMargin = dp(4);
        room.body.addView(backupHead, backupHeadParams);
        backupHead.addView(UiKit.text(host, "Full backup", 12, UiKit.MUTED),
                new LinearLayout.LayoutParams(0, -2, 1));
        Button advanced = UiKit.icon(host, R.drawable.ic_more, "Backup & recovery options");
        backupHead.addView(advanced, new LinearLayout.LayoutParams(dp(44), dp(44)));
        advanced.setOnClickListener(b -> recovery());

        LinearLayout backupRow = actionRow();
        // Backup and restore always use the content scope, so no scope picker is shown.
        command(backupRow, "Create backup", "settings_backup", () -> actions.transfer("backup", "content"));
        command(backupRow, "Restore", "settings_restore", () -> actions.transfer("restore", "content"));
        note("All content, files and app settings. USB access stays on this device.");
    }

    private void scope(String title, String operation) {
        new ThemeAlertBuilder(host, R.style.LibraryDialogTheme)
                .setTitle(title)
                .setItems(new String[]{"App content", "Console layout", "Theme"}, (d, which) ->
                        actions.transfer(operation, new String[]{"content", "layout", "theme"}[which]))
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void recovery() {
        List<String> labels = new ArrayList<>();
        List<String> operations = new ArrayList<>();
        // The two recovery choices appear only while before-import.zip exists in the app's files
        // directory. Labels and operations are filled in step, so the clicked index picks the
        // matching operation from four items or two.
        if (new File(host.getFilesDir(), "before-import.zip").isFile()) {
            labels.add("Restore before last import");
            operations.add("recover");
            labels.add("Save recovery copy");
            operations.add("recovery-copy");
        }
        labels.add("Share full backup");
        operations.add("share-backup");
        labels.add("Start a fresh library");
        operations.add("fresh");
        new ThemeAlertBuilder(host, R.style.LibraryDialogTheme)
                .setTitle("Backup & recovery")
                .setItems(labels.toArray(new String[0]),
                        (d, which) -> actions.transfer(operations.get(which), "content"))
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void app() {
        // Stays empty if package info cannot be read, so the About subtitle then ends with the
        // separator.
        String version = "";
        try {
            version = host.getPackageManager().getPackageInfo(host.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        entry("About", "Lighting Assistant \u00b7 " + version, R.drawable.ic_info, actions::about);
        Button language = choice(row("Language", null, R.drawable.ic_language),
                L10n.language(host).equals("en") ? "English" : "Alternate", "Language");
        language.setOnClickListener(b -> actions.language());
        // Has no click listener; half opacity marks it as unavailable.
        LinearLayout updates = row("Updates", "Planned", R.drawable.ic_import);
        updates.setAlpha(.5f);
        updates.setContentDescription("Updates \u00b7 planned");
    }

    /**
     * Appends an icon-and-text row to the body and returns it, so callers can add a trailing
     * control; a null subtitle leaves out the second line.
     */
    private LinearLayout row(String title, String subtitle, int icon) {
        LinearLayout row = UiKit.row(host);
        row.setMinimumHeight(dp(54));
        row.setPadding(dp(12), dp(8), dp(12), dp(8));
        row.setBackground(UiKit.feedback(host, UiKit.PANEL));
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
        rowParams.bottomMargin = dp(6);
        room.body.addView(row, rowParams);
        ImageView image = new ImageView(host);
        image.setImageResource(icon);
        image.setColorFilter(UiKit.MUTED);
        // The icon is hidden from accessibility services; the row text or content description
        // carries the meaning.
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(image, new LinearLayout.LayoutParams(dp(20), dp(20)));
        LinearLayout text = UiKit.column(host);
        text.addView(UiKit.text(host, title, 14, UiKit.TEXT));
        if (subtitle != null) {
            TextView sub = UiKit.text(host, subtitle, 12, UiKit.MUTED);
            LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(-1, -2);
            subParams.topMargin = dp(3);
            text.addView(sub, subParams);
        }
        // The text column takes the leftover width, so trailing controls keep their own size.
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1);
        textParams.leftMargin = dp(12);
        textParams.rightMargin = dp(10);
        row.addView(text, textParams);
        return row;
    }

    /**
     * Clickable form of row: the title becomes the content description, and a pulse with dip false
     * plays before the action runs.
     */
    private LinearLayout entry(String title, String subtitle, int icon, Runnable action) {
        LinearLayout row = row(title, subtitle, icon);
        row.setContentDescription(title);
        row.setFocusable(true);
        row.setOnClickListener(b -> {
            ActionHaptics.pulse(row, false);
            action.run();
        });
        return row;
    }

    /**
     * Row without background or icon; the title fills whatever width the control added after it
     * leaves.
     */
    private LinearLayout inline(String title) {
        LinearLayout row = UiKit.row(host);
        row.setMinimumHeight(dp(46));
        row.addView(UiKit.text(host, title, 14, UiKit.TEXT), new LinearLayout.LayoutParams(0, -2, 1));
        room.body.addView(row, new LinearLayout.LayoutParams(-1, -2));
        return row;
    }

    /**
     * Fixed at 108 dp wide and allowed two lines, so longer values wrap instead of widening the
     * row.
     */
    private Button choice(LinearLayout parent, String value, String description) {
        Button button = UiKit.button(host, value);
        button.setContentDescription(description);
        button.setSingleLine(false);
        button.setMaxLines(2);
        parent.addView(button, new LinearLayout.LayoutParams(dp(108), -2));
        return button;
    }

    private void heading(String title) {
        TextView text = UiKit.text(host, title, 12, UiKit.MUTED);
        text.setPadding(dp(2), dp(14), 0, dp(6));
        room.body.addView(text, new LinearLayout.LayoutParams(-1, -2));
    }

    private void note(String value) {
        TextView text = UiKit.text(host, value, 12, UiKit.MUTED);
        text.setPadding(dp(2), dp(8), dp(2), 0);
        room.body.addView(text, new LinearLayout.LayoutParams(-1, -2));
    }

    private LinearLayout actionRow() {
        EqualHeightConsoleRow row = new EqualHeightConsoleRow(host);
        room.body.addView(row, new LinearLayout.LayoutParams(-1, -2));
        return row;
    }

    private void command(LinearLayout row, String text, String tag, Runnable action) {
        Button button = UiKit.button(host, text);
        button.setTag(tag);
        // Buttons share the row width equally; only the second and later buttons get an 8 dp left
        // gap.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(52), 1);
        if (row.getChildCount() > 0) params.leftMargin = dp(8);
        row.addView(button, params);
        button.setOnClickListener(b -> action.run());
    }
}
