/*
 * Checks an edited copy of an imported native mode against the mode rebuilt from the stored
 * source, and writes the allowed changes into a newly parsed copy of that source. Elements are
 * compared through an order-independent key of tag, sorted attributes and children, and JSON
 * values through a sorted-key rendering. Any mismatch throws IllegalArgumentException with a
 * message for the user. mode walks the name, attributes, nodes, relations and parameters position
 * by position, and uses channel to limit each changed channel to range edits before its XML
 * replaces the matching DMXChannel. editable and canExport reuse the same checks.
 */
package com.welritia.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

final class NativeRangePatch {
    /**
     * Builds a comparison key from the tag name, then each attribute as |name="value" in sorted
     * name order, then the key of each element from FixtureProject.children(e, null) followed by
     * ';' inside brackets. Attribute order therefore never affects the key, and a non-element node
     * gives "". For example, <A y="2" x="1"/> with no children gives A|x="1"|y="2"[].
     */
    static String canonical(Node node) throws Exception {
        if (!(node instanceof Element)) return "";
        Element e = (Element) node;
        StringBuilder s = new StringBuilder(e.getTagName());
        NamedNodeMap attrs = e.getAttributes(); List<String> names = new ArrayList<>();
        for (int i = 0; i < attrs.getLength(); i++) names.add(attrs.item(i).getNodeName()); Collections.sort(names);
        for (String name : names) s.append('|').append(name).append('=').append(JSONObject.quote(e.getAttribute(name)));
        s.append('[');
        for (Element child : FixtureProject.children(e, null)) s.append(canonical(child)).append(';');
        return s.append(']').toString();
    }

    /**
     * Writes object keys in sorted order, so objects with the same content match whatever their
     * insertion order. Entries in objects and arrays each get a trailing comma, and any other
     * value goes through String.valueOf; {"b":1,"a":[2]} becomes {"a":[2,],"b":1,}.
     */
    static String json(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value; List<String> keys = new ArrayList<>(); for (Iterator<String> it = object.keys(); it.hasNext(); ) keys.add(it.next()); Collections.sort(keys);
            StringBuilder result = new StringBuilder("{"); for (String key : keys) result.append(JSONObject.quote(key)).append(':').append(json(object.get(key))).append(','); return result.append('}').toString();
        }
        if (value instanceof JSONArray) {
            StringBuilder result = new StringBuilder("["); for (int i = 0; i < ((JSONArray) value).length(); i++) result.append(json(((JSONArray) value).get(i))).append(','); return result.append(']').toString();
        }
        return String.valueOf(value);
    }

    /**
     * Throws the generic "range edits only" message whenever the two sorted renderings differ;
     * used for each field that a range edit must leave as it is.
     */
    static void same(Object a, Object b) throws Exception { if (!json(a).equals(json(b))) throw new IllegalArgumentException("This imported mode supports range edits only. Its structure, addresses and reference identities must remain unchanged."); }

    /**
     * Returns false when the two channel XMLs differ only in byte attributes, Highlight or the
     * logical channel's Master. Returns true when the remaining differences lie only in the
     * function attributes, ChannelSet children and DefaultChannelFunction stripped below, and
     * throws for any other change. The parsed elements are scratch copies, so these removals never
     * reach the stored XML.
     */
    static boolean channel(JSONObject before, JSONObject after) throws Exception {
        Element beforeEl = FixtureProject.parse(before.getString("xml")).getDocumentElement();
        Element afterEl = FixtureProject.parse(after.getString("xml")).getDocumentElement();
        Element beforeLogical = FixtureProject.required(beforeEl, "LogicalChannel");
        Element afterLogical = FixtureProject.required(afterEl, "LogicalChannel");
        // Byte addresses, highlight and master values are ignored when comparing the channels.
        for (Element element : new Element[]{beforeEl, afterEl}) {
            for (String byteAttribute : FixtureProject.BYTES) {
                element.removeAttribute(byteAttribute);
            }
            element.removeAttribute("Highlight");
        }
        beforeLogical.removeAttribute("Master"); afterLogical.removeAttribute("Master");
        // Equal keys here mean that nothing outside the ignored attributes changed, so the caller
        // skips range validation.
        if (canonical(beforeEl).equals(canonical(afterEl))) return false;

        // ChannelRanges.read gives the editor view whose "functions" list is checked by count,
        // name and attribute before the XML is stripped.
        JSONObject beforeEditor = ChannelRanges.read(before);
        JSONObject afterEditor = ChannelRanges.read(after);
        JSONArray beforeFunctions = beforeEditor.getJSONArray("functions");
        JSONArray afterFunctions = afterEditor.getJSONArray("functions");
        if (beforeFunctions.length() != afterFunctions.length()) throw new IllegalArgumentException("Keep linked function identities unchanged in this imported mode.");
        List<Element> beforeFunctionElements = FixtureProject.children(beforeLogical, "ChannelFunction");
        List<Element> afterFunctionElements = FixtureProject.children(afterLogical, "ChannelFunction");
        // The i-th JSON function is paired with the i-th ChannelFunction element of the logical
        // channel, so a reorder shows up as a name or attribute mismatch and is rejected.
        for (int i = 0; i < beforeFunctions.length(); i++) {
            JSONObject beforeFunction = beforeFunctions.getJSONObject(i);
            JSONObject afterFunction = afterFunctions.getJSONObject(i);
            if (!beforeFunction.getString("name").equals(afterFunction.getString("name")) || !beforeFunction.getString("attribute").equals(afterFunction.getString("attribute"))) {
                throw new IllegalArgumentException("Keep function names, attributes and order unchanged in this imported mode so native references remain valid.");
            }
            // Editable function attributes and channel sets are excluded from the comparison.
            for (Element element : new Element[]{beforeFunctionElements.get(i), afterFunctionElements.get(i)}) {
                for (String editable : new String[]{"Name", "DMXFrom", "Default", "PhysicalFrom", "PhysicalTo", "DMXInvert"}) {
                    element.removeAttribute(editable);
                }
                for (Element set : FixtureProject.children(element, "ChannelSet")) {
                    element.removeChild(set);
                }
            }
        }
        // DefaultChannelFunction is dropped only after the first comparison, so a change to it
        // alone still passes as a range edit and returns true.
        beforeEl.removeAttribute("DefaultChannelFunction"); afterEl.removeAttribute("DefaultChannelFunction");
        // Anything still different, such as another channel-level attribute or a child other than
        // a function or channel set, is outside the allowed edits.
        if (!canonical(beforeEl).equals(canonical(afterEl))) throw new IllegalArgumentException("Only function ranges, defaults, physical endpoints and channel sets can be changed in this imported mode.");
        return true;
    }

    /**
     * Validates the whole patched mode against the mode rebuilt from project.data "source".
     * Returns the DMXMode element at the patch's "original" index, taken from a new parse of that
     * source, with each edited channel swapped in.
     */
    static Element mode(FixtureProject project, JSONObject patch) throws Exception {
        // A negative "original" index leaves no source mode to compare against.
        int originalIndex = patch.getInt("original"); if (originalIndex < 0) throw new IllegalArgumentException("No imported mode to patch");
        JSONObject original = FixtureProject.fromNative(project.data.getString("source")).modes().getJSONObject(originalIndex);
        same(original.get("name"), patch.get("name")); same(original.get("attrs"), patch.get("attrs"));
        JSONArray beforeNodes = original.getJSONArray("nodes"), afterNodes = patch.getJSONArray("nodes");
        JSONArray beforeParameters = original.getJSONArray("parameters"), afterParameters = patch.getJSONArray("parameters");
        if (beforeNodes.length() != afterNodes.length() || beforeParameters.length() != afterParameters.length()) {
            throw new IllegalArgumentException("Range-only editing cannot add or remove owners or channels in this imported mode.");
        }
        // Patch ids may differ from those of the rebuilt mode, so old ids are mapped to new ones
        // by position. Nodes and parameters share one map, which relations later use for their
        // master and follower ends.
        Map<String,String> ids = new HashMap<>();
        for (int i = 0; i < afterNodes.length(); i++) ids.put(beforeNodes.getJSONObject(i).getString("id"), afterNodes.getJSONObject(i).getString("id"));
        for (int i = 0; i < afterParameters.length(); i++) ids.put(beforeParameters.getJSONObject(i).getString("id"), afterParameters.getJSONObject(i).getString("id"));
        for (int i = 0; i < afterNodes.length(); i++) {
            JSONObject beforeNode = new JSONObject(beforeNodes.getJSONObject(i).toString()), afterNode = new JSONObject(afterNodes.getJSONObject(i).toString());
            // The original node takes the patch's ids so that only content differences remain; a
            // parent missing from the map becomes "", which keeps the root's empty parent
            // comparable.
            beforeNode.put("id", ids.get(beforeNode.getString("id"))).put("parent", ids.getOrDefault(beforeNode.getString("parent"), ""));
            // "intent" is removed on both sides, so it may change freely.
            beforeNode.remove("intent"); afterNode.remove("intent"); same(beforeNode, afterNode);
        }
        // Relations are compared on a deep copy of the original. Each takes its id from the patch
        // relation at the same position and its ends through the id map, so reordering or
        // retargeting a relation fails the check.
        JSONArray remappedRelations = new JSONArray(original.getJSONArray("relations").toString());
        if (remappedRelations.length() != patch.getJSONArray("relations").length()) throw new IllegalArgumentException("Native relations must remain unchanged for range-only edits");
        for (int i = 0; i < remappedRelations.length(); i++) remappedRelations.getJSONObject(i).put("id", patch.getJSONArray("relations").getJSONObject(i).getString("id")).put("master", ids.get(remappedRelations.getJSONObject(i).getString("master"))).put("follower", ids.get(remappedRelations.getJSONObject(i).getString("follower")));
        same(remappedRelations, patch.getJSONArray("relations"));

        // This second, separate parse is the document that is edited and returned.
        Document document = FixtureProject.parse(project.data.getString("source"));
        Element mode = FixtureProject.children(FixtureProject.required(FixtureProject.required(document.getDocumentElement(), "FixtureType"), "DMXModes"), "DMXMode").get(originalIndex);
        List<Element> sourceChannels = FixtureProject.children(FixtureProject.required(mode, "DMXChannels"), "DMXChannel");
        // referenceCounts counts how many original parameters share each channel key.
        // sourceByCanonical indexes the source DMXChannels by the same key, and two identical
        // source channels would make that lookup ambiguous.
        Map<String,Integer> referenceCounts = new HashMap<>(); Map<String,Element> sourceByCanonical = new HashMap<>();
        for (JSONObject parameter : FixtureProject.objects(beforeParameters)) { String key = canonical(FixtureProject.parse(parameter.getString("xml")).getDocumentElement()); referenceCounts.put(key, referenceCounts.getOrDefault(key, 0) + 1); }
        for (Element sourceChannel : sourceChannels) if (sourceByCanonical.put(canonical(sourceChannel), sourceChannel) != null) throw new IllegalArgumentException("Ambiguous source channel");

        // Each patch parameter is checked against the original at the same index; once ids are
        // remapped, only "xml" and "offsets" may differ.
        for (int i = 0; i < afterParameters.length(); i++) {
            JSONObject before = beforeParameters.getJSONObject(i), after = afterParameters.getJSONObject(i);
            JSONObject expected = new JSONObject(before.toString());
            expected.put("id", ids.get(before.getString("id"))).put("node", ids.get(before.getString("node"))).put("xml", after.getString("xml")).put("offsets", after.getJSONArray("offsets"));
            same(expected, after);
            // Unchanged offsets together with an equal XML key leave nothing to write for this
            // channel.
            if (before.getJSONArray("offsets").toString().equals(after.getJSONArray("offsets").toString()) && canonical(FixtureProject.parse(before.getString("xml")).getDocumentElement()).equals(canonical(FixtureProject.parse(after.getString("xml")).getDocumentElement()))) continue;
            // channel throws on edits that are not allowed. ChannelRanges.validate runs only when
            // function-level data changed, because offset-only edits and ignored-attribute edits
            // leave the ranges as they were.
            if (channel(before, after)) ChannelRanges.validate(project, ChannelRanges.read(after));
            String rawKey = canonical(FixtureProject.parse(before.getString("xml")).getDocumentElement());
            // A key counted more than once belongs to a channel that several parameters reproduce,
            // so one source element cannot hold separate edits for each. The count is never null,
            // because every original parameter was counted above.
            if (referenceCounts.get(rawKey) != 1) throw new IllegalArgumentException("This channel is shared by geometry references. Independent range editing of its instances is not supported yet.");
            // The lookup needs the parameter's original XML to have exactly the key of a
            // DMXChannel in the source mode.
            Element sourceChannel = sourceByCanonical.get(rawKey);
            if (sourceChannel == null) throw new IllegalArgumentException("Cannot locate the original native channel");
            Element replacement = FixtureProject.parse(after.getString("xml")).getDocumentElement();
            // Byte addresses are rewritten from the edited offsets, shifted back by the
            // difference between the original offsets and the source channel's bytes.
            for (String byteAttribute : FixtureProject.BYTES) replacement.removeAttribute(byteAttribute);
            JSONArray afterOffsets = after.getJSONArray("offsets"), beforeOffsets = before.getJSONArray("offsets"); int delta = 0;
            // delta is the fixed shift between the rebuilt offsets and the source byte attributes.
            // It is taken from the first byte, must match for every further byte, and stays 0 when
            // there are no offsets.
            if (beforeOffsets.length() != 0) { delta = beforeOffsets.getInt(0) - Integer.parseInt(sourceChannel.getAttribute(FixtureProject.BYTES[0])); for (int j = 0; j < beforeOffsets.length(); j++) if (beforeOffsets.getInt(j) - Integer.parseInt(sourceChannel.getAttribute(FixtureProject.BYTES[j])) != delta) throw new IllegalArgumentException("Inconsistent source geometry-reference byte offsets"); }
            // Each edited offset minus delta becomes the j-th byte attribute and must fall within
            // 1–512. For example, delta 10 with edited offsets [21,22] writes 11 and 12, while an
            // edited offset of 5 would give -5 and is rejected.
            for (int j = 0; j < afterOffsets.length(); j++) { String byteAttribute = FixtureProject.BYTES[j]; int value = afterOffsets.getInt(j) - delta; if (value < 1 || value > 512) throw new IllegalArgumentException("The source reference address would exceed 1–512"); replacement.setAttribute(byteAttribute, String.valueOf(value)); }
            // importNode brings the replacement, parsed in its own document, into the source
            // document so that replaceChild can put it in the original channel's place. Highlight
            // and Master come from the edited XML.
            Node imported = document.importNode(replacement, true);
            sourceChannel.getParentNode().replaceChild(imported, sourceChannel);
        }
        return mode;
    }

    /**
     * Throws unless the channel with id channelId can be edited on its own: its original XML,
     * found at the same index in the rebuilt mode, must occur in exactly one parameter. If several
     * patch parameters carry the id, the last one's index is used.
     */
    static void editable(FixtureProject project, JSONObject patch, String channelId) throws Exception {
        JSONObject original = FixtureProject.fromNative(project.data.getString("source")).modes().getJSONObject(patch.getInt("original"));
        JSONArray beforeParameters = original.getJSONArray("parameters"), afterParameters = patch.getJSONArray("parameters");
        int index = -1, count = 0;
        for (int i = 0; i < afterParameters.length(); i++) if (afterParameters.getJSONObject(i).getString("id").equals(channelId)) index = i;
        if (index < 0) throw new IllegalArgumentException("Channel is unavailable");
        String key = canonical(FixtureProject.parse(beforeParameters.getJSONObject(index).getString("xml")).getDocumentElement());
        for (JSONObject parameter : FixtureProject.objects(beforeParameters)) if (canonical(FixtureProject.parse(parameter.getString("xml")).getDocumentElement()).equals(key)) count++;
        if (count != 1) throw new IllegalArgumentException("This channel is shared by geometry references. Independent range editing of its instances is not supported yet.");
    }

    /**
     * Stores the patch's current fingerprint under "native_overlay_signature" so that uiSupported
     * can later compare against it.
     */
    static void stamp(JSONObject patch) throws Exception { patch.put("native_overlay_signature", FixtureProject.fingerprint(patch)); }
    /**
     * optString yields "" when no signature was stored.
     */
    static boolean uiSupported(JSONObject patch) throws Exception { return FixtureProject.fingerprint(patch).equals(patch.optString("native_overlay_signature")); }
    /**
     * Runs the full mode check, discards the resulting element and turns any exception into false.
     */
    static boolean canExport(FixtureProject project, JSONObject patch) { try { mode(project, patch); return true; } catch (Exception ignored) { return false; } }
}
