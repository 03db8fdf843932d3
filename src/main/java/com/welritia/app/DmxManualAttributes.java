/*
 * Turns free-text channel labels from fixture manuals into attribute identifier strings. It also
 * gives each label an optional group path, a review flag and an explanatory note. model reduces a
 * manufacturer and fixture name to one Model, and fixture, owner, requiresReview and note branch
 * on that Model, falling back to generic for shared wording. Every pattern and switch case is
 * lowercase and uses single spaces with " - " separators, which is the form cleanLabel produces,
 * so labels are expected to pass through cleanLabel before any lookup. An empty string or empty
 * list means no mapping.
 */
package com.welritia.app;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DmxManualAttributes {
    /**
     * GENERIC is what model returns for any unrecognised pairing; fixture has no table for it and
     * returns "".
     */
    enum Model { GENERIC, SPIIDER, HY_B_EYE_K25, DIAMOND_BACK_12 }

    /**
     * Removes a bit-depth suffix such as " (16-bit)", "(8 bit)" or "(24bit)", together with the
     * whitespace before it.
     */
    private static final Pattern BIT_DEPTH = Pattern.compile("\\s*\\((?:8|16|24)[ -]?bit\\)");
    /**
     * Group 1 is the colour and group 2 the pixel or LED number, with no leading zero allowed;
     * "blue led 12" gives "blue" and "12".
     */
    private static final Pattern NUMBERED_COLOR = Pattern.compile(
            "(red|green|blue|white) (?:pixel|led) ([1-9][0-9]*)");
    /**
     * A bare colour, optionally followed by " - all pixels" or " - zone N"; only group 1, the
     * colour, is used.
     */
    private static final Pattern COLOR_SCOPE = Pattern.compile(
            "(red|green|blue|white)(?:\\s*-\\s*(?:all pixels|zone [1-9][0-9]*))?");
    /**
     * Colours appear as pairs such as "red/cyan", with an optional "background - " or "flower
     * effect - " prefix and a zone restricted to 1 to 3.
     */
    private static final Pattern SPIIDER_COLOR = Pattern.compile(
            "(?:(?:background|flower effect) - )?"
                    + "(red/cyan|green/magenta|blue/yellow|white)(?:\\s*-\\s*(?:all pixels|zone [1-3]))?");
    /**
     * Because matches() must consume the whole label, the captured digit is the final character;
     * "red/cyan - zone 2" gives "2", while "zone 12" fails.
     */
    private static final Pattern SPIIDER_ZONE = Pattern.compile(".* - zone ([1-3])");
    /**
     * The number is matched but not captured, so "blue 3" and "blue 7" both reduce to "blue".
     */
    private static final Pattern DIAMOND_COLOR = Pattern.compile("(red|green|blue|white) [1-9][0-9]*");
    /**
     * Accepts "cool white light", "cool white light 2", "cool white light at the top", "cool white
     * light on bottom of background" and similar placement forms.
     */
    private static final Pattern DIAMOND_COOL_WHITE = Pattern.compile(
            "cool white light(?: [1-9][0-9]*| (?:at the |on (?:the )?)(?:top|bottom)(?: of (?:the )?background)?)?");

    private DmxManualAttributes() {
    }

    /**
     * Both inputs lose everything except lowercase letters and digits, so spacing, hyphens and
     * capitals do not matter: "A-b C" becomes "abc". A null argument throws NullPointerException
     * from toLowerCase.
     */
    static Model model(String manufacturer, String fixtureName) {
        String make = manufacturer.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        String fixture = fixtureName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        // Both the maker and the fixture must match; a listed fixture name under an unlisted maker
        // still yields GENERIC.
        if (Arrays.asList("robe", "robelighting", "robelightingsro").contains(make)
                && Arrays.asList("robinspiider", "spiider", "robinspider").contains(fixture)) {
            return Model.SPIIDER;
        }
        if (Arrays.asList("claypaky", "claypakysrl", "claypakylighting").contains(make)
                && fixture.equals("hybeyek25")) {
            return Model.HY_B_EYE_K25;
        }
        if (make.equals("diamondback") && fixture.equals("12lightspeedbeltauxiliarylight")) {
            return Model.DIAMOND_BACK_12;
        }
        return Model.GENERIC;
    }

    /**
     * Lowercasing comes first so that BIT_DEPTH, which only matches lowercase "bit", also removes
     * "(16-BIT)". The suffix is removed before hyphens are respaced, since "(16-bit)" would
     * otherwise become "(16 - bit)" and no longer match. Example: "  Pattern-Red (16-bit)* "
     * becomes "pattern-red (16-bit)*", then "pattern-red*", then "pattern-red", and finally
     * "pattern - red". A null label throws NullPointerException.
     */
    static String cleanLabel(String label) {
        return BIT_DEPTH.matcher(label.toLowerCase(Locale.ROOT).trim()).replaceAll("")
                .replaceAll("\\*+$", "")
                .replaceAll("\\s*-\\s*", " - ")
                .replaceAll("\\s*/\\s*", "/")
                .replaceAll("\\s*,\\s*", ", ")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * The background check runs before prefix stripping, because "background - ctc" would
     * otherwise be reduced to "ctc", which no case handles.
     */
    static String generic(String label) {
        if (backgroundCtc(label)) {
            return "CTC";
        }
        // The pixel number is dropped here; "green pixel 4" yields ColorRGB_G.
        Matcher numbered = NUMBERED_COLOR.matcher(label);
        if (numbered.matches()) {
            return color(numbered.group(1));
        }
        // Only the text up to the first " - " is removed, so "background - red - zone 2" becomes
        // "red - zone 2", which COLOR_SCOPE then accepts.
        if (label.startsWith("flower effect - ")
                || label.startsWith("background - ")
                || label.startsWith("pattern - ")) {
            label = label.substring(label.indexOf(" - ") + 3);
        }
        Matcher scoped = COLOR_SCOPE.matcher(label);
        if (scoped.matches()) {
            return color(scoped.group(1));
        }
        // Labels with a prefix are looked up here without it, so "pattern - shutter/strobe"
        // reaches "shutter/strobe" and gives Shutter1.
        switch (label) {
            case "gobo wheel":
            case "gobo wheel 1":
                return "Gobo1";
            case "macro colour":
            case "macro color":
            case "color macro":
            case "colour macro":
                return "ColorMacro";
            case "prism 2 rotation":
                return "Prism2PosRotate";
            case "master dimmer intensity":
            case "dimmer intensity":
            case "dimmer":
            case "intensity":
                return "Dimmer";
            case "prism 1 rotation":
                return "Prism1PosRotate";
            case "gobo wheel 2":
                return "Gobo2";
            case "gobo wheel 3":
                return "Gobo3";
            case "strobe":
            case "shutter/strobe":
            case "master shutter/strobe":
            case "shutter":
                return "Shutter1";
            case "frost 1":
            case "frost":
                return "Frost1";
            case "frost 2":
                return "Frost2";
            case "prism 1":
            case "prism":
                return "Prism1";
            case "prism 2":
                return "Prism2";
            case "cto":
            case "linear cto":
                return "CTO";
            case "pan":
                return "Pan";
            case "iris":
                return "Iris";
            case "tilt":
                return "Tilt";
            case "zoom":
                return "Zoom";
            case "focus":
                return "Focus1";
        }
        // Anything still unmatched goes through color, so "warm white" gives ColorRGB_WW and an
        // unknown label gives "".
        return color(label);
    }

    /**
     * Matching is exact on the cleaned label, including both underscore spellings; other wordings
     * return false.
     */
    static boolean backgroundCtc(String label) {
        switch (label) {
            case "background - ctc":
            case "background ctc":
            case "ctc background":
            case "ctc_bacground":
            case "ctc_background":
                return true;
        }
        return false;
    }

    /**
     * Any text not listed returns "", which callers treat as no mapping.
     */
    private static String color(String color) {
        switch (color) {
            case "red":
                return "ColorRGB_R";
            case "green":
                return "ColorRGB_G";
            case "blue":
                return "ColorRGB_B";
            case "white":
                return "ColorRGB_W";
            case "cyan":
                return "ColorRGB_C";
            case "magenta":
                return "ColorRGB_M";
            case "yellow":
                return "ColorRGB_Y";
            case "warm white":
                return "ColorRGB_WW";
            case "cool white":
            case "cold white":
                return "ColorRGB_CW";
            case "uv":
            case "ultraviolet":
                return "ColorRGB_UV";
        }
        return "";
    }

    /**
     * Each model branch uses its own table and returns "" when nothing matches, with no general
     * fallback to generic. GENERIC always returns "".
     */
    static String fixture(Model model, String label) {
        if (model == Model.SPIIDER) {
            Matcher color = SPIIDER_COLOR.matcher(label);
            if (color.matches()) {
                // Only the part before the first "/" is used, so "green/magenta - zone 1" gives
                // ColorRGB_G, and "white" has no slash and passes through whole.
                return color(color.group(1).split("/", 2)[0]);
            }
            switch (label) {
                case "pan/tilt speed, pan/tilt time":
                    return "PositionMSpeed";
                case "pixel effects":
                    return "Effects1";
                case "pixel effects speed":
                    return "Effects1Rate";
                case "pixel effects fade":
                    return "Effects1Fade";
                case "flower effect":
                    return "Effects1PosRotate";
                case "background - active zone":
                    return "PIXELMASK";
                case "colour mix control":
                    return "ColorMixMode";
                case "background - virtual colour wheel":
                case "virtual colour wheel":
                    return "Color1";
                case "ctc":
                    return "CTC";
                case "pattern selection":
                    return "PIXELMASKEFFECTSELECT";
                case "pattern - rotation":
                    return "Effects1Pos";
                case "pattern - colour macro":
                case "flower effect - colour macros":
                    return "ColorMacro";
                case "pattern - crossfade":
                    return "PIXELMASKEFFECTCROSSFADETIME";
                case "pattern - transition":
                    return "PIXELMASKEFFECTTIME";
                case "pattern - fade":
                    return "Effects1Fade";
                case "power/special functions":
                    return "Control1";
                case "pattern - repeat (size)":
                    return "PIXELMASKEFFECTPARAMETER";
                // These labels fail SPIIDER_COLOR because single colours such as "red" are not
                // among its pairs and "pattern - " is not an allowed prefix. generic removes the
                // prefix, so "flower effect - dimmer intensity" gives Dimmer.
                case "pattern - red":
                case "pattern - green":
                case "pattern - blue":
                case "pattern - white":
                case "pattern - shutter/strobe":
                case "pattern - dimmer intensity":
                case "background - shutter/strobe":
                case "background - dimmer intensity":
                case "flower effect - red":
                case "flower effect - green":
                case "flower effect - blue":
                case "flower effect - white":
                case "flower effect - shutter/strobe":
                case "flower effect - dimmer intensity":
                    return generic(label);
            }
            return "";
        }
        if (model == Model.HY_B_EYE_K25) {
            // Numbered pixel colours lose their number here, so "white led 7" gives ColorRGB_W.
            if (NUMBERED_COLOR.matcher(label).matches()) {
                return generic(label);
            }
            switch (label) {
                // These bare labels share generic's mapping; for example "strobe" gives Shutter1.
                case "red":
                case "green":
                case "blue":
                case "white":
                case "strobe":
                case "pan":
                case "tilt":
                case "zoom":
                case "dimmer":
                    return generic(label);
                case "background dimmer":
                case "shape dimmer":
                    return "Dimmer";
                case "background strobe":
                case "foreground strobe":
                    return "Shutter1";
                case "shape speed":
                    return "EFFECTMACRORATE";
                case "shape transition":
                    return "PIXELMASKEFFECTTIME";
                case "shape fade":
                    return "EFFECTMACROFADETIME";
                case "shape offset":
                    return "PIXELMASKEFFECTPARAMETER";
                case "background select":
                    return "PIXELMASK";
                case "shape selection":
                    return "EFFECTMACROS";
                case "zoom rotation":
                    return "COMPOUNDLENSINDEXROTATE";
                case "cto":
                case "linear cto":
                    return "CTO";
                case "function":
                    return "Control1";
                case "macro colour":
                case "macro color":
                    return "ColorMacro";
                case "shape r":
                    return "ColorRGB_R";
                case "shape g":
                    return "ColorRGB_G";
                case "shape b":
                    return "ColorRGB_B";
                case "shape w":
                    return "ColorRGB_W";
                case "frequency":
                    return "PWMFREQUENCY";
                case "reset":
                    return "FixtureGlobalReset";
            }
            return "";
        }
        if (model == Model.DIAMOND_BACK_12) {
            // The colour pattern is tried before the switch, so "white 4" gives ColorRGB_W without
            // a case of its own.
            Matcher color = DIAMOND_COLOR.matcher(label);
            if (color.matches()) {
                return color(color.group(1));
            }
            // Only "cool white" wordings go through this pattern; "cold white light" is handled as
            // a separate case below.
            if (DIAMOND_COOL_WHITE.matcher(label).matches()) {
                return "ColorRGB_CW";
            }
            switch (label) {
                case "w":
                case "white":
                case "white background":
                    return "ColorRGB_W";
                case "r":
                case "background red":
                    return "ColorRGB_R";
                case "g":
                case "background green":
                    return "ColorRGB_G";
                case "b":
                case "background blue":
                    return "ColorRGB_B";
                case "color temperature":
                case "background color temperature":
                case "white temperature":
                    return "CTC";
                case "dimming":
                case "white dimming":
                case "white light dimming":
                    return "Dimmer";
                case "white light strobe":
                case "white strobe":
                    return "Shutter1";
                case "cold white light":
                    return "ColorRGB_CW";
            }
            return "";
        }
        return "";
    }

    /**
     * Only one exact label on one model is flagged; every other combination returns false.
     */
    static boolean requiresReview(Model model, String label) {
        return model == Model.SPIIDER && label.equals("pan/tilt speed, pan/tilt time");
    }

    /**
     * Returns a group path ordered from outer to inner, or an empty list. Each returned list comes
     * from Arrays.asList, singletonList or emptyList, none of which supports adding elements.
     */
    static List<String> owner(Model model, String label) {
        if (model == Model.SPIIDER) {
            // The zone check comes first, so "background - red/cyan - zone 2" is grouped under
            // Zones and Zone 2 rather than Background.
            Matcher zone = SPIIDER_ZONE.matcher(label);
            if (zone.matches()) {
                return Arrays.asList("Zones", "Zone " + zone.group(1));
            }
            // A prefix without the dash also covers the bare "flower effect" label itself.
            if (label.startsWith("flower effect")) {
                return Collections.singletonList("Flower");
            }
            if (label.startsWith("background - ")) {
                return Collections.singletonList("Background");
            }
            if (label.startsWith("pattern - ") || label.equals("pattern selection")) {
                return Collections.singletonList("Pattern");
            }
        }
        if (model == Model.HY_B_EYE_K25) {
            Matcher pixel = NUMBERED_COLOR.matcher(label);
            if (pixel.matches()) {
                // Group 2 supplies the pixel number, so "red pixel 3" gives ["Pixels", "Pixel 3"].
                return Arrays.asList("Pixels", "Pixel " + pixel.group(2));
            }
            // A prefix alone is not enough: the label must also map in fixture. "shape speed" is
            // grouped, while an unlisted "shape size" gets no group.
            if (label.startsWith("shape ") && !fixture(model, label).isEmpty()) {
                return Collections.singletonList("Shape");
            }
            if (label.startsWith("background ") && !fixture(model, label).isEmpty()) {
                return Collections.singletonList("Background");
            }
            if (label.equals("foreground strobe")) {
                return Collections.singletonList("Foreground");
            }
        }
        if (model == Model.DIAMOND_BACK_12
                && (label.equals("white light strobe") || label.equals("white light dimming"))) {
            return Collections.singletonList("White effects");
        }
        return Collections.emptyList();
    }

    /**
     * A bare "white" also matches SPIIDER_COLOR, but it has no slash, no "all pixels" and no zone,
     * so it falls through to "".
     */
    static String note(Model model, String label) {
        if (model == Model.SPIIDER && SPIIDER_COLOR.matcher(label).matches()) {
            if (label.contains("/")) {
                return "Mapped for RGBW operation. The fixture can switch these addresses to CMY.";
            }
            // This branch is reached only by the white labels, since every other colour in
            // SPIIDER_COLOR contains a slash and returns above.
            if (label.endsWith("all pixels") || SPIIDER_ZONE.matcher(label).matches()) {
                return "White is active in RGBW mode and unused in CMY mode.";
            }
        }
        if (model == Model.HY_B_EYE_K25 && label.equals("function")) {
            return "Pixel Engine and the base PWM frequency are selected on this control channel.";
        }
        return "";
    }
}
