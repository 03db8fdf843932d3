/*
 * Keeps several named snapshots ("looks") of the project's swatches and stage under "stage_looks",
 * together with the active look's id. The project's live "swatches" and "stage" are the working
 * copy of the active look. capture writes that working copy back into its item, and select,
 * duplicate, move and remove call capture first so unsaved edits are kept. prepare must run before
 * the other methods that read "stage_looks" directly. Snapshots and restores copy data by
 * reparsing its JSON text, so editing the live data never changes a stored look.
 */
package com.welritia.app;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class StageLooks {
    /**
     * The look limit used by both duplicate and validate.
     */
    static final int MAX = 96;

    /**
     * ensure runs first because snapshot reads the "stage" object. The single "Look 1" is created
     * only when no looks exist, so calling this again keeps existing looks.
     */
    static void prepare(ColorProject project) throws Exception {
        StageLighting.ensure(project);
        JSONObject composition = project.data.getJSONObject("composition");
        composition.put("mode", "stage");
        if (!project.data.has("stage_looks")) {
            String id = ColorProject.id();
            project.data.put("stage_looks", new JSONObject().put("schema_version", 1).put("active_id", id)
                    .put("items", new JSONArray().put(snapshot(project, id, "Look 1"))));
        }
    }

    static JSONArray items(ColorProject project) throws Exception {
        return project.data.getJSONObject("stage_looks").getJSONArray("items");
    }

    static String active(ColorProject project) throws Exception {
        return project.data.getJSONObject("stage_looks").getString("active_id");
    }

    /**
     * Returns the live item, so changes made to it are stored. Throws once the id is gone.
     */
    static JSONObject item(ColorProject project, String id) throws Exception {
        JSONArray items = items(project);
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("id").equals(id)) {
                return items.getJSONObject(i);
            }
        }
        throw new IllegalArgumentException("Look no longer exists");
    }

    /**
     * Reparsing toString makes deep copies, so the snapshot shares no JSON objects with the live
     * project.
     */
    private static JSONObject snapshot(ColorProject project, String id, String name) throws Exception {
        return new JSONObject().put("id", id).put("name", name)
                .put("swatches", new JSONArray(project.colors().toString()))
                .put("stage", new JSONObject(project.data.getJSONObject("stage").toString()));
    }

    /**
     * A no-op until prepare has run. The active item is rebuilt from live data, keeping its name,
     * song_id and notes; any other keys on the old item are dropped. If the active id matches no
     * item, it throws.
     */
    static void capture(ColorProject project) throws Exception {
        if (!project.data.has("stage_looks")) {
            return;
        }
        String activeId = active(project);
        JSONArray items = items(project);
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("id").equals(activeId)) {
                JSONObject old = items.getJSONObject(i);
                JSONObject next = snapshot(project, activeId, old.getString("name"));
                for (String key : new String[] {"song_id", "notes"}) {
                    if (old.has(key)) {
                        next.put(key, old.get(key));
                    }
                }
                items.put(i, next);
                return;
            }
        }
        throw new IllegalArgumentException("Active look no longer exists");
    }

    /**
     * Captures first so edits to the outgoing look are kept, then copies the chosen look into live
     * data. Focus resets to the first swatch, so each look needs at least one swatch.
     */
    static void select(ColorProject project, String id) throws Exception {
        capture(project);
        JSONObject item = item(project, id);
        project.data.put("swatches", new JSONArray(item.getJSONArray("swatches").toString()));
        project.data.put("stage", new JSONObject(item.getJSONObject("stage").toString()));
        project.data.getJSONObject("stage_looks").put("active_id", id);
        project.data.getJSONObject("composition")
                .put("focus", project.colors().getJSONObject(0).getString("id"))
                .put("mode", "stage");
    }

    /**
     * The limit is checked before capture. The name is the lowest unused "Look N": with "Look 1"
     * and "Look 3" present it picks "Look 2". The copy inherits song_id and notes and is inserted
     * right after the active look. It then becomes active, and live data needs no change because
     * the copy matches it.
     */
    static String duplicate(ColorProject project) throws Exception {
        if (items(project).length() >= MAX) {
            throw new IllegalArgumentException("Use up to 96 looks per project");
        }
        capture(project);
        Set<String> names = new HashSet<>();
        for (int i = 0; i < items(project).length(); i++) {
            names.add(items(project).getJSONObject(i).getString("name"));
        }
        int number = 1;
        while (names.contains("Look " + number)) {
            number++;
        }
        String newId = ColorProject.id();
        JSONObject copy = snapshot(project, newId, "Look " + number);
        JSONObject active = item(project, active(project));
        for (String key : new String[] {"song_id", "notes"}) {
            if (active.has(key)) {
                copy.put(key, active.get(key));
            }
        }
        JSONArray next = new JSONArray();
        String activeId = active(project);
        for (JSONObject existing : FixtureProject.objects(items(project))) {
            next.put(existing);
            if (existing.getString("id").equals(activeId)) {
                next.put(copy);
            }
        }
        project.data.getJSONObject("stage_looks").put("items", next).put("active_id", newId);
        return newId;
    }

    /**
     * position counts only looks with the same song_id, and a missing song_id reads as "".
     * Example: with A(s1), B(s2), C(s1), D(s1), moving D to 0 turns the group into D, A, C. Those
     * looks are written back into the group's original slots, giving D, B, A, C.
     */
    static void move(ColorProject project, String id, int position) throws Exception {
        capture(project);
        JSONObject moved = item(project, id);
        String song = moved.optString("song_id");
        List<JSONObject> songLooks = new ArrayList<>();
        for (JSONObject look : FixtureProject.objects(items(project))) {
            if (song.equals(look.optString("song_id"))) {
                songLooks.add(look);
            }
        }
        // Checked against the full group size; removing and re-adding the look leaves that size
        // unchanged.
        if (position < 0 || position >= songLooks.size()) {
            throw new IllegalArgumentException("Invalid look position");
        }
        songLooks.removeIf(look -> id.equals(look.optString("id")));
        songLooks.add(position, moved);
        JSONArray rebuilt = new JSONArray();
        int songPosition = 0;
        for (JSONObject look : FixtureProject.objects(items(project))) {
            rebuilt.put(song.equals(look.optString("song_id")) ? songLooks.get(songPosition++) : look);
        }
        project.data.getJSONObject("stage_looks").put("items", rebuilt);
    }

    /**
     * Trimmed first, and the trimmed length must be 1–60, the same rule validate applies.
     */
    static void rename(ColorProject project, String id, String name) throws Exception {
        String cleaned = name.trim();
        if (cleaned.isEmpty() || cleaned.length() > 60) {
            throw new IllegalArgumentException("Use a look name of 1–60 characters");
        }
        item(project, id).put("name", cleaned);
    }

    /**
     * Refuses to remove the last look. When a setlist exists, it also refuses to remove the last
     * look of a song.
     */
    static void remove(ColorProject project, String id) throws Exception {
        if (items(project).length() == 1) {
            throw new IllegalArgumentException("Keep at least one look");
        }
        if (project.data.has("stage_setlist")) {
            String song = item(project, id).getString("song_id");
            int count = 0;
            for (JSONObject look : FixtureProject.objects(items(project))) {
                if (song.equals(look.optString("song_id"))) {
                    count++;
                }
            }
            if (count == 1) {
                throw new IllegalArgumentException("Keep one look per song, or delete the song from Setlist");
            }
        }
        capture(project);
        // When removing the active look, it switches to the previous item, or to the next one when
        // the active look is first. select captures again, which is harmless.
        if (active(project).equals(id)) {
            JSONArray items = items(project);
            int index = 0;
            for (int i = 0; i < items.length(); i++) {
                if (items.getJSONObject(i).getString("id").equals(id)) {
                    index = i;
                }
            }
            select(project, items.getJSONObject(index == 0 ? 1 : index - 1).getString("id"));
        }
        JSONArray next = new JSONArray();
        for (int i = 0; i < items(project).length(); i++) {
            if (!items(project).getJSONObject(i).getString("id").equals(id)) {
                next.put(items(project).getJSONObject(i));
            }
        }
        project.data.getJSONObject("stage_looks").put("items", next);
    }

    /**
     * Counts how many lights use this light's color before editing it.
     */
    static void color(ColorProject project, String lightId, int argb) throws Exception {
        JSONObject light = StageLighting.light(project, lightId);
        String colorId = light.getString("color_id");
        int uses = 0;
        for (String id : StageLighting.IDS) {
            if (StageLighting.light(project, id).getString("color_id").equals(colorId)) {
                uses++;
            }
        }
        // A color shared by several lights is split off so only this light changes.
        if (uses > 1) {
            // Splitting adds a swatch, so a full palette blocks the change.
            if (project.colors().length() >= ColorProject.MAX_COLORS) {
                throw new IllegalArgumentException("Palette is full; remove an unused color before separating shared colors");
            }
            JSONObject copy = new JSONObject(project.color(colorId).toString());
            colorId = ColorProject.id();
            copy.put("id", colorId);
            project.colors().put(copy);
            light.put("color_id", colorId);
        }
        JSONObject color = project.color(colorId);
        // Clearing palette_name makes labels fall back to the hex or channel form.
        color.put("srgb_hex", AppPalette.hex(argb));
        color.remove("palette_name");
    }

    /**
     * color clears palette_name and may swap in a new color id, so the light's id is read again
     * before the name is restored.
     */
    static void applyPaletteColor(ColorProject project, String lightId, String name, int argb) throws Exception {
        color(project, lightId, argb);
        project.color(StageLighting.light(project, lightId).getString("color_id")).put("palette_name", name);
    }

    /**
     * Shared colors are not split here because every light gets the same white. Palette names are
     * cleared as in color.
     */
    static void allWhite(ColorProject project) throws Exception {
        for (String id : StageLighting.IDS) {
            JSONObject color = project.color(StageLighting.light(project, id).getString("color_id"));
            color.put("srgb_hex", "#FFFFFF");
            color.remove("palette_name");
        }
    }

    /**
     * Only intensities change; enabled flags and solo stay as they are.
     */
    static void allAtZero(ColorProject project) throws Exception {
        for (String id : StageLighting.IDS) {
            StageLighting.light(project, id).put("intensity", 0);
        }
    }

    /**
     * A project without looks passes.
     */
    static void validate(ColorProject project) throws Exception {
        if (!project.data.has("stage_looks")) {
            return;
        }
        JSONObject group = project.data.getJSONObject("stage_looks");
        if (group.getInt("schema_version") != 1) {
            throw new IllegalArgumentException("Unsupported scene looks version");
        }
        JSONArray items = group.getJSONArray("items");
        if (items.length() < 1 || items.length() > MAX) {
            throw new IllegalArgumentException("Use 1–96 looks");
        }
        Set<String> ids = new HashSet<>();
        // Drops the looks and the setlist from the shared base so each per-look check covers only
        // the look itself.
        JSONObject sharedShape = new JSONObject(project.data.toString());
        sharedShape.remove("stage_looks");
        sharedShape.remove("stage_setlist");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String id = item.getString("id");
            // Throws if the id is not a well-formed UUID.
            UUID.fromString(id);
            if (!ids.add(id)) {
                throw new IllegalArgumentException("Duplicate look ID");
            }
            String name = item.getString("name").trim();
            if (name.isEmpty() || name.length() > 60) {
                throw new IllegalArgumentException("Use a look name of 1–60 characters");
            }
            JSONObject candidate = new JSONObject(sharedShape.toString());
            candidate.put("swatches", item.getJSONArray("swatches"));
            candidate.put("stage", item.getJSONObject("stage"));
            candidate.getJSONObject("composition").put("mode", "stage")
                    .put("focus", item.getJSONArray("swatches").getJSONObject(0).getString("id"));
            // Constructing the project runs its full validation for this look.
            new ColorProject(candidate);
        }
        // Runs after the loop so that every id has been collected.
        if (!ids.contains(group.getString("active_id"))) {
            throw new IllegalArgumentException("Active look is missing");
        }
    }
}
