/*
 * Ranks catalog entries against a free-text query. Both sides go through normalize, which
 * lowercases, transliterates Cyrillic to Latin and drops all other non-letter, non-digit
 * characters. find scores each entry by the first tier it meets, keeps the entries that score, and
 * sorts by score. Query offers the same compact-or-all-terms match for one candidate string.
 */
package com.welritia.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class CatalogSearch {
    /**
     * Fields are normalized once here, so every later comparison is a plain substring test. files
     * joins all file names into one string.
     */
    static final class Entry {
        final String id;
        final String maker;
        final String model;
        final String tags;
        final String files;

        Entry(String id, String maker, String model, String tags, List<String> fileNames) {
            this.id = id;
            this.maker = normalize(maker);
            this.model = normalize(model);
            this.tags = normalize(tags);
            this.files = normalize(String.join(" ", fileNames));
        }
    }

    static final class Hit {
        final String id;
        final int score;
        /**
         * True only for the lowest tier, where the match may come from file names alone.
         */
        final boolean fileOnly;
        Hit(String id, int score, boolean fileOnly) {
            this.id = id;
            this.score = score;
            this.fileOnly = fileOnly;
        }
    }

    private final List<Entry> entries;

    CatalogSearch(List<Entry> entries) {
        this.entries = new ArrayList<>(entries);
    }

    List<Hit> find(String raw) {
        List<Hit> hits = new ArrayList<>();
        String query = normalize(raw);
        // terms splits the raw text, not the normalized one: "Pro 100" gives query "pro100" and
        // terms ["pro", "100"].
        List<String> terms = terms(raw);
        for (Entry entry : entries) {
            int score = -1;
            // Fields are joined without separators, so a query can match across the boundary:
            // maker "acme" plus model "pro" matches "mepr".
            String searchable = entry.maker + entry.model + entry.tags;
            // An empty query lists every entry with score 0. Otherwise the checks run from
            // strongest to weakest, and a model "pro100x" for query "pro100" stops at startsWith
            // with 850.
            if (query.isEmpty()) score = 0;
            else if (entry.model.equals(query)) score = 1000;
            else if ((entry.maker + entry.model).equals(query)) score = 950;
            else if (entry.model.startsWith(query)) score = 850;
            else if (entry.model.contains(query)) score = 800;
            else if ((entry.maker + entry.model).contains(query)) score = 750;
            else if (all(terms, entry.maker + entry.model)) score = 650;
            else if (searchable.contains(query) || all(terms, searchable)) score = 450;
            else if (all(terms, searchable + entry.files) || entry.files.contains(query)) score = 200;
            if (score >= 0) hits.add(new Hit(entry.id, score, score == 200));
        }
        // List.sort is stable, so entries with equal scores stay in the order they were given.
        hits.sort((left, right) -> Integer.compare(right.score, left.score));
        return hits;
    }

    private static boolean all(List<String> terms, String text) {
        // An empty term list passes any text.
        for (String term : terms) if (!text.contains(term)) return false;
        return true;
    }

    static boolean containsTerms(String raw, String candidate) {
        return new Query(raw).matchesNormalized(normalize(candidate));
    }

    /** Precompiled search matching the compact query or all of its terms. */
    static final class Query {
        private final String compact;
        private final List<String> words;

        Query(String raw) {
            compact = normalize(raw);
            words = terms(raw);
        }

        boolean matchesNormalized(String candidate) {
            // An empty compact query matches every candidate. The candidate must already be
            // normalized.
            return compact.isEmpty() || candidate.contains(compact) || all(words, candidate);
        }
    }

    private static List<String> terms(String raw) {
        List<String> terms = new ArrayList<>();
        // A leading separator yields an empty first piece. It and words that normalize to nothing
        // are skipped.
        for (String word : raw.split("[^\\p{L}\\p{N}]+")) {
            String term = normalize(word);
            if (!term.isEmpty()) terms.add(term);
        }
        return terms;
    }

    static String normalize(String value) {
        String text = (value == null ? "" : value).toLowerCase(Locale.ROOT);
        // Each Cyrillic letter at position i maps to latin[i]. Two letters map to the empty string
        // and are dropped.
        String cyrillic = "абвгдеёжзийклмнопрстуфхцчшщъыьэюя";
        String[] latin = {"a", "b", "v", "g", "d", "e", "e", "zh", "z", "i", "i", "k", "l", "m", "n", "o", "p",
                "r", "s", "t", "u", "f", "h", "ts", "ch", "sh", "shch", "", "y", "", "e", "yu", "ya"};
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int index = cyrillic.indexOf(c);
            if (index >= 0) out.append(latin[index]);
            else if (Character.isLetterOrDigit(c)) out.append(c);
        }
        return out.toString();
    }
}
