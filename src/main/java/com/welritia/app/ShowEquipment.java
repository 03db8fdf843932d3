/*
 * Keeps a show's list of equipment zones, merging names stored under zones with every location
 * used by rig rows. Names are compared case-insensitively after whitespace is collapsed. The
 * merged list is rebuilt on each read. add, rename and remove write it back to zones, so rig-only
 * locations become stored too, and rename and remove also rewrite matching rig locations.
 */
package com.welritia.app;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Zone rules for a show's equipment. */
final class ShowEquipment {
    static String clean(String value) {
        // Trims both ends and collapses each run of whitespace to one space, so "  Front   truss "
        // becomes "Front truss".
        return value.trim().replaceAll("\\s+", " ");
    }

    static List<String> zones(JSONObject show) {
        List<String> zones = new ArrayList<>();
        JSONArray stored = show.optJSONArray("zones");
        if (stored != null)
            for (int i = 0; i < stored.length(); i++) addUnique(zones, stored.optString(i));
        JSONArray patches = ShowStore.rows(show, "rig");
        for (int i = 0; i < patches.length(); i++)
            addUnique(zones, patches.optJSONObject(i).optString("location"));
        return zones;
    }

    static String canonical(JSONObject show, String zone) {
        zone = clean(zone);
        for (String existing : zones(show))
            if (existing.equalsIgnoreCase(zone)) return existing;
        return zone;
    }

    static void add(JSONObject show, String zone) throws Exception {
        zone = clean(zone);
        if (zone.isEmpty() || zone.length() > 200)
            throw new IllegalArgumentException("Enter a zone name (up to 200 characters)");
        List<String> zones = zones(show);
        addUnique(zones, zone);
        show.put("zones", new JSONArray(zones));
    }

    static void rename(JSONObject show, String oldName, String requestedName) throws Exception {
        String newName = clean(requestedName);
        if (newName.isEmpty() || newName.length() > 200)
            throw new IllegalArgumentException("Enter a zone name (up to 200 characters)");
        List<String> zones = zones(show);
        // Another zone matching the new name blocks the rename; changing only the case passes
        // because that zone also matches oldName.
        for (String zone : zones)
            if (!zone.equalsIgnoreCase(oldName) && zone.equalsIgnoreCase(newName))
                throw new IllegalArgumentException("This zone already exists");
        for (int i = 0; i < zones.size(); i++)
            if (zones.get(i).equalsIgnoreCase(oldName)) zones.set(i, newName);
        show.put("zones", new JSONArray(zones));
        // Rig rows are updated after zones is written back.
        relocate(show, oldName, newName);
    }

    static void remove(JSONObject show, String zone) throws Exception {
        List<String> zones = zones(show);
        zones.removeIf(existing -> existing.equalsIgnoreCase(zone));
        show.put("zones", new JSONArray(zones));
        // Matching rig locations become empty strings, which zones() then skips.
        relocate(show, zone, "");
    }

    private static void relocate(JSONObject show, String oldName, String newName) throws Exception {
        JSONArray patches = ShowStore.rows(show, "rig");
        for (int i = 0; i < patches.length(); i++) {
            JSONObject patch = patches.getJSONObject(i);
            // The stored location is cleaned before comparing, while oldName is compared as given.
            if (clean(patch.optString("location")).equalsIgnoreCase(oldName))
                patch.put("location", newName);
        }
    }

    private static void addUnique(List<String> zones, String value) {
        value = clean(value);
        if (value.isEmpty()) return;
        // The first spelling wins, and a later name differing only in case is ignored.
        for (String zone : zones) if (zone.equalsIgnoreCase(value)) return;
        zones.add(value);
    }
}
