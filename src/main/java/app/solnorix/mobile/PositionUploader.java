package app.solnorix.mobile;

import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * One best-effort position upload made directly from this device.
 *
 * <p>It reuses the session cookie from the WebView's cookie store, so it needs a login on the device; when
 * there is none it does nothing.</p>
 *
 * <p>Every judgement about answers and locations lives in {@link PositionRules}; this class only moves
 * bytes.</p>
 */
final class PositionUploader {
    /**
     * The cookie is read for this origin and sent only to it, so ORIGIN and ENDPOINT must share
     * scheme and host.
     */
    private static final String ORIGIN = PositionRules.SITE;
    private static final String ENDPOINT = PositionRules.POSITIONS_URL;

    private static final int TIMEOUT_MS = 10000;
    private static final int MAX_ANSWER_BYTES = 2048;

    private PositionUploader() {
    }

    /** Sends one ping and reports what happened. Blocking: call it from the background thread. */
    static PositionRules.Outcome send(double latitude, double longitude, float headingDeg, float speedMs) {
        HttpURLConnection connection = null;
        try {
            CookieManager cookies = CookieManager.getInstance();
            String cookie = cookies.getCookie(ORIGIN);
            if (!PositionRules.hasSession(cookie)) {
                // Nobody is logged in on this device, so there is nothing to send.
                return PositionRules.Outcome.STOP;
            }

            connection = (HttpURLConnection) new URL(ENDPOINT).openConnection();
            connection.setRequestMethod("POST");
            // A 3xx is not followed; its status is passed to PositionRules.outcome like any other
            // answer.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Origin", ORIGIN);
            connection.setRequestProperty("Cookie", cookie);
            connection.setRequestProperty("User-Agent", "SolnoRixApp/1 position");

            byte[] body = PositionRules
                    .body(latitude, longitude, headingDeg, speedMs)
                    .getBytes(StandardCharsets.UTF_8);
            // The body goes out unbuffered with an exact Content-Length, so exactly body.length
            // bytes must be written.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }

            // Headers are read for every status, so a rotated session is kept even on an error
            // answer.
            int status = connection.getResponseCode();
            // Write a rotated session back into the cookie store so the WebView keeps it.
            writeBackRenewedSession(connection, cookies);

            // getErrorStream can return null; readSmall turns that into an empty answer.
            InputStream answer = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return PositionRules.outcome(status, readSmall(answer));
        } catch (Exception e) {
            return PositionRules.Outcome.RETRY;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void writeBackRenewedSession(HttpURLConnection connection, CookieManager cookies) {
        try {
            boolean renewed = false;
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                // The status line appears in the header map under a null key.
                if (header.getKey() == null || !"set-cookie".equalsIgnoreCase(header.getKey())) {
                    continue;
                }
                for (String value : header.getValue()) {
                    if (PositionRules.isSessionSetCookie(value)) {
                        cookies.setCookie(ORIGIN, value);
                        renewed = true;
                    }
                }
            }
            if (renewed) {
                // Flushed only when a session cookie was written, so an answer without one costs
                // no disk write.
                cookies.flush();
            }
        } catch (RuntimeException ignored) {
            // Writing the cookie back is best effort.
        }
    }

    private static String readSmall(InputStream stream) {
        if (stream == null) {
            return "";
        }
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[512];
            int read;
            // The size is checked after each read, so up to 2047 + 512 = 2559 bytes can be kept;
            // later reads are discarded.
            while ((read = in.read(chunk)) > 0 && out.size() < MAX_ANSWER_BYTES) {
                out.write(chunk, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return "";
        }
    }
}
