package localservers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the location SDK's analytics server (R.string.zapt_analytics_url), which
 * tech.galvero.sdk.location.HTTPService posts to. POST /analytics/events takes a JSON array of
 * events and keeps each one in memory; GET /analytics/events lists what it has kept.
 */
public final class LocationAnalyticsServer {
    private static LocationAnalyticsServer running;

    private final HttpServer server;
    private final List<JSONObject> events = new ArrayList<>();

    private LocationAnalyticsServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(LocalServers.HOST, LocalServers.LOCATION_PORT), 0);
        server.createContext("/analytics/events", this::events);
        server.start();
    }

    public static synchronized LocationAnalyticsServer start() {
        if (running == null) {
            try {
                running = new LocationAnalyticsServer();
            } catch (IOException e) {
                throw new IllegalStateException("Could not start the location analytics server", e);
            }
        }
        return running;
    }

    /** The events received so far, oldest first. */
    public synchronized List<JSONObject> getEvents() {
        return new ArrayList<>(events);
    }

    private void events(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        if ("GET".equals(method)) {
            synchronized (this) {
                answer(exchange, 200, new JSONArray(events).toString());
            }
            return;
        }
        if (!"POST".equals(method)) {
            answer(exchange, 405, "{\"error\":\"method not allowed\"}");
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            JSONArray received = new JSONArray(body);
            synchronized (this) {
                for (int i = 0; i < received.length(); i++) {
                    events.add(received.getJSONObject(i));
                }
            }
            answer(exchange, 201, "{\"received\":" + received.length() + "}");
        } catch (JSONException e) {
            answer(exchange, 400, "{\"error\":\"a JSON array of events is expected\"}");
        }
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        LocalServers.respond(exchange, status, "application/json", json);
    }
}
