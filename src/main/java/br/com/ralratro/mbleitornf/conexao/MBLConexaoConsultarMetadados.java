/*
 * Sends a POST whose JSON body holds the url, the platform name and the app's package name, with
 * the API key in the x-api-key header, to an address built from two string resources. A successful
 * body is parsed as a JSON object, which becomes the result. Its tipo field, when present and not
 * null, is kept for getTipo. A 403 becomes ERRO_FORBIDDEN before the shared mapping in MBLConexao
 * runs.
 */
package br.com.ralratro.mbleitornf.conexao;

import android.content.Context;

import br.com.ralratro.mbleitornf.R;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MBLConexaoConsultarMetadados extends MBLConexao {

	private final String VALUE_URL = "url";
	private final String VALUE_TIPO = "tipo";
	private final String VALUE_PLATAFORMA = "plataforma";
	private final String VALUE_HOST = "host";
	private String tipo;
	private String apiKey;
	private String url;

	public MBLConexaoConsultarMetadados(Context context, MBLConexaoListener listener, String url, String apiKey) {
		super(context, listener);
		this.url = url;
		this.apiKey = apiKey;
	}

	@Override
	public String getBaseUrl() {
		return context.getString(R.string.mbl_base_url);
	}

	@Override
	public String getUrl() {
		return context.getString(R.string.mbl_ambiente) + "api.v1/url_meta.json";
	}

	public Map<String, String> getHeaders() {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("x-api-key", apiKey);
		headers.put("Content-Type", "application/json");
		return headers;
	}

	@Override
	public String getMethod() {
		return "POST";
	}

	@Override
	public String getParametros() throws UnsupportedEncodingException, JSONException {
		JSONObject json = new JSONObject();
		json.put(VALUE_URL, url);
		json.put(VALUE_PLATAFORMA, "android");
		json.put(VALUE_HOST, context.getApplicationContext().getPackageName());
		return new String(json.toString().getBytes(), getEncoding());
	}

	@Override
	public Object trataResposta(String body) throws JSONException {
		JSONObject json = new JSONObject(body);
		// isNull is true both for a missing key and for an explicit JSON null, so tipo stays null
		// in either case.
		if (!json.isNull(VALUE_TIPO)) {
			tipo = json.getString(VALUE_TIPO);
		}
		return json;
	}

	@Override
	public void tratarErro(int statusCode, String resposta) throws MBLErroConexaoException, JSONException {
		if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
			throw new MBLErroConexaoException(context, MBLErroConexaoException.ERRO_FORBIDDEN);
		}
		// Other statuses fall through to the base class mapping of 401, 404 and 500.
		super.tratarErro(statusCode, resposta);
	}

	public String getTipo() {
		return tipo;
	}
}
