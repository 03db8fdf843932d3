/*
 * Parses pasted DMX channel text into rows of channel number, function and default, throwing an
 * InputException that carries a string resource id at the first bad row.
 */
package com.welritia.app;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class DmxPaste {
    /**
     * Carries the message resource id so the caller can show a localized reason; the superclass
     * message stays fixed.
     */
    static final class InputException extends IllegalArgumentException {
        final int messageId;
        InputException(int messageId) {
            super("Invalid DMX input");
            this.messageId = messageId;
        }
    }

    static List<String[]> parse(String text) {
        List<String[]> rows = new ArrayList<>();
        Set<Integer> seen = new HashSet<>();
        // Accepts both LF and CRLF line endings; blank lines and lines starting with # are
        // skipped.
        for (String line : text.split("\\r?\\n")) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
            // Pipe, tab or semicolon separates columns; the -1 limit keeps trailing empty columns,
            // so "5|Dimmer|" still yields three columns with a blank default.
            String[] columns = line.split("[|\\t;]", -1);
            if (columns.length != 3) {
                throw new InputException(R.string.ui_each_row_needs_function_and_default_separated_by_d4cb8);
            }
            int number;
            try {
                number = Integer.parseInt(columns[0].trim());
            } catch (Exception ex) {
                throw new InputException(R.string.ui_invalid_channel_number_9b1e5);
            }
            // seen.add returns false for a repeated number, so duplicates fail with the same
            // message as out-of-range numbers.
            if (number < 1 || number > 512 || !seen.add(number)) {
                throw new InputException(R.string.ui_channel_numbers_must_be_unique_and_between_1_and_b7f6c);
            }
            // A lone dash in a column is treated like an empty cell.
            String function = columns[1].trim().equals("—") ? "" : columns[1].trim();
            String fallback = columns[2].trim().equals("—") ? "" : columns[2].trim();
            if (!fallback.isEmpty()) {
                try {
                    int value = Integer.parseInt(fallback);
                    // Out-of-range values are rethrown as NumberFormatException so they share the
                    // catch with unparsable text; "300" and "abc" both fail the same way.
                    if (value < 0 || value > 255) throw new NumberFormatException();
                } catch (Exception ex) {
                    throw new InputException(R.string.ui_default_0_255_or_blank_fad7e);
                }
            }
            // Rows hold the normalised number text, so " 07 " is stored as "7".
            rows.add(new String[]{String.valueOf(number), function, fallback});
        }
        if (rows.isEmpty()) {
            throw new InputException(R.string.ui_no_channel_rows_4f758);
        }
        return rows;
    }
}
