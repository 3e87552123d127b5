/*
 * Runs one HTTP request per instance on an AsyncTask background thread and reports the outcome to
 * a ConexaoListener on the UI thread. Subclasses supply the base URL, path, method, headers, body
 * entity and the parser for the reply. doInBackground sends the request through enviaHttp, hands
 * the body to trataResposta, and turns any failure into an ErroConexaoException stored in erro.
 * The response text, parsed result, status code, first cookie and sent body are kept in fields
 * written on the background thread and read from the listener callbacks. Call iniciar once to
 * start and cancelar to stop; cancellation is checked between request steps.
 */
package br.com.ralratro.frameworkestacionamento.conexao;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import br.com.ralratro.frameworkestacionamento.MBFrameworkEstacionamento;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

/**
 * Classe responsável por realizar a conexão HTTP com o gateway.
 *
 */
public abstract class Conexao extends AsyncTask<Void, Void, Integer> {

    /**
     * 28 days in seconds: 60 × 60 × 24 × 28 = 2,419,200.
     */
    public static final int MAX_STALE_DEFAULT = 60 * 60 * 24 * 28; // tempo maximo de cache
    /**
     * Milliseconds allowed to open the connection (60 s), passed to setConnectTimeout in
     * enviaHttp.
     */
    public static final int CONNECT_TIMEOUT = 60000;
    /**
     * Milliseconds allowed between reads (120 s); a longer stall raises SocketTimeoutException,
     * which doInBackground reports as ERRO_TIMEOUT.
     */
    public static final int READ_TIMEOUT = 120000;

    /**
     * Value doInBackground returns on success; a failure returns -1, and onPostExecute picks the
     * listener callback by comparing against this.
     */
    private static final int CONEXAO_RETORNOU_COM_SUCESSO = 0;

    private ConexaoListener listener;
    /**
     * Object built by trataResposta; stays null when the request fails.
     */
    private Object resultado;
    private String response;
    /**
     * Starts at 0 and changes only once a response code has been read, so 0 means no response
     * arrived.
     */
    private Integer statusCode = 0;
    private String cookie;
    /**
     * Set by doInBackground whenever it returns -1; null after success.
     */
    private ErroConexaoException erro;
    /**
     * Body text recorded by preencherRequesBody; null when no body was sent.
     */
    private String parametros;
    public Context context;

    public Conexao(Context context, ConexaoListener listener) {
        this.listener = listener;
        this.context = context;
    }

    /**
     * Runs on the background thread. The catch order matters: FileNotFoundException and
     * SocketTimeoutException are subclasses of IOException and must come before it, and the final
     * Exception catch takes the bare Exception enviaHttp throws for unmapped status codes, plus
     * any runtime error, as ERRO_SERVIDOR.
     */
    @Override
    public Integer doInBackground(Void... params) {
        try {

            // When enviaHttp throws, this assignment never happens, so response keeps the error
            // body that enviaHttp stored itself.
            this.response = enviaHttp();
            this.resultado = trataResposta(this.response);
            return CONEXAO_RETORNOU_COM_SUCESSO;
        } catch (ErroConexaoException e) {
            e.printStackTrace();
            erro = e;
        } catch (JSONException e) {
            e.printStackTrace();
            erro = new ErroConexaoException(context, ErroConexaoException.ERRO_JSON);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            erro = new ErroConexaoException(context, ErroConexaoException.ERRO_CACHE);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            erro = new ErroConexaoException(context, ErroConexaoException.ERRO_TIMEOUT);
        } catch(IOException e) {
            e.printStackTrace();
            if(!temInternet()){
                erro = new ErroConexaoException(context, ErroConexaoException.SEM_INTERNET);
            } else {
                erro = new ErroConexaoException(context, ErroConexaoException.ERRO_SERVIDOR);
            }
        }catch(Exception e) {
            e.printStackTrace();
            erro = new ErroConexaoException(context, ErroConexaoException.ERRO_SERVIDOR);
        }
        return -1;
    }

    /**
     * Returns the body for status 200, 201, 203 or 208. For any other status it stores the error
     * body in response and calls tratarErro, which throws for 401, 404 and 500. The finally block
     * closes the stream and disconnects on every path, cancellation included.
     */
    private String enviaHttp() throws Exception {
        URL url = null;
        HttpURLConnection urlConnection = null;
        InputStream in = null;
        try {


            // A null base URL becomes the text "null" in the concatenation, and URL rejects it
            // with MalformedURLException.
            url = new URL(getUrlCompleta());
            // Wrapped by Firebase Performance for network monitoring; the null check below guards
            // the result of that call.
            urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());


            if (urlConnection == null) {
                throw  new Exception("Objeto da conexão está nulo.");
            }

            urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
            urlConnection.setReadTimeout(READ_TIMEOUT);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod(getMethod());
            urlConnection.setUseCaches(true);

            // Headers must be set before any body is written, because HttpURLConnection rejects
            // request properties once the connection is open.
            preencherHttpHeaders(urlConnection);

            // Cancellation is checked between steps, not during a blocking call, so a cancel takes
            // effect at the next check.
            interromperConexaoSeCancelada();



            // Only methods other than GET and DELETE send a body; for GET, getParametros is never
            // called, so an entity a subclass returns there is not sent.
            if (!getMethod().equals("GET") && !getMethod().equals("DELETE")) {
                urlConnection.setDoOutput(true);
                interromperConexaoSeCancelada();
                // getOutputStream opens the connection, so the body is complete before the
                // response code is requested.
                preencherRequesBody(urlConnection.getOutputStream());
            } else {
                urlConnection.setDoOutput(false);
            }

            interromperConexaoSeCancelada();


            // If getResponseCode throws, the code is read once more; the exception is dropped only
            // when that code is 401, so tratarErro can report NAO_AUTORIZADO instead of an I/O
            // error.
            try {
                this.statusCode = urlConnection.getResponseCode();
            } catch(IOException e) {
                this.statusCode = urlConnection.getResponseCode();

                if (this.statusCode != HttpURLConnection.HTTP_UNAUTHORIZED) {
                    throw e;
                }
            }

            // Cookie
            List<String> cookies = urlConnection.getHeaderFields().get("Set-Cookie");
            // Only the first Set-Cookie value is kept.
            if (cookies!=null && cookies.size()>0) {
                this.cookie = cookies.get(0);
            }

            interromperConexaoSeCancelada();

            // Other 2xx codes, such as 204, take the error branch.
            if (this.statusCode == HttpURLConnection.HTTP_OK ||
                    this.statusCode == HttpURLConnection.HTTP_NOT_AUTHORITATIVE ||
                    this.statusCode == HttpURLConnection.HTTP_CREATED ||
                    this.statusCode == 208) {
                in = new BufferedInputStream(urlConnection.getInputStream(), 8192);
                return converteStreamEmString(in);
            } else {
                // A status with no error body (an empty 404, a 204) has no error stream: "" is read.
                in = urlConnection.getErrorStream() == null ? null : new BufferedInputStream(urlConnection.getErrorStream(), 8192);
                this.response = in == null ? "" : converteStreamEmString(in);
                // tratarErro may return without throwing; the method then falls through to the
                // bare Exception below.
                tratarErro(this.statusCode, this.response);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        // Reached only when tratarErro returns normally, and reported as ERRO_SERVIDOR. Example: a
        // 400 with a JSON error body stores that body in response, passes tratarErro, and ends
        // here.
        throw new Exception();
    }

    /**
     * Throws CONEXAO_CANCELADA once cancelar has run; AsyncTask then calls onCancelled instead of
     * onPostExecute, so the listener is not notified.
     */
    private void interromperConexaoSeCancelada() throws ErroConexaoException {
        if (isCancelled()) {
            throw new ErroConexaoException(context, ErroConexaoException.CONEXAO_CANCELADA);
        }
    }

    /**
     * Reads the first two bytes as a little-endian 16-bit value and compares it with 0x8B1F, the
     * gzip magic pair 0x1F 0x8B. Example: bytes {0x1F, (byte) 0x8B}: byte 1 is -117, shifted left
     * by 8 and masked to 0x8B00, then ORed with 0x1F to give 0x8B1F, so true. Arrays shorter than
     * two bytes return false.
     */
    private boolean isGZipped(byte[] compressed) { /* verifica se a resposta do gateway foi gzipada */
        // check for GZIP header
        if (   compressed.length > 1
                && 0x8B1F == (((compressed[1] << 8) & 0x0000FF00)
                | (compressed[0] & 0x000000FF))) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Copies every entry of getHeaders onto the connection; a null map adds nothing, and
     * setRequestProperty replaces an earlier value for the same key.
     */
    private void preencherHttpHeaders(HttpURLConnection urlCon) {
        if (urlCon==null) return;
        Map<String, String> headers = getHeaders();
        if (headers==null) return;

        Iterator<Map.Entry<String, String>> iterator = headers.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry  = iterator.next();
            String key = entry.getKey();
            String value = entry.getValue();
            urlCon.setRequestProperty(key, value);
        }
    }

    /**
     * Returns null when the framework singleton or its garage object is absent; each call fetches
     * the singleton again.
     */
    public String getBaseUrlLinkc() { /* retorna a baseurl do servidor da Linkc na garagem */

        if (MBFrameworkEstacionamento.getInstance(context) == null ||
                MBFrameworkEstacionamento.getInstance(context).getMBGaragemLinkc() == null) {
            return null;
        }

        return MBFrameworkEstacionamento.getInstance(context).getMBGaragemLinkc().getUrlGateway();
    }

    /**
     * Same null rules as getBaseUrlLinkc, using getMBGaragemNepos.
     */
    public String getBaseUrlNepos() { /* retorna a baseurl do servidor da NEPOS na garagem */

        if (MBFrameworkEstacionamento.getInstance(context) == null ||
                MBFrameworkEstacionamento.getInstance(context).getMBGaragemNepos() == null) {
            return null;
        }

        return MBFrameworkEstacionamento.getInstance(context).getMBGaragemNepos().getUrlGateway();
    }

    /**
     * Same null rules as getBaseUrlLinkc, using getMBGaragemWPS.
     */
    public String getBaseUrlWPS() { /* retorna a baseurl do servidor da WPS na garagem */

        if (MBFrameworkEstacionamento.getInstance(context) == null ||
                MBFrameworkEstacionamento.getInstance(context).getMBGaragemWPS() == null) {
            return null;
        }

        return MBFrameworkEstacionamento.getInstance(context).getMBGaragemWPS().getUrlGateway();
    }

    public abstract String getBaseUrl();

    public abstract String getUrl();

    /**
     * Plain concatenation with no separator added, so each subclass path begins with "/".
     */
    public String getUrlCompleta() {
        return this.getBaseUrl()+getUrl();
    }

    public abstract String getMethod();

    /**
     * The default adds no headers; subclasses return a map to set some.
     */
    public Map<String,String> getHeaders() {
        return null;
    }

    /**
     * Body entity for methods that send one; null means nothing is written.
     */
    public abstract HttpEntity getParametros();

    /**
     * Called on the background thread with the body of a successful status; its return value
     * becomes getResultado, and a JSONException is reported as ERRO_JSON.
     */
    public abstract Object trataResposta(String response) throws ErroConexaoException, JSONException;

    /**
     * AsyncTask allows one execute per instance, so a second iniciar throws IllegalStateException;
     * create a new object to repeat a request.
     */
    public void iniciar() {
        execute();
    }

    /**
     * cancel(true) also interrupts the background thread; enviaHttp stops at its next cancellation
     * check.
     */
    public void cancelar() {
        cancel(true);
    }

    public Object getResultado() {
        return resultado;
    }

    /**
     * Never null: returns "" before any response and when no body was read.
     */
    public String getResponse() {
        return this.response==null?"":this.response;
    }

    /**
     * Charset used to turn the body entity into text and to write it.
     */
    public String getEncoding() {
        return HTTP.UTF_8;
    }

    /**
     * 401, 404 and 500 throw NAO_AUTORIZADO, NAO_ENCONTRADO and ERRO_SERVIDOR. Any other status
     * returns, and enviaHttp then ends in ERRO_SERVIDOR as well. Subclasses can override this to
     * map more codes; response is the error body or "".
     */
    public void tratarErro(int statusCode, String response) throws ErroConexaoException, JSONException {
        if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            throw new ErroConexaoException(context, ErroConexaoException.NAO_AUTORIZADO);
        }

        if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
            throw new ErroConexaoException(context, ErroConexaoException.NAO_ENCONTRADO);
        }

        if (statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
            throw new ErroConexaoException(context, ErroConexaoException.ERRO_SERVIDOR);
        }
        return;
    }

    /**
     * True only when an active network exists and reports itself connected; consulted only after
     * an IOException.
     */
    private boolean temInternet() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni!=null && ni.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Runs on the UI thread after doInBackground; with no listener the result is dropped. 0 calls
     * the success callback and anything else the error callback, where getErro holds the cause.
     */
    @Override
    public void onPostExecute(Integer resultado) {
        if (this.listener!=null) {
            if (resultado==CONEXAO_RETORNOU_COM_SUCESSO) {
                listener.conexaoRetornouComSucesso(this);
            } else {
                listener.conexaoRetornouComErro(this);
            }
        }
    }

    @Override
    public void onCancelled() { }

    /**
     * Replaces or clears the listener; whichever one is set when onPostExecute runs is notified.
     */
    public void setListener(ConexaoListener listener) {
        this.listener = listener;
    }

    public String getCookie() {
        return cookie;
    }

    public ErroConexaoException getErro() {
        return erro;
    }

    /**
     * Reads the whole stream byte by byte into memory. A body that starts with the gzip header is
     * inflated and decoded as UTF-8; otherwise the raw bytes are decoded with the platform default
     * charset. Any throwable goes out unchanged through relancar, so an IOException still reaches
     * doInBackground's IOException catch.
     */
    public String converteStreamEmString(InputStream in) {
        try {
            in = new BufferedInputStream(in, 8192);

            ByteArrayBuffer baf = new ByteArrayBuffer(1024);
            int current;
            while ((current = in.read()) != -1) {
                baf.append((byte) current);
            }
            byte[] decompressed = baf.toByteArray();

            // Gzip is detected from the content itself, not from response headers.
            if (decompressed.length >= 2 && isGZipped(decompressed)) {

                return converteStreamEmString(new GZIPInputStream(new ByteArrayInputStream(decompressed)), "UTF-8");
            } else {
                return new String(decompressed);
            }
        } catch (Throwable t) {
            throw relancar(t);
        }

    }

    /**
     * An IOException in reading or inflating is rethrown, so the connection ends in an error.
     */
    private String converteStreamEmString(InputStream in, String encoding) {
        try {
            // Collects all bytes before decoding, so multi-byte characters are never split.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int current;
            while ((current = in.read()) != -1) {
                bos.write((byte) current);
            }
            bos.close();
            return new String(bos.toByteArray(), encoding);

        } catch (IOException e) {
            e.printStackTrace();
            throw relancar(e);
        }
    }

    /**
     * Writes getParametros as text in getEncoding and records it for getParametrosString; a null
     * entity leaves the stream unwritten. Closing the writer also closes the connection's output
     * stream, which ends the body before the response is read.
     */
    public void preencherRequesBody(OutputStream nsParametros) {
        try {

            HttpEntity parametros = getParametros();
            if (parametros == null) return;

            this.parametros = EntityUtils.toString(parametros, getEncoding());
            if (this.parametros == null) return;

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(nsParametros, getEncoding()));
            writer.write(this.parametros);
            writer.flush();
            writer.close();
            nsParametros.close();
        } catch (Throwable t) {
            throw relancar(t);
        }
    }

    /**
     * Body text sent, or "" when none was; several subclasses override this to return the request
     * path instead.
     */
    public String getParametrosString() {
        return this.parametros==null?"":this.parametros;
    }

    /**
     * 0 until a response code is read, and still 0 when the request failed before a reply.
     */
    public int getStatusCode() {
        return statusCode;
    }

    /* relança a exceção original sem precisar declará-la */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException relancar(Throwable erro) throws T {
        // Because of erasure the cast to T does nothing at runtime, so the original throwable is
        // thrown unchanged. The RuntimeException return type only lets callers write throw
        // relancar(t), so the compiler treats that branch as ended; the method never returns.
        throw (T) erro;
    }

}
