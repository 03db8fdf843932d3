/*
 * Shows a title-less dialog around a caller-built body and keeps it sized to the screen. The width
 * is the display width minus 16dp, capped at 560dp. The height is recomputed from system bar and
 * keyboard insets whenever they change, and an optional preview is made shorter when the dialog
 * gets short.
 */
package com.welritia.app;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.LinearLayout;

final class ThemeWindows {
  static Dialog show(Activity activity, LinearLayout body, PalettePreview preview, int maxHeightDp) {
    Dialog dialog = new Dialog(activity, R.style.LibraryDialogTheme);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    body.setPadding(dp(activity, 10), dp(activity, 10), dp(activity, 10), dp(activity, 10));
    body.setBackground(UiKit.surface(activity, UiKit.PANEL, UiKit.LINE, 20));
    dialog.setContentView(body);
    dialog.show();
    Window window = dialog.getWindow();
    int width = Math.min(activity.getResources().getDisplayMetrics().widthPixels - dp(activity, 16), dp(activity, 560));
    // With a transparent window, the body's surface drawable is the only visible panel.
    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    // Starting height before any insets arrive: maxHeightDp, capped at the display height minus
    // 48dp.
    window.setLayout(width, Math.min(dp(activity, maxHeightDp), activity.getResources().getDisplayMetrics().heightPixels - dp(activity, 48)));
    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
      WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    body.setOnApplyWindowInsetsListener((view, insets) -> {
      // Older releases use the system window insets. On R and later, the bottom is the larger of
      // the bars and the keyboard, so an open keyboard shrinks the dialog.
      int top = insets.getSystemWindowInsetTop(), bottom = insets.getSystemWindowInsetBottom();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
        top = bars.top;
        bottom = Math.max(bars.bottom, insets.getInsets(WindowInsets.Type.ime()).bottom);
      }
      // For example, with maxHeightDp 640 on an 800dp display, a 24dp top and a 300dp keyboard:
      // 800 − 24 − 300 − 24 = 452dp. The height never goes below 240dp.
      int height = Math.max(dp(activity, 240), Math.min(dp(activity, maxHeightDp),
        activity.getResources().getDisplayMetrics().heightPixels - top - bottom - dp(activity, 24)));
      if (window.getAttributes().height != height) window.setLayout(width, height);
      if (preview != null) {
        // Dialogs shorter than 380dp get a 96dp preview; taller ones get 128dp.
        int previewHeight = height < dp(activity, 380) ? 96 : 128;
        if (preview.getLayoutParams().height != dp(activity, previewHeight)) {
          preview.getLayoutParams().height = dp(activity, previewHeight);
          preview.requestLayout();
        }
      }
      return insets;
    });
    return dialog;
  }

  private static int dp(Activity activity, int value) { return UiKit.dp(activity, value); }
}
