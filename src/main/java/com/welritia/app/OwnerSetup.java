/*
 * Builds and checks the owner tree of a fixture mode, which is a JSON object holding "nodes",
 * "parameters" and "relations" arrays. Owners are nodes linked by "parent". Channels are
 * parameters linked to an owner by "node", each taking a run of DMX "offsets". The add methods
 * check counts and address ranges through validateComposition before fillOwner creates anything,
 * so a rejected request leaves the mode unchanged. fillOwner creates physical channels before
 * virtual dimmers, because the dimmers look up their followers' parameters by attribute. review
 * reports leaf owners that ended up with no channels.
 */
package com.welritia.app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

final class OwnerSetup {
    /**
     * An owner id paired with the message shown for that owner during review.
     */
    static final class Item {
        final String owner;
        final String message;

        Item(String owner, String message) {
            this.owner = owner;
            this.message = message;
        }
    }

    /**
     * Returns one item per owner that has no parameters and no child nodes. Root nodes (empty
     * parent) and nodes whose intent is "group" are skipped. Both counts rescan the full arrays
     * for every owner, so the cost grows with nodes times (nodes + parameters).
     */
    static List<Item> review(FixtureProject project, JSONObject mode) throws Exception {
        List<Item> out = new ArrayList<>();
        for (JSONObject owner : project.orderedNodes(mode)) {
            String id = owner.getString("id");
            int attrs = 0;
            for (JSONObject parameter : FixtureProject.objects(mode.getJSONArray("parameters"))) {
                if (parameter.getString("node").equals(id)) {
                    attrs++;
                }
            }
            int direct = 0;
            for (JSONObject child : FixtureProject.objects(mode.getJSONArray("nodes"))) {
                if (child.getString("parent").equals(id)) {
                    direct++;
                }
            }
            // For example, a non-root owner with zero channels and zero children is reported
            // unless it is marked as a group. Having either a channel or a child is enough to
            // pass.
            if (attrs == 0 && direct == 0 && !owner.getString("parent").isEmpty()
                    && !owner.optString("intent").equals("group")) {
                out.add(new Item(id, "Own channels have not been assigned."));
            }
        }
        return out;
    }

    /**
     * Creates count empty owners under parent. Limits: at most 128 per call and at most 2048 nodes
     * in the mode. A blank base name is rejected before any node is added.
     */
    static void addOwners(FixtureProject project, JSONObject mode, String parent, String base,
                          int count, boolean grouping) throws Exception {
        if (count < 1 || count > 128) {
            throw new IllegalArgumentException("Create 1–128 owners at a time");
        }
        if (mode.getJSONArray("nodes").length() + count > 2048) {
            throw new IllegalArgumentException("Too many owners");
        }
        if (base.trim().isEmpty()) {
            throw new IllegalArgumentException("Enter an owner name");
        }
        for (int i = 1; i <= count; i++) {
            // A single owner keeps the bare trimmed name. Several owners get a numeric suffix, so
            // base "Cell" with count 3 gives "Cell 1", "Cell 2" and "Cell 3".
            project.addNode(mode, parent, base.trim() + (count == 1 ? "" : " " + i), grouping);
        }
    }

    /**
     * Creates count owners and fills each one with the same channel composition, placed in
     * consecutive address blocks. An empty channel list falls back to plain addOwners.
     */
    static void addSegments(FixtureProject project, JSONObject mode, String parent, String base,
                            int count, boolean grouping, int address, JSONArray channels)
            throws Exception {
        if (channels.length() == 0) {
            addOwners(project, mode, parent, base, count, grouping);
            return;
        }
        // The long cast keeps count × channels from overflowing int before it is compared with the
        // 8192-parameter cap. For example, 128 owners × 70 channels is 8960, which is over the
        // cap.
        if (count < 1 || count > 128
                || mode.getJSONArray("nodes").length() + count > 2048
                || mode.getJSONArray("parameters").length()
                + (long) count * channels.length() > 8192L) {
            throw new IllegalArgumentException("Segment count exceeds project limits");
        }
        if (base.trim().isEmpty()) {
            throw new IllegalArgumentException("Enter an owner name");
        }
        // Looks the parent up before anything is created.
        FixtureProject.find(mode.getJSONArray("nodes"), parent);
        int width = validateComposition(project, mode, address, count, channels);
        for (int i = 1; i <= count; i++) {
            JSONObject owner = project.addNode(mode, parent,
                    base.trim() + (count == 1 ? "" : " " + i), grouping);
            // Each segment starts one composition width after the previous one. With address 10,
            // width 4 and count 3, the owners start at 10, 14 and 18.
            fillOwner(project, mode, owner, address + (i - 1) * width, channels);
        }
    }

    /**
     * Appends channels to an existing owner at the given start address. Every check runs first:
     * the parameter cap, the composition and address check, and a scan for attributes the owner
     * already has. Only then does fillOwner add anything.
     */
    static void addChannels(FixtureProject project, JSONObject mode, String owner,
                            int address, JSONArray composition) throws Exception {
        JSONObject target = FixtureProject.find(mode.getJSONArray("nodes"), owner);
        if (composition.length() == 0) {
            throw new IllegalArgumentException("Add attributes first");
        }
        if (mode.getJSONArray("parameters").length() + composition.length()
                > 8192) {
            throw new IllegalArgumentException("Too many channels");
        }
        validateComposition(project, mode, address, 1, composition);
        // Attributes are read from the LogicalChannel elements inside each of this owner's
        // parameter XML, not from a JSON field. Channels whose XML was replaced still count by the
        // attributes they actually contain.
        Set<String> existing = new HashSet<>();
        for (JSONObject parameter : FixtureProject.objects(mode.getJSONArray("parameters"))) {
            if (parameter.getString("node").equals(owner)) {
                for (Element channel : FixtureProject.children(FixtureProject.parse(
                        parameter.getString("xml")).getDocumentElement(), "LogicalChannel")) {
                    existing.add(channel.getAttribute("Attribute"));
                }
            }
        }
        for (JSONObject item : FixtureProject.objects(composition)) {
            if (existing.contains(item.getString("attribute"))) {
                throw new IllegalArgumentException("This owner already has "
                        + item.getString("attribute") + ". Choose another owner or edit the existing channel.");
            }
        }
        fillOwner(project, mode, target, address, composition);
        FixtureProject.dirty(mode);
    }

    /**
     * Checks a composition and returns its width in DMX slots, which is the sum of the "bytes"
     * values. Each attribute must be defined in the project, may appear at most once, and must use
     * 1–3 bytes; only Dimmer may use 0 bytes (virtual). Virtual dimmers need physical ColorRGB_
     * followers. The whole range count × width from address must fit in 1–512 and must not overlap
     * any offset already used in the mode.
     */
    private static int validateComposition(FixtureProject project, JSONObject mode, int address,
                                           int count, JSONArray composition) throws Exception {
        Set<String> names = new HashSet<>();
        List<String> definitions = project.attributes();
        int width = 0;
        for (JSONObject item : FixtureProject.objects(composition)) {
            String attribute = item.getString("attribute");
            int bytes = item.getInt("bytes");
            if (!definitions.contains(attribute)) {
                throw new IllegalArgumentException("Choose a defined attribute: " + attribute);
            }
            if (!names.add(attribute)) {
                throw new IllegalArgumentException(
                        "An attribute can occur only once in a segment: " + attribute);
            }
            if (bytes < 0 || bytes > 3 || (bytes == 0 && !attribute.equals("Dimmer"))) {
                throw new IllegalArgumentException("Use 8/16/24 bits, or Virtual for Dimmer");
            }
            // The converted value is discarded. The default percent is converted here, once per
            // item, so it is processed before any node exists; fillOwner converts it again later.
            BuilderChannelValues.raw(item.optString("default_percent", "0"), true, bytes);
            width += bytes;
        }
        for (JSONObject item : FixtureProject.objects(composition)) {
            if (item.getInt("bytes") == 0) {
                List<String> followers = followers(composition, item);
                if (followers.isEmpty()) {
                    throw new IllegalArgumentException(
                            "Select physical color followers for the virtual dimmer");
                }
                for (String follower : followers) {
                    // The result is discarded. A missing follower function fails here, before any
                    // node is created, rather than in fillOwner.
                    if (item.has("channel_xml")) {
                        item.getJSONObject("follower_functions").getString(follower);
                    }
                    boolean physicalColor = false;
                    // A follower is valid only if the same composition holds it as a ColorRGB_
                    // attribute with at least one byte. fillOwner depends on this rule, because it
                    // looks followers up among the physical channels it has just created.
                    for (JSONObject candidate : FixtureProject.objects(composition)) {
                        if (candidate.getString("attribute").equals(follower)
                                && follower.startsWith("ColorRGB_")
                                && candidate.getInt("bytes") > 0) {
                            physicalColor = true;
                        }
                    }
                    if (!physicalColor) {
                        throw new IllegalArgumentException(
                                "Invalid virtual dimmer follower: " + follower);
                    }
                }
            }
        }
        // The long cast guards the product. For example, address 500 with width 4 and count 3 ends
        // at 511, which fits; with count 4 it would end at 515 and be rejected.
        if (address < 1 || address + (long) width * count - 1 > 512) {
            throw new IllegalArgumentException("Segments must fit within DMX addresses 1–512");
        }
        // The int product cannot overflow here, because the check above already limited it to 512.
        int last = address + width * count - 1;
        // Any used offset inside address..last is rejected, no matter which owner holds it, so
        // segments never share DMX slots with existing channels.
        for (JSONObject parameter : FixtureProject.objects(mode.getJSONArray("parameters"))) {
            for (int i = 0; i < parameter.getJSONArray("offsets").length(); i++) {
                int used = parameter.getJSONArray("offsets").getInt(i);
                if (used >= address && used <= last) {
                    throw new IllegalArgumentException("DMX address " + used
                            + " is already assigned");
                }
            }
        }
        return width;
    }

    /**
     * Adds the composition's channels to one owner, starting at address. The caller must already
     * have validated the composition, so every follower attribute resolves to a physical parameter
     * created in the first loop.
     */
    private static void fillOwner(FixtureProject project, JSONObject mode, JSONObject owner,
                                  int address, JSONArray composition) throws Exception {
        Map<String, JSONObject> windows = new HashMap<>();
        for (JSONObject item : FixtureProject.objects(composition)) {
            int bytes = item.getInt("bytes");
            if (bytes == 0) {
                continue;
            }
            int[] offsets = new int[bytes];
            for (int i = 0; i < offsets.length; i++) {
                // Offsets are handed out in composition order. With address 10, a 2-byte Dimmer
                // gets 10 and 11, and a following 1-byte ColorRGB_R gets 12.
                offsets[i] = address++;
            }
            String attribute = item.getString("attribute");
            String ownerId = owner.getString("id");
            long raw = BuilderChannelValues.raw(
                    item.optString("default_percent", "0"), true, bytes);
            JSONObject parameter = project.addParameter(mode, ownerId, attribute, offsets, raw,
                    attribute.equals("Dimmer") ? "Grand" : "None");
            // Supplied channel XML replaces the generated XML as is. Otherwise, Dimmer and
            // ColorRGB_ channels get PhysicalTo="1" set on their first ChannelFunction.
            if (item.has("channel_xml")) {
                parameter.put("xml", item.getString("channel_xml"));
            } else if (attribute.equals("Dimmer") || attribute.startsWith("ColorRGB_")) {
                Element root = FixtureProject.parse(parameter.getString("xml")).getDocumentElement();
                FixtureProject.required(FixtureProject.required(root, "LogicalChannel"), "ChannelFunction")
                        .setAttribute("PhysicalTo", "1");
                parameter.put("xml", FixtureProject.xml(root));
            }
            // Maps each physical attribute to its new parameter, so the virtual-dimmer pass can
            // link followers by attribute name.
            windows.put(attribute, parameter);
        }

        // Virtual dimmers are added after their physical followers exist.
        for (JSONObject item : FixtureProject.objects(composition)) {
            if (item.getInt("bytes") != 0) {
                continue;
            }
            List<String> followers = followers(composition, item);
            if (item.has("channel_xml")) {
                // With custom XML, the virtual dimmer is a Dimmer parameter with no offsets and a
                // raw value of 0. Each follower is then linked by its own relation entry.
                JSONObject virtual = project.addParameter(mode, owner.getString("id"),
                        "Dimmer", new int[0], 0L, item.optString("master", "Grand"));
                virtual.put("xml", item.getString("channel_xml"));
                JSONObject functions = item.getJSONObject("follower_functions");
                for (String follower : followers) {
                    JSONObject physical = windows.get(follower);
                    mode.getJSONArray("relations").put(new JSONObject()
                            .put("id", FixtureProject.id())
                            .put("master", virtual.getString("id"))
                            .put("follower", physical.getString("id"))
                            .put("tail", functions.getString(follower))
                            .put("attrs", item.optJSONObject("follower_attrs") != null
                                    && item.getJSONObject("follower_attrs").has(follower)
                                    ? new JSONObject(item.getJSONObject("follower_attrs")
                                    .getJSONObject(follower).toString())
                                    : new JSONObject().put("Type", "Multiply")));
                }
            } else {
                // Without custom XML, the project builds the virtual dimmer from the follower
                // parameter ids. It is then updated with no offsets and the item's default percent
                // converted at 0 bytes.
                List<String> ids = new ArrayList<>();
                for (String follower : followers) {
                    ids.add(windows.get(follower).getString("id"));
                }
                project.updateParameter(mode,
                        project.virtualDimmer(mode, owner.getString("id"), ids,
                                item.optString("master", "Grand")),
                        owner.getString("id"), new int[0], BuilderChannelValues.raw(
                        item.optString("default_percent", "0"), true, 0),
                        null);
            }
        }
    }

    /**
     * Returns the follower attributes of a virtual dimmer. An explicit "followers" array is used
     * as given, even if empty. Otherwise every physical ColorRGB_ item in the composition is used,
     * in composition order.
     */
    static List<String> followers(JSONArray composition, JSONObject virtual) throws Exception {
        List<String> out = new ArrayList<>();
        JSONArray configured = virtual.optJSONArray("followers");
        if (configured != null) {
            for (int i = 0; i < configured.length(); i++) {
                out.add(configured.getString(i));
            }
        } else {
            for (JSONObject item : FixtureProject.objects(composition)) {
                if (item.getString("attribute").startsWith("ColorRGB_")
                        && item.getInt("bytes") > 0) {
                    out.add(item.getString("attribute"));
                }
            }
        }
        return out;
    }

    /**
     * Deletes the direct children of parent. Ids are collected first, so the nodes array is not
     * walked while deleteNode is changing it. Deeper descendants are left to whatever deleteNode
     * does.
     */
    static void deleteChildren(FixtureProject project, JSONObject mode, String parent)
            throws Exception {
        FixtureProject.find(mode.getJSONArray("nodes"), parent);
        List<String> ids = new ArrayList<>();
        for (JSONObject node : FixtureProject.objects(mode.getJSONArray("nodes"))) {
            if (node.getString("parent").equals(parent)) {
                ids.add(node.getString("id"));
            }
        }
        for (String id : ids) {
            project.deleteNode(mode, id);
        }
    }

    /**
     * Moves each listed parameter to owner by rewriting its "node" field. The owner is looked up
     * first, and the mode is then marked dirty.
     */
    static void assign(JSONObject mode, List<String> parameterIds, String owner) throws Exception {
        FixtureProject.find(mode.getJSONArray("nodes"), owner);
        for (String parameterId : parameterIds) {
            FixtureProject.find(mode.getJSONArray("parameters"), parameterId).put("node", owner);
        }
        FixtureProject.dirty(mode);
    }
}
