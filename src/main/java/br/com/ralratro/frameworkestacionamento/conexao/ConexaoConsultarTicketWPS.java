/*
 * Sends a ticket's number, discount notes and promotion to the parking service as a JSON POST, and
 * turns the reply into a validated TicketWPS. The constructor fixes the ticket, device id, API key
 * and garage id, which getParametros and getUrl then read. A valid reply becomes a new ticket with
 * its notes rebuilt; when its promotion matches the queried one, it also takes that promotion's
 * title. An invalid reply throws ErroConexaoException, and tratarErro maps error replies to the
 * same exception. getParametrosString and getResponse strip placa, and for the response also
 * cartaoMascarado, from the string forms.
 */
package br.com.ralratro.frameworkestacionamento.conexao;

import android.content.Context;

import br.com.ralratro.frameworkestacionamento.MBFrameworkEstacionamento;
import br.com.ralratro.frameworkestacionamento.modelo.NotaDescontoWPS;
import br.com.ralratro.frameworkestacionamento.modelo.TicketWPS;
import br.com.ralratro.frameworkestacionamento.util.PagarEstacionamentoUtil;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConexaoConsultarTicketWPS extends Conexao {

	public final static String VALUE_TICKET_VALIDO = "ticketValido";
	public final static String VALUE_MENSAGEM_VALIDACAO = "mensagemValidacao";
	public final static String VALUE_MENSAGEM = "mensagem";
	public final static String VALUE_ERROR_CODE = "errorCode";
	public final static String VALUE_NOTAS = "notas";

	/**
	 * Computed once in the constructor from the context and udId; changing udId later does not
	 * refresh it.
	 */
	public String apiKey;

	public TicketWPS ticket;

	public String udId;

	/**
	 * Read once at construction from the framework singleton, so a later garage change is not seen
	 * by this instance.
	 */
	public int idGaragem;


	/**
	 * Construtor padrão.
	 * @param ctx   Context.
	 * @param listener   ConexaoListener.
	 * @param ticket Ticket com o QR Code para consulta.
	 * @param udid {@link String}
	 */
	public ConexaoConsultarTicketWPS(Context ctx, ConexaoListener listener, TicketWPS ticket, String udid) {
		super(ctx, listener);

		this.ticket = ticket;
		this.udId = udid;
		this.apiKey = PagarEstacionamentoUtil.criarApiKeyWPS(ctx, this.udId);

		this.idGaragem = MBFrameworkEstacionamento.getInstance(ctx).getGaragem();
	}

	@Override
	public String getBaseUrl() {
		return getBaseUrlWPS();
	}

	@Override
	public Map<String, String> getHeaders() {
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");

		return headers;
	}

	@Override
	public HttpEntity getParametros() {
		try {

			JSONObject json = new JSONObject();
			json.put("idGaragem", idGaragem);

			// Without a promotion, idPromocao is sent as an explicit JSON null rather than left
			// out.
			if (this.ticket.getPromocaoEstacionamento() != null) {
				json.put("idPromocao", this.ticket.getPromocaoEstacionamento().getIdPromocao());
			} else {
				json.put("idPromocao", JSONObject.NULL);
			}

			// Both promotion types are always requested, whatever the ticket holds.
			JSONArray tipos = new JSONArray();
			tipos.put("SIMPLE");
			tipos.put("CUPOM");
			json.put("tiposPromocao", tipos);

			JSONArray notas = new JSONArray();
			// A null note list sends an empty array; each note contributes only its QR code
			// string.
			if (this.ticket.getNotas() != null) {
				for (NotaDescontoWPS nota: this.ticket.getNotas()) {
					notas.put(nota.getQrCode());
				}
			}

			json.put(VALUE_NOTAS, notas);
			json.put("numeroTicket", this.ticket.getNumeroTicket());
			json.put("udid", this.udId);

			// Unescapes the \/ that org.json emits for slashes, so QR code text is sent verbatim.
			return new StringEntity(json.toString().replace("\\/", "/"), getEncoding());

		} catch (Throwable t) {
			// JSONException and encoding failures escape unwrapped even though the method declares
			// no checked exceptions.
			throw sneakyThrow(t);
		}
	}

	@Override
	public String getParametrosString() {
		JSONObject jsonObject;
		String parametros = super.getParametrosString();

		try {
			// Removes placa from the inherited string form; this body has none, but the by-plate
			// subclass adds it. Unparseable input gives an empty string.
			jsonObject = new JSONObject(parametros);
			jsonObject.remove("placa");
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
	public String getResponse() {
		JSONObject jsonObject;
		String response = super.getResponse();

		try {
			// placa and cartaoMascarado are dropped from the response string, and a body that is
			// not a JSON object becomes an empty string.
			jsonObject = new JSONObject(response);
			jsonObject.remove("placa");
			jsonObject.remove("cartaoMascarado");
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
		return new StringBuffer("/2/ticket?apiKey=")
				.append(this.apiKey)
				.toString();
	}

	@Override
	public Object trataResposta(String response) throws ErroConexaoException,
	JSONException {

		//verifica se a resposta é um valor inválido
		JSONObject responseObject = new JSONObject(response);
		// getBoolean throws JSONException when ticketValido is missing, so only a true value
		// passes. When false, the server's mensagemValidacao is used if present, otherwise the
		// context-based default message.
		if (!responseObject.getBoolean(VALUE_TICKET_VALIDO)) {
			if (!responseObject.isNull(VALUE_MENSAGEM_VALIDACAO)) {
				throw new ErroConexaoException(ErroConexaoException.ERRO_VALIDACAO,
						responseObject.getString(VALUE_MENSAGEM_VALIDACAO));
			} else {
				throw new ErroConexaoException(context, ErroConexaoException.ERRO_VALIDACAO);
			}
		}

		// The result is a new ticket; the queried ticket held in this.ticket is not modified here.
		TicketWPS ticket = new TicketWPS(responseObject);

		ArrayList<NotaDescontoWPS> notas = new ArrayList<NotaDescontoWPS>();
		// A missing or null notas field leaves the new ticket with an empty, non-null list.
		if (!responseObject.isNull(VALUE_NOTAS)) {
			JSONArray jsonNotas = responseObject.getJSONArray(VALUE_NOTAS);
			for (int i = 0; i < jsonNotas.length(); i++) {
				NotaDescontoWPS nota = new NotaDescontoWPS(jsonNotas.getJSONObject(i));
				notas.add(nota);
			}
		}
		ticket.setNotas(notas);

		// The title is copied from the queried promotion only when both tickets carry a promotion
		// and the ids compare equal; otherwise the title parsed from the reply stays.
		if(this.getTicketConsultado().getPromocaoEstacionamento() != null && ticket.getPromocaoEstacionamento() != null &&
				this.getTicketConsultado().getPromocaoEstacionamento().getIdPromocao() == ticket.getPromocaoEstacionamento().getIdPromocao()){
			ticket.getPromocaoEstacionamento().setTitulo(this.getTicketConsultado().getPromocaoEstacionamento().getTitulo());
		}

		return ticket;
	}

	@Override
	public void tratarErro(int statusCode, String resposta) throws ErroConexaoException, JSONException {
		// A body that is not a JSON object throws JSONException before any mapping.
		JSONObject response = new JSONObject(resposta);
		boolean erroNegocio = false;

		if (response.isNull(VALUE_ERROR_CODE)){
			erroNegocio = false;
		} else {
			int errorCode = response.getInt(VALUE_ERROR_CODE);

			// Codes in this fixed set mark business errors and take precedence over the HTTP
			// status: a 404 whose errorCode is 30 throws ERRO_APLICAR_DESCONTO, not
			// NAO_ENCONTRADO. A missing errorCode never counts.
			erroNegocio = errorCode == 30 ||
					errorCode == 27 ||
					errorCode == 45 ||
					errorCode == 37 ||
					errorCode == 38 ||
					errorCode == 33 ||
					errorCode == 31 ||
					errorCode == 28 ||
					errorCode == 7 ||
					errorCode == 39;
		}

		String mensagem = "";
		if (!response.isNull(VALUE_MENSAGEM)) {
			mensagem = response.getString(VALUE_MENSAGEM);
		}

		if (erroNegocio) {
			throw new ErroConexaoException(ErroConexaoException.ERRO_APLICAR_DESCONTO, mensagem);
		}

		// Only 400, 401, 403, 404 and 500 throw here; any other status returns normally with
		// nothing thrown.
		switch (statusCode) {

		case HttpURLConnection.HTTP_BAD_REQUEST:
			throw new ErroConexaoException(ErroConexaoException.SOLICITACAO_INVALIDA, mensagem);

		case HttpURLConnection.HTTP_UNAUTHORIZED:
			throw new ErroConexaoException(ErroConexaoException.NAO_AUTORIZADO, mensagem);

		case HttpURLConnection.HTTP_FORBIDDEN:
			throw new ErroConexaoException(ErroConexaoException.ERRO_VALIDACAO, mensagem);

		case HttpURLConnection.HTTP_NOT_FOUND:
			if (!erroNegocio) {
				throw new ErroConexaoException(ErroConexaoException.NAO_ENCONTRADO, mensagem);
			}

		case HttpURLConnection.HTTP_INTERNAL_ERROR:
			throw new ErroConexaoException(ErroConexaoException.ERRO_SERVIDOR, mensagem);

		default:
			break;
		}

	}

	@Override
	public String getMethod() {
		return "POST";
	}

	/**
	 * Returns the ticket given to the constructor, which trataResposta compares against the
	 * reply's promotion.
	 */
	public TicketWPS getTicketConsultado() {
		return ticket;
	}

	/**
	 * Relança a exceção original, inclusive as verificadas, sem embrulhá-la.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
