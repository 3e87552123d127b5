/*
 * Posts an order with a token to /Validacao/v1/IncluirPedidoComToken on the base URL from
 * getBaseUrlNepos. The body carries the parking id, media identification, stay amount, a fixed
 * description, and the document and token set through the setters. trataResposta reads the numeric
 * status: 4, 7, 9, 11 and 12 raise ErroConexaoException with that value, while any other status,
 * including 6, returns the parsed reply. The status and identificacaoIntegracao it reads stay in
 * public fields for the getters to read afterwards. The logged request leaves out token and
 * document.
 */
package br.com.ralratro.frameworkestacionamento.conexao;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ConexaoPagarTicketNepos extends Conexao {

    public static final int TRANSACAO_CONFIRMADA = 6;
    public static final int ERRO_TRANSACAO_EXPIRADA = 4;
    public static final int ERRO_TRANSACAO_NEGADA = 7;
    public static final int ERRO_TRANSACAO_CANCELADA = 9;
    public static final int ERRO_FALHA_NA_COMUNICACAO = 11;
    public static final int ERRO_INTENCAO_CANCELADA = 12;

    /**
     * Fixed text sent as descricaoEstadia on every request.
     */
    private static final String VALUE_DESCRICAO_ESTADIA = "aplicativo";
    /**
     * Written from the reply before any error is thrown, so after the exception it still holds the
     * status that failed.
     */
    public int statusPedido;
    private String idEstacionamento;
    private String identificacaoMidia;
    private String document;
    private String token;
    public String identificacaoIntegracao;
    private String valorEstadia;

    public ConexaoPagarTicketNepos(ConexaoListener listener, Context context) {
        super(context, listener);
    }

    @Override
    public String getBaseUrl() {
        return getBaseUrlNepos();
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
            JSONObject parametros = new JSONObject();
            parametros.put("idEstacionamento", this.idEstacionamento);
            parametros.put("identificacaoMidia", this.identificacaoMidia);
            parametros.put("valorEstadia", this.valorEstadia);
            parametros.put("descricaoEstadia", ConexaoPagarTicketNepos.VALUE_DESCRICAO_ESTADIA);
            parametros.put("document", this.document);
            parametros.put("token", this.token);

            // Undoes org.json's backslash escaping of slashes before the body is sent.
            String parametrosString = parametros.toString().replace("\\/", "/");

            se = new StringEntity(parametrosString, getEncoding());
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
        return se;
    }

    @Override
    public String getParametrosString() {
        // Token and document are dropped from the logged body; text that is not JSON yields the
        // empty string.
        String parametros = super.getParametrosString();
        JSONObject obj = null;
        try {
            obj = new JSONObject(parametros);
            obj.remove("token");
            obj.remove("document");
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
            // The reply is only parsed and re-serialised, with nothing removed; text that is not
            // JSON comes back as the empty string.
            obj = new JSONObject(response);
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
        
        if (!json.isNull("status")) {
            // For example, status 7 throws with ERRO_TRANSACAO_NEGADA, while status 6 falls
            // through and the reply is returned.
            this.statusPedido = json.getInt("status");

            if (statusPedido == ConexaoPagarTicketNepos.ERRO_TRANSACAO_EXPIRADA) {
                throw new ErroConexaoException(this.context, ConexaoPagarTicketNepos.ERRO_TRANSACAO_EXPIRADA);
            } else if (statusPedido == ConexaoPagarTicketNepos.ERRO_TRANSACAO_NEGADA) {
                throw new ErroConexaoException(this.context, ConexaoPagarTicketNepos.ERRO_TRANSACAO_NEGADA);
            } else if (statusPedido == ConexaoPagarTicketNepos.ERRO_TRANSACAO_CANCELADA) {
                throw new ErroConexaoException(this.context, ConexaoPagarTicketNepos.ERRO_TRANSACAO_CANCELADA);
            } else if (statusPedido == ConexaoPagarTicketNepos.ERRO_FALHA_NA_COMUNICACAO) {
                throw new ErroConexaoException(this.context, ConexaoPagarTicketNepos.ERRO_FALHA_NA_COMUNICACAO);
            } else if (statusPedido == ConexaoPagarTicketNepos.ERRO_INTENCAO_CANCELADA) {
                throw new ErroConexaoException(this.context, ConexaoPagarTicketNepos.ERRO_INTENCAO_CANCELADA);
            }
        }

        if (!json.isNull("identificacaoIntegracao")) {
            // Overwritten only when the reply carries the key, so an earlier value survives a
            // reply without it.
            this.identificacaoIntegracao = json.getString("identificacaoIntegracao");
        }


        // The result is the parsed JSONObject itself, not a model object.
        return json;
    }

    @Override
    public void tratarErro(int codigoErro, String mensagemErro) throws ErroConexaoException, JSONException {
        // Only delegates, so every HTTP error follows the base Conexao handling.
        super.tratarErro(codigoErro, mensagemErro);
    }

    @Override
    public String getMethod() {
        return "POST";
    }

    @Override
    public String getUrl() {
        return "/Validacao/v1/IncluirPedidoComToken";
    }

    public void setIdentificacaoMidia(String identificacaoMidia) {
        this.identificacaoMidia = identificacaoMidia;
    }

    public void setIdEstacionamento(String idEstacionamento) {
        this.idEstacionamento = idEstacionamento;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getStatusPedido() {
        return statusPedido;
    }

    public String getIdentificacaoIntegracao() {
        return identificacaoIntegracao;
    }

    public void setDocument(String document) {
        this.document = document;
    }

    public void setValorEstadia(String valorEstadia) {
        this.valorEstadia = valorEstadia;
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
