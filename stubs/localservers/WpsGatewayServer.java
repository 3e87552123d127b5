/*
 * Serves an in-memory gateway: start() builds one shared instance, seeding garage 1 with three
 * tickets, three promotions and three fiscal receipts. atender, holding the instance lock that the
 * public setup methods also use, dispatches GET reads, Pix settle and cancel calls, Pix charges
 * and the garage-scoped POSTs. Lookups and payments price a ticket alike through promocao,
 * avaliarNotas and aPagar, so a payment passes only with the amount that a lookup with the same
 * promotion and receipts would quote. Every payment adds a receipt to recibos, and Pix receipts
 * stay PENDING until pagarPix, cancelarPix or a statement read after their limit moves them on.
 */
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
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the WPS parking gateway (MBGaragemWPS.getUrlGateway(); the library joins its paths
 * to the URL as given, so point it at {@code http://127.0.0.1:8092}), read from the
 * ConexaoConsultarTicket(PorPlaca)WPS, ConexaoPagarTicket(ComCC|Autorizado)WPS, ConexaoPagarTicketWPSComPix,
 * ConexaoExtratoWPS and ConexaoPromocoesEstacionamentoWPS classes. It holds garages (each with the password the apiKeys are checked with), their tickets
 * and fees, promotions, the cards it was asked to keep and the payments made, with their receipts.
 * <ul>
 * <li>POST /2/ticket, /2/placa: the ticket by number or plate, priced with the promotion asked for;
 * apiKey = sha1(udid + password).</li>
 * <li>POST /2/pagamento: pays by card (new, or a kept one by cartaoCriptografado); apiKey =
 * sha1(numeroTicket + udid + enderecoIp + bandeira + portador + idTransacao + password).</li>
 * <li>POST /2/pagamentoAutorizado: settles a ticket whose discounted fee is under R$ 1,00 without
 * charge; apiKey = sha1(numeroTicket + udid + bandeira + idTransacao + password).</li>
 * <li>GET /2/pagamentosEfetuados?udid=[&idTransacao=]: the receipts of that user (of that
 * transaction, whatever its state); apiKey = sha1(udid + password).</li>
 * <li>POST /2/transaction/ticket?apiKeyId=: opens a Pix charge of the ticket (PENDING until
 * {@link #pagarPix} or {@link #cancelarPix}, or POST /2/transaction/pagar|cancelar?transactionId=);
 * apiKey = sha1(number + udid + amount + transactionId + password).</li>
 * <li>GET /2/promocoes?idGaragem=&tiposPromocao=: the garage's promotions of those types; apiKey =
 * sha1(password). A CUPOM promotion with valorAlvo is reached by the fiscal receipts (notas) sent
 * with the lookup: receipts the gateway knows ({@link #adicionarNota}), not used on another
 * ticket.</li>
 * </ul>
 */
public final class WpsGatewayServer {

    /** The garage seeded at start, with its gateway password. */
    public static final int GARAGEM = 1;
    public static final String SENHA = "wps-senha-garagem-1";
    /** Minutes the driver has to leave after paying. */
    public static final int TOLERANCIA_SAIDA_MIN = 15;
    /** The fee left after a discount must be below this (cents) for the exemption. */
    public static final int LIMITE_ISENCAO = 100;
    /** The key id the seeded garage's Pix charges are signed under. */
    public static final int API_KEY_ID = 6;
    /** Minutes a Pix charge waits to be paid. */
    public static final int VALIDADE_PIX_MIN = 30;

    /** What goes wrong between the gateway and the card acquirer. */
    public enum Falha {
        NENHUMA,
        /** The acquirer does not answer: nothing is charged, the gateway answers 500. */
        ADQUIRENTE_INDISPONIVEL,
        /** The charge goes through but its answer is lost: the ticket is paid, the gateway answers 500. */
        RESPOSTA_PERDIDA
    }

    static final class Garagem {
        final int id;
        final String nome;
        final String cnpj;
        final String senha;
        final Map<String, Ticket> tickets = new LinkedHashMap<>();
        final Map<Integer, JSONObject> promocoes = new LinkedHashMap<>();

        Garagem(int id, String nome, String cnpj, String senha) {
            this.id = id;
            this.nome = nome;
            this.cnpj = cnpj;
            this.senha = senha;
        }
    }

    static final class Ticket {
        final String numero;
        final String placa;
        final long entrada;
        final int tarifa;
        long dataPagamento;
        long saidaAte;

        Ticket(String numero, String placa, long entrada, int tarifa) {
            this.numero = numero;
            this.placa = placa;
            this.entrada = entrada;
            this.tarifa = tarifa;
        }

        boolean pago() {
            return dataPagamento != 0;
        }
    }

    private static WpsGatewayServer running;

    private final HttpServer server;
    private final Map<Integer, Garagem> garagens = new LinkedHashMap<>();
    /** cartaoCriptografado -> the card it stands for (numero, validade, bandeira, udid). */
    private final Map<String, JSONObject> cartoes = new HashMap<>();
    /** Receipts, each with the udid and garage it belongs to. */
    private final List<JSONObject> recibos = new ArrayList<>();
    /** Fiscal receipts the stores issued: qrCode -> valor (cents), cnpj, data, and the ticket that used it. */
    private final Map<String, JSONObject> notasFiscais = new HashMap<>();
    private Falha falha = Falha.NENHUMA;
    private int sequencia = 1000;

    private WpsGatewayServer() throws IOException, JSONException {
        long agora = System.currentTimeMillis();
        Garagem garagem = adicionarGaragem(GARAGEM, "Estacionamento Central", "12345678000195", SENHA);
        garagem.tickets.put("100000000001", new Ticket("100000000001", "ABC1D23", agora - 2 * 3600_000L, 1200));
        garagem.tickets.put("100000000002", new Ticket("100000000002", "XYZ9K88", agora - 3600_000L, 800));
        garagem.tickets.put("100000000003", new Ticket("100000000003", "QWE4R56", agora - 5 * 3600_000L, 550));
        garagem.promocoes.put(11, promocao(11, "Cinema", "SIMPLE", "VALOR", 500));
        garagem.promocoes.put(12, promocao(12, "Compras acima de R$ 50", "CUPOM", "VALOR", 600).put("valorAlvo", 5000));
        garagem.promocoes.put(13, promocao(13, "Metade do valor", "SIMPLE", "PERCENTUAL", 50));
        for (int i = 1; i <= 3; i++) {
            adicionarNota("https://nfce.exemplo/qrcode?p=3525" + i + "|2|1|1|" + sha1("nota" + i), 2500, "11222333000181");
        }

        server = HttpServer.create(new InetSocketAddress(LocalServers.HOST, LocalServers.WPS_PORT), 0);
        server.createContext("/", this::atender);
        server.start();
    }

    public static synchronized WpsGatewayServer start() {
        if (running == null) {
            try {
                running = new WpsGatewayServer();
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("WPS gateway replacement did not start", e);
            }
        }
        return running;
    }

    public synchronized Garagem adicionarGaragem(int id, String nome, String cnpj, String senha) {
        Garagem garagem = new Garagem(id, nome, cnpj, senha);
        garagens.put(id, garagem);
        return garagem;
    }

    /** A car that entered the garage minutosAtras minutes ago, owing tarifa cents. */
    public synchronized void adicionarTicket(int idGaragem, String numero, String placa, int minutosAtras, int tarifa) {
        garagens.get(idGaragem).tickets.put(numero, new Ticket(numero, placa, System.currentTimeMillis() - minutosAtras * 60_000L, tarifa));
    }

    /** tipoDesconto VALOR takes valor cents off, PERCENTUAL valor percent, MUDANCA_TARIFA makes the fee valor cents. */
    public synchronized void adicionarPromocao(int idGaragem, int id, String titulo, String tipoPromocao, String tipoDesconto, int valor) {
        garagens.get(idGaragem).promocoes.put(id, promocao(id, titulo, tipoPromocao, tipoDesconto, valor));
    }

    public synchronized boolean isPago(int idGaragem, String numero) {
        return garagens.get(idGaragem).tickets.get(numero).pago();
    }

    public synchronized void setFalha(Falha falha) {
        this.falha = falha;
    }

    /** A fiscal receipt a store issued, worth valor cents. */
    public synchronized void adicionarNota(String qrCode, int valor, String cnpj) {
        try {
            notasFiscais.put(qrCode, new JSONObject().put("valor", valor).put("cnpj", cnpj).put("data", System.currentTimeMillis()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The payer's bank settles the Pix charge: its receipt is paid and the ticket too. */
    public synchronized boolean pagarPix(String idTransacao) {
        JSONObject recibo = reciboPendente(idTransacao);
        if (recibo == null) {
            return false;
        }
        try {
            Ticket ticket = garagens.get(recibo.getInt("idGaragem")).tickets.get(recibo.getString("ticket"));
            ticket.dataPagamento = System.currentTimeMillis();
            ticket.saidaAte = ticket.dataPagamento + TOLERANCIA_SAIDA_MIN * 60_000L;
            recibo.put("status", "PAID_AND_SYNC").put("data", ticket.dataPagamento);
            usarNotas(recibo.optJSONArray("notas"), ticket);
            return true;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized boolean cancelarPix(String idTransacao) {
        JSONObject recibo = reciboPendente(idTransacao);
        try {
            return recibo != null && recibo.put("status", "CANCELLED") != null;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject reciboPendente(String idTransacao) {
        for (JSONObject recibo : recibos) {
            if (idTransacao.equals(recibo.optString("idTransacao")) && "PENDING".equals(recibo.optString("status"))) {
                return recibo;
            }
        }
        return null;
    }

    private static JSONObject promocao(int id, String titulo, String tipoPromocao, String tipoDesconto, int valor) {
        try {
            return new JSONObject().put("systemId", id).put("titulo", titulo).put("descricao", titulo)
                    .put("tipoPromocao", tipoPromocao).put("tipoDesconto", tipoDesconto).put("valorDesconto", valor)
                    .put("valorAlvo", 0).put("regulamento", "http://" + LocalServers.HOST + ":" + LocalServers.WPS_PORT + "/regulamento?id=" + id);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized void atender(HttpExchange troca) throws IOException {
        try {
            String caminho = troca.getRequestURI().getPath();
            Map<String, String> query = lerQuery(troca.getRequestURI().getRawQuery());
            String corpoTexto = new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if ("GET".equals(troca.getRequestMethod())) {
                if (caminho.equals("/2/pagamentosEfetuados")) {
                    pagamentosEfetuados(troca, query);
                } else if (caminho.equals("/2/promocoes")) {
                    promocoes(troca, query);
                } else if (caminho.equals("/nfse")) {
                    responder(troca, 200, "text/html", "<html><body><h1>NFS-e " + query.get("numero") + "</h1></body></html>");
                } else if (caminho.equals("/regulamento")) {
                    responder(troca, 200, "text/html", "<html><body><h1>Regulamento</h1><p>Um desconto por ticket.</p></body></html>");
                } else {
                    erro(troca, 404, "Recurso não encontrado");
                }
                return;
            }
            if (caminho.equals("/2/transaction/pagar") || caminho.equals("/2/transaction/cancelar")) {
                String id = String.valueOf(query.get("transactionId"));
                boolean feito = caminho.endsWith("pagar") ? pagarPix(id) : cancelarPix(id);
                responder(troca, feito ? 200 : 404, new JSONObject().put("status", feito ? "ok" : "Transação pendente não encontrada").toString());
                return;
            }
            JSONObject corpo = new JSONObject(corpoTexto);
            if (caminho.equals("/2/transaction/ticket")) {
                pix(troca, corpo, query);
                return;
            }
            Garagem garagem = garagens.get(corpo.optInt("idGaragem"));
            if (garagem == null) {
                erro(troca, 404, "Garagem não encontrada");
                return;
            }
            switch (caminho) {
                case "/2/ticket":
                case "/2/placa":
                    consultar(troca, garagem, corpo, query.get("apiKey"), caminho.equals("/2/placa"));
                    break;
                case "/2/pagamento":
                    pagar(troca, garagem, corpo, query.get("apiKey"));
                    break;
                case "/2/pagamentoAutorizado":
                    pagarAutorizado(troca, garagem, corpo, query.get("apiKey"));
                    break;
                default:
                    erro(troca, 404, "Recurso não encontrado");
            }
        } catch (JSONException e) {
            erro(troca, 400, "Requisição inválida");
        }
    }

    private void consultar(HttpExchange troca, Garagem garagem, JSONObject corpo, String apiKey, boolean porPlaca) throws IOException, JSONException {
        if (!sha1(texto(corpo, "udid") + garagem.senha).equals(apiKey)) {
            erro(troca, 401, "Chave de acesso inválida");
            return;
        }
        Ticket ticket = null;
        if (porPlaca) {
            String placa = corpo.optString("placa");
            for (Ticket t : garagem.tickets.values()) {
                // the latest entry of the plate, an unpaid one first
                if (placa.equalsIgnoreCase(t.placa) && (ticket == null || ticket.pago() || !t.pago() && t.entrada > ticket.entrada)) {
                    ticket = t;
                }
            }
            if (ticket == null) {
                erro(troca, 404, "Placa não encontrada");
                return;
            }
        } else {
            String numero = corpo.optString("numeroTicket");
            if (numero.length() != 12) {
                erro(troca, 400, "Número do ticket inválido");
                return;
            }
            ticket = garagem.tickets.get(numero);
            if (ticket == null) {
                responder(troca, 200, new JSONObject().put("ticketValido", false).put("mensagemValidacao", "Ticket não encontrado").toString());
                return;
            }
        }
        JSONObject promocao = null;
        if (!corpo.isNull("idPromocao") && !ticket.pago()) {
            promocao = garagem.promocoes.get(corpo.getInt("idPromocao"));
            if (promocao == null) {
                responder(troca, 400, new JSONObject().put("errorCode", 30).put("mensagem", "Desconto não encontrado para esta garagem").toString());
                return;
            }
        }
        JSONArray notas = avaliarNotas(ticket, corpo.optJSONArray("notas"));
        boolean atingida = atingida(promocao, notas);
        int aPagar = aPagar(ticket, atingida ? promocao : null);
        JSONObject resposta = new JSONObject()
                .put("ticketValido", true)
                .put("numeroTicket", ticket.numero)
                .put("placa", ticket.placa)
                .put("idGaragem", garagem.id)
                .put("garagem", garagem.nome)
                .put("cnpjGaragem", garagem.cnpj)
                .put("setor", "Térreo")
                .put("dataConsulta", System.currentTimeMillis())
                .put("dataDeEntrada", ticket.entrada)
                .put("tarifaSemDesconto", ticket.tarifa)
                .put("tarifa", aPagar)
                .put("tarifaPaga", ticket.pago() ? ticket.tarifa : 0)
                .put("valorDesconto", ticket.tarifa - aPagar)
                .put("solicitarCodigoSeguranca", true)
                .put("promocoesDisponiveis", promocao == null && !ticket.pago() && !garagem.promocoes.isEmpty())
                .put("promocaoAtingida", atingida)
                .put("notas", notas);
        if (ticket.pago()) {
            resposta.put("dataPagamento", ticket.dataPagamento).put("dataPermitidaSaida", ticket.saidaAte)
                    .put("mensagem", "Ticket pago. Saída até " + hora(ticket.saidaAte));
        } else {
            resposta.put("dataPermitidaSaida", System.currentTimeMillis() + TOLERANCIA_SAIDA_MIN * 60_000L)
                    .put("mensagem", promocao != null && !atingida
                            ? "Faltam " + reais(promocao.getInt("valorAlvo") - somaValidas(notas)) + " em notas fiscais para o desconto."
                            : "Valor a pagar: " + reais(aPagar));
        }
        if (promocao != null) {
            resposta.put("idPromocao", promocao.getInt("systemId")).put("promocao", promocao);
        }
        responder(troca, 200, resposta.toString());
    }

    /** The fee still owed, after the promotion. */
    private static int aPagar(Ticket ticket, JSONObject promocao) {
        if (ticket.pago()) {
            return ticket.tarifa;
        }
        if (promocao == null) {
            return ticket.tarifa;
        }
        int valor = promocao.optInt("valorDesconto");
        switch (promocao.optString("tipoDesconto")) {
            case "VALOR":
                return Math.max(0, ticket.tarifa - valor);
            case "PERCENTUAL":
                return ticket.tarifa - ticket.tarifa * valor / 100;
            case "MUDANCA_TARIFA":
                return Math.min(ticket.tarifa, valor);
            default:
                return ticket.tarifa;
        }
    }

    /** Checks what both payment kinds share; answers and returns null when the payment can't go on. */
    private Ticket ticketParaPagar(HttpExchange troca, Garagem garagem, JSONObject corpo, String apiKey, String chave) throws IOException, JSONException {
        if (!sha1(chave + garagem.senha).equals(apiKey)) {
            erro(troca, 401, "Chave de acesso inválida");
            return null;
        }
        Ticket ticket = garagem.tickets.get(corpo.optString("numeroTicket"));
        if (ticket == null) {
            erro(troca, 404, "Ticket não encontrado");
            return null;
        }
        if (ticket.pago()) {
            erro(troca, 403, "Este ticket já foi pago");
            return null;
        }
        if (!corpo.isNull("idPromocao") && !garagem.promocoes.containsKey(corpo.getInt("idPromocao"))) {
            erro(troca, 403, "Desconto não encontrado para esta garagem");
            return null;
        }
        if (Integer.parseInt(corpo.optString("valor", "-1")) != aPagar(ticket, promocao(garagem, ticket, corpo))) {
            erro(troca, 403, "O valor do ticket mudou. Consulte o ticket novamente.");
            return null;
        }
        return ticket;
    }

    /** The promotion the body asks for, when its receipts (if it needs any) reach its target. */
    private JSONObject promocao(Garagem garagem, Ticket ticket, JSONObject corpo) throws JSONException {
        JSONObject promocao = corpo.isNull("idPromocao") ? null : garagem.promocoes.get(corpo.optInt("idPromocao"));
        return atingida(promocao, avaliarNotas(ticket, corpo.optJSONArray("notas"))) ? promocao : null;
    }

    /** The receipts sent, as the lookup answers them: valid when known and not used on another ticket. */
    private JSONArray avaliarNotas(Ticket ticket, JSONArray qrCodes) throws JSONException {
        JSONArray notas = new JSONArray();
        List<String> vistas = new ArrayList<>();
        for (int i = 0; qrCodes != null && i < qrCodes.length(); i++) {
            String qrCode = qrCodes.getString(i);
            JSONObject emitida = notasFiscais.get(qrCode);
            JSONObject nota = new JSONObject().put("qrCode", qrCode).put("valida", false);
            if (emitida == null) {
                nota.put("erro", "Nota fiscal não encontrada.");
            } else if (vistas.contains(qrCode)) {
                nota.put("erro", "Nota fiscal repetida.");
            } else if (!emitida.optString("ticket", ticket.numero).equals(ticket.numero)) {
                nota.put("erro", "Nota fiscal já utilizada em outro ticket.");
            } else {
                nota.put("valida", true).put("valor", emitida.getInt("valor")).put("cnpj", emitida.getString("cnpj")).put("data", emitida.getLong("data"));
            }
            vistas.add(qrCode);
            notas.put(nota);
        }
        return notas;
    }

    private static int somaValidas(JSONArray notas) {
        int soma = 0;
        for (int i = 0; i < notas.length(); i++) {
            soma += notas.optJSONObject(i).optBoolean("valida") ? notas.optJSONObject(i).optInt("valor") : 0;
        }
        return soma;
    }

    private static boolean atingida(JSONObject promocao, JSONArray notas) {
        return promocao != null && somaValidas(notas) >= promocao.optInt("valorAlvo");
    }

    /** A paid ticket's receipts can't serve another ticket. */
    private void usarNotas(JSONArray qrCodes, Ticket ticket) throws JSONException {
        for (int i = 0; qrCodes != null && i < qrCodes.length(); i++) {
            JSONObject emitida = notasFiscais.get(qrCodes.getString(i));
            if (emitida != null) {
                emitida.put("ticket", ticket.numero);
            }
        }
    }

    private void pagar(HttpExchange troca, Garagem garagem, JSONObject corpo, String apiKey) throws IOException, JSONException {
        String chave = texto(corpo, "numeroTicket") + texto(corpo, "udid") + texto(corpo, "enderecoIp") + texto(corpo, "bandeira")
                + texto(corpo, "portador") + texto(corpo, "idTransacao");
        Ticket ticket = ticketParaPagar(troca, garagem, corpo, apiKey, chave);
        if (ticket == null) {
            return;
        }
        String bandeira = corpo.optString("bandeira");
        JSONObject pagamento;
        if (aPagar(ticket, promocao(garagem, ticket, corpo)) == 0) {
            // nothing left to charge after the discount: no card is read
            pagamento = registrarPagamento(garagem, ticket, corpo, "");
            responder(troca, 200, pagamento.toString());
            return;
        }
        String numero;
        String validade;
        if (!corpo.isNull("cartaoCriptografado")) {
            JSONObject cartao = cartoes.get(corpo.getString("cartaoCriptografado"));
            if (cartao == null || !cartao.getString("udid").equals(corpo.optString("udid"))) {
                recusar(troca, "Cartão salvo não encontrado. Informe os dados do cartão.");
                return;
            }
            numero = cartao.getString("numero");
            validade = cartao.getString("validade");
        } else {
            numero = corpo.optString("cartaoDeCredito");
            validade = corpo.optString("validade");
        }
        String codigo = corpo.optString("codigoDeSeguranca");
        if (!luhn(numero)) {
            recusar(troca, "Transação negada: número do cartão inválido.");
            return;
        }
        if (!validadeEmDia(validade)) {
            recusar(troca, "Transação negada: cartão vencido.");
            return;
        }
        if (!codigo.matches("\\d{3,4}")) {
            recusar(troca, "Transação negada: código de segurança inválido.");
            return;
        }
        if (falha == Falha.ADQUIRENTE_INDISPONIVEL) {
            erro(troca, 500, "Adquirente indisponível");
            return;
        }
        pagamento = registrarPagamento(garagem, ticket, corpo, "");
        pagamento.put("comprovante", pagamento.getString("comprovante") + "\n" + bandeira.toUpperCase(Locale.ROOT)
                + " final " + numero.substring(numero.length() - 4));
        if (corpo.optInt("criptografarCartao") == 1) {
            String token = UUID.randomUUID().toString().replace("-", "");
            cartoes.put(token, new JSONObject().put("numero", numero).put("validade", validade).put("bandeira", bandeira)
                    .put("udid", corpo.optString("udid")));
            pagamento.put("cartaoCriptografado", token);
        }
        if (falha == Falha.RESPOSTA_PERDIDA) {
            erro(troca, 500, "Tempo esgotado aguardando o adquirente");
            return;
        }
        responder(troca, 200, pagamento.toString());
    }

    private void pagarAutorizado(HttpExchange troca, Garagem garagem, JSONObject corpo, String apiKey) throws IOException, JSONException {
        String chave = texto(corpo, "numeroTicket") + texto(corpo, "udid") + texto(corpo, "bandeira") + texto(corpo, "idTransacao");
        Ticket ticket = ticketParaPagar(troca, garagem, corpo, apiKey, chave);
        if (ticket == null) {
            return;
        }
        int aPagar = aPagar(ticket, promocao(garagem, ticket, corpo));
        if (promocao(garagem, ticket, corpo) == null || aPagar <= 0 || aPagar >= LIMITE_ISENCAO) {
            erro(troca, 403, "Isenção não permitida para este ticket");
            return;
        }
        responder(troca, 200, registrarPagamento(garagem, ticket, corpo, corpo.optString("campoLivre")).toString());
    }

    /** Marks the ticket paid, keeps its receipt and answers what the payment connections read. */
    private JSONObject registrarPagamento(Garagem garagem, Ticket ticket, JSONObject corpo, String campoLivre) throws JSONException {
        int valor = aPagar(ticket, promocao(garagem, ticket, corpo));
        usarNotas(corpo.optJSONArray("notas"), ticket);
        ticket.dataPagamento = System.currentTimeMillis();
        ticket.saidaAte = ticket.dataPagamento + TOLERANCIA_SAIDA_MIN * 60_000L;
        JSONObject recibo = recibo(garagem, ticket, corpo.optString("udid"), corpo.optString("idTransacao"), corpo.optString("cpfCnpj", "0"),
                valor, campoLivre).put("status", "PAID_AND_SYNC");
        String comprovante = garagem.nome + "\nCNPJ " + garagem.cnpj + "\nTicket " + ticket.numero
                + "\nValor pago " + reais(campoLivre.isEmpty() ? valor : 0) + "\nNSU " + recibo.getString("nsu") + "  Aut. " + recibo.getString("codigoAutorizacao");
        return new JSONObject()
                .put("ticketPago", true)
                .put("mensagem", "Pagamento aprovado")
                .put("comprovante", comprovante)
                .put("dataPagamento", ticket.dataPagamento)
                .put("dataHoraSaida", ticket.saidaAte);
    }

    /** A new receipt of the ticket, kept for the statement (its status is set by the caller). */
    private JSONObject recibo(Garagem garagem, Ticket ticket, String udid, String idTransacao, String cpfCnpj, int valor, String campoLivre) throws JSONException {
        int numero = ++sequencia;
        String nsu = String.format(Locale.ROOT, "%09d", numero);
        JSONObject recibo = new JSONObject()
                .put("udid", udid)
                .put("idGaragem", garagem.id)
                .put("idTransacao", idTransacao)
                .put("prepago", true)
                .put("ticket", ticket.numero)
                .put("data", System.currentTimeMillis())
                .put("permanencia", ticket.entrada)
                .put("cnpjGaragem", garagem.cnpj)
                .put("estaticonamento", garagem.nome)
                .put("linkLogoGaragem", "")
                .put("cpfCnpj", cpfCnpj)
                .put("valorPago", valor)
                .put("valorDesconto", ticket.tarifa - valor)
                .put("rps", String.valueOf(numero))
                .put("nsu", nsu)
                .put("codigoAutorizacao", String.format(Locale.ROOT, "%06d", numero * 7 % 1_000_000))
                .put("nfseNumero", String.valueOf(numero))
                .put("nfseCodigoVerificacao", sha1(nsu).substring(0, 8).toUpperCase(Locale.ROOT))
                .put("nfseQrCode", "http://" + LocalServers.HOST + ":" + LocalServers.WPS_PORT + "/nfse?numero=" + numero)
                .put("campoLivre", campoLivre);
        recibos.add(recibo);
        return recibo;
    }

    /** Opens a Pix charge of what the ticket owes; its receipt waits PENDING for the payer's bank. */
    private void pix(HttpExchange troca, JSONObject corpo, Map<String, String> query) throws IOException, JSONException {
        JSONObject dados = corpo.optJSONObject("ticket");
        Garagem garagem = dados == null ? null : garagens.get(dados.optInt("parkingId"));
        if (garagem == null) {
            erro(troca, 404, "Garagem não encontrada");
            return;
        }
        String numero = dados.optString("number");
        if (!String.valueOf(API_KEY_ID).equals(query.get("apiKeyId"))
                || !sha1(numero + texto(corpo, "udid") + texto(corpo, "amount") + texto(corpo, "transactionId") + garagem.senha).equals(query.get("apiKey"))) {
            erro(troca, 401, "Chave de acesso inválida");
            return;
        }
        Ticket ticket = garagem.tickets.get(numero);
        if (ticket == null) {
            erro(troca, 404, "Ticket não encontrado");
            return;
        }
        if (ticket.pago()) {
            erro(troca, 403, "Este ticket já foi pago");
            return;
        }
        JSONObject venda = corpo.optJSONObject("sale") == null ? new JSONObject() : corpo.getJSONObject("sale");
        JSONObject pedido = new JSONObject().put("idPromocao", venda.opt("id")).put("notas", venda.opt("receipts"));
        if (!pedido.isNull("idPromocao") && !garagem.promocoes.containsKey(pedido.getInt("idPromocao"))) {
            erro(troca, 403, "Desconto não encontrado para esta garagem");
            return;
        }
        int valor = aPagar(ticket, promocao(garagem, ticket, pedido));
        if (valor <= 0 || corpo.optInt("amount", -1) != valor) {
            erro(troca, 400, "O valor do ticket mudou. Consulte o ticket novamente.");
            return;
        }
        String documento = corpo.optJSONObject("customer") == null ? "" : corpo.getJSONObject("customer").optString("document");
        JSONObject recibo = recibo(garagem, ticket, corpo.optString("udid"), corpo.optString("transactionId"), documento.isEmpty() ? "0" : documento, valor, "")
                .put("status", "PENDING").put("notas", pedido.opt("notas"))
                .put("limite", System.currentTimeMillis() + VALIDADE_PIX_MIN * 60_000L);
        String txid = recibo.getString("nsu");
        responder(troca, 201, new JSONObject()
                .put("transactionId", recibo.getString("idTransacao"))
                .put("paymentId", "PAY" + txid)
                .put("orderId", "ORD" + txid)
                .put("qrcodePix", qrCodePix(garagem, valor, txid))
                .put("departureDateLimit", recibo.getLong("limite"))
                .put("status", "PENDING")
                .put("ticket", ticket.numero).toString());
    }

    /** A Pix "copy and paste" code (EMV): key, amount, merchant, txid and its CRC16. */
    private static String qrCodePix(Garagem garagem, int valor, String txid) {
        String conta = campo("00", "br.gov.bcb.pix") + campo("01", garagem.cnpj);
        String codigo = campo("00", "01") + campo("26", conta) + campo("52", "0000") + campo("53", "986")
                + campo("54", String.format(Locale.ROOT, "%.2f", valor / 100.0)) + campo("58", "BR")
                + campo("59", garagem.nome.length() > 25 ? garagem.nome.substring(0, 25) : garagem.nome) + campo("60", "SAO PAULO")
                + campo("62", campo("05", txid)) + "6304";
        int crc = 0xFFFF;
        for (byte b : codigo.getBytes(StandardCharsets.UTF_8)) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return codigo + String.format("%04X", crc & 0xFFFF);
    }

    private static String campo(String id, String valor) {
        return id + String.format("%02d", valor.length()) + valor;
    }

    private void promocoes(HttpExchange troca, Map<String, String> query) throws IOException, JSONException {
        Garagem garagem = garagens.get(Integer.parseInt(query.getOrDefault("idGaragem", "0")));
        if (garagem == null) {
            erro(troca, 404, "Garagem não encontrada");
            return;
        }
        if (!sha1(garagem.senha).equals(query.get("apiKey"))) {
            erro(troca, 401, "Chave de acesso inválida");
            return;
        }
        Ticket ticket = query.get("numeroTicket") == null ? null : garagem.tickets.get(query.get("numeroTicket"));
        if (query.get("numeroTicket") != null && ticket == null) {
            erro(troca, 404, "Ticket não encontrado");
            return;
        }
        List<String> tipos = java.util.Arrays.asList(query.getOrDefault("tiposPromocao", "").split(","));
        JSONArray lista = new JSONArray();
        for (JSONObject promocao : garagem.promocoes.values()) {
            if (tipos.contains(promocao.getString("tipoPromocao")) && (ticket == null || !ticket.pago())) {
                lista.put(promocao);
            }
        }
        responder(troca, 200, lista.toString());
    }

    private void pagamentosEfetuados(HttpExchange troca, Map<String, String> query) throws IOException, JSONException {
        String udid = query.get("udid");
        for (JSONObject recibo : recibos) {
            if ("PENDING".equals(recibo.optString("status")) && recibo.getLong("limite") < System.currentTimeMillis()) {
                recibo.put("status", "CANCELLED");
            }
        }
        JSONArray lista = new JSONArray();
        boolean autorizado = false;
        for (Garagem garagem : garagens.values()) {
            if (!sha1(udid + garagem.senha).equals(query.get("apiKey"))) {
                continue;
            }
            autorizado = true;
            for (JSONObject recibo : recibos) {
                if (recibo.getInt("idGaragem") == garagem.id && recibo.getString("udid").equals(udid)
                        && (query.get("idTransacao") == null || query.get("idTransacao").equals(recibo.getString("idTransacao")))) {
                    lista.put(recibo);
                }
            }
        }
        if (!autorizado) {
            erro(troca, 401, "Chave de acesso inválida");
            return;
        }
        responder(troca, 200, lista.toString());
    }

    private static boolean luhn(String numero) {
        if (!numero.matches("\\d{13,19}")) {
            return false;
        }
        int soma = 0;
        boolean dobra = false;
        for (int i = numero.length() - 1; i >= 0; i--) {
            int d = numero.charAt(i) - '0';
            if (dobra) {
                d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            }
            soma += d;
            dobra = !dobra;
        }
        return soma % 10 == 0;
    }

    /** validade is MMyyyy; the card is good to the end of that month. */
    private static boolean validadeEmDia(String validade) {
        if (!validade.matches("(0[1-9]|1[0-2])\\d{4}")) {
            return false;
        }
        Calendar hoje = Calendar.getInstance();
        int mes = Integer.parseInt(validade.substring(0, 2));
        int ano = Integer.parseInt(validade.substring(2));
        return ano > hoje.get(Calendar.YEAR) || ano == hoje.get(Calendar.YEAR) && mes >= hoje.get(Calendar.MONTH) + 1;
    }

    /** The value as the client concatenates it into the key ("null" when it sent none). */
    private static String texto(JSONObject corpo, String campo) {
        return corpo.isNull(campo) ? "null" : String.valueOf(corpo.opt(campo));
    }

    private static String reais(int centavos) {
        return String.format(new Locale("pt", "BR"), "R$ %.2f", centavos / 100.0);
    }

    private static String hora(long instante) {
        return new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ROOT).format(new java.util.Date(instante));
    }

    static String sha1(String texto) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(texto.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> lerQuery(String query) throws IOException {
        Map<String, String> valores = new HashMap<>();
        if (query != null) {
            for (String par : query.split("&")) {
                int igual = par.indexOf('=');
                if (igual > 0) {
                    valores.put(par.substring(0, igual), URLDecoder.decode(par.substring(igual + 1), "UTF-8"));
                }
            }
        }
        return valores;
    }

    private void recusar(HttpExchange troca, String mensagem) throws IOException, JSONException {
        responder(troca, 200, new JSONObject().put("ticketPago", false).put("mensagem", mensagem).toString());
    }

    private static void erro(HttpExchange troca, int status, String mensagem) throws IOException {
        try {
            responder(troca, status, new JSONObject().put("mensagem", mensagem).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void responder(HttpExchange troca, int status, String corpo) throws IOException {
        responder(troca, status, "application/json; charset=utf-8", corpo);
    }

    private static void responder(HttpExchange troca, int status, String tipo, String corpo) throws IOException {
        LocalServers.respond(troca, status, tipo, corpo);
    }
}
