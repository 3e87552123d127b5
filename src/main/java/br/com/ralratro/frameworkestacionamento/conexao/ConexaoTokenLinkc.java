/*
 * Logs in to the Linkc gateway with HTTP Basic auth built from the garage's gateway user and
 * password. It posts an empty JSON body and turns the response into a ConexaoLinkc.Token holding
 * the token and its "exp" value.
 */
package br.com.ralratro.frameworkestacionamento.conexao;

import android.content.Context;
import android.util.Base64;

import br.com.ralratro.frameworkestacionamento.MBFrameworkEstacionamento;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ConexaoTokenLinkc extends Conexao
{
	public ConexaoTokenLinkc(ConexaoListener conexaoListener, Context ctx)
	{
		super(ctx, conexaoListener);
	}
	
	@Override
	public String getBaseUrl()
	{
		return getBaseUrlLinkc();
	}

	@Override
	public String getMethod()
	{
		return "POST";
	}
	
	@Override
	public String getUrl()
	{
		return "/auth/login";
	}
	
	@Override
	public String getUrlCompleta()
	{
		// Full URL is simply the base URL followed by "/auth/login".
		return getBaseUrl()+getUrl();
	}
	
	@Override
	public Map<String, String> getHeaders()
	{
		// NO_WRAP keeps the Base64 output on one line, because a line break would corrupt the
		// header. getBytes uses the platform default charset.
		String auth = Base64.encodeToString((MBFrameworkEstacionamento.getInstance(context).getMBGaragemLinkc().getUsuarioGateway()+ ":" + MBFrameworkEstacionamento.getInstance(context).getMBGaragemLinkc().getSenhaGateway()).getBytes(), Base64.NO_WRAP);
		
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Accept", "application/vnd.linkc.com.br; version=1");
		headers.put("Authorization", String.format("Basic %s", auth));
		headers.put("Content-Type", "application/json");
		
		return headers;
	}
	
	@Override
	public HttpEntity getParametros()
	{
		// The body is the literal "{}".
		return new StringEntity(new JSONObject().toString(), getEncoding());
	}
	
	@Override
	public ConexaoLinkc.Token trataResposta(String resposta) throws JSONException
	{
		JSONObject resultado = new JSONObject(resposta);
		
		// Both keys are required; "exp" is read as a string, whatever type the server sends.
		String token = resultado.getString("token");
		String exp = resultado.getString("exp");
		
		return new ConexaoLinkc.Token(token, exp); 
	}

}
