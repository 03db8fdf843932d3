/*
 * Duplicates a mode of a FixtureProject under a new, case-insensitively unique name. unique()
 * proposes a free name, and copy() validates the request. A mode without restrictions is copied in
 * memory by graph() with fresh ids. Otherwise the mode goes through the native XML: the project is
 * exported, cut down to the one renamed DMXMode and re-imported to get its JSON. The mode element
 * and any missing geometries are then added to the project's source. Because DMXModes is rebuilt
 * from only the referenced modes, every mode's "original" index is remapped.
 */
package com.welritia.app;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.TreeSet;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

final class ModeCopy {
    /**
     * Example: for source "Basic" with an existing mode "basic copy", the first candidate matches
     * case-insensitively, so the loop moves on and returns "Basic copy 2".
     */
    static String unique(FixtureProject project, String source) throws Exception {
        var used = new HashSet<String>();
        for (var mode : FixtureProject.objects(project.modes())) used.add(mode.getString("name").toLowerCase(Locale.ROOT));
        var value = source + " copy"; int number = 2;
        while (used.contains(value.toLowerCase(Locale.ROOT))) value = source + " copy " + number++;
        return value;
    }

    static JSONObject copy(FixtureProject project, String modeId, String requestedName) throws Exception {
        String name = requestedName.trim(); if (name.isEmpty()) throw new IllegalArgumentException("Enter a mode name");
        // The count is checked before adding, so a copy can bring the total to at most 64.
        if (project.modes().length() >= 64) throw new IllegalArgumentException("At most 64 modes are supported");
        // One pass rejects a case-insensitive name clash and records the mode's array position,
        // which later indexes the exported DMXMode children; this relies on the export keeping the
        // same mode order.
        int original = -1; for (int i = 0; i < project.modes().length(); i++) {
            var mode = project.modes().getJSONObject(i); if (mode.getString("name").equalsIgnoreCase(name)) throw new IllegalArgumentException("Mode name already exists");
            if (mode.getString("id").equals(modeId)) original = i;
        }
        if (original < 0) throw new IllegalArgumentException("Mode no longer exists");
        JSONObject source = FixtureProject.find(project.modes(), modeId);
        if (project.modeRestrictions(source).isEmpty()) return graph(project, source, name);
        // Modes with restrictions are copied through the exported native document.
        Document copy = FixtureProject.parse(project.exportNative());
        Element copyRoot = FixtureProject.required(copy.getDocumentElement(), "FixtureType");
        Element copyModes = FixtureProject.required(copyRoot, "DMXModes");
        // Deep-cloned before DMXModes is emptied, so the renamed element stays usable.
        Element selectedMode = (Element) FixtureProject.children(copyModes, "DMXMode").get(original).cloneNode(true);
        selectedMode.setAttribute("Name", name);
        while (copyModes.hasChildNodes()) copyModes.removeChild(copyModes.getFirstChild());
        copyModes.appendChild(selectedMode);
        FixtureProject clonedProject = FixtureProject.fromNative(FixtureProject.xml(copy));
        // Copied through toString so the result does not share objects with clonedProject.
        JSONObject only = new JSONObject(clonedProject.modes().getJSONObject(0).toString());

        // The edit target is the project's stored source XML, not the export.
        Document target = FixtureProject.parse(project.data.getString("source"));
        Element targetRoot = FixtureProject.required(target.getDocumentElement(), "FixtureType");
        Element targetModes = FixtureProject.required(targetRoot, "DMXModes");
        Element targetGeometries = FixtureProject.required(targetRoot, "Geometries");
        var knownGeometries = new HashSet<String>();
        // Geometries are matched only by their Name attribute; missing ones are deep-imported.
        for (var geometry : FixtureProject.children(targetGeometries, null)) knownGeometries.add(geometry.getAttribute("Name"));
        // Bring over exported geometries that are missing from the project source.
        for (var geometry : FixtureProject.children(FixtureProject.required(copyRoot, "Geometries"), null))
            if (!knownGeometries.contains(geometry.getAttribute("Name"))) targetGeometries.appendChild(target.importNode(geometry, true));
        // Captured before DMXModes is cleared so the elements can be appended again.
        var modeElements = FixtureProject.children(targetModes, "DMXMode");
        // Native mode indices still referenced by the project's modes, in ascending order.
        var representedModes = new TreeSet<Integer>();
        for (var mode : FixtureProject.objects(project.modes())) if (mode.getInt("original") >= 0) representedModes.add(mode.getInt("original"));
        // Rebuild DMXModes from the referenced modes only and remember their new indices.
        while (targetModes.hasChildNodes()) targetModes.removeChild(targetModes.getFirstChild());
        // Example: referenced indices {0, 2, 5} map to 0, 1 and 2; unreferenced DMXMode elements
        // are dropped, and the new mode then takes index 3.
        var remap = new HashMap<Integer, Integer>(); for (int index : representedModes) { remap.put(index, remap.size()); targetModes.appendChild(modeElements.get(index)); }
        int sourceIndex = representedModes.size();
        // selectedMode belongs to the exported document, so it must be imported into `target`.
        targetModes.appendChild(target.importNode(selectedMode, true));
        only.put("original", sourceIndex);
        String updatedSource = FixtureProject.xml(target); JSONObject data = new JSONObject(project.data.toString());
        data.put("source", updatedSource);
        // Remap and validate a copy of the data before changing the project.
        for (var mode : FixtureProject.objects(data.getJSONArray("modes")))
            if (mode.getInt("original") >= 0) mode.put("original", remap.get(mode.getInt("original")));
        // The live project is changed only after FixtureProject accepts the copied data, and its
        // modes are then remapped exactly as the copy was.
        data.getJSONArray("modes").put(only); new FixtureProject(data); project.replaceSource(updatedSource);
        for (var mode : FixtureProject.objects(project.modes()))
            if (mode.getInt("original") >= 0) mode.put("original", remap.get(mode.getInt("original")));
        project.modes().put(only); return only;
    }

    // Copies a mode without restrictions, giving every node, parameter and relation a new id.
    private static JSONObject graph(FixtureProject project, JSONObject source, String name) throws Exception {
        // Deep copy through toString. The old-to-new id map covers all three arrays before any
        // rewriting, so cross-references between them resolve.
        JSONObject mode = new JSONObject(source.toString()); var map = new HashMap<String,String>();
        // "original" of -1 marks a mode with no native DMXMode, which copy()'s remapping skips.
        mode.put("id", FixtureProject.id()).put("name", name).put("original", -1).put("dirty", true);
        mode.remove("native_signature"); mode.remove("native_overlay_signature");
        for (String array : new String[]{"nodes", "parameters", "relations"})
            for (var object : FixtureProject.objects(mode.getJSONArray(array))) map.put(object.getString("id"), FixtureProject.id());
        // A parent id missing from the map, such as a root node's, becomes "".
        for (var node : FixtureProject.objects(mode.getJSONArray("nodes"))) node.put("id", map.get(node.getString("id"))).put("parent", map.getOrDefault(node.getString("parent"), ""));
        for (var parameter : FixtureProject.objects(mode.getJSONArray("parameters"))) parameter.put("id", map.get(parameter.getString("id"))).put("node", map.get(parameter.getString("node")));
        for (var relation : FixtureProject.objects(mode.getJSONArray("relations"))) relation.put("id", map.get(relation.getString("id"))).put("master", map.get(relation.getString("master"))).put("follower", map.get(relation.getString("follower")));
        project.modes().put(mode); return mode;
    }
}
