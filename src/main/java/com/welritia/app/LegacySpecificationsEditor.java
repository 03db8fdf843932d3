/*
 * Shows a dialog for editing a fixture's specifications as a grid of name buttons. The first load
 * combines the stored specs with empty placeholders for standard fields that are missing. A saved
 * draft replaces that list completely. Each value edit opens a second dialog. Every keystroke
 * records the unfinished edit as "pending" in the same JSON draft, so both dialogs can be rebuilt
 * after interruption. Save writes the whole map to the store in one call and clears the draft.
 */
package com.welritia.app;

import android.app.Activity;
import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/** Dialog for editing a fixture's specification grid. */
final class LegacySpecificationsEditor {
    private final Activity activity;
    private final FixtureDetailsStore store;
    private final EditorDraftStore drafts;
    private final Consumer<String> changed;

    LegacySpecificationsEditor(Activity activity, FixtureDetailsStore store,
            EditorDraftStore drafts, Consumer<String> changed) {
        this.activity = activity;
        this.store = store;
        this.drafts = drafts;
        this.changed = changed;
    }

    void edit(String folder) {
        FixtureDetailsStore.Snapshot snapshot = store.load(folder);
        String draftKey = "overview:" + folder;
        // One-element arrays let the lambdas below share the draft object and the redraw action.
        JSONObject[] draftRef = { drafts.read(draftKey) };
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        List<LibraryDb.FixtureSpec> legacy = snapshot.specs;
        // Each standard field gets an empty placeholder unless a stored spec already uses its
        // English or older name.
        for (int field : new int[] {
                R.string.ui_weight_c2e60, R.string.ui_power_consumption_0c57e,
                R.string.ui_light_source_9f9fc, R.string.ui_light_output_f9531,
                R.string.ui_zoom_range_cd18c, R.string.ui_color_system_ad6af,
                R.string.ui_gobos_effects_cce87, R.string.ui_control_protocols_13267,
                R.string.ui_ip_rating_2e761, R.string.ui_dimensions_57180,
                R.string.ui_power_input_cea0d
        }) {
            // Checks against the English resource text, whatever the current language, because
            // stored names are compared in that form.
            String english = L10n.forLanguage(activity, "en").getString(field);
            String russianName = LegacySpecNames.name(field);
            boolean exists = false;
            for (LibraryDb.FixtureSpec spec : legacy) {
                if (spec.name.equals(english) || spec.name.equals(russianName)) {
                    exists = true;
                    break;
                }
            }
            // The placeholder key uses the activity's current language.
            if (!exists) values.put(getString(field), "");
        }
        // Stored specs follow the placeholders in their stored order, because LinkedHashMap keeps
        // insertion order.
        for (LibraryDb.FixtureSpec spec : legacy) values.put(spec.name, spec.value);
        JSONObject persisted = draftRef[0].optJSONObject("values");
        if (persisted != null) {
            // A saved draft wins completely: placeholders and stored specs are discarded and the
            // draft's names and values are used as they are.
            values.clear();
            Iterator<String> keys = persisted.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                values.put(key, persisted.optString(key));
            }
        }
        // Copies the whole current map into the draft and writes it. The id -1 marks a draft that
        // is not tied to a single spec.
        Runnable save = () -> {
            put(draftRef[0], "values", new JSONObject(values));
            writeDraft(draftKey, "overview", folder, -1L, draftRef[0]);
        };
        LinearLayout layout = column();
        layout.addView(text(L10n.text(R.string.ui_choose_a_specification_means_filled_in_drafts_ar_fff3c), 12,
                UiKit.MUTED));
        space(layout, 12);
        ChipCloud grid = new ChipCloud(activity);
        layout.addView(grid, lp(-1, -2));
        space(layout, 16);
        // The redraw lambda puts itself into this slot, so each button can pass it on and redraw
        // the grid after an edit.
        Runnable[] show = new Runnable[1];
        show[0] = () -> {
            grid.removeAllViews();
            // Iterates over a copy of the keys, so the map can change while the grid is being
            // rebuilt.
            for (String name : new ArrayList<>(values.keySet())) {
                String value = values.get(name);
                // A check mark marks fields that already have a value.
                Button b = smallButton((value.isEmpty() ? "" : "✓  ") + name);
                b.setMinHeight(dp(48));
                b.setContentDescription(name + ", " + value);
                grid.addView(b, new ViewGroup.LayoutParams(-2, -2));
                b.setOnClickListener(v -> editOverviewValue(name, values, show[0], draftRef[0], save));
            }
            Button custom = smallButton(L10n.text(R.string.ui_custom_specification_b27c4));
            custom.setMinHeight(dp(48));
            grid.addView(custom, new ViewGroup.LayoutParams(-2, -2));
            custom.setOnClickListener(v -> editOverviewValue(null, values, show[0], draftRef[0], save));
        };
        Button done = smallButton(L10n.text(R.string.ui_save_59312));
        layout.addView(done, lp(-1, 48));
        space(layout, 8);
        Button cancel = smallButton(L10n.text(R.string.ui_cancel_0ec75));
        layout.addView(cancel, lp(-1, 48));
        show[0].run();
        Dialog dialog = darkDialog(L10n.text(R.string.ui_fixture_specifications_08213), layout);
        EditorDraftDialogs.protect(activity, dialog, drafts, draftKey);
        cancel.setOnClickListener(v -> EditorDraftDialogs.close(activity, dialog, drafts, draftKey));
        done.setOnClickListener(v -> {
            String error;
            // An edit that is still pending blocks saving. Its dialog is reopened so the user can
            // finish or cancel it first.
            if (draftRef[0].optJSONObject("pending") != null) {
                JSONObject pending = draftRef[0].optJSONObject("pending");
                editOverviewValue(pending.optBoolean("custom") ? null : pending.optString("key"),
                        values, show[0], draftRef[0], save);
                error = L10n.text(R.string.ui_finish_editing_the_specification_first_a5bab);
                toast(error);
                return;
            }
            try {
                // Builds the input in map order. If saving fails, the dialog and the draft stay as
                // they were so the user can retry.
                List<LibraryDb.SpecInput> input = new ArrayList<>();
                for (Map.Entry<String, String> entry : values.entrySet())
                    input.add(new LibraryDb.SpecInput(entry.getKey(), entry.getValue()));
                store.replaceSpecifications(folder, input);
                drafts.clear(draftKey);
                dialog.dismiss();
                changed.accept(folder);
            } catch (Exception e) {
                error = L10n.text(R.string.ui_could_not_save_03d1e) + e.getMessage();
                toast(error);
            }
        });
        JSONObject pending = draftRef[0].optJSONObject("pending");
        // Reopens an interrupted value edit after the main dialog is laid out. It is skipped if
        // the activity is already going away.
        if (pending != null) layout.post(() -> {
            if (!activity.isDestroyed() && !activity.isFinishing())
                editOverviewValue(pending.optBoolean("custom") ? null : pending.optString("key"),
                        values, show[0], draftRef[0], save);
        });
    }

    private void editOverviewValue(String originalName, LinkedHashMap<String, String> values,
            Runnable redraw, JSONObject draft, Runnable persist) {
        JSONObject pending = draft.optJSONObject("pending");
        // The pending edit is restored only for the same target: the custom flag for a new spec,
        // or the same key for an existing one.
        boolean restored = pending != null && (originalName == null
                ? pending.optBoolean("custom")
                : originalName.equals(pending.optString("key")));
        // A null name field means an existing spec whose name cannot be changed; only a new custom
        // spec asks for a name.
        String initialName = originalName == null ? (restored ? pending.optString("name") : "")
                : null;
        // A restored edit takes its value from the draft. Otherwise a new spec starts empty and an
        // existing one starts with its current value.
        String initialValue = restored ? pending.optString("value")
                : originalName == null ? "" : values.get(originalName);

        LinearLayout layout = column();
        EditText nameField = originalName == null
                ? labeledField(layout, L10n.text(R.string.ui_specification_name_694ac), initialName) : null;
        EditText valueField = labeledField(layout, L10n.text(R.string.ui_value_9f0b9), initialValue);
        // Saves the unfinished edit into the draft on each text change, so an interrupted dialog
        // can be rebuilt by `edit`.
        Runnable remember = () -> {
            JSONObject json = json();
            put(json, "key", originalName == null ? "" : originalName);
            put(json, "custom", originalName == null);
            put(json, "name", nameField == null ? originalName : nameField.getText().toString());
            put(json, "value", valueField.getText().toString());
            put(draft, "pending", json);
            persist.run();
        };
        watch(valueField, remember);
        if (nameField != null) watch(nameField, remember);
        space(layout, 8);
        Button done = smallButton(L10n.text(R.string.ui_done_398c7));
        layout.addView(done, lp(-1, 48));
        space(layout, 8);
        Button clear = smallButton(L10n.text(R.string.ui_clear_value_e8d9a));
        layout.addView(clear, lp(-1, 48));
        space(layout, 8);
        Button cancel = smallButton(L10n.text(R.string.ui_cancel_0ec75));
        layout.addView(cancel, lp(-1, 48));
        Dialog dialog = darkDialog(originalName == null ? L10n.text(R.string.ui_new_specification_11c3f) : originalName,
                layout);
        // Touching outside does not close the dialog. Back still cancels it, and the pending edit
        // is kept as a draft.
        dialog.setCanceledOnTouchOutside(false);
        cancel.setOnClickListener(v -> {
            draft.remove("pending");
            persist.run();
            dialog.dismiss();
        });
        // Only a cancel keeps the pending edit. The Cancel button dismisses without firing this
        // listener and first removes it.
        dialog.setOnCancelListener(dialogInterface -> toast(L10n.text(R.string.ui_unfinished_value_saved_as_a_draft_9c75d)));
        // An existing spec keeps its key with an empty value. For a new custom spec only the
        // pending edit is dropped.
        clear.setOnClickListener(v -> { if (originalName != null) values.put(originalName, ""); draft.remove("pending"); persist.run(); redraw.run(); dialog.dismiss(); });
        done.setOnClickListener(v -> {
            String name = originalName == null ? nameField.getText().toString().trim() : originalName;
            if (name.isEmpty()) { nameField.setError(L10n.text(R.string.ui_enter_a_name_629b7)); return; }
            // Only new names are checked for duplicates, and the check ignores case. Example:
            // adding "weight" when "Weight" exists is refused.
            if (originalName == null) for (String key : values.keySet())
                if (key.equalsIgnoreCase(name)) {
                    nameField.setError(L10n.text(R.string.ui_this_specification_already_exists_82b71)); return;
                }
            // The value is trimmed. A new name is added at the end of the map and so appears last
            // in the grid.
            values.put(name, valueField.getText().toString().trim());
            draft.remove("pending");
            persist.run();
            redraw.run();
            dialog.dismiss();
        });
    }

    private LinearLayout column() {
        return UiKit.column(activity);
    }

    private int dp(float value) {
        return UiKit.dp(activity, value);
    }

    private TextView text(String value, int size, int colour) {
        return UiKit.text(activity, value, size, colour);
    }

    private LinearLayout.LayoutParams lp(int width, int height) {
        // Width 1 marks a spacer from `space`, which is never resized for font scale.
        boolean spacer = width==1;
        // Buttons 44–52 dp tall switch to wrap_content when text is scaled above 1.3×, so large
        // text is not clipped.
        if (!spacer && height>=44 && height<=52
                && activity.getResources().getConfiguration().fontScale>1.3f)
            height=-2;
        // Negative sizes pass through as layout constants. Example: lp(-1, 48) at font scale 1.5
        // gives match_parent by wrap_content.
        return new LinearLayout.LayoutParams(width >= 0 ? dp(width) : width, height >= 0 ? dp(height) : height);
    }

    private void space(LinearLayout layout, int height) {
        layout.addView(new View(activity), lp(1, height));
    }

    private Button smallButton(String label) {
        return UiKit.button(activity, label);
    }

    private Dialog darkDialog(String title, LinearLayout layout) {
        return UiKit.dialog(activity, title, layout);
    }

    private String getString(int id) {
        return activity.getString(id);
    }

    private void toast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    private EditText labeledField(LinearLayout layout, String label, String value) {
        return UiKit.labeled(activity, layout, label, value);
    }

    private static JSONObject json() { return new JSONObject(); }

    private static void put(JSONObject json, String name, Object value) {
        // JSONException is rethrown unchecked, so callers inside lambdas need no try block.
        try { json.put(name, value); }
        catch (JSONException e) { throw new IllegalArgumentException(e); }
    }

    private void writeDraft(String key, String kind, String folder, long specId,
            JSONObject value) {
        // A failed draft write only shows a message, so editing can continue without the draft
        // being saved.
        try { drafts.write(key, kind, folder, specId, value); }
        catch (Exception e) {
            toast(L10n.text(R.string.ui_could_not_save_draft_08b35) + e.getMessage());
        }
    }

    private void watch(EditText field, Runnable action) {
        // Fires on every text change, so the draft is written once per edit.
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before,
                    int count) { action.run(); }
            @Override public void afterTextChanged(Editable s) {}
        });
    }
}
