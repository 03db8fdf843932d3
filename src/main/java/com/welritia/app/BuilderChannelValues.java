package com.welritia.app;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * Parsing and display of the numbers typed into Builder forms: defaults in percent or raw DMX,
 * decimals such as physical values, and byte addresses.
 */
final class BuilderChannelValues {
    /**
     * At most four decimals, without trailing zeros: 50.0 gives "50", 1/3 gives "0.3333".
     */
    static String display(double value) {
        if (!Double.isFinite(value)) return String.valueOf(value);
        return BigDecimal.valueOf(value).setScale(4, RoundingMode.HALF_UP).stripTrailingZeros()
                .toPlainString();
    }

    /**
     * A percentage from 0 to 100, scaled to FixtureProject.max(bytes) and rounded, or a whole raw
     * value from 0 to that maximum. Zero bytes (virtual) use the 8-bit range.
     */
    static long raw(String text, boolean percent, int bytes) {
        long maximum = FixtureProject.max(bytes);
        if (percent) {
            double value = decimal(text, "Default");
            if (value < 0 || value > 100) throw new IllegalArgumentException("Default must be 0–100%");
            return Math.round(value / 100 * maximum);
        }
        long value;
        try {
            value = Long.parseLong(text.trim());
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Default must be a whole number 0–" + maximum);
        }
        if (value < 0 || value > maximum) throw new IllegalArgumentException("Default must be 0–" + maximum);
        return value;
    }

    /**
     * A decimal comma is read as a point, and an exponent is accepted, as JSON numbers print
     * with one. Anything else, or a value too large to be finite, is refused naming the label.
     */
    static double decimal(String text, String label) {
        String value = text.trim().replace(',', '.');
        if (!value.matches("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?"))
            throw new IllegalArgumentException(label + " must be a number");
        double number = Double.parseDouble(value);
        if (!Double.isFinite(number)) throw new IllegalArgumentException(label + " must be a number");
        return number;
    }

    /**
     * True when every address follows the one before it, such as 5, 6, 7.
     */
    static boolean sequential(int[] offsets) {
        for (int i = 1; i < offsets.length; i++) if (offsets[i] != offsets[i - 1] + 1) return false;
        return true;
    }

    /**
     * The physical range {from, to} a new channel of this attribute starts with: degrees for Pan
     * and Tilt, 0 to 1 otherwise.
     */
    static String[] physicalRange(String attribute) {
        switch (attribute) {
            case "Pan": return new String[]{"-270", "270"};
            case "Tilt": return new String[]{"-135", "135"};
            default: return new String[]{"0", "1"};
        }
    }

    /** Empty means not set; anything else must be a decimal. */
    static void optionalPhysical(String text, String label) {
        if (!text.trim().isEmpty()) decimal(text, label);
    }

    /**
     * The default of a parameter's first channel function as a 0–1 share of its range, from
     * Default, else DMXFrom. A new parameter (null) starts at 0.
     */
    static double normalizedDefault(JSONObject parameter) {
        if (parameter == null) return 0;
        try {
            int bytes = parameter.getJSONArray("offsets").length();
            Element function = FixtureProject.child(FixtureProject.child(FixtureProject.parse(
                    parameter.getString("xml")).getDocumentElement(), "LogicalChannel"), "ChannelFunction");
            String value = function == null ? "" : function.getAttribute("Default");
            if (value.isEmpty() && function != null) value = function.getAttribute("DMXFrom");
            if (value.isEmpty()) return 0;
            return (double) FixtureProject.nativeValue(value, bytes) / FixtureProject.max(bytes);
        } catch (RuntimeException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new IllegalArgumentException(exception.getMessage(), exception);
        }
    }

    /**
     * bytes addresses from the start address on, each within 1–512.
     */
    static int[] consecutive(String startText, int bytes) {
        int start;
        try {
            start = Integer.parseInt(startText.trim());
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Enter a start address from 1 to 512");
        }
        if (start < 1 || start + bytes - 1 > 512)
            throw new IllegalArgumentException("Use DMX addresses from 1 to 512");
        int[] offsets = new int[bytes];
        for (int i = 0; i < bytes; i++) offsets[i] = start + i;
        return offsets;
    }
}
