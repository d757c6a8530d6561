/*
 * Pure rules for the lock-screen countdown: which finishing moments are taken, and the cleaned
 * title and text.
 */
package app.solnorix.mobile;

final class CountdownRules {

    /**
     * The same 12 h horizon as the warnings.
     */
    static final long MAX_HORIZON_MS = WarningRules.MAX_HORIZON_MS;

    static final int TEXT_MAX = 200;

    private CountdownRules() {}

    /**
     * The finishing moment when it lies after now and at most 12 h ahead; otherwise null. Example:
     * an endsAt of now - 1 or 0 (missing) gives null.
     */
    static Long safeEndsAt(long endsAt, long now) {
        long lead = endsAt - now;
        return lead > 0 && lead <= MAX_HORIZON_MS ? endsAt : null;
    }

    /** Cleaned to 60 characters, falling back to the app's name. */
    static String title(String raw) {
        return PayloadRules.title(raw);
    }

    /** Cleaned to 200 characters; null when nothing visible remains, so no text line is shown. */
    static String text(String raw) {
        return PayloadRules.cleanText(raw, TEXT_MAX);
    }
}
