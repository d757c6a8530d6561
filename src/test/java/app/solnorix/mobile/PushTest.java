/*
 * Tests push messages and speech. push hands the simulated phone a payload with key, tag, title,
 * body, path, spoken flag and locale. The payload becomes a notification and, when a voice exists
 * and speech is on, a spoken line. enable asks for the notification permission and returns a token
 * that disable replaces. A tap loads the notification's path under the site's origin, or the
 * dashboard when the path is refused.
 */
package app.solnorix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.service.notification.StatusBarNotification;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.List;

public class PushTest extends OnThePhone {

    /**
     * The title is always Pickup, and spoken is the text 1, the value taken as spoken where true
     * is not.
     */
    private void push(String key, String tag, String body, String url, String locale) throws Exception {
        phone.push(new JSONObject().put("key", key).put("tag", tag).put("title", "Pickup")
                .put("body", body).put("url", url).put("spoken", "1").put("locale", locale));
    }

    @Test
    public void enableHandsBackTheTokenWhichDisableForgets() throws Exception {
        // Granting POST_NOTIFICATIONS first lets enable succeed, and the same token is then read
        // back.
        device("{\"permissions\":[\"POST_NOTIFICATIONS\"]}");
        String token = resolved(call("enable", "{}")).getString("token");
        assertEquals(token, resolved(call("getToken", "{}")).getString("token"));

        resolved(call("disable", "{}"));
        // After disable a different token is handed out, so the old one is no longer returned.
        assertNotEquals(token, resolved(call("getToken", "{}")).getString("token"));
    }

    @Test
    public void enableIsDeniedWhenThePhoneRefusesNotifications() throws Exception {
        // With no permission granted, the phone refuses the request and enable fails with DENIED.
        assertEquals("DENIED", rejected(call("enable", "{}")));
        assertTrue(shown().contains("permission asked: android.permission.POST_NOTIFICATIONS (denied)"));
    }

    @Test
    public void pushBecomesASpokenWarningWhoseTapOpensItsPath() throws Exception {
        push("pickup:7", "pickup", "Pickup at gate 4.", "/trip/7", "en");

        StatusBarNotification[] shownNow = notifications();
        assertEquals(1, shownNow.length);
        Notification warning = shownNow[0].getNotification();
        // Speech is on by default, so the warning goes to the spoken channel.
        assertEquals(AppNotifications.CHANNEL_SPOKEN, warning.getChannelId());
        assertEquals("Pickup", warning.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Pickup at gate 4.", warning.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(shown().contains("spoken (en-GB): Pickup at gate 4."));

        phone.tapLatest();
        // The relative path /trip/7 is joined to the site's origin.
        assertEquals("https://fleet.example/trip/7", shadowOf(phone.webView()).getLastLoadedUrl());
    }

    @Test
    public void theSameWarningIsGivenOnceAndALaterOneWithItsTagReplacesIt() throws Exception {
        push("pickup:7", "pickup", "Pickup at gate 4.", "/trip/7", "en");
        // Empties the earlier lines so the repeat's check sees only its own output.
        shown();
        push("pickup:7", "pickup", "Pickup at gate 4.", "/trip/7", "en");
        // The same key again posts nothing, because a recent warning counts as already handled.
        assertFalse(anyStartsWith(shown(), "notification posted"));

        // A new key with the same tag replaces the old notification, leaving one. Its
        // protocol-relative path is refused, so the tap opens the dashboard.
        push("pickup:8", "pickup", "Pickup moved to gate 5.", "//other.example/x", "en");
        StatusBarNotification[] shownNow = notifications();
        assertEquals(1, shownNow.length);
        assertEquals("Pickup moved to gate 5.",
                shownNow[0].getNotification().extras.getString(Notification.EXTRA_TEXT));
        phone.tapLatest();
        assertEquals("https://fleet.example/dashboard", shadowOf(phone.webView()).getLastLoadedUrl());
    }

    @Test
    public void withSpokenOffAWarningIsShownSilently() throws Exception {
        // With speech off, warnings go to the plain channel and nothing is said.
        resolved(call("setSpoken", "{\"enabled\":false}"));
        push("pickup:7", "pickup", "Pickup at gate 4.", "/trip/7", "en");

        assertEquals(AppNotifications.CHANNEL, notifications()[0].getNotification().getChannelId());
        assertFalse(anyStartsWith(shown(), "spoken"));
    }

    @Test
    public void speakSaysThePhraseOnlyInAVoiceTheEngineHas() throws Exception {
        // The newline and the blanks around it collapse to one space, and the ends are trimmed
        // before speaking.
        assertEquals("SPOKEN", resolved(call("speak", "{\"text\":\" Hello \\n driver \",\"locale\":\"en\"}"))
                .getString("result"));
        assertTrue(shown().contains("spoken (en-GB): Hello driver"));

        // The engine has no Polish voice here, so the pl request answers NO_VOICE rather than
        // failing the call.
        assertEquals("NO_VOICE", resolved(call("speak", "{\"text\":\"Dzien dobry\",\"locale\":\"pl\"}"))
                .getString("result"));
        assertEquals("NO_TEXT", rejected(call("speak", "{\"text\":\"  \"}")));
    }

    @Test
    public void aWarningWithoutAVoiceAlertsWithVibrationAndTones() throws Exception {
        // A pl warning, with no voice to say it, still posts its notification and plays at least
        // four tones in place of speech.
        push("pickup:7", "pickup", "Pickup at gate 4.", "/trip/7", "pl");

        List<String> lines = shown();
        assertFalse(anyStartsWith(lines, "spoken"));
        assertTrue(anyStartsWith(lines, "notification posted"));
        assertTrue(ShadowToneGenerator.getPlayedTones().size() >= 4);
    }
}
