/*
 * Reads and writes fixture patches in two exchange formats: MVR archives, which hold a scene XML
 * plus embedded GDTF profiles, and a patch XML whose root element is GMA3. Both readers turn
 * fixtures into Ma2Patch.Row values and pass them through checked, which rejects an empty list and
 * runs Ma2Patch.validate. writeMvr goes the other way: it asks a ProfileLookup for each row's
 * GDTF, parses it once per digest into a Profile to resolve the mode and footprint, and zips the
 * scene with the profiles. Every archive read or written goes through entries or archive, which
 * share the LIMIT byte cap.
 */
package com.welritia.app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class Ma3Patch {
    /**
     * readMvr never calls this; writeMvr calls read once per row, and the returned bytes must be a
     * GDTF zip with a description.xml.
     */
    interface ProfileLookup { byte[] read(Ma2Patch.Row row) throws Exception; }
    /**
     * readMvr calls keep once per distinct embedded GDTF file, and stores the returned string on
     * each row that uses that profile.
     */
    interface ProfileStore { String keep(byte[] gdtf) throws Exception; }
    static final String MIME = "application/zip";
    static final String SCENE = "GeneralSceneDescription.xml";
    /**
     * 64 MiB, applied to total uncompressed bytes: every entry read by entries, including skipped
     * ones, and every entry written by archive.
     */
    static final int LIMIT = 64 * 1024 * 1024;

    /**
     * Builds a one-mode profile named Dimmer with a single Dimmer parameter on the mode's first
     * node; the guid is fixed, so every call yields the same profile identity.
     */
    static byte[] genericDimmerProfile() throws Exception {
        FixtureProject project = FixtureProject.create("Generic", "Dimmer",
                "<AttributeDefinitions><ActivationGroups/>" +
                        "<FeatureGroups><FeatureGroup Name=\"Dimmer\" Pretty=\"Dimmer\"><Feature Name=\"Dimmer\"/></FeatureGroup></FeatureGroups>" +
                        "<Attributes><Attribute Name=\"Dimmer\" Pretty=\"Dim\" Feature=\"Dimmer.Dimmer\" PhysicalUnit=\"LuminousIntensity\"/></Attributes>" +
                        "</AttributeDefinitions>");
        project.data.put("guid", "21042587-7f8b-46a2-b48e-f6c251786047");
        JSONObject mode = project.modes().getJSONObject(0);
        mode.put("name", "Dimmer");
        project.addParameter(mode, mode.getJSONArray("nodes").getJSONObject(0).getString("id"),
                "Dimmer", new int[]{1}, 0, "Grand");
        return GdtfExport.build(project).bytes;
    }

    static List<Ma2Patch.Row> readMvr(InputStream input, ProfileStore profiles) throws Exception {
        Map<String, byte[]> entries = entries(input, name -> name.equals(SCENE) ||
                name.toLowerCase(java.util.Locale.ROOT).endsWith(".gdtf"));
        byte[] scene = entries.get(SCENE);
        if (scene == null) throw new IOException("Missing MVR scene description");
        Element root = FixtureProject.parse(utf8(scene)).getDocumentElement();
        if (!root.getTagName().equals("GeneralSceneDescription") || !root.getAttribute("verMajor").equals("1"))
            throw new IOException("Unsupported MVR scene");
        List<Ma2Patch.Row> rows = new ArrayList<>();
        Map<String, Profile> cache = new java.util.HashMap<>();
        java.util.Map<String, String> stored = new java.util.HashMap<>();
        for (Element layer : FixtureProject.children(FixtureProject.required(FixtureProject.required(root, "Scene"), "Layers"), "Layer")) {
            NodeList all = layer.getElementsByTagName("Fixture");
            for (int i = 0; i < all.getLength(); i++) {
                Element element = (Element) all.item(i);
                List<Element> addresses = FixtureProject.children(FixtureProject.child(element, "Addresses"), "Address");
                // Only one Address is accepted, and its break attribute must be empty or "0"; for
                // example break="1" or two Address elements throw.
                if (addresses.size() > 1 || !addresses.isEmpty() && !addresses.get(0).getAttribute("break").matches("0?"))
                    throw new IOException("Multiple patch addresses for " + element.getAttribute("name"));
                // A fixture with no Addresses element gets address 0, which writeMvr treats as
                // unpatched.
                int address = addresses.isEmpty() ? 0 : number(addresses.get(0).getTextContent());
                // FixtureIDNumeric wins when it has text; otherwise FixtureID is used, and a blank
                // value gives 0.
                int fid = number(value(element, value(element, "FixtureIDNumeric").isEmpty() ? "FixtureID" : "FixtureIDNumeric"));
                String source = element.getAttribute("name");
                String modeName = value(element, "GDTFMode");
                String path = value(element, "GDTFSpec");
                // A spec written without its extension still matches an archive entry, e.g. "Wash"
                // finds "Wash.gdtf".
                String key = entries.containsKey(path) ? path : path + ".gdtf";
                String fixtureName = path.isEmpty() ? source : path.replaceFirst("(?i)[.]gdtf$", "").replace('@', ' ');
                int footprint = 0;
                if (entries.containsKey(key)) {
                    // Profiles are parsed and handed to keep only once per archive key, so
                    // fixtures sharing a profile reuse it.
                    if (!cache.containsKey(key)) {
                        byte[] gdtf = entries.get(key);
                        cache.put(key, new Profile(gdtf));
                        stored.put(key, profiles.keep(gdtf));
                    }
                    Profile profile = cache.get(key);
                    fixtureName = profile.fixture;
                    // mode throws if the GDTFMode text is missing from the profile or matches two
                    // modes; a mode with no computed footprint gives 0.
                    footprint = profile.widths.get(profile.mode(modeName));
                }
                rows.add(new Ma2Patch.Row(layer.getAttribute("name"), fixtureName,
                        modeName, fid, 0, address, footprint, source,
                        uuid(element.getAttribute("uuid")), stored.getOrDefault(key, "")));
                // The count is checked after each add, so reading stops as soon as the limit is
                // passed.
                if (rows.size() > Ma2Patch.MAX_ROWS) throw new IOException("Too many fixtures");
            }
        }
        return checked(rows);
    }

    static List<Ma2Patch.Row> readXml(String xml) throws Exception {
        Element root = FixtureProject.parse(xml).getDocumentElement();
        if (!root.getTagName().equals("GMA3")) throw new IOException("Select a grandMA3 patch XML");
        List<Ma2Patch.Row> rows = new ArrayList<>();
        for (Element fixture : FixtureProject.children(root, "Fixture")) {
            String name = fixture.getAttribute("Name");
            // Keeps only the text after the first ".DMXModes.", e.g. "Types.Wash.DMXModes.Mode 1"
            // becomes "Mode 1".
            String mode = fixture.getAttribute("Mode").replaceFirst("^.*?[.]DMXModes[.]", "");
            String patch = fixture.getAttribute("Patch").trim();
            // An empty patch or "None" means unpatched (0); any other text must parse through
            // Ma2Patch.address.
            int address = patch.isEmpty() || patch.equalsIgnoreCase("None") ? 0 : Ma2Patch.address(patch);
            String guid = fixture.getAttribute("Guid").replace(" ", "");
            // 32 hex digits with no dashes are reformatted as 8-4-4-4-12 so UUID.fromString
            // accepts them; any other non-empty text is passed through and must already be a valid
            // UUID.
            if (guid.matches("[a-fA-F0-9]{32}"))
                guid = guid.replaceFirst("^(.{8})(.{4})(.{4})(.{4})(.{12})$", "$1-$2-$3-$4-$5");
            // The fixture type drops a trailing space and number from the name, e.g. "Spot 12"
            // becomes "Spot", while the full name stays as the row's source name.
            rows.add(new Ma2Patch.Row("MA3 patch", name.replaceFirst(" [0-9]+$", ""), mode,
                    number(fixture.getAttribute("FID")), number(fixture.getAttribute("CID")),
                    address, 0, name, uuid(guid), ""));
        }
        return checked(rows);
    }

    static byte[] writeMvr(List<Ma2Patch.Row> sourceRows, ProfileLookup profiles) throws Exception {
        List<Ma2Patch.Row> rows = checked(sourceRows);
        Document document = FixtureProject.parse("<GeneralSceneDescription verMajor=\"1\" verMinor=\"6\" provider=\"Lighting Assistant\">" +
                "<Scene><Layers/></Scene></GeneralSceneDescription>");
        Element layers = FixtureProject.required(FixtureProject.required(document.getDocumentElement(), "Scene"), "Layers");
        Map<String, Element> layerMap = new LinkedHashMap<>();
        Map<String, byte[]> files = new LinkedHashMap<>();
        Map<String, Profile> profileByName = new HashMap<>();
        List<Ma2Patch.Row> exportRows = new ArrayList<>();
        Set<String> seenUuids = new HashSet<>();
        for (Ma2Patch.Row row : rows) {
            // MVR fixtures carry only Fixture IDs, so any row with a channel ID stops the export.
            if (row.channelId > 0) throw new IOException("MVR export needs Fixture IDs. Channel ID found on " + row.fixture);
            byte[] gdtf = profiles.read(row);
            // The file name comes from the profile digest, so rows with the same digest share one
            // parsed Profile and one archive entry.
            String file = PatchDocuments.digest(gdtf) + ".gdtf";
            Profile profile = profileByName.get(file);
            if (profile == null) { profile = new Profile(gdtf); profileByName.put(file, profile); files.put(file, gdtf); }
            String mode = profile.mode(row.mode);
            int footprint = profile.widths.get(mode);
            // Only a conflict between two known widths fails, e.g. patch width 12 against a
            // 16-channel GDTF mode; a zero on either side is accepted.
            if (row.width > 0 && footprint > 0 && row.width != footprint)
                throw new IOException("GDTF footprint differs from patch for " + row.fixture + " · " + mode);
            // The rows are rebuilt with the resolved mode name and the GDTF footprint (or the
            // patch width if GDTF gave 0), so the validation after the loop checks the exported
            // widths.
            exportRows.add(new Ma2Patch.Row(row.layer, row.fixture, mode, row.fixtureId, 0,
                    row.address, footprint == 0 ? row.width : footprint));
            // One Layer is created for each distinct layer name, in first-seen order; an empty
            // name is written as "Fixture Layer".
            Element list = layerMap.get(row.layer);
            if (list == null) {
                Element layer = add(layers, "Layer", null);
                layer.setAttribute("name", row.layer.isEmpty() ? "Fixture Layer" : row.layer);
                layer.setAttribute("uuid", uuid(""));
                list = add(layer, "ChildList", null);
                layerMap.put(row.layer, list);
            }
            Element fixture = add(list, "Fixture", null);
            String entryUuid = uuid(row.guid);
            // Only repeated non-empty guids can collide, since empty guids get fresh random UUIDs.
            if (!seenUuids.add(entryUuid))
                throw new IOException("Repeated fixture UUID: " + entryUuid);
            fixture.setAttribute("uuid", entryUuid);
            fixture.setAttribute("name", row.name.isEmpty() ? (row.fixture + " " + row.fixtureId).trim() : row.name);
            add(fixture, "GDTFSpec", file);
            add(fixture, "GDTFMode", mode);
            add(fixture, "Geometries", null);
            // Unpatched rows (address 0) get no Addresses element, which readMvr reads back as
            // address 0.
            if (row.address > 0) add(add(fixture, "Addresses", null), "Address", Integer.toString(row.address))
                    .setAttribute("break", "0");
            // FixtureID is always written, and left empty for ID 0; FixtureIDNumeric is only added
            // for positive IDs, matching readMvr's fallback order.
            add(fixture, "FixtureID", row.fixtureId == 0 ? "" : Integer.toString(row.fixtureId));
            if (row.fixtureId > 0) add(fixture, "FixtureIDNumeric", Integer.toString(row.fixtureId));
        }
        Ma2Patch.validate(exportRows);
        Map<String, byte[]> out = new LinkedHashMap<>();
        // The scene description goes in as the first entry, followed by profiles in the order they
        // were first used.
        out.put(SCENE, FixtureProject.xml(document).getBytes(StandardCharsets.UTF_8));
        out.putAll(files);
        return archive(out);
    }

    /**
     * Both readers and writeMvr end or start here, so an empty patch never reaches the caller or
     * an output file.
     */
    private static List<Ma2Patch.Row> checked(List<Ma2Patch.Row> rows) throws IOException {
        if (rows.isEmpty()) throw new IOException("No fixtures found in patch");
        Ma2Patch.validate(rows); return rows;
    }

    /**
     * A null text leaves the element empty; an empty string still sets empty text content.
     */
    private static Element add(Element parent, String name, String text) {
        Element child = parent.getOwnerDocument().createElement(name);
        if (text != null) child.setTextContent(text);
        parent.appendChild(child); return child;
    }

    /**
     * A missing child reads as "", which callers treat like blank content.
     */
    private static String value(Element parent, String name) {
        Element child = FixtureProject.child(parent, name);
        return child == null ? "" : child.getTextContent();
    }

    /**
     * Blank or whitespace-only text gives 0; any other non-integer text throws
     * NumberFormatException.
     */
    private static int number(String value) {
        return value.trim().isEmpty() ? 0 : Integer.parseInt(value.trim());
    }

    /**
     * Empty input produces a new random UUID; otherwise the text must parse as a UUID. The result
     * is always upper case.
     */
    private static String uuid(String value) {
        return (value.isEmpty() ? UUID.randomUUID() : UUID.fromString(value)).toString().toUpperCase(java.util.Locale.ROOT);
    }

    /**
     * A leading byte-order mark is dropped so XML parsing starts at the declaration.
     */
    static String utf8(byte[] value) {
        return new String(value, StandardCharsets.UTF_8).replaceFirst("^\ufeff", "");
    }

    /**
     * Every entry is read to the end, even unwanted ones, so the byte cap covers the whole
     * archive; only top-level files that pass the predicate are kept, with at most 4096 entries
     * and no repeated names.
     */
    static Map<String, byte[]> entries(InputStream input, java.util.function.Predicate<String> wanted) throws IOException {
        if (input == null) throw new IOException("File unavailable");
        Map<String, byte[]> result = new LinkedHashMap<>();
        byte[] buffer = new byte[8192];
        int total = 0;
        int count = 0;
        try (ZipInputStream zip = new ZipInputStream(input)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                count++; if (count > 4096) throw new IOException("Too many archive entries");
                String name = entry.getName();
                boolean keep = !entry.isDirectory() && !name.contains("/") && !name.contains("\\") && wanted.test(name);
                ByteArrayOutputStream output = keep ? new ByteArrayOutputStream() : null;
                for (int read; (read = zip.read(buffer)) != -1; ) {
                    total += read; if (total > LIMIT) throw new IOException("Patch archive exceeds 64 MB");
                    if (keep) output.write(buffer, 0, read);
                }
                if (keep && result.put(name, output.toByteArray()) != null)
                    throw new IOException("Duplicate archive entry: " + name);
            }
        }
        return result;
    }

    /**
     * The byte cap here sums uncompressed entry sizes in a long, before each entry is written.
     */
    static byte[] archive(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        long total = 0;
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                total += entry.getValue().length; if (total > LIMIT) throw new IOException("Patch archive exceeds 64 MB");
                zip.putNextEntry(new ZipEntry(entry.getKey())); zip.write(entry.getValue()); zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Parses a GDTF zip's description.xml into a display name and a map from every DMX mode name
     * to its channel footprint.
     */
    static final class Profile {
        final String fixture;
        final Map<String, Integer> widths = new LinkedHashMap<>();
        Profile(byte[] gdtf) throws Exception {
            Map<String, byte[]> entries = entries(new ByteArrayInputStream(gdtf),
                    n -> n.equals("description.xml"));
            byte[] description = entries.get("description.xml");
            if (description == null) throw new IOException("Missing GDTF description.xml");
            Element root = FixtureProject.parse(utf8(description)).getDocumentElement();
            if (!root.getTagName().equals("GDTF")) throw new IOException("Invalid GDTF profile");
            Element fixture = FixtureProject.required(root, "FixtureType");
            // Display name is manufacturer plus type name, with a leading "Dummy - " removed, e.g.
            // "Maker" and "Dummy - Wash" give "Maker Wash".
            this.fixture = (fixture.getAttribute("Manufacturer") + " " +
                    fixture.getAttribute("Name").replaceFirst("^Dummy - ", "")).trim();
            // Every mode starts at width 0, so modes stay known even when footprint calculation
            // fails.
            for (Element mode : FixtureProject.children(FixtureProject.required(fixture, "DMXModes"), "DMXMode"))
                widths.put(mode.getAttribute("Name"), 0);
            // If GdtfImport.footprints throws, every mode keeps width 0.
            try { widths.putAll(GdtfImport.footprints(fixture)); } catch (Exception ignored) { }
        }
        /**
         * Matching ignores case and surrounding spaces; two modes such as "Mode 1" and "mode 1"
         * make the name ambiguous and throw.
         */
        String mode(String name) throws IOException {
            String match = null;
            for (String candidate : widths.keySet()) if (candidate.trim().equalsIgnoreCase(name.trim())) {
                if (match != null) throw new IOException("Ambiguous GDTF mode: " + name);
                match = candidate;
            }
            if (match == null) throw new IOException("Mode not found in GDTF: " + name); return match;
        }
    }
}
