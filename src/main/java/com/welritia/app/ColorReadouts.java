package com.welritia.app;

import android.widget.TextView;

/**
 * Numeric readouts drawn with tabular figures: every digit takes the same width, so the text does
 * not shift or change width as the value changes.
 */
final class ColorReadouts {
    private ColorReadouts() {}

    static void lock(TextView readout) {
        readout.setFontFeatureSettings("tnum");
    }
}
