/*
 * Shows a dialog that compares two states of one builder project, each either the current project
 * or a saved version. Two buttons pick the sides; compute then runs a comparison on a single
 * background thread and replaces the list rows on the UI thread. Shared one-element arrays hold
 * the running future, a version token, a closed flag and the selected ids. Each compute bumps the
 * token and cancels the previous task, and a result is dropped unless its token is still current.
 * Detaching the content marks the dialog closed, invalidates the token and shuts the worker down.
 */
package com.welritia.app;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.IntConsumer;

final class BuilderComparisonDialog {
    static void show(Activity activity, String projectId, String preferred) {
        var content = UiKit.column(activity);
        var choices = UiKit.row(activity);
        var from = UiKit.button(activity, "From");
        var to = UiKit.button(activity, "To");
        from.setMaxLines(2);
        to.setMaxLines(2);
        from.setEllipsize(TextUtils.TruncateAt.END);
        to.setEllipsize(TextUtils.TruncateAt.END);
        // Width 0 with weight 1 splits the row equally between the two buttons, and -2 gives them
        // wrap-content height.
        var left = new LinearLayout.LayoutParams(0, -2, 1);
        left.rightMargin = UiKit.dp(activity, 8);
        choices.addView(from, left);
        choices.addView(to, new LinearLayout.LayoutParams(0, -2, 1));
        content.addView(choices);
        var status = UiKit.text(activity, "", 12, UiKit.MUTED);
        content.addView(status);
        var list = new SearchResultsList(activity);
        content.addView(list, new LinearLayout.LayoutParams(
                -1, UiKit.dp(activity, 340)));
        BuilderVersionsDialog.owned(activity, activity.getString(
                R.string.comparison_title), content);
        var worker = Executors.newSingleThreadExecutor();
        var refresh = new Future<?>[] {null};
        var version = new int[] {0};
        var closed = new boolean[] {false};
        // selected[0] is the from side, starting at preferred; selected[1] is the to side, where
        // an empty id means the current project.
        var selected = new String[] {preferred, ""};
        var app = activity.getApplicationContext();
        List<BuilderProjects.Version> versions;
        // Version summaries are read once, synchronously, when the dialog opens, and later choices
        // index into this list.
        try (var db = new LibraryDb(app)) { versions = BuilderProjects.summaries(db, projectId); }
        Runnable compute = () -> {
            // The token is bumped and the old task cancelled before the new one is submitted, so
            // only the newest request can update the UI.
            var token = ++version[0];
            if (refresh[0] != null) refresh[0].cancel(true);
            from.setText(activity.getString(R.string.comparison_from,
                    label(versions, selected[0])));
            to.setText(activity.getString(R.string.comparison_to,
                    label(versions, selected[1])));
            status.setText(R.string.comparison_progress);
            list.message("");
            // The ids are copied so the task keeps the selection made at submit time even if the
            // user picks again.
            var oldId = selected[0]; var newId = selected[1];
            refresh[0] = worker.submit(() -> {
                try {
                    List<BuilderComparison.Change> result;
                    try (var db = new LibraryDb(app)) {
                        // the token keeps a slower earlier comparison from replacing the current one
                        var old = oldId.isEmpty() ? db.builderProject(projectId)
                                : BuilderProjects.version(db, projectId, oldId).json;
                        var changed = newId.isEmpty() ? db.builderProject(projectId)
                                : BuilderProjects.version(db, projectId, newId).json;
                        result = BuilderComparison.compare(old, changed);
                    }
                    activity.runOnUiThread(() -> {
                        // Checked again on the UI thread because the dialog may have closed, or a
                        // newer compute may have started, while the comparison ran.
                        if (closed[0] || activity.isDestroyed() || activity.isFinishing()
                                || token != version[0]) return;
                        status.setText(result.isEmpty()
                                ? activity.getString(R.string.comparison_unchanged)
                                : activity.getResources().getQuantityString(
                                        R.plurals.comparison_fields,
                                        result.size(), result.size()));
                        var text = new ArrayList<SearchResultsList.Item>();
                        for (var change : result) text.add(
                                SearchResultsList.text(activity, change.text(), false));
                        list.rows(text);
                    });
                } catch (InterruptedException ignored) {
                    // Interruption comes from cancel or shutdownNow; the flag is restored and
                    // nothing is shown.
                    Thread.currentThread().interrupt();
                } catch (Exception ex) {
                    // Any other failure, such as unparsable JSON or XML, shows the unavailable
                    // status with the exception message.
                    activity.runOnUiThread(() -> {
                        if (closed[0] || activity.isDestroyed() || token != version[0]) return;
                        status.setText(R.string.comparison_unavailable);
                        list.message(ex.getMessage());
                    });
                }
            });
        };
        // Index 0 edits the from side and 1 the to side; list entry 0 is Current and entry n maps
        // to versions[n - 1].
        var choose = (IntConsumer) (index) -> {
            var items = new ArrayList<String>();
            items.add("Current");
            for (var item : versions)
                items.add(item.label + " · " + new Date(item.created));
            new ThemeAlertBuilder(activity, R.style.LibraryDialogTheme)
                    .setTitle(index == 0 ? "Compare from" : "Compare to")
                    .setItems(items.toArray(new String[0]), (ignored, selection) -> {
                        selected[index] = selection == 0 ? "" :
                                versions.get(selection - 1).id;
                        compute.run();
                    }).show();
        };
        from.setOnClickListener(ignored -> choose.accept(0));
        to.setOnClickListener(ignored -> choose.accept(1));
        content.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {}
            @Override public void onViewDetachedFromWindow(View view) {
                closed[0] = true;
                // Bumping version makes any result already posted to the UI thread return early.
                version[0]++;
                if (refresh[0] != null) refresh[0].cancel(true);
                worker.shutdownNow();
            }
        });
        compute.run();
    }

    /**
     * Unavailable covers an id not among the loaded summaries, such as a preferred id with no
     * matching version.
     */
    private static String label(List<BuilderProjects.Version> versions, String id) {
        if (id.isEmpty()) return "Current";
        for (var item : versions) if (item.id.equals(id)) return item.label;
        return "Unavailable";
    }
}
