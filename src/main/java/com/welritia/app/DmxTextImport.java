/*
 * Turns pasted DMX text JSON ("dmx-text", version 1) into modes and channels, keeps the user's
 * review choices on those channels, and finally builds a FixtureProject. parse strictly validates
 * the text, the JSON shape, the addresses and the function ranges, and gives each channel a
 * suggested attribute from DmxManualAttributes and the settable attributes, marking it uncertain
 * when that suggestion is doubtful. Review then mutates the shared Channel objects: reviewGroups
 * batches unconfirmed channels, recall and restoreReview set attributes, and resolutions plus
 * Resolution.apply merge following single-byte channels into wider ones. build runs last and fails
 * unless every channel is confirmed and has a default.
 */
package com.welritia.app;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringJoiner;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

/** Parses, reviews and builds fixtures from DMX text JSON. */
final class DmxTextImport {
    /** Largest accepted input in UTF-8 bytes. */
    static final int MAX_BYTES = 1 << 20;

    /**
     * Key under which build stores the source, format and version in the project data; the
     * per-parameter evidence object uses the same text as a literal key.
     */
    static final String SOURCE = "manual_import";
    /**
     * Matches an already normalized, lowercase label; group 1 is the color and "zone" prefix,
     * group 2 the zone number, and trailing asterisks are ignored. Example: "white (8 bit) - zone
     * 12*" gives group 1 "white (8 bit) - zone" and group 2 "12".
     */
    private static final Pattern ZONED_COLOR =
        Pattern.compile("((?:red/cyan|green/magenta|blue/yellow|white)"
            + "(?: \\(8 bit\\))?\\s*-\\s*zone) ([1-9][0-9]*)\\**");
    /**
     * Matches a normalized color label with a trailing number, optionally after "pixel" or "led".
     * Example: "warm white pixel 4" gives "warm white" and "4"; "red led 2" gives "red" and "2".
     */
    private static final Pattern NUMBERED_PIXEL_COLOR =
        Pattern.compile("(red|green|blue|white|warm white|cool white(?: light)?|"
            + "cold white(?: light)?|amber|golden light) (?:pixel |led )?([1-9][0-9]*)");
    final String maker;
    final String model;
    /**
     * Empty when the JSON has no "source" field.
     */
    final String source;
    /**
     * Filled by parse in input order; within each mode the channels are sorted by first address.
     */
    final List<Mode> modes = new ArrayList<>();

    /**
     * Only parse creates instances, so every instance has passed its validation.
     */
    private DmxTextImport(String maker, String model, String source) {
        this.maker = maker;
        this.model = model;
        this.source = source;
    }

    /** Plans widening each channel to the given byte count by linking the following addresses. */
    static List<Resolution> resolutions(List<ChannelRef> refs, int size, String attribute) {
        // Runs the owner and attribute checks on each fine channel; restoreReview uses the private
        // overload and skips them.
        return resolutions(refs, size, attribute, true);
    }

    /**
     * Only plans the change and mutates nothing; Resolution.apply commits it. For each ref, the
     * channel's address list is extended to size bytes by taking the channel that starts one
     * address past the current last byte. The whole call fails on the first ref that cannot be
     * widened, so a caller never gets a partial plan. When size equals the current width, the loop
     * does nothing and the result has an empty fine list.
     */
    private static List<Resolution> resolutions(List<ChannelRef> refs, int size, String attribute,
                                                boolean validateOwners) {
        List<Resolution> result = new ArrayList<>();
        // Seeded with every channel being widened, so no ref's channel can be absorbed as another
        // ref's fine byte; the add below also stops two refs from claiming the same fine channel.
        Set<Channel> used = new HashSet<>();
        for (ChannelRef ref : refs) {
            used.add(ref.channel);
        }
        for (ChannelRef ref : refs) {
            Channel c = ref.channel;
            // Narrowing would drop bytes, and more than 3 exceeds the parse limit of three
            // addresses per channel.
            if (size < c.offsets.length || size > 3) {
                throw fail("Keep all existing channel bytes.");
            }
            List<Channel> fine = new ArrayList<>();
            // New positions start as zero and are filled in by the loop below.
            int[] offsets = Arrays.copyOf(c.offsets, size);
            Long value = c.value;
            for (int i = c.offsets.length; i < size; i++) {
                // Example: offsets {10} widened to 3 bytes looks at 11 and then 12; offsets {10,
                // 11} widened to 3 looks only at 12.
                int address = offsets[i - 1] + 1;
                Channel next = atAddress(ref.mode, address);
                // The candidate must exist, be one byte wide and have no functions. Because &&
                // binds tighter than ||, the owner and attribute tests apply only when
                // validateOwners is set: the owner must be empty or equal to the coarse channel's,
                // and a confirmed candidate must already carry the target attribute.
                if (next == null || next.offsets.length != 1 || !next.functions.isEmpty()
                    || validateOwners
                        && (!next.owner.isEmpty() && !next.owner.equals(c.owner)
                            || next.confirmed && !Objects.equals(next.attribute, attribute))
                    || !used.add(next)) {
                    throw fail(ref.mode.name + " · " + address + " cannot be linked as a fine byte.");
                }
                fine.add(next);
                offsets[i] = address;
                // Big-endian composition: a coarse default of 18 and a fine default of 52 give (18
                // << 8) | 52 = 4660. If either default is missing, the combined default is null.
                value = value == null || next.value == null ? null : (value << 8) | next.value;
            }
            result.add(new Resolution(ref, offsets, fine, value));
        }
        return result;
    }

    /**
     * Matches a channel only by its first address, so addresses held as fine bytes of a wider
     * channel return null. The search is linear over the mode's channels.
     */
    private static Channel atAddress(Mode mode, int address) {
        for (Channel channel : mode.channels) {
            if (channel.offsets[0] == address) return channel;
        }
        return null;
    }

    /** Serializes the user-reviewed fields of every channel. */
    JSONArray reviewState() throws Exception {
        // One array per mode in mode order. Channels are identified by their first address, not by
        // their index, so restoreReview can find them again in a fresh parse of the same JSON.
        JSONArray result = new JSONArray();
        for (Mode mode : modes) {
            JSONArray channels = new JSONArray();
            for (Channel c : mode.channels) {
                channels.put(new JSONObject()
                    .put("address", c.offsets[0])
                    .put("bytes", c.offsets.length)
                    .put("attribute", c.attribute == null ? JSONObject.NULL : c.attribute)
                    .put("value", c.value == null ? JSONObject.NULL : c.value)
                    .put("owner", new JSONArray(c.owner))
                    .put("confirmed", c.confirmed)
                    .put("remember", c.remember));
            }
            result.put(channels);
        }
        return result;
    }

    /** Restores review fields written by reviewState, accepting only the given attributes. */
    void restoreReview(JSONArray serialized, List<String> attributes) throws Exception {
        // Modes are matched by position, not by name.
        if (serialized.length() != modes.size()) throw fail("Draft modes no longer match the JSON.");
        for (int m = 0; m < modes.size(); m++) {
            Mode mode = modes.get(m);
            JSONArray channels = serialized.getJSONArray(m);
            for (int i = 0; i < channels.length(); i++) {
                JSONObject reviewed = channels.getJSONObject(i);
                int address = reviewed.getInt("address");
                // Fine-byte channels merged by earlier entries are already gone from the mode, so
                // their addresses no longer resolve here.
                Channel channel = atAddress(mode, address);
                if (channel == null) throw fail("Draft channels no longer match the JSON.");
                String attribute = reviewed.isNull("attribute")
                    ? null : reviewed.getString("attribute");
                if (attribute != null && !attributes.contains(attribute)) {
                    throw fail("Draft attribute unavailable: " + attribute);
                }
                // A stored width below the channel's current width, or above 3, fails. When the
                // width is unchanged, apply does nothing. Owner checks are skipped here because
                // owners are only restored afterward.
                int bytes = reviewed.getInt("bytes");
                // Validate and apply the width and adjacent free run before committing attribute changes.
                resolutions(Collections.singletonList(new ChannelRef(mode,
                        channel, false)), bytes, attribute, false)
                    .get(0).apply();
                channel.attribute = attribute;
                // The bound comes from FixtureProject.max for the restored width, so a widened
                // channel can hold a multi-byte default.
                channel.value = reviewed.isNull("value")
                    ? null : integer(reviewed, "value", 0, FixtureProject.max(bytes));
                List<String> owner = new ArrayList<>();
                JSONArray path = reviewed.getJSONArray("owner");
                for (int level = 0; level < path.length(); level++) {
                    owner.add(ownerPart(path.get(level)));
                }
                channel.owner = owner;
                channel.confirmed = reviewed.getBoolean("confirmed");
                channel.remember = reviewed.getBoolean("remember");
            }
            // Checked after the loop because widening inside the loop removes fine-byte channels;
            // only then should the remaining count equal the number of draft entries.
            if (mode.channels.size() != channels.length()) {
                throw fail("Draft channels no longer match the JSON.");
            }
        }
    }

    /** Parse and validate without constructing any part of a project. */
    static DmxTextImport parse(String input, List<String> settableAttributes) throws Exception {
        // The limit is measured in UTF-8 bytes (1,048,576), not characters, and is checked before
        // any other work.
        if (input.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) {
            throw fail("Input exceeds 1 MB.");
        }
        // Removes a leading byte-order mark before trimming.
        String body = input.replaceFirst("^\\uFEFF", "").trim();
        // Unwrap exactly one outer Markdown fence before parsing.
        if (body.startsWith("```")) {
            // Everything up to the first newline is dropped as the fence line. Example:
            // "```json\n{…}\n```" becomes "{…}". A fence with no newline, or with no closing
            // fence, fails.
            int start = body.indexOf('\n');
            if (start < 0 || !body.endsWith("```")) {
                throw fail("Incomplete JSON code block.");
            }
            body = body.substring(start + 1, body.length() - 3).trim();
        }
        JSONObject root;
        // readJson enforces the nesting limit and rejects repeated fields. Peeking for
        // END_DOCUMENT rejects any trailing content after the object.
        try (JsonReader reader = new JsonReader(new StringReader(body))) {
            Object parsed = readJson(reader, 0);
            if (!(parsed instanceof JSONObject) || reader.peek() != JsonToken.END_DOCUMENT) {
                throw fail("Paste one JSON object from the extraction prompt.");
            }
            root = (JSONObject) parsed;
        }
        // Keep the first-version schema exact. Do not silently ignore new fields.
        keys(root, "format version manufacturer model source modes");
        // A version other than 1 already fails inside integer, with that method's range message,
        // before the != test runs.
        if (!"dmx-text".equals(string(root, "format", true))
            || integer(root, "version", 1, 1) != 1) {
            throw fail("Use the DMX text v1 extraction prompt.");
        }
        DmxTextImport result = new DmxTextImport(
            string(root, "manufacturer", true),
            string(root, "model", true),
            string(root, "source", false));
        // Keys are normalized names and values are the original spellings. If two settable
        // attributes normalize the same, the later one wins.
        Map<String, String> attributes = new HashMap<>();
        for (String attribute : settableAttributes) {
            attributes.put(normalize(attribute), attribute);
        }
        // Model-specific rules for this maker and model, passed to every parseChannel call.
        DmxManualAttributes.Model family =
            DmxManualAttributes.model(result.maker, result.model);

        JSONArray modes = array(root, "modes", true);
        if (modes.length() < 1 || modes.length() > 64) {
            throw fail("Use 1–64 modes.");
        }
        // Names are compared after normalize, so "Mode  A" and "mode a" count as duplicates.
        Set<String> modeNames = new HashSet<>();
        // A running total across all modes, so the 2048 limit covers the whole import.
        int channelCount = 0;
        for (int m = 0; m < modes.length(); m++) {
            JSONObject source = modes.getJSONObject(m);
            keys(source, "name footprint channels reserved");
            String modeName = string(source, "name", true);
            if (!modeNames.add(normalize(modeName))) {
                throw fail("Duplicate mode: " + modeName);
            }
            Mode mode = new Mode(modeName, (int) integer(source, "footprint", 1, 512));
            try {
                // Indexed directly by DMX address from 1 to footprint; index 0 is unused.
                boolean[] used = new boolean[mode.footprint + 1];
                JSONArray reserved = array(source, "reserved", false);
                for (int i = 0; i < reserved.length(); i++) {
                    // Reserved addresses are claimed first, so a channel that also uses one fails
                    // as assigned twice.
                    int address = (int) integer(
                        reserved.get(i), "Reserved address", 1, mode.footprint);
                    occupy(used, address);
                    mode.reserved.add(address);
                }
                JSONArray channels = array(source, "channels", true);
                channelCount += channels.length();
                // A mode with no channels fails even if all of its addresses are reserved.
                if (channels.length() == 0 || channelCount > 2048) {
                    throw fail("Each mode needs a channel. The import limit is 2048 channels.");
                }
                for (int i = 0; i < channels.length(); i++) {
                    JSONObject sourceChannel = channels.getJSONObject(i);
                    Channel channel;
                    try {
                        // Claims every byte of a multi-byte channel. An overlap is reported under
                        // this channel's number, counted from 1, and its label.
                        channel = parseChannel(sourceChannel, attributes, mode.footprint, family);
                        for (int address : channel.offsets) occupy(used, address);
                    } catch (Exception e) {
                        // Prefix the error with the channel number and its label.
                        throw fail("Channel " + (i + 1) + " ("
                            + sourceChannel.optString("label", "?") + "): " + e.getMessage());
                    }
                    mode.channels.add(channel);
                }
                // Every address from 1 to footprint must belong to a channel or be reserved.
                for (int address = 1; address <= mode.footprint; address++) {
                    if (!used[address]) {
                        throw fail("Address " + address + " is missing. "
                            + "Include it or explicitly list it as reserved.");
                    }
                }
                // Sort by first address so review, owner conflicts, and import order are deterministic.
                mode.channels.sort(Comparator.comparingInt(c -> c.offsets[0]));
                result.modes.add(mode);
            } catch (Exception e) {
                throw fail(modeName + ": " + e.getMessage());
            }
        }
        return result;
    }

    private static Channel parseChannel(
        JSONObject source, Map<String, String> attributes, int footprint,
        DmxManualAttributes.Model family
    ) throws Exception {
        // Keys are whitelisted here, but only label and offsets are required; the rest default
        // when absent or null.
        keys(source, "label attribute offsets default page evidence review owner functions");
        String label = string(source, "label", true);
        String requested = string(source, "attribute", false);
        // Model-specific attributes take precedence over the label and the generic lookup.
        String cleanedLabel = DmxManualAttributes.cleanLabel(label);
        // The lookup order is: fixed (CTC for background CTC labels, otherwise the model's
        // attribute for the label), then the raw label, then the generic mapping of the cleaned
        // label. Each step is looked up among the settable attributes only. A non-empty requested
        // attribute replaces this chain through attributeKey.
        boolean ctcChannel = DmxManualAttributes.backgroundCtc(cleanedLabel);
        boolean explicitCtc = DmxManualAttributes.backgroundCtc(normalize(requested));
        String fixed = attributes.get(normalize(ctcChannel ? "CTC"
            : DmxManualAttributes.fixture(family, cleanedLabel)));
        String labelSuggestion = fixed != null ? fixed
            : attributes.get(normalize(label));
        String exactSuggestion = labelSuggestion != null ? labelSuggestion
            : attributes.get(normalize(DmxManualAttributes.generic(cleanedLabel)));
        String suggestion = requested.isEmpty() ? exactSuggestion
            : attributes.get(attributeKey(requested));
        // Fall back to the model-specific attribute when the requested one is unknown.
        if (fixed != null && suggestion == null) {
            suggestion = fixed;
        }
        // opt yields JSONObject.NULL for an explicit null, so "review": null is rejected like any
        // other non-boolean.
        Object reviewFlag = source.opt("review");
        if (reviewFlag != null && !(reviewFlag instanceof Boolean)) {
            throw fail("review must be true or false.");
        }
        // Uncertain when there is no suggestion, when the suggestion differs from the
        // label-derived one (for example a requested attribute that disagrees with the label),
        // when the model rules ask for review, or when the review flag is true and no
        // model-specific attribute exists. With a model-specific attribute, the review flag is
        // ignored.
        boolean uncertain = suggestion == null || !suggestion.equals(exactSuggestion)
            || DmxManualAttributes.requiresReview(family, cleanedLabel)
            || fixed == null && Boolean.TRUE.equals(reviewFlag);

        // Each address must lie within the footprint. Adjacency is not checked here; duplicates
        // are caught by occupy in parse.
        JSONArray offsetArray = array(source, "offsets", true);
        if (offsetArray.length() < 1 || offsetArray.length() > 3) {
            throw fail("Use 1–3 addresses in coarse-to-fine order.");
        }
        int[] offsets = new int[offsetArray.length()];
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = (int) integer(offsetArray.get(i), "DMX address", 1, footprint);
        }

        // The default must lie between 0 and this bound for the channel's width. An absent or null
        // default stays null and is counted by missingDefaults.
        long max = FixtureProject.max(offsets.length);
        Long value = source.isNull("default")
            ? null : integer(source, "default", 0, max);
        List<String> owner = new ArrayList<>();
        JSONArray path = array(source, "owner", false);
        if (path.length() > 8) {
            throw fail("Owner path may have at most eight parts.");
        }
        for (int i = 0; i < path.length(); i++) {
            owner.add(ownerPart(path.get(i)));
        }
        // Without an explicit owner, derive one as editable review data.
        if (source.isNull("owner")) {
            // Background CTC channels go under a Background owner; others use the model's default owner.
            if (ctcChannel || explicitCtc && "CTC".equals(exactSuggestion)) {
                owner.add("Background");
            } else {
                owner.addAll(DmxManualAttributes.owner(family, cleanedLabel));
            }
        }
        // Top-level functions must tile 0 to max. An absent list gives no functions.
        List<Range> functions = ranges(array(source, "functions", false),
            0, max, attributes, false);
        String evidence = string(source, "evidence", false);
        String modelNote = DmxManualAttributes.note(family, cleanedLabel);
        // Append the model-specific note to the evidence once.
        if (!modelNote.isEmpty()
            && (evidence.isEmpty() || !evidence.contains(modelNote))) {
            evidence = evidence.isEmpty() ? modelNote : evidence + '\n' + modelNote;
        }
        // The owner list is unmodifiable here; restoreReview replaces it rather than editing it.
        return new Channel(label, page(source), evidence, requested,
            offsets, Collections.unmodifiableList(owner), functions,
            suggestion, uncertain, value);
    }

    /**
     * The ranges must start at min, follow on with no gap (each from equals the previous to + 1),
     * and, if any are given, end at max. Example with 0 to 255: [0–9, 10–255] passes, while [0–9,
     * 11–255] fails with "Expected start 10.". Nested sets are parsed with the parent's from and
     * to as bounds, so they tile their parent exactly. Sets carry no attribute and no further
     * sets.
     */
    private static List<Range> ranges(JSONArray source, long min, long max,
        Map<String, String> attributes, boolean nested) throws Exception {
        if (source.length() > 256) throw fail("At most 256 ranges per list are supported.");
        List<Range> result = new ArrayList<>();
        Set<String> names = new HashSet<>();
        long expected = min;
        for (int i = 0; i < source.length(); i++) {
            JSONObject object = source.getJSONObject(i);
            keys(object, nested
                ? "from to label physical_from physical_to"
                : "from to label attribute physical_from physical_to sets");
            long from = integer(object, "from", min, max);
            long to = integer(object, "to", from, max);
            if (from != expected) {
                throw fail("DMX ranges must be ordered and contiguous. "
                    + "Expected start " + expected + ".");
            }
            String name = string(object, "label", true);
            // Only top-level names must be unique after normalize and free of dots; set names are
            // not checked.
            if (!nested && (name.contains(".") || !names.add(normalize(name)))) {
                throw fail("Function names must be unique and contain no dots: " + name);
            }
            String rawAttribute = nested ? "" : string(object, "attribute", false);
            // An empty attribute means the function inherits the channel's attribute in
            // applyRanges. A name that is not settable maps to null and fails.
            String attribute = rawAttribute.isEmpty()
                ? "" : attributes.get(attributeKey(rawAttribute));
            if (attribute == null) {
                throw fail("Unknown function attribute: " + rawAttribute);
            }
            // Top-level ranges may give one physical endpoint alone; sets must give both or
            // neither.
            String physicalFrom = decimal(object, "physical_from");
            String physicalTo = decimal(object, "physical_to");
            if (nested && physicalFrom.isEmpty() != physicalTo.isEmpty()) {
                throw fail("Provide both physical endpoints for a channel set.");
            }
            result.add(new Range(from, to, name, attribute, physicalFrom, physicalTo,
                nested ? Collections.emptyList()
                    : ranges(array(object, "sets", false), from, to, attributes, true)));
            expected = to + 1;
        }
        // An empty list skips the end check, so a channel may have no functions.
        if (!result.isEmpty() && expected != max + 1) {
            throw fail("DMX ranges must end at " + max + ".");
        }
        return result;
    }

    /** Splits a slash-separated owner path into its parts. */
    static List<String> ownerPath(String value) {
        // A blank value gives no parts. split with -1 keeps empty parts, which ownerPart rejects,
        // so "Head/" and "Head//Zone" fail while "Head/Zone 1" gives ["Head", "Zone 1"].
        List<String> result = new ArrayList<>();
        if (!value.trim().isEmpty()) {
            for (String part : value.split("/", -1)) result.add(ownerPart(part));
            // Checked after splitting, so a ninth part fails the whole path.
            if (result.size() > 8) throw fail("Owner path may have at most eight parts.");
        }
        return result;
    }

    private static String ownerPart(Object value) {
        // string trims each part and needs 1–1000 characters; the checks here then forbid slashes
        // and line breaks.
        String part = string(value, "Owner part");
        if (part.contains("/") || part.contains("\n") || part.contains("\r")) {
            throw fail("Owner names must be one line and contain no slashes.");
        }
        return part;
    }

    /**
     * Applies a remembered attribute to an uncertain channel when it is available
     * and agrees with the channel's suggestion.
     */
    boolean recall(Channel channel, String suggestion, List<String> available) {
        // Gated on the parse-time uncertain flag, not on confirmed, so an uncertain channel can be
        // recalled again after confirmation. A channel with no suggestion of its own accepts any
        // available remembered attribute.
        if (!channel.uncertain || !available.contains(suggestion)
            || channel.suggestion != null && !channel.suggestion.equals(suggestion)) {
            return false;
        }
        channel.attribute = suggestion;
        channel.confirmed = true;
        return true;
    }

    /** Stable key derived from the channel's identifying fields. */
    String mappingKey(Mode mode, Channel channel) {
        // The JSON array encoding keeps the parts unambiguous.
        String key = new JSONArray(Arrays.asList(
            normalize(maker),
            normalize(model),
            normalize(channel.label),
            normalize(channel.evidence),
            normalize(String.join("/", channel.owner)),
            channel.evidence.isEmpty()
                ? normalize(mode.name) + ":" + channel.addresses()
                : Integer.toString(channel.offsets.length))).toString();
        // Name-based UUID of the UTF-8 key, so equal inputs give equal keys. Without evidence, the
        // mode name and addresses pin the key to one position. With evidence, only the byte count
        // is added, so matching channels in different modes share a key. Changing the owner
        // changes the key.
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8))
            .toString();
    }

    /** Groups unconfirmed channels by review key; confirmed owner conflicts get their own group. */
    List<List<ChannelRef>> reviewGroups() {
        // One map is shared across modes, so identical unconfirmed channels in different modes
        // share a group. Groups are listed in order of first appearance. Confirmed channels appear
        // only as single-member groups, and only when they take part in an owner conflict.
        Map<List<String>, List<ChannelRef>> groups = new HashMap<>();
        List<List<ChannelRef>> result = new ArrayList<>();
        for (Mode mode : modes) {
            Set<Channel> conflicts = ownerConflicts(mode);
            for (Channel channel : mode.channels) {
                boolean conflict = conflicts.contains(channel);
                ChannelRef current = new ChannelRef(mode, channel, conflict);
                if (channel.confirmed) {
                    if (conflict) result.add(Collections.singletonList(current));
                    continue;
                }
                List<String> key = groupKey(channel);
                List<ChannelRef> group = groups.get(key);
                if (group == null) {
                    group = new ArrayList<>();
                    groups.put(key, group);
                    result.add(group);
                }
                group.add(current);
            }
        }
        return result;
    }

    /** Counts channels without a default value. */
    int missingDefaults() {
        // Counts across all modes; build fails while this count is above zero.
        int result = 0;
        for (Mode mode : modes) {
            for (Channel channel : mode.channels) {
                if (channel.value == null) result += 1;
            }
        }
        return result;
    }

    /**
     * manualDefault is left untouched, so the parameter evidence still records the missing
     * original default.
     */
    void setMissingDefaultsToZero() {
        for (Mode mode : modes) {
            for (Channel channel : mode.channels) {
                if (channel.value == null) channel.value = 0L;
            }
        }
    }

    /**
     * Collapsing applies only when the zone or pixel number in the label matches the last owner
     * part. Example: "Red/Cyan - Zone 2" under ["Zone 2"] becomes "red/cyan - zone" under
     * ["zone"], the same key as the zone-3 channel. The zoned case also needs a suggestion; the
     * pixel case does not. Proposed attribute, evidence, width and range text must still match for
     * channels to share a group.
     */
    private static List<String> groupKey(Channel channel) {
        String label = normalize(channel.label);
        List<String> owner = new ArrayList<>();
        for (String part : channel.owner) {
            owner.add(normalize(part));
        }
        Matcher zoned = ZONED_COLOR.matcher(label);
        // The same zoned color in different zones shares one review group.
        if (channel.suggestion != null && zoned.matches()
            && !owner.isEmpty()
            && owner.get(owner.size() - 1).equals("zone " + zoned.group(2))) {
            label = zoned.group(1);
            owner.set(owner.size() - 1, "zone");
        } else if (!owner.isEmpty()) {
            // The same color on different numbered pixels shares one review group.
            Matcher pixel = NUMBERED_PIXEL_COLOR.matcher(label);
            if (pixel.matches()
                && owner.get(owner.size() - 1).equals("pixel " + pixel.group(2))) {
                label = pixel.group(1);
                owner.set(owner.size() - 1, "pixel");
            }
        }
        return Arrays.asList(
            label,
            normalize(channel.proposed),
            normalize(channel.evidence),
            String.join("/", owner),
            Integer.toString(channel.offsets.length),
            channel.rangesText());
    }

    /** Confirmed channels that repeat an attribute on the same owner within a mode. */
    Set<Channel> ownerConflicts(Mode mode) {
        // The first channel with a key stays in the map; every later duplicate marks both itself
        // and that first channel, so three clashing channels are all flagged. Unconfirmed channels
        // and channels without an attribute are skipped.
        Map<List<String>, Channel> seen = new HashMap<>();
        Set<Channel> result = new HashSet<>();
        for (Channel channel : mode.channels) {
            if (!channel.confirmed || channel.attribute == null) continue;
            Channel previous = seen.putIfAbsent(ownerAttribute(channel), channel);
            if (previous != null) {
                result.add(previous);
                result.add(channel);
            }
        }
        return result;
    }

    /**
     * Example: owner ["Head", "Zone 1"] with attribute "Dimmer" gives ["head", "zone 1",
     * "dimmer"]. build uses the same key to reject duplicates.
     */
    private static List<String> ownerAttribute(Channel channel) {
        List<String> key = new ArrayList<>();
        for (String part : channel.owner) {
            key.add(normalize(part));
        }
        key.add(normalize(channel.attribute));
        return key;
    }

    /** Builds a project from the reviewed modes and channels. */
    FixtureProject build(String fixtureName) throws Exception {
        FixtureProject project = FixtureProject.create(maker, model, fixtureName);
        // Drop the default mode; the imported modes replace it.
        project.modes().remove(0);
        // Records where the import came from alongside the fixture data.
        project.data.put(SOURCE, new JSONObject()
            .put("source", source)
            .put("format", "dmx-text")
            .put("version", 1));

        for (Mode mode : modes) {
            JSONObject projectMode = project.addMode(mode.name);
            // Per mode, this maps a normalized owner-path prefix to its node id, so shared
            // prefixes reuse one node.
            Map<List<String>, String> nodesByPath = new HashMap<>();
            // The first node of the new mode serves as the root for owner paths.
            String root = projectMode.getJSONArray("nodes").getJSONObject(0).getString("id");
            nodesByPath.put(Collections.emptyList(), root);
            Set<List<String>> parameterKeys = new HashSet<>();
            for (Channel channel : mode.channels) {
                // Any channel that is unconfirmed or lacks a default stops the build; the partly
                // built project is discarded with the exception.
                if (!channel.ready()) {
                    throw fail(mode.name + ": Review " + channel.label + " before creating the project.");
                }
                // The same owner-plus-attribute key as ownerConflicts, so a conflict that was left
                // unresolved surfaces here.
                if (!parameterKeys.add(ownerAttribute(channel))) {
                    throw fail(mode.name + " · " + channel.addresses()
                        + ": " + channel.attribute
                        + " is already used on this owner. Choose a different attribute or owner.");
                }
                // Create or reuse the function-group nodes named by the owner path.
                String logicalParent = root;
                // Matching is case and whitespace insensitive; a new node takes the spelling of
                // the first channel that needs it.
                List<String> key = new ArrayList<>();
                for (String part : channel.owner) {
                    key.add(normalize(part));
                    String existing = nodesByPath.get(key);
                    if (existing == null) {
                        JSONObject node = project.addNode(projectMode, logicalParent, part, false);
                        node.getJSONObject("attrs").put("MergeGeometries", "No");
                        logicalParent = node.getString("id");
                        // Copied because key keeps growing as later parts are added.
                        nodesByPath.put(new ArrayList<>(key), logicalParent);
                    } else {
                        logicalParent = existing;
                    }
                }
                JSONObject parameter = project.addParameter(
                    projectMode, logicalParent, channel.attribute, channel.offsets,
                    channel.value, "None");
                // Keep the source evidence next to the parameter it describes.
                parameter.put("manual_import", new JSONObject()
                    .put("label", channel.label)
                    .put("page", channel.page)
                    .put("evidence", channel.evidence)
                    .put("original_default", channel.manualDefault == null
                        ? JSONObject.NULL : channel.manualDefault));
                // Channels without function ranges keep the parameter as addParameter created it.
                if (!channel.functions.isEmpty()) {
                    applyRanges(project, projectMode, parameter, channel);
                }
            }
            // Record reserved addresses; a reserved last address gets a NoFeature parameter.
            projectMode.put("manual_reserved", new JSONArray(mode.reserved));
            // Only a reserved last address gets a parameter; other reserved addresses appear only
            // in the manual_reserved list.
            if (mode.reserved.contains(mode.footprint)) {
                JSONObject logical = project.addNode(projectMode, root, "Reserved", false);
                JSONObject patch = project.addParameter(projectMode, logical.getString("id"),
                    "NoFeature", new int[] {mode.footprint}, 0L, "None");
                // Renames the generated channel function to "Reserved" and points
                // DefaultChannelFunction at it, then writes the XML back onto the parameter.
                Element xml = FixtureProject.parse(patch.getString("xml")).getDocumentElement();
                Element function = FixtureProject.required(
                    FixtureProject.required(xml, "LogicalChannel"), "ChannelFunction");
                function.setAttribute("Name", "Reserved");
                xml.setAttribute("DefaultChannelFunction", "NoFeature.Reserved");
                patch.put("xml", FixtureProject.xml(xml));
                patch.put("manual_import", new JSONObject().put("label", "Reserved DMX address"));
            }
        }
        // Reject the finished fixture as a unit.
        List<String> errors = project.errors();
        if (!errors.isEmpty()) {
            throw fail(errors.get(0));
        }
        return project;
    }

    /**
     * build calls this only after ready(), so channel.value is non-null here. Each function gets a
     * fresh random id, and selected ends as the id of the last range containing the default. A
     * range with no attribute takes the channel's attribute. has_physical for a set depends on
     * physical_from alone, which parse pairs with physical_to.
     */
    private static void applyRanges(FixtureProject project, JSONObject mode,
                                    JSONObject parameter, Channel channel) throws Exception {
        JSONArray functions = new JSONArray();
        String selected = "";
        for (Range range : channel.functions) {
            String id = UUID.randomUUID().toString();
            // The function containing the channel default becomes the default function.
            boolean usesDefault = channel.value >= range.from && channel.value <= range.to;
            if (usesDefault) selected = id;
            JSONArray sets = new JSONArray();
            for (Range set : range.sets) {
                sets.put(new JSONObject()
                    .put("name", set.name)
                    .put("from", set.from)
                    .put("has_physical", !set.physicalFrom.isEmpty())
                    .put("physical_from", set.physicalFrom)
                    .put("physical_to", set.physicalTo));
            }
            functions.put(new JSONObject()
                .put("id", id)
                .put("name", range.name)
                .put("attribute", range.attribute.isEmpty() ? channel.attribute : range.attribute)
                .put("from", range.from)
                .put("default", usesDefault ? channel.value : range.from)
                .put("physical_from", range.physicalFrom)
                .put("physical_to", range.physicalTo)
                .put("sets", sets));
        }
        // Passes the byte count so ChannelRanges.apply knows the channel's width.
        ChannelRanges.apply(project, mode, parameter.getString("id"), new JSONObject()
            .put("bytes", channel.offsets.length)
            .put("default_id", selected)
            .put("functions", functions));
    }

    /**
     * Pairs a channel with its mode so widening can find neighbouring addresses; ownerConflict is
     * set by reviewGroups, and restoreReview always passes false.
     */
    static final class ChannelRef {
        final Mode mode;
        final Channel channel;
        final boolean ownerConflict;

        ChannelRef(Mode mode, Channel channel, boolean ownerConflict) {
            this.mode = mode; this.channel = channel; this.ownerConflict = ownerConflict;
        }
    }

    /** A planned fine-byte expansion of one channel. */
    static final class Resolution {
        final ChannelRef ref;
        /**
         * The full widened address list, coarse first.
         */
        final int[] offsets;
        /**
         * Single-byte channels that apply removes from the mode.
         */
        final List<Channel> fine;
        /**
         * The composed default, or null when any part lacked one.
         */
        final Long value;

        Resolution(ChannelRef ref, int[] offsets, List<Channel> fine, Long value) {
            this.ref = ref; this.offsets = offsets; this.fine = fine; this.value = value;
        }

        /**
         * Ranges are scaled by 256 per added byte so they keep covering the full new value range.
         * Example with one fine byte: 0–9 becomes 0–2559 and 10–255 becomes 2560–65535. The
         * absorbed channels are then removed by identity, since Channel does not override equals.
         */
        void apply() {
            if (fine.isEmpty()) return;
            Channel coarse = ref.channel;
            // fine has at most two entries, so base is 256 or 65536.
            long base = 1L << (fine.size() * 8);
            List<Range> widened = new ArrayList<>();
            for (Range range : coarse.functions) widened.add(range.widen(base));
            coarse.functions = widened;
            coarse.offsets = offsets;
            coarse.value = value;
            ref.mode.channels.removeAll(fine);
        }
    }

    /**
     * A parsed mode; footprint is 1–512, channels are sorted by first address after parse, and
     * reserved holds sorted addresses.
     */
    static final class Mode {
        final String name;
        final int footprint;
        final List<Channel> channels = new ArrayList<>();
        final SortedSet<Integer> reserved = new TreeSet<>();

        Mode(String name, int footprint) {
            this.name = name; this.footprint = footprint;
        }
    }

    /**
     * Fields marked final come from the JSON. offsets and functions change through
     * Resolution.apply, owner through restoreReview, and attribute, confirmed, remember and value
     * through review calls.
     */
    static final class Channel {
        final String label;
        final String page;
        final String evidence;
        /**
         * The attribute text as given in the JSON, or empty; it is part of the group key.
         */
        final String proposed;
        int[] offsets;
        List<String> owner;
        List<Range> functions;
        final String suggestion;
        /**
         * Fixed at parse time; recall checks it instead of confirmed.
         */
        final boolean uncertain;
        String attribute;
        boolean confirmed;
        boolean remember;
        Long value;
        /**
         * The parsed default, kept for the evidence even after value is edited or filled with
         * zero.
         */
        final Long manualDefault;

        Channel(String label, String page, String evidence, String proposed, int[] offsets,
                List<String> owner,
                List<Range> functions, String suggestion, boolean uncertain, Long value) {
            this.label = label;
            this.page = page;
            this.evidence = evidence;
            this.proposed = proposed;
            this.offsets = offsets;
            this.owner = owner;
            this.functions = functions;
            this.suggestion = suggestion;
            this.uncertain = uncertain;
            // Starts at the suggestion, which may be null.
            this.attribute = suggestion;
            // Certain channels start confirmed; uncertain ones wait for review.
            this.confirmed = !uncertain;
            this.value = value;
            this.manualDefault = value;
        }

        /**
         * build requires this for every channel.
         */
        boolean ready() { return confirmed && value != null; }

        /**
         * Example: "0–9  Closed\n10–255  Open  ·  Shutter", with sets indented by four spaces.
         * Used in the group key, so channels with different ranges never share a group.
         */
        String rangesText() {
            StringBuilder builder = new StringBuilder();
            for (Range range : functions) {
                builder.append(range.from).append('–').append(range.to).append("  ").append(range.name);
                if (!range.attribute.isEmpty()) builder.append("  ·  ").append(range.attribute);
                builder.append('\n');
                for (Range set : range.sets) {
                    builder.append("    ").append(set.from).append('–').append(set.to)
                        .append("  ").append(set.name).append('\n');
                }
            }
            // trim drops the final newline.
            return builder.toString().trim();
        }

        /**
         * Example: offsets {10, 11} give "10, 11".
         */
        String addresses() {
            StringJoiner joiner = new StringJoiner(", ");
            for (int offset : offsets) joiner.add(Integer.toString(offset));
            return joiner.toString();
        }
    }

    /**
     * from and to are inclusive. An empty attribute means the channel's attribute is used.
     * Physical endpoints are decimal text, or empty when not given.
     */
    private static final class Range {
        final long from;
        final long to;
        final String name;
        final String attribute;
        final String physicalFrom;
        final String physicalTo;
        final List<Range> sets;

        Range(long from, long to, String name, String attribute,
              String physicalFrom, String physicalTo,
              List<Range> sets) {
            this.from = from;
            this.to = to;
            this.name = name;
            this.attribute = attribute;
            this.physicalFrom = physicalFrom;
            this.physicalTo = physicalTo;
            this.sets = sets;
        }

        /**
         * Physical endpoints are kept as they are. Example with base 256: 10–255 becomes
         * 2560–65535.
         */
        Range widen(long base) {
            List<Range> childSets = new ArrayList<>();
            for (Range child : sets) childSets.add(child.widen(base));
            return new Range(from * base, (to + 1) * base - 1, name, attribute,
                physicalFrom, physicalTo, childSets);
        }
    }

    // Reads JSON with a nesting limit and rejects repeated fields.
    private static Object readJson(JsonReader reader, int depth) throws Exception {
        // Depth counts enclosing containers, so any value inside more than 16 nested arrays or
        // objects fails.
        if (depth > 16) throw fail("The JSON is nested too deeply.");
        switch (reader.peek()) {
            case BEGIN_OBJECT: {
                JSONObject object = new JSONObject();
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    // Checked while reading, before org.json could merge or overwrite a repeated
                    // key.
                    if (object.has(name)) throw fail("Repeated JSON field: " + name);
                    object.put(name, readJson(reader, depth + 1));
                }
                reader.endObject();
                return object;
            }
            case BEGIN_ARRAY: {
                JSONArray array = new JSONArray();
                reader.beginArray();
                while (reader.hasNext()) array.put(readJson(reader, depth + 1));
                reader.endArray();
                return array;
            }
            case STRING: return reader.nextString();
            case NUMBER: {
                // The literal text decides the type: a fraction or exponent gives a Double, which
                // integer later rejects, so 1.0 is not a whole number. Integers outside long range
                // throw NumberFormatException.
                String source = reader.nextString();
                if (source.indexOf('.') >= 0 || source.indexOf('e') >= 0
                    || source.indexOf('E') >= 0) {
                    return Double.parseDouble(source);
                }
                return Long.parseLong(source);
            }
            case BOOLEAN: return reader.nextBoolean();
            // JSONObject.NULL lets isNull treat explicit nulls like absent keys.
            case NULL: reader.nextNull(); return JSONObject.NULL;
            default: throw fail("Paste one JSON object from the extraction prompt.");
        }
    }

    /**
     * address must lie within 0..footprint; callers check the range first.
     */
    private static void occupy(boolean[] used, int address) {
        if (used[address]) {
            throw fail("DMX address " + address + " is assigned more than once.");
        }
        used[address] = true;
    }

    /**
     * Rejects unknown keys only; required keys are enforced by the getters that read them.
     */
    private static void keys(JSONObject object, String allowedList) throws Exception {
        List<String> allowed = Arrays.asList(allowedList.split(" "));
        @SuppressWarnings("unchecked")
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!allowed.contains(key)) throw fail("Unsupported field: " + key);
        }
    }

    /**
     * An optional key that is absent or null gives an empty array; a required key that is missing
     * makes org.json throw.
     */
    private static JSONArray array(JSONObject object, String key, boolean required)
        throws Exception {
        if (!required && object.isNull(key)) return new JSONArray();
        return object.getJSONArray(key);
    }

    /**
     * A numeric page must be 1–100000 and becomes decimal text; a text page is validated as a
     * string.
     */
    private static String page(JSONObject object) throws Exception {
        if (object.isNull("page")) return "";
        Object value = object.get("page");
        return value instanceof Number
            ? Long.toString(integer(value, "Page", 1, 100000))
            : string(value, "Page");
    }

    private static String string(JSONObject object, String key, boolean required)
        throws Exception {
        // Absent or null gives an empty string, but an explicit blank string still fails in the
        // check below.
        if (!required && object.isNull(key)) return "";
        return string(object.get(key), key);
    }

    private static String string(Object value, String name) {
        if (!(value instanceof String)) throw fail(name + " must be text.");
        String result = ((String) value).trim();
        // The length is counted in UTF-16 units after trimming. Control characters other than
        // newline, carriage return and tab are rejected.
        if (result.isEmpty() || result.length() > 1000
            || result.codePoints().anyMatch(
                c -> c < 0x20 && c != '\n' && c != '\r' && c != '\t')) {
            throw fail(name + " must contain 1–1000 valid characters.");
        }
        return result;
    }

    private static long integer(JSONObject object, String key, long min, long max)
        throws Exception {
        return integer(object.get(key), key, min, max);
    }

    private static long integer(Object value, String name, long min, long max) {
        // Only Integer and Long pass, so Double values from readJson fail with the same range
        // message.
        if (!(value instanceof Integer || value instanceof Long)) {
            throw fail(name + " must be a whole number from " + min + " to " + max + ".");
        }
        long result = ((Number) value).longValue();
        if (result < min || result > max) {
            throw fail(name + " must be a whole number from " + min + " to " + max + ".");
        }
        return result;
    }

    /**
     * Strings are rejected even if they hold a number. Example: 2.5 gives "2.5", and 1e3 parses as
     * a Double and gives "1000.0".
     */
    private static String decimal(JSONObject object, String key) throws Exception {
        if (object.isNull(key)) return "";
        Object value = object.get(key);
        if (!(value instanceof Number)) {
            throw fail(key + " must be numeric.");
        }
        // Validate with the shared decimal checks.
        BuilderChannelValues.decimal(value.toString(), key);
        return value.toString();
    }

    /**
     * Background CTC names become "ctc", which finds a settable attribute only if one normalizes
     * to that key.
     */
    private static String attributeKey(String value) {
        String normalized = normalize(GdtfImport.attribute(value));
        // Background CTC names map to the CTC attribute.
        return DmxManualAttributes.backgroundCtc(normalized) ? "ctc" : normalized;
    }

    /**
     * Example: "  Warm   White " becomes "warm white". Locale.ROOT keeps lowercasing independent
     * of the device language.
     */
    private static String normalize(String value) {
        return value.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
    }

    /**
     * Returns the exception instead of throwing it, so callers write throw fail(…) and the
     * compiler sees every path end. It is unchecked, so parse errors need no throws clause.
     */
    private static IllegalArgumentException fail(String message) {
        return new IllegalArgumentException(message);
    }
}
