/*
 * Asks the Nepos validation service for a tokenization, sending the garage's parking id and a
 * fixed redirect URL. trataResposta stores tokenizationId and url from the response and returns
 * the whole JSON object. The two getters read those fields back afterwards and return null until a
 * response has been handled.
 */
package br.com.ralratro.frameworkestacionamento.conexao;

import android.content.Context;

import br.com.ralratro.frameworkestacionamento.MBFrameworkEstacionamento;

import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ConexaoSolicitarTokenNepos extends Conexao
{
	private String idEstacionamento;
	private String tokenizationId;
	private String url;

	public ConexaoSolicitarTokenNepos(Context context, ConexaoListener conexaoListener)
	{
		super(context, conexaoListener);
		MBFrameworkEstacionamento frameworkEstacionamento = MBFrameworkEstacionamento.getInstance(context);
		this.idEstacionamento = frameworkEstacionamento.getMBGaragemNepos().getIdEstacionamento();
	}

	@Override
	public String getBaseUrl()
	{
		return getBaseUrlNepos();
	}

	@Override
	public String getMethod()
	{
		return "POST";
	}

	@Override
	public String getUrl()
	{
		return "/Validacao/v1/SolicitarToken";
	}

	@Override
	public String getParametrosString()
	{
		// The parameter string is the request path, not the JSON body.
		return getUrl();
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
		JSONObject parametros = new JSONObject();
		parametros.put("redirectUrl", "https://www.empresa.example/");
		parametros.put("idEstacionamento", idEstacionamento);
		
		// Unescapes "\/" so the redirect URL is sent with plain slashes.
		return new StringEntity(parametros.toString().replace("\\/", "/"), getEncoding());
	}

	@Override
	public Object trataResposta(String resposta) throws JSONException
	{
		JSONObject jResultado = new JSONObject(resposta);
		// getString throws JSONException if either key is missing. url is then left unset, and so
		// is tokenizationId when it is the first key missing.
		tokenizationId  = jResultado.getString("tokenizationId");
		url = jResultado.getString("url");
		return jResultado;
	}
	
	//////////////////////////////////////////////
	/// MÉTODOS ACESSADORES
	
	public String getTokenizationIdConsultado()
	{
		return tokenizationId;
	}

	public String getUrlConsultado(){
		return url;
	}
}
