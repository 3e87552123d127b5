/*
 * Lists a device's WPS payments with a GET that has no body, sent to the WPS base URL. Without a
 * transaction id, only receipts whose status equals STATUS_PAID_AND_SYNC are returned. With one,
 * the id narrows the query and every receipt in the reply is kept.
 */
package br.com.ralratro.frameworkestacionamento.conexao;

import android.content.Context;

import br.com.ralratro.frameworkestacionamento.modelo.ReciboWPS;
import br.com.ralratro.frameworkestacionamento.util.PagarEstacionamentoUtil;

import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConexaoExtratoWPS extends Conexao {

	private String udId;
	private String idTransacao;

	/**
	 * Construtor padrão.
	 *
	 * @param ctx
	 * @param listener
	 */
	public ConexaoExtratoWPS(Context ctx, ConexaoListener listener, String udId) {
		super(ctx, listener);
		this.udId = udId;
	}

	@Override
	public String getBaseUrl() {
		return getBaseUrlWPS();
	}

	@Override
	public String getUrl() {
		// The API key is recomputed from the context and udId on each call; idTransacao is
		// appended only when the four-argument constructor set it.
		StringBuffer url = new StringBuffer("/2/pagamentosEfetuados?udid=")
				.append(udId).append("&apiKey=")
				.append(PagarEstacionamentoUtil.criarApiKeyWPS(context, udId));
		if(idTransacao != null){
			url.append("&idTransacao=").append(idTransacao);
		}
		return url.toString();
	}

	@Override
	public HttpEntity getParametros() {
		return null;
	}

	@Override
	public Object trataResposta(String response) throws JSONException {
		// The reply must be a top-level JSON array, otherwise JSONException is thrown.
		JSONArray array = new JSONArray(response);

		ArrayList<ReciboWPS> recibos = new ArrayList<ReciboWPS>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject jRecibo = array.getJSONObject(i);

			ReciboWPS recibo = new ReciboWPS(jRecibo);
			// Example: a reply with one paid-and-synced receipt and one other receipt yields both
			// when idTransacao is set, and only the first when it is null.
			if(idTransacao != null){
				recibos.add(recibo);
			}else {
				if (recibo.getStatus().equals(ReciboWPS.STATUS_PAID_AND_SYNC)) {
					recibos.add(recibo);
				}
			}
		}

		return recibos;
	}

	@Override
	public String getMethod() {
		return "GET";
	}

	/**
	 * Construtor
	 * @param ctx {@link Context}.
	 * @param listener {@link ConexaoListener}.
	 * @param udId {@link String}.
	 * @param idTransacao {@link String}.
     */
	public ConexaoExtratoWPS(Context ctx, ConexaoListener listener, String udId, String idTransacao) {
		super(ctx, listener);
		this.udId = udId;
		this.idTransacao = idTransacao;
	}

}
