/*
 * Loads a photometry JSON document describing a fixture and one or more beam profiles, checking
 * every field as the object is built. The constructor checks size, format tag and version, and
 * reads the fixture's names. It then builds each Profile from a copy of its JSON, filling in the
 * root-level zoom_range when the profile has none. Profile reconciles the absolute peak from
 * several inputs and derives a model 50% beam angle. Its intensity method is what the layout
 * calculations call with an off-axis angle and the current zoom. The static text, number and
 * optional helpers do the field checks and report failures as IllegalArgumentException.
 */
package com.welritia.app;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FohPhotometry {

    /**
     * The limit applies to the UTF-8 encoded size, so text with multibyte characters reaches it
     * with fewer characters.
     */
    static final int MAX_BYTES = 1024 * 1024;
    final String raw;
    final String manufacturer;
    final String model;
    final String document;
    final List<Profile> profiles = new ArrayList<>();

    FohPhotometry(String raw) throws JSONException {
        if (raw.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) {
            throw bad("Photometry JSON exceeds 1 MB");
        }
        this.raw = raw;
        JSONObject root = new JSONObject(raw);
        if (!"lighting-assistant-photometry".equals(root.getString("format"))
                || root.getInt("version") != 1) {
            throw bad("Unsupported photometry format");
        }
        manufacturer = text(root, "manufacturer", 200, true);
        model = text(root, "model", 200, true);
        document = text(root, "document", 2000, true);
        JSONArray array = root.getJSONArray("profiles");
        if (array.length() < 1 || array.length() > 32) {
            throw bad("Use 1–32 profiles");
        }
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            // Copying through toString lets the inherited zoom_range be added without changing the
            // entry inside the root document's array.
            JSONObject json = new JSONObject(array.getJSONObject(i).toString());
            if (!json.has("zoom_range") && root.has("zoom_range")
                    && !root.isNull("zoom_range")) {
                json.put("zoom_range", root.getJSONObject("zoom_range"));
            }
            Profile profile = new Profile(json);
            // Names are compared lower-cased, so "Wide" and "wide" count as duplicates.
            if (!seen.add(profile.name.toLowerCase(Locale.ROOT))) {
                throw bad("Duplicate profile name");
            }
            profiles.add(profile);
        }
    }

    /**
     * Compares normalized strings, so "Spot-Lite 2" matches "spot lite2".
     */
    boolean matches(String maker, String fixture) {
        return normalize(model).equals(normalize(fixture))
                && normalize(manufacturer).equals(normalize(maker));
    }

    private static String normalize(String value) {
        return value.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]", "");
    }

    /**
     * A missing key or JSON null gives an empty string for optional keys and an error for required
     * ones. Non-string values are rejected rather than converted. The value is trimmed before the
     * length and emptiness checks.
     */
    static String text(JSONObject json, String key, int max, boolean required)
            throws JSONException {
        Object value = json.opt(key);
        if (value == null || value == JSONObject.NULL) {
            if (!required) return "";
            throw bad("Missing " + key);
        }
        if (!(value instanceof String)) throw bad("Invalid " + key);
        String result = ((String) value).trim();
        if (result.length() > max || (required && result.isEmpty())) {
            throw bad("Check " + key);
        }
        return result;
    }

    /**
     * The range is open at low and closed at high, so low itself is rejected; callers pass -1e-10
     * where zero must be allowed. A missing key makes json.get throw JSONException.
     */
    static double number(JSONObject json, String key, double low, double high)
            throws JSONException {
        Object value = json.get(key);
        if (!(value instanceof Number)) throw bad("Use a number for " + key);
        double result = ((Number) value).doubleValue();
        if (!Double.isFinite(result) || result <= low || result > high) {
            throw bad("Invalid " + key);
        }
        return result;
    }

    /**
     * Returns null rather than a default when the key is absent or JSON null, so callers can tell
     * "not given" apart from any number.
     */
    static Double optional(JSONObject json, String key, double low, double high)
            throws JSONException {
        return json.has(key) && !json.isNull(key)
                ? number(json, key, low, high) : null;
    }

    private static IllegalArgumentException bad(String message) {
        return new IllegalArgumentException(message);
    }

    /**
     * Holds one validated beam profile. peak is taken from a distribution's on-axis candela, else
     * from peak_candela or centre lux readings, and each of these is cross-checked against the
     * others within 12%. modelBeam is the full 50% beam angle used by zoom scaling and by the
     * Gaussian fallback.
     */
    static final class Profile {
        final JSONObject json;
        final String name;
        final String source;
        final String conditions;
        final String quality;
        final String symmetry;
        final Double beam;
        final Double field;
        final Double reference;
        final String definition;
        final boolean manualReference;
        final double[] angles;
        final double[] candela;
        final Double peak;
        final Double modelBeam;

        Profile(JSONObject input) throws JSONException {
            json = new JSONObject(input.toString());
            name = text(input, "name", 120, true);
            source = text(input, "source", 2000, true);
            conditions = text(input, "conditions", 1000, true);
            quality = text(input, "quality", 30, true);
            if (!Arrays.asList("manufacturer_table", "plot_estimate", "measured")
                    .contains(quality)) {
                throw bad("Unknown data quality");
            }
            symmetry = text(input, "symmetry", 40, true);
            if (!Arrays.asList("rotational", "assumed_rotational", "unknown")
                    .contains(symmetry)) {
                throw bad("Unknown symmetry");
            }
            beam = optional(input, "beam_angle_deg", 0, 170);
            field = optional(input, "field_angle_deg", 0, 179);
            if (beam != null && field != null && field <= beam) {
                throw bad("Field angle must exceed beam angle");
            }
            reference = optional(input, "reference_angle_deg", 0, 170);
            definition = input.optString("angle_definition", "unspecified");
            if (!Arrays.asList("beam_50", "field_10", "unspecified").contains(definition)) {
                throw bad("Unknown angle definition");
            }
            manualReference = input.optBoolean("_manual_reference");
            if (input.has("zoom_range") && !input.isNull("zoom_range")) {
                // The zoom_range object is only passed to FohZoomLimits.structured for checking;
                // its result is not kept here.
                FohZoomLimits.structured(input.getJSONObject("zoom_range"), null);
            }
            Double measuredPeak = optional(input, "peak_candela", 0, 1_000_000_000_000d);
            if (input.has("readings") && !input.isNull("readings")
                    && !(input.get("readings") instanceof JSONArray)) {
                throw bad("Readings must be an array");
            }
            JSONArray readings = input.optJSONArray("readings");
            if (readings != null) {
                if (readings.length() > 100) throw bad("Too many readings");
                Double derived = null;
                for (int i = 0; i < readings.length(); i++) {
                    JSONObject reading = readings.getJSONObject(i);
                    double distance = number(reading, "distance_m", 0, 10000);
                    double lux = number(reading, "lux", 0, 1_000_000_000d);
                    // By the inverse-square law, centre lux times distance squared gives candela:
                    // 25 lux at 20 m is 10000 cd.
                    double candela = lux * (distance * distance);
                    if (derived == null) derived = candela;
                    else if (Math.abs(derived - candela) / Math.max(derived, candela) > 0.12) {
                        throw bad("Centre readings disagree. "
                                + "Separate measurement conditions into different profiles.");
                    }
                    if (measuredPeak != null
                            && Math.abs(measuredPeak - candela) / Math.max(measuredPeak, candela) > 0.12) {
                        throw bad("Lux reading and peak candela disagree");
                    }
                    // With no stated peak, the first reading becomes the peak, so later readings
                    // are also checked against it.
                    if (measuredPeak == null) measuredPeak = candela;
                }
            }
            if (input.has("distribution") && !input.isNull("distribution")
                    && !(input.get("distribution") instanceof JSONArray)) {
                throw bad("Distribution must be an array");
            }
            JSONArray table = input.optJSONArray("distribution");
            int count = table == null ? 0 : table.length();
            if (count > 361) throw bad("Too many distribution samples");
            angles = new double[count];
            candela = new double[count];
            for (int i = 0; i < count; i++) {
                JSONObject sample = table.getJSONObject(i);
                // The lower bound sits just below zero so that number accepts 0, since number
                // excludes its lower bound; tiny negatives that still pass are caught just below.
                angles[i] = number(sample, "angle_deg", -1e-10, 180);
                candela[i] = number(sample, "candela", -1e-10, 1_000_000_000_000d);
                if (angles[i] < 0 || candela[i] < 0) {
                    throw bad("Distribution values cannot be negative");
                }
                if (i > 0 && angles[i] <= angles[i - 1]) {
                    throw bad("Distribution angles must be strictly increasing");
                }
            }
            if (count > 0) {
                // Interpolation and scaling need a positive on-axis value at 0° and at least one
                // off-axis point.
                if (count < 2 || angles[0] != 0 || candela[0] <= 0) {
                    throw bad("Distribution requires an on-axis sample and at least one off-axis sample");
                }
                if (measuredPeak != null
                        && Math.abs(measuredPeak - candela[0]) / Math.max(measuredPeak, candela[0]) > 0.12) {
                    throw bad("Distribution centre and peak disagree");
                }
                // Once it has agreed with any stated or reading-based peak, the table's on-axis
                // candela replaces that peak.
                measuredPeak = candela[0];
            }
            peak = measuredPeak;
            // A 10% field angle is converted to the equivalent 50% beam of a Gaussian profile.
            Double estimatedBeam;
            // modelBeam is chosen in this order: a manual reference, the stated 50% beam, the
            // half-intensity crossing in the distribution, a stated reference, and finally the 10%
            // field angle. Field-type angles are multiplied by sqrt(ln 2 / ln 10), about 0.549, so
            // a 40° field gives a beam of about 21.9°.
            if (manualReference && reference != null) {
                estimatedBeam = definition.equals("field_10")
                        ? reference * Math.sqrt(Math.log(2) / Math.log(10)) : reference;
            } else {
                estimatedBeam = beam;
            }
            if (estimatedBeam == null && count > 1) {
                for (int i = 1; i < count; i++) {
                    // Finds the first pair of samples straddling half the on-axis candela and
                    // interpolates linearly between them. The result is doubled because table
                    // angles are measured from the axis. For 1000 cd at 0°, 800 at 10° and 400 at
                    // 20°, the fraction is (500 - 800) / (400 - 800) = 0.75, so the beam is 2 ×
                    // 17.5 = 35°.
                    if (candela[i] <= candela[0] * 0.5 && candela[i - 1] > candela[0] * 0.5) {
                        double fraction = (candela[0] * 0.5 - candela[i - 1])
                                / (candela[i] - candela[i - 1]);
                        estimatedBeam = 2 * (angles[i - 1]
                                + fraction * (angles[i] - angles[i - 1]));
                        break;
                    }
                }
            }
            if (estimatedBeam == null && reference != null) {
                estimatedBeam = definition.equals("field_10")
                        ? reference * Math.sqrt(Math.log(2) / Math.log(10)) : reference;
            }
            if (estimatedBeam == null && field != null) {
                estimatedBeam = field * Math.sqrt(Math.log(2) / Math.log(10));
            }
            modelBeam = estimatedBeam;
        }

        /**
         * The constructor accepts either no table or at least two samples, so this is true exactly
         * when a distribution was given.
         */
        boolean sampled() { return angles.length > 1; }

        boolean calculable() { return missing().isEmpty(); }

        /**
         * Returns the first reason, checked in this order, why the profile cannot give absolute
         * intensity; an empty string means calculable. Without a table the model needs modelBeam.
         */
        String missing() {
            if (peak == null) return "Missing absolute output";
            if (symmetry.equals("unknown")) return "Unknown beam symmetry";
            if (!sampled() && modelBeam == null) return "Missing reference angle";
            return "";
        }

        /**
         * A profile is exact only when it is a measured or manufacturer table of a rotational beam
         * with no manual reference, used at a zoom within 0.001° of modelBeam.
         */
        boolean approximate(double zoom) {
            return manualReference || !sampled() || !symmetry.equals("rotational")
                    || quality.equals("plot_estimate")
                    || (modelBeam != null && Math.abs(zoom - modelBeam) > 0.001);
        }

        String accuracy(double zoom) {
            if (!calculable()) return missing();
            // This flags the case where the only angle is a reference of unspecified threshold and
            // there is no table, because that reference is then used directly as the 50% beam.
            if (reference != null && beam == null
                    && definition.equals("unspecified") && !sampled()) {
                return "Approximate · cone treated as 50% beam";
            }
            return approximate(zoom) ? "Approximate radial model"
                    : "Manufacturer / measured radial distribution";
        }

        String referenceDescription() {
            if (manualReference) {
                return "Manual reference · " + reference + "° · " + angleLabel();
            }
            if (beam != null) return beam + "° · 50% beam";
            if (reference != null) return reference + "° · " + angleLabel();
            if (field != null) return field + "° · 10% field";
            return modelBeam == null ? "Reference angle not supplied"
                    : "50% beam inferred from radial samples";
        }

        private String angleLabel() {
            return definition.equals("beam_50") ? "50% beam"
                    : definition.equals("field_10") ? "10% field" : "unspecified threshold";
        }

        /**
         * Stretches the profile to the requested zoom by dividing the lookup angle by zoom /
         * modelBeam and the result by that ratio squared. With modelBeam 20 and zoom 40, an angle
         * of 30° reads the profile at 15° and returns a quarter of that candela. Without modelBeam
         * the scale is 1.
         */
        double intensity(double thetaDegrees, double zoom) {
            if (!calculable() || thetaDegrees >= 90) return 0;
            double scaleFactor = modelBeam == null ? 1 : zoom / modelBeam;
            double theta = thetaDegrees / scaleFactor;
            double intensityScale = scaleFactor * scaleFactor;
            if (sampled()) {
                // Past the last tabulated angle the beam gives nothing. Between samples, candela
                // is interpolated linearly, taking binarySearch's insertion point as the upper
                // neighbour.
                if (theta > angles[angles.length - 1]) return 0;
                int found = Arrays.binarySearch(angles, theta);
                if (found >= 0) return candela[found] / intensityScale;
                int high = -found - 1;
                if (high <= 0) return candela[0] / intensityScale;
                int low = high - 1;
                double fraction = (theta - angles[low]) / (angles[high] - angles[low]);
                return (candela[low] * (1 - fraction) + candela[high] * fraction)
                        / intensityScale;
            }
            // modelBeam is non-null here because calculable requires it when there is no table;
            // reference is half of it.
            double reference = modelBeam / 2;
            // When both beam and field are stated, intensity past half the beam falls log-linearly
            // from 50% of peak at beam/2 to 10% at field/2, and keeps the same slope beyond that.
            if (!manualReference && beam != null && field != null && theta > reference) {
                double fraction = (theta - reference) / (field / 2 - reference);
                return peak * Math.exp(Math.log(0.5)
                        + fraction * (Math.log(0.1) - Math.log(0.5))) / intensityScale;
            }
            // This Gaussian falloff gives exactly half the peak at theta = modelBeam / 2.
            return peak * Math.exp(-Math.log(2) * theta * theta
                    / (reference * reference)) / intensityScale;
        }
    }
}
