/*
 * Computes the animated colour of eight pixels for a set of named effects. storedId is the
 * persisted number and has gaps, while ORDER, the declaration order, drives labels, at and next.
 * sample treats pixels 0–3 and 4–7 as two sides of four segments, writes hue and saturation into
 * the caller's hsv array, and returns brightness. The private helpers supply wrapping, circular
 * distance, back-and-forth motion, a 0–1 sine and a Gaussian spot.
 */
package com.welritia.app;

enum RgbEffects {
    OFF(0, "Off"), RAINBOW(1, "Rainbow"), CHASE(2, "Chase"), FIRE(4, "Fire"),
    AMBER_SCANNER(7, "Amber Scanner"), SPLIT_CHASE(8, "Split Chase"), COMET(9, "Comet"),
    CROSSFADE(10, "Crossfade"), EMBER_BED(11, "Ember Bed"), ELECTRIC_RAIN(12, "Electric Rain"),
    PRESSURE(13, "Pressure"), HARBOUR(14, "Harbour"), ORBIT(15, "Orbit"),
    VIOLET_SWEEP(16, "Violet Sweep"), MOLTEN_GLASS(18, "Molten Glass"), AFTERIMAGE(19, "Afterimage"),
    BROKEN_GRID(20, "Broken Grid"), RED_SHIFT(21, "Red Shift"), LASER_LIME(22, "Laser Lime"),
    CHROME(23, "Chrome"), INFRA(24, "Infra");

    final int storedId;
    final String label;
    private static final RgbEffects[] ORDER = values();
    /**
     * Pixels 0–3 come first and then 7–4, so a position running round this loop goes up side 0 and
     * back down side 1.
     */
    private static final int[] ORBIT_POSITION = {0, 1, 2, 3, 7, 6, 5, 4};
    /**
     * Each pixel's entry is its place along the COMET path; pixel 1, for example, sits at position
     * 3.
     */
    private static final int[] SNAKE_POSITION = {0, 3, 4, 7, 1, 2, 5, 6};
    /**
     * These are the four hues BROKEN_GRID cycles through.
     */
    private static final int[] GRID_HUES = {202, 325, 37, 260};

    RgbEffects(int storedId, String label) {
        this.storedId = storedId;
        this.label = label;
    }

    static RgbEffects fromStoredId(int storedId) {
        for (RgbEffects effect : ORDER) if (effect.storedId == storedId) return effect;
        // Retired effect ids fall back to Off
        if (storedId == 3 || storedId == 5 || storedId == 6) return OFF;
        // Any other unmatched id, such as 17, ends here.
        throw new IllegalArgumentException("Unknown RGB effect");
    }

    static String[] labels() {
        String[] labels = new String[ORDER.length];
        for (int index = 0; index < ORDER.length; index++) labels[index] = ORDER[index].label;
        return labels;
    }

    static RgbEffects at(int index) {
        // The index is the declaration position, matching labels(), not storedId.
        return ORDER[index];
    }

    RgbEffects next() {
        // The last effect wraps round to OFF.
        return ORDER[(ordinal() + 1) % ORDER.length];
    }

    float sample(int pixel, double seconds, float[] hsv) {
        // Side 1 holds pixels 4–7, and segment is the position 0–3 within a side.
        int side = pixel >= 4 ? 1 : 0;
        int segment = pixel % 4;
        return switch (this) {
            case OFF -> output(hsv, 0, 0, 0);
            case RAINBOW -> output(hsv, segment * 90 + side * 45 + seconds * 38, 1, 1);
            // The head moves two pixels per second round all eight. The 0.035 floor keeps unlit
            // pixels faintly on, and a distance of 0 gives full brightness.
            case CHASE -> output(hsv, seconds * 24,
                    1, 0.035 + 0.965 * spot(distance(pixel, seconds * 2, 8), 0.65));
            case FIRE -> {
                double flame = 0.5
                        + 0.32 * Math.sin(seconds * 2.6 + pixel * 1.7)
                        + 0.18 * Math.sin(seconds * 4.3 + pixel * 0.9);
                yield output(hsv, 15 + 13 * Math.sin(seconds * 0.9 + pixel * 1.2),
                        1, 0.58 + 0.42 * flame);
            }
            case AMBER_SCANNER -> output(hsv, 32 + side * 4, 0.96,
                    0.045 + 0.955 * spot(segment - bounce(seconds * 1.8 + 0.6, 3), 0.58));
            case SPLIT_CHASE -> {
                double distance = distance(segment,
                        (side == 0 ? 1 : -1) * (seconds * 1.25 + 0.7), 4);
                yield output(hsv, side == 0 ? 185 : 315, 1,
                        0.07 + 0.93 * spot(distance, 0.64));
            }
            case COMET -> {
                // This is the distance behind the head along the path, from 0 to 8; the exp term
                // leaves a fading tail, while the head turns paler as saturation drops with lamp.
                double comet = wrap(seconds * 2 + 1.9 - SNAKE_POSITION[pixel], 8);
                double lamp = spot(distance(comet, 0, 8), 0.52);
                yield output(hsv, 207 + 22 * (1 - lamp), 0.94 - 0.65 * lamp,
                        0.035 + 0.965 * Math.max(lamp, 0.68 * Math.exp(-comet / 0.95)));
            }
            case CROSSFADE -> {
                // Diagonal quadrants fade in opposite phase
                boolean warm = (segment < 2 ? 1 : 0) != side;
                yield output(hsv, warm ? 39 : 275, 0.92,
                        0.08 + 0.92 * wave(seconds * 1.8 + (warm ? 0 : Math.PI)));
            }
            case EMBER_BED -> {
                double glow = wave(seconds * 1.65 + pixel * 2.13);
                yield output(hsv, 6 + 24 * wave(seconds * 0.95 + pixel * 1.43), 0.98,
                        0.06 + (side == 0 ? 0.42 : 0.72) * Math.pow(glow, 2.5));
            }
            case ELECTRIC_RAIN -> output(hsv, 168 + side * 20, 0.91,
                    0.035 + 0.965 * spot(distance(seconds * 0.86, segment * 0.23 + side * 0.24, 1), 0.12));
            case PRESSURE -> {
                double cycle = 0.5 + 0.5 * Math.sin(1.27 * seconds + 0.4);
                yield output(hsv, 267 + 12 * cycle, 0.97 - 0.35 * cycle, 0.08 + 0.92 * cycle * cycle);
            }
            case HARBOUR -> {
                double position = bounce(0.9 * seconds + 0.4, 3);
                yield output(hsv, side == 0 ? 37 : 173, 0.92,
                        0.07 + 0.93 * spot(segment - (side == 0 ? position : 3 - position), 1.05));
            }
            case ORBIT -> {
                double distance = distance(ORBIT_POSITION[pixel], 1.95 * seconds + 1.3, 8);
                double lamp = spot(distance, 0.83);
                yield output(hsv, 24 + 24 * lamp, 0.94 - 0.49 * lamp, 0.045 + 0.955 * lamp);
            }
            case VIOLET_SWEEP -> {
                double front = bounce(0.85 * seconds + 0.3, 2.2) - 0.35;
                yield output(hsv, 252 + 38 * wave(1.1 * seconds - side * 0.6 + 0.3 * segment),
                        0.91, 0.1 + 0.9 * spot(Math.abs(segment - 1.5) - front, 0.66));
            }
            case MOLTEN_GLASS -> {
                double wake = wave(seconds * 1.25 + side * 1.25 - segment * 0.14);
                yield output(hsv, 15 + 34 * wake, 1 - 0.75 * wake * wake, 0.16 + 0.84 * wake);
            }
            case AFTERIMAGE -> {
                // The loop has size 4 while ORBIT_POSITION reaches 7, so wrap folds side 1 onto
                // side 0's phases in reverse order.
                double orbiting = wrap(seconds * 1.5 + 0.9 - ORBIT_POSITION[pixel], 4);
                double lamp = spot(distance(orbiting, 0, 4), 0.58);
                yield output(hsv, 250 + 78 * lamp, 0.92,
                        0.04 + 0.96 * Math.max(lamp, 0.59 * Math.exp(-orbiting / 0.91)));
            }
            case BROKEN_GRID -> {
                double sweep = seconds * 0.56 + pixel * 0.381;
                double lamp = spot(distance(sweep, 0.24, 1), 0.16);
                // The hue index steps by one each time sweep passes a whole number, and
                // neighbouring pixels start one hue apart.
                int index = (int) wrap(pixel + Math.floor(sweep), GRID_HUES.length);
                yield output(hsv, GRID_HUES[index], 0.95, 0.07 + 0.93 * lamp);
            }
            case RED_SHIFT -> {
                double seam = bounce(seconds * 1.05 + 0.4, 1.8);
                // 354 + 8 on side 1 is 362, which output wraps to 2.
                yield output(hsv, 354 + side * 8, 0.96,
                        0.075 + 0.925 * spot(Math.abs(segment - 1.5) - seam, 0.61));
            }
            case LASER_LIME -> {
                double contrast = spot(distance(segment + side * 2, seconds * 1.43 + 0.35, 4), 0.5);
                // The hue flips between two fixed colours at contrast 0.25 instead of blending.
                yield output(hsv, contrast > 0.25 ? 98 : 230, 0.95,
                        0.12 + 0.88 * contrast);
            }
            case CHROME -> {
                double row = spot(segment - bounce(seconds * 1.15 + side * 1.3 + 0.5, 3), 0.84);
                yield output(hsv, 220 - 19 * row, 0.83 - 0.62 * row, 0.11 + 0.89 * row);
            }
            case INFRA -> {
                double flare = spot(distance(pixel * 0.317 + seconds * 0.43, 0.24, 1), 0.09);
                // The hue runs from 358 to 395, which wraps into 358–360 and 0–35.
                yield output(hsv, 358 + 37 * flare, 0.98, 0.11 + 0.89 * flare);
            }
        };
    }

    private static float output(float[] hsv, double hue, double saturation, double value) {
        hsv[0] = (float) wrap(hue, 360);
        hsv[1] = (float) saturation;
        // The value slot in hsv is fixed at 1; brightness goes back only as the return value.
        hsv[2] = 1;
        return (float) value;
    }

    private static double distance(double position, double moving, double size) {
        double half = size / 2;
        // This is the shortest way round a loop: distance(7, 0, 8) wraps 11 to 3 and gives |3 - 4|
        // = 1.
        return Math.abs(wrap(position - moving + half, size) - half);
    }

    private static double bounce(double position, double end) {
        // This is a triangle wave from 0 up to end and back down; bounce(4, 3) gives 3 - |4 - 3| =
        // 2.
        return end - Math.abs(wrap(position, 2 * end) - end);
    }

    private static double wave(double radians) {
        return 0.5 + 0.5 * Math.sin(radians);
    }

    private static double spot(double offset, double radius) {
        double scaled = offset / radius;
        // The result is 1 at offset 0 and e^-1 ≈ 0.37 when the offset equals radius.
        return Math.exp(-scaled * scaled);
    }

    private static double wrap(double value, double size) {
        double result = value % size;
        // Java's % keeps the dividend's sign, so negative results are shifted up: wrap(-30, 360)
        // is 330.
        return result < 0 ? result + size : result;
    }
}
