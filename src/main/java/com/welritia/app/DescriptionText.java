/*
 * Converts between a small markup and styled Android text. Lines starting with "- " become
 * bullets, [label](http url) becomes a link, **x** bold and *x* italic. render turns stored text
 * into spans and then links bare web addresses; store turns URL spans from edited text back into
 * link markup; share strips the markup into plain text. All three use INLINE, where groups 1 and 2
 * hold a link's label and url, group 3 bold text and group 4 italic text.
 */
package com.welritia.app;

import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;

import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DescriptionText {
    /**
     * Links are tried first, then bold. Labels exclude ']' and newlines, urls exclude whitespace
     * and ')', and the italic lookarounds stop a single '*' from matching inside '**'.
     */
    private static final Pattern INLINE = Pattern.compile(
            "\\[([^\\]\\n]+)\\]\\((https?://[^\\s)]+)\\)|\\*\\*([^*\\n]+)\\*\\*|(?<!\\*)\\*([^*\\n]+)\\*(?!\\*)"
    );

    static CharSequence render(String value) {
        SpannableStringBuilder result = new SpannableStringBuilder();
        // The -1 limit keeps trailing empty lines, so "a\n" still renders with its final newline.
        String[] lines = value.split("\\n", -1);
        for (int lineIndex = 0; lineIndex < lines.length; lineIndex++) {
            if (lineIndex > 0) result.append('\n');
            String line = lines[lineIndex];
            // The bullet is swapped in before matching, so markup in the rest of the line is still
            // styled.
            if (line.startsWith("- ")) line = "• " + line.substring(2);
            Matcher matcher = INLINE.matcher(line);
            int cursor = 0;
            while (matcher.find()) {
                result.append(line.substring(cursor, matcher.start()));
                int start = result.length();
                if (matcher.group(1) != null) {
                    String url = matcher.group(2);
                    Uri uri = Uri.parse(url);
                    if (uri.getHost() == null || uri.getHost().isEmpty()) {
                        result.append(matcher.group());
                    } else {
                        result.append(matcher.group(1));
                        result.setSpan(
                                new URLSpan(url),
                                start,
                                result.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        );
                    }
                } else {
                    result.append(matcher.group(3) != null ? matcher.group(3) : matcher.group(4));
                    // When group 3 is null the italic alternative matched.
                    int style = matcher.group(3) == null ? Typeface.ITALIC : Typeface.BOLD;
                    result.setSpan(new StyleSpan(style), start, result.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                cursor = matcher.end();
            }
            result.append(line.substring(cursor));
        }
        // Runs once on the whole result so bare addresses on any line are linked too.
        addWebLinks(result);
        return result;
    }

    private static boolean web(String value) {
        try {
            Uri uri = Uri.parse(value);
            return ("https".equalsIgnoreCase(uri.getScheme())
                    || "http".equalsIgnoreCase(uri.getScheme()))
                    && uri.getHost() != null
                    && !uri.getHost().isEmpty();
        } catch (Exception ignored) {
            return false;
        }
    }

    private static void addWebLinks(SpannableStringBuilder result) {
        // Linkify runs on a plain copy so it never touches the built spans. A found link is copied
        // over only if it is http(s) with a host and no URL span already overlaps it, which leaves
        // markup links with their own span.
        SpannableString probe = new SpannableString(result.toString());
        Linkify.addLinks(probe, Linkify.WEB_URLS);
        int end = probe.length();
        for (URLSpan span : probe.getSpans(0, end, URLSpan.class)) {
            int start = probe.getSpanStart(span);
            int stop = probe.getSpanEnd(span);
            if (web(span.getURL()) && result.getSpans(start, stop, URLSpan.class).length == 0) {
                result.setSpan(new URLSpan(span.getURL()), start, stop, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    static String store(CharSequence value) {
        String source = value.toString();
        // Plain input has no spans to convert and is returned unchanged.
        if (!(value instanceof Spanned)) return source;
        Spanned spanned = (Spanned) value;
        URLSpan[] spans = spanned.getSpans(0, spanned.length(), URLSpan.class);
        // Sorting by start lets cursor walk forward; a span starting before cursor overlaps one
        // already written and is skipped.
        Arrays.sort(spans, Comparator.comparingInt(spanned::getSpanStart));
        StringBuilder result = new StringBuilder();
        int cursor = 0;
        for (URLSpan span : spans) {
            int start = spanned.getSpanStart(span);
            int end = spanned.getSpanEnd(span);
            if (start < cursor || start < 0 || end <= start || end > source.length() || !web(span.getURL())) {
                continue;
            }
            // Spans overlapping an existing markdown link are already stored in the text
            boolean owned = false;
            // The whole source is rescanned for each span to find any markup link it overlaps.
            Matcher ownership = INLINE.matcher(source);
            while (ownership.find()) {
                if (ownership.group(1) != null && start < ownership.end() && end > ownership.start()) {
                    owned = true;
                    break;
                }
            }
            if (owned) continue;
            String label = source.substring(start, end);
            if (label.equals(span.getURL()) || label.matches("(?i)^(https?://|www\\.).*")) continue;
            // Parentheses are percent-encoded because INLINE ends a link url at ')'.
            String target = span.getURL().replace("(", "%28").replace(")", "%29");
            result.append(source, cursor, start);
            if (label.indexOf('[') >= 0 || label.indexOf(']') >= 0 || label.indexOf('\n') >= 0) {
                result.append(label).append(" (").append(target).append(')');
            } else {
                result.append('[').append(label).append("](").append(target).append(')');
            }
            cursor = end;
        }
        return result.append(source.substring(cursor)).toString();
    }

    static String share(String value) {
        Matcher matcher = INLINE.matcher(value);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String replacement;
            if (matcher.group(1) != null) {
                replacement = matcher.group(1) + " (" + matcher.group(2) + ")";
            } else {
                replacement = matcher.group(3) != null ? matcher.group(3) : matcher.group(4);
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
