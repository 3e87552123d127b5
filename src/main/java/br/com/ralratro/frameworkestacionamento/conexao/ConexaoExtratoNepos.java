/*
 * Requests the user's statement from the Nepos service, reusing the connection setup of
 * ConexaoConsultarPagamentoNepos with the udId. It sends an empty JSON object as the body and
 * parses the whole reply into a single ReciboNepos.
 */
package br.com.ralratro.frameworkestacionamento.conexao;

import android.content.Context;

import br.com.ralratro.frameworkestacionamento.modelo.ReciboNepos;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ConexaoExtratoNepos extends ConexaoConsultarPagamentoNepos {

    /**
     * Construtor par obter o extrato dos usuários.
     *
     * @param ctx
     * @param listener
     */
    public ConexaoExtratoNepos(Context ctx, ConexaoListener listener, String udId) {
        super(ctx, listener, udId);
    }

    @Override
    public HttpEntity getParametros() {
        return new StringEntity(new JSONObject().toString(), getEncoding());
    }

    @Override
    public String getParametrosString() {
        // The string form of the parameters is the relative URL, since the body carries nothing.
        return getUrl();
    }

    @Override
    public Object trataResposta(String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);

        return new ReciboNepos(jsonObject);
    }
}
