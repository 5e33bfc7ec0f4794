/*
 * Stand-in for the tracking server, which can't be had here. On 127.0.0.1 it serves
 * /api/track.php (POST: takes and prints the fixes and log rows; GET: the settings of its settings
 * file) and /api/wifi.php (GET: the networks of its Wi-Fi file), each only with the bearer token
 * it was given. Start: TrackingServer PORT TOKEN SETTINGS_FILE WIFI_FILE
 */
package trackingserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackingServer {
    private final HttpServer server;
    private final String token;
    private final Path settingsFile;
    private final Path wifiFile;
    /** Every location received, in order. */
    public final List<JSONObject> locations = Collections.synchronizedList(new ArrayList<>());

    public TrackingServer(int port, String token, Path settingsFile, Path wifiFile) throws IOException {
        this.token = token;
        this.settingsFile = settingsFile;
        this.wifiFile = wifiFile;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                answer(exchange, 401, "{\"success\":false,\"error\":\"token\"}");
                return;
            }
            String path = exchange.getRequestURI().getPath();
            JSONObject data;
            if (path.equals("/api/wifi.php")) {
                data = new JSONObject().put("redes", new JSONArray(Files.readString(wifiFile)));
            } else if (path.equals("/api/track.php") && exchange.getRequestMethod().equals("POST")) {
                data = new JSONObject().put("received", receive(new JSONObject(
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))));
            } else if (path.equals("/api/track.php")) {
                data = new JSONObject(Files.readString(settingsFile));
            } else {
                answer(exchange, 404, "{\"success\":false}");
                return;
            }
            answer(exchange, 200, new JSONObject().put("success", true).put("data", data).toString());
        } catch (Exception e) {
            answer(exchange, 400, "{\"success\":false,\"error\":" + JSONObject.quote(String.valueOf(e)) + "}");
        }
    }

    private int receive(JSONObject body) throws Exception {
        String tecnico = body.optString("tecnico_id");
        JSONArray locs = body.optJSONArray("locations");
        JSONArray logs = body.optJSONArray("logs");
        for (int i = 0; locs != null && i < locs.length(); i++) {
            locations.add(locs.getJSONObject(i));
            System.out.println("servidor: ubicación de " + tecnico + " " + locs.getJSONObject(i));
        }
        for (int i = 0; logs != null && i < logs.length(); i++) {
            System.out.println("servidor: log de " + tecnico + " " + logs.getJSONObject(i));
        }
        return locs != null ? locs.length() : 0;
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        TrackingServer server = new TrackingServer(Integer.parseInt(args[0]), args[1],
                Paths.get(args[2]), Paths.get(args[3]));
        System.out.println("servidor: " + server.getUrl() + " (track.php, wifi.php)");
    }
}
