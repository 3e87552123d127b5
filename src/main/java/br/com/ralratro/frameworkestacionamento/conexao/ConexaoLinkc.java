/*
 * Base for Linkc API calls: it supplies the Linkc base URL and headers carrying a bearer token
 * cached in the MBFrameworkEstacionamento preferences. Each getHeaders call reads the cached
 * token. When that token is empty or within five minutes of expiry, it fetches a new one by
 * running ConexaoTokenLinkc on the current thread and saves the result. Token holds the token
 * string and its expiry date and decides whether it is empty or expired.
 */
package br.com.ralratro.frameworkestacionamento.conexao;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class ConexaoLinkc extends Conexao {
    private static final String LINKC_TOKEN = "linkc_token";
    private static final String LINKC_TOKEN_EXP = "linkc_token_exp";

    public ConexaoLinkc(ConexaoListener listener, Context ctx) {
        super(ctx, listener);
    }
    private String getToken() {
        SharedPreferences prefs = context.getSharedPreferences("MBFrameworkEstacionamento", Context.MODE_PRIVATE);
        // Defaults of empty string and 0 make a first run look empty and expired, forcing a remote
        // fetch.
        String strToken = prefs.getString(LINKC_TOKEN, "");
        long expire = prefs.getLong(LINKC_TOKEN_EXP, 0);

        Token token = new Token(strToken, expire);
        if (token.isEmpty() || token.isExpired()) {
            strToken = getTokenFromRemote(prefs);
        }
        return strToken;
    }

    @Override
    public String getBaseUrl() {
        return getBaseUrlLinkc();
    }

    @Override
    public Map<String, String> getHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/vnd.linkc.com.br; version=1");
        // getToken runs on every header build, so an expired token may trigger a blocking network
        // fetch here.
        headers.put("Authorization", String.format("Bearer %s", getToken()));
        headers.put("Content-Type", "application/json");

        return headers;
    }

    @Override
    public String getUrlCompleta() {
        // The full URL is the base URL plus the relative URL, with nothing else appended.
        return new StringBuffer(getBaseUrl()).append(getUrl()).toString();
    }

    private String getTokenFromRemote(final SharedPreferences prefs) {
        // The one-element array lets the anonymous listener hand its result back, since captured
        // locals must be effectively final.
        final Token[] tokenReceived = new Token[1];
        Conexao conexaoToken = new ConexaoTokenLinkc(new ConexaoListener() {
            @Override
            public void conexaoRetornouComSucesso(Conexao conexao) {
                tokenReceived[0] = (Token) conexao.getResultado();
            }

            @Override
            public void conexaoRetornouComErro(Conexao conexao) {
                // On failure an empty token with expiry 0 is stored, so the next request tries to
                // fetch again.
                tokenReceived[0] = new Token(null, 0);
            }
        }, context);

        // Both steps run on the calling thread, which waits for the request; tokenReceived is read
        // only after onPostExecute returns.
        Integer resultado = conexaoToken.doInBackground();
        conexaoToken.onPostExecute(resultado);

        tokenReceived[0].save(prefs);
        return tokenReceived[0].getToken();
    }

    public static class Token {
        private static final String TAG = ConexaoLinkc.class.getSimpleName();

        /**
         * Margem de tempo de expiração, do token, é de 5 minutos em milliseconds.
         */
        private static final int margem = 300000;

        /**
         * Formato usado pela api para representar datas. Utiliza o padrão ISO 8601.
         */
        private static final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US);

        private final String token;
        private final Date expire;

        public Token(String strToken, long expire) {
            // A null token becomes empty; expire is epoch milliseconds, as written by save.
            this.token = strToken != null ? strToken : "";
            this.expire = new Date(expire);
        }

        public Token(String strToken, String expire) {
            this.token = strToken != null ? strToken : "";
            // A null or empty date maps to epoch 0, which isExpired reports as expired.
            if (expire == null || expire.equals("")) {
                this.expire = new Date(0);
            } else {
                this.expire = formatarIso(expire);
            }
        }

        private Date formatarIso(String data) {
            Date retorno = null;
            try {
                retorno = format.parse(data);
            } catch (ParseException e) {
                Log.e(TAG, "formatarIso: erro ao ler data salva", e);
                // An unreadable date also falls back to epoch 0, forcing a refresh instead of
                // failing.
                retorno = new Date(0);
            }

            return retorno;
        }

        public String getToken() {
            return token;
        }

        public boolean isEmpty() {
            return token.equals("");
        }

        public boolean isExpired() {
            // Expiry is checked five minutes ahead: a token expiring in four minutes counts as
            // expired, one expiring in six does not.
            Date now = new Date(System.currentTimeMillis() + margem);
            return expire.before(now);
        }

        public void save(SharedPreferences prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            // Token and expiry go into one editor commit, so later reads see a matching pair;
            // apply writes to disk asynchronously.
            editor.putString(LINKC_TOKEN, token)
                    .putLong(LINKC_TOKEN_EXP, expire.getTime())
                    .apply();
        }
    }
}
