package localservers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Local replacement of the invoice QR reader's invoice service (R.string.mbl_base_url +
 * R.string.mbl_ambiente), not reachable from here. {@code POST …api.v1/url_meta.json} tells the
 * kind of a read URL, judged from the URL itself; {@code POST …api.v1/processa_nfe.json} keeps the
 * invoices it is sent. Both refuse (403) a request without an x-api-key. Any other GET serves a
 * plain invoice page, so that a read URL pointing here has a page to load.
 */
public final class InvoiceServiceServer {

    private static InvoiceServiceServer running;

    private final HttpServer server;
    private final List<JSONObject> notas = new CopyOnWriteArrayList<>();

    private InvoiceServiceServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(LocalServers.HOST, LocalServers.INVOICE_PORT), 0);
        server.createContext("/", this::atender);
        server.start();
    }

    public static synchronized InvoiceServiceServer start() {
        if (running == null) {
            try {
                running = new InvoiceServiceServer();
            } catch (IOException e) {
                throw new IllegalStateException("Invoice service replacement did not start", e);
            }
        }
        return running;
    }

    /** The invoices received, each as the JSON body it came with. */
    public List<JSONObject> getNotas() {
        return Collections.unmodifiableList(new ArrayList<>(notas));
    }

    /**
     * The kind of a read URL: an NFC-e query code carries its fields in the "p" parameter,
     * separated by "|", the second being the layout version ("nfce2" for version 2); any other
     * http(s) URL is "url", anything else "texto".
     */
    static String tipoDaUrl(String url) {
        int consulta = url.indexOf('?');
        if (consulta >= 0) {
            for (String parametro : url.substring(consulta + 1).split("&")) {
                if (parametro.startsWith("p=")) {
                    String[] campos = URLDecoder.decode(parametro.substring(2), StandardCharsets.UTF_8).split("\\|");
                    if (campos.length >= 2) {
                        return "nfce" + campos[1];
                    }
                }
            }
        }
        return url.startsWith("http://") || url.startsWith("https://") ? "url" : "texto";
    }

    private void atender(HttpExchange troca) throws IOException {
        String caminho = troca.getRequestURI().getPath();
        try {
            if ("GET".equals(troca.getRequestMethod())) {
                responder(troca, 200, "text/html", "<html><body><h1>NFC-e</h1><p>Consulta " + troca.getRequestURI() + "</p>"
                        + "<table><tr><td>Item</td><td>1,00</td></tr></table></body></html>");
                return;
            }
            String chave = troca.getRequestHeaders().getFirst("x-api-key");
            if (chave == null || chave.trim().isEmpty()) {
                responder(troca, 403, "application/json", "{\"errors\":[\"Chave de API ausente\"]}");
                return;
            }
            JSONObject corpo = new JSONObject(new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (caminho.endsWith("api.v1/url_meta.json")) {
                responder(troca, 200, "application/json",
                        new JSONObject().put("url", corpo.optString("url")).put("tipo", tipoDaUrl(corpo.optString("url"))).toString());
            } else if (caminho.endsWith("api.v1/processa_nfe.json")) {
                JSONArray erros = new JSONArray();
                if (corpo.optString("url").isEmpty()) {
                    erros.put("A URL da nota é obrigatória");
                }
                if (corpo.optString("html").isEmpty()) {
                    erros.put("O conteúdo da nota é obrigatório");
                }
                if (erros.length() > 0) {
                    responder(troca, 400, "application/json", new JSONObject().put("errors", erros).toString());
                    return;
                }
                notas.add(corpo);
                responder(troca, 200, "application/json", "{\"status\":\"recebida\"}");
            } else {
                responder(troca, 404, "application/json", "{}");
            }
        } catch (JSONException e) {
            responder(troca, 400, "application/json", "{\"errors\":[\"JSON inválido\"]}");
        }
    }

    private static void responder(HttpExchange troca, int status, String tipo, String corpo) throws IOException {
        LocalServers.respond(troca, status, tipo + "; charset=utf-8", corpo);
    }
}
