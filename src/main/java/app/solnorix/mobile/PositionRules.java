/*
 * Pure rules for the upload in PositionService. They decide which fixes to keep, build the JSON
 * body, and turn a server reply into SENT, RETRY or STOP. They also check the session cookie,
 * throttle sends and switch to a slower interval when the device is still.
 */
package app.solnorix.mobile;

import java.util.Locale;

final class PositionRules {

    static final String SITE = "https://fleet.example";
    static final String POSITIONS_URL = SITE + "/api/positions";
    static final String SESSION_COOKIE = "tt_session";

    static final float MAX_ACCURACY_M = 1500f;

    static final float MOVING_MPS = 1.4f;

    static final int IDLE_AFTER_FIXES = 4;

    static final long REQUEST_INTERVAL_MS = 15_000;

    static final long FASTEST_INTERVAL_MS = 10_000;

    static final long IDLE_INTERVAL_MS = 45_000;

    static final long MIN_SEND_INTERVAL_MS = 20_000;

    private PositionRules() {}

    static boolean validCoordinates(double lat, double lng) {
        if (Double.isNaN(lat) || Double.isNaN(lng)
                || Double.isInfinite(lat) || Double.isInfinite(lng)) return false;
        if (lat < -90 || lat > 90 || lng < -180 || lng > 180) return false;
        // 0/0 is treated as "no fix", not a real position.
        return lat != 0.0 || lng != 0.0;
    }

    static boolean acceptFix(double lat, double lng, float accuracyM) {
        if (!validCoordinates(lat, lng)) return false;
        // Unknown accuracy (no hasAccuracy) is passed as negative: keep it.
        return accuracyM < 0 || accuracyM <= MAX_ACCURACY_M;
    }

    /**
     * Locale.US makes decimals always use a dot. Heading is left out when it is outside 0..360 or
     * NaN, and speed when it is negative or not finite. Example: 52.1, 21.0, heading 90.4 and 10
     * m/s give {"lat":52.100000,"lng":21.000000,"headingDeg":90,"speedKmh":36.0}.
     */
    static String body(double lat, double lng, float headingDeg, float speedMs) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(Locale.US, "{\"lat\":%.6f,\"lng\":%.6f", lat, lng));
        if (headingDeg >= 0 && headingDeg <= 360 && !Float.isNaN(headingDeg)) {
            sb.append(String.format(Locale.US, ",\"headingDeg\":%d", Math.round(headingDeg)));
        }
        if (speedMs >= 0 && !Float.isNaN(speedMs) && !Float.isInfinite(speedMs)) {
            sb.append(String.format(Locale.US, ",\"speedKmh\":%.1f", speedMs * 3.6f));
        }
        sb.append('}');
        return sb.toString();
    }

    enum Outcome { SENT, RETRY, STOP }

    /**
     * A 200 reply is STOP when its body, with spaces removed, contains "tracked":false, and SENT
     * otherwise. A 401 or 403 is STOP, and every other code is RETRY.
     */
    static Outcome outcome(int code, String responseBody) {
        if (code == 200) {
            return (responseBody != null && responseBody.replace(" ", "")
                    .contains("\"tracked\":false")) ? Outcome.STOP : Outcome.SENT;
        }
        if (code == 401 || code == 403) return Outcome.STOP;
        return Outcome.RETRY;
    }

    /**
     * True only for a tt_session cookie with a non-empty value; "tt_session=" alone gives false.
     */
    static boolean hasSession(String cookieHeader) {
        if (cookieHeader == null) return false;
        for (String part : cookieHeader.split(";")) {
            String trimmed = part.trim();
            if (trimmed.startsWith(SESSION_COOKIE + "=")
                    && trimmed.length() > SESSION_COOKIE.length() + 1) {
                return true;
            }
        }
        return false;
    }

    static boolean isSessionSetCookie(String setCookieHeader) {
        return setCookieHeader != null
                && setCookieHeader.trim().startsWith(SESSION_COOKIE + "=");
    }

    /**
     * True on the first send, when the clock has moved backwards, or once 20 s have passed; 15 s
     * after the last send gives false.
     */
    static boolean dueToSend(long lastSentMs, long nowMs) {
        return lastSentMs <= 0 || nowMs < lastSentMs
                || nowMs - lastSentMs >= MIN_SEND_INTERVAL_MS;
    }

    /**
     * Four or more still fixes in a row give 45 s; fewer give 15 s.
     */
    static long intervalFor(int consecutiveStillFixes) {
        return consecutiveStillFixes >= IDLE_AFTER_FIXES
                ? IDLE_INTERVAL_MS : REQUEST_INTERVAL_MS;
    }

    static boolean moving(boolean hasSpeed, float speedMs) {
        // No speed reported -> assume moving.
        return !hasSpeed || speedMs >= MOVING_MPS;
    }
}
