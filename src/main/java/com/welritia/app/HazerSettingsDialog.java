/*
 * Builds the hazer settings dialog from sliders, two colour swatches and four mode buttons. Each
 * control writes straight into the shared HazerPreferences object and then runs onChanged, so
 * every edit is live in prefs as soon as it is made. show constructs the helper, lays out the page
 * and returns the dialog created by BuilderVersionsDialog.owned.
 */
package com.welritia.app;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;
import java.util.function.IntConsumer;

final class HazerSettingsDialog {
  private final Activity context;
  private final HazerPreferences prefs;
  /**
   * beforeFill runs just before fillSpeed changes, while onChanged runs after every edit.
   */
  private final Runnable beforeFill, onChanged;
  private Dialog dialog;

  private HazerSettingsDialog(Activity context, HazerPreferences prefs, Runnable beforeFill,
      Runnable onChanged) { this.context = context; this.prefs = prefs;
    this.beforeFill = beforeFill; this.onChanged = onChanged; }

  /**
   * render assigns dialog, so it must run before the dialog is returned.
   */
  static Dialog show(Activity context, HazerPreferences prefs, Runnable beforeFill, Runnable onChanged) {
    HazerSettingsDialog settings = new HazerSettingsDialog(context, prefs, beforeFill, onChanged);
    settings.render(); return settings.dialog;
  }

  private void changed() { onChanged.run(); }
  private int dp(int value) { return UiKit.dp(context, value); }

  private void render() {
    LinearLayout page = UiKit.column(context);
    LinearLayout row = UiKit.row(context);
    page.addView(row);
    knob(row, "Output", prefs.output, 10, 100, 1, value -> { prefs.output = value; changed(); });
    knob(row, "Speed", prefs.speed, 10, 100, 1, value -> { prefs.speed = value; changed(); });
    knob(row, "Swirl", prefs.curl, 0, 100, 1, value -> { prefs.curl = value; changed(); });
    LinearLayout refill = UiKit.row(context);
    LinearLayout.LayoutParams refillParams = new LinearLayout.LayoutParams(-1, -2); refillParams.topMargin = dp(12); page.addView(refill, refillParams);
    // beforeFill runs before the new fillSpeed is stored, so the callback still sees the old
    // value.
    knob(refill, "Room fill · %", prefs.fillSpeed, 10, 300, 1, value -> {
      beforeFill.run(); prefs.fillSpeed = value; changed(); });
    colour(page, "Smoke colour", prefs.smoke, value -> { prefs.smoke = value; changed(); });
    colour(page, "LED colour", prefs.led, value -> { prefs.led = value; changed(); });
    LinearLayout led = UiKit.row(context);
    LinearLayout.LayoutParams ledParams = new LinearLayout.LayoutParams(-1, -2); ledParams.topMargin = dp(12); page.addView(led, ledParams);
    knob(led, "LED brightness", prefs.brightness, 0, 100, 1, value -> { prefs.brightness = value; changed(); });
    // Period is edited in tenths: 0.3–4.0 s maps to 3–40, so 0.7 gives 7, is shown as 0.7 and is
    // stored back as value / 10.
    knob(led, "Period · s", Math.round(prefs.period * 10), 3, 40, 10,
        value -> { prefs.period = value / 10f; changed(); });
    LinearLayout modeRow = UiKit.row(context);
    LinearLayout.LayoutParams modeRowParams = new LinearLayout.LayoutParams(-1, dp(44)); modeRowParams.topMargin = dp(12);
    page.addView(modeRow, modeRowParams);
    String[] modes = { "blink", "pulse", "steady", "off" };
    String[] names = { "Blink", "Pulse", "Steady", "Off" };
    Button[] buttons = new Button[4];
    // Modes and names share indices; a click stores the mode and re-marks all four buttons so that
    // only the chosen one shows as selected.
    for (int i = 0; i < 4; ++i) {
      Button button = UiKit.button(context, names[i]); button.setTextSize(12);
      button.setPadding(dp(3), 0, dp(3), 0); button.setMinWidth(0); button.setMinimumWidth(0); buttons[i] = button;
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 1);
      if (i > 0) params.leftMargin = dp(6); modeRow.addView(button, params);
      UiKit.tabState(button, prefs.mode.equals(modes[i]));
      final int selected = i;
      button.setOnClickListener(ignored -> {
        prefs.mode = modes[selected];
        for (int j = 0; j < 4; ++j) UiKit.tabState(buttons[j], j == selected);
        changed();
      });
    }
    Button save = UiKit.button(context, "Save");
    LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(-1, dp(44)); saveParams.topMargin = dp(16); page.addView(save, saveParams);
    // The dialog reference is set only here, and the Save listener reads it when clicked.
    dialog = BuilderVersionsDialog.owned(context, "Hazer", page); save.setOnClickListener(ignored -> dialog.dismiss());
  }

  private void colour(LinearLayout page, String title, int current, IntConsumer changed) {
    LinearLayout row = UiKit.row(context);
    row.addView(UiKit.text(context, title, 14, UiKit.TEXT), new LinearLayout.LayoutParams(0, -2, 1));
    Button swatch = UiKit.button(context, AppPalette.hex(current));
    // Text is black on swatches with luminance over 0.35 and white otherwise, to stay readable.
    swatch.setTextSize(12); swatch.setTextColor(Color.luminance(current) > .35 ? Color.BLACK : Color.WHITE);
    swatch.setBackground(UiKit.surface(context, current, 0, 10)); row.addView(swatch, new LinearLayout.LayoutParams(dp(116), dp(44)));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.topMargin = dp(12); page.addView(row, params);
    swatch.setOnClickListener(ignored -> {
      // The current field is read again at click time, so the picker opens on the latest chosen
      // colour rather than the one shown at render.
      int value = title.equals("Smoke colour") ? prefs.smoke : prefs.led;
      ColorValueDialog.show(context, title, value, next -> {
        changed.accept(next);
        swatch.setText(AppPalette.hex(next));
        swatch.setTextColor(Color.luminance(next) > .35 ? Color.BLACK : Color.WHITE);
        swatch.setBackground(UiKit.surface(context, next, 0, 10));
      });
    });
  }

  private void knob(LinearLayout row, String title, int current, int lower, int upper, int scale,
      IntConsumer changed) {
    LinearLayout group = UiKit.column(context); LinearLayout.LayoutParams paramsValue = new LinearLayout.LayoutParams(0, -2, 1);
    if (row.getChildCount() > 0) paramsValue.leftMargin = dp(10); row.addView(group, paramsValue);
    TextView label = UiKit.text(context, title, 12, UiKit.MUTED), value = UiKit.text(context, "", 15, UiKit.TEXT);
    group.addView(label); group.addView(value); IntConsumer display = next ->
        value.setText(scale == 1 ? String.valueOf(next) : String.format(Locale.ROOT, "%.1f", next / (float) scale));
    display.accept(current); SeekBar seek = new SeekBar(context); seek.setContentDescription(title); seek.setTag("hazer_setting:" + title);
    // The bar runs from 0 to upper - lower and is offset by lower, so Output's 10–100 uses
    // progress 0–90.
    seek.setMax(upper - lower); seek.setProgress(current - lower); group.addView(seek, new LinearLayout.LayoutParams(-1, dp(40)));
    seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override public void onProgressChanged(SeekBar ignored, int progress, boolean fromUser) {
        // The label follows every change, but the callback fires only for user moves, so
        // programmatic setProgress calls never edit prefs.
        display.accept(lower + progress); if (fromUser) changed.accept(lower + progress); }
      @Override public void onStartTrackingTouch(SeekBar ignored) {}
      @Override public void onStopTrackingTouch(SeekBar ignored) {}
    });
  }
}
