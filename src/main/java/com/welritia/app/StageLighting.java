/*
 * Keeps a five-light stage rig as JSON under the project's "stage" key and builds ready-made stage
 * projects. Each light holds an id, a color_id that points at a project swatch, an intensity of
 * 0–100 and an enabled flag, and the stage also holds a "solo" light id. The builders create
 * swatches, call ensure to add the lights, then set composition mode to "stage" and validate.
 * light is the lookup every other method uses, so ensure must have run before any light is read.
 * validate checks the rig against a set of color ids, removedColor repoints lights when a color
 * goes, and renderKey sums up every value that affects the image.
 */
package com.welritia.app;

import android.graphics.Color;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class StageLighting {
    static final String ASSET = "industrial-v1";
    static final String POP = "pop-v1";
    /**
     * Maps each display slot to a light index, so slot 1 shows index 3 ("top_back").
     * displayPosition is the inverse: displayPosition(3) returns 1, and an index not in the table
     * throws.
     */
    static final int[] DISPLAY_ORDER = {0, 3, 1, 2, 4};
    /**
     * A name-based UUID from a fixed string, so the starter scene gets the same id on every run.
     */
    static final String STARTER_ID = UUID.nameUUIDFromBytes(
            "stage-starter-v1".getBytes(StandardCharsets.UTF_8)).toString();
    static final String[] SHORT_NAMES = {"Front", "Side L", "Side R", "Kontr", "Bottom"};
    /**
     * Order matters: ensure's default intensities and example's swatch assignment both index by
     * it, and validate requires exactly these five ids.
     */
    static final String[] IDS = {"front", "side_l", "side_r", "top_back", "floor_back"};
    static final String[] NAMES = {"Front", "Side L", "Side R", "Kontr", "Bottom"};

    static int displayPosition(int lightIndex) {
        for (int i = 0; i < DISPLAY_ORDER.length; i++) {
            if (DISPLAY_ORDER[i] == lightIndex) {
                return i;
            }
        }
        throw new IllegalArgumentException("Unknown light source");
    }

    private StageLighting() {
    }

    static String asset(ColorProject project) {
        return ASSET;
    }

    static String assetName(ColorProject project) {
        return "Industrial";
    }

    /**
     * Prefers the swatch's palette name; otherwise it joins the decimal channels, so a white color
     * gives "255, 255, 255".
     */
    static String colorLabel(ColorProject project, String id) throws Exception {
        JSONObject color = project.color(light(project, id).getString("color_id"));
        String name = color.optString("palette_name");
        if (!name.isEmpty()) {
            return name;
        }
        int argb = AppPalette.parse(color.getString("srgb_hex"));
        return Color.red(argb) + ", " + Color.green(argb) + ", " + Color.blue(argb);
    }

    /**
     * Each channel goes through ColorMath.percent, and the three results are joined with " / ".
     */
    static String rgb(ColorProject project, String id) throws Exception {
        int argb = AppPalette.parse(project.color(light(project, id).getString("color_id")).getString("srgb_hex"));
        return ColorMath.percent(Color.red(argb)) + " / " + ColorMath.percent(Color.green(argb))
                + " / " + ColorMath.percent(Color.blue(argb));
    }

    /**
     * Uses the same palette-name fallback as colorLabel, but falls back to the stored hex string
     * instead of channel numbers.
     */
    static String colorName(ColorProject project, String id) throws Exception {
        JSONObject color = project.color(light(project, id).getString("color_id"));
        return color.optString("palette_name").isEmpty() ? color.getString("srgb_hex")
                : color.getString("palette_name");
    }

    /**
     * With a single swatch, ensure gives every light color index 0, because Math.min(1, 0) is 0.
     * The default intensities it sets are then overwritten with 0, so the scene starts dark.
     */
    static ColorProject blank(String title) throws Exception {
        ColorProject project = ColorProject.create(title);
        JSONObject swatch = ColorProject.swatch("White", Color.WHITE, 100);
        project.data.put("swatches", new JSONArray().put(swatch));
        project.data.getJSONObject("composition").put("focus", swatch.getString("id"));
        ensure(project);
        for (String id : IDS) {
            light(project, id).put("intensity", 0);
        }
        project.data.getJSONObject("composition").put("mode", "stage");
        project.validate();
        return project;
    }

    /**
     * The fixed id makes every starter scene share one project id. Only the front light is raised,
     * to 45.
     */
    static ColorProject starter() throws Exception {
        ColorProject project = blank("Starter Scene");
        project.data.put("id", STARTER_ID);
        light(project, "front").put("intensity", 45);
        return project;
    }

    /**
     * True only when composition.mode is exactly "stage".
     */
    static boolean active(ColorProject project) {
        return project.data.optJSONObject("composition").optString("mode").equals("stage");
    }

    /**
     * Returns early if a stage already exists, so existing lights are never reset. Needs at least
     * one color, because every light reads index 0. Side L takes the second color when there are
     * two or more. Intensities follow IDS order: front 45, side_l 85, side_r 85, top_back 45,
     * floor_back 75. An empty solo means no solo.
     */
    static void ensure(ColorProject project) throws Exception {
        if (project.data.has("stage")) {
            return;
        }
        JSONArray lights = new JSONArray();
        int[] defaultIntensity = {45, 85, 85, 45, 75};
        for (int i = 0; i < IDS.length; i++) {
            int colorIndex = i == 1 ? Math.min(1, project.colors().length() - 1) : 0;
            lights.put(new JSONObject()
                    .put("id", IDS[i])
                    .put("color_id", project.colors().getJSONObject(colorIndex).getString("id"))
                    .put("intensity", defaultIntensity[i])
                    .put("enabled", true));
        }
        project.data.put("stage", new JSONObject()
                .put("schema_version", 1)
                .put("asset", ASSET)
                .put("solo", "")
                .put("lights", lights));
    }

    /**
     * Returns the live object in the array, so a put on the result edits the project directly.
     * Throws for an id that is not present.
     */
    static JSONObject light(ColorProject project, String id) throws Exception {
        JSONArray lights = project.data.getJSONObject("stage").getJSONArray("lights");
        for (int i = 0; i < lights.length(); i++) {
            if (lights.getJSONObject(i).getString("id").equals(id)) {
                return lights.getJSONObject(i);
            }
        }
        throw new IllegalArgumentException("Unknown light group");
    }

    /**
     * While a solo is set, only the solo light counts, even if it is disabled. Otherwise the
     * enabled flag decides.
     */
    static boolean contributing(ColorProject project, JSONObject light) throws Exception {
        String solo = project.data.getJSONObject("stage").optString("solo");
        return solo.isEmpty() ? light.getBoolean("enabled") : solo.equals(light.getString("id"));
    }

    /**
     * A missing stage is allowed unless the project is in stage mode. Both ASSET and POP are
     * accepted as asset names.
     */
    static void validate(ColorProject project, Set<String> colorIds) throws Exception {
        if (!project.data.has("stage")) {
            if (active(project)) {
                throw new IllegalArgumentException("Stage lighting is missing");
            }
            return;
        }
        JSONObject stage = project.data.getJSONObject("stage");
        if (stage.getInt("schema_version") != 1
                || !Arrays.asList(ASSET, POP).contains(stage.getString("asset"))) {
            throw new IllegalArgumentException("Unsupported stage scene");
        }
        JSONArray lights = stage.getJSONArray("lights");
        Set<String> ids = new HashSet<>();
        if (lights.length() != IDS.length) {
            throw new IllegalArgumentException("Stage needs five light groups");
        }
        for (int i = 0; i < lights.length(); i++) {
            JSONObject light = lights.getJSONObject(i);
            String id = light.getString("id");
            // ids.add returns false on a repeat, so a duplicated light id is rejected along with
            // unknown ids and unknown color ids.
            if (!Arrays.asList(IDS).contains(id) || !ids.add(id) || !colorIds.contains(light.getString("color_id"))) {
                throw new IllegalArgumentException("Invalid stage light reference");
            }
            // Read as a double, so fractional values such as 45.5 pass; NaN, infinities and values
            // outside 0–100 fail.
            double intensity = light.getDouble("intensity");
            if (!Double.isFinite(intensity) || intensity < 0 || intensity > 100) {
                throw new IllegalArgumentException("Light intensity must be 0–100");
            }
            // Requires a real JSON boolean, so a string such as "true" is rejected.
            if (!(light.get("enabled") instanceof Boolean)) {
                throw new IllegalArgumentException("Invalid light enabled state");
            }
        }
        String solo = stage.optString("solo");
        if (!solo.isEmpty() && !ids.contains(solo)) {
            throw new IllegalArgumentException("Invalid Solo light group");
        }
    }

    /**
     * Does nothing when there is no stage; otherwise every light using oldId is switched to newId.
     */
    static void removedColor(ColorProject project, String oldId, String newId) throws Exception {
        if (!project.data.has("stage")) {
            return;
        }
        for (String id : IDS) {
            JSONObject light = light(project, id);
            if (light.getString("color_id").equals(oldId)) {
                light.put("color_id", newId);
            }
        }
    }

    /**
     * Produces for example "industrial-v1||front:true:45.0:<hex>|side_l:…", since getDouble turns
     * 45 into 45.0. Any change to solo, an enabled flag, an intensity or a color's hex changes the
     * key; palette names are not part of it.
     */
    static String renderKey(ColorProject project) throws Exception {
        StringBuilder key = new StringBuilder(asset(project)).append('|')
                .append(project.data.getJSONObject("stage").optString("solo"));
        for (String id : IDS) {
            JSONObject light = light(project, id);
            key.append('|').append(id).append(':').append(light.getBoolean("enabled"))
                    .append(':').append(light.getDouble("intensity")).append(':')
                    .append(project.color(light.getString("color_id")).getString("srgb_hex"));
        }
        return key.toString();
    }

    static ColorProject example() throws Exception {
        ColorProject project = ColorProject.create("Stage · Industrial");
        project.data.put("id", UUID.nameUUIDFromBytes(
                "palette-stage-industrial-v1".getBytes(StandardCharsets.UTF_8)).toString());
        JSONArray swatches = new JSONArray();
        String[] names = {"Front white", "Cyan", "Magenta", "Top white", "Amber"};
        int[] colors = {0xffffe4c4, 0xff00d9ed, 0xfff02eb9, 0xffffead4, 0xffffa342};
        for (int i = 0; i < colors.length; i++) {
            swatches.put(ColorProject.swatch(names[i], colors[i], 20));
        }
        project.data.put("swatches", swatches);
        project.data.getJSONObject("composition").put("focus", swatches.getJSONObject(0).getString("id"));
        ensure(project);
        // Replaces the color ids ensure assigned, so light i uses swatch i in IDS order.
        for (int i = 0; i < IDS.length; i++) {
            light(project, IDS[i]).put("color_id", swatches.getJSONObject(i).getString("id"));
        }
        project.data.getJSONObject("composition").put("mode", "stage");
        project.data.put("notes", "Illustrative fixed-camera stage study. Separate Front, L, R, Top Back and Floor Back. Not a measured fixture or spectral simulation.");
        project.validate();
        return project;
    }
}
