/*
 * Shows one palette color as a horizontal row. On the left is a swatch taking 43% of the width. On
 * the right is a text column with the color's name, its hex code and its red/green/blue values as
 * percentages. bind refreshes all of these from a JSON color entry.
 */
package com.welritia.app;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

final class PaletteColorBand extends LinearLayout {
    private final View sample;
    private final TextView name;
    private final TextView hex;
    private final TextView rgb;

    PaletteColorBand(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Blocking descendant focus makes the whole row a single focus target; the text views
        // never take focus themselves.
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        setPadding(0, 0, UiKit.dp(context, 12), 0);
        setMinimumHeight(UiKit.dp(context, 104));
        setBackground(UiKit.feedback(context, UiKit.PANEL));

        sample = new View(context);
        // Zero width with weights 0.43 and 0.57 splits the row's width, after padding, between the
        // swatch and the text column.
        LayoutParams swatch = new LayoutParams(
                0, UiKit.dp(context, 104), 0.43f);
        swatch.rightMargin = UiKit.dp(context, 16);
        addView(sample, swatch);

        LinearLayout text = UiKit.column(context);
        addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.57f));
        name = UiKit.text(context, "", 15, UiKit.TEXT);
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(name);
        hex = UiKit.text(context, "", 13, UiKit.ACCENT);
        hex.setPadding(
                0, UiKit.dp(context, 4), 0, UiKit.dp(context, 4));
        hex.setMinimumHeight(UiKit.dp(context, 32));
        text.addView(hex);
        rgb = UiKit.text(context, "", 12, UiKit.MUTED);
        text.addView(rgb);
    }

    /**
     * Reads "hex" and "name" from the JSON entry. The same parsed color fills the swatch and
     * supplies the RGB line.
     */
    void bind(JSONObject value) {
        String colorHex = value.optString("hex");
        int color = AppPalette.parse(colorHex);
        sample.setBackground(UiKit.surface(getContext(), color, UiKit.LINE, 8));
        sample.setContentDescription(colorHex);
        name.setText(value.optString("name"));
        StagePaletteDialog.bindHex(hex, colorHex);
        // Each channel is formatted by ColorMath.percent, for example the red, green and blue of a
        // color, joined as "R / G / B".
        rgb.setText(ColorMath.percent(Color.red(color)) + " / "
                + ColorMath.percent(Color.green(color)) + " / "
                + ColorMath.percent(Color.blue(color)));
        setContentDescription(value.optString("name"));
    }
}
