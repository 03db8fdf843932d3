/*
 * Holds a beam grid: the spot diameter derived from height and angle, plus positive along- and
 * between-truss spacings, with helpers for overlap, gap-free coverage and spacing from overlap.
 */
package com.welritia.app;

final class BeamLayout {
    final double diameter, height, angle, x, y;

    BeamLayout(double height, double angle, double x, double y) {
        this.diameter = CalculatorMath.beamDiameter(height, angle);
        if (!Double.isFinite(x) || !Double.isFinite(y) || x <= 0 || y <= 0)
            throw new IllegalArgumentException("Spacing must be positive");
        if (height > 1_000_000 || x > 1_000_000 || y > 1_000_000)
            throw new IllegalArgumentException("Distance is too large");
        this.height = height; this.angle = angle; this.x = x; this.y = y;
    }

    double overlap(double step) {
        // Percentage of a spot shared with its neighbour, e.g. step 1.5 with diameter 2 gives 25.
        return (1 - step / diameter) * 100;
    }

    boolean covered() {
        // The grid is gap-free when its diagonal fits within one spot; the tiny factor absorbs
        // rounding.
        return Math.hypot(x, y) <= diameter * 1.000000000001;
    }

    BeamLayout fit() {
        // Scales both spacings so their diagonal equals the diameter, e.g. x 3, y 4 and diameter
        // 2.5 give 1.5 and 2.
        double factor = diameter / Math.hypot(x, y);
        return new BeamLayout(height, angle, x * factor, y * factor);
    }

    static double spacing(double diameter, double overlapPercent) {
        if (!Double.isFinite(overlapPercent) || overlapPercent >= 100)
            throw new IllegalArgumentException("Overlap must be below 100");
        return diameter * (1 - overlapPercent / 100);
    }
}
