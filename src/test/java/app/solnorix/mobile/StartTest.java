/*
 * Robolectric tests that start MainActivity through the inherited phone and check what the app
 * does at start and when the page calls its native plugin. A plugin method is invoked by name with
 * a JSON argument through call; resolved gives back the JSON answer and rejected gives back the
 * error code. The tests then look at the WebView's shadow, the window bars, the notification
 * channels and the screens recorded by shown().
 */
package app.solnorix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.Window;

import androidx.core.view.WindowCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends OnThePhone {

    @Test
    public void startLoadsTheSiteCreatesTheChannelsAndThePluginAnswers() throws Exception {
        // The site is loaded at start, so the WebView's last URL is the bare site address.
        assertEquals("https://fleet.example", shadowOf(phone.webView()).getLastLoadedUrl());
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Each channel id is also the assertion message, so a failure names the missing channel.
        for (String channel : new String[] {"warnings", "warnings_spoken", "countdown"}) {
            assertNotNull(channel, manager.getNotificationChannel(channel));
        }

        // The getStatus answer on a fresh start is checked: push built, permission still at
        // prompt, spoken warnings on, and nothing scheduled, shown or shared.
        JSONObject status = resolved(call("getStatus", "{}"));
        assertTrue(status.getBoolean("pushBuilt"));
        assertEquals("120.0.6099.230", status.getString("webViewVersion"));
        assertEquals("prompt", status.getString("permission"));
        assertTrue(status.getBoolean("spoken"));
        assertFalse(status.getBoolean("countdownShown"));
        assertEquals(0, status.getInt("warningsScheduled"));
        assertFalse(status.getBoolean("positionSharing"));
    }

    @Test
    public void setBarsDrawsTheColourWithReadableIconsAndTheNextStartDrawsItAgain() throws Exception {
        // "#FFFFFF" is read as opaque, so the expected int is 0xFFFFFFFF; a white bar asks for
        // dark icons, which is the light-status-bars flag being true.
        resolved(call("setBars", "{\"color\":\"#FFFFFF\"}"));
        assertBars(phone.activity().getWindow(), 0xFFFFFFFF, true);
        // The WebView background follows the bar colour.
        assertEquals(0xFFFFFFFF, shadowOf(phone.webView()).getBackgroundColor());

        // A dark colour such as 0xFF1A2B3C turns the light-status-bars flag off, giving light
        // icons.
        resolved(call("setBars", "{\"color\":\"#1A2B3C\"}"));
        assertBars(phone.activity().getWindow(), 0xFF1A2B3C, false);

        // A colour that cannot be parsed is rejected with BAD_COLOR and leaves the last accepted
        // colour in place.
        assertEquals("BAD_COLOR", rejected(call("setBars", "{\"color\":\"blue\"}")));
        assertBars(phone.activity().getWindow(), 0xFF1A2B3C, false);

        // A new MainActivity still draws 0xFF1A2B3C, so the chosen colour must outlive the
        // activity instance that set it.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertBars(again.getWindow(), 0xFF1A2B3C, false);
    }

    /**
     * Checks that the status bar and navigation bar both carry the colour; darkIcons is compared
     * with the light-status-bars appearance.
     */
    private static void assertBars(Window window, int color, boolean darkIcons) {
        assertEquals(color, window.getStatusBarColor());
        assertEquals(color, window.getNavigationBarColor());
        assertEquals(darkIcons, WindowCompat.getInsetsController(window, window.getDecorView())
                .isAppearanceLightStatusBars());
    }

    @Test
    public void printHandsThePageToThePrintDialog() throws Exception {
        // Only checks that the print call resolves.
        resolved(call("print", "{\"jobName\":\"Route\"}"));
    }

    @Test
    public void outsideScreensOpen() throws Exception {
        // Each pair holds a plugin method and the action followed by the data of the screen that
        // shown() must report after the call.
        String[][] screens = {
            {"openDownloadPage", "android.intent.action.VIEW https://vendor.example/app"},
            {"openWebViewUpdate", "android.intent.action.VIEW https://play.google.com/store/apps/details?id=com.google.android.webview"},
            {"openExactAlarmSettings", "android.settings.REQUEST_SCHEDULE_EXACT_ALARM package:app.solnorix.mobile"},
            {"openBatterySettings", "android.settings.APPLICATION_DETAILS_SETTINGS package:app.solnorix.mobile"},
            {"openNotificationSettings", "android.settings.APP_NOTIFICATION_SETTINGS"},
        };
        for (String[] screen : screens) {
            resolved(call(screen[0], "{}"));
            assertTrue(screen[0], shown().contains("screen opened: " + screen[1]));
        }

        // With location on the call answers APP; once the device reports location off it answers
        // PHONE and opens the phone's location settings instead.
        assertEquals("APP", resolved(call("openLocationSettings", "{}")).getString("opened"));
        device("{\"locationOn\":false}");
        assertEquals("PHONE", resolved(call("openLocationSettings", "{}")).getString("opened"));
        assertTrue(shown().contains("screen opened: android.settings.LOCATION_SOURCE_SETTINGS"));
    }

    @Test
    public void hapticTapIsPerformed() throws Exception {
        assertTrue(resolved(call("hapticTap", "{}")).getBoolean("performed"));
    }

    @Test
    public void backAsksThePageThenStepsBackOrLeavesFromAHomePage() throws Exception {
        // A page off the home page that can go back, so back has somewhere to step.
        phone.webView().loadUrl("https://fleet.example/trip/7");
        shadowOf(phone.webView()).setCanGoBack(true);

        // The argument is the page's answer to back: with "true" the WebView does not go back;
        // with "false" or null it steps back once.
        phone.back("true");
        assertEquals(0, shadowOf(phone.webView()).getGoBackInvocations());

        phone.back("false");
        assertEquals(1, shadowOf(phone.webView()).getGoBackInvocations());

        phone.back(null);
        assertEquals(2, shadowOf(phone.webView()).getGoBackInvocations());
        assertFalse(shadowOf(phone.activity()).isTaskMovedToBack());

        // On the map page, back moves the task to the background instead of stepping back, so the
        // goBack count stays at 2.
        phone.webView().loadUrl("https://fleet.example/map/");
        phone.back("false");
        assertEquals(2, shadowOf(phone.webView()).getGoBackInvocations());
        assertTrue(shadowOf(phone.activity()).isTaskMovedToBack());
    }
}
