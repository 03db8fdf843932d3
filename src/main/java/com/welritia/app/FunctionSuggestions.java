/*
 * Supplies autocomplete suggestions for a function-name field from a FunctionDictionary over the
 * shared stored list. The static input() adds a label and an AutoCompleteTextView to the parent,
 * wired to a new adapter. Typing runs the filter, which takes up to eight ranked matches from
 * search() and hands them to the adapter for the drop-down.
 */
package com.welritia.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

final class FunctionSuggestions extends BaseAdapter implements Filterable {
    private final FunctionDictionary dictionary;
    /**
     * Not final, because each filter pass replaces it with a new list.
     */
    private List<String> visible = new ArrayList<>();
    private final Context context;

    FunctionSuggestions(Context context) {
        this.context = context;
        dictionary = new FunctionDictionary(context);
    }

    @Override public int getCount() { return visible.size(); }
    @Override public String getItem(int position) { return visible.get(position); }
    @Override public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        // Reuses a recycled TextView when one is given.
        TextView label = row instanceof TextView ? (TextView) row : UiKit.text(context, "", 15, UiKit.TEXT);
        label.setText(getItem(position));
        label.setPadding(UiKit.dp(context, 12), UiKit.dp(context, 8), UiKit.dp(context, 12), UiKit.dp(context, 8));
        label.setMinimumHeight(UiKit.dp(context, 48));
        return label;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override protected FilterResults performFiltering(CharSequence query) {
                // Filter runs this off the UI thread, and the dictionary's lock orders it with
                // other changes; a null query counts as empty and yields the first eight names
                // alphabetically.
                List<String> matches = dictionary.search(query == null ? "" : query.toString(), 8);
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }
            @Override protected void publishResults(CharSequence query, FilterResults results) {
                // Runs on the UI thread, swapping in the list built by performFiltering and
                // redrawing the drop-down.
                visible = (List<String>) results.values;
                notifyDataSetChanged();
            }
            // Picking a suggestion puts the plain name into the field.
            @Override public CharSequence convertResultToString(Object item) { return item.toString(); }
        };
    }

    static AutoCompleteTextView input(Context context, LinearLayout parent, String value) {
        parent.addView(UiKit.text(context, L10n.text(R.string.ui_function_f1e41), 12, UiKit.MUTED));
        AutoCompleteTextView view = new AutoCompleteTextView(context);
        view.setTextSize(15);
        view.setTextColor(UiKit.TEXT);
        view.setHintTextColor(UiKit.MUTED);
        view.setHint(R.string.function_hint);
        view.setContentDescription(L10n.text(R.string.ui_function_f1e41));
        view.setMinHeight(UiKit.dp(context, 48));
        view.setPadding(UiKit.dp(context, 12), UiKit.dp(context, 8), UiKit.dp(context, 12), UiKit.dp(context, 8));
        view.setBackground(UiKit.surface(context, UiKit.BG, UiKit.LINE, 10));
        view.setText(value);
        // One typed character is enough to show suggestions.
        view.setThreshold(1);
        view.setAdapter(new FunctionSuggestions(context));
        view.setDropDownBackgroundDrawable(UiKit.surface(context, UiKit.PANEL2, UiKit.LINE, 10));
        view.setDropDownHeight(UiKit.dp(context, 200));
        // Keep the drop-down as wide as the input field.
        view.addOnLayoutChangeListener((item, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Skips layout passes before the view has a width, when right equals left.
            if (right > left) view.setDropDownWidth(right - left);
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = UiKit.dp(context, 8);
        params.bottomMargin = UiKit.dp(context, 12);
        parent.addView(view, params);
        return view;
    }
}
