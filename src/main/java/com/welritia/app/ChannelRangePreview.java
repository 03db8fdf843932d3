/*
 * Shows a dialog listing the functions of one channel range, each as a button labelled with its
 * value span and name. Tapping a button opens a second dialog with that function's attribute,
 * default, physical span and its sorted sets. Function spans are bounded by a maximum derived from
 * the range's byte count, and set spans by their function's end. Parse errors before the dialog is
 * built go to the caller, while errors inside a tap are shown as a toast.
 */
package com.welritia.app;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.json.JSONObject;

final class ChannelRangePreview {
    static void show(Activity activity, JSONObject range) throws Exception {
        JSONObject spec = ChannelRanges.read(range);
        List<JSONObject> functions = ChannelRanges.sorted(spec.getJSONArray("functions"));
        LinearLayout content = UiKit.column(activity);
        Dialog dialog = BuilderVersionsDialog.owned(activity, range.getString("attribute"), content);
        long rangeEnd = FixtureProject.max(spec.getInt("bytes"));
        for (int i = 0; i < functions.size(); i++) {
            JSONObject function = functions.get(i);
            // end is captured by the click handler below and becomes the upper bound for this
            // function's sets.
            long end = ChannelRanges.end(functions, i, rangeEnd);
            Button functionRow = UiKit.button(activity,
                    function.getLong("from") + "–" + end + "   " + function.getString("name"));
            content.addView(functionRow, new LinearLayout.LayoutParams(-1, -2));
            functionRow.setOnClickListener(view -> {
                try {
                    LinearLayout details = UiKit.column(activity);
                    details.addView(UiKit.text(activity, function.getString("attribute")
                        + " · Default " + function.optString("default") + "\n"
                        + function.optString("physical_from") + " → "
                        + function.optString("physical_to"), 13, UiKit.MUTED));
                    List<JSONObject> sets = ChannelRanges.sorted(function.getJSONArray("sets"));
                    for (int setIndex = 0; setIndex < sets.size(); setIndex++) {
                        JSONObject set = sets.get(setIndex);
                        // The physical line is appended only when has_physical is true.
                        TextView text = UiKit.text(activity, set.getLong("from") + "–"
                            + ChannelRanges.end(sets, setIndex, end) + "   "
                            + set.getString("name") + (set.optBoolean("has_physical")
                            ? "\n" + set.optString("physical_from") + " → "
                                + set.optString("physical_to") : ""), 14, UiKit.TEXT);
                        text.setPadding(0, UiKit.dp(activity, 12), 0, UiKit.dp(activity, 12));
                        details.addView(text);
                    }
                    BuilderVersionsDialog.owned(activity, function.getString("name"), details);
                } catch (Exception error) {
                    Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }
        Button close = UiKit.button(activity, activity.getString(R.string.ui_close_4ae50));
        content.addView(close);
        // Close dismisses only the outer dialog; function dialogs opened from it are separate
        // dialogs.
        close.setOnClickListener(view -> dialog.dismiss());
    }
}
