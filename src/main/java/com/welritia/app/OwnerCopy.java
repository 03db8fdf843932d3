/*
 * Copies a part, meaning a node with all its descendants and their channels, into the same mode or
 * another mode under a chosen parent. branch collects the subtree and its DMX offset range. name
 * and suggestedStart propose a unique label and a free start address. copy validates everything,
 * then appends copies with fresh ids, shifted offsets and remapped relations to the destination's
 * arrays.
 */
package com.welritia.app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class OwnerCopy {
    /**
     * Holds the subtree collected by branch: its nodes and channels in order, their id sets, and
     * the lowest and highest offsets used. first starts above 512 and last at 0, so the first
     * offset seen sets both.
     */
    static final class Branch {
        final List<JSONObject> nodes = new ArrayList<>(), channels = new ArrayList<>();
        final Set<String> ids = new HashSet<>(), channelIds = new HashSet<>();
        int first = 513, last = 0;
        /**
         * Counts addresses from first to last inclusive, so offsets 5 to 8 give 4; gives 0 when no
         * offset was recorded.
         */
        int span() { return last == 0 ? 0 : last - first + 1; }
    }

    static Branch branch(FixtureProject project, JSONObject mode, String rootId) throws Exception {
        FixtureProject.find(mode.getJSONArray("nodes"), rootId);
        Branch branch = new Branch();
        // A single pass adds a node when its parent is already in the branch, so a descendant is
        // found only if orderedNodes lists its parent before it.
        for (JSONObject node : project.orderedNodes(mode))
            if (node.getString("id").equals(rootId) || branch.ids.contains(node.getString("parent"))) {
                branch.nodes.add(node); branch.ids.add(node.getString("id"));
            }
        for (JSONObject channel : FixtureProject.objects(mode.getJSONArray("parameters")))
            if (branch.ids.contains(channel.getString("node"))) {
                branch.channels.add(channel); branch.channelIds.add(channel.getString("id"));
                for (int i = 0; i < channel.getJSONArray("offsets").length(); i++) {
                    int offset = channel.getJSONArray("offsets").getInt(i);
                    branch.first = Math.min(branch.first, offset); branch.last = Math.max(branch.last, offset);
                }
            }
        return branch;
    }

    /**
     * Returns the trimmed label, or the first free one of "label copy", "label copy 2", "label
     * copy 3" and so on, compared case-insensitively with the siblings under parentId. For
     * example, "Head" beside "head" and "Head copy" becomes "Head copy 2".
     */
    static String name(JSONObject mode, String parentId, String requested) throws Exception {
        String base = requested.trim();
        if (base.isEmpty()) throw new IllegalArgumentException("Enter a part name");
        Set<String> used = new HashSet<>();
        for (JSONObject node : FixtureProject.objects(mode.getJSONArray("nodes"))) if (node.getString("parent").equals(parentId)) used.add(node.getString("label").toLowerCase(Locale.ROOT));
        String candidate = base;
        for (int i = 1; used.contains(candidate.toLowerCase(Locale.ROOT)); i++) candidate = base + " copy" + (i == 1 ? "" : " " + i);
        return candidate;
    }

    /**
     * Prefers the address just after the destination's footprint; otherwise it scans from 1 for
     * the first start where the whole span fits with no used offsets. A branch without offsets
     * needs no room and starts at 1.
     */
    static int suggestedStart(FixtureProject project, JSONObject source, String rootId, JSONObject target) throws Exception {
        Branch branch = branch(project, source, rootId);
        if (branch.span() == 0) return 1;
        int sequential = project.footprint(target) + 1;
        if (free(target, sequential, branch.span())) return sequential;
        for (int start = 1; start + branch.span() - 1 <= 512; start++) if (free(target, start, branch.span())) return start;
        throw new IllegalArgumentException("No free DMX range for this part");
    }

    private static boolean free(JSONObject target, int start, int span) throws Exception {
        // The long cast keeps start + span from overflowing for large starts. For example, a span
        // of 4 from start 10 must find no used offset in 10..13.
        if (start < 1 || (long)start + span - 1 > 512) return false;
        for (JSONObject channel : FixtureProject.objects(target.getJSONArray("parameters")))
            for (int i = 0; i < channel.getJSONArray("offsets").length(); i++) { int value = channel.getJSONArray("offsets").getInt(i); if (value >= start && value < start + span) return false; }
        return true;
    }

    /**
     * Copies the branch under rootId from source into target below targetParentId and returns the
     * new root id. Every check comes before the first append to target, so a rejected copy leaves
     * the destination as it was.
     */
    static String copy(FixtureProject project, JSONObject source, String rootId, JSONObject target, String targetParentId,
            String label, int startAddress) throws Exception {
        if (!project.modeRestrictions(target).isEmpty()) throw new IllegalArgumentException("Choose an editable destination mode");
        JSONObject rootNode = FixtureProject.find(source.getJSONArray("nodes"), rootId);
        // A node with an empty parent is a mode root, which cannot be copied as a part.
        if (rootNode.getString("parent").isEmpty()) throw new IllegalArgumentException("Choose a child part to copy");
        FixtureProject.find(target.getJSONArray("nodes"), targetParentId);
        Branch branch = branch(project, source, rootId);
        String rootLabel = name(target, targetParentId, label);
        // internal is true when source and target are the same mode, which relaxes the relation
        // rule below.
        boolean internal = source.getString("id").equals(target.getString("id"));
        if (target.getJSONArray("nodes").length() + branch.nodes.size() > 2048 || target.getJSONArray("parameters").length() + branch.channels.size() > 8192)
            throw new IllegalArgumentException("Copy would exceed mode size limits");
        if (branch.span() > 0 && !free(target, startAddress, branch.span())) throw new IllegalArgumentException("Choose a free DMX range within 1–512");
        for (JSONObject channel : branch.channels) {
            NodeList functions = FixtureProject.parse(channel.getString("xml")).getDocumentElement().getElementsByTagName("ChannelFunction");
            for (int i = 0; i < functions.getLength(); i++) if (!((Element) functions.item(i)).getAttribute("ModeMaster").isEmpty())
                throw new IllegalArgumentException("Copy the ModeMaster setup in grandMA3; its links cannot be moved here");
        }
        List<JSONObject> relations = new ArrayList<>();
        for (JSONObject relation : FixtureProject.objects(source.getJSONArray("relations"))) {
            boolean master = branch.channelIds.contains(relation.getString("master")), follower = branch.channelIds.contains(relation.getString("follower"));
            if (master || follower) {
                // A relation whose master is copied but whose follower is not is always refused.
                // Across modes, one with only its follower copied is refused too, because its
                // master would keep the source channel's id. Within one mode, a copied follower
                // keeps its original master.
                if (master && !follower || (!internal && master != follower))
                    throw new IllegalArgumentException("This part has external relations. Copy the enclosing module to include both ends.");
                relations.add(relation);
            }
        }

        Map<String,String> idMap = new HashMap<>();
        for (JSONObject node : branch.nodes) idMap.put(node.getString("id"), FixtureProject.id());
        for (JSONObject channel : branch.channels) idMap.put(channel.getString("id"), FixtureProject.id());
        JSONArray nodes = new JSONArray(), channels = new JSONArray(), copiedRelations = new JSONArray();
        // delta moves the branch's first address onto startAddress; with first 5 and start 20 it
        // is 15, so offsets 5..8 become 20..23.
        int delta = branch.span() == 0 ? 0 : startAddress - branch.first;
        for (JSONObject node : branch.nodes) {
            JSONObject copy = new JSONObject(node.toString());
            // Only the root is re-parented to targetParentId and relabeled; every other node
            // points to its parent's new id.
            copy.put("id", idMap.get(node.getString("id"))).put("parent", node.getString("id").equals(rootId) ? targetParentId : idMap.get(node.getString("parent")));
            if (node.getString("id").equals(rootId)) copy.put("label", rootLabel);
            nodes.put(copy);
        }
        for (JSONObject channel : branch.channels) {
            JSONObject copy = new JSONObject(channel.toString());
            JSONArray offsets = new JSONArray();
            for (int i = 0; i < channel.getJSONArray("offsets").length(); i++) offsets.put(channel.getJSONArray("offsets").getInt(i) + delta);
            copy.put("id", idMap.get(channel.getString("id"))).put("node", idMap.get(channel.getString("node"))).put("offsets", offsets);
            channels.put(copy);
        }
        for (JSONObject relation : relations) {
            JSONObject copy = new JSONObject(relation.toString());
            // Ends outside the branch keep their ids, which the check above allows only for a
            // master when the copy stays in the same mode.
            copy.put("id", FixtureProject.id()).put("master", idMap.getOrDefault(relation.getString("master"), relation.getString("master")))
                    .put("follower", idMap.getOrDefault(relation.getString("follower"), relation.getString("follower")));
            copiedRelations.put(copy);
        }
        for (JSONObject value : FixtureProject.objects(nodes)) target.getJSONArray("nodes").put(value);
        for (JSONObject value : FixtureProject.objects(channels)) target.getJSONArray("parameters").put(value);
        for (JSONObject value : FixtureProject.objects(copiedRelations)) target.getJSONArray("relations").put(value);
        FixtureProject.dirty(target);
        return idMap.get(rootId);
    }
}
