/*
 * Looks up a tokenized card by its id with a GET to the getBaseUrlNepos server. On success,
 * trataResposta keeps the returned tokenizationId, number, token and brand in fields. They are
 * written on the background thread and read from the success callback, and they stay null after an
 * early failure.
 */
package br.com.ralratro.frameworkestacionamento.conexao;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ConexaoConsultarCartaoNepos extends Conexao {

    private String tokenizationId;
    private String tokenId;
    private String numeroCartao;
    private String token;
    private String bandeira;

    public ConexaoConsultarCartaoNepos(Context context, ConexaoListener listener,
                                       String tokenizationId) {
        super(context, listener);
        this.tokenizationId = tokenizationId;
    }

    @Override
    public String getBaseUrl() { /* retorna a baseurl do servidor da NEPOS na garagem */
        return getBaseUrlNepos();
    }

    @Override
    public String getUrl() {
        // tokenizationId is appended to the path as is, without encoding.
        return "/Validacao/v1/ConsultarCartaoTokenizado/" + this.tokenizationId;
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
     * An empty JSON object, but the method is GET, so the base class never writes it.
     */
    @Override
    public HttpEntity getParametros() {
        return new StringEntity(new JSONObject().toString(), getEncoding());
    }

    /**
     * Reports the request path in place of a body, since a GET sends none.
     */
    @Override
    public String getParametrosString() {
        return getUrl();
    }

    /**
     * getString throws JSONException when any of the four keys is missing, reported as ERRO_JSON;
     * fields read before the missing key keep their values. The parsed object becomes
     * getResultado.
     */
    @Override
    public Object trataResposta(String response) throws JSONException {
        JSONObject json = new JSONObject(response);
        this.tokenId         = json.getString("tokenizationId");
        this.numeroCartao    = json.getString("number");
        this.token           = json.getString("token");
        this.bandeira        = json.getString("brand");
        return json;
    }

    public String getBandeira() {
        return bandeira;
    }

    public String getTokenId() {
        return tokenId;
    }

    public String getNumeroCartao() {
        return numeroCartao;
    }

    public String getToken() {
        return token;
    }
}
