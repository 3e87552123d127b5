/*
 * Posts a JSON registration for a garage to the server at base_url_parkmonit and ignores the reply
 * body, so success or failure comes only from the status code handled in the base class. The body
 * carries the garage, the tracking id, the platform, the app's process name and a short check
 * value cut from a SHA-1 digest of those fields plus SALT.
 */
package br.com.ralratro.frameworkestacionamento.conexao;

import android.content.Context;

import br.com.ralratro.frameworkestacionamento.util.UtilString;
import br.com.ralratro.frameworknepos.R;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class ConexaoBloqueioGaragem extends Conexao {

    /**
     * Added last to the hashed text and never sent in the body.
     */
    private static final String SALT = "SALT_PLACEHOLDER";
    private static final String PLATAFORMA_ANDROID = "android";

    private String garagem;
    private String trackingId;
    private String applicationId;

    public ConexaoBloqueioGaragem(Context context, ConexaoListener listener, String garagem, String trackingId) {
        super(context, listener);
        this.garagem = garagem;
        this.trackingId = trackingId;
        // processName is the app's process name, by default its package name.
        this.applicationId = context.getApplicationInfo().processName;
    }

    @Override
    public String getBaseUrl() { /* retorna a baseurl da base do parkmonit */
        return context.getString(R.string.base_url_parkmonit);
    }

    @Override
    public String getUrl() {
        return "/api/v1/frameworks";
    }

    @Override
    public String getMethod() {
        return "POST";
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String,String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        return headers;
    }

    @Override
    public HttpEntity getParametros() { /* retorna os parametros da chamada */
        try {
            JSONObject json = new JSONObject();
            // The fields are joined in this order: garagem, trackingId, platform, applicationId,
            // SALT. Changing the order or any field changes the digest. Characters 2 through 7 of
            // UtilString.sha1's result, six in all, are sent as hash, so that result needs at
            // least 8 characters or substring throws.
            String dadosHash = this.garagem + this.trackingId + PLATAFORMA_ANDROID + this.applicationId + SALT;
            json.put("garagem", this.garagem)
                    .put("token", this.trackingId)
                    .put("plataforma", PLATAFORMA_ANDROID)
                    .put("host", this.applicationId)
                    .put("hash", UtilString.sha1(dadosHash).substring(2, 8));

            return new StringEntity(json.toString(), getEncoding());
        } catch (Throwable t) {
            // Rethrown unchanged, so doInBackground classifies it by its own type; a
            // JSONException, for example, becomes ERRO_JSON.
            throw relancar(t);
        }
    }

    /**
     * Returns null, so getResultado is null even after success.
     */
    @Override
    public Object trataResposta(String response) {
        return null;
    }

    /* relança a exceção original sem precisar declará-la */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException relancar(Throwable erro) throws T {
        // A private copy, because the base class's relancar is private.
        throw (T) erro;
    }
}
