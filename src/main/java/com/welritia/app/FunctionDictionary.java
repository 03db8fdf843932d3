/*
 * Keeps a lasting list of lighting-function names in a private SharedPreferences file, stored as
 * one JSON array under "terms" and capped at LIMIT entries by add(). Names are compared by a
 * normalized key, so case, spaces and punctuation never create a second entry. The constructor
 * seeds or extends the stored list once. Every later read or change loads the whole array, edits
 * it in memory and writes it back inside one static lock. Callers get sorted copies from all() or
 * ranked matches from search().
 */
package com.welritia.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

final class FunctionDictionary {
    /**
     * Most entries add() accepts; once the list is at this size, add() returns FULL even for a
     * valid new name.
     */
    static final int LIMIT = 500;
    /**
     * Longest accepted name, counted in chars after clean() has trimmed it and collapsed its
     * whitespace.
     */
    static final int MAX_LENGTH = 80;

    /**
     * rename() also reports success as ADDED, so callers test for ADDED in both cases.
     */
    enum Result { ADDED, EXISTS, INVALID, FULL }

    /**
     * Static, so every instance opened over the same preferences file runs its read-modify-write
     * cycles one at a time with the others.
     */
    private static final Object LOCK = new Object();
    /**
     * Starting list, used only when nothing has been stored yet.
     */
    private static final String[] SEED = {
            "Pan","Pan fine","Tilt","Tilt fine","Pan/tilt speed","Pan/tilt time","Pan continuous","Tilt continuous","Movement speed","Movement macros",
            "Dimmer","Dimmer fine","Dimmer curve","Dimmer speed","Dimmer mode","Shutter","Shutter fine","Strobe","Strobe speed","Random strobe","Pulse","Pulse speed","Zoom","Zoom fine","Focus","Focus fine","Auto focus","Iris","Iris fine","Iris pulse","Frost","Frost fine","Frost 1","Frost 2",
            "Red","Red fine","Green","Green fine","Blue","Blue fine","White","White fine","Amber","Amber fine","UV","UV fine","Lime","Lime fine","Cyan","Cyan fine","Magenta","Magenta fine","Yellow","Yellow fine","Color wheel","Color wheel 1","Color wheel 2","Color wheel 3","Color wheel rotate","Color macros","Color temperature","CTO","CTO fine","CTB","CTB fine","CTC","Tint","Green shift","Color crossfade","Color mix speed",
            "Gobo1","Gobo1 fine","Gobo1 rotate","Gobo1 rotate fine","Gobo1 shake","Gobo1 wheel rotate","Gobo2","Gobo2 fine","Gobo2 rotate","Gobo2 rotate fine","Gobo2 shake","Gobo2 wheel rotate","Gobo3","Gobo3 fine","Gobo3 rotate","Gobo3 shake","Gobo3 wheel rotate",
            "Prism","Prism fine","Prism rotate","Prism rotate fine","Prism 1","Prism 1 rotate","Prism 2","Prism 2 rotate","Prism macros",
            "Animation","Animation fine","Animation rotate","Animation rotate fine","Animation speed","Animation wheel","Animation wheel 2",
            "Blade1","Blade1 fine","Blade1 angle","Blade2","Blade2 fine","Blade2 angle","Blade3","Blade3 fine","Blade3 angle","Blade4","Blade4 fine","Blade4 angle","Blade rotation","Blade rotation fine","Framing macros",
            "Fixture control","Fixture reset","Lamp control","Lamp on/off","Fan speed","Fan mode","LED frequency","LED mode","Display control","Control mode","Effects macros","Effects speed","Effects fade","Pixel macros","Pixel speed","Background dimmer","Foreground dimmer","Beam rotation","Beam rotation fine"
    };

    /**
     * Extra names merged into the stored list once, by the constructor, whether it starts from
     * SEED or from terms the user has already edited.
     */
    private static final String[] PROFILE_TERMS = {
            "CTC_BACKGROUND","CRI mode","PWM frequency","PWM frequency mode","Color mix","Color mix mode","Color mix cycle","Color mix macro select","Color mix audio","Color mix random","Color mix white","Color priority","Color mode","Color wheel index","Color wheel speed","Color wheel audio","Color wheel random","Color wheel reset","Color mix reset","Red shift","Calibration","ColorRGB_GY",
            "Pan/tilt mode","Pan/tilt tracking","Position reset","Position blink","RoboSpot","Focus distance","Focus correction","Focus speed","Focus reset","Zoom speed","Zoom mode","Zoom reset","Reflector adjustment","Beam reset","Beam shaper","Light frost","Medium frost","Frost speed","Frost pulse","Frost pulse increase","Frost pulse decrease","Iris pulse open","Iris pulse close","Iris random pulse open","Iris random pulse close","Strobe duration","Strobe mode effect","Strobe pulse open","Strobe pulse close","Shutter reset","Blackout mode","Dimmer 2","Dimmer 3","Dimmer mix priority","Intensity speed select","Shutter 2","Shutter 3","Gobo1 index","Gobo2 index","Gobo1 random","Gobo2 random","Gobo1 audio","Gobo2 audio","Gobo2 mode","Gobo wheel speed","Gobo wheel reset","Prism index","Prism speed","Animation wheel select","Animation wheel offset amplitude","Animation reset","Frame reset","Blade1 A","Blade1 B","Blade2 A","Blade2 B","Blade3 A","Blade3 B","Blade4 A","Blade4 B",
            "Effect wheel select","Effect wheel blink","Effect index","Effect index/rotate","Effect rotation","Effect macro rate","Effect macro select","Pixel mask","Pixel mask select","Head mapping invert","DMX input","DMX source select","Wired DMX","Wireless DMX","Fan auto","Fan silent","Lamp power mode","Fixture shutdown","Fixture wakeup","Non-position reset","Preset mode select","Preset save","Test mode","Laser pattern","Laser pattern select","Laser image select","Red laser intensity","Green laser intensity","Blue laser intensity","Laser X index","Laser X index mode","Laser X rotation","Laser X rotation mode","Laser scale","Tilt mode select","DigiFX FX1","DigiFX FX2","DigiFX FX3","DigiFX FX4","DigiFX PosX","DigiFX PosY","DigiFX Preset","DigiFX Rotation","DigiFX Scale","DigiFX Select","DigiFX Speed","DigiFX Transition","Pattern Select","Pattern Speed","Pattern Transition","Pattern X-Fade"
    };

    private final SharedPreferences prefs;

    FunctionDictionary(Context context) {
        prefs = context.getSharedPreferences("dmx_function_dictionary_v1", Context.MODE_PRIVATE);
        synchronized (LOCK) {
            // Merge the profile terms into the stored dictionary once, skipping duplicates by key.
            if (prefs.getBoolean("profile_terms_v1", false)) return;
            // A missing "terms" key means nothing was stored yet, so a growable copy of SEED
            // becomes the base; Arrays.asList alone cannot grow.
            List<String> terms = prefs.contains("terms") ? read() : new ArrayList<>(Arrays.asList(SEED));
            Set<String> keys = new HashSet<>();
            for (String term : terms) keys.add(key(term));
            for (String term : PROFILE_TERMS) {
                // Set.add returns false for a key already present, so a profile term such as
                // "Color mix" is skipped if any stored name normalizes to "colormix".
                if (keys.add(key(term))) terms.add(term);
            }
            prefs.edit().putString("terms", new JSONArray(terms).toString())
                    .putBoolean("profile_terms_v1", true).apply();
        }
    }

    /**
     * Lowercases with the root locale, then drops every char that is not a Unicode letter or
     * digit. Example: "Pan/tilt speed" and "PAN TILT-SPEED" both give "pantiltspeed", and
     * "CTC_BACKGROUND" gives "ctcbackground".
     */
    static String key(String value) {
        return value.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]", "");
    }

    static String clean(String value) {
        // Null becomes "", outer whitespace is trimmed and runs of tabs and spaces become one
        // space, so "  Gobo1\t\trotate " gives "Gobo1 rotate"; inner line breaks are kept for
        // valid() to reject.
        return value == null ? "" : value.trim().replaceAll("[\\t ]+", " ");
    }

    /**
     * Returns a fresh mutable list, so callers may sort or edit it before write(); a missing key
     * parses as an empty array, while malformed JSON is rethrown as an unchecked exception.
     */
    private List<String> read() {
        try {
            JSONArray array = new JSONArray(prefs.getString("terms", "[]"));
            List<String> values = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) values.add(array.getString(i));
            return values;
        } catch (JSONException e) {
            throw new IllegalStateException("Invalid function dictionary", e);
        }
    }

    private void write(List<String> values) {
        // apply() updates the in-memory preferences at once and writes to disk later, so the next
        // read() under the lock already sees this list.
        prefs.edit().putString("terms", new JSONArray(values).toString()).apply();
    }

    /**
     * Returns a copy sorted without regard to case; the stored array keeps its insertion order.
     */
    List<String> all() {
        synchronized (LOCK) {
            List<String> values = read();
            values.sort(String.CASE_INSENSITIVE_ORDER);
            return values;
        }
    }

    /**
     * Expects cleaned input. Rejects empty text, more than MAX_LENGTH chars, line breaks, and
     * names with no letter or digit such as "--/", whose key would be empty.
     */
    private static boolean valid(String value) {
        return !value.isEmpty() && value.length() <= MAX_LENGTH
                && !value.contains("\n") && !value.contains("\r") && !key(value).isEmpty();
    }

    Result add(String value) {
        value = clean(value);
        // Validation runs before taking the lock, since it needs no stored data.
        if (!valid(value)) return Result.INVALID;
        synchronized (LOCK) {
            List<String> values = read();
            String normalized = key(value);
            // The duplicate check comes before the size check, so at the limit a repeated name
            // still reports EXISTS rather than FULL.
            for (String existing : values) if (key(existing).equals(normalized)) return Result.EXISTS;
            if (values.size() >= LIMIT) return Result.FULL;
            // Stored as the cleaned text with its own case; only comparisons use the key.
            values.add(value);
            write(values);
            return Result.ADDED;
        }
    }

    Result rename(String old, String replacement) {
        replacement = clean(replacement);
        if (!valid(replacement)) return Result.INVALID;
        synchronized (LOCK) {
            List<String> values = read();
            // old must equal a stored name exactly, not just by key, and keeps its position; if
            // none matches, the result is INVALID, the same as for a bad replacement.
            int index = values.indexOf(old);
            if (index < 0) return Result.INVALID;
            String normalized = key(replacement);
            for (int i = 0; i < values.size(); i++) {
                // The renamed entry itself is skipped, so a change that keeps the key, such as
                // "Tilt" to "TILT", succeeds instead of reporting EXISTS.
                if (i != index && key(values.get(i)).equals(normalized)) return Result.EXISTS;
            }
            values.set(index, replacement);
            write(values);
            return Result.ADDED;
        }
    }

    void remove(String value) {
        synchronized (LOCK) {
            List<String> values = read();
            // Removes every entry whose key equals that of value, and writes back even when
            // nothing matched.
            values.removeIf(item -> key(item).equals(key(value)));
            write(values);
        }
    }

    List<String> search(String query, int limit) {
        String needle = key(clean(query));
        List<String> matches = new ArrayList<>();
        for (String item : all()) {
            // An empty needle, as from a blank or punctuation-only query, matches every name.
            if (needle.isEmpty() || key(item).contains(needle)) matches.add(item);
        }
        // Entries starting with the query come first, then alphabetical order.
        matches.sort((first, second) -> {
            // Example: for query "tilt", "Tilt", "Tilt continuous" and "Tilt fine" come before
            // "Pan/tilt speed", since only their keys start with "tilt". With an empty needle
            // every key is a prefix match, so the order is plain alphabetical.
            boolean firstPrefix = key(first).startsWith(needle);
            boolean secondPrefix = key(second).startsWith(needle);
            if (firstPrefix != secondPrefix) return firstPrefix ? -1 : 1;
            return String.CASE_INSENSITIVE_ORDER.compare(first, second);
        });
        // The copy detaches the result from matches; a limit above the match count returns every
        // match.
        return new ArrayList<>(matches.subList(0, Math.min(limit, matches.size())));
    }
}
