/*
 * Decides whether a warning key may fire, then delivers it as a notification plus optional speech.
 * claim blocks repeats per key using the stored last-warned time. deliver shows the notification,
 * then tries SpeechService and falls back to SpeechAnnouncer, either on the calling thread or on a
 * new one. Each normal return path of deliver runs the done callback once.
 */
package app.solnorix.mobile;

import android.content.Context;

final class WarningDelivery {
    private WarningDelivery() {}

    // Records the warning as delivered; returns false if the same key was already warned recently.
    static boolean claim(Context context, String key, boolean testWarning) {
        // Invalid keys and test warnings skip deduplication and are never recorded, so test
        // warnings can repeat freely.
        if (WarningRules.safeKey(key) == null || testWarning) {
            return true;
        }
        long now = System.currentTimeMillis();
        if (WarningRules.alreadyHandled(key, Prefs.lastWarned(context, key), now)) {
            return false;
        }
        Prefs.markWarned(context, key, now);
        return true;
    }

    static void deliver(
        Context context,
        String title,
        String body,
        String tag,
        String path,
        String locale,
        boolean spoken,
        boolean critical,
        boolean blocking,
        Runnable done
    ) {
        boolean playSound = spoken && Prefs.spokenEnabled(context);
        AppNotifications.show(context, title, body, tag, path, playSound);
        // With no sound to play nothing else is pending, so done runs at once.
        if (!playSound) {
            if (done != null) done.run();
            return;
        }
        if (SpeechService.start(context, body, locale, critical)) {
            if (done != null) done.run();
            return;
        }

        Context appContext = context.getApplicationContext();
        // Non-blocking callers get done from the thread's finally block, so it still runs if
        // speaking throws.
        if (!blocking) {
            new Thread(
                () -> {
                    try {
                        SpeechAnnouncer.speakWarning(appContext, body, locale, critical);
                    } finally {
                        if (done != null) done.run();
                    }
                },
                "solnorix-warning"
            ).start();
            return;
        }

        SpeechAnnouncer.speakWarning(appContext, body, locale, critical);
        if (done != null) done.run();
    }
}
