/*
 * Base for the job tests. Before each test it builds and boots a new Start phone, and after each
 * test it powers that phone off, so every test begins on a fresh phone. Calls go through call,
 * which parses the options text into JSON. Replies are unpacked by resolved or rejected, and each
 * asserts the success flag before returning anything.
 */
package app.solnorix.mobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.service.notification.StatusBarNotification;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** The app started on the phone that Start plays, as each test of a job begins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.PhoneWebView.class)
public abstract class OnThePhone {
    protected Start phone;

    @Before
    public void bootThePhone() throws Exception {
        phone = new Start();
        phone.boot();
        // Draining the boot output here means a test's first shown call sees only what the test
        // itself caused.
        phone.report();
    }

    @After
    public void switchOff() {
        phone.powerOff();
    }

    protected JSONObject call(String method, String options) throws Exception {
        return phone.call(method, new JSONObject(options));
    }

    protected void device(String state) throws Exception {
        phone.device(new JSONObject(state));
    }

    protected static JSONObject resolved(JSONObject reply) throws Exception {
        // Fails the test and prints the reply unless success is true. A reply without data gives
        // an empty object, so callers get an object rather than null.
        assertTrue(String.valueOf(reply), reply != null && reply.getBoolean("success"));
        return reply.has("data") ? reply.getJSONObject("data") : new JSONObject();
    }

    protected static String rejected(JSONObject reply) throws Exception {
        // Asserts failure and returns the code from the reply's error object, which must be
        // present.
        assertFalse(String.valueOf(reply), reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("code");
    }

    /** What the phone showed since the last look. */
    protected List<String> shown() throws Exception {
        return phone.report();
    }

    protected static boolean anyStartsWith(List<String> lines, String start) {
        return lines.stream().anyMatch(line -> line.startsWith(start));
    }

    protected static StatusBarNotification[] notifications() {
        // Reads the active notifications from the phone's notification manager, so cancelled ones
        // are left out.
        return Start.notificationManager().getActiveNotifications();
    }
}
