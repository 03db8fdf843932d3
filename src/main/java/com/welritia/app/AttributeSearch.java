/*
 * Ranks a project's attributes against a search query. The constructor snapshots each attribute's
 * Name and Pretty label in document order. score gives one of five tiers, and find keeps every
 * non-negative match and sorts it by score, then by position in a fixed list of everyday
 * attributes, then by name.
 */
package com.welritia.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

final class AttributeSearch {
    private static final List<String> COMMON = Arrays.asList("Dimmer","Shutter1","Pan","Tilt",
        "ColorRGB_R","ColorRGB_G","ColorRGB_B","ColorRGB_W","ColorRGB_WW","ColorRGB_CW",
        "Zoom","Focus1","Iris","Gobo1","Gobo2","Prism1","FixtureControl");
    /**
     * Maps Name to Pretty, which is an empty string when the Pretty attribute is absent.
     */
    private final Map<String,String> labels = new LinkedHashMap<>();

    AttributeSearch(FixtureProject project) throws Exception {
        Element attrs = FixtureProject.child(
            AttributeLibrary.definitions(FixtureProject.parse(project.data.getString("source"))), "Attributes");
        for (Element attribute : FixtureProject.children(attrs, "Attribute"))
            labels.put(attribute.getAttribute("Name"), attribute.getAttribute("Pretty"));
    }

    /**
     * The aliases are space-separated words, so each word is matched on its own. "white" hits
     * ColorRGB_W, ColorRGB_WW and ColorRGB_CW alike.
     */
    private String aliases(String key) {
        switch (key) {
            case "ColorRGB_R": return "red красный";
            case "ColorRGB_G": return "green зеленый зелёный";
            case "ColorRGB_B": return "blue синий";
            case "ColorRGB_W": return "white белый";
            case "ColorRGB_WW": return "warm white теплый белый";
            case "ColorRGB_CW": return "cold white cool white холодный белый";
            default: return "";
        }
    }

    /**
     * Attributes outside COMMON all share rank 1000, so they are sorted after the listed ones and
     * then by name.
     */
    private int common(String key) {
        int index = COMMON.indexOf(key);
        return index < 0 ? 1000 : index;
    }

    /**
     * Scores are 1000 for an exact name or Pretty, 950 for an exact alias word, 800 for a prefix,
     * 600 when containsTerms matches, and -1 to exclude. An empty normalized query scores 0, so
     * every attribute is kept.
     */
    private int score(String key, String query) {
        String q = CatalogSearch.normalize(query), name = CatalogSearch.normalize(key),
            pretty = CatalogSearch.normalize(labels.get(key));
        if (q.isEmpty()) return 0;
        if (q.equals(name) || (!pretty.isEmpty() && q.equals(pretty))) return 1000;
        for (String alias : aliases(key).split(" "))
            if (!alias.isEmpty() && q.equals(CatalogSearch.normalize(alias))) return 950;
        if (name.startsWith(q) || pretty.startsWith(q)) return 800;
        String haystack = key + " " + labels.get(key) + " " + aliases(key);
        return CatalogSearch.containsTerms(query, haystack) ? 600 : -1;
    }

    List<String> find(String text) {
        // A query recognized as a background CTC label is searched as the literal "CTC".
        if (DmxManualAttributes.backgroundCtc(DmxManualAttributes.cleanLabel(text))) text = "CTC";
        final List<String> out = new ArrayList<>();
        final Map<String,Integer> scores = new HashMap<>();
        for (String key : labels.keySet()) {
            int value = score(key, text);
            if (value >= 0) { out.add(key); scores.put(key, value); }
        }
        // Ties in score fall back to COMMON order: ColorRGB_W (index 7) comes before ColorRGB_WW
        // (index 8).
        out.sort(Comparator.<String>comparingInt(scores::get).reversed()
            .thenComparingInt(this::common).thenComparing(String.CASE_INSENSITIVE_ORDER));
        return out;
    }
}
