// Stand-in for the servers this project talks to, which cannot be had here: the OCPC endpoint
// that SmartWIFIAccountProvider calls (https, the host named in its URL_PREFIX) and the report
// collector behind the config's REPORT_URL. It prints every request it gets.
package com.obravan.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * HTTPS on 127.0.0.1. GET /api/v1/cp answers {"message":"SUCCESS"} to a request that carries a
 * clientid, an error otherwise; POST /report takes a report. Start it with the key store the build
 * makes: {@code java -cp target/classes com.obravan.stubs.server.StandInServer
 * target/standin/server.p12 [port]}.
 */
public class StandInServer {

    public static final String PASSWORD = "changeit";

    private final HttpsServer mServer;
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());

    public StandInServer(String keyStorePath, int port) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.createContext("/api/v1/cp", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            record(exchange, "");
            boolean hasClientId = query != null && query.matches("(.*&)?clientid=[^&]+(&.*)?");
            answer(exchange, hasClientId ? 200 : 400,
                    hasClientId ? "{\"message\":\"SUCCESS\"}" : "{\"message\":\"MISSING CLIENTID\"}");
        });
        mServer.createContext("/report", exchange -> {
            record(exchange, new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            answer(exchange, 200, "{\"message\":\"OK\"}");
        });
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Each request as "METHOD uri body". */
    public List<String> getRequests() {
        return new ArrayList<>(mRequests);
    }

    private void record(HttpExchange exchange, String body) {
        String line = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body;
        mRequests.add(line);
        System.out.println("[stand-in server] " + line);
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 443);
        server.start();
        System.out.println("[stand-in server] listening on 127.0.0.1:" + (args.length > 1 ? args[1] : "443"));
    }
}
