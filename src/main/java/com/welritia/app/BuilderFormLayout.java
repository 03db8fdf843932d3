/*
 * Helpers that lay out labelled form rows, with a fixed 96dp label column and a control filling
 * the rest, a row of percentage preset buttons, and a dialog whose height is estimated by
 * measuring the form before it is shown.
 */
package com.welritia.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.function.IntConsumer;

final class BuilderFormLayout {
    /**
     * Returns the row holding only its label, so the caller can add a control, usually through
     * control.
     */
    static LinearLayout row(Context c, LinearLayout parent, String label) {
        var r = UiKit.row(c);
        r.setMinimumHeight(UiKit.dp(c, 48));
        var l = UiKit.text(c, label, 12, UiKit.MUTED);
        l.setMaxLines(2);
        var p = new LinearLayout.LayoutParams(UiKit.dp(c, 96), -2);
        p.rightMargin = UiKit.dp(c, 8);
        r.addView(l, p);
        var lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = UiKit.dp(c, 6);
        parent.addView(r, lp);
        return r;
    }


    /**
     * Zero width with weight 1 makes the field take all the width left after the label.
     */
    static void control(LinearLayout r, View field) {
        r.addView(field, new LinearLayout.LayoutParams(
                0, UiKit.dp(r.getContext(), 48), 1));
    }


    static EditText input(Context c, LinearLayout parent, String label, String value) {
        var r = row(c, parent, label);
        var input = UiKit.input(c, label, value);
        control(r, input);
        return input;
    }

    static LinearLayout defaultPresets(
            Context c, IntConsumer set) {
        var row = UiKit.row(c);
        // Each button passes its percentage to set. All buttons share the width equally, and every
        // button after the first gets an 8dp left gap.
        for (var value : new int[] {0, 50, 100}) {
            var b = UiKit.button(c, value + "%");
            var p = new LinearLayout.LayoutParams(0, -2, 1);
            if (row.getChildCount() > 0) p.leftMargin = UiKit.dp(c, 8);
            row.addView(b, p);
            b.setOnClickListener(ignored -> set.accept(value));
        }
        return row;
    }

    static Dialog show(
            Activity activity, String title,
            LinearLayout content, LinearLayout actions) {
        var panel = UiKit.column(activity);
        var name = UiKit.text(activity, title, 18, UiKit.TEXT);
        name.setMaxLines(2);
        name.setGravity(Gravity.CENTER_VERTICAL);
        panel.addView(name, new LinearLayout.LayoutParams(
                -1, UiKit.dp(activity, 48)));
        var scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(content);
        var scrollParams = new LinearLayout.LayoutParams(-1, 0, 1);
        scrollParams.bottomMargin = UiKit.dp(activity, 8);
        panel.addView(scroll, scrollParams);
        panel.addView(actions, new LinearLayout.LayoutParams(
                -1, UiKit.dp(activity, 48)));
        // Width is the screen width less 36dp, capped at 540dp; it is used only to measure the
        // content.
        int width = Math.min(activity.getResources()
                .getDisplayMetrics().widthPixels - UiKit.dp(activity, 36),
                UiKit.dp(activity, 540));
        content.measure(View.MeasureSpec.makeMeasureSpec(
                width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(
                        UiKit.dp(activity, 720),
                        View.MeasureSpec.AT_MOST));
        // Measured pixels are converted to dp and a fixed 124dp is added. For example, a 300dp
        // form asks for 424dp, and any total above 720 is capped at 720 when passed on.
        int desiredDp = Math.round(content.getMeasuredHeight()
                / activity.getResources().getDisplayMetrics().density)
                + 124;
        return ThemeWindows.show(activity, panel, null, Math.min(720, desiredDp));
    }
}
