/*
 * Stand-in for the outside servers the app names: one HTTPS server on 127.0.0.1:443 (the app allows
 * no explicit port) that routes by host name. api.example is the account and voice API
 * (AccountStandIn); assets.example (the asset manifest) and media-cdn.example (outfit clips) are
 * AssetStandIn. Runs reach it through -Djdk.net.hosts.file=stubs/hosts and the truststore beside it.
 */
package ai.welrora.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class StandIn {
    public static final AssetStandIn ASSETS = new AssetStandIn("stubs");
    public static final AccountStandIn ACCOUNT = new AccountStandIn(ASSETS);
    private static HttpsServer server;

    private StandIn() {}

    /** Starts the server once per class loader; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server.p12")) { keys.load(in, "changeit".toCharArray()); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", StandIn::route);
        server.start();
    }

    /** Takes the server down, as when there is no network; start() brings it back. */
    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static void route(HttpExchange exchange) {
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            if (host.equals("api.example")) ACCOUNT.handle(exchange);
            else if (host.equals("assets.example") || host.equals("media-cdn.example")) ASSETS.handle(host, exchange);
            else send(exchange, 404, new JSONObject().put("error", "unknown host").toString().getBytes(StandardCharsets.UTF_8), "application/json");
        } catch (Exception e) {
            try { send(exchange, 500, new byte[0], "text/plain"); } catch (Exception ignored) {}
        } finally {
            exchange.close();
        }
    }

    static void send(HttpExchange exchange, int status, byte[] body, String type) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    static String body(HttpExchange exchange) throws Exception {
        try (InputStream in = exchange.getRequestBody()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }
}
