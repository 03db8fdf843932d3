/*
 * Holds a fixture-builder project as a JSON object that pairs the full grandMA3 fixture-type XML
 * ("source") with an editable per-mode model of geometry nodes, DMX parameters and relations.
 * fromNative parses the XML, flattens geometry references into node lists with shifted DMX
 * addresses and links relations by their textual names; create builds a skeleton and sends it
 * through the same import. The editing methods check their inputs, change the mode JSON in place
 * and mark the mode dirty, while errors() re-validates the whole project. exportNative writes XML
 * back: it copies unchanged imported modes verbatim, hands restricted ones to NativeRangePatch and
 * rebuilds the rest. Parsed identity, attribute and restriction results are cached and reused
 * while the source string and relevant XML stay the same.
 */
package com.welritia.app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/** Native MA3-XML-backed project plus all guarded Builder editing operations. */
final class FixtureProject {
    /**
     * The constructor rejects any data whose "schema" value differs from this number.
     */
    static final int SCHEMA = 1;
    static final int MAX_BYTES = 4 * 1024 * 1024;
    /**
     * Cap on the whole project JSON serialized as UTF-8, checked by checkShape before any other
     * validation.
     */
    static final int MAX_PROJECT_BYTES = 32 * 1024 * 1024;
    /**
     * Cap on one XML text in UTF-8 bytes, enforced by both parse and read.
     */
    static final int MAX_XML_BYTES = 16 * 1024 * 1024;
    /**
     * Channel byte attribute names, most significant first; the position in this array is the
     * position in a parameter's offsets list, so offsets [10, 11] export as Coarse=10 and Fine=11.
     */
    static final String[] BYTES = {"Coarse", "Fine", "Ultra", "Uber"};
    /**
     * Access-ordered LinkedHashMap with removeEldestEntry, so it works as a least-recently-used
     * cache: once a put takes it past 8192 entries, the least recently accessed entry is dropped.
     */
    final Map<String, BuilderProjection.ChannelSummary> channelSummaries = new LinkedHashMap<String, BuilderProjection.ChannelSummary>(64, .75f, true) { @Override protected boolean removeEldestEntry(Map.Entry<String, BuilderProjection.ChannelSummary> eldest) { return size() > 8192; } };
    /**
     * Work counters; restrictionScans goes up on each cache miss in modeRestrictions.
     */
    int projectionParses, restrictionScans;
    /**
     * Cache for identity(): the name pair is recomputed only when the project's source string
     * differs from identitySource.
     */
    private String identitySource = "", identityName = "", identityMaker = "";
    /**
     * Cache for attributes(); attributeSource starts null, so the first call always parses.
     */
    private String attributeSource; private List<String> attributeNames;
    /**
     * The project JSON itself, with schema, guid, source XML, modes and possibly original_source;
     * the editing methods change it in place.
     */
    final JSONObject data;

    /**
     * One modeRestrictions result together with the inputs it came from: the source string, the
     * original mode index and every parameter's XML in order.
     */
    private static final class RestrictionCache { String source; int original; List<String> xml; List<String> reasons; }
    /**
     * Keyed by object identity, so a mode replaced by an equal copy misses the cache; entries are
     * only ever added, never removed.
     */
    private final Map<JSONObject, RestrictionCache> restrictionCache = new IdentityHashMap<>();

    /**
     * Checks the schema number and the overall shape and throws on the first problem; the deeper
     * errors() checks are not run here.
     */
    FixtureProject(JSONObject data) throws Exception {
        this.data = data;
        if (data.getInt("schema") != SCHEMA) throw fail("Unsupported Fixture Builder project version");
        checkShape();
    }

    /**
     * Returns {Name, Manufacturer} of the source's FixtureType; it reparses only after the source
     * string has changed.
     */
    String[] identity() throws Exception {
        String source = data.getString("source");
        if (!source.equals(identitySource)) {
            Element type = required(parse(source).getDocumentElement(), "FixtureType");
            identityName = type.getAttribute("Name"); identityMaker = type.getAttribute("Manufacturer"); identitySource = source;
        }
        return new String[] {identityName, identityMaker};
    }

    static String id() { return UUID.randomUUID().toString(); }
    /**
     * Validation failures in this class are mostly raised through this helper as
     * IllegalArgumentException, with the message meant for the user.
     */
    static Exception fail(String message) { return new IllegalArgumentException(message); }

    /**
     * Copies every XML attribute of the element into a new JSON object as name-to-text pairs.
     */
    static JSONObject attrs(Element e) throws JSONException {
        JSONObject out = new JSONObject(); NamedNodeMap a = e.getAttributes();
        for (int i = 0; i < a.getLength(); i++) out.put(a.item(i).getNodeName(), a.item(i).getNodeValue());
        return out;
    }

    /**
     * Writes each key of values onto the element as an attribute, overwriting any existing
     * attribute with the same name.
     */
    static void attrs(Element e, JSONObject values) throws JSONException {
        for (Iterator<String> it = values.keys(); it.hasNext(); ) { String key = it.next(); e.setAttribute(key, values.getString(key)); }
    }

    /**
     * Returns only direct element children, in document order. A null tag matches every element,
     * and a null parent gives an empty list, which lets callers chain child() lookups on optional
     * elements.
     */
    static List<Element> children(Element parent, String tag) {
        List<Element> out = new ArrayList<>();
        if (parent == null) return out;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && (tag == null || ((Element) n).getTagName().equals(tag))) out.add((Element) n);
        return out;
    }

    static Element child(Element parent, String tag) { List<Element> c = children(parent, tag); return c.isEmpty() ? null : c.get(0); }
    /**
     * Works like child but throws "Missing <tag>" when the element is absent, so a chain of
     * required calls fails naming the first missing element.
     */
    static Element required(Element parent, String tag) throws Exception { Element c = child(parent, tag); if (c == null) throw fail("Missing " + tag); return c; }

    static Document parse(String xml) throws Exception {
        // The size is measured in UTF-8 bytes, not characters, because that is how the text is fed
        // to the parser below.
        if (xml.getBytes(StandardCharsets.UTF_8).length > MAX_XML_BYTES) throw fail("XML exceeds 16 MB");
        // Uppercasing lets the scan catch the declarations in any letter case; a match anywhere in
        // the text rejects the whole input.
        String head = xml.toUpperCase(Locale.ROOT);
        if (head.contains("<!DOCTYPE") || head.contains("<!ENTITY")) throw fail("DTD and entity declarations are not supported");
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false); factory.setExpandEntityReferences(false);
        DocumentBuilder b = factory.newDocumentBuilder();
        // Any attempt to resolve an external entity or DTD fails the parse instead of fetching it.
        b.setEntityResolver((publicId, systemId) -> { throw new SAXException("External resources are disabled"); });
        // Rethrows fatal errors from the handler so the parse stops at the first one.
        b.setErrorHandler(new DefaultHandler() { @Override public void fatalError(SAXParseException e) throws SAXException { throw e; } });
        return b.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Serializes a node to text without an XML declaration; exportNative adds its own header.
     */
    static String xml(Node node) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter out = new StringWriter(); t.transform(new DOMSource(node), new StreamResult(out));
        return out.toString();
    }

    /**
     * Reads the whole stream into memory in 8 KB chunks and fails as soon as the total would pass
     * 16 MB; a null stream gets a message for the user instead of a NullPointerException.
     */
    static byte[] read(InputStream in) throws Exception {
        if (in == null) throw fail("File unavailable");
        ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int count;
        while ((count = in.read(buffer)) != -1) { if (out.size() + count > MAX_XML_BYTES) throw fail("XML exceeds 16 MB"); out.write(buffer, 0, count); }
        return out.toByteArray();
    }

    /**
     * Builds a new project: a minimal GMA3 skeleton whose FixtureType takes the make and model
     * names and gets the root element of descriptionXml as its first child.
     */
    static FixtureProject create(String make, String model, String descriptionXml) throws Exception {
        // The skeleton has the empty sections that fromNative requires, so with no DMXMode
        // elements it imports as a project with zero modes.
        Document doc = parse("<GMA3 DataVersion=\"2.5.1.1\"><FixtureType><Wheels/><PhysicalDescriptions/><Models/><Geometries/><DMXModes/></FixtureType></GMA3>");
        Element type = required(doc.getDocumentElement(), "FixtureType");
        type.setAttribute("Name", model); type.setAttribute("Manufacturer", make); type.setAttribute("ShortName", model); type.setAttribute("LongName", model);
        type.insertBefore(doc.importNode(parse(descriptionXml).getDocumentElement(), true), type.getFirstChild());
        // Round-tripping through fromNative gives the new project the same validation and the same
        // normalized source text as an imported one.
        FixtureProject project = fromNative(xml(doc));
        // Adds a first Builder-owned mode with original -1 and a root node named Main.
        project.addMode("Mode 1");
        return project;
    }

    static FixtureProject fromNative(String xml) throws Exception { return fromNative(xml, false); }

    /**
     * Imports a fixture-type XML. Each DMXMode becomes a mode JSON holding expanded nodes,
     * parameters that carry their channel XML, and relations linked by generated IDs.
     * geometryBytePaths turns on the extra offset inference in referenceShift.
     */
    static FixtureProject fromNative(String xml, boolean geometryBytePaths) throws Exception {
        Document doc = parse(xml); Element gma = doc.getDocumentElement(); if (!gma.getTagName().equals("GMA3")) throw fail("Select a grandMA3 fixture-type XML file");
        // Exactly one FixtureType is accepted; required already ensures there is at least one.
        Element type = required(gma, "FixtureType"); if (children(gma, "FixtureType").size() != 1) throw fail("Import one fixture type at a time");
        // The stored source is the reserialized document, so later source comparisons use this
        // normalized text and not the caller's string.
        JSONObject project = new JSONObject().put("schema", SCHEMA).put("guid", id()).put("source", xml(doc)).put("modes", new JSONArray());
        // Index from name to element for every geometry at any depth, used to find each mode's
        // root geometry and every GeometryReference target.
        Map<String, Element> geometries = new LinkedHashMap<>(); indexGeometry(required(type, "Geometries"), geometries, 0);
        List<Element> modes = children(required(type, "DMXModes"), "DMXMode"); if (modes.size() > 64) throw fail("At most 64 modes are supported");
        for (int i = 0; i < modes.size(); i++) {
            // original records the mode's index among the source DMXMode elements; checkShape
            // later requires it to be a valid index or -1.
            Element mode = modes.get(i); JSONObject bm = new JSONObject().put("id", id()).put("name", mode.getAttribute("Name")).put("attrs", attrs(mode)).put("original", i).put("dirty", false).put("nodes", new JSONArray()).put("parameters", new JSONArray()).put("relations", new JSONArray());
            Element root = geometries.get(mode.getAttribute("Geometry")); if (root == null) throw fail("Missing mode geometry: " + mode.getAttribute("Geometry"));
            List<Element> channels = children(required(mode, "DMXChannels"), "DMXChannel");
            // The flag sits in the mode only while expand runs, which reads it through optBoolean.
            // It is removed afterwards so it does not reach the fingerprint or the saved data.
            if (geometryBytePaths) bm.put("gdtf", true);
            expand(root, "", null, 0, new HashSet<>(), geometries, channels, bm, 0); bm.remove("gdtf");
            // Relations name their ends as text: Master is a parameter identity such as
            // Head_Dimmer, and Follower is an identity followed by a dotted channel-function path.
            for (Element rel : children(child(mode, "Relations"), "Relation")) {
                String mName = rel.getAttribute("Master"), fName = rel.getAttribute("Follower"); List<JSONObject> masters = new ArrayList<>();
                // Several parameters can share one identity, for example when one template is
                // expanded by several references, so each of them is treated as a master.
                for (JSONObject p : objects(bm.getJSONArray("parameters"))) if (identity(p).equals(mName)) masters.add(p);
                // When no parameter matches, the relation is dropped if some channel of the mode
                // has that identity but was never expanded into a parameter; otherwise the import
                // fails.
                if (masters.isEmpty()) {
                    boolean presentButSkipped = false;
                    for (Element ch : channels) {
                        // The identity here is the last segment of the channel's Geometry path,
                        // then "_", then its attribute, which is the same form identity() builds
                        // from a parameter's definition.
                        String path = ch.getAttribute("Geometry"); String ident = path.substring(path.lastIndexOf('.') + 1) + "_" + required(ch, "LogicalChannel").getAttribute("Attribute");
                        if (ident.equals(mName)) presentButSkipped = true;
                    }
                    if (!presentButSkipped) throw fail("Unresolved relation master: " + mName); continue;
                }
                for (JSONObject m : masters) {
                    List<JSONObject> matches = new ArrayList<>(), sameNode = new ArrayList<>();
                    // A follower candidate is any parameter whose identity plus a dot is a prefix
                    // of the Follower text; for example, identity Beam_ColorRGB_R matches
                    // Beam_ColorRGB_R.ColorRGB_R.ColorRGB_R 1.
                    for (JSONObject p : objects(bm.getJSONArray("parameters"))) if (fName.startsWith(identity(p) + ".")) {
                        matches.add(p); if (m.getString("node").equals(p.getString("node"))) sameNode.add(p);
                    }
                    // Among several candidates, the one on the master's own node wins; if no
                    // candidate is left, or more than one, the import is aborted.
                    if (sameNode.size() == 1) matches = sameNode; if (matches.size() != 1) throw fail("Ambiguous relation follower: " + fName);
                    // The tail is what remains after the identity and the dot, for example
                    // ColorRGB_R.ColorRGB_R 1, and it must name a function of the follower's
                    // channel.
                    JSONObject follower = matches.get(0); String tail = fName.substring(identity(follower).length() + 1);
                    if (!hasFunction(follower, tail)) throw fail("Unresolved relation function: " + tail);
                    bm.getJSONArray("relations").put(new JSONObject().put("id", id()).put("master", m.getString("id")).put("follower", follower.getString("id")).put("tail", tail).put("attrs", attrs(rel)));
                }
            }
            // The fingerprint of the freshly imported mode is stored so originalModeUnchanged can
            // later tell whether its content was edited.
            bm.put("native_signature", fingerprint(bm)); project.getJSONArray("modes").put(bm);
        }
        // The assembled project must also pass the full errors() check; only the first error is
        // reported.
        FixtureProject out = new FixtureProject(project); List<String> errors = out.errors(); if (!errors.isEmpty()) throw fail(errors.get(0)); return out;
    }

    /**
     * Indexes every named geometry below parent except Break elements. Empty or repeated names
     * fail because references resolve by name alone, and nesting is capped at 64 levels.
     */
    private static void indexGeometry(Element parent, Map<String, Element> out, int depth) throws Exception {
        if (depth > 64) throw fail("Geometry nesting exceeds 64 levels");
        for (Element child : children(parent, null)) {
            if (child.getTagName().equals("Break")) continue; String name = child.getAttribute("Name");
            if (name.isEmpty() || out.put(name, child) != null) throw fail("Missing or duplicate geometry name: " + name);
            indexGeometry(child, out, depth + 1);
        }
    }

    /**
     * Flattens one geometry subtree into mode nodes and parameters. parent is the ID of the node
     * made for the enclosing geometry, override is the GeometryReference being expanded, shift is
     * the DMX offset built up from references, and guard holds the template names on the current
     * reference chain.
     */
    private static void expand(Element geometry, String parent, Element override, int shift, Set<String> guard, Map<String, Element> global, List<Element> channels, JSONObject mode, int depth) throws Exception {
        // Limits both recursion depth and node count: expansion fails once a mode holds more than
        // 2048 nodes, which bounds repeated template references.
        if (depth > 64 || mode.getJSONArray("nodes").length() > 2048) throw fail("Fixture hierarchy is too large");
        // A reference creates no node of its own. Its template is expanded in its place, under the
        // same parent, with the reference as override and the reference's shift added.
        if (geometry.getTagName().equals("GeometryReference")) {
            String target = geometry.getAttribute("Geometry"); if (guard.contains(target)) throw fail("Cyclic geometry reference: " + target);
            Element template = global.get(target); if (template == null) throw fail("Missing geometry template: " + target);
            // guard is copied for each branch, so the same template may appear in sibling
            // branches; only a template that reappears on its own reference chain counts as
            // cyclic.
            int refShift = referenceShift(geometry, template, channels, mode.optBoolean("gdtf")); Set<String> nextGuard = new HashSet<>(guard); nextGuard.add(target);
            expand(template, parent, geometry, shift + refShift, nextGuard, global, channels, mode, depth + 1); return;
        }
        JSONObject attrs = attrs(geometry);
        // The reference's attributes overwrite the template's, except Geometry, which only names
        // the template. The node takes the reference's name as label and the template's name as
        // definition.
        if (override != null) for (Iterator<String> it = attrs(override).keys(); it.hasNext(); ) { String k = it.next(); if (!k.equals("Geometry")) attrs.put(k, attrs(override).get(k)); }
        String nodeId = id(); String label = override == null ? geometry.getAttribute("Name") : override.getAttribute("Name");
        JSONObject node = new JSONObject().put("id", nodeId).put("parent", parent).put("label", label).put("type", geometry.getTagName()).put("attrs", attrs).put("definition", geometry.getAttribute("Name"));
        mode.getJSONArray("nodes").put(node);
        // Every mode channel whose Geometry path ends in this geometry's name is attached to this
        // node. A template expanded N times therefore gives N parameters per channel, each moved
        // by its own shift.
        for (Element ch : channels) {
            String path = ch.getAttribute("Geometry"); if (!path.substring(path.lastIndexOf('.') + 1).equals(geometry.getAttribute("Name"))) continue;
            // DMXBreak values other than empty, 1 or Overwrite are rejected.
            String dmxBreak = ch.getAttribute("DMXBreak"); if (!dmxBreak.isEmpty() && !dmxBreak.equals("1") && !dmxBreak.equals("Overwrite")) throw fail("Only DMX break 1 is supported");
            // Bytes must be filled from Coarse downward with no holes, and each value is shifted;
            // for example, Coarse=1 and Fine=2 under a shift of 8 give offsets [9, 10]. A later
            // byte present after a missing one fails.
            JSONArray offsets = new JSONArray(); boolean gap = false; for (String b : BYTES) { String value = ch.getAttribute(b); if (value.isEmpty()) gap = true; else { if (gap) throw fail("Non-contiguous channel byte definition"); offsets.put(number(value, 0) + shift); } }
            String attr = required(ch, "LogicalChannel").getAttribute("Attribute"); if (attr.isEmpty()) throw fail("Channel has no attribute");
            // The parameter keeps its channel XML unchanged; the shifted offsets live only in the
            // JSON and are written back over the byte attributes on export.
            mode.getJSONArray("parameters").put(new JSONObject().put("id", id()).put("node", nodeId).put("attribute", attr).put("definition", geometry.getAttribute("Name")).put("xml", xml(ch)).put("offsets", offsets));
        }
        // Child geometries inherit the current shift and guard; Break children are skipped because
        // they carry addressing, not geometry.
        for (Element child : children(geometry, null)) if (!child.getTagName().equals("Break")) expand(child, nodeId, null, shift, guard, global, channels, mode, depth + 1);
    }

    /**
     * Works out the DMX offset a GeometryReference adds from its Break children, as DMXPatch minus
     * one; a missing DMXPatch counts as 1 and so gives a shift of 0.
     */
    static int referenceShift(Element reference, Element target, List<Element> channels, boolean geometryBytePaths) throws Exception {
        // A reference without Break children adds no shift.
        List<Element> breaks = children(reference, "Break"); if (breaks.isEmpty()) return 0; Set<Integer> offsets = new LinkedHashSet<>();
        for (Element item : breaks) {
            String dmxBreak = item.getAttribute("DMXBreak"); if (!dmxBreak.isEmpty() && !dmxBreak.equals("1")) throw fail("Only DMX break 1 is supported");
            int patch = number(item.getAttribute("DMXPatch"), 1) - 1; if (patch < 0) throw fail("Invalid geometry patch"); offsets.add(patch);
        }
        // A single distinct patch is used directly when there is one Break, or with
        // geometryBytePaths even if several Breaks repeat it; for example, DMXPatch 9 gives a
        // shift of 8.
        if (offsets.size() == 1 && (geometryBytePaths || breaks.size() == 1)) return offsets.iterator().next();
        // With geometryBytePaths, several different patches are resolved using the template's
        // channel width and the reference's position among references to the same template.
        if (geometryBytePaths) {
            // Collects every byte number used by channels whose Geometry equals the template name.
            Set<Integer> values = new HashSet<>(); for (Element channel : channels) {
                if (!channel.getAttribute("Geometry").equals(target.getAttribute("Name"))) continue;
                for (String byte_ : BYTES) if (channel.hasAttribute(byte_)) values.add(number(channel.getAttribute(byte_), 0));
            }
            if (values.isEmpty()) return 0;
            int width = values.size();
            // Only a contiguous byte block is used. For example, bytes {1, 2} give width 2, and
            // the third reference to the template, with two earlier siblings, expects a shift of 2
            // × 2 = 4; that shift is accepted only if some Break has DMXPatch 5.
            if (Collections.max(values) - Collections.min(values) + 1 == width) {
                int instanceIndex = 0;
                // Counts the preceding siblings that reference the same template, giving this
                // reference's instance index counted from 0.
                for (Node n = reference.getPreviousSibling(); n != null; n = n.getPreviousSibling()) {
                    if (n instanceof Element) { Element refSib = (Element) n; if (refSib.getTagName().equals("GeometryReference") && refSib.getAttribute("Geometry").equals(target.getAttribute("Name"))) instanceIndex++; }
                }
                int shift = instanceIndex * width; if (offsets.contains(shift)) return shift;
            }
        }
        // Every case not settled above fails instead of guessing an offset, for example several
        // Breaks without geometryBytePaths, even when they share one patch.
        throw fail("Ambiguous geometry offsets for " + reference.getAttribute("Name"));
    }

    /**
     * Parses a decimal integer, returning fallback for empty text and turning bad text into the
     * class's validation error.
     */
    static int number(String value, int fallback) throws Exception { if (value.isEmpty()) return fallback; try { return Integer.parseInt(value); } catch (NumberFormatException e) { throw fail("Invalid number: " + value); } }
    static List<JSONObject> objects(JSONArray values) throws JSONException { List<JSONObject> out = new ArrayList<>(); for (int i = 0; i < values.length(); i++) out.add(values.getJSONObject(i)); return out; }
    JSONArray modes() throws JSONException { return data.getJSONArray("modes"); }
    /**
     * Searches by id in a linear scan. A missing id throws "Item no longer exists", and the
     * editing methods rely on this to validate node and parameter references.
     */
    static JSONObject find(JSONArray values, String id) throws Exception { for (JSONObject item : objects(values)) if (item.getString("id").equals(id)) return item; throw fail("Item no longer exists"); }
    /**
     * The text key that relations use: definition name, underscore, attribute, for example
     * Head_Dimmer.
     */
    static String identity(JSONObject parameter) throws Exception { return parameter.getString("definition") + "_" + parameter.getString("attribute"); }
    /**
     * Returns true when the parameter's channel XML has a function whose Attribute.Name path
     * equals tail. An unnamed function is treated as named after its own Attribute plus " 1", the
     * same default naming addParameter writes.
     */
    static boolean hasFunction(JSONObject parameter, String tail) throws Exception { for (Element channel : children(parse(parameter.getString("xml")).getDocumentElement(), "LogicalChannel")) for (Element fn : children(channel, "ChannelFunction")) { String name = fn.getAttribute("Name"); if (name.isEmpty()) name = fn.getAttribute("Attribute") + " 1"; if (tail.equals(channel.getAttribute("Attribute") + "." + name)) return true; } return false; }

    /**
     * Hashes the mode name and the serialized attrs, nodes, parameters and relations with SHA-256
     * and returns the digest as lowercase hex.
     */
    static String fingerprint(JSONObject mode) throws Exception {
        StringBuilder fingerprint = new StringBuilder(mode.getString("name"));
        for (String key : new String[] {"attrs", "nodes", "parameters", "relations"}) {
            Object value = mode.get(key);
            // Nodes are deep-copied through their JSON text and stripped of "intent", so that key
            // never affects the hash and the mode itself stays unmodified.
            if (key.equals("nodes")) { JSONArray clean = new JSONArray(mode.getJSONArray(key).toString()); for (JSONObject n : objects(clean)) n.remove("intent"); value = clean; }
            fingerprint.append('\n').append(value.toString());
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(fingerprint.toString().getBytes(StandardCharsets.UTF_8)); StringBuilder out = new StringBuilder(); for (byte b : digest) out.append(String.format(Locale.ROOT, "%02x", b & 255)); return out.toString();
    }

    /**
     * Structural checks run at construction and at the start of errors(): overall size, a
     * parseable GMA3 source, a valid guid, mode count, per-mode IDs, the source mode index and
     * size limits. Any failure throws, and UUID.fromString raises its own IllegalArgumentException
     * for a malformed ID.
     */
    private void checkShape() throws Exception {
        if (data.toString().getBytes(StandardCharsets.UTF_8).length > MAX_PROJECT_BYTES) throw fail("Project exceeds 32 MB");
        Document doc = parse(data.getString("source"));
        if (!doc.getDocumentElement().getTagName().equals("GMA3")) throw fail("Project source is not native MA3 XML");
        // ma3Modes bounds the original index checked below; the guid is parsed only to check its
        // format.
        int ma3Modes = children(required(required(doc.getDocumentElement(), "FixtureType"), "DMXModes"), "DMXMode").size(); UUID.fromString(data.getString("guid"));
        Set<String> ids = new HashSet<>(); JSONArray modes = modes(); if (modes.length() > 64) throw fail("Too many modes");
        for (JSONObject mode : objects(modes)) {
            UUID.fromString(mode.getString("id")); if (!ids.add(mode.getString("id"))) throw fail("Duplicate mode ID");
            // -1 marks a Builder-created mode; any other value must index an existing DMXMode in
            // the current source.
            int original = mode.getInt("original"); if (original < -1 || original >= ma3Modes) throw fail("Invalid source mode index");
            for (String key : new String[] {"nodes", "parameters", "relations"}) for (JSONObject item : objects(mode.getJSONArray(key))) UUID.fromString(item.getString("id"));
            if (mode.getJSONArray("nodes").length() > 2048 || mode.getJSONArray("parameters").length() > 8192) throw fail("Mode is too large");
            // Called only so that a mode without a relations array fails here.
            mode.getJSONArray("relations");
        }
    }

    void replaceSource(String xml) throws Exception {
        String previous = data.getString("source");
        // Remember the first replaced source only once.
        if (!previous.equals(xml) && !data.has("original_source") && BuilderOriginal.modeCount(this) > 0) data.put("original_source", previous);
        // Changing the source string also invalidates the identity, attribute and restriction
        // caches, because all of them compare against it.
        data.put("source", xml);
    }
    /**
     * Sets Name, ShortName and LongName to the model and Manufacturer to the make, stores the
     * result through replaceSource, and generates a new guid, which exportNative writes as the
     * FixtureType Guid.
     */
    void renameIdentity(String make, String model) throws Exception { Document doc = parse(data.getString("source")); Element type = required(doc.getDocumentElement(), "FixtureType"); type.setAttribute("Name", model); type.setAttribute("ShortName", model); type.setAttribute("LongName", model); type.setAttribute("Manufacturer", make); replaceSource(xml(doc)); data.put("guid", id()); }

    /**
     * The name is trimmed and compared case-insensitively with existing modes. The new mode has
     * original -1, DiveInto=Yes and the dirty flag, and it gets a root node named Main at once, so
     * each mode made here starts with exactly one root.
     */
    JSONObject addMode(String name) throws Exception { if (name.trim().isEmpty() || modes().length() >= 64) throw fail("Enter a mode name (up to 64 modes)"); for (JSONObject m : objects(modes())) if (m.getString("name").equalsIgnoreCase(name.trim())) throw fail("Mode name already exists"); JSONObject mode = new JSONObject().put("id", id()).put("name", name.trim()).put("attrs", new JSONObject().put("DiveInto", "Yes")).put("original", -1).put("dirty", true).put("nodes", new JSONArray()).put("parameters", new JSONArray()).put("relations", new JSONArray()); modes().put(mode); addNode(mode, "", "Main", false); return mode; }
    /**
     * An empty parent means a root, which is allowed only in an empty mode; a non-empty parent
     * must exist, otherwise find throws. The trimmed label serves as both label and definition.
     */
    JSONObject addNode(JSONObject mode, String parent, String label, boolean beam) throws Exception { if (label.trim().isEmpty()) throw fail("Enter a node name"); if (parent.isEmpty() && mode.getJSONArray("nodes").length() > 0) throw fail("A mode has one root"); if (!parent.isEmpty()) find(mode.getJSONArray("nodes"), parent); JSONObject node = new JSONObject().put("id", id()).put("parent", parent).put("label", label.trim()).put("definition", label.trim()).put("type", beam ? "Beam" : "Geometry").put("attrs", new JSONObject().put("GridAuto", "Auto")); mode.getJSONArray("nodes").put(node); dirty(mode); return node; }
    static void dirty(JSONObject mode) throws JSONException { mode.put("dirty", true); }

    /**
     * Lists the nodes depth-first in pre-order from the root (parent ""), with children in array
     * order. Nodes whose parent is missing are never reached, and errors() uses this to detect
     * orphans.
     */
    List<JSONObject> orderedNodes(JSONObject mode) throws Exception { List<JSONObject> out = new ArrayList<>(); walk(mode, "", out, new HashSet<>(), 0); return out; }
    /**
     * guard turns a node visited twice into a cycle error, and nesting deeper than 64 levels
     * fails.
     */
    private void walk(JSONObject mode, String parent, List<JSONObject> out, Set<String> guard, int depth) throws Exception { if (depth > 64) throw fail("Hierarchy exceeds 64 levels"); for (JSONObject node : objects(mode.getJSONArray("nodes"))) if (node.getString("parent").equals(parent)) { if (!guard.add(node.getString("id"))) throw fail("Cyclic hierarchy"); out.add(node); walk(mode, node.getString("id"), out, guard, depth + 1); } }
    /**
     * Builds a dotted position counted from 1 at the root; for example, the second child of the
     * root's first child is 1.1.2. Sibling order is array order, as in orderedNodes.
     */
    String path(JSONObject mode, String id) throws Exception { JSONObject node = find(mode.getJSONArray("nodes"), id); String parent = node.getString("parent"); if (parent.isEmpty()) return "1"; int index = 0; for (JSONObject sibling : objects(mode.getJSONArray("nodes"))) if (sibling.getString("parent").equals(parent)) { index++; if (sibling.getString("id").equals(id)) break; } return path(mode, parent) + "." + index; }
    /**
     * Walks up the parent chain from node, and a node counts as its own descendant. The seen set
     * turns a parent cycle into an error instead of an endless loop, and a dangling parent ID
     * makes find throw.
     */
    boolean descendant(JSONObject mode, String node, String ancestor) throws Exception { Set<String> seen = new HashSet<>(); while (!node.isEmpty()) { if (node.equals(ancestor)) return true; if (!seen.add(node)) throw fail("Cyclic hierarchy"); node = find(mode.getJSONArray("nodes"), node).getString("parent"); } return false; }
    /**
     * Because descendant counts the node itself, moving a node under itself is rejected along with
     * moves into its own subtree.
     */
    void moveNode(JSONObject mode, String id, String parent) throws Exception { JSONObject node = find(mode.getJSONArray("nodes"), id); if (node.getString("parent").isEmpty()) throw fail("The root cannot be moved"); find(mode.getJSONArray("nodes"), parent); if (descendant(mode, parent, id)) throw fail("A node cannot be moved into its descendants"); node.put("parent", parent); dirty(mode); }
    /**
     * Removes the node with its whole subtree, every parameter on those nodes and every relation
     * touching those parameters. descendant is evaluated for each node, so the cost grows with
     * node count times depth.
     */
    void deleteNode(JSONObject mode, String id) throws Exception { if (find(mode.getJSONArray("nodes"), id).getString("parent").isEmpty()) throw fail("The root cannot be deleted"); Set<String> nodes = new HashSet<>(); for (JSONObject n : objects(mode.getJSONArray("nodes"))) if (descendant(mode, n.getString("id"), id)) nodes.add(n.getString("id")); Set<String> parameters = new HashSet<>(); for (JSONObject p : objects(mode.getJSONArray("parameters"))) if (nodes.contains(p.getString("node"))) parameters.add(p.getString("id")); filter(mode, "nodes", "id", nodes); filter(mode, "parameters", "id", parameters); filterRelations(mode, parameters); dirty(mode); }
    /**
     * Removes one parameter and every relation in which it is master or follower.
     */
    void deleteParameter(JSONObject mode, String id) throws Exception { filter(mode, "parameters", "id", Collections.singleton(id)); filterRelations(mode, Collections.singleton(id)); dirty(mode); }
    /**
     * Replaces the array with a filtered copy instead of removing in place, keeping the remaining
     * items in their original order.
     */
    private static void filter(JSONObject mode, String key, String field, Set<String> removed) throws Exception { JSONArray out = new JSONArray(); for (JSONObject item : objects(mode.getJSONArray(key))) if (!removed.contains(item.getString(field))) out.put(item); mode.put(key, out); }
    private static void filterRelations(JSONObject mode, Set<String> removed) throws Exception { JSONArray out = new JSONArray(); for (JSONObject r : objects(mode.getJSONArray("relations"))) if (!removed.contains(r.getString("master")) && !removed.contains(r.getString("follower"))) out.put(r); mode.put("relations", out); }

    /**
     * Returns the names of all Attribute definitions in the source, sorted case-insensitively and
     * cached per source string; callers get a copy, so they cannot change the cache.
     */
    List<String> attributes() throws Exception {
        String source = data.getString("source");
        if (!source.equals(attributeSource)) {
            Element type = required(parse(source).getDocumentElement(), "FixtureType"); List<String> out = new ArrayList<>();
            for (Element a : children(child(child(type, "AttributeDefinitions"), "Attributes"), "Attribute")) out.add(a.getAttribute("Name"));
            out.sort(String.CASE_INSENSITIVE_ORDER); attributeNames = out; attributeSource = source;
        }
        return new ArrayList<>(attributeNames);
    }
    /**
     * A parameter is simple only with exactly one LogicalChannel holding exactly one
     * ChannelFunction whose children are all empty ChannelSet elements; anything else counts as
     * complex.
     */
    static boolean complex(JSONObject parameter) throws Exception { Element root = parse(parameter.getString("xml")).getDocumentElement(); return children(root, "LogicalChannel").size() != 1 || children(required(root, "LogicalChannel"), "ChannelFunction").size() != 1 || advancedFunctionChildren(required(required(root, "LogicalChannel"), "ChannelFunction")); }
    private static boolean advancedFunctionChildren(Element function) { for (Element child: children(function,null)) if(!(child.getTagName().equals("ChannelSet")&&children(child,null).isEmpty())) return true; return false; }
 
    /**
     * Creates a one-function channel: at most three offsets (none makes a virtual parameter), an
     * attribute defined in the source and a default inside the bit range, so two offsets allow
     * 0–65535. The default is stored as a 24-bit native hex value through hex, and the Master
     * attribute is written only when master is not None.
     */
    JSONObject addParameter(JSONObject mode, String nodeId, String attribute, int[] offsets, long value, String master) throws Exception { find(mode.getJSONArray("nodes"), nodeId); if (offsets.length > 3) throw fail("New parameters support 8, 16 or 24 bits; imported 32-bit parameters are preserved"); if (!attributes().contains(attribute)) throw fail("Choose a defined MA3 attribute"); checkOffsets(offsets); long maximum = max(offsets.length); if (value < 0 || value > maximum) throw fail("Default must be 0–" + maximum); Document doc = parse("<DMXChannel><LogicalChannel><ChannelFunction/></LogicalChannel></DMXChannel>"); Element channel = doc.getDocumentElement(), logical = required(channel, "LogicalChannel"), function = required(logical, "ChannelFunction"); channel.setAttribute("DefaultChannelFunction", attribute + "." + attribute + " 1"); logical.setAttribute("Attribute", attribute); if (!master.equals("None")) logical.setAttribute("Master", master); function.setAttribute("Name", attribute + " 1"); function.setAttribute("Attribute", attribute); function.setAttribute("DMXFrom", "000000"); function.setAttribute("Default", hex(value, offsets.length)); String[] limits = BuilderChannelValues.physicalRange(attribute); function.setAttribute("PhysicalFrom", limits[0]); function.setAttribute("PhysicalTo", limits[1]);
        // Passes the function element, attribute and byte count to DefaultChannelSets.append
        // before the channel XML is serialized.
        DefaultChannelSets.append(function, attribute, offsets.length);
        // The parameter's definition is copied from its node, so its relation identity follows
        // that node's definition at creation time.
        JSONObject out = new JSONObject().put("id", id()).put("node", nodeId).put("attribute", attribute).put("definition", find(mode.getJSONArray("nodes"), nodeId).getString("definition")).put("xml", xml(channel)).put("offsets", array(offsets)); mode.getJSONArray("parameters").put(out); dirty(mode); return out; }
    /**
     * Scales value from the parameter's range to the full 24-bit native scale; for example, 128 of
     * 255 gives 808080 and 255 gives FFFFFF. Zero bytes use the 8-bit range.
     */
    static String hex(long value, int bytes) { return String.format(Locale.ROOT, "%06X", Math.round(value / (double) max(bytes) * 0xffffffL)); }
    /**
     * Reverses hex. For 1 to 3 bytes it keeps the top bytes by shifting, so 808080 with one byte
     * gives 128; other widths are scaled by ratio. Values outside 000000–FFFFFF are rejected.
     */
    static long nativeValue(String value, int bytes) { long raw = Long.parseLong(value, 16); if (raw < 0 || raw > 0xffffffL) throw new IllegalArgumentException("Invalid native DMX value"); if (bytes >= 1 && bytes <= 3) return raw >> (24 - bytes * 8); return Math.round(raw / 16777215d * max(bytes)); }
    /**
     * Reads Default, then falls back to DMXFrom and then to 0, and converts the value to the
     * parameter's own range using its offset count.
     */
    static long defaultValue(JSONObject parameter) throws Exception { Element fn = required(required(parse(parameter.getString("xml")).getDocumentElement(), "LogicalChannel"), "ChannelFunction"); String raw = fn.getAttribute("Default"); if (raw.isEmpty()) raw = fn.getAttribute("DMXFrom"); return raw.isEmpty() ? 0 : nativeValue(raw, parameter.getJSONArray("offsets").length()); }
    static JSONArray array(int[] values) { JSONArray out = new JSONArray(); for (int value : values) out.put(value); return out; }
    /**
     * Parses user text such as "1, 2" or "1 2" into [1, 2], with commas and whitespace in any mix
     * as separators; empty text means no offsets.
     */
    static int[] offsets(String text) throws Exception { if (text.trim().isEmpty()) return new int[0]; String[] parts = text.trim().split("[,\\s]+", -1); int[] out = new int[parts.length]; for (int i = 0; i < out.length; i++) out[i] = number(parts[i],0); checkOffsets(out); return out; }
    /**
     * Allows at most four bytes, each from 1 to 512 and distinct within one parameter; clashes
     * between parameters are left to errors().
     */
    static void checkOffsets(int[] offsets) throws Exception { if (offsets.length > 4) throw fail("Use at most four parameter bytes"); Set<Integer> seen = new HashSet<>(); for (int offset : offsets) if (offset < 1 || offset > 512 || !seen.add(offset)) throw fail("Use distinct DMX addresses from 1 to 512"); }

    /**
     * Moves the parameter to nodeId and replaces its offsets. A null value keeps the stored
     * default and a null master keeps the Master attribute, while "None" removes it. A complex
     * parameter refuses a default change, and the range check uses the new offset count.
     */
    void updateParameter(JSONObject mode, JSONObject parameter, String nodeId, int[] offsets, Long value, String master) throws Exception { find(mode.getJSONArray("nodes"), nodeId); checkOffsets(offsets); if (complex(parameter) && value != null) throw fail("Edit multi-function defaults in Encoder functions"); Document doc = parse(parameter.getString("xml")); Element logical = required(doc.getDocumentElement(), "LogicalChannel"); if (master != null) { logical.removeAttribute("Master"); if (!master.equals("None")) logical.setAttribute("Master", master); } if (value != null) { if (value < 0 || value > max(offsets.length)) throw fail("Default is out of range"); required(logical, "ChannelFunction").setAttribute("Default", hex(value, offsets.length)); } parameter.put("node", nodeId).put("offsets", array(offsets)).put("xml", xml(doc.getDocumentElement())); dirty(mode); }
    /**
     * Adds an address-less Dimmer with PhysicalTo 1 and makes it master of the given color
     * parameters. If linking fails, the new parameter is removed and the mode's earlier dirty flag
     * is restored before the exception is rethrown.
     */
    JSONObject virtualDimmer(JSONObject mode,String node,List<String> sources,String master)throws Exception{boolean wasDirty=mode.getBoolean("dirty");JSONObject parameter=addParameter(mode,node,"Dimmer",new int[0],0,master);try{Document doc=parse(parameter.getString("xml"));required(required(doc.getDocumentElement(),"LogicalChannel"),"ChannelFunction").setAttribute("PhysicalTo","1");parameter.put("xml",xml(doc.getDocumentElement()));setVirtualFollowers(mode,parameter.getString("id"),sources);}catch(Exception e){filter(mode,"parameters","id",Collections.singleton(parameter.getString("id")));mode.put("dirty",wasDirty);throw e;}return parameter;}
    /**
     * Each source must be distinct, on the dimmer's node, a ColorRGB_ attribute with offsets, and
     * simple. The dimmer's existing relations are replaced only if all are Multiply links to
     * ColorRGB_ parameters on that node; otherwise it throws before changing anything. New
     * relations use the tail Attribute.FunctionName, matching hasFunction's default naming.
     */
    void setVirtualFollowers(JSONObject mode,String dimmer,List<String> sources)throws Exception{JSONObject d=find(mode.getJSONArray("parameters"),dimmer);String n=d.getString("node");if(!d.getString("attribute").equals("Dimmer")||d.getJSONArray("offsets").length()!=0)throw fail("Choose a virtual dimmer");if(sources.isEmpty())throw fail("Select at least one color parameter");Set<String>seen=new HashSet<>();for(String sourceId:sources){JSONObject p=find(mode.getJSONArray("parameters"),sourceId);if(!seen.add(sourceId)||!p.getString("node").equals(n)||!p.getString("attribute").startsWith("ColorRGB_")||p.getJSONArray("offsets").length()==0||complex(p))throw fail("Choose simple physical color parameters on this node");}JSONArray retained=new JSONArray();for(JSONObject r:objects(mode.getJSONArray("relations"))){if(r.getString("master").equals(dimmer)){JSONObject old=find(mode.getJSONArray("parameters"),r.getString("follower"));if(!old.getString("node").equals(n)||!old.getString("attribute").startsWith("ColorRGB_")||!r.getJSONObject("attrs").optString("Type").equals("Multiply"))throw fail("This dimmer has advanced relations. Edit them in MA3.");}else retained.put(r);}for(String sourceId:sources){JSONObject p=find(mode.getJSONArray("parameters"),sourceId);Element logical=required(parse(p.getString("xml")).getDocumentElement(),"LogicalChannel");String functionName=required(logical,"ChannelFunction").getAttribute("Name");if(functionName.isEmpty())functionName=p.getString("attribute")+" 1";retained.put(new JSONObject().put("id",id()).put("master",dimmer).put("follower",sourceId).put("tail",logical.getAttribute("Attribute")+"."+functionName).put("attrs",new JSONObject().put("Type","Multiply")));}mode.put("relations",retained);dirty(mode);}

    /**
     * Copies a non-root node's subtree with its parameters and inner relations copies times,
     * moving copy c's addresses by c × step. Before any change it checks mode size limits, the
     * highest shifted address (offset 10 with step 8 and three copies reaches 34, which must stay
     * within 512), and that no relation crosses the subtree boundary. The copied top node keeps
     * the original parent and gets " copy c" appended to its label.
     */
    void duplicateNode(JSONObject mode,String node,int copies,int step)throws Exception{JSONObject root=find(mode.getJSONArray("nodes"),node);if(root.getString("parent").isEmpty()||copies<1||copies>64||step<0||step>512)throw fail("Duplicate a child node, 1–64 copies, with a non-negative address stride");List<JSONObject>nodeCopies=new ArrayList<>(),parCopies=new ArrayList<>(),relations=objects(mode.getJSONArray("relations"));for(JSONObject n:orderedNodes(mode))if(descendant(mode,n.getString("id"),node))nodeCopies.add(n);for(JSONObject p:objects(mode.getJSONArray("parameters")))for(JSONObject n:nodeCopies)if(p.getString("node").equals(n.getString("id")))parCopies.add(p);if((long)nodeCopies.size()*copies+mode.getJSONArray("nodes").length()>2048||(long)parCopies.size()*copies+mode.getJSONArray("parameters").length()>8192)throw fail("Copies would exceed mode size limits");for(JSONObject p:parCopies)for(int i=0;i<p.getJSONArray("offsets").length();i++)if(p.getJSONArray("offsets").getInt(i)+(long)step*copies>512)throw fail("Copies would exceed DMX address 512");Set<String>copiedParameters=new HashSet<>();for(JSONObject p:parCopies)copiedParameters.add(p.getString("id"));for(JSONObject r:relations)if(copiedParameters.contains(r.getString("master"))!=copiedParameters.contains(r.getString("follower")))throw fail("This subtree has external relations; duplicate the enclosing module instead");for(int c=1;c<=copies;c++){Map<String,String>map=new HashMap<>();for(JSONObject n:nodeCopies)map.put(n.getString("id"),id());for(JSONObject n:nodeCopies){JSONObject copy=new JSONObject(n.toString());copy.put("id",map.get(n.getString("id"))).put("parent",map.getOrDefault(n.getString("parent"),n.getString("parent")));if(n==root)copy.put("label",n.getString("label")+" copy "+c);mode.getJSONArray("nodes").put(copy);}for(JSONObject p:parCopies){JSONObject copy=new JSONObject(p.toString());String id=id();map.put(p.getString("id"),id);JSONArray offsets=new JSONArray();for(int i=0;i<p.getJSONArray("offsets").length();i++)offsets.put(p.getJSONArray("offsets").getInt(i)+c*step);copy.put("id",id).put("node",map.get(p.getString("node"))).put("offsets",offsets);mode.getJSONArray("parameters").put(copy);}for(JSONObject r:relations){if(map.containsKey(r.getString("master"))&&map.containsKey(r.getString("follower"))){JSONObject copy=new JSONObject(r.toString());copy.put("id",id()).put("master",map.get(r.getString("master"))).put("follower",map.get(r.getString("follower")));mode.getJSONArray("relations").put(copy);}}}dirty(mode);}

    /**
     * Runs checkShape, then collects readable problems for each mode, prefixed by its name. These
     * cover name clashes ignoring case, node and parameter IDs repeated anywhere in the project,
     * root count, orphans or cycles, channel XML consistency, undefined or repeated attributes per
     * node, byte count and address range, and addresses shared within a mode. Dangling node or
     * parameter references and missing LogicalChannel elements throw instead of being listed.
     */
    List<String> errors() throws Exception { checkShape(); List<String> out = new ArrayList<>(); Set<String> names = new HashSet<>(), ids = new HashSet<>(); List<String> attrs = attributes(); for (JSONObject mode : objects(modes())) { String prefix = mode.getString("name") + ": "; if (!names.add(mode.getString("name").toLowerCase(Locale.ROOT)) || mode.getString("name").trim().isEmpty()) out.add(prefix + "Duplicate or empty mode name"); List<JSONObject> nodes = objects(mode.getJSONArray("nodes")); int roots = 0; for (JSONObject n : nodes) { if (!ids.add(n.getString("id"))) out.add(prefix + "Duplicate node ID"); if (n.getString("parent").isEmpty()) roots++; } if (roots != 1) out.add(prefix + "One root node is required"); if (orderedNodes(mode).size() != nodes.size()) out.add(prefix + "Missing parent or cyclic hierarchy"); Set<String> logical = new HashSet<>(); Map<Integer, String> addresses = new HashMap<>(); for (JSONObject p : objects(mode.getJSONArray("parameters"))) { if (!ids.add(p.getString("id"))) out.add(prefix + "Duplicate parameter ID"); find(mode.getJSONArray("nodes"), p.getString("node")); Element root = parse(p.getString("xml")).getDocumentElement(); if (!root.getTagName().equals("DMXChannel")) out.add(prefix + "Invalid channel XML"); if (!p.getString("attribute").equals(required(root, "LogicalChannel").getAttribute("Attribute"))) out.add(prefix + "Attribute mismatch"); for (Element logicalChannel : children(root, "LogicalChannel")) { String attr = logicalChannel.getAttribute("Attribute"); if (!attrs.contains(attr)) out.add(prefix + "Undefined attribute " + attr); if (!logical.add(p.getString("node") + "/" + attr)) out.add(prefix + "Duplicate attribute on node: " + attr); } JSONArray offsets = p.getJSONArray("offsets"); if (offsets.length() > 4) out.add(prefix + "More than four channel bytes"); for (int i = 0; i < offsets.length(); i++) { int address = offsets.getInt(i); if (address < 1 || address > 512) out.add(prefix + "Address outside 1–512: " + address); String old = addresses.put(address, p.getString("attribute")); if (old != null) out.add(prefix + "Address " + address + " is shared by " + old + " and " + p.getString("attribute")); } }
            // Relations are checked for a resolvable tail and for duplicate master/follower/tail
            // triples. The master-to-follower graph is then searched from every master, and at
            // most one Cyclic relation entry is added per mode.
            Map<String, List<String>> children = new HashMap<>(); Set<String> relationIds = new HashSet<>(); for (JSONObject r : objects(mode.getJSONArray("relations"))) { JSONObject master = find(mode.getJSONArray("parameters"), r.getString("master")); JSONObject follower = find(mode.getJSONArray("parameters"), r.getString("follower")); if (!hasFunction(follower, r.getString("tail"))) out.add(prefix + "Unresolved relation function"); if (!relationIds.add(r.getString("master") + "/" + r.getString("follower") + "/" + r.getString("tail"))) out.add(prefix + "Duplicate relation"); children.computeIfAbsent(master.getString("id"), ignored -> new ArrayList<>()).add(follower.getString("id")); } for (String id : children.keySet()) if (cycle(children, id, new HashSet<>(), new HashSet<>())) { out.add(prefix + "Cyclic relation"); break; } } return out; }
    /**
     * A depth-first search keeps an active set for the current path and a done set for finished
     * nodes; reaching an active node means there is a cycle.
     */
    private static boolean cycle(Map<String, List<String>> graph, String node, Set<String> active, Set<String> done) { if (active.contains(node)) return true; if (done.contains(node)) return false; active.add(node); for (String next : graph.getOrDefault(node, Collections.emptyList())) if (cycle(graph, next, active, done)) return true; active.remove(node); done.add(node); return false; }
    /**
     * Returns the highest DMX address any parameter uses, or 0 when there is none; for example,
     * offsets [1, 2] and [7] give 7.
     */
    int footprint(JSONObject mode) throws Exception { int top = 0; for (JSONObject p : objects(mode.getJSONArray("parameters"))) for (int i = 0; i < p.getJSONArray("offsets").length(); i++) top = Math.max(top, p.getJSONArray("offsets").getInt(i)); return top; }

    /**
     * Gives the largest value for the byte count, so 2 bytes give 65535; zero bytes, a virtual
     * parameter, use the 8-bit range of 255.
     */
    static long max(int bytes) { return bytes == 0 ? 0xffL : (1L << (bytes * 8)) - 1; }

    /**
     * Gathers the lowercase names of every named element under parent at any depth, so generated
     * geometry names avoid existing ones regardless of case.
     */
    private static void collectGeometryNames(Element parent, Set<String> out) {
        for (Element child : children(parent, null)) { if (child.hasAttribute("Name")) out.add(child.getAttribute("Name").toLowerCase(Locale.ROOT)); collectGeometryNames(child, out); }
    }
    /**
     * Returns base, or base_2, base_3 and so on until the lowercase form is new, and reserves it
     * in seen. An empty base becomes Owner, and with head already taken, Head becomes Head_2.
     */
    private static String uniqueGeometryName(String base, Set<String> seen) {
        if (base.isEmpty()) base = "Owner"; String candidate = base; int suffix = 2; while (!seen.add(candidate.toLowerCase(Locale.ROOT))) candidate = base + "_" + suffix++; return candidate;
    }
    /**
     * An imported mode counts as unchanged only while it is not dirty and its fingerprint still
     * equals the one recorded at import; modes made here with original -1 never qualify.
     */
    boolean originalModeUnchanged(JSONObject m) throws Exception { return m.getInt("original") >= 0 && !m.getBoolean("dirty") && fingerprint(m).equals(m.optString("native_signature")); }
    /**
     * Lists the reasons a mode cannot be rebuilt structurally. Results are cached per mode object
     * and reused while the source, the original index and all parameter XML stay the same. An
     * imported mode is restricted when its source DMXMode has any non-empty child other than
     * DMXChannels and Relations.
     */
    List<String> modeRestrictions(JSONObject mode) throws Exception { List<String> parameterXml = new ArrayList<>(); for (JSONObject p : objects(mode.getJSONArray("parameters"))) parameterXml.add(p.getString("xml")); RestrictionCache cached = restrictionCache.get(mode); if (cached != null && cached.original == mode.getInt("original") && cached.source.equals(data.getString("source")) && cached.xml.equals(parameterXml)) return new ArrayList<>(cached.reasons); restrictionScans++; List<String> out = new ArrayList<>(); int original = mode.getInt("original"); if (original >= 0) { Element originalMode = children(required(required(parse(data.getString("source")).getDocumentElement(), "FixtureType"), "DMXModes"), "DMXMode").get(original); for (Element c : children(originalMode, null)) if (!c.getTagName().equals("DMXChannels") && !c.getTagName().equals("Relations") && !children(c, null).isEmpty()) { out.add("This mode contains macros, presets or other advanced objects. Native range edits preserve these objects; structural rebuilding is not supported here."); break; } }
        // The substring test skips parsing parameters that cannot contain the attribute. Only a
        // non-empty ModeMaster on some ChannelFunction adds the reason, and it is reported once
        // per mode.
        scan:for(JSONObject p:objects(mode.getJSONArray("parameters"))){if(!p.getString("xml").contains("ModeMaster"))continue;NodeList ns=parse(p.getString("xml")).getDocumentElement().getElementsByTagName("ChannelFunction");for(int i=0;i<ns.getLength();i++)if(!((Element)ns.item(i)).getAttribute("ModeMaster").isEmpty()){out.add("This mode contains ModeMaster links. Native range edits keep their reference identities; structural rebuilding is not supported here.");break scan;}}
        // The cache keeps its own copy of the reasons, so both a hit and a miss return lists the
        // caller may change.
        RestrictionCache replacement = new RestrictionCache(); replacement.source = data.getString("source"); replacement.original = mode.getInt("original"); replacement.xml = parameterXml; replacement.reasons = new ArrayList<>(out); restrictionCache.put(mode, replacement);
        return out;
    }
    /**
     * Produces the final XML with a declaration header, and only after errors() comes back empty.
     */
    String exportNative() throws Exception {
        List<String> errors = errors(); if (!errors.isEmpty()) throw fail(errors.get(0));
        // All source modes are detached first and re-added in project order. The Guid becomes the
        // project guid without dashes, in uppercase and in space-separated pairs (1a2b… gives 1A
        // 2B …), and the type name gains a " Builder" suffix.
        Document doc = parse(data.getString("source")); Element type = required(doc.getDocumentElement(), "FixtureType"), geometries = required(type, "Geometries"), sourceModes = required(type, "DMXModes"); Set<String> usedNames = new HashSet<>(); collectGeometryNames(geometries, usedNames); List<Element> originalModes = children(sourceModes, "DMXMode"); while (sourceModes.hasChildNodes()) sourceModes.removeChild(sourceModes.getFirstChild()); type.setAttribute("Guid", data.getString("guid").replace("-", "").toUpperCase(Locale.ROOT).replaceAll("(..)(?!$)", "$1 ")); type.setAttribute("Name", type.getAttribute("Name") + " Builder");
        for (JSONObject mode : objects(modes())) {
            // Unchanged imported modes are copied verbatim from the source; restricted ones are
            // delegated to NativeRangePatch.
            int original = mode.getInt("original"); if (originalModeUnchanged(mode)) { sourceModes.appendChild(doc.importNode(originalModes.get(original), true)); continue; }
            List<String> restrictions=modeRestrictions(mode); if(!restrictions.isEmpty()){sourceModes.appendChild(doc.importNode(NativeRangePatch.mode(this,mode),true));continue;}
            // A rebuilt imported mode keeps its other children and loses only DMXChannels and
            // Relations, while a new mode starts empty. The stored attrs are applied before Name,
            // so the project's mode name wins.
            Element m = original >= 0 ? (Element) doc.importNode(originalModes.get(original), true) : doc.createElement("DMXMode"); for (Element childElement : children(m, null)) if (childElement.getTagName().equals("DMXChannels") || childElement.getTagName().equals("Relations")) m.removeChild(childElement); attrs(m, mode.getJSONObject("attrs")); m.setAttribute("Name", mode.getString("name")); Map<String, Element> byId = new HashMap<>(); Map<String, String> owner = new HashMap<>(), ownerName = new HashMap<>();
            // Each node becomes a new geometry element with a cleaned, unique name (Head #1
            // becomes Head _1). The root is appended to Geometries and named in the mode's
            // Geometry attribute, and owner holds the dotted path from the root. Parents exist
            // before their children because orderedNodes is pre-order.
            for (JSONObject node : orderedNodes(mode)) { String nodeId = node.getString("id"); String parent = node.getString("parent"); String ownerValue = uniqueGeometryName(node.getString("label").trim().replaceAll("[^\\p{L}\\p{N} _-]", "_"), usedNames); Element geomElement = doc.createElement(node.getString("type")); attrs(geomElement, node.getJSONObject("attrs")); geomElement.setAttribute("Name", ownerValue); geomElement.removeAttribute("Geometry"); ownerName.put(nodeId, ownerValue); owner.put(nodeId, parent.isEmpty() ? ownerValue : owner.get(parent) + "." + ownerValue); byId.put(nodeId, geomElement); if (parent.isEmpty()) { geometries.appendChild(geomElement); m.setAttribute("Geometry", ownerValue); } else byId.get(parent).appendChild(geomElement); }
            // DMXChannels is placed first in the mode, and Relations is inserted right after it
            // below.
            Element channels = doc.createElement("DMXChannels"); m.insertBefore(channels, m.getFirstChild()); Map<String, String> relationIds = new HashMap<>();
            // Byte attributes are cleared and rewritten from offsets in Coarse, Fine, Ultra, Uber
            // order, and DMXBreak is dropped. Relation ends are named from the new geometry name
            // plus the attribute, for example Head_2_Dimmer.
            for (JSONObject p : objects(mode.getJSONArray("parameters"))) { Element channel = (Element) doc.importNode(parse(p.getString("xml")).getDocumentElement(), true); channel.setAttribute("Geometry", owner.get(p.getString("node"))); channel.removeAttribute("DMXBreak"); for (String byte_ : BYTES) channel.removeAttribute(byte_); JSONArray offsets = p.getJSONArray("offsets"); for (int i = 0; i < offsets.length(); i++) channel.setAttribute(BYTES[i], String.valueOf(offsets.getInt(i))); channels.appendChild(channel); relationIds.put(p.getString("id"), ownerName.get(p.getString("node")) + "_" + p.getString("attribute")); }
            // Relations are renamed Relation_1, Relation_2 and so on in order; Follower appends
            // the stored tail to the follower's new identity.
            Element relations = doc.createElement("Relations"); m.insertBefore(relations, channels.getNextSibling()); for (JSONObject r : objects(mode.getJSONArray("relations"))) { Element relation = doc.createElement("Relation"); attrs(relation, r.getJSONObject("attrs")); relation.setAttribute("Name", "Relation_" + (children(relations, "Relation").size() + 1)); relation.setAttribute("Master", relationIds.get(r.getString("master"))); relation.setAttribute("Follower", relationIds.get(r.getString("follower")) + "." + r.getString("tail")); relations.appendChild(relation); } sourceModes.appendChild(m);
        }
        // xml() leaves out the declaration, so the header is added here.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml(doc);
    }
}
