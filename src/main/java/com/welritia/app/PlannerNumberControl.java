/*
 * Builds a labelled numeric stepper as one column. The first row holds an icon chosen by kind, the
 * label (at most two lines, ellipsized) and the unit. Below it sits a 48 dp framed row with minus,
 * the number input and plus. All the parts are final fields, so callers can read the input, change
 * the unit text and wire the buttons.
 */
package com.welritia.app;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A number field of the Beam calculator and the FOH planner. view holds the heading (icon, label,
 * unit) at child 0 and the stepper row (−, value, +) at child 1; callers may add views below. The
 * callers attach the listeners.
 */
final class PlannerNumberControl {
    /**
     * The outer column, which callers place in their own layout.
     */
    final LinearLayout view;
    final EditText input;
    /**
     * Kept as a field so a caller can change the unit text after the control is built.
     */
    final TextView unit;
    final Button minus, plus;

    PlannerNumberControl(Context context, String kind, String label, String description,
            String unit, double value) {
        view = UiKit.column(context);
        LinearLayout heading = UiKit.row(context);
        heading.setMinimumHeight(dp(context, 24));
        ImageView icon = new ImageView(context);
        // The icon is drawn in the muted colour and hidden from accessibility, since the label
        // already names the field.
        icon.setImageDrawable(new FohFieldIcon(kind, UiKit.MUTED));
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        heading.addView(icon, new LinearLayout.LayoutParams(dp(context, 16), dp(context, 16)));
        TextView name = UiKit.text(context, label, 12, UiKit.MUTED);
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 gives the label only the space the unit leaves. A long label
        // then wraps or ellipsizes instead of pushing the unit off the row.
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(0, -2, 1);
        nameParams.leftMargin = dp(context, 6);
        heading.addView(name, nameParams);
        // this.unit is the field; the parameter of the same name is the unit text.
        this.unit = UiKit.text(context, unit, 12, UiKit.MUTED);
        this.unit.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams unitParams = new LinearLayout.LayoutParams(-2, -2);
        unitParams.leftMargin = dp(context, 4);
        heading.addView(this.unit, unitParams);
        view.addView(heading, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout stepper = UiKit.row(context);
        stepper.setBackground(UiKit.surface(context, UiKit.BG, UiKit.LINE, 10));
        LinearLayout.LayoutParams stepperParams = new LinearLayout.LayoutParams(-1, dp(context, 48));
        stepperParams.topMargin = dp(context, 6);
        view.addView(stepper, stepperParams);
        // The buttons are 40 dp wide, so three fields still fit side by side on a 390 dp screen.
        minus = UiKit.icon(context, R.drawable.ic_minus, "Decrease " + description);
        stepper.addView(minus, new LinearLayout.LayoutParams(dp(context, 40), -1));
        // The starting text is value formatted by BeamWorkspace.number.
        input = UiKit.input(context, description, BeamWorkspace.number(value));
        // Background and padding are cleared so the stepper's rounded surface frames the field and
        // the text centres in the full 48 dp height.
        input.setBackground(null);
        input.setPadding(0, 0, 0, 0);
        input.setGravity(Gravity.CENTER);
        // Selecting everything on focus lets typing replace the whole value at once.
        input.setSelectAllOnFocus(true);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // A signed decimal keyboard, so negative and fractional values can be entered.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                | InputType.TYPE_NUMBER_FLAG_SIGNED);
        ColorReadouts.lock(input);
        stepper.addView(input, new LinearLayout.LayoutParams(0, -1, 1));
        plus = UiKit.icon(context, R.drawable.ic_plus, "Increase " + description);
        stepper.addView(plus, new LinearLayout.LayoutParams(dp(context, 40), -1));
    }

    private static int dp(Context context, int value) {
        return UiKit.dp(context, value);
    }
}
