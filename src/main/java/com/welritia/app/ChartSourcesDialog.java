/*
 * Shows a dialog for choosing which library (builder project) a fixture chart uses, and a second
 * dialog for importing one of the fixture's attached XML or GDTF files as that library. show loads
 * projects, importable files and the current selection on a background thread, then rebuilds a
 * filtered button list on the UI thread whenever the search text or the "show all" toggle changes.
 * Choosing a project writes it through ChartSources.set and runs the changed callback. Importing
 * runs ChartSources.selectFile on its own thread while both dialogs are locked, and closes both
 * only on success.
 */
package com.welritia.app;

import android.app.Activity;
import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class ChartSourcesDialog {
    /**
     * The dialog appears at once with a loading line, and the background thread fills it later.
     * changed runs after a selection or import succeeds; create runs after the dialog closes when
     * "Create library…" is chosen.
     */
    static void show(Activity activity, String key, Runnable changed, Runnable create) {
        LinearLayout dialogView = UiKit.column(activity);
        dialogView.addView(UiKit.text(activity, "Choose the library used by DMX Chart and Builder. Attaching a file does not change this selection.", 13, UiKit.MUTED));
        EditText search = UiKit.labeled(activity, dialogView, "Search libraries", "");
        LinearLayout results = UiKit.column(activity);
        dialogView.addView(results);
        Dialog dialog = UiKit.dialog(activity, "Active library", dialogView);
        results.addView(UiKit.text(activity, "Loading libraries…", 13, UiKit.MUTED));
        new Thread(() -> {
            // The database is closed once loading ends, so the UI-thread code below works only on
            // the lists and flags captured here and opens a new connection for each write.
            try (LibraryDb db = new LibraryDb(activity.getApplicationContext())) {
                List<BuilderProjectSummary> projects = BuilderProjectSummary.load(db);
                List<LibraryDb.LocalFile> files = new ArrayList<>();
                // Only attached files that BuilderProjects.canOpen accepts are offered for import.
                for (LibraryDb.LocalFile file : db.files(key)) if (BuilderProjects.canOpen(file)) files.add(file);
                String active = ChartSources.key(db, key);
                boolean owned = db.hasBuilderProject(key);
                Set<String> linked = new HashSet<>();
                // A project counts as linked when its key is the fixture key, when it is the
                // active library, or when the fixture owns its builder file.
                for (BuilderProjectSummary project : projects)
                    if (project.key.equals(key) || project.key.equals(active) || key.equals(db.builderFileOwnerForProject(project.key)))
                        linked.add(project.key);
                // Active library first, then linked ones, then the rest
                projects.sort(Comparator.comparingInt(project -> project.key.equals(active) ? 0
                        : linked.contains(project.key) ? 1 : 2));
                activity.runOnUiThread(() -> {
                    // The load can finish after the user has closed the dialog or left the
                    // activity, and touching the views then would be pointless or unsafe.
                    if (activity.isDestroyed() || activity.isFinishing() || !dialog.isShowing()) return;
                    // One-element arrays let the lambdas change the toggle and let fill call
                    // itself again after the toggle flips.
                    boolean[] showAll = new boolean[1];
                    Runnable[] fill = new Runnable[1];
                    fill[0] = () -> {
                        results.removeAllViews();
                        int count = 0;
                        for (BuilderProjectSummary project : projects) {
                            // Until "Show all" is pressed, unlinked projects are hidden even when
                            // they match the search.
                            if (!showAll[0] && !linked.contains(project.key)) continue;
                            if (!CatalogSearch.containsTerms(search.getText().toString(),
                                    project.title() + " " + project.maker + " " + project.detail)) continue;
                            add(activity, results, project.title() + "\n" + project.detail
                                    + (project.key.equals(active) ? " · Active" : "")
                                    + (project.activeCount > 1 ? " · Shared by " + project.activeCount + " fixtures" : ""), () -> {
                                // The write runs on the UI thread. Checking hasBuilderProject
                                // again catches a library removed since loading, and any failure
                                // is toasted while the dialog stays open.
                                try (LibraryDb writer = new LibraryDb(activity)) {
                                    if (!writer.hasBuilderProject(project.key)) throw new IllegalStateException("Library no longer exists");
                                    ChartSources.set(writer, new ChartSources.Source(key, project.key, "", project.title()));
                                    dialog.dismiss();
                                    changed.run();
                                } catch (Exception e) { Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show(); }
                            });
                            count++;
                        }
                        // The empty message depends on the toggle: in linked-only mode it points
                        // the user to "Show all" or to importing.
                        if (count == 0) results.addView(UiKit.text(activity,
                                showAll[0] ? "No libraries match" : "No linked libraries. Show all or import a file.", 13, UiKit.MUTED));
                        // The toggle appears only when some projects are unlinked. For example, 5
                        // projects with 2 linked show it, but 3 with 3 linked do not.
                        if (projects.size() > linked.size())
                            add(activity, results, showAll[0] ? "Show linked only" : "Show all libraries", () -> {
                                showAll[0] = !showAll[0];
                                fill[0].run();
                            });
                        // "Create library…" is offered only when the fixture key has no builder
                        // project of its own.
                        if (!owned) add(activity, results, "Create library…", () -> {
                            dialog.dismiss();
                            create.run();
                        });
                        add(activity, results, "Import XML / GDTF…",
                                () -> importFiles(activity, dialogView, dialog, key, files, changed));
                    };
                    // The search listener is attached only after loading. Text typed earlier is
                    // still applied, because fill reads the field each time it runs.
                    search.addTextChangedListener(new TextWatcher() {
                        @Override public void afterTextChanged(Editable value) {}
                        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                        @Override public void onTextChanged(CharSequence s, int start, int before, int count) { fill[0].run(); }
                    });
                    fill[0].run();
                });
            } catch (Exception e) {
                // On a load failure the exception message replaces the loading line, unless the
                // dialog or activity is already gone.
                activity.runOnUiThread(() -> {
                    if (activity.isDestroyed() || activity.isFinishing() || !dialog.isShowing()) return;
                    results.removeAllViews();
                    results.addView(UiKit.text(activity, e.getMessage(), 13, UiKit.MUTED));
                });
            }
        }, "active-libraries").start();
    }

    /**
     * Opens a second dialog over the first. The file list comes from show's background load and is
     * not refreshed here.
     */
    private static void importFiles(Activity activity, LinearLayout parent, Dialog parentDialog, String key,
                                    List<LibraryDb.LocalFile> files, Runnable changed) {
        LinearLayout container = UiKit.column(activity);
        container.addView(UiKit.text(activity, "Import an attached file as a working library and use it for this chart. Original files stay unchanged.", 13, UiKit.MUTED));
        EditText search = UiKit.labeled(activity, container, "Search files", "");
        LinearLayout results = UiKit.column(activity);
        container.addView(results);
        Dialog listDialog = UiKit.dialog(activity, "Import XML / GDTF", container);
        Runnable fill = () -> {
            results.removeAllViews();
            int count = 0;
            for (LibraryDb.LocalFile file : files) {
                if (!CatalogSearch.containsTerms(search.getText().toString(), file.displayName)) continue;
                count++;
                add(activity, results, (GdtfImport.isGdtf(file) ? "GDTF · " : "XML · ") + file.displayName, () -> {
                    Runnable run = () -> {
                        // While an import runs, every view in this dialog is disabled and neither
                        // dialog can be cancelled, so a second import or a dismiss cannot start
                        // mid-write.
                        enable(container, false);
                        listDialog.setCancelable(false); parentDialog.setCancelable(false);
                        new Thread(() -> {
                            try (LibraryDb writer = new LibraryDb(activity.getApplicationContext())) {
                                // The import runs off the UI thread under its own connection. Both
                                // dialogs are closed and changed runs only after it returns
                                // without throwing.
                                ChartSources.selectFile(activity.getApplicationContext(), writer, key, file);
                                activity.runOnUiThread(() -> {
                                    if (activity.isDestroyed() || activity.isFinishing()) return;
                                    listDialog.dismiss(); parentDialog.dismiss(); changed.run();
                                });
                            } catch (Exception e) {
                                activity.runOnUiThread(() -> {
                                    if (activity.isDestroyed() || activity.isFinishing()) return;
                                    // On failure the controls and cancelability are restored so
                                    // the user can pick another file, and the error message is
                                    // toasted.
                                    enable(container, true); listDialog.setCancelable(true); parentDialog.setCancelable(true);
                                    Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
                                });
                            }
                        }, "import-active-library").start();
                    };
                    // GDTF files first go through GdtfImport.confirm, which is handed the import
                    // to run; XML files import at once.
                    if (GdtfImport.isGdtf(file)) GdtfImport.confirm(activity, run); else run.run();
                });
            }
            // With no files attached the message asks the user to add one, and otherwise it
            // reports that the search matched nothing.
            if (count == 0)
                results.addView(UiKit.text(activity, files.isEmpty() ? "Add an XML or GDTF in this fixture’s Files tab first." : "No matching files",
                        13, UiKit.MUTED));
        };
        search.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s,int a,int b,int c){} public void onTextChanged(CharSequence s,int a,int b,int c){fill.run();} public void afterTextChanged(Editable e){}});
        fill.run();
    }

    /**
     * Appends a full-width, wrap-height button with left-aligned 13sp text and an 8dp top gap that
     * runs action on click.
     */
    private static void add(Activity activity, LinearLayout parent, String text, Runnable action) {
        Button button = UiKit.button(activity, text);
        button.setTextSize(13); button.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.topMargin = UiKit.dp(activity, 8);
        parent.addView(button, p);
        button.setOnClickListener(view -> action.run());
    }

    /**
     * Sets the enabled state on the view and, recursively, on every descendant, because disabling
     * a ViewGroup alone leaves its children clickable.
     */
    private static void enable(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            enable(((ViewGroup) view).getChildAt(i), enabled);
    }
}
