/*
 * Stand-in for the rides API at RideLocationService.SITE (https://rides-api.example), which can't be
 * had here. stubs/hosts points that name at 127.0.0.1, and it serves the certificate that the build
 * makes in target/rides-api.p12 (the test JVM's trust store). It holds the rides that a run opens,
 * each with its driver's session cookie and its share key, and answers from them.
 */
package rides;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class RidesApi implements AutoCloseable {
    private static final Pattern PATH = Pattern.compile("/api/rides/([^/]+)/(location|stop-location)");
    private final Map<String, Ride> rides = new ConcurrentHashMap<>();
    private final HttpsServer server;

    public static final class Ride {
        String session;
        String share;
        public final List<JSONObject> positions = new CopyOnWriteArrayList<>();
        public volatile boolean ended;
        public volatile boolean stopped;
    }

    public RidesApi() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/rides/", this::handle);
        server.start();
    }

    public Ride open(String ride, String session, String share) {
        Ride opened = new Ride();
        opened.session = session;
        opened.share = share;
        rides.put(ride, opened);
        return opened;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer(exchange, body), -1);
        exchange.close();
    }

    private int answer(HttpExchange exchange, String body) {
        Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
        if (!"POST".equals(exchange.getRequestMethod()) || !path.matches()) return 404;
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        List<String> cookies = header == null ? List.of() : List.of(header.split(";\\s*"));
        if (rides.values().stream().noneMatch(r -> cookies.contains(r.session))) return 401;
        Ride ride = rides.get(path.group(1));
        if (ride == null || !cookies.contains(ride.session)) return 403;
        JSONObject json;
        try {
            json = new JSONObject(body);
        } catch (Exception e) {
            return 400;
        }
        if (!ride.share.equals(json.optString("share")) || ride.ended || ride.stopped) return 409;
        if (path.group(2).equals("location")) ride.positions.add(json);
        else ride.stopped = true;
        return 204;
    }

    @Override public void close() {
        server.stop(0);
    }
}
