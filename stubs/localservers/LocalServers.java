package localservers;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Local replacements of the servers the app talks to (not reachable from here): each one a JDK
 * HttpServer on this machine's loopback, on its own port, with its state in memory. The shipped
 * string resources point at these ports. {@link #main} starts them all; tests start the ones they
 * need in-process with each server's own start().
 */
public final class LocalServers {

    public static final String HOST = "127.0.0.1";
    /** The framework-control server of the parking library (R.string.base_url_parkmonit). */
    public static final int PARKMONIT_PORT = 8090;
    /** The invoice service of the QR reader (R.string.mbl_base_url). */
    public static final int INVOICE_PORT = 8091;
    public static final int WPS_PORT = 8092;
    public static final int LINKC_PORT = 8093;
    public static final int NEPOS_PORT = 8094;
    /** The location SDK's analytics server. */
    public static final int LOCATION_PORT = 8095;

    private LocalServers() {
    }

    public static void startAll() {
        InvoiceServiceServer.start();
        LinkcGatewayServer.start();
        LocationAnalyticsServer.start();
        ParkMonitServer.start();
        NeposGatewayServer.start();
        WpsGatewayServer.start();
    }

    /** Answers the request with {@code body}, sent as UTF-8. */
    static void respond(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) {
        startAll();
        System.out.println("Local servers running on " + HOST + ", ports " + PARKMONIT_PORT + " to " + LOCATION_PORT);
    }
}
