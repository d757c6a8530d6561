/*
 * Tests position sharing. device sets the phone's permissions and cookie, setLocationDisclosure
 * records consent, and startPositionSharing answers with started and a reason. Each fix the phone
 * reports may then be uploaded to PositionEndpoint, whose received list records the uploads.
 * Starting needs consent first and then a location permission. Sharing stops when consent is
 * withdrawn or there is no site session, and uploads are throttled by time, so the tests move the
 * clock between fixes.
 */
package app.solnorix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fleet.PositionEndpoint;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

public class PositionTest extends OnThePhone {

    private JSONObject start() throws Exception {
        return resolved(call("startPositionSharing", "{}"));
    }

    /**
     * Every fix carries speed 10 and bearing 90.4, which the body shows as speedKmh 36.0 (10 m/s
     * times 3.6) and headingDeg 90.
     */
    private void fix(double lat, double lng) throws Exception {
        phone.fix(new JSONObject().put("lat", lat).put("lng", lng).put("speed", 10)
                .put("bearing", 90.4).put("accuracy", 12));
    }

    @Test
    public void sharingUploadsEachFixWithTheSiteSession() throws Exception {
        device("{\"permissions\":[\"ACCESS_FINE_LOCATION\"],\"cookie\":\"tt_session=abc\"}");
        resolved(call("setLocationDisclosure", "{\"accepted\":true}"));
        JSONObject started = start();
        assertTrue(started.getBoolean("started"));
        assertEquals("OK", started.getString("reason"));

        // Counts from the size already received, because the list is read through a static method
        // and may hold uploads from earlier tests.
        int before = PositionEndpoint.received().size();
        fix(52.1, 21.0);
        List<String> received = PositionEndpoint.received();
        assertEquals(before + 1, received.size());
        String position = received.get(before);
        // The recorded upload begins with the JSON body, with coordinates at six decimal places,
        // then carries the session cookie and ends with the app's user agent.
        assertTrue(position, position.startsWith(
                "{\"lat\":52.100000,\"lng\":21.000000,\"headingDeg\":90,\"speedKmh\":36.0}"));
        assertTrue(position, position.contains("tt_session=abc"));
        assertTrue(position, position.endsWith("user-agent=SolnoRixApp/1 position"));

        JSONObject status = resolved(call("getStatus", "{}"));
        assertTrue(status.getBoolean("positionSharing"));
        assertTrue(status.getLong("positionSentAt") > 0);

        // A fix right after the last send is not uploaded. After 20 seconds pass, the next fix is,
        // which matches the send throttle.
        fix(52.2, 21.1);
        assertEquals(before + 1, PositionEndpoint.received().size());
        phone.pass(20_000);
        fix(52.3, 21.2);
        assertEquals(before + 2, PositionEndpoint.received().size());
    }

    @Test
    public void sharingStopsWithoutASession() throws Exception {
        // Coarse permission alone is enough to start, but with no session cookie the first fix
        // leads the service to stop and the status to report sharing off.
        device("{\"permissions\":[\"ACCESS_COARSE_LOCATION\"]}");
        resolved(call("setLocationDisclosure", "{\"accepted\":true}"));
        start();
        fix(52.1, 21.0);

        assertTrue(shown().contains("service stopped: PositionService"));
        assertFalse(resolved(call("getStatus", "{}")).getBoolean("positionSharing"));
    }

    @Test
    public void sharingNeedsTheDisclosureAndAPermission() throws Exception {
        // Consent is checked before permission, so with neither in place the answer is
        // NOT_ACCEPTED.
        assertEquals("NOT_ACCEPTED", start().getString("reason"));
        resolved(call("setLocationDisclosure", "{\"accepted\":true}"));
        assertEquals("NOT_ALLOWED", start().getString("reason"));

        device("{\"permissions\":[\"ACCESS_FINE_LOCATION\"]}");
        assertTrue(start().getBoolean("started"));
        // Withdrawing consent stops the running service, and the next start is refused again.
        resolved(call("setLocationDisclosure", "{\"accepted\":false}"));
        assertTrue(shown().contains("service stopped: PositionService"));
        assertEquals("NOT_ACCEPTED", start().getString("reason"));
    }

    @Test
    public void requestLocationOnOffersTheSettingsOnlyWhenLocationIsOff() throws Exception {
        device("{\"locationOn\":true,\"networkOn\":true}");
        JSONObject on = resolved(call("requestLocationOn", "{}"));
        assertTrue(on.getBoolean("on"));
        assertEquals("ALREADY_ON", on.getString("via"));

        device("{\"locationOn\":false}");
        // Empties the earlier lines so the check below sees only what requestLocationOn caused.
        shown();
        // With location off, the call answers on false via DIALOG and opens the location settings
        // screen instead of turning location on.
        JSONObject off = resolved(call("requestLocationOn", "{}"));
        assertFalse(off.getBoolean("on"));
        assertEquals("DIALOG", off.getString("via"));
        assertTrue(shown().contains("screen opened: android.settings.LOCATION_SOURCE_SETTINGS"));
    }
}
