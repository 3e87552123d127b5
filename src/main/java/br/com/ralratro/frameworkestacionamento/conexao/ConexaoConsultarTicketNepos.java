/*
 * Fetches a stay by media id at the lot of the Nepos garage with a GET to getBaseUrlNepos and
 * parses the reply into a TicketNepos. The lot id is read from the framework singleton in the
 * constructor.
 */
package br.com.ralratro.frameworkestacionamento.conexao;

import android.content.Context;

import br.com.ralratro.frameworkestacionamento.MBFrameworkEstacionamento;
import br.com.ralratro.frameworkestacionamento.modelo.TicketNepos;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ConexaoConsultarTicketNepos extends Conexao {

    private String identificacaoMidia;
    private String idEstacionamento;

    public ConexaoConsultarTicketNepos(Context context, ConexaoListener listener, String identificacaoMidia) {
        super(context, listener);
        this.identificacaoMidia = identificacaoMidia;
        // Throws NullPointerException here if the singleton or its getMBGaragemNepos is null.
        this.idEstacionamento = MBFrameworkEstacionamento.getInstance(context).getMBGaragemNepos().getIdEstacionamento();
    }

    @Override
    public String getBaseUrl() { /* retorna a baseurl do servidor da NEPOS na garagem */
        return getBaseUrlNepos();
    }

    @Override
    public String getUrl() {
        // Puts the lot id first, the reverse of ConexaoConsultarMidiaNepos: lot "9" and media
        // "123" give "/Estadia/v1/9/123".
        StringBuffer url = new StringBuffer("/Estadia/v1/");
        url.append(this.idEstacionamento)
                .append("/")
                .append(this.identificacaoMidia);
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

    @Override
    public String getParametrosString() {
        return getUrl();
    }

    /**
     * A non-JSON body throws JSONException, reported as ERRO_JSON; the full object is passed to
     * TicketNepos.
     */
    @Override
    public Object trataResposta(String response) throws JSONException {
        JSONObject json = new JSONObject(response);
        return new TicketNepos(json);
    }

}
