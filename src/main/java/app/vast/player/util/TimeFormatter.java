/*
 * Two static helpers with no shared state: one formats whole seconds as zero-padded hours, minutes
 * and seconds, and the other undoes URL encoding unless the text already looks like XML.
 */
package app.vast.player.util;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Turns playback seconds into the "HH:MM:SS" keys of the ad schedule, and decodes the URL-encoded
 * VAST documents that a VMAP AdSource holds.
 */
public class TimeFormatter {

    /**
     * 0 gives "00:00:00" and 125 gives "00:02:05".
     */
    public static String format(int seconds) {
        // Hours are not wrapped at 24: 3725 gives 01:02:05 and 90000 gives 25:00:00.
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }

    /**
     * URL-decodes (UTF-8) an encoded document. Plain XML, which starts with '<', is returned as is.
     */
    public static String decode(String text) {
        if (text.startsWith("<")) {
            return text;
        }
        // A '+' becomes a space and %XX becomes its byte, so %3CAd%3E gives <Ad>.
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }
}
