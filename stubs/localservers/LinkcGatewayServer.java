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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stands in for the Linkc parking gateway (MBGaragemLinkc.getUrlGateway()), read from the
 * Conexao*Linkc classes. POST /auth/login takes the garage's Basic credentials and answers a token
 * with its expiry ("token", "exp"); every other call must carry "Authorization: Bearer <token>"
 * while the token lasts, or gets 401. GET /permanencias?ticket= answers the ticket's stay with its
 * fee (404 for an unknown ticket); POST /permanencia_pagamentos charges the amount owed to a card
 * (typed, or a token saved by an earlier payment of the same user), marks it paid and answers the
 * receipt with its NFC-e, or declines with 422 ({"error":{"retorno_mensagem":…}}), or 502
 * ({"error":…}) while the acquirer is down; GET /permanencia_pagamentos?tag= lists a user's
 * receipts, newest first. State is in memory.
 */
public final class LinkcGatewayServer {

    public static final String USUARIO = "garagem@linkc.com.br";
    public static final String SENHA = "linkc123";
    /** Minutes a token lasts. */
    static final int VALIDADE_TOKEN_MIN = 30;
    static final Set<String> BANDEIRAS = Set.of("Visa", "Master", "Amex", "Elo", "Diners", "Hipercard");

    private static LinkcGatewayServer running;

    private final Map<String, String> garagens = new HashMap<>();
    private final Map<String, Date> tokens = new HashMap<>();
    private final Map<String, Ticket> tickets = new HashMap<>();
    private final Map<String, Ticket> transacoes = new HashMap<>();
    private final Map<String, JSONObject> cartoes = new HashMap<>();
    private final List<JSONObject> pagamentos = new ArrayList<>();
    private boolean adquirenteDisponivel = true;
    private int proximaTransacao = 1;

    private static final class Ticket {
        final String numero;
        final Date entrada;
        double pago;
        String transacao;

        Ticket(String numero, Date entrada) {
            this.numero = numero;
            this.entrada = entrada;
        }

        /** Hours charged up to now: the first hour, then each hour begun. */
        int horas() {
            long minutos = (System.currentTimeMillis() - entrada.getTime()) / 60000;
            return (int) Math.max(1, (minutos + 59) / 60);
        }

        /** R$ 10,00 the first hour, R$ 5,00 each further hour. */
        double total() {
            return 10.0 + 5.0 * (horas() - 1);
        }

        double devido() {
            return Math.max(0, total() - pago);
        }

        Date validade() {
            return new Date(entrada.getTime() + horas() * 3600000L);
        }
    }

    private LinkcGatewayServer() throws IOException {
        garagens.put(USUARIO, SENHA);
        long agora = System.currentTimeMillis();
        adicionarTicket("10000001", new Date(agora - 130 * 60000L));
        adicionarTicket("10000002", new Date(agora - 40 * 60000L));
        adicionarTicket("1000000003", new Date(agora - 300 * 60000L));
        HttpServer server = HttpServer.create(new InetSocketAddress(LocalServers.HOST, LocalServers.LINKC_PORT), 0);
        server.createContext("/", this::atender);
        server.start();
    }

    public static synchronized LinkcGatewayServer start() {
        if (running == null) {
            try {
                running = new LinkcGatewayServer();
            } catch (IOException e) {
                throw new IllegalStateException("Linkc gateway replacement did not start", e);
            }
        }
        return running;
    }

    /** A car entering the garage: its ticket number and entry time. */
    public synchronized void adicionarTicket(String numero, Date entrada) {
        tickets.put(numero, new Ticket(numero, entrada));
    }

    /** Whether the acquirer behind the gateway answers; while it doesn't, payments get 502. */
    public synchronized void setAdquirenteDisponivel(boolean disponivel) {
        adquirenteDisponivel = disponivel;
    }

    private synchronized void atender(HttpExchange troca) throws IOException {
        String caminho = troca.getRequestURI().getPath();
        String metodo = troca.getRequestMethod();
        Map<String, String> query = lerQuery(troca.getRequestURI().getRawQuery());
        String corpo = new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String autorizacao = troca.getRequestHeaders().getFirst("Authorization");
        try {
            if ("POST".equals(metodo) && "/auth/login".equals(caminho)) {
                login(troca, autorizacao);
                return;
            }
            Date exp = autorizacao != null && autorizacao.startsWith("Bearer ") ? tokens.get(autorizacao.substring(7)) : null;
            if (exp == null || exp.before(new Date())) {
                responder(troca, 401, new JSONObject().put("error", "Token inválido ou expirado"));
            } else if ("GET".equals(metodo) && "/permanencias".equals(caminho)) {
                consultar(troca, query.get("ticket"));
            } else if ("POST".equals(metodo) && "/permanencia_pagamentos".equals(caminho)) {
                pagar(troca, new JSONObject(corpo).getJSONObject("permanencia_pagamento"));
            } else if ("GET".equals(metodo) && "/permanencia_pagamentos".equals(caminho)) {
                listar(troca, query.get("tag"), query.containsKey("per_page") ? Integer.parseInt(query.get("per_page")) : 25);
            } else {
                responder(troca, 404, new JSONObject().put("error", "Recurso não encontrado"));
            }
        } catch (JSONException | NumberFormatException e) {
            responder(troca, 400, "{\"error\":\"Requisição inválida\"}");
        }
    }

    private void login(HttpExchange troca, String autorizacao) throws IOException, JSONException {
        String[] credenciais = {"", ""};
        if (autorizacao != null && autorizacao.startsWith("Basic ")) {
            credenciais = new String(Base64.getDecoder().decode(autorizacao.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        }
        if (credenciais.length < 2 || !credenciais[1].equals(garagens.get(credenciais[0]))) {
            responder(troca, 401, new JSONObject().put("error", "Usuário ou senha inválidos"));
            return;
        }
        String token = UUID.randomUUID().toString();
        Date exp = new Date(System.currentTimeMillis() + VALIDADE_TOKEN_MIN * 60000L);
        tokens.put(token, exp);
        responder(troca, 200, new JSONObject().put("token", token).put("exp", iso(exp)));
    }

    private void consultar(HttpExchange troca, String numero) throws IOException, JSONException {
        Ticket ticket = numero == null ? null : tickets.get(numero);
        if (ticket == null) {
            responder(troca, 404, new JSONObject().put("error", "Ticket não encontrado"));
            return;
        }
        if (ticket.devido() > 0 && ticket.transacao == null) {
            ticket.transacao = String.format(Locale.US, "LK%08d", proximaTransacao++);
            transacoes.put(ticket.transacao, ticket);
        }
        JSONObject permanencia = new JSONObject()
                .put("ticket", ticket.numero)
                .put("entrada_datahora", iso(ticket.entrada))
                .put("validade_datahora", iso(ticket.validade()))
                .put("valor_total", valor(ticket.total()))
                .put("valor_pago", valor(ticket.pago))
                .put("valor_devido", valor(ticket.devido()))
                .put("transacao", ticket.devido() > 0 ? ticket.transacao : JSONObject.NULL);
        responder(troca, 200, new JSONObject().put("permanencia", permanencia));
    }

    private void pagar(HttpExchange troca, JSONObject pedido) throws IOException, JSONException {
        Ticket ticket = transacoes.get(pedido.optString("transacao"));
        JSONObject cartao = pedido.getJSONObject("cartao_credito");
        String tag = pedido.optString("tag");
        JSONObject salvo = cartao.has("token") ? cartoes.get(cartao.getString("token")) : cartao;
        String recusa = null;
        if (ticket == null || ticket.devido() <= 0) {
            recusa = "Transação não encontrada ou já paga";
        } else if (salvo == null || (cartao.has("token") && !tag.equals(salvo.optString("tag")))) {
            recusa = "Cartão salvo não encontrado";
        } else if (!luhn(salvo.optString("numero"))) {
            recusa = "Número do cartão inválido";
        } else if (!BANDEIRAS.contains(salvo.optString("bandeira"))) {
            recusa = "Bandeira não aceita";
        } else if (vencido(salvo.optString("validade"))) {
            recusa = "Cartão vencido ou validade inválida";
        } else if (!cartao.optString("codigo_seguranca").matches("Amex".equals(salvo.optString("bandeira")) ? "\\d{4}" : "\\d{3}")) {
            recusa = "Código de segurança inválido";
        }
        if (recusa != null) {
            responder(troca, 422, new JSONObject().put("error", new JSONObject().put("retorno_codigo", "5").put("retorno_mensagem", recusa)));
            return;
        }
        if (!adquirenteDisponivel) {
            responder(troca, 502, new JSONObject().put("error", "Adquirente indisponível, tente novamente"));
            return;
        }
        double valor = ticket.devido();
        ticket.pago += valor;
        transacoes.remove(ticket.transacao);
        ticket.transacao = null;
        int numero = pagamentos.size() + 1;
        String chave = chaveNfce(numero);
        JSONObject recibo = new JSONObject()
                .put("ticket", ticket.numero)
                .put("entrada_datahora", iso(ticket.entrada))
                .put("validade_datahora", iso(ticket.validade()))
                .put("registro_datahora", iso(new Date()))
                .put("valor_pago", valor(valor))
                .put("rps_numero", String.valueOf(numero))
                .put("nfce_chave_acesso", chave)
                .put("nfce_qrcode", "http://" + LocalServers.HOST + ":" + LocalServers.INVOICE_PORT + "/nfce/qrcode?p=" + chave + "|2|1|1")
                .put("tag", tag);
        pagamentos.add(0, recibo);
        JSONObject resposta = new JSONObject(recibo.toString()).put("retorno_codigo", "4").put("retorno_mensagem", "Transação autorizada");
        if (cartao.optBoolean("tokeniza")) {
            String token = UUID.randomUUID().toString();
            JSONObject guardado = new JSONObject(cartao.toString()).put("tag", tag);
            guardado.remove("codigo_seguranca");
            cartoes.put(token, guardado);
            resposta.put("cartao_credito_token", token);
        }
        responder(troca, 201, new JSONObject().put("permanencia_pagamento", resposta));
    }

    private void listar(HttpExchange troca, String tag, int porPagina) throws IOException, JSONException {
        JSONArray lista = new JSONArray();
        for (JSONObject recibo : pagamentos) {
            if (lista.length() < porPagina && recibo.optString("tag").equals(tag)) {
                lista.put(recibo);
            }
        }
        responder(troca, 200, new JSONObject().put("permanencia_pagamentos", lista));
    }

    static boolean luhn(String numero) {
        if (!numero.matches("\\d{13,19}")) {
            return false;
        }
        int soma = 0;
        for (int i = 0; i < numero.length(); i++) {
            int digito = numero.charAt(numero.length() - 1 - i) - '0';
            soma += i % 2 == 1 ? (digito * 2 > 9 ? digito * 2 - 9 : digito * 2) : digito;
        }
        return soma % 10 == 0;
    }

    /** The card holds until the end of its month, given as MM/yyyy. */
    static boolean vencido(String validade) {
        try {
            SimpleDateFormat formato = new SimpleDateFormat("MM/yyyy", Locale.US);
            formato.setLenient(false);
            Calendar fim = Calendar.getInstance();
            fim.setTime(formato.parse(validade));
            fim.add(Calendar.MONTH, 1);
            return !fim.getTime().after(new Date());
        } catch (ParseException e) {
            return true;
        }
    }

    /** A 44-digit NFC-e access key (SP, model 65, series 1) with its modulo-11 check digit. */
    static String chaveNfce(int numero) {
        String base = "35" + new SimpleDateFormat("yyMM", Locale.US).format(new Date()) + "12345678000190" + "65" + "001"
                + String.format(Locale.US, "%09d", numero) + "1" + String.format(Locale.US, "%08d", numero * 7919 % 100000000);
        int soma = 0;
        for (int i = 0; i < base.length(); i++) {
            soma += (base.charAt(base.length() - 1 - i) - '0') * (2 + i % 8);
        }
        int dv = 11 - soma % 11;
        return base + (dv >= 10 ? 0 : dv);
    }

    private static String iso(Date data) {
        SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        formato.setTimeZone(TimeZone.getTimeZone("America/Sao_Paulo"));
        return formato.format(data);
    }

    private static String valor(double valor) {
        return String.format(Locale.US, "%.2f", valor);
    }

    private static Map<String, String> lerQuery(String query) {
        Map<String, String> valores = new HashMap<>();
        if (query != null) {
            for (String par : query.split("&")) {
                String[] partes = par.split("=", 2);
                valores.put(URLDecoder.decode(partes[0], StandardCharsets.UTF_8), partes.length > 1 ? URLDecoder.decode(partes[1], StandardCharsets.UTF_8) : "");
            }
        }
        return valores;
    }

    private static void responder(HttpExchange troca, int status, Object corpo) throws IOException {
        LocalServers.respond(troca, status, "application/json; charset=utf-8", corpo.toString());
    }
}
