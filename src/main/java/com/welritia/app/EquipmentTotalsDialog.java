/*
 * Opens a dialog that shows "Calculating…" and runs EquipmentTotals.load as a LibraryWork task.
 * When the result arrives, it fills the list with the overall total, then per-zone and per-fixture
 * rows. Detaching the dialog's root view stops listening and drops the task.
 */
package com.welritia.app;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/** Calculates totals away from the drawing thread. */
final class EquipmentTotalsDialog {
    static void show(Activity activity, JSONObject rawShow) throws Exception {
        // The show is passed as a string and parsed again on the worker, so the worker never
        // touches the caller's JSONObject. The random key gives each opening its own task.
        String show = rawShow.toString(), key = "equipment-totals:" + UUID.randomUUID();
        Context app = activity.getApplicationContext(); LinearLayout root = UiKit.column(activity);
        SearchResultsList list = new SearchResultsList(activity);
        root.addView(list, new LinearLayout.LayoutParams(-1, UiKit.dp(activity, 380)));
        list.message("Calculating…"); BuilderVersionsDialog.owned(activity, "Equipment totals", root);
        // The database is opened with the application context inside the task and closed when load
        // returns or throws.
        LibraryWork.Task<EquipmentTotals.Result> task = LibraryWork.start(key, () -> { try (LibraryDb db = new LibraryDb(app)) {
            return EquipmentTotals.load(db, new JSONObject(show)); } }, false);
        // One-element arrays let the lambdas share mutable state; watch keeps the listener handle
        // so detaching can release it.
        final AutoCloseable[] watch = { null }; final boolean[] closed = { false };
        // Results that arrive after the view detached or the activity ended are dropped.
        watch[0] = task.listen(result -> { if (closed[0] || activity.isDestroyed() || activity.isFinishing()) return;
            if (result.error != null) { list.message(result.error.getMessage()); return; }
            List<SearchResultsList.Item> rows = new ArrayList<>();
            rows.add(SearchResultsList.text(activity, result.value.all.text(), false));
            // true marks the section headings; the data rows pass false.
            rows.add(SearchResultsList.text(activity, "By zone", true));
            for (Map.Entry<String, EquipmentTotals.Total> entry : result.value.zones.entrySet())
                rows.add(SearchResultsList.text(activity, entry.getKey() + "\n" + entry.getValue().text(), false));
            rows.add(SearchResultsList.text(activity, "By fixture", true));
            for (Map.Entry<String, EquipmentTotals.Total> entry : result.value.models.entrySet())
                rows.add(SearchResultsList.text(activity, entry.getKey() + "\n" + entry.getValue().text(), false));
            rows.add(SearchResultsList.text(activity, "Power uses the consumption in Specs. DMX is counted only when all available modes have the same footprint. Unknown data is excluded from the numeric subtotal.", false));
            list.rows(rows); });
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {}
            // closed is set first, so any result still on its way is ignored.
            @Override public void onViewDetachedFromWindow(View view) { closed[0] = true; LibraryWork.detach(watch[0]); LibraryWork.forget(key); }
        });
    }
}
