/*
 * Exercises the countdown notification through the app's calls. showCountdown posts a notification
 * whose chronometer counts down to endsAt, and getStatus reports whether one is shown. A past
 * time, turning the feature off, or clearCountdown removes it. A device that may not notify gets a
 * refusal reason instead of a failed call.
 */
package app.solnorix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.service.notification.StatusBarNotification;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystem;

public class CountdownTest extends OnThePhone {

    /**
     * Every call uses the same padded title and urgent flag; the title is later checked with its
     * spaces trimmed.
     */
    private JSONObject showCountdown(long endsAt) throws Exception {
        return resolved(call("showCountdown",
                "{\"endsAt\":" + endsAt + ",\"title\":\" Departure \",\"text\":\"Bus 12\",\"urgent\":true}"));
    }

    /**
     * Picks the countdown out of the active notifications by its channel and returns null when
     * there is none, which is how the tests prove removal.
     */
    private static StatusBarNotification countdown() {
        for (StatusBarNotification each : notifications()) {
            if (CountdownNotification.CHANNEL.equals(each.getNotification().getChannelId())) return each;
        }
        return null;
    }

    @Test
    public void countdownShowsTheFinishingMomentAndGoesWithABadTimeOrWhenTurnedOff() throws Exception {
        // Ten minutes ahead of the shadow clock, inside the allowed range.
        long endsAt = ShadowSystem.currentTimeMillis() + 10 * 60_000;
        JSONObject shown = showCountdown(endsAt);
        assertTrue(shown.getBoolean("shown"));
        assertEquals("OK", shown.getString("reason"));
        Notification notification = countdown().getNotification();
        // The notification's when is endsAt itself, and the count-down extra makes the chronometer
        // run down toward it.
        assertEquals(endsAt, notification.when);
        assertTrue(notification.extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN));
        assertEquals("Departure", notification.extras.getString(Notification.EXTRA_TITLE));
        // Public visibility lets the countdown show in full on the lock screen.
        assertEquals(Notification.VISIBILITY_PUBLIC, notification.visibility);
        assertTrue(resolved(call("getStatus", "{}")).getBoolean("countdownShown"));

        // A time one millisecond in the past is refused with BAD_TIME, and the refusal also
        // removes the countdown already on screen, as the next two checks show.
        assertEquals("BAD_TIME", showCountdown(ShadowSystem.currentTimeMillis() - 1).getString("reason"));
        assertEquals(null, countdown());
        assertFalse(resolved(call("getStatus", "{}")).getBoolean("countdownShown"));

        showCountdown(endsAt);
        // Turning the feature off removes a showing countdown and makes later shows answer
        // DISABLED.
        resolved(call("setCountdownEnabled", "{\"enabled\":false}"));
        assertEquals(null, countdown());
        assertEquals("DISABLED", showCountdown(endsAt).getString("reason"));

        // Sent with no enabled field before the last show; the test then only checks that
        // clearCountdown leaves no countdown.
        resolved(call("setCountdownEnabled", "{}"));
        showCountdown(endsAt);
        resolved(call("clearCountdown", "{}"));
        assertEquals(null, countdown());
    }

    @Test
    public void countdownAnswersNotificationsOffWhenTheAppMayNotNotify() throws Exception {
        // Marking the device as refusing notifications makes the show answer shown false with
        // NOTIFICATIONS_OFF, while the call itself still succeeds.
        device("{\"notifications\":false}");
        JSONObject shown = showCountdown(ShadowSystem.currentTimeMillis() + 60_000);
        assertFalse(shown.getBoolean("shown"));
        assertEquals("NOTIFICATIONS_OFF", shown.getString("reason"));
    }
}
