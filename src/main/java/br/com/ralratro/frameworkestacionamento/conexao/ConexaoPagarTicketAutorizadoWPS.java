/*
 * Pays a ticket through the WPS authorized-payment endpoint with faturado set to true, building on
 * ConexaoPagarTicketWPS for shared state. The constructor sets bandeira to TicketWPS.ISENTO.
 * setUdId also derives the transaction id, and gerarApiKey combines ticket number, udId, bandeira
 * and transaction id, so it must run after those are set. getParametros posts the payment JSON to
 * /2/pagamentoAutorizado. trataResposta checks the ticketPago flags and builds a paid TicketWPS
 * with a receipt message, while tratarErro maps error statuses to ErroConexaoException.
 */
package br.com.ralratro.frameworkestacionamento.conexao;

import android.content.Context;

import br.com.ralratro.frameworkestacionamento.MBFrameworkEstacionamento;
import br.com.ralratro.frameworkestacionamento.modelo.NotaDescontoWPS;
import br.com.ralratro.frameworkestacionamento.modelo.TicketWPS;
import br.com.ralratro.frameworkestacionamento.util.PagarEstacionamentoUtil;
import br.com.ralratro.frameworkestacionamento.util.UtilData;
import br.com.ralratro.frameworknepos.R;

import java.net.HttpURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConexaoPagarTicketAutorizadoWPS extends ConexaoPagarTicketWPS {

	/**
	 * Construtor padrão.
	 */
	public ConexaoPagarTicketAutorizadoWPS(final Context ctx,
			final ConexaoListener listener, final TicketWPS ticket,
			final String udid) {
		super(ctx, listener, ticket, udid, null);

		this.bandeira = TicketWPS.ISENTO;
	}

	@Override
	public void gerarApiKey() {
		// The key depends on the current bandeira, udId and idTransacao, so a later setBandeira or
		// setUdId needs another gerarApiKey call before getUrl.
		this.apiKey = PagarEstacionamentoUtil.criarApiKeyPagamentoAutorizadoWPS(
				context, ticket.getNumeroTicket(), udId, bandeira, idTransacao);
	}

	@Override
	public String getBandeira() {
		return bandeira;
	}


	@Override
	public String getIdTransacao() {
		return idTransacao;
	}

	@Override
	public HttpEntity getParametros() {
		try {
			// The garage id is read from the framework singleton each time the body is built.
			int idGaragem = MBFrameworkEstacionamento.getInstance(context).getGaragem();
			JSONObject json = new JSONObject();

			json.put("faturado", true);
			json.put("bandeira", this.bandeira);

			json.put("campoLivre", TicketWPS.ISENTO_VALOR_PEQUENO);

			json.put("idGaragem", idGaragem);

			if (this.ticket.getPromocaoEstacionamento() != null) {
				json.put("idPromocao", this.ticket.getPromocaoEstacionamento().getIdPromocao());
			} else {
				// org.json removes a key put with null, so with no promotion idPromocao is left
				// out of the body.
				json.put("idPromocao", null);
			}

			json.put("idTransacao", this.idTransacao);

			JSONArray notas = new JSONArray();
			if (this.ticket.getNotas() != null) {
				for (NotaDescontoWPS nota: this.ticket.getNotas()) {
					notas.put(nota.getQrCode());
				}
			}

			json.put("notas", notas);

			json.put("numeroTicket", this.ticket.getNumeroTicket());
			json.put("portador", this.portador);
			json.put("udid", this.udId);
			// A negative ticket value such as -3 is sent as the number 0; any other value is sent
			// as the text String.valueOf gives.
			if (ticket.getValorTicket() < 0) {
				json.put("valor", 0);
			} else {
				json.put("valor", String.valueOf(ticket.getValorTicket()));
			}

			// Unescapes the \/ that org.json emits for slashes, so QR code text is sent verbatim.
			return new StringEntity(json.toString().replace("\\/", "/"), getEncoding());

		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	public String getParametrosString() {
		JSONObject jsonObject;
		String parametros = super.getParametrosString();

		try {
			// Drops bandeira from the inherited string form of the parameters; unparseable input
			// gives an empty string.
			jsonObject = new JSONObject(parametros);
			jsonObject.remove("bandeira");
		} catch (Exception e) {
			jsonObject = null;
		}
		if (jsonObject != null) {
			return jsonObject.toString();
		} else {
			return "";
		}
	}
	@Override
	public String getUrl() {
		return new StringBuffer("/2/pagamentoAutorizado?apiKey=")
				.append(this.apiKey).toString();
	}

	@Override
	public String getValor() {
		return valor;
	}

	@Override
	public void setBandeira(String bandeira) {
		// Stored in lower case, so gerarApiKey and the request body both see the lowered value.
		this.bandeira = bandeira.toLowerCase();
	}

	@Override
	public void setUdId(String udId) {
		this.udId = udId;
		// Each udId change regenerates idTransacao from it, keeping the two in step for the API
		// key and body.
		this.idTransacao = PagarEstacionamentoUtil.criarIdTransacao(udId);
	}

	@Override
	public void setValor(String valor) {
		this.valor = valor;
	}

	@Override
	public Object trataResposta(String resposta) throws ErroConexaoException,
			JSONException {
		JSONObject response = new JSONObject(resposta);

		// A top-level ticketPago of false fails with the server's mensagem or the default
		// validation message; an absent ticketPago passes this check.
		if(response.has("ticketPago")) {
			if (!response.getBoolean("ticketPago")) {
				if (!response.isNull("mensagem")) {
					throw new ErroConexaoException(ErroConexaoException.ERRO_VALIDACAO,
							response.getString("mensagem"));
				} else {
					throw new ErroConexaoException(context, ErroConexaoException.ERRO_VALIDACAO);
				}
			}
		}
		// A nested pagamento object replaces the response. Any message inside it, or a ticketPago
		// inside it that is missing or false, counts as a failure.
		if (response.has("pagamento")) {
			response = response.getJSONObject("pagamento");
			if (!response.isNull("mensagem"))
				throw new ErroConexaoException(ErroConexaoException.ERRO_VALIDACAO,
						response.getString("mensagem"));
			else if (!response.optBoolean("ticketPago")) {
				throw new ErroConexaoException(context, ErroConexaoException.ERRO_VALIDACAO);
			}
		}

		// Payment data is read from the nested pagamento object when present, otherwise from the
		// top-level reply.
		TicketWPS ticketPago = new TicketWPS();
		ticketPago.cadastrarPagamento(response);

		//setar mensagem de comprovante.
		String msg = String.format(context.getString(R.string.mb_mensagem_comprovante_pagamento_faturado),
				UtilData.formatarDataHoraParaDDMMYYYYHHMM(ticketPago.getDataPagamento()));
		ticketPago.setComprovante(msg);

		return ticketPago;
	}

	@Override
	public void tratarErro(int statusCode, String resposta) throws ErroConexaoException, JSONException {
		// A body that is not a JSON object throws JSONException before the status is checked.
		JSONObject response = new JSONObject(resposta);
		String mensagem = "";

		if (!response.isNull("mensagem")) {
			mensagem = response.getString("mensagem");
		}

		// Only 401, 500, 403 and 404 throw; any other status, including 400, returns without an
		// exception.
		switch (statusCode) {

			case HttpURLConnection.HTTP_UNAUTHORIZED:
				throw new ErroConexaoException(ErroConexaoException.NAO_AUTORIZADO, mensagem);
			case HttpURLConnection.HTTP_INTERNAL_ERROR:
				throw new ErroConexaoException(ErroConexaoException.ERRO_SERVIDOR, mensagem);
			case HttpURLConnection.HTTP_FORBIDDEN:
				throw new ErroConexaoException(ErroConexaoException.ERRO_VALIDACAO, mensagem);
			case HttpURLConnection.HTTP_NOT_FOUND:
				throw new ErroConexaoException(ErroConexaoException.NAO_ENCONTRADO, mensagem);
			default:
				break;
		}

	}

	/**
	 * Relança a exceção original, inclusive as verificadas, sem embrulhá-la.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
