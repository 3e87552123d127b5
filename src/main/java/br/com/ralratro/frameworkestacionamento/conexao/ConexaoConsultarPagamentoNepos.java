/*
 * Fetches the state of a payment order by its integration id with a GET to the getBaseUrlNepos
 * server. trataResposta turns a failing statusPedidoValidacao into an ErroConexaoException, so an
 * order returned with a successful HTTP status can still reach the listener as an error. Otherwise
 * the body is wrapped in a ReciboNepos. getResponse gives callers a copy with documentoTomador,
 * bandeira, codAutorizacao and three recibo numbering fields removed.
 */
package br.com.ralratro.frameworkestacionamento.conexao;

import android.content.Context;

import br.com.ralratro.frameworkestacionamento.modelo.ReciboNepos;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ConexaoConsultarPagamentoNepos extends Conexao {

    private String identificacaoIntegracao;

    /**
     * identificacaoIntegracao goes into the path unencoded.
     */
    public ConexaoConsultarPagamentoNepos(Context context, ConexaoListener listener,
                                          String identificacaoIntegracao) {
        super(context, listener);
        this.identificacaoIntegracao = identificacaoIntegracao;
    }

    @Override
    public String getBaseUrl() { /* retorna a baseurl do servidor da NEPOS na garagem */
        return getBaseUrlNepos();
    }

    @Override
    public String getUrl() {
        // A null id appears in the path as the text "null".
        return "/Validacao/v1/ConsultarPedido/" + identificacaoIntegracao;
    }

    @Override
    public String getMethod() {
        return "GET";
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String,String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        return headers;
    }

    /**
     * An empty JSON object, but the method is GET, so it is never sent.
     */
    @Override
    public HttpEntity getParametros() {
        return new StringEntity(new JSONObject().toString(), getEncoding());
    }

    /**
     * Reports the request path in place of a body.
     */
    @Override
    public String getParametrosString() {
        return getUrl();
    }

    /**
     * Builds the filtered copy on every call; a body that is not a JSON object, including "",
     * gives "".
     */
    @Override
    public String getResponse() {
        String response = super.getResponse();

        JSONObject json = null;
        try {
            json = new JSONObject(response);
            if(!json.isNull("transacao")){
                JSONObject transacao = json.getJSONObject("transacao");
                transacao.remove("documentoTomador");
                if(!transacao.isNull("formaPagamento")){
                    JSONObject formaPagamento = transacao.getJSONObject("formaPagamento");
                    formaPagamento.remove("bandeira");
                    formaPagamento.remove("codAutorizacao");
                }
                if(!transacao.isNull("recibo")){
                    JSONObject recibo = transacao.getJSONObject("recibo");
                    recibo.remove("numeroControleRecibo");
                    recibo.remove("numeroRecibo");
                    recibo.remove("serieRecibo");
                }
            }
        } catch (Exception ignore) {
            json = null;
        }

        return json!=null?json.toString() : "";
    }

    /**
     * When statusPedidoValidacao equals one of five ConexaoPagarTicketNepos constants, this throws
     * before building the receipt and uses that same constant as the error code. doInBackground
     * catches it as ErroConexaoException, so getErro holds it and getResultado stays null. A
     * missing or null status, or any other value, counts as success.
     */
    @Override
    public Object trataResposta(String response) throws ErroConexaoException,
            JSONException {
        JSONObject json = new JSONObject(response);
        ReciboNepos comprovantePagamento = new ReciboNepos();

        if( !json.isNull("statusPedidoValidacao") ){
            // getInt throws JSONException when the value is not numeric; that is reported as
            // ERRO_JSON.
            int statusPedidoValidacao = json.getInt("statusPedidoValidacao");
            if( statusPedidoValidacao==ConexaoPagarTicketNepos.ERRO_TRANSACAO_EXPIRADA ){
                throw new ErroConexaoException(context, ConexaoPagarTicketNepos.ERRO_TRANSACAO_EXPIRADA);
            } else if( statusPedidoValidacao==ConexaoPagarTicketNepos.ERRO_TRANSACAO_NEGADA ){
                throw new ErroConexaoException(context, ConexaoPagarTicketNepos.ERRO_TRANSACAO_NEGADA);
            } else if( statusPedidoValidacao==ConexaoPagarTicketNepos.ERRO_TRANSACAO_CANCELADA ){
                throw new ErroConexaoException(context, ConexaoPagarTicketNepos.ERRO_TRANSACAO_CANCELADA);
            } else if( statusPedidoValidacao==ConexaoPagarTicketNepos.ERRO_FALHA_NA_COMUNICACAO ){
                throw new ErroConexaoException(context, ConexaoPagarTicketNepos.ERRO_FALHA_NA_COMUNICACAO);
            } else if( statusPedidoValidacao==ConexaoPagarTicketNepos.ERRO_INTENCAO_CANCELADA ){
                throw new ErroConexaoException(context, ConexaoPagarTicketNepos.ERRO_INTENCAO_CANCELADA);
            }
        }

        // The whole object, with nothing removed, goes into a new ReciboNepos through its setter
        // rather than through a JSON constructor.
        comprovantePagamento.setComprovantePagamento(json);
        return comprovantePagamento;
    }

}
