/*
 * Pays a WPS parking ticket by card through POST /2/pagamento, with an apiKey in the query string.
 * The constructor fixes the local IP and an idTransacao derived from udId, and the setters then
 * supply card and holder data. iniciar computes the apiKey from the ticket number, udId, IP, flag,
 * holder and idTransacao just before the base class starts, so values changed after that are not
 * reflected in the key. getParametros builds the JSON body from these fields and the ticket, and
 * the logging getters strip card and holder data. trataResposta checks ticketPago at the top level
 * and inside pagamento, then maps the result into a new TicketWPS.
 */
package br.com.ralratro.frameworkestacionamento.conexao;

import android.content.Context;

import br.com.ralratro.frameworkestacionamento.MBFrameworkEstacionamento;
import br.com.ralratro.frameworkestacionamento.modelo.NotaDescontoWPS;
import br.com.ralratro.frameworkestacionamento.modelo.TicketWPS;
import br.com.ralratro.frameworkestacionamento.util.PagarEstacionamentoUtil;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConexaoPagarTicketWPS extends Conexao {

    public static final String VALUE_TICKET_PAGO = "ticketPago";
    public static final String VALUE_MENSAGEM = "mensagem";
    public static final String VALUE_PAGAMENTO = "pagamento";

    public String valor;
    /**
     * Derived from udId and also an input to the apiKey; setUdId recomputes it so the two stay in
     * step.
     */
    public String idTransacao;
    public String bandeira;
    public String udId;
    public String validade;
    public int criptografarCC;
    public String portador;
    public String apiKey;
    public TicketWPS ticket;
    public String cartaoDeCredito;
    public String cpfCnpj;
    public String codigoDeSeguranca;
    public String enderecoIP;

    public ConexaoPagarTicketWPS(Context context, ConexaoListener listener, TicketWPS ticket, String udId, String portador) {
        super(context, listener);
        this.udId = udId;
        this.portador = portador;
        this.ticket = ticket;

        this.enderecoIP = PagarEstacionamentoUtil.getLocalIpAddress();
        this.idTransacao = PagarEstacionamentoUtil.criarIdTransacao(this.udId);
    }

    /**
     * Must run after bandeira, portador and udId hold their final values, since the key is
     * computed from them; iniciar calls it right before starting.
     */
    public void gerarApiKey() {
        this.apiKey = PagarEstacionamentoUtil.criarApiKeyPagamentoWPS(this.context, this.ticket.getNumeroTicket(),
                this.udId, this.enderecoIP, this.bandeira,
                this.portador, this.idTransacao);
    }

    @Override
    public String getBaseUrl() {
        return getBaseUrlWPS();
    }

    @Override
    public Map<String, String> getHeaders() {
        HashMap<String, String> headers = new HashMap<>();

        headers.put("Content-Type", "application/json");
        return headers;
    }

    @Override
    public HttpEntity getParametros() {
        StringEntity se = null;

        try {
            int idGaragem = MBFrameworkEstacionamento.getInstance(this.context).getGaragem();

            JSONObject parametros = new JSONObject();

            parametros.put("bandeira", this.bandeira);
            parametros.put("cartaoDeCredito", this.cartaoDeCredito);
            parametros.put("codigoDeSeguranca", this.codigoDeSeguranca);
            parametros.put("cpfCnpj", this.cpfCnpj);
            // Sent as set by setCriptografarCC, and 0 when it was never set.
            parametros.put("criptografarCartao", this.criptografarCC);
            parametros.put("enderecoIp", this.enderecoIP);
            parametros.put("idGaragem", idGaragem);

            if (this.ticket.getPromocaoEstacionamento() != null) {
                parametros.put("idPromocao", this.ticket.getPromocaoEstacionamento().getIdPromocao());
            } else {
                // put with null removes the key, so without a promotion idPromocao is absent from
                // the body.
                parametros.put("idPromocao", null);
            }

            parametros.put("idTransacao", this.idTransacao);

            JSONArray notas = new JSONArray();
            if (this.ticket.getNotas() != null) {
                for (NotaDescontoWPS nota : this.ticket.getNotas()) {
                    notas.put(nota.getQrCode());
                }
            }
            parametros.put("notas", notas);

            parametros.put("numeroTicket", this.ticket.getNumeroTicket());
            parametros.put("portador", this.portador);
            parametros.put("udid", this.udId);
            // Expiry is sent here, but the logged copy drops it.
            parametros.put("validade", this.validade);

            // A negative amount is sent as the number 0; any other amount goes as its
            // String.valueOf text.
            if (this.ticket.getValorTicket() < 0) {
                parametros.put("valor", 0);
            } else {
                parametros.put("valor", String.valueOf(this.ticket.getValorTicket()));
            }

            // org.json escapes slashes with a backslash; this restores them, so a/b is sent as
            // a/b.
            String parametrosString = parametros.toString().replace("\\/", "/");

            se = new StringEntity(parametrosString, getEncoding());
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
        return se;
    }

    @Override
    public String getParametrosString() {
        // Parses the reported body and drops card, holder, document, expiry and IP keys. Text that
        // is not JSON yields the empty string, and returning inside finally keeps any exception
        // from escaping.
        String parametros = super.getParametrosString();
        JSONObject obj = null;
        try {
            obj = new JSONObject(parametros);
            obj.remove("bandeira");
            obj.remove("cartaoDeCredito");
            obj.remove("codigoDeSeguranca");
            obj.remove("cpfCnpj");
            obj.remove("portador");
            obj.remove("validade");
            obj.remove("cartaoCriptografado");
            obj.remove("enderecoIp");
        } catch (Exception e) {
        } finally {
            if (obj != null) {
                return obj.toString();
            } else {
                return "";
            }
        }
    }

    @Override
    public String getResponse() {
        // Strips the encrypted card, holder and masked card from the logged reply; text that is
        // not JSON yields the empty string.
        String response = super.getResponse();
        JSONObject obj = null;
        try {
            obj = new JSONObject(response);
            obj.remove("cartaoCriptografado");
            obj.remove("portador");
            obj.remove("cartaoMascarado");
            obj.remove("cartaoCriptografado");
        } catch (Exception e) {
        } finally {
            if (obj != null) {
                return obj.toString();
            } else {
                return "";
            }
        }
    }

    @Override
    public String getMethod() {
        return "POST";
    }

    @Override
    public String getUrl() {
        // apiKey is concatenated as it stands, so before gerarApiKey runs the URL ends in
        // apiKey=null.
        return "/2/pagamento" + "?apiKey=" + this.apiKey;
    }

    @Override
    public void iniciar() {
        // The key is generated first because getUrl reads it once the base class starts the
        // request.
        this.gerarApiKey();
        super.iniciar();
    }

    public void setCartaoDeCredito(String cartaoDeCredito) {
        this.cartaoDeCredito = cartaoDeCredito;
    }

    public void setCpfCnpj(String cpfCnpj) {
        this.cpfCnpj = cpfCnpj;
    }

    public void setCodigoDeSeguranca(String codigoDeSeguranca) {
        this.codigoDeSeguranca = codigoDeSeguranca;
    }

    public void setBandeira(String bandeira) {
        // The flag is lower-cased on the way in, and a null flag throws NullPointerException.
        this.bandeira = bandeira.toLowerCase();
    }

    public String getBandeira() {
        return bandeira;
    }

    public void setUdId(String udId) {
        this.udId = udId;
        // Keeps idTransacao derived from the current udId.
        this.idTransacao = PagarEstacionamentoUtil.criarIdTransacao(this.udId);
    }

    public String getIdTransacao() {
        return idTransacao;
    }

    public void setValidade(String validade) {
        this.validade = validade;
    }

    public String getValidade() {
        return this.validade;
    }

    public void setCriptografarCC(int criptografarCC) {
        this.criptografarCC = criptografarCC;
    }

    public void setPortador(String portador) {
        // Spaces become plus signs, so a holder such as X Y becomes X+Y; this form is both sent
        // and fed into the apiKey.
        this.portador = portador.replace(" ", "+");
    }

    public void setValor(String valor) {
        this.valor = valor;
    }

    public String getValor() {
        return this.valor;
    }

    @Override
    public Object trataResposta(String response) throws ErroConexaoException, JSONException {
        JSONObject json = new JSONObject(response);

        // ticketPago is checked only when present, so a reply without it goes on to the pagamento
        // check.
        if (json.has(ConexaoPagarTicketWPS.VALUE_TICKET_PAGO)) {

            boolean ticketPago = json.getBoolean(ConexaoPagarTicketWPS.VALUE_TICKET_PAGO);
            if (!ticketPago) {
                if (!json.isNull(ConexaoPagarTicketWPS.VALUE_MENSAGEM)) {
                    String mensagem = json.getString(ConexaoPagarTicketWPS.VALUE_MENSAGEM);
                    throw new ErroConexaoException(ErroConexaoException.ERRO_VALIDACAO, mensagem);
                } else {
                    throw new ErroConexaoException(this.context, ErroConexaoException.ERRO_VALIDACAO);
                }
            }
        }

        if (json.has(ConexaoPagarTicketWPS.VALUE_PAGAMENTO)) {
            // Later checks and cadastrarPagamento read the nested pagamento object. A mensagem
            // there fails the payment, and so does a nested ticketPago that is missing or false.
            json = json.getJSONObject(ConexaoPagarTicketWPS.VALUE_PAGAMENTO);

            if (!json.isNull(ConexaoPagarTicketWPS.VALUE_MENSAGEM)) {
                String mensagem = json.getString(ConexaoPagarTicketWPS.VALUE_MENSAGEM);
                throw new ErroConexaoException(ErroConexaoException.ERRO_VALIDACAO, mensagem);
            } else if (!json.optBoolean(ConexaoPagarTicketWPS.VALUE_TICKET_PAGO)) {
                throw new ErroConexaoException(this.context, ErroConexaoException.ERRO_VALIDACAO);
            }
        }

        // When pagamento was present, json now points at the nested object, so the ticket is
        // filled from it rather than from the outer reply.
        TicketWPS ticket = new TicketWPS();
        ticket.cadastrarPagamento(json);

        return ticket;
    }

    @Override
    public void tratarErro(int codigoErro, String mensagemErro) throws ErroConexaoException, JSONException {
        // The error body must parse as JSON or JSONException propagates. Only 401, 500, 403 and
        // 404 become ErroConexaoException; other codes return without throwing.
        JSONObject json = new JSONObject(mensagemErro);
        String mensagem = "";
        if (!json.isNull("mensagem")) {
            mensagem = json.getString("mensagem");
        }

        if (codigoErro == HttpURLConnection.HTTP_UNAUTHORIZED) {
            throw new ErroConexaoException(ErroConexaoException.NAO_AUTORIZADO, mensagem);

        } else if (codigoErro == HttpURLConnection.HTTP_INTERNAL_ERROR) {
            throw new ErroConexaoException(ErroConexaoException.ERRO_SERVIDOR, mensagem);

        } else if (codigoErro == HttpURLConnection.HTTP_FORBIDDEN) {
            throw new ErroConexaoException(ErroConexaoException.ERRO_VALIDACAO, mensagem);

        } else if (codigoErro == HttpURLConnection.HTTP_NOT_FOUND) {
            throw new ErroConexaoException(ErroConexaoException.NAO_ENCONTRADO, mensagem);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // T is inferred as RuntimeException at each call, so checked exceptions from building the
        // body leave getParametros undeclared.
        throw (T) t;
    }
}
