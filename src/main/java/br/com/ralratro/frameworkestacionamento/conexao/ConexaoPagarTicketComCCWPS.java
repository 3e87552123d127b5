/*
 * Pays a WPS parking ticket with the encrypted card data already held on the ticket. It reuses the
 * parent's endpoint, headers and iniciar, so the apiKey is still built just before the request
 * starts. The constructor copies the flag, security code, CPF/CNPJ and encrypted card into fields
 * that getParametros reads. getParametros sends cartaoCriptografado with criptografarCartao fixed
 * at 0, and no card number or expiry. trataResposta turns a ticketPago of false into
 * ErroConexaoException, and otherwise maps the reply into a new TicketWPS.
 */
package br.com.ralratro.frameworkestacionamento.conexao;

import android.content.Context;

import br.com.ralratro.frameworkestacionamento.MBFrameworkEstacionamento;
import br.com.ralratro.frameworkestacionamento.modelo.NotaDescontoWPS;
import br.com.ralratro.frameworkestacionamento.modelo.TicketWPS;

import java.net.HttpURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConexaoPagarTicketComCCWPS extends ConexaoPagarTicketWPS {

    public static final String VALUE_TICKET_PAGO = "ticketPago";
    public static final String VALUE_MENSAGEM = "mensagem";

    public String valor;
    private String cartaoCriptografado;
    /**
     * These private fields hide the parent's public cpfCnpj and codigoDeSeguranca, and only the
     * constructor sets them; getParametros here reads these, so the parent's setters do not change
     * what is sent.
     */
    private String cpfCnpj;
    private String codigoDeSeguranca;

    public ConexaoPagarTicketComCCWPS(Context context, ConexaoListener listener, TicketWPS ticket, String bandeira,
                                      String codigoDeSeguranca, String udId, String cpf, String portador) {
        super(context, listener, ticket, udId, portador);
        this.cpfCnpj = cpf;
        // Assigned directly rather than through setBandeira, so the flag keeps the case it was
        // given.
        this.bandeira = bandeira;
        this.codigoDeSeguranca = codigoDeSeguranca;
        this.valor = String.valueOf(ticket.getValorTicket());
        this.cartaoCriptografado = ticket.getCartaoCriptografado();
    }

    @Override
    public HttpEntity getParametros() {
        StringEntity se = null;
        try {
            int idGaragem = MBFrameworkEstacionamento.getInstance(this.context).getGaragem();

            JSONObject parametros = new JSONObject();

            parametros.put("bandeira", this.bandeira);
            parametros.put("cartaoCriptografado", this.cartaoCriptografado);
            parametros.put("codigoDeSeguranca", this.codigoDeSeguranca);
            parametros.put("cpfCnpj", this.cpfCnpj);
            parametros.put("enderecoIp", this.enderecoIP);
            parametros.put("idGaragem", idGaragem);
            // Fixed at 0 here, where the parent sends its settable criptografarCC.
            parametros.put("criptografarCartao", 0);

            if (this.ticket.getPromocaoEstacionamento() != null) {
                parametros.put("idPromocao", ticket.getPromocaoEstacionamento().getIdPromocao());
            } else {
                // JSONObject.put with a null value removes the key, so without a promotion the
                // body carries no idPromocao at all.
                parametros.put("idPromocao", null);
            }

            parametros.put("idTransacao", idTransacao);

            JSONArray notas = new JSONArray();
            if (ticket.getNotas() != null) {
                for (NotaDescontoWPS nota : this.ticket.getNotas()) {
                    notas.put(nota.getQrCode());
                }
            }
            parametros.put("notas", notas);

            parametros.put("numeroTicket", this.ticket.getNumeroTicket());
            parametros.put("portador", this.portador);
            parametros.put("udid", this.udId);
            // A negative amount is sent as the number 0; any other amount goes as its
            // String.valueOf text, so the JSON type of valor differs between the two cases.
            if (ticket.getValorTicket() < 0) {
                parametros.put("valor", 0);
            } else {
                parametros.put("valor", String.valueOf(ticket.getValorTicket()));
            }

            // org.json writes each slash as a backslash plus slash when serialising; this undoes
            // it, so a value such as a/b reaches the server as a/b.
            String parametrosString = parametros.toString().replace("\\/", "/");

            se = new StringEntity(parametrosString, getEncoding());
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
        return se;
    }

    @Override
    public String getParametrosString() {
        String parametros = super.getParametrosString();
        JSONObject obj = null;
        try {
            // Parses the body text reported by the base class and drops card, holder, document and
            // address keys. Text that is not JSON leaves obj null and yields the empty string, and
            // returning inside finally means no exception leaves the method.
            obj = new JSONObject(parametros);
            obj.remove("bandeira");
            obj.remove("cartaoCriptografado");
            obj.remove("codigoDeSeguranca");
            obj.remove("cpfCnpj");
            obj.remove("portador");
            obj.remove("validade");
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
        String response = super.getResponse();
        JSONObject obj = null;
        try {
            obj = new JSONObject(response);
            // Only the encrypted card is dropped from the logged reply; text that is not JSON
            // comes back as the empty string.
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
    public Object trataResposta(String response) throws ErroConexaoException, JSONException {
        JSONObject json = new JSONObject(response);
        // getBoolean throws JSONException when ticketPago is absent, so unlike the parent this
        // reply must always carry the key.
        boolean ticketPago = json.getBoolean(ConexaoPagarTicketComCCWPS.VALUE_TICKET_PAGO);

        if (!ticketPago) {
            if (!json.isNull(ConexaoPagarTicketComCCWPS.VALUE_MENSAGEM)) {
                String mensagem = json.getString(ConexaoPagarTicketComCCWPS.VALUE_MENSAGEM);
                throw new ErroConexaoException(ErroConexaoException.ERRO_VALIDACAO, mensagem);
            } else {
                throw new ErroConexaoException(this.context, ErroConexaoException.ERRO_VALIDACAO);
            }
        }

        TicketWPS ticket = new TicketWPS();
        ticket.cadastrarPagamento(json);

        return ticket;
    }

    @Override
    public void tratarErro(int codigoErro, String mensagemErro) throws ErroConexaoException, JSONException {
        // The error body must parse as JSON or JSONException propagates. Only 401, 500, 403 and
        // 404 become ErroConexaoException; any other code returns without throwing, with mensagem
        // defaulting to the empty string.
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
        // T is inferred as RuntimeException at each call, so the compiler lets checked exceptions
        // escape. Callers write throw sneakyThrow(e) so the call counts as never completing
        // normally.
        throw (T) t;
    }
}
