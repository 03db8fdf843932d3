/*
 * Shows an icon chooser dialog with category tabs over a scrolling grid of four icons per row.
 * Clicking a tab sets the shared category and runs render again, which rebuilds the grid from
 * ConsolePreferences.ICON_CHOICES filtered by CATEGORIES. Clicking an icon reports it through
 * selected and closes the dialog.
 */
package com.welritia.app;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;

import java.util.function.IntConsumer;

final class IconPicker {
  /**
   * Entries match ICON_CHOICES index for index; each value is compared with the selected tab
   * index, so values 1–4 place an icon under one of the tabs other than All.
   */
  static final int[] CATEGORIES = { 1, 2, 2, 2, 2, 2, 2, 2, 1, 3, 3, 4, 2, 2, 1, 1,
      1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
      2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4 };

  static void show(Activity context, int current, IntConsumer selected) {
    LinearLayout root = UiKit.column(context); LinearLayout tabs = UiKit.row(context);
    LinearLayout grid = UiKit.column(context); HorizontalScrollView tabsScroll = new HorizontalScrollView(context);
    tabsScroll.setHorizontalScrollBarEnabled(false); tabsScroll.addView(tabs); root.addView(tabsScroll);
    final ScrollView scroll = new ScrollView(context); scroll.addView(grid);
    int available = context.getResources().getConfiguration().screenHeightDp;
    // Grid height is the screen height minus 240 dp, clamped to 180–380; a 600 dp screen gives
    // 360.
    int gridHeight = Math.min(380, Math.max(180, available - 240));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1,
        UiKit.dp(context, gridHeight));
    params.topMargin = UiKit.dp(context, 12f); root.addView(scroll, params);
    Dialog dialog = UiKit.dialog(context, "Icon", root);
    // A one-element array lets the lambdas change the category; 0 means All and skips filtering.
    int[] category = { 0 };
    Runnable render = () -> {
      grid.removeAllViews(); LinearLayout row = null; int shown = 0;
      for (int i = 0; i < ConsolePreferences.ICON_CHOICES.length; ++i) {
        if (category[0] != 0 && CATEGORIES[i] != category[0]) continue;
        // A new row starts after every fourth shown icon, counted after filtering rather than by
        // index.
        if (shown % 4 == 0) {
          row = UiKit.row(context);
          grid.addView(row, new LinearLayout.LayoutParams(-1, UiKit.dp(context, 64f)));
        }
        int icon = ConsolePreferences.ICON_CHOICES[i]; Button choice = UiKit.icon(context, icon, ConsolePreferences.ICON_NAMES[i]);
        choice.setTag("icon_choice:" + i); choice.setTooltipText(ConsolePreferences.ICON_NAMES[i]);
        UiKit.tabState(choice, icon == current); LinearLayout.LayoutParams iconParams =
            new LinearLayout.LayoutParams(0, -1, 1); iconParams.setMargins(UiKit.dp(context, 3f),
            UiKit.dp(context, 3f), UiKit.dp(context, 3f), UiKit.dp(context, 3f));
        row.addView(choice, iconParams);
        choice.setOnClickListener(ignored -> { selected.accept(icon); dialog.dismiss(); });
        ++shown;
      }
      // The last row is padded with weighted Space views, so a partial row keeps the same icon
      // widths.
      if (row != null) while (row.getChildCount() < 4)
        row.addView(new Space(context), new LinearLayout.LayoutParams(0, 1, 1));
      scroll.scrollTo(0, 0);
    };
    String[] names = { "All", "Stage", "Tools", "Lab", "Fun" };
    for (int i = 0; i < names.length; ++i) {
      Button tab = UiKit.button(context, names[i]); tabs.addView(tab,
          new LinearLayout.LayoutParams(-2, UiKit.dp(context, 44f)));
      final int item = i; tab.setOnClickListener(ignored -> { category[0] = item;
        for (int j = 0; j < tabs.getChildCount(); ++j) UiKit.tabState((Button) tabs.getChildAt(j), j == item);
        render.run(); }); UiKit.tabState(tab, i == 0);
    }
    render.run();
  }
}
