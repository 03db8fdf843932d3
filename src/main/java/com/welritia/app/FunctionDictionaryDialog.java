/*
 * Builds the dictionary manager dialog over a FunctionDictionary: a search-or-add field, a count
 * line, a scrolling list of matches and a close button. One refresh routine re-runs the search
 * with the field's text and redraws the list and count. It runs after each keystroke, after each
 * successful change and once when the dialog opens. Tapping a name opens an action dialog for
 * rename, duplicate-and-rename or delete; both rename paths open a name editor that calls back
 * into the same refresh. Failed changes show a message on the input field, chosen from the
 * returned Result.
 */
package com.welritia.app;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

final class FunctionDictionaryDialog {

    static void show(Activity activity) {
        // Each opening creates its own instance, but the stored list and the lock are shared with
        // every other instance.
        FunctionDictionary dictionary = new FunctionDictionary(activity);
        Dialog dialog = new Dialog(activity, R.style.LibraryDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = UiKit.column(activity);
        int pad = UiKit.dp(activity, 16);
        root.setPadding(pad, pad, pad, pad);
        root.setBackground(UiKit.surface(activity, UiKit.PANEL, UiKit.LINE, 20));
        root.addView(UiKit.text(activity, ModuleNames.title(activity, "dictionary"), 20, UiKit.TEXT));
        // refresh fills this with the total stored count against the limit, not the number of
        // visible matches.
        TextView count = UiKit.text(activity, "", 12, UiKit.MUTED);
        count.setPadding(0, UiKit.dp(activity, 8), 0, UiKit.dp(activity, 12));
        root.addView(count);
        LinearLayout toolbar = UiKit.row(activity);
        // The same field both filters the list and supplies the text for the add button.
        EditText query = UiKit.input(activity, activity.getString(R.string.function_search_add), "");
        toolbar.addView(query, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button add = UiKit.icon(activity, R.drawable.ic_plus, activity.getString(R.string.add_function));
        LinearLayout.LayoutParams addParams = new LinearLayout.LayoutParams(UiKit.dp(activity, 48), UiKit.dp(activity, 48));
        addParams.leftMargin = UiKit.dp(activity, 8);
        toolbar.addView(add, addParams);
        root.addView(toolbar);
        ListView list = new ListView(activity);
        list.setDivider(null);
        list.setDividerHeight(0);
        // Zero height with weight 1 lets the list take the space left between the toolbar and the
        // close button.
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        listParams.topMargin = UiKit.dp(activity, 12);
        listParams.bottomMargin = UiKit.dp(activity, 12);
        root.addView(list, listParams);
        // Backing list of the adapter; refresh clears and refills it in place, so the adapter
        // keeps the same reference.
        List<String> visible = new ArrayList<>();
        BaseAdapter adapter = new BaseAdapter() {
            @Override public int getCount() { return visible.size(); }
            @Override public String getItem(int position) { return visible.get(position); }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View row, ViewGroup parent) {
                // Reuses a recycled TextView row when the list offers one, otherwise builds a new
                // label.
                TextView label = row instanceof TextView ? (TextView) row : UiKit.text(activity, "", 15, UiKit.TEXT);
                label.setText(getItem(position));
                // Row background depends only on position, so it is set again on every bind.
                label.setBackgroundColor(ChannelTable.rowColor(position));
                label.setGravity(Gravity.CENTER_VERTICAL);
                label.setMinHeight(UiKit.dp(activity, 48));
                label.setPadding(UiKit.dp(activity, 12), UiKit.dp(activity, 8), UiKit.dp(activity, 12), UiKit.dp(activity, 8));
                return label;
            }
        };
        list.setAdapter(adapter);
        Runnable refresh = () -> {
            visible.clear();
            // Asking for up to LIMIT results covers the whole dictionary up to its cap, so the
            // list shows every match for the query.
            visible.addAll(dictionary.search(query.getText().toString(), FunctionDictionary.LIMIT));
            count.setText(activity.getString(R.string.function_dictionary_count,
                    dictionary.all().size(), FunctionDictionary.LIMIT));
            adapter.notifyDataSetChanged();
        };
        // Takes the name from visible at click time, so it matches the row as last refreshed.
        list.setOnItemClickListener((parent, row, position, id) -> showActions(activity, dictionary, visible.get(position), refresh));
        query.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Refreshes on every edit, including the one made by clearing the field after an add.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { refresh.run(); }
            @Override public void afterTextChanged(Editable s) {}
        });
        add.setOnClickListener(view -> {
            // add() cleans and validates the raw text itself.
            FunctionDictionary.Result result = dictionary.add(query.getText().toString());
            if (result == FunctionDictionary.Result.ADDED) {
                // Clearing the field fires the watcher, which refreshes once; the explicit call
                // then refreshes again.
                query.setText("");
                refresh.run();
            } else {
                // The dialog stays open with the typed text, so it can be corrected.
                query.setError(activity.getString(errorMessage(result)));
            }
        });
        Button close = UiKit.button(activity, activity.getString(R.string.ui_close_4ae50));
        root.addView(close, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        close.setOnClickListener(view -> dialog.dismiss());
        dialog.setContentView(root);
        dialog.show();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Example: on a 1080 x 2400 pixel screen at density 3, width is min(1080 - 96, 1560) = 984
        // and height is min(round(2400 x 0.8), 1920) = 1920.
        int width = Math.min(activity.getResources().getDisplayMetrics().widthPixels - UiKit.dp(activity, 32), UiKit.dp(activity, 520));
        int height = Math.min(Math.round(activity.getResources().getDisplayMetrics().heightPixels * 0.8f), UiKit.dp(activity, 640));
        dialog.getWindow().setLayout(width, height);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The watcher was added after the field got its empty starting text, so this call fills
        // the list the first time.
        refresh.run();
    }

    /**
     * Shows the chosen name as the title over three full-width buttons, stacked in the order they
     * are created.
     */
    private static void showActions(Activity activity, FunctionDictionary dictionary, String value, Runnable refresh) {
        LinearLayout content = UiKit.column(activity);
        Button rename = action(activity, content, R.string.ui_rename_715e8);
        Button duplicate = action(activity, content, R.string.ui_duplicate_and_rename_936e6);
        Button delete = action(activity, content, R.string.ui_delete_86ea3);
        Dialog dialog = BuilderVersionsDialog.owned(activity, value, content);
        // Closes the action dialog before opening the editor, so the two are not shown together.
        rename.setOnClickListener(view -> { dialog.dismiss(); editName(activity, dictionary, value, false, refresh); });
        duplicate.setOnClickListener(view -> { dialog.dismiss(); editName(activity, dictionary, value, true, refresh); });
        // Deletes every name with the same key, then closes and refreshes; there is no
        // confirmation step.
        delete.setOnClickListener(view -> { dictionary.remove(value); dialog.dismiss(); refresh.run(); });
    }

    /**
     * In duplicate mode, save adds a new name and keeps old; otherwise it renames old in place.
     */
    private static void editName(Activity activity, FunctionDictionary dictionary, String old, boolean duplicate, Runnable refresh) {
        LinearLayout content = UiKit.column(activity);
        EditText input = UiKit.input(activity, activity.getString(R.string.ranges_name), old);
        content.addView(input);
        LinearLayout buttons = UiKit.row(activity);
        content.addView(buttons);
        Button cancel = UiKit.button(activity, activity.getString(R.string.builder_cancel));
        Button save = UiKit.button(activity, activity.getString(R.string.builder_save));
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        param.rightMargin = UiKit.dp(activity, 8);
        buttons.addView(cancel, param);
        buttons.addView(save, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Dialog dialog = BuilderVersionsDialog.owned(activity, activity.getString(duplicate ? R.string.ui_duplicate_and_rename_936e6 : R.string.ui_rename_715e8), content);
        cancel.setOnClickListener(view -> dialog.dismiss());
        save.setOnClickListener(view -> {
            String name = input.getText().toString();
            // Saving in duplicate mode without changing the text gives EXISTS, since old is still
            // stored with the same key.
            FunctionDictionary.Result result = duplicate ? dictionary.add(name) : dictionary.rename(old, name);
            if (result == FunctionDictionary.Result.ADDED) {
                dialog.dismiss();
                refresh.run();
            } else {
                // Any failure keeps the editor open with the typed text.
                input.setError(activity.getString(errorMessage(result)));
            }
        });
        input.requestFocus();
        // Selecting the prefilled name lets typing replace it at once, and the keyboard is forced
        // visible below.
        input.selectAll();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Adds a full-width button to content and returns it so its click handler can be wired.
     */
    private static Button action(Activity activity, LinearLayout content, int resource) {
        Button button = UiKit.button(activity, activity.getString(resource));
        content.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return button;
    }

    /**
     * Maps a failed Result to a message; INVALID and any other value fall through to the
     * invalid-name text.
     */
    private static int errorMessage(FunctionDictionary.Result result) {
        if (result == FunctionDictionary.Result.EXISTS) return R.string.function_exists;
        if (result == FunctionDictionary.Result.FULL) return R.string.function_dictionary_full;
        return R.string.function_invalid;
    }
}
