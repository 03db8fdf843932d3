/*
 * Builds shareable plain-text channel lists in which each row gives an address (or "Virtual") and
 * a function name, with optional default, owner and resolution details chosen through Options.
 * Options holds five flags in the order of KEYS, persisted in private shared preferences.
 * referenceRows turns library channels into the same row shape that format reads.
 */
package com.welritia.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Formats channel lists as plain text for sharing. */
final class ChannelShare {
    static final class Options {
        /**
         * Flags by index: title, defaults, owners, resolution, virtual channels. Title and
         * defaults start switched on.
         */
        final boolean[] values = {true, true, false, false, false};

        Options copy() {
            Options result = new Options();
            System.arraycopy(values, 0, result.values, 0, values.length);
            return result;
        }

        /**
         * Each stored flag is read with the built-in value as fallback, so missing keys keep the
         * defaults.
         */
        static Options load(Context c) {
            Options result = new Options();
            SharedPreferences p = c.getSharedPreferences("channel_share_v1", Context.MODE_PRIVATE);
            for (int i = 0; i < KEYS.length; i++) result.values[i] = p.getBoolean(KEYS[i], result.values[i]);
            return result;
        }

        void save(Context c) {
            SharedPreferences.Editor e = c.getSharedPreferences("channel_share_v1", Context.MODE_PRIVATE).edit();
            for (int i = 0; i < KEYS.length; i++) e.putBoolean(KEYS[i], values[i]);
            e.apply();
        }
    }

    /**
     * Collapses runs of line breaks and tabs into one space so each row stays on one line.
     */
    static String clean(String value) {
        return value.replaceAll("[\\r\\n\\t]+", " ").trim();
    }

    static String format(String title, String summary, List<JSONObject> rows, Options o) throws Exception {
        StringBuilder b = new StringBuilder();
        boolean virtualHeader = false;
        for (JSONObject row : rows) {
            // A row with address 0, or with no address, counts as virtual. Virtual rows are left
            // out unless that flag is set, and the "Virtual channels" heading is printed once,
            // before the first virtual row kept, after a blank line if other rows came before it.
            boolean virtual = row.optInt("address") == 0;
            if (virtual && !o.values[4]) continue;
            if (virtual && !virtualHeader) {
                if (b.length() > 0) b.append('\n');
                b.append("Virtual channels\n");
                virtualHeader = true;
            }
            String function = function(row, o);
            b.append(virtual ? "Virtual" : String.valueOf(row.getInt("address"))).append("  ")
             .append(function.isEmpty() ? "—" : function);
            if (o.values[1]) b.append(" — Default: ").append(clean(row.optString("default", "—")));
            if (o.values[2] && !row.optString("owner_path").isEmpty())
                b.append(" — Owner: ").append(row.getString("owner_path"));
            b.append('\n');
        }
        // With no rows kept, the result is empty, even when the title flag is on.
        if (b.length() == 0)
            return "";
        return (o.values[0] ? clean(title) + " — " + clean(summary) + "\n\n" : "") + b.toString().trim();
    }

    static String function(JSONObject row, Options o) throws Exception {
        String function = clean(row.getString("attribute"));
        int size = row.optInt("bytes", 1), index = row.optInt("byte", 0);
        String[] names = {"Coarse", "Fine", "Ultra", "Uber"};
        // Naming for multi-byte channels: with resolution on, byte 1 of a 16-bit channel reads
        // "Pan (Fine, 16 bit)". With it off, byte 0 stays "Pan" and byte 1 becomes "Pan Fine".
        if (size > 1) {
            if (o.values[3]) function += " (" + names[index] + ", " + size * 8 + " bit)";
            else if (index > 0) function += " " + names[index];
        }
        return function.isEmpty() ? "—" : function;
    }

    /**
     * Each library channel becomes a single-byte row with no owner, and its number must parse as
     * an integer. A function that is empty or "—" adds no suffix to the name.
     */
    static List<JSONObject> referenceRows(List<LibraryDb.DmxChannel> channels) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (LibraryDb.DmxChannel channel : channels)
            rows.add(new JSONObject().put("attribute", channel.name + (channel.function.isEmpty()
                            || channel.function.equals("—") ? "" : " — " + channel.function))
                    .put("address", Integer.parseInt(channel.number)).put("bytes", 1).put("byte", 0)
                    .put("owner_path", "")
                    .put("default", channel.defaultValue.isEmpty() ? "—" : channel.defaultValue));
        return rows;
    }

    static final String[] KEYS = {"title", "defaults", "owners", "resolution", "virtual"};
}
