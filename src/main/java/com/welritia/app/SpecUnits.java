/*
 * Sorts fixture specification names into unit families, lists the units each family offers, and
 * splits, joins and converts value strings that carry a unit. kind decides which list units and
 * metric return, and index 0 of that list is the default metric unit. split separates a trailing
 * unit from a value and join puts the two back together. convert rescales each number inside a
 * value between two units of the same family, using factor or, for temperatures, going through
 * Kelvin. No instance state is kept; NAMES and ALL_UNITS are shared static tables.
 */
package com.welritia.app;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static members apart from the nested Value holder.
 */
final class SpecUnits {
    /**
     * Suggested specification names that the editor shows as chips; each goes through kind to a
     * unit family, and names that no rule matches, such as "Color system", get "none".
     */
    static final String[] NAMES = {
        "Weight",
        "Power consumption",
        "Light source",
        "LED type",
        "LED count",
        "LED power per emitter",
        "Source power",
        "Light output",
        "Illuminance",
        "Measurement distance",
        "Pan range",
        "Tilt range",
        "Zoom range",
        "Beam angle",
        "Field angle",
        "Color temperature",
        "CTO range",
        "CRI",
        "CRI R9",
        "TLCI",
        "TM-30 Rf",
        "TM-30 Rg",
        "Color system",
        "Color wheel",
        "Gobos / effects",
        "Gobo outer diameter",
        "Gobo image diameter",
        "Gobo thickness",
        "Lens diameter",
        "Strobe rate",
        "Dimmer resolution",
        "Control protocols",
        "Wireless control",
        "IP rating",
        "Dimensions",
        "Width",
        "Height",
        "Depth",
        "Power input",
        "Voltage",
        "Current",
        "Frequency",
        "Power factor",
        "DMX connectors",
        "Power connectors",
        "Cooling",
        "Fan modes",
        "Noise level",
        "Operating temperature",
        "Maximum ambient temperature",
        "Light source lifetime",
        "Mounting"
    };

    /**
     * Every unit symbol the app knows, with "" meaning no unit; this is the fallback list for
     * unrecognised names, and because "" comes first, metric of such a name is "".
     */
    static final String[] ALL_UNITS = {"", "°", "kg", "lb", "g", "W", "kW", "mm", "cm", "m", "in", "ft", "K", "°C", "°F", "lx", "lm", "V", "A", "mA", "Hz", "kHz", "dB", "h", "s", "ms", "bit", "%", "pcs"};

    /**
     * Maps a specification name to a unit family by testing rules in order and returning the first
     * hit, so the order of the checks decides overlaps; a name that matches no rule gives "none".
     */
    static String kind(String name) {
        // The root locale keeps lowercasing independent of the device language; a null name throws
        // here.
        String n = name.trim().toLowerCase(Locale.ROOT);
        if (n.equals("led count")) return "count";
        // Cyrillic terms sit beside the English ones, so names in either script are matched.
        if (n.contains("weight") || n.equals("mass") || n.contains("вес") || n.contains("масса")) return "mass";
        if (n.contains("power consumption") || n.equals("power") || n.equals("source power") || n.equals("led power per emitter") || n.contains("мощност"))
            return "power";
        if (n.contains("dimension") || n.equals("width") || n.equals("height") || n.equals("depth") || n.contains("diameter") || n.contains("thickness") || n.contains("distance") || n.contains("габарит"))
            return "length";
        // Pan and tilt match only as whole names with an optional suffix, such as "tilt" or "pan
        // range", so a name that merely contains "pan" is not caught here.
        if (n.contains("angle") || n.contains("zoom") || n.matches("(pan|tilt)( range| movement| travel| rotation)?") || n.matches("(пан|тилт)( .*)?") || n.contains("угол"))
            return "angle";
        // Has to come before the general temperature rule, otherwise "Maximum ambient temperature"
        // would land in the Kelvin-only family.
        if (n.contains("ambient temperature") || n.contains("operating temperature"))
            return "ambient";
        if (n.contains("temperature") || n.contains("температур") || n.contains("cto range") || n.equals("cct"))
            return "temperature";
        if (n.contains("illuminance")) return "illuminance";
        if (n.contains("light output")) return "output";
        if (n.contains("voltage")) return "voltage";
        if (n.equals("current")) return "current";
        if (n.equals("frequency") || n.equals("strobe rate")) return "frequency";
        if (n.contains("noise")) return "noise";
        if (n.contains("lifetime")) return "lifetime";
        if (n.contains("resolution")) return "resolution";
        // Scores and ratios take no unit; "CRI R9" is caught by the "cri" prefix.
        if (n.startsWith("cri") || n.equals("tlci") || n.startsWith("tm-30") || n.startsWith("tm30") || n.equals("power factor"))
            return "index";
        return "none";
    }

    /**
     * Returns the unit choices for a name's family, metric first and "" (no unit) last; callers
     * rely on index 0 being the default.
     */
    static String[] units(String name) {
        switch (kind(name)) {
            case "length":
                return new String[]{"mm", "cm", "m", "in", "ft", ""};
            case "mass":
                return new String[]{"kg", "lb", "g", ""};
            case "power":
                return new String[]{"W", "kW", ""};
            case "temperature":
                return new String[]{"K", ""};
            case "ambient":
                return new String[]{"°C", "°F", ""};
            case "illuminance":
                return new String[]{"lx", ""};
            case "output":
                return new String[]{"lm", ""};
            case "angle":
                return new String[]{"°", ""};
            case "voltage":
                return new String[]{"V", ""};
            case "current":
                return new String[]{"A", "mA", ""};
            case "frequency":
                return new String[]{"Hz", "kHz", ""};
            case "noise":
                return new String[]{"dB", ""};
            case "lifetime":
                return new String[]{"h", ""};
            case "resolution":
                return new String[]{"bit", ""};
            case "count":
                return new String[]{"pcs", ""};
            case "index":
                return new String[]{""};
            default:
                // Returns a copy, so a caller that edits the returned array cannot change
                // ALL_UNITS.
                return ALL_UNITS.clone();
        }
    }

    /**
     * Default unit for a name: "Width" is length and gives "mm", while "CRI" gives "" because its
     * list holds only the empty unit.
     */
    static String metric(String name) {
        return units(name)[0];
    }

    /**
     * Groups unit symbols into families for conversion; K, °C and °F share one family so they
     * convert among themselves, and h, s and ms form a time family.
     */
    static String unitKind(String unit) {
        switch (unit) {
            case "kg":
            case "lb":
            case "g":
                return "mass";
            case "W":
            case "kW":
                return "power";
            case "K":
            case "°C":
            case "°F":
                return "temperature";
            case "A":
            case "mA":
                return "current";
            case "Hz":
            case "kHz":
                return "frequency";
            case "h":
            case "s":
            case "ms":
                return "time";
            case "m":
            case "cm":
            case "mm":
            case "in":
            case "ft":
                return "length";
            default:
                // Any other symbol is a family of its own, so "V" is compatible only with "V" and
                // convert leaves such values alone.
                return unit;
        }
    }

    /**
     * Splits a stored value such as "12.5 kg" into the number text "12.5" and the unit "kg".
     */
    static Value split(String name, String value) {
        List<String> units = new ArrayList<>(Arrays.asList(ALL_UNITS));
        // Longest symbols are tried first, so "kHz" is tested before "Hz" and "°C" before "°"; the
        // sort is stable, so symbols of equal length keep their table order.
        units.sort((a, b) -> Integer.compare(b.length(), a.length()));
        for (String unit : units) {
            // The empty unit is skipped; a value with no recognised unit reaches the fallback
            // below.
            if (unit.isEmpty()) continue;
            List<String> aliases = new ArrayList<>();
            aliases.add(unit);
            // Alternate spellings map to the canonical symbol: Cyrillic kg and "lbs" are returned
            // as "kg" and "lb".
            if (unit.equals("kg")) aliases.add("кг");
            if (unit.equals("lb")) aliases.add("lbs");
            for (String alias : aliases) {
                // The match is case-insensitive and dot-all. The unit must end the trimmed value
                // and must not follow a letter, so "5 kW" is never read as "5 k" plus "W", and "12
                // MM" yields the unit "mm".
                Matcher matcher = Pattern.compile("(?is)^(.+?)\\s*(?<!\\p{L})" + Pattern.quote(alias) + "$").matcher(value.trim());
                // The text before the unit must contain a digit, so a value like "Manual %" stays
                // whole.
                if (matcher.matches() && matcher.group(1).matches(".*\\d.*")) {
                    return new Value(matcher.group(1).trim(), unit);
                }
            }
        }
        // When nothing matched, the untrimmed value comes back whole with no unit.
        return new Value(value, "");
    }

    /**
     * Inverse of split: join(" 12 ", "kg") gives "12 kg", and an empty unit adds nothing.
     */
    static String join(String value, String unit) {
        return value.trim() + (unit.isEmpty() ? "" : " " + unit);
    }

    /**
     * Multiplier from a unit to its family's base unit (m, kg, W, A, Hz, s). convert divides by
     * the target's factor, so 1 in to cm is 1 × 0.0254 / 0.01 = 2.54.
     */
    private static double factor(String unit) {
        switch (unit) {
            case "mm":
                return 0.001;
            case "cm":
                return 0.01;
            case "in":
                return 0.0254;
            case "ft":
                return 0.3048;
            case "g":
                return 0.001;
            case "lb":
                return 0.45359237;
            case "kW":
                return 1000.0;
            case "mA":
                return 0.001;
            case "kHz":
                return 1000.0;
            case "ms":
                return 0.001;
            case "h":
                return 3600.0;
            // Base units, unscaled units and the temperature symbols, which are handled
            // separately, all use 1.
            default:
                return 1.0;
        }
    }

    /**
     * Rewrites every number in value from one unit to another and keeps the separators in place,
     * so "600×400" from mm to cm becomes "60×40".
     */
    static String convert(String value, String from, String to) {
        // Nothing is converted when the text is blank, either side is "no unit", or the units
        // belong to different families; the text is then returned as it was.
        if (value.trim().isEmpty() || from.isEmpty() || to.isEmpty() || from.equals(to) || !unitKind(from).equals(unitKind(to)))
            return value;
        // A number may carry a sign and may use a dot or a comma as its decimal separator.
        Matcher matcher = Pattern.compile("[+-]?\\d+(?:[.,]\\d+)?").matcher(value);
        String remainder = matcher.replaceAll("");
        // Once the numbers are removed, only whitespace and dimension or range separators may
        // remain, so "about 5" is rejected while "10-20" and "1200 x 600" pass.
        if (!remainder.matches("[\\s×xX/–—*+\\-]*")) {
            throw new IllegalArgumentException("Enter a numeric value or dimensions to convert units");
        }
        // replaceAll ran the matcher to its end, so it is reset before the second scan.
        matcher.reset();
        StringBuffer output = new StringBuffer();
        while (matcher.find()) {
            String token = matcher.group();
            // A minus right after a digit is a range separator, not a sign
            boolean rangeDash = token.startsWith("-") && matcher.start() > 0
                && Character.isDigit(value.charAt(matcher.start() - 1));
            // The dash is dropped from the number here and put back in front of the converted
            // result below, so "10-20" from mm to cm gives "1-2" and not a negative second value.
            if (rangeDash) token = token.substring(1);
            // Comma decimals are parsed as dots, and the output always uses a dot.
            double number = Double.parseDouble(token.replace(',', '.'));
            // Temperature scales are offsets rather than plain multiples, so conversion goes
            // through Kelvin: 25 °C becomes 298.15 K and then 77 °F.
            if (unitKind(from).equals("temperature")) {
                if (!from.equals("K")) number = from.equals("°C") ? number : (number - 32) * 5 / 9;
                if (!from.equals("K")) number += 273.15;
                if (!to.equals("K")) number = to.equals("°C") ? number - 273.15 : (number - 273.15) * 9 / 5 + 32;
            } else {
                // Scales to the family's base unit and then to the target: 1500 mm to m is 1500 ×
                // 0.001 / 1 = 1.5.
                number = number * factor(from) / factor(to);
            }
            // Rounding to six places removes floating-point noise, so a result like
            // 76.99999999999994 becomes 77. toPlainString avoids exponent output such as 1E+3 for
            // 1000.
            String formatted = BigDecimal.valueOf(number).setScale(6, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
            // quoteReplacement keeps the replacement text literal; appendReplacement also copies
            // the unchanged text since the previous number.
            matcher.appendReplacement(output, Matcher.quoteReplacement((rangeDash ? "-" : "") + formatted));
        }
        // Copies whatever follows the last number.
        matcher.appendTail(output);
        return output.toString();
    }

    /**
     * Result of split: the number text and a canonical unit symbol, or "" when no unit was found.
     */
    static final class Value {
        final String value;
        final String unit;

        Value(String value, String unit) {
            this.value = value;
            this.unit = unit;
        }
    }
}
