/*
 * Keeps per-fixture chart selections and one pending request, and converts them to and from
 * `Bundle`s. Selections live in a `Bundle` keyed by fixture id, and each row holds "reference" (a
 * mode id, -1 when unset), "builder" (a mode string) and "source". The pending request is an int
 * code plus fixture, key and source strings, reset by `clearPending`. `restore` reads the layout
 * that `save` writes. `legacy` turns a bundle using the "navigation", "selected", "mode",
 * "builderMode" and "dmxEditorOpen" keys into that same layout.
 */
package com.welritia.app;

import android.os.Bundle;

import java.util.ArrayList;

final class FixtureChartState {
    private final Bundle selections = new Bundle();
    /**
     * Zero means nothing is pending: `clearPending` resets it to 0, and `restore` reads 0 when the
     * key is absent.
     */
    private int request;
    private String fixture = "";
    private String key = "";
    private String source = "";

    static FixtureChartState restore(Bundle saved) {
        FixtureChartState state = new FixtureChartState();
        if (saved == null) return state;
        Bundle rows = saved.getBundle("selections");
        if (rows != null) {
            for (String fixture : rows.keySet()) {
                Bundle row = rows.getBundle(fixture);
                // Each row is copied, so later edits do not write into the saved bundle's inner
                // bundles.
                if (row != null) state.selections.putBundle(fixture, new Bundle(row));
            }
        }
        state.request = saved.getInt("request");
        state.fixture = saved.getString("fixture", "");
        state.key = saved.getString("key", "");
        // When no "source" was saved, the pending source falls back to the pending key.
        state.source = saved.getString("source", state.key);
        return state;
    }

    static Bundle legacy(Bundle saved) {
        FixtureChartState state = new FixtureChartState();
        if (saved == null) return state.save();
        ArrayList<Bundle> stack = saved.getParcelableArrayList("navigation");
        // Stack entries are seeded first and the top-level bundle last, so for a fixture that
        // appears in both, the top-level values overwrite the stack's.
        if (stack != null) for (Bundle entry : stack) state.seedLegacy(entry);
        state.seedLegacy(saved);
        String origin = saved.getString("selected", "");
        // If the editor was open, the reference-editor request is queued, with the selected fixture
        // used as fixture, key and source.
        if (!origin.isEmpty() && saved.getBoolean("dmxEditorOpen")) {
            state.pending(FixtureDmxChart.REFERENCE_EDITOR, origin, origin, origin);
        }
        return state.save();
    }

    private void seedLegacy(Bundle values) {
        String fixture = values.getString("selected", "");
        // A blank selection is skipped, so no row is created under an empty fixture key.
        if (fixture.isEmpty()) return;
        reference(fixture, values.getLong("mode", -1L));
        builder(fixture, values.getString("builderMode", ""));
    }

    void open(String fixture) {
        // Discards the fixture's row, so the next access starts from the defaults: reference -1
        // and builder "".
        selections.remove(fixture);
    }

    /**
     * Creates and stores the row on first access, even for reads, and returns the stored `Bundle`,
     * so puts write straight into the selections.
     */
    private Bundle row(String fixture) {
        Bundle row = selections.getBundle(fixture);
        if (row == null) {
            row = new Bundle();
            selections.putBundle(fixture, row);
        }
        return row;
    }

    void source(String fixture, String value) {
        Bundle row = row(fixture);
        String previous = row.getString("source", "");
        // Switching to a different source clears the builder mode chosen under the old one, while
        // a first assignment keeps it: with source "a" and builder "m", calling source("b") sets
        // the builder to "".
        if (!previous.isEmpty() && !previous.equals(value)) row.putString("builder", "");
        row.putString("source", value);
    }

    long reference(String fixture) {
        return row(fixture).getLong("reference", -1L);
    }

    void reference(String fixture, long modeId) {
        row(fixture).putLong("reference", modeId);
    }

    String builder(String fixture) {
        return row(fixture).getString("builder", "");
    }

    void builder(String fixture, String mode) {
        row(fixture).putString("builder", mode == null ? "" : mode);
    }

    void builderForSource(String fixture, String value, String mode) {
        // Applies the mode only when the row's stored source equals the value or no source is
        // stored yet, since the default passed to `getString` is the value itself.
        if (value.equals(row(fixture).getString("source", value))) builder(fixture, mode);
    }

    void resetBuilder(String fixture) {
        Bundle row = row(fixture);
        // With the source removed, the next `source` call counts as a first assignment and leaves
        // the builder alone.
        row.remove("source");
        builder(fixture, "");
    }

    void pending(int value, String fixture, String keyValue, String sourceValue) {
        request = value;
        this.fixture = fixture;
        key = keyValue;
        source = sourceValue;
    }

    String pendingFixture() {
        return fixture;
    }

    String pendingKey() {
        return key;
    }

    int pendingRequest() {
        return request;
    }

    String pendingSource() {
        return source;
    }

    void clearPending() {
        request = 0;
        fixture = "";
        key = "";
        source = "";
    }

    void clear() {
        selections.clear();
        clearPending();
    }

    Bundle save() {
        Bundle result = new Bundle();
        Bundle rows = new Bundle();
        // Rows are copied, so later changes to this state do not alter the returned `Bundle`.
        for (String fixture : selections.keySet()) {
            rows.putBundle(fixture, new Bundle(selections.getBundle(fixture)));
        }
        result.putBundle("selections", rows);
        result.putInt("request", request);
        result.putString("fixture", fixture);
        result.putString("key", key);
        result.putString("source", source);
        return result;
    }
}
