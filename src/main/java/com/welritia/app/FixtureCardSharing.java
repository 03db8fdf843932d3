/*
 * Shares one fixture as plain text. It loads the fixture's details, collects spec name/value pairs
 * and one line per DMX mode, formats them with CardShareText and opens TextSharePreview. Mode
 * lines come from a stored builder project when one exists for the fixture's chart key; otherwise
 * they come from the library's mode rows.
 */
package com.welritia.app;

import android.app.Activity;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class FixtureCardSharing {
    private final Activity activity;
    private final LibraryDb db;

    private FixtureCardSharing(Activity activity, LibraryDb db) {
        this.activity = activity;
        this.db = db;
    }

    /**
     * Any exception thrown while building the share is shown as a short toast with its message,
     * and no preview opens.
     */
    static void show(Activity activity, LibraryDb db, String id) {
        try {
            new FixtureCardSharing(activity, db).open(id);
        } catch (Exception e) {
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void open(String id) {
        FixtureDetailsStore.Snapshot snapshot = new FixtureDetailsStore(db).load(id);
        LibraryDb.Fixture fixture = snapshot.fixture;
        List<String[]> specs = new ArrayList<>();
        for (LibraryDb.FixtureSpec spec : snapshot.specs) specs.add(new String[] {spec.name, spec.value});
        List<String> modes = new ArrayList<>();
        String projectJson = db.builderProject(ChartSources.key(db, fixture.id));
        // An empty project string means no builder project exists, so the library's modes are
        // used.
        if (!projectJson.isEmpty()) {
            try {
                FixtureProject project = new FixtureProject(new JSONObject(projectJson));
                // Each line reads as name, " · ", the project's footprint for that mode, then "
                // DMX", for example "Standard · 16 DMX", in the order
                // BuilderProjection.sortedModes returns.
                for (JSONObject mode : BuilderProjection.sortedModes(project)) {
                    modes.add(mode.getString("name")
                        + " · " + project.footprint(mode)
                        + " DMX");
                }
            } catch (Exception e) {
                // A project that fails to parse stops the share with a chart-error toast instead
                // of falling back to library modes.
                toast(getString(R.string.chart_error) + e.getMessage());
                return;
            }
        } else {
            List<LibraryDb.DmxMode> fixtureModes = db.modes(fixture.id);
            // Modes are sorted by ascending channel count. Each line is the mode name, a newline,
            // then its tested or not-tested label.
            fixtureModes.sort((left, right) -> Integer.compare(left.channelCount, right.channelCount));
            for (LibraryDb.DmxMode mode : fixtureModes) modes.add(mode.name + "\n" + modeStatus(mode));
        }
        // The trim removes the leading space when the maker name is empty.
        String label = (fixture.maker + " " + fixture.name).trim();
        String content = CardShareText.format(fixture.name, fixture.maker, specs, modes);
        String description = L10n.text(R.string.ui_share_fixture_30eb3);
        TextSharePreview.show(activity, label, content, description);
    }

    private String getString(int id) { return activity.getString(id); }
    private String modeStatus(LibraryDb.DmxMode mode) { return activity.getString(mode.verified ? R.string.tested : R.string.not_tested); }
    private void toast(String message) { Toast.makeText(activity, message, Toast.LENGTH_SHORT).show(); }
}
