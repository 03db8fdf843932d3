/*
 * Builds localized labels for a file's extension and size.
 */
package com.welritia.app;

import android.content.Context;

import java.util.Locale;

final class FileLabels {
    static String extension(String name) {
        String ext = FileKinds.ext(name);
        return ext.isEmpty() ? L10n.text(R.string.ui_file_97cd4) : ext.toUpperCase(Locale.ROOT);
    }

    /**
     * Sizes under 1024 show whole bytes. Below 1 MiB, 1536 bytes passes 1.5 to the KB format.
     * Larger sizes are divided by 1024² for the MB format, using the first configured locale.
     */
    static String size(Context context, long bytes) {
        if (bytes < 1024) {
            return bytes + L10n.text(R.string.ui_b_a5838);
        }
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        if (bytes < 1024 * 1024) {
            return String.format(locale, L10n.text(R.string.ui_1f_kb_7a76f), bytes / 1024.0);
        }
        return String.format(
            locale,
            L10n.text(R.string.ui_1f_mb_93eb0),
            bytes / (1024.0 * 1024.0)
        );
    }

    private FileLabels() {}
}
