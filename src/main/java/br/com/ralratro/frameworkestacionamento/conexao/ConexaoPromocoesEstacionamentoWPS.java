/*
 * Fetches, with a GET, the WPS promotions for the current garage, optionally for one ticket,
 * filtered by the promotion types listed in a string-array resource. The API key and the type list
 * are read once in the constructor. The URL is rebuilt on each getUrl call with the current
 * garage. The JSON array response is mapped to a list of PromocaoEstacionamentoWPS, and four error
 * statuses become ErroConexaoException.
 */
package br.com.ralratro.frameworkestacionamento.conexao;

import android.content.Context;

import br.com.ralratro.frameworkestacionamento.MBFrameworkEstacionamento;
import br.com.ralratro.frameworkestacionamento.modelo.PromocaoEstacionamentoWPS;
import br.com.ralratro.frameworkestacionamento.util.PagarEstacionamentoUtil;
import br.com.ralratro.frameworknepos.R;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConexaoPromocoesEstacionamentoWPS extends Conexao
{
	public String udId;
	public String apiKey;
	public String numeroTicket;
	private String[] tiposPromocao;
	
	
	private static final String VALUE_MENSAGEM = "mensagem";
	
	public ConexaoPromocoesEstacionamentoWPS(Context context, ConexaoListener listener, String numeroTicket, String udid)
	{
		super(context, listener);
		// Resource array, read once, whose items are joined with commas into the tiposPromocao
		// query value.
		tiposPromocao = context.getResources().getStringArray(R.array.tipos_promocao_estacionamento_wps);
		this.udId = udid;
		this.numeroTicket = numeroTicket;
		this.apiKey = PagarEstacionamentoUtil.criarApiKeyWPS(context);
	}

	
	@Override
	public String getBaseUrl()
	{
		return getBaseUrlWPS();
	}

	@Override
	public String getMethod()
	{
		return "GET";
	}

	
	@Override
	public String getUrl()
	{
		MBFrameworkEstacionamento frameworkEstacionamento = MBFrameworkEstacionamento.getInstance(context);
		int garagem = frameworkEstacionamento.getGaragem();
		StringBuffer url = new StringBuffer("/2/promocoes?apiKey=");
		url.append(apiKey);
		url.append("&idGaragem=");
		url.append(garagem);
		// Values are appended without URL encoding. For example, key K, garage 12, ticket 345 and
		// types A and B give
		// /2/promocoes?apiKey=K&idGaragem=12&numeroTicket=345&tiposPromocao=A,B. A null ticket
		// omits numeroTicket, and an empty type array leaves "tiposPromocao=" empty.
		if(numeroTicket != null)
		{
			url.append("&numeroTicket=");
			url.append(numeroTicket);
		}
		        
		url.append("&tiposPromocao=");
		for(int indice=0; indice < tiposPromocao.length; indice++)
		{
			if(indice > 0)
			{
				url.append(",");
			}
			url.append(tiposPromocao[indice]);
		}
		
		return url.toString();
	}

	@Override
	public HttpEntity getParametros()
	{
		return null;
	}

	@Override
	public Object trataResposta(String resposta) throws JSONException
	{
		// An empty array yields an empty list. A non-object element makes getJSONObject throw
		// JSONException.
		JSONArray respostaArray = new JSONArray(resposta);
		
		ArrayList<PromocaoEstacionamentoWPS> promocoes = new ArrayList<PromocaoEstacionamentoWPS>();
		
		for(int i = 0; i < respostaArray.length(); i++)
		{
			JSONObject jPromocao = respostaArray.getJSONObject(i);
			PromocaoEstacionamentoWPS promocao = new PromocaoEstacionamentoWPS(jPromocao);
			promocoes.add(promocao);
		}
		
		return promocoes;
	}
	
	/**
	 * TRATAMENTO DE ERROS NA CONEXÃO
	 */
	@Override
	public void tratarErro(int statusCode, String resposta) throws ErroConexaoException, JSONException
	{
		// Unlike the Pix payment connection, 400 is not mapped here. Any status other than these
		// four throws nothing from this method.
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
	}
}
