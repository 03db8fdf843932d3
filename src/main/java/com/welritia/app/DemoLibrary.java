/*
 * Builds a fictional teaching fixture project and seeds it into the database as one fixture row
 * plus one encoded builder project row. project() reads the builder attribute definition from the
 * app assets and creates the project. It renames the project's first mode and adds a second,
 * filling both with the same eight channels through channels(). It rewrites the second mode's
 * shutter channel into a closed range and a two-set strobe, then builds a pixel mode tree of
 * modules and pixel nodes. seed() calls project() and inserts both rows, turning any failure into
 * an IllegalStateException.
 */
package com.welritia.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class DemoLibrary {
    /**
     * Used as the fixture row id and as the builder row's fixture_id, which is what links the
     * stored project to its fixture.
     */
    static final String ID = "demo-fixture";

    static FixtureProject project(Context context) throws Exception {
        String attributes;
        // try-with-resources closes the asset stream before the project is built; the bytes are
        // decoded as UTF-8.
        try (InputStream input = context.getAssets().open("builder-attributes.xml")) {
            attributes = new String(FixtureProject.read(input), StandardCharsets.UTF_8);
        }
        FixtureProject project = FixtureProject.create("Demo", "Demo Fixture", attributes);
        // The mode that exists after create is reused and renamed rather than a new one being
        // added.
        JSONObject basic = project.modes().getJSONObject(0);
        basic.put("name", "Basic · 8 ch");
        channels(project, basic);
        JSONObject ranges = project.addMode("Ranges · 8 ch");
        channels(project, ranges);
        JSONObject shutter = null;
        // The loop keeps the last parameter whose attribute is Shutter1; channels() adds one per
        // mode, on channel 6.
        for (JSONObject parameter : FixtureProject.objects(ranges.getJSONArray("parameters"))) {
            if (parameter.getString("attribute").equals("Shutter1")) {
                shutter = parameter;
            }
        }
        JSONObject plan = ChannelRanges.read(shutter);
        // The first function in the shutter's range plan becomes "Closed", with physical values 0
        // to 0.
        plan.getJSONArray("functions").getJSONObject(0)
                .put("name", "Closed").put("physical_from", "0").put("physical_to", "0");
        // The new function starts at DMX 16 and defaults to 16, with physical values 1 to 20 kept
        // as strings; its two sets begin at 16 ("Slow", physical 1) and at 128 ("Fast", physical
        // 20).
        JSONObject strobe = new JSONObject()
                .put("id", FixtureProject.id()).put("name", "Strobe")
                .put("attribute", "Shutter1Strobe").put("from", 16).put("default", 16)
                .put("physical_from", "1").put("physical_to", "20")
                .put("sets", new JSONArray()
                        .put(new JSONObject().put("name", "Slow").put("from", 16)
                                .put("has_physical", true).put("physical_from", "1").put("physical_to", "1"))
                        .put(new JSONObject().put("name", "Fast").put("from", 128)
                                .put("has_physical", true).put("physical_from", "20").put("physical_to", "20")));
        plan.getJSONArray("functions").put(strobe);
        // Applies the edited plan to the shutter parameter, which is found by its id within the
        // Ranges mode.
        ChannelRanges.apply(project, ranges, shutter.getString("id"), plan);
        JSONObject pixels = project.addMode("Pixels · 19 ch");
        String root = pixels.getJSONArray("nodes").getJSONObject(0).getString("id");
        // The pixel mode's grand dimmer sits on channel 1 under the root node, and each module's
        // shutter (channels 2 and 15) defaults to 255.
        project.addParameter(pixels, root, "Dimmer", new int[]{1}, 0L, "Grand");
        JSONObject rgbModule = project.addNode(pixels, root, "RGB module", false);
        JSONObject white = project.addNode(pixels, root, "White module", false);
        project.addParameter(pixels, rgbModule.getString("id"), "Shutter1", new int[]{2}, 255L, "None");
        project.addParameter(pixels, white.getString("id"), "Shutter1", new int[]{15}, 255L, "None");
        // RGB pixels use channels 3-14, white pixel dimmers use channels 16-19
        for (int module = 0; module < 4; module++) {
            // Example: module 2 is "RGB pixel 3", with R, G and B on channels 3+6+0..2 = 9, 10 and
            // 11, and its white dimmer on 16+2 = 18.
            JSONObject pixel = project.addNode(pixels, rgbModule.getString("id"), "RGB pixel " + (module + 1), true);
            List<String> colors = new ArrayList<>();
            String[] names = new String[]{"ColorRGB_R", "ColorRGB_G", "ColorRGB_B"};
            for (int color = 0; color < 3; color++) {
                colors.add(project.addParameter(pixels, pixel.getString("id"),
                        names[color], new int[]{3 + module * 3 + color}, 255L, "None").getString("id"));
            }
            // A virtual dimmer is created over the three color parameter ids collected for this
            // pixel.
            project.virtualDimmer(pixels, pixel.getString("id"), colors, "Grand");
            String whiteParent = project.addNode(pixels, white.getString("id"),
                    "White pixel " + (module + 1), true).getString("id");
            project.addParameter(pixels, whiteParent, "Dimmer", new int[]{16 + module}, 0L, "Grand");
        }
        // Errors the project collected while it was built are reported by throwing the first one,
        // so a faulty demo never reaches the database.
        if (!project.errors().isEmpty()) {
            throw new IllegalArgumentException(project.errors().get(0));
        }
        return project;
    }

    static void seed(Context context, SQLiteDatabase db) {
        try {
            FixtureProject project = project(context);
            ContentValues fixture = new ContentValues();
            fixture.put("id", ID);
            fixture.put("maker", "Demo");
            fixture.put("name", "Demo Fixture");
            // Type and quantity are stored as empty strings, not null.
            fixture.put("type", "");
            fixture.put("quantity", "");
            fixture.put("tags", "demo, example");
            fixture.put("description", "Fictional teaching fixture — not a library for real equipment. Basic: channel editing and 16-bit position. Ranges: shutter functions and Channel Sets. Pixels: RGB/white modules, four RGB pixels with virtual dimmers and four white dimmers. You can edit or delete this example.");
            db.insertOrThrow("fixtures", null, fixture);
            ContentValues builderValues = new ContentValues();
            builderValues.put("fixture_id", ID);
            // The project JSON is serialized and passed through BuilderStorage.encode before
            // storage, and updated_at is in epoch milliseconds.
            builderValues.put("project_json", BuilderStorage.encode(project.data.toString()));
            builderValues.put("updated_at", System.currentTimeMillis());
            db.insertOrThrow("builder_projects", null, builderValues);
        } catch (Exception exception) {
            throw new IllegalStateException("Could not create demo library", exception);
        }
    }

    /**
     * Lays out eight channels on the mode's first node: dimmer on 1, then pan on 2–3 and tilt on
     * 4–5 as 16-bit pairs defaulting to 32768 (the middle of 0..65535). Shutter, zoom and control
     * follow on 6, 7 and 8.
     */
    private static void channels(FixtureProject project, JSONObject mode) throws Exception {
        String parent = mode.getJSONArray("nodes").getJSONObject(0).getString("id");
        project.addParameter(mode, parent, "Dimmer", new int[]{1}, 0L, "Grand");
        project.addParameter(mode, parent, "Pan", new int[]{2, 3}, 32768L, "None");
        project.addParameter(mode, parent, "Tilt", new int[]{4, 5}, 32768L, "None");
        project.addParameter(mode, parent, "Shutter1", new int[]{6}, 0L, "None");
        project.addParameter(mode, parent, "Zoom", new int[]{7}, 0L, "None");
        project.addParameter(mode, parent, "Control1", new int[]{8}, 0L, "None");
    }
}
