/*
 * Simulates a fixture's DMX output from bench inputs. The constructor indexes channels by id and
 * identity, records each channel's default value and the highest address, and groups relations by
 * follower. set() and reset() change the stored inputs. calculate() evaluates every channel
 * recursively, so ModeMaster and relation masters are resolved before the channels that depend on
 * them. It then writes each channel's bytes into an address map and flags overlaps. Results are
 * memoised per Snapshot, while resolved ModeMaster references stay cached for the life of the
 * object.
 */
package com.welritia.app;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import com.welritia.app.DmxBench.Channel;
import com.welritia.app.DmxBench.Logical;
import com.welritia.app.DmxBench.Range;

final class DmxBenchOutput {
    /**
     * Insertion order fixes the evaluation order and decides which channel's byte stays in an
     * overlapping address, because the last channel written wins.
     */
    final Map<String, Channel> channels = new LinkedHashMap<>();
    /**
     * Holds 0 for a channel whose readout fails or has no initial function.
     */
    private final Map<String, Long> defaults = new HashMap<>();
    private final Map<String, Long> inputs = new HashMap<>();
    private final Map<String, List<Relation>> incoming = new HashMap<>();
    private final Map<String, List<Channel>> identities = new HashMap<>();
    /**
     * Keyed by origin node and target; unresolved lookups are cached as null too.
     */
    private final Map<String, Reference> references = new HashMap<>();
    /**
     * The highest address used by any channel, or 0 when there are none.
     */
    final int footprint;

    DmxBenchOutput(JSONObject fixture, List<Channel> fixtureChannels) throws Exception {
        int maximum = 0;
        for (Channel channel : fixtureChannels) {
            channels.put(channel.id, channel);
            identities.computeIfAbsent(channel.identity, key -> new ArrayList<>()).add(channel);
            Long value = null;
            // A failing readout only loses its default here; evaluate later reports the same
            // failure as an issue.
            try { value = channel.readout().defaultValue; } catch (Exception ignored) {}
            defaults.put(channel.id, value == null ? 0L : value);
            for (int address : channel.addresses) maximum = Math.max(maximum, address);
        }
        footprint = maximum;
        for (JSONObject item : FixtureProject.objects(fixture.getJSONArray("relations"))) {
            Relation relation = new Relation(item);
            incoming.computeIfAbsent(relation.follower, key -> new ArrayList<>()).add(relation);
        }
    }

    void set(String channelId, long value) {
        Channel channel = channels.get(channelId);
        // Values from 0 to the channel maximum, both inclusive, are accepted.
        if (channel == null || value < 0L || value > channel.maximum) {
            throw new IllegalArgumentException("Invalid bench value");
        }
        inputs.put(channelId, value);
    }

    void reset() { inputs.clear(); }

    Snapshot calculate() {
        Snapshot snapshot = new Snapshot();
        // Each top-level call starts a fresh chain. Channels already evaluated as dependencies
        // come straight from snapshot.results.
        for (Channel channel : channels.values()) evaluate(channel, snapshot, new HashSet<>());
        for (Channel channel : channels.values()) {
            Result result = snapshot.results.get(channel.id);
            for (int index = 0; index < channel.addresses.length; index++) {
                int address = channel.addresses[index];
                // A null output gives a byte with a null value. Both channels that share an
                // address are flagged, and the later one's byte remains.
                ByteValue previous = snapshot.bytes.put(address, new ByteValue(address, index, channel, result.output));
                if (previous != null) {
                    snapshot.conflicts.add(address);
                    snapshot.results.get(channel.id).issues.add("Overlapping DMX address: " + address);
                    snapshot.results.get(previous.channel.id).issues.add("Overlapping DMX address: " + address);
                }
            }
        }
        return snapshot;
    }

    private Result evaluate(Channel channel, Snapshot snapshot, Set<String> active) {
        Result existing = snapshot.results.get(channel.id);
        if (existing != null) return existing;
        // An input set through set() overrides the channel default.
        Result result = new Result(inputs.getOrDefault(channel.id, defaults.get(channel.id)));
        // active holds the chain now being evaluated. Revisiting a channel, or going 128 deep,
        // returns a result with a null output that is not stored. The caller then reports an
        // unresolved master.
        if (active.size() >= 128 || !active.add(channel.id)) {
            result.issues.add("Cyclic or excessively deep dependency");
            return result;
        }
        try {
            for (Logical logical : channel.readout().logicals) {
                List<Range> enabled = new ArrayList<>();
                for (Range range : logical.functions) {
                    if (enabled(channel, range, result, snapshot, active)) enabled.add(range);
                }
                // The list is copied because DmxBench.active returns a view of enabled.
                result.functions.put(logical, new ArrayList<>(DmxBench.active(enabled, result.input)));
            }
            double value = result.input;
            List<Relation> incomingRelations = incoming.getOrDefault(channel.id, Collections.emptyList());
            List<Relation> applicable = new ArrayList<>();
            // A relation applies only when its tail path names a function that is active at this
            // channel's input.
            for (Relation relation : incomingRelations) if (activeFunction(result, relation.path) != null) applicable.add(relation);
            // Any issue leaves the output null (see below). So combining several relations that
            // include a non-Multiply one yields no output.
            if (applicable.size() > 1 && applicable.stream().anyMatch(item -> !"Multiply".equals(item.type))) {
                result.issues.add("Combined Override relations need console verification");
            }
            for (Relation relation : applicable) {
                Channel master = channels.get(relation.master);
                if (master == null) { result.issues.add("Missing relation master"); continue; }
                result.dependencies.add(master.id);
                // Dependencies are transitive because the master's own list is merged in.
                Result masterResult = evaluate(master, snapshot, active);
                result.dependencies.addAll(masterResult.dependencies);
                if (masterResult.output == null) {
                    result.issues.add("Unresolved relation master: " + master.attribute);
                    continue;
                }
                Range follower = activeFunction(result, relation.path);
                // The relation is refused if any active function of the master carries a
                // DMXProfile.
                boolean profiled = masterResult.functions.values().stream().flatMap(Collection::stream)
                        .anyMatch(range -> !range.profile.isEmpty());
                if (!follower.profile.isEmpty() || profiled) {
                    result.issues.add("DMXProfile relation needs console verification");
                    continue;
                }
                Logical logical = owningLogical(result, follower);
                List<Range> functions;
                try { functions = eligibleRanges(result, logical, channel, snapshot, active); }
                catch (Exception ignored) { result.issues.add("Could not resolve channel dependencies"); break; }
                // Relations apply in list order, each acting on the value left by the previous
                // one. Example: follower starts at 100, value is 200, master is 127 of 255 (about
                // 0.498), and end is 199. Multiply gives 100 + 100*0.498 = 149.8, which rounds to
                // 150. Override gives 100 + 99*0.498 = 149.3, which rounds to 149.
                long end = DmxBench.end(functions, follower, channel.maximum);
                double masterValue = (double) masterResult.output / master.maximum;
                if ("Multiply".equals(relation.type)) value = follower.from + (value - follower.from) * masterValue;
                else if ("Override".equals(relation.type)) value = follower.from + (end - follower.from) * masterValue;
                else result.issues.add("Unsupported relation: " + relation.type);
            }
            if (result.issues.isEmpty()) {
                // The value is rounded and clamped to the range 0 to the channel maximum, and is
                // only set when no issue was recorded.
                result.output = Math.max(0L, Math.min(channel.maximum, Math.round(value)));
            }
        } catch (Exception exception) {
            result.issues.add("Could not resolve channel dependencies");
        } finally {
            // Removing the id on every exit lets sibling branches evaluate the same channel later
            // without a false cycle report.
            active.remove(channel.id);
        }
        // Results with issues are stored too, so later lookups reuse them instead of
        // re-evaluating.
        snapshot.results.put(channel.id, result);
        return result;
    }

    private boolean enabled(Channel channel, Range range, Result result, Snapshot snapshot, Set<String> active) throws Exception {
        // Without a ModeMaster, a function is always enabled.
        if (range.master.isEmpty()) return true;
        Reference reference = resolve(channel, range.master);
        if (reference == null) { result.issues.add("Ambiguous or missing ModeMaster: " + range.master); return false; }
        result.dependencies.add(reference.channel.id);
        Result master = evaluate(reference.channel, snapshot, active);
        result.dependencies.addAll(master.dependencies);
        if (master.output == null) { result.issues.add("Unresolved ModeMaster: " + range.master); return false; }
        // A ModeMaster with a suffix also requires that path to be among the master's active
        // functions.
        if (!reference.path.isEmpty() && activeFunction(master, reference.path) == null) return false;
        int bytes = Math.max(1, reference.channel.addresses.length);
        // Mode bounds are parsed at the master's byte width. An empty ModeTo becomes 0, so only a
        // master output of 0 passes.
        long from = range.modeFrom.isEmpty() ? 0L : FixtureProject.nativeValue(range.modeFrom, bytes);
        long to = range.modeTo.isEmpty() ? 0L : FixtureProject.nativeValue(range.modeTo, bytes);
        return master.output >= from && master.output <= to;
    }

    /**
     * Picks the longest identity equal to the target or followed by "." in it. It prefers a single
     * match on the origin's node, then a single match overall, and otherwise returns null.
     * Example: the target "X_Pan.Pan.Pan 1" with identity "X_Pan" resolves with the path "Pan.Pan
     * 1".
     */
    private Reference resolve(Channel origin, String target) {
        String cacheKey = origin.node + "\n" + target;
        if (references.containsKey(cacheKey)) return references.get(cacheKey);
        String identity = "";
        for (String candidate : identities.keySet()) {
            if ((target.equals(candidate) || target.startsWith(candidate + ".")) && candidate.length() > identity.length()) {
                identity = candidate;
            }
        }
        List<Channel> matches = identities.getOrDefault(identity, Collections.emptyList());
        List<Channel> sameNode = new ArrayList<>();
        for (Channel channel : matches) if (channel.node.equals(origin.node)) sameNode.add(channel);
        Channel selected = sameNode.size() == 1 ? sameNode.get(0) : matches.size() == 1 ? matches.get(0) : null;
        Reference reference = selected == null ? null : new Reference(selected,
                target.length() == identity.length() ? "" : target.substring(identity.length() + 1));
        references.put(cacheKey, reference);
        return reference;
    }

    List<Range> eligibleRanges(Result result, Logical logical, Channel channel, Snapshot snapshot, Set<String> active) throws Exception {
        List<Range> ranges = new ArrayList<>();
        for (Range range : logical.functions) {
            if (enabled(channel, range, result, snapshot, active)) ranges.add(range);
        }
        return ranges;
    }

    /**
     * Runs against the stored result with a fresh chain, so issues found here are added to that
     * stored result. Any exception gives an empty list.
     */
    List<Range> eligibleRanges(Channel channel, Logical logical, Snapshot snapshot) {
        try { return eligibleRanges(snapshot.results.get(channel.id), logical, channel, snapshot, new HashSet<>()); }
        catch (Exception ignored) { return Collections.emptyList(); }
    }

    private static Range activeFunction(Result result, String path) {
        for (List<Range> ranges : result.functions.values()) for (Range range : ranges) if (range.path.equals(path)) return range;
        return null;
    }

    /**
     * Matches by contains on Range, which defines no equals, so the exact Range object must be
     * present. The exception reaches the outer catch in evaluate.
     */
    private static Logical owningLogical(Result result, Range function) {
        for (Map.Entry<Logical, List<Range>> entry : result.functions.entrySet()) if (entry.getValue().contains(function)) return entry.getKey();
        throw new IllegalArgumentException("Missing relation follower function");
    }

    private static final class Reference {
        final Channel channel;
        final String path;
        Reference(Channel channel, String path) { this.channel = channel; this.path = path; }
    }

    private static final class Relation {
        final String master, follower, path, type;
        Relation(JSONObject json) throws Exception {
            master = json.getString("master");
            follower = json.getString("follower");
            path = json.getString("tail");
            // Relations without a Type attribute count as Multiply.
            type = json.getJSONObject("attrs").optString("Type", "Multiply");
        }
    }

    static final class Snapshot {
        final Map<String, Result> results = new LinkedHashMap<>();
        final Map<Integer, ByteValue> bytes = new LinkedHashMap<>();
        final Set<Integer> conflicts = new HashSet<>();
    }

    static final class Result {
        final long input;
        /**
         * Null whenever any issue was recorded.
         */
        Long output;
        final Map<Logical, List<Range>> functions = new LinkedHashMap<>();
        final Set<String> dependencies = new LinkedHashSet<>();
        final Set<String> issues = new LinkedHashSet<>();
        Result(long input) { this.input = input; }
    }

    static final class ByteValue {
        final int address, index;
        final Channel channel;
        /**
         * Null when the channel had no output.
         */
        final Integer value;
        ByteValue(int address, int index, Channel channel, Long output) {
            this.address = address;
            this.index = index;
            this.channel = channel;
            this.value = output == null ? null : channel.byteValue(output, index);
        }
    }
}
