/*
 * Converts fixture patch rows to and from grandMA2 layer XML, and checks them for consistency.
 * Addresses are held as one absolute 1-based number, and address and display convert between that
 * number and "universe.slot" text. batch builds evenly spaced rows for one universe. read parses
 * the XML into rows and write builds XML from rows, and both pass the rows through validate. write
 * packs the prefix, mode and fixture name into each Fixture name attribute, and read recognises
 * that packing to restore them.
 */
package com.welritia.app;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads, validates and writes grandMA2 layer XML patch files.
 */
final class Ma2Patch {
    /**
     * Enforced in validate and also while read adds rows, so an oversized file fails before it is
     * fully read.
     */
    static final int MAX_ROWS = 4096;
    static final String DIMMER_MODE = "Dimmer";
    static final String GENERIC_DIMMER = "Generic Dimmer";
    private static final String NS = "http://schemas.malighting.de/grandma2/xml/MA";
    private static final String SEP = " · ";

    static boolean genericDimmer(String fixture, String mode) {
        return GENERIC_DIMMER.equals(fixture) && DIMMER_MODE.equals(mode);
    }

    /**
     * Accepts a bare slot or universe.slot, with a comma allowed in place of the dot: "2.017"
     * gives universe 2, slot 17, so (2-1)*512+17 = 529, while "17" gives 17.
     */
    static int address(String raw) {
        String value = raw.trim().replace(',', '.');
        if (!value.matches("[0-9]+(?:[.][0-9]{1,3})?")) {
            throw new IllegalArgumentException("Use an address such as 1.001 or 2.017");
        }
        try {
            int dot = value.indexOf('.');
            int universe = dot < 0 ? 1 : Integer.parseInt(value.substring(0, dot));
            int channel = Integer.parseInt(value.substring(dot + 1));
            // The universe limit keeps the largest result, 4194302*512+512 = 2147483136, within
            // int; digit strings too long to parse also throw NumberFormatException and land in
            // the catch.
            if (universe < 1 || universe > 0x3fffff || channel < 1 || channel > 512) {
                throw new NumberFormatException();
            }
            return ((universe - 1) * 512) + channel;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Use a positive universe and a slot from 1 to 512");
        }
    }

    /**
     * Inverse of address, with 0 meaning unpatched: 529 gives (528/512)+1 = 2 and (528%512)+1 =
     * 17, so "2.017".
     */
    static String display(int address) {
        if (address == 0) return "Unpatched";
        return String.format(Locale.ROOT, "%d.%03d", ((address - 1) / 512) + 1, ((address - 1) % 512) + 1);
    }

    /**
     * Packs fixtures back to back by using the footprint as the step.
     */
    static List<Row> batch(String fixture, String mode, int firstTarget, int count,
            int firstId, int width) {
        return batch(fixture, mode, firstTarget, count, firstId, width, width);
    }

    static List<Row> batch(String fixture, String mode, int firstTarget, int count,
            int firstId, int width, int addressStep) {
        if (firstTarget < 1 || addressStep < width || addressStep > 512) {
            throw new IllegalArgumentException("Address step must be at least the footprint and at most 512");
        }
        // The long cast lets the last Fixture ID be checked without int overflow.
        if (count < 1 || count > 512 || firstId < 1 || (long) firstId + count - 1 > Integer.MAX_VALUE
                || width < 1 || width > 512) {
            throw new IllegalArgumentException("Enter a valid count, Fixture ID and channel count");
        }
        // first is the slot within its universe, and the check requires the last fixture to end by
        // slot 512. With firstTarget 505, step 4 and width 4, two fixtures end at 512, but three
        // would end at 516 and are rejected.
        long first = ((firstTarget - 1) % 512) + 1L;
        if (first + (long) (count - 1) * addressStep + width - 1L > 512) {
            throw new IllegalArgumentException("This batch crosses the universe boundary");
        }
        List<Row> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            long address = (long) firstTarget + (long) i * addressStep;
            if (address > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("Address overflow");
            }
            Row row = new Row(fixture, fixture, mode, firstId + i, 0,
                    (int) address, width);
            // Stored so validate can check it and the JSON form keeps it.
            row.addressStep = addressStep;
            rows.add(row);
        }
        return rows;
    }

    /**
     * IDs of 0 mean absent and may repeat, and rows with address 0 skip the address checks. spans
     * maps each start to its end and never holds overlapping ranges, so comparing against the
     * nearest span at or below and the nearest start at or above is enough.
     */
    static void validate(List<Row> rows) {
        if (rows.size() > MAX_ROWS) {
            throw new IllegalArgumentException("Patch exceeds 4096 entries");
        }
        Set<Integer> fixtureIds = new HashSet<>(), channelIds = new HashSet<>();
        TreeMap<Integer, Long> spans = new TreeMap<>();
        for (Row row : rows) {
            if (row.addressStep < 0 || row.addressStep > 512
                    || row.addressStep > 0 && row.addressStep < row.width) {
                throw new IllegalArgumentException("Invalid address step");
            }
            if (row.fixtureId < 0 || row.channelId < 0 || row.address < 0
                    || row.width < 0 || row.width > 512) {
                throw new IllegalArgumentException("Invalid patch entry");
            }
            if (row.fixtureId > 0 && !fixtureIds.add(row.fixtureId)) {
                throw new IllegalArgumentException("Fixture ID " + row.fixtureId + " already exists");
            }
            if (row.channelId > 0 && !channelIds.add(row.channelId)) {
                throw new IllegalArgumentException("Channel ID " + row.channelId + " already exists");
            }
            if (row.address == 0) continue;
            // A width of 0 still occupies one slot.
            long start = row.address, end = start + Math.max(1, row.width) - 1;
            // Address 510 with width 4 gives 509+4 = 513 > 512, so it is rejected.
            if ((start - 1) % 512 + Math.max(1, row.width) > 512) {
                throw new IllegalArgumentException("Fixture at " + display(row.address)
                        + " crosses a universe boundary");
            }
            Map.Entry<Integer, Long> before = spans.floorEntry((int) start);
            Integer next = spans.ceilingKey((int) start);
            // An existing span 1..4 rejects a new start of 4 because its end 4 >= 4, and a new
            // span 2..3 is rejected the same way.
            if ((before != null && before.getValue() >= start)
                    || (next != null && next <= end)) {
                throw new IllegalArgumentException("Overlapping patch at " + display(row.address));
            }
            spans.put((int) start, end);
        }
    }

    /**
     * Requires an MA root carrying the grandMA2 namespace in its xmlns attribute, then reads every
     * Fixture of every Layer.
     */
    static List<Row> read(String text) throws Exception {
        Document document = FixtureProject.parse(text);
        Element root = document.getDocumentElement();
        if (!"MA".equals(root.getTagName()) || !NS.equals(root.getAttribute("xmlns"))) {
            throw new IllegalArgumentException("Choose a grandMA2 layer XML file");
        }
        List<Row> rows = new ArrayList<>();
        for (Element layer : FixtureProject.children(root, "Layer")) {
            for (Element fixture : FixtureProject.children(layer, "Fixture")) {
                int id = number(fixture.getAttribute("fixture_id"));
                int channel = number(fixture.getAttribute("channel_id"));
                Element type = FixtureProject.child(fixture, "FixtureType");
                // Drops a leading number and spaces, so "2 Dimmer 00" as written by write becomes
                // "Dimmer 00".
                String fixtureType = type == null ? "" :
                        type.getAttribute("name").replaceFirst("^\\d+\\s+", "");
                String name = fixture.getAttribute("name");
                String[] parts = name.split(SEP, 3);
                String prefix = id > 0 ? Integer.toString(id)
                        : channel > 0 ? Integer.toString(channel) : "—";
                // A name split into three parts whose first part matches the ID prefix is taken as
                // produced by write. The mode and fixture then come from the name instead of the
                // fixture type.
                boolean exported = parts.length == 3 && parts[0].equals(prefix);
                int address = 0;
                // Zero entries are ignored, and at most one nonzero address across all SubFixtures
                // is allowed.
                for (Element sub : FixtureProject.children(fixture, "SubFixture")) {
                    Element patch = FixtureProject.child(sub, "Patch");
                    if (patch == null) continue;
                    for (Element entry : FixtureProject.children(patch, "Address")) {
                        int value = number(entry.getTextContent());
                        if (value == 0) continue;
                        if (address != 0) {
                            throw new IllegalArgumentException("Fixture " + name
                                    + " has multiple patch addresses");
                        }
                        address = value;
                    }
                }
                String rowName = exported ? parts[2] :
                        fixtureType.isEmpty() ? name : fixtureType;
                String mode = exported ? parts[1]
                        : fixtureType.equals("Dimmer 00") ? DIMMER_MODE : "";
                // For "Manual (12 ch)", the substring skips the 8 characters of "Manual (" and the
                // 4 of " ch)", leaving "12".
                int width = mode.matches("Manual \\(\\d{1,3} ch\\)")
                        ? number(mode.substring(8, mode.length() - 4)) : 0;
                // Dimmer 00 fixtures default to one channel unless they were exported under
                // another fixture or mode.
                if (width == 0 && fixtureType.equals("Dimmer 00")
                        && (!exported || genericDimmer(rowName, mode))) width = 1;
                rows.add(new Row(layer.getAttribute("name"), rowName, mode, id,
                        channel, address, width));
                if (rows.size() > MAX_ROWS) {
                    throw new IllegalArgumentException("Patch exceeds 4096 entries");
                }
            }
        }
        if (rows.isEmpty()) throw new IllegalArgumentException("No fixtures found in this layer XML");
        validate(rows);
        return rows;
    }

    /**
     * Validates first, so no XML is built for rows that read would reject.
     */
    static String write(List<Row> rows) throws Exception {
        validate(rows);
        Document document = FixtureProject.parse("<MA xmlns=\"" + NS
                + "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xsi:schemaLocation=\"" + NS
                + " http://schemas.malighting.de/grandma2/xml/3.9.60/MA.xsd\""
                + " major_vers=\"3\" minor_vers=\"9\" stream_vers=\"60\"/>");
        Element root = document.getDocumentElement();
        // The Info datetime is the local time at the moment of writing.
        append(root, "Info", "showfile", "Lighting Assistant",
                "datetime", LocalDateTime.now().format(
                        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")));
        // Layers appear in order of first use, with 1-based indexes.
        Map<String, Element> layers = new LinkedHashMap<>();
        for (Row row : rows) {
            Element layer = layers.get(row.layer);
            if (layer == null) {
                layer = append(root, "Layer", "index", Integer.toString(layers.size() + 1),
                        "name", row.layer);
                layers.put(row.layer, layer);
            }
            String prefix = row.fixtureId > 0 ? Integer.toString(row.fixtureId)
                    : row.channelId > 0 ? Integer.toString(row.channelId) : "—";
            // Replacing SEP in the mode keeps it from shifting the split on read. A fixture name
            // containing SEP still survives because read splits with a limit of 3. An empty mode
            // is written as "Mode unspecified", and read returns that text as the mode.
            String mode = row.mode.isEmpty() ? "Mode unspecified"
                    : row.mode.replace(SEP, " / ");
            // The child count is taken before the Fixture is appended, so indexes run 0, 1, 2
            // within each layer.
            Element fixture = append(layer, "Fixture", "index",
                    Integer.toString(layer.getChildNodes().getLength()), "name",
                    prefix + SEP + mode + SEP + row.fixture);
            if (row.fixtureId > 0) fixture.setAttribute("fixture_id", Integer.toString(row.fixtureId));
            if (row.channelId > 0) fixture.setAttribute("channel_id", Integer.toString(row.channelId));
            // Every fixture is written as type "2 Dimmer 00"; the real fixture and mode travel
            // only in the name.
            append(append(fixture, "FixtureType", "name", "2 Dimmer 00"), "No")
                    .setTextContent("2");
            Element sub = append(fixture, "SubFixture", "index", "0",
                    "react_to_grandmaster", "true", "color", "ffffff");
            // Unpatched rows get no Patch element, which read turns back into address 0.
            if (row.address > 0) {
                append(append(sub, "Patch"), "Address")
                        .setTextContent(Integer.toString(row.address));
            }
            Element position = append(sub, "AbsolutePosition");
            append(position, "Location", "x", "0", "y", "0", "z", "0");
            append(position, "Rotation", "x", "0", "y", "0", "z", "0");
            append(position, "Scaling", "x", "1", "y", "1", "z", "1");
            append(sub, "Channel", "index", "0");
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + FixtureProject.xml(document);
    }

    /**
     * A blank value becomes 0; any other non-numeric text throws NumberFormatException.
     */
    private static int number(String value) {
        return value.trim().isEmpty() ? 0 : Integer.parseInt(value.trim());
    }

    /**
     * attributes holds name, value pairs in order, and each element is created in the grandMA2
     * namespace.
     */
    private static Element append(Element parent, String tag, String... attributes) {
        Element child = parent.getOwnerDocument().createElementNS(NS, tag);
        for (int i = 0; i < attributes.length; i += 2) {
            child.setAttribute(attributes[i], attributes[i + 1]);
        }
        parent.appendChild(child);
        return child;
    }

    private Ma2Patch() {
    }

    /**
     * All fields are final except addressStep, which stays 0 unless batch or the JSON form sets
     * it.
     */
    static final class Row {
        final String layer, fixture, mode, name, guid, profile;
        final int fixtureId, channelId, address, width; int addressStep;

        /**
         * Uses an empty name and profile and a fresh random GUID.
         */
        Row(String layer, String fixture, String mode, int fixtureId,
                int channelId, int address, int width) {
            this(layer, fixture, mode, fixtureId, channelId, address, width,
                    "", UUID.randomUUID().toString(), "");
        }

        Row(String layer, String fixture, String mode, int fixtureId,
                int channelId, int address, int width, String name,
                String guid, String profile) {
            this.name = name; this.guid = guid; this.profile = profile; this.layer = layer; this.fixture = fixture;
            this.mode = mode; this.fixtureId = fixtureId;
            this.channelId = channelId; this.address = address; this.width = width;
        }

        /**
         * Gives "ID 5 / CH 7" when both IDs are set, "ID 5" or "CH 7" when only one is set, and ""
         * when neither is.
         */
        String idLabel() {
            if (fixtureId > 0 && channelId > 0) {
                return "ID " + fixtureId + " / CH " + channelId;
            }
            if (fixtureId > 0) return "ID " + fixtureId;
            return channelId > 0 ? "CH " + channelId : "";
        }

        JSONObject json() throws JSONException {
            return new JSONObject().put("layer", layer).put("fixture", fixture)
                    .put("mode", mode).put("fixtureId", fixtureId)
                    .put("channelId", channelId).put("address", address)
                    .put("width", width).put("name", name).put("guid", guid)
                    .put("profile", profile).put("addressStep", addressStep);
        }

        /**
         * layer, fixture, mode, both IDs, address and width are required, and getString or getInt
         * throws if one is missing. name and profile default to empty, guid to a new random value
         * and addressStep to 0.
         */
        static Row json(JSONObject item) throws JSONException {
            Row row = new Row(item.getString("layer"), item.getString("fixture"),
                    item.getString("mode"), item.getInt("fixtureId"),
                    item.getInt("channelId"), item.getInt("address"),
                    item.getInt("width"), item.optString("name"),
                    item.optString("guid", UUID.randomUUID().toString()),
                    item.optString("profile"));
            row.addressStep = item.optInt("addressStep", 0);
            return row;
        }
    }
}
