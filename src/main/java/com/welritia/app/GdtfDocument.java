/*
 * Keeps a byte-exact copy of an imported GDTF archive in the app's library folder, named by its
 * SHA-256 digest, and later rebuilds an edited archive by patching that copy rather than
 * regenerating it. The import paths read, attach and recover store the copy, register it in the
 * library database and record a reference under the project's META key, while retained tells
 * whether any saved builder project or checkpoint still points at a stored copy. build reloads the
 * copy and re-imports its description.xml as a baseline. It then compares that baseline with the
 * current project, throws on structural edits, and patches only edited channel attributes,
 * functions and sets into the original XML before zipping the entries again in their original
 * order. propagate and sharedCount keep parameters that share one channel XML consistent.
 */
package com.welritia.app;

import android.content.Context;
import android.database.Cursor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/** Coordinates original GDTF retention and in-place editing. */
final class GdtfDocument {
    /**
     * ORIGINAL prefixes the library source field of a retained copy and is followed by its digest.
     * META is the project data key that holds the stored file name and the digest.
     */
    static final String ORIGINAL = "gdtf-original:v1:", META = "gdtf_document";

    static boolean active(FixtureProject project) { return project.data.has(META); }
    static boolean original(LibraryDb.LocalFile file) { return file.source.startsWith(ORIGINAL); }

    /**
     * Checks every builder project first, then every checkpoint row, and returns at the first
     * reference found. Checkpoint JSON is kept encoded, so it is decoded before it is parsed.
     */
    static boolean retained(LibraryDb db, String stored) throws Exception {
        for (String key : db.builderProjectKeys())
            if (references(new JSONObject(db.builderProject(key)), stored)) return true;
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT project_json FROM builder_checkpoints", null)) {
            while (c.moveToNext()) if (references(new JSONObject(BuilderStorage.decode(c.getString(0))), stored)) return true;
        }
        return false;
    }

    /**
     * Compares only the stored file name, not the digest. A state without a META object never
     * counts as a reference.
     */
    private static boolean references(JSONObject state, String stored) {
        JSONObject ref = state.optJSONObject(META);
        return ref != null && stored.equals(ref.optString("stored"));
    }

    static FixtureProject read(Context context, byte[] data) throws Exception { return read(context, null, data); }
    /**
     * The original is retained only when GdtfImport reports the bytes as an archive. The db may be
     * null, in which case attach opens and closes its own LibraryDb.
     */
    static FixtureProject read(Context c, LibraryDb db, byte[] data) throws Exception {
        FixtureProject project = GdtfImport.read(data);
        if (GdtfImport.archive(data)) attach(c, db, project, data);
        return project;
    }

    static void attach(Context c, FixtureProject project, byte[] data) throws Exception {
        attach(c, null, project, data);
    }

    private static void attach(Context c, LibraryDb db, FixtureProject project, byte[] data) throws Exception {
        // Identical bytes always give the same digest and therefore the same file name, so
        // reimporting one fixture reuses a single copy. The name has the form gdtf_original_ plus
        // 64 hex characters plus .gdtf, which is exactly what originalBytes accepts.
        String digest = hash(data), stored = "gdtf_original_" + digest + ".gdtf";
        File files = new File(c.getFilesDir(), "library");
        if (!files.isDirectory() && !files.mkdirs()) throw new IOException("Cannot retain original GDTF");
        File target = new File(files, stored);
        // The file is rewritten only when it is missing or its contents no longer hash to the
        // digest. The bytes go to a temporary file in the same directory, are synced, and are then
        // moved over the target, so the final name never holds a partial write. After a successful
        // move, the delete in finally finds nothing to remove.
        if (!target.isFile() || !hash(Files.readAllBytes(target.toPath())).equals(digest)) {
            File temporary = File.createTempFile("gdtf-original-", ".tmp", files);
            try {
                try (FileOutputStream output = new FileOutputStream(temporary)) { output.write(data); output.getFD().sync(); }
                Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } finally { temporary.delete(); }
        }
        // Only a database opened here is closed here. A caller's db stays open.
        LibraryDb library = db == null ? new LibraryDb(c) : db;
        try {
            // The library row is added once per stored name. Its display name is the FixtureType
            // Name plus " Original.gdtf", so project.data must already hold the parsed "source"
            // XML. The source field ORIGINAL plus digest is what original() recognises.
            if (!library.hasFile(stored)) library.importFile("__library__",
                FixtureProject.required(FixtureProject.parse(project.data.getString("source")).getDocumentElement(),
                "FixtureType").getAttribute("Name") + " Original.gdtf", stored, "application/gdtf",
                data.length, ORIGINAL + digest);
        } finally { if (db == null) library.close(); }
        // The reference is written last. Any earlier exception therefore leaves the project
        // without META, and active() stays false.
        project.data.put(META, new JSONObject().put("stored", stored).put("digest", digest));
    }

    /**
     * Re-attaches an original for a project that carries an import notice but no reference. It
     * returns false without throwing when the library file is missing, is not GDTF, or no longer
     * hashes to origin_file.digest. A missing origin_file object still throws.
     */
    static boolean recover(Context c, LibraryDb db, FixtureProject project) throws Exception {
        if (active(project) || !project.data.has("gdtf_import_notice")) return false;
        LibraryDb.LocalFile source = BuilderLibraryFiles.original(db, project);
        if (source == null || !GdtfImport.isGdtf(source)) return false;
        File file = new File(new File(c.getFilesDir(), "library"), source.storedName);
        if (!file.isFile()) return false;
        byte[] data = Files.readAllBytes(file.toPath());
        if (!hash(data).equals(project.data.getJSONObject("origin_file").optString("digest"))) return false;
        attach(c, db, project, data);
        return true;
    }

    /**
     * Refuses any reference that is not a generated name, so a stored value cannot name another
     * file or a path. It then checks that the file exists and that its bytes still match the
     * recorded digest.
     */
    static byte[] originalBytes(Context c, FixtureProject project) throws Exception {
        JSONObject ref = project.data.getJSONObject(META);
        String stored = ref.getString("stored");
        if (!stored.matches("gdtf_original_[a-f0-9]{64}\\.gdtf")) throw new IOException("Invalid original GDTF reference");
        File file = new File(new File(c.getFilesDir(), "library"), stored);
        if (!file.isFile()) throw new IOException("Original GDTF is missing. Reimport the factory file.");
        byte[] data = Files.readAllBytes(file.toPath());
        if (!hash(data).equals(ref.getString("digest")))
            throw new IOException("Original GDTF checksum changed");
        return data;
    }

    /**
     * Builds "Manufacturer@Name edited.gdtf", with each part passed through GdtfExport.name.
     */
    static String filename(FixtureProject p) throws Exception {
        Element t = FixtureProject.required(FixtureProject.parse(p.data.getString("source")).getDocumentElement(),
            "FixtureType");
        return GdtfExport.name(t.getAttribute("Manufacturer")) + "@" +
            GdtfExport.name(t.getAttribute("Name")) + " edited.gdtf";
    }

    /**
     * Caps the number of archive entries.
     */
    private static final int MAX_ENTRIES = 4096;
    /**
     * Caps the total decompressed size of all entries together, in bytes.
     */
    private static final long MAX_EXPANDED = 256L * 1024L * 1024L;
    /**
     * Reads every entry into an insertion-ordered map, so build writes them back in their original
     * order. Duplicates, absolute names, backslashes and ".." segments are rejected. For example,
     * "a/../b" splits into a, .., b and throws.
     */
    static LinkedHashMap<String, byte[]> entries(byte[] data) throws Exception {
        LinkedHashMap<String, byte[]> values = new LinkedHashMap<>();
        long total = 0;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                if (values.size() >= MAX_ENTRIES || values.containsKey(name) || name.startsWith("/") ||
                    name.contains("\\") || Arrays.asList(name.split("/")).contains(".."))
                    throw new IOException("Invalid GDTF archive entry");
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[16384];
                // The running total spans all entries and is checked before each chunk is
                // buffered. An oversized archive therefore stops once 256 MB has been read, not
                // after it is fully inflated.
                for (int count; (count = zip.read(buffer)) != -1;) {
                    total += count;
                    if (total > MAX_EXPANDED) throw new IOException("Expanded GDTF exceeds 256 MB");
                    output.write(buffer, 0, count);
                }
                values.put(name, output.toByteArray());
            }
        }
        // Only a root-level description.xml counts.
        if (!values.containsKey("description.xml")) throw new IOException("GDTF description.xml is missing");
        return values;
    }

    /**
     * An unchanged project returns the original bytes as they are. Otherwise three views are
     * built: targetType from the archive XML, which is what gets written; importedType from
     * re-importing that same XML, which is the baseline in the project's form; and currentType
     * from the edited project.
     */
    static byte[] build(Context c, FixtureProject current) throws Exception {
        byte[] original = originalBytes(c, current);
        if (BuilderOriginal.unchanged(current)) return original;
        LinkedHashMap<String, byte[]> archive = entries(original);
        String originalXml = new String(archive.get("description.xml"), StandardCharsets.UTF_8);
        Document document = FixtureProject.parse(originalXml);
        Element targetType = FixtureProject.required(document.getDocumentElement(), "FixtureType");
        FixtureProject importedProject = GdtfImport.fromXml(originalXml);
        Element importedType = FixtureProject.required(FixtureProject.parse(importedProject.data.getString("source"))
            .getDocumentElement(), "FixtureType");
        Element currentType = FixtureProject.required(FixtureProject.parse(current.data.getString("source"))
            .getDocumentElement(), "FixtureType");
        // These header attributes are the only FixtureType-level edits that are copied. They are
        // removed from both comparison copies, along with Guid, so the canonical comparison below
        // covers everything else.
        for (String name: new String[]{"Name", "ShortName", "LongName", "Manufacturer", "Description"}) {
            if (!importedType.getAttribute(name).equals(currentType.getAttribute(name)))
                targetType.setAttribute(name, currentType.getAttribute(name));
            importedType.removeAttribute(name);
            currentType.removeAttribute(name);
        }
        importedType.removeAttribute("Guid");
        currentType.removeAttribute("Guid");
        require(NativeRangePatch.canonical(importedType).equals(NativeRangePatch.canonical(currentType)),
            "Attribute/resource changes require explicit conversion");
        // Modes are paired by index from here on, so the counts must match.
        require(current.modes().length() == importedProject.modes().length(),
            "Adding or removing modes requires explicit conversion");

        Element targetModesElement = FixtureProject.required(targetType, "DMXModes");
        Element importedModesElement = FixtureProject.required(importedType, "DMXModes");
        List<Element> targetModes = FixtureProject.children(targetModesElement, "DMXMode");
        List<Element> importedModes = FixtureProject.children(importedModesElement, "DMXMode");
        for (int m = 0; m < current.modes().length(); m++) {
            JSONObject currentMode = current.modes().getJSONObject(m);
            JSONObject importedMode = importedProject.modes().getJSONObject(m);
            // Each mode must keep its original index, and its shape must match with ids
            // renumbered. That leaves the parameter XML as the only thing that may differ.
            require(currentMode.getInt("original") == m && shape(importedMode).equals(shape(currentMode)),
                "Structure, owners, addresses or resolution changed in " +
                currentMode.optString("name") + "; use explicit conversion for rebuilding");
            List<Element> targetChannels = FixtureProject.children(
                FixtureProject.required(targetModes.get(m), "DMXChannels"), "DMXChannel");
            List<Element> importedChannels = FixtureProject.children(
                FixtureProject.required(importedModes.get(m), "DMXChannels"), "DMXChannel");
            // Maps each original channel's canonical XML to its position in DMXChannels. Two
            // identical channels would make the patch target ambiguous, so that case throws.
            HashMap<String, Integer> importedIndexes = new HashMap<>();
            for (int index = 0; index < importedChannels.size(); index++)
                require(importedIndexes.put(NativeRangePatch.canonical(importedChannels.get(index)), index) == null,
                    "Ambiguous original channel");
            // Several parameters can resolve to one channel. For example, if parameters 2 and 5
            // both map to channel 3, the first edit patches it, an identical second edit is
            // skipped, and a different one throws.
            HashMap<Integer, String> groups = new HashMap<>();
            JSONArray importedParameters = importedMode.getJSONArray("parameters");
            JSONArray currentParameters = currentMode.getJSONArray("parameters");
            for (int p = 0; p < currentParameters.length(); p++) {
                Element beforeChannel = FixtureProject.parse(importedParameters.getJSONObject(p)
                    .getString("xml")).getDocumentElement();
                Element afterChannel = FixtureProject.parse(currentParameters.getJSONObject(p)
                    .getString("xml")).getDocumentElement();
                if (!NativeRangePatch.canonical(beforeChannel).equals(NativeRangePatch.canonical(afterChannel))) {
                    Integer target = importedIndexes.get(NativeRangePatch.canonical(beforeChannel));
                    require(target != null, "Original channel is unavailable");
                    String afterCanonical = NativeRangePatch.canonical(afterChannel);
                    String previous = groups.put(target, afterCanonical);
                    require(previous == null || previous.equals(afterCanonical),
                        "Shared pixel definitions have conflicting edits");
                    // The number of offsets gives the channel's byte width: 1 for 8-bit, 2 for
                    // 16-bit.
                    if (previous == null)
                        patchChannel(targetChannels.get(target), beforeChannel, afterChannel,
                            importedParameters.getJSONObject(p).getJSONArray("offsets").length());
                }
            }
            // Runs after each mode is patched, so a renamed function that is still referenced
            // elsewhere in the mode throws.
            validateLinks(targetModes.get(m));
        }
        // Only description.xml is replaced, with an explicit UTF-8 declaration. Every other entry
        // keeps its bytes but is written under a new ZipEntry with only its name set.
        archive.put("description.xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
            FixtureProject.xml(document)).getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(output)) {
            for (Map.Entry<String, byte[]> entry: archive.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        return output.toByteArray();
    }

    /**
     * Builds a structural fingerprint. Ids are replaced by positional tokens, so a node with id
     * "abc" at index 1 becomes "n1", and any parameter whose node is "abc" gets "n1". Parameter
     * XML, node intent and relation ids are left out.
     */
    static String shape(JSONObject mode) throws Exception {
        JSONObject stable = new JSONObject().put("name", mode.getString("name"))
            .put("attrs", mode.getJSONObject("attrs"));
        java.util.Map<String, String> map = new HashMap<>();
        JSONArray nodes = new JSONArray(), parameters = new JSONArray(), relations = new JSONArray();
        JSONArray oldNodes = mode.getJSONArray("nodes"), oldParameters = mode.getJSONArray("parameters");
        for (int i = 0; i < oldNodes.length(); i++) map.put(oldNodes.getJSONObject(i).getString("id"), "n" + i);
        for (int i = 0; i < oldParameters.length(); i++) map.put(oldParameters.getJSONObject(i).getString("id"), "p" + i);
        for (JSONObject old: FixtureProject.objects(oldNodes)) {
            JSONObject node = new JSONObject(old.toString());
            // A parent that is not a known id, including the empty parent of a root node, becomes
            // "".
            node.put("id", map.get(old.getString("id"))).put("parent", map.getOrDefault(old.getString("parent"), ""));
            node.remove("intent");
            nodes.put(node);
        }
        for (JSONObject old: FixtureProject.objects(oldParameters)) {
            JSONObject parameter = new JSONObject(old.toString());
            parameter.remove("xml");
            parameter.put("id", map.get(old.getString("id"))).put("node", map.get(old.getString("node")));
            parameters.put(parameter);
        }
        for (JSONObject old: FixtureProject.objects(mode.getJSONArray("relations"))) {
            JSONObject relation = new JSONObject(old.toString());
            relation.remove("id");
            relation.put("master", map.get(old.getString("master")))
                .put("follower", map.get(old.getString("follower")));
            relations.put(relation);
        }
        return NativeRangePatch.json(stable.put("nodes", nodes).put("parameters", parameters)
            .put("relations", relations));
    }

    /**
     * Only Highlight and DefaultChannelFunction may change on the channel itself. The three
     * logical channel lists must have the same length. Functions are matched to the originals by
     * Name first, then by position when the counts are equal.
     */
    private static void patchChannel(Element target, Element before, Element after, int bytes) throws Exception {
        require(bytes <= 3, "32-bit channels are preserved but cannot be edited yet");
        attrs(target, before, after, Set.of("Highlight", "DefaultChannelFunction"), bytes);
        List<Element> oldLogical = FixtureProject.children(before, "LogicalChannel");
        List<Element> newLogical = FixtureProject.children(after, "LogicalChannel");
        List<Element> targetLogical = FixtureProject.children(target, "LogicalChannel");
        require(oldLogical.size() == newLogical.size() && oldLogical.size() == targetLogical.size(),
            "Logical channel changes require conversion");
        for (int i = 0; i < oldLogical.size(); i++) {
            attrs(targetLogical.get(i), oldLogical.get(i), newLogical.get(i), Set.of("Master"), bytes);
            List<Element> oldFunctions = FixtureProject.children(oldLogical.get(i), "ChannelFunction");
            List<Element> newFunctions = FixtureProject.children(newLogical.get(i), "ChannelFunction");
            List<Element> targetFunctions = FixtureProject.children(targetLogical.get(i), "ChannelFunction");
            require(oldFunctions.size() == targetFunctions.size(), "Original functions are unavailable");
            HashMap<String, Integer> used = new HashMap<>();
            // If two old functions share a Name, the later index wins.
            for (int f = 0; f < oldFunctions.size(); f++) used.put(oldFunctions.get(f).getAttribute("Name"), f);
            List<Element> replacement = new ArrayList<>();
            Set<Integer> copied = new HashSet<>();
            for (int f = 0; f < newFunctions.size(); f++) {
                Integer match = used.get(newFunctions.get(f).getAttribute("Name"));
                // Positional fallback: with equal counts and no name match, new function f pairs
                // with old function f.
                if (match == null && oldFunctions.size() == newFunctions.size() && !copied.contains(f)) match = f;
                Element out;
                // The copied set stops two new functions from cloning the same original. A second
                // claim falls through to the new-function branch.
                if (match != null && copied.add(match)) {
                    out = (Element) targetFunctions.get(match).cloneNode(true);
                    attrs(out, oldFunctions.get(match), newFunctions.get(f), Set.of("Name","DMXFrom",
                        "Default", "PhysicalFrom", "PhysicalTo", "DMXInvert"), bytes);
                    patchSets(out, oldFunctions.get(match), newFunctions.get(f), bytes);
                } else {
                    // New function: written from an empty base so every set attribute counts as changed.
                    out = target.getOwnerDocument().createElement("ChannelFunction");
                    Element base = FixtureProject.parse("<ChannelFunction/>").getDocumentElement();
                    attrs(out, base, newFunctions.get(f), Set.of("Name", "Attribute", "DMXFrom", "Default",
                        "PhysicalFrom", "PhysicalTo"), bytes);
                    // A new function without a Default gets its DMXFrom boundary written as
                    // value/width, with the width at least 1.
                    if (!newFunctions.get(f).hasAttribute("Default"))
                        out.setAttribute("Default", ChannelRanges.boundary(newFunctions.get(f).getAttribute("DMXFrom"),
                            Math.max(1, bytes)) + "/" + Math.max(1, bytes));
                    patchSets(out, base, newFunctions.get(f), bytes);
                }
                replacement.add(out);
            }
            // All original functions are replaced by the rebuilt list in its new order. Originals
            // with no counterpart are dropped.
            for (Element old: targetFunctions) targetLogical.get(i).removeChild(old);
            for (Element fresh: replacement) targetLogical.get(i).appendChild(fresh);
        }
        // Runs after the functions are rebuilt, so functionName reads the new target names. It
        // finds the function whose "Attribute.Name" matches the selection and writes
        // Geometry_firstLogicalAttribute.logicalAttribute.functionName. This overrides the
        // InitialFunction value that attrs set earlier.
        if (!before.getAttribute("DefaultChannelFunction").equals(after.getAttribute("DefaultChannelFunction"))) {
            String selected = after.getAttribute("DefaultChannelFunction");
            for (int i = 0; i < newLogical.size(); i++) {
                List<Element> newFunctions = FixtureProject.children(newLogical.get(i), "ChannelFunction");
                List<Element> targetFunctions = FixtureProject.children(targetLogical.get(i), "ChannelFunction");
                for (int f = 0; f < newFunctions.size(); f++)
                    if (selected.equals(newLogical.get(i).getAttribute("Attribute") + "." +
                        newFunctions.get(f).getAttribute("Name")))
                        target.setAttribute("InitialFunction", target.getAttribute("Geometry") + "_" +
                            targetLogical.get(0).getAttribute("Attribute") + "." +
                            targetLogical.get(i).getAttribute("Attribute") + "." +
                            functionName(targetFunctions, f));
            }
        }
    }

    /**
     * Leaves the sets untouched when their canonical lists are equal. Otherwise it rebuilds every
     * set: a matched set is cloned from the original and diffed, and an unmatched set starts from
     * an empty base, so every attribute it has counts as changed.
     */
    private static void patchSets(Element target, Element before, Element after, int bytes) throws Exception {
        List<Element> oldSets = FixtureProject.children(before, "ChannelSet");
        List<Element> newSets = FixtureProject.children(after, "ChannelSet");
        List<Element> targetSets = FixtureProject.children(target, "ChannelSet");
        if (canonicalList(oldSets).equals(canonicalList(newSets))) return;
        for (Element old: targetSets) target.removeChild(old);
        HashMap<String, Integer> used = new HashMap<>();
        for (int i = 0; i < oldSets.size(); i++) used.put(oldSets.get(i).getAttribute("Name"), i);
        Set<Integer> copied = new HashSet<>();
        for (int i = 0; i < newSets.size(); i++) {
            Integer match = used.get(newSets.get(i).getAttribute("Name"));
            if (match == null && oldSets.size() == newSets.size() && !copied.contains(i)) match = i;
            Element base = FixtureProject.parse("<ChannelSet/>").getDocumentElement(), out =
                target.getOwnerDocument().createElement("ChannelSet");
            // A match beyond the target's set count is treated as unmatched rather than cloned.
            if (match != null && copied.add(match) && match < targetSets.size()) {
                base = oldSets.get(match);
                out = (Element) targetSets.get(match).cloneNode(true);
            }
            attrs(out, base, newSets.get(i), Set.of("Name","DMXFrom","PhysicalFrom","PhysicalTo","HasPhysical","WheelSlotIndex"), bytes);
            target.appendChild(out);
        }
    }
    private static String canonicalList(List<Element> values) throws Exception {
        StringBuilder output = new StringBuilder();
        for (Element value: values) output.append(NativeRangePatch.canonical(value));
        return output.toString();
    }

    /**
     * Diffs the union of attribute names on before and after and skips unchanged ones. An
     * attribute that is outside allowed and was removed in after is ignored, so the target keeps
     * it. Any other change to a name outside allowed throws.
     */
    private static void attrs(Element target, Element before, Element after, Set<String> allowed,
                              int bytes) throws Exception {
        Set<String> names = new HashSet<>();
        for (Element element: List.of(before, after)) {
            NamedNodeMap list = element.getAttributes();
            for (int i = 0; i < list.getLength(); i++) names.add(list.item(i).getNodeName());
        }
        for (String name: names) {
            if (before.hasAttribute(name) == after.hasAttribute(name) &&
                before.getAttribute(name).equals(after.getAttribute(name))) continue;
            if (allowed.contains(name) || !before.hasAttribute(name) || after.hasAttribute(name)) {
                require(allowed.contains(name), "Preserving GDTF save does not support changing " + name);
            } else continue;
            // HasPhysical changes are accepted but never written back.
            if (name.equals("HasPhysical")) continue;
            // The project's DefaultChannelFunction is stored in GDTF as InitialFunction.
            String xmlName = name.equals("DefaultChannelFunction") ? "InitialFunction" : name;
            if (!after.hasAttribute(name)) { target.removeAttribute(xmlName); continue; }
            String value = after.getAttribute(name);
            // DMXFrom is written as boundary/width. Default and Highlight are converted by
            // GdtfExport.value unless they are "None", and Attribute by GdtfExport.attribute.
            if (name.equals("DMXFrom")) value = ChannelRanges.boundary(value, Math.max(1, bytes)) + "/" +
                    Math.max(1, bytes);
            else if (name.equals("Default") || name.equals("Highlight")) {
                if (!value.equals("None")) value = GdtfExport.value(value, bytes);
            } else if (name.equals("Attribute")) value = GdtfExport.attribute(value);
            else if (name.equals("DefaultChannelFunction"))
                value = target.getAttribute("Geometry") + "_" +
                    FixtureProject.required(target, "LogicalChannel").getAttribute("Attribute") + "." +
                    reversePath(value);
            target.setAttribute(xmlName, value);
        }
    }

    /**
     * Converts only the segment before the first dot, so "X.Y" becomes attribute(X) followed by
     * ".Y". A path without a dot is converted whole.
     */
    private static String reversePath(String path) {
        int separator = path.indexOf('.');
        return separator < 0 ? GdtfExport.attribute(path) :
            GdtfExport.attribute(path.substring(0, separator)) + path.substring(separator);
    }

    /**
     * An empty Name becomes Attribute plus a count of the functions with the same Attribute up to
     * and including this index. For example, Dimmer functions at positions 0 and 2 give "Dimmer 1"
     * and "Dimmer 2".
     */
    private static String functionName(List<Element> functions, int index) {
        Element target = functions.get(index);
        if (!target.getAttribute("Name").isEmpty()) return target.getAttribute("Name");
        String attribute = target.getAttribute("Attribute");
        int number = 0;
        for (int i = 0; i <= index; i++)
            if (functions.get(i).getAttribute("Attribute").equals(attribute)) number++;
        return attribute + " " + number;
    }

    /**
     * Collects every valid channel and function link in the mode, then checks Relation Master and
     * Follower, ChannelFunction ModeMaster and DMXChannel InitialFunction against that set. Empty
     * values are skipped.
     */
    private static void validateLinks(Element mode) throws Exception {
        Set<String> valid = new HashSet<>();
        for (Element channel: FixtureProject.children(FixtureProject.required(mode, "DMXChannels"), "DMXChannel"))
            for (Element logical: FixtureProject.children(channel, "LogicalChannel")) {
                // The prefix always uses the channel's first LogicalChannel, whichever logical
                // channel is being iterated, which matches how InitialFunction is built in
                // patchChannel.
                String prefix = channel.getAttribute("Geometry") + "_" +
                        FixtureProject.required(channel, "LogicalChannel").getAttribute("Attribute");
                valid.add(prefix);
                List<Element> functions = FixtureProject.children(logical, "ChannelFunction");
                for (int i = 0; i < functions.size(); i++)
                    valid.add(prefix + "." + logical.getAttribute("Attribute") + "." + functionName(functions, i));
            }
        NodeList all = mode.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element element = (Element) all.item(i);
            for (String attr: element.getTagName().equals("Relation") ? new String[]{"Master", "Follower"} :
                 element.getTagName().equals("ChannelFunction") ? new String[]{"ModeMaster"} :
                 element.getTagName().equals("DMXChannel") ? new String[]{"InitialFunction"} : new String[0]) {
                String value = element.getAttribute(attr);
                if (!value.isEmpty())
                    require(valid.contains(value), "Changed function is referenced by " + attr + ": " + value);
            }
        }
    }

    /**
     * Counts the parameters whose XML string equals that of the given id's parameter, including
     * that parameter itself.
     */
    static int sharedCount(JSONObject mode, String id) throws Exception {
        String shared = FixtureProject.find(mode.getJSONArray("parameters"), id).getString("xml");
        int count = 0;
        for (JSONObject parameter: FixtureProject.objects(mode.getJSONArray("parameters")))
            if (parameter.getString("xml").equals(shared)) count++;
        return count;
    }

    /**
     * When the lengths differ, nothing is done. Otherwise it collects edits keyed by the source
     * XML and applies each edit to every target parameter that started from that XML. For example,
     * if parameters 0 and 3 shared X and 0 became Y, parameter 3 also becomes Y. If 3 had instead
     * become Z, the method throws.
     */
    static void propagate(JSONObject source, JSONObject target) throws Exception {
        JSONArray before = source.getJSONArray("parameters"), after = target.getJSONArray("parameters");
        if (before.length() != after.length()) return;
        HashMap<String, String> shared = new HashMap<>();
        for (int i = 0; i < before.length(); i++) {
            String oldXml = before.getJSONObject(i).getString("xml"), newXml = after.getJSONObject(i).getString("xml");
            if (!oldXml.equals(newXml)) {
                String previous = shared.put(oldXml, newXml);
                require(previous == null || previous.equals(newXml),
                    "Conflicting edits to a shared channel definition");
            }
        }
        for (int i = 0; i < before.length(); i++) {
            String replacement = shared.get(before.getJSONObject(i).getString("xml"));
            if (replacement != null) after.getJSONObject(i).put("xml", replacement);
        }
    }

    /**
     * Turns every rule failure into an IOException that carries the message.
     */
    private static void require(boolean ok, String message) throws IOException {
        if (!ok) throw new IOException(message);
    }

    /**
     * Produces lowercase hex with two characters per byte, 64 characters in all, which is the form
     * the stored-name pattern expects.
     */
    private static String hash(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b: MessageDigest.getInstance("SHA-256").digest(data))
            hex.append(String.format(Locale.ROOT, "%02x", b & 255));
        return hex.toString();
    }
}
