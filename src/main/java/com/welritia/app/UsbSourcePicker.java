/*
 * Shows a dialog that lets the user pick a source, either a library file or a builder project,
 * from LibraryDb. One LibraryWork task reads the database in the background. When it finishes, its
 * rows fill sources, loaded is set and render runs. render rebuilds the list for the active tab
 * and search text, entirely in memory, and runs again on every tab click and keystroke. Tapping a
 * row dismisses the dialog and reports either a file id or a project key. The dialog's dismiss
 * hook detaches the task listener kept in owner.
 */
package com.welritia.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONObject;

/** Dialog for choosing a library file or builder project as a source; the list loads in the background. */
final class UsbSourcePicker {
    /**
     * Only one argument is meaningful per call; the other keeps Source's default, -1 or "".
     */
    interface Chosen { void choose(long fileId, String projectKey); }

    static void show(Activity activity, Chosen chosen) {
        // Opens on the library tab with no inspection filter.
        show(activity, "Select export source", false, false, chosen);
    }

    static void show(Activity activity, String title, boolean startOnProjects,
                     boolean inspectableOnly, Chosen chosen) {
        LinearLayout modes = UiKit.row(activity);
        Button library = UiKit.button(activity, "Library files");
        Button projects = UiKit.button(activity, "Projects");
        if (!startOnProjects) library.setText(R.string.ui_files_cdea6);
        LinearLayout.LayoutParams modeParams =
                new LinearLayout.LayoutParams(0, -2, 1);
        modeParams.rightMargin = UiKit.dp(activity, 8);
        modes.addView(projects, modeParams);
        modes.addView(library, new LinearLayout.LayoutParams(0, -2, 1));

        EditText search = UiKit.input(activity, "Search sources", "");
        SearchResultsList list = new SearchResultsList(activity);
        list.setTag("library_source_results");
        LinearLayout source = UiKit.column(activity);
        source.addView(modes);
        LinearLayout.LayoutParams searchParams =
                new LinearLayout.LayoutParams(-1, -2);
        searchParams.topMargin = UiKit.dp(activity, 12);
        searchParams.bottomMargin = UiKit.dp(activity, 8);
        source.addView(search, searchParams);
        source.addView(list, new LinearLayout.LayoutParams(
                -1, UiKit.dp(activity, 280)));
        // One-element arrays give the lambdas shared mutable state. owner is filled only after
        // listen returns, and the dismiss hook detaches whatever it holds then.
        AutoCloseable[] owner = {null};
        Dialog dialog = BuilderVersionsDialog.owned(activity, title, source,
                () -> LibraryWork.detach(owner[0]));
        List<Source> sources = new ArrayList<>();
        boolean[] project = {startOnProjects};
        boolean[] loaded = {false};
        Runnable render = () -> {
            List<SearchResultsList.Item> rows = new ArrayList<>();
            if (loaded[0]) {
                for (Source item : sources) {
                    // A source counts as a project when its key is non-empty; rows of the kind not
                    // on the active tab are skipped.
                    if (project[0] != !item.project.isEmpty()) continue;
                    // Search terms are matched against title and detail together, so "ABC 3" could
                    // match a title "ABC" with detail "3".
                    if (!CatalogSearch.containsTerms(search.getText().toString(),
                            item.title + " " + item.detail)) continue;
                    rows.add(new SearchResultsList.Item(2, 8, old -> {
                        Button row = old instanceof Button
                                ? (Button) old : UiKit.button(activity, "");
                        row.setText(activity.getString(R.string.library_source_item,
                                item.title, item.detail));
                        row.setMaxLines(3);
                        row.setOnClickListener(v -> {
                            dialog.dismiss();
                            chosen.choose(item.file, item.project);
                        });
                        return row;
                    }));
                }
            }
            // A single placeholder row is shown: "Loading…" before the task returns, and "No
            // matching sources" after it returns empty.
            if (rows.isEmpty()) {
                rows.add(SearchResultsList.text(activity,
                        loaded[0] ? "No matching sources" : "Loading…", false));
            }
            list.rows(rows);
            UiKit.tabState(library, !project[0]);
            UiKit.tabState(projects, project[0]);
        };
        library.setOnClickListener(v -> { project[0] = false; render.run(); });
        projects.setOnClickListener(v -> { project[0] = true; render.run(); });
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { render.run(); }
            @Override public void afterTextChanged(Editable s) {}
        });
        Context application = activity.getApplicationContext();
        // A random UUID gives each dialog its own task name, and the background work uses the
        // application context rather than the Activity.
        LibraryWork.Task task = LibraryWork.start("library-sources:" + UUID.randomUUID(), () -> {
            try (LibraryDb db = new LibraryDb(application)) {
                List<Source> rows = new ArrayList<>();
                for (LibraryDb.LocalFile file : db.allFiles()) {
                    // && binds before ||. When starting on projects, files outside the "Libraries"
                    // group are dropped, and with inspectableOnly, files failing inspectable are
                    // dropped too.
                    if (startOnProjects && !FileKinds.group(file).equals("Libraries")
                            || inspectableOnly && !inspectable(application, file)) {
                        continue;
                    }
                    Source row = new Source();
                    row.file = file.id;
                    row.title = file.displayName;
                    row.detail = FileKinds.group(file);
                    rows.add(row);
                }
                // Every builder project is added whatever the flags are; title and detail come
                // from its parsed LibraryIdentity.
                for (String key : db.builderProjectKeys()) {
                    FixtureProject item = new FixtureProject(new JSONObject(
                            db.builderProject(key)));
                    LibraryIdentity identity = LibraryIdentity.from(item);
                    Source row = new Source();
                    row.project = key;
                    row.title = identity.title();
                    row.detail = identity.maker + " · " + identity.status;
                    rows.add(row);
                }
                return rows;
            }
        }, true);
        owner[0] = task.listen((Consumer<LibraryWork.Result>) result -> {
            // Results that arrive after the dialog is dismissed or the Activity is destroyed are
            // ignored.
            if (!dialog.isShowing() || activity.isDestroyed()) return;
            if (result.error != null) {
                list.message(result.error.getMessage());
            } else {
                // The unchecked cast relies on the task above returning its List of Source.
                sources.addAll((Collection<Source>) result.value);
                loaded[0] = true;
                render.run();
            }
        });
        render.run();
    }

    private static boolean inspectable(Context context, LibraryDb.LocalFile file)
            throws IOException {
        // A file qualifies only if it can be opened as a builder project and its stored copy
        // exists under files/library. It must also be GDTF or begin with a prefix containing both
        // "<GMA3" and "<FixtureType".
        if (!BuilderProjects.canOpen(file)) return false;
        File stored = new File(new File(context.getFilesDir(), "library"), file.storedName);
        if (!stored.isFile()) return false;
        if (GdtfImport.isGdtf(file)) return true;
        String head = FileKinds.prefix(stored);
        return head.contains("<GMA3") && head.contains("<FixtureType");
    }

    static final class Source {
        /**
         * -1 marks a project source and "" marks a file source, which is what render's tab test
         * reads.
         */
        long file = -1L;
        String project = "";
        String title;
        String detail;
    }
}
