/*
 * Builds a plain-text summary of a card for sharing: the trimmed title, then an optional
 * manufacturer line, a specifications block and a bulleted DMX modes block. Each block is written
 * only when it has at least one non-blank entry.
 */
package com.welritia.app;

import java.util.List;

final class CardShareText {
    static String format(String title, String manufacturer, java.util.List<String[]> specs,
                         java.util.List<String> modes) {
        StringBuilder builder = new StringBuilder(title.trim());
        boolean added = false;
        // Text from L10n resources is appended as given, so any separating line break must come
        // from that resource text. A null argument fails on trim().
        if (!manufacturer.trim().isEmpty()) builder.append(L10n.text(R.string.ui_manufacturer_709f6))
                .append(manufacturer.trim());
        for (String[] spec : specs) {
            // Each spec must hold at least two elements, a name and a value, and is skipped unless
            // both are non-blank.
            if (spec[0].trim().isEmpty() || spec[1].trim().isEmpty()) continue;
            if (!added) builder.append(L10n.text(R.string.ui_specifications_eef49));
            added = true;
            builder.append("\n").append(spec[0].trim()).append("  —  ")
                    .append(spec[1].trim());
        }
        // Reset so the modes heading is judged on its own and does not depend on whether any spec
        // was written.
        added = false;
        for (String mode : modes) {
            if (mode.trim().isEmpty()) continue;
            if (!added) builder.append(L10n.text(R.string.ui_dmx_modes_30c1d));
            added = true;
            builder.append("\n• ").append(mode.trim());
        }
        return builder.toString();
    }
}
