/*
 * Converts one fixture mode of a project into an MA2 custom fixture XML document and returns it
 * with a file name and a list of conversion notes. build first checks the mode, then reads the
 * project's source FixtureType XML and the mode's parameters. It groups the parameters by
 * selection owner, and each owner becomes one Module/Instance pair. Each parameter becomes a
 * ChannelType holding its ChannelFunctions and ChannelSets, and attribute() maps the source
 * attribute names onto MA2 names. While it builds, audit and the relation checks add plain-text
 * notes to one ordered set, which ends up both as the InfoItems text and in the Result.
 */
package com.welritia.app;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/** Converts one fixture mode of a project to an MA2 3.9.63 custom fixture file. */
final class Ma2Export {
    static final String NS = "http://schemas.malighting.de/grandma2/xml/MA";
    static final String FOLDER = "gma2/library";

    /**
     * Throws IllegalArgumentException before writing anything if the mode fails the library subset
     * check or has zero footprint. Later throws cover unsupported shapes: more than one logical
     * channel, more than three offset bytes, duplicate MA2 attributes in one module, missing or
     * overlapping functions, and no selectable channels.
     */
    static Result build(FixtureProject project, String modeId) throws Exception {
        JSONObject mode = FixtureProject.find(project.modes(), modeId);
        List<String> errors = LibraryUsbPlan.subset(project, Collections.singleton(modeId)).errors();
        if (!errors.isEmpty()) throw new IllegalArgumentException(errors.get(0));
        if (project.footprint(mode) == 0) throw new IllegalArgumentException(mode.getString("name") + ": no physical channels");
        // Both sets keep insertion order and drop duplicates, so a note raised by many channels
        // appears once, in the order it was first raised.
        Set<String> notes = new LinkedHashSet<>();
        Set<String> mapped = new LinkedHashSet<>();
        // Added first, so this warning is always the first line of the exported Info text.
        notes.add("MA2 3.9.63 control export · not yet tested on a console. Check patch, defaults, highlight and fixture output before use.");
        Document doc = FixtureProject.parse("<MA xmlns=\"" + NS + "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"" + NS + " http://schemas.malighting.de/grandma2/xml/3.9.63/MA.xsd\" major_vers=\"3\" minor_vers=\"9\" stream_vers=\"63\"/>");
        // The project's stored source XML must contain a FixtureType element; its Name, ShortName
        // and Manufacturer attributes feed the header fields and the file name.
        Element source = FixtureProject.required(FixtureProject.parse(project.data.getString("source")).getDocumentElement(), "FixtureType");
        Element fixtureType = add(doc.getDocumentElement(), "FixtureType");
        set(fixtureType, "index", 0, "name", source.getAttribute("Name"), "mode", mode.getString("name"));
        text(fixtureType, "short_name", source.getAttribute("ShortName"));
        text(fixtureType, "manufacturer", source.getAttribute("Manufacturer"));
        text(fixtureType, "short_manufacturer", source.getAttribute("Manufacturer"));
        // Attribute definitions are indexed by Name so attribute() can read their Color and
        // Feature; a repeated Name keeps the last definition.
        Map<String, Element> definitions = new HashMap<>();
        for (Element definition : FixtureProject.children(FixtureProject.child(FixtureProject.child(source, "AttributeDefinitions"), "Attributes"), "Attribute")) {
            definitions.put(definition.getAttribute("Name"), definition);
        }
        SelectionStructure structure = new SelectionStructure(project, mode);
        Map<String, List<JSONObject>> byOwner = new LinkedHashMap<>();
        // Every structure node gets an empty list first, in node order, so modules come out in
        // structure order; each parameter is then filed under the owner of its node.
        for (JSONObject node : structure.nodes) byOwner.put(node.getString("id"), new ArrayList<>());
        for (JSONObject parameter : FixtureProject.objects(mode.getJSONArray("parameters")))
            byOwner.get(structure.owners.get(parameter.getString("node"))).add(parameter);
        Element modules = add(fixtureType, "Modules"), instances = add(fixtureType, "Instances");
        set(modules, "index", 0);
        set(instances, "index", 1);
        // Counts only owners that have at least one parameter, so module and instance indexes stay
        // contiguous from zero even when nodes are skipped.
        int moduleIndex = 0;
        for (JSONObject node : structure.nodes) {
            List<JSONObject> rows = byOwner.get(node.getString("id"));
            if (rows.isEmpty()) continue;
            // Module name is the node's selection path followed by its label, which keeps owners
            // with equal labels apart.
            String name = structure.path(node.getString("id")) + " " + node.getString("label");
            Element module = add(modules, "Module");
            set(module, "index", moduleIndex, "name", name, "class", "None", "beamtype", "None");
            Element instance = add(instances, "Instance");
            set(instance, "index", moduleIndex, "module_index", moduleIndex, "patch", 1);
            moduleIndex++;
            int typeIndex = 0;
            // MA2 attribute names already used in this module; a second channel that maps to the
            // same name stops the export.
            Set<String> attributes = new HashSet<>();
            for (JSONObject parameter : rows) {
                Element xml = FixtureProject.parse(parameter.getString("xml")).getDocumentElement();
                List<Element> channels = FixtureProject.children(xml, "LogicalChannel");
                if (channels.size() != 1) throw new IllegalArgumentException(mode.getString("name") + " / " + parameter.getString("attribute") + ": multiple logical channels are not supported by MA2 conversion yet");
                Element logical = channels.get(0);
                // Any non-empty attribute on the channel or logical channel outside these lists is
                // reported as not converted; empty attributes are ignored.
                audit(xml, "Name,Geometry,DMXBreak,Coarse,Fine,Ultra,DefaultChannelFunction,Highlight", parameter.getString("attribute"), notes);
                audit(logical, "Attribute,Snap,Master", parameter.getString("attribute"), notes);
                Attribute attribute = attribute(logical.getAttribute("Attribute"), definitions.get(logical.getAttribute("Attribute")));
                mapped.add(logical.getAttribute("Attribute") + " → " + attribute.name);
                if (!attributes.add(attribute.name))
                    throw new IllegalArgumentException(name + ": two channels map to MA2 attribute " + attribute.name);
                JSONArray offsets = parameter.getJSONArray("offsets");
                // A parameter with no offsets gets no coarse, fine or ultra attribute and is sized
                // as one byte; for example two offsets set coarse and fine and give length 2.
                int bytes = offsets.length();
                if (bytes > 3) throw new IllegalArgumentException(parameter.getString("attribute") + ": MA2 conversion supports 8, 16 and 24 bit channels; 32 bit cannot be represented exactly");
                int length = Math.max(1, bytes);
                long full = FixtureProject.max(length);
                JSONObject ranges = ChannelRanges.read(parameter);
                List<JSONObject> functions = ChannelRanges.sorted(ranges.getJSONArray("functions"));
                if (functions.isEmpty()) throw new IllegalArgumentException("Channel has no functions");
                // Only the default function's value is written as the channel default, so this
                // note is added whenever a channel has more than one function.
                if (functions.size() > 1) notes.add("MA2 has one default per channel; only the selected function’s default is retained. Other per-function defaults are not exported.");
                Element type = add(module, "ChannelType");
                set(type, "index", typeIndex++, "attribute", attribute.name, "feature", attribute.feature, "preset", attribute.preset);
                if (!attribute.color.isEmpty()) type.setAttribute("color", attribute.color);
                String[] levels = {"coarse", "fine", "ultra"};
                for (int i = 0; i < bytes; i++) type.setAttribute(levels[i], String.valueOf(offsets.getInt(i)));
                JSONObject defaultFunction = null;
                // The last function whose id equals default_id wins; if none matches, the export
                // stops.
                for (JSONObject function : functions) if (function.getString("id").equals(ranges.getString("default_id"))) defaultFunction = function;
                if (defaultFunction == null) throw new IllegalArgumentException("Unresolved default function");
                Element defaultXml = FixtureProject.parse(defaultFunction.getString("xml")).getDocumentElement();
                // With no offsets and a native value present, the value is read as 24-bit hex and
                // scaled to 0–255, e.g. "800000" is 8388608 × 255 / 16777215 ≈ 127.5. Otherwise
                // the function's stored default is written as is.
                String native24 = defaultXml.getAttribute("Default").isEmpty() ? defaultXml.getAttribute("DMXFrom") : defaultXml.getAttribute("Default");
                type.setAttribute("default", bytes == 0 && !native24.isEmpty()
                        ? number(Long.parseLong(native24, 16) * 255d / 16777215d)
                        : String.valueOf(defaultFunction.getLong("default")));
                // Highlight is written as a percentage: read as 24-bit hex when there are no
                // offsets, otherwise through FixtureProject.nativeValue at the channel's byte
                // length and divided by full.
                String highlight = xml.getAttribute("Highlight");
                if (!highlight.isEmpty() && !highlight.equals("None"))
                    type.setAttribute("highlight_value", number(bytes == 0
                            ? Long.parseLong(highlight, 16) * 100d / 16777215d
                            : FixtureProject.nativeValue(highlight, length) * 100d / full));
                // Only the exact value "Yes" sets snap; anything else leaves the attribute off.
                if (logical.getAttribute("Snap").equals("Yes")) type.setAttribute("snap", "true");
                for (int fi = 0; fi < functions.size(); fi++) {
                    JSONObject data = functions.get(fi);
                    Element function = FixtureProject.parse(data.getString("xml")).getDocumentElement();
                    audit(function, "Name,Attribute,OriginalAttribute,DMXFrom,Default,PhysicalFrom,PhysicalTo,RealFade,ModeMaster,ModeFrom,ModeTo,DMXInvert,Wheel,Emitter,Filter,DMXProfile,ColorSpace,Gamut,Min,Max,RealAcceleration", parameter.getString("attribute"), notes);
                    String originalAttribute = data.getString("attribute");
                    Attribute functionAttribute = attribute(originalAttribute, definitions.get(originalAttribute));
                    // from is the function's stored start; the end comes from ChannelRanges.end
                    // over the sorted list with full as the limit, and an end below the start
                    // stops the export.
                    long from = data.getLong("from"), to = ChannelRanges.end(functions, fi, full);
                    if (to < from) throw new IllegalArgumentException("Overlapping function ranges");
                    // DMX bounds are widened to 24 bits by shifting left by 24 minus the channel's
                    // bit width. For one byte with from 128 and to 255: min is 128 << 16 = 8388608
                    // and max is (256 << 16) − 1 = 16777215. from and to are the same bounds as
                    // percentages of full.
                    Element cf = add(type, "ChannelFunction");
                    set(cf, "index", fi, "name", data.getString("name"),
                            "min_dmx_24", from << (24 - length * 8),
                            "max_dmx_24", ((to + 1) << (24 - length * 8)) - 1,
                            "from", number(from * 100d / full), "to", number(to * 100d / full),
                            "subattribute", functionAttribute.name, "subattribute_user_name", originalAttribute,
                            "attribute", attribute.name, "attribute_user_name", logical.getAttribute("Attribute"),
                            "feature", attribute.feature, "feature_user_name", attribute.feature,
                            "preset", attribute.preset, "preset_user_name", attribute.preset);
                    // Physical values are copied unchanged. For PAN and TILT they also replace the
                    // percentage from and to. For DIM and COLORRGB channels, when either magnitude
                    // exceeds 1 they are divided by 100, so "0" to "100" becomes 0 to 1.
                    String physicalFrom = data.optString("physical_from"), physicalTo = data.optString("physical_to");
                    if (!physicalFrom.isEmpty()) cf.setAttribute("physfrom", physicalFrom);
                    if (!physicalTo.isEmpty()) cf.setAttribute("physto", physicalTo);
                    if (attribute.name.equals("PAN") || attribute.name.equals("TILT")) {
                        if (!physicalFrom.isEmpty()) cf.setAttribute("from", physicalFrom);
                        if (!physicalTo.isEmpty()) cf.setAttribute("to", physicalTo);
                    } else if ((attribute.name.equals("DIM") || attribute.name.startsWith("COLORRGB")) && !physicalFrom.isEmpty() && !physicalTo.isEmpty() && Math.max(Math.abs(Double.parseDouble(physicalFrom)), Math.abs(Double.parseDouble(physicalTo))) > 1) {
                        cf.setAttribute("physfrom", number(Double.parseDouble(physicalFrom) / 100));
                        cf.setAttribute("physto", number(Double.parseDouble(physicalTo) / 100));
                    }
                    // RealFade is copied as the physical time only when the function element has
                    // that attribute.
                    if (function.hasAttribute("RealFade")) cf.setAttribute("phystime", function.getAttribute("RealFade"));
                    // Sets are sorted, and each set's upper bound comes from ChannelRanges.end
                    // with the function's own end as the limit. That keeps set intervals inside
                    // their function, in the same DMX units as from.
                    List<JSONObject> sets = ChannelRanges.sorted(data.getJSONArray("sets"));
                    for (int si = 0; si < sets.size(); si++) {
                        JSONObject item = sets.get(si);
                        Element cs = add(cf, "ChannelSet");
                        set(cs, "index", si, "name", item.getString("name"), "from_dmx", item.getLong("from"), "to_dmx", ChannelRanges.end(sets, si, to));
                        if (item.optBoolean("has_physical")) notes.add(parameter.getString("attribute") + ": channel-set physical overrides are not converted; labels and exact DMX intervals are retained.");
                    }
                    // ModeMaster, per-function inversion and the listed keys have no MA2
                    // equivalent here, so each produces a note instead of XML.
                    if (function.hasAttribute("ModeMaster")) notes.add(parameter.getString("attribute") + ": ModeMaster switching is NOT converted; these ranges need manual setup in MA2.");
                    if (function.getAttribute("DMXInvert").equals("Yes")) notes.add(parameter.getString("attribute") + ": per-function DMX inversion is NOT converted; verify direction in MA2.");
                    for (String key : new String[]{"Wheel", "Emitter", "Filter", "DMXProfile", "ColorSpace", "Gamut", "Min", "Max", "RealAcceleration"})
                        if (function.hasAttribute(key)) notes.add("Not converted: " + parameter.getString("attribute") + " / " + key + ".");
                }
                // A master reaction other than None is reported for every attribute except DIM.
                String master = logical.getAttribute("Master");
                if (!master.isEmpty() && !master.equals("None") && !attribute.name.equals("DIM"))
                    notes.add(parameter.getString("attribute") + ": React to master=" + master + " requires review in MA2.");
            }
        }
        // Reached after all owners; if every owner had no parameters, no module was written and
        // the export fails.
        if (moduleIndex == 0) throw new IllegalArgumentException("No selectable channels");
        if (moduleIndex > 1) notes.add("Selection owners become " + moduleIndex + " MA2 instances (flat numbering); module names retain their MA3 selection paths. Physical geometry is not exported.");
        // The only relation left silent is a Multiply from an offset-less Dimmer to a ColorRGB_
        // channel under the same owner. Every other relation is listed with both endpoints' paths
        // and its Type.
        for (JSONObject relation : FixtureProject.objects(mode.getJSONArray("relations"))) {
            JSONObject master = FixtureProject.find(mode.getJSONArray("parameters"), relation.getString("master"));
            JSONObject follower = FixtureProject.find(mode.getJSONArray("parameters"), relation.getString("follower"));
            if (!master.getString("attribute").equals("Dimmer") || master.getJSONArray("offsets").length() != 0
                    || !follower.getString("attribute").startsWith("ColorRGB_")
                    || !Objects.equals(structure.owners.get(master.getString("node")), structure.owners.get(follower.getString("node")))
                    || !relation.getJSONObject("attrs").optString("Type").equals("Multiply"))
                notes.add("Relation NOT converted: " + structure.path(master.getString("node")) + " " + master.getString("attribute")
                        + " → " + structure.path(follower.getString("node")) + " " + follower.getString("attribute")
                        + " (" + relation.getJSONObject("attrs").optString("Type") + ").");
        }
        // For each owner the last offset-less Dimmer row is taken, and its Multiply followers are
        // collected. Any ColorRGB_ row in that owner that is not among them triggers a single
        // shared note.
        for (List<JSONObject> rows : byOwner.values()) {
            JSONObject dimmer = null;
            for (JSONObject row : rows) if (row.getString("attribute").equals("Dimmer") && row.getJSONArray("offsets").length() == 0) dimmer = row;
            if (dimmer == null) continue;
            Set<String> followers = new HashSet<>();
            for (JSONObject relation : FixtureProject.objects(mode.getJSONArray("relations")))
                if (relation.getString("master").equals(dimmer.getString("id")) && relation.getJSONObject("attrs").optString("Type").equals("Multiply"))
                    followers.add(relation.getString("follower"));
            for (JSONObject row : rows) if (row.getString("attribute").startsWith("ColorRGB_") && !followers.contains(row.getString("id")))
                notes.add("MA2 virtual DIM affects every RGB channel in its instance; selective MA3 dimmer followers are not preserved.");
        }
        // A negative original means the mode has no source DMXMode. Otherwise that DMXMode's child
        // elements, other than DMXChannels and Relations, are reported when they have child
        // elements of their own.
        if (mode.getInt("original") >= 0) {
            Element originalMode = FixtureProject.children(FixtureProject.required(source, "DMXModes"), "DMXMode").get(mode.getInt("original"));
            for (Element child : FixtureProject.children(originalMode, null))
                if (!Arrays.asList("DMXChannels", "Relations").contains(child.getTagName()) && !FixtureProject.children(child, null).isEmpty())
                    notes.add("Not converted: " + child.getTagName() + ".");
        }
        // Added last, so the mapping list follows every other note and holds each source → MA2
        // pair once, in first-seen order.
        notes.add("Attribute mapping: " + String.join(", ", mapped) + ". MA2 creates definitions from the exported attributes; review custom attributes in Attribute & Encoder Grouping.");
        Element info = doc.createElement("InfoItems");
        // InfoItems is created after all notes are known but inserted before the first child, so
        // it still leads FixtureType.
        fixtureType.insertBefore(info, fixtureType.getFirstChild());
        text(info, "Info", String.join("\n", notes));
        // These elements are appended after the modules and instances with fixed index values, so
        // their index order is independent of their position in the document.
        for (String[] child : new String[][]{{"Wheels", "2"}, {"VirtualFunctionBlocks", "3"}, {"FixtureMacroCollect", "5"}, {"AutoPresets", "4"}})
            set(add(fixtureType, child[0]), "index", child[1]);
        add(fixtureType, "Body");
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + FixtureProject.xml(doc);
        // The name joins manufacturer, fixture name and mode with "@", adds "_ma2.xml" and passes
        // the result through UsbExportJob.safeFileName.
        String file = UsbExportJob.safeFileName(source.getAttribute("Manufacturer") + "@"
                + source.getAttribute("Name") + "@" + mode.getString("name") + "_ma2.xml");
        return new Result(xml, file, notes);
    }

    /**
     * MA2 attribute name with its feature and preset group names and an optional hex colour; an
     * empty color means no color attribute is written.
     */
    static final class Attribute {
        final String name, feature, preset, color;
        Attribute(String name, String feature, String preset, String color) {
            this.name = name; this.feature = feature; this.preset = preset; this.color = color;
        }
    }

    /**
     * Holds the XML text, its UTF-8 bytes encoded once at construction, the file name, and the
     * notes copied into a list in their set order.
     */
    static final class Result {
        final String xml, filename;
        final byte[] bytes;
        final List<String> notes;
        Result(String xml, String filename, Set<String> notes) {
            this.xml = xml; this.filename = filename; bytes = xml.getBytes(StandardCharsets.UTF_8);
            this.notes = new ArrayList<>(notes);
        }
    }

    /**
     * Maps a source attribute name to MA2 names; source is the matching definition and may be
     * null. ColorRGB_ names use the letter table, e.g. "ColorRGB_G" is at position 1, giving
     * COLORRGB2 with the second colour. Other names go through fixed special cases, and anything
     * left falls back to a feature taken from the definition.
     */
    static Attribute attribute(String name, Element source) {
        String[] letters = {"R", "G", "B", "A", "W", "C", "M", "Y", "WW", "CW", "UV", "L", "RY", "GY", "GC"};
        int[] indexes = {1, 2, 3, 4, 5, 12, 13, 14, 6, 7, 15, 19, 4, 19, 16};
        String[] colors = {"ff0000", "00ff00", "0000ff", "ffbf00", "ffffff", "00ffff",
                "ff00ff", "ffff00", "fff1cc", "d6eaff", "3300ff", "bae33d", "ffbf00",
                "bae33d", "00ff80"};
        if (name.startsWith("ColorRGB_")) {
            String label = name.substring("ColorRGB_".length());
            for (int i = 0; i < letters.length; i++) if (label.equals(letters[i]))
                return new Attribute("COLORRGB" + indexes[i], "COLORRGB", "COLOR", colors[i]);
            // An unlisted ColorRGB_ label takes its colour from the definition's Color, using the
            // first three comma-separated parts scaled by 255. For example "1,0.5,0" gives ff8000.
            // Any parse failure or missing part leaves ffffff.
            String color = "ffffff";
            if (source != null) try {
                String[] parts = source.getAttribute("Color").split(",");
                color = String.format(Locale.ROOT, "%02x%02x%02x",
                        Math.round(Float.parseFloat(parts[0]) * 255), Math.round(Float.parseFloat(parts[1]) * 255),
                        Math.round(Float.parseFloat(parts[2]) * 255));
            } catch (Exception ignored) {}
            return new Attribute(name.toUpperCase(Locale.ROOT), "COLORRGB", "COLOR", color);
        }
        // Upper-cased name with every character outside A–Z, 0–9 and underscore replaced by an
        // underscore, e.g. "Foo.Bar" becomes FOO_BAR.
        String upper = name.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9_]", "_");
        if (name.equals("Dimmer")) return new Attribute("DIM", "DIMMER", "DIMMER", "");
        if (name.equals("Pan") || name.equals("Tilt")) return new Attribute(upper, "POSITION", "POSITION", "");
        if (name.equals("PositionMSpeed")) return new Attribute("P/TSPEED", "CONTROL", "CONTROL", "");
        // The leading digits after "Shutter" pick the number, and 1 is dropped: "Shutter1" gives
        // SHUTTER, "Shutter2Strobe" gives SHUTTER2.
        if (name.matches("Shutter[0-9]+.*")) {
            String number = name.substring(7).replaceAll("[^0-9].*$", "");
            return new Attribute("SHUTTER" + (number.equals("1") ? "" : number), "SHUTTER", "BEAM", "");
        }
        // Pos names get an underscore before every POS, e.g. "Gobo1Pos" gives GOBO1_POS. The
        // feature is GOBO followed by all digits in the name.
        if (name.matches("Gobo[0-9]+Pos.*"))
            return new Attribute(upper.replace("POS", "_POS"), "GOBO" + name.replaceAll("[^0-9]", ""), "GOBO", "");
        if (name.matches("Gobo[0-9]+.*")) {
            return new Attribute(upper, "GOBO" + name.replaceAll("[^0-9]", ""), "GOBO", "");
        }
        if (name.equals("ColorSub_C") || name.equals("ColorSub_M") || name.equals("ColorSub_Y"))
            return new Attribute("COLOR" + name.substring("ColorSub_".length()).toUpperCase(Locale.ROOT), "COLORMIX", "COLOR", "");
        // Feature is the definition's Feature up to the first dot, upper-cased. A null definition
        // or a value outside the listed groups falls back to CONTROL.
        String feature = (source == null ? "" : source.getAttribute("Feature")).split("\\.")[0].toUpperCase(Locale.ROOT);
        if (!Arrays.asList("DIMMER", "POSITION", "GOBO", "COLOR", "BEAM", "FOCUS", "CONTROL", "SHAPERS", "VIDEO").contains(feature)) feature = "CONTROL";
        // Names that are "Color" followed only by digits use their own upper-cased name as the
        // preset; all others use the feature.
        String preset = (name.startsWith("Color") && name.matches("Color[0-9]+")) ? upper : feature;
        return new Attribute(upper.isEmpty() ? "CONTROL" : upper, preset, feature, "");
    }

    /**
     * allowed is a comma-separated list of attribute names; source is only used as the label
     * inside each note.
     */
    private static void audit(Element element, String allowed, String source, Set<String> notes) {
        Set<String> values = new HashSet<>(Arrays.asList(allowed.split(",")));
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            if (!values.contains(attribute.getNodeName()) && !attribute.getNodeValue().isEmpty())
                notes.add("Not converted: " + source + " / " + element.getTagName() + "." + attribute.getNodeName() + ".");
        }
    }

    /**
     * Creates the element in the parent's document and appends it, so elements appear in the order
     * these calls are made.
     */
    private static Element add(Element parent, String name) { Element child = parent.getOwnerDocument().createElement(name); parent.appendChild(child); return child; }
    private static void text(Element element, String name, String value) { add(element, name).setTextContent(value); }
    /**
     * Takes name/value pairs in order and writes each value through toString, so values needs an
     * even length.
     */
    private static void set(Element element, Object... values) {
        for (int i = 0; i < values.length; i += 2) element.setAttribute(values[i].toString(), values[i + 1].toString());
    }
    /**
     * Formats percentages and scaled values through BuilderChannelValues.display.
     */
    private static String number(double value) { return BuilderChannelValues.display(value); }
}
