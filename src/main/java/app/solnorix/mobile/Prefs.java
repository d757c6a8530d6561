package app.solnorix.mobile;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own choices, kept in native preferences outside the WebView so that native code can read
 * them without asking the page.
 */
final class Prefs {
    /**
     * Renaming the file or any key leaves earlier values behind and the defaults take over.
     */
    private static final String FILE = "solnorix_native";

    private static final String SPOKEN = "spoken_warnings";
    private static final String COUNTDOWN = "lock_screen_countdown";
    private static final String POSITION_SENT = "position_sent_at";
    private static final String LOCATION_DISCLOSURE = "location_disclosure_accepted";
    private static final String BARS_COLOR = "bars_color";

    private Prefs() {
    }

    private static SharedPreferences prefs(Context context) {
        // The application context makes every caller share one file whatever context it passes in.
        return context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** Whether warnings are read aloud; on by default. */
    static boolean spokenEnabled(Context context) {
        return prefs(context).getBoolean(SPOKEN, true);
    }

    static void setSpokenEnabled(Context context, boolean enabled) {
        // apply() updates the in-memory copy at once and writes to disk later, so a read right
        // after sees the new value.
        prefs(context).edit().putBoolean(SPOKEN, enabled).apply();
    }

    /** Whether the lock screen countdown is shown; on by default. */
    static boolean countdownEnabled(Context context) {
        return prefs(context).getBoolean(COUNTDOWN, true);
    }

    static void setCountdownEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(COUNTDOWN, enabled).apply();
    }

    /** When a position ping of ours was last accepted by the server; 0 when none. */
    static long positionSentAt(Context context) {
        return prefs(context).getLong(POSITION_SENT, 0);
    }

    static void setPositionSentAt(Context context, long epochMillis) {
        prefs(context).edit().putLong(POSITION_SENT, epochMillis).apply();
    }

    /** Whether the pickup-location disclosure was accepted on this device. */
    static boolean locationDisclosureAccepted(Context context) {
        return prefs(context).getBoolean(LOCATION_DISCLOSURE, false);
    }

    static void setLocationDisclosureAccepted(Context context, boolean accepted) {
        prefs(context).edit().putBoolean(LOCATION_DISCLOSURE, accepted).apply();
    }

    /** When the warning with this key was last given; 0 when never. */
    static long lastWarned(Context context, String key) {
        // One entry per warning key, each under the "warned_" prefix, so the number of stored
        // entries grows with distinct keys.
        return prefs(context).getLong("warned_" + key, 0);
    }

    static void markWarned(Context context, String key, long epochMillis) {
        prefs(context).edit().putLong("warned_" + key, epochMillis).apply();
    }

    /** Which colour the system bars were last drawn for; 0 when nothing was drawn yet. */
    static int barsColor(Context context) {
        return prefs(context).getInt(BARS_COLOR, 0);
    }

    static void setBarsColor(Context context, int color) {
        prefs(context).edit().putInt(BARS_COLOR, color).apply();
    }
}
