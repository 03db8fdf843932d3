/*
 * Validates input for lighting calculators and computes their results: DMX patching of equal-width
 * fixtures into one 512-channel universe, beam diameter and angle from throw distance, spacing for
 * a coverage depth, and fraction-to-DMX-value conversion. Each method rejects bad input with an
 * IllegalArgumentException whose message is worded for the user.
 */
package com.welritia.app;

import java.util.ArrayList;
import java.util.List;

/** Integer patch rules and finite beam geometry. */
final class CalculatorMath {
    static final int UNIVERSE_SIZE = 512;

    /**
     * starts holds the 1-based start address of each fixture that fits; overflowFixture is the
     * 1-based number of the first fixture that would run past channel 512, or 0 when all fit.
     */
    static final class Patch {
        final List<Integer> starts = new ArrayList<>();
        int overflowFixture;
    }

    /**
     * E.g. address 500, count 3, width 6: starts are 500 and 506, the third would span 512 to 517,
     * so overflowFixture is 3 and the loop stops there.
     */
    static Patch patch(int address, int count, int width) {
        if (address < 1 || address > UNIVERSE_SIZE
                || count < 1 || count > UNIVERSE_SIZE
                || width < 1 || width > UNIVERSE_SIZE) {
            throw new IllegalArgumentException("Use 1–512 in each field");
        }
        Patch result = new Patch();
        for (int index = 0; index < count; ++index) {
            int start = address + index * width;
            if (start + width - 1 > UNIVERSE_SIZE) {
                result.overflowFixture = index + 1;
                return result;
            }
            result.starts.add(start);
        }
        return result;
    }

    static double beamDiameter(double distance, double angle) {
        distance = positive(distance);
        if (!Double.isFinite(angle) || angle <= 0 || angle >= 180) {
            throw new IllegalArgumentException("Beam angle must be between 0° and 180°");
        }
        // The result also passes through positive, so a non-finite value throws; e.g. distance 10
        // at 90° gives 2·10·tan 45° = 20.
        return positive(2 * distance * Math.tan(Math.toRadians(angle / 2)));
    }

    static double beamAngle(double distance, double diameter) {
        distance = positive(distance);
        diameter = positive(diameter);
        // Inverse of beamDiameter: distance 10 and diameter 20 give 2·atan(1) = 90°.
        return Math.toDegrees(2 * Math.atan2(diameter / 2, distance));
    }

    /** Spacing for the given coverage depth; zero once the depth reaches the surface distance. */
    static double beamSpacing(double surfaceDistance, double coverageDepth) {
        surfaceDistance = positive(surfaceDistance);
        if (!Double.isFinite(coverageDepth) || coverageDepth < 0) {
            throw new IllegalArgumentException("Enter a nonnegative coverage depth");
        }
        if (coverageDepth >= surfaceDistance) return 0;
        double ratio = coverageDepth / surfaceDistance;
        // Equals d·sqrt(1 − r²); e.g. distance 10 and depth 6 give r = 0.6 and 10·sqrt(0.64) = 8.
        return surfaceDistance * Math.sqrt((1 - ratio) * (ratio + 1));
    }

    static int dmxValue(double fraction, int maxValue) {
        if (!Double.isFinite(fraction) || fraction < 0 || fraction > 1) {
            throw new IllegalArgumentException("Value is outside the selected range");
        }
        // Math.round rounds halves up, so 0.5 of 255 becomes 128.
        return (int) Math.round(fraction * maxValue);
    }

    /**
     * Shared check for distances and sizes: NaN, infinities, zero and negatives all throw the same
     * message.
     */
    private static double positive(double value) {
        if (!Double.isFinite(value) || value <= 0) {
            throw new IllegalArgumentException("Enter a positive distance and size");
        }
        return value;
    }

    private CalculatorMath() { }
}
