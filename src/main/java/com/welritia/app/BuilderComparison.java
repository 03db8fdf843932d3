/*
 * Lists the field-level differences between two saved fixture-project JSON documents. compare
 * flattens each project with snapshot into an ordered map whose keys are a location and a field
 * name joined by a newline and whose values are comparable strings. It then walks the union of
 * both key sets and keeps each key whose two values differ. Values come from the project JSON,
 * from per-channel XML flattened by xmlFields, and from the fixture source XML reduced to one
 * string by canonical. json gives JSON values a key-sorted form, so key order alone never shows as
 * a change, and check lets an interrupted thread stop the work between steps.
 */
package com.welritia.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

final class BuilderComparison {
    /**
     * Changes come out in the key order of the from snapshot, followed by keys found only in the
     * to snapshot. A key missing on one side compares as an empty string, so an added field reads
     * as empty to value and a removed one as value to empty.
     */
    static List<Change> compare(String fromJson, String toJson) throws Exception {
        var from = new FixtureProject(new JSONObject(fromJson));
        var to = new FixtureProject(new JSONObject(toJson));
        var changes = new ArrayList<Change>();
        var before = new LinkedHashMap<String, String>();
        var after = new LinkedHashMap<String, String>();
        snapshot(from, before);
        snapshot(to, after);
        // Labels from the to project are put second, so for an id present in both projects the
        // newer text wins.
        var labels = new HashMap<String, String>();
        labels(from, labels);
        labels(to, labels);
        var keys = new LinkedHashSet<String>(before.keySet());
        keys.addAll(after.keySet());
        for (var key : keys) {
            check();
            var old = before.getOrDefault(key, "");
            var value = after.getOrDefault(key, "");
            if (old.equals(value)) continue;
            // Every key is built by put as location, newline, field, so splitting at the first
            // newline recovers the two parts.
            var split = key.indexOf('\n');
            var where = key.substring(0, split);
            var field = key.substring(split + 1);
            // bracketed ids in the path are replaced by readable labels where known
            var matcher = Pattern
                    .compile("\\[([a-fA-F0-9-]{36})\\]")
                    .matcher(where);
            // For example, Mode [id] / Channel [id] becomes the mode name followed by the
            // channel's offsets and attribute. An id with no label keeps its bracketed form
            // because the whole match is the default, and quoteReplacement stops $ or \ in a label
            // from being read as a group reference.
            var readable = new StringBuffer();
            while (matcher.find()) matcher.appendReplacement(
                    readable,
                    Matcher.quoteReplacement(labels.getOrDefault(
                            matcher.group(1), matcher.group())));
            matcher.appendTail(readable);
            where = readable.toString();
            // The canonical source text is one long string, so fixed wording replaces both sides
            // instead of printing it.
            if (field.equals("Native source data")) {
                old = "Previous native data";
                value = "Native source objects changed";
            }
            changes.add(new Change(where, field, old, value));
        }
        return changes;
    }

    /**
     * One differing field: where is the readable location, and before and after hold the old and
     * new values, either of which may be empty.
     */
    static final class Change {
        final String where, field, before, after;
        Change(String where, String field, String before, String after) {
            this.where = where;
            this.field = field;
            this.before = before;
            this.after = after;
        }
        /**
         * Produces two lines, e.g. Library · Name and then Old → New, with an em dash for an empty
         * side so that added and removed values stay visible.
         */
        String text() {
            return where + " · " + field + "\n"
                    + (before.isEmpty() ? "—" : before)
                    + " → " + (after.isEmpty() ? "—" : after);
        }
    }

    /**
     * Maps each mode, node, parameter and relation id to display text: the mode name, the node's
     * path plus its optional label, the parameter's offsets array and attribute, and the
     * relation's optional tail. optString yields empty text when a key is absent, while getString
     * and getJSONArray throw.
     */
    private static void labels(FixtureProject project, Map<String, String> out) throws Exception {
        for (var mode : FixtureProject.objects(project.modes())) {
            out.put(mode.getString("id"), mode.getString("name"));
            for (var node : FixtureProject.objects(mode.getJSONArray("nodes")))
                out.put(node.getString("id"), project.path(mode, node.getString("id"))
                        + " " + node.optString("label"));
            for (var parameter : FixtureProject.objects(mode.getJSONArray("parameters")))
                out.put(parameter.getString("id"), parameter.getJSONArray("offsets")
                        + " " + parameter.getString("attribute"));
            for (var relation : FixtureProject.objects(mode.getJSONArray("relations")))
                out.put(relation.getString("id"), relation.optString("tail"));
        }
    }

    /**
     * Fills out with every comparable value of one project; both sides go through this same
     * method, so their keys line up.
     */
    private static void snapshot(FixtureProject project, Map<String, String> out) throws Exception {
        var fixture = FixtureProject.required(FixtureProject.parse(project.data.getString("source"))
                .getDocumentElement(), "FixtureType");
        // getAttribute returns an empty string for an absent attribute, so a missing library field
        // and an empty one compare equal.
        for (var name : new String[] {"Name", "Manufacturer", "ShortName", "LongName", "Description"})
            put(out, "Library", name, fixture.getAttribute(name));
        // the rest of the source tree is compared as one value, without the library fields
        var pristine = (Element) fixture.cloneNode(true);
        // Guid is removed along with the five library fields, so a change to Guid alone produces
        // no entry.
        for (var name : new String[] {"Name", "Manufacturer", "ShortName",
                "LongName", "Description", "Guid"}) pristine.removeAttribute(name);
        put(out, "Library", "Native source data", canonical(pristine));
        for (var mode : FixtureProject.objects(project.modes())) {
            check();
            var mid = "Mode [" + mode.getString("id") + "]";
            put(out, mid, "Name", mode.getString("name"));
            put(out, mid, "DMX footprint", String.valueOf(project.footprint(mode)));
            put(out, mid, "Mode properties", json(mode.getJSONObject("attrs")));
            for (var node : FixtureProject.objects(mode.getJSONArray("nodes"))) {
                var base = mid + " / Owner [" + node.getString("id") + "]";
                // opt returns null for a missing field, which is stored as empty text. Any present
                // value, strings included, goes through json, so a label x is stored with quotes.
                for (var field : new String[]{"label", "parent", "type", "definition", "attrs"})
                    put(out, base, field, node.opt(field) == null ? "" : json(node.opt(field)));
            }
            for (var parameter : FixtureProject.objects(mode.getJSONArray("parameters"))) {
                check();
                var base = mid + " / Channel [" + parameter.getString("id") + "]";
                put(out, base, "Attribute", parameter.getString("attribute"));
                // Owner is stored as the text project.path gives for the node id, not as the raw
                // id.
                put(out, base, "Owner", project.path(mode, parameter.getString("node")));
                put(out, base, "Addresses", parameter.getJSONArray("offsets").toString());
                // The channel XML becomes one entry per element, attribute and leaf text under the
                // Channel prefix.
                xmlFields(FixtureProject.parse(parameter.getString("xml"))
                        .getDocumentElement(), base, "Channel", out);
            }
            for (var relation : FixtureProject.objects(mode.getJSONArray("relations"))) {
                // the id is already part of the key, so it is left out of the value
                var value = new JSONObject(relation.toString());
                value.remove("id");
                put(out, mid + " / Relation [" + relation.getString("id") + "]", "Link", json(value));
            }
        }
    }

    /**
     * A later put with the same location and field overwrites the earlier value.
     */
    private static void put(Map<String, String> out, String base, String field, String value) {
        out.put(base + "\n" + field, value);
    }

    /**
     * Records a ✓ marker for the element itself, so an added or removed element without attributes
     * still yields a change. It then adds one entry per attribute and recurses into the children.
     * Same-named siblings are numbered from 1 in document order, e.g. Channel / LogicalChannel 1 /
     * ChannelFunction 2, so inserting an element shifts the numbers of the siblings after it.
     */
    private static void xmlFields(Element element, String base, String path,
                                  Map<String, String> out) throws Exception {
        check();
        put(out, base, path, "✓");
        var attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            var attr = attrs.item(i);
            put(out, base, path + " / " + attr.getNodeName(), attr.getNodeValue());
        }
        var counts = new HashMap<String, Integer>();
        for (var child : FixtureProject.children(element, null)) {
            var name = child.getTagName();
            var next = counts.getOrDefault(name, 0) + 1;
            counts.put(name, next);
            xmlFields(child, base, path + " / " + name + " " + next, out);
        }
        // Text is recorded trimmed, only for elements without child elements, and skipped when
        // blank.
        if (FixtureProject.children(element, null).isEmpty() && !element.getTextContent().trim().isEmpty())
            put(out, base, path + " / Text", element.getTextContent().trim());
    }

    /**
     * Writes a deterministic text form. Object keys are sorted and each entry and array item is
     * followed by a comma, so b=x, a=1 gives {"a":1,"b":"x",}. Strings are quoted, numbers go
     * through numberToString and anything else through String.valueOf.
     */
    private static String json(Object value) throws Exception {
        if (value instanceof JSONObject object) {
            var keys = new ArrayList<String>();
            object.keys().forEachRemaining(keys::add);
            Collections.sort(keys);
            var text = new StringBuilder("{");
            for (var key : keys) text.append(JSONObject.quote(key)).append(':')
                    .append(json(object.get(key))).append(',');
            return text.append('}').toString();
        }
        if (value instanceof JSONArray array) {
            var text = new StringBuilder("[");
            for (int i = 0; i < array.length(); i++)
                text.append(json(array.get(i))).append(',');
            return text.append(']').toString();
        }
        if (value instanceof String string) return JSONObject.quote(string);
        if (value instanceof Number number) return JSONObject.numberToString(number);
        return String.valueOf(value);
    }

    /**
     * Serializes an element as its tag, its attributes as sorted json, and each child's canonical
     * form in brackets. Text is appended only for elements without children, so text between child
     * elements is not part of the result.
     */
    private static String canonical(Element element) throws Exception {
        check();
        var text = new StringBuilder(element.getTagName())
                .append(json(FixtureProject.attrs(element)));
        var children = FixtureProject.children(element, null);
        for (var child : children) text.append('[').append(canonical(child)).append(']');
        if (children.isEmpty()) text.append(element.getTextContent().trim());
        return text.toString();
    }

    /**
     * isInterrupted leaves the flag set, and the thrown InterruptedException lets a cancelled
     * comparison unwind. It is checked per key, mode, parameter and XML element.
     */
    private static void check() throws InterruptedException {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
    }
}
