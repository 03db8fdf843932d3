/*
 * Holds an editable lighting target (a task preset, a lux band from low to high, and a
 * minimum/average uniformity ratio) and judges a sampled stage grid against it. parse restores and
 * range-checks the target from JSON, json writes the same four keys back, and task(int) loads a
 * preset band from TARGETS. result builds a one-line status and details a multi-line report; both
 * read the grid's lux flag, average, minimum and sample values. outsideAngles compares fixture
 * elevations from FohLayout with the layout's angle guide.
 */
package com.welritia.app;

import org.json.JSONException;
import org.json.JSONObject;

final class FohAssessment {
    static final String[] NAMES = {"Conference", "Stream / Recording", "TV / Broadcast", "Live show", "Theatre / Dance", "Custom"};
    /**
     * Rows line up with NAMES by index, and each pair is the low then high lux value.
     */
    static final double[][] TARGETS = {{300, 700}, {500, 1000}, {800, 1500}, {300, 1000}, {150, 700}, {300, 1000}};
    int task = 0;
    double low = 300, high = 700, uniformity = .50;
    /**
     * A null object gives the defaults (task 0, 300–700 lx, 50%). Because high is bounded below by
     * the parsed low, a restored target always has high >= low, and the task index is
     * range-checked only after the numbers.
     */
    static FohAssessment parse(JSONObject j) throws JSONException {
        FohAssessment a = new FohAssessment();
        if (j == null) return a;
        a.task = j.getInt("task");
        a.low = FohPhotometry.number(j, "low", 0, 100000);
        a.high = FohPhotometry.number(j, "high", a.low, 1_000_000);
        a.uniformity = FohPhotometry.number(j, "uniformity", 0, 1);
        if (a.task < 0 || a.task >= NAMES.length) throw new IllegalArgumentException("Unknown task");
        return a;
    }
    JSONObject json() throws JSONException { return new JSONObject().put("task", task).put("low", low).put("high", high).put("uniformity", uniformity); }
    /**
     * There is no bounds check, so an index outside NAMES throws, and uniformity keeps its current
     * value.
     */
    void task(int value) { task = value; low = TARGETS[value][0]; high = TARGETS[value][1]; }
    /**
     * Values of 10 or more keep two significant digits: for 1234, floor(log10) is 3, so the step
     * is 10^2 = 100 and the output is 1200. For 47 the step is 1, and values below 10 round to a
     * whole number.
     */
    static String rounded(double v) {
        if (v >= 10) { double step = Math.pow(10, Math.max(0, Math.floor(Math.log10(v)) - 1)); v = Math.round(v / step) * step; }
        return String.valueOf(Math.round(v));
    }
    /**
     * Low light takes precedence over output reserve. Coverage counts as uneven if min/average is
     * below the uniformity target or more than 20% of samples fall below low: with 100 samples, 21
     * below flags it and 20 does not.
     */
    String result(FohLayout layout, FohLayout.Grid g) {
        if (g == null || !g.lux) return "No lux estimate";
        boolean under = g.average < low;
        // A non-positive average counts as a minimum/average ratio of zero
        boolean uneven = (g.average <= 0 ? 0 : g.min / g.average) < uniformity;
        int outside = 0;
        for (double v : g.values) if (v < low) outside++;
        boolean spread = outside > g.values.length * .20;
        String result = "≈ " + (under ? "Low light" : g.average > high ? "Output reserve" : "Within target");
        if (uneven || spread) result += " · uneven coverage";
        if (outsideAngles(layout)) result += " · check angle";
        return result;
    }
    /**
     * The minimum elevation is taken at both side edges at full depth, and the maximum at the
     * stage front at the fixture's x clamped into the stage width. With zero fixtures, the
     * starting values 90 and 0 are compared directly.
     */
    boolean outsideAngles(FohLayout layout) {
        double min = 90, max = 0;
        for (int i = 0; i < layout.count; i++) {
            for (double stageX : new double[]{-layout.width / 2, layout.width / 2}) min = Math.min(min, layout.elevation(stageX, layout.depth, i));
            double aimX = Math.max(-layout.width / 2, Math.min(layout.width / 2, layout.lightX(i)));
            max = Math.max(max, layout.elevation(aimX, 0, i));
        }
        return min < layout.angleLow || max > layout.angleHigh;
    }
    String details(FohLayout layout, FohLayout.Grid g) {
        StringBuilder s = new StringBuilder(NAMES[task]).append(" · editable planning target\n")
                .append(rounded(low)).append("–").append(rounded(high)).append(" lx on audience-facing faces\n")
                .append("Minimum / average target: ").append(Math.round(uniformity * 100)).append("%\n")
                .append("Angle guide: ").append(layout.angleLow).append("–").append(layout.angleHigh).append("°\n\n");
        if (g != null && g.lux) {
            int below = 0; for (double v : g.values) if (v < low) below++;
            s.append("≈ Average ").append(rounded(g.average)).append(" lx\n")
                    .append("Below target: ").append(Math.round(below * 100.0 / g.values.length)).append("% of sampled stage\n")
                    .append("Minimum / average: ").append(Math.round(g.min / Math.max(1, g.average) * 100)).append("%\n\n");
        }
        s.append("Starter targets are adjustable, not standards. Angle check is geometric across the stage, not a glare or facial-shadow simulation. Full-output reserve can be dimmed. Camera exposure, colour fidelity, flicker, fixture wear and obstructions are not evaluated.");
        return s.toString();
    }
}
