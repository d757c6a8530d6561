/*
 * Checks and cleans what a download or a saved file brings from the page: which URLs go to the
 * system DownloadManager, a plain file name, a MIME type, and the size limit of a saved file.
 */
package app.solnorix.mobile;

import java.util.Locale;
import java.util.regex.Pattern;

final class DownloadRules {

    static final String GENERIC_MIME = "application/octet-stream";

    static final int MAX_NAME_LENGTH = 100;

    /** 10 MB of file data, which base64 writes as 4 characters for every 3 bytes. */
    static final int MAX_BYTES = 10 * 1024 * 1024;
    static final int MAX_BASE64_CHARS = (MAX_BYTES + 2) / 3 * 4;

    /** DownloadManager fetches only http and https URLs with a host. */
    private static final Pattern DOWNLOAD_URL =
            Pattern.compile("^https?://[^/?#\\s]+([/?#]\\S*)?$", Pattern.CASE_INSENSITIVE);
    /** Control characters and those that file systems refuse in a name. */
    private static final Pattern UNSAFE_NAME_CHARS = Pattern.compile("[\\p{Cntrl}<>:\"|?*]");
    private static final Pattern MIME = Pattern.compile("^[a-z0-9][a-z0-9!#$&^_.+-]{0,126}"
            + "/[a-z0-9][a-z0-9!#$&^_.+-]{0,126}$");

    private DownloadRules() {}

    /** Example: "https://fleet.example/r.pdf" goes on; "blob:https://fleet.example/1" does not. */
    static boolean isAllowedDownloadUrl(String url) {
        return url != null && DOWNLOAD_URL.matcher(url).matches();
    }

    /**
     * Keeps only the part after the last slash or backslash, drops unsafe characters, trims, and
     * cuts to 100 characters. For example, "../x/Report\n.pdf" gives "Report.pdf". The fallback is
     * returned when nothing usable is left, or only dots.
     */
    static String safeFileName(String raw, String fallback) {
        if (raw == null) return fallback;
        String name = raw.substring(Math.max(raw.lastIndexOf('/'), raw.lastIndexOf('\\')) + 1);
        name = UNSAFE_NAME_CHARS.matcher(name).replaceAll("").trim();
        if (name.length() > MAX_NAME_LENGTH) name = name.substring(0, MAX_NAME_LENGTH).trim();
        return name.replace(".", "").isEmpty() ? fallback : name;
    }

    /** A lowercased "type/subtype"; anything else, including null, becomes application/octet-stream. */
    static String safeMime(String raw) {
        if (raw == null) return GENERIC_MIME;
        String mime = raw.trim().toLowerCase(Locale.US);
        return MIME.matcher(mime).matches() ? mime : GENERIC_MIME;
    }

    /** False for null or empty data, and for base64 text longer than 10 MB of data needs. */
    static boolean isWithinLimit(String base64) {
        return base64 != null && !base64.isEmpty() && base64.length() <= MAX_BASE64_CHARS;
    }
}
