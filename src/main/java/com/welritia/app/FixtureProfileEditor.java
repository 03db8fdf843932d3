/*
 * Runs the dialogs that edit, create, duplicate and delete fixture profiles, and reports the
 * outcome through Actions. menu() leads to edit() or confirmRemove(). form() builds one dialog for
 * all three edit modes, saves each keystroke as a draft and clears the draft after a successful
 * save. Duplicating runs on a background thread with the form disabled, the orientation locked and
 * a progress dialog shown, and the copying flag blocks new edits and deletes until
 * finishProgress() clears it. Every dialog is registered in dialogs with its fixture id, so
 * deleting a fixture dismisses its open dialogs and close() dismisses them all.
 */
package com.welritia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

final class FixtureProfileEditor implements AutoCloseable {
    interface Actions {
        void changed(String id); void created(String id); void removed(String id);
    }

    private final Activity activity; private final Context context;
    private final FixtureProfiles profiles; private final EditorDraftStore drafts;
    /**
     * Open dialogs mapped to the fixture id they belong to. own() adds each one, and its dismiss
     * listener removes it again. A new-fixture form is registered under an empty id.
     */
    private final Actions actions; private final Map<Dialog, String> dialogs = new LinkedHashMap<>();
    /**
     * progress is set while a copy runs. orientation holds the requested orientation to restore
     * when the copy ends.
     */
    private AlertDialog progress; private int orientation;
    private boolean copying, closed;

    FixtureProfileEditor(Activity activity, LibraryDb db, EditorDraftStore drafts, Actions actions) {
        this.activity = activity; this.context = activity.getApplicationContext();
        this.profiles = new FixtureProfiles(context, db); this.drafts = drafts;
        this.actions = actions;
    }

    /**
     * close() sets closed, so later callbacks, such as the copy thread's result, show nothing.
     */
    private boolean alive() { return !closed && !activity.isDestroyed() && !activity.isFinishing(); }
    boolean busy() { return copying; }

    void menu(String id) {
        if (!alive()) return;
        try {
            profiles.require(id); LinearLayout box = column();
            Dialog dialog = own(UiKit.dialog(activity, L10n.text(R.string.ui_fixture_profile_eba04), box), id);
            String[] labels = {L10n.text(R.string.ui_edit_901be), L10n.text(R.string.ui_duplicate_and_rename_936e6), L10n.text(R.string.ui_delete_fixture_9b56e)};
            // The button index picks the action: 0 edits, 1 duplicates and 2 asks to delete.
            // action is a per-iteration copy of i for the listener.
            for (int i = 0; i < labels.length; i++) {
                Button button = UiKit.button(activity, labels[i]); box.addView(button, size()); space(box, 8);
                int action = i;
                button.setOnClickListener(v -> { dialog.dismiss(); if (action == 2) confirmRemove(id); else edit(id, action == 1); });
            }
        } catch (Exception failure) { toast(failure.getMessage()); }
    }

    void create() { edit(null, false); }

    void edit(String id, boolean duplicate) {
        if (!alive() || copying) return;
        try { form(id == null ? null : profiles.require(id), duplicate); }
        catch (Exception failure) { toast(failure.getMessage()); }
    }

    private void form(LibraryDb.Fixture source, boolean duplicate) {
        // The mode keeps drafts apart: the draft id is profile: or copy: followed by the fixture
        // id, or just create: for a new fixture. This way a copy draft never overwrites the edit
        // draft of the same fixture.
        String mode = source == null ? "create" : duplicate ? "copy" : "profile";
        String id = source == null ? "" : source.id;
        String draftId = mode + ":" + id;
        JSONObject saved = drafts.read(draftId); LinearLayout box = column();
        // A saved draft value wins over the source fixture's value. A new fixture starts empty,
        // and a duplicate's model name defaults to the source name plus the copy suffix.
        EditText maker = UiKit.labeled(activity, box, L10n.text(R.string.ui_manufacturer_5b33c), saved.optString("maker", source == null ? "" : source.maker));
        EditText name = UiKit.labeled(activity, box, L10n.text(R.string.ui_model_93299), saved.optString("name", source == null ? "" : source.name + (duplicate ? L10n.text(R.string.ui_copy_1dc96) : "")));
        EditText tags = UiKit.labeled(activity, box, L10n.text(R.string.ui_tags_comma_separated_95ca3), saved.optString("tags", source == null ? "" : source.tags));
        // Stores all three fields together on every text change, so the draft always reflects the
        // whole form.
        Runnable persist = () -> {
            try { drafts.write(draftId, mode, id, -1L, new JSONObject().put("maker", maker.getText().toString()).put("name", name.getText().toString()).put("tags", tags.getText().toString())); }
            catch (Exception failure) { toast(L10n.text(R.string.ui_could_not_save_draft_08b35) + failure.getMessage()); }
        };
        for (EditText field : new EditText[]{maker, name, tags}) field.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int c, int after) {}
            public void onTextChanged(CharSequence s, int a, int before, int c) { persist.run(); }
            public void afterTextChanged(Editable s) {}
        });
        if (duplicate) { box.addView(UiKit.text(activity, L10n.text(R.string.ui_description_specifications_modes_and_files_will_002d7), 12, UiKit.MUTED)); space(box, 12); }
        Button save = UiKit.button(activity, L10n.text(duplicate ? R.string.ui_create_copy_4c3f1 : source == null ? R.string.ui_create_fixture_1177e : R.string.ui_save_59312));
        box.addView(save, size()); space(box, 8); Button cancel = UiKit.button(activity, L10n.text(R.string.ui_cancel_0ec75)); box.addView(cancel, size());
        Dialog dialog = own(UiKit.dialog(activity, L10n.text(duplicate ? R.string.ui_duplicate_fixture_8606e : source == null ? R.string.ui_new_fixture_e4a49 : R.string.ui_fixture_details_a4264), box), id);
        if (source != null) { RenameInput.keyboard(dialog); RenameInput.select(name, false); }
        EditorDraftDialogs.protect(activity, dialog, drafts, draftId);
        cancel.setOnClickListener(v -> EditorDraftDialogs.close(activity, dialog, drafts, draftId));
        save.setOnClickListener(v -> {
            String fixtureName = name.getText().toString().trim(), fixtureMaker = maker.getText().toString().trim();
            String fixtureTags = tags.getText().toString().trim();
            if (fixtureName.isEmpty()) { name.setError(L10n.text(R.string.ui_enter_a_model_name_8a457)); return; }
            // A duplicate needs a model name that differs from the source by more than letter
            // case.
            if (duplicate && fixtureName.equalsIgnoreCase(source.name)) { name.setError(L10n.text(R.string.ui_enter_a_new_name_6a82f)); return; }
            if (duplicate) { copy(id, fixtureMaker, fixtureName, fixtureTags, draftId, dialog, box); return; }
            try {
                String result = id;
                // Only creation yields a new id; an update reports the existing one.
                if (source == null) result = profiles.create(fixtureMaker, fixtureName, fixtureTags);
                else profiles.update(id, fixtureMaker, fixtureName, fixtureTags);
                drafts.clear(draftId); dialog.dismiss();
                if (source == null) actions.created(result); else actions.changed(result);
            } catch (Exception failure) { toast(L10n.text(R.string.ui_could_not_save_03d1e) + failure.getMessage()); }
        });
    }

    private void copy(String id, String maker, String model, String tags, String draftId, Dialog dialog, LinearLayout box) {
        // The guard stops a second tap from starting another copy. Disabling every child view and
        // making the dialog non-cancelable keeps the form fixed while the thread works.
        if (copying || !alive()) return; copying = true; enable(box, false); dialog.setCancelable(false);
        // Locking the orientation keeps rotation from recreating the activity mid-copy;
        // finishProgress() restores the saved value.
        orientation = activity.getRequestedOrientation(); activity.setRequestedOrientation(
                android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        progress = new ThemeAlertBuilder(activity, R.style.LibraryDialogTheme)
            .setMessage(L10n.text(R.string.ui_copying_fixture_and_files_88180)).setCancelable(false).create(); progress.show();
        // Snapshot of the draft before copying. The thread clears the draft only if the stored
        // draft still matches it, so a draft written meanwhile is kept.
        String beforeCopy = drafts.read(draftId).toString();
        Context background = context; EditorDraftStore draftStore = drafts;
        new Thread(() -> {
            String result = null; Exception failure = null;
            // The thread builds its own LibraryDb and FixtureProfiles from the application
            // context, and try-with-resources closes that database when the copy ends.
            try (LibraryDb database = new LibraryDb(background)) {
                result = new FixtureProfiles(background, database).copy(id, maker, model, tags);
            } catch (Exception error) { failure = error; }
            Exception finalFailure = failure;
            if (finalFailure == null && beforeCopy.equals(draftStore.read(draftId).toString()))
                draftStore.clear(draftId);
            String copiedId = result;
            activity.runOnUiThread(() -> {
                // finishProgress runs before the alive check, so the copying flag is cleared even
                // if the editor was closed meanwhile.
                finishProgress(); if (!alive()) return;
                // On failure the form is re-enabled for another attempt. On success the form
                // closes and the new fixture's id is reported.
                if (finalFailure != null) { enable(box, true); dialog.setCancelable(true);
                    toast(L10n.text(R.string.ui_could_not_save_03d1e) + finalFailure.getMessage()); }
                else { dialog.dismiss(); actions.created(copiedId); }
            });
        }, "profile-copy").start();
    }

    void confirmRemove(String id) {
        if (!alive() || copying) return;
        try {
            profiles.require(id);
            AlertDialog dialog = new ThemeAlertBuilder(activity, R.style.LibraryDialogTheme)
                    .setTitle(L10n.text(R.string.ui_delete_fixture_679c4)).setMessage(L10n.text(R.string.ui_files_will_remain_in_the_file_library_as_unassig_5476a))
                    .setNegativeButton(L10n.text(R.string.ui_cancel_0ec75), null).setPositiveButton(L10n.text(R.string.ui_delete_86ea3), (confirmed, button) -> {
                        // A failed removal shows a toast, leaves the dialogs open and reports
                        // nothing to Actions.
                        try { profiles.remove(id); } catch (Exception failure) { toast(failure.getMessage()); return; }
                        // Dismisses every dialog still open for the removed fixture, such as an
                        // edit form opened from its menu.
                        dismissOwned(id); actions.removed(id);
                    }).create();
            own(dialog, id); dialog.show();
        } catch (Exception failure) { toast(failure.getMessage()); }
    }

    private <T extends Dialog> T own(T dialog, String id) {
        dialogs.put(dialog, id); dialog.setOnDismissListener(dismissed -> dialogs.remove(dialog)); return dialog;
    }

    private void dismissOwned(String id) {
        // Iterates over a copy because each dismiss fires the listener that removes that entry
        // from dialogs.
        for (Map.Entry<Dialog, String> entry : new ArrayList<>(dialogs.entrySet()))
            if (entry.getValue().equals(id)) entry.getKey().dismiss();
    }

    private void finishProgress() {
        // Orientation is restored only when a progress dialog exists, since only copy() saved it.
        // copying is cleared in either case.
        if (progress != null) { progress.dismiss(); progress = null; activity.setRequestedOrientation(orientation); }
        copying = false;
    }

    @Override public void close() {
        // Setting closed first turns alive() false, so work finishing afterwards shows no toast or
        // dialog.
        closed = true; finishProgress();
        for (Dialog dialog : new ArrayList<>(dialogs.keySet())) dialog.dismiss();
        dialogs.clear();
    }

    /**
     * Recurses so every button and field inside the form changes state, not just the container.
     */
    private void enable(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) enable(group.getChildAt(i), enabled);
        }
    }

    private LinearLayout column() { return UiKit.column(activity); }
    /**
     * Width -1 is MATCH_PARENT. Above a 1.3 font scale the height is -2, WRAP_CONTENT, so larger
     * text is not clipped; otherwise it is a fixed 48dp.
     */
    private LinearLayout.LayoutParams size() { return new LinearLayout.LayoutParams(-1, activity.getResources().getConfiguration().fontScale > 1.3f ? -2 : UiKit.dp(activity,48)); }
    /**
     * Adds an empty view, 1 pixel wide, as a vertical gap of the given height in dp.
     */
    private void space(LinearLayout parent, int height) { parent.addView(new View(activity), new LinearLayout.LayoutParams(1, UiKit.dp(activity,height))); }
    private void toast(String message) { if (alive()) Toast.makeText(activity, message, Toast.LENGTH_SHORT).show(); }
}
