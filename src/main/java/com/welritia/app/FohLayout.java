/*
 * Models a row of front lights hung at a fixed height in front of a rectangular area. For points
 * on the floor or on a vertical plane at face height, it predicts either illuminance or how many
 * beams reach the point. x runs across the width centred on zero, y runs into the depth from zero,
 * and every light hangs at y = -offset. lightX and aimX fix where each light hangs and where it
 * points; theta, contribution, lux and coverage build on them one point at a time. Solver
 * precomputes unit aim vectors so Grid can sample a whole raster quickly, and json and parse write
 * and read the same keys.
 */
package com.welritia.app;

import java.util.concurrent.CancellationException;

import org.json.JSONException;
import org.json.JSONObject;

final class FohLayout {

    final double width;
    final double depth;
    final double height;
    final double offset;
    final double span;
    final int count;
    final double aimY;
    final double face;
    final double zoom;
    final double angleLow;
    final double angleHigh;

    FohLayout(double width, double depth, double height, double offset,
              double span, int count, double aimY, double face, double zoom,
              double angleLow, double angleHigh) {
        // Finiteness is checked first because every comparison with NaN is false, so NaN would
        // otherwise pass the range tests below.
        for (double value : new double[]{width, depth, height, offset, span, aimY,
                face, zoom, angleLow, angleHigh}) {
            if (!Double.isFinite(value)) {
                throw new IllegalArgumentException("Enter finite values");
            }
        }
        // Height must exceed face, so the lights sit above the face plane and aim downward. aimY
        // must lie within the depth, and angleLow must be strictly below angleHigh.
        if (width <= 0 || width > 100 || depth <= 0 || depth > 100
                || height <= face || height > 100 || offset < 0 || offset > 200
                || span < 0 || span > 200 || count < 1 || count > 64
                || aimY < 0 || aimY > depth || face < 0.5 || face > 2.5
                || zoom <= 0 || zoom >= 170 || angleLow < 0 || angleHigh > 90
                || angleLow >= angleHigh) {
            throw new IllegalArgumentException("Check dimensions, aiming and angles");
        }
        this.width = width;
        this.depth = depth;
        this.height = height;
        this.offset = offset;
        this.span = span;
        this.count = count;
        this.aimY = aimY;
        this.face = face;
        this.zoom = zoom;
        this.angleLow = angleLow;
        this.angleHigh = angleHigh;
    }

    static FohLayout defaults() {
        return new FohLayout(12, 8, 6, 5, 10, 6, 4, 1.6, 30, 25, 60);
    }

    /**
     * Spreads fixtures evenly over span, centred on x = 0. With the defaults (span 10, count 6),
     * light 0 sits at -5 and each next one 2 further right, ending at 5. A single fixture sits at
     * the centre, which also avoids dividing by count - 1 = 0.
     */
    double lightX(int light) {
        return count == 1 ? 0 : -span / 2 + span * light / (count - 1);
    }

    /**
     * Aims each light at the middle of its own equal strip of the width. With width 12 and count 6
     * the strips are 2 wide, so light 0 aims at -5 and light 5 at 5.
     */
    double aimX(int light) {
        return count == 1 ? 0 : -width / 2 + width * (light + 0.5) / count;
    }

    /**
     * Angle above horizontal of the line from a face-height point up to the light; the horizontal
     * leg runs from (x, y) to the light at y = -offset.
     */
    double elevation(double x, double y, int light) {
        return Math.toDegrees(Math.atan2(height - face,
                Math.hypot(lightX(light) - x, offset + y)));
    }

    /**
     * Angle between the light's aim vector (toward aimX, aimY at face height) and the vector
     * toward the point at surfaceHeight. The cosine is clamped before acos because rounding can
     * push it just past ±1, and acos would then return NaN.
     */
    double theta(double x, double y, double surfaceHeight, int light) {
        double ax = aimX(light) - lightX(light), ay = aimY + offset, az = face - height;
        double bx = x - lightX(light), by = y + offset, bz = surfaceHeight - height;
        double cosine = (ax * bx + ay * by + az * bz)
                / Math.sqrt((ax * ax + ay * ay + az * az)
                * (bx * bx + by * by + bz * bz));
        return Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosine))));
    }

    /**
     * Sums each light's contribution, so the total is NaN whenever the profile is null or not
     * calculable.
     */
    double lux(double x, double y, boolean face, FohPhotometry.Profile photometry) {
        double result = 0;
        for (int light = 0; light < count; light++) {
            result += contribution(x, y, face, photometry, light);
        }
        return result;
    }

    double contribution(double x, double y, boolean face,
                        FohPhotometry.Profile photometry, int light) {
        if (photometry == null || !photometry.calculable()) return Double.NaN;
        double surface = face ? this.face : 0;
        double dx = lightX(light) - x, dy = -offset - y, dz = height - surface;
        double distanceSquared = dx * dx + dy * dy + dz * dz;
        // Illuminance follows the inverse-square law: intensity toward the point, times the cosine
        // of incidence, over squared distance. On the floor the normal points up, so the cosine
        // uses the drop dz. On the face plane the normal faces the lights, so it uses offset + y,
        // which equals -dy. Negative cosines are clamped to zero.
        double cosine = (face ? -dy : dz) / Math.sqrt(distanceSquared);
        return photometry.intensity(theta(x, y, surface, light), zoom)
                * Math.max(0, cosine) / distanceSquared;
    }

    /**
     * Counts lights whose cone of full angle zoom contains the point, that is, whose theta is at
     * most half the zoom.
     */
    int coverage(double x, double y, boolean face) {
        int result = 0;
        for (int light = 0; light < count; light++) {
            if (theta(x, y, face ? this.face : 0, light) <= zoom / 2) result++;
        }
        return result;
    }

    JSONObject json() throws JSONException {
        return new JSONObject().put("width", width).put("depth", depth)
                .put("height", height).put("offset", offset).put("span", span)
                .put("count", count).put("aimY", aimY).put("face", face)
                .put("zoom", zoom).put("low", angleLow).put("high", angleHigh);
    }

    /**
     * count is first read as a double so that a fractional value such as 6.5 is rejected instead
     * of being truncated by getInt. All other range checks happen in the constructor.
     */
    static FohLayout parse(JSONObject object) throws JSONException {
        double rawCount = object.getDouble("count");
        if (rawCount != Math.rint(rawCount)) {
            throw new IllegalArgumentException("Fixture count must be a whole number");
        }
        return new FohLayout(object.getDouble("width"), object.getDouble("depth"),
                object.getDouble("height"), object.getDouble("offset"),
                object.getDouble("span"), object.getInt("count"),
                object.getDouble("aimY"), object.getDouble("face"),
                object.getDouble("zoom"), object.getDouble("low"),
                object.getDouble("high"));
    }

    /**
     * Samples the area on a cols by rows raster and records min, max and mean. values is stored
     * row-major at index y * cols + x. lux says whether the values are illuminance or beam counts.
     */
    static final class Grid {
        final int cols;
        final int rows;
        final double[] values;
        final boolean lux;
        final double min;
        final double max;
        final double average;

        Grid(FohLayout layout, boolean face, FohPhotometry.Profile photometry) {
            this(layout, face, photometry, 49, 33);
        }

        Grid(FohLayout layout, boolean face, FohPhotometry.Profile photometry,
             int cols, int rows) {
            // Each axis needs at least 2 samples because sample positions divide by cols - 1 and
            // rows - 1.
            if (cols < 2 || rows < 2 || cols > 99 || rows > 99) {
                throw new IllegalArgumentException("Invalid grid density");
            }
            this.cols = cols;
            this.rows = rows;
            values = new double[cols * rows];
            Solver solver = new Solver(layout, face, photometry);
            lux = solver.lux;
            double low = Double.POSITIVE_INFINITY, high = 0, sum = 0;
            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < cols; x++) {
                    // Checked before every sample, so a background computation cancelled by
                    // interrupting its thread stops promptly with CancellationException.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new CancellationException();
                    }
                    // x runs from -width/2 to width/2 and y from 0 to depth, both ends included;
                    // with the default 49 columns and width 12 the step is 0.25.
                    double value = solver.at(-layout.width / 2
                            + layout.width * x / (cols - 1), layout.depth * y / (rows - 1));
                    values[y * cols + x] = value;
                    low = Math.min(low, value);
                    high = Math.max(high, value);
                    sum += value;
                }
            }
            min = low;
            max = high;
            average = sum / values.length;
        }
    }

    /**
     * Uses the same geometry as contribution and coverage, but computes each light's position and
     * unit aim direction once, so each sample costs one loop over the lights. When the profile is
     * missing or not calculable, it counts covering beams instead of producing NaN.
     */
    static final class Solver {
        final FohLayout layout;
        final boolean faces;
        final FohPhotometry.Profile profile;
        final boolean lux;
        final double planeZ;
        final double cosBeam;
        final double[] x;
        final double[] dirX;
        final double[] dirY;
        final double[] dirZ;

        Solver(FohLayout layout, boolean faces, FohPhotometry.Profile profile) {
            this.layout = layout;
            this.faces = faces;
            this.profile = profile;
            lux = profile != null && profile.calculable();
            // planeZ is the vertical drop from the lights to the sampled plane, so the vector from
            // a light to a sample is (dx, ly, -planeZ).
            planeZ = layout.height - (faces ? layout.face : 0.0);
            // Comparing cosines against cos(zoom/2) avoids an acos per light in the coverage test.
            cosBeam = Math.cos(Math.toRadians(layout.zoom / 2));
            x = new double[layout.count];
            dirX = new double[layout.count];
            dirY = new double[layout.count];
            dirZ = new double[layout.count];
            for (int i = 0; i < layout.count; i++) {
                x[i] = layout.lightX(i);
                double ax = layout.aimX(i) - x[i], ay = layout.aimY + layout.offset;
                double az = layout.face - layout.height;
                double magnitude = Math.sqrt(ax * ax + ay * ay + az * az);
                dirX[i] = ax / magnitude;
                dirY[i] = ay / magnitude;
                dirZ[i] = az / magnitude;
            }
        }

        double at(double sampleX, double sampleY) {
            double ly = sampleY + layout.offset;
            double total = 0;
            for (int i = 0; i < x.length; i++) {
                double dx = sampleX - x[i], distanceSquared = dx * dx + ly * ly
                        + planeZ * planeZ, distance = Math.sqrt(distanceSquared);
                // Dot product of the unit aim with the vector toward the sample, divided by
                // distance, gives cos theta; planeZ is subtracted because the sample lies below
                // the light.
                double cosine = (dirX[i] * dx + dirY[i] * ly - dirZ[i] * planeZ) / distance;
                cosine = Math.max(-1, Math.min(1, cosine));
                if (lux) {
                    if (cosine > 0) {
                        // Incidence cosine over squared distance reduces to dividing by distance
                        // cubed. The face plane uses the depth component ly, and the floor uses
                        // the drop planeZ.
                        total += profile.intensity(Math.toDegrees(Math.acos(cosine)), layout.zoom)
                                * Math.max(0, faces ? ly : planeZ) / (distance * distanceSquared);
                    }
                } else if (cosine >= cosBeam) {
                    total += 1;
                }
            }
            return total;
        }
    }
}
