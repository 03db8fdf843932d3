/*
 * Turns a fixture mode's JSON into display rows: a flat list of DMX channel entries with formatted
 * default values, and a depth-first tree of the mode's nodes. For each parameter, the channel path
 * reads a ChannelSummary of its XML, derives a normalized default from the initial channel
 * function, builds one entry per offset, and then sorts the entries. Parsed summaries are cached
 * per parameter id in project.channelSummaries, and project.projectionParses counts each new
 * parse. The tree path groups nodes by parent and counts parameters per node, then hands off to
 * the recursive visit.
 */
package com.welritia.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

final class BuilderProjection {
    /**
     * Return DMX channels ordered by their address, with the lowest address first;
     * virtual channels (address 0) come last and ties follow the node order.
     */
    static List<JSONObject> channels(FixtureProject project, JSONObject mode) throws Exception {
        return channels(project, mode, false);
    }

    /**
     * When resolverFallback is true, owner paths come from project.path(mode, node) and no
     * SelectionStructure is built; otherwise each path comes from a SelectionStructure built once
     * for the mode.
     */
    static List<JSONObject> channels(
            FixtureProject project, JSONObject mode, boolean resolverFallback) throws Exception {
        SelectionStructure structure =
                resolverFallback ? null : new SelectionStructure(project, mode);
        var ownerPathsByNode = new HashMap<String, String>();
        List<JSONObject> channels = new ArrayList<>();
        // Gives each node its position in project.orderedNodes(mode), which the sort below uses to
        // break ties between equal addresses.
        var virtualRank = new HashMap<String, Integer>();
        int rank = 0;
        for (JSONObject node : project.orderedNodes(mode)) {
            virtualRank.put(node.getString("id"), rank++);
        }
        for (JSONObject parameter : FixtureProject.objects(mode.getJSONArray("parameters"))) {
            int before = channels.size();
            JSONArray offsets = parameter.getJSONArray("offsets");
            var summary = summary(project, parameter);
            Double normalized = summary.normalized;
            String node = parameter.getString("node");
            // Each owner path is resolved once per node and reused by every later parameter on
            // that node.
            String owner = ownerPathsByNode.get(node);
            if (owner == null) {
                owner = resolverFallback ? project.path(mode, node) : structure.path(node);
                ownerPathsByNode.put(node, owner);
            }
            // A parameter without offsets still yields one entry, with address 0 and byte -1, so
            // the sort places it among the virtual channels at the end.
            if (offsets.length() == 0) {
                channels.add(channel(parameter, 0, -1, owner, normalized));
            } else {
                // One entry per offset, where byte is the offset's position, e.g. offsets [5, 6]
                // give entries at addresses 5 and 6 with bytes 0 and 1.
                for (int i = 0; i < offsets.length(); i++) {
                    channels.add(
                            channel(parameter, offsets.getInt(i), i, owner, normalized));
                }
            }
            // Starting at before limits the added counts to the entries just created for this
            // parameter.
            for (int i = before; i < channels.size(); i++) {
                channels.get(i)
                        .put("function_count", summary.functions)
                        .put("set_count", summary.sets);
                // A NoFeature parameter whose XML has exactly one function, named Reserved, is
                // shown with the attribute Reserved instead.
                if (summary.reserved
                        && parameter.getString("attribute").equals("NoFeature")) {
                    channels.get(i).put("attribute", "Reserved");
                }
            }
        }
        // List.sort is stable, so entries that tie on address and node keep their parameter and
        // offset order; addresses 3, 0 and 1 sort to 1, 3, then 0.
        channels.sort(
                (left, right) -> {
                    int leftAddress = left.optInt("address");
                    int rightAddress = right.optInt("address");
                    if (leftAddress == 0 && rightAddress != 0) return 1;
                    if (rightAddress == 0 && leftAddress != 0) return -1;
                    if (leftAddress != rightAddress)
                        return Integer.compare(leftAddress, rightAddress);
                    return Integer.compare(
                            virtualRank.get(left.optString("node")),
                            virtualRank.get(right.optString("node")));
                });
        return channels;
    }

    /**
     * Reads the initial function's Default attribute, falling back to DMXFrom, as a hexadecimal
     * 24-bit value scaled to 0..1; a missing function, a negative or out-of-range value, or text
     * that does not parse returns null.
     */
    private static Double defaultValue(Element parameterDocument) throws Exception {
        Element initialFunction = initialFunction(parameterDocument);
        if (initialFunction == null) return null;
        String dmxTriplet = initialFunction.getAttribute("Default");
        if (dmxTriplet.isEmpty()) dmxTriplet = initialFunction.getAttribute("DMXFrom");
        try {
            // An empty triplet counts as 0, and 800000 gives 8388608 / 16777215, about 0.5.
            long value = dmxTriplet.isEmpty() ? 0 : Long.parseLong(dmxTriplet, 16);
            return value < 0 || value > 0xFFFFFFL ? null : value / (double) 0xFFFFFFL;
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    /**
     * Parsed facts about one parameter's XML, kept alongside the exact XML string they came from.
     */
    static final class ChannelSummary {
        /**
         * summary compares this string with the parameter's current XML before reusing the cached
         * instance.
         */
        final String xml;
        final Set<String> attributes;
        final Double normalized;
        final int functions;
        final int sets;
        final boolean reserved;

        ChannelSummary(String xml) throws Exception {
            this.xml = xml;
            Element document = FixtureProject.parse(xml).getDocumentElement();
            // Holds the logical channel attributes followed by their function attributes, in
            // document order and without duplicates.
            var values = new LinkedHashSet<String>();
            for (Element channel : FixtureProject.children(document, "LogicalChannel")) {
                values.add(channel.getAttribute("Attribute"));
                for (Element function : FixtureProject.children(channel, "ChannelFunction"))
                    values.add(function.getAttribute("Attribute"));
            }
            attributes = Collections.unmodifiableSet(values);
            normalized = defaultValue(document);
            // getElementsByTagName counts matching elements at any depth, not only direct
            // children.
            functions = document.getElementsByTagName("ChannelFunction").getLength();
            sets = document.getElementsByTagName("ChannelSet").getLength();
            // True only when the document holds exactly one ChannelFunction and its Name is
            // Reserved.
            reserved =
                    functions == 1
                            && ((Element)
                                                document.getElementsByTagName(
                                                        "ChannelFunction").item(0))
                                    .getAttribute("Name")
                                    .equals("Reserved");
        }
    }

    /**
     * Returns the cached summary for the parameter id when its XML is unchanged; otherwise it
     * parses again, replaces the cache entry and increments projectionParses.
     */
    static ChannelSummary summary(FixtureProject project, JSONObject parameter)
            throws Exception {
        String id = parameter.getString("id");
        String xml = parameter.getString("xml");
        ChannelSummary cached = project.channelSummaries.get(id);
        if (cached != null && xml.equals(cached.xml)) return cached;
        ChannelSummary summary = new ChannelSummary(xml);
        project.channelSummaries.put(id, summary);
        ++project.projectionParses;
        return summary;
    }

    /**
     * Finds the function whose id, formed as the logical channel attribute, a dot and the function
     * name, equals DefaultChannelFunction; returns null when nothing matches, except in the
     * single-function case below.
     */
    static Element initialFunction(Element parameterDocument) {
        String initialId = parameterDocument.getAttribute("DefaultChannelFunction");
        Element match = null;
        List<Element> channels =
                FixtureProject.children(parameterDocument, "LogicalChannel");
        for (Element channel : channels) {
            var counts = new HashMap<String, Integer>();
            for (Element function :
                    FixtureProject.children(channel, "ChannelFunction")) {
                String attribute = function.getAttribute("Attribute");
                int number = counts.getOrDefault(attribute, 0) + 1;
                counts.put(attribute, number);
                String name = function.getAttribute("Name");
                // Unnamed functions are numbered per attribute within one logical channel, so two
                // unnamed Dimmer functions become Dimmer 1 and Dimmer 2.
                if (name.isEmpty()) name = attribute + " " + number;
                String fullId = channel.getAttribute("Attribute") + "." + name;
                // The loop does not stop at a match, so when ids repeat, the last matching
                // function wins.
                if (!initialId.isEmpty() && initialId.equals(fullId)) match = function;
            }
        }
        // With no DefaultChannelFunction set, a document holding exactly one logical channel with
        // exactly one function uses that function.
        if (match == null
                && initialId.isEmpty()
                && channels.size() == 1
                && FixtureProject.children(channels.get(0), "ChannelFunction").size() == 1) {
            return FixtureProject.children(channels.get(0), "ChannelFunction").get(0);
        }
        return match;
    }

    /**
     * Builds one channel entry; index selects which byte of the parameter's value this entry
     * shows, with index 0 the most significant.
     */
    private static JSONObject channel(
            JSONObject parameter,
            int address,
            int index,
            String owner,
            Double normalized) throws Exception {
        int width = parameter.getJSONArray("offsets").length();
        String display;
        String detail;
        if (normalized == null) {
            display = "—";
            detail = "Default unavailable";
        } else {
            // For widths 1 to 3, the top bytes of the 24-bit value are kept: 0.5 rounds to
            // 0x800000, which gives 128 at width 1 and 32768 at width 2.
            long channelValue = width >= 1 && width <= 3
                    ? Math.round(normalized * 0xFFFFFFL) >> (24 - width * 8)
                    : Math.round(normalized * FixtureProject.max(width));
            // Virtual parameters show a percentage rounded to two decimals, e.g. 0.12345 becomes
            // 12.35, and the channelValue computed above goes unused.
            if (width == 0) {
                double percentage = Math.round(normalized * 10000) / 100.0;
                display = BuilderChannelValues.display(percentage) + "%";
                detail = "Virtual default: " + display;
            } else {
                // Shift binds tighter than the mask; at width 2 with value 32768, byte 0 gives 128
                // and byte 1 gives 0.
                long byteValue = channelValue >> ((width - index - 1) * 8) & 0xFF;
                display = String.valueOf(byteValue);
                detail =
                        "Default DMX byte: "
                                + byteValue
                                + "; channel value: "
                                + channelValue
                                + " / "
                                + FixtureProject.max(width);
            }
        }
        return new JSONObject()
                .put("id", parameter.getString("id"))
                .put("attribute", parameter.getString("attribute"))
                .put("node", parameter.getString("node"))
                .put("owner_path", owner)
                .put("address", address)
                .put("byte", index)
                .put("bytes", width)
                .put("default", display)
                .put("default_detail", detail);
    }

    /**
     * Orders the modes by ascending footprint, computing each footprint once up front; the sort is
     * stable, so modes with equal footprints keep the project's order.
     */
    static List<JSONObject> sortedModes(FixtureProject project) throws Exception {
        List<JSONObject> modes = FixtureProject.objects(project.modes());
        var footprints = new HashMap<String, Integer>();
        for (JSONObject mode : modes)
            footprints.put(mode.getString("id"), project.footprint(mode));
        modes.sort(
                Comparator.comparingInt(
                        mode -> footprints.get(mode.optString("id"))));
        return modes;
    }

    /**
     * Build the tree rows for the selection structure of the mode,
     * skipping the descendants of collapsed nodes.
     */
    static List<JSONObject> selectionTree(
            FixtureProject project, JSONObject mode, Set<String> collapsed)
            throws Exception {
        return tree(project, new SelectionStructure(project, mode).mode(mode), collapsed);
    }

    /**
     * Per-node totals cover only that node's own parameters: count is the number of parameters,
     * physical is the sum of their offsets, and virtual is the number with no offsets.
     */
    static List<JSONObject> tree(
            FixtureProject project, JSONObject mode, Set<String> collapsed) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        Map<String, List<JSONObject>> children = new LinkedHashMap<>();
        Map<String, Integer> counts = new HashMap<>();
        Map<String, Integer> physicalCounts = new HashMap<>();
        Map<String, Integer> virtualCounts = new HashMap<>();
        for (JSONObject parameter : FixtureProject.objects(mode.getJSONArray("parameters"))) {
            String node = parameter.getString("node");
            int width = parameter.getJSONArray("offsets").length();
            counts.put(node, counts.getOrDefault(node, 0) + 1);
            physicalCounts.put(node, physicalCounts.getOrDefault(node, 0) + width);
            if (width == 0) virtualCounts.put(node, virtualCounts.getOrDefault(node, 0) + 1);
        }
        // Groups nodes under their parent id in array order; nodes whose parent is the empty
        // string become the roots where visit starts.
        for (JSONObject node : FixtureProject.objects(mode.getJSONArray("nodes")))
            children.computeIfAbsent(node.getString("parent"), key -> new ArrayList<>()).add(node);
        visit(
                project,
                mode,
                "",
                new JSONArray(),
                new ArrayList<>(),
                children,
                counts,
                physicalCounts,
                virtualCounts,
                collapsed,
                rows);
        return rows;
    }

    /**
     * Depth-first, pre-order walk that appends a row for each node before its children; a
     * collapsed node still gets its own row, but its subtree is skipped.
     */
    private static void visit(
            FixtureProject project,
            JSONObject mode,
            String parent,
            JSONArray ancestors,
            List<Boolean> lines,
            Map<String, List<JSONObject>> children,
            Map<String, Integer> counts,
            Map<String, Integer> physicalCounts,
            Map<String, Integer> virtualCounts,
            Set<String> collapsed,
            List<JSONObject> rows)
            throws Exception {
        List<JSONObject> siblings = children.getOrDefault(parent, List.of());
        for (int i = 0; i < siblings.size(); i++) {
            JSONObject node = siblings.get(i);
            // Copying through toString keeps the added row fields out of the mode's own node
            // objects.
            JSONObject row = new JSONObject(node.toString());
            String id = node.getString("id");
            boolean last = i == siblings.size() - 1;
            JSONArray lineJson = new JSONArray();
            for (boolean value : lines) lineJson.put(value);
            // For each ancestor level, lines records whether that ancestor has a later sibling;
            // for a single root A with children B and C, B's row gets depth 1, lines [false] and
            // last false.
            row.put("path", project.path(mode, id))
                    .put("depth", lines.size())
                    .put("last", last)
                    .put("lines", lineJson)
                    .put("ancestors", new JSONArray(ancestors.toString()))
                    .put("children", children.getOrDefault(id, List.of()).size())
                    .put("count", (int) counts.getOrDefault(id, 0))
                    .put("physical", (int) physicalCounts.getOrDefault(id, 0))
                    .put("virtual", (int) virtualCounts.getOrDefault(id, 0))
                    .put("collapsed", collapsed.contains(id));
            rows.add(row);
            // ancestors and lines are copied for each child level, so sibling rows never share or
            // change each other's arrays.
            if (!collapsed.contains(id)) {
                JSONArray nextAncestors = new JSONArray(ancestors.toString());
                nextAncestors.put(id);
                List<Boolean> nextLines = new ArrayList<>(lines);
                nextLines.add(!last);
                visit(
                        project,
                        mode,
                        id,
                        nextAncestors,
                        nextLines,
                        children,
                        counts,
                        physicalCounts,
                        virtualCounts,
                        collapsed,
                        rows);
            }
        }
    }
}
