/*
 * Works out fixture count, power and DMX slot totals for a show's rig: overall, per zone and per
 * fixture. load looks up each distinct fixture id in the rig once, builds a FixtureData from its
 * Specs and modes, and passes that map to summarize. summarize adds each row's quantity into Total
 * objects. Totals keep known sums apart from counts of units whose power or mode is unknown, so
 * missing data is never read as zero.
 */
package com.welritia.app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Calculates exact totals and state without treating missing values as zero. */
final class EquipmentTotals {
    /**
     * Null watts or channels means the value is unknown; a null FixtureData in the map means the
     * fixture is not in the library.
     */
    static final class FixtureData {
        final String name;
        final Double watts;
        final Integer channels;
        FixtureData(String n, Double w, Integer c) { name = n; watts = w; channels = c; }
    }
    static final class Total {
        long quantity, dmx, missingMode, missingPower;
        double watts;
        /**
         * Units with unknown data go to missingPower or missingMode instead, and channels are
         * widened to long before multiplying. Example: 4 units at 575 W and 12 channels add 2300 W
         * and 48 slots, while 2 unknown units add 2 to both missing counts.
         */
        void add(int quantity, FixtureData fixture) {
            this.quantity += quantity;
            if (fixture == null || fixture.watts == null) missingPower += quantity;
            else watts += fixture.watts * quantity;
            if (fixture == null || fixture.channels == null) missingMode += quantity;
            else dmx += fixture.channels.longValue() * quantity;
        }
        /**
         * Watts are shown as kW with two decimals, so 2300 W reads 2.30 kW.
         */
        String text() { return quantity + " fixtures · " + number(watts / 1000) + " kW" +
                    (missingPower > 0 ? " + " + missingPower + " unknown" : "") + "\n" +
                    dmx + " DMX slots" + (missingMode > 0 ? " + " + missingMode + " need a mode" : "");
        }
    }
    static final class Result {
        /**
         * Insertion-ordered maps keep zones and fixtures in the order their first rig row appears.
         */
        final Total all = new Total(); final Map<String, Total> zones = new LinkedHashMap<>(); final Map<String, Total> models = new LinkedHashMap<>();
    }
    static Result summarize(JSONObject show, Map<String, FixtureData> data) throws Exception {
        Result result = new Result(); JSONArray rig = ShowStore.rows(show, "rig");
        Map<String, Total> fixtureTotals = new LinkedHashMap<>(); Map<String, String> fixtureNames = new LinkedHashMap<>();
        for (int i = 0; i < rig.length(); i++) {
            JSONObject row = rig.getJSONObject(i); int quantity = row.optInt("quantity");
            // optInt gives 0 for a missing quantity, so such a row also fails, and the whole
            // summary is abandoned.
            if (quantity < 1 || quantity > 9_999) throw new IllegalArgumentException("Invalid equipment quantity");
            String id = row.optString("fixture"), zone = ShowEquipment.clean(row.optString("location"));
            if (zone.isEmpty()) zone = "No zone";
            FixtureData fixture = data.get(id); String name = fixture == null ? row.optString("name", "Unknown fixture") : fixture.name;
            // Rows with no fixture link get a key from their row id or index, so each stays a
            // separate total instead of merging under the empty id.
            if (id.isEmpty()) id = "entry:" + row.optString("id", String.valueOf(i));
            fixtureNames.put(id, name); result.all.add(quantity, fixture);
            result.zones.computeIfAbsent(zone, key -> new Total()).add(quantity, fixture);
            fixtureTotals.computeIfAbsent(id, key -> new Total()).add(quantity, fixture);
        }
        for (Map.Entry<String, Total> entry : fixtureTotals.entrySet()) {
            String name = fixtureNames.get(entry.getKey());
            // Two ids with the same display name would share one map key, so the later one gets
            // its id appended.
            if (result.models.containsKey(name)) name += " [" + entry.getKey() + "]";
            result.models.put(name, entry.getValue());
        }
        return result;
    }
    static Result load(LibraryDb db, JSONObject show) throws Exception {
        Map<String, FixtureData> map = new HashMap<>(); JSONArray rig = ShowStore.rows(show, "rig");
        // Checked on every row, so a cancelled background run stops between library queries.
        for (int i = 0; i < rig.length(); i++) { if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            String id = rig.getJSONObject(i).optString("fixture"); if (map.containsKey(id)) continue;
            // Unknown ids are stored as null, so later rows with the same id skip the lookup and
            // count as unknown.
            LibraryDb.Fixture f = db.fixture(id); if (f == null) { map.put(id, null); continue; }
            FixtureChartData.Snapshot s = new FixtureChartData(db).load(id); Integer channels = null;
            List<Integer> footprints = new ArrayList<>();
            // Footprints come from the project's modes when a project exists. Otherwise they come
            // from the library mode references (the larger of expected and counted channels), and
            // only when there is no source. Any failure empties the list, so the mode stays
            // unknown.
            try { if (!s.project.isEmpty()) { FixtureProject p = new FixtureProject(new JSONObject(s.project));
                        for (JSONObject mode : FixtureProject.objects(p.modes())) footprints.add(p.footprint(mode)); }
                    else if (s.source == null) for (LibraryDb.DmxMode mode : s.references)
                        footprints.add(Math.max(mode.expectedChannels, mode.channelCount)); } catch (Exception ignored) { footprints.clear(); }
            // A channel count is kept only when all footprints are equal and positive: modes of 8
            // and 8 give 8, modes of 8 and 16 give none.
            if (!footprints.isEmpty() && footprints.get(0) > 0 && new HashSet<>(footprints).size() == 1) channels = footprints.get(0);
            map.put(id, new FixtureData((f.maker + " " + f.name).trim(), power(db.specs(id)), channels)); }
        return summarize(show, map);
    }
    static Double power(List<LibraryDb.FixtureSpec> specs) {
        Double watts = null; boolean found = false;
        // Every power_consumption spec must parse and agree within 0.01 W. One bad or conflicting
        // value, or no such spec at all, yields null. Example: "1,2 kW" becomes 1200.0.
        for (LibraryDb.FixtureSpec spec : specs) if (SpecificationImport.key(spec.name).equals("power_consumption")) {
            Matcher match = Pattern.compile("^\\s*([0-9]+(?:[.,][0-9]+)?)\\s*(kW|W|кВт|Вт)\\s*$",
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(spec.value);
            if (!match.matches()) return null;
            double value = Double.parseDouble(match.group(1).replace(',', '.')) * (match.group(2).toLowerCase(Locale.ROOT).startsWith("k") || match.group(2).toLowerCase(Locale.ROOT).startsWith("к") ? 1_000 : 1);
            if (!Double.isFinite(value) || value <= 0) return null;
            if (found && Math.abs(watts - value) > .01) return null;
            watts = value; found = true;
        }
        return watts;
    }
    /**
     * Locale.ROOT keeps the decimal separator a dot whatever the device language.
     */
    private static String number(double value) { return String.format(Locale.ROOT, "%.2f", value); }
}
