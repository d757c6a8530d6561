/*
 * Stand-in for the fleet server's position endpoint (the server is not part of this project): an
 * HTTPS server on this machine that takes POST /api/positions. Without a tt_session cookie it answers
 * 401, for a body without valid coordinates 400; otherwise it records the position, prints it and
 * answers 200 {"tracked":true}. The JVM setting jdk.net.hosts.file points https://fleet.example at
 * it, and its key store (system property fleet.keystore) is made by build/link-android.sh.
 */
package fleet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PositionEndpoint {
    private static final char[] PASSWORD = "standin".toCharArray();
    private static final Pattern SESSION = Pattern.compile("(^|;\\s*)tt_session=[^;\\s]+");

    private static HttpsServer server;
    private static final List<String> received = new ArrayList<>();

    private PositionEndpoint() {
    }

    /** Listens on port 443 of the address that fleet.example resolves to; a second call does nothing. */
    public static synchronized void start() throws IOException, GeneralSecurityException {
        if (server != null) {
            return;
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("fleet.keystore"))) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);

        server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getByName("fleet.example"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/positions", PositionEndpoint::handle);
        server.start();
    }

    /** Each position taken so far: its body, then the Cookie and User-Agent it came with. */
    public static synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        int status;
        String answer;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
            answer = "{}";
        } else if (cookie == null || !SESSION.matcher(cookie).find()) {
            status = 401;
            answer = "{\"error\":\"no session\"}";
        } else if (!validCoordinates(body)) {
            status = 400;
            answer = "{\"error\":\"bad coordinates\"}";
        } else {
            String position = body + " cookie=" + cookie
                    + " user-agent=" + exchange.getRequestHeaders().getFirst("User-Agent");
            synchronized (PositionEndpoint.class) {
                received.add(position);
            }
            System.out.println("fleet.example received position " + position);
            status = 200;
            answer = "{\"tracked\":true}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static boolean validCoordinates(String body) {
        try {
            JSONObject json = new JSONObject(body);
            double lat = json.getDouble("lat");
            double lng = json.getDouble("lng");
            return Math.abs(lat) <= 90 && Math.abs(lng) <= 180;
        } catch (JSONException e) {
            return false;
        }
    }
}
