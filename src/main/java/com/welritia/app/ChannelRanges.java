/*
 * Converts a parameter's stored channel XML, which holds one LogicalChannel with ChannelFunction
 * and ChannelSet elements, into a JSON spec that an editor can change, and writes an edited spec
 * back. read builds the spec with stable function ids, old paths and each element's original XML.
 * validate checks ordering, ranges, names and the chosen default. apply rebuilds the elements from
 * that XML, renames relation tails that pointed at renamed functions, and marks the mode dirty.
 * DMX boundaries are kept in the XML as six-digit 24-bit hex and converted to and from the
 * channel's own resolution of one to three bytes, and signature reduces a spec to a canonical
 * string that ignores ids, XML and list order.
 */
package com.welritia.app;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

final class ChannelRanges {
    /**
     * The resolution in bytes is the number of entries in the parameter's "offsets" array. An
     * empty array is treated as 8-bit, and four or more entries are refused so 32-bit ranges never
     * reach the editor.
     */
    static int bytes(JSONObject parameter) throws Exception {
        int byteCount = parameter.getJSONArray("offsets").length();
        if (byteCount > 3) throw new IllegalArgumentException("32-bit channel ranges are preserved, but are not editable here.");
        return Math.max(1, byteCount);
    }

    // Native boundaries are stored as 24-bit values; shift them down to the channel resolution.
    static long boundary(String hex, int bytes) throws Exception {
        // A missing attribute reads as an empty string and means the range starts at 0.
        if (hex.isEmpty()) return 0;
        long nativeValue = Long.parseLong(hex, 16);
        if (nativeValue < 0 || nativeValue > 0xFFFFFFL) throw new IllegalArgumentException("Invalid native DMX boundary");
        // Example: hex "800000" gives 128 for one byte (shift 16), 32768 for two (shift 8) and
        // 8388608 for three (no shift).
        return nativeValue >> (24 - bytes * 8);
    }

    /**
     * Inverse of the parser above: the value is shifted up to 24 bits and printed as six uppercase
     * hex digits, so 128 at one byte becomes "800000" and 255 at two bytes becomes "00FF00".
     */
    static String boundary(long value, int bytes) {
        if (bytes < 1 || bytes > 3 || value < 0 || value > FixtureProject.max(bytes))
            throw new IllegalArgumentException("DMX value is out of range");
        return String.format(Locale.ROOT, "%06X", value << (24 - bytes * 8));
    }

    /**
     * Parses user text after trimming. Non-numeric text and values outside 0..max end in the same
     * IllegalArgumentException, so "300" with max 255 and "abc" get one message.
     */
    static long number(String value, long max) {
        try {
            long result = Long.parseLong(value.trim());
            if (result < 0 || result > max) throw new NumberFormatException();
            return result;
        } catch (Exception error) {
            throw new IllegalArgumentException("Enter a whole DMX value from 0 to " + max);
        }
    }

    /**
     * Turns one parameter's single logical channel into an editable spec of functions and their
     * channel sets. Children other than ChannelSet are rejected so that a rebuild cannot drop them.
     */
    static JSONObject read(JSONObject parameter) throws Exception {
        int bytes = bytes(parameter);
        Element root = FixtureProject.parse(parameter.getString("xml")).getDocumentElement();
        List<Element> logicals = FixtureProject.children(root, "LogicalChannel");
        // More than one LogicalChannel is refused because the default lookup, old paths and apply
        // all work on a single logical channel.
        if (logicals.size() != 1) {
            throw new IllegalArgumentException("Multiple logical channels are preserved. This range editor supports one logical channel.");
        }
        Element logical = logicals.get(0);
        JSONArray functions = new JSONArray();
        // This is empty when the root has no DefaultChannelFunction attribute. Otherwise it is a
        // path "LogicalAttribute.FunctionName" that is matched against each function's old_path
        // below.
        String defaultPath = root.getAttribute("DefaultChannelFunction");
        String defaultId = "";
        Map<String, Integer> occurrences = new HashMap<>();
        // Function ids are name-based UUIDs of parameter id, position, logical attribute and name.
        // They stay the same across reads while order and names do.
        for (Element channelFunction : FixtureProject.children(logical, "ChannelFunction")) {
            for (Element child : FixtureProject.children(channelFunction, null))
                if (!child.getTagName().equals("ChannelSet"))
                    throw new IllegalArgumentException("Advanced function children are preserved but cannot be edited here.");
            String baseName = channelFunction.getAttribute("Attribute");
            // Counts functions per Attribute in document order, named or not, so the second
            // unnamed "Dimmer" function gets the name "Dimmer 2". apply uses the same rule when it
            // lists old paths.
            int occurrence = occurrences.getOrDefault(baseName, 0) + 1;
            occurrences.put(baseName, occurrence);
            String name = channelFunction.getAttribute("Name");
            if (name.isEmpty()) name = baseName + " " + occurrence;
            long from = boundary(channelFunction.getAttribute("DMXFrom"), bytes);
            // functions.length() is this function's position, because the function is appended
            // only after its id is made.
            String id = UUID.nameUUIDFromBytes((parameter.getString("id") + ":" + functions.length()
                    + ":" + logical.getAttribute("Attribute") + ":" + name).getBytes(StandardCharsets.UTF_8)).toString();
            JSONObject function = new JSONObject().put("id", id).put("xml", FixtureProject.xml(channelFunction))
                    .put("old_path", logical.getAttribute("Attribute") + "." + name).put("name", name)
                    .put("attribute", baseName).put("from", from)
                    .put("default", channelFunction.getAttribute("Default").isEmpty() ? from
                            : FixtureProject.nativeValue(channelFunction.getAttribute("Default"), bytes))
                    .put("physical_from", channelFunction.getAttribute("PhysicalFrom"))
                    .put("physical_to", channelFunction.getAttribute("PhysicalTo"));
            JSONArray sets = new JSONArray();
            for (Element set : FixtureProject.children(channelFunction, "ChannelSet")) {
                if (!FixtureProject.children(set, null).isEmpty())
                    throw new IllegalArgumentException("Advanced channel-set children are preserved but cannot be edited here.");
                sets.put(new JSONObject().put("xml", FixtureProject.xml(set)).put("name", set.getAttribute("Name"))
                        .put("from", set.hasAttribute("DMXFrom") ? boundary(set.getAttribute("DMXFrom"), bytes) : from)
                        .put("has_physical", set.getAttribute("HasPhysical").equals("Yes"))
                        .put("physical_from", set.getAttribute("PhysicalFrom"))
                        .put("physical_to", set.getAttribute("PhysicalTo")));
            }
            function.put("sets", sets);
            functions.put(function);
            // Matching by old_path picks the function that the root attribute names. When that
            // path matches no function, the default id stays empty.
            if (defaultPath.equals(function.getString("old_path"))) defaultId = id;
        }
        // Only when the root names no default at all does the first function in document order
        // become the default.
        if (defaultId.isEmpty() && defaultPath.isEmpty() && functions.length() > 0)
            defaultId = functions.getJSONObject(0).getString("id");
        return new JSONObject().put("functions", functions).put("default_id", defaultId).put("bytes", bytes);
    }

    /**
     * Orders objects by "from", with a missing or non-numeric value counting as 0. The sort is
     * stable, so entries with equal starts keep their order.
     */
    static List<JSONObject> sorted(JSONArray values) throws Exception {
        List<JSONObject> result = FixtureProject.objects(values);
        result.sort(Comparator.comparingLong(object -> object.optLong("from")));
        return result;
    }

    /**
     * A range ends one below the next entry's start, and the last one ends at domainMax. For
     * example, starts 0 and 128 with domainMax 255 give ends 127 and 255.
     */
    static long end(List<JSONObject> sorted, int index, long domainMax) {
        return index + 1 < sorted.size() ? sorted.get(index + 1).optLong("from") - 1 : domainMax;
    }

    /**
     * Blank physical values are allowed. Other text goes to BuilderChannelValues.decimal with the
     * label "physical value", and the returned value is not used.
     */
    static void physical(String value) {
        if (!value.trim().isEmpty()) BuilderChannelValues.decimal(value, "physical value");
    }

    /**
     * Normalises numbers for comparison: a comma becomes a decimal point and trailing zeros are
     * dropped, so "1,50" and "1.5" both give "1.5". Text that is not a number comes back
     * unchanged.
     */
    static String numeric(String value) {
        try {
            return new BigDecimal(value.trim().replace(',', '.')).stripTrailingZeros().toPlainString();
        } catch (Exception ignored) {
            return value;
        }
    }

    /**
     * Two specs get equal strings when they differ only in ids, XML, old paths, spaces around
     * names, list order or number spelling. A set's physical values count only when has_physical
     * is true.
     */
    static String signature(JSONObject spec) throws Exception {
        JSONArray functions = new JSONArray();
        String selected = "";
        for (JSONObject function : sorted(spec.getJSONArray("functions"))) {
            JSONObject normalized = new JSONObject()
                    .put("name", function.optString("name").trim())
                    .put("attribute", function.optString("attribute"))
                    .put("from", numeric(function.optString("from")))
                    .put("default", numeric(function.optString("default")))
                    .put("physical_from", numeric(function.optString("physical_from")))
                    .put("physical_to", numeric(function.optString("physical_to")));
            JSONArray sets = new JSONArray();
            for (JSONObject set : sorted(function.getJSONArray("sets")))
                sets.put(new JSONObject().put("name", set.optString("name").trim())
                        .put("from", numeric(set.optString("from")))
                        .put("has_physical", set.optBoolean("has_physical"))
                        .put("physical_from", set.optBoolean("has_physical") ? numeric(set.optString("physical_from")) : "")
                        .put("physical_to", set.optBoolean("has_physical") ? numeric(set.optString("physical_to")) : ""));
            normalized.put("sets", sets);
            functions.put(normalized);
            // selected holds the normalized default function itself instead of its id. Choosing a
            // different default changes the signature, while different ids do not.
            if (function.optString("id").equals(spec.optString("default_id")))
                selected = normalized.toString();
        }
        return new JSONObject().put("bytes", spec.getInt("bytes")).put("functions", functions)
                .put("selected", selected).toString();
    }

    static void validate(FixtureProject project, JSONObject spec) throws Exception {
        int bytes = spec.getInt("bytes");
        if (bytes < 1 || bytes > 3) throw new IllegalArgumentException("Choose 8, 16 or 24 bit ranges");
        long domainMax = FixtureProject.max(bytes);
        // The checks run on functions and sets sorted by start, which is what lets neighbouring
        // entries define each range end.
        List<JSONObject> functions = sorted(spec.getJSONArray("functions"));
        if (functions.isEmpty() || functions.size() > 256) throw new IllegalArgumentException("Use 1–256 channel functions");
        // Functions must cover the whole domain from 0. Because each end is the next start minus
        // one, gaps cannot occur.
        if (functions.get(0).getLong("from") != 0) throw new IllegalArgumentException("The first function must start at 0");
        Set<String> names = new HashSet<>();
        Set<String> identifiers = new HashSet<>();
        List<String> attributes = project.attributes();
        boolean hasDefault = false;
        for (int i = 0; i < functions.size(); i++) {
            JSONObject f = functions.get(i);
            String name = f.getString("name").trim();
            long from = f.getLong("from");
            long end = end(functions, i, domainMax);
            // Names are compared lower-cased, so "Dim" and "dim" clash. Dots are refused because a
            // name becomes the part after the dot in a path "LogicalAttribute.Name".
            if (name.isEmpty() || name.contains(".") || !names.add(name.toLowerCase(Locale.ROOT)))
                throw new IllegalArgumentException("Function names must be unique, non-empty and contain no dots");
            if (!identifiers.add(f.getString("id"))) throw new IllegalArgumentException("Duplicate function identity");
            if (!attributes.contains(f.getString("attribute"))) throw new IllegalArgumentException("Choose a defined function attribute");
            // When two functions share a start, the earlier one's end falls one below its own
            // start. Starts 0 and 0 therefore fail here as an overlap.
            if (from < 0 || from > domainMax || end < from || end > domainMax)
                throw new IllegalArgumentException("Function starts overlap or exceed the channel range");
            long defaultValue = f.getLong("default");
            // The default must lie inside the function's own range; for example, start 128 with
            // the next start at 200 allows 128–199.
            if (defaultValue < from || defaultValue > end)
                throw new IllegalArgumentException(name + ": default must be within " + from + "–" + end);
            physical(f.optString("physical_from")); physical(f.optString("physical_to"));
            // At least one function must carry the spec's default_id, which is checked after the
            // loop.
            if (f.getString("id").equals(spec.getString("default_id"))) hasDefault = true;
            List<JSONObject> sets = sorted(f.getJSONArray("sets"));
            if (sets.size() > 1024) throw new IllegalArgumentException("Too many channel sets");
            // Sets must begin exactly at their function's start and end at the next set or at the
            // function's end, so they tile the function without gaps.
            if (!sets.isEmpty() && sets.get(0).getLong("from") != from)
                throw new IllegalArgumentException(name + ": the first set must start at " + from);
            for (int j = 0; j < sets.size(); j++) {
                JSONObject set = sets.get(j);
                long setFrom = set.getLong("from");
                // A set's end is bounded by the function end rather than domainMax. Duplicate set
                // starts fail the same way duplicate function starts do.
                long setEnd = end(sets, j, end);
                if (setFrom < from || setFrom > end || setEnd < setFrom || setEnd > end)
                    throw new IllegalArgumentException(name + ": channel sets overlap or exceed the function range");
                physical(set.optString("physical_from")); physical(set.optString("physical_to"));
                // With has_physical set, both physical values are required; without it, they are
                // checked only for format.
                if (set.optBoolean("has_physical") && (set.optString("physical_from").isEmpty() || set.optString("physical_to").isEmpty()))
                    throw new IllegalArgumentException("Enter both physical values for the channel set");
            }
        }
        if (!hasDefault) throw new IllegalArgumentException("Choose the default channel function");
    }

    /**
     * Creates each distinct attribute that some function uses and that has an entry in
     * "subattributes", before apply runs its validation. Entries for attributes that no function
     * uses are ignored.
     */
    static void applyWithSubattributes(FixtureProject project, JSONObject mode, String parameterId, JSONObject spec) throws Exception {
        JSONObject subattributes = spec.optJSONObject("subattributes");
        if (subattributes != null) {
            Set<String> used = new LinkedHashSet<>();
            for (JSONObject function : FixtureProject.objects(spec.getJSONArray("functions")))
                used.add(function.getString("attribute"));
            for (String attribute : used) {
                JSONObject explicit = subattributes.optJSONObject(attribute);
                if (explicit == null) continue;
                // Any creation is refused on a mode whose modeRestrictions list is not empty. When
                // no used attribute has an entry, the mode is not checked at all.
                if (!project.modeRestrictions(mode).isEmpty())
                    throw new IllegalArgumentException("Cannot add attributes to this imported mode");
                AttributeLibrary.create(project, explicit);
            }
        }
        apply(project, mode, parameterId, spec);
    }

    static void apply(FixtureProject project, JSONObject mode, String parameterId, JSONObject spec) throws Exception {
        validate(project, spec);
        JSONObject parameter = FixtureProject.find(mode.getJSONArray("parameters"), parameterId);
        // The spec's resolution must equal the one read from the parameter now, so a spec built
        // before the offsets changed is rejected.
        if (bytes(parameter) != spec.getInt("bytes"))
            throw new IllegalArgumentException("Channel resolution changed. Reopen the range editor.");
        // The XML is parsed into a new document, so any exception before it is serialised back
        // leaves the parameter's stored XML unchanged.
        Element root = FixtureProject.parse(parameter.getString("xml")).getDocumentElement();
        if (FixtureProject.children(root, "LogicalChannel").size() != 1)
            throw new IllegalArgumentException("Multiple logical channels cannot be rebuilt here");
        Element logical = FixtureProject.required(root, "LogicalChannel");
        Map<String, String> aliases = new HashMap<>();
        List<JSONObject> functions = sorted(spec.getJSONArray("functions"));
        List<Element> oldFunctions = FixtureProject.children(logical, "ChannelFunction");
        Set<String> oldPaths = new HashSet<>();
        Map<String, Integer> occurrences = new HashMap<>();
        // Old paths follow the same naming rule as read, so unnamed functions get "Attribute N".
        // They let the relation check tell deleted functions apart from tails that never named a
        // function of this parameter.
        for (Element old : oldFunctions) {
            String base = old.getAttribute("Attribute");
            int occurrence = occurrences.getOrDefault(base, 0) + 1;
            occurrences.put(base, occurrence);
            oldPaths.add(logical.getAttribute("Attribute") + "." + (old.getAttribute("Name").isEmpty()
                    ? base + " " + occurrence : old.getAttribute("Name")));
        }
        // All old functions are removed and rebuilt in spec order, so any function absent from the
        // spec is deleted.
        for (Element old : oldFunctions) logical.removeChild(old);
        String newDefaultPath = "";
        for (JSONObject functionSpec : functions) {
            // Starting from the function's saved XML keeps attributes the editor does not touch; a
            // new function starts as an empty element.
            Element channelFunction = functionSpec.optString("xml").isEmpty()
                    ? root.getOwnerDocument().createElement("ChannelFunction")
                    : (Element) root.getOwnerDocument().importNode(
                            FixtureProject.parse(functionSpec.getString("xml")).getDocumentElement(), true);
            channelFunction.setAttribute("Name", functionSpec.getString("name").trim());
            channelFunction.setAttribute("Attribute", functionSpec.getString("attribute"));
            channelFunction.setAttribute("DMXFrom", boundary(functionSpec.getLong("from"), spec.getInt("bytes")));
            // An existing Default is rewritten only when its value differs, so an unchanged
            // default keeps its original text. A missing Default is added only when the default is
            // not the start value, which matches read's fallback.
            if (channelFunction.hasAttribute("Default")) {
                if (FixtureProject.nativeValue(channelFunction.getAttribute("Default"), spec.getInt("bytes")) != functionSpec.getLong("default"))
                    channelFunction.setAttribute("Default", FixtureProject.hex(functionSpec.getLong("default"), spec.getInt("bytes")));
            } else if (functionSpec.getLong("default") != functionSpec.getLong("from")) {
                channelFunction.setAttribute("Default", FixtureProject.hex(functionSpec.getLong("default"), spec.getInt("bytes")));
            }
            setOptional(channelFunction, "PhysicalFrom", functionSpec.optString("physical_from"));
            setOptional(channelFunction, "PhysicalTo", functionSpec.optString("physical_to"));
            // Sets copied in with the function XML are removed, so only the spec's sets remain, in
            // start order.
            for (Element old : FixtureProject.children(channelFunction, "ChannelSet")) channelFunction.removeChild(old);
            for (JSONObject setSpec : sorted(functionSpec.getJSONArray("sets"))) {
                Element set = setSpec.optString("xml").isEmpty()
                        ? root.getOwnerDocument().createElement("ChannelSet")
                        : (Element) root.getOwnerDocument().importNode(
                                FixtureProject.parse(setSpec.getString("xml")).getDocumentElement(), true);
                set.setAttribute("Name", setSpec.getString("name").trim());
                set.setAttribute("DMXFrom", boundary(setSpec.getLong("from"), spec.getInt("bytes")));
                // Turning physical off removes all three attributes rather than leaving stale
                // values behind.
                if (setSpec.optBoolean("has_physical")) {
                    set.setAttribute("HasPhysical", "Yes");
                    setOptional(set, "PhysicalFrom", setSpec.optString("physical_from"));
                    setOptional(set, "PhysicalTo", setSpec.optString("physical_to"));
                } else {
                    set.removeAttribute("HasPhysical"); set.removeAttribute("PhysicalFrom"); set.removeAttribute("PhysicalTo");
                }
                channelFunction.appendChild(set);
            }
            logical.appendChild(channelFunction);
            String newPath = logical.getAttribute("Attribute") + "." + channelFunction.getAttribute("Name");
            // Maps each function's path from read time to its new path, so relations can follow
            // renamed functions. New functions have no old_path and get no alias.
            if (!functionSpec.optString("old_path").isEmpty()) aliases.put(functionSpec.getString("old_path"), newPath);
            if (functionSpec.getString("id").equals(spec.getString("default_id"))) newDefaultPath = newPath;
        }
        // Every relation is checked before any is changed, so a refusal leaves all tails as they
        // were. A tail that was a function of this parameter but has no alias belongs to a deleted
        // function.
        for (JSONObject relation : FixtureProject.objects(mode.getJSONArray("relations"))) {
            if (relation.getString("follower").equals(parameterId)) {
                String tail = relation.getString("tail");
                if (oldPaths.contains(tail) && !aliases.containsKey(tail))
                    throw new IllegalArgumentException("A deleted function is referenced by a relation. Reassign its followers first.");
            }
        }
        for (JSONObject relation : FixtureProject.objects(mode.getJSONArray("relations"))) {
            if (relation.getString("follower").equals(parameterId)) {
                String tail = relation.getString("tail");
                if (aliases.containsKey(tail)) relation.put("tail", aliases.get(tail));
            }
        }
        // validate ensures that one function has default_id, so the path written here names a
        // rebuilt function.
        root.setAttribute("DefaultChannelFunction", newDefaultPath);
        parameter.put("xml", FixtureProject.xml(root));
        FixtureProject.dirty(mode);
    }

    /**
     * Blank text removes the attribute; otherwise the trimmed text is stored with any comma turned
     * into a decimal point.
     */
    static void setOptional(Element element, String attribute, String text) {
        if (text.trim().isEmpty()) element.removeAttribute(attribute);
        else element.setAttribute(attribute, text.trim().replace(',', '.'));
    }

}
