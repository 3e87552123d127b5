/*
 * Queries the order tied to a media id at the lot of the Nepos garage and parses a successful body
 * into a ReciboNepos. The lot id is read once in the constructor from the framework singleton,
 * which must already be set up. getResponse gives callers a copy of the body with
 * documentoTomador, bandeira, codAutorizacao and three recibo numbering fields removed, while
 * trataResposta still receives the full text.
 */
package br.com.ralratro.frameworkestacionamento.conexao;

import android.content.Context;

import br.com.ralratro.frameworkestacionamento.MBFrameworkEstacionamento;
import br.com.ralratro.frameworkestacionamento.modelo.ReciboNepos;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ConexaoConsultarMidiaNepos extends Conexao {

    private String identificacaoMidia;
    private String idEstacionamento;
    private String identificacaoIntegracao;

    public ConexaoConsultarMidiaNepos(Context context, ConexaoListener listener, String identificacaoMidia) {
        super(context, listener);
        this.identificacaoMidia = identificacaoMidia;
        // Throws NullPointerException here, on the caller's thread, if the singleton or its
        // getMBGaragemNepos is null.
        this.idEstacionamento = MBFrameworkEstacionamento.getInstance(context).getMBGaragemNepos().getIdEstacionamento();
    }

    @Override
    public String getBaseUrl() { /* retorna a baseurl do servidor da NEPOS na garagem */
        return getBaseUrlNepos();
    }

    @Override
    public String getUrl() {
        // Builds ConsultarPedidoPorMidia/{identificacaoMidia}/{idEstacionamento}; media "123" and
        // lot "9" give a path ending in "/123/9". Neither value is encoded.
        StringBuffer url = new StringBuffer("/Validacao/v1/ConsultarPedidoPorMidia/");
        url.append(this.identificacaoMidia)
                .append("/")
                .append(this.idEstacionamento);
        return url.toString();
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
     * Parses the stored body again on every call and removes the listed keys from transacao and
     * its formaPagamento and recibo children; isNull skips parts that are missing or JSON null.
     * Any failure, such as an empty or non-JSON error body, returns "" instead of the raw text.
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
     * Receives the unfiltered body from doInBackground. identificacaoIntegracao stays null when
     * the key is absent or null.
     */
    @Override
    public Object trataResposta(String response) throws JSONException {
        JSONObject json = new JSONObject(response);

        if (!json.isNull("identificacaoIntegracao")) {
            identificacaoIntegracao = json.getString("identificacaoIntegracao");
        }

        return new ReciboNepos(json);
    }

    public String getIdentificacaoIntegracao() {
        return identificacaoIntegracao;
    }
}
