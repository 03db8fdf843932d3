/*
 * Lists a project's saved versions, read through BuilderProjects from a LibraryDb, and lets the
 * user create a named checkpoint or compare, restore, keep or delete a version. Each dialog goes
 * through owned(), which closes it when the activity's window detaches. The refresh runnable
 * rebuilds the list from the database after each create, keep or delete. Restore also clears the
 * project's stored draft and runs the caller's changed callback.
 */
package com.welritia.app;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Date;

final class BuilderVersionsDialog {
    /**
     * Same as the three-argument form, with a no-op callback for dismissal.
     */
    static Dialog owned(Activity a, String title, LinearLayout body) {
        return owned(a, title, body, () -> {});
    }

    static Dialog owned(Activity a, String title, LinearLayout body,
                        Runnable destroyed) {
        Dialog d = UiKit.dialog(a, title, body);
        // The listener sits on the activity's decor view, so when that view detaches from its
        // window (for instance when the activity finishes) the dialog is dismissed with it.
        View root = a.getWindow().getDecorView();
        View.OnAttachStateChangeListener lifecycle =
                new View.OnAttachStateChangeListener() {
                    @Override public void onViewAttachedToWindow(View v) {}
                    @Override public void onViewDetachedFromWindow(View v) {
                        d.dismiss();
                    }
                };
        root.addOnAttachStateChangeListener(lifecycle);
        // Any dismissal, whether by the user or by detach, removes the listener so the decor view
        // stops referring to a closed dialog, then runs destroyed.
        d.setOnDismissListener(x -> {
            root.removeOnAttachStateChangeListener(lifecycle);
            destroyed.run();
        });
        return d;
    }

    static void show(Activity a, String projectKey, Runnable changed) {
        LinearLayout b = UiKit.column(a);
        Dialog d = owned(a,
                a.getString(R.string.project_checkpoints), b);
        LinearLayout list = UiKit.column(a);
        Button create = UiKit.button(a,
                a.getString(R.string.project_checkpoint_create));
        b.addView(create);
        b.addView(list);
        // A one-slot array lets the lambdas built inside refresh call refresh again, which a
        // lambda cannot do through a local that is still being initialized.
        Runnable[] refresh = new Runnable[1];
        refresh[0] = () -> {
            // The list is cleared and rebuilt from a fresh LibraryDb on every run;
            // try-with-resources closes the database afterwards.
            list.removeAllViews();
            try (LibraryDb db = new LibraryDb(a)) {
                java.util.List<BuilderProjects.Version> versions =
                        BuilderProjects.summaries(db, projectKey);
                if (versions.isEmpty()) list.addView(UiKit.text(a,
                        a.getString(R.string.project_no_checkpoints), 13,
                        UiKit.MUTED));
                for (BuilderProjects.Version v : versions) {
                    // An automatic version labelled "Nightly" shows as "Nightly · Auto" followed
                    // by a second line with the short date and time of v.created, read as epoch
                    // milliseconds.
                    Button item = UiKit.button(a, v.label + (v.automatic
                            ? " · " + "Auto" : " · " + "Saved") + "\n"
                            + DateFormat.getDateTimeInstance(DateFormat.SHORT,
                            DateFormat.SHORT).format(new Date(v.created)));
                    LinearLayout.LayoutParams p =
                            new LinearLayout.LayoutParams(-1, -2);
                    p.topMargin = UiKit.dp(a, 8f);
                    list.addView(item, p);
                    item.setOnClickListener(ignored -> {
                        LinearLayout actions = UiKit.column(a);
                        Dialog sheet = owned(a, v.label, actions);
                        Button restore = UiKit.button(a,
                                a.getString(R.string.project_restore));
                        Button delete = UiKit.button(a,
                                a.getString(R.string.ui_delete_86ea3));
                        Button diff = UiKit.button(a, "Compare…");
                        actions.addView(diff);
                        diff.setOnClickListener(v2 -> {
                            // The action sheet closes before the comparison dialog opens.
                            sheet.dismiss();
                            BuilderComparisonDialog.show(a, projectKey, v.id);
                        });
                        actions.addView(restore);
                        // Keep is offered only for automatic versions; afterwards the list is
                        // refreshed so it shows what the database now holds.
                        if (v.automatic) {
                            Button keep = UiKit.button(a, "Keep version");
                            actions.addView(keep);
                            keep.setOnClickListener(v2 -> {
                                try (LibraryDb keepDb = new LibraryDb(a)) {
                                    BuilderProjects.keepVersion(keepDb, projectKey, v.id);
                                    sheet.dismiss(); refresh[0].run();
                                }
                            });
                        }
                        actions.addView(delete);
                        restore.setOnClickListener(v2 ->
                                new ThemeAlertBuilder(a, R.style.LibraryDialogTheme)
                                .setTitle(R.string.project_restore)
                                .setMessage(R.string.project_restore_help)
                                .setNegativeButton(R.string.builder_cancel, null)
                                .setPositiveButton(R.string.project_restore,
                                        (x, y) -> {
                                    try (LibraryDb restoreDb = new LibraryDb(a)) {
                                        BuilderProjects.restore(restoreDb, projectKey, v.id);
                                        // Removes this project's entry from the drafts
                                        // preferences; commit writes synchronously, so the entry
                                        // is gone before changed runs and the caller reloads.
                                        a.getSharedPreferences(
                                                "fixture_builder_drafts_v1", Activity.MODE_PRIVATE)
                                                .edit().remove(projectKey).commit();
                                        // Both the sheet and the list dialog close after a
                                        // restore.
                                        sheet.dismiss(); d.dismiss(); changed.run();
                                    } catch (Exception ex) {
                                        Toast.makeText(a, ex.getMessage(),
                                                Toast.LENGTH_LONG).show();
                                    }
                                }).show());
                        delete.setOnClickListener(v2 ->
                                new ThemeAlertBuilder(a, R.style.LibraryDialogTheme)
                                .setTitle(R.string.ui_delete_86ea3)
                                .setMessage(v.label)
                                .setNegativeButton(R.string.builder_cancel, null)
                                .setPositiveButton(R.string.ui_delete_86ea3,
                                        (x, y) -> {
                                    try (LibraryDb deleteDb = new LibraryDb(a)) {
                                        BuilderProjects.deleteVersion(deleteDb, projectKey, v.id);
                                        // After a deletion only the sheet closes, and the list is
                                        // rebuilt in place.
                                        sheet.dismiss(); refresh[0].run();
                                    }
                                }).show());
                    });
                }
            }
        };
        create.setOnClickListener(v -> {
            LinearLayout f = UiKit.column(a);
            EditText n = UiKit.labeled(a, f,
                    a.getString(R.string.project_checkpoint_name), "");
            n.setHint(R.string.project_checkpoint_name);
            Button save = UiKit.button(a, a.getString(R.string.builder_save));
            f.addView(save);
            Dialog nd = owned(a,
                    a.getString(R.string.project_checkpoint_create), f);
            save.setOnClickListener(x -> {
                try (LibraryDb db = new LibraryDb(a)) {
                    // The typed name goes to checkpoint as entered; on failure the error appears
                    // on the field and the name dialog stays open.
                    BuilderProjects.checkpoint(db, projectKey, n.getText().toString());
                    nd.dismiss(); refresh[0].run();
                } catch (Exception e) { n.setError(e.getMessage()); }
            });
        });
        // Fills the list once; the close button is added afterwards so it sits below the list.
        refresh[0].run();
        Button close = UiKit.button(a, a.getString(R.string.ui_close_4ae50));
        b.addView(close); close.setOnClickListener(x -> d.dismiss());
    }
}
