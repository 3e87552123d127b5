/*
 * Posts one metrics record about another connection to the ParkMonit endpoint. The constructor
 * takes a snapshot of that connection's status code, recorded parameter string and response. It
 * adds the device model, the app version and the framework version. Setters can override the error
 * label, status, parameters, response and error flag before iniciar sends the record. No listener
 * is registered, and the response is discarded.
 */
package br.com.ralratro.frameworkestacionamento.conexao;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;

import br.com.ralratro.frameworkestacionamento.MBFrameworkEstacionamento;
import br.com.ralratro.frameworknepos.R;

import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class ConexaoParkMonit extends Conexao
{
	private String tipoConexao;
	private String uuid;
	private String versaoApp;
	private String versaoFramework;
	private String modeloAparelho;
	private String ticket;
	private String parametrosConexao;
	private String statusCode;
	private String respostaConexao;
	private String labelErro;
	private boolean erro;

	public ConexaoParkMonit(final Context context, final Conexao conexaoPagarTicket, final String conexaoAcessada, final String identificador, final String ticket)
	{
		super(context, null);

		this.tipoConexao = conexaoAcessada;
		this.uuid = identificador;
		this.ticket = ticket;
		// These values are copied at construction, so later changes on the other connection are
		// not seen unless a setter is called.
		this.statusCode = String.valueOf(conexaoPagarTicket.getStatusCode());
		this.parametrosConexao = conexaoPagarTicket.getParametrosString();
		this.respostaConexao = conexaoPagarTicket.getResponse();
		this.modeloAparelho = Build.MODEL;
		this.versaoApp = getVersionName();
		this.versaoFramework = getFrameworkVersionName();
	}

	private String getFrameworkVersionName()
	{
		final String VERSION_NAME = "5.2";
		return VERSION_NAME;
	}

	private String getVersionName()
	{
		String versionName = null;
		try
		{
			PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
			versionName = packageInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// versão indisponível: segue como null
		}
		return versionName;
	}

	@Override
	public void iniciar()
	{
		// Runs on AsyncTask's parallel thread pool instead of the base start, so the metrics post
		// does not wait behind other tasks on the serial executor.
		this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public String getBaseUrl()
	{
		return context.getString(R.string.base_url_parkmonit);
	}

	@Override
	public String getMethod()
	{
		return "POST";
	}

	@Override
	public String getUrl()
	{
		return "/api/v1/metricas";
	}

	@Override
	public Map<String, String> getHeaders()
	{
		MBFrameworkEstacionamento fw = MBFrameworkEstacionamento.getInstance(context);

		Map<String, String> headers = new HashMap<>();
		// Authenticates with the framework tracking id in the form "Token <id>".
		headers.put("Authorization", "Token " + fw.getTrackingId());
		headers.put("Content-Type", "application/json");
		return headers;
	}

	@Override
	@SneakyThrows
	public HttpEntity getParametros()
	{
		JSONObject parametros = new JSONObject();
		parametros.put("tipo", tipoConexao);
		parametros.put("uuid", uuid);
		parametros.put("versao_do_aplicativo", versaoApp);
		parametros.put("versao_do_framework", versaoFramework);
		parametros.put("plataforma", "android");
		parametros.put("modelo_do_aparelho", modeloAparelho);
		parametros.put("ticket", ticket);
		parametros.put("parametros", parametrosConexao);
		parametros.put("status_code", statusCode);
		parametros.put("resposta", respostaConexao);
		// labelErro stays null unless setLabelErro is called, and org.json drops keys put with
		// null, so "label_erro" is then left out. The same happens to "versao_do_aplicativo" when
		// the package lookup fails.
		parametros.put("label_erro", labelErro);
		parametros.put("erro", erro);

		// Unlike the WPS and Nepos bodies, slashes are not unescaped here, so values such as the
		// recorded parameters keep "\/".
		return new StringEntity(parametros.toString(), getEncoding());
	}

	@Override
	public Object trataResposta(String response)
	{
		// nenhum conteúdo da resposta é tratado
		return null;
	}

	public void setLabelErro(final String labelErro)
	{
		this.labelErro = labelErro;
	}

	public void setParametrosConexao(final String parametrosConexao)
	{
		this.parametrosConexao = parametrosConexao;
	}

	public void setStatusCode(final String statusCode)
	{
		this.statusCode = statusCode;
	}

	public void setRespostaConexao(final String respostaConexao)
	{
		this.respostaConexao = respostaConexao;
	}

	public void setErro(final boolean erro)
	{
		this.erro = erro;
	}
}
