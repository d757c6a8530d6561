/*
 * Checks and cleans values from notification payloads and the page, returning a fixed default when
 * the input does not fit its pattern or list. Two colour helpers turn a "#RRGGBB" string into an
 * opaque ARGB int and decide whether a colour is light.
 */
package app.solnorix.mobile;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

final class PayloadRules {

    static final String DEFAULT_PATH = "/dashboard";

    static final String PLAY_STORE_PACKAGE = "com.android.vending";

    static final String DEFAULT_TITLE = "SolnoRix";

    private static final Pattern PATH = Pattern.compile("^/[A-Za-z0-9/_-]{0,100}$");
    private static final Pattern TAG = Pattern.compile("^[A-Za-z0-9_-]{1,40}$");
    private static final Set<String> LOCALES = new HashSet<>(
            Arrays.asList("en", "pl", "uk", "ru"));

    private PayloadRules() {}

    /**
     * Accepts only a slash followed by up to 100 letters, digits, slashes, underscores or hyphens,
     * and rejects a leading "//". Anything else, including null, becomes /dashboard.
     */
    static String safePath(String raw) {
        if (raw == null || raw.startsWith("//") || !PATH.matcher(raw).matches()) {
            return DEFAULT_PATH;
        }
        return raw;
    }

    /**
     * Each run of control or whitespace characters becomes one space, then the text is trimmed,
     * cut to maxLength and trimmed again. For example, "  Hi\n\tthere " gives "Hi there". Returns
     * null when nothing visible remains.
     */
    static String cleanText(String raw, int maxLength) {
        if (raw == null) return null;
        StringBuilder out = new StringBuilder();
        boolean lastWasSpace = true;
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (Character.isISOControl(c) || Character.isWhitespace(c)) {
                if (!lastWasSpace) out.append(' ');
                lastWasSpace = true;
            } else {
                out.append(c);
                lastWasSpace = false;
            }
        }
        String text = out.toString().trim();
        if (text.isEmpty()) return null;
        if (text.length() > maxLength) text = text.substring(0, maxLength).trim();
        return text;
    }

    static String title(String raw) {
        String cleaned = cleanText(raw, 60);
        return cleaned != null ? cleaned : DEFAULT_TITLE;
    }

    static boolean installedFromPlay(String installer) {
        return PLAY_STORE_PACKAGE.equals(installer);
    }

    static String safeTag(String raw) {
        return (raw != null && TAG.matcher(raw).matches()) ? raw : "warning";
    }

    static String safeLocale(String raw) {
        return (raw != null && LOCALES.contains(raw)) ? raw : "en";
    }

    static String speechLanguageTag(String raw) {
        switch (safeLocale(raw)) {
            case "pl": return "pl-PL";
            case "uk": return "uk-UA";
            case "ru": return "ru-RU";
            default:   return "en-GB";
        }
    }

    private static final Pattern BAR_COLOR = Pattern.compile("^#[0-9A-Fa-f]{6}$");

    /**
     * Example: "#1A2B3C" gives 0xFF1A2B3C, with the alpha bits set so the colour is fully opaque.
     * Any other shape returns null.
     */
    static Integer safeBarColor(String raw) {
        if (raw == null || !BAR_COLOR.matcher(raw).matches()) return null;
        return 0xFF000000 | Integer.parseInt(raw.substring(1), 16);
    }

    static boolean isSpoken(String value) {
        return "1".equals(value);
    }

    /**
     * Weights red, green and blue into one brightness scaled to 0..1, and anything above 0.5
     * counts as light; white gives 1.0.
     */
    static boolean isLightColor(int color) {
        double luma = ((color >> 16) & 0xFF) * 0.2126
                + ((color >> 8) & 0xFF) * 0.7152
                + (color & 0xFF) * 0.0722;
        return luma / 255.0 > 0.5;
    }
}
