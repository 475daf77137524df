// Starts every stand-in for the outside services: platform (IM token API, gateway, files, user
// simulator), robot (chatbot API), sign-in (agents' login API) and notify (Thrift notify server).
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class StandIns {

    private static boolean started;

    public static void main(String[] args) throws InterruptedException {
        startAll();
        Thread.currentThread().join();
    }

    /** Starts the four stand-ins once; later calls do nothing. */
    public static synchronized void startAll() {
        if (started) {
            return;
        }
        try {
            Platform.start();
            Robot.start();
            SignIn.start();
            NotifyServer.start();
        } catch (Exception e) {
            throw new IllegalStateException("stand-ins failed to start", e);
        }
        started = true;
    }

    /** A file of the data folder, system property stubs.data (default stubs/data). */
    static Path data(String name) {
        return Path.of(System.getProperty("stubs.data", "stubs/data"), name);
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> params = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) {
            for (String pair : q.split("&")) {
                int i = pair.indexOf('=');
                String key = i < 0 ? pair : pair.substring(0, i);
                String value = i < 0 ? "" : pair.substring(i + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    static void reply(HttpExchange ex, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
