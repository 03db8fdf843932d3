/*
 * Keeps per-user manual bookmarks in a private SharedPreferences store, where each key is a manual
 * topic and each value is the bookmark title. show builds a dialog with an add button, shown only
 * for valid topics, and a list that renderRows rebuilds from the store every time it changes. edit
 * opens a naming dialog that writes synchronously and then calls back to re-render. Opening a row
 * dismisses the dialog before handing its topic to the caller.
 */
package com.welritia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.InputFilter;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

final class ManualBookmarks {
    static final String STORE = "ma3_manual_bookmarks";
    private static final int TITLE_LIMIT = 120;
    /**
     * Counts every key in the store, including entries that renderRows hides.
     */
    private static final int MAX_BOOKMARKS = 256;
    private final Activity host;
    private final SharedPreferences prefs;
    ManualBookmarks(Activity host) {
        this.host = host; prefs = host.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }
    void show(String topic, String currentTitle, Consumer<String> onOpen) {
        LinearLayout content = UiKit.column(host); Button add = UiKit.button(host, "Bookmark this chapter");
        // The add button is only shown for a valid topic, but its click listener is still attached
        // below.
        if (valid(topic)) content.addView(add); LinearLayout rows = UiKit.column(host); content.addView(rows);
        Dialog owner = UiKit.dialog(host, "Bookmarks", content);
        Runnable render = () -> renderRows(rows, chosen -> {
            owner.dismiss(); onOpen.accept(chosen); });
        add.setOnClickListener(view -> {
            // Read through getAll so a non-string value under this key counts as no bookmark
            // rather than throwing ClassCastException from getString.
            Object saved = prefs.getAll().get(topic); String current = saved instanceof String
                    ? (String) saved : null;
            edit(topic, current != null ? current : defaultTitle(topic, currentTitle),
                    current != null ? "Rename bookmark" : "New bookmark", render);
        });
        render.run();
    }

    private void renderRows(LinearLayout rows, Consumer<String> onOpen) {
        rows.removeAllViews(); List<Map.Entry<String, ?>> saved = new ArrayList<>(prefs.getAll().entrySet());
        // Hides keys that are not valid topics, non-string values and blank titles, without
        // deleting them.
        saved.removeIf(entry -> !valid(entry.getKey()) || !(entry.getValue() instanceof String)
                || ((String) entry.getValue()).trim().isEmpty());
        // Sorted by title ignoring case, with the topic key breaking ties so equal titles keep a
        // stable order.
        Collections.sort(saved, Comparator.comparing((Map.Entry<String, ?> entry) -> (String) entry.getValue(),
                String.CASE_INSENSITIVE_ORDER).thenComparing(Map.Entry::getKey));
        if (saved.isEmpty()) { TextView empty = UiKit.text(host, "No bookmarks yet.", 14, UiKit.MUTED);
            empty.setPadding(0, dp(12), 0, dp(4)); rows.addView(empty); return; }
        for (Map.Entry<String, ?> entry : saved) {
            String topic = entry.getKey(); String title = (String) entry.getValue();
            LinearLayout row = UiKit.row(host); row.setBackground(UiKit.feedback(host, UiKit.PANEL2));
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
            rowParams.topMargin = dp(8); rows.addView(row, rowParams); LinearLayout text = UiKit.column(host);
            text.setGravity(Gravity.CENTER_VERTICAL); text.setMinimumHeight(dp(48));
            text.setPadding(dp(12), dp(8), dp(4), dp(8));
            TextView label = UiKit.text(host, title, 15, UiKit.TEXT); text.addView(label);
            text.addView(UiKit.text(host, "grandMA3 " + Ma3ManualActivity.manualVersion(topic), 12, UiKit.MUTED));
            row.addView(text, new LinearLayout.LayoutParams(0, -2, 1)); text.setTag("manual_bookmark:" + topic);
            text.setFocusable(true); text.setOnClickListener(v -> onOpen.accept(topic));
            Button menu = UiKit.icon(host, R.drawable.ic_more, "Options for " + title);
            // The one-element array holds the re-render action that both the Rename and Remove
            // menu items run after a change.
            UiKit.addAction(row, menu); Runnable[] refresh = new Runnable[1];
            refresh[0] = () -> renderRows(rows, onOpen);
            menu.setOnClickListener(view -> {
                PopupMenu popup = new PopupMenu(host, menu);
                popup.getMenu().add("Rename").setOnMenuItemClickListener(action -> {
                    edit(topic, title, "Rename bookmark", refresh[0]); return true; });
                popup.getMenu().add("Remove").setOnMenuItemClickListener(action -> {
                    // commit writes synchronously and reports success, so the list is rebuilt only
                    // when the removal was saved.
                    if (prefs.edit().remove(topic).commit()) refresh[0].run();
                    else toast("Could not remove the bookmark."); return true; });
                popup.show();
            });
        }
    }
    private void edit(String topic, String current, String title, Runnable onChanged) {
        LinearLayout content = UiKit.column(host);
        EditText input = UiKit.labeled(host, content, "Bookmark name", current);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(TITLE_LIMIT)});
        input.selectAll();
        // Save is given no listener here and replaced after show, so a failed check keeps the
        // dialog open instead of closing it.
        AlertDialog dialog = new ThemeAlertBuilder(host, R.style.LibraryDialogTheme).setTitle(title)
                .setView(content).setNegativeButton("Cancel", null).setPositiveButton("Save", null).show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(save -> {
            String value = input.getText().toString().trim();
            if (value.isEmpty()) { input.setError("Enter a name"); return; }
            // The limit only blocks new topics; renaming an existing bookmark works even when the
            // store is full.
            if (!prefs.contains(topic) && prefs.getAll().size() >= MAX_BOOKMARKS) {
                toast("Bookmark list is full."); return; }
            if (!prefs.edit().putString(topic, value).commit()) {
                toast("Could not save the bookmark."); return; }
            dialog.dismiss(); onChanged.run();
        });
    }
    /**
     * A topic must be non-null, at most 2048 characters and accepted by Ma3ManualActivity.isTopic.
     */
    private static boolean valid(String topic) {
        return topic != null && topic.length() <= 2048
                && Ma3ManualActivity.isTopic(topic);
    }
    /**
     * Without a usable title, the last path segment is used, e.g. ".../Patch_Setup.html" gives
     * "Patch Setup"; the result is cut to TITLE_LIMIT characters.
     */
    private static String defaultTitle(String topic, String title) {
        if (title == null || title.trim().isEmpty())
            title = Uri.parse(topic).getLastPathSegment()
                    .replaceFirst("\\.html$", "").replace('_', ' ');
        return title.substring(0, Math.min(title.length(), TITLE_LIMIT));
    }
    private void toast(String message) { Toast.makeText(host, message, Toast.LENGTH_SHORT).show(); }
    private int dp(int value) { return UiKit.dp(host, value); }
}
