/*
 * Reads and edits the attribute definitions held in a project's XML source. It lists feature,
 * group and attribute names, merges another definitions document, creates one attribute, and
 * builds a sub-attribute description from an existing main attribute. Each operation parses
 * project.data "source" again and finds the AttributeDefinitions element through definitions.
 * merge and create run validate on the edited tree before passing the serialized XML to
 * replaceSource, so a rejected edit throws and leaves the stored source as it was. validate checks
 * the feature, group and MainAttribute references of every attribute in the tree, not just the new
 * ones.
 */
package com.welritia.app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

final class AttributeLibrary {
    /**
     * Accepts either a document whose root is AttributeDefinitions or one that nests it under a
     * FixtureType child; when there is no FixtureType, it looks for AttributeDefinitions directly
     * under the root.
     */
    static Element definitions(Document doc) throws Exception {
        Element root = doc.getDocumentElement();
        if (root.getTagName().equals("AttributeDefinitions")) return root;
        Element ft = FixtureProject.child(root, "FixtureType");
        return FixtureProject.required(ft != null ? ft : root, "AttributeDefinitions");
    }
    static List<String> names(Element parent, String tag) {
        List<String> out = new ArrayList<>();
        for (Element e : FixtureProject.children(parent, tag)) out.add(e.getAttribute("Name"));
        return out;
    }
    /**
     * Builds keys of the form "Group.Feature", for example "Dimmer.Dimmer", the same form validate
     * expects in an attribute's Feature value.
     */
    static List<String> features(FixtureProject project) throws Exception {
        Element g = FixtureProject.child(definitions(FixtureProject.parse(project.data.getString("source"))), "FeatureGroups");
        List<String> out = new ArrayList<>();
        for (Element group : FixtureProject.children(g, "FeatureGroup"))
            for (Element f : FixtureProject.children(group, "Feature"))
                out.add(group.getAttribute("Name") + "." + f.getAttribute("Name"));
        return out;
    }
    static List<String> groups(FixtureProject project, String wrapper, String childTag) throws Exception {
        return names(FixtureProject.child(definitions(FixtureProject.parse(project.data.getString("source"))), wrapper), childTag);
    }
    /**
     * Returns the first child with this tag, or creates and appends an empty one so later appends
     * always have a parent.
     */
    private static Element ensure(Document doc, Element parent, String tag) {
        Element found = FixtureProject.child(parent, tag);
        if (found != null) return found;
        Element created = doc.createElement(tag); parent.appendChild(created); return created;
    }
    /**
     * Returns only the number of Attribute entries newly added. For example, if incoming holds
     * Dimmer (already present) and Zoom (new), the result is 1. Items are matched by tag name and
     * Name.
     */
    static int merge(FixtureProject project, String incoming) throws Exception {
        Document doc = FixtureProject.parse(project.data.getString("source"));
        Element target = definitions(doc), source = definitions(FixtureProject.parse(incoming));
        int attributes = 0;
        for (String section : new String[]{"ActivationGroups", "DeactivationGroups", "FeatureGroups", "Attributes"}) {
            // ensure runs before the null check, so all four sections exist in the target
            // afterwards, even ones the incoming document lacks.
            Element destination = ensure(doc, target, section), incomingSection = FixtureProject.child(source, section);
            if (incomingSection == null) continue;
            for (Element item : FixtureProject.children(incomingSection, null)) {
                Element same = null;
                // There is no break, so when several old items share the Name, the last one is the
                // one used.
                for (Element old : FixtureProject.children(destination, item.getTagName()))
                    if (old.getAttribute("Name").equals(item.getAttribute("Name"))) same = old;
                // A new item is deep-imported with its children. An existing item is left
                // unchanged, except that a FeatureGroup gains any Feature whose Name it lacks.
                if (same == null) {
                    destination.appendChild(doc.importNode(item, true));
                    if (section.equals("Attributes")) attributes++;
                } else if (section.equals("FeatureGroups")) {
                    for (Element f : FixtureProject.children(item, "Feature"))
                        if (!names(same, "Feature").contains(f.getAttribute("Name")))
                            same.appendChild(doc.importNode(f, true));
                }
            }
        }
        // validate runs on the whole merged tree before replaceSource; a bad reference throws and
        // the project source stays as it was.
        validate(target);
        project.replaceSource(FixtureProject.xml(doc));
        return attributes;
    }

    /**
     * Copies Feature, ActivationGroup and DeactivationGroup from the named main attribute. A
     * missing DOM attribute reads as an empty string, not null.
     */
    static JSONObject subattribute(FixtureProject project, String main, String name, String pretty) throws Exception {
        Element attrs = FixtureProject.child(definitions(FixtureProject.parse(project.data.getString("source"))), "Attributes");
        for (Element a : FixtureProject.children(attrs, "Attribute"))
            if (main.equals(a.getAttribute("Name")))
                return new JSONObject().put("name", name).put("pretty", pretty).put("main", main)
                    .put("feature", a.getAttribute("Feature"))
                    .put("activation", a.getAttribute("ActivationGroup"))
                    .put("deactivation", a.getAttribute("DeactivationGroup"));
        throw new IllegalArgumentException("Missing main attribute: " + main);
    }

    static void create(FixtureProject project, JSONObject j) throws Exception {
        String name = j.optString("name").trim();
        // Allows 1 to 64 characters: one leading letter, then up to 63 letters, digits or
        // underscores.
        if (!name.matches("[A-Za-z][A-Za-z0-9_]{0,63}")) throw new IllegalArgumentException("Name: start with a letter, use letters, digits or _, up to 64 characters");
        // The duplicate check ignores case, so "dimmer" is refused when "Dimmer" exists.
        for (String old : project.attributes()) if (old.equalsIgnoreCase(name)) throw new IllegalArgumentException("Attribute name already exists");
        Document doc = FixtureProject.parse(project.data.getString("source"));
        Element root = definitions(doc), attrs = ensure(doc, root, "Attributes");
        Element a = doc.createElement("Attribute"); a.setAttribute("Name", name);
        // A blank or whitespace-only pretty falls back to the name; otherwise the untrimmed value
        // is stored.
        a.setAttribute("Pretty", j.optString("pretty", name).trim().isEmpty() ? name : j.optString("pretty", name));
        a.setAttribute("Feature", j.getString("feature"));
        // The value "None" means no unit, so PhysicalUnit is left off entirely.
        String unit = j.optString("unit", "None"); if (!unit.equals("None")) a.setAttribute("PhysicalUnit", unit);
        a.setAttribute("NaturalReadout", j.optString("readout", "Percent"));
        a.setAttribute("EncoderResolution", j.optString("encoder", "Coarse"));
        for (String[] x : new String[][]{{"main", "MainAttribute"}, {"activation", "ActivationGroup"}, {"deactivation", "DeactivationGroup"}}) {
            // An empty value or "None" leaves the DOM attribute unset, which validate treats as no
            // reference.
            String v = j.optString(x[0]); if (!v.isEmpty() && !v.equals("None")) a.setAttribute(x[1], v);
        }
        String color = j.optString("color", "0,0,0,1");
        String[] c = color.split(",");
        // The color must have exactly four comma-separated parts, for example "1,0.5,0,1"; the raw
        // string is stored unchanged once every part parses within 0 to 1.
        if (c.length != 4) throw new IllegalArgumentException("Color needs four RGBA values, 0–1");
        for (String part : c) { double v = BuilderChannelValues.decimal(part, "color component"); if (v < 0 || v > 1) throw new IllegalArgumentException("Color components must be 0–1"); }
        // validate runs before replaceSource, so an unknown feature or group throws without
        // changing the project.
        a.setAttribute("Color", color); attrs.appendChild(a); validate(root); project.replaceSource(FixtureProject.xml(doc));
    }
    static void validate(Element root) throws Exception {
        Set<String> features = new HashSet<>();
        for (Element g : FixtureProject.children(FixtureProject.child(root, "FeatureGroups"), "FeatureGroup"))
            for (Element f : FixtureProject.children(g, "Feature")) features.add(g.getAttribute("Name") + "." + f.getAttribute("Name"));
        Map<String, Element> attrs = new HashMap<>();
        for (Element a : FixtureProject.children(FixtureProject.child(root, "Attributes"), "Attribute")) {
            // HashMap.put returns the previous element, so a second attribute with the same Name
            // is caught here.
            String n = a.getAttribute("Name"); if (n.isEmpty() || attrs.put(n, a) != null) throw new IllegalArgumentException("Missing/duplicate attribute name");
            if (!features.contains(a.getAttribute("Feature"))) throw new IllegalArgumentException("Missing feature for " + n);
        }
        for (Element a : attrs.values()) {
            // An empty group reference is allowed; a non-empty one must equal the Name of an
            // ActivationGroup or DeactivationGroup element in its section.
            for (String[] ref : new String[][]{{"ActivationGroup", "ActivationGroups"}, {"DeactivationGroup", "DeactivationGroups"}})
                if (!a.getAttribute(ref[0]).isEmpty() && !names(FixtureProject.child(root, ref[1]), ref[0]).contains(a.getAttribute(ref[0]))) throw new IllegalArgumentException("Missing " + ref[0] + " for " + a.getAttribute("Name"));
            // Follow the MainAttribute chain to detect cycles and dangling references
            Set<String> seen = new HashSet<>(); Element cur = a;
            while (!cur.getAttribute("MainAttribute").isEmpty()) {
                // Example: with A→B→A, checking A first adds B to seen, moves to B, then reads A,
                // which equals the start name and throws. A loop that does not pass through the
                // start, such as A→B→C→B, is caught by seen.
                String next = cur.getAttribute("MainAttribute"); if (!seen.add(next) || next.equals(a.getAttribute("Name"))) throw new IllegalArgumentException("Cyclic main attribute");
                Element t = attrs.get(next); if (t == null) throw new IllegalArgumentException("Missing main attribute: " + next);
                cur = t;
            }
        }
    }
}
