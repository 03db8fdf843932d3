/*
 * Makes short fixture abbreviations and picks file names that do not clash with names already
 * used.
 */
package com.welritia.app;

import java.util.Locale;
import java.util.Set;

final class FileNaming {
    /**
     * Keeps only letters, digits, underscores and hyphens.
     */
    static String compact(String value) { return value.trim().replaceAll("[^\\p{L}\\p{N}_-]", ""); }

    /**
     * Example: "Spot Wash" becomes "spt" and then "Spt"; "wash" becomes "wsh" and then "Ws"; the
     * result is "SptWs". Input with no letters or digits gives "Fixture".
     */
    static String abbreviation(String value) {
        StringBuilder abbr = new StringBuilder();
        for (String part : value.trim().split("[^\\p{L}\\p{N}]+")) {
            if (part.isEmpty()) continue;
            String compact = part.toLowerCase(Locale.ROOT);
            compact = compact.substring(0, 1) + compact.substring(1).replaceAll("[aeiouyаеёиоуыэюя]", "");
            // Collapses runs of the same character, so "bll" becomes "bl".
            compact = compact.replaceAll("(.)\\1+", "$1");
            String chunk = compact.substring(0, Math.min(abbr.length() == 0 ? 3 : 2, compact.length()));
            abbr.append(chunk.substring(0, 1).toUpperCase(Locale.ROOT)).append(chunk.substring(1));
        }
        return abbr.length() == 0 ? "Fixture" : abbr.toString();
    }

    static String suggested(
        String fixture,
        String kind,
        String extension,
        Set<String> taken,
        String ownName
    ) {
        String suffix = extension.isEmpty() ? "" : "." + extension;
        String base = fixture + "_" + kind;
        for (int i = 1; i < 10000; i++) {
            // Image names are always numbered from "_1", as in "SptWs_img_1.png". Other kinds use
            // no number at first and then "_2" upward.
            String candidate = base + (kind.equals("img") ? "_" + i : (i == 1 ? "" : "_" + i)) + suffix;
            // taken must hold lowercase names. A match with ownName lets a file keep its current
            // name.
            if (candidate.equalsIgnoreCase(ownName) || !taken.contains(candidate.toLowerCase(Locale.ROOT))) {
                return candidate;
            }
        }
        throw new IllegalArgumentException("Too many files with this name");
    }
}
