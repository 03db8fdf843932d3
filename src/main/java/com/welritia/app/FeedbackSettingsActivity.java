/*
 * Builds a settings screen in code: a title row with a back button above a scrolling page. The
 * page holds two haptic style rows, a note, a status LED switch and a glow level button with a
 * preview. Each control reads its current value when the page is built and stores a new value as
 * soon as it changes, so there is no separate save step.
 */
package com.welritia.app;

import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

/**
 * Settings screen for the status LEDs, the glow of selected elements and the
 * haptic feedback styles of DIP switches and other actions.
 */
public final class FeedbackSettingsActivity extends ThemedActivity {
    @Override public void onCreate(Bundle s) {
        super.onCreate(s);
        // From API 30 the window draws behind the system bars.
        if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
        render();
    }

    private void render() {
        LinearLayout root = UiKit.column(this); root.setBackgroundColor(UiKit.BG);
        ConsoleLayout.bind(root, this); setContentView(root);
        LinearLayout titleRow = UiKit.row(this); root.addView(titleRow);
        Button back = UiKit.icon(this, R.drawable.ic_back, "Back"); UiKit.addAction(titleRow, back);
        back.setOnClickListener(v -> finish());
        TextView title = UiKit.text(this, "Feedback & illumination", 19, UiKit.TEXT);
        title.setPadding(UiKit.dp(this, 12), 0, 0, 0); titleRow.addView(title);
        // Zero height with weight 1 lets the scroll area take all the space under the title row.
        ScrollView scroll = new ScrollView(this); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout page = UiKit.column(this); scroll.addView(page);
        // true gives the DIP switch row; false gives the row for other actions.
        section(page, "DIP switches", true); section(page, "Other actions", false);
        TextView note = UiKit.text(this, "Haptics follow the system touch-feedback setting. Feel depends on your phone.", 13, UiKit.MUTED);
        note.setPadding(0, UiKit.dp(this, 20), 0, UiKit.dp(this, 20)); page.addView(note);

        Switch external = new Switch(this); external.setText("Status LEDs"); external.setTextColor(UiKit.TEXT);
        external.setTextSize(15); external.setMinimumHeight(UiKit.dp(this, 56));
        external.setChecked(StatusLed.enabled(this)); page.addView(external);
        // The initial state comes from StatusLed.enabled, while changes go straight into the
        // interaction_v1 preferences under leds; apply writes them asynchronously.
        external.setOnCheckedChangeListener((b, c) -> getSharedPreferences("interaction_v1", MODE_PRIVATE).edit().putBoolean("leds", c).apply());

        TextView glowTitle = UiKit.text(this, "Selected elements", 16, UiKit.TEXT);
        glowTitle.setPadding(0, UiKit.dp(this, 20), 0, UiKit.dp(this, 8)); page.addView(glowTitle);
        Button glow = UiKit.button(this, "Glow · " + ActiveGlow.LEVELS[ActiveGlow.level(this)]);
        glow.setContentDescription("Selected glow level"); page.addView(glow);
        LinearLayout preview = UiKit.row(this); Button selected = UiKit.button(this, "Selected");
        Button inactive = UiKit.button(this, "Inactive"); UiKit.tabState(selected, true); UiKit.tabState(inactive, false);
        // Zero width with equal weights splits the row evenly between the two previews.
        preview.addView(selected, new LinearLayout.LayoutParams(0, UiKit.dp(this, 48), 1));
        preview.addView(inactive, new LinearLayout.LayoutParams(0, UiKit.dp(this, 48), 1)); page.addView(preview);
        // Levels cycle 0 to 3 and wrap, so level 3 goes back to 0. The label reads the stored
        // level back, and both preview buttons are invalidated so they redraw with it.
        glow.setOnClickListener(v -> { ActiveGlow.level(this, (ActiveGlow.level(this) + 1) % 4);
            glow.setText("Glow · " + ActiveGlow.LEVELS[ActiveGlow.level(this)]);
            selected.invalidate(); inactive.invalidate(); });
    }

    /**
     * dip chooses which haptic setting the row edits; DIP switches pass true.
     */
    private void section(LinearLayout page, String label, boolean dip) {
        TextView title = UiKit.text(this, label, 16, UiKit.TEXT);
        title.setPadding(0, UiKit.dp(this, 24), 0, UiKit.dp(this, 8)); page.addView(title);
        LinearLayout choices = UiKit.row(this); page.addView(choices);
        // The button label is the stored style itself, so it always shows the current choice.
        Button style = UiKit.button(this, ActionHaptics.style(this, dip));
        style.setContentDescription(label + " feedback");
        choices.addView(style, new LinearLayout.LayoutParams(0, UiKit.dp(this, 52), 1));
        // Each tap saves the entry that follows the current one in STYLES for this row and shows
        // it.
        style.setOnClickListener(v -> { String next = CycleChoice.next(ActionHaptics.style(this, dip), ActionHaptics.STYLES); ActionHaptics.style(this, dip, next); style.setText(next); });
        Button test = UiKit.button(this, "Test");
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, UiKit.dp(this, 52), 1); tp.leftMargin = UiKit.dp(this, 12);
        // Test plays the pulse for this row's setting, so the user can feel the style just chosen.
        choices.addView(test, tp); test.setOnClickListener(v -> ActionHaptics.pulse(test, dip)); test.setTag("haptic_test");
    }
}
