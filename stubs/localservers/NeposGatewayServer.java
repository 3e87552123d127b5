/*
 * Serves an in-memory parking payment gateway over the JDK HTTP server. start() builds one shared
 * instance, seeds parking 101 and routes every path to the synchronized atender, which works on
 * the ticket, tokenization and order maps. A stay lookup must come before an order, because it
 * stores the quoted fee and the session expiry that IncluirPedidoComToken checks against. An
 * order's state changes only when it is read: processar runs from pedidoJson, so a pending order
 * becomes paid or refused on the first query made at least PROCESSAMENTO_MS after it was created.
 */
package localservers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Local replacement of the Nepos parking gateway (MBGaragemNepos.getUrlGateway()), not reachable
 * from here; read from the Conexao*Nepos classes. State in memory:
 * <ul>
 * <li>GET /Estadia/v1/{idEstacionamento}/{midia}: the stay of a ticket (404 if unknown). Each query
 * opens a payment session (the ticket's length; {@link #MINUTOS_SESSAO} minutes for the seeded
 * ones) that holds the fee quoted: 15 minutes free, then R$ 8,00 for the first hour and R$ 3,00 for each further hour
 * or part, less what was paid; nothing is due for 15 minutes after a payment.</li>
 * <li>POST /Validacao/v1/SolicitarToken: opens a card tokenization and answers the URL of a card
 * page served here (GET /Cartao/{tokenizationId}). The page's form, once sent with a valid card
 * (Luhn, expiry not past, 3-4 digit code), registers the card and redirects (303) to the
 * redirectUrl given; an invalid card shows the page again with the reason.</li>
 * <li>GET /Validacao/v1/ConsultarCartaoTokenizado/{id}: 404 until the card is registered.</li>
 * <li>POST /Validacao/v1/IncluirPedidoComToken: an order for the session's fee. 404 for an
 * unknown ticket or one with nothing to pay, 400 for an unknown token or another amount; a
 * session already expired gives an order in status 4. Otherwise the order is pending (status 1)
 * and the acquirer answers after {@link #PROCESSAMENTO_MS} ms: paid (6), marking the ticket paid
 * and issuing the receipt, or refused (7) for a card ending in 0002.</li>
 * <li>GET /Validacao/v1/ConsultarPedido/{id} and ConsultarPedidoPorMidia/{midia}/{idEstacionamento}
 * (the latest order of the ticket): the order with its session, parking and transaction.</li>
 * </ul>
 * Parking "101" is seeded with ticket 10000001 (in for 2 h 10 min), 10000002 (in for 5 min) and
 * 10000003 (in for 3 h, paid 20 minutes ago, order NEP-1); {@link #adicionarTicket} adds more.
 */
public final class NeposGatewayServer {

    public static final int MINUTOS_SESSAO = 10;
    public static final long PROCESSAMENTO_MS = 1000;
    private static final long MINUTO = 60000;
    private static NeposGatewayServer running;

    private final HttpServer server;
    private final Map<String, JSONObject> estacionamentos = new HashMap<>();
    private final Map<String, Ticket> tickets = new HashMap<>();
    private final Map<String, Cartao> tokenizacoes = new HashMap<>();
    private final Map<String, Pedido> pedidos = new HashMap<>();
    private int sequencia;

    private static final class Ticket {
        String idEstacionamento, midia;
        long entrada, abertura, expiracao, pagoEm;
        int minutosSessao, pago, valorSessao;
    }

    private static final class Cartao {
        String redirectUrl, numero, token, bandeira;
    }

    private static final class Pedido {
        String id, documento, codAutorizacao, numeroRecibo;
        Ticket ticket;
        Cartao cartao;
        int valor, status;
        long criado, transacao;
    }

    private NeposGatewayServer() throws IOException {
        JSONObject garagem = new JSONObject();
        try {
            garagem.put("nome", "Garagem Central").put("endereco", "Rua das Flores, 100 - Centro")
                    .put("cnpj", "11.222.333/0001-81").put("ccm", "1.234.567-8");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        estacionamentos.put("101", garagem);
        novoTicket("101", "10000001", 130, MINUTOS_SESSAO, -1);
        novoTicket("101", "10000002", 5, MINUTOS_SESSAO, -1);
        novoTicket("101", "10000003", 180, MINUTOS_SESSAO, 20);

        server = HttpServer.create(new InetSocketAddress(LocalServers.HOST, LocalServers.NEPOS_PORT), 0);
        server.createContext("/", this::atender);
        server.start();
    }

    public static synchronized NeposGatewayServer start() {
        if (running == null) {
            try {
                running = new NeposGatewayServer();
            } catch (IOException e) {
                throw new IllegalStateException("Nepos gateway replacement did not start", e);
            }
        }
        return running;
    }

    /**
     * Adds a ticket of a known parking that came in minutosDesdeEntrada ago, whose payment sessions
     * last minutosSessao minutes; with pagoHaMinutos >= 0, its fee then was paid (card-less order)
     * that many minutes ago.
     */
    public synchronized void adicionarTicket(String idEstacionamento, String midia, int minutosDesdeEntrada, int minutosSessao, int pagoHaMinutos) {
        novoTicket(idEstacionamento, midia, minutosDesdeEntrada, minutosSessao, pagoHaMinutos);
    }

    private void novoTicket(String idEstacionamento, String midia, int minutosDesdeEntrada, int minutosSessao, int pagoHaMinutos) {
        long agora = System.currentTimeMillis();
        Ticket ticket = new Ticket();
        ticket.idEstacionamento = idEstacionamento;
        ticket.midia = midia;
        ticket.entrada = agora - minutosDesdeEntrada * MINUTO;
        ticket.minutosSessao = minutosSessao;
        tickets.put(idEstacionamento + "/" + midia, ticket);
        if (pagoHaMinutos >= 0) {
            long pagoEm = agora - pagoHaMinutos * MINUTO;
            aprovar(novoPedido(ticket, null, tarifa(pagoEm - ticket.entrada), null, pagoEm), pagoEm);
        }
    }

    /** Fee for a stay of the given length, in cents. */
    static int tarifa(long permanencia) {
        if (permanencia <= 15 * MINUTO) {
            return 0;
        }
        long horas = (permanencia + 60 * MINUTO - 1) / (60 * MINUTO);
        return (int) (800 + 300 * (horas - 1));
    }

    private static int devido(Ticket ticket, long agora) {
        if (ticket.pagoEm > 0 && agora <= ticket.pagoEm + 15 * MINUTO) {
            return 0;
        }
        return Math.max(0, tarifa(agora - ticket.entrada) - ticket.pago);
    }

    private static String data(long instante) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date(instante));
    }

    private Pedido novoPedido(Ticket ticket, Cartao cartao, int valor, String documento, long agora) {
        Pedido pedido = new Pedido();
        pedido.id = "NEP-" + (++sequencia);
        pedido.ticket = ticket;
        pedido.cartao = cartao;
        pedido.valor = valor;
        pedido.documento = documento;
        pedido.criado = agora;
        pedido.status = 1;
        pedidos.put(pedido.id, pedido);
        return pedido;
    }

    private void aprovar(Pedido pedido, long agora) {
        pedido.status = 6;
        pedido.transacao = agora;
        pedido.codAutorizacao = String.format(Locale.US, "%06d", 482000 + Integer.parseInt(pedido.id.substring(4)));
        pedido.numeroRecibo = String.valueOf(9000 + Integer.parseInt(pedido.id.substring(4)));
        pedido.ticket.pago += pedido.valor;
        pedido.ticket.pagoEm = agora;
    }

    /** The acquirer's answer, once it has had time to come. */
    private void processar(Pedido pedido) {
        long agora = System.currentTimeMillis();
        if (pedido.status == 1 && agora - pedido.criado >= PROCESSAMENTO_MS) {
            if (pedido.cartao.numero.endsWith("0002")) {
                pedido.status = 7;
                pedido.transacao = agora;
            } else {
                aprovar(pedido, agora);
            }
        }
    }

    private JSONObject pedidoJson(Pedido pedido) throws JSONException {
        processar(pedido);
        Ticket ticket = pedido.ticket;
        JSONObject sessao = new JSONObject().put("identificacaoMidia", ticket.midia)
                .put("dataHoraEntrada", data(ticket.entrada))
                .put("estacionamento", estacionamentos.get(ticket.idEstacionamento));
        JSONObject json = new JSONObject().put("identificacaoIntegracao", pedido.id)
                .put("statusPedidoValidacao", pedido.status).put("sessaoValidacao", sessao);
        if (pedido.status == 6) {
            sessao.put("dataHoraAValidar", data(pedido.transacao + 15 * MINUTO));
            json.put("dataPagamento", data(pedido.transacao));
            json.put("transacao", new JSONObject().put("valorPago", pedido.valor)
                    .put("dataTransacao", data(pedido.transacao)).put("documentoTomador", pedido.documento)
                    .put("formaPagamento", new JSONObject().put("bandeira", pedido.cartao == null ? "VISA" : pedido.cartao.bandeira)
                            .put("codAutorizacao", pedido.codAutorizacao))
                    .put("recibo", new JSONObject().put("numeroControleRecibo", pedido.id)
                            .put("numeroRecibo", pedido.numeroRecibo).put("serieRecibo", "A1")));
        }
        return json;
    }

    private synchronized void atender(HttpExchange troca) throws IOException {
        String caminho = troca.getRequestURI().getPath();
        String[] partes = caminho.substring(1).split("/");
        boolean get = "GET".equals(troca.getRequestMethod());
        String corpo = new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        long agora = System.currentTimeMillis();
        try {
            if (get && caminho.startsWith("/Estadia/v1/") && partes.length == 4) {
                Ticket ticket = tickets.get(partes[2] + "/" + partes[3]);
                if (ticket == null) {
                    json(troca, 404, new JSONObject().put("mensagem", "Ticket não encontrado"));
                    return;
                }
                ticket.abertura = agora;
                ticket.expiracao = agora + ticket.minutosSessao * MINUTO;
                ticket.valorSessao = devido(ticket, agora);
                json(troca, 200, new JSONObject().put("identificacaoMidia", ticket.midia)
                        .put("valorAPagar", ticket.valorSessao).put("valorPago", ticket.pago)
                        .put("dataHoraEntrada", data(ticket.entrada))
                        .put("dataHoraAValidar", ticket.pagoEm > 0 ? data(ticket.pagoEm + 15 * MINUTO) : null)
                        .put("horaAberturaSessao", data(ticket.abertura)).put("horaExpiracaoSessao", data(ticket.expiracao)));
            } else if (!get && caminho.equals("/Validacao/v1/SolicitarToken")) {
                JSONObject pedido = new JSONObject(corpo);
                if (!estacionamentos.containsKey(pedido.optString("idEstacionamento")) || pedido.optString("redirectUrl").isEmpty()) {
                    json(troca, 400, new JSONObject().put("mensagem", "Estacionamento ou redirectUrl inválido"));
                    return;
                }
                Cartao cartao = new Cartao();
                cartao.redirectUrl = pedido.getString("redirectUrl");
                String id = UUID.randomUUID().toString();
                tokenizacoes.put(id, cartao);
                json(troca, 200, new JSONObject().put("tokenizationId", id)
                        .put("url", "http://" + LocalServers.HOST + ":" + LocalServers.NEPOS_PORT + "/Cartao/" + id));
            } else if (caminho.startsWith("/Cartao/") && partes.length == 2 && tokenizacoes.containsKey(partes[1])) {
                cartao(troca, partes[1], get ? null : formulario(corpo));
            } else if (get && caminho.startsWith("/Validacao/v1/ConsultarCartaoTokenizado/") && partes.length == 4) {
                Cartao cartao = tokenizacoes.get(partes[3]);
                if (cartao == null || cartao.token == null) {
                    json(troca, 404, new JSONObject().put("mensagem", "Cartão ainda não cadastrado"));
                    return;
                }
                json(troca, 200, new JSONObject().put("tokenizationId", partes[3]).put("number", mascarar(cartao.numero))
                        .put("token", cartao.token).put("brand", cartao.bandeira));
            } else if (!get && caminho.equals("/Validacao/v1/IncluirPedidoComToken")) {
                JSONObject pedido = new JSONObject(corpo);
                Ticket ticket = tickets.get(pedido.optString("idEstacionamento") + "/" + pedido.optString("identificacaoMidia"));
                if (ticket == null || devido(ticket, agora) == 0) {
                    json(troca, 404, new JSONObject().put("mensagem", "Nenhuma estadia a pagar"));
                    return;
                }
                Cartao cartao = null;
                for (Cartao c : tokenizacoes.values()) {
                    if (c.token != null && c.token.equals(pedido.optString("token"))) {
                        cartao = c;
                    }
                }
                if (cartao == null || !String.valueOf(ticket.valorSessao).equals(pedido.optString("valorEstadia"))) {
                    json(troca, 400, new JSONObject().put("mensagem", cartao == null ? "Token inválido" : "Valor diferente do cobrado"));
                    return;
                }
                Pedido novo = novoPedido(ticket, cartao, ticket.valorSessao, pedido.optString("document"), agora);
                if (agora > ticket.expiracao) {
                    novo.status = 4;
                }
                json(troca, 200, new JSONObject().put("identificacaoIntegracao", novo.id).put("status", novo.status));
            } else if (get && caminho.startsWith("/Validacao/v1/ConsultarPedido/") && partes.length == 4 && pedidos.containsKey(partes[3])) {
                json(troca, 200, pedidoJson(pedidos.get(partes[3])));
            } else if (get && caminho.startsWith("/Validacao/v1/ConsultarPedidoPorMidia/") && partes.length == 5) {
                Pedido ultimo = null;
                for (Pedido p : pedidos.values()) {
                    if (p.ticket.midia.equals(partes[3]) && p.ticket.idEstacionamento.equals(partes[4])
                            && (ultimo == null || p.criado > ultimo.criado)) {
                        ultimo = p;
                    }
                }
                if (ultimo == null) {
                    json(troca, 404, new JSONObject().put("mensagem", "Nenhum pedido para o ticket"));
                    return;
                }
                json(troca, 200, pedidoJson(ultimo));
            } else {
                json(troca, 404, new JSONObject().put("mensagem", "Não encontrado"));
            }
        } catch (JSONException e) {
            responder(troca, 400, "application/json", "{\"mensagem\":\"JSON inválido\"}");
        }
    }

    /** The card page: a form, or (sent) the card registered and a redirect to redirectUrl. */
    private void cartao(HttpExchange troca, String id, Map<String, String> campos) throws IOException {
        Cartao cartao = tokenizacoes.get(id);
        String erro = "";
        if (campos != null) {
            String numero = campos.getOrDefault("numero", "").replaceAll("\\D", "");
            String validade = campos.getOrDefault("validade", "");
            erro = !luhn(numero) ? "Número de cartão inválido"
                    : !validadeFutura(validade) ? "Validade inválida"
                    : !campos.getOrDefault("cvv", "").matches("\\d{3,4}") ? "Código de segurança inválido"
                    : campos.getOrDefault("nome", "").trim().isEmpty() ? "Informe o nome impresso" : "";
            if (erro.isEmpty()) {
                cartao.numero = numero;
                cartao.bandeira = numero.startsWith("4") ? "VISA" : numero.matches("5[1-5].*") ? "MASTERCARD"
                        : numero.matches("3[47].*") ? "AMEX" : "ELO";
                cartao.token = UUID.randomUUID().toString();
                troca.getResponseHeaders().set("Location", cartao.redirectUrl);
                troca.sendResponseHeaders(303, -1);
                troca.close();
                return;
            }
        }
        responder(troca, 200, "text/html", "<html><body><h1>Cadastrar cartão</h1><p class=\"erro\">" + erro + "</p>"
                + "<form method=\"post\" action=\"/Cartao/" + id + "\">"
                + "<input name=\"numero\"><input name=\"nome\"><input name=\"validade\" placeholder=\"MM/AA\">"
                + "<input name=\"cvv\"><button type=\"submit\">Salvar</button></form></body></html>");
    }

    private static Map<String, String> formulario(String corpo) throws IOException {
        Map<String, String> campos = new HashMap<>();
        for (String par : corpo.split("&")) {
            String[] chaveValor = par.split("=", 2);
            if (chaveValor.length == 2) {
                campos.put(URLDecoder.decode(chaveValor[0], "UTF-8"), URLDecoder.decode(chaveValor[1], "UTF-8"));
            }
        }
        return campos;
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

    private static boolean validadeFutura(String validade) {
        if (!validade.matches("(0[1-9]|1[0-2])/\\d{2}")) {
            return false;
        }
        String mesAno = "20" + validade.substring(3) + validade.substring(0, 2);
        return mesAno.compareTo(new SimpleDateFormat("yyyyMM", Locale.US).format(new Date())) >= 0;
    }

    private static String mascarar(String numero) {
        return numero.substring(0, 6) + numero.substring(6, numero.length() - 4).replaceAll("\\d", "*")
                + numero.substring(numero.length() - 4);
    }

    private static void json(HttpExchange troca, int status, JSONObject corpo) throws IOException {
        responder(troca, status, "application/json", corpo.toString());
    }

    private static void responder(HttpExchange troca, int status, String tipo, String corpo) throws IOException {
        LocalServers.respond(troca, status, tipo + "; charset=utf-8", corpo);
    }
}
