package com.melderio.yingxia.util;

import android.text.TextUtils;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Linkifier {

    /**
     * Bit field indicating that web URLs should be matched in linkify methods
     */
    public static final int FLAG_WEB_URL = 1;


    /**
     * Interface to indicate that a particular match in the text should be skipped.
     */
    public interface MatchFilter {
        abstract boolean accept(CharSequence s, int start, int end);
    }

    /**
     * Don't match occurrences preceded by '@' (i.e. @username).
     */
    public static final MatchFilter NOT_PRECEDED_BY_AT = new MatchFilter() {
        @Override
        public final boolean accept(CharSequence s, int start, int end) {
            // A match at the very start of the text is accepted; otherwise it is rejected when the
            // character before it is '@'.
            return start == 0 || s.charAt(start - 1) != '@';
        }
    };

    /**
     * Interface to convert matched URLs to a new string.
     */
    public interface Transformer {
        /**
         * Takes a match result and converts to a new string.
         *
         * @param match The regex match
         * @return the new string to replace the link text
         */
        abstract String transform(Matcher match, String url);
    }


    /**
     * Linkifies the plainText into an html string
     *
     */
    public static final String linkify(String text, int mask) {
        // With mask 0 the text is only HTML-escaped, and null stays null. Any other mask needs
        // non-null text, since the matcher reads it.
        if (mask == 0) {
            return text == null ? null : TextUtils.htmlEncode(text);
        }
        ArrayList<Span> links = new ArrayList<Span>();

        if ((mask & FLAG_WEB_URL) != 0) {
            findLinks(links, text, Patterns.WEB_URL, new String[]{"http://", "https://", "rtsp://"},
                    NOT_PRECEDED_BY_AT);
        }

        removeOverlaps(links);
        if (links.size() == 0) {
            return TextUtils.htmlEncode(text);
        }

        int prevLink = 0;
        StringBuilder converted = new StringBuilder();
        for (Span link : links) {
            int start = link.start;
            int end = link.end;
            // Escapes the plain text between the previous link and this one. The check skips an
            // empty gap, including one at the start of the text.
            if (prevLink < start && start > 0) {
                converted.append(TextUtils.htmlEncode(text.substring(prevLink, start)));
            }
            // This relies on the links being sorted by start, so each gap runs forward from the
            // previous link's end.
            prevLink = end;
            converted.append(buildAnchor(link.html, start, end, text));
        }
        // Escapes any text after the last link.
        if (prevLink < text.length()) {
            converted.append(TextUtils.htmlEncode(text.substring(prevLink)));
        }
        return converted.toString();
    }


    /**
     * Builds a simple html tag for matched links.
     *
     * @param url
     * @return html for the link
     */
    private static final String buildAnchor(String url, int start, int end, String text) {
        // Both the href and the visible text are escaped. The visible text is the original match,
        // while the href may have a scheme added.
        return String.format("<a href=\"%s\">%s</a>", TextUtils.htmlEncode(url),
                TextUtils.htmlEncode(text.substring(start, end)));
    }

    private static final String addSchemeIfMissing(String url, String[] schemes, Matcher matcher) {
        boolean hasSchemePrefix = false;
        String addPrefix = url;
        for (int i = 0; i < schemes.length; i++) {
            if (url.regionMatches(true /* ignoreCase */, 0, schemes[i], 0, schemes[i].length())) {
                if (!url.regionMatches(false /* ignoreCase */, 0, schemes[i], 0, schemes[i].length())) {
                    addPrefix = schemes[i] + url.substring(schemes[i].length());
                }
                hasSchemePrefix = true;
                break;
            }
        }

        return hasSchemePrefix ? addPrefix : schemes[0] + addPrefix;
    }


    /**
     * Find all links for a pattern.
     *
     * @param links List the found links are added to
     * @param text
     * @param pattern
     * @param schemes
     * @param matchFilter
     */
    private static final void findLinks(ArrayList<Span> links, String text,
                                        Pattern pattern, String[] schemes, MatchFilter matchFilter) {
        final Matcher matcher = pattern.matcher(text);

        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();

            // A rejected match is skipped, and the search carries on after its end.
            if (matchFilter != null && !matchFilter.accept(text, start, end)) {
                continue;
            }

            Span spanned = new Span();

            // build href for this span
            String url = addSchemeIfMissing(matcher.group(0), schemes, matcher);

            spanned.html = url;
            spanned.start = start;
            spanned.end = end;

            links.add(spanned);
        }
    }


    /**
     * Prunes overlapping URLs so that there is no overlapping when creating the link.
     *
     * @param links List of links
     */
    private static final void removeOverlaps(ArrayList<Span> links) {
        // Sorts by start ascending, with the longer span first when starts are equal, so a
        // containing link comes before the links inside it.
        Collections.sort(links, new Comparator() {
            @Override
            public final int compare(Object a, Object b) {
                return compareSpans((Span) a, (Span) b);
            }

            public final int compareSpans(Span a, Span b) {
                if (a.start < b.start) {

                    return -1;
                }
                if (a.start > b.start) {
                    return 1;
                }

                if (a.end < b.end) {
                    return 1;
                }
                if (a.end > b.end) {
                    return -1;
                }

                return 0;
            }

            @Override
            public final boolean equals(Object obj) {
                return false;
            }
        });

        int len = links.size();
        int i = 0;
        // Only neighbours are compared. When b starts inside a, b is dropped if a contains it or a
        // is longer, and a is dropped if b is longer. For example, with a = [0,10) and b = [5,12),
        // b is dropped.
        while (i < len - 1) {
            Span a = links.get(i);
            Span b = links.get(i + 1);
            int remove = -1;

            if ((a.start <= b.start) && (a.end > b.start)) {
                if (b.end <= a.end) {
                    remove = i + 1;
                } else if ((a.end - a.start) > (b.end - b.start)) {
                    remove = i + 1;
                } else if ((a.end - a.start) < (b.end - b.start)) {
                    remove = i;
                }

                if (remove != -1) {
                    links.remove(remove);
                    len--;
                    // i isn't advanced after a removal, so the kept span is checked again against
                    // its new neighbour.
                    continue;
                }
            }

            i++;
        }
    }


}
