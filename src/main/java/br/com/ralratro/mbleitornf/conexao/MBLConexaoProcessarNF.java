/*
 * Sends a scanned invoice page to a remote processing endpoint as a POST request, and turns that
 * endpoint's error replies into exceptions. The overrides supply each part of the request. The URL
 * is a resource prefix plus a fixed path. The headers carry the API key and the JSON content type.
 * The JSON body holds the page URL, its HTML, a platform tag and the app's package name. Status
 * 400 and 403 get their own exceptions here, and every other error status goes back to the base
 * class.
 */
package br.com.ralratro.mbleitornf.conexao;

import android.content.Context;

import br.com.ralratro.mbleitornf.R;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MBLConexaoProcessarNF extends MBLConexao {

    private String url;
    private String html;
    private String apiKey;

    private final String VALUE_URL = "url";
    private final String VALUE_HTML = "html";
    private final String VALUE_PLATAFORMA = "plataforma";
    private final String VALUE_HOST = "host";

    public MBLConexaoProcessarNF(Context context,
                                 MBLConexaoListener listener,
                                 String url,
                                 String html,
                                 String apiKey) {
        super(context, listener);

        this.url = url;
        this.html = html;
        this.apiKey = apiKey;
    }

    @Override
    public String getBaseUrl() {
        return context.getString(R.string.mbl_base_url);
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        // The API key given to the constructor goes out under this header on every request built
        // from this object.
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
        JSONObject param = new JSONObject();
        param.put(VALUE_URL, url);
        param.put(VALUE_HTML, html);
        param.put(VALUE_PLATAFORMA, "android");
        // Identifies the calling app by its package name.
        param.put(VALUE_HOST, context.getApplicationContext().getPackageName());

        // The JSON text is turned into bytes with the platform's default charset, then read back
        // with the encoding from getEncoding.
        return new String(param.toString().getBytes(), getEncoding());
    }

    @Override
    public Object trataResposta(String response) {
        return null;
    }

    @Override
    public String getUrl() {
        // The environment resource string is joined directly to the path with no separator added,
        // so the prefix itself must end with one. For example, prefix P gives P +
        // "api.v1/processa_nfe.json".
        return context.getString(R.string.mbl_ambiente) + "api.v1/processa_nfe.json";
    }

    @Override
    public void tratarErro(int statusCode, String body) throws MBLErroConexaoException, JSONException {
        // A 400 body is parsed as a JSON object; if it doesn't parse, a JSONException escapes
        // instead of the connection error.
        if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
            StringBuilder message = new StringBuilder();
            JSONObject json = new JSONObject(body);
            // Entries of the errors array are joined with newlines, so ["a","b"] gives "a\nb". If
            // the field is missing or null, the message is empty.
            if(!json.isNull("errors")) {
                JSONArray errors = json.getJSONArray("errors");
                for(int i=0;i<errors.length();i++) {
                    if(message.length() > 0) {
                        message.append("\n");
                    }
                    message.append(errors.getString(i));
                }
            }
            throw new MBLErroConexaoException(MBLErroConexaoException.SOLICITACAO_INVALIDA, message.toString());
        } else if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
            // A 403 uses the resource-based constructor, so its message comes from the app's
            // strings, not from the body.
            throw new MBLErroConexaoException(context, MBLErroConexaoException.ERRO_FORBIDDEN);
        } else {
            // Any other status, 401 and 500 included, is left to the base class.
            super.tratarErro(statusCode, body);
        }
    }
}
