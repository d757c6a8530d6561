/*
 * Holds the validation and timing rules for scheduled warnings. accept turns raw fields into an
 * Item only when the key, body and timing all pass. textFor picks the normal or late text, and
 * alreadyHandled applies the repeat window used by WarningDelivery.claim.
 */
package app.solnorix.mobile;

import java.util.regex.Pattern;

final class WarningRules {
    static final long MIN_LEAD_MS = 1_000;
    static final long MAX_HORIZON_MS = 12 * 60 * 60 * 1_000L;
    static final long LATE_AFTER_MS = 90_000;
    static final long SAME_WARNING_MS = 20 * 60 * 1_000L;
    static final int MAX_ITEMS = 8;
    static final int TEXT_MAX = 200;

    /**
     * Keys are 1 to 20 lowercase letters, a colon, then 1 to 4 digits, such as test:0.
     */
    private static final Pattern KEY = Pattern.compile("^[a-z]{1,20}:[0-9]{1,4}$");
    private static final Pattern TAG = Pattern.compile("^[A-Za-z0-9_-]{1,40}$");

    static final class Item {
        final String key;
        final long atMs;
        final String body;
        final String lateBody;
        final String tag;
        final boolean critical;

        Item(String key, long atMs, String body, String lateBody, String tag, boolean critical) {
            this.key = key;
            this.atMs = atMs;
            this.body = body;
            this.lateBody = lateBody;
            this.tag = tag;
            this.critical = critical;
        }
    }

    private WarningRules() {}

    static String safeKey(String key) {
        return key != null && KEY.matcher(key).matches() ? key : null;
    }

    static Item accept(
        String key,
        long atMs,
        String body,
        String lateBody,
        String tag,
        boolean critical,
        long now
    ) {
        String safeKey = safeKey(key);
        String safeBody = PayloadRules.cleanText(body, TEXT_MAX);
        if (safeKey == null || safeBody == null) return null;

        long lead = atMs - now;
        // With now at 0, an atMs of 500 is too soon and 43,200,001 is past the twelve-hour
        // horizon; both give null.
        if (lead < MIN_LEAD_MS || lead > MAX_HORIZON_MS) return null;

        String safeLate = PayloadRules.cleanText(lateBody, TEXT_MAX);
        // An invalid or missing tag falls back to warning instead of rejecting the item.
        String safeTag = tag != null && TAG.matcher(tag).matches() ? tag : "warning";
        return new Item(safeKey, atMs, safeBody, safeLate, safeTag, critical);
    }

    static String textFor(Item item, long now) {
        // Critical items always keep the normal body; the late text is used only when present and
        // strictly more than 90,000 ms have passed.
        if (item.critical || item.lateBody == null || !isLate(item.atMs, now)) {
            return item.body;
        }
        return item.lateBody;
    }

    static String textFor(String body, String lateBody, boolean critical, long atMs, long now) {
        // Only body, lateBody, critical and atMs affect the result; the key and tag just fill the
        // Item.
        return textFor(new Item("x:0", atMs, body, lateBody, "warning", critical), now);
    }

    // True when the same key was warned within SAME_WARNING_MS before now.
    static boolean alreadyHandled(String key, long lastWarnedMs, long now) {
        if (safeKey(key) == null || lastWarnedMs <= 0) return false;
        long age = now - lastWarnedMs;
        // A negative age, from a stored time after now, is not a repeat; an age of 1,199,999 is.
        return age >= 0 && age < SAME_WARNING_MS;
    }

    static boolean isLate(long atMs, long now) {
        return now - atMs > LATE_AFTER_MS;
    }
}
