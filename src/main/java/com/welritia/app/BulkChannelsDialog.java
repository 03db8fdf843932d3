/*
 * Builds a modal dialog for editing many channel parameters of one fixture mode at once. The user
 * narrows and ticks parameters from a sorted, filterable list and picks an address shift, owner
 * node, default and highlight setting. The dialog previews the resulting changes on a deep copy of
 * the project, then commits the same edit on a background thread. All the listeners share the
 * selected id set, the visible list and the edit object, and selection survives filtering. While
 * the save runs, enabled locks whole view trees.
 */
package com.welritia.app;

import android.app.Activity;
import android.app.Dialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class BulkChannelsDialog {

    /**
     * Receives the saved project on the UI thread after a successful commit; if it throws, both
     * dialogs stay open, are unlocked again and show the error.
     */
    interface Saved {
        void accept(FixtureProject project) throws Exception;
    }

    static void show(
            Activity activity, String projectKey, FixtureProject source, JSONObject mode,
            String node, Saved callback
    ) throws Exception {
        String modeId = mode.getString("id");
        String fingerprint = FixtureProject.fingerprint(mode);
        // A mode with any restriction is refused before any view is built, so read-only modes
        // never reach the editor.
        if (!source.modeRestrictions(mode).isEmpty()) {
            throw new IllegalArgumentException("This imported mode is read-only here.");
        }
        LinearLayout root = UiKit.column(activity);
        Dialog dialog = BuilderVersionsDialog.owned(
                activity, activity.getString(R.string.bulk_title), root);
        // Ticked parameter ids in insertion order; kept across filter changes, so it can hold ids
        // that are currently hidden, and the count always reports all of them.
        Set<String> selected = new LinkedHashSet<>();
        List<JSONObject> visible = FixtureProject.objects(mode.getJSONArray("parameters"));
        // With a non-empty node, only parameters whose node lies under it stay; a parameter whose
        // node can't be read or checked is dropped instead of aborting the dialog.
        visible.removeIf(parameter -> {
            try {
                return !node.isEmpty()
                        && !source.descendant(mode, parameter.getString("node"), node);
            } catch (Exception ignored) {
                return true;
            }
        });
        // Parameters without offsets sort after every real channel.
        visible.sort(Comparator.comparingInt(parameter -> {
            JSONArray offsets = parameter.optJSONArray("offsets");
            // 513 is one past the last universe channel, so an empty offsets array keeps a key
            // above any real offset; e.g. offsets [12, 3] give key 3, while [] gives 513.
            int first = 513;
            for (int index = 0; index < offsets.length(); ++index) {
                first = Math.min(first, offsets.optInt(index));
            }
            return first;
        }));
        // Sorted master list; visible is rebuilt from it on every filter change, so filtered
        // results keep this order.
        List<JSONObject> fixed = new ArrayList<>(visible);
        EditText filter = UiKit.input(activity, activity.getString(R.string.bulk_filter), "");
        root.addView(filter);
        TextView count = UiKit.text(activity, "0 selected", 12, UiKit.MUTED);
        root.addView(count);
        Button all = UiKit.button(activity, activity.getString(R.string.bulk_select_all));
        root.addView(all);
        ListView list = new ListView(activity);
        root.addView(list, new LinearLayout.LayoutParams(-1, UiKit.dp(activity, 220)));
        // Rows are read straight from visible, so every change to that list must be followed by
        // notifyDataSetChanged.
        BaseAdapter adapter = new BaseAdapter() {
            @Override public int getCount() { return visible.size(); }
            @Override public Object getItem(int index) { return visible.get(index); }
            @Override public long getItemId(int index) { return index; }
            // A fresh CheckBox is built for each row instead of reusing the recycled view, and its
            // state is set before the listener is attached, so drawing a row never writes into
            // selected.
            @Override public View getView(int index, View reused, ViewGroup parent) {
                JSONObject parameter = visible.get(index);
                CheckBox item = new CheckBox(activity);
                item.setText(parameter.optString("attribute") + " · "
                        + (parameter.optJSONArray("offsets").length() == 0
                        ? "Virtual" : parameter.optJSONArray("offsets").toString()));
                item.setTextColor(UiKit.TEXT);
                item.setMinHeight(UiKit.dp(activity, 48));
                item.setChecked(selected.contains(parameter.optString("id")));
                item.setOnCheckedChangeListener((view, value) -> {
                    String id = parameter.optString("id");
                    if (value) selected.add(id); else selected.remove(id);
                    count.setText(selected.size() + " selected");
                });
                return item;
            }
        };
        list.setAdapter(adapter);
        // If every visible row is already selected, this deselects those rows; otherwise it
        // selects them all, leaving hidden selections untouched. E.g. 3 visible with 2 ticked
        // selects the third, and a second press clears all 3. With nothing visible, every starts
        // false and the loop adds nothing.
        all.setOnClickListener(view -> {
            boolean every = !visible.isEmpty();
            for (JSONObject parameter : visible) {
                every &= selected.contains(parameter.optString("id"));
            }
            for (JSONObject parameter : visible) {
                String id = parameter.optString("id");
                if (every) selected.remove(id); else selected.add(id);
            }
            adapter.notifyDataSetChanged();
            count.setText(selected.size() + " selected");
        });
        all.setTooltipText(activity.getString(R.string.bulk_filter_help));
        filter.addTextChangedListener(new TextWatcher() {
            // Rebuilds visible from fixed on each keystroke, matching the query against the
            // attribute, the offsets text and the node path; a parameter whose path lookup throws
            // is left out. Selection is not changed, only the list and count.
            @Override public void onTextChanged(CharSequence value, int a, int b, int c) {
                visible.clear();
                for (JSONObject parameter : fixed) {
                    try {
                        if (CatalogSearch.containsTerms(value.toString(), parameter.optString("attribute")
                                + " " + parameter.optJSONArray("offsets") + " "
                                + source.path(mode, parameter.optString("node")))) {
                            visible.add(parameter);
                        }
                    } catch (Exception ignored) { }
                }
                adapter.notifyDataSetChanged();
                count.setText(selected.size() + " selected");
            }
            @Override public void beforeTextChanged(CharSequence value, int a, int b, int c) { }
            @Override public void afterTextChanged(Editable value) { }
        });
        // Settings shared by the option buttons and the preview: shift starts at 0, default and
        // highlight at Keep, and an empty owner is what the Keep owner choice stores.
        JSONObject edit = new JSONObject().put("shift", 0).put("default", "Keep")
                .put("highlight", "Keep").put("owner", "");
        EditText shift = UiKit.labeled(activity, root,
                activity.getString(R.string.bulk_shift), "0");
        shift.setInputType(InputType.TYPE_CLASS_TEXT);
        BuilderInput.suggestion(shift, true);
        Button owner = UiKit.button(activity, activity.getString(R.string.bulk_keep_owner));
        root.addView(owner);
        // Opens a new picker dialog on each press; Keep clears owner, while a node choice stores
        // its id and shows its path and label on the button.
        owner.setOnClickListener(view -> {
            LinearLayout picker = UiKit.column(activity);
            Dialog ownerDialog = BuilderVersionsDialog.owned(
                    activity, activity.getString(R.string.builder_owner), picker);
            Button keep = UiKit.button(activity, activity.getString(R.string.bulk_keep_owner));
            picker.addView(keep);
            keep.setOnClickListener(inner -> {
                try {
                    edit.put("owner", "");
                    owner.setText(R.string.bulk_keep_owner);
                    ownerDialog.dismiss();
                } catch (Exception error) {
                    Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
            EditText search = UiKit.input(activity,
                    activity.getString(R.string.builder_search_nodes), "");
            picker.addView(search);
            ScrollView scroll = new ScrollView(activity);
            picker.addView(scroll, new LinearLayout.LayoutParams(-1, UiKit.dp(activity, 280)));
            LinearLayout nodes = UiKit.column(activity);
            scroll.addView(nodes);
            // Clears and redraws the node buttons in the order orderedNodes returns, keeping those
            // whose path and label match the search; a lookup failure stops the redraw with a
            // toast, leaving the buttons drawn so far.
            Runnable draw = () -> {
                nodes.removeAllViews();
                try {
                    for (JSONObject item : source.orderedNodes(mode)) {
                        String id = item.getString("id");
                        String text = source.path(mode, id) + " · " + item.getString("label");
                        if (!CatalogSearch.containsTerms(search.getText().toString(), text)) {
                            continue;
                        }
                        Button choice = UiKit.button(activity, text);
                        nodes.addView(choice);
                        choice.setOnClickListener(done -> {
                            try {
                                edit.put("owner", id);
                                owner.setText(text);
                                ownerDialog.dismiss();
                            } catch (Exception error) {
                                Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } catch (Exception error) {
                    Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show();
                }
            };
            search.addTextChangedListener(new TextWatcher() {
                @Override public void onTextChanged(CharSequence value, int a, int b, int c) {
                    draw.run();
                }
                @Override public void beforeTextChanged(CharSequence value, int a, int b, int c) { }
                @Override public void afterTextChanged(Editable value) { }
            });
            // Drawn once up front, since the watcher only fires on later edits.
            draw.run();
        });
        Button fill = UiKit.button(activity, "Default: Keep");
        root.addView(fill);
        fill.setOnClickListener(view -> {
            try {
                // Steps to whichever of Keep, 0, 50 or 100 CycleChoice.next returns; the label
                // gets a % suffix for every choice but Keep.
                String next = CycleChoice.next(edit.optString("default"),
                        "Keep", "0", "50", "100");
                edit.put("default", next);
                fill.setText("Default: " + next + (next.equals("Keep") ? "" : "%"));
            } catch (Exception error) {
                Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
        Button lamp = UiKit.button(activity, "Highlight: Keep");
        root.addView(lamp);
        lamp.setOnClickListener(view -> {
            try {
                String next = CycleChoice.next(edit.optString("highlight"),
                        "Keep", "None", "0", "100");
                edit.put("highlight", next);
                // Only 0 and 100 are shown as percentages; Keep and None get no suffix.
                lamp.setText("Highlight: " + next + (
                        next.equals("0") || next.equals("100") ? "%" : ""));
            } catch (Exception error) {
                Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
        Button preview = UiKit.button(activity, activity.getString(R.string.bulk_preview));
        root.addView(preview);
        preview.setOnClickListener(view -> {
            try {
                // An empty shift is rejected here rather than read as 0.
                if (shift.getText().toString().trim().isEmpty()) {
                    throw new IllegalArgumentException("Enter an address shift, or 0 to keep addresses");
                }
                // Integer.parseInt accepts a leading sign, so a shift such as -10 is taken;
                // non-integer text throws NumberFormatException, which lands in the toast below.
                edit.put("shift", Integer.parseInt(shift.getText().toString().trim()));
                // The edit and the selected ids are copied here, and these copies serve both the
                // preview and the commit, so later clicks in the main dialog can't change what
                // this review saves.
                JSONObject editCopy = new JSONObject(edit.toString());
                List<String> targetIds = new ArrayList<>(selected);
                // The project is deep-copied by reserializing its JSON, so whatever
                // BulkChannelEdit.apply does to the copy while listing changes leaves source
                // untouched.
                FixtureProject proposedProject = new FixtureProject(
                        new JSONObject(source.data.toString()));
                JSONObject proposedMode = FixtureProject.find(proposedProject.modes(), modeId);
                List<String> changes = BulkChannelEdit.apply(
                        proposedProject, proposedMode, targetIds, editCopy);
                LinearLayout review = UiKit.column(activity);
                TextView changeText = UiKit.text(
                        activity, String.join("\n\n", changes), 13, UiKit.TEXT);
                changeText.setTextIsSelectable(true);
                review.addView(changeText);
                Button apply = UiKit.button(activity, activity.getString(R.string.bulk_apply));
                review.addView(apply);
                Dialog reviewDialog = BuilderVersionsDialog.owned(
                        activity, activity.getString(R.string.bulk_preview), review);
                // Both dialogs are locked (views disabled, not cancelable) before the worker
                // starts, so nothing can be edited or dismissed mid-save; every failure path
                // unlocks them again.
                apply.setOnClickListener(inner -> {
                    enabled(review, false);
                    enabled(root, false);
                    reviewDialog.setCancelable(false);
                    dialog.setCancelable(false);
                    new Thread(() -> {
                        try {
                            // The commit gets the mode id, the fingerprint taken when the dialog
                            // opened and a label for the pre-edit state, and reapplies the same
                            // edit to its own draft instead of saving the preview copy.
                            FixtureProject saved = BuilderChanges.commit(
                                    activity.getApplicationContext(), projectKey, modeId, fingerprint,
                                    "Before bulk edit",
                                    (draft, draftMode) -> BulkChannelEdit.apply(
                                            draft, draftMode, targetIds, editCopy));
                            activity.runOnUiThread(() -> {
                                // Results and errors posted after the activity is destroyed are
                                // dropped.
                                if (activity.isDestroyed()) return;
                                try {
                                    // The callback runs before the dialogs close, so if it throws,
                                    // neither is dismissed.
                                    callback.accept(saved);
                                    reviewDialog.dismiss();
                                    dialog.dismiss();
                                } catch (Exception error) {
                                    enabled(review, true);
                                    enabled(root, true);
                                    reviewDialog.setCancelable(true);
                                    dialog.setCancelable(true);
                                    Toast.makeText(activity, error.getMessage(),
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        } catch (Exception error) {
                            activity.runOnUiThread(() -> {
                                if (activity.isDestroyed()) return;
                                enabled(review, true);
                                enabled(root, true);
                                reviewDialog.setCancelable(true);
                                dialog.setCancelable(true);
                                Toast.makeText(activity, error.getMessage(),
                                        Toast.LENGTH_LONG).show();
                            });
                        }
                    }, "bulk-channel-edit").start();
                });
            } catch (Exception error) {
                Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
        Button cancel = UiKit.button(activity, activity.getString(R.string.builder_cancel));
        root.addView(cancel);
        cancel.setOnClickListener(view -> dialog.dismiss());
    }

    /**
     * Sets the flag on the view and recursively on each child present at call time, so locking
     * root also locks its buttons, inputs and the list's current rows.
     */
    static void enabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); ++index) {
                enabled(((ViewGroup) view).getChildAt(index), enabled);
            }
        }
    }
}
