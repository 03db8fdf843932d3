/*
 * An AlertDialog.Builder that restyles each dialog it creates once the dialog is shown. It sets a
 * rounded panel background, then walks the whole view tree to recolour text and two specific
 * background colours, and finally calls AppPalette.tintControls. The styling runs in the show
 * listener, so it acts on the views present at show time.
 */
package com.welritia.app;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

final class ThemeAlertBuilder extends AlertDialog.Builder {
    ThemeAlertBuilder(Context context, int theme) {
        super(context, theme);
    }

    ThemeAlertBuilder(Context context) {
        super(context);
    }

    @Override
    public AlertDialog create() {
        AlertDialog dialog = super.create();
        // Dialog keeps a single show listener, so a caller that sets its own on the returned
        // dialog replaces this styling.
        dialog.setOnShowListener(showed -> {
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(UiKit.surface(getContext(), UiKit.PANEL, UiKit.LINE, 20));
                tint(dialog.getWindow().getDecorView());
                AppPalette.tintControls(dialog.getWindow().getDecorView());
            }
        });
        return dialog;
    }

    private static void tint(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Button is a TextView subclass, so buttons get the accent colour and all other text
            // gets the normal text colour.
            text.setTextColor(view instanceof Button ? UiKit.ACCENT : UiKit.TEXT);
            text.setHintTextColor(UiKit.MUTED);
        }
        if (view.getBackground() instanceof ColorDrawable) {
            int color = ((ColorDrawable) view.getBackground()).getColor();
            // Only these two exact opaque colours change to PANEL; every other background is left
            // as it is.
            if (color == 0xff11161d || color == 0xff19202a) view.setBackgroundColor(UiKit.PANEL);
        }
        // The recursion is depth-first and reaches every descendant.
        if (view instanceof ViewGroup) for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++)
            tint(((ViewGroup) view).getChildAt(index));
    }
}
