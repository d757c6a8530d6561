package app.solnorix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The pure rules that the jobs rest on. */
public class RulesTest {
    private static final long NOW = 1_893_484_800_000L;

    @Test
    public void payloadPathsAndTextAreCleanedOrFallBack() {
        assertEquals("/trip/7_a-b", PayloadRules.safePath("/trip/7_a-b"));
        assertEquals("/dashboard", PayloadRules.safePath("//other.host/x"));
        assertEquals("/dashboard", PayloadRules.safePath("/trip?x=1"));
        assertEquals("/dashboard", PayloadRules.safePath(null));

        assertEquals("Hi there", PayloadRules.cleanText("  Hi\n\tthere ", 200));
        assertEquals("abc", PayloadRules.cleanText("abc d", 4));
        assertNull(PayloadRules.cleanText(" \u0007 ", 200));
        assertEquals(PayloadRules.DEFAULT_TITLE, PayloadRules.title(" "));

        assertEquals("warning", PayloadRules.safeTag("a tag"));
        assertEquals("en", PayloadRules.safeLocale("de"));
        assertEquals("uk-UA", PayloadRules.speechLanguageTag("uk"));
        assertTrue(PayloadRules.isSpoken("1"));
        assertFalse(PayloadRules.isSpoken("true"));
    }

    @Test
    public void barColoursAreOpaqueAndJudgedLightOrDark() {
        assertEquals(Integer.valueOf(0xFF1A2B3C), PayloadRules.safeBarColor("#1A2B3C"));
        assertNull(PayloadRules.safeBarColor("#1A2B3"));
        assertNull(PayloadRules.safeBarColor("blue"));
        assertTrue(PayloadRules.isLightColor(0xFFFFFFFF));
        assertTrue(PayloadRules.isLightColor(0xFF00FF00));
        assertFalse(PayloadRules.isLightColor(0xFF0000FF));
    }

    @Test
    public void warningsAreTakenOnlyAheadWithinTwelveHours() {
        assertNull(WarningRules.accept("pickup:1", NOW + 500, "Go", null, null, false, NOW));
        assertNull(WarningRules.accept("pickup:1", NOW + WarningRules.MAX_HORIZON_MS + 1, "Go", null, null,
                false, NOW));
        assertNull(WarningRules.accept("Pickup:1", NOW + 5_000, "Go", null, null, false, NOW));
        assertNull(WarningRules.accept("pickup:1", NOW + 5_000, " ", null, null, false, NOW));
        WarningRules.Item item = WarningRules.accept("pickup:1", NOW + 1_000, "Go", "Late", "bad tag!",
                false, NOW);
        assertEquals("warning", item.tag);
    }

    @Test
    public void aLateWarningSaysItsLateTextUnlessCritical() {
        long at = NOW - WarningRules.LATE_AFTER_MS;
        assertEquals("Go", WarningRules.textFor("Go", "Late", false, at, NOW));
        assertEquals("Late", WarningRules.textFor("Go", "Late", false, at - 1, NOW));
        assertEquals("Go", WarningRules.textFor("Go", "Late", true, at - 1, NOW));
        assertEquals("Go", WarningRules.textFor("Go", null, false, at - 1, NOW));
    }

    @Test
    public void aWarningCountsAsHandledForTwentyMinutes() {
        assertTrue(WarningRules.alreadyHandled("pickup:1", NOW - 60_000, NOW));
        assertFalse(WarningRules.alreadyHandled("pickup:1", NOW - WarningRules.SAME_WARNING_MS, NOW));
        assertFalse(WarningRules.alreadyHandled("pickup:1", NOW + 60_000, NOW));
        assertFalse(WarningRules.alreadyHandled("pickup:1", 0, NOW));
        assertFalse(WarningRules.alreadyHandled("x", NOW - 60_000, NOW));
    }

    @Test
    public void positionFixesAndTheirBodies() {
        assertFalse(PositionRules.acceptFix(0, 0, 5));
        assertFalse(PositionRules.acceptFix(91, 0, 5));
        assertFalse(PositionRules.acceptFix(52, 21, 1501));
        assertTrue(PositionRules.acceptFix(52, 21, -1));
        assertEquals("{\"lat\":52.100000,\"lng\":21.000000,\"headingDeg\":90,\"speedKmh\":36.0}",
                PositionRules.body(52.1, 21.0, 90.4f, 10f));
        assertEquals("{\"lat\":52.100000,\"lng\":21.000000}", PositionRules.body(52.1, 21.0, -1f, -1f));
    }

    @Test
    public void serverAnswersDecideWhetherSharingGoesOn() {
        assertEquals(PositionRules.Outcome.SENT, PositionRules.outcome(200, "{\"tracked\":true}"));
        assertEquals(PositionRules.Outcome.STOP, PositionRules.outcome(200, "{\"tracked\": false}"));
        assertEquals(PositionRules.Outcome.STOP, PositionRules.outcome(401, ""));
        assertEquals(PositionRules.Outcome.STOP, PositionRules.outcome(403, ""));
        assertEquals(PositionRules.Outcome.RETRY, PositionRules.outcome(302, ""));
        assertTrue(PositionRules.hasSession("a=1; tt_session=x"));
        assertFalse(PositionRules.hasSession("tt_session="));
        assertFalse(PositionRules.hasSession("xtt_session=1"));
        assertTrue(PositionRules.isSessionSetCookie(" tt_session=y; Path=/"));
    }

    @Test
    public void sendsAreThrottledAndStillPhonesAskLessOften() {
        assertTrue(PositionRules.dueToSend(0, NOW));
        assertFalse(PositionRules.dueToSend(NOW - 15_000, NOW));
        assertTrue(PositionRules.dueToSend(NOW - 20_000, NOW));
        assertTrue(PositionRules.dueToSend(NOW + 1, NOW));
        assertEquals(PositionRules.REQUEST_INTERVAL_MS, PositionRules.intervalFor(3));
        assertEquals(PositionRules.IDLE_INTERVAL_MS, PositionRules.intervalFor(4));
        assertTrue(PositionRules.moving(false, 0));
        assertFalse(PositionRules.moving(true, 1.3f));
    }

    @Test
    public void downloadsTakeOnlyFetchableUrlsCleanNamesAndTypes() {
        assertTrue(DownloadRules.isAllowedDownloadUrl("https://fleet.example/a.pdf"));
        assertTrue(DownloadRules.isAllowedDownloadUrl("HTTP://fleet.example"));
        assertFalse(DownloadRules.isAllowedDownloadUrl("blob:https://fleet.example/1"));
        assertFalse(DownloadRules.isAllowedDownloadUrl("data:text/plain,hi"));
        assertFalse(DownloadRules.isAllowedDownloadUrl("https:///a"));
        assertFalse(DownloadRules.isAllowedDownloadUrl(null));

        assertEquals("Report.pdf", DownloadRules.safeFileName("../x\\Report\n.pdf", "f"));
        assertEquals("f", DownloadRules.safeFileName("a/..", "f"));
        assertEquals("f", DownloadRules.safeFileName(" <>| ", "f"));
        assertEquals(DownloadRules.MAX_NAME_LENGTH,
                DownloadRules.safeFileName("a".repeat(300), "f").length());

        assertEquals("image/svg+xml", DownloadRules.safeMime(" Image/SVG+xml "));
        assertEquals(DownloadRules.GENERIC_MIME, DownloadRules.safeMime("text"));
        assertEquals(DownloadRules.GENERIC_MIME, DownloadRules.safeMime("text/html; charset=utf-8"));
    }

    @Test
    public void savedFilesAreLimitedOnTheirEncodedSize() {
        assertFalse(DownloadRules.isWithinLimit(null));
        assertFalse(DownloadRules.isWithinLimit(""));
        assertTrue(DownloadRules.isWithinLimit("A".repeat(DownloadRules.MAX_BASE64_CHARS)));
        assertFalse(DownloadRules.isWithinLimit("A".repeat(DownloadRules.MAX_BASE64_CHARS + 1)));
    }

    @Test
    public void countdownsEndAheadWithinTwelveHours() {
        assertNull(CountdownRules.safeEndsAt(NOW, NOW));
        assertNull(CountdownRules.safeEndsAt(0, NOW));
        assertEquals(Long.valueOf(NOW + CountdownRules.MAX_HORIZON_MS),
                CountdownRules.safeEndsAt(NOW + CountdownRules.MAX_HORIZON_MS, NOW));
        assertNull(CountdownRules.safeEndsAt(NOW + CountdownRules.MAX_HORIZON_MS + 1, NOW));
        assertEquals(PayloadRules.DEFAULT_TITLE, CountdownRules.title(null));
        assertNull(CountdownRules.text(" \n "));
    }
}
