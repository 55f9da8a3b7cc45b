/*
 * Tries a fixed list of SimpleDateFormat patterns in order and returns the first one that parses.
 * ISO zone suffixes are rewritten before those patterns see the text.
 */
package net.mivorio.dev459376.app646883;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the publication dates of podcast feeds: RSS (RFC 822, e.g. "Tue, 15 Dec 2026 10:00:00
 * +0000", with or without the day name or the seconds, zone as offset or name) and Atom (ISO
 * 8601, e.g. "2026-12-15T10:00:00Z", or the date alone).
 */
public class DateParser {

    /**
     * Order matters. parse accepts a match at the start of the text and ignores what follows, so a
     * shorter pattern placed first would win and drop the time. For example, "dd MMM yyyy" would
     * read "15 Dec 2026 10:00 +0000" as midnight.
     */
    private static final String[] FORMATS = {
            "EEE, dd MMM yyyy HH:mm:ss z",
            "EEE, dd MMM yyyy HH:mm z",
            "dd MMM yyyy HH:mm:ss z",
            "dd MMM yyyy HH:mm z",
            "EEE, dd MMM yyyy",
            "dd MMM yyyy",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mmZ",
            "yyyy-MM-dd",
    };

    /**
     * Null when the text is null or in none of the forms.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        text = text.trim();
        // ISO zones "Z" and "+01:00" become "+0000" and "+0100", which the Z pattern reads.
        String iso = text.replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        for (String format : FORMATS) {
            // A new parser is made for each attempt because SimpleDateFormat keeps state between
            // calls. Locale.US makes English day and month names parse whatever the device locale
            // is.
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            try {
                // Only patterns starting with yyyy get the rewritten text, so an RFC date is
                // parsed as given. For example, "2026-12-15" fails the three ISO time patterns and
                // then matches "yyyy-MM-dd" as midnight in the default zone.
                return parser.parse(format.startsWith("yyyy") ? iso : text);
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }
}
