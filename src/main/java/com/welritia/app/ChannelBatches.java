/*
 * Names color channel batches and expands each into a list of fixture attributes. composition
 * turns a batch into JSON entries that share one byte count and default percentage.
 */
package com.welritia.app;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChannelBatches {
    /**
     * Lists only the color batches. attributes also accepts "Dimmer", which is not listed here.
     */
    static final String[] NAMES = {"RGB", "RGBW", "RGBLIME", "RGBWAUV"};

    static String[] attributes(String name) {
        switch (name) {
            case "Dimmer": return new String[]{"Dimmer"};
            case "RGB": return new String[]{"ColorRGB_R", "ColorRGB_G", "ColorRGB_B"};
            case "RGBW": return new String[]{"ColorRGB_R", "ColorRGB_G", "ColorRGB_B", "ColorRGB_W"};
            case "RGBLIME": return new String[]{"ColorRGB_R", "ColorRGB_G", "ColorRGB_B", "ColorRGB_GY"};
            case "RGBWAUV": return new String[]{"ColorRGB_R", "ColorRGB_G", "ColorRGB_B",
                    "ColorRGB_W", "ColorRGB_RY", "ColorRGB_UV"};
            // A null name throws NullPointerException from the String switch instead.
            default: throw new IllegalArgumentException("Unknown color batch");
        }
    }

    /**
     * composition("RGB", 1, 0) yields three objects for R, G and B, each with bytes 1 and
     * default_percent 0.
     */
    static JSONArray composition(String name, int bytes, int percent) throws Exception {
        JSONArray result = new JSONArray();
        for (String attribute : attributes(name)) {
            result.put(new JSONObject().put("attribute", attribute)
                    .put("bytes", bytes).put("default_percent", percent));
        }
        return result;
    }
}
