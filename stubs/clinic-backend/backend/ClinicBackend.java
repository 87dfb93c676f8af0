/*
 * Stand-in for the clinic backend that feeds the home-screen widgets (the real server can't be
 * had here). A plain program on the JDK's HTTP server:
 *
 *   java stubs/clinic-backend/backend/ClinicBackend.java <port> <data file>
 *
 * It answers POST /Appointment and POST /Treatment, whose form fields are token and locale, with
 * that session's next appointment or next treatment as the data file holds it; id -1 when the
 * token is no session, id -2 when the session has none. The hmac-request header is not checked.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ClinicBackend {

    /**
     * Data file (UTF-8 properties): "sessions" lists the session tokens, comma-separated;
     * "<token>.Appointment" and "<token>.Treatment" hold that session's next appointment and
     * next treatment, the body that is sent for it.
     */
    public static HttpServer start(int port, Path dataFile) throws IOException {
        Properties data = new Properties();
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            data.load(reader);
        }
        Set<String> sessions = new HashSet<>(Arrays.asList(data.getProperty("sessions", "").split("\\s*,\\s*")));

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/Appointment", exchange -> answer(exchange, "Appointment", "id_appointment", sessions, data));
        server.createContext("/Treatment", exchange -> answer(exchange, "Treatment", "id_treatment", sessions, data));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, String kind, String idField, Set<String> sessions, Properties data) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String token = form.get("token");

        String body;
        if (token == null || !sessions.contains(token)) {
            body = "{\"" + idField + "\": -1}";
        } else {
            body = data.getProperty(token + "." + kind, "{\"" + idField + "\": -2}");
        }
        System.out.println("POST /" + kind + " token=" + token + " locale=" + form.get("locale"));

        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: ClinicBackend <port> <data file>");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Clinic backend on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
