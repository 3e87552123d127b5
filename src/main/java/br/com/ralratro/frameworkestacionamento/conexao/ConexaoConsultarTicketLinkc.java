/*
 * Fetches a ticket's stay record with a GET and parses the body into a TicketLinkc. The base URL
 * and the rest of the setup are inherited from ConexaoLinkc, whose constructor takes the listener
 * before the context.
 */
package br.com.ralratro.frameworkestacionamento.conexao;

import android.content.Context;

import br.com.ralratro.frameworkestacionamento.modelo.TicketLinkc;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ConexaoConsultarTicketLinkc extends ConexaoLinkc {

    private String ticket;

    public ConexaoConsultarTicketLinkc(ConexaoListener listener, Context context, String ticket) {
        super(listener, context);
        this.ticket = ticket;
    }

    @Override
    public String getParametrosString() {
        return getUrl();
    }

    @Override
    public String getUrl() {
        // ticket goes into the query string without URL encoding.
        return "/permanencias?ticket="+this.ticket;
    }

    @Override
    public String getMethod() {
        return "GET";
    }

    /**
     * No body, and the method is GET, so preencherRequesBody never runs.
     */
    @Override
    public HttpEntity getParametros() {
        return null;
    }

    /**
     * Return type narrowed to TicketLinkc; a body that is not a JSON object throws JSONException,
     * reported as ERRO_JSON.
     */
    @Override
    public TicketLinkc trataResposta(String response) throws JSONException {
        JSONObject json = new JSONObject(response);
        return new TicketLinkc(json);
    }
}
