/*
 * Sends a POST to the WPS ticket transaction endpoint that pays a parking ticket with Pix. The
 * constructor derives a transaction id from the udid and reads the API key id from the framework's
 * WPS garage. iniciar then computes the API key just before the base class sends the request. The
 * JSON body combines the ticket, the garage, the customer document, any promotion and the receipt
 * QR codes. A success response becomes a TransacaoPixWPS, and the listed HTTP error statuses
 * become ErroConexaoException. setCpfCnpj and setUdId must be called before iniciar, because the
 * key and the body read those fields only then.
 */
package br.com.ralratro.frameworkestacionamento.conexao;

import android.content.Context;

import br.com.ralratro.frameworkestacionamento.MBFrameworkEstacionamento;
import br.com.ralratro.frameworkestacionamento.modelo.NotaDescontoWPS;
import br.com.ralratro.frameworkestacionamento.modelo.TicketWPS;
import br.com.ralratro.frameworkestacionamento.modelo.TransacaoPixWPS;
import br.com.ralratro.frameworkestacionamento.util.PagarEstacionamentoUtil;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConexaoPagarTicketWPSComPix extends Conexao
{
	public static final String VALUE_TICKET_PAGO = "ticketPago";
	public static final String VALUE_MENSAGEM = "mensagem";
	public static final String VALUE_PAGAMENTO = "pagamento";
	
	public String bandeira;
	public String apiKey;
	public String udId;
	public String idTransacao;
	public int apiKeyId;
	public String cpfCnpj;
	public String valor;
	public TicketWPS ticket;
	
	/**
	 * The same value serves as both the openField and the payment type in the body.
	 */
	private static String PIX = "PIX";
	
	public ConexaoPagarTicketWPSComPix(Context context, ConexaoListener listener, TicketWPS ticket, String udid)
	{
		super(context, listener);
		
		this.udId = udid;
		this.ticket = ticket;
		// Recomputed by setUdId, so the transaction id always follows the current udid.
		this.idTransacao = PagarEstacionamentoUtil.criarIdTransacao(udId);
		
		MBFrameworkEstacionamento frameworkEstacionamento = MBFrameworkEstacionamento.getInstance(context);
		apiKeyId = frameworkEstacionamento.getMBGaragemWPS().getApiKeyId();
	}

	public void gerarApiKey()
	{		
		// Signs the ticket number, udid, ticket value and transaction id, so it must run after any
		// setUdId call; iniciar calls it right before sending.
		this.apiKey = PagarEstacionamentoUtil.criarApiKeyPagamentoPixWPS(context, ticket.getNumeroTicket(), udId, String.valueOf(ticket.getValorTicket()), idTransacao);
	}
	
	@Override
	public String getBaseUrl()
	{
		return getBaseUrlWPS();
	}

	@Override
	public String getMethod()
	{
		return "POST";
	}

	@Override
	public String getUrl()
	{
		return new StringBuilder("/2/transaction/ticket?apiKey=")
				.append(apiKey)
				.append("&apiKeyId=")
				.append(apiKeyId)
				.toString();
	}
	
	@Override
	public Map<String, String> getHeaders()
	{
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");
		return headers;
	}
	
	@Override
	@SneakyThrows
	public HttpEntity getParametros()
	{
		MBFrameworkEstacionamento frameworkEstacionamento = MBFrameworkEstacionamento.getInstance(context);
		int garagem = frameworkEstacionamento.getGaragem();
		
		JSONObject parametros = new JSONObject();
		parametros.put("allowOverpayment", false);
		parametros.put("amount", ticket.getValorTicket());
		parametros.put("customer", new JSONObject().put("document", cpfCnpj));
		parametros.put("openField", PIX);
		parametros.put("payment", new JSONObject().put("type", PIX));
		
		JSONObject jsonSale = new JSONObject();
		// "sale" is attached only when there is a promotion or at least one note. For example,
		// with no promotion and two notes the body gets sale = {"receipts":[qr1, qr2]} with no id.
		if(ticket.getPromocaoEstacionamento() != null)
		{
			jsonSale.put("id", ticket.getPromocaoEstacionamento().getIdPromocao());
			parametros.put("sale", jsonSale);
		}
		else
		{
			// org.json removes a key when it is put with null, so this leaves the sale object
			// without an id.
			jsonSale.put("id", null);
		}
		
		// Preenche as notas lidas no JSON
		JSONArray jsonNotas = new JSONArray();
		if(ticket.getNotas() != null && !ticket.getNotas().isEmpty())
		{
			for(NotaDescontoWPS nota: ticket.getNotas())
			{
				jsonNotas.put(nota.getQrCode());
			}
			jsonSale.put("receipts", jsonNotas);
			parametros.put("sale", jsonSale);
		}
		
		JSONObject jsonTicket = new JSONObject();
		jsonTicket.put("number", ticket.getNumeroTicket());
		jsonTicket.put("parkingId", garagem);
		parametros.put("ticket", jsonTicket);
		parametros.put("transactionId", idTransacao);
		parametros.put("udid", udId);

		// Android's org.json escapes '/' as "\/"; the replace undoes that, so slashes in values
		// such as QR codes reach the server as written.
		return new StringEntity(parametros.toString().replace("\\/", "/"), getEncoding());
	}
	
	@Override
	public String getParametrosString()
	{
		// Builds a copy of the body for recording that drops the customer document and the receipt
		// QR codes. If parsing fails, it returns an empty string rather than the raw body.
		final String parametrosString = super.getParametrosString();
		JSONObject jsonParaLog = null;
		try
		{
			jsonParaLog = new JSONObject(parametrosString);
			jsonParaLog.remove("customer");
			if (jsonParaLog.optJSONObject("sale") != null)
			{
				jsonParaLog.getJSONObject("sale").remove("receipts");
			}

		}
		catch (Exception e)
		{
			jsonParaLog = null;
		}
		return jsonParaLog!=null?jsonParaLog.toString():"";
	}
	
	@Override
	public void iniciar()
	{
		// The API key must be generated before the base class builds the URL, because getUrl reads
		// apiKey.
		gerarApiKey();
		super.iniciar();
	}
	
	@Override
	public Object trataResposta(String resposta) throws JSONException
	{
		JSONObject jTransacao = new JSONObject(resposta);
		return new TransacaoPixWPS(jTransacao);
	}
	
	@Override
	public void tratarErro(int statusCode, String resposta) throws ErroConexaoException, JSONException
	{
		// A body that is not JSON throws JSONException before the status is checked. A missing or
		// null "mensagem" gives an empty message. Statuses not listed here, such as 409, throw
		// nothing from this method. 403 and 400 both map to ERRO_VALIDACAO.
		JSONObject jErro = new JSONObject(resposta);
		
		String mensagem = jErro.isNull(VALUE_MENSAGEM)?"":jErro.getString(VALUE_MENSAGEM);
		
		if(statusCode == HttpURLConnection.HTTP_UNAUTHORIZED)
		{
			throw new ErroConexaoException(ErroConexaoException.NAO_AUTORIZADO, mensagem);
		}
		else if(statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR)
		{
			throw new ErroConexaoException(ErroConexaoException.ERRO_SERVIDOR, mensagem);
		}
		else if(statusCode == HttpURLConnection.HTTP_FORBIDDEN)
		{
			throw new ErroConexaoException(ErroConexaoException.ERRO_VALIDACAO, mensagem);
		}
		else if(statusCode == HttpURLConnection.HTTP_NOT_FOUND)
		{
			throw new ErroConexaoException(ErroConexaoException.NAO_ENCONTRADO, mensagem);
		}
		else if(statusCode == HttpURLConnection.HTTP_BAD_REQUEST)
		{
			throw new ErroConexaoException(ErroConexaoException.ERRO_VALIDACAO, mensagem);
		}
	}
	
	public void setCpfCnpj(String cpfCnpj)
	{
		this.cpfCnpj = cpfCnpj;
	}
	
	public void setUdId(String udId)
	{
		this.udId = udId;
		this.idTransacao = PagarEstacionamentoUtil.criarIdTransacao(udId);
	}
	
	public String getIdTransacao()
	{
		return idTransacao;
	}
	
	public void setValor(String valor)
	{
		this.valor = valor;
	}
	
	public String getValor()
	{
		return valor;
	}
	
}
