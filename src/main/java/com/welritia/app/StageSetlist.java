/*
 * Keeps a setlist of songs in the project's JSON under "stage_setlist" and ties every stage look
 * to one song through the look's "song_id". ensure seeds one song and assigns all current looks to
 * it. add, select, move and remove then edit the song list and the looks array together, so a song
 * and its looks change in step. validate checks the same links on stored data. Every method
 * changes project.data in place, and songs throws unless the setlist already exists.
 */
package com.welritia.app;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class StageSetlist {
    static void ensure(ColorProject project) throws Exception {
        StageLooks.prepare(project);
        // Seeding happens only when no setlist exists, so a stored setlist is never overwritten.
        if (!project.data.has("stage_setlist")) {
            String songId = ColorProject.id();
            project.data.put("stage_setlist", new JSONObject().put("date", "").put("items", new JSONArray()
                    .put(new JSONObject().put("id", songId).put("name", "Song 1"))));
            // Looks that already exist when the setlist is first created all belong to the single
            // new song.
            for (JSONObject look : FixtureProject.objects(StageLooks.items(project))) look.put("song_id", songId);
        }
    }

    static JSONArray songs(ColorProject project) throws Exception {
        return project.data.getJSONObject("stage_setlist").getJSONArray("items");
    }

    static JSONObject song(ColorProject project, String id) throws Exception {
        return FixtureProject.find(songs(project), id);
    }

    static String activeSong(ColorProject project) throws Exception {
        // The active song is not stored; it is read from whichever look is active.
        return StageLooks.item(project,
                StageLooks.active(project)).getString("song_id");
    }

    static String label(String value, int maximum) throws Exception {
        String name = value.trim();
        // The length is checked after trimming, so "  Intro  " passes as "Intro" (5) and "   "
        // fails as empty.
        if (name.isEmpty() || name.length() > maximum) throw new IllegalArgumentException("Use 1–" + maximum + " characters");
        return name;
    }

    static String add(ColorProject project, String name) throws Exception {
        ensure(project);
        String id = ColorProject.id();
        // The name is checked before the look is duplicated or the song appended, so a bad name
        // adds neither.
        String title = label(name, 120);
        String look = StageLooks.duplicate(project);
        songs(project).put(new JSONObject().put("id", id).put("name", title));
        // The duplicated look moves to the new song with empty notes, so the new song starts with
        // a look of its own.
        StageLooks.item(project, look).put("song_id", id).put("notes", "");
        StageLooks.rename(project, look, "Look 1");
        return id;
    }

    static void select(ColorProject project, String id) throws Exception {
        // The returned song is ignored; only the lookup runs here.
        song(project, id);
        // The first look in stored order that belongs to the song becomes active.
        for (JSONObject look : FixtureProject.objects(StageLooks.items(project))) if (id.equals(look.optString("song_id"))) {
            StageLooks.select(project, look.getString("id"));
            return;
        }
        throw new IllegalArgumentException("Song has no looks");
    }

    static void move(ColorProject project, String id, int offset) throws Exception {
        List<JSONObject> items = FixtureProject.objects(songs(project));
        int from = -1;
        for (int index = 0; index < items.size(); index++) if (id.equals(items.get(index).getString("id"))) from = index;
        if (from < 0) throw new IllegalArgumentException("Song no longer exists");
        // The target is clamped to the list ends, e.g. four songs, from 3 with offset +1 gives
        // min(3, 4) = 3, so nothing moves.
        int to = Math.max(0, Math.min(items.size() - 1, from + offset));
        // Removing first and then inserting gives the expected order: [A,B,C,D] with B at +1 gives
        // from 1, to 2, and the result [A,C,B,D].
        items.add(to, items.remove(from));
        project.data.getJSONObject("stage_setlist").put("items", new JSONArray(items));
    }

    static void remove(ColorProject project, String id) throws Exception {
        // This check runs before the id is looked up, so the last song is refused whatever id is
        // passed.
        if (songs(project).length() == 1) throw new IllegalArgumentException("Keep at least one song");
        song(project, id);
        StageLooks.capture(project);
        // If the removed song holds the active look, the first other song is selected, so the
        // active look survives the filter below.
        if (activeSong(project).equals(id)) for (JSONObject item : FixtureProject.objects(songs(project))) {
            if (!id.equals(item.getString("id"))) {
                select(project, item.getString("id"));
                break;
            }
        }
        JSONArray keptLooks = new JSONArray();
        // getString is used here, so a look with no song_id throws instead of being kept.
        for (JSONObject look : FixtureProject.objects(StageLooks.items(project))) if (!id.equals(look.getString("song_id"))) {
            keptLooks.put(look);
        }
        project.data.getJSONObject("stage_looks").put("items", keptLooks);
        JSONArray keptSongs = new JSONArray();
        for (JSONObject item : FixtureProject.objects(songs(project))) if (!id.equals(item.getString("id"))) keptSongs.put(item);
        project.data.getJSONObject("stage_setlist").put("items", keptSongs);
    }

    static void validate(ColorProject project) throws Exception {
        // Projects without a setlist pass, and their looks go unchecked.
        if (!project.data.has("stage_setlist")) return;
        if (!project.data.has("stage_looks")) throw new IllegalArgumentException("Setlist needs looks");
        String date = project.data.getJSONObject("stage_setlist").getString("date");
        // A non-empty date must parse as an ISO yyyy-MM-dd date, or LocalDate.parse throws
        // DateTimeParseException.
        if (!date.isEmpty()) LocalDate.parse(date);
        JSONArray songs = songs(project);
        if (songs.length() < 1 || songs.length() > 96) throw new IllegalArgumentException("Invalid song count");
        Set<String> songIds = new HashSet<>();
        Set<String> looksWithSongs = new HashSet<>();
        for (JSONObject item : FixtureProject.objects(songs)) {
            String id = item.getString("id");
            // A song id that is not a UUID string throws IllegalArgumentException.
            UUID.fromString(id);
            if (!songIds.add(id)) throw new IllegalArgumentException("Duplicate song ID");
            label(item.getString("name"), 120);
        }
        for (JSONObject look : FixtureProject.objects(StageLooks.items(project))) {
            String id = look.getString("song_id");
            if (!songIds.contains(id)) throw new IllegalArgumentException("Look refers to a missing song");
            looksWithSongs.add(id);
            if (look.optString("notes").length() > 2000) throw new IllegalArgumentException("Look notes exceed 2,000 characters");
        }
        // Check 110 already rules out looks that point at unknown songs, so set equality here also
        // needs every song to have at least one look.
        if (!looksWithSongs.equals(songIds)) throw new IllegalArgumentException("Each song needs a look");
    }

    private StageSetlist() {
    }
}
