/*
 * Base for a one-shot HTTP call run as an AsyncTask. iniciar starts doInBackground, which sends
 * the request through enviaHttp and hands the body to the subclass's trataResposta, keeping the
 * result. Any failure is turned into an MBLErroConexaoException stored in erro. onPostExecute then
 * calls the listener once, on the main thread, with success or error. Subclasses supply the
 * address, method, body, headers and parsing, and may extend the status mapping in tratarErro.
 */
package br.com.ralratro.mbleitornf.conexao;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;

public abstract class MBLConexao extends AsyncTask<Void, Void, Integer> {

	private final static int CONEXAO_RETORNOU_COM_SUCESSO = 0;
	/**
	 * Stays 0 until a response code is read, so a failure before that leaves getStatusCode at 0.
	 */
	private Integer statusCode = 0;
	private String response;
	private String parametros;
	private MBLErroConexaoException erro;
	private String cookie;
	private Object resultado;
	private MBLConexaoListener listener;
	public Context context;
	public static final String HTTP_UTF_8 = "UTF-8";

	/**
	 * Timeouts in milliseconds: 120000 for reading and 60000 for connecting.
	 */
	public static final int READ_TIMEOUT = 1000 * 120;
	public static final int CONNECT_TIMEOUT = 1000 * 60;
	public static final int MAX_STALE_DEFAULT = 60 * 60 * 24 * 28;

	public MBLConexao(Context context, MBLConexaoListener listener){
		this.listener = listener;
		this.context = context;
	}

	public String getEncoding() {
		return HTTP_UTF_8;
	}

	private boolean temInternet() {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return (networkInfo != null && networkInfo.isConnected());
	}

	public Map<String, String> getHeaders() {
		return null;
	}

	@Override
	public void onCancelled() {
	}

	public abstract String getBaseUrl();
	public abstract String getUrl();
	public abstract String getMethod();
	public abstract String getParametros() throws UnsupportedEncodingException, JSONException;
	public abstract Object trataResposta(String body) throws JSONException;

	/**
	 * cancel(true) also interrupts the worker thread. The checks in enviaHttp turn cancellation
	 * into CONEXAO_CANCELADA, and the listener is not called, because a cancelled task skips
	 * onPostExecute.
	 */
	public void cancelar() {
		cancel(true);
	}

	public String getUrlCompleta(){
		return getBaseUrl() + getUrl();
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getCookie(){
		return this.cookie;
	}

	/**
	 * An AsyncTask runs only once, so each request needs a new instance. A second call throws
	 * IllegalStateException.
	 */
	public void iniciar() {
		this.execute();
	}

	public void setListener(MBLConexaoListener listener) {
		this.listener = listener;
	}

	@Override
	public Integer doInBackground(Void... params) {
		// The catch order sets the error code. A thrown MBLErroConexaoException is kept as it is,
		// and a parse failure becomes ERRO_JSON. FileNotFoundException, which must stay before
		// IOException because it extends it, becomes ERRO_CACHE. Any other IO error becomes
		// SEM_INTERNET or ERRO_SERVIDOR, depending on connectivity at that moment. Anything else
		// becomes ERRO_SERVIDOR.
		try {
			response = enviaHttp();
			resultado = trataResposta(response);
			return CONEXAO_RETORNOU_COM_SUCESSO;
		} catch(MBLErroConexaoException e) {
			e.printStackTrace();
			erro = e;
			return -1;
		} catch (JSONException e) {
			e.printStackTrace();
			erro = new MBLErroConexaoException(context, MBLErroConexaoException.ERRO_JSON);
			return -1;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			erro = new MBLErroConexaoException(context, MBLErroConexaoException.ERRO_CACHE);
			return -1;
		} catch (IOException e){
			e.printStackTrace();
			if (!temInternet()) {
				erro = new MBLErroConexaoException(context, MBLErroConexaoException.SEM_INTERNET);
			} else {
				erro = new MBLErroConexaoException(context, MBLErroConexaoException.ERRO_SERVIDOR);
			}
			return -1;
		} catch (Exception e){
			e.printStackTrace();
			erro = new MBLErroConexaoException(context, MBLErroConexaoException.ERRO_SERVIDOR);
			return -1;
		}
	}

	@Override
	public void onPostExecute(Integer status) {
		if (listener != null) {
			if (status == CONEXAO_RETORNOU_COM_SUCESSO) {
				listener.conexaoRetornouComSucesso(this);
			} else {
				listener.conexaoRetornouComErro(this);
			}
		}
	}

	private String enviaHttp() throws Exception {
		HttpURLConnection connection = null;
		InputStream in = null;
		try {
			URL url = new URL(getUrlCompleta());
			connection = (HttpURLConnection) url.openConnection();
			if (connection == null) {
				throw new Exception("Objeto da conexão está nulo.");
			}

			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setDoInput(true);
			connection.setRequestMethod(getMethod());
			connection.setUseCaches(true);

			preencherHttpHeaders(connection);

			// Cancellation is checked before the body is written, before the response code is read
			// and before the body is read.
			interromperConexaoSeCancelada();

			// Only GET and DELETE go without a body. Every other method writes getParametros.
			if (!getMethod().equals("GET") && !getMethod().equals("DELETE")) {
				connection.setDoOutput(true);
				interromperConexaoSeCancelada();
				preencherRequesBody(connection.getOutputStream());
			} else {
				connection.setDoOutput(false);
			}

			interromperConexaoSeCancelada();

			try {
				statusCode = connection.getResponseCode();
			} catch(IOException e) { // Lê o código de novo; só segue adiante quando for 401.
				statusCode = connection.getResponseCode();
				if(statusCode != HttpURLConnection.HTTP_UNAUTHORIZED){
					throw e;
				}
			}

			// Only the first Set-Cookie value is kept.
			List<String> cookies = connection.getHeaderFields().get("Set-Cookie");
			if(cookies != null && cookies.size() > 0) {
				this.cookie = cookies.get(0);
			}

			interromperConexaoSeCancelada();

			// Accepted as success: 200, 201, 203 and 208. Every other code takes the error branch.
			if (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_NOT_AUTHORITATIVE || statusCode == HttpURLConnection.HTTP_CREATED || statusCode == 208) {
				in = new BufferedInputStream(connection.getInputStream(), 8192);
				return converteStreamEmString(in);
			} else {
				in = new BufferedInputStream(connection.getErrorStream(), 8192);
				// The error body is kept in response so getResponse can return it. tratarErro may
				// then throw a specific error; if it returns, the plain Exception ends as
				// ERRO_SERVIDOR. For example, 401 gives NAO_AUTORIZADO, while 400 gives
				// ERRO_SERVIDOR unless a subclass maps it.
				response = converteStreamEmString(in);
				tratarErro(statusCode, response);
				throw new Exception();
			}
		}  finally {
			// Runs on success, error and cancellation alike, so the stream is closed and the
			// connection released every time.
			if (in != null) {
				in.close();
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Maps 401, 404 and 500 to their own codes. For any other status it returns normally.
	 * Subclasses override it to add codes and then call super.
	 */
	public void tratarErro(int statusCode, String resposta) throws MBLErroConexaoException, JSONException{
		if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
			throw new MBLErroConexaoException(context, MBLErroConexaoException.NAO_AUTORIZADO);
		} else if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
			throw new MBLErroConexaoException(context, MBLErroConexaoException.NAO_ENCONTRADO);
		} else if (statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR){
			throw new MBLErroConexaoException(context, MBLErroConexaoException.ERRO_SERVIDOR);
		}
	}

	private void interromperConexaoSeCancelada() throws MBLErroConexaoException {
		if (isCancelled()) {
			throw new MBLErroConexaoException(context, MBLErroConexaoException.CONEXAO_CANCELADA);
		}
	}

	private void preencherHttpHeaders(HttpURLConnection connection) {
		if (connection == null) {
			return;
		}

		// getHeaders returns null by default, and then no request properties are set.
		Map<String, String> headers = getHeaders();
		if (headers == null) {
			return;
		}

		for (Map.Entry<String, String> entry : headers.entrySet()) {
			connection.setRequestProperty(entry.getKey(), entry.getValue());
		}
	}

	public void preencherRequesBody(OutputStream outputStream) throws IOException, JSONException {
		// When getParametros returns null, nothing is written and the output stream is not closed
		// here.
		if (getParametros() != null) {
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, getEncoding()));
			writer.write(getParametros());
			writer.flush();
			writer.close();
			outputStream.close();
		}
	}

	/**
	 * The body is read as bytes, which are checked for the gzip signature and decompressed as
	 * UTF-8 if it matches. Any other body is decoded as it is.
	 */
	public String converteStreamEmString(InputStream in) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1) {
			baos.write(b);
		}
		byte[] bytes = baos.toByteArray();
		// The length check keeps isGZipped from indexing past a body of 0 or 1 bytes. Such bodies,
		// and any non-gzip body, are decoded with the platform default charset.
		if (bytes.length < 2 || !isGZipped(bytes)) {
			return new String(bytes);
		}
		return converteStreamEmString(new GZIPInputStream(new ByteArrayInputStream(bytes)), HTTP_UTF_8);
	}

	/**
	 * Returns null instead of throwing when reading fails, for example on a corrupt gzip body.
	 */
	private String converteStreamEmString(InputStream in, String encoding) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1) {
				baos.write(b);
			}
			baos.close();
			return new String(baos.toByteArray(), encoding);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	private boolean isGZipped(byte[] bytes) {
		// The first byte becomes the low half and the second byte the high half of a 16-bit value,
		// with the mask removing sign extension. For 0x1f, 0x8b: (byte)0x8b is -117, and shifting
		// and masking it gives 0x8b00. Adding 0x1f gives 0x8b1f, which equals GZIP_MAGIC.
		int magic = bytes[0] & 0xff | ((bytes[1] << 8) & 0xff00);
		return magic == GZIPInputStream.GZIP_MAGIC;
	}

	// GETTERS SETTERS

	public String getParametrosString(){
		return parametros == null ? "" : parametros;
	}

	public MBLErroConexaoException getErro() {
		return erro;
	}

	public String getResponse() {
		// Holds the success body or, after an HTTP error, the error body. It is an empty string
		// when neither was read.
		return response == null ? "" : response;
	}

	public Object getResultado() {
		return resultado;
	}
}
