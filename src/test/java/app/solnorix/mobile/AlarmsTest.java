/*
 * Checks the scheduled warnings job on the simulated phone. The schedule helper sends one
 * scheduleWarnings call built from item strings that are timed against the shadow clock. Each test
 * then moves the phone's time forward with pass and reads the spoken lines and the posted
 * notifications. A new schedule replaces the whole set, clearWarnings empties it, and getStatus
 * counts what is still waiting. The one-off test warning is kept apart from that set.
 */
package app.solnorix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystem;

import java.util.List;

public class AlarmsTest extends OnThePhone {

    /**
     * Puts the items into one options object with locale en, asserts that the call succeeded and
     * returns its data.
     */
    private JSONObject schedule(String... items) throws Exception {
        return resolved(call("scheduleWarnings",
                "{\"locale\":\"en\",\"items\":[" + String.join(",", items) + "]}"));
    }

    /**
     * The time is an offset from the simulated now, so it moves with the phone's clock. The body
     * is pasted in unescaped, so it must not hold quotes or backslashes.
     */
    private static String item(String key, long inMs, String body) {
        return "{\"key\":\"" + key + "\",\"atMs\":" + (ShadowSystem.currentTimeMillis() + inMs)
                + ",\"body\":\"" + body + "\",\"tag\":\"pickup\"}";
    }

    @Test
    public void scheduledWarningsRingWhileTheAppIsClosed() throws Exception {
        // Only the first of the three items is kept: the key with a space is refused, and 500 ms
        // ahead is too soon, so scheduled reads 1.
        JSONObject scheduled = schedule(item("pickup:1", 30_000, "Pickup in ten minutes."),
                item("bad key", 30_000, "Dropped."), item("pickup:2", 500, "Too soon."));
        assertEquals(1, scheduled.getInt("scheduled"));
        assertEquals(1, resolved(call("getStatus", "{}")).getInt("warningsScheduled"));

        // Passing 31 seconds carries the clock past the 30 second item; the en locale is spoken
        // with the en-GB voice.
        phone.pass(31_000);
        List<String> lines = shown();
        assertTrue(lines.contains("spoken (en-GB): Pickup in ten minutes."));
        Notification warning = notifications()[0].getNotification();
        assertEquals("Pickup in ten minutes.", warning.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void newWarningsReplaceTheOldAndClearingLeavesNoneToRing() throws Exception {
        schedule(item("pickup:1", 30_000, "First."), item("pickup:2", 40_000, "Second."));
        // Scheduling again drops both earlier items instead of adding to them, so the count is 1,
        // not 3.
        assertEquals(1, schedule(item("pickup:3", 30_000, "Third.")).getInt("scheduled"));
        assertEquals(1, resolved(call("getStatus", "{}")).getInt("warningsScheduled"));

        resolved(call("clearWarnings", "{}"));
        assertEquals(0, resolved(call("getStatus", "{}")).getInt("warningsScheduled"));
        // 45 seconds passes every time scheduled above, yet nothing is posted, so clearing also
        // removed the pending alarms.
        phone.pass(45_000);
        assertFalse(anyStartsWith(shown(), "notification posted"));
    }

    @Test
    public void testWarningRingsAfterItsSecondsBesideTheRealOnes() throws Exception {
        schedule(item("pickup:1", 60_000, "Real."));
        JSONObject test = resolved(call("testWarning", "{\"body\":\"Test warning.\",\"seconds\":1}"));
        // Asking for one second gives three, so the requested wait is raised. The 4 second pass
        // below is chosen to go beyond it.
        assertEquals(3, test.getInt("inSeconds"));
        // Clearing here leaves the test warning in place, as its later ring shows.
        resolved(call("clearWarnings", "{}"));

        phone.pass(4_000);
        assertTrue(shown().contains("spoken (en-GB): Test warning."));
        assertEquals("test", notifications()[0].getTag());

        // A body of blanks only is refused with NO_TEXT.
        assertEquals("NO_TEXT", rejected(call("testWarning", "{\"body\":\" \"}")));
    }
}
