/*
 * Builds a bench model of a fixture's DMX parameters from project JSON. channels() turns each
 * parameter into a Channel, titles it from its node and parent node labels, and orders the list by
 * first address. Each Channel parses its XML into a Readout only when first asked. A Readout holds
 * Logical entries, and each Logical holds ChannelFunction Ranges sorted by start value, each with
 * nested ChannelSet Ranges. active() and end() depend on that ascending sort to find which ranges
 * cover a value and where a range stops.
 */
package com.welritia.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

final class DmxBench {
    static final class Channel {
        /**
         * identity joins the definition and attribute with "_". It is the key that ModeMaster
         * targets are resolved against, so channels sharing a definition and attribute share an
         * identity.
         */
        final String id, attribute, node, identity, part;
        private final String xml;
        /**
         * Addresses keep the order of the JSON offsets; byteValue treats index 0 as the most
         * significant byte.
         */
        final int[] addresses;
        final long maximum;
        /**
         * Cached by readout(), so the XML is parsed at most once per Channel.
         */
        private Readout readout;

        Channel(JSONObject json, String partTitle) throws Exception {
            id = json.getString("id");
            attribute = json.getString("attribute");
            node = json.optString("node");
            identity = json.optString("definition") + "_" + attribute;
            xml = json.getString("xml");
            part = partTitle;
            JSONArray offsets = json.getJSONArray("offsets");
            addresses = new int[offsets.length()];
            for (int index = 0; index < addresses.length; index++) addresses[index] = offsets.getInt(index);
            // The highest allowed value comes from FixtureProject.max for the number of bytes this
            // channel spans.
            maximum = FixtureProject.max(addresses.length);
        }

        Readout readout() throws Exception {
            if (readout == null) readout = new Readout(this);
            return readout;
        }

        /**
         * Shifts the big-endian byte for the given index down to the low 8 bits. Example with two
         * addresses and value 0x1234: index 0 shifts by 8 and gives 0x12, and index 1 shifts by 0
         * and gives 0x34.
         */
        int byteValue(long value, int index) {
            int shift = addresses.length - index - 1;
            return (int) ((value >>> (shift * 8)) & 0xFF);
        }
    }

    static final class Readout {
        final List<Logical> logicals = new ArrayList<>();
        /**
         * Null when there is no initial function. Otherwise it is the Default attribute, falling
         * back to DMXFrom, and 0 when both are empty.
         */
        final Long defaultValue;

        Readout(Channel channel) throws Exception {
            Element root = FixtureProject.parse(channel.xml).getDocumentElement();
            Element initial = BuilderProjection.initialFunction(root);
            // A channel with no offsets still parses its values as one byte.
            int bytes = Math.max(1, channel.addresses.length);
            if (initial == null) {
                defaultValue = null;
            } else {
                String text = initial.getAttribute("Default");
                if (text.isEmpty()) text = initial.getAttribute("DMXFrom");
                defaultValue = text.isEmpty() ? 0L : FixtureProject.nativeValue(text, bytes);
            }
            for (Element child : FixtureProject.children(root, "LogicalChannel")) logicals.add(new Logical(child, bytes));
        }
    }

    static final class Logical {
        final String attribute;
        final boolean conditional;
        final List<Range> functions = new ArrayList<>();

        /**
         * Counters count every function per attribute, named or not. So an unnamed third "Pan"
         * function is titled "Pan 3" even when the first two have names.
         */
        Logical(Element element, int bytes) throws Exception {
            attribute = element.getAttribute("Attribute");
            Map<String, Integer> counters = new HashMap<>();
            boolean found = false;
            for (Element child : FixtureProject.children(element, "ChannelFunction")) {
                // The Logical becomes conditional as soon as any function carries a ModeMaster.
                found |= !child.getAttribute("ModeMaster").isEmpty();
                String attribute = child.getAttribute("Attribute");
                int count = counters.getOrDefault(attribute, 0) + 1;
                counters.put(attribute, count);
                String title = child.getAttribute("Name");
                if (title.isEmpty()) title = attribute + " " + count;
                // A function without DMXFrom starts at 0.
                long start = boundary(child, bytes, 0);
                Range range = new Range(title, start);
                // Relation tails and ModeMaster suffixes are matched against this "attribute.name"
                // path.
                range.path = element.getAttribute("Attribute") + "." + range.name;
                range.master = child.getAttribute("ModeMaster");
                range.modeFrom = child.getAttribute("ModeFrom");
                range.modeTo = child.getAttribute("ModeTo");
                range.profile = child.getAttribute("DMXProfile");
                for (Element set : FixtureProject.children(child, "ChannelSet")) {
                    // A ChannelSet without DMXFrom inherits its function's start.
                    range.sets.add(new Range(set.getAttribute("Name"), boundary(set, bytes, start)));
                }
                range.sets.sort(Comparator.comparingLong(value -> value.from));
                functions.add(range);
            }
            // List.sort is stable, so functions with equal starts keep their XML order. active()
            // and end() need this ascending order.
            functions.sort(Comparator.comparingLong(value -> value.from));
            conditional = found;
        }
    }

    static final class Range {
        final String name;
        final long from;
        final List<Range> sets = new ArrayList<>();
        String path = "", master = "", modeFrom = "", modeTo = "", profile = "";

        Range(String name, long from) {
            this.name = name;
            this.from = from;
        }
    }

    static List<Channel> channels(JSONObject project) throws Exception {
        Map<String, JSONObject> nodes = new HashMap<>();
        for (JSONObject node : FixtureProject.objects(project.getJSONArray("nodes"))) nodes.put(node.getString("id"), node);
        List<Channel> result = new ArrayList<>();
        for (JSONObject parameter : FixtureProject.objects(project.getJSONArray("parameters"))) {
            JSONObject node = nodes.get(parameter.getString("node"));
            String title = node == null ? "" : node.optString("label");
            JSONObject parent = node == null ? null : nodes.get(node.optString("parent"));
            if (parent != null) title = parent.optString("label") + " / " + title;
            result.add(new Channel(parameter, title));
        }
        // Channels without addresses sort last.
        result.sort(Comparator.comparingInt(value -> value.addresses.length == 0 ? Integer.MAX_VALUE : value.addresses[0]));
        return result;
    }

    /**
     * Returns the last run of ranges that share the largest start not above value, as a view of
     * the input list. Example with starts [0,0,128,128,200] and value 150: end drops to 4, start
     * walks back to 2, and the two ranges at 128 come back. A value below the first start gives an
     * empty list.
     */
    static List<Range> active(List<Range> ranges, long value) {
        int end = ranges.size();
        while (end > 0 && ranges.get(end - 1).from > value) end--;
        if (end == 0) return Collections.emptyList();
        int start = end - 1;
        while (start > 0 && ranges.get(start - 1).from == ranges.get(end - 1).from) start--;
        return ranges.subList(start, end);
    }

    /**
     * Takes the first range that starts strictly after the given one and ends one below it;
     * otherwise the result is maximum. Example with starts [0,128,200] and maximum 255: the range
     * at 128 ends at 199, and the range at 200 ends at 255.
     */
    static long end(List<Range> ranges, Range range, long maximum) {
        for (Range value : ranges) if (value.from > range.from) return value.from - 1;
        return maximum;
    }

    /**
     * Values of up to three bytes go through ChannelRanges.boundary, and wider ones through
     * FixtureProject.nativeValue.
     */
    private static long boundary(Element element, int bytes, long fallback) throws Exception {
        String text = element.getAttribute("DMXFrom");
        if (text.isEmpty()) return fallback;
        return bytes <= 3 ? ChannelRanges.boundary(text, bytes) : FixtureProject.nativeValue(text, bytes);
    }
}
