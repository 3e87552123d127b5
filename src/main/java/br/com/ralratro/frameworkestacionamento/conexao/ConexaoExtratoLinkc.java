/*
 * Fetches the user's payment history from the Linkc API with a GET that has no body. It inherits
 * the bearer-token headers and base URL from ConexaoLinkc. The reply's permanencia_pagamentos
 * array is mapped, in order, to a list of ReciboLinkc.
 */
package br.com.ralratro.frameworkestacionamento.conexao;

import android.content.Context;

import br.com.ralratro.frameworkestacionamento.modelo.ReciboLinkc;

import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConexaoExtratoLinkc extends ConexaoLinkc {

    private static final String VALUE_PERMANENCIA_PAGAMENTOS = "permanencia_pagamentos";
    private String udId;

    /**
     * Construtor para comunicação com a API de extrato da Linkc.
     * @param listener ConexaoListener.
     * @param ctx Context
     * @param udId udId do usuario
     */
    public ConexaoExtratoLinkc(ConexaoListener listener, Context ctx, String udId) {
        super(listener, ctx);
        this.udId = udId;
    }


    @Override
    public String getUrl() {
        // udId goes into the tag query parameter, and per_page=10000 asks for up to 10000 records
        // in a single page.
        return "/"+VALUE_PERMANENCIA_PAGAMENTOS+"?tag="+ udId+"&per_page=10000";
    }

    @Override
    public Object trataResposta(String response) throws JSONException {
        JSONObject jsonObject = new JSONObject(response);

        // getJSONArray throws JSONException if the array is missing, so such a reply fails instead
        // of giving an empty list.
        JSONArray array = jsonObject.getJSONArray(VALUE_PERMANENCIA_PAGAMENTOS);
        ArrayList<ReciboLinkc> recibos = new ArrayList<>();

        for (int i = 0; i < array.length(); i++) {
            JSONObject jRecibo = array.getJSONObject(i);

            ReciboLinkc recibo = new ReciboLinkc(jRecibo);
            recibos.add(recibo);
        }

        return recibos;
    }

    @Override
    public HttpEntity getParametros() {
        return null;
    }

    @Override
    public String getMethod() {
        return "GET";
    }
}
