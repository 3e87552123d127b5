/*
 * Runs one shared HTTP server with two handlers: frameworks reads the body and always refuses,
 * while metricas keeps each POST body in a synchronized list that getMetricas copies for callers.
 */
package localservers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for the parking library's framework-control server (R.string.base_url_parkmonit), read
 * from ConexaoBloqueioGaragem and ConexaoParkMonit. POST /api/v1/frameworks is the licence check:
 * there is no licence to be had here, so it always answers 403. POST /api/v1/metricas records the
 * JSON body it is sent (with its Authorization header) and answers 201.
 */
public final class ParkMonitServer {

    private static ParkMonitServer running;

    private final HttpServer server;
    private final List<String> metricas = Collections.synchronizedList(new ArrayList<>());

    private ParkMonitServer(HttpServer server) {
        this.server = server;
    }

    public static synchronized ParkMonitServer start() {
        if (running != null) {
            return running;
        }
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(LocalServers.HOST, LocalServers.PARKMONIT_PORT), 0);
            ParkMonitServer parkMonit = new ParkMonitServer(http);
            http.createContext("/api/v1/frameworks", parkMonit::frameworks);
            http.createContext("/api/v1/metricas", parkMonit::metricas);
            http.start();
            running = parkMonit;
            return parkMonit;
        } catch (IOException e) {
            throw new IllegalStateException("Porta " + LocalServers.PARKMONIT_PORT + " indisponível", e);
        }
    }

    /** The metric bodies received so far, oldest first. */
    public List<String> getMetricas() {
        synchronized (metricas) {
            return new ArrayList<>(metricas);
        }
    }

    private void frameworks(HttpExchange troca) throws IOException {
        troca.getRequestBody().readAllBytes();
        responder(troca, 403, "{\"detail\":\"Framework sem licença\"}");
    }

    private void metricas(HttpExchange troca) throws IOException {
        String corpo = new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!"POST".equals(troca.getRequestMethod())) {
            responder(troca, 405, "{}");
            return;
        }
        metricas.add(corpo);
        responder(troca, 201, "{}");
    }

    private static void responder(HttpExchange troca, int status, String corpo) throws IOException {
        LocalServers.respond(troca, status, "application/json", corpo);
    }
}
